// Stand-in for the weex runtime's environment: the running Application.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
