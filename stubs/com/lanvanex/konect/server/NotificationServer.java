/*
 * Stand-in for the vendor's notification server, a server that commands other machines and can't be
 * had here. It answers the requests NotificationsAPIClientBase makes, keeps what it is sent, serves
 * the messages of the JSON file it is given (messages.json beside this file is a sample) and prints
 * each request it gets. JDK classes only:
 *   java stubs/com/lanvanex/konect/server/NotificationServer.java PORT MESSAGES_JSON
 */
package com.lanvanex.konect.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationServer {
    private final HttpServer server;
    private final byte[] messages;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public NotificationServer(int port, String messagesFile) throws IOException {
        messages = Files.readAllBytes(Paths.get(messagesFile));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Each request received so far: method, path and query, and the form it was sent. */
    public List<String> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String request = method + " " + path + (query == null ? "" : "?" + query) + (form.isEmpty() ? "" : " " + form);
        received.add(request);
        System.out.println("[notification server] " + request);

        // "", "users", id[, "tags" | "messages" | "message_logs"]  or  "", "logs", event
        String[] segments = path.split("/");
        String route = method + " " + segments[1] + (segments.length > 3 ? "/" + segments[3] : "") + " " + segments.length;
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        switch (route) {
            case "GET users/messages 4":
                body = messages;
                break;
            case "PUT users 3":
            case "PUT users/tags 4":
            case "POST users/message_logs 4":
            case "POST logs 3":
                break;
            default:
                status = 404;
        }

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        NotificationServer server = new NotificationServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("[notification server] listening on 127.0.0.1:" + server.getPort());
    }
}
