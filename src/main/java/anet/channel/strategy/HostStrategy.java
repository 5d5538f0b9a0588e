package anet.channel.strategy;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The strategies of one network: a StrategyList per host, filled from dispatch responses.
 */
final class HostStrategy implements Serializable {
    /**
     * The network key this strategy belongs to; also its storage key.
     */
    final String host;
    Map<String, StrategyList> hosts = new ConcurrentHashMap<>();
    /**
     * Set when changed since the last write. Transient, so a loaded strategy starts clean.
     */
    transient volatile boolean dirty = false;

    HostStrategy(String host) {
        this.host = host;
    }

    /**
     * Fills in what a restored object lacks.
     */
    void checkInit() {
        if (this.hosts == null) {
            this.hosts = new ConcurrentHashMap<>();
        }
    }

    /**
     * Clear drops a host's list. Otherwise each ip is added with each ConnInfo of the host.
     */
    void update(StrategyResult.Response response) {
        if (response.dnsInfos == null) {
            return;
        }
        for (StrategyResult.DnsInfo dnsInfo : response.dnsInfos) {
            if (dnsInfo.clear) {
                this.hosts.remove(dnsInfo.host);
            } else if (dnsInfo.ips != null && dnsInfo.connInfos != null) {
                StrategyList list = this.hosts.computeIfAbsent(dnsInfo.host, k -> new StrategyList());
                for (String ip : dnsInfo.ips) {
                    for (StrategyResult.ConnInfo connInfo : dnsInfo.connInfos) {
                        // Source 0: the item came from a dispatch response.
                        list.addOrUpdate(ip, 0, connInfo);
                    }
                }
            }
        }
    }
}
