/*
 * A single static path shared by every caller, null until assigned.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * Where downloaded audio is kept; RecordModule.play sets it before playing.
 */
public class FileUtils {
    public static String rootPath;
}
