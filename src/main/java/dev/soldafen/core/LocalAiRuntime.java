package dev.soldafen.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one embedded translation model at a time, downloads models and
 * schedules idle unloading without depending on the Android platform.
 *
 * Translation and control commands share one worker. A translation request for
 * different lyrics replaces the queued job, and queued tests run before the
 * pending translation on the same worker.
 */
final class LocalAiRuntime {
    interface Backend {
        void initialize() throws Exception;

        long load(File model, int contextSize, int batchSize, int threads)
                throws Exception;

        LocalAiTranslator.Completion complete(
                long handle, String prompt, int maxOutputTokens)
                throws Exception;

        void abort(long handle, boolean abort);

        void free(long handle);
    }

    interface Timer {
        Runnable schedule(Runnable task, long delayMs);
    }

    interface Messages {
        String unsupportedDevice(String reason);

        String downloadBusy();

        String notReady();

        String unsupportedLanguage(String language);
    }

    enum Phase { MISSING, DOWNLOADING, DOWNLOADED, LOADING, READY, ERROR }

    // Status is an immutable snapshot of the runtime state.
    static final class Status {
        final Phase phase;
        final LocalAiModels.Tier tier;
        // Downloaded bytes while downloading, otherwise 0.
        final long loadedBytes;
        final long totalBytes;
        final String device;
        final String error;
        final String errorKey;
        final int errorStatus;
        final String unsupportedReason;
        private final Set<String> downloadedTiers;

        Status(Phase phase, LocalAiModels.Tier tier, long loadedBytes,
                long totalBytes, String device, String error, String errorKey,
                int errorStatus, String unsupportedReason,
                Set<String> downloadedTiers) {
            this.phase = phase;
            this.tier = tier;
            this.loadedBytes = loadedBytes;
            this.totalBytes = totalBytes;
            this.device = device;
            this.error = error;
            this.errorKey = errorKey;
            this.errorStatus = errorStatus;
            this.unsupportedReason = unsupportedReason;
            this.downloadedTiers = Collections.unmodifiableSet(
                    downloadedTiers);
        }

        boolean isDownloaded(LocalAiModels.Tier value) {
            return downloadedTiers.contains(value.id);
        }

        boolean isBusy() {
            return phase == Phase.DOWNLOADING || phase == Phase.LOADING;
        }

        boolean hasModel() {
            return phase == Phase.DOWNLOADED || phase == Phase.READY;
        }
    }

    static final class TestResult {
        final String sample;
        final String line;
        final double seconds;
        final LocalAiTranslator.Performance performance;

        TestResult(
                String sample,
                String line,
                double seconds,
                LocalAiTranslator.Performance performance) {
            this.sample = sample;
            this.line = line;
            this.seconds = seconds;
            this.performance = performance;
        }
    }

    /**
     * Raised for requests the runtime finds unusable before running them
     * (unsupported device or language, a busy download or a missing model).
     * {@link #getMessage()} carries the reason supplied by {@link Messages}.
     */
    static final class LocalAiException extends IOException {
        LocalAiException(String message) {
            super(message);
        }
    }

    /**
     * A translation replaced by a newer request for different lyrics.
     */
    static final class SupersededException extends CancellationException {
        SupersededException() {
            super("A newer Local AI request replaced this one.");
        }
    }

    /**
     * A failure inside the embedded engine or the download. {@link #key} names
     * the error message and {@link #httpStatus} the HTTP status, if any.
     */
    static final class Failure extends IOException {
        final String key;
        final int httpStatus;

        Failure(String key, int httpStatus, Throwable cause) {
            super(describe(cause), cause);
            this.key = key;
            this.httpStatus = httpStatus;
        }
    }

    // A queued translation. A newer request for the same lyrics reuses this job
    // and merely adds its listener; a different request cancels it.
    private static final class Job {
        final String key;
        final LocalAiTranslator.Plan plan;
        final List<List<String>> blocks;
        final String language;
        final Messages messages;
        final List<LocalAiTranslator.LineListener> listeners = new ArrayList<>();
        final CompletableFuture<List<String>> result = new CompletableFuture<>();
        int waiters;
        boolean cancelled;
        CancellationException cancellation;
        int nextBlock;
        LocalAiTranslator.Performance performance;

        Job(String key, List<String> lines, String language, Messages messages) {
            this.key = key;
            plan = new LocalAiTranslator.Plan(lines);
            blocks = LocalAiTranslator.buildBlocks(plan.pendingParts());
            this.language = language;
            this.messages = messages;
        }
    }

    static final int CONTEXT_SIZE = 4096;
    static final int BATCH_SIZE = 512;
    static final String DEVICE_LABEL = "CPU";
    static final String TEST_SAMPLE = "今夜はまだ始まったばかり";
    static final String TEST_SAMPLE_FOR_JAPANESE = "The night is still young.";

    private final File modelDirectory;
    private final Backend backend;
    private final Timer timer;
    private final ThreadFactory threadFactory;
    private final int threads;
    private final String unsupportedReason;
    private final LocalAiDownloader.Connector connector;

    private final Object lock = new Object();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> controls = new ArrayDeque<>();
    private final ArrayDeque<Job> tests = new ArrayDeque<>();

    // The fields below form the shared mutable state and are only touched
    // under `lock`.
    private LocalAiModels.Tier tier = LocalAiModels.DEFAULT_TIER;
    private int idleMinutes = LocalAiModels.DEFAULT_IDLE_UNLOAD_MINUTES;
    private String error;
    private String errorKey;
    private int errorStatus;
    private LocalAiModels.Tier downloadingTier;
    private LocalAiDownloader download;
    private long downloadedBytes;
    private LocalAiModels.Tier loadingTier;
    private LocalAiModels.Tier loadedTier;
    private long handle;
    private Job translation;
    private Job running;
    private Runnable idleCancel;
    private Thread worker;

    LocalAiRuntime(File modelDirectory, Backend backend, Timer timer,
            ThreadFactory threadFactory, int threads, String unsupportedReason,
            LocalAiDownloader.Connector connector) {
        this.modelDirectory = modelDirectory;
        this.backend = backend;
        this.timer = timer;
        this.threadFactory = threadFactory;
        this.threads = Math.max(1, threads);
        this.unsupportedReason = unsupportedReason;
        this.connector = connector;
    }

    File modelFile(LocalAiModels.Tier value) {
        return new File(modelDirectory, value.fileName);
    }

    boolean isDownloaded(LocalAiModels.Tier value) {
        File file = modelFile(value);
        return file.isFile() && file.length() == value.sizeBytes;
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    // Applies model selection and idle timeout. Changing the model never replaces
    // a loaded model synchronously; the previous model is freed by the worker.
    void configure(LocalAiModels.Tier selectedTier, int selectedIdleMinutes) {
        LocalAiModels.Tier next = selectedTier != null
                ? selectedTier : LocalAiModels.DEFAULT_TIER;
        int minutes = LocalAiModels.idleUnloadMinutes(selectedIdleMinutes);
        boolean changed;
        synchronized (lock) {
            changed = next != tier || minutes != idleMinutes;
            if (next != tier) {
                tier = next;
                clearErrorLocked();
                if (handle != 0 && loadedTier != next) {
                    enqueueControlLocked(this::unloadNow);
                }
            }
            if (minutes != idleMinutes) {
                idleMinutes = minutes;
                cancelIdleUnloadLocked();
                lock.notifyAll();
            }
        }
        if (changed) notifyListeners();
    }

    List<String> translate(
            List<String> lines,
            String language,
            Messages messages,
            LocalAiTranslator.LineListener listener)
            throws Exception {
        String languageName = LocalAiTranslator.languageName(language);
        if (languageName == null) {
            throw new LocalAiException(messages.unsupportedLanguage(language));
        }
        List<String> reported = new ArrayList<>();
        Job job;
        List<Integer> rows;
        synchronized (lock) {
            requireReadyLocked(messages);
            String key = tier.id + '\u0000' + languageName
                    + '\u0000' + String.join("\u0001", lines);
            if (translation != null && key.equals(translation.key)) {
                job = translation;
            } else {
                if (translation != null) {
                    cancelLocked(translation, new SupersededException());
                }
                job = new Job(key, lines, languageName, messages);
                job.plan.takeReadyRows();
                if (job.blocks.isEmpty()) {
                    job.result.complete(job.plan.texts());
                } else {
                    translation = job;
                    ensureWorkerLocked();
                    lock.notifyAll();
                }
            }
            if (listener != null) job.listeners.add(listener);
            job.waiters++;
            // Capture the currently available rows atomically with enrolling the
            // new listener so no later row can be emitted before the seed events.
            rows = job.plan.reportedRows();
            for (int row : rows) reported.add(job.plan.text(row));
        }
        dispatch(
                listener == null
                        ? Collections.emptyList()
                        : Collections.singletonList(listener),
                rows,
                reported);
        try {
            return job.result.get();
        } catch (CancellationException error) {
            synchronized (lock) {
                CancellationException explicit = job.cancellation;
                if (explicit != null) error = explicit;
            }
            throw error;
        } catch (java.util.concurrent.ExecutionException error) {
            throw asException(error.getCause());
        } catch (InterruptedException error) {
            synchronized (lock) {
                if (--job.waiters == 0) {
                    cancelLocked(job, new CancellationException(
                            "The Local AI request was interrupted."));
                }
            }
            Thread.currentThread().interrupt();
            throw error;
        }
    }

    // Translates a short sample line and reports how long it took.
    CompletableFuture<TestResult> testTranslation(
            String languageTag, Messages messages) {
        CompletableFuture<TestResult> result = new CompletableFuture<>();
        String languageName = LocalAiTranslator.languageName(languageTag);
        if (languageName == null) {
            result.completeExceptionally(new LocalAiException(
                    messages.unsupportedLanguage(languageTag)));
            return result;
        }
        String sample = languageTag != null && languageTag.trim()
                .toLowerCase(java.util.Locale.ROOT).startsWith("ja")
                ? TEST_SAMPLE_FOR_JAPANESE : TEST_SAMPLE;
        long started = System.nanoTime();
        Job job;
        synchronized (lock) {
            try {
                requireReadyLocked(messages);
            } catch (LocalAiException error) {
                result.completeExceptionally(error);
                return result;
            }
            job = new Job(
                    null, Collections.singletonList(sample),
                    languageName, messages);
            tests.add(job);
            ensureWorkerLocked();
            lock.notifyAll();
        }
        job.result.whenComplete((lines, error) -> {
            if (error != null) result.completeExceptionally(error);
            else result.complete(new TestResult(
                    sample,
                    lines.get(0),
                    (System.nanoTime() - started) / 1_000_000_000.0,
                    job.performance));
        });
        result.whenComplete((value, error) -> {
            if (result.isCancelled()) {
                synchronized (lock) {
                    cancelLocked(job, new CancellationException(
                            "The Local AI test was cancelled."));
                }
            }
        });
        return result;
    }

    void unload() {
        synchronized (lock) {
            enqueueControlLocked(this::unloadNow);
        }
    }

    // Cancels any download, then on the worker unloads the model if it is loaded
    // and deletes its file and partial download.
    void delete(LocalAiModels.Tier value) {
        cancelDownload();
        synchronized (lock) {
            enqueueControlLocked(() -> {
                LocalAiModels.Tier loaded;
                synchronized (lock) { loaded = loadedTier; }
                if (loaded == value) unloadNow();
                File file = modelFile(value);
                File partial = LocalAiDownloader.partialFile(file);
                boolean deleted = true;
                if (file.exists() && !file.delete()) deleted = false;
                else if (partial.exists() && !partial.delete()) deleted = false;
                synchronized (lock) {
                    if (deleted) {
                        clearErrorLocked();
                    } else {
                        setErrorLocked("local_ai.error_delete", 0, "Could not delete "
                                + file.getName() + ".");
                    }
                }
            });
        }
    }

    void startDownload() {
        LocalAiModels.Tier localTier;
        LocalAiDownloader localDownload;
        synchronized (lock) {
            if (downloadingTier != null || unsupportedReason != null
                    || isDownloaded(tier)) return;
            localTier = tier;
            localDownload = new LocalAiDownloader(connector);
            download = localDownload;
            downloadingTier = localTier;
            File partial = LocalAiDownloader.partialFile(modelFile(localTier));
            downloadedBytes = partial.isFile()
                    ? Math.min(partial.length(), localTier.sizeBytes) : 0;
            clearErrorLocked();
        }
        notifyListeners();
        threadFactory.newThread(
                () -> runDownload(localTier, localDownload)).start();
    }

    void cancelDownload() {
        LocalAiDownloader value;
        synchronized (lock) { value = download; }
        if (value != null) value.cancel();
    }

    Status status() {
        synchronized (lock) {
            Set<String> downloaded = new LinkedHashSet<>();
            for (LocalAiModels.Tier item : LocalAiModels.TIERS) {
                if (isDownloaded(item)) downloaded.add(item.id);
            }
            Phase phase;
            long loaded = 0;
            String device = null;
            String shownError = null;
            if (unsupportedReason != null) phase = Phase.ERROR;
            else if (downloadingTier == tier) {
                phase = Phase.DOWNLOADING;
                loaded = downloadedBytes;
            } else if (loadingTier == tier) {
                phase = Phase.LOADING;
            } else if (handle != 0 && loadedTier == tier) {
                phase = Phase.READY;
                device = DEVICE_LABEL;
            } else if (error != null) {
                phase = Phase.ERROR;
                shownError = error;
            } else {
                phase = downloaded.contains(tier.id)
                        ? Phase.DOWNLOADED : Phase.MISSING;
            }
            return new Status(phase, tier, loaded, tier.sizeBytes,
                    device, shownError,
                    shownError != null ? errorKey : null,
                    shownError != null ? errorStatus : 0,
                    unsupportedReason, downloaded);
        }
    }

    private void requireReadyLocked(Messages messages)
            throws LocalAiException {
        if (unsupportedReason != null) {
            throw new LocalAiException(
                    messages.unsupportedDevice(unsupportedReason));
        }
        if (downloadingTier == tier) {
            throw new LocalAiException(messages.downloadBusy());
        }
        if (!isDownloaded(tier)) {
            throw new LocalAiException(messages.notReady());
        }
    }

    private void runDownload(
            LocalAiModels.Tier localTier, LocalAiDownloader localDownload) {
        Throwable failure = null;
        try {
            localDownload.download(
                    localTier.url(),
                    modelFile(localTier),
                    localTier.sizeBytes,
                    (written, total) -> {
                        synchronized (lock) {
                            downloadedBytes = written;
                        }
                        notifyListeners();
                    });
        } catch (CancellationException ignored) {
        } catch (Throwable error) {
            failure = error;
        }
        synchronized (lock) {
            if (download == localDownload) {
                download = null;
                downloadingTier = null;
            }
            if (failure != null) {
                int statusCode = failure instanceof LocalAiDownloader.HttpStatusException
                        ? ((LocalAiDownloader.HttpStatusException) failure).status
                        : 0;
                setErrorLocked(statusCode > 0
                        ? "local_ai.error_download_http"
                        : "local_ai.error_download", statusCode,
                        describe(failure));
            }
        }
        notifyListeners();
    }

    private void ensureWorkerLocked() {
        if (worker == null) {
            worker = threadFactory.newThread(this::work);
            worker.start();
        }
    }

    private void enqueueControlLocked(Runnable task) {
        controls.add(task);
        ensureWorkerLocked();
        lock.notifyAll();
    }

    private void work() {
        while (true) {
            Runnable control;
            Job job;
            List<String> block;
            synchronized (lock) {
                while (true) {
                    control = controls.poll();
                    job = null;
                    if (control == null) {
                        job = tests.isEmpty()
                                ? translation : tests.peek();
                    }
                    if (control != null || job != null) break;
                    scheduleIdleUnloadLocked();
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                cancelIdleUnloadLocked();
                block = job == null
                        ? null : job.blocks.get(job.nextBlock);
            }
            if (control != null) {
                try {
                    control.run();
                } catch (RuntimeException ignored) {
                }
                notifyListeners();
                continue;
            }

            try {
                long localHandle = ensureLoaded(job.messages);
                synchronized (lock) {
                    if (job.cancelled) continue;
                    running = job;
                    backend.abort(localHandle, false);
                }
                List<String> translated;
                Job current = job;
                try {
                    translated = LocalAiTranslator.translateBlock((prompt, maxOutputTokens) -> {
                        LocalAiTranslator.Completion value = complete(
                                localHandle, prompt, maxOutputTokens);
                        current.performance = value.performance;
                        return value;
                    }, block, job.language);
                } finally {
                    synchronized (lock) { running = null; }
                }
                List<String> delta = new ArrayList<>();
                List<Integer> rows;
                List<LocalAiTranslator.LineListener> targets;
                List<String> finished = null;
                synchronized (lock) {
                    if (job.cancelled) continue;
                    job.plan.put(block, translated);
                    job.nextBlock++;
                    rows = job.plan.takeReadyRows();
                    for (int row : rows) delta.add(job.plan.text(row));
                    targets = new ArrayList<>(job.listeners);
                    if (job.nextBlock >= job.blocks.size()) {
                        removeLocked(job);
                        finished = job.plan.texts();
                    }
                }
                dispatch(targets, rows, delta);
                if (finished != null) job.result.complete(finished);
            } catch (Throwable error) {
                boolean inference = error instanceof NativeFailure;
                Throwable cause = inference ? error.getCause() : error;
                boolean failed = inference
                        && !(cause instanceof CancellationException);
                if (!(cause instanceof CancellationException)
                        && !(cause instanceof LocalAiException)
                        && !(cause instanceof Failure)) {
                    cause = new Failure(
                            "local_ai.error_translate", 0, cause);
                }
                synchronized (lock) {
                    removeLocked(job);
                    // A superseded or cancelled job leaves the already-loaded model
                    // untouched. Only a genuine inference failure marks the engine
                    // as failed and tears it down.
                    if (failed) {
                        setErrorLocked("local_ai.error_translate", 0, describe(cause));
                    }
                }
                if (failed) unloadNow();
                job.result.completeExceptionally(cause);
                notifyListeners();
            }
        }
    }

    // Wrap engine failures distinctly from external cancellation so that a
    // cancellation can skip the error-state/unload bookkeeping.
    private LocalAiTranslator.Completion complete(
            long localHandle, String prompt, int maxOutputTokens)
            throws Exception {
        try {
            return backend.complete(localHandle, prompt, maxOutputTokens);
        } catch (CancellationException error) {
            throw error;
        } catch (Throwable error) {
            throw new NativeFailure(error);
        }
    }

    private long ensureLoaded(Messages messages) throws Exception {
        LocalAiModels.Tier toLoad;
        synchronized (lock) {
            toLoad = tier;
            if (handle != 0 && loadedTier == toLoad) return handle;
        }
        unloadNow();
        synchronized (lock) {
            requireReadyLocked(messages);
            loadingTier = toLoad;
            clearErrorLocked();
        }
        notifyListeners();
        try {
            backend.initialize();
        } catch (Throwable error) {
            throw failLoading("local_ai.error_engine", error);
        }
        long loaded;
        try {
            loaded = backend.load(
                    modelFile(toLoad),
                    CONTEXT_SIZE,
                    BATCH_SIZE,
                    threads);
        } catch (Throwable error) {
            throw failLoading("local_ai.error_load", error);
        }
        synchronized (lock) {
            handle = loaded;
            loadedTier = toLoad;
            loadingTier = null;
        }
        notifyListeners();
        return loaded;
    }

    private Failure failLoading(String key, Throwable cause) {
        Failure failure = new Failure(key, 0, cause);
        synchronized (lock) {
            loadingTier = null;
            setErrorLocked(key, 0, failure.getMessage());
        }
        notifyListeners();
        return failure;
    }

    private void setErrorLocked(String key, int status, String error) {
        this.error = error;
        this.errorKey = key;
        this.errorStatus = status;
    }

    private void clearErrorLocked() {
        setErrorLocked(null, 0, null);
    }

    private void unloadNow() {
        long value;
        synchronized (lock) {
            value = handle;
            handle = 0;
            loadedTier = null;
            cancelIdleUnloadLocked();
        }
        if (value != 0) backend.free(value);
    }

    private void unloadIfIdle() {
        synchronized (lock) {
            if (translation != null || !tests.isEmpty()) return;
        }
        unloadNow();
    }

    private void scheduleIdleUnloadLocked() {
        if (idleCancel != null || handle == 0 || idleMinutes <= 0
                || timer == null) return;
        idleCancel = timer.schedule(() -> {
            synchronized (lock) {
                enqueueControlLocked(this::unloadIfIdle);
            }
        }, idleMinutes * 60_000L);
    }

    private void cancelIdleUnloadLocked() {
        Runnable cancel = idleCancel;
        idleCancel = null;
        if (cancel != null) cancel.run();
    }

    private void cancelLocked(Job job, CancellationException error) {
        if (job.cancelled || job.result.isDone()) return;
        job.cancelled = true;
        job.cancellation = error;
        removeLocked(job);
        job.result.completeExceptionally(error);
        if (running == job && handle != 0) backend.abort(handle, true);
    }

    private void removeLocked(Job job) {
        if (translation == job) translation = null;
        tests.remove(job);
    }

    private static void dispatch(
            List<LocalAiTranslator.LineListener> targets,
            List<Integer> rows,
            List<String> lines) {
        for (LocalAiTranslator.LineListener target : targets) {
            for (int index = 0; index < rows.size(); index++) {
                try {
                    target.onLine(rows.get(index), lines.get(index));
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    // A listener failure must not interrupt the worker that owns the loaded
    // model.
    private void notifyListeners() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static final class NativeFailure extends Exception {
        NativeFailure(Throwable cause) {
            super(cause);
        }
    }

    // A diagnostic distilled from a throwable for the status error text: its
    // trimmed message, or the class name when the message is missing or blank.
    static String describe(Throwable error) {
        if (error == null) return "Unknown error";
        String value = error.getMessage();
        if (value == null || value.trim().isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return value.trim();
    }

    private static Exception asException(Throwable error) {
        if (error instanceof Exception) return (Exception) error;
        return new IOException(describe(error), error);
    }
}
