package cz.evnovex.bwfeweather.owm;

import cz.evnovex.bwfeweather.common.WeatherData;
import cz.evnovex.bwfeweather.common.util.PendingAsyncTask;
import cz.evnovex.bwfeweather.common.util.PendingTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the current weather and the 3-hour forecast of the OpenWeatherMap 2.5 API by position.
 * A failed request or an answer that does not parse gives a failed result.
 */
public class OpenWeatherMap {
    /**
     * System property holding the base URL of the API, so that runs and tests can point the
     * queries at another server.
     */
    public static final String BASE_URL_PROPERTY = "cz.evnovex.bwfeweather.owm.baseUrl";
    private static final String DEFAULT_BASE_URL = "https://api.openweathermap.org/data/2.5";

    public static PendingTask<WeatherData> queryCurrentWeather(final double latitude, final double longitude) {
        return new PendingAsyncTask<WeatherData>() {
            @Override
            protected WeatherData getResult() throws Exception {
                return new WeatherData(query("weather", latitude, longitude));
            }
        }.execute();
    }

    public static PendingTask<List<WeatherData>> queryShortForecast(final double latitude, final double longitude) {
        return new PendingAsyncTask<List<WeatherData>>() {
            @Override
            protected List<WeatherData> getResult() throws Exception {
                final JSONObject answer = query("forecast", latitude, longitude);
                // Forecast entries carry no place name of their own, so each gets the city's.
                final String locationName = answer.getJSONObject("city").getString("name");
                final JSONArray list = answer.getJSONArray("list");
                final List<WeatherData> forecast = new Vector<>();
                for (int i = 0; i < list.length(); i++) {
                    forecast.add(new WeatherData(locationName, list.getJSONObject(i)));
                }
                return forecast;
            }
        }.execute();
    }

    private static JSONObject query(final String endpoint, final double latitude, final double longitude) throws IOException, JSONException {
        final URL url = new URL(String.format(Locale.US, "%s/%s?lat=%f&lon=%f", System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL), endpoint, latitude, longitude));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    body.write(buffer, 0, length);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
