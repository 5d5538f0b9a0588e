/*
 * A process-wide concurrent map from host to scheme, reached through InstanceHolder.INSTANCE;
 * addScheme records the given host under "http".
 */
package anet.channel.strategy;

import java.util.concurrent.ConcurrentHashMap;

public final class SchemeCache {
    final ConcurrentHashMap<String, String> schemes = new ConcurrentHashMap<>();
    boolean enabled = true;

    public static final class InstanceHolder {
        public static SchemeCache INSTANCE = new SchemeCache();
    }

    public final void addScheme(String str) {
        this.schemes.put(str, "http");
    }
}
