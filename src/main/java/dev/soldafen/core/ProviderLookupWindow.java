/*
 * Runs provider lookups on an executor with at most limit unfinished at once, starting queued
 * providers in list order. await starts the requested provider right away, even past the limit,
 * then tops up the window. It blocks for the result and tops up again once that lookup is done.
 * Futures are keyed by provider id and the map is never cleared, so each id is submitted at most
 * once per window.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final class ProviderLookupWindow<T> {
    interface Lookup<T> {
        T load(LyricsProviderSettings.ProviderConfig provider) throws Exception;
    }

    interface Closed {
        boolean isClosed();
    }

    private final List<LyricsProviderSettings.ProviderConfig> waiting;

    private final Map<String, Future<T>> started = new HashMap<>();

    private final ExecutorService executor;

    private final int limit;

    private final Closed closed;

    private final Lookup<T> lookup;

    /**
     * Captured on the constructing thread, so each lookup on an executor thread runs through that
     * object's call when one was current.
     */
    private final RequestCancellation request = RequestCancellation.current();

    ProviderLookupWindow(List<LyricsProviderSettings.ProviderConfig> providers, ExecutorService executor, int limit, Closed closed, Lookup<T> lookup) {
        waiting = new ArrayList<>(providers);
        this.executor = executor;
        this.limit = limit;
        this.closed = closed;
        this.lookup = lookup;
    }

    T await(LyricsProviderSettings.ProviderConfig provider) throws Exception {
        Future<T> future = start(provider);
        fill();
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption restores the flag and surfaces as cancellation, not as a lookup error.
            throw new CancellationException();
        } catch (ExecutionException e) {
            Throwable error = e.getCause();
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            throw new IllegalStateException(error);
        } finally {
            // Refilling after completion lets the next waiting provider take this one's slot.
            fill();
        }
    }

    void fill() {
        int running = 0;
        for (Future<T> future : started.values()) {
            if (!future.isDone()) {
                running++;
            }
        }
        // A limit of zero or less starts nothing here, so only await then starts lookups.
        while (running < limit && !waiting.isEmpty() && !closed.isClosed()) {
            start(waiting.get(0));
            running++;
        }
    }

    void cancel() {
        waiting.clear();
        for (Future<T> future : started.values()) {
            if (!future.isDone()) {
                // Started futures stay in the map, so a later await on one of them gets
                // CancellationException from get.
                future.cancel(true);
            }
        }
    }

    private Future<T> start(LyricsProviderSettings.ProviderConfig provider) {
        Future<T> existing = started.get(provider.provider.id);
        if (existing != null) {
            return existing;
        }
        waiting.remove(provider);
        Future<T> future = executor.submit(() -> {
            RequestCancellation current = request;
            if (current == null) {
                return lookup.load(provider);
            }
            return current.call(() -> lookup.load(provider));
        });
        started.put(provider.provider.id, future);
        return future;
    }
}
