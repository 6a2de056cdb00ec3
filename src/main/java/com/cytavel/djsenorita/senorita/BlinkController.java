/*
 * Repeats a task on the main thread. start() posts a Runnable that runs the task and then queues
 * itself again 500 ms later, and stop() removes that Runnable from the Handler's queue.
 */
package com.cytavel.djsenorita.senorita;

import android.os.Handler;

/** Runs a task on the main thread twice a second, from start() until stop(). */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so the
     * controller must be built on the main thread for the task to run there.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next run is queued only after the task returns, so each period counts from
                // the end of a run and a slow task stretches the interval.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Removing a pending tick first keeps a second start() from running two interleaved loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
