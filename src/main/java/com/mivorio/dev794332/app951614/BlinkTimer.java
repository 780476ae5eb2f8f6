/*
 * Calls the given tick every 500 ms on the main thread: start posts a runnable that reposts itself
 * after each tick, and stop removes it.
 */
package com.mivorio.dev794332.app951614;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            // The flag stops a second start from posting another repeater, which would double the
            // tick rate; the first tick comes after one interval, not at once.
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
