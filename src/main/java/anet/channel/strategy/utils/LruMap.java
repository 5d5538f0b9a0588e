package anet.channel.strategy.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of fixed capacity in access order. Past capacity the eldest entry goes to onEvict, and is
 * dropped if onEvict returns true.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> implements Serializable {
    private final int capacity;

    public LruMap(int capacity) {
        super(capacity + 1, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > this.capacity && onEvict(eldest);
    }

    public boolean onEvict(Map.Entry<K, V> entry) {
        return true;
    }
}
