/*
 * Reacts to Wearable data and peer events. onDataChanged dispatches each changed data item by its
 * path, and the widget is told only when one is running. A scheduling flag turns the weather and
 * location alarms on or off, while weather, status and configuration items each go to their own
 * preference file. Peer events each take a partial wake lock and run a Play services query on a
 * background AsyncTask, since blockingConnect and await must not run on the main thread.
 * onPostExecute then acts on the answer and releases the lock.
 */
package cz.evnovex.bwfeweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.util.Iterator;
import java.util.List;

/**
 * Turns the watch's weather-update setting into alarms on this side, keeps the weather, status and
 * settings that reach the watch in the preferences that WeatherWidget reads, and follows peers
 * connecting and disconnecting.
 */
public class WearableReceiverService extends WearableListenerService {
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (final DataEvent event : dataEvents) {
            final DataItem dataItem = event.getDataItem();
            // Fetched for each event; when no widget is running, data is still saved but no widget
            // is told.
            final WeatherWidget widget = WeatherWidget.getRunningInstance();

            // Items with any other path are ignored.
            switch (dataItem.getUri().getPath()) {
                case "/scheduleCurrentWeatherUpdate":
                    final byte[] data = dataItem.getData();
                    // A missing, empty or zero first byte means off and cancels both alarms; any
                    // other first byte turns both on.
                    if (data == null || data.length == 0 || data[0] == 0) {
                        CurrentWeatherUpdateService.disable(this);
                        LocationUpdateService.disable(this);
                    } else {
                        CurrentWeatherUpdateService.schedule(this);
                        LocationUpdateService.schedule(this);
                    }
                    break;
                case "/weather":
                    // The watch side keeps what it is sent in the preferences that WeatherWidget
                    // reads, then tells the running widget.
                    new WeatherData(DataMapItem.fromDataItem(dataItem).getDataMap()).saveToPreferences(getSharedPreferences("currentWeather", 0));
                    // The same data map holds both the current reading and the forecast list under
                    // forecastCount and forecast.N keys, so it is read twice.
                    final List<WeatherData> forecast = WeatherData.fromDataItem(dataItem);
                    final SharedPreferences forecastPreferences = getSharedPreferences("forecast", 0);
                    // Clearing first removes entries left by a longer earlier forecast: after 5
                    // entries, a 3-entry forecast leaves no stale keys ending in .3 or .4. Each
                    // entry is then committed under its index.
                    forecastPreferences.edit().clear().putInt("count", forecast.size()).commit();
                    for (int i = 0; i < forecast.size(); i++) {
                        forecast.get(i).saveToPreferences(forecastPreferences, i);
                    }
                    if (widget != null) {
                        widget.onWeatherChanged();
                    }
                    break;
                case "/status":
                    final DataMap status = DataMapItem.fromDataItem(dataItem).getDataMap();
                    // Level and text are stored first, so the preferences hold them even when no
                    // widget is running.
                    getSharedPreferences("status", 0).edit().putInt("level", status.getInt("level")).putString("text", status.getString("text")).commit();
                    if (widget != null) {
                        widget.onStatusChanged(status.getInt("level"), status.getString("text"));
                    }
                    break;
                case "/configuration":
                    // Keys missing from the map fall back to the defaults in
                    // Configuration.fromDataMap.
                    final Configuration configuration = Configuration.fromDataMap(DataMapItem.fromDataItem(dataItem).getDataMap());
                    configuration.saveToPreferences(getSharedPreferences("configuration", 0));
                    if (widget != null) {
                        widget.onConfigurationChanged(configuration);
                    }
                    break;
            }
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        // The wake lock is held across the background check and released in onPostExecute, keeping
        // the CPU awake until any alarms are set.
        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WearableReceiverService");
        wl.acquire();

        checkWeatherUpdates(wl);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WearableReceiverService");
        wl.acquire();

        checkLastNodeDisconnected(wl);
    }

    /**
     * Answers whether no peer is left connected. Only a successful node query with zero nodes
     * counts; a failed connection, a failed query or an exception gives false and leaves the
     * alarms as they are. On true only the weather alarm is cancelled.
     */
    private void checkLastNodeDisconnected(final PowerManager.WakeLock wl) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    final GoogleApiClient apiClient = new GoogleApiClient.Builder(WearableReceiverService.this)
                            .addApi(Wearable.API)
                            .build();
                    final ConnectionResult result = apiClient.blockingConnect();
                    if (result.isSuccess()) {
                        try {
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
                            if (nodes.getStatus().isSuccess()) {
                                return nodes.getNodes().size() == 0;
                            }
                        } finally {
                            // The finally disconnects the client even when returning from inside
                            // the try.
                            apiClient.disconnect();
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    CurrentWeatherUpdateService.disable(WearableReceiverService.this);
                }
                wl.release();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks through the stored data items for the scheduling flag and, if it is on, schedules both
     * alarms when a peer connects. Here only a first byte of exactly 1 counts as on. Any failure
     * gives false and changes nothing.
     */
    private void checkWeatherUpdates(final PowerManager.WakeLock wl) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    final GoogleApiClient apiClient = new GoogleApiClient.Builder(WearableReceiverService.this)
                            .addApi(Wearable.API)
                            .build();
                    final ConnectionResult result = apiClient.blockingConnect();
                    if (result.isSuccess()) {
                        try {
                            final DataItemBuffer dataItems = Wearable.DataApi.getDataItems(apiClient).await();
                            try {
                                if (dataItems.getStatus().isSuccess()) {
                                    final Iterator<DataItem> itemIterator = dataItems.iterator();
                                    while (itemIterator.hasNext()) {
                                        final DataItem dataItem = itemIterator.next();

                                        if (dataItem.getUri().getPath().equals("/scheduleCurrentWeatherUpdate")) {
                                            final byte[] dataItemData = dataItem.getData();
                                            if (dataItemData != null && dataItemData.length > 0 && dataItemData[0] == 1) {
                                                // Returning here still runs both finally blocks: the
                                                // buffer is released, then the client is
                                                // disconnected.
                                                return true;
                                            }
                                        }
                                    }
                                }
                            } finally {
                                dataItems.release();
                            }
                        } finally {
                            apiClient.disconnect();
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    CurrentWeatherUpdateService.schedule(WearableReceiverService.this);
                    LocationUpdateService.schedule(WearableReceiverService.this);
                }
                // Released after any scheduling, whichever the result.
                wl.release();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
