// Stand-in for AndServer 1.x's org.apache.httpcore (not served): an HTTP protocol error.
package org.apache.httpcore;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
