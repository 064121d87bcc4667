/*
 * Temperature units; stored by constant name, so renaming breaks saved settings.
 */
package cz.evnovex.bwfeweather.common;

public enum TemperatureUnit {
    Fahrenheit,
    Celsius
}
