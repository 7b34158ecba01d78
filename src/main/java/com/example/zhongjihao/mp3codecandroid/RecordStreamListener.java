/*
 * onFinish carries the outcome, the output path and a message; MP3Encoder.finish calls it on its
 * encoder thread.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * Told when an encoded recording is finished, and of recorded bytes.
 */
public interface RecordStreamListener {
    void onFinish(boolean success, String path, String msg);

    void recordOfByte(byte[] data, int begin, int end, int nReadSize, double db);
}
