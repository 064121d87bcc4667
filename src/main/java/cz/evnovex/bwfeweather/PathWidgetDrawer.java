/*
 * Lays out the current weather on the left, the location name along the bottom, and a 12-hour
 * forecast on the right, with icons in an upper row and a smooth temperature curve in the row
 * below. The constructor divides the area into four rects, and every draw method reads them.
 * calculateForecastMarks maps each forecast timestamp within the next 12 hours to an x offset
 * along a timeline. The icons and the curve both call it with the same start and length, so curve
 * points fall under icon centres. The curve begins at the current temperature at the timeline
 * start.
 */
package cz.evnovex.bwfeweather;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;

import cz.evnovex.bokehwatchfacewidgets.BitmapUtils;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WeatherData;

import java.util.List;
import java.util.Vector;

public class PathWidgetDrawer extends WidgetDrawer {

    /**
     * Pairs a forecast entry with its horizontal offset in pixels from the timeline start.
     */
    static class ForecastMark {
        public final float position;
        public final WeatherData weatherData;

        ForecastMark(float position, WeatherData weatherData) {
            this.position = position;
            this.weatherData = weatherData;
        }
    }

    private RectF rectCurrentWeather, rectForecastIcons, rectForecastTemp, rectLocationName;

    public PathWidgetDrawer(WidgetDrawerContext wdContext, boolean ambientMode, boolean lowBitAmbient) {
        super(wdContext, ambientMode, lowBitAmbient);
        // Without a chin, the bottom quarter of the height holds the location name and each
        // forecast row takes a quarter. With a chin, the location rect has zero height, the
        // current-weather column runs the full height, and each forecast row takes a third.
        if (wdContext.getChinHeight() == 0) {
            rectLocationName = new RectF(padding, padding + height * 0.75f, padding + width, padding + height);
            // The current-weather column ends at one third of the width, minus half a padding;
            // both forecast rows start at its right edge.
            rectCurrentWeather = new RectF(padding, padding, width / 3.0f - padding / 2.0f, rectLocationName.top);
            rectForecastIcons = new RectF(rectCurrentWeather.right, padding, padding + width, padding + height / 4.0f);
            rectForecastTemp = new RectF(rectCurrentWeather.right, rectForecastIcons.bottom, padding + width, rectForecastIcons.bottom + height / 4.0f);
        }
        else {
            // This rect has zero height; drawLocationName draws nothing when the chin height is
            // positive.
            rectLocationName = new RectF(padding, padding + height, padding + width, padding + height);
            rectCurrentWeather = new RectF(padding, padding, width / 3.0f - padding / 2.0f, rectLocationName.top);
            rectForecastIcons = new RectF(rectCurrentWeather.right, padding, padding + width, padding + height / 3.0f);
            rectForecastTemp = new RectF(rectCurrentWeather.right, rectForecastIcons.bottom, padding + width, rectForecastIcons.bottom + height / 3.0f);
        }
    }

    @Override
    public void draw(WeatherData currentData, List<WeatherData> forecastData) {
        // The location is drawn from the current data, while the forecast icons need both lists to
        // be present.
        if (currentData != null) {
            drawCurrentWeather(currentData);
            drawLocationName(currentData.locationName);
            if (forecastData != null)
                drawForecastIcons(forecastData);
        }
        // the temperature path starts at the current temperature
        if (currentData != null && forecastData != null)
            drawTemperaturePath(currentData, forecastData);
    }

    public void drawCurrentWeather(WeatherData currentData) {
        // The icon is 80% of the column width and right-aligned, so a 100 px column gets an 80 px
        // icon whose left edge is 20 px in.
        int iconSize = Math.round(rectCurrentWeather.width() * 0.8f);
        float textSize = sizeEtalon / 6.0f;

        Bitmap weatherBitmap = BitmapUtils.fromResource(context.getContext().getResources(), getWeatherIconId(currentData.icon)).limitHeight(iconSize).get();
        context.getCanvas().drawBitmap(weatherBitmap, rectCurrentWeather.right - iconSize, rectCurrentWeather.top, paintDark);
        weatherBitmap.recycle();

        int temperature = Math.round(TemperatureConversion.fromKelvin(currentData.temperature, context.getWeatherConfiguration().temperatureUnit));
        String temperatureText = String.format("%d \u00b0%s", temperature, context.getWeatherConfiguration().temperatureUnit == TemperatureUnit.Celsius ? "C" : "F");
        paintDark.setTextSize(textSize);
        float textWidth = paintDark.measureText(temperatureText);
        // The baseline sits one text size below the icon bottom, so the right-aligned temperature
        // appears just under the icon.
        context.getCanvas().drawText(temperatureText, rectCurrentWeather.right - textWidth, rectCurrentWeather.top + iconSize + textSize, paintDark);
    }

    public void drawLocationName(String locationName) {

        if (context.getChinHeight() <= 0) {
            // The text is 70% of the rect height, and placing the baseline half a text size below
            // the centre roughly centres it vertically.
            float textSize = rectLocationName.height() * 0.7f;
            paintDark.setTextSize(textSize);
            float textWidth = paintDark.measureText(locationName);
            context.getCanvas().drawText(locationName, rectLocationName.centerX() - textWidth / 2.0f, rectLocationName.centerY() + textSize / 2.0f, paintDark);
        }
    }

    public void drawForecastIcons(List<WeatherData> forecast) {
        // Icons are 90% of the row height. The timeline is inset by half a row height at each end,
        // so icons centred on the first or last positions stay near the row edges.
        int iconSize = Math.round(rectForecastIcons.height() * 0.9f);
        float startPosition = rectForecastIcons.left + rectForecastIcons.height() / 2.0f;
        List<ForecastMark> marks = calculateForecastMarks(rectForecastIcons.width() - rectForecastIcons.height(), forecast, 12);

        for (ForecastMark mark : marks) {
            Bitmap icon = BitmapUtils.fromResource(context.getContext().getResources(), getWeatherIconId(mark.weatherData.icon)).limitHeight(iconSize).get();
            // Each icon is centred horizontally on its mark and vertically on the row.
            context.getCanvas().drawBitmap(icon, startPosition + mark.position - iconSize / 2.0f, rectForecastIcons.centerY() - iconSize / 2.0f, paintDark);
            icon.recycle();
        }
    }

    public void drawTemperaturePath(WeatherData currentData, List<WeatherData> forecast) {
        // The start and length match drawForecastIcons, so each curve point lines up under its
        // icon.
        float startPosition = rectForecastIcons.left + rectForecastIcons.height() / 2.0f;
        float timelineLength = rectForecastIcons.width() - rectForecastIcons.height();
        List<ForecastMark> marks = calculateForecastMarks(timelineLength, forecast, 12);

        Paint paintPath = new Paint();
        paintPath.setAntiAlias(true);
        // In ambient mode the SRC_IN filter paints the stroke in the configured dark colour.
        // Otherwise a vertical gradient runs from the row bottom to its top, clamped beyond, so
        // the colour tracks the curve's height.
        if (ambient) {
            paintPath.setColorFilter(new PorterDuffColorFilter(context.getWidgetConfiguration().colorDark, PorterDuff.Mode.SRC_IN));
        }
        else {
            LinearGradient gradientColors = new LinearGradient(startPosition, rectForecastTemp.bottom, startPosition, rectForecastTemp.top, 0xFF3333C8, 0xFF993333, Shader.TileMode.CLAMP);
            paintPath.setShader(gradientColors);
        }
        // The stroke is sizeEtalon / 40 but never below 4 px; a sizeEtalon of 200 gives 5 px, and
        // one of 100 gives 4 px.
        paintPath.setStrokeWidth(Math.max(4.0f, sizeEtalon / 40.0f));
        paintPath.setStrokeCap(Paint.Cap.ROUND);
        paintPath.setStrokeJoin(Paint.Join.ROUND);
        paintPath.setStyle(Paint.Style.STROKE);

        // The range covers only the current temperature and the entries inside the 12-hour window,
        // so later entries do not affect the scale.
        float tempMin = currentData.temperature;
        float tempMax = currentData.temperature;
        for (ForecastMark mark : marks) {
            tempMin = Math.min(tempMin, mark.weatherData.temperature);
            tempMax = Math.max(tempMax, mark.weatherData.temperature);
        }
        // The curve fills the middle 80% of the row, leaving 10% above and below. When every
        // temperature is equal the scale is zero and the curve runs flat along the lower edge.
        float tempScale = tempMax > tempMin ? 0.8f * rectForecastTemp.height() / (tempMax - tempMin) : 0.0f;
        // This is the baseline 10% above the row bottom. For a row from y = 100 to 200 with
        // temperatures of 280 to 290 K, the scale is 0.8 * 100 / 10 = 8 px per K. So 280 K maps to
        // y = 190 and 290 K maps to 190 - 80 = 110, which is 10 px below the top.
        float tempBottom = rectForecastTemp.bottom - 0.1f * rectForecastTemp.height();

        Path path = new Path();

        // Higher temperatures have smaller y values because canvas y grows downward.
        PointF previousPoint = new PointF(startPosition, tempBottom - (currentData.temperature - tempMin) * tempScale);
        path.moveTo(previousPoint.x, previousPoint.y);

        // Each segment is split at its midpoint into two quadratic curves. Their control points
        // sit at the previous point's height and then at the current point's height. The curve
        // therefore leaves and enters each point horizontally, passes through the midpoint, and
        // never goes above or below the two endpoints.
        for (ForecastMark mark : marks) {
            PointF currentPoint = new PointF(startPosition + mark.position, tempBottom - (mark.weatherData.temperature - tempMin) * tempScale);
            PointF midPoint = new PointF((previousPoint.x + currentPoint.x) / 2.0f, (previousPoint.y + currentPoint.y) / 2.0f);

            float controlX = (previousPoint.x + midPoint.x) / 2.0f;
            path.quadTo(controlX, previousPoint.y, midPoint.x, midPoint.y);
            controlX = (midPoint.x + currentPoint.x) / 2.0f;
            path.quadTo(controlX, currentPoint.y, currentPoint.x, currentPoint.y);

            // The next segment starts from this point, so the pieces join without gaps.
            previousPoint = currentPoint;
        }
        context.getCanvas().drawPath(path, paintPath);
    }

    /**
     * Keeps, in list order and without sorting, the entries whose millisecond timestamps fall in
     * the half-open range from now to now plus numHours. Each entry's offset is its share of that
     * range scaled to the timeline. With 12 hours and a 300 px timeline, an entry 3 hours ahead
     * lands at 300 * 3 / 12 = 75 px.
     */
    private static List<ForecastMark> calculateForecastMarks(float timelineLength, List<WeatherData> forecast, int numHours) {
        long nowTimestamp = System.currentTimeMillis();
        long timeRange = numHours * 60 * 60 * 1000; //milliseconds are needed to calculate forecastMark.position, so make it milliseconds
        // The end is exclusive, so an entry exactly numHours ahead is dropped, while one at
        // exactly now is kept at offset 0.
        long timeEnd = nowTimestamp + timeRange;
        List<ForecastMark> forecastMarks = new Vector<>();
        for (WeatherData weatherData : forecast) {
            if (weatherData.timestamp >= nowTimestamp && weatherData.timestamp < timeEnd)
                forecastMarks.add(new ForecastMark(timelineLength * (weatherData.timestamp - nowTimestamp) / timeRange, weatherData));
        }
        return forecastMarks;
    }
}
