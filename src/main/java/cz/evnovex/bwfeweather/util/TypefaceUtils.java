/*
 * Walks an activity's view tree from the decor view down, setting one Typeface loaded from the
 * assets font on each TextView it reaches.
 */
package cz.evnovex.bwfeweather.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every text view of an activity the app's font from assets.
 */
public class TypefaceUtils {
    private static final String FONT_FILENAME = "RobotoCondensed-Regular.ttf";

    public static void applyTypefaces(final Activity activity) {
        applyTypeface(activity.getWindow().getDecorView(), Typeface.createFromAsset(activity.getAssets(), FONT_FILENAME));
    }

    private static void applyTypeface(final View view, final Typeface typeface) {
        // Buttons and radio buttons extend TextView, so they match here too. Views added after the
        // call keep their own font.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
