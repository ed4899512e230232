/*
 * Overrides offer and remove so that both insert and remove at the head of the deque.
 */
package com.nd.smartcan.datatransfer.assist.deque;

/**
 * 后进先出，同时又是一个可选容量的阻塞队列
 */
public class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {

	private static final long	serialVersionUID	= -4114786347960826192L;

	@Override
	public boolean offer(T e) {
        return super.offerFirst(e);
	}

	@Override
	public T remove() {
		return super.removeFirst();
	}
}
