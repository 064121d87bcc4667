/*
 * Renders a weather widget for a watch face host as two bitmaps, one for the interactive screen
 * and one for ambient mode, and passes both to sendData. create records the geometry, loads the
 * weather configuration and last saved status from shared preferences, and sends a data request
 * that switches scheduled current-weather updates on; destroy sends the matching off request.
 * Until weather arrives, sendInitialScreens keeps the welcome screen in use, and a one-second
 * check after the first subscribe adds a loading message to it. onWeatherChanged clears that flag
 * and reloads stored weather. Every redraw goes through rebuildBitmaps, which picks a WidgetDrawer
 * subclass and gives it both canvases through WidgetDrawerContext.
 */
package cz.evnovex.bwfeweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.wearable.PutDataRequest;

import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;
import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetServiceBase;
import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

public class WeatherWidget extends WatchfaceWidgetServiceBase {
    private static final String TAG = "WeatherWidget";

    /**
     * Set in create and cleared in destroy, so getRunningInstance returns null outside those two
     * calls; a later create replaces it.
     */
    private static WeatherWidget widgetInstance = null;
    public static WeatherWidget getRunningInstance() {
        return widgetInstance;
    }

    private Configuration configuration;
    private WeatherData currentWeather;
    private List<WeatherData> forecast;

    /**
     * True between subscribe and unsubscribe; loadWeatherAndRebuildBitmaps only draws while it is
     * set, but the configuration and status callbacks redraw regardless of it.
     */
    private boolean subscribed = false;
    private int width, height;
    private PointF iconPosition;
    private int iconSize;
    private float textSize;
    private int paddingBottom;
    private boolean lowBitAmbient;
    private WatchfaceWidgetConfiguration widgetConfiguration;
    private boolean isRound;

    private int statusLevel = 0;
    private String statusText = null;
    /**
     * Stays true from create until onWeatherChanged; while it is true, rebuildBitmaps draws the
     * welcome screen even if stored weather loaded.
     */
    private boolean sendInitialScreens = false;
    /**
     * Set only by the delayed check in subscribe and never cleared here, so later welcome screens
     * keep the loading line until real weather replaces them.
     */
    private boolean displayLoadingFlag = false;

    /**
     * Makes subscribe post its delayed loading check only on the first subscribe after create.
     */
    private boolean firstSubscribe = false;

    @Override
    public void create(int density, boolean isRound, int burnInProtectionMinutes, boolean lowBitAmbient, int width, int height, float textSizeSmall, float textSizeBig, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, WatchfaceWidgetConfiguration widgetConfiguration) throws RemoteException {
        widgetInstance = this;

        this.width = width;
        this.height = height;

        // The icon anchor sits at a quarter of the width and 40% of the height, and the icon side
        // is half the height; a 200×100 widget gives (50, 40) and 50.
        this.iconPosition = new PointF(width / 4.0f, height * 0.4f);
        this.iconSize = Math.round(height / 2.0f);

        this.textSize = textSizeSmall;
        this.paddingBottom = paddingBottom;

        this.lowBitAmbient = lowBitAmbient;
        this.widgetConfiguration = widgetConfiguration;
        this.isRound = isRound;

        // Load configuration from preferences
        this.configuration = Configuration.fromPreferences(getSharedPreferences("configuration", 0));
        // Load last saved state
        SharedPreferences statePreferences = getSharedPreferences("status", 0);
        // Restores the status shown by the drawers before any onStatusChanged call; with nothing
        // saved, the level is 0 and there is no text.
        this.statusLevel = statePreferences.getInt("level", 0);
        this.statusText = statePreferences.getString("text", null);

        // Turn on scheduled current weather updates (flag byte 1 = on)
        DataUpdater.updateData(this, PutDataRequest.create("/scheduleCurrentWeatherUpdate").setData(ByteBuffer.allocate(9).put((byte)1).putLong(System.currentTimeMillis()).array()));

        // We will send initial screens until weather data arrive
        this.sendInitialScreens = true;
        this.firstSubscribe = true;
    }

    @Override
    public void onConfigurationChanged(WatchfaceWidgetConfiguration widgetConfiguration) {
        this.widgetConfiguration = widgetConfiguration;
        rebuildBitmaps();
    }

    @Override
    public void destroy() {
        // The off request mirrors the one sent in create: nine bytes, a flag byte followed by the
        // current time as an eight-byte long, so successive payloads differ.
        WeatherWidget.widgetInstance = null;

        // Turn off scheduled current weather updates (flag byte 0 = off)
        DataUpdater.updateData(this, PutDataRequest.create("/scheduleCurrentWeatherUpdate").setData(ByteBuffer.allocate(9).put((byte)0).putLong(System.currentTimeMillis()).array()));
    }

    @Override
    public void subscribe(boolean continuous) throws RemoteException {
        // Loads stored weather before posting the check, so a subscribe with weather already
        // cached draws it at once.
        this.subscribed = true;
        loadWeatherAndRebuildBitmaps();

        if (firstSubscribe) {
            firstSubscribe = false;

            // If no weather data arrive within a second, redraw the welcome screen
            // with a loading text.

            new Handler(getMainLooper()).postDelayed(new Runnable() {
                // Runs on the main looper about 1000 ms later; it can only affect the welcome
                // screen, because sendInitialScreens gates both this check and the drawer choice.
                @Override
                public void run() {
                    // When weather data are loaded, WeatherWidget.sendInitialScreens gets set to false.
                    // So if this flag is still up, we have not received weather data yet.

                    if (sendInitialScreens) {

                        // We will display some text with loading progress
                        displayLoadingFlag = true;
                        rebuildBitmaps();
                    }
                }
            }, 1*1000);
        }
    }

    @Override
    public void unsubscribe() throws RemoteException {
        // Only stops future loadWeatherAndRebuildBitmaps draws; a pending delayed check and
        // configuration or status changes still redraw.
        this.subscribed = false;
    }

    /**
     * Draws both screens into fresh ARGB_8888 bitmaps of the widget size, hands them to sendData,
     * then recycles them, so neither drawer nor context may keep a canvas past this call.
     */
    private void rebuildBitmaps() {
        Log.v(TAG, "rebuildBitmaps called");

        final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        final Bitmap bmpAmbient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvasAmbient = new Canvas(bmpAmbient);

        // The two contexts differ only in the canvas they return; every other getter reads this
        // widget's current fields, so a value changed later is seen by the next draw.
        WidgetDrawer.WidgetDrawerContext context = new WidgetDrawer.WidgetDrawerContext() {
            @Override public Context getContext() {
                return WeatherWidget.this;
            }

            @Override
            public Canvas getCanvas() {
                return canvas;
            }

            @Override
            public Configuration getWeatherConfiguration() {
                return configuration;
            }

            @Override
            public int getChinHeight() {
                return paddingBottom;
            }

            @Override
            public WatchfaceWidgetConfiguration getWidgetConfiguration() {
                return widgetConfiguration;
            }

            @Override
            public float getTextSizeSmall() {
                return textSize;
            }

            @Override
            public boolean isRound() {
                return isRound;
            }

            @Override
            public int getStatusLevel() {
                return statusLevel;
            }

            @Override
            public String getStatusText() {
                return statusText;
            }
        };

        WidgetDrawer.WidgetDrawerContext contextAmbient = new WidgetDrawer.WidgetDrawerContext() {
            @Override public Context getContext() {
                return WeatherWidget.this;
            }

            @Override
            public Canvas getCanvas() {
                return canvasAmbient;
            }

            @Override
            public Configuration getWeatherConfiguration() {
                return configuration;
            }

            @Override
            public int getChinHeight() {
                return paddingBottom;
            }

            @Override
            public WatchfaceWidgetConfiguration getWidgetConfiguration() {
                return widgetConfiguration;
            }

            @Override
            public float getTextSizeSmall() {
                return textSize;
            }

            @Override
            public boolean isRound() {
                return isRound;
            }

            @Override
            public int getStatusLevel() {
                return statusLevel;
            }

            @Override
            public String getStatusText() {
                return statusText;
            }
        };

        WidgetDrawer drawer, drawerAmbient;
        // While sendInitialScreens holds, welcome drawers are used. Otherwise
        // configuration.widgetType picks the simple or complex drawer, and any other type falls
        // back to the stripes drawer. Each pair uses one drawer class, with ambient false for the
        // interactive bitmap and ambient true plus the lowBitAmbient setting for the other.
        if (sendInitialScreens) {
            drawer = new WelcomeWidgetDrawer(context, false, false, displayLoadingFlag);
            drawerAmbient = new WelcomeWidgetDrawer(contextAmbient, true, lowBitAmbient, displayLoadingFlag);
        } else {
            switch (configuration.widgetType) {
                case CurrentWeatherSimple:
                    drawer = new SimpleWidgetDrawer(context, false, false);
                    drawerAmbient = new SimpleWidgetDrawer(contextAmbient, true, lowBitAmbient);
                    break;
                case CurrentWeatherComplex:
                    drawer = new ComplexWidgetDrawer(context, false, false);
                    drawerAmbient = new ComplexWidgetDrawer(contextAmbient, true, lowBitAmbient);
                    break;
                default:
                    drawer = new StripesWidgetDrawer(context, false, false);
                    drawerAmbient = new StripesWidgetDrawer(contextAmbient, true, lowBitAmbient);
                    break;
            }
        }

        // Both drawers get the same data, and either the current weather or the forecast may be
        // null when it could not be loaded.
        drawer.draw(this.currentWeather, this.forecast);
        drawerAmbient.draw(this.currentWeather, this.forecast);

        sendData(bmp, bmpAmbient);

        // Save memory
        bmp.recycle();
        bmpAmbient.recycle();
    }

    /**
     * Clearing sendInitialScreens first makes the following redraw use the configured drawer
     * instead of the welcome screen.
     */
    public void onWeatherChanged() {
        Log.v(TAG, "onCurrentWeatherChanged received");

        // Weather data arrived, can display them now!
        this.sendInitialScreens = false;

        loadWeatherAndRebuildBitmaps();
    }

    private void loadWeatherAndRebuildBitmaps() {
        // Prepare preferences objects
        SharedPreferences currentWeatherPreferences = getSharedPreferences("currentWeather", 0);

        // Load current weather
        try {
            // A NotAvailableException means nothing usable is stored, and null is passed on to the
            // drawers.
            this.currentWeather = new WeatherData(currentWeatherPreferences);
        } catch (WeatherData.NotAvailableException e) {
            Log.e(TAG, "Current weather data not available!");
            this.currentWeather = null;
        }

        // Load forecast
        SharedPreferences forecastPreferences = getSharedPreferences("forecast", 0);
        // Any throwable, not just NotAvailableException, discards the whole forecast, so one
        // unreadable entry leaves it null.
        try {
            this.forecast = loadForecast(forecastPreferences);
        } catch (Throwable e) {
            Log.e(TAG, "Weather forecast data not available!");
            this.forecast = null;
        }

        // If we have weather data and user subscribed, draw watch face
        if(subscribed && (this.currentWeather != null || this.forecast != null)) {
            // loadForecast returns a list even when the count is 0, so a successful empty load
            // alone passes this check.
            rebuildBitmaps();
        }
    }

    /**
     * Reads count entries by index, in index order; a count of 0 or a missing key yields an empty
     * list, and the first entry that throws aborts the whole read.
     */
    private static List<WeatherData> loadForecast(SharedPreferences forecastPreferences) throws WeatherData.NotAvailableException {
        List<WeatherData> forecast = new Vector<>();
        int count = forecastPreferences.getInt("count", 0);
        for(int idx = 0; idx < count; idx++) {
            forecast.add(new WeatherData(forecastPreferences, idx));
        }
        return forecast;
    }

    /**
     * Same mapping as WidgetDrawer.getWeatherIconId: day and night share one drawable for
     * scattered clouds, broken clouds, shower rain, thunderstorm and snow, and any other value
     * gives the error drawable.
     */
    private int getWeatherIconId(WeatherData.WeatherIcon icon) {
        int iconId;
        switch(icon) {
            case ClearSkyDay:
                iconId = R.drawable.clear_sky_day;
                break;
            case ClearSkyNight:
                iconId = R.drawable.clear_sky_night;
                break;
            case FewCloudsDay:
                iconId = R.drawable.few_clouds_day;
                break;
            case FewCloudsNight:
                iconId = R.drawable.few_clouds_night;
                break;
            case ScatteredCloudsDay:
            case ScatteredCloudsNight:
                iconId = R.drawable.scattered_clouds;
                break;
            case BrokenCloudsDay:
            case BrokenCloudsNight:
                iconId = R.drawable.broken_clouds;
                break;
            case ShowerRainDay:
            case ShowerRainNight:
                iconId = R.drawable.shower_rain;
                break;
            case RainDay:
                iconId = R.drawable.rain_day;
                break;
            case RainNight:
                iconId = R.drawable.rain_night;
                break;
            case ThunderstormDay:
            case ThunderstormNight:
                iconId = R.drawable.thunderstorm;
                break;
            case SnowDay:
            case SnowNight:
                iconId = R.drawable.snow;
                break;
            case MistDay:
                iconId = R.drawable.mist_day;
                break;
            case MistNight:
                iconId = R.drawable.mist_night;
                break;
            default:
                iconId = R.drawable.error;
                break;
        }
        return iconId;
    }

    /**
     * This overload takes the weather Configuration and is distinct from the override taking
     * WatchfaceWidgetConfiguration; both store the new value and redraw at once.
     */
    public void onConfigurationChanged(Configuration conf) {
        this.configuration = conf;
        rebuildBitmaps();
    }

    /**
     * Replaces the status shown by the drawers and redraws; the values are not written back to the
     * status preferences here.
     */
    public void onStatusChanged(int level, String text) {
        statusLevel = level;
        statusText = text;
        rebuildBitmaps();
    }
}
