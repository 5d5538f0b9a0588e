package anet.channel.util;

/**
 * Prints to standard output, which Android sends to logcat.
 */
public final class Logger {
    /**
     * The lowest level printed: 1 debug, 2 info.
     */
    static volatile int level = 2;

    public static boolean isLoggable(int level) {
        return level >= Logger.level;
    }

    public static void info(String msg, String tag) {
        if (isLoggable(2)) {
            System.out.println("I/" + tag + ": " + msg);
        }
    }

    /**
     * keyValues are printed as key=value pairs after the message.
     */
    public static void debug(String msg, String tag, Object... keyValues) {
        if (isLoggable(1)) {
            StringBuilder sb = new StringBuilder("D/").append(tag).append(": ").append(msg);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
            }
            System.out.println(sb);
        }
    }
}
