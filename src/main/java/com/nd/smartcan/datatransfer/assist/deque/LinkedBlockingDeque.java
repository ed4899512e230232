package com.nd.smartcan.datatransfer.assist.deque;

/**
 * The blocking deque LIFOLinkedBlockingDeque extends.
 */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {
    private static final long serialVersionUID = 1L;
}
