// Stand-in for AndServer 1.x's org.apache.httpcore (not served): the request line, method and URI (path and query).
package org.apache.httpcore;

public class RequestLine {
    private final String method;
    private final String uri;

    public RequestLine(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }
}
