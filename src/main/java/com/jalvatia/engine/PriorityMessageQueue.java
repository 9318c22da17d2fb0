package com.jalvatia.engine;

import android.os.Message;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * 客户端待发消息队列（线程安全）：waitForNext 取队首但不移除，服务应答后再 remove
 */
class PriorityMessageQueue {
	private final PriorityQueue<Message> queue;

	PriorityMessageQueue(int initialCapacity, Comparator<Message> comparator) {
		queue = new PriorityQueue<Message>(initialCapacity, comparator);
	}

	synchronized void enqueue(Message message) {
		queue.offer(message);
		notifyAll();
	}

	/** 等到队列里有消息，返回队首 */
	synchronized Message waitForNext() throws InterruptedException {
		while (queue.isEmpty()) {
			wait();
		}
		return queue.peek();
	}

	synchronized boolean remove(Message message) {
		return queue.remove(message);
	}

	synchronized int size() {
		return queue.size();
	}

	/** 返回当前内容的副本，供遍历 */
	synchronized Iterator<Message> iterator() {
		return new PriorityQueue<Message>(queue).iterator();
	}
}
