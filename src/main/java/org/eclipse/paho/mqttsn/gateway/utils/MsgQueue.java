/*
 * An unbounded blocking deque of Message objects. get takes from the front and waits while the
 * deque is empty. addLast queues normally, while addFirst puts a message ahead of all waiting
 * ones.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import java.util.concurrent.LinkedBlockingDeque;

import org.eclipse.paho.mqttsn.gateway.messages.Message;

/** A blocking queue of messages; control messages go to the front. */
public class MsgQueue {
	private final LinkedBlockingDeque<Message> queue = new LinkedBlockingDeque<Message>();

	/** The first message; waits for one. */
	public Object get() throws InterruptedException {
		return queue.takeFirst();
	}

	public void addFirst(Message message) {
		// Several addFirst calls come out newest first.
		queue.addFirst(message);
	}

	public void addLast(Message message) {
		queue.addLast(message);
	}
}
