/*
 * Two callbacks, one for each outcome of a copy.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * Receives the path of a copy, or the reason it failed.
 */
public interface CopyListener {
    void onSuccess(String path);

    void onError(String msg);
}
