/*
 * Lets the user pick a temperature unit and a widget type with two radio groups, and keeps that
 * choice in step with a Wearable data item at the "/configuration" path. Once the Google API
 * client connects, the activity registers as a data listener and reads the stored item. If no item
 * is found it falls back to the default configuration, and either way it sets the radio buttons
 * from the result. User changes replace the configuration field and are written back as a data
 * item, and changes arriving from the data layer redraw the radio groups. The client connects in
 * onStart and disconnects in onStop, so listener registration and loading repeat on every start.
 */
package cz.evnovex.bwfeweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WidgetType;
import cz.evnovex.bwfeweather.util.TypefaceUtils;

public class ConfigurationActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener {
    /**
     * Request code for the connection-resolution activity; onActivityResult matches it to decide
     * between reconnecting and finishing.
     */
    private static final int REQUEST_RESOLVE_CONNECTION_ERROR = 1;

    private RadioGroup rgroupTemperatureUnits;
    private RadioGroup rGroupForecastIcons;
    private GoogleApiClient apiClient;

    /**
     * Holds the current choice and starts at the default, so the change listeners have a value to
     * compare against before anything is loaded. Every change assigns a new value, returned either
     * by the setters or by Configuration.fromDataMap.
     */
    private Configuration configuration = Configuration.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        rgroupTemperatureUnits = findViewById(R.id.rgroupTempretureUnits);
        rgroupTemperatureUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only a real change is pushed. refreshConfiguration calls check(), which fires
                // this listener, and the comparison keeps values just read from the data layer
                // from being written straight back. check() also reports the button that it
                // unchecks, which is skipped.
                if (!((RadioButton) group.findViewById(checkedId)).isChecked()) {
                    return;
                }
                switch (checkedId) {
                    case R.id.radioFahrenheit:
                        if (configuration.temperatureUnit != TemperatureUnit.Fahrenheit) {
                            configuration = configuration.setTemperatureUnit(TemperatureUnit.Fahrenheit);
                            pushConfiguration();
                        }
                        break;
                    case R.id.radioCelsius:
                        if (configuration.temperatureUnit != TemperatureUnit.Celsius) {
                            configuration = configuration.setTemperatureUnit(TemperatureUnit.Celsius);
                            pushConfiguration();
                        }
                        break;
                }
            }
        });

        rGroupForecastIcons = findViewById(R.id.rgroupForecastIcons);
        rGroupForecastIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same guard as the unit listener. Each radio button maps to exactly one widget
                // type, and refreshConfiguration must use the reverse of this mapping.
                if (!((RadioButton) group.findViewById(checkedId)).isChecked()) {
                    return;
                }
                switch (checkedId) {
                    case R.id.radioCurrentSimple:
                        if (configuration.widgetType != WidgetType.CurrentWeatherSimple) {
                            configuration = configuration.setWidgetType(WidgetType.CurrentWeatherSimple);
                            pushConfiguration();
                        }
                        break;

                    case R.id.radioCurrentComplex:
                        if (configuration.widgetType != WidgetType.CurrentWeatherComplex) {
                            configuration = configuration.setWidgetType(WidgetType.CurrentWeatherComplex);
                            pushConfiguration();
                        }
                        break;

                    case R.id.radioForecast2Icons:
                        if (configuration.widgetType != WidgetType.Forecast6Hours) {
                            configuration = configuration.setWidgetType(WidgetType.Forecast6Hours);
                            pushConfiguration();
                        }
                        break;

                    case R.id.radioForecast3Icons:
                        if (configuration.widgetType != WidgetType.Forecast9Hours) {
                            configuration = configuration.setWidgetType(WidgetType.Forecast9Hours);
                            pushConfiguration();
                        }
                        break;

                    case R.id.radioForecast4Icons:
                        if (configuration.widgetType != WidgetType.Forecast12Hours) {
                            configuration = configuration.setWidgetType(WidgetType.Forecast12Hours);
                            pushConfiguration();
                        }
                        break;

                    case R.id.radioForecast5Icons:
                        if (configuration.widgetType != WidgetType.Forecast15Hours) {
                            configuration = configuration.setWidgetType(WidgetType.Forecast15Hours);
                            pushConfiguration();
                        }
                        break;
                }
            }
        });

        TypefaceUtils.applyTypefaces(this);

        // The client is built once here but connected in onStart; this activity receives both the
        // connection callbacks and the data events.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
        .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        connectToApi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removal and disconnect happen only on a connected client; onConnected adds the listener
        // again after the next start connects.
        if (apiClient.isConnected()) {
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The builder registered this activity for both callbacks, so they are removed when it is
        // destroyed and are no longer delivered to it.
        apiClient.unregisterConnectionFailedListener(this);
        apiClient.unregisterConnectionCallbacks(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RESOLVE_CONNECTION_ERROR:
                // The user finished the resolution flow. Success retries the connection; any other
                // result closes the screen, because the configuration can't be loaded or saved
                // without the client.
                if (resultCode == RESULT_OK) {
                    connectToApi();
                } else {
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void connectToApi() {
        apiClient.connect();
    }

    private void loadConfiguration() {
        // Fetches all data items visible to this client and takes the first whose path is
        // "/configuration". A failed status and a missing item both fall through to the default
        // configuration, which is only shown, not written.
        Wearable.DataApi.getDataItems(apiClient).setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                boolean loaded = false;
                if (dataItems.getStatus().isSuccess()) {
                    for (DataItem item : dataItems) {
                        if (item.getUri().getPath().equals("/configuration")) {
                            configuration = Configuration.fromDataMap(DataMapItem.fromDataItem(item).getDataMap());
                            refreshConfiguration();
                            loaded = true;
                            break;
                        }
                    }
                }
                dataItems.release();
                if (!loaded) {
                    loadDefaultConfiguration();
                }
            }
        });
    }

    private void loadDefaultConfiguration() {
        // Resets the field as well as the UI, so a later user change compares against the
        // defaults.
        configuration = Configuration.getDefault();
        refreshConfiguration();
    }

    private void refreshConfiguration() {
        // Each check() fires the change listener for the button it unchecks, which is skipped, and
        // for the matching one, which sees an equal value and therefore does not push.
        switch (configuration.temperatureUnit) {
            case Fahrenheit:
                rgroupTemperatureUnits.check(R.id.radioFahrenheit);
                break;
            case Celsius:
                rgroupTemperatureUnits.check(R.id.radioCelsius);
                break;
        }
        // Reverse of the listener mapping. For example, Forecast9Hours checks radioForecast3Icons,
        // which the listener turns back into Forecast9Hours.
        switch (configuration.widgetType) {
            case CurrentWeatherSimple:
                rGroupForecastIcons.check(R.id.radioCurrentSimple);
                break;
            case CurrentWeatherComplex:
                rGroupForecastIcons.check(R.id.radioCurrentComplex);
                break;
            case Forecast6Hours:
                rGroupForecastIcons.check(R.id.radioForecast2Icons);
                break;
            case Forecast9Hours:
                rGroupForecastIcons.check(R.id.radioForecast3Icons);
                break;
            case Forecast12Hours:
                rGroupForecastIcons.check(R.id.radioForecast4Icons);
                break;
            case Forecast15Hours:
                rGroupForecastIcons.check(R.id.radioForecast5Icons);
                break;
        }
    }

    private void pushConfiguration() {
        // Always writes the whole configuration under the same "/configuration" path that
        // loadConfiguration and onDataChanged read, so each write replaces the previous item.
        PutDataMapRequest request = PutDataMapRequest.create("/configuration");
        configuration.saveToDataMap(request.getDataMap());
        Wearable.DataApi.putDataItem(apiClient, request.asPutDataRequest()).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                // A failed write shows the status message and closes the screen. The isDestroyed
                // check skips both when the result arrives after the activity is gone.
                if (!dataItemResult.getStatus().isSuccess() && !isDestroyed()) {
                    Toast.makeText(ConfigurationActivity.this, dataItemResult.getStatus().getStatusMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The listener is registered before the stored item is read, so updates that arrive while
        // the load is pending also reach onDataChanged.
        Wearable.DataApi.addListener(apiClient, this);
        loadConfiguration();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, the platform starts an activity whose result comes back through
        // onActivityResult. If that activity can't be started, or there is no resolution, this
        // activity closes.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_CONNECTION_ERROR);
            } catch (Throwable th) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Only events for "/configuration" are handled; each one replaces the field and redraws
        // the radio groups, and other paths are ignored.
        for (DataEvent event : dataEventBuffer) {
            switch (event.getDataItem().getUri().getPath()) {
                case "/configuration":
                    configuration = Configuration.fromDataMap(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
                    refreshConfiguration();
                    break;
            }
        }
    }
}
