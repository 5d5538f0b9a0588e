package anet.channel.appmonitor;

import anet.channel.statist.PersistStat;

/**
 * Receives statistics. Nothing is reported yet: the reporting service is not bundled.
 */
public final class AppMonitor {
    private static final AppMonitor INSTANCE = new AppMonitor();

    public static AppMonitor getInstance() {
        return INSTANCE;
    }

    public void commitStat(PersistStat stat) {
    }
}
