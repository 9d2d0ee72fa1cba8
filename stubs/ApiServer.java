/*
 * Stand-in for the CymeDex API server, which can't be had here: only the endpoints the native
 * layer calls (POST /api/calls/ringing and /api/calls/decline {"callerId"},
 * /api/rooms/{room}/messages {"body"}, /api/conversations/{id}/read), on this machine's loopback
 * address only. Each request must carry "Authorization: Bearer <token>" with the token the server
 * was started with (401 otherwise); accepted requests are kept and every request is printed.
 *
 * Start by hand: java stubs/ApiServer.java [port, default 8787] [token, default dev-token]
 * Tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final Pattern ENDPOINTS = Pattern.compile(
        "/api/(calls/(ringing|decline)|rooms/[^/]+/messages|conversations/[^/]+/read)");

    private final HttpServer server;
    private final String token;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public ApiServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The next accepted request as "POST /path body", or null when none comes within the wait. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (!"POST".equals(exchange.getRequestMethod())
            || !ENDPOINTS.matcher(exchange.getRequestURI().getPath()).matches()) {
            status = 404;
        } else {
            received.add(request);
        }
        System.out.println(status + " " + request);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(
            args.length > 0 ? Integer.parseInt(args[0]) : 8787,
            args.length > 1 ? args[1] : "dev-token");
        System.out.println("CymeDex API stand-in listening at " + server.baseUrl());
    }
}
