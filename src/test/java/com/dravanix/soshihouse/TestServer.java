/*
 * The HttpServer starts during class initialization, so the first use of BODIES or ROOT starts it.
 * Port 0 picks a free loopback port. BODIES is a concurrent map because the server's own thread
 * reads it while tests write it. Every request looks up its path in BODIES.
 */
package com.dravanix.soshihouse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' feed and picture server on a loopback port: it answers each path with the body a
 * test put in BODIES, any other path with 503. The app is pointed at it through soshihouse.root.
 */
final class TestServer {

    static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    static final String ROOT = start();

    private static String start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // substring(1) drops the leading slash, so a request for /shfeeds.json looks up
                // "shfeeds.json"; a query string is not part of getPath.
                byte[] body = BODIES.get(exchange.getRequestURI().getPath().substring(1));
                // A length of -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(body == null ? 503 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            String root = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/";
            // The property exists only after this class has been loaded; code that reads
            // soshihouse.root earlier finds nothing.
            System.setProperty("soshihouse.root", root);
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
