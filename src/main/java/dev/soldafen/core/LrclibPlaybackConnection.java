/*
 * Implements a minimal HttpURLConnection for LRCLIB GET requests over its own socket. connect
 * resolves the host on a small shared DNS pool, tries up to eight addresses, adds TLS with
 * hostname verification for https, and writes one Connection: close request. getResponseCode
 * parses the status line and headers, and getInputStream returns a FramedBody that enforces
 * Content-Length, chunked or read-to-EOF framing. Each step calls the one before it, so callers
 * may start with any of them. Every blocking step takes its timeout from the time left before one
 * shared deadline. disconnect may be called from another thread; it cancels the DNS lookup and
 * closes the sockets.
 */
package dev.soldafen.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** HTTP/1.1 GET connection with deadline-bounded DNS, verified TLS, and hard framing limits. */
final class LrclibPlaybackConnection extends HttpURLConnection {
    /**
     * Limits the status line, all header lines, and chunk-size and trailer lines together, because
     * all of them are read through line().
     */
    private static final int MAX_HEADER_BYTES = 32 * 1024;
    private static final int MAX_BODY_BYTES = 2 * 1024 * 1024;
    /**
     * Two threads plus a queue of two, so a fifth lookup running at the same time is rejected at
     * submit and is reported as a lookup failure.
     */
    private static final ThreadPoolExecutor DNS = new ThreadPoolExecutor(2, 2, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), task -> {
                Thread thread = new Thread(task, "ivLyrics-LRCLIB-DNS");
                thread.setDaemon(true);
                return thread;
            });

    private final URI target;
    private final long deadlineNanos;
    private final SSLSocketFactory tlsFactory;
    /**
     * Case-insensitive, so lookups such as content-length match any casing; a repeated header
     * overwrites the earlier one unless it is a framing header.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * The socket, resolving and closed fields are volatile because disconnect reads them from
     * another thread.
     */
    private volatile Socket plainSocket;
    private volatile Socket activeSocket;
    private volatile Future<InetAddress[]> resolving;
    private volatile boolean closed;
    private BufferedInputStream input;
    private int headerBytes;
    private InputStream body;

    LrclibPlaybackConnection(URI target, long deadlineNanos) throws IOException {
        this(target, deadlineNanos, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    LrclibPlaybackConnection(URI target, long deadlineNanos, SSLSocketFactory tlsFactory)
            throws IOException {
        super(target.toURL());
        // Unlike LrclibEndpoint, this check allows a query string, which connect adds to the
        // request target.
        if ((!"http".equals(target.getScheme()) && !"https".equals(target.getScheme()))
                || target.getHost() == null || target.getRawUserInfo() != null
                || target.getRawFragment() != null) {
            throw new IOException("Invalid LRCLIB request URL");
        }
        this.target = target;
        this.deadlineNanos = deadlineNanos;
        this.tlsFactory = tlsFactory;
    }

    /**
     * Also serves as the cancellation and close gate for every blocking step. The result is at
     * least 1 ms because a timeout of 0 means wait forever; with 0.4 ms left, toMillis gives 0,
     * which is raised to 1.
     */
    private int remainingMs() throws IOException {
        RequestCancellation.check();
        if (closed) throw new IOException("LRCLIB connection closed");
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0L) throw new SocketTimeoutException("LRCLIB playback deadline reached");
        return (int) Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    @Override
    public void connect() throws IOException {
        if (connected) return;
        // method is the inherited field, which defaults to GET, and any request with output
        // enabled is refused.
        if (!"GET".equals(method) || getDoOutput()) throw new IOException("LRCLIB playback is GET only");
        String host = target.getHost();
        int port = target.getPort() >= 0 ? target.getPort()
                : ("https".equals(target.getScheme()) ? 443 : 80);
        InetAddress[] addresses;
        try {
            resolving = DNS.submit(() -> InetAddress.getAllByName(host));
            // The lookup waits at most the remaining time; a timeout, a pool rejection or a
            // resolver error all become one IOException, unless the cancellation check throws
            // first.
            addresses = resolving.get(remainingMs(), TimeUnit.MILLISECONDS);
        } catch (Exception failure) {
            RequestCancellation.check();
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IOException("LRCLIB hostname lookup failed", failure);
        } finally {
            // Cancelling in finally interrupts a lookup that is still running, and purge removes
            // cancelled tasks from the queue so they stop holding its two slots.
            if (resolving != null) resolving.cancel(true);
            DNS.purge();
        }
        if (addresses.length == 0) throw new IOException("LRCLIB hostname has no address");
        IOException lastFailure = null;
        // Each failed address closes its socket and checks the deadline again, so an expired
        // deadline throws SocketTimeoutException instead of trying the next address.
        for (int index = 0; index < Math.min(addresses.length, 8); index++) {
            plainSocket = new Socket();
            activeSocket = plainSocket;
            try {
                plainSocket.connect(new InetSocketAddress(addresses[index], port), remainingMs());
                lastFailure = null;
                break;
            } catch (IOException failed) {
                lastFailure = failed;
                try { plainSocket.close(); } catch (IOException ignored) {}
                remainingMs();
            }
        }
        if (lastFailure != null) throw lastFailure;

        plainSocket.setSoTimeout(remainingMs());
        if ("https".equals(target.getScheme())) {
            // autoClose is true, so closing the TLS socket also closes the plain socket under it.
            SSLSocket tls = (SSLSocket) tlsFactory.createSocket(plainSocket, host, port, true);
            activeSocket = tls;
            SSLParameters parameters = tls.getSSLParameters();
            // With the HTTPS identification algorithm set, the handshake also checks that the
            // certificate matches the host name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.setSoTimeout(remainingMs());
            tls.startHandshake();
        }

        String path = target.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        if (target.getRawQuery() != null) path += "?" + target.getRawQuery();
        if (path.length() > 16 * 1024) throw new IOException("LRCLIB request target too long");
        // Asking for identity encoding and Connection: close means a response without
        // Content-Length or chunking ends at EOF.
        String request = "GET " + path + " HTTP/1.1\r\n"
                + "Host: " + target.getRawAuthority() + "\r\n"
                + "Accept: application/json\r\n"
                + "User-Agent: ivLyrics-Android/0.1\r\n"
                + "Accept-Encoding: identity\r\n"
                + "Connection: close\r\n\r\n";
        remainingMs();
        activeSocket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        activeSocket.getOutputStream().flush();
        input = new BufferedInputStream(activeSocket.getInputStream());
        connected = true;
    }

    /**
     * Reads one CRLF-terminated line of printable ASCII or tab; a bare LF fails the character
     * check, and a CR must be followed by LF. Each line is capped at 8192 bytes.
     */
    private String line() throws IOException {
        activeSocket.setSoTimeout(remainingMs());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (;;) {
            remainingMs();
            int next = input.read();
            if (next < 0) throw new EOFException("Truncated LRCLIB headers");
            if (++headerBytes > MAX_HEADER_BYTES || bytes.size() >= 8192) {
                throw new IOException("LRCLIB headers too large");
            }
            if (next == '\r') {
                if (input.read() != '\n') throw new IOException("Malformed LRCLIB header line");
                headerBytes++;
                return new String(bytes.toByteArray(), StandardCharsets.US_ASCII);
            }
            if ((next < 0x20 && next != '\t') || next > 0x7e) {
                throw new IOException("Malformed LRCLIB header character");
            }
            bytes.write(next);
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        // responseCode starts at -1 in HttpURLConnection, so the status line and headers are
        // parsed only once.
        if (responseCode >= 0) return responseCode;
        connect();
        String status = line();
        if (!status.matches("HTTP/1\\.[01] [1-5][0-9]{2}(?: .*)?")) {
            throw new IOException("Malformed LRCLIB status line");
        }
        // Given the regex above, the characters at positions 9 to 11 are the three status digits;
        // HTTP/1.1 404 Not Found yields 404.
        responseCode = Integer.parseInt(status.substring(9, 12));
        for (;;) {
            String header = line();
            if (header.isEmpty()) break;
            int colon = header.indexOf(':');
            // The name must be a non-empty run of HTTP token characters directly before the colon,
            // so a line such as  X: y with leading space is rejected.
            if (colon <= 0 || !header.substring(0, colon).matches(
                    "[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IOException("Malformed LRCLIB header");
            }
            String name = header.substring(0, colon);
            String value = header.substring(colon + 1).trim();
            // A second Content-Length or Transfer-Encoding header would otherwise overwrite the
            // first, so it is refused.
            if (headers.containsKey(name) && (name.equalsIgnoreCase("Content-Length")
                    || name.equalsIgnoreCase("Transfer-Encoding"))) {
                throw new IOException("Ambiguous LRCLIB response framing");
            }
            headers.put(name, value);
        }
        return responseCode;
    }

    @Override public InputStream getInputStream() throws IOException {
        getResponseCode();
        if (body != null) return body;
        String encoding = headers.get("Content-Encoding");
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
            throw new IOException("Unsupported LRCLIB content encoding");
        }
        String transfer = headers.get("Transfer-Encoding");
        // Only a single chunked value is accepted, and never together with Content-Length.
        if (transfer != null && (!transfer.equalsIgnoreCase("chunked")
                || headers.containsKey("Content-Length"))) {
            throw new IOException("Unsupported LRCLIB response framing");
        }
        long declared = -1L;
        if (headers.containsKey("Content-Length")) {
            try {
                String value = headers.get("Content-Length");
                // Only digits are accepted, so signs and spaces are refused; a number too large
                // for a long also throws NumberFormatException and is reported as an invalid
                // length.
                if (!value.matches("[0-9]+")) throw new NumberFormatException();
                declared = Long.parseLong(value);
                if (declared > MAX_BODY_BYTES) throw new IOException("LRCLIB response too large");
            } catch (NumberFormatException invalid) {
                throw new IOException("Invalid LRCLIB content length", invalid);
            }
        }
        // declared stays -1 without Content-Length, which tells the body to read until EOF within
        // the size cap.
        body = new FramedBody(transfer != null, declared);
        return body;
    }

    /**
     * Returns null until getResponseCode has parsed the headers.
     */
    @Override public String getHeaderField(String name) { return headers.get(name); }
    @Override public boolean usingProxy() { return false; }

    @Override
    public void disconnect() {
        // Setting closed first makes the next remainingMs call in any reading thread fail, and
        // closing the sockets unblocks a read already in progress.
        closed = true;
        Future<InetAddress[]> future = resolving;
        if (future != null) future.cancel(true);
        Socket active = activeSocket, plain = plainSocket;
        try { if (active != null) active.close(); } catch (IOException ignored) {}
        try { if (plain != null) plain.close(); } catch (IOException ignored) {}
    }

    private final class FramedBody extends InputStream {
        private final boolean chunked;
        private long remaining;
        private boolean ended;
        private boolean needsChunkTerminator;
        private int total;

        FramedBody(boolean chunked, long length) {
            this.chunked = chunked;
            this.remaining = chunked ? 0L : length;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (ended) return -1;
            activeSocket.setSoTimeout(remainingMs());
            // Every chunk after the first must be followed by an empty line before its size line.
            // Chunk extensions after a semicolon are ignored, and a zero-size chunk consumes
            // trailer lines up to the blank line.
            if (chunked && remaining == 0L) {
                if (needsChunkTerminator && !line().isEmpty()) {
                    throw new IOException("Invalid LRCLIB chunk terminator");
                }
                String sizeText = line().split(";", 2)[0];
                try {
                    if (!sizeText.matches("[0-9a-fA-F]+")) throw new NumberFormatException();
                    remaining = Long.parseLong(sizeText, 16);
                } catch (NumberFormatException error) {
                    throw new IOException("Invalid LRCLIB chunk size", error);
                }
                // The chunk is checked against the budget left before any of it is read; with 100
                // bytes left, a chunk of 200 is refused.
                if (remaining > MAX_BODY_BYTES - total) throw new IOException("LRCLIB response too large");
                if (remaining == 0L) {
                    while (!line().isEmpty()) {}
                    ended = true;
                    return -1;
                }
                needsChunkTerminator = true;
            }
            if (remaining == 0L) { ended = true; return -1; }
            // A negative remaining marks the read-to-EOF mode, so reads are not capped by a length
            // and only the total check limits them.
            int requested = remaining < 0L ? length : (int) Math.min(length, remaining);
            int read = input.read(buffer, offset, requested);
            if (read < 0) {
                // EOF before the declared length or in the middle of a chunk is a truncation
                // error; EOF in read-to-EOF mode ends the body normally.
                if (remaining > 0L) throw new EOFException("Truncated LRCLIB body");
                ended = true;
                return -1;
            }
            total += read;
            if (total > MAX_BODY_BYTES) throw new IOException("LRCLIB response too large");
            if (remaining > 0L) remaining -= read;
            return read;
        }

        /**
         * Closing the body closes the whole connection, sockets included.
         */
        @Override public void close() { disconnect(); }
    }
}
