// Stand-in for the outside HTTP servers: the ESNI server, the ECMS notification endpoint and the workflow engine's
// REST API. PUT keeps a body under its path, GET returns it (or 404), DELETE removes it (or 404), POST to /o/token
// issues a token, any other POST is kept and answered 201, and GET / answers 200 for heartbeats. Each request is
// printed: method, path, headers and body.
package com.mirovio.cms.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInHttpServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, String> kept = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free one. */
    public StandInHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StandInHttpServer server = new StandInHttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("Stand-in HTTP server on http://localhost:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.printf("%s %s%n  headers: %s%n  body: %s%n", method, path,
                new TreeMap<>(exchange.getRequestHeaders()), body);
        switch (method) {
        case "PUT":
            kept.put(path, body);
            reply(exchange, 200, "");
            break;
        case "GET":
            if (kept.containsKey(path) || "/".equals(path)) {
                reply(exchange, 200, kept.getOrDefault(path, ""));
            } else {
                notFound(exchange, path);
            }
            break;
        case "DELETE":
            if (kept.remove(path) != null) {
                reply(exchange, 200, "");
            } else {
                notFound(exchange, path);
            }
            break;
        case "POST":
            if ("/o/token".equals(path)) {
                reply(exchange, 200, MAPPER.writeValueAsString(Map.of("access_token", UUID.randomUUID().toString())));
            } else {
                kept.put(path, body);
                reply(exchange, 201, "");
            }
            break;
        default:
            reply(exchange, 405, "");
        }
    }

    private static void notFound(HttpExchange exchange, String path) throws IOException {
        reply(exchange, 404, MAPPER.writeValueAsString(Map.of("message", "Nothing is kept at " + path)));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
