/*
 * Single-method callback receiving a session, stream id, status and two data objects.
 */
package org.android.spdy;

public interface StreamCloseListener {
    void spdyStreamCloseCallback(SpdySession s, long streamId, int status, Object streamData, StreamCloseData userData);
}
