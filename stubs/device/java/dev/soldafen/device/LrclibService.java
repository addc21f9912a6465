/*
 * Stand-in for LRCLIB's public API, answering from the catalogue in its JSON form:
 * GET /api/get?track_name=&artist_name=[&album_name=&duration=] (one record, or 404) and
 * GET /api/search?q= or ?track_name=&artist_name= (a list of records).
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

final class LrclibService implements HttpHandler {
    private final Catalogue catalogue;

    LrclibService(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandInWeb.path(exchange);
        Map<String, String> query = StandInWeb.query(exchange);
        String words = query.containsKey("q") ? query.get("q")
                : query.getOrDefault("track_name", "") + " " + query.getOrDefault("artist_name", "");
        try {
            JSONArray found = new JSONArray();
            for (Catalogue.Song song : catalogue.search(words)) {
                if (!song.lrclib) continue;
                // /get also checks the duration, as LRCLIB does, within two seconds.
                String duration = query.get("duration");
                if (path.equals("/api/get") && duration != null && !duration.isEmpty()
                        && Math.abs(Double.parseDouble(duration) - song.durationMs / 1000.0) > 2) continue;
                found.put(record(song));
            }
            if (path.equals("/api/search")) {
                StandInWeb.send(exchange, 200, "application/json", found.toString());
            } else if (path.equals("/api/get") && found.length() > 0) {
                StandInWeb.send(exchange, 200, "application/json", found.get(0).toString());
            } else {
                StandInWeb.send(exchange, 404, "application/json",
                        "{\"code\":404,\"name\":\"TrackNotFound\",\"message\":\"Failed to find specified track\"}");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject record(Catalogue.Song song) throws JSONException {
        StringBuilder plain = new StringBuilder();
        for (Catalogue.Line line : song.lines()) plain.append(line.text).append('\n');
        // An instrumental song gets empty strings for plainLyrics and syncedLyrics in this stub,
        // where LRCLIB sends null for both.
        return new JSONObject().put("id", song.id).put("trackName", song.title).put("artistName", song.artist)
                .put("albumName", song.album).put("duration", song.durationMs / 1000.0)
                .put("instrumental", song.lrc.isEmpty())
                .put("plainLyrics", plain.toString().trim()).put("syncedLyrics", song.lrc);
    }
}
