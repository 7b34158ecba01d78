// Stand-in for AndServer 1.x's org.apache.httpcore (not served): the context of one exchange.
package org.apache.httpcore.protocol;

public interface HttpContext {
    Object getAttribute(String id);
}
