package com.umeng.a.f;

/**
 * Debug flag: when set, a channel that the manifest lacks is logged.
 */
public final class a_2 {
    public static boolean c = false;
}
