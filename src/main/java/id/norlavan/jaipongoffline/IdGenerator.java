package id.norlavan.jaipongoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so no two PendingIntents share one. The start value comes from the
 * clock, so codes also differ from those of an earlier run of the process, whose PendingIntents
 * may still be live.
 */
public final class IdGenerator {

    /**
     * The cast keeps the low 32 bits of the clock. Increments wrap past MAX_VALUE to MIN_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
