/*
 * Base for the widget drawers: the constructor takes a WidgetDrawerContext, derives padding and a
 * reference size from the canvas, and prepares one paint tinted with the widget's dark colour,
 * while subclasses implement draw. Subclasses may change the padding rule and the font through
 * getPadding and getFontFilename, and they share the icon mapping of getWeatherIconId.
 */
package cz.evnovex.bwfeweather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;

import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;
import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.util.List;

abstract public class WidgetDrawer {
    /**
     * Everything a drawer reads comes through this interface: the target canvas, an Android
     * context for assets, the status, both configurations, the chin height, the small text size
     * and whether the screen is round.
     */
    public interface WidgetDrawerContext {
        Canvas getCanvas();
        Context getContext();
        int getStatusLevel();
        String getStatusText();
        Configuration getWeatherConfiguration();
        int getChinHeight();
        WatchfaceWidgetConfiguration getWidgetConfiguration();
        float getTextSizeSmall();
        boolean isRound();
    }

    protected final float width, height;
    protected final float padding;
    protected final float sizeEtalon;
    protected final Paint paintDark;
    protected final boolean ambient;
    protected final WidgetDrawerContext context;

    public WidgetDrawer(WidgetDrawerContext context, boolean ambientScreen, boolean lowBitAmbient) {
        this.context = context;
        this.ambient = ambientScreen;

        Canvas canvas = context.getCanvas();

        // Padding and sizeEtalon use the same rule, half of the smaller of the width and twice the
        // height, first on the canvas and then on the padded area. For a 200×80 canvas, slimmest
        // is min(200, 160)/2 = 80, padding is 4, the inner area is 192×72 and sizeEtalon is
        // min(192, 144)/2 = 72.
        float slimmest = Math.min(canvas.getWidth(), canvas.getHeight() * 2.0f) / 2.0f;
        // Padding all around widget
        this.padding = getPadding(slimmest);
        this.width = canvas.getWidth() - 2.0f * this.padding;
        this.height = canvas.getHeight() - 2.0f * this.padding;
        this.sizeEtalon = Math.min(width, height * 2.0f) / 2.0f;

        // Prepare paint objects
        this.paintDark = new Paint();
        // Antialiasing stays off in low-bit ambient mode, so drawn edges get no blended pixels.
        if(!lowBitAmbient) {
            this.paintDark.setAntiAlias(true);
        }
        // SRC_IN tints whatever this paint draws, icons included, with colorDark while keeping
        // each pixel's alpha.
        this.paintDark.setColorFilter(new PorterDuffColorFilter(context.getWidgetConfiguration().colorDark, PorterDuff.Mode.SRC_IN));
        this.paintDark.setTypeface(Typeface.createFromAsset(context.getContext().getAssets(), getFontFilename()));
    }

    abstract public void draw(WeatherData currentWeather, List<WeatherData> forecast);

    /**
     * Called from the constructor before a subclass's own fields are set, so an override must not
     * depend on them; the default is one twentieth of slimmest.
     */
    protected float getPadding(float slimmest) {
        return slimmest / 20.0f;
    }

    /**
     * Also called from the constructor; the name is an asset path passed to
     * Typeface.createFromAsset.
     */
    protected String getFontFilename() {
        return "RobotoCondensed-Regular.ttf";
    }

    /**
     * Day and night share one drawable for scattered clouds, broken clouds, shower rain,
     * thunderstorm and snow; clear sky, few clouds, rain and mist keep separate ones, and any
     * other value maps to the error drawable.
     */
    protected static int getWeatherIconId(WeatherData.WeatherIcon icon) {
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
}
