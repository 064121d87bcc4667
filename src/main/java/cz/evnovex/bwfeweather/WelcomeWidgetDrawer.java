/*
 * Draws the welcome screen shown before weather arrives: a centred two-line logo in the dark paint
 * and, when there is something to say, a smaller status line below it. The weather and forecast
 * arguments are not read.
 */
package cz.evnovex.bwfeweather;

import android.graphics.Canvas;
import android.graphics.Typeface;

import cz.evnovex.bwfeweather.common.WeatherData;

import java.util.List;

public class WelcomeWidgetDrawer extends WidgetDrawer {
    private final boolean displayLoadingText;

    public WelcomeWidgetDrawer(WidgetDrawerContext context, boolean ambientScreen, boolean lowBitAmbient, boolean displayLoadingText) {
        super(context, ambientScreen, lowBitAmbient);
        this.displayLoadingText =displayLoadingText;
    }

    @Override
    public void draw(WeatherData currentWeather, List<WeatherData> forecast) {
        Canvas canvas = context.getCanvas();
        float textSize = context.getTextSizeSmall();
        float textLittleSize = textSize * 0.8f;

        // What text to output
        String statusText = context.getStatusText();
        String loadingText = null;
        // Status text always wins; the fixed waiting message appears only when loading display is
        // on and there is no status text, and with neither, no status line is drawn.
        if(this.displayLoadingText && statusText == null) {
            loadingText = "Waiting for data...";
        } else {
            if(statusText != null) {
                loadingText = statusText;
            }
        }

        // Display status text if present
        this.paintDark.setTextSize(textLittleSize);
        float textWidth = 0.0f;
        if (loadingText != null) {
            textWidth = this.paintDark.measureText(loadingText);
        }
        if (loadingText != null) {
            // Centred horizontally at 80% of the small text size, with its baseline two of those
            // heights below the middle; on a 100 px tall canvas with size 10 that is 50 + 16 = 66.
            canvas.drawText(loadingText, canvas.getWidth() / 2.0f - textWidth / 2.0f, canvas.getHeight() / 2.0f + textLittleSize * 2.0f, this.paintDark);
        }

        // Draw logo (text)
        Typeface tfBold = Typeface.createFromAsset(context.getContext().getAssets(), "Syncopate-Bold.ttf");
        // The logo swaps the paint's typeface, so the status line above uses the constructor font;
        // both logo fonts are loaded from assets on every draw. With the same example, the bold
        // first word sits at 40 and the regular second word at 50.
        this.paintDark.setTypeface(tfBold);
        this.paintDark.setTextSize(context.getTextSizeSmall());
        loadingText = "Weather";
        textWidth = this.paintDark.measureText(loadingText);
        canvas.drawText(loadingText, canvas.getWidth() / 2.0f - textWidth / 2.0f, canvas.getHeight() / 2.0f - textSize, this.paintDark);
        Typeface tfNormal = Typeface.createFromAsset(context.getContext().getAssets(), "Syncopate-Regular.ttf");
        this.paintDark.setTypeface(tfNormal);
        loadingText = "Widget";
        textWidth = this.paintDark.measureText(loadingText);
        canvas.drawText(loadingText, canvas.getWidth() / 2.0f - textWidth / 2.0f, canvas.getHeight() / 2.0f, this.paintDark);
    }
}
