/*
 * A value holder whose path, name, type, size and date are fixed at construction. Only duration
 * can change: it stays 0 unless setDuration is called, and needDuration says whether the file's
 * size is above zero, the only case in which reading a duration makes sense.
 */
package com.solratix.transcriptsplugin_filemannagertool.utils;

/**
 * An audio file found by FileManagerTool.getListFilesInfo: path, name without extension, type
 * (the extension), size in KB, last modified time and duration in ms.
 */
public class MyMediaFile {
    private final String path;
    private final String name;
    private final String type;
    private final long size;
    private final long date;
    /**
     * Not final, since the duration is filled in after construction.
     */
    private long duration;

    public MyMediaFile(String path, String name, String type, long size, long date) {
        this.path = path;
        this.name = name;
        this.type = type;
        this.size = size;
        this.date = date;
    }

    /**
     * Only a file with content has a duration to read.
     */
    public boolean needDuration() {
        return size > 0;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }
}
