// Stand-in for ByteDance AppLog: one analytics instance.
package com.bytedance.applog;

public interface IAppLogInstance {
}
