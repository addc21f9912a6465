/*
 * Runs LocalAiProvider's private native-library installer through reflection, on an app whose
 * assets hold a manifest and one library. A manifest line gives the SHA-256 hex, the size and the
 * name of a file. A matching file is copied and marked finished, while a mismatching hash makes
 * the installer fail with a damaged-engine message and leave its copy unfinished.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalAiProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] library = "a stand-in library".getBytes(StandardCharsets.UTF_8);

    @Test
    public void theEngineIsInstalledOnlyWhenItsFilesMatchTheManifest() throws Exception {
        StringBuilder hash = new StringBuilder();
        // Hex-encodes the SHA-256 of the library, two lowercase digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(library)) hash.append(String.format("%02x", b));
        // The rest of the manifest line: the size, 18 bytes here, and the name libx.so.
        String line = " " + library.length + " libx.so\n";
        File installed = install(hash + line);
        assertArrayEquals(library, Files.readAllBytes(new File(installed, "libx.so").toPath()));
        assertTrue(new File(installed, "installed").isFile());
        try {
            // Reversing the hex digest yields a different digest, so the file no longer matches.
            install(hash.reverse() + line);
            fail("a damaged engine was installed");
        } catch (InvocationTargetException error) {
            assertEquals("The Local AI engine in this app is damaged.", error.getCause().getMessage());
        }
        // The damaged copy is neither put in place nor marked finished, so the next start redoes it.
        File[] copies = new File(folder.getRoot(), "native").listFiles();
        // Each install left its own directory under native: the good one and the damaged one.
        assertEquals(2, copies.length);
        File damaged = copies[0].equals(installed) ? copies[1] : copies[0];
        assertFalse(new File(damaged, "libx.so").exists());
        assertFalse(new File(damaged, "installed").exists());
    }

    // Runs the installer on an app whose assets hold this manifest and libx.so.
    private File install(String manifest) throws Exception {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The library is stored as libx.so.bin in the assets and installed as libx.so.
            zip.putNextEntry(new ZipEntry("assets/localai/arm64-v8a/manifest.txt"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/localai/arm64-v8a/libx.so.bin"));
            zip.write(library);
        }
        // An asset manager over just this zip, handed out by the wrapper, so the installer sees
        // only these assets.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // installNativeLibraries is private and static, hence setAccessible and a null receiver.
        Method installer = LocalAiProvider.class.getDeclaredMethod("installNativeLibraries", Context.class, File.class);
        installer.setAccessible(true);
        return (File) installer.invoke(null, app, new File(folder.getRoot(), "native"));
    }
}
