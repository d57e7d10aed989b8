package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_MILLIS from start() until stop().
 */
public class Blinker
{
    private static final long BLINK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!running) return;
            task.run();
            handler.postDelayed(this, BLINK_MILLIS);
        }
    };

    public Blinker(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // A second start while running keeps the one schedule.
        if (running) return;
        running = true;
        handler.postDelayed(tick, BLINK_MILLIS);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
