/*
 * Runs the whole app once under Robolectric. A local OpenWeatherMapServer is started and
 * OpenWeatherMap is pointed at it, and an observer client prints each data item as it changes. The
 * run then acts in turn as Android, as the watch face creating and subscribing a WeatherWidget,
 * and as the user tapping two radio buttons on ConfigurationActivity. AndroidHost starts requested
 * services and runs the main looper between these steps. The observer sets a flag on a level-3
 * status, and the run waits on that flag after the location fix before it opens the settings
 * screen; save writes each image and records its path for the closing list.
 */
package cz.evnovex.bwfeweather.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;
import cz.evnovex.bwfeweather.ConfigurationActivity;
import cz.evnovex.bwfeweather.R;
import cz.evnovex.bwfeweather.WearableReceiverService;
import cz.evnovex.bwfeweather.WeatherWidget;
import cz.evnovex.bwfeweather.common.WeatherData;
import cz.evnovex.bwfeweather.owm.OpenWeatherMap;
import owmserver.OpenWeatherMapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the app's hosts once. Android starts the app, its services and delivers one
 * location fix (-Dplace=LAT,LON); the watch face creates the widget and saves each pair of images
 * that it sends; the user taps a unit (-Dunit) and a widget type (-DwidgetType) on the settings
 * screen, whose picture is saved. It prints what passed over the data layer and the files written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherExample {
    /**
     * Looked up with the -Dunit and -DwidgetType values. A value missing from this map makes get
     * return null, and unboxing that into an int throws NullPointerException before anything else
     * starts.
     */
    private static final Map<String, Integer> BUTTONS = Map.of(
            "Fahrenheit", R.id.radioFahrenheit, "Celsius", R.id.radioCelsius,
            "CurrentWeatherSimple", R.id.radioCurrentSimple, "CurrentWeatherComplex", R.id.radioCurrentComplex,
            "Forecast6Hours", R.id.radioForecast2Icons, "Forecast9Hours", R.id.radioForecast3Icons,
            "Forecast12Hours", R.id.radioForecast4Icons, "Forecast15Hours", R.id.radioForecast5Icons);

    private final File outDir = new File("target/example");
    /**
     * Paths in the order they were written. Its size also numbers the widget images, at two files
     * per host callback.
     */
    private final List<String> written = new ArrayList<>();

    @Test
    public void run() throws Exception {
        final String[] place = System.getProperty("place", "50.0880,14.4208").split(",");
        final int unitButton = BUTTONS.get(System.getProperty("unit", "Celsius"));
        final int typeButton = BUTTONS.get(System.getProperty("widgetType", "Forecast12Hours"));
        outDir.mkdirs();

        final OpenWeatherMapServer server = new OpenWeatherMapServer();
        // Port 0 lets start pick a free port and return the base URL. OpenWeatherMap reads this
        // property on every request, so it must be set before the first query.
        System.setProperty(OpenWeatherMap.BASE_URL_PROPERTY, server.start(0));
        final AndroidHost host = new AndroidHost();

        // Watch the data layer as a bystander would.
        final boolean[] updated = {false};
        final GoogleApiClient observer = new GoogleApiClient.Builder(host.app()).addApi(Wearable.API).build();
        observer.blockingConnect();
        Wearable.DataApi.addListener(observer, events -> {
            for (DataEvent event : events) {
                final String path = event.getDataItem().getUri().getPath();
                if (path.equals("/status")) {
                    final DataMap status = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    System.out.println("status " + status.getInt("level") + ": " + status.getString("text"));
                    // Stays true once a level-3 status has been seen, whatever later statuses say.
                    // The one-element array is what lets the lambda change it.
                    updated[0] |= status.getInt("level") == 3;
                } else if (path.equals("/weather")) {
                    final DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    final WeatherData now = new WeatherData(map);
                    System.out.printf("weather: %s, %s, %.1f K, %.0f %%, %.0f hPa, %.1f m/s; %d forecasts:",
                            now.locationName, now.icon, now.temperature, now.humidity, now.pressure, now.windSpeed, map.getInt("forecastCount"));
                    for (WeatherData entry : WeatherData.fromDataItem(event.getDataItem())) {
                        // %tR prints each forecast time as 24-hour hours and minutes; temperatures
                        // are printed in kelvin as received.
                        System.out.printf(" %tR %s %.1f K;", entry.timestamp, entry.icon, entry.temperature);
                    }
                    System.out.println();
                } else {
                    System.out.println("data item " + path);
                }
            }
        });

        // Android: the app has started; GPS on, the data layer's listener alive.
        host.setGpsEnabled(true);
        host.service(WearableReceiverService.class);
        host.startRequestedServices();

        // The watch face: create the widget, subscribe, let the loading line show.
        final WeatherWidget widget = host.service(WeatherWidget.class);
        widget.setHost((normal, ambient) -> {
            // Numbers each pair from the count so far: the first call sees size 0 and writes the
            // widget-1 files, making the size 2, so the next call writes widget-2.
            final int n = written.size() / 2 + 1;
            save("widget-" + n + ".png", normal);
            save("widget-" + n + "-ambient.png", ambient);
        });
        widget.create(320, true, 0, false, 320, 160, 22f, 30f, 0, 0, 0, 0, new WatchfaceWidgetConfiguration(0xFF0D47A1, "HH:mm"));
        widget.subscribe(true);
        // idleFor moves the looper's clock one second forward, so messages posted with a delay of
        // up to one second run now; idle alone would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.startRequestedServices();

        // Android: one location fix, then the weather queries run.
        host.deliverFix(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
        // idleUntil counts 20000 ms in 20 ms steps, about a thousand rounds. The OpenWeatherMap
        // queries run on pool threads and reach the main looper through PendingTask, and each
        // round runs that looper.
        if (!host.idleUntil(() -> updated[0], 20000)) {
            throw new AssertionError("no weather update succeeded");
        }

        // The user: the settings screen, two taps.
        final ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        host.startRequestedServices();
        activity.findViewById(unitButton).performClick();
        activity.findViewById(typeButton).performClick();
        host.startRequestedServices();
        final View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a width or height of zero would make createBitmap
        // throw IllegalArgumentException.
        final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The radio buttons' check animations start at the first draw: let them end, draw again.
        root.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(screen));
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        save("configuration.png", png.toByteArray());

        widget.destroy();
        host.startRequestedServices();
        server.stop();
        System.out.println("wrote:");
        for (String file : written) {
            System.out.println("  " + file);
        }
    }

    /**
     * Replaces any file of that name from an earlier run and adds the path to written only after
     * the write succeeds. An IOException becomes an IllegalStateException, which ends the run
     * whether it is thrown from run or from the widget's callback.
     */
    private void save(String name, byte[] png) {
        final File file = new File(outDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        written.add(file.getPath());
    }
}
