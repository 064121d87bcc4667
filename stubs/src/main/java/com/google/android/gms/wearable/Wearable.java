/*
 * Stand-in for the Google Play services Wearable API (not available here): its entry points.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
