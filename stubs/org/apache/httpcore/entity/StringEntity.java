// Stand-in for AndServer 1.x's org.apache.httpcore (not served): a text body.
package org.apache.httpcore.entity;

import org.apache.httpcore.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringEntity implements HttpEntity {
    private final byte[] content;
    private final String charset;

    public StringEntity(String text, String charset) throws UnsupportedEncodingException {
        this.content = text.getBytes(charset);
        this.charset = charset;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public String getContentType() {
        return "text/plain; charset=" + charset;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
}
