package dev.soldafen.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

/**
 * Downloads one model file. The bytes go to a partial file beside the target, which a later
 * download resumes with a Range request; the target appears, by rename, only once the partial
 * file has exactly the expected length.
 */
final class LocalAiDownloader {
    /** Opens a connection for a URL; the seam that replaces the network. */
    interface Connector {
        HttpURLConnection open(URL url) throws IOException;
    }

    interface Progress {
        void onProgress(long written, long total);
    }

    /** A non-2xx answer of the server. */
    static final class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private static final int MAX_REDIRECTS = 8;
    private static final int TIMEOUT_MS = 30_000;

    private final Connector connector;
    private volatile boolean cancelled;
    private volatile HttpURLConnection active;

    /** A null connector opens plain HttpURLConnections. */
    LocalAiDownloader(Connector connector) {
        this.connector = connector != null
                ? connector : url -> (HttpURLConnection) url.openConnection();
    }

    /** Where the bytes of target collect until the download is complete. */
    static File partialFile(File target) {
        return new File(target.getPath() + ".part");
    }

    /** Makes a running or later download throw CancellationException; the partial file stays. */
    void cancel() {
        cancelled = true;
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    /**
     * Downloads url into target, resuming the partial file, and reports progress in bytes of
     * expectedBytes. Throws CancellationException once cancelled, HttpStatusException for a
     * non-2xx answer and IOException when the file does not come out expectedBytes long.
     */
    void download(String url, File target, long expectedBytes, Progress progress)
            throws IOException {
        File partial = partialFile(target);
        File directory = target.getAbsoluteFile().getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory + ".");
        }
        long offset = partial.isFile() ? partial.length() : 0;
        if (offset > expectedBytes) {
            delete(partial);
            offset = 0;
        }
        try {
            if (offset < expectedBytes) fetch(new URL(url), partial, offset, expectedBytes, progress);
        } catch (IOException error) {
            if (cancelled) throw new CancellationException("The download was cancelled.");
            throw error;
        } finally {
            active = null;
        }
        if (partial.length() != expectedBytes) {
            long length = partial.length();
            // A longer file can never become right; a shorter one is resumed next time.
            if (length > expectedBytes) delete(partial);
            throw new IOException("The download is " + length + " bytes, not " + expectedBytes + ".");
        }
        if (target.exists() && !target.delete() || !partial.renameTo(target)) {
            throw new IOException("Could not move the download into place.");
        }
    }

    private void fetch(URL url, File partial, long offset, long expectedBytes, Progress progress)
            throws IOException {
        HttpURLConnection connection = open(url, offset);
        int status = connection.getResponseCode();
        if (status == 416 && offset > 0) {
            // The server refuses the range: the partial file is not a prefix it knows.
            connection.disconnect();
            delete(partial);
            offset = 0;
            connection = open(url, 0);
            status = connection.getResponseCode();
        }
        if (status < 200 || status > 299) throw new HttpStatusException(status);
        // A server that ignores the range sends the whole file again.
        boolean append = offset > 0 && status == 206;
        long written = append ? offset : 0;
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(partial, append)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (cancelled) throw new CancellationException("The download was cancelled.");
                if (written + read > expectedBytes) {
                    throw new IOException("The server sent more than " + expectedBytes + " bytes.");
                }
                output.write(buffer, 0, read);
                written += read;
                if (progress != null) progress.onProgress(written, expectedBytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    // Opens url asking for the bytes from offset on, following redirects itself so that a
    // redirect to another host or scheme is followed too.
    private HttpURLConnection open(URL url, long offset) throws IOException {
        for (int redirects = 0; ; redirects++) {
            if (cancelled) throw new CancellationException("The download was cancelled.");
            HttpURLConnection connection = connector.open(url);
            active = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status < 300 || status > 399 || location == null) return connection;
            connection.disconnect();
            if (redirects == MAX_REDIRECTS) throw new IOException("Too many redirects.");
            url = new URL(url, location);
        }
    }

    private static void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Could not delete " + file + ".");
    }
}
