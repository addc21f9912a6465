package dev.soldafen.core;

final class AppearanceOptions {
    static final String LANDSCAPE_ORIGINAL = "landscape_show_original";
    static final String LANDSCAPE_ARTWORK = "landscape_show_artwork";
    static final String EMPTY_NOTICE = "show_lyrics_not_found";
    static final String TITLE_ACTION = "title_tap_action";
    private AppearanceOptions() {
    }

    /**
     * Any value other than the three known actions, including null, becomes "player".
     */
    static String titleAction(String value) {
        return "disabled".equals(value) || "album".equals(value) || "context".equals(value) ? value : "player";
    }

    /** Normalizes a Spotify link or URI to a spotify: URI, or "" if invalid; optionally restricts to albums. */
    static String spotifyDestination(String value, boolean albumOnly) {
        // A web link's path becomes colon-separated parts, and its query or fragment is dropped.
        // For example, open.spotify.com/album/ID?si=x becomes spotify:album:ID.
        String uri = value == null ? "" : value.trim();
        if (uri.startsWith("https://open.spotify.com/")) {
            String path = uri.substring("https://open.spotify.com/".length()).split("[?#]", 2)[0];
            uri = "spotify:" + path.replace('/', ':');
        }
        String[] parts = uri.split(":", -1);
        // Only the type and a 22-character alphanumeric ID are accepted. An extra path segment,
        // even an empty one after a trailing slash, gives four parts and is rejected.
        if (parts.length != 3 || !"spotify".equals(parts[0]) || !parts[2].matches("[A-Za-z0-9]{22}")) {
            return "";
        }
        if (albumOnly) {
            return "album".equals(parts[1]) ? uri : "";
        }
        // Tracks and any other types give "".
        return "album".equals(parts[1]) || "playlist".equals(parts[1])
                || "artist".equals(parts[1]) || "show".equals(parts[1]) ? uri : "";
    }
}
