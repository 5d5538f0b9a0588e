package anet.channel.strategy;

import android.text.TextUtils;

/**
 * Loads the key's stored strategy if it is not cached yet: on creation after the restore, and with
 * its stat on a network change. A cached one is kept, since it may hold updates made meanwhile.
 */
class NetworkChangeTask implements Runnable {
    final StrategyCenter center;
    final String key;
    private final boolean withStat;

    NetworkChangeTask(StrategyCenter center, String key) {
        this(center, key, false);
    }

    NetworkChangeTask(StrategyCenter center, String key, boolean withStat) {
        this.center = center;
        this.key = key;
        this.withStat = withStat;
    }

    @Override
    public final void run() {
        boolean cached;
        synchronized (this.center.strategies) {
            cached = this.center.strategies.containsKey(this.key);
        }
        if (!cached && !TextUtils.isEmpty(this.key)) {
            this.center.loadStrategy(this.key, this.withStat);
        }
    }
}
