/*
 * Maps each protocol version constant to an integer, with SPDY3DOT1 carrying 4.
 */
package org.android.spdy;

public enum SpdyVersion {
    SPDY2(2), SPDY3(3),SPDY3DOT1(4);
    int versionNumber;
    SpdyVersion(int version) { versionNumber = version; }
}
