/*
 * The JSONObject overload casts its argument to a raw Map and calls the Map method, so an
 * implementer writes only that one.
 */
package com.example.zhongjihao.mp3codecandroid;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Receives the converted text {text}.
 * The Map form is the one to implement; JSONObject events are handed on to it.
 */
public interface ConverListener {
    void onconverCallBack(Map<Object, Object> data);

    default void onconverCallBack(JSONObject data) {
        onconverCallBack((Map) data);
    }
}
