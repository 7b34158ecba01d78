/*
 * The JSONObject overload casts the event to a raw Map and forwards it, so an implementer writes
 * only the Map method.
 */
package com.example.zhongjihao.mp3codecandroid;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Receives the status {status, msg} of a text-to-speech utterance.
 * The Map form is the one to implement; JSONObject events are handed on to it.
 */
public interface SpeechListener {
    void onSpeechCallBack(Map<Object, Object> data);

    default void onSpeechCallBack(JSONObject data) {
        onSpeechCallBack((Map) data);
    }
}
