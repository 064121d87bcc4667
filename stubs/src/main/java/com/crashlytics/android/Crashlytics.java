/*
 * Stand-in for the crash reporting library (not available here): a plain stand-in that lets the
 * app start. It reports nothing anywhere; it only notes that it was started.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting stand-in started for " + context.getPackageName());
    }
}
