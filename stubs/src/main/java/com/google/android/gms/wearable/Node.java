/*
 * Stand-in for the Google Play services Wearable API (not available here): a connected device.
 */
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
