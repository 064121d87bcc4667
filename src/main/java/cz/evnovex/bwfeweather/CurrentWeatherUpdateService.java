/*
 * Fetches the device location, the current weather and a short forecast for that location, and
 * writes them to the Wearable data layer under "/weather". Along the way it publishes progress and
 * error messages under "/status". Each start builds a TaskData holding its own API client, wake
 * lock and listeners. The steps run as a callback chain: connect, check location providers and
 * network, wait for one location fix, query current weather, query the forecast, then send. Every
 * path ends in cleanupTask, which sets the next run through schedule and then stops this start;
 * the last sent location is kept in shared preferences, which disable clears.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import cz.evnovex.bwfeweather.common.WeatherData;
import cz.evnovex.bwfeweather.common.util.PendingTaskResultCallback;
import cz.evnovex.bwfeweather.common.util.TaskResult;
import cz.evnovex.bwfeweather.owm.OpenWeatherMap;

import java.util.List;

public class CurrentWeatherUpdateService extends Service {
    /**
     * Level values that populateStatus writes as "level" into the "/status" data item.
     */
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_PROGRESS = 2;
    private static final int STATUS_SUCCESS = 3;
    /**
     * How long a start waits for its location fix before it fails, in milliseconds.
     */
    private static final long LOCATION_TIMEOUT = 60 * 1000;

    /**
     * Schedule the update attempt. Attempt zero updates immediately, a positive attempt retries after a growing delay
     * and a negative attempt schedules the next update in an hour.
     */
    public static void schedule(Context context) {
        schedule(context, 0);
    }
    /**
     * The PendingIntent always targets the same receiver with request code 0, so each call cancels
     * whatever alarm is pending before setting a new one. FLAG_UPDATE_CURRENT puts the new attempt
     * extra into it.
     */
    public static void schedule(Context context, int attempt) {
        Intent broadcastIntent = new Intent(context, CurrentWeatherUpdateReceiver.class).putExtra("attempt", attempt);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // Delay is 10 s per attempt, capped at 5 minutes. Attempt 3 gives 30000 ms; attempt 40
        // would give 400000 and is capped to 300000; attempt -1 gives -10000, which selects the
        // hourly branch.
        long delay = Math.min(attempt * 10000, 300000);
        if (delay == 0) {
            // Attempt zero skips the alarm and broadcasts to the receiver at once.
            context.sendBroadcast(broadcastIntent);
        } else if (delay > 0) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, pi);
        }
    }

    /**
     * Cancel any scheduled updates and clear the stored location.
     */
    public static void disable(Context context) {
        // This intent lacks the attempt extra, but PendingIntent matching ignores extras, so it
        // still finds and cancels the alarm set by schedule.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, CurrentWeatherUpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        SharedPreferences preferences = context.getSharedPreferences("weatherLocation", MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    /**
     * Per-start state shared by the callbacks of one update. The callback objects are stored here
     * so they can be unregistered from inside their own methods.
     */
    class TaskData {
        public int startId;
        public int attempt;
        public PowerManager.WakeLock wakeLock;
        public GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        public GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
        public GoogleApiClient apiClient;
        public LocationListener locationListener;
    }

    public CurrentWeatherUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // create and start the task
        startWeatherUpdateTask(startId, intent.getIntExtra("attempt", 0));

        // A killed service is not restarted; a new run begins only from a later broadcast.
        return Service.START_NOT_STICKY;
    }

    private void startWeatherUpdateTask(int startId, int attempt) {
        final TaskData taskData = new TaskData();
        taskData.startId = startId;
        taskData.attempt = attempt;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        taskData.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RetrievePosition");
        // Acquired without a timeout, so it stays held until cleanupTask releases it one second
        // after the task ends; a fix that doesn't come within LOCATION_TIMEOUT ends the task too.
        taskData.wakeLock.acquire();

        taskData.connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Both callbacks are removed on the first connect, so a later reconnect of this
                // client can't run the chain a second time.
                taskData.apiClient.unregisterConnectionCallbacks(taskData.connectionCallbacks);
                taskData.apiClient.unregisterConnectionFailedListener(taskData.connectionFailedListener);
                checkPrerequisite(taskData);
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        };
        taskData.connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                cleanupTask(taskData, true);
            }
        };
        taskData.apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Wearable.API)
                .addConnectionCallbacks(taskData.connectionCallbacks)
                .addOnConnectionFailedListener(taskData.connectionFailedListener)
        .build();
        taskData.apiClient.connect();
    }

    private void checkPrerequisite(TaskData taskData) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Needs either GPS or network location enabled; with both off, the attempt fails before
        // any location request.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            populateStatus(taskData, STATUS_ERROR, R.string.statusLocationUnavailable);
            cleanupTask(taskData, true);
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network, or one that is not connected, also fails the attempt, before
        // the weather queries are made.
        if (networkInfo == null || !networkInfo.isConnected()) {
            populateStatus(taskData, STATUS_ERROR, R.string.statusNetworkUnavailable);
            cleanupTask(taskData, true);
        } else {
            // proceed with location updates
            registerLocationUpdates(taskData);
        }
    }

    private void registerLocationUpdates(final TaskData taskData) {
        populateStatus(taskData, STATUS_PROGRESS, R.string.statusWaitingForLocation);
        LocationRequest locationRequest = new LocationRequest();
        // Asks for low-power fixes every 30 s and accepts them as often as every 5 s. Only the
        // first fix is used, because the listener removes itself when it arrives.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        taskData.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates are removed before the query, so a later fix can't start a second
                // weather query for the same task.
                LocationServices.FusedLocationApi.removeLocationUpdates(taskData.apiClient, taskData.locationListener);
                taskData.locationListener = null;
                queryAndSendCurrentWeather(taskData, location);
            }
        };
        LocationServices.FusedLocationApi.requestLocationUpdates(taskData.apiClient, locationRequest, taskData.locationListener).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Only a failed registration ends the task here; on success the chain waits for
                // onLocationChanged or the timeout.
                if (!status.isSuccess()) {
                    taskData.locationListener = null;
                    populateStatus(taskData, STATUS_ERROR, R.string.statusLocationUnavailable);
                    cleanupTask(taskData, true);
                }
            }
        });
        // The listener is cleared once a fix arrives or the request fails; one still set when the
        // timeout comes means no fix came, and the attempt fails.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (taskData.locationListener != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(taskData.apiClient, taskData.locationListener);
                    populateStatus(taskData, STATUS_ERROR, R.string.statusLocationUnavailable);
                    cleanupTask(taskData, true);
                }
            }
        }, LOCATION_TIMEOUT);
    }

    private void queryAndSendCurrentWeather(final TaskData taskData, final Location location) {
        populateStatus(taskData, STATUS_PROGRESS, R.string.statusRetrievingCurrentWeather);
        // Current weather is queried first and passed along, so the forecast step can send both
        // together.
        OpenWeatherMap.queryCurrentWeather(location.getLatitude(), location.getLongitude()).setResultCallback(new PendingTaskResultCallback<WeatherData>() {
            @Override
            public void onResult(TaskResult<WeatherData> result) {
                if (!result.isSuccess()) {
                    populateStatus(taskData, STATUS_ERROR, R.string.statusCurrentWeatherUnavailable);
                    cleanupTask(taskData, true);
                } else {
                    queryAndSendForecast(taskData, result.getData(), location);
                }
            }
        });
    }

    private void queryAndSendForecast(final TaskData taskData, final WeatherData currentWeather, final Location location) {
        populateStatus(taskData, STATUS_PROGRESS, R.string.statusRetrievingForecast);
        OpenWeatherMap.queryShortForecast(location.getLatitude(), location.getLongitude()).setResultCallback(new PendingTaskResultCallback<List<WeatherData>>() {
            @Override
            public void onResult(TaskResult<List<WeatherData>> result) {
                if (!result.isSuccess()) {
                    populateStatus(taskData, STATUS_ERROR, R.string.statusForecastUnavailable);
                    cleanupTask(taskData, true);
                } else {
                    sendWeather(taskData, currentWeather, result.getData(), location);
                }
            }
        });
    }

    private void sendWeather(final TaskData taskData, WeatherData currentWeather, List<WeatherData> forecast, final Location location) {
        // Success is reported before the weather item is written. A failed write still schedules a
        // retry through cleanupTask, but this status stays in place.
        populateStatus(taskData, STATUS_SUCCESS, R.string.statusSuccess);
        PutDataMapRequest mapRequest = PutDataMapRequest.create("/weather");
        DataMap map = mapRequest.getDataMap();
        currentWeather.saveToDataMap(map);
        // Current weather and forecast share one DataMap under "/weather"; the static overload
        // adds the list to the same map.
        WeatherData.saveToDataMap(map, forecast);
        Wearable.DataApi.putDataItem(taskData.apiClient, mapRequest.asPutDataRequest()).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                // The write's status decides the outcome: success schedules the hourly run,
                // failure a retry.
                cleanupTask(taskData, !dataItemResult.getStatus().isSuccess());
            }
        });
        // Coordinates are stored as raw long bits because SharedPreferences has no double type;
        // Double.longBitsToDouble restores them exactly. This runs without waiting for the write
        // result.
        SharedPreferences preferences = getSharedPreferences("weatherLocation", MODE_PRIVATE);
        preferences.edit()
                .putLong("latitude", Double.doubleToLongBits(location.getLatitude()))
                .putLong("longitude", Double.doubleToLongBits(location.getLongitude()))
                .apply();
    }

    private void cleanupTask(final TaskData taskData, boolean failed) {
        // A failure retries with attempt + 1. Success passes -1, which schedule turns into the
        // alarm one hour ahead.
        if (failed) {
            schedule(this, taskData.attempt + 1);
        } else {
            schedule(this, -1);
        }
        // disconnect, release the wake lock and stop after one second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each release step is guarded on its own, so an exception while disconnecting
                // still lets the wake lock be released and the service stop.
                try {
                    if (taskData.apiClient.isConnected()) {
                        taskData.apiClient.disconnect();
                    }
                } catch (Throwable th) {
                    // do nothing
                }
                try {
                    if (taskData.wakeLock.isHeld()) {
                        taskData.wakeLock.release();
                    }
                } catch (Throwable th) {
                    // do nothing
                }
                // stopSelf with this start's id stops the service only if no newer start has
                // arrived, so overlapping runs keep it alive.
                stopSelf(taskData.startId);
            }
        }, 1000);
    }

    private void populateStatus(TaskData taskData, int level, int resId) {
        // A zero resource id writes a null text.
        String text = resId == 0 ? null : this.getString(resId);
        PutDataMapRequest mapRequest = PutDataMapRequest.create("/status");
        DataMap map = mapRequest.getDataMap();
        map.putInt("level", level);
        map.putString("text", text);
        // Written without a result callback, so a failed status write has no effect on the task.
        Wearable.DataApi.putDataItem(taskData.apiClient, mapRequest.asPutDataRequest());
    }
}
