/*
 * Stand-in for Genius's JSON API (genius.com/api): the search, a song with its description and
 * the song's referents (annotated fragments of its lyrics) page by page, computed from the
 * catalogue's songs that carry a genius entry. A referent's id is the song's id * 100 + its index.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

final class GeniusService implements StandInWeb.JsonService {
    private final Catalogue songs;

    GeniusService(Catalogue songs) {
        this.songs = songs;
    }

    @Override
    public JSONObject answer(HttpExchange exchange) throws JSONException {
        Map<String, String> query = StandInWeb.query(exchange);
        String path = StandInWeb.path(exchange);
        if (path.equals("/api/search/multi")) {
            JSONArray hits = new JSONArray();
            for (Catalogue.Song song : songs.search(query.get("q"))) {
                if (song.genius != null) hits.put(new JSONObject().put("type", "song").put("result", song(song)));
            }
            // Only one "song" section is returned here, whereas Genius's multi search also answers
            // with other sections such as the top hit and artists.
            return response(new JSONObject().put("sections", new JSONArray()
                    .put(new JSONObject().put("type", "song").put("hits", hits))));
        }
        if (path.startsWith("/api/songs/")) {
            Catalogue.Song song = genius(path.substring("/api/songs/".length()));
            if (song == null) return null;
            JSONObject description = new JSONObject().put("plain", song.genius.optString("description"));
            return response(new JSONObject().put("song", song(song).put("description", description)));
        }
        if (!path.equals("/api/referents")) return null;
        Catalogue.Song song = genius(query.getOrDefault("song_id", ""));
        if (song == null) return null;
        JSONArray all = song.genius.optJSONArray("annotations");
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JSONArray referents = new JSONArray();
        for (int i = (page - 1) * perPage; all != null && i < all.length() && i < page * perPage; i++) {
            JSONObject annotation = all.getJSONObject(i);
            referents.put(new JSONObject().put("id", song.id * 100 + i).put("classification", "accepted")
                    .put("fragment", annotation.getString("fragment")).put("is_description", false)
                    .put("url", url(song) + "#" + (song.id * 100 + i))
                    .put("annotations", new JSONArray().put(new JSONObject()
                            .put("body", new JSONObject().put("plain", annotation.getString("body"))))));
        }
        return response(new JSONObject().put("referents", referents));
    }

    /** The song with this id if Genius has it, else null. */
    private Catalogue.Song genius(String id) {
        Catalogue.Song song = id.matches("\\d+") ? songs.byId(Long.parseLong(id)) : null;
        return song != null && song.genius != null ? song : null;
    }

    private static JSONObject song(Catalogue.Song song) throws JSONException {
        return new JSONObject().put("_type", "song").put("id", song.id).put("title", song.title)
                .put("artist_names", song.artist).put("url", url(song));
    }

    /** Genius's page name: "Aurora-vale-northern-lights-lyrics". */
    private static String url(Catalogue.Song song) {
        String slug = (song.artist + " " + song.title + " lyrics").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return "https://genius.com/" + Character.toUpperCase(slug.charAt(0)) + slug.substring(1);
    }

    private static JSONObject response(JSONObject body) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("status", 200)).put("response", body);
    }
}
