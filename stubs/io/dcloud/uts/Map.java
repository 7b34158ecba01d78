// Stand-in for the UTS runtime's Map, which JavaScript receives as an object.
package io.dcloud.uts;

import java.util.LinkedHashMap;

public class Map<K, V> extends LinkedHashMap<K, V> {
    public void set(K key, V value) {
        put(key, value);
    }
}
