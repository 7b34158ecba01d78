/*
 * run executes the code directly when the caller is already on the main looper, so it has finished
 * before run returns; from any other thread it is queued to the main looper and runs later.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread: at once when called there, else posted to it.
 */
public class MainThread {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
