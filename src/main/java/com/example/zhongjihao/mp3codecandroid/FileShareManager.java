/*
 * Hooks the Application's activity lifecycle once and checks the intent of each newly created
 * activity for a "data" extra. listener is a static field replaced on every setSharedFileCallBack
 * call, so the registered callbacks always report to the latest listener. registeredOn keeps a
 * second call on the same Application from registering another set of callbacks, which would
 * report each file twice.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;

/**
 * Tells the callback of each file shared into the app: the host's activity that is opened with
 * the extra "data" = "file://path" (IntentActivity hands the copied file on that way).
 */
public class FileShareManager {
    private static FileOpenListener listener;
    private static Application registeredOn;

    public static void setSharedFileCallBack(FileOpenListener cb, Context ctx) {
        listener = cb;
        Application app = (Application) ctx.getApplicationContext();
        if (app == registeredOn) {
            return;
        }
        registeredOn = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only a fresh creation counts: an activity recreated with saved state, as after a
                // rotation, does not report the same file again.
                String data = savedInstanceState == null && activity.getIntent() != null
                        ? activity.getIntent().getStringExtra("data") : null;
                if (data != null && data.startsWith("file://") && listener != null) {
                    listener.onfileOpen(Collections.singletonList(data.substring("file://".length())));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
