/*
 * Three callbacks, each paired with a JSONObject overload that casts its argument to a raw Map and
 * calls the Map method of the same name. An implementer writes the three Map methods, and callers
 * may pass either type.
 */
package com.example.zhongjihao.mp3codecandroid;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Events of a recording or a playback: the first event, the periodic tiles and the completion.
 * The Map form is the one to implement; JSONObject events are handed on to it.
 */
public interface TeleprompterInterface {
    void onCallBack(Map<Object, Object> data);

    default void onCallBack(JSONObject data) {
        onCallBack((Map) data);
    }

    void onTileCallBack(Map<Object, Object> data);

    default void onTileCallBack(JSONObject data) {
        onTileCallBack((Map) data);
    }

    void onCompletCallBack(Map<Object, Object> data);

    default void onCompletCallBack(JSONObject data) {
        onCompletCallBack((Map) data);
    }
}
