package com.ralronix.djbabibumbumbum.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. The first is taken from the clock, so a code does not
 * repeat one that a PendingIntent from an earlier run of the process may still hold.
 */
final class RequestCodes {
    /**
     * The cast keeps only the clock's low 32 bits, so the first code may be negative.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
