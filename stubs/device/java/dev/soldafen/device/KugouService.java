/*
 * Stand-in for Kugou's public lyrics API (mobilecdn.kugou.com, krcs.kugou.com, lyrics.kugou.com):
 * the song search, the lyrics search by hash and the KRC download (zlib, XOR-ed with the format's
 * key, after "krc1"; the translation in its language tag), computed from the catalogue's songs
 * that the platform holds.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

final class KugouService implements StandInWeb.JsonService {
    private static final String PLATFORM = "kugou";
    private static final byte[] KRC_KEY = {83, 61, 44, 9, 0, 30, 107, 123, 48, 15, 59, 65,
            (byte) 138, (byte) 176, 106, 59};
    private final Catalogue songs;

    KugouService(Catalogue songs) {
        this.songs = songs;
    }

    @Override
    public JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = StandInWeb.query(exchange);
        switch (StandInWeb.path(exchange)) {
            case "/api/v3/search/song": {
                JSONArray info = new JSONArray();
                int limit = Integer.parseInt(query.getOrDefault("pagesize", "20"));
                for (Catalogue.Song song : songs.search(query.get("keyword"), PLATFORM, limit)) {
                    info.put(new JSONObject().put("hash", digest("hash", song)).put("songname", song.title)
                            .put("singername", song.artist).put("album_name", song.album)
                            .put("duration", song.durationMs / 1000));
                }
                return new JSONObject().put("status", 1)
                        .put("data", new JSONObject().put("total", info.length()).put("info", info));
            }
            case "/search": {
                JSONArray candidates = new JSONArray();
                for (Catalogue.Song song : songs.songs) {
                    if (song.platforms.contains(PLATFORM) && !song.lrc.isEmpty()
                            && digest("hash", song).equalsIgnoreCase(query.getOrDefault("hash", ""))) {
                        candidates.put(new JSONObject().put("id", String.valueOf(song.id))
                                .put("accesskey", digest("key", song)).put("song", song.title)
                                .put("singer", song.artist).put("duration", song.durationMs));
                    }
                }
                return new JSONObject().put("status", 200).put("candidates", candidates);
            }
            case "/download": {
                Catalogue.Song song = songs.byId(Long.parseLong(query.getOrDefault("id", "0")));
                if (song == null || !song.platforms.contains(PLATFORM)
                        || !digest("key", song).equals(query.get("accesskey"))) {
                    return new JSONObject().put("status", 404).put("info", "no such lyric");
                }
                return new JSONObject().put("status", 200).put("fmt", "krc").put("content", krc(song));
            }
            default:
                return null;
        }
    }

    /** The song's KRC file, Base64: timed lines and the translation in the language tag. */
    private static String krc(Catalogue.Song song) throws IOException, JSONException {
        List<Catalogue.Line> lines = song.lines();
        List<Catalogue.Line> translated = Catalogue.parse(song.translation(PLATFORM), song.durationMs);
        JSONArray rows = new JSONArray();
        StringBuilder text = new StringBuilder("[ti:" + song.title + "]\n[ar:" + song.artist + "]\n");
        for (Catalogue.Line line : lines) {
            String translation = "";
            for (Catalogue.Line row : translated) if (row.startMs == line.startMs) translation = row.text;
            rows.put(new JSONArray().put(translation));
            long duration = line.endMs - line.startMs;
            // Each line gets a single <0,duration,0> tag covering all of its text, whereas Kugou's
            // KRC files give each word its own offset and length.
            text.append('[').append(line.startMs).append(',').append(duration).append("]<0,")
                    .append(duration).append(",0>").append(line.text).append('\n');
        }
        String language = new JSONObject().put("version", 1).put("content", new JSONArray()
                .put(new JSONObject().put("language", 0).put("type", 1).put("lyricContent", rows))).toString();
        text.insert(0, "[language:" + Base64.getEncoder().encodeToString(language.getBytes(StandardCharsets.UTF_8)) + "]\n");
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] zlib = packed.toByteArray();
        byte[] file = new byte[zlib.length + 4];
        System.arraycopy("krc1".getBytes(StandardCharsets.US_ASCII), 0, file, 0, 4);
        for (int i = 0; i < zlib.length; i++) file[i + 4] = (byte) (zlib[i] ^ KRC_KEY[i % KRC_KEY.length]);
        return Base64.getEncoder().encodeToString(file);
    }

    /** A stable 32-digit hex name for the song (its hash, its access key). */
    private static String digest(String kind, Catalogue.Song song) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((kind + ":" + song.id).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
