// Stand-in for the UTS runtime's Android helper: the application context.
package io.dcloud.uts;

import android.content.Context;

import com.taobao.weex.WXEnvironment;

public class UTSAndroid {
    public static Context getAppContext() {
        return WXEnvironment.getApplication();
    }
}
