package anet.channel.util;

import java.nio.charset.StandardCharsets;

public final class StringUtils {

    /**
     * Safe in a file name: letters, digits, '.', '-' and '_' stay; every other UTF-8 byte becomes
     * "%XX". Null gives null.
     */
    public static String encode(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) b;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
