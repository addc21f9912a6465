/*
 * Caches prepared values in a bounded least-recently-used map and joins concurrent requests for a
 * missing key onto one per-key Pending record. The first caller submits a single preparation to
 * the worker executor. Its result goes through the delivery executor, which caches it and notifies
 * every consumer still registered. When the last consumer unsubscribes, the record is dropped, so
 * the preparation is skipped or its result is discarded.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class PreparedValueCache<K, V> {
    /**
     * Access order is on, so the iterator's first key is the least recently used: with capacity 2
     * holding A and B, reading A and then adding C evicts B.
     */
    private final Map<K, V> cache = new LinkedHashMap<>(9, 0.75f, true);
    private final Map<K, Pending> pending = new HashMap<>();
    private final int capacity;
    private final Executor worker;
    private final Executor delivery;

    PreparedValueCache(int capacity, Executor worker, Executor delivery) {
        this.capacity = capacity;
        this.worker = worker;
        this.delivery = delivery;
    }

    /**
     * Delivers the value for the key to the consumer, preparing it on the worker if it is not cached.
     * The returned runnable unsubscribes the consumer and drops the pending work once nobody waits for it.
     */
    Runnable request(K key, Supplier<V> prepare, Consumer<V> consumer) {
        V cached;
        Pending task;
        boolean submit = false;
        synchronized (this) {
            cached = cache.get(key);
            task = pending.get(key);
            if (cached == null) {
                if (task == null) {
                    task = new Pending();
                    task.prepare = prepare;
                    pending.put(key, task);
                    submit = true;
                }
                task.listeners.add(consumer);
            }
        }
        // A hit is delivered on the caller's thread before returning, and there is nothing to
        // unsubscribe.
        if (cached != null) {
            consumer.accept(cached);
            return () -> { };
        }
        if (submit) {
            Pending current = task;
            current.task = () -> {
                Supplier<V> work;
                // Claiming prepare under the lock lets an earlier unsubscribe, which nulls it,
                // stop the work before it starts.
                synchronized (this) {
                    work = current.prepare;
                    current.prepare = null;
                }
                if (work == null) {
                    return;
                }
                V prepared = null;
                try {
                    prepared = work.get();
                } catch (RuntimeException ignored) {
                    // A failing supplier reaches listeners as null and nothing is cached, so a
                    // later request prepares the value again.
                    prepared = null;
                }
                V value = prepared;
                delivery.execute(() -> {
                    List<Consumer<V>> listeners;
                    synchronized (this) {
                        // If this record was cancelled, and possibly replaced by a newer one for
                        // the same key, its result is dropped.
                        if (pending.get(key) != current) {
                            return;
                        }
                        pending.remove(key);
                        listeners = new ArrayList<>(current.listeners);
                        if (value != null) {
                            cache.put(key, value);
                            // Evict least recently used entries beyond capacity.
                            while (cache.size() > capacity) {
                                // A capacity of zero or less evicts the new value at once, though
                                // listeners still receive it.
                                cache.remove(cache.keySet().iterator().next());
                            }
                        }
                    }
                    for (Consumer<V> listener : listeners) {
                        listener.accept(value);
                    }
                });
            };
            worker.execute(task.task);
        }
        Pending active = task;
        return () -> {
            synchronized (this) {
                active.listeners.remove(consumer);
                if (active.listeners.isEmpty() && pending.get(key) == active) {
                    pending.remove(key);
                    active.prepare = null;
                    // Only a ThreadPoolExecutor lets the queued task be withdrawn; with other
                    // executors it still runs, finds prepare null and returns.
                    if (worker instanceof ThreadPoolExecutor) {
                        ((ThreadPoolExecutor) worker).remove(active.task);
                    }
                }
            }
        };
    }

    private final class Pending {
        final List<Consumer<V>> listeners = new ArrayList<>();
        Supplier<V> prepare;
        Runnable task;
    }
}
