/*
 * Small working replacement for the maker's subscribe server, which can't be had here. It listens
 * on this machine at the port that Vendors.main_url names and answers
 * GET /subscribes/add/<email>/source:<source> by recording that email and source, replying with
 * what it recorded for that email. JDK classes only; start it with
 *   java stubs/subscribe/SubscribeServer.java
 */
package subscribe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubscribeServer {
    public static final int PORT = 8765;
    private static final Pattern ADD = Pattern.compile("^/subscribes/add/([^/]*)/source:([^/]+)$");

    /** Each subscribed email with the sources it came from, in arrival order. */
    public final Map<String, List<String>> subscribes = new LinkedHashMap<>();
    private final HttpServer server;

    public SubscribeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = ADD.matcher(exchange.getRequestURI().getPath());
        int status;
        String body;
        if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            status = 404;
            body = "not found";
        } else {
            List<String> sources;
            synchronized (subscribes) {
                sources = subscribes.computeIfAbsent(m.group(1), k -> new ArrayList<>());
                sources.add(m.group(2));
                body = "subscribed " + m.group(1) + " from " + String.join(",", sources);
            }
            status = 200;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new SubscribeServer(PORT).start();
        System.out.println("subscribe server listening on http://localhost:" + PORT + "/");
    }
}
