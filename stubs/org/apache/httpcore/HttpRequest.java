// Stand-in for AndServer 1.x's org.apache.httpcore (not served): a received request, its line, headers and body.
package org.apache.httpcore;

import java.io.InputStream;
import java.util.Map;

public class HttpRequest {
    private final RequestLine requestLine;
    private final Map<String, String> headers;
    private final InputStream body;

    public HttpRequest(RequestLine requestLine, Map<String, String> headers, InputStream body) {
        this.requestLine = requestLine;
        this.headers = headers;
        this.body = body;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    /** The header's value, its name in any case, or null. */
    public String getHeader(String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    public InputStream getContent() {
        return body;
    }
}
