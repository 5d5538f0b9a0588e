package anet.channel.strategy;

import java.io.Serializable;
import java.util.Map;

/**
 * Shared across networks: the scheme and the unit of each host.
 */
final class StrategyConfig implements Serializable {
    Map<String, String> schemes;
    Map<String, String> units;
    transient StrategyCenter center;
}
