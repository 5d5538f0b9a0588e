/*
 * A process-wide concurrent map from string to StrategyKey, shared through
 * InstanceHolder.INSTANCE.
 */
package anet.channel.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StrategyTable {
    public Map<String, StrategyKey> configs = new ConcurrentHashMap();

    public static final class InstanceHolder {
        public static StrategyTable INSTANCE = new StrategyTable();
    }
}
