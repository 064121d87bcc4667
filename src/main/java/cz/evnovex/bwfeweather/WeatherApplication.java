/*
 * Starts crash reporting and schedules the weather and location alarms whenever the app's process
 * is created.
 */
package cz.evnovex.bwfeweather;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

public class WeatherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.start(this);

        CurrentWeatherUpdateService.schedule(this);
        LocationUpdateService.schedule(this);
    }
}
