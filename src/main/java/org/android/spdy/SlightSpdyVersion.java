/*
 * Single-constant enum whose constant carries an integer value initialised to zero.
 */
package org.android.spdy;

public enum SlightSpdyVersion {
    SLIGHT_VERSION_V1;
    int value = 0;
}
