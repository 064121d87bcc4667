/*
 * Holds the temperature unit and widget type as an immutable pair, with setters that return new
 * copies. Both values are stored under the same key names in SharedPreferences and in a Wearable
 * DataMap, each as its enum constant name, so either store reads back what the other writes.
 */
package cz.evnovex.bwfeweather.common;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataMap;

public class Configuration {
    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(final Configuration configuration);
    }

    public final TemperatureUnit temperatureUnit;
    public final WidgetType widgetType;

    private Configuration(final TemperatureUnit temperatureUnit, final WidgetType widgetType) {
        this.temperatureUnit = temperatureUnit;
        this.widgetType = widgetType;
    }

    public static Configuration getDefault() {
        return new Configuration(TemperatureUnit.Fahrenheit, WidgetType.Forecast9Hours);
    }

    /**
     * Missing keys fall back to Fahrenheit and Forecast9Hours, matching getDefault; a stored name
     * with no matching constant makes Enum.valueOf throw IllegalArgumentException.
     */
    public static Configuration fromPreferences(final SharedPreferences preferences) {
        return new Configuration(
                Enum.valueOf(TemperatureUnit.class, preferences.getString("temperatureUnit", TemperatureUnit.Fahrenheit.name())),
                Enum.valueOf(WidgetType.class, preferences.getString("widgetType", WidgetType.Forecast9Hours.name())));
    }

    public static Configuration fromDataMap(final DataMap dataMap) {
        return new Configuration(
                Enum.valueOf(TemperatureUnit.class, dataMap.getString("temperatureUnit", TemperatureUnit.Fahrenheit.name())),
                Enum.valueOf(WidgetType.class, dataMap.getString("widgetType", WidgetType.Forecast9Hours.name())));
    }

    /**
     * Returns a new Configuration with only the unit changed; this instance stays as it was.
     */
    public Configuration setTemperatureUnit(final TemperatureUnit unit) {
        return new Configuration(unit, widgetType);
    }

    public Configuration setWidgetType(final WidgetType type) {
        return new Configuration(temperatureUnit, type);
    }

    /**
     * commit writes synchronously before returning.
     */
    public void saveToPreferences(final SharedPreferences preferences) {
        preferences.edit().
                putString("temperatureUnit", temperatureUnit.name()).
                putString("widgetType", widgetType.name()).commit();
    }

    public void saveToDataMap(final DataMap dataMap) {
        dataMap.putString("temperatureUnit", temperatureUnit.name());
        dataMap.putString("widgetType", widgetType.name());
    }
}
