/*
 * Draws a detailed current-weather panel: the weather icon on the left and, to its right, a column
 * of six text lines giving the status or location, temperature, humidity, rain and snow, pressure,
 * and wind. The forecast list is ignored, and nothing is drawn when the current data is null.
 * Every line uses one paint whose text size is set once, and each line moves the baseline down by
 * one text size.
 */
package cz.evnovex.bwfeweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cz.evnovex.bokehwatchfacewidgets.BitmapUtils;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.util.List;

public class ComplexWidgetDrawer extends WidgetDrawer {

    public ComplexWidgetDrawer(WidgetDrawerContext wdContext, boolean ambientMode, boolean lowBitAmbient) {
        super(wdContext, ambientMode, lowBitAmbient);
    }

    @Override
    public void draw(WeatherData currentData, List<WeatherData> forecastData) {
        if (currentData != null) {
            Canvas c = context.getCanvas();
            // The icon is half of sizeEtalon, so a sizeEtalon of 200 gives a 100 px icon whose
            // left edge sits at x = 50.
            int iconSize = Math.round(sizeEtalon * 0.5f);
            Bitmap weatherBitmap = BitmapUtils.fromResource(context.getContext().getResources(), getWeatherIconId(currentData.icon)).limitHeight(iconSize).get();
            c.drawBitmap(weatherBitmap, iconSize / 2.0f, padding, paintDark);
            // The bitmap is decoded on every call, so it is recycled as soon as it has been drawn.
            weatherBitmap.recycle();

            float textSize = context.getTextSizeSmall() * 0.75f;
            // The icon spans x from 0.5 to 1.5 icon sizes, so starting at 1.6 icon sizes plus two
            // paddings leaves a gap; with a 100 px icon and padding 10 the text starts at x = 180.
            float textX = 1.6f * iconSize + 2 * padding;
            // drawText positions the baseline, so the first line's baseline sits one text size
            // below the top padding.
            float textY = padding + textSize;
            String tempText;
            // The location name replaces the status text when the status level is 3 or there is no
            // status text.
            if (context.getStatusLevel() == 3 || context.getStatusText() == null)
                tempText = currentData.locationName;
            else
                tempText = context.getStatusText();
            paintDark.setTextSize(textSize);
            c.drawText(tempText, textX, textY, paintDark);
            textY += textSize;
            // Temperatures are stored in Kelvin, converted to the configured unit and rounded; any
            // unit other than Celsius gets the F label.
            tempText = String.format("%d \u00b0%s", Math.round(TemperatureConversion.fromKelvin(currentData.temperature, context.getWeatherConfiguration().temperatureUnit)), context.getWeatherConfiguration().temperatureUnit == TemperatureUnit.Celsius ? "C" : "F");
            c.drawText(tempText, textX, textY, paintDark);
            textY += textSize;
            // The doubled percent sign prints one literal percent sign.
            tempText = String.format("%d %%", Math.round(currentData.humidity));
            c.drawText(tempText, textX, textY, paintDark);
            textY += textSize;
            tempText = String.format("%d mm / %d mm", currentData.rain, currentData.snow);
            c.drawText(tempText, textX, textY, paintDark);
            textY += textSize;
            tempText = String.format("%.1f hPa", currentData.pressure);
            c.drawText(tempText, textX, textY, paintDark);
            textY += textSize;
            tempText = String.format("%.1f m/s %d\u00b0", currentData.windSpeed, currentData.windDirection);
            c.drawText(tempText, textX, textY, paintDark);
        }
    }

}
