/*
 * Holds one weather reading, current or forecast, and moves it between formats. Two constructors
 * parse weather-API JSON: one for a current reading, one for a forecast entry. The other
 * constructors and their matching save methods round-trip the same ten fields through a Wearable
 * DataMap and through SharedPreferences, under plain keys or keys with a numeric suffix.
 * fromDataItem and the static saveToDataMap pack a whole list into one DataMap. Instances are
 * immutable.
 */
package cz.evnovex.bwfeweather.common;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherData {
    /**
     * Thrown by the SharedPreferences constructors when no reading has been saved under the keys
     * they read.
     */
    public static class NotAvailableException extends Exception {
    }

    /**
     * Maps an API icon code to a WeatherIcon; for example "10n" gives RainNight, and any code not
     * listed gives Invalid.
     */
    private static WeatherIcon fromApiData(final String iconName) {
        switch (iconName) {
            default:
                return WeatherIcon.Invalid;
            case "01d":
                return WeatherIcon.ClearSkyDay;
            case "01n":
                return WeatherIcon.ClearSkyNight;
            case "02d":
                return WeatherIcon.FewCloudsDay;
            case "02n":
                return WeatherIcon.FewCloudsNight;
            case "03d":
                return WeatherIcon.ScatteredCloudsDay;
            case "03n":
                return WeatherIcon.ScatteredCloudsNight;
            case "04d":
                return WeatherIcon.BrokenCloudsDay;
            case "04n":
                return WeatherIcon.BrokenCloudsNight;
            case "09d":
                return WeatherIcon.ShowerRainDay;
            case "09n":
                return WeatherIcon.ShowerRainNight;
            case "10d":
                return WeatherIcon.RainDay;
            case "10n":
                return WeatherIcon.RainNight;
            case "11d":
                return WeatherIcon.ThunderstormDay;
            case "11n":
                return WeatherIcon.ThunderstormNight;
            case "13d":
                return WeatherIcon.SnowDay;
            case "13n":
                return WeatherIcon.SnowNight;
            case "50d":
                return WeatherIcon.MistDay;
            case "50n":
                return WeatherIcon.MistNight;
        }
    }

    /**
     * Reads forecastCount (0 when absent, giving an empty list), then one nested map per index,
     * forecast.0 up to forecast.(count-1).
     */
    public static List<WeatherData> fromDataItem(final DataItem dataItem) {
        final DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
        final DataMap dataMap = dataMapItem.getDataMap();

        final int count = dataMap.getInt("forecastCount", 0);
        final List<WeatherData> weatherData = new Vector<>();
        for (int i = 0; i < count; i++) {
            weatherData.add(new WeatherData(dataMap.getDataMap("forecast." + i)));
        }
        return weatherData;
    }

    /**
     * Writes the layout fromDataItem reads: for a 3-item list, forecastCount is 3 and the items go
     * under forecast.0, forecast.1 and forecast.2. Only these keys are written; other keys already
     * in the map stay.
     */
    public static void saveToDataMap(final DataMap dataMap, final List<WeatherData> weatherData) {
        dataMap.putInt("forecastCount", weatherData.size());
        for (int i = 0; i < weatherData.size(); i++) {
            final DataMap weatherDataMap = new DataMap();
            weatherData.get(i).saveToDataMap(weatherDataMap);
            dataMap.putDataMap("forecast." + i, weatherDataMap);
        }
    }

    public enum WeatherIcon {
        Invalid,
        ClearSkyDay,
        ClearSkyNight,
        FewCloudsDay,
        FewCloudsNight,
        ScatteredCloudsDay,
        ScatteredCloudsNight,
        BrokenCloudsDay,
        BrokenCloudsNight,
        ShowerRainDay,
        ShowerRainNight,
        RainDay,
        RainNight,
        ThunderstormDay,
        ThunderstormNight,
        SnowDay,
        SnowNight,
        MistDay,
        MistNight
    }

    public final String locationName;
    public final WeatherIcon icon;
    public final float temperature;
    public final float pressure;
    public final float humidity;
    public final float windSpeed;
    public final int windDirection;
    /**
     * Whole numbers taken from the JSON "3h" values, 0 when absent.
     */
    public final int rain;
    public final int snow;
    /**
     * Milliseconds since the epoch: the parse time for a current reading, the forecast time for a
     * forecast entry.
     */
    public final long timestamp;

    /**
     * Parses a current reading. A missing weather, main, wind, name, icon, temp, humidity, speed
     * or deg throws JSONException, and only the first element of the weather array is used. The
     * timestamp is the time of parsing, not a time from the JSON.
     */
    public WeatherData(final JSONObject data) throws JSONException {
        final JSONArray weatherArray = data.getJSONArray("weather");
        final JSONObject weatherData = weatherArray.getJSONObject(0);
        final JSONObject mainData = data.getJSONObject("main");
        final JSONObject windData = data.getJSONObject("wind");
        final JSONObject rainData = data.has("rain") ? data.getJSONObject("rain") : null;
        final JSONObject snowData = data.has("snow") ? data.getJSONObject("snow") : null;

        this.locationName = data.getString("name");
        this.icon = fromApiData(weatherData.getString("icon"));
        this.temperature = (float)mainData.getDouble("temp");
        // Sea-level pressure is preferred; pressure is read only when sea_level is absent.
        this.pressure = mainData.has("sea_level") ? (float)mainData.getDouble("sea_level") : (float)mainData.getDouble("pressure");
        this.humidity = (float)mainData.getDouble("humidity");
        this.windSpeed = (float)windData.getDouble("speed");
        // Degrees are rounded to the nearest whole number, e.g. 247.6 becomes 248.
        this.windDirection = (int)Math.round(windData.getDouble("deg"));
        if (rainData != null && rainData.has("3h")) {
            // getInt on a fractional value drops the fraction, so 2.7 is stored as 2.
            this.rain = rainData.getInt("3h");
        } else {
            this.rain = 0;
        }
        if (snowData != null && snowData.has("3h")) {
            this.snow = snowData.getInt("3h");
        } else {
            this.snow = 0;
        }
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Parses one forecast entry with the same field rules as the constructor above, except that
     * the location name is passed in and the timestamp comes from dt.
     */
    public WeatherData(final String locationName, final JSONObject data) throws JSONException {
        this.locationName = locationName;
        // dt is in seconds; multiplying by 1000L in long arithmetic gives milliseconds, e.g. 1,000
        // s becomes 1,000,000 ms.
        this.timestamp = data.getLong("dt") * 1000L;
        final JSONArray weatherArray = data.getJSONArray("weather");
        final JSONObject weatherData = weatherArray.getJSONObject(0);
        final JSONObject mainData = data.getJSONObject("main");
        final JSONObject windData = data.getJSONObject("wind");
        final JSONObject rainData = data.has("rain") ? data.getJSONObject("rain") : null;
        final JSONObject snowData = data.has("snow") ? data.getJSONObject("snow") : null;

        this.icon = fromApiData(weatherData.getString("icon"));
        this.temperature = (float)mainData.getDouble("temp");
        this.pressure = mainData.has("sea_level") ? (float)mainData.getDouble("sea_level") : (float)mainData.getDouble("pressure");
        this.humidity = (float)mainData.getDouble("humidity");
        this.windSpeed = (float)windData.getDouble("speed");
        this.windDirection = (int)Math.round(windData.getDouble("deg"));
        if (rainData != null && rainData.has("3h")) {
            this.rain = rainData.getInt("3h");
        } else {
            this.rain = 0;
        }
        if (snowData != null && snowData.has("3h")) {
            this.snow = snowData.getInt("3h");
        } else {
            this.snow = 0;
        }
    }

    /**
     * Reads the keys saveToDataMap writes; icon must hold a WeatherIcon constant name.
     */
    public WeatherData(final DataMap data) {
        locationName = data.getString("locationName");
        icon = Enum.valueOf(WeatherIcon.class, data.getString("icon"));
        temperature = data.getFloat("temperature");
        pressure = data.getFloat("pressure");
        humidity = data.getFloat("humidity");
        windSpeed = data.getFloat("windSpeed");
        windDirection = data.getInt("windDirection");
        timestamp = data.getLong("timestamp");
        rain = data.getInt("rain");
        snow = data.getInt("snow");
    }

    /**
     * locationName alone marks a saved reading: without it NotAvailableException is thrown, while
     * other missing numbers default to 0. A missing icon defaults to an empty name, which makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    public WeatherData(final SharedPreferences data) throws NotAvailableException {
        if (!data.contains("locationName")) {
            throw new NotAvailableException();
        }
        this.locationName = data.getString("locationName", "");
        this.icon = Enum.valueOf(WeatherIcon.class, data.getString("icon", ""));
        this.temperature = data.getFloat("temperature", 0);
        this.pressure = data.getFloat("pressure", 0);
        this.humidity = data.getFloat("humidity", 0);
        this.windSpeed = data.getFloat("windSpeed", 0);
        this.windDirection = data.getInt("windDirection", 0);
        this.timestamp = data.getLong("timestamp", 0);
        this.rain = data.getInt("rain", 0);
        this.snow = data.getInt("snow", 0);
    }

    /**
     * Same as the constructor above with every key suffixed by a dot and the index, e.g. id 2
     * reads locationName.2 and temperature.2.
     */
    public WeatherData(final SharedPreferences data, final int id) throws NotAvailableException {
        if (!data.contains("locationName." + id)) {
            throw new NotAvailableException();
        }
        this.locationName = data.getString("locationName." + id, "");
        this.icon = Enum.valueOf(WeatherIcon.class, data.getString("icon." + id, ""));
        this.temperature = data.getFloat("temperature." + id, 0);
        this.pressure = data.getFloat("pressure." + id, 0);
        this.humidity = data.getFloat("humidity." + id, 0);
        this.windSpeed = data.getFloat("windSpeed." + id, 0);
        this.windDirection = data.getInt("windDirection." + id, 0);
        this.timestamp = data.getLong("timestamp." + id, 0);
        this.rain = data.getInt("rain." + id, 0);
        this.snow = data.getInt("snow." + id, 0);
    }

    public void saveToDataMap(final DataMap data) {
        data.putString("locationName", locationName);
        data.putString("icon", icon.name());
        data.putFloat("temperature", temperature);
        data.putFloat("pressure", pressure);
        data.putFloat("humidity", humidity);
        data.putFloat("windSpeed", windSpeed);
        data.putInt("windDirection", windDirection);
        data.putLong("timestamp", timestamp);
        data.putInt("rain", rain);
        data.putInt("snow", snow);
    }

    /**
     * Writes, in one commit, the keys the SharedPreferences constructor reads; other keys are left
     * as they are.
     */
    public void saveToPreferences(final SharedPreferences data) {
        data.edit().
                putString("locationName", locationName).
                putString("icon", icon.name()).
                putFloat("temperature", temperature).
                putFloat("pressure", pressure).
                putFloat("humidity", humidity).
                putFloat("windSpeed", windSpeed).
                putInt("windDirection", windDirection).
                putLong("timestamp", timestamp).
                putInt("rain", rain).
                putInt("snow", snow).commit();
    }

    /**
     * Indexed form of the write above, e.g. id 0 writes locationName.0 through snow.0; each call
     * commits on its own.
     */
    public void saveToPreferences(final SharedPreferences data, final int id) {
        data.edit().
                putString("locationName." + id, locationName).
                putString("icon." + id, icon.name()).
                putFloat("temperature." + id, temperature).
                putFloat("pressure." + id, pressure).
                putFloat("humidity." + id, humidity).
                putFloat("windSpeed." + id, windSpeed).
                putInt("windDirection." + id, windDirection).
                putLong("timestamp." + id, timestamp).
                putInt("rain." + id, rain).
                putInt("snow." + id, snow).commit();
    }
}
