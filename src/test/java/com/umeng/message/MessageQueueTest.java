package com.umeng.message;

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
        assertSame(third, MessageQueue.getInstance().dequeue());
        assertNull(queue.dequeue());
    }
}
