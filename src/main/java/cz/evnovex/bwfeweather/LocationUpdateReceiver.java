/*
 * Starts the location update service on each broadcast, holding a partial wake lock that the
 * system releases by itself after 10000 ms, keeping the device awake during the hand-off.
 */
package cz.evnovex.bwfeweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class LocationUpdateReceiver extends BroadcastReceiver {
    public LocationUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Location update receiver");
        wakeLock.acquire(10000);
        context.startService(new Intent(context, LocationUpdateService.class));
    }
}
