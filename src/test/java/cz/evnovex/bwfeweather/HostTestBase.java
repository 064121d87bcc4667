/*
 * Gives each test a fresh host. The local OpenWeatherMapServer is started once and shared through
 * a static URL. The Wearable data items, listeners, nodes and live listener services are emptied
 * by reflection, the broadcasts and service starts left by app start are cleared, and a connected
 * client's listener records every changed data item in puts. The helpers put items, read them
 * back, find alarms by receiver and count broadcasts, so tests can check what the app wrote and
 * scheduled.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WidgetType;
import cz.evnovex.bwfeweather.example.AndroidHost;
import cz.evnovex.bwfeweather.owm.OpenWeatherMap;
import owmserver.OpenWeatherMapServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A quiet app (its start's broadcast and service start taken away), an empty data layer, the
 * OpenWeatherMap stand-in behind the app's URL setting, and a record of every data item put.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * Null only before the first setup; every later setup reuses this URL instead of starting
     * another server.
     */
    protected static String serverUrl;

    protected AndroidHost host;
    protected Application app;
    protected GoogleApiClient client;
    protected final List<DataItem> puts = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        if (serverUrl == null) {
            serverUrl = new OpenWeatherMapServer().start(0);
        }
        System.setProperty(OpenWeatherMap.BASE_URL_PROPERTY, serverUrl);
        // Empties these containers in place, keeping the objects themselves, so items, listeners
        // and nodes from an earlier test cannot reach this one. LIVE is static, hence the null
        // owner.
        clear(Wearable.DataApi, "items");
        clear(Wearable.DataApi, "listeners");
        clear(Wearable.NodeApi, "nodes");
        clear(null, WearableListenerService.class.getDeclaredField("LIVE"));
        host = new AndroidHost();
        app = host.app();
        // Running the looper first lets the start's broadcast reach its receiver and queue its
        // service start, so the two clears below remove both.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearBroadcastIntents();
        client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.blockingConnect();
        // Registered after the clears, so puts holds only changes made during the test. Its events
        // arrive through the main looper, which is why put idles afterwards.
        Wearable.DataApi.addListener(client, events -> {
            for (DataEvent event : events) {
                puts.add(event.getDataItem());
            }
        });
    }

    /**
     * getDeclaredField searches only the owner's runtime class, so a field declared on a
     * superclass is not found.
     */
    private static void clear(Object owner, String field) throws Exception {
        clear(owner, owner.getClass().getDeclaredField(field));
    }

    /**
     * Accepts only a Map or a Collection: any other value fails the cast with ClassCastException,
     * and a null value ends in NullPointerException.
     */
    private static void clear(Object owner, Field field) throws Exception {
        field.setAccessible(true);
        final Object value = field.get(owner);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((Collection<?>) value).clear();
        }
    }

    protected void put(String path, byte... data) {
        Wearable.DataApi.putDataItem(client, PutDataRequest.create(path).setData(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void put(String path, DataMap map) {
        put(path, map.toByteArray());
    }

    protected static DataMap configuration(TemperatureUnit unit, WidgetType type) {
        final DataMap map = new DataMap();
        Configuration.getDefault().setTemperatureUnit(unit).setWidgetType(type).saveToDataMap(map);
        return map;
    }

    /**
     * Returns the first currently stored item with this path, or null. await blocks for the
     * current items, whereas puts keeps the whole history.
     */
    protected DataItem item(String path) {
        for (DataItem item : Wearable.DataApi.getDataItems(client).await()) {
            if (item.getUri().getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    protected List<DataItem> itemsPutTo(String path) {
        final List<DataItem> items = new ArrayList<>();
        for (DataItem item : puts) {
            if (item.getUri().getPath().equals(path)) {
                items.add(item);
            }
        }
        return items;
    }

    protected List<DataMap> putsTo(String path) {
        final List<DataMap> maps = new ArrayList<>();
        for (DataItem item : itemsPutTo(path)) {
            maps.add(DataMapItem.fromDataItem(item).getDataMap());
        }
        return maps;
    }

    protected List<String> statuses() {
        final List<String> statuses = new ArrayList<>();
        for (DataMap status : putsTo("/status")) {
            statuses.add(status.getInt("level") + " " + status.getString("text"));
        }
        return statuses;
    }

    protected ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Allows a delay up to 5 s shorter than expected, but never longer. For example, an expected
     * 60000 passes for a delay from 55001 to 60000 ms, since time passes after the alarm is set.
     */
    protected static void assertDelay(long expectedMillis, ScheduledAlarm alarm) {
        final long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("delay " + delay + ", expected " + expectedMillis, delay <= expectedMillis && delay > expectedMillis - 5000);
    }

    protected int broadcastsTo(Class<?> receiver) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without an explicit component are skipped, so only ones addressed by
            // class are counted.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                count++;
            }
        }
        return count;
    }

    protected AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }
}
