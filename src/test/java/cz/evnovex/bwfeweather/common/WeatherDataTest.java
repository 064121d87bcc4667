/*
 * Unit checks for the shared weather model and its helpers. They cover parsing of current and
 * forecast JSON, round trips through a DataMap item and through SharedPreferences, configuration
 * defaults, and Kelvin conversion. A last test checks how PendingAsyncTask delivers a failure and
 * a result whose callback is set late.
 */
package cz.evnovex.bwfeweather.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataMap;

import cz.evnovex.bwfeweather.HostTestBase;
import cz.evnovex.bwfeweather.TemperatureConversion;
import cz.evnovex.bwfeweather.common.util.PendingAsyncTask;
import cz.evnovex.bwfeweather.common.util.PendingTask;
import cz.evnovex.bwfeweather.common.util.TaskResult;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

public class WeatherDataTest extends HostTestBase {
    @Test
    public void parsingPrefersSeaLevelAndDefaultsRainAndSnow() throws Exception {
        // With two weather entries the first icon wins: "13n" gives SnowNight and "01d" is
        // ignored.
        final WeatherData withSeaLevel = new WeatherData(new JSONObject("{\"name\":\"Oslo\",\"weather\":[{\"icon\":\"13n\"},{\"icon\":\"01d\"}],"
                + "\"main\":{\"temp\":268.5,\"pressure\":990,\"sea_level\":1021.5,\"humidity\":77},\"wind\":{\"speed\":2.5,\"deg\":359.6},\"snow\":{\"3h\":4}}"));
        assertEquals("Oslo", withSeaLevel.locationName);
        assertEquals(WeatherData.WeatherIcon.SnowNight, withSeaLevel.icon);
        // sea_level is used in place of pressure when present.
        assertEquals(1021.5f, withSeaLevel.pressure, 0);
        // A direction of 359.6 rounds to 360 and is not wrapped to 0.
        assertEquals(360, withSeaLevel.windDirection);
        assertEquals(0, withSeaLevel.rain);
        assertEquals(4, withSeaLevel.snow);

        // A rain value given only under "1h" reads as 0, and an unknown icon code maps to Invalid.
        final WeatherData forecast = new WeatherData("Oslo", new JSONObject("{\"dt\":1000,\"weather\":[{\"icon\":\"99x\"}],"
                + "\"main\":{\"temp\":270,\"pressure\":990,\"humidity\":70},\"wind\":{\"speed\":1,\"deg\":10},\"rain\":{\"1h\":3}}"));
        // dt is in seconds: 1000 s becomes 1 000 000 ms.
        assertEquals(1000000L, forecast.timestamp);
        assertEquals(990f, forecast.pressure, 0);
        assertEquals(WeatherData.WeatherIcon.Invalid, forecast.icon);
        assertEquals(0, forecast.rain);
    }

    @Test
    public void dataMapAndPreferencesFormsRoundTrip() throws Exception {
        final WeatherData entry = new WeatherData("Oslo", new JSONObject("{\"dt\":1000,\"weather\":[{\"icon\":\"10n\"}],"
                + "\"main\":{\"temp\":270,\"pressure\":990,\"humidity\":70},\"wind\":{\"speed\":1,\"deg\":10},\"rain\":{\"3h\":3}}"));
        final DataMap map = new DataMap();
        // Two copies are saved and read back, so the count and the per-index fields must both
        // survive the item.
        WeatherData.saveToDataMap(map, List.of(entry, entry));
        put("/weather", map);
        final List<WeatherData> read = WeatherData.fromDataItem(item("/weather"));
        assertEquals(2, read.size());
        assertEquals(WeatherData.WeatherIcon.RainNight, read.get(1).icon);
        assertEquals(3, read.get(1).rain);

        final SharedPreferences preferences = app.getSharedPreferences("test", 0);
        // Saving under index 2 leaves index 1 and the index-free form unset, so reading either
        // throws NotAvailableException.
        entry.saveToPreferences(preferences, 2);
        assertEquals(1000000L, new WeatherData(preferences, 2).timestamp);
        assertThrows(() -> new WeatherData(preferences, 1));
        assertThrows(() -> new WeatherData(preferences));
    }

    private static void assertThrows(WeatherDataSupplier supplier) {
        try {
            supplier.get();
            throw new AssertionError("no NotAvailableException");
        } catch (WeatherData.NotAvailableException expected) {
        }
    }

    private interface WeatherDataSupplier {
        WeatherData get() throws WeatherData.NotAvailableException;
    }

    @Test
    public void configurationDefaultsAndUnitConversion() {
        // Empty preferences give Fahrenheit and Forecast9Hours.
        final Configuration configuration = Configuration.fromPreferences(app.getSharedPreferences("empty", 0));
        assertEquals(TemperatureUnit.Fahrenheit, configuration.temperatureUnit);
        assertEquals(WidgetType.Forecast9Hours, configuration.widgetType);
        // 273.15 K is 0 °C, and 373.15 K is (373.15 - 273.15) * 9 / 5 + 32 = 212 °F.
        assertEquals(0f, TemperatureConversion.fromKelvin(273.15f, TemperatureUnit.Celsius), 0.001f);
        assertEquals(212f, TemperatureConversion.fromKelvin(373.15f, TemperatureUnit.Fahrenheit), 0.001f);
    }

    @Test
    public void aTaskThatThrowsFailsAndALateCallbackStillGetsTheResult() throws Exception {
        final TaskResult<?>[] results = new TaskResult<?>[2];
        new PendingAsyncTask<String>() {
            @Override
            protected String getResult() throws Exception {
                throw new IOException("down");
            }
        }.execute().setResultCallback(result -> results[0] = result);
        final PendingTask<String> done = new PendingAsyncTask<String>() {
            @Override
            protected String getResult() {
                return "done";
            }
        }.execute();
        // The sleep lets the second task finish before its callback is set, so the result must
        // still reach a callback added late.
        Thread.sleep(200);
        done.setResultCallback(result -> results[1] = result);
        // The late callback is not called within setResultCallback itself; delivery comes only
        // while the host idles.
        assertNull(results[1]);
        assertTrue(host.idleUntil(() -> results[0] != null && results[1] != null, 5000));
        assertFalse(results[0].isSuccess());
        assertNull(results[0].getData());
        assertEquals("done", results[1].getData());
    }
}
