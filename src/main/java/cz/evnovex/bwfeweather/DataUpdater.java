/*
 * Stores a wearable data item in the background. updateData wraps the request in a PutDataTask and
 * returns the pending task that execute gives back. The task's getResult connects a fresh
 * GoogleApiClient with the Wearable API, puts the item, and waits for the result. It yields true
 * only when both the connection and the put succeed.
 */
package cz.evnovex.bwfeweather;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import cz.evnovex.bwfeweather.common.util.PendingAsyncTask;
import cz.evnovex.bwfeweather.common.util.PendingTask;

public class DataUpdater {

    public static PendingTask<Boolean> updateData(Context context, PutDataRequest dataRequest) {
        return new PutDataTask(context, dataRequest).execute();
    }

    static class PutDataTask extends PendingAsyncTask<Boolean> {
        private final Context context;
        private final PutDataRequest dataRequest;

        PutDataTask(Context context, PutDataRequest dataRequest) {
            super();
            this.context = context;
            this.dataRequest = dataRequest;
        }

        @Override
        protected Boolean getResult() throws Exception {
            // Each update builds its own client, so no connection is shared between calls.
            GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
            // Both blockingConnect and await block the calling thread until they finish.
            ConnectionResult connectionResult = apiClient.blockingConnect();
            if (!connectionResult.isSuccess())
                return false;
            boolean result = false;
            try {
                DataApi.DataItemResult putDataResult = Wearable.DataApi.putDataItem(apiClient, dataRequest).await();
                result = putDataResult.getStatus().isSuccess();
            } finally {
                apiClient.disconnect();
            }
            return result;
        }
    }
}
