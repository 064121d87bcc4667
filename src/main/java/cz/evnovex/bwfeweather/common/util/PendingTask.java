package cz.evnovex.bwfeweather.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is still being worked out. The callback is called once, on the main thread, when
 * both the result and the callback are there, in whichever order they come.
 */
public class PendingTask<T> {
    private TaskResult<T> result;
    private PendingTaskResultCallback<T> callback;

    PendingTask() {
    }

    public synchronized void setResultCallback(final PendingTaskResultCallback<T> callback) {
        this.callback = callback;
        deliver();
    }

    synchronized void setResult(final TaskResult<T> result) {
        this.result = result;
        deliver();
    }

    private void deliver() {
        if (result == null || callback == null) {
            return;
        }
        final TaskResult<T> deliveredResult = result;
        final PendingTaskResultCallback<T> deliveredCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliveredCallback.onResult(deliveredResult);
            }
        });
    }
}
