/*
 * Stand-in for NetEase Cloud Music's web API (music.163.com): the song search and the lyric with
 * its Chinese translation, computed from the catalogue's songs that the platform holds.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class NeteaseService implements StandInWeb.JsonService {
    private static final String PLATFORM = "netease";
    private final Catalogue songs;

    NeteaseService(Catalogue songs) {
        this.songs = songs;
    }

    @Override
    public JSONObject answer(HttpExchange exchange) throws JSONException {
        Map<String, String> query = StandInWeb.query(exchange);
        String path = StandInWeb.path(exchange);
        if (path.equals("/api/search/get")) {
            JSONArray found = new JSONArray();
            int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
            // Only s and limit are read in this stub, and offset and type are ignored, so the
            // answer is always the first page of songs; NetEase pages by offset and chooses the
            // kind of result by type.
            for (Catalogue.Song song : songs.search(query.get("s"), PLATFORM, limit)) {
                found.put(new JSONObject().put("id", song.id).put("name", song.title)
                        .put("artists", new JSONArray().put(new JSONObject().put("name", song.artist)))
                        .put("album", new JSONObject().put("name", song.album))
                        .put("duration", song.durationMs));
            }
            return new JSONObject().put("code", 200)
                    .put("result", new JSONObject().put("songs", found).put("songCount", found.length()));
        }
        if (!path.equals("/api/song/lyric")) return null;
        Catalogue.Song song = songs.byId(Long.parseLong(query.getOrDefault("id", "0")));
        if (song == null || !song.platforms.contains(PLATFORM)) {
            return new JSONObject().put("code", 404).put("msg", "no such song");
        }
        if (song.lrc.isEmpty()) return new JSONObject().put("code", 200).put("nolyric", true);
        return new JSONObject().put("code", 200).put("lrc", new JSONObject().put("lyric", song.lrc))
                .put("tlyric", new JSONObject().put("lyric", song.translation(PLATFORM)));
    }
}
