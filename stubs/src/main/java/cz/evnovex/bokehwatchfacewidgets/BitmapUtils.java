/*
 * Stand-in for the watch face's widget library (not available here): decodes a drawable and
 * scales it to a height, keeping its aspect ratio.
 */
package cz.evnovex.bokehwatchfacewidgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    private final Bitmap bitmap;

    private BitmapUtils(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapUtils fromResource(Resources resources, int resId) {
        return new BitmapUtils(BitmapFactory.decodeResource(resources, resId));
    }

    public BitmapUtils limitHeight(int height) {
        final int width = Math.max(1, Math.round(bitmap.getWidth() * (float) height / bitmap.getHeight()));
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return new BitmapUtils(scaled);
    }

    public Bitmap get() {
        return bitmap;
    }
}
