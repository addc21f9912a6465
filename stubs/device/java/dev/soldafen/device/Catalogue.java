/*
 * The stand-in web services' song catalogue (standin/catalogue.json): the songs that the services
 * search and compute their answers from, and the hosts that are down.
 */
package dev.soldafen.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Catalogue {
    private static final Pattern LRC_LINE = Pattern.compile("^\\[(\\d+):(\\d+)(?:\\.(\\d+))?](.*)$");

    public final List<Song> songs = new ArrayList<>();
    public final Set<String> down = new HashSet<>();

    Catalogue(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray list = root.getJSONArray("songs");
            for (int i = 0; i < list.length(); i++) songs.add(new Song(list.getJSONObject(i)));
            JSONArray hosts = root.optJSONArray("down");
            for (int i = 0; hosts != null && i < hosts.length(); i++) down.add(hosts.getString(i));
        } catch (JSONException e) {
            throw new IllegalStateException("bad catalogue", e);
        }
    }

    /** The song with this id, or null. */
    public Song byId(long id) {
        for (Song song : songs) if (song.id == id) return song;
        return null;
    }

    /** The song with this ISRC (any case), or null. */
    public Song byIsrc(String isrc) {
        for (Song song : songs) if (!song.isrc.isEmpty() && song.isrc.equalsIgnoreCase(isrc)) return song;
        return null;
    }

    /** The songs whose title or artist holds every word of the query, ignoring case. */
    public List<Song> search(String query) {
        List<Song> found = new ArrayList<>();
        String[] words = fold(query).split("\\s+");
        for (Song song : songs) {
            String haystack = fold(song.title + " " + song.artist);
            boolean all = true;
            for (String word : words) if (!word.isEmpty() && !haystack.contains(word)) all = false;
            if (all) found.add(song);
        }
        return found;
    }

    /** The first limit songs of search(query) that this platform holds. */
    public List<Song> search(String query, String platform, int limit) {
        List<Song> found = new ArrayList<>();
        for (Song song : search(query)) if (song.platforms.contains(platform) && found.size() < limit) found.add(song);
        return found;
    }

    private static String fold(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    public static final class Song {
        public final long id;
        public final String title, artist, album, isrc, lrcRed, lrc, translation;
        public final long durationMs;
        public final boolean lrclib;
        public final List<String> platforms = new ArrayList<>();
        /** Per platform, the lines (from 0) that its translation lacks. */
        private final JSONObject gaps;
        /** The Genius entry, or null. */
        public final JSONObject genius;

        Song(JSONObject json) throws JSONException {
            id = json.getLong("id");
            title = json.getString("title");
            artist = json.getString("artist");
            album = json.optString("album");
            durationMs = json.getLong("durationMs");
            isrc = json.optString("isrc");
            lrcRed = json.optString("lrcred");
            lrclib = json.optBoolean("lrclib");
            lrc = json.optString("lrc");
            translation = json.optString("translation");
            JSONArray list = json.optJSONArray("platforms");
            for (int i = 0; list != null && i < list.length(); i++) platforms.add(list.getString(i));
            genius = json.optJSONObject("genius");
            gaps = json.optJSONObject("gaps");
        }

        /** The translation LRC as this platform holds it: without the lines it lacks. */
        public String translation(String platform) {
            JSONArray lacking = gaps == null ? null : gaps.optJSONArray(platform);
            String[] rows = translation.split("\n");
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < rows.length; i++) {
                boolean skip = false;
                for (int j = 0; lacking != null && j < lacking.length(); j++) skip |= lacking.optInt(j) == i;
                if (!skip) out.append(rows[i]).append('\n');
            }
            return out.toString();
        }

        /** The song's timed lines: {start ms, end ms} and text, each ending where the next starts. */
        public List<Line> lines() {
            return parse(lrc, durationMs);
        }
    }

    public static final class Line {
        public final long startMs, endMs;
        public final String text;

        Line(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    static List<Line> parse(String lrc, long durationMs) {
        List<Long> starts = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String row : lrc == null ? new String[0] : lrc.split("\n")) {
            Matcher m = LRC_LINE.matcher(row.trim());
            if (!m.matches()) continue;
            String fraction = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
            starts.add(Long.parseLong(m.group(1)) * 60_000L + Long.parseLong(m.group(2)) * 1000L
                    + Long.parseLong(fraction));
            texts.add(m.group(4).trim());
        }
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            long end = i + 1 < starts.size() ? starts.get(i + 1) : durationMs;
            lines.add(new Line(starts.get(i), end, texts.get(i)));
        }
        return lines;
    }
}
