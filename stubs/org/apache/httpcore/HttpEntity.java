// Stand-in for AndServer 1.x's org.apache.httpcore (not served): a response body.
package org.apache.httpcore;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpEntity {
    long getContentLength();

    String getContentType();

    void writeTo(OutputStream out) throws IOException;
}
