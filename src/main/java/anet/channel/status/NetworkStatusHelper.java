/*
 * Holds the current network status, Wi-Fi id and APN in static volatile fields. setStatus sets all
 * three and then calls each registered listener with the new status. Listeners sit in a
 * copy-on-write list, so one added or removed during a notification does not disturb the loop in
 * progress.
 */
package anet.channel.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current network, as last set with setStatus. Nothing here queries the system.
 */
public final class NetworkStatusHelper {
    private static final List<StatusChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile NetworkStatus status = NetworkStatus.NONE;
    private static volatile String wifiId = "";
    private static volatile String apn = "unknown";

    public interface StatusChangeListener {
        void onNetworkChanged(NetworkStatus status);
    }

    public enum NetworkStatus {
        /**
         * Labels differ from constant names for mobile types, e.g. G4.getType() is "4G"; isMobile
         * is true only for G2, G3 and G4.
         */
        NONE("NONE"), WIFI("WIFI"), G2("2G"), G3("3G"), G4("4G");

        private final String type;

        NetworkStatus(String type) {
            this.type = type;
        }

        public boolean isWifi() {
            return this == WIFI;
        }

        public boolean isMobile() {
            return this == G2 || this == G3 || this == G4;
        }

        public String getType() {
            return this.type;
        }
    }

    public static void addStatusChangeListener(StatusChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Records the new network and tells every listener.
     */
    public static void setStatus(NetworkStatus status, String wifiId, String apn) {
        NetworkStatusHelper.wifiId = wifiId;
        NetworkStatusHelper.apn = apn;
        // Status is written last, so a thread that reads the new status also sees the new wifiId
        // and apn; listeners then run on the caller's thread.
        NetworkStatusHelper.status = status;
        for (StatusChangeListener listener : listeners) {
            listener.onNetworkChanged(status);
        }
    }

    public static NetworkStatus getStatus() {
        return status;
    }

    public static String getWifiId() {
        return wifiId;
    }

    public static String getApn() {
        return apn;
    }
}
