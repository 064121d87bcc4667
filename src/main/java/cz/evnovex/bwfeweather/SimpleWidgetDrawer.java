/*
 * Draws a centred row holding the current weather icon and then the temperature, plus a centred
 * line near the bottom with the status text or the location name. The forecast list is ignored,
 * and nothing is drawn when the current data is null. Vertical positions are measured within the
 * canvas height minus the chin height.
 */
package cz.evnovex.bwfeweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cz.evnovex.bokehwatchfacewidgets.BitmapUtils;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.util.List;

public class SimpleWidgetDrawer extends WidgetDrawer {
    public SimpleWidgetDrawer(WidgetDrawerContext wdContext, boolean ambientMode, boolean lowBitAmbient) {
        super(wdContext, ambientMode, lowBitAmbient);
    }

    /**
     * Overrides the base class's font file name for this layout.
     */
    @Override
    protected String getFontFilename() {
        return "Syncopate-Regular.ttf";
    }

    @Override
    public void draw(WeatherData currentData, List<WeatherData> forecastData) {
        if (currentData != null) {
            int iconSize = Math.round(sizeEtalon * 0.7f);
            float textSize = context.getTextSizeSmall();
            String tempText = String.format("%d \u00b0%s", Math.round(TemperatureConversion.fromKelvin(currentData.temperature, context.getWeatherConfiguration().temperatureUnit)), context.getWeatherConfiguration().temperatureUnit == TemperatureUnit.Celsius ? "C" : "F");
            paintDark.setTextSize(textSize);
            // The text width is measured before drawing because the icon and the text are centred
            // together as one group.
            float textWidth = paintDark.measureText(tempText);

            Canvas c = context.getCanvas();
            Bitmap weatherBitmap = BitmapUtils.fromResource(context.getContext().getResources(), getWeatherIconId(currentData.icon)).limitHeight(iconSize).get();
            // The group is the icon, a gap of half a text size, and the text, centred on the
            // canvas. With a 320 px canvas, a 140 px icon, a 40 px text size and 100 px of text,
            // the group is 260 px wide, so the icon starts at x = 30 and the text at x = 190. The
            // icon is centred vertically on the line at 30% of the usable height.
            c.drawBitmap(weatherBitmap, c.getWidth() / 2.0f - iconSize / 2.0f - textSize / 4.0f - textWidth / 2.0f, (c.getHeight() - context.getChinHeight()) * 0.3f - iconSize / 2.0f, paintDark);
            weatherBitmap.recycle();

            // The temperature baseline is half a text size below the same 30% line, which roughly
            // centres the text beside the icon.
            c.drawText(tempText, c.getWidth() / 2.0f + iconSize / 2.0f + textSize / 4.0f - textWidth / 2.0f, (c.getHeight() - context.getChinHeight()) * 0.3f + context.getTextSizeSmall() / 2.0f, paintDark);
            if (context.getStatusLevel() == 3 || context.getStatusText() == null)
                tempText = currentData.locationName;
            else
                tempText = context.getStatusText();
            // The paint's text size is unchanged, so only the width needs measuring again for
            // centring.
            textWidth = paintDark.measureText(tempText);
            // The baseline sits one and a half text sizes above the usable bottom.
            c.drawText(tempText, c.getWidth() / 2.0f - textWidth / 2.0f, c.getHeight() - context.getChinHeight() - textSize * 1.5f, paintDark);
        }
    }
}
