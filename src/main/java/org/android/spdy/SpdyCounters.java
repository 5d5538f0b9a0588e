/*
 * Groups four public integer counters that each start at zero.
 */
package org.android.spdy;

final public class SpdyCounters {
    public int sendCount;
    public int receiveCount;
    public int pingCount;
    public int errorCount;
}
