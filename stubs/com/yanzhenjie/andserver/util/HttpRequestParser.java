// Stand-in for AndServer 1.x (not served): reads a request's body as text.
package com.yanzhenjie.andserver.util;

import org.apache.httpcore.HttpRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HttpRequestParser {
    public static String getContentFromBody(HttpRequest request) throws IOException {
        return new String(request.getContent().readAllBytes(), StandardCharsets.UTF_8);
    }
}
