package com.umeng.a.b;

import android.content.Context;

/**
 * Reads a value stored in the common config, such as the umid.
 */
public final class c {
    public static String a(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("umeng_common_config", Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }
}
