package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Annotation of Genius, with a fragment of lyrics attached. */
final class SongAnnotation {

    final String id;
    /** Fragmento de lyric anotado. */
    final String fragment;
    /** Texto de la anotación. */
    final String body;
    /** Enlace a la anotación. */
    final String url;
    /** true -> nota de "Descripción"; false -> nota ligada a un fragmento. */
    final boolean description;
    final int votes;
    /** Tipo de referente de Genius. */
    final String classification;
    /** Índices de línea donde se ancla esta nota; vacío = sin anclar. */
    final List<Integer> lineIndexes;

    SongAnnotation(String id, String fragment, String body, String url, boolean description,
                   int votes, String classification) {
        this(id, fragment, body, url, description, votes, classification, Collections.<Integer>emptyList());
    }

    SongAnnotation(String id, String fragment, String body, String url, boolean description,
                   int votes, String classification, List<Integer> lineIndexes) {
        // Null strings become "". Only fragment and body are trimmed, while id, url and
        // classification are kept as given.
        this.id = id == null ? "" : id;
        this.fragment = fragment == null ? "" : fragment.trim();
        this.body = body == null ? "" : body.trim();
        this.url = url == null ? "" : url;
        this.description = description;
        this.votes = votes;
        this.classification = classification == null ? "" : classification;
        // The list is copied into an unmodifiable one, so later changes by the caller do not reach
        // it. Null becomes empty.
        this.lineIndexes = lineIndexes == null
            ? Collections.<Integer>emptyList()
            : Collections.unmodifiableList(new ArrayList<>(lineIndexes));
    }

    /** Copia con otros índices de línea. */
    SongAnnotation withLines(List<Integer> newLines) {
        // newLines is copied again by the constructor. Passing null or an empty list leaves the
        // copy unplaced.
        return new SongAnnotation(id, fragment, body, url, description, votes, classification, newLines);
    }

    /** true si se ancla a alguna línea. */
    boolean isPlaced() {
        return !lineIndexes.isEmpty();
    }

    /** Clave de caché por anotación: id + los primeros 64 caracteres del cuerpo. */
    String cacheKey() {
        // The body is already trimmed here. For example, id "42" with body "Hi" gives "42|Hi".
        // Bodies that differ only after 64 characters share a key.
        return id + "|" + (body.length() > 64 ? body.substring(0, 64) : body);
    }
}
