/*
 * Hands out increasing int request codes from a counter seeded with the current time, so codes
 * differ within a run and are unlikely to repeat those of an earlier run.
 */
package com.cytavel.djsenorita.senorita;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ, so that each PendingIntent is one of its own. */
public final class IdGenerator {

    /**
     * The mask keeps the low 20 bits of the clock, so the seed lies between 0 and 1048575 and the
     * counter has plenty of room before it overflows int. incrementAndGet keeps concurrent callers
     * from getting the same code.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
