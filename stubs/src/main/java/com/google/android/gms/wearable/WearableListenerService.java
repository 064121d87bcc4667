/*
 * Stand-in for the Google Play services Wearable API (not available here): a service that gets
 * data layer changes and peers coming and going while it is alive, between onCreate and
 * onDestroy.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class WearableListenerService extends Service {
    static final List<WearableListenerService> LIVE = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LIVE.add(this);
    }

    @Override
    public void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
