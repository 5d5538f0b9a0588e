/*
 * Tracks connection strategies per network, plus a shared config mapping hosts to schemes and
 * units. The network key comes from the Wi-Fi id, or from the mobile type and APN. The constructor
 * registers for network changes, loads the stored strategy for the current key and the stored
 * config, and then initConfig fills in anything missing. updateStrategy applies a dispatch
 * response to the current key's HostStrategy and to the config maps, and marks the strategy dirty.
 * saveStrategies, or eviction from the strategies map, writes dirty entries back through
 * StrategyLoader.
 */
package anet.channel.strategy;

import android.text.TextUtils;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.statist.PersistStat;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.strategy.dispatch.DispatchConfig;
import anet.channel.strategy.utils.LruMap;
import anet.channel.strategy.utils.TaskExecutor;
import anet.channel.util.Logger;
import anet.channel.util.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class StrategyCenter implements NetworkStatusHelper.StatusChangeListener {
    /**
     * Keyed by network key, and guarded by its own monitor in loadStrategy, saveStrategies,
     * getCurrentStrategy and onNetworkChanged.
     */
    Map<String, HostStrategy> strategies = new StrategyMap();
    StrategyConfig strategyConfig = null;
    public final StrategyStats stats = new StrategyStats();
    /**
     * Returned by getCurrentStrategy when the network key is empty, meaning neither Wi-Fi nor
     * mobile is active; it is never put into strategies.
     */
    private final HostStrategy unknownStrategy = new HostStrategy("Unknown");
    /**
     * Keys whose load is in progress, so concurrent loadStrategy calls for one key read storage
     * only once; guarded by its own monitor.
     */
    private final Set<String> loadingKeys = new HashSet<>();
    /**
     * Written by the network callback and read from other threads, hence volatile; an empty value
     * means no usable network.
     */
    private volatile String currentKey = "";

    static final class StrategyMap extends LruMap<String, HostStrategy> {
        public StrategyMap() {
            super(3);
        }

        // An evicted strategy is persisted in the background.
        @Override
        public final boolean onEvict(Map.Entry<String, HostStrategy> entry) {
            // The write runs off the evicting thread, which may be holding the strategies lock.
            TaskExecutor.submit(new StrategyRefreshTask(this, entry));
            return true;
        }
    }

    StrategyCenter() {
        try {
            NetworkStatusHelper.addStatusChangeListener(this);
            this.currentKey = buildNetworkKey(NetworkStatusHelper.getStatus());
            Logger.info("restore", null);
            // The key is read once, so the load and the queued task use the same value even if
            // onNetworkChanged replaces currentKey in the meantime.
            String key = this.currentKey;
            if (!TextUtils.isEmpty(key)) {
                loadStrategy(key, true);
            }
            this.strategyConfig = (StrategyConfig) StrategyLoader.load("StrategyConfig", null);
            TaskExecutor.submit(new NetworkChangeTask(this, key));
        } catch (Throwable th) {
        }
        // Runs even if the block above threw, so afterwards strategyConfig and its scheme and unit
        // maps are non-null.
        initConfig();
    }

    private void initConfig() {
        for (Map.Entry<String, HostStrategy> entry : this.strategies.entrySet()) {
            entry.getValue().checkInit();
        }
        if (this.strategyConfig == null) {
            this.strategyConfig = new StrategyConfig();
        }
        if (this.strategyConfig.schemes == null) {
            // Schemes go into an LruMap built with 256, while units go into an unbounded
            // concurrent map.
            this.strategyConfig.schemes = new LruMap<>(256);
        }
        if (this.strategyConfig.units == null) {
            this.strategyConfig.units = new ConcurrentHashMap<>();
        }
        this.strategyConfig.center = this;
    }

    /**
     * Reads a stored HostStrategy and adds it under its own host field, not under the given key.
     * With withStat, a read PersistStat records the key and a result of 1 for found or 0 for not
     * found.
     */
    protected final void loadStrategy(String key, boolean withStat) {
        PersistStat stat;
        synchronized (this.loadingKeys) {
            if (this.loadingKeys.contains(key)) {
                return;
            }
            this.loadingKeys.add(key);
        }
        if (withStat) {
            stat = new PersistStat(0);
            stat.readKey = key;
        } else {
            stat = null;
        }
        // Storage is read outside both locks, so a slow load does not block getCurrentStrategy or
        // loads of other keys.
        HostStrategy hostStrategy = (HostStrategy) StrategyLoader.load(key, stat);
        if (hostStrategy != null) {
            hostStrategy.checkInit();
            synchronized (this.strategies) {
                this.strategies.put(hostStrategy.host, hostStrategy);
            }
        }
        synchronized (this.loadingKeys) {
            // Clearing the mark lets a later call load this key again.
            this.loadingKeys.remove(key);
        }
        if (withStat) {
            stat.result = hostStrategy != null ? 1 : 0;
            AppMonitor.getInstance().commitStat(stat);
        }
    }

    /**
     * Writes each dirty strategy under its host and then the whole config, holding the strategies
     * lock throughout with the config lock nested inside it.
     */
    final void saveStrategies() {
        synchronized (this.strategies) {
            for (HostStrategy hostStrategy : this.strategies.values()) {
                if (hostStrategy.dirty) {
                    PersistStat stat = new PersistStat(1);
                    stat.writeKey = hostStrategy.host;
                    StrategyLoader.store(hostStrategy, hostStrategy.host, stat);
                    // Cleared after the write, so an unchanged strategy is not stored again by the
                    // next save or on eviction.
                    hostStrategy.dirty = false;
                }
            }
            synchronized (this.strategyConfig) {
                StrategyLoader.store(this.strategyConfig, "StrategyConfig", null);
            }
        }
    }

    final HostStrategy getCurrentStrategy() {
        HostStrategy hostStrategy = this.unknownStrategy;
        String key = this.currentKey;
        if (!TextUtils.isEmpty(key)) {
            synchronized (this.strategies) {
                hostStrategy = this.strategies.get(key);
                // An unseen key gets an empty strategy, so updateStrategy always has a target;
                // this put may evict another entry and queue its write.
                if (hostStrategy == null) {
                    hostStrategy = new HostStrategy(key);
                    this.strategies.put(key, hostStrategy);
                }
            }
        }
        return hostStrategy;
    }

    // "WIFI$" plus the Wi-Fi id, or the mobile network type, "$" and the APN.
    private static String buildNetworkKey(NetworkStatusHelper.NetworkStatus status) {
        String key = "";
        // If the encoded Wi-Fi id is empty, the key is just "WIFI$"; a status that is neither
        // Wi-Fi nor mobile yields the empty key.
        if (status.isWifi()) {
            String wifiId = StringUtils.encode(NetworkStatusHelper.getWifiId());
            key = "WIFI$".concat(TextUtils.isEmpty(wifiId) ? "" : wifiId);
        } else if (status.isMobile()) {
            key = new StringBuilder(status.getType()).append("$").append(NetworkStatusHelper.getApn()).toString();
        }
        return key;
    }

    final void updateStrategy(StrategyResult.Response response) {
        // A dispatch code of 0 leaves DispatchConfig untouched.
        if (response.dispatchCode != 0) {
            DispatchConfig.update(response.dispatchCode, response.dispatchValue);
        }
        HostStrategy currentStrategy = getCurrentStrategy();
        currentStrategy.update(response);
        // Marking it dirty makes saveStrategies or eviction persist the change.
        currentStrategy.dirty = true;
        StrategyConfig strategyConfig = this.strategyConfig;
        if (response.dnsInfos != null) {
            synchronized (strategyConfig) {
                // Aliases are collected and resolved after the loop, so an alias may name a host
                // that appears later in the same response; the TreeMap resolves them in host
                // order.
                TreeMap<String, String> aliasMap = null;
                int i = 0;
                while (i < response.dnsInfos.length) {
                    StrategyResult.DnsInfo dnsInfo = response.dnsInfos[i];
                    if (dnsInfo.clear) {
                        // A clear entry removes only the scheme and leaves any unit recorded for
                        // that host.
                        strategyConfig.schemes.remove(dnsInfo.host);
                    } else if (dnsInfo.aliasHost != null) {
                        if (aliasMap == null) {
                            aliasMap = new TreeMap<>();
                        }
                        aliasMap.put(dnsInfo.host, dnsInfo.aliasHost);
                    } else {
                        // Only http or https, in any case, is stored as given; any other value,
                        // including null, becomes "No_Result".
                        if ("http".equalsIgnoreCase(dnsInfo.scheme) || "https".equalsIgnoreCase(dnsInfo.scheme)) {
                            strategyConfig.schemes.put(dnsInfo.host, dnsInfo.scheme);
                        } else {
                            strategyConfig.schemes.put(dnsInfo.host, "No_Result");
                        }
                        if (!TextUtils.isEmpty(dnsInfo.unit)) {
                            strategyConfig.units.put(dnsInfo.host, dnsInfo.unit);
                        } else {
                            // An empty unit removes any stale one instead of storing an empty
                            // string.
                            strategyConfig.units.remove(dnsInfo.host);
                        }
                    }
                    i++;
                }
                // Aliased hosts take the scheme of the host they point to.
                if (aliasMap != null) {
                    for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
                        String target = entry.getValue();
                        // For example, an entry aliasing a to b plus an entry giving b the scheme
                        // https gives a the scheme https; if b has no scheme, a gets "No_Result".
                        // Aliased hosts never get a unit.
                        if (strategyConfig.schemes.containsKey(target)) {
                            strategyConfig.schemes.put(entry.getKey(), strategyConfig.schemes.get(target));
                        } else {
                            strategyConfig.schemes.put(entry.getKey(), "No_Result");
                        }
                    }
                }
            }
            if (Logger.isLoggable(1)) {
                Logger.debug("", null, "SchemeMap", strategyConfig.schemes.toString());
                Logger.debug("", null, "UnitMap", strategyConfig.units.toString());
            }
        }
    }

    @Override
    public final void onNetworkChanged(NetworkStatusHelper.NetworkStatus status) {
        // A strategy already in memory for the new key is reused; only a key missing from
        // strategies queues a NetworkChangeTask, and that check is made under the strategies lock.
        this.currentKey = buildNetworkKey(status);
        String key = this.currentKey;
        if (!TextUtils.isEmpty(key)) {
            synchronized (this.strategies) {
                if (!this.strategies.containsKey(key)) {
                    TaskExecutor.submit(new NetworkChangeTask(this, key, true));
                }
            }
        }
    }
}
