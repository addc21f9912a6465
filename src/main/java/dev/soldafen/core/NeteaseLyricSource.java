/*
 * Adapts the NetEase web API to PlatformLyricSource over an injected transport. search sends a GET
 * with fixed headers and turns each entry of result.songs that has an id into a
 * PlatformRecordingMatcher.Candidate. fetch sends that id to the lyric endpoint, parses the lrc
 * and tlyric text with PlatformLyricRow.parseLrc, and wraps the rows in a PlatformLyricDocument. A
 * status that ok() rejects becomes an IOException, and a body that is not JSON fails in the
 * JSONObject constructor.
 */
package dev.soldafen.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tolerant NetEase Web API adapter. */
final class NeteaseLyricSource implements PlatformLyricSource {
    static final String ID = "netease";
    static final String LABEL = "网易云音乐";
    private static final String SEARCH_ENDPOINT =
            "https://music.163.com/api/search/get";
    private static final String LYRIC_ENDPOINT =
            "https://music.163.com/api/song/lyric";
    /**
     * The same Referer and Accept headers go with every search and lyric request.
     */
    private static final Map<String, String> HEADERS = PlatformHttpTransport.headers(
            "Referer", "https://music.163.com/",
            "Accept", "application/json");

    private final PlatformHttpTransport.Transport transport;

    NeteaseLyricSource(PlatformHttpTransport.Transport transport) {
        this.transport = transport;
    }

    @Override
    public String id() { return ID; }

    @Override
    public String label() { return LABEL; }

    @Override
    public List<PlatformRecordingMatcher.Candidate> search(String query, int limit) throws Exception {
        // limit is raised to at least 1, so 0 or −5 requests one song, and offset is always 0, so
        // only the first page is read.
        String url = SEARCH_ENDPOINT + "?s=" + encode(query) +
                "&type=1&offset=0&limit=" + Math.max(1, limit);
        PlatformHttpTransport.Response response = transport.get(url, HEADERS);
        if (!response.ok()) throw new IOException("网易云音乐 search failed (" + response.status + ")");

        // A missing or non-object result is an error, but a result with no songs array simply
        // yields an empty list.
        Object envelope = new JSONObject(response.body).opt("result");
        if (!(envelope instanceof JSONObject)) {
            throw new IOException("网易云音乐 returned an unreadable search envelope");
        }
        JSONArray songs = ((JSONObject) envelope).optJSONArray("songs");
        List<PlatformRecordingMatcher.Candidate> found = new ArrayList<>();
        if (songs != null) {
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.optJSONObject(i);
                if (song == null) continue;
                // optString also turns a numeric id into text; entries without an id are skipped
                // because fetch would have nothing to request.
                String id = song.optString("id", "");
                if (id.isEmpty()) continue;
                found.add(new PlatformRecordingMatcher.Candidate(
                        id,
                        song.optString("name", ""),
                        artists(song.optJSONArray("artists")),
                        albumName(song.optJSONObject("album")),
                        song.optLong("duration", 0L)));
            }
        }
        return found;
    }

    @Override
    public PlatformLyricDocument fetch(String candidateId) throws Exception {
        // The candidate id is encoded like a search query, so a null id is sent as an empty value.
        String url = LYRIC_ENDPOINT + "?id=" + encode(candidateId) +
                "&lv=-1&kv=-1&tv=-1";
        PlatformHttpTransport.Response response = transport.get(url, HEADERS);
        if (!response.ok()) throw new IOException("网易云音乐 lyric failed (" + response.status + ")");
        JSONObject root = new JSONObject(response.body);
        String lyric = lrc(root.optJSONObject("lrc"));
        String translation = lrc(root.optJSONObject("tlyric"));
        String roma = lrc(root.optJSONObject("romalrc"));
        // The nolyric flag defaults to false and is passed along with whatever rows were parsed.
        boolean missing = root.optBoolean("nolyric", false);
        // Only whether non-blank romalrc text exists is reported; that text is never parsed into
        // rows.
        return new PlatformLyricDocument(ID, LABEL, candidateId, "", "", "", 0L,
                PlatformLyricRow.parseLrc(lyric),
                PlatformLyricRow.parseLrc(translation),
                !roma.trim().isEmpty(), missing);
    }

    /**
     * A missing object or a missing lyric field both give "", which parseLrc receives as-is.
     */
    private static String lrc(JSONObject object) {
        return object == null ? "" : object.optString("lyric", "");
    }

    /**
     * Blank names are dropped and the rest are joined, so names "A", " ", "B" give "A / B", and a
     * null array gives "".
     */
    private static String artists(JSONArray array) {
        if (array == null) return "";
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject artist = array.optJSONObject(i);
            if (artist == null) continue;
            String name = artist.optString("name", "").trim();
            if (!name.isEmpty()) names.add(name);
        }
        return String.join(" / ", names);
    }

    private static String albumName(JSONObject album) {
        return album == null ? "" : album.optString("name", "");
    }

    /**
     * URLEncoder form-encodes spaces as "+", and replacing them with "%20" suits a query string; a
     * literal plus is already "%2B", so "a b+c" becomes "a%20b%2Bc". UTF-8 is a standard charset,
     * so the catch exists only to satisfy the checked exception.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value,
                    StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
