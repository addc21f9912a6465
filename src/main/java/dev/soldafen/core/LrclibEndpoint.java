package dev.soldafen.core;

import java.net.URI;
import java.util.Locale;

/** Validates an absolute LRCLIB-compatible API endpoint URL. */
final class LrclibEndpoint {
    static final String OFFICIAL = "https://lrclib.net/api";

    private LrclibEndpoint() {}

    static String normalize(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return "";
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // getPort returns -1 when no port is given, which is allowed; ports 0 and above 65535
            // are refused, and so are queries, fragments and user info.
            if ((!"https".equals(scheme) && !"http".equals(scheme)) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65_535)
                throw new IllegalArgumentException("Invalid LRCLIB endpoint");
            // The raw path is taken from the ASCII form so that non-ASCII characters stay
            // percent-encoded. The checks use the decoded path, so dot segments written as %2e are
            // caught as well.
            String path = URI.create(uri.toASCIIString()).getRawPath();
            String decodedPath = uri.getPath();
            if (path == null) path = "";
            if (!uri.normalize().equals(uri)
                    || decodedPath.matches(".*[\\\\\\p{Cntrl}].*")
                    || decodedPath.contains("/../") || decodedPath.endsWith("/..")
                    || decodedPath.contains("/./") || decodedPath.endsWith("/.")) {
                throw new IllegalArgumentException("Invalid LRCLIB endpoint path");
            }
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.isEmpty()) path = "/api";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            String normalized = scheme + "://" + host
                    + (port >= 0 && port != ("https".equals(scheme) ? 443 : 80) ? ":" + port : "")
                    + path;
            return OFFICIAL.equals(normalized) ? "" : normalized;
        } catch (Exception error) {
            // Every failure, including the specific ones thrown above, is rethrown with the same
            // general message and the cause attached.
            throw new IllegalArgumentException("Invalid LRCLIB endpoint", error);
        }
    }
}
