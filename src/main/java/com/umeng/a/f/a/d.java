package com.umeng.a.f.a;

import android.util.Log;

/**
 * Logging: a for information, b for errors.
 */
public final class d {
    public static void a(String tag, String message) {
        Log.i(tag, message);
    }

    public static void b(String tag, String message) {
        Log.e(tag, message);
    }
}
