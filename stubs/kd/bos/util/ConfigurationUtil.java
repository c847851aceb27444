/*
 * Stand-in for the configuration centre, in-process: a setting is the system property of the same
 * name, and publishChange plays the centre's push of a changed value to the observers of its key.
 */
package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets the new value and tells every listener of that key.
     */
    public static void publishChange(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : listeners.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, value);
        }
    }
}
