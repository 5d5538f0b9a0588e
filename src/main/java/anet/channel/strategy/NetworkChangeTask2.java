package anet.channel.strategy;

/**
 * Submitted on a network change: loads the new key's stored strategy, with its stat, unless one
 * was cached meanwhile.
 */
final class NetworkChangeTask2 extends NetworkChangeTask {
    NetworkChangeTask2(StrategyCenter center, String key) {
        super(center, key, true);
    }
}
