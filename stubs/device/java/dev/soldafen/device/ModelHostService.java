/*
 * Stand-in for Hugging Face, Local AI's model host: huggingface.co answers a file's resolve URL
 * with a redirect to its file host cdn-lfs.hf.co, which serves the file, whole or from a Range.
 * Each file is a GGUF file computed from its length: a header, then bytes that depend on their
 * offset, so a download resumed at the wrong place comes out different. Files are sent at about
 * 6 MB/s, so that a download can be watched and cancelled.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModelHostService implements HttpHandler {
    static final String[] HOSTS = {"huggingface.co", "cdn-lfs.hf.co"};
    private static final Pattern RESOLVE = Pattern.compile("^(/[^/]+/[^/]+)/resolve/main(/[^/]+)$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");
    /** The files the host holds, by repository and name, with their lengths. */
    private static final Map<String, Long> FILES = Map.of(
            "/tencent/HY-MT1.5-1.8B-GGUF/HY-MT1.5-1.8B-Q4_K_M.gguf", 1_200_000L,
            "/tencent/HY-MT1.5-1.8B-GGUF/HY-MT1.5-1.8B-Q6_K.gguf", 1_800_000L,
            "/tencent/HY-MT1.5-1.8B-GGUF/HY-MT1.5-1.8B-Q8_0.gguf", 2_600_000L);
    private static final byte[] HEADER = header();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandInWeb.path(exchange);
        if (exchange.getRequestURI().getPath().startsWith("/" + HOSTS[0] + "/")) {
            Matcher resolve = RESOLVE.matcher(path);
            String file = resolve.matches() ? resolve.group(1) + resolve.group(2) : "";
            if (!FILES.containsKey(file)) {
                StandInWeb.send(exchange, 404, "text/plain", "Entry not found");
                return;
            }
            exchange.getResponseHeaders().set("Location", "https://" + HOSTS[1] + file);
            StandInWeb.send(exchange, 302, "text/plain", "");
            return;
        }
        Long size = FILES.get(path);
        if (size == null) {
            StandInWeb.send(exchange, 404, "text/plain", "no such file");
            return;
        }
        long start = 0, end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = range == null ? null : RANGE.matcher(range);
        if (bytes != null && bytes.matches()) {
            start = Long.parseLong(bytes.group(1));
            if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                StandInWeb.send(exchange, 416, "text/plain", "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(bytes != null && bytes.matches() ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[32768];
            for (long offset = start; offset <= end; ) {
                int length = (int) Math.min(chunk.length, end - offset + 1);
                for (int i = 0; i < length; i++) chunk[i] = byteAt(offset + i);
                out.write(chunk, 0, length);
                offset += length;
                pause();
            }
        }
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The byte at offset of every file: the GGUF header, then a pattern of the offset. */
    private static byte byteAt(long offset) {
        return offset < HEADER.length ? HEADER[(int) offset] : (byte) (offset * 131 ^ offset >>> 9);
    }

    // GGUF version 3 with no tensors and one key, general.architecture.
    private static byte[] header() {
        byte[] key = "general.architecture".getBytes(StandardCharsets.UTF_8);
        byte[] value = "hunyuan-dense".getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 8 + 8 + 8 + key.length + 4 + 8 + value.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("GGUF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putLong(0).putLong(1);
        buffer.putLong(key.length).put(key).putInt(8).putLong(value.length).put(value);
        return buffer.array();
    }
}
