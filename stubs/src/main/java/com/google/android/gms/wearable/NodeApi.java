/*
 * Stand-in for the Google Play services Wearable API (not available here): the connected peers.
 * connectPeer and disconnectPeer are this stand-in's own: the host (the start, a test) calls them
 * where a device would come and go, and they reach every live WearableListenerService.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
    static final String LOCAL_NODE_ID = "local";

    public static class GetConnectedNodesResult {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(client.checkConnected(), new ArrayList<>(nodes)));
    }

    public void connectPeer(final Node peer) {
        nodes.add(peer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WearableListenerService service : WearableListenerService.LIVE) {
                    service.onPeerConnected(peer);
                }
            }
        });
    }

    public void disconnectPeer(final Node peer) {
        nodes.remove(peer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WearableListenerService service : WearableListenerService.LIVE) {
                    service.onPeerDisconnected(peer);
                }
            }
        });
    }
}
