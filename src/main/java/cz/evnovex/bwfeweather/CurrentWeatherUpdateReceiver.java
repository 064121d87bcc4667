/*
 * Receives the update broadcast, whether it was sent directly or by the alarm that schedule sets,
 * and starts the weather update service. It holds a partial wake lock that expires by itself after
 * 10000 ms to cover the hand-off, and the service acquires its own lock.
 */
package cz.evnovex.bwfeweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class CurrentWeatherUpdateReceiver extends BroadcastReceiver {
    public CurrentWeatherUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // hold a short wake lock while the service starts
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Current weather update receiver");
        wakeLock.acquire(10000);

        // start weather update service, handing on the attempt number of the broadcast
        context.startService(new Intent(context, CurrentWeatherUpdateService.class).putExtra("attempt", intent.getIntExtra("attempt", 0)));
    }
}
