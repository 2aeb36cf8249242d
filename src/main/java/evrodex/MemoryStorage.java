/*
 * Static in-memory map that is lost at exit. ConcurrentHashMap rejects null values, so put turns a
 * null into a removal instead.
 */
package evrodex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Non-persistent, thread-safe key/value storage. Putting a null value removes
 * the key.
 */
public final class MemoryStorage {
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    private MemoryStorage() {
    }

    public static String get(String key) {
        return values.get(key);
    }

    public static void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void remove(String key) {
        values.remove(key);
    }
}
