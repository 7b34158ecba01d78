/*
 * Stopwatch that reports elapsed milliseconds to a listener about every 10 ms from a Handler bound
 * to the constructing thread's Looper. startUpdating creates the tick runnable and then starts it;
 * start and resume post that same runnable. Each start shifts startTime back by the time already
 * counted, so paused time is left out of the total.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.os.Handler;

public class PausableMillimeter {
    private long startTime;
    private long elapsedTime;
    private boolean isRunning;
    private static final long UPDATE_INTERVAL = 10; // 10ms更新一次
    private Handler handler;
    private StopwatchListener listener;
    private Runnable runnable;

    public interface StopwatchListener {
        void onTick(long elapsedMillis);
    }

    public PausableMillimeter(StopwatchListener listener) {
        this.listener = listener;
        this.handler = new Handler();

    }

    public void start() {
        if (!isRunning) {
            // Example: 1500 ms already counted, with the clock at 10000, gives startTime 8500, so
            // counting continues from 1500.
            startTime = System.currentTimeMillis() - elapsedTime;
            handler.postDelayed(runnable, 0);
            isRunning = true;
        }
    }

    public void pause() {
        if (isRunning) {
            // Pausing freezes the count at the current value until the next start or resume.
            elapsedTime = System.currentTimeMillis() - startTime;
            handler.removeCallbacks(runnable);
            isRunning = false;
        }
    }

    public void resume() {
        if (!isRunning) {
            startTime = System.currentTimeMillis() - elapsedTime;
            handler.postDelayed(runnable, 0);
            isRunning = true;
        }
    }

    /**
     * The stopwatch is paused before the count is zeroed, so no tick can overwrite the zero.
     */
    public void reset() {
        pause();
        elapsedTime = 0;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setStopwatchListener(StopwatchListener listener) {
        this.listener = listener;
    }

    public void release() {
        pause();
        handler.removeCallbacks(runnable);
        listener = null;

    }

    public long getElapsedTime(){
        return this.elapsedTime;
    }

    public void startUpdating() {
        runnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                elapsedTime = currentTime - startTime;
                if (listener != null) {
                    listener.onTick(elapsedTime);
                }
                // The runnable reposts itself until pause removes it.
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
        start();
    }
}
