package dev.soldafen.core;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One lyrics request that can be cancelled from another thread. Code running inside call() sees
 * it as current(): check() then throws once it is cancelled, and a cancel disconnects every
 * connection registered while it runs, so blocked reads end at once.
 */
final class RequestCancellation {
    private static final ThreadLocal<RequestCancellation> CURRENT = new ThreadLocal<>();

    /** Unregisters its connection when closed; closing never throws. */
    interface AutoCloseableConnection extends AutoCloseable {
        @Override
        void close();
    }

    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean cancelled;

    /** The request running on this thread, or null. */
    static RequestCancellation current() {
        return CURRENT.get();
    }

    /** Throws CancellationException when this thread's request is cancelled; else nothing. */
    static void check() {
        RequestCancellation request = CURRENT.get();
        if (request != null && request.cancelled) throw new CancellationException("Request cancelled");
    }

    /**
     * Ties connection to this thread's request until the returned handle is closed. Without a
     * request the handle does nothing; with a cancelled one the connection is closed at once.
     */
    static AutoCloseableConnection register(HttpURLConnection connection) {
        RequestCancellation request = CURRENT.get();
        if (request == null || connection == null) return () -> { };
        request.connections.add(connection);
        if (request.cancelled) connection.disconnect();
        return () -> request.connections.remove(connection);
    }

    /** Runs body on this thread with this request as current, then restores the previous one. */
    <T> T call(Callable<T> body) throws Exception {
        RequestCancellation previous = CURRENT.get();
        CURRENT.set(this);
        try {
            check();
            return body.call();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    /** Cancels the request and disconnects its open connections. */
    void cancel() {
        cancelled = true;
        for (HttpURLConnection connection : connections) connection.disconnect();
    }
}
