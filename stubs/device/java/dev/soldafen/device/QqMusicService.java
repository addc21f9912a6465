/*
 * Stand-in for QQ Music (c.y.qq.com and u.y.qq.com): the song search, the musicu.fcg lyric query
 * with Base64 lyrics and the legacy lyric endpoint, computed from the catalogue's songs that the
 * platform holds. A song's mid is "00" and its catalogue id.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class QqMusicService implements StandInWeb.JsonService {
    private static final String PLATFORM = "qq";
    private final Catalogue songs;

    QqMusicService(Catalogue songs) {
        this.songs = songs;
    }

    @Override
    public JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = StandInWeb.query(exchange);
        switch (StandInWeb.path(exchange)) {
            case "/soso/fcgi-bin/client_search_cp": {
                JSONArray list = new JSONArray();
                int limit = Integer.parseInt(query.getOrDefault("n", "10"));
                // Only w and n are read in this stub, and the page parameter p is ignored, so a
                // later page repeats the first one; QQ Music pages its search by p.
                for (Catalogue.Song song : songs.search(query.get("w"), PLATFORM, limit)) {
                    list.put(new JSONObject().put("songmid", "00" + song.id).put("songname", song.title)
                            .put("singer", new JSONArray().put(new JSONObject().put("name", song.artist)))
                            .put("albumname", song.album).put("interval", song.durationMs / 1000));
                }
                return new JSONObject().put("code", 0)
                        .put("data", new JSONObject().put("song", new JSONObject().put("list", list)));
            }
            case "/cgi-bin/musicu.fcg": {
                // Only req_1's param.songMID is read in this stub, and any module and method are
                // ignored, so every musicu.fcg call gets a lyric answer; QQ Music chooses what
                // each req_ entry does by its module and method.
                JSONObject param = new JSONObject(StandInWeb.body(exchange))
                        .getJSONObject("req_1").getJSONObject("param");
                Catalogue.Song song = song(param.optString("songMID"));
                JSONObject data = new JSONObject().put("lyric", "").put("trans", "").put("roma", "");
                if (song != null) {
                    data.put("songName", song.title).put("singerName", song.artist)
                            .put("lyric", base64(song.lrc)).put("trans", base64(song.translation(PLATFORM)));
                }
                return new JSONObject().put("code", 0)
                        .put("req_1", new JSONObject().put("code", 0).put("data", data));
            }
            case "/lyric/fcgi-bin/fcg_query_lyric_new.fcg": {
                Catalogue.Song song = song(query.get("songmid"));
                boolean plain = "1".equals(query.get("nobase64"));
                String lyric = song == null ? "" : song.lrc;
                String trans = song == null ? "" : song.translation(PLATFORM);
                return new JSONObject().put("retcode", song == null ? -1901 : 0)
                        .put("lyric", plain ? lyric : base64(lyric)).put("trans", plain ? trans : base64(trans));
            }
            default:
                return null;
        }
    }

    /** The platform's song with this mid, or null. */
    private Catalogue.Song song(String mid) {
        Catalogue.Song song = mid == null || !mid.startsWith("00") ? null : songs.byId(Long.parseLong(mid));
        return song != null && song.platforms.contains(PLATFORM) ? song : null;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
