/*
 * Stand-in for the Google Play services Wearable API (not available here): the path and bytes of
 * an item to put.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    byte[] data;

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }
}
