package com.example.zhongjihao.mp3codecandroid;

/**
 * Watches a recording for interruptions (RecordModule keeps a field of this type).
 */
public interface RecordInterruptionMonitor {
}
