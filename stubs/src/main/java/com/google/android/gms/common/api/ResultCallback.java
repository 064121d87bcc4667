/*
 * Stand-in for the Google Play services client API (not available here).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
