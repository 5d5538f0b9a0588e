package anet.channel.strategy;

/**
 * Submitted on a network change: loads the new key's stored strategy, unless one was cached
 * meanwhile, since that may hold updates made meanwhile.
 */
final class NetworkChangeTask2 implements Runnable {
    final StrategyCenter center;
    final String key;

    NetworkChangeTask2(StrategyCenter center, String key) {
        this.center = center;
        this.key = key;
    }

    @Override
    public final void run() {
        boolean cached;
        synchronized (this.center.strategies) {
            cached = this.center.strategies.containsKey(this.key);
        }
        if (!cached) {
            this.center.loadStrategy(this.key, true);
        }
    }
}
