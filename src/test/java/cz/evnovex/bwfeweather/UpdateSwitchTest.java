/*
 * Checks the app's reaction to the /scheduleCurrentWeatherUpdate item and to peers joining and
 * leaving, once WearableReceiverService exists so that its listener is live.
 * LocationUpdateService.disable is called before the events under test, so the alarms checked
 * later follow those events.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class UpdateSwitchTest extends HostTestBase {
    @Test
    public void switchOnSetsBothAlarmsAndOffCancelsThemAndForgetsTheLocation() {
        host.service(WearableReceiverService.class);
        LocationUpdateService.disable(app);

        // Any nonzero first byte is on: an update at once and the location alarm.
        put("/scheduleCurrentWeatherUpdate", (byte) 2, (byte) 7);
        assertEquals(1, broadcastsTo(CurrentWeatherUpdateReceiver.class));
        assertNotNull(alarmFor(LocationUpdateReceiver.class));

        // Sets a weather-update alarm so that the off switch has one to cancel.
        CurrentWeatherUpdateService.schedule(app, 3);
        final SharedPreferences location = app.getSharedPreferences("weatherLocation", Context.MODE_PRIVATE);
        location.edit().putLong("latitude", 1L).putLong("longitude", 2L).commit();
        // A first byte of 0 switches updates off: both alarms are removed and the saved latitude
        // is removed as well.
        put("/scheduleCurrentWeatherUpdate", (byte) 0, (byte) 7);
        assertNull(alarmFor(CurrentWeatherUpdateReceiver.class));
        assertNull(alarmFor(LocationUpdateReceiver.class));
        assertFalse(location.contains("latitude"));
    }

    @Test
    public void peersRestartUpdatesWhenOnAndTheLastOneLeavingStopsWeatherUpdates() throws Exception {
        host.service(WearableReceiverService.class);
        put("/scheduleCurrentWeatherUpdate", (byte) 1);
        LocationUpdateService.disable(app);

        final Node watch = new Node("watch");
        final Node tablet = new Node("tablet");
        Wearable.NodeApi.connectPeer(watch);
        // The reaction to the first peer finishes in a background check, so the test polls for up
        // to 5000 ms until the location alarm is set.
        assertTrue(host.idleUntil(() -> alarmFor(LocationUpdateReceiver.class) != null, 5000));
        peerCheck(() -> Wearable.NodeApi.connectPeer(tablet));

        CurrentWeatherUpdateService.schedule(app, 3);
        peerCheck(() -> Wearable.NodeApi.disconnectPeer(watch));
        // With the tablet still connected, losing the watch keeps the weather alarm. Only when the
        // last peer leaves does it go, while the location alarm stays.
        assertNotNull(alarmFor(CurrentWeatherUpdateReceiver.class));

        peerCheck(() -> Wearable.NodeApi.disconnectPeer(tablet));
        assertNull(alarmFor(CurrentWeatherUpdateReceiver.class));
        assertNotNull(alarmFor(LocationUpdateReceiver.class));
    }

    /** The service holds a wake lock from the peer event until its background check has ended. */
    private void peerCheck(Runnable peerEvent) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        peerEvent.run();
        // runOneTask runs a single main-looper task, so the wake lock read next is the one taken
        // for this peer event, before the background check can release it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(host.idleUntil(() -> !wakeLock.isHeld(), 5000));
    }
}
