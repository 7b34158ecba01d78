/*
 * FileShareManager calls it with a one-element list for each shared file.
 */
package com.example.zhongjihao.mp3codecandroid;

import java.util.List;

/**
 * Receives the paths of the files shared into the app.
 */
public interface FileOpenListener {
    void onfileOpen(List<String> path);
}
