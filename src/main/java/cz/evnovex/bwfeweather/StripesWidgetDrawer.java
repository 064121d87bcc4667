/*
 * Draws the current weather in a left column, the location or status text across the bottom
 * quarter, and a row of forecast stripes on the right. Each stripe shows an icon, a temperature
 * and a time. The widget type sets the number of stripes, from 2 to 5, and any other type gives 0.
 * The constructor computes all rects once, and round screens get an extra padding of inset on both
 * sides. Outside ambient mode each stripe has a fading shade behind it; in ambient mode a single
 * separator line is drawn before the first stripe.
 */
package cz.evnovex.bwfeweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import cz.evnovex.bokehwatchfacewidgets.BitmapUtils;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.text.SimpleDateFormat;
import java.util.List;

public class StripesWidgetDrawer extends WidgetDrawer {

    private final RectF rectLocationName;
    private final RectF rectForecast;
    private final RectF rectCurrentWeather;
    private final int forecastIcons;
    private final float widthStripeSeparator;
    /**
     * A single gradient drawable is shared by all stripes, and its bounds are reset before each
     * stripe is drawn.
     */
    private final Drawable stripeDrawable;

    public StripesWidgetDrawer(WidgetDrawerContext wdContext, boolean ambientMode, boolean lowBitAmbient) {
        super(wdContext, ambientMode, lowBitAmbient);
        switch (wdContext.getWeatherConfiguration().widgetType) {
            case Forecast6Hours:
                forecastIcons = 2;
                break;
            case Forecast9Hours:
                forecastIcons = 3;
                break;
            case Forecast12Hours:
                forecastIcons = 4;
                break;
            case Forecast15Hours:
                forecastIcons = 5;
                break;
            default:
                forecastIcons = 0;
        }

        // The bottom quarter of the height, from 0.75 of the height to the full height, holds the
        // location text.
        rectLocationName = new RectF(padding, height * 0.75f, padding + width, height);

        if (wdContext.isRound()) {
            // The current-weather column is the width divided by the larger of the stripe count
            // and 3. A 300 px widget gives 100 px for 2 or 3 stripes but 60 px for 5.
            rectCurrentWeather = new RectF(padding * 2.0f, padding, padding + width / Math.max(forecastIcons, 3), rectLocationName.top);
            rectForecast = new RectF(rectCurrentWeather.right, rectCurrentWeather.top, width - padding * 2.0f, rectCurrentWeather.bottom);
        }
        else {
            rectCurrentWeather = new RectF(padding, padding, padding + width / Math.max(forecastIcons, 3), rectLocationName.top);
            rectForecast = new RectF(rectCurrentWeather.right, rectCurrentWeather.top, width + padding, rectCurrentWeather.bottom);
        }


        // This is the stroke width of the separator line drawn in ambient mode.
        widthStripeSeparator = 1.0f;

        // The shade fades from semi-transparent black at the top to fully transparent at the
        // bottom.
        stripeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x77000000, 0x00000000});
    }

    @Override
    public void draw(WeatherData currentData, List<WeatherData> forecastData) {
        if (currentData != null) {
            drawCurrentWeather(currentData);
            // The location name replaces the status text when the status level is 3 or there is no
            // status text.
            if (context.getStatusLevel() == 3 || context.getStatusText() == null)
                drawLocationName(currentData.locationName);
            else
                drawLocationName(context.getStatusText());
        }
        // The forecast is drawn even when the current data is null.
        if (forecastData != null)
            drawForecast(forecastData);
    }

    private void drawCurrentWeather(WeatherData currentData) {
        // The icon is 80% of the column width and centred horizontally at the top of the column.
        float iconSize = rectCurrentWeather.width() * 0.8f;

        Bitmap weatherBitmap = BitmapUtils.fromResource(context.getContext().getResources(), getWeatherIconId(currentData.icon)).limitHeight(Math.round(iconSize)).get();
        context.getCanvas().drawBitmap(weatherBitmap, rectCurrentWeather.centerX() - iconSize / 2.0f, rectCurrentWeather.top, paintDark);
        weatherBitmap.recycle();

        String textTemperature = String.format("%d\u00b0", Math.round(TemperatureConversion.fromKelvin(currentData.temperature, context.getWeatherConfiguration().temperatureUnit)));
        float textSize = sizeEtalon / 6.0f;
        paintDark.setTextSize(textSize);
        float textWidth = paintDark.measureText(textTemperature);
        // The temperature is right-aligned one padding inside the column. Its baseline is one text
        // size below the icon but no lower than half a text size above the column bottom.
        context.getCanvas().drawText(textTemperature, rectCurrentWeather.right - textWidth - padding, Math.min(rectCurrentWeather.bottom - textSize / 2.0f, rectCurrentWeather.top + iconSize + textSize), paintDark);

    }

    private void drawLocationName(String locationName) {
        float textSize = sizeEtalon / 6.0f;
        paintDark.setTextSize(textSize);
        float textWidth = paintDark.measureText(locationName);
        context.getCanvas().drawText(locationName, rectLocationName.centerX() - textWidth / 2.0f, rectLocationName.centerY() + textSize / 2.0f, paintDark);
    }

    private void drawForecast(List<WeatherData> forecast) {
        Canvas c = context.getCanvas();
        int stripeIndex = 0;
        // The forecast area is split evenly among the configured number of stripes.
        float stripeWidth = rectForecast.width() / forecastIcons;
        // The icon is capped at a third of the forecast width. With a 240 px area and 2 stripes,
        // each stripe is 120 px, and the icon is the smaller of 96 and 80, which is 80.
        float iconSize = Math.min(0.8f * stripeWidth, rectForecast.width() / 3.0f);
        // The time pattern comes from the widget configuration.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getWidgetConfiguration().timeFormat);
        for (WeatherData weatherData : forecast) {
            // Entries at or before the current time are skipped. Stripes are filled with the
            // remaining entries in list order until the count is reached.
            if (weatherData.timestamp <= System.currentTimeMillis())
                continue;
            float stripeLeft = rectForecast.left + stripeIndex * stripeWidth;
            if (ambient) {
                if (stripeIndex == 0) {
                    paintDark.setStrokeWidth(widthStripeSeparator);
                    c.drawLine(stripeLeft, rectForecast.top + iconSize / 2.0f, stripeLeft, rectForecast.bottom, paintDark);
                }
            }
            else {
                // The shade is inset by 10% of the stripe width on each side and starts halfway
                // down the icon, so it appears to hang from behind it.
                stripeDrawable.setBounds(Math.round(stripeLeft + 0.1f * stripeWidth), Math.round(rectForecast.top + iconSize / 2.0f), Math.round(stripeLeft + stripeWidth - 0.1f * stripeWidth), Math.round(rectForecast.bottom));
                stripeDrawable.draw(c);
            }
            Bitmap weatherBitmap = BitmapUtils.fromResource(context.getContext().getResources(), getWeatherIconId(weatherData.icon)).limitHeight(Math.round(iconSize)).get();
            c.drawBitmap(weatherBitmap, stripeWidth / 2.0f + stripeLeft - iconSize / 2.0f, rectForecast.top, paintDark);
            weatherBitmap.recycle();

            String textTemp = String.format("%d\u00b0", Math.round(TemperatureConversion.fromKelvin(weatherData.temperature, context.getWeatherConfiguration().temperatureUnit)));
            float textSize = sizeEtalon / 8.0f;
            paintDark.setTextSize(textSize);
            float textWidth = paintDark.measureText(textTemp);
            // The baseline is the middle of the space between the icon bottom plus one text size
            // and the bottom minus half a text size, raised by half a text size. With top 0, an 80
            // px icon, 25 px text and bottom 200, that gives 146.25 - 12.5 = 133.75.
            float textY = (rectForecast.top + iconSize + textSize + rectForecast.bottom - textSize / 2.0f) / 2.0f - 0.5f * textSize;
            c.drawText(textTemp, stripeWidth / 2.0f + stripeLeft - textWidth / 2.0f, textY, paintDark);

            String textTime = sdf.format(weatherData.timestamp);
            textWidth = paintDark.measureText(textTime);
            // The time's baseline sits 20% of a text size above the forecast bottom, below the
            // temperature.
            c.drawText(textTime, stripeWidth / 2.0f + stripeLeft - textWidth / 2.0f, rectForecast.bottom - textSize * 0.2f, paintDark);

            // Only drawn entries advance the index, so skipped past entries leave no empty stripe.
            stripeIndex++;
            if (stripeIndex >= forecastIcons)
                break;
        }
    }

}
