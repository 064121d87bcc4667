/*
 * Stand-in for the Google Play services Wearable API (not available here): the data layer, one
 * store for the whole process. A put replaces the item at its path and reaches, on the main
 * looper, every listener added here and every WearableListenerService that is alive.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult {
        private final Status status;

        DataItemResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    private final Map<String, DataItem> items = new LinkedHashMap<>();
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    DataApi() {
    }

    /**
     * Every put notifies listeners here, even when the data equals what is already stored, whereas
     * the real data layer calls onDataChanged only when an item's data changes.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Status status = client.checkConnected();
        if (status.isSuccess()) {
            final DataItem item = new DataItem(new Uri.Builder().scheme("wear").authority(NodeApi.LOCAL_NODE_ID).path(request.path).build(), request.data);
            synchronized (items) {
                items.put(request.path, item);
            }
            final DataEventBuffer events = new DataEventBuffer(Collections.singletonList(new DataEvent(item)));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (DataListener listener : listeners) {
                        listener.onDataChanged(events);
                    }
                    for (WearableListenerService service : WearableListenerService.LIVE) {
                        service.onDataChanged(events);
                    }
                }
            });
        }
        return new PendingResult<>(new DataItemResult(status));
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        synchronized (items) {
            return new PendingResult<>(new DataItemBuffer(client.checkConnected(), new ArrayList<>(items.values())));
        }
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }
}
