// Stand-in for AndServer 1.x (not served): a small real HTTP server on the JDK's HttpServer.
// Requests go to the handler registered for their path (405 where its RequestMapping refuses the
// method), else to the website's assets, else 404.
package com.yanzhenjie.andserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.website.AssetsWebsite;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.RequestLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {
    public interface ServerListener {
        void onStarted();

        void onStopped();

        void onError(Exception e);
    }

    public static class Builder {
        private InetAddress inetAddress;
        private int port;
        private AssetsWebsite website;
        private ServerListener listener;
        private final Map<String, RequestHandler> handlers = new LinkedHashMap<>();

        public Builder inetAddress(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder website(AssetsWebsite website) {
            this.website = website;
            return this;
        }

        public Builder registerHandler(String path, RequestHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public Builder listener(ServerListener listener) {
            this.listener = listener;
            return this;
        }

        public Server build() {
            return new Server(this);
        }
    }

    private final Builder config;
    private HttpServer httpServer;

    private Server(Builder config) {
        this.config = config;
    }

    public InetAddress getInetAddress() {
        return config.inetAddress;
    }

    public boolean isRunning() {
        return httpServer != null;
    }

    /** Starts listening on another thread, then tells the listener. */
    public void startup() {
        new Thread(() -> {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(config.inetAddress, config.port), 0);
                server.createContext("/", this::serve);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                httpServer = server;
                if (config.listener != null) config.listener.onStarted();
            } catch (IOException e) {
                if (config.listener != null) config.listener.onError(e);
            }
        }, "andserver").start();
    }

    public void shutdown() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
            if (config.listener != null) config.listener.onStopped();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String method = exchange.getRequestMethod();
            RequestHandler handler = config.handlers.get(uri);
            if (handler != null) {
                Map<String, String> headers = new LinkedHashMap<>();
                // Keeps only the first value of a repeated header, where an httpcore request keeps
                // every one.
                exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
                HttpRequest request = new HttpRequest(new RequestLine(method, query == null ? uri : uri + "?" + query),
                        headers, exchange.getRequestBody());
                if (!accepts(handler, method)) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                HttpResponse response = new HttpResponse();
                // The context given answers null for every attribute, where httpcore's HttpContext
                // carries the connection's attributes.
                handler.handle(request, response, id -> null);
                send(exchange, response);
                return;
            }
            InputStream asset = config.website == null || !"GET".equals(method) ? null : config.website.open(uri);
            if (asset == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            try (InputStream in = asset) {
                byte[] body = in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", uri.endsWith(".js") ? "application/javascript"
                        : uri.endsWith(".css") ? "text/css" : "text/html;charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static boolean accepts(RequestHandler handler, String method) throws NoSuchMethodException {
        Method handle = handler.getClass().getMethod("handle", HttpRequest.class, HttpResponse.class,
                org.apache.httpcore.protocol.HttpContext.class);
        RequestMapping mapping = handle.getAnnotation(RequestMapping.class);
        if (mapping == null || mapping.method().length == 0) {
            return true;
        }
        List<RequestMethod> methods = Arrays.asList(mapping.method());
        return methods.contains(RequestMethod.valueOf(method));
    }

    private static void send(HttpExchange exchange, HttpResponse response) throws IOException {
        response.getHeaders().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            exchange.sendResponseHeaders(response.getStatusCode(), -1);
            return;
        }
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", entity.getContentType());
        }
        long length = entity.getContentLength();
        exchange.sendResponseHeaders(response.getStatusCode(), length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            entity.writeTo(out);
        }
    }
}
