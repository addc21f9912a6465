package dev.soldafen.spotify;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Obfuscated Spotify symbol names for each supported build. Sections that a
 * build does not declare are null.
 */
public final class SpotifyMapping {

    /**
     * Unmapped class name shared by every build; the check uses it as a parameter type for the
     * availability provider, the track event and the inline track gate.
     */
    public static final String CONTEXT_TRACK =
            "com.spotify.player.model.ContextTrack";

    public static final String METADATA_BATCH =
            "com.spotify.metadata.cosmos.proto.MetadataCosmos$MultiResponse";
    public static final String METADATA_TRACK =
            "com.spotify.metadata.proto.Metadata$Track";

    public static final String PLAYER_STATE = "com.spotify.player.model.AutoValue_PlayerState";
    public static final String PLAYBACK_QUALITY = "com.spotify.player.model.PlaybackQuality";

    /** Fullscreen lyrics view host activity. */
    public static final String FULLSCREEN =
            "com.spotify.lyrics.fullscreenview.page.LyricsFullscreenPageActivity";

    /** The lyrics card's static row renderer and the composer type it takes. */
    public static final class Card {
        /** Owner of the row renderer. */
        public final String owner, renderer, composer;

        /**
         * The check requires owner to declare a static void method named renderer with ten
         * parameters, the ninth being composer and the tenth int.
         */
        Card(String owner, String renderer, String composer) {
            this.owner = owner;
            this.renderer = renderer;
            this.composer = composer;
        }
    }

    /** Compose interop types and the static renderer that takes them. */
    public static final class Compose {
        /**
         * The check requires function to be an interface and renderer to take (function, modifier,
         * function, card composer, int, int); aspect needs a (float, boolean) constructor.
         */
        public final String function, modifier, renderOwner, renderer, aspect;

        Compose(String function, String modifier, String renderOwner,
                String renderer, String aspect) {
            this.function = function;
            this.modifier = modifier;
            this.renderOwner = renderOwner;
            this.renderer = renderer;
            this.aspect = aspect;
        }
    }

    /**
     * The per-track availability provider, its state seed, the availability
     * model and the card built from it.
     */
    public static final class Availability {
        /**
         * A null branch makes the check look up method as (track, String); a non-null branch looks
         * it up as (track) alone. The method must return an RxJava 3 Maybe.
         */
        public final String owner, method, branch, state, seed, model, card;

        Availability(String owner, String method, String branch, String state,
                     String seed, String model, String card) {
            this.owner = owner;
            this.method = method;
            this.branch = branch;
            this.state = state;
            this.seed = seed;
            this.model = model;
            this.card = card;
        }
    }

    /**
     * The lyrics section types and the track event, whose constructor shape
     * is selected by {@code eventArity}.
     */
    public static final class Presence {
        /**
         * eventArity 3 selects the (track, String, List) constructor and ignores eventExtra, which
         * may then be null; any other arity needs eventExtra, and a null there is reported
         * missing.
         */
        public final String section, lyrics, event, eventExtra;
        public final int eventArity;

        Presence(String section, String lyrics, String event,
                int eventArity, String eventExtra) {
            this.section = section;
            this.lyrics = lyrics;
            this.event = event;
            this.eventArity = eventArity;
            this.eventExtra = eventExtra;
        }
    }

    /** The metadata client, its request type and request method, and the track type. */
    public static final class Metadata {
        /**
         * requestMethod must be public on client and take request; request needs a public (String,
         * boolean, Function1) constructor.
         */
        public final String client, request, track, requestMethod;

        Metadata(String client, String request, String track, String requestMethod) {
            this.client = client;
            this.request = request;
            this.track = track;
            this.requestMethod = requestMethod;
        }
    }

    /** The inline lyrics renderer and the symbols around it. */
    public static final class Inline {
        /**
         * visibility, availability and menu are optional; trackGate and trackGateMethod are
         * checked only when menu is set. emptyModifier is always checked, so it must be set
         * whenever inline is.
         */
        public final String renderer, rendererBranch, visibility, availability,
                model, composer, menu, trackGate;

        public final String rendererMethod, trackGateMethod;

        public final String emptyModifier, fillMaxWidth, padding;

        Inline(String renderer, String rendererBranch, String visibility,
               String availability, String model, String composer, String menu,
               String trackGate, String rendererMethod, String trackGateMethod,
               String emptyModifier, String fillMaxWidth, String padding) {
            this.renderer = renderer;
            this.rendererBranch = rendererBranch;
            this.visibility = visibility;
            this.availability = availability;
            this.model = model;
            this.composer = composer;
            this.menu = menu;
            this.trackGate = trackGate;
            this.rendererMethod = rendererMethod;
            this.trackGateMethod = trackGateMethod;
            this.emptyModifier = emptyModifier;
            this.fillMaxWidth = fillMaxWidth;
            this.padding = padding;
        }
    }

    /** The static section filter and the section types it orders. */
    public static final class Order {
        /**
         * filter must be a static method (state, Set) returning ArrayList, with state an
         * interface; lyrics must be assignable to section.
         */
        public final String owner, state, section, lyrics, filter;

        Order(String owner, String state, String section, String lyrics,
              String filter) {
            this.owner = owner;
            this.state = state;
            this.section = section;
            this.lyrics = lyrics;
            this.filter = filter;
        }
    }

    /** The video lyrics renderer, its button, update method and view getter. */
    public static final class Video {
        public final String renderer, button, updateContext, update, view;

        Video(String renderer, String button, String updateContext,
              String update, String view) {
            this.renderer = renderer;
            this.button = button;
            this.updateContext = updateContext;
            this.update = update;
            this.view = view;
        }
    }

    /** Karaoke lyrics settings, shapes, repository, player and service types. */
    public static final class Karaoke {
        public final String settings, optional, response,
                lyricsShape, supportShape, mapper, repository, pool, stateFlow;

        public final List<String> services;

        Karaoke(String settings, String optional, String response,
                String lyricsShape, String supportShape, String mapper,
                String repository, String pool, String stateFlow,
                String... services) {
            this.settings = settings;
            this.optional = optional;
            this.response = response;
            this.lyricsShape = lyricsShape;
            this.supportShape = supportShape;
            this.mapper = mapper;
            this.repository = repository;
            this.pool = pool;
            this.stateFlow = stateFlow;
            // Arrays.asList wraps the varargs array in place; no services gives an empty list,
            // which the check reports as karaoke.services.
            this.services = Collections.unmodifiableList(Arrays.asList(services));
        }
    }

    /**
     * Full four-part build name, matched exactly by of().
     */
    public final String version;

    /** The host's Kotlin unit class (static field {@code a}); null when not declared. */
    public final String unit;
    /**
     * card, compose, availability and presence are set in every build and the check reads them
     * without null tests; the sections after them may be null.
     */
    public final Card card;
    public final Compose compose;
    public final Availability availability;
    public final Presence presence;
    public final Metadata metadata;
    public final Inline inline;
    public final Order order;
    public final Video video;

    public final Karaoke karaoke;

    private SpotifyMapping(String version, String unit,
            Card card,
            Compose compose, Availability availability, Presence presence,
            Metadata metadata, Inline inline, Order order, Video video,
            Karaoke karaoke) {
        this.version = version;
        this.unit = unit;
        this.card = card;
        this.compose = compose;
        this.availability = availability;
        this.presence = presence;
        this.metadata = metadata;
        this.inline = inline;
        this.order = order;
        this.video = video;
        this.karaoke = karaoke;
    }

    /**
     * Returns null for a null name or any build not listed; no prefix or partial matching is done.
     */
    public static SpotifyMapping of(String versionName) {
        if (versionName == null) return null;
        for (SpotifyMapping m : BUILDS) {
            if (m.version.equals(versionName)) return m;
        }
        return null;
    }

    /**
     * Declares every section, with a two-argument availability provider (branch null) and a
     * five-argument track event.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final SpotifyMapping V9_1_80 = new SpotifyMapping(
            "9.1.80.2221",
            "p.x181",
            new Card("p." + "g5a0", "a", "p." + "ryz"),
            new Compose("kotlin.jvm.functions.Function1",
                    "p." + "wmg0",
                    "p." + "jy81",
                    "b",
                    "p." + "p16"),
            new Availability("p." + "yca0", "d", null,
                    "p." + "f5a0", "j", "p." + "s4a0",
                    "p." + "iui0"),
            new Presence("p." + "dvi0",
                    "p." + "iui0", "p." + "mdw",
                    5, "p." + "mk61"),
            new Metadata("p." + "w1x",
                    "p." + "yh", "p." + "fs61", "b"),
            new Inline("p." + "nba0", "a", "p." + "cp5",
                    "p." + "jm7", "p." + "lba0", "p." + "ryz",
                    "p." + "b9p0",
                    "p." + "d2w0", "c1", "e",
                    "p." + "tmg0", "p." + "bo01",
                    "p." + "tld1"),
            new Order("p." + "ivi0",
                    "p." + "gx21",
                    "p." + "dvi0",
                    "p." + "iui0",
                    "c"),
            new Video("p." + "dh", "p." + "ay6", "p." + "o9t", "a",
                    "getView"),
            new Karaoke("p." + "xky0",
                    "p." + "pgk0", "p." + "eve",
                    "p." + "q4a0",
                    "p." + "p4a0", "p." + "yh",
                    "p." + "eda0",
                    "p." + "fzi0", "p." + "o131",
                    "p." + "gea0", "p." + "vja0"));
    /**
     * Declares only the four required sections; unit is null so its check is skipped, branch "a"
     * selects the one-argument provider, and arity 3 needs no eventExtra.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final SpotifyMapping V9_1_42 = new SpotifyMapping(
            "9.1.42.2058",
            null,
            new Card("p." + "zt01",
                    "b", "p." + "gge"),
            new Compose("p." + "heu",
                    "androidx.compose.ui.Modifier",
                    "p." + "f34",
                    "b",
                    "p." + "xx4"),
            new Availability("p." + "pf30",
                    "a", "a", "p." + "ea30",
                    "i", "p." + "q930",
                    "p." + "uba0"),
            new Presence("p." + "kca0",
                    "p." + "uba0", "p." + "skr",
                    3, null),
            null,
            null,
            null,
            null,
            null);
    /**
     * metadata, video and karaoke are null and are not checked; the inline entry leaves its
     * optional members null, so only the renderer, model, composer and emptyModifier are probed.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final SpotifyMapping V9_2_0 = new SpotifyMapping(
            "9.2.0.2053",
            "p.l5i1",
            new Card("p." + "pwk1", "c",
                    "p." + "y4k"),
            new Compose("p." + "x340",
                    "p." + "ozm0",
                    "p." + "lo5",
                    "a",
                    "p." + "n67"),
            new Availability("p." + "t0g0",
                    "d", null, "p." + "lsf0",
                    "j", "p." + "xrf0",
                    "p." + "wep0"),
            new Presence("p." + "ofp0",
                    "p." + "wep0", "p." + "ne00",
                    5, "p." + "hgg1"),
            null,
            new Inline("p." + "kpc0", null, null,
                    null, "p." + "yyf0",
                    "p." + "y4k", null,
                    null, "g", null, "p."
                    + "nyl", null, null),
            new Order("p." + "sfp0",
                    "p." + "m8c1",
                    "p." + "ofp0",
                    "p." + "wep0",
                    "c"),
            null,
            null);

    /** Most-recent-first; readable via {@link #versions()}. */
    private static final List<SpotifyMapping> BUILDS =
            Collections.unmodifiableList(
                    Arrays.asList(V9_2_0, V9_1_80, V9_1_42));

    /**
     * Same order as BUILDS, newest first; the list is a copy and cannot be modified.
     */
    public static List<String> versions() {
        String[] vs = new String[BUILDS.size()];
        for (int i = 0; i < vs.length; i++) vs[i] = BUILDS.get(i).version;
        return Collections.unmodifiableList(Arrays.asList(vs));
    }
}
