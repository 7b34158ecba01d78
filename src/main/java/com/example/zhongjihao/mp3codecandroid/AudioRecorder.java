/*
 * Holds one eagerly created instance that getInstance returns; it has no state or behaviour of its
 * own.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * The recorder RecordModule keeps a reference to; the recording itself runs through AudioGather.
 */
public class AudioRecorder {
    private static final AudioRecorder INSTANCE = new AudioRecorder();

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }
}
