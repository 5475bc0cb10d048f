package com.fensanex.mohamed_ramadan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new request code on each call, so PendingIntents made for different requests never replace
 * each other.
 */
public class RequestCodes {
    /**
     * Atomic, so calls from different threads never get the same code.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int next() {
        return next.getAndIncrement();
    }
}
