/*
 * Runs a loopback HTTP server on a port the system picks and answers each request with the status,
 * body and header pairs registered for its method and path, or an empty 404. Each request is also
 * appended to a thread-safe list as text the tests can check. Tests may call answer() after the
 * server has started to change later replies, because the handler reads the concurrent map on the
 * server's own thread.
 */
package com.obmeren.qr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests: answers "METHOD /path" with the status, body and
 * headers set for it (404 otherwise) and records each request as "METHOD /path?query body".
 */
class TestServer implements AutoCloseable {

    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 binds a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    TestServer answer(String request, int status, String body, String... headers) {
        // Headers come as alternating name and value. The key holds only method and path, so the
        // query never affects matching. A second call for the same key replaces the first.
        answers.put(request, new Object[]{status, body.getBytes(StandardCharsets.UTF_8), headers});
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(key + (query == null ? "" : "?" + query) + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object[] answer = answers.getOrDefault(key, new Object[]{404, new byte[0], new String[0]});
        String[] headers = (String[]) answer[2];
        // The condition i + 1 < length skips a trailing name that has no value.
        for (int i = 0; i + 1 < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        byte[] body = (byte[]) answer[1];
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // A length of -1 tells HttpServer that no body follows, which HEAD needs; for example,
        // answer("HEAD /x", 200, "") sends headers only.
        exchange.sendResponseHeaders((int) answer[0], head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
