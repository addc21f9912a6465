/*
 * Sends GET and POST requests over HttpURLConnection and returns the status with the body decoded
 * as UTF-8, without throwing on HTTP error statuses. http() returns a Transport whose two methods
 * both go through request. request applies fixed timeouts and default headers, writes an optional
 * body, then reads the error stream or the normal stream depending on the status. headers builds
 * request maps from key/value pairs, and stripJsonp unwraps callback-wrapped JSON.
 */
package dev.soldafen.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Plain HTTP transport that returns the raw status and body of each response. */
final class PlatformHttpTransport {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 12_000;
    /**
     * Sent on every request. A caller's header map can replace it, because custom headers are set
     * after it.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/151.0.0.0 Safari/537.36 Edg/152.0.0.0";

    /**
     * Abstracts the two request kinds; http() supplies the only implementation in this file.
     */
    interface Transport {
        Response get(String url, Map<String, String> headers) throws Exception;
        Response post(String url, Map<String, String> headers, String body) throws Exception;
    }

    static final class Response {
        final int status;
        final String body;
        Response(int status, String body) { this.status = status; this.body = body == null ? "" : body; }
        /**
         * Only 2xx counts as ok. Other statuses still arrive as a Response with their body.
         */
        boolean ok() { return status >= 200 && status < 300; }
    }

    private PlatformHttpTransport() {}

    static Transport http() {
        return new Transport() {
            @Override
            public Response get(String url, Map<String, String> headers) throws Exception {
                return request(url, "GET", headers, null);
            }
            @Override
            public Response post(String url, Map<String, String> headers, String jsonBody) throws Exception {
                return request(url, "POST", headers, jsonBody);
            }
        };
    }

    /**
     * Pairs arguments as key then value. A trailing unpaired key is ignored, a repeated key keeps
     * its last value, and insertion order is kept. Example: ("A", "1", "B") gives {A=1}.
     */
    static Map<String, String> headers(String... keysAndValues) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
            headers.put(keysAndValues[index], keysAndValues[index + 1]);
        }
        return headers;
    }

    private static Response request(String url, String method,
                                    Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/json, text/plain, */*");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // A null body sends no payload. A non-null body, even an empty one, is sent with a fixed
        // length equal to its UTF-8 byte count; "é" counts as 2 bytes.
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int status = connection.getResponseCode();
        // A status of 400 or above reads the error stream, which can be null and then gives an
        // empty body. Below 400 the normal stream is read. IOExceptions from connecting or reading
        // reach the caller.
        String responseBody = read(status >= 400 ? connection.getErrorStream()
                : connection.getInputStream());
        connection.disconnect();
        return new Response(status, responseBody);
    }

    /**
     * Reads to the end of the stream, closes it, and decodes all bytes at once as UTF-8, so a
     * multi-byte character split across 8192-byte chunks stays intact.
     */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) >= 0; ) buffer.write(chunk, 0, read);
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Extracts the JSON payload from a JSONP wrapper. */
    static String stripJsonp(String body) {
        // Unwraps only when the text does not already start with { or [ and a '(' after position 0
        // comes before the last ')'. Example: "cb({"a":1});" gives {"a":1}.
        String trimmed = body == null ? "" : body.trim();
        int open = trimmed.indexOf('('), close = trimmed.lastIndexOf(')');
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[") && open > 0 && close > open) {
            return trimmed.substring(open + 1, close).trim();
        }
        return trimmed;
    }
}
