/*
 * Widget layouts; Configuration stores each by constant name, so renames break saved values.
 */
package cz.evnovex.bwfeweather.common;

public enum WidgetType {
    CurrentWeatherSimple,
    CurrentWeatherComplex,
    Forecast6Hours,
    Forecast9Hours,
    Forecast12Hours,
    Forecast15Hours
}
