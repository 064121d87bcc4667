/*
 * Stand-in for the Google Play services Wearable API (not available here): typed values by key,
 * turned into the bytes of a data item and back.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds typed values by key in a HashMap, and a getter whose key is missing or holds another type
 * gives its default; the bytes are Java object serialization of the whole map, not the binary
 * format of the Google Play services class, so only bytes from this stub's toByteArray parse.
 */
public class DataMap implements Serializable {
    private final HashMap<String, Object> values = new HashMap<>();

    public static DataMap fromByteArray(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (DataMap) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a DataMap", e);
        }
    }

    public byte[] toByteArray() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        final Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public long getLong(String key) {
        return get(key, Long.class, 0L);
    }

    public float getFloat(String key) {
        return get(key, Float.class, 0f);
    }

    public DataMap getDataMap(String key) {
        return get(key, DataMap.class, null);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        values.put(key, value);
    }
}
