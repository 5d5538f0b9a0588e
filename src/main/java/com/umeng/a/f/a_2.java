package com.umeng.a.f;

/**
 * Debug flag: when set, failures are described as well as reported.
 */
public final class a_2 {
    public static boolean c = false;
}
