package com.galviLin;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents. Each one is new, so that no PendingIntent
// with older extras is reused; the clock seeds them across restarts.
final class UniqueIds {

    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    static int next() {
        return last.incrementAndGet();
    }
}
