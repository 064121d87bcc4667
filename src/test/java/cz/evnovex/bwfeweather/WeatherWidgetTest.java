/*
 * Drives the watch-side weather widget under Robolectric with native graphics, so renders are real
 * pixels. The host callback keeps each normal-mode image, and a redraw is detected by comparing
 * the latest image with the one before. Items put to /weather, /status and /configuration reach
 * the widget, which stores them in preferences and redraws. Subscribing and destroying switch
 * phone-side updates on and off through the first byte of /scheduleCurrentWeatherUpdate. A last
 * test runs the path drawer on a recording canvas to check its label and curve.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;

import com.google.android.gms.wearable.DataMap;

import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;
import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WeatherData;
import cz.evnovex.bwfeweather.common.WidgetType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherWidgetTest extends HostTestBase {
    /**
     * Holds only the normal-mode images; the ambient image given to the host callback is dropped.
     */
    private final List<ByteBuffer> images = new ArrayList<>();
    private WeatherWidget widget;

    @Before
    public void createWidget() throws Exception {
        host.service(WearableReceiverService.class);
        widget = host.service(WeatherWidget.class);
        widget.setHost((normal, ambient) -> images.add(ByteBuffer.wrap(normal)));
        widget.create(320, true, 0, false, 320, 160, 22f, 30f, 0, 0, 0, 0, new WatchfaceWidgetConfiguration(0xFF0D47A1, "HH:mm"));
    }

    @After
    public void destroyWidget() throws Exception {
        // The first test destroys the widget itself, so destroying here is done only if an
        // instance is still running.
        if (WeatherWidget.getRunningInstance() != null) {
            widget.destroy();
        }
        // Both switch writes run in the background: let them land within this test.
        assertTrue(host.idleUntil(() -> itemsPutTo("/scheduleCurrentWeatherUpdate").size() == 2, 5000));
    }

    /**
     * Builds the JSON fields that current and forecast entries share; temperatures are given in
     * kelvin.
     */
    private static String reading(String icon, double kelvin) {
        return "\"weather\":[{\"icon\":\"" + icon + "\"}],\"main\":{\"temp\":" + kelvin + ",\"pressure\":1010,\"humidity\":60},\"wind\":{\"speed\":3,\"deg\":90}";
    }

    private static WeatherData current(String icon, double kelvin) throws Exception {
        return new WeatherData(new JSONObject("{\"name\":\"Brno\"," + reading(icon, kelvin) + "}"));
    }

    private static WeatherData forecastIn(long secondsAhead, String icon, double kelvin) throws Exception {
        // The forecast form takes the location name separately and a dt in seconds, so now / 1000
        // plus the offset puts the entry that many seconds ahead.
        return new WeatherData("Brno", new JSONObject("{\"dt\":" + (System.currentTimeMillis() / 1000 + secondsAhead) + "," + reading(icon, kelvin) + "}"));
    }

    /** The /weather item as the phone writes it: current weather and five forecasts. */
    private static DataMap weather() throws Exception {
        final DataMap map = new DataMap();
        current("01d", 290).saveToDataMap(map);
        final List<WeatherData> forecast = new ArrayList<>();
        final String[] icons = {"02d", "10d", "11n", "13n", "50d"};
        for (int i = 0; i < icons.length; i++) {
            // Offsets of 3600 + i * 10800 s place the five entries at 1, 4, 7, 10 and 13 hours
            // ahead, with 280, 283, 286, 289 and 292 K.
            forecast.add(forecastIn(3600 + i * 10800, icons[i], 280 + i * 3));
        }
        WeatherData.saveToDataMap(map, forecast);
        return map;
    }

    private ByteBuffer lastImage() {
        return images.get(images.size() - 1);
    }

    @Test
    public void welcomesThenDrawsWhatReachesTheWatchAndSwitchesUpdates() throws Exception {
        // Subscribing draws one image at once and a different second one after a second of idling.
        widget.subscribe(true);
        assertEquals(1, images.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, images.size());
        assertFalse(images.get(0).equals(images.get(1)));

        // Subscribing sends exactly one broadcast to the update receiver and writes 1 to
        // /scheduleCurrentWeatherUpdate.
        assertTrue(host.idleUntil(() -> broadcastsTo(CurrentWeatherUpdateReceiver.class) == 1, 5000));
        assertEquals(1, item("/scheduleCurrentWeatherUpdate").getData()[0]);

        final DataMap weather = weather();
        assertRedrawn(() -> put("/weather", weather));
        assertEquals("Brno", app.getSharedPreferences("currentWeather", 0).getString("locationName", null));
        final SharedPreferences forecast = app.getSharedPreferences("forecast", 0);
        assertEquals(5, forecast.getInt("count", 0));
        // Index 3 is the fourth forecast, icon "13n", which is stored by its enum name SnowNight.
        assertEquals("SnowNight", forecast.getString("icon.3", null));
        assertRedrawn(() -> put("/status", status(1, "Network unavailable")));
        assertEquals("Network unavailable", app.getSharedPreferences("status", 0).getString("text", null));
        assertRedrawn(() -> put("/configuration", configuration(TemperatureUnit.Celsius, WidgetType.CurrentWeatherComplex)));
        assertEquals("CurrentWeatherComplex", app.getSharedPreferences("configuration", 0).getString("widgetType", null));

        widget.destroy();
        assertNull(WeatherWidget.getRunningInstance());
        // Destroying writes 0 to the same item, and the write lands in the background.
        assertTrue(host.idleUntil(() -> item("/scheduleCurrentWeatherUpdate").getData()[0] == 0, 5000));
    }

    /**
     * The change must leave a last image that differs from the one before it; an identical redraw
     * or no redraw fails.
     */
    private void assertRedrawn(Runnable change) {
        final ByteBuffer before = lastImage();
        change.run();
        assertFalse(lastImage().equals(before));
    }

    private static DataMap status(int level, String text) {
        final DataMap status = new DataMap();
        status.putInt("level", level);
        status.putString("text", text);
        return status;
    }

    @Test
    public void eachWidgetTypeDrawsItsOwnPicture() throws Exception {
        widget.subscribe(true);
        // The set starts with the single image drawn on subscribe.
        final Set<ByteBuffer> pictures = new HashSet<>(images);
        put("/weather", weather());
        for (WidgetType type : WidgetType.values()) {
            put("/configuration", configuration(TemperatureUnit.Fahrenheit, type));
            pictures.add(lastImage());
        }
        // Equal images collapse in the set, so this count holds only if every widget type draws a
        // picture that differs from all others and from the first image.
        assertEquals(1 + WidgetType.values().length, pictures.size());
    }

    @Test
    public void pathDrawerLabelsFahrenheitAndDrawsAFlatCurve() throws Exception {
        final List<String> texts = new ArrayList<>();
        final RectF curve = new RectF();
        // This canvas records the drawn texts and the bounds of the drawn path instead of painting
        // them.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(curve, true);
            }
        };
        // Fixed context: default weather configuration, no status, no chin and a square face.
        final WidgetDrawer.WidgetDrawerContext context = new WidgetDrawer.WidgetDrawerContext() {
            public Canvas getCanvas() { return canvas; }
            public Context getContext() { return app; }
            public int getStatusLevel() { return 0; }
            public String getStatusText() { return null; }
            public Configuration getWeatherConfiguration() { return Configuration.getDefault(); }
            public int getChinHeight() { return 0; }
            public WatchfaceWidgetConfiguration getWidgetConfiguration() { return new WatchfaceWidgetConfiguration(0xFF0D47A1, "HH:mm"); }
            public float getTextSizeSmall() { return 22f; }
            public boolean isRound() { return false; }
        };
        // The current temperature and the one forecast in the window are equal: 290 K.
        new PathWidgetDrawer(context, false, false).draw(current("01d", 290), List.of(forecastIn(3600, "02d", 290)));
        // The default unit is Fahrenheit, and 290 K gives (290 - 273.15) * 9 / 5 + 32 = 62.33,
        // shown as "62 °F".
        assertTrue(texts.toString(), texts.contains("62 \u00b0F"));
        // With equal temperatures the curve has no height, but it must still span some width.
        assertTrue(curve.width() > 0);
    }
}
