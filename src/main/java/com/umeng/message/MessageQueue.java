/*
 * Process-wide FIFO of c messages: enqueue appends at the tail, dequeue takes the head or null
 * when empty, and each operation locks the one shared instance.
 */
package com.umeng.message;

import android.annotation.TargetApi;
import android.os.Build;

import com.umeng.message.b.c;

import java.util.LinkedList;

public final class MessageQueue {
	LinkedList<c> queue;

	private static MessageQueue instance;

	private MessageQueue() {
		queue = new LinkedList<c>();
	}

	public synchronized static MessageQueue getInstance() {
		if (instance == null) {
			instance = new MessageQueue();
		}
		return instance;
	}

	public synchronized final void enqueue(c msg) {
		queue.addLast(msg);
	}

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public synchronized final c dequeue() {
        return queue.pollFirst();
	}

	/**
	 * Removes only the first equal element.
	 */
	public synchronized final void remove(c msg) {
		queue.remove(msg);
	}
}
