// Stand-in for AndServer 1.x (not served): where a server is built.
package com.yanzhenjie.andserver;

public class AndServer {
    public static Server.Builder serverBuilder() {
        return new Server.Builder();
    }
}
