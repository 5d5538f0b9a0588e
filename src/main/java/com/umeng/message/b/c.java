package com.umeng.message.b;

/**
 * A message held in the MessageQueue.
 */
public final class c {
}
