/*
 * Stand-in for the Google Play services Wearable API (not available here): the items that
 * getDataItems found.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem> {
    private final Status status;
    private List<DataItem> items;

    DataItemBuffer(Status status, List<DataItem> items) {
        this.status = status;
        this.items = items;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    /** Lets the found items go; the buffer is empty after it. */
    public void release() {
        items = Collections.emptyList();
    }
}
