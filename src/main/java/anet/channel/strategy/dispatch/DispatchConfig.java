package anet.channel.strategy.dispatch;

/**
 * The last dispatch setting received: its code and value.
 */
public final class DispatchConfig {
    static int code;
    static String value;

    public static synchronized void update(int code, String value) {
        DispatchConfig.code = code;
        DispatchConfig.value = value;
    }
}
