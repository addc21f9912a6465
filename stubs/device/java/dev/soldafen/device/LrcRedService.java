/*
 * Stand-in for lrc.red's lyrics API, answering from the catalogue: GET /s/{ISRC}.json (the
 * record), /search.json?q= (hits by title and artist), /s/{ISRC}.ttml (word-timed TTML, for songs
 * it holds as TTML; word timings spread over each line), /s/{ISRC}.lrc (line-synced LRC) and
 * POST /s/{ISRC}/sync (word sync: the same word timings, computed from the line timings, as JSON).
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

final class LrcRedService implements HttpHandler {
    private final Catalogue catalogue;

    LrcRedService(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandInWeb.path(exchange);
        try {
            if (path.equals("/search.json")) {
                JSONArray hits = new JSONArray();
                for (Catalogue.Song song : catalogue.search(StandInWeb.query(exchange).get("q"))) {
                    if (!song.lrcRed.isEmpty()) hits.put(record(song));
                }
                StandInWeb.send(exchange, 200, "application/json", new JSONObject().put("hits", hits).toString());
                return;
            }
            if (path.startsWith("/s/") && path.endsWith("/sync") && "POST".equals(exchange.getRequestMethod())) {
                Catalogue.Song song = catalogue.byIsrc(path.substring(3, path.length() - 5));
                if (song != null && !song.lrcRed.isEmpty()) {
                    StandInWeb.send(exchange, 200, "application/json", wordSync(song).toString());
                    return;
                }
            }
            if (path.startsWith("/s/")) {
                String name = path.substring(3);
                int dot = name.lastIndexOf('.');
                Catalogue.Song song = dot < 0 ? null : catalogue.byIsrc(name.substring(0, dot));
                String kind = dot < 0 ? "" : name.substring(dot + 1);
                if (song != null && !song.lrcRed.isEmpty()) {
                    if (kind.equals("json")) {
                        StandInWeb.send(exchange, 200, "application/json", record(song).toString());
                        return;
                    }
                    if (kind.equals("lrc")) {
                        StandInWeb.send(exchange, 200, "text/plain", song.lrc);
                        return;
                    }
                    if (kind.equals("ttml") && song.lrcRed.equals("ttml")) {
                        StandInWeb.send(exchange, 200, "application/ttml+xml", ttml(song.lines()));
                        return;
                    }
                }
            }
            StandInWeb.send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject record(Catalogue.Song song) throws JSONException {
        return new JSONObject().put("title", song.title).put("artist", song.artist).put("album", song.album)
                .put("isrc", song.isrc).put("duration", song.durationMs / 1000.0);
    }

    /** The word sync answer: each line with its words, one fragment each, timed as in ttml(). */
    private static JSONObject wordSync(Catalogue.Song song) throws JSONException {
        JSONArray lines = new JSONArray();
        for (Catalogue.Line line : song.lines()) {
            String[] words = line.text.split(" ");
            long step = step(line, words);
            JSONArray timed = new JSONArray();
            for (int i = 0; i < words.length; i++) {
                long begin = line.startMs + i * step;
                timed.put(new JSONArray().put(new JSONObject().put("text", words[i])
                        .put("begin", begin / 1000.0).put("end", (begin + step) / 1000.0)));
            }
            lines.put(new JSONObject().put("text", line.text).put("begin", line.startMs / 1000.0)
                    .put("end", line.endMs / 1000.0).put("words", timed));
        }
        return new JSONObject().put("id", song.isrc)
                .put("lyrics", new JSONObject().put("timing", "word").put("lines", lines));
    }

    /** Each of a line's words gets an even share of the line's time. */
    private static long step(Catalogue.Line line, String[] words) {
        return (line.endMs - line.startMs) / Math.max(1, words.length);
    }

    /** Word-timed TTML: each line's words share its time evenly. */
    static String ttml(List<Catalogue.Line> lines) {
        StringBuilder out = new StringBuilder("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>");
        for (Catalogue.Line line : lines) {
            String[] words = line.text.split(" ");
            long step = step(line, words);
            out.append("<p begin=\"").append(seconds(line.startMs)).append("\" end=\"").append(seconds(line.endMs)).append("\">");
            for (int i = 0; i < words.length; i++) {
                long begin = line.startMs + i * step;
                if (i > 0) out.append(' ');
                out.append("<span begin=\"").append(seconds(begin)).append("\" end=\"").append(seconds(begin + step))
                        .append("\">").append(escape(words[i])).append("</span>");
            }
            out.append("</p>");
        }
        return out.append("</div></body></tt>").toString();
    }

    private static String seconds(long ms) {
        return String.format(java.util.Locale.ROOT, "%.3fs", ms / 1000.0);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
