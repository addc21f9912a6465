package dev.soldafen.core;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The current-track page. The host player's now-playing track is entered here (the stand-in for
 * the player), and the page shows the lyrics the app finds for it and what it makes of them.
 */
final class CurrentTrackPage {
    final SettingsActivity activity;
    final SettingsKit kit;
    private final EditText title;
    private final EditText artist;
    private final EditText album;
    private final EditText duration;
    private final EditText isrc;
    private final TextView status;
    private final LinearLayout lyricsView;
    private final LinearLayout root;
    /** The lyrics on display, or null. */
    LyricsResult lyrics;

    private CurrentTrackPage(SettingsActivity activity) {
        this.activity = activity;
        kit = activity.kit;
        root = kit.vertical();
        LinearLayout fields = kit.group();
        title = field(fields, "track.title", InputType.TYPE_CLASS_TEXT);
        artist = field(fields, "track.artist", InputType.TYPE_CLASS_TEXT);
        album = field(fields, "track.album", InputType.TYPE_CLASS_TEXT);
        duration = field(fields, "track.duration", InputType.TYPE_CLASS_NUMBER);
        isrc = field(fields, "track.isrc", InputType.TYPE_CLASS_TEXT);
        root.addView(fields);
        status = new TextView(activity);
        root.addView(kit.statusLine(status));
        root.addView(LyricsSection.build(this));
        root.addView(LocalAiSection.build(this));
        root.addView(PlatformTranslationSection.build(this));
        root.addView(MeaningSection.build(this));
        root.addView(LyricPosterSection.build(this));
        lyricsView = kit.vertical();
        root.addView(lyricsView);
    }

    static View build(SettingsActivity activity) {
        return new CurrentTrackPage(activity).root;
    }

    private EditText field(LinearLayout group, String hintKey, int inputType) {
        EditText input = kit.field(activity.t(hintKey), false, false);
        input.setInputType(inputType);
        group.addView(input);
        return input;
    }

    /** The track as entered; the duration field is in seconds. */
    TrackSnapshot track() {
        long seconds;
        try {
            seconds = Long.parseLong(duration.getText().toString().trim());
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        return new TrackSnapshot(title.getText().toString(), artist.getText().toString(),
                album.getText().toString(), isrc.getText().toString(), seconds * 1000L);
    }

    void status(String text) {
        status.setText(text);
    }

    /** The lyrics on display hold the same lines as shown, whatever their timing or supplements. */
    boolean shows(LyricsResult shown) {
        return lyrics != null && LrcRedLyricsProvider.sameLineTexts(lyrics.lines, shown.lines);
    }

    String statusText() {
        return status.getText().toString();
    }

    /** Shows result's provider label and its lines, each with its translation under it. */
    void showLyrics(LyricsResult result) {
        lyrics = result;
        lyricsView.removeAllViews();
        if (result == null) return;
        lyricsView.addView(kit.groupLabel(result.providerLabel));
        LinearLayout lines = kit.group();
        for (LyricsLine line : result.lines) {
            lines.addView(kit.rowLabel(line.text));
            if (line.translationText != null && !line.translationText.isEmpty()) {
                lines.addView(kit.rowDescription(line.translationText));
            }
        }
        lyricsView.addView(lines);
    }
}
