/*
 * Stand-in for the platform's resource bundle of a .properties text: reads the text from the
 * reader into the given ResKeyMap and serves lookups and keys from it. A missing key ends in
 * MissingResourceException, as in any ResourceBundle.
 */
package kd.bos.entity.meta.resource;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class MetaLangPropertyResourceBundle extends ResourceBundle {

    private final ResKeyMap keyMap;

    public MetaLangPropertyResourceBundle(Reader reader, ResKeyMap keyMap) throws IOException {
        this.keyMap = keyMap;
        Properties properties = new Properties();
        properties.load(reader);
        for (String key : properties.stringPropertyNames()) {
            keyMap.put(key, properties.getProperty(key));
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        return keyMap.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(keyMap.keySet());
    }

    @Override
    protected Set<String> handleKeySet() {
        return keyMap.keySet();
    }
}
