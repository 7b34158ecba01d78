/*
 * Declares callbacks for a finish flag and for slices of byte or short buffers, the latter with a
 * float factor.
 */
package com.example.zhongjihao.mp3codecandroid;

public interface PlayStreamListener {

    void onFinish(boolean isFinish);
    void playOfByte(byte[] bytes, int offset, int len);
    void playOfByteShort(short[] buffer, int offset, int numReadSize, float volumeFactor);

}
