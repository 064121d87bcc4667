/*
 * Tests the current-weather update service end to end under Robolectric. Each test schedules the
 * service, starts it through the host, then either feeds or withholds a location fix. It then
 * checks the posted status strings, the /weather data item, the stored location and the next alarm
 * for CurrentWeatherUpdateReceiver. A success sets the next run an hour out. A failure sets a
 * retry alarm, and that delay grows with each consecutive failed attempt. The order matters:
 * schedule, start the requested services, deliver the fix, then idle until the alarm appears.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import cz.evnovex.bwfeweather.owm.OpenWeatherMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

public class WeatherUpdateTest extends HostTestBase {
    @Test
    public void updateSendsProgressThenWeatherAndRunsAgainInAnHour() throws Exception {
        host.setGpsEnabled(true);
        CurrentWeatherUpdateService.schedule(app);
        host.startRequestedServices();
        host.deliverFix(51.5, -0.12);
        // The test waits for the receiver's alarm to reappear and treats that as the end of the
        // run, so every status and the /weather item must be in place by then.
        assertTrue(host.idleUntil(() -> alarmFor(CurrentWeatherUpdateReceiver.class) != null, 10000));

        // Each status string begins with its level: 2 for progress steps and 3 for success, while
        // the failure tests expect 1 for errors.
        assertEquals(List.of("2 Waiting for location…", "2 Retrieving current weather…", "2 Retrieving forecast…", "3 Weather updated"), statuses());
        final DataMap weather = DataMapItem.fromDataItem(item("/weather")).getDataMap();
        assertEquals("London", weather.getString("locationName"));
        assertEquals(282.45f, weather.getFloat("temperature"), 0.001f);
        assertEquals(3, weather.getInt("rain"));
        assertEquals(8, weather.getInt("forecastCount"));
        final DataMap firstForecast = weather.getDataMap("forecast.0");
        assertEquals("London", firstForecast.getString("locationName"));
        assertEquals("RainDay", firstForecast.getString("icon"));
        assertTrue(firstForecast.getLong("timestamp") > System.currentTimeMillis());
        // Forecast entries are three hours apart: 3 * 3600 * 1000 = 10 800 000 ms between the
        // first two timestamps.
        assertEquals(3 * 3600 * 1000L, weather.getDataMap("forecast.1").getLong("timestamp") - firstForecast.getLong("timestamp"));

        final SharedPreferences location = app.getSharedPreferences("weatherLocation", Context.MODE_PRIVATE);
        // The coordinates are stored as the raw long bits of the double, so they are decoded with
        // Double.longBitsToDouble and can be compared with a delta of 0.
        assertEquals(51.5, Double.longBitsToDouble(location.getLong("latitude", 0)), 0);
        assertEquals(-0.12, Double.longBitsToDouble(location.getLong("longitude", 0)), 0);
        // After a success the next run is 60 * 60 * 1000 = 3 600 000 ms away.
        assertDelay(60 * 60 * 1000, alarmFor(CurrentWeatherUpdateReceiver.class));
    }

    /**
     * schedule(app) with no attempt count starts afresh, so both failures here expect the first
     * retry delay of 10000 ms rather than a growing one.
     */
    @Test
    public void eachFailureReportsItsErrorAndRetriesInTenSeconds() throws Exception {
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both the network and the GPS provider off, no fix can be requested at all.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.setGpsEnabled(false);
        assertFailure("1 Location unavailable");

        // The network provider alone is enough to go on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The location side now works, so a null active network is what makes this run fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFailure("1 Network unavailable");
    }

    @Test
    public void noFixWithinAMinuteFailsTheLocationAndReleasesTheWakeLock() {
        host.setGpsEnabled(true);
        CurrentWeatherUpdateService.schedule(app);
        host.startRequestedServices();
        // A minute of idling with no fix delivered lets the location wait run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("1 Location unavailable", statuses().get(statuses().size() - 1));
        assertDelay(10000, alarmFor(CurrentWeatherUpdateReceiver.class));
        // On timeout every location listener must be removed from the LocationManager.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // One more second of idling lets queued work finish before the wake lock is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aServerErrorFailsTheCurrentWeather() throws Exception {
        // Pointing the weather base URL at an unserved path of the test server makes the
        // current-weather request fail after the fix arrives.
        System.setProperty(OpenWeatherMap.BASE_URL_PROPERTY, serverUrl + "/unknown");
        host.setGpsEnabled(true);
        CurrentWeatherUpdateService.schedule(app);
        host.startRequestedServices();
        host.deliverFix(50.08, 14.42);
        assertTrue(host.idleUntil(() -> alarmFor(CurrentWeatherUpdateReceiver.class) != null, 10000));
        assertEquals("1 Current weather unavailable", statuses().get(statuses().size() - 1));
        assertDelay(10000, alarmFor(CurrentWeatherUpdateReceiver.class));
        // A failed current-weather request writes no /weather item.
        assertNull(item("/weather"));
    }

    /**
     * Each consecutive failure is expected to add 10000 ms: attempts 1, 2 and 3 retry after 10000,
     * 20000 and 30000 ms, and the fourth after 40000 ms. With an attempt count of 40, 40 * 10000 =
     * 400000 ms would exceed the expected cap, so 300000 ms (five minutes) is asserted.
     */
    @Test
    public void repeatedFailuresRetryAfterGrowingDelaysUpToFiveMinutes() {
        host.setGpsEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        CurrentWeatherUpdateService.schedule(app);
        host.startRequestedServices();
        for (int attempt = 1; attempt <= 3; attempt++) {
            final ScheduledAlarm retry = alarmFor(CurrentWeatherUpdateReceiver.class);
            assertDelay(attempt * 10000L, retry);
            shadowOf(alarmManager()).fireAlarm(retry);
            // Firing a retry alarm must request exactly one service start, which runs the next
            // failing attempt.
            assertEquals(1, host.startRequestedServices());
        }
        assertDelay(40000, alarmFor(CurrentWeatherUpdateReceiver.class));

        CurrentWeatherUpdateService.schedule(app, 40);
        assertDelay(300000, alarmFor(CurrentWeatherUpdateReceiver.class));
    }

    /**
     * Starts a fresh run and expects the given status as the last one, followed by a first-failure
     * retry in 10000 ms.
     */
    private void assertFailure(String status) {
        CurrentWeatherUpdateService.schedule(app);
        host.startRequestedServices();
        assertEquals(status, statuses().get(statuses().size() - 1));
        assertDelay(10000, alarmFor(CurrentWeatherUpdateReceiver.class));
    }
}
