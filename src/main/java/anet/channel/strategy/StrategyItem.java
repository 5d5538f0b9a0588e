package anet.channel.strategy;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * One way to reach a host: an ip and a StrategyKey. Equality and hash use only those two, so an
 * item keeps its identity (and its group) when its timeouts or failures change.
 */
final class StrategyItem implements Serializable {
    final String ip;
    final StrategyKey key;
    int connectTimeout;
    int readTimeout;
    int heartbeat;
    int source;
    int failureCount;
    boolean failed;

    private StrategyItem(String ip, StrategyKey key) {
        this.ip = ip;
        this.key = key;
    }

    /**
     * Null for an empty ip or a null ConnInfo.
     */
    static StrategyItem create(String ip, StrategyResult.ConnInfo connInfo) {
        if (TextUtils.isEmpty(ip) || connInfo == null) {
            return null;
        }
        StrategyItem item = new StrategyItem(ip, StrategyKey.create(connInfo));
        item.connectTimeout = connInfo.connectTimeout;
        item.readTimeout = connInfo.readTimeout;
        item.heartbeat = connInfo.heartbeat;
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StrategyItem)) {
            return false;
        }
        StrategyItem other = (StrategyItem) o;
        return this.ip.equals(other.ip) && this.key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ip, this.key);
    }

    @Override
    public String toString() {
        return this.ip + "/" + this.key.protocol + ":" + this.key.port;
    }
}
