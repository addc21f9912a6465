/*
 * Checks LocalAiDownloader against the local web server with the first model tier. A download
 * cancelled midway leaves a partial file that the next download resumes from, and the result is
 * byte for byte equal to an uninterrupted download. A missing file fails with its HTTP status.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dev.soldafen.device.StandInWeb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class LocalAiDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LocalAiModels.Tier tier = LocalAiModels.tierAt(0);

    @Test
    public void aCancelledDownloadResumesWhereItStopped() throws Exception {
        StandInWeb.start();
        File target = folder.newFolder("resumed").toPath().resolve(tier.fileName).toFile();
        LocalAiDownloader cancelled = new LocalAiDownloader(null);
        try {
            // The progress callback cancels once more than 100,000 bytes are written, so download
            // throws CancellationException.
            cancelled.download(tier.url(), target, tier.sizeBytes, (written, total) -> {
                if (written > 100_000) cancelled.cancel();
            });
            fail("the download went on after cancel");
        } catch (CancellationException expected) {
        }
        // The bytes received so far stay in the partial file, and the target itself is not
        // created.
        long kept = LocalAiDownloader.partialFile(target).length();
        assertTrue(kept > 100_000 && kept < tier.sizeBytes);
        assertFalse(target.exists());

        // A one-element array lets the lambda record the first progress report.
        long[] firstReport = {-1};
        new LocalAiDownloader(null).download(tier.url(), target, tier.sizeBytes, (written, total) -> {
            if (firstReport[0] < 0) firstReport[0] = written;
        });
        // Resumed from the partial file, not from byte 0 (a read is at most 64 KiB).
        assertTrue(firstReport[0] > kept);
        // A finished download removes the partial file.
        assertFalse(LocalAiDownloader.partialFile(target).exists());
        File whole = folder.newFolder("whole").toPath().resolve(tier.fileName).toFile();
        // A separate download into a fresh folder gives the bytes that the resumed file must
        // match.
        new LocalAiDownloader(null).download(tier.url(), whole, tier.sizeBytes, null);
        assertEquals(tier.sizeBytes, target.length());
        assertArrayEquals(Files.readAllBytes(whole.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFileTheHostLacksFailsWithItsHttpStatus() throws Exception {
        StandInWeb.start();
        try {
            // Renaming the file in the URL asks the server for a file it does not have.
            new LocalAiDownloader(null).download(tier.url().replace(".gguf", "-missing.gguf"),
                    new File(folder.getRoot(), "missing.gguf"), tier.sizeBytes, null);
            fail("no error for a missing file");
        } catch (LocalAiDownloader.HttpStatusException error) {
            assertEquals(404, error.status);
        }
    }
}
