// Stand-in for the uni-app runtime's JavaScript callback handed to module methods.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
