/*
 * Stand-in for the web services the app calls: lrc.red, LRCLIB, NetEase, QQ Music, Kugou, Genius,
 * the model host and the hosts the network check probes. One HTTP server on 127.0.0.1 answers
 * them all from the song catalogue (standin/catalogue.json), computing each answer; the stand-in
 * device routes those hosts' https URLs to it, so main code keeps its own URLs. The device has no
 * other network: any other host is unknown, and a host the catalogue marks as down refuses.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInWeb {
    private static final String PORT_PROPERTY = "standin.web.port";
    private static Catalogue catalogue;

    private StandInWeb() {}

    /** The services by the host they stand in for. */
    private static Map<String, HttpHandler> services(Catalogue songs) {
        Map<String, HttpHandler> services = new HashMap<>();
        services.put("lrc.red", new LrcRedService(songs));
        services.put("lrclib.net", new LrclibService(songs));
        // The network check's hosts; a host's own service, put before or after, wins.
        for (String host : ProbeService.HOSTS) services.putIfAbsent(host, new ProbeService());
        return services;
    }

    /**
     * Starts the server and the routing once per process and returns the server's base URL
     * (http://127.0.0.1:port), which a setting such as LRCLIB's custom endpoint can point at.
     */
    public static synchronized String start() throws IOException {
        String port = System.getProperty(PORT_PROPERTY);
        if (port != null) return "http://127.0.0.1:" + port;
        Catalogue songs = catalogue();
        Map<String, HttpHandler> services = services(songs);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The first path segment is the host the request was sent to.
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            HttpHandler service = services.get(host);
            try {
                if (service == null) send(exchange, 404, "text/plain", "no such host");
                else service.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-web");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        int bound = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String host = url.getHost();
                if (songs.down.contains(host)) throw new ConnectException("Connection refused: " + host);
                if (!services.containsKey(host)) throw new UnknownHostException(host);
                return new URL("http://127.0.0.1:" + bound + "/" + host + url.getFile()).openConnection();
            }
        } : null);
        System.setProperty(PORT_PROPERTY, String.valueOf(bound));
        return "http://127.0.0.1:" + bound;
    }

    /** The song catalogue, read once. */
    public static synchronized Catalogue catalogue() throws IOException {
        if (catalogue == null) {
            try (InputStream in = StandInWeb.class.getResourceAsStream("/standin/catalogue.json")) {
                catalogue = new Catalogue(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return catalogue;
    }

    /** The request's path below the host segment, e.g. "/s/ISRC.json". */
    static String path(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        return slash < 0 ? "/" : path.substring(slash);
    }

    /** The request's query parameters, decoded. */
    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes an application/x-www-form-urlencoded text. */
    static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The request body as UTF-8 text. */
    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Sends a whole text answer; a HEAD request gets the headers alone. */
    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
