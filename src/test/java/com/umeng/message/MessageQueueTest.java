/*
 * Tests the queue that MessageQueue.getInstance() returns: dequeue gives items back in the order
 * they were enqueued, skips an item removed before its turn, and gives null once the queue is
 * empty. It also checks that enqueues made from four threads at once all survive. Both tests share
 * that one instance and drain it completely, so neither leaves items behind for the other.
 */
package com.umeng.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.umeng.message.b.c;

import org.junit.Test;

public class MessageQueueTest {
    @Test
    public void dequeuesInArrivalOrderSkippingRemovedOnes() {
        MessageQueue queue = MessageQueue.getInstance();
        c first = new c(), second = new c(), third = new c();
        queue.enqueue(first);
        queue.enqueue(second);
        queue.enqueue(third);
        queue.remove(second);
        assertSame(first, queue.dequeue());
        // Reading through a second getInstance() call passes only if that call returns the same
        // queue the three items went into.
        assertSame(third, MessageQueue.getInstance().dequeue());
        assertNull(queue.dequeue());
    }

    @Test
    public void keepsEveryMessageEnqueuedFromSeveralThreads() throws InterruptedException {
        MessageQueue queue = MessageQueue.getInstance();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 10000; i++) queue.enqueue(new c());
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        int count = 0;
        while (queue.dequeue() != null) count++;
        // 4 threads × 10000 enqueues = 40000, so any smaller count means enqueues were lost while
        // the threads raced.
        assertEquals(40000, count);
    }
}
