/*
 * Runs on the task executor after StrategyCenter's strategy map evicts an entry. A dirty
 * HostStrategy is stored under its host with a write PersistStat and its flag is cleared; a clean
 * one causes no write.
 */
package anet.channel.strategy;

import anet.channel.statist.PersistStat;

import java.util.Map;

final class StrategyRefreshTask implements Runnable {
    final StrategyCenter.StrategyMap strategyMap;
    final Map.Entry entry;

    StrategyRefreshTask(StrategyCenter.StrategyMap strategyMap, Map.Entry entry) {
        this.strategyMap = strategyMap;
        this.entry = entry;
    }

    @Override
    public final void run() {
        HostStrategy hostStrategy = (HostStrategy) this.entry.getValue();
        if (hostStrategy.dirty) {
            PersistStat stat = new PersistStat(1);
            stat.writeKey = hostStrategy.host;
            StrategyLoader.store(hostStrategy, hostStrategy.host, stat);
            hostStrategy.dirty = false;
        }
    }
}
