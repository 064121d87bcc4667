package cz.evnovex.bwfeweather.common.util;

/**
 * The outcome of a PendingAsyncTask: its data on success, none on failure.
 */
public class TaskResult<T> {
    private final boolean success;
    private final T data;

    TaskResult(final boolean success, final T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
