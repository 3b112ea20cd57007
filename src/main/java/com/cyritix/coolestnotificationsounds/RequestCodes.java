/*
 * Hands out PendingIntent request codes from one process-wide atomic counter: 1, 2, 3 and on, each
 * value once even across threads.
 */
package com.cyritix.coolestnotificationsounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so that they stay distinct.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
