package org.android.spdy;

/**
 * A SPDY session, as handed to a StreamCloseListener.
 */
public final class SpdySession {
}
