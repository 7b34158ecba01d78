/*
 * Callback that receives each identifier lookup result as a single map.
 */
package com.draletec.tool;

import java.util.Map;

public interface OAIDInterface {
    public void onOaidCallBack(Map <String, Object> res);
}
