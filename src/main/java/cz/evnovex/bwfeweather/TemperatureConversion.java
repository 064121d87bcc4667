/*
 * Converts a Kelvin temperature to Celsius or Fahrenheit, returning Kelvin unchanged for any other
 * unit.
 */
package cz.evnovex.bwfeweather;

import cz.evnovex.bwfeweather.common.TemperatureUnit;

public class TemperatureConversion {
    public static float fromKelvin(float tempKelvin, TemperatureUnit toUnit) {

        switch (toUnit) {
            case Celsius:
                return tempKelvin - 273.15f;
            case Fahrenheit:
                // For example, 300 K gives 26.85 °C and 80.33 °F.
                return (tempKelvin - 273.15f) * 1.8f + 32.0f;
            default:
                return tempKelvin;
        }
    }

}
