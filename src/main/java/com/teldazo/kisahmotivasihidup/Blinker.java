package com.teldazo.kisahmotivasihidup;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set. The owner starts
 * it by posting task to handler and setting running, and stops it by removing task and clearing
 * running.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long intervalMillis = 500L;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Runs once per interval and posts itself again until stopped.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
