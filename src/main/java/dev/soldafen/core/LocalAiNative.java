package dev.soldafen.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * The runtime's backend over the embedded engine: llama.cpp and the app's JNI bridge
 * libivlyrics_localai.so, whose natives are declared here. The libraries are installed and
 * loaded on first use.
 */
final class LocalAiNative implements LocalAiRuntime.Backend {
    /** Puts the engine's libraries in place and returns their directory. */
    interface Installer {
        File install() throws IOException;
    }

    private final Installer installer;
    private final List<String> libraries;
    private final boolean useMmap;
    private boolean initialized;

    /**
     * libraries are loaded from the installed directory in the given order, each after the ones
     * it needs, the bridge last. useMmap maps model files into memory instead of reading them.
     */
    LocalAiNative(Installer installer, List<String> libraries, boolean useMmap) {
        this.installer = installer;
        this.libraries = new ArrayList<>(libraries);
        this.useMmap = useMmap;
    }

    /** Installs and loads the libraries once; a failed attempt is tried again on the next call. */
    @Override
    public synchronized void initialize() throws IOException {
        if (initialized) return;
        File directory = installer.install();
        for (String library : libraries) {
            System.load(new File(directory, library).getAbsolutePath());
        }
        initialized = true;
    }

    @Override
    public long load(File model, int contextSize, int batchSize, int threads) throws IOException {
        long handle = nativeLoad(model.getAbsolutePath(), contextSize, batchSize, threads, useMmap);
        if (handle == 0) throw new IOException("Could not load the model " + model.getName() + ".");
        return handle;
    }

    /** Throws CancellationException while the handle is aborted. */
    @Override
    public LocalAiTranslator.Completion complete(long handle, String prompt, int maxOutputTokens) {
        long[] stats = new long[3];
        String text = nativeComplete(handle, prompt, maxOutputTokens, stats);
        if (text == null) throw new CancellationException("The Local AI request was aborted.");
        return new LocalAiTranslator.Completion(text, stats[2] != 0,
                new LocalAiTranslator.Performance(stats[0], stats[1] / 1e6));
    }

    /** Sets (true) or clears (false) the handle's abort flag; it stays until cleared. */
    @Override
    public void abort(long handle, boolean abort) {
        nativeAbort(handle, abort);
    }

    @Override
    public void free(long handle) {
        nativeFree(handle);
    }

    private static native long nativeLoad(
            String path, int contextSize, int batchSize, int threads, boolean useMmap);

    /** The reply, or null when aborted; stats gets tokens, microseconds and 1 if cut short. */
    private static native String nativeComplete(
            long handle, String prompt, int maxOutputTokens, long[] stats);

    private static native void nativeAbort(long handle, boolean abort);

    private static native void nativeFree(long handle);
}
