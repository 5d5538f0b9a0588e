package org.android.spdy;

/**
 * The user data passed back when a stream closes.
 */
public final class StreamCloseData {
}
