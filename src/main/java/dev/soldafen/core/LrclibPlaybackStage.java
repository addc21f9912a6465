/*
 * Performs HTTP GET calls against an LRCLIB base URL under two clocks: a stage deadline fixed 20 s
 * after construction and a 5 s per-request cap, whichever comes first. Each call opens a
 * connection through the factory and schedules a disconnect on a shared daemon scheduler. It
 * registers the connection with RequestCancellation and rechecks both the deadline and
 * cancellation between steps. A few client-error statuses become an empty string, other non-2xx
 * statuses throw, and a 2xx body is read up to 2 MiB and decoded as UTF-8. Because the stage clock
 * starts in the constructor, later calls on one instance get less time.
 */
package dev.soldafen.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** One LRCLIB call bound by both the whole stage deadline and a per-request deadline. */
final class LrclibPlaybackStage {
  /**
   * Counted from construction and shared by every get on this instance.
   */
  static final int STAGE_TIMEOUT_MS = 20_000;
  static final int REQUEST_TIMEOUT_MS = 5_000;
  private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
  /**
   * One daemon thread serves every instance, so pending disconnect timers never keep the process
   * alive.
   */
  private static final ScheduledExecutorService DEADLINES =
      Executors.newSingleThreadScheduledExecutor(task -> {
        final Thread thread = new Thread(task, "ivLyrics-LRCLIB-deadline");
        thread.setDaemon(true);
        return thread;
      });

  interface ConnectionFactory { HttpURLConnection open(URI uri, long deadlineNanos) throws IOException; }

  final String base;
  final boolean custom;
  private final ConnectionFactory connections;
  private final long deadlineNanos;

  LrclibPlaybackStage(String base) { this(base, LrclibPlaybackConnection::new); }

  LrclibPlaybackStage(String base, ConnectionFactory connections) {
    this.base = base;
    this.connections = connections;
    // Exact string comparison, so any base that differs from the official value in any character
    // counts as custom.
    custom = !LrclibEndpoint.OFFICIAL.equals(base);
    deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STAGE_TIMEOUT_MS);
  }

  String get(String path) throws IOException {
    RequestCancellation.check();
    // Example: with 12 s of stage budget left, the request gets 5 s; with 3 s left, it gets 3 s.
    long effectiveDeadlineNanos = Math.min(
        deadlineNanos,
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(REQUEST_TIMEOUT_MS));
    int remaining = remainingMs(effectiveDeadlineNanos);
    final HttpURLConnection connection = connections.open(
        URI.create(base + path), effectiveDeadlineNanos);
    // Backstop that disconnects the connection when the budget runs out, even if a blocking call
    // outlasts its socket timeout.
    final ScheduledFuture<?> guard = DEADLINES.schedule(connection::disconnect, remaining, TimeUnit.MILLISECONDS);
    try (RequestCancellation.AutoCloseableConnection ignored =
             RequestCancellation.register(connection)) {
      // Redirects are not followed, so a 3xx status reaches the throw below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setAllowUserInteraction(false);
      connection.setConnectTimeout(remaining);
      connection.setReadTimeout(remaining);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "ivLyrics-Android/0.1");
      connection.connect();
      // Shrinks the read timeout by the time spent connecting, and throws if the deadline passed
      // during connect.
      connection.setReadTimeout(remainingMs(effectiveDeadlineNanos));
      final int status = connection.getResponseCode();
      // Called only for its throw, so a status that arrives after the deadline counts as a
      // timeout.
      remainingMs(effectiveDeadlineNanos);
      if (status == HttpURLConnection.HTTP_NO_CONTENT) return "";
      // These statuses mean no lyrics rather than a failure, and like 204 they yield an empty
      // string.
      if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_NOT_FOUND
          || status == HttpURLConnection.HTTP_BAD_METHOD
          || status == HttpURLConnection.HTTP_GONE
          || status == 422) return "";
      if (status < HttpURLConnection.HTTP_OK || status >= 300) throw new IOException("LRCLIB HTTP " + status);
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        final byte[] buffer = new byte[8192];
        int read;
        while (true) {
          RequestCancellation.check();
          // Each read gets only what is left of the budget, so a slow trickle of bytes cannot
          // stretch the call past the deadline.
          connection.setReadTimeout(remainingMs(effectiveDeadlineNanos));
          read = input.read(buffer);
          if (read < 0) break;
          // The check runs before the write, so the buffer never exceeds 2 MiB; a body of exactly
          // 2 MiB passes.
          if (output.size() + read > MAX_RESPONSE_BYTES) throw new IOException("LRCLIB response too large");
          output.write(buffer, 0, read);
        }
        remainingMs(effectiveDeadlineNanos);
        RequestCancellation.check();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally {
      // Drops the pending disconnect on success and on failure; false avoids interrupting the
      // deadline thread if the disconnect is already running.
      guard.cancel(false);
    }
  }

  /**
   * Rounds down to milliseconds but returns at least 1, because a timeout of 0 means no timeout;
   * 400 000 ns left gives 0 ms, which becomes 1.
   */
  private static int remainingMs(long deadlineNanos) throws SocketTimeoutException {
    final long remaining = deadlineNanos - System.nanoTime();
    if (remaining <= 0) throw new SocketTimeoutException("LRCLIB playback deadline reached");
    return (int) Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining));
  }
}
