// Stand-in for ByteDance AppLog (the attribution SDK, not served): keeps what it is given.
package com.bytedance.applog;

import android.content.Context;

public class AppLog {
    public static boolean encryptAndCompress;
    public static InitConfig config;

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static IAppLogInstance newInstance() {
        return new IAppLogInstance() {
        };
    }

    public static void init(Context context, InitConfig initConfig) {
        // Only stores the config, where the real AppLog starts its event reporting.
        config = initConfig;
    }
}
