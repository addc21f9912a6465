/*
 * Runs background word-timing upgrades for lyrics, one job per target key, on a single daemon
 * thread. At most four jobs may be pending at once. request either reuses a job that is still
 * running or still inside its retry window, or creates a new Job and submits run. run takes
 * karaoke lines from a fresh fetch, or asks the server to generate them for a recording ISRC. It
 * then merges them into the base result and persists it through Host. finish releases the pending
 * slot, sets the job's retry time and posts the outcome to the main handler. The jobs, recordings
 * and pending fields are changed only under lock.
 */
package dev.soldafen.core;

import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Bounded, target-scoped lrc.red word-timing queue. */
final class LrcRedWordSync {
    /**
     * Callbacks the owner supplies: whether word sync is on for a target, where to store an
     * upgraded result, and where log lines go.
     */
    interface Host {
        boolean enabled(String targetKey);
        void persist(String targetKey, LyricsResult result);
        void log(String targetKey, LyricsRepository.Callback callback, String message);
    }

    private static final int MAX_PENDING = 4;
    /**
     * A finished job blocks new requests for its key for ten minutes after a failure and one hour
     * after a success; the failure value is also the shortest server cooldown.
     */
    private static final long FAILURE_RETRY_MS = 10L * 60L * 1000L;
    private static final long SUCCESS_RETRY_MS = 60L * 60L * 1000L;
    private static final int MAX_REMEMBERED_RECORDINGS = 64;
    /**
     * This is a soft cap, because pruning in request removes only finished jobs, so unfinished
     * ones can push the map past 32.
     */
    private static final int MAX_REMEMBERED_JOBS = 32;

    /**
     * A single worker thread means jobs run one at a time in submission order, and the daemon flag
     * keeps it from holding the process open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ivlyrics-word-sync");
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Access order is on, so each get or put refreshes an entry, and removeEldestEntry drops the
     * least recently used one once a 65th ISRC is stored.
     */
    private final Map<String, String> recordings = new LinkedHashMap<String, String>(65, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_REMEMBERED_RECORDINGS;
        }
    };
    private final Host host;
    private final Handler mainHandler;
    private volatile boolean closed;
    /**
     * Counts jobs that were submitted but are not finished; request increments it, and finish or a
     * rejected submit decrements it.
     */
    private int pending;
    /**
     * Set after a 429 or 503 response; until then request drops new work and run fails at once.
     */
    private long unavailableUntilMs;

    LrcRedWordSync(Host host, Handler mainHandler) {
        this.host = host;
        this.mainHandler = mainHandler;
    }

    void rememberRecording(String targetKey, String recordingIsrc) {
        synchronized (lock) { recordings.put(targetKey, recordingIsrc); }
    }

    /**
     * This turns true only after run found no karaoke lines in a fetch and began server-side
     * generation.
     */
    boolean isGenerating(String targetKey) {
        synchronized (lock) {
            Job job = jobs.get(targetKey);
            return job != null && !job.finished && job.generating;
        }
    }

    void request(TrackSnapshot track, String targetKey, LyricsResult base,
                 LyricsRepository.Callback callback, boolean checkFreshLyrics) {
        if (closed || track == null || callback == null || targetKey == null || targetKey.isEmpty()
                || !LyricsTimingUpgrade.canUpgrade(base) || !host.enabled(targetKey)) return;
        final Job job;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            Job existing = jobs.get(targetKey);
            // A new Job starts with retryAtMs at Long.MAX_VALUE, so an unfinished job is always
            // reused. For example, if a job failed at time t, a request at t+5 min only swaps in
            // the new callback, while a request at t+11 min starts a new job.
            if (existing != null && (!existing.finished || now < existing.retryAtMs)) {
                existing.callback = callback;
                if (!existing.finished && existing.generating) post(() -> callback.onLyricsWordSyncStarted(targetKey));
                return;
            }
            // Requests are dropped silently during a server cooldown or when four jobs are already
            // pending.
            if (now < unavailableUntilMs || pending >= MAX_PENDING) return;
            // An empty ISRC makes run fetch first, so checkFreshLyrics skips the remembered
            // recording.
            String recordIsrc = checkFreshLyrics ? "" : recordings.getOrDefault(targetKey, "");
            job = new Job(targetKey, track, base, recordIsrc, checkFreshLyrics, callback);
            // Removing the key before putting it moves the key to the end of insertion order, so
            // the prune loop below visits the oldest jobs first.
            jobs.remove(targetKey);
            jobs.put(targetKey, job);
            for (Iterator<Map.Entry<String, Job>> it = jobs.entrySet().iterator();
                 jobs.size() > MAX_REMEMBERED_JOBS && it.hasNext();) {
                if (it.next().getValue().finished) it.remove();
            }
            pending++;
        }
        // Once close has shut down the executor, the submit is rejected; the job is then marked
        // finished and its slot released, and no callback fires.
        try { executor.execute(() -> run(job)); }
        catch (RejectedExecutionException ignored) { synchronized (lock) { job.finished = true; pending--; } }
    }

    /**
     * Tasks already queued still run after shutdown, but the closed flag silences their logging
     * and posted callbacks.
     */
    void close() { closed = true; executor.shutdown(); }

    private void run(Job job) {
        LyricsResult upgraded = null;
        // The logger reads job.callback on each message, so a callback swapped in by a later
        // request receives the rest of the log.
        LrcRedLyricsProvider.Logger log = message -> {
            LyricsRepository.Callback current = job.callback;
            if (!closed && current != null) host.log(job.key, current, "word sync: " + message);
        };
        try {
            // Another job may have started a cooldown while this one waited in the queue; the
            // exception goes to the generic catch, so finish still runs.
            if (System.currentTimeMillis() < unavailableUntilMs) throw new IllegalStateException("server cooling down");
            String recordIsrc = job.recordIsrc;
            List<LyricsLine> generated = null;
            // If the fetch already returns karaoke lines, no generation is needed; otherwise its
            // recording ISRC replaces the remembered one.
            if (job.checkFresh || recordIsrc.isEmpty()) {
                LrcRedLyricsProvider.Fetched fetched = LrcRedLyricsProvider.fetch(
                        job.track, job.base.isrc, job.base.spotifyTrackId, log);
                if (fetched != null) {
                    recordIsrc = fetched.recordIsrc;
                    if (fetched.result.karaoke) generated = fetched.result.lines;
                }
            }
            if (generated == null) {
                if (recordIsrc.isEmpty()) throw new IllegalStateException("no lrc.red recording");
                // The flag is set under lock so that isGenerating, request and finish see it
                // together with finished.
                synchronized (lock) { job.generating = true; }
                LyricsRepository.Callback callback = job.callback;
                if (callback != null) post(() -> callback.onLyricsWordSyncStarted(job.key));
                log.write("generating for " + recordIsrc);
                generated = LrcRedLyricsProvider.requestWordSync(recordIsrc);
            }
            upgraded = LyricsTimingUpgrade.upgradedBase(job.base, generated);
            if (upgraded == null) throw new IllegalStateException("generated text differs from the displayed lyrics");
            host.persist(job.key, upgraded);
            log.write("word timing applied: lines=" + upgraded.lines.size());
        } catch (LrcRedLyricsProvider.HttpStatusException error) {
            // The cooldown is global and lasts the longer of ten minutes and the server's retry
            // delay; a 30-minute retry delay gives 30 minutes.
            if (error.status == 429 || error.status == 503)
                synchronized (lock) { unavailableUntilMs = System.currentTimeMillis()
                        + Math.max(FAILURE_RETRY_MS, error.retryAfterMs); }
            log.write("unavailable: " + error.getMessage());
        } catch (Exception error) {
            log.write("unavailable: "
                    + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        } finally { finish(job, upgraded); }
    }

    private void finish(Job job, LyricsResult upgraded) {
        boolean generating; LyricsRepository.Callback callback;
        synchronized (lock) {
            generating = job.generating;
            job.finished = true;
            job.retryAtMs = System.currentTimeMillis() + (upgraded != null ? SUCCESS_RETRY_MS : FAILURE_RETRY_MS);
            pending--;
            callback = job.callback;
        }
        // A finished callback fires only if generation was started or an upgrade was produced, so
        // a failure during fetch stays silent on the callback.
        if (callback != null && (generating || upgraded != null))
            post(() -> callback.onLyricsWordSyncFinished(job.key, upgraded));
    }

    /**
     * closed is checked again when the action runs on the main thread, so work posted just before
     * close is dropped.
     */
    private void post(Runnable action) { mainHandler.post(() -> { if (!closed) action.run(); }); }

    private static final class Job {
        final String key;
        final TrackSnapshot track;
        final LyricsResult base;
        final String recordIsrc;
        final boolean checkFresh;
        /**
         * volatile because run and its logger read the callback outside the lock while request may
         * replace it.
         */
        volatile LyricsRepository.Callback callback;
        boolean generating;
        boolean finished;
        /**
         * Stays at the maximum until finish, so a job still running never looks past its retry
         * time.
         */
        long retryAtMs = Long.MAX_VALUE;

        Job(String key, TrackSnapshot track, LyricsResult base, String recordIsrc,
            boolean checkFresh, LyricsRepository.Callback callback) {
            this.key = key; this.track = track; this.base = base;
            this.recordIsrc = recordIsrc == null ? "" : recordIsrc;
            this.checkFresh = checkFresh; this.callback = callback;
        }
    }
}
