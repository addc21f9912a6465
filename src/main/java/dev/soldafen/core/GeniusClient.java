/*
 * Queries the Genius web API through an injected transport and turns its JSON into song hits and
 * song meanings. search returns song results that can be passed by id to fetch. fetch makes one
 * request for the song's details, then more requests through fetchReferents to collect line
 * annotations. Every request sends the same JSON Accept header, and any status that is not ok
 * raises an IOException. Missing JSON fields become empty strings or are skipped rather than
 * failing.
 */
package dev.soldafen.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeniusClient {
    static final String LABEL = "Genius";
    private static final String SEARCH_ENDPOINT = "https://genius.com/api/search/multi";
    private static final String SONG_ENDPOINT = "https://genius.com/api/songs/";
    private static final String REFERENT_ENDPOINT = "https://genius.com/api/referents";
    /**
     * Page size requested from the referents endpoint. A page shorter than this is taken as the
     * last one.
     */
    private static final int REFERENT_PAGE_SIZE = 50;
    /**
     * Soft cap on collected annotations. It is checked only before each page is requested, so one
     * page can push the total up to 49 past it.
     */
    private static final int MAX_REFERENTS = 150;
    private static final Map<String, String> HEADERS =
            PlatformHttpTransport.headers("Accept", "application/json");

    private final PlatformHttpTransport.Transport transport;

    GeniusClient(PlatformHttpTransport.Transport transport) {
        this.transport = transport;
    }

    List<Hit> search(String query) throws Exception {
        // A null query is searched as an empty string.
        String clean = query == null ? "" : query.trim();
        PlatformHttpTransport.Response response =
                transport.get(
                        SEARCH_ENDPOINT + "?q=" + encode(clean),
                        HEADERS);
        if (!response.ok()) {
            throw new IOException("Genius search failed (" + response.status + ")");
        }
        JSONObject data = new JSONObject(response.body).optJSONObject("response");
        JSONArray sections = data == null ? null : data.optJSONArray("sections");
        List<Hit> results = new ArrayList<>();
        if (sections == null) {
            return results;
        }
        // Hits from all sections are merged in response order. Non-song results and songs without
        // an id are dropped.
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray hits = section == null ? null : section.optJSONArray("hits");
            if (hits == null) {
                continue;
            }
            for (int j = 0; j < hits.length(); j++) {
                JSONObject wrapper = hits.optJSONObject(j);
                JSONObject result = wrapper == null ? null : wrapper.optJSONObject("result");
                if (result == null || !"song".equals(result.optString("_type", ""))) {
                    continue;
                }
                String id = result.optString("id", "");
                if (id.isEmpty()) {
                    continue;
                }
                String url = result.optString("url", "");
                // When there is no absolute url, the site-relative path is prefixed with the site
                // root. If neither is present, the url stays empty.
                if (url.isEmpty()) {
                    String path = result.optString("path", "");
                    url = path.isEmpty() ? "" : "https://genius.com" + path;
                }
                results.add(
                        new Hit(
                                id,
                                result.optString("title", ""),
                                result.optString("artist_names", ""),
                                url));
            }
        }
        return results;
    }

    /**
     * A null or empty sourceLabel is replaced with LABEL.
     */
    SongMeaning fetch(String songId, String sourceLabel) throws Exception {
        // Needs two or more requests: one for the song, then the referent pages. A failure in
        // either throws, so no partial meaning is returned.
        PlatformHttpTransport.Response response =
                transport.get(
                        SONG_ENDPOINT
                                + encode(songId)
                                + "?text_format=plain",
                        HEADERS);
        if (!response.ok()) {
            throw new IOException("Genius song failed (" + response.status + ")");
        }
        JSONObject data = new JSONObject(response.body).optJSONObject("response");
        JSONObject song = data == null ? null : data.optJSONObject("song");
        if (song == null) {
            throw new IOException("Genius song response has no song object");
        }
        JSONObject descriptionObject = song.optJSONObject("description");
        String description =
                descriptionObject == null
                        ? ""
                        : descriptionObject.optString("plain", "");
        // A blank or lone "?" description is normalized to an empty string. Any other description
        // is trimmed.
        if (description.trim().isEmpty() || "?".equals(description.trim())) {
            description = "";
        } else {
            description = description.trim();
        }
        String url = song.optString("url", "");
        if (url.isEmpty()) {
            String path = song.optString("path", "");
            url = path.isEmpty() ? "" : "https://genius.com" + path;
        }
        List<SongAnnotation> annotations = fetchReferents(songId);
        return new SongMeaning(
                songId,
                song.optString("title", ""),
                song.optString("artist_names", ""),
                url,
                description,
                Collections.emptyList(),
                annotations,
                sourceLabel == null || sourceLabel.isEmpty() ? LABEL : sourceLabel);
    }

    private List<SongAnnotation> fetchReferents(String songId) throws Exception {
        List<SongAnnotation> all = new ArrayList<>();
        // Reads at most four pages.
        for (int page = 1; all.size() < MAX_REFERENTS; page++) {
            PlatformHttpTransport.Response response =
                    transport.get(
                            REFERENT_ENDPOINT
                                    + "?song_id="
                                    + encode(songId)
                                    + "&text_format=plain"
                                    + "&per_page="
                                    + REFERENT_PAGE_SIZE
                                    + "&page="
                                    + page,
                            HEADERS);
            if (!response.ok()) {
                throw new IOException("Genius referents failed (" + response.status + ")");
            }
            JSONObject data = new JSONObject(response.body).optJSONObject("response");
            JSONArray referents = data == null ? null : data.optJSONArray("referents");
            if (referents == null || referents.length() == 0) {
                break;
            }
            for (int i = 0; i < referents.length(); i++) {
                SongAnnotation annotation = toAnnotation(referents.optJSONObject(i));
                if (annotation != null) {
                    all.add(annotation);
                }
            }
            // Stops early on a short page. Otherwise the counter cap applies: with three full
            // pages of valid referents, the size check alone ends the loop at 150.
            if (referents.length() < REFERENT_PAGE_SIZE || page >= 4) {
                break;
            }
        }
        return all;
    }

    /**
     * Returns null for referents that cannot be shown: a missing object, blank fragment text, no
     * annotations, or a blank explanation. Only the first annotation's body and vote total are
     * used.
     */
    private static SongAnnotation toAnnotation(JSONObject referent) {
        if (referent == null) {
            return null;
        }
        String selectedText = referent.optString("fragment", "");
        JSONArray annotations = referent.optJSONArray("annotations");
        if (selectedText.trim().isEmpty() || annotations == null || annotations.length() == 0) {
            return null;
        }
        JSONObject annotation = annotations.optJSONObject(0);
        if (annotation == null) {
            return null;
        }
        JSONObject body = annotation.optJSONObject("body");
        String explanation = body == null ? "" : body.optString("plain", "");
        if (explanation.trim().isEmpty()) {
            return null;
        }
        return new SongAnnotation(
                referent.optString("id", ""),
                selectedText.trim(),
                explanation.trim(),
                referent.optString("url", ""),
                referent.optBoolean("is_description", false),
                annotation.optInt("votes_total", 0),
                referent.optString("classification", ""));
    }

    static List<SongAnnotation> none() {
        return Collections.emptyList();
    }

    /**
     * Encodes as form data in UTF-8, so spaces become "+". UTF-8 is always available, so the
     * checked exception is rethrown unchecked.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Search result fields are never null, because every null argument is stored as an empty
     * string.
     */
    static final class Hit {
        final String id;
        final String title;
        final String artist;
        final String url;

        Hit(String id, String title, String artist, String url) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.url = url == null ? "" : url;
        }
    }
}
