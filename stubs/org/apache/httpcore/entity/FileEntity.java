// Stand-in for AndServer 1.x's org.apache.httpcore (not served): a file body.
package org.apache.httpcore.entity;

import org.apache.httpcore.HttpEntity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileEntity implements HttpEntity {
    private final File file;

    public FileEntity(File file) {
        this.file = file;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
    }
}
