package anet.channel.strategy;

import java.io.Serializable;
import java.util.Objects;

/**
 * How to connect: port and protocol. Equal keys mean the same way to connect.
 */
public final class StrategyKey implements Serializable {
    final int port;
    final String protocol;

    private StrategyKey(int port, String protocol) {
        this.port = port;
        this.protocol = protocol;
    }

    /**
     * Null for a null ConnInfo.
     */
    static StrategyKey create(StrategyResult.ConnInfo connInfo) {
        return connInfo == null ? null : new StrategyKey(connInfo.port, connInfo.protocol);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StrategyKey)) {
            return false;
        }
        StrategyKey other = (StrategyKey) o;
        return this.port == other.port && Objects.equals(this.protocol, other.protocol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.port, this.protocol);
    }
}
