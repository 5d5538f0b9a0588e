package anet.channel.strategy;

/**
 * A dispatch response as the strategy center reads it.
 */
final class StrategyResult {

    static final class ConnInfo {
        int port;
        String protocol;
        int connectTimeout;
        int readTimeout;
        int heartbeat;
    }

    static final class DnsInfo {
        String host;
        /**
         * Drops what is known of the host instead of updating it.
         */
        boolean clear;
        /**
         * When set, the host takes the scheme of this host.
         */
        String aliasHost;
        String scheme;
        String unit;
        String[] ips;
        ConnInfo[] connInfos;
    }

    static final class Response {
        /**
         * 0 means no dispatch setting came with the response.
         */
        int dispatchCode;
        String dispatchValue;
        DnsInfo[] dnsInfos;
    }
}
