/*
 * Exercises LocalAiRuntime with a fake Backend, a scheduler lambda that captures the idle task and
 * its delay instead of running them, and a factory that makes daemon worker threads. The first
 * test translates once and checks that the model stays READY. It then checks that the captured
 * delay matches the configured minutes, and that running the captured task by hand frees the
 * handle and returns the phase to DOWNLOADED. The second test blocks one translation inside the
 * engine and then issues another. It shows that the newer call succeeds while the older one ends
 * with an error that LocalAiProvider classes as superseded.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalAiRuntimeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One engine instance is shared by the runtime and the assertions, so the tests can wait on
     * its latches to see what the runtime did to it.
     */
    private final Engine engine = new Engine();
    /**
     * CompletableFuture.complete only takes the first value, so only the first idle scheduling is
     * recorded; later ones are ignored.
     */
    private final CompletableFuture<Long> idleDelay = new CompletableFuture<>();
    private final CompletableFuture<Runnable> idleTask = new CompletableFuture<>();
    private final LocalAiRuntime.Messages messages = LocalAiProvider.messages("en");
    private LocalAiRuntime runtime;

    @Before
    public void downloadedModel() throws Exception {
        LocalAiModels.Tier tier = LocalAiModels.DEFAULT_TIER;
        // Setting the length makes a file of exactly the tier's size in the runtime's folder
        // without writing its bytes, so a model file of the expected size is present before any
        // test runs.
        try (RandomAccessFile model = new RandomAccessFile(new File(folder.getRoot(), tier.fileName), "rw")) {
            model.setLength(tier.sizeBytes);
        }
        // The scheduler records the task and its delay and hands back a Runnable that does
        // nothing, so the idle timeout fires only when a test runs the task itself.
        runtime = new LocalAiRuntime(folder.getRoot(), engine, (task, delayMs) -> {
            idleTask.complete(task);
            idleDelay.complete(delayMs);
            return () -> { };
        }, task -> {
            // Daemon threads do not keep the JVM alive, so a worker left blocked in the fake
            // engine cannot hang the test run.
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }, 1, null, null);
    }

    @Test
    public void anIdleModelIsFreedAfterTheChosenMinutes() throws Exception {
        runtime.configure(LocalAiModels.DEFAULT_TIER, 5);
        assertEquals(List.of("T hello"), runtime.translate(List.of("hello"), "en", messages, null));
        // Five minutes is 5 × 60,000 = 300,000 ms. The get waits up to five seconds in case the
        // scheduling happens on another thread.
        assertEquals(5 * 60_000L, (long) idleDelay.get(5, TimeUnit.SECONDS));
        assertEquals(LocalAiRuntime.Phase.READY, runtime.status().phase);
        // Running the captured task by hand stands for the idle delay elapsing.
        idleTask.get().run();
        assertTrue(engine.freed.await(5, TimeUnit.SECONDS));
        assertEquals(LocalAiRuntime.Phase.DOWNLOADED, runtime.status().phase);
    }

    @Test
    public void aRequestForOtherLyricsSupersedesTheRunningOne() throws Exception {
        CompletableFuture<Throwable> older = new CompletableFuture<>();
        Thread first = new Thread(() -> {
            try {
                runtime.translate(List.of("slow"), "en", messages, null);
                older.complete(null);
            } catch (Throwable error) {
                older.complete(error);
            }
        });
        first.start();
        // The second request must arrive while the first is inside complete; without this wait it
        // could run before "slow" even started.
        assertTrue(engine.slowStarted.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("T next"), runtime.translate(List.of("next"), "en", messages, null));
        // The older call must have ended with an error rather than a result, and that error must
        // be one LocalAiProvider recognises as superseded.
        assertTrue(LocalAiProvider.isSuperseded(older.get(5, TimeUnit.SECONDS)));
    }

    // Answers "T <line>"; a "slow" line runs until aborted, as a long decode would.
    private static final class Engine implements LocalAiRuntime.Backend {
        final CountDownLatch slowStarted = new CountDownLatch(1);
        final CountDownLatch freed = new CountDownLatch(1);
        private volatile boolean aborted;

        @Override
        public void initialize() {
        }

        @Override
        public long load(File model, int contextSize, int batchSize, int threads) {
            // Returns a fixed handle that the fake ignores in complete, abort and free.
            return 7;
        }

        @Override
        public LocalAiTranslator.Completion complete(long handle, String prompt, int maxOutputTokens)
                throws InterruptedException {
            // Takes the text after the first blank line of the prompt as the line to translate.
            // With no "\n\n", indexOf gives -1 and the substring starts at index 1.
            String line = prompt.substring(prompt.indexOf("\n\n") + 2);
            if (line.equals("slow")) slowStarted.countDown();
            while (line.equals("slow") && !aborted) Thread.sleep(5);
            // An aborted decode ends with CancellationException, which is how the runtime sees the
            // slow request end.
            if (aborted) throw new CancellationException();
            return new LocalAiTranslator.Completion("T " + line, false);
        }

        @Override
        public void abort(long handle, boolean abort) {
            // The runtime both sets and clears the flag through its argument; volatile lets the
            // sleeping loop on the worker thread see the change.
            aborted = abort;
        }

        @Override
        public void free(long handle) {
            // Counts down once, so the first free call releases a waiting test.
            freed.countDown();
        }
    }
}
