/*
 * Two callbacks, one for the stream's state and one for each event, each paired with a JSONObject
 * overload that casts its argument to a raw Map and calls the Map method, so an implementer writes
 * only the two Map forms.
 */
package com.example.zhongjihao.mp3codecandroid;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Receives the state {state, msg} of a server-sent event stream and each of its events {data}.
 * The Map form is the one to implement; JSONObject events are handed on to it.
 */
public interface SSEListener {
    void onstatuCallBack(Map<Object, Object> data);

    default void onstatuCallBack(JSONObject data) {
        onstatuCallBack((Map) data);
    }

    void onmsgCallBack(Map<Object, Object> data);

    default void onmsgCallBack(JSONObject data) {
        onmsgCallBack((Map) data);
    }
}
