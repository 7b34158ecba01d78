/*
 * A single method, in which an implementer ends its MP3 playback.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * An MP3 player that RecordModule stops before a new playback.
 */
public interface Mp3Play {
    void stopPlayMP3();
}
