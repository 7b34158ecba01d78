// Stand-in for AndServer 1.x (not served): the HTTP methods a handler accepts.
package com.yanzhenjie.andserver;

public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS
}
