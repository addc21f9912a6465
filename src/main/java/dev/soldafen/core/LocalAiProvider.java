/*
 * Builds one shared local translation runtime and turns its failures into localized text for the
 * user. The first call to runtime wires that runtime with a model directory, a lazy native-library
 * installer, a one-thread idle timer and a low-priority worker thread factory. translate then
 * applies the settings snapshot to the cached runtime on every call before handing over the
 * lyrics. Native libraries are copied from app assets listed in a manifest into a directory named
 * after the manifest's hash. Each file is checked by size and SHA-256, and the install is marked
 * finished only after every file passes.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class LocalAiProvider {
    private static final List<String> LOAD_ORDER = Arrays.asList(
            "libggml-base.so", "libggml.so", "libllama.so", "libivlyrics_localai.so");
    /**
     * Each library is read from this asset folder under its name plus ASSET_SUFFIX, so libllama.so
     * comes from localai/arm64-v8a/libllama.so.bin.
     */
    static final String ASSET_DIRECTORY = "localai/arm64-v8a";
    static final String ASSET_SUFFIX = ".bin";
    /**
     * Created lazily under the class lock and never cleared, so every caller in the process shares
     * this one instance.
     */
    private static LocalAiRuntime runtime;

    private LocalAiProvider() {
    }

    /**
     * The method is synchronized so two first callers cannot build two runtimes. The application
     * context is kept in preference to the given one, which is used only when
     * getApplicationContext returns null.
     */
    static synchronized LocalAiRuntime runtime(Context context) {
        if (runtime == null) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            File root = new File(appContext.getNoBackupFilesDir(), "local-ai");
            ScheduledThreadPoolExecutor idleScheduler = new ScheduledThreadPoolExecutor(
                    1, threads("ivLyrics Local AI idle", false));
            // Cancelled idle tasks leave the queue at once instead of waiting there until their
            // delay runs out.
            idleScheduler.setRemoveOnCancelPolicy(true);
            runtime = new LocalAiRuntime(
                    new File(root, "models"),
                    new LocalAiNative(() -> installNativeLibraries(appContext, new File(root, "native")),
                            LOAD_ORDER, true),
                    (task, delayMs) -> {
                        // Adapts the executor to the runtime's scheduler. The returned handle
                        // cancels the pending task but does not interrupt one that has already
                        // started.
                        ScheduledFuture<?> future = idleScheduler.schedule(
                                task, delayMs, TimeUnit.MILLISECONDS);
                        return () -> future.cancel(false);
                    },
                    threads("ivLyrics Local AI", true),
                    Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())),
                    unsupportedReason(),
                    null);
        }
        return runtime;
    }

    static List<String> translate(
            Context context,
            AiLyricsSettings.Snapshot settings,
            List<String> lyrics,
            String targetLanguage,
            LocalAiTranslator.LineListener listener
    ) throws Exception {
        if (context == null) {
            throw new IOException("Local AI is not available here.");
        }
        LocalAiRuntime current = runtime(context);
        // Applied on every call, so a changed tier or idle time in the snapshot takes effect on
        // the next translation.
        current.configure(LocalAiModels.tier(settings.localAiTier), settings.localAiIdleMinutes);
        return current.translate(lyrics, targetLanguage, messages(settings.uiLang), listener);
    }

    static boolean isSuperseded(Throwable error) {
        return error instanceof LocalAiRuntime.SupersededException;
    }

    static String userMessage(Throwable error, String language) {
        // LocalAiException text is shown as is. A Failure is mapped through its key and status,
        // and any other error gets the generic translate text with status 0.
        if (error instanceof LocalAiRuntime.LocalAiException) {
            return error.getMessage();
        }
        if (error instanceof LocalAiRuntime.Failure) {
            LocalAiRuntime.Failure failure = (LocalAiRuntime.Failure) error;
            return failureText(failure.key, failure.httpStatus, language);
        }
        return failureText("local_ai.error_translate", 0, language);
    }

    static String failureText(String key, int httpStatus, String language) {
        // Puts the status number into the localized text's "status" placeholder; callers with no
        // HTTP status pass 0.
        return LocalAiModels.format(
                AppI18n.t(language, key), "status", String.valueOf(httpStatus));
    }

    static LocalAiRuntime.Messages messages(String language) {
        // Each method looks up its text in the captured UI language when it is called, not when
        // the object is created.
        return new LocalAiRuntime.Messages() {
            @Override
            public String notReady() {
                return AppI18n.t(language, "local_ai.not_ready");
            }

            @Override
            public String downloadBusy() {
                return AppI18n.t(language, "local_ai.download_busy");
            }

            @Override
            public String unsupportedLanguage(String targetLanguage) {
                return LocalAiModels.format(
                        AppI18n.t(language, "local_ai.unsupported_language"),
                        "language", languageLabel(targetLanguage, language));
            }

            @Override
            public String unsupportedDevice(String key) {
                return AppI18n.t(language, key);
            }
        };
    }

    /** Human-readable name for a target-language tag, falling back to the raw tag
     *  for one the device's locale data does not know about. */
    static String languageLabel(String targetLanguage, String uiLanguage) {
        // Turns "pt_BR" into "pt-BR"; a null or blank tag gives the empty string.
        String tag = (targetLanguage == null ? "" : targetLanguage.trim().replace('_', '-'));
        if (tag.isEmpty()) {
            return "";
        }
        String name = Locale.forLanguageTag(tag)
                .getDisplayName(Locale.forLanguageTag(AiLyricsSettings.normalizeLanguageCode(uiLanguage)));
        // getDisplayName echoing the tag back, ignoring case, counts as unknown.
        return name == null || name.trim().isEmpty() || name.equalsIgnoreCase(tag)
                ? tag : name;
    }

    static String unsupportedReason() {
        // Returns a translation key, checking the Android 9 requirement first; null only when both
        // checks pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "local_ai.needs_android9";
        }
        // The process and the device must both be 64-bit with arm64-v8a, so a 32-bit process on an
        // arm64 device still fails.
        if (!Process.is64Bit() || !Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a")) {
            return "local_ai.needs_arm64";
        }
        return null;
    }

    private static ThreadFactory threads(String name, boolean background) {
        // Threads are daemons. Background threads lower their own priority to 9 inside the thread,
        // because Process.setThreadPriority with no thread id applies to the calling thread.
        return task -> {
            Thread thread = new Thread(() -> {
                if (background) {
                    Process.setThreadPriority(9);
                }
                task.run();
            }, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private static File installNativeLibraries(
            Context context,
            File nativeRoot
    ) throws IOException {
        AssetManager assets = context.getAssets();
        String manifest;
        try (InputStream input = assets.open(ASSET_DIRECTORY + "/manifest.txt")) {
            manifest = new String(readAll(input), StandardCharsets.UTF_8);
        }
        List<String[]> files = new ArrayList<>();
        for (String line : manifest.split("\n")) {
            String[] parts = line.trim().split(" ");
            // Lines without exactly three space-separated fields, or whose name is not a .so file
            // made only of the allowed characters, are skipped silently; the allowed set has no
            // slash.
            if (parts.length == 3 && parts[2].matches("[A-Za-z0-9._-]+\\.so")) {
                files.add(parts);
            }
        }
        if (files.isEmpty()) {
            throw new IOException("The Local AI engine is missing from this app.");
        }
        // Named from the first 16 hex characters of the manifest's SHA-256, so any edit to the
        // manifest gives a new directory.
        File directory = new File(nativeRoot, hex(sha256(manifest.getBytes(StandardCharsets.UTF_8))).substring(0, 16));
        File ready = new File(directory, "installed");
        // The marker is written only after every file is checked, so an interrupted install has no
        // marker and is wiped and done again.
        if (!ready.isFile()) {
            deleteTree(directory);
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Could not install the Local AI engine.");
            }
            for (String[] file : files) {
                File target = new File(directory, file[2]);
                // Each file is copied to a .tmp name first and renamed only after its size and
                // hash match.
                File partial = new File(directory, file[2] + ".tmp");
                MessageDigest digest = sha256Digest();
                long size = 0L;
                try (InputStream input = assets.open(ASSET_DIRECTORY + "/" + file[2] + ASSET_SUFFIX);
                     OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        size += read;
                    }
                }
                // The size field goes through Long.parseLong. The hash is compared as lowercase
                // hex, so manifest hashes must be lowercase.
                if (size != Long.parseLong(file[1]) || !hex(digest.digest()).equals(file[0])) {
                    throw new IOException("The Local AI engine in this app is damaged.");
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("Could not install the Local AI engine.");
                }
                if (!target.setReadOnly()) {
                    throw new IOException("Could not install the Local AI engine.");
                }
            }
            if (!ready.createNewFile() && !ready.isFile()) {
                throw new IOException("Could not finish installing the Local AI engine.");
            }
        }
        // Runs on every call, even when nothing was installed, and deletes every entry under
        // nativeRoot except the current directory.
        File[] entries = nativeRoot.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!entry.equals(directory)) {
                    deleteTree(entry);
                }
            }
        }
        return directory;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static MessageDigest sha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    private static byte[] sha256(byte[] data) throws IOException {
        return sha256Digest().digest(data);
    }

    private static String hex(byte[] data) {
        StringBuilder output = new StringBuilder(data.length * 2);
        for (byte item : data) {
            // Each byte becomes two lowercase hex digits; a byte of -1 formats as "ff".
            output.append(String.format(Locale.ROOT, "%02x", item));
        }
        return output.toString();
    }

    private static void deleteTree(File file) {
        // Children are deleted first, because a directory must be empty to be deleted. A path that
        // still cannot be deleted is left for deleteOnExit, and no error is thrown.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
