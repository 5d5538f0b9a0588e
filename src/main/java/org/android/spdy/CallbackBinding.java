/*
 * Pairs a user object with a stream-close listener; status starts at zero.
 */
package org.android.spdy;

final public class CallbackBinding {
    public Object userData;
    public StreamCloseListener callback;
    public int status;

    CallbackBinding(Object u, StreamCloseListener c) {
        userData = u;
        callback = c;
    }
}
