// Stand-in for ByteDance's BDConvert (attribution, not served): keeps the instance it is given.
package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.applog.IAppLogInstance;

public class BDConvert {
    private static final BDConvert INSTANCE = new BDConvert();
    public IAppLogInstance appLogInstance;

    public static BDConvert getInstance() {
        return INSTANCE;
    }

    public void init(Context context, IAppLogInstance instance) {
        appLogInstance = instance;
    }
}
