/*
 * Stand-in for the configuration centre's change listener: called with a key and its new value.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
