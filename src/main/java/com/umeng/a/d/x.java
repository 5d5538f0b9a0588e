package com.umeng.a.d;

import android.content.Context;
import android.util.Log;

/**
 * Reports an error that a caller caught and swallowed.
 */
public final class x {
    public static void a(Context context, Throwable t) {
        Log.e("umeng", "error in " + (context == null ? null : context.getPackageName()), t);
    }
}
