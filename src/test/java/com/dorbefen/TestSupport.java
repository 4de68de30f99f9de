package com.dorbefen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /** Waits up to five seconds for condition, which the library's worker threads make true. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 polls 20 ms apart give the five-second limit. The condition is read once more after
        // the last sleep.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** A server on 127.0.0.1 that keeps each body POSTed to it and answers status. */
    public static HttpServer startServer(int status, List<String> bodies) throws IOException {
        // Port 0 lets the system pick a free port. url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
