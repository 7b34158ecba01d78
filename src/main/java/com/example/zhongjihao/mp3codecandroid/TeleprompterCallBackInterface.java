/*
 * The JSONObject overload casts its argument to a raw Map and calls the Map method, so an
 * implementer writes only that one.
 */
package com.example.zhongjihao.mp3codecandroid;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Receives the size {w, h} of the teleprompter window.
 * The Map form is the one to implement; JSONObject events are handed on to it.
 */
public interface TeleprompterCallBackInterface {
    void onCallBack(Map<Object, Object> data);

    default void onCallBack(JSONObject data) {
        onCallBack((Map) data);
    }
}
