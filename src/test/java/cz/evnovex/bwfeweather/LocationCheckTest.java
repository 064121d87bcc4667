/*
 * Checks LocationUpdateService against a saved location of 50.0, 14.0 with GPS on. Without a saved
 * location it stops itself at once under its own start id. A fix more than ten kilometres away
 * sends one update broadcast. With no fix, the check ends after a minute, releasing the wake lock
 * and leaving no location listener and no broadcast.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

public class LocationCheckTest extends HostTestBase {
    @Test
    public void withoutASavedLocationTheCheckStopsAtOnce() {
        final LocationUpdateService service = host.service(LocationUpdateService.class);
        // getStopSelfId must then report this start id of 7.
        service.onStartCommand(new Intent(app, LocationUpdateService.class), 0, 7);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(7, shadowOf(service).getStopSelfId());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void onlyAMoveOfMoreThanTenKilometresAsksForAnUpdate() {
        saveLocation();

        // About 8.9 km north: no update.
        runCheck(50.08);
        assertEquals(0, broadcastsTo(CurrentWeatherUpdateReceiver.class));
        // About 11.1 km north: an update now.
        runCheck(50.1);
        // Counts every broadcast so far, so a count of 1 means only the second check sent one.
        assertEquals(1, broadcastsTo(CurrentWeatherUpdateReceiver.class));
    }

    @Test
    public void withoutAFixWithinAMinuteTheCheckEndsAndReleasesTheWakeLock() {
        saveLocation();
        shadowOf(alarmManager()).fireAlarm(alarmFor(LocationUpdateReceiver.class));
        assertEquals(1, host.startRequestedServices());
        // 61 seconds is just past the one-minute limit, so the timeout has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(host.service(LocationUpdateService.class)).isStoppedBySelf());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertEquals(0, broadcastsTo(CurrentWeatherUpdateReceiver.class));
    }

    private void saveLocation() {
        // Stores the doubles as long bit patterns, since SharedPreferences has no double type.
        app.getSharedPreferences("weatherLocation", Context.MODE_PRIVATE).edit()
                .putLong("latitude", Double.doubleToLongBits(50.0))
                .putLong("longitude", Double.doubleToLongBits(14.0))
                .commit();
        host.setGpsEnabled(true);
    }

    private void runCheck(double latitude) {
        // HostTestBase clears broadcasts and service starts but not alarms, so the location alarm
        // set at app start is still there to fire.
        shadowOf(alarmManager()).fireAlarm(alarmFor(LocationUpdateReceiver.class));
        assertEquals(1, host.startRequestedServices());
        host.deliverFix(latitude, 14.0);
    }
}
