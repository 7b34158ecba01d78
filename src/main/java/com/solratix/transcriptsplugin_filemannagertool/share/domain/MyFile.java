/*
 * Immutable: four fields set in the constructor and read through getters, with getIsDir telling
 * whether the entry is a directory rather than a file.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.domain;

/**
 * A file of the shared folder as /list reports it.
 */
public class MyFile {
    private final String name;
    private final long size;
    private final boolean isDir;
    private final String path;

    public MyFile(String name, long size, boolean isDir, String path) {
        this.name = name;
        this.size = size;
        this.isDir = isDir;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public String getPath() {
        return path;
    }
}
