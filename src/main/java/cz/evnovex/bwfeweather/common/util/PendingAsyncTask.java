/*
 * Runs getResult on AsyncTask's shared thread pool and returns a PendingTask at once. That task
 * later receives the outcome, and PendingTask delivers it to the caller's callback on the main
 * thread.
 */
package cz.evnovex.bwfeweather.common.util;

import android.os.AsyncTask;

/**
 * Runs getResult off the main thread; a thrown exception makes a failed result.
 */
public abstract class PendingAsyncTask<T> {
    protected abstract T getResult() throws Exception;

    public PendingTask<T> execute() {
        final PendingTask<T> pendingTask = new PendingTask<>();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    pendingTask.setResult(new TaskResult<>(true, getResult()));
                } catch (Exception e) {
                    // The exception is not kept; callers see only isSuccess false and null data.
                    pendingTask.setResult(new TaskResult<T>(false, null));
                }
            }
        });
        return pendingTask;
    }
}
