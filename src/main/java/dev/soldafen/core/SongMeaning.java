package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure data of a song's meaning: the description of the song and its annotations,
 * the latter either anchored to a line (placed) or without one (unplaced).
 */
final class SongMeaning {

    /**
     * EMPTY has no description and no annotations, so isEmpty() is true. Only its source label is
     * set.
     */
    static final SongMeaning EMPTY =
        new SongMeaning("", "", "", "", "",
            Collections.<SongAnnotation>emptyList(), Collections.<SongAnnotation>emptyList(), GeniusClient.LABEL);

    final String songId;
    final String title;
    final String artist;
    final String url;
    final String description;
    /** Anchored to a line. */
    final List<SongAnnotation> placedAnnotations;
    /** Without an anchored line. */
    final List<SongAnnotation> unplacedAnnotations;
    /** Fuente de datos que mostramos como procedencia. */
    final String sourceLabel;

    SongMeaning(String songId, String title, String artist, String url, String description,
                List<SongAnnotation> placedAnnotations, List<SongAnnotation> unplacedAnnotations,
                String sourceLabel) {
        this.songId = songId == null ? "" : songId;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.url = url == null ? "" : url;
        this.description = description == null ? "" : description;
        // Both lists are copied and wrapped as unmodifiable, so the caller's lists can change
        // without affecting this object. Null becomes empty.
        this.placedAnnotations = Collections.unmodifiableList(
            placedAnnotations == null ? new ArrayList<SongAnnotation>() : new ArrayList<>(placedAnnotations));
        this.unplacedAnnotations = Collections.unmodifiableList(
            unplacedAnnotations == null ? new ArrayList<SongAnnotation>() : new ArrayList<>(unplacedAnnotations));
        // An empty label falls back to "Genius", just like null.
        this.sourceLabel = (sourceLabel == null || sourceLabel.isEmpty()) ? GeniusClient.LABEL : sourceLabel;
    }

    boolean hasDescription() {
        // The description is stored untrimmed, so a whitespace-only description counts as absent
        // here.
        return !description.trim().isEmpty();
    }

    boolean hasAnnotations() {
        return !placedAnnotations.isEmpty() || !unplacedAnnotations.isEmpty();
    }

    boolean isEmpty() {
        return !hasDescription() && !hasAnnotations();
    }

    /** Todas las anotaciones: primero las ancladas, luego las no ancladas. */
    List<SongAnnotation> allAnnotations() {
        // This returns a new mutable list each call, and editing it does not change this object.
        List<SongAnnotation> all = new ArrayList<>(placedAnnotations);
        all.addAll(unplacedAnnotations);
        return all;
    }

    /** Anotaciones ancladas a una línea concreta. */
    List<SongAnnotation> annotationsForLine(int lineIndex) {
        // Only placed annotations are scanned, so unplaced ones never match even if they carry
        // line indexes. The result keeps their order.
        List<SongAnnotation> out = new ArrayList<>();
        for (SongAnnotation annotation : placedAnnotations) {
            if (annotation.lineIndexes.contains(lineIndex)) out.add(annotation);
        }
        return out;
    }

    /**
     * This uses the same test as annotationsForLine but stops at the first match.
     */
    boolean hasAnnotationOnLine(int lineIndex) {
        for (SongAnnotation annotation : placedAnnotations) {
            if (annotation.lineIndexes.contains(lineIndex)) return true;
        }
        return false;
    }

    /** Devuelve {@code other} si existe; si es {@code null}, esta misma instancia. */
    SongMeaning withTranslations(SongMeaning other) {
        // other replaces this whole meaning. Nothing from this instance is merged into it.
        return other == null ? this : other;
    }
}
