/*
 * Checks at intervals whether the device has moved far from a saved position and, if it has, asks
 * for a weather update. schedule sets an alarm that fires a broadcast receiver every 15 minutes.
 * Each start then gets its own task, whose state lives in a TaskData shared by its callbacks. A
 * task holds a wake lock, connects a Play services client and checks that a location provider is
 * on. It then waits for one low-power fix or the timeout, and ends in cleanupTask, which
 * disconnects, releases the lock and stops the service for that start.
 */
package cz.evnovex.bwfeweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationUpdateService extends Service {
    /**
     * Alarm period: 15 × 60 × 1000 = 900,000 ms, so the check repeats every 15 minutes.
     */
    private static final long UPDATE_INTERVAL = 15 * 60 * 1000;
    /**
     * Location.distanceTo returns metres, so a fix more than 10,000 m (10 km) from the saved
     * position triggers a weather update.
     */
    private static final float MAX_LOCATION_DISTANCE = 10000;
    /**
     * How long a check waits for its fix, in milliseconds; without one it ends with no update.
     */
    private static final long LOCATION_TIMEOUT = 60 * 1000;

    /**
     * Cancels any earlier alarm for the same broadcast, then sets a repeating wake-up alarm whose
     * first run is now. Calling it again restarts the 15-minute cycle from the current time rather
     * than adding a second alarm.
     */
    public static void schedule(Context context) {
        final Intent intent = new Intent(context, LocationUpdateReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), UPDATE_INTERVAL, pendingIntent);
    }

    public static void disable(Context context) {
        // Builds a PendingIntent equal to the one in schedule (same receiver, request code 0),
        // which is what lets cancel find and remove that alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationUpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Location knownLocation;
        // Coordinates are kept as the raw long bits of each double, so they are turned back with
        // Double.longBitsToDouble and come back exactly as saved.
        final SharedPreferences preferences = getSharedPreferences("weatherLocation", MODE_PRIVATE);
        if (preferences.contains("latitude") && preferences.contains("longitude")) {
            knownLocation = new Location("saved");
            knownLocation.setLatitude(Double.longBitsToDouble(preferences.getLong("latitude", 0)));
            knownLocation.setLongitude(Double.longBitsToDouble(preferences.getLong("longitude", 0)));
        } else {
            knownLocation = null;
        }
        // Without both saved coordinates there is nothing to measure against, so this start ends
        // at once.
        if (knownLocation == null) {
            stopSelf(startId);
        } else {
            startLocationUpdateTask(startId, knownLocation);
        }
        // Not sticky: if the process dies during a check, the service is not recreated, and the
        // next alarm starts a fresh check.
        return START_NOT_STICKY;
    }

    private void startLocationUpdateTask(int startId, Location lastLocation) {
        final TaskData taskData = new TaskData();
        taskData.startId = startId;
        taskData.lastLocation = lastLocation;

        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the task waits for its fix; it is
        // released only in cleanupTask.
        taskData.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RetrievePosition");
        taskData.wakeLock.acquire();

        taskData.connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Both listeners are removed once connected, so a later reconnect does not run the
                // check again and a later failure no longer ends the task.
                taskData.apiClient.unregisterConnectionCallbacks(taskData.connectionCallbacks);
                taskData.apiClient.unregisterConnectionFailedListener(taskData.connectionFailedListener);
                checkPrerequisite(taskData);
            }

            // Suspension is ignored; the task then waits for a location, for its request to fail
            // or for the timeout.
            @Override
            public void onConnectionSuspended(int i) {
            }
        };
        taskData.connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // A failed connection ends the task with no update; cleanupTask's isConnected
                // check then skips the disconnect.
                cleanupTask(taskData);
            }
        };
        taskData.apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(taskData.connectionCallbacks)
                .addOnConnectionFailedListener(taskData.connectionFailedListener)
                .build();
        taskData.apiClient.connect();
    }

    private void checkPrerequisite(final TaskData taskData) {
        final LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location must be enabled; with both off no fix could come, so the
        // task ends at once.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            registerLocationUpdates(taskData);
        } else {
            cleanupTask(taskData);
        }
    }

    private void registerLocationUpdates(final TaskData taskData) {
        final LocationRequest locationRequest = new LocationRequest();
        // Low-power request with a 30 s interval and a 5 s fastest rate; only the first fix is
        // used, since the listener removes itself.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        taskData.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates are removed and the listener cleared first, which tells the timeout
                // runnable that the task has already ended. The distance is measured against the
                // saved position, which this method does not change.
                LocationServices.FusedLocationApi.removeLocationUpdates(taskData.apiClient, taskData.locationListener);
                taskData.locationListener = null;
                if (location.distanceTo(taskData.lastLocation) > MAX_LOCATION_DISTANCE) {
                    CurrentWeatherUpdateService.schedule(LocationUpdateService.this);
                }
                cleanupTask(taskData);
            }
        };
        LocationServices.FusedLocationApi.requestLocationUpdates(taskData.apiClient, locationRequest, taskData.locationListener).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // On a failed request no fix will arrive, so the task is ended here; on success
                // cleanup waits for onLocationChanged or the timeout.
                if (!status.isSuccess()) {
                    taskData.locationListener = null;
                    cleanupTask(taskData);
                }
            }
        });
        // The listener is cleared once a fix arrives or the request fails; one still set when the
        // timeout comes means no fix came, and the check ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (taskData.locationListener != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(taskData.apiClient, taskData.locationListener);
                    cleanupTask(taskData);
                }
            }
        }, LOCATION_TIMEOUT);
    }

    /**
     * Every path that ends a task comes here. The isConnected and isHeld checks and the caught
     * exceptions keep a failing disconnect or release from skipping stopSelf.
     */
    private void cleanupTask(final TaskData taskData) {
        // release resources and stop the service after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (taskData.apiClient.isConnected()) {
                        taskData.apiClient.disconnect();
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (taskData.wakeLock.isHeld()) {
                        taskData.wakeLock.release();
                    }
                } catch (Throwable ignored) {
                }
                // Stops the service only if this task's startId is the latest; a newer start keeps
                // it running for its own task.
                stopSelf(taskData.startId);
            }
        }, 1000);
    }

    /**
     * Per-task state: one instance per start, shared by the connection, location and timeout
     * callbacks so each can reach the client, listener and wake lock it tears down.
     */
    class TaskData {
        public int startId;
        public Location lastLocation;
        public GoogleApiClient apiClient;
        public LocationListener locationListener;
        public PowerManager.WakeLock wakeLock;
        public GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        public GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    }
}
