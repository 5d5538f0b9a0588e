package anet.channel.appmonitor;

/**
 * Receives statistics. Nothing is reported yet.
 */
public final class AppMonitor {
    private static final AppMonitor INSTANCE = new AppMonitor();

    public static AppMonitor getInstance() {
        return INSTANCE;
    }
}
