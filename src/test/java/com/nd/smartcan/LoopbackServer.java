package com.nd.smartcan;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for tests: it records each request and answers with the next
 * queued reply, or 200 "{}" when none is queued.
 */
public class LoopbackServer {

    /**
     * Plain holder filled by the handler, one per request.
     */
    public static class Got {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    public final List<Got> got = new CopyOnWriteArrayList<Got>();
    /**
     * Each entry is {Integer status, String body}, taken first in, first out, one per request.
     */
    private final Queue<Object[]> replies = new ConcurrentLinkedQueue<Object[]>();
    private final HttpServer server;

    public LoopbackServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Got request = new Got();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            // The body is read whole and decoded as UTF-8 before any answer is sent.
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got.add(request);
            Object[] reply = replies.poll();
            // After reply(404, "{\"e\":1}") the next request gets 404 with that body, and the one
            // after it gets 200 "{}".
            byte[] body = (reply == null ? "{}" : (String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the UTF-8 byte count, which can exceed the character count.
            exchange.sendResponseHeaders(reply == null ? 200 : (Integer) reply[0], body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public LoopbackServer() throws IOException {
        // Port 0 makes the system choose a free port, which port() then reports.
        this(0);
    }

    public LoopbackServer reply(int status, String body) {
        // Returns this, so several replies can be queued in one chain.
        replies.add(new Object[] { status, body });
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for running exchanges.
        server.stop(0);
    }
}
