/*
 * Stand-in for the watch face's widget library (not available here): the service that a watch
 * face (the host) loads and calls. The host here calls the widget's methods directly and sets
 * itself with setHost to receive the images; sendData hands it PNG copies, since the widget
 * recycles its bitmaps right after.
 */
package cz.evnovex.bokehwatchfacewidgets;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

public abstract class WatchfaceWidgetServiceBase extends Service {
    public interface Host {
        void onData(byte[] normalPng, byte[] ambientPng);
    }

    private Host host;

    public void setHost(Host host) {
        this.host = host;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void create(int density, boolean isRound, int burnInProtectionMinutes, boolean lowBitAmbient, int width, int height, float textSizeSmall, float textSizeBig, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, WatchfaceWidgetConfiguration widgetConfiguration) throws RemoteException;

    public abstract void onConfigurationChanged(WatchfaceWidgetConfiguration widgetConfiguration);

    // No RemoteException here: android-all's Context has a destroy() of its own that this overrides.
    public abstract void destroy();

    public abstract void subscribe(boolean continuous) throws RemoteException;

    public abstract void unsubscribe() throws RemoteException;

    protected void sendData(Bitmap bitmap, Bitmap bitmapAmbient) {
        if (host != null) {
            host.onData(toPng(bitmap), toPng(bitmapAmbient));
        }
    }

    private static byte[] toPng(Bitmap bitmap) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
