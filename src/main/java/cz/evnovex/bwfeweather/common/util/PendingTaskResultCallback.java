/*
 * Receives a PendingTask's outcome once, on the main thread, whether it succeeded or failed.
 */
package cz.evnovex.bwfeweather.common.util;

public interface PendingTaskResultCallback<T> {
    void onResult(TaskResult<T> result);
}
