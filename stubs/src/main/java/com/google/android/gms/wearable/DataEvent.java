/*
 * Stand-in for the Google Play services Wearable API (not available here): one changed item.
 */
package com.google.android.gms.wearable;

public class DataEvent {
    private final DataItem dataItem;

    DataEvent(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
