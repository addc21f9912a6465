package dev.soldafen.spotify;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Checks by reflection that a mapping's symbols exist under the host's
 * class loader, collecting the name of every failing anchor.
 */
final class SpotifyMappingCheck {

    /**
     * One anchor per failing probe, in check order; a probe stops at its first failure, so later
     * symbols in that probe go unreported.
     */
    private final List<String> missing = new ArrayList<>();
    private final ClassLoader cl;

    private SpotifyMappingCheck(ClassLoader cl) {
        this.cl = cl;
    }

    /**
     * An empty result means every declared symbol was found. m must be non-null; compose is
     * checked against the card's composer type, so both sections are needed. The returned list is
     * the checker's own ArrayList.
     */
    static List<String> problems(SpotifyMapping m, ClassLoader cl) {
        SpotifyMappingCheck c = new SpotifyMappingCheck(cl);
        c.card(m.card);
        c.compose(m.compose, m.card.composer);
        c.availability(m.availability);
        c.presence(m.presence);
        c.unit(m.unit);
        if (m.metadata != null) c.metadata(m.metadata);
        if (m.inline != null) c.inline(m.inline, m.compose);
        if (m.order != null) c.order(m.order);
        if (m.video != null) c.video(m.video);
        if (m.karaoke != null) c.karaoke(m.karaoke);
        return c.missing;
    }

    private interface Probe { void run() throws ReflectiveOperationException; }

    /**
     * RuntimeException is caught too, so a null name, a null field value or a failed field read is
     * recorded as missing instead of aborting the whole check.
     */
    private void at(String anchor, Probe p) {
        try {
            p.run();
        } catch (ReflectiveOperationException | RuntimeException e) {
            missing.add(anchor);
        }
    }

    private Class<?> type(String name) throws ClassNotFoundException {
        // Loads without running static initializers; probes that read static fields still
        // initialize the class.
        return Class.forName(name, /* initialize */ false, cl);
    }

    private void card(SpotifyMapping.Card k) {
        at("card.owner", () -> {
            Class<?> owner = type(k.owner);
            Class<?> composer = type(k.composer);
            // Scans all declared methods because only the name and three parameter positions are
            // pinned; the first match ends the probe.
            for (Method method : owner.getDeclaredMethods()) {
                Class<?>[] p = method.getParameterTypes();
                if (method.getName().equals(k.renderer)
                        && Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() == void.class
                        && p.length == 10
                        && p[8] == composer
                        && p[9] == int.class) {
                    return;
                }
            }
            throw new NoSuchMethodException("card renderer");
        });
    }

    private void compose(SpotifyMapping.Compose c, String cardComposer) {
        at("compose.interop", () -> {
            Class<?> fn = type(c.function);
            Class<?> mod = type(c.modifier);
            Class<?> renderOwner = type(c.renderOwner);
            if (!fn.isInterface()) throw new NoSuchMethodException("compose function");
            renderOwner.getDeclaredMethod(c.renderer,
                    fn, mod, fn, type(cardComposer),
                    int.class, int.class);
        });
        at("compose.aspect", () -> type(c.aspect)
                .getDeclaredConstructor(float.class, boolean.class));
    }

    private void availability(SpotifyMapping.Availability a) {
        at("availability.provider", () -> {
            Class<?> owner = type(a.owner);
            Class<?> track = type(SpotifyMapping.CONTEXT_TRACK);
            Method m = a.branch == null
                    ? owner.getDeclaredMethod(a.method, track, String.class)
                    : owner.getDeclaredMethod(a.method, track);
            if (!m.getReturnType().getName().equals("io.reactivex.rxjava3.core.Maybe")) {
                throw new NoSuchMethodException("availability return type");
            }
        });
        at("availability.model", () -> {
            Class<?> state = type(a.state);
            // The static seed field holds an instance whose field "a" gives the value; that
            // value's runtime class must exactly match the model constructor's first parameter.
            Object value = state.getField(a.seed).get(null);
            // A null value here fails at getClass and is reported as availability.model.
            value = state.getField("a").get(value);
            type(a.model).getConstructor(value.getClass(), String.class,
                    String.class, String.class, String.class, String.class);
        });
        at("availability.card",
                () -> type(a.card).getConstructor(type(a.model)));
    }

    private void presence(SpotifyMapping.Presence p) {
        at("presence.sections", () -> {
            if (!type(p.section).isAssignableFrom(type(p.lyrics))) {
                throw new NoSuchMethodException("section shape");
            }
        });
        at("presence.event", () -> {
            Class<?> track = type(SpotifyMapping.CONTEXT_TRACK);
            Class<?> event = type(p.event);
            // Arity 3: (track, String, List); otherwise the five-argument form.
            if (p.eventArity == 3) {
                event.getDeclaredConstructor(track,
                        String.class, List.class);
                return;
            }
            event.getDeclaredConstructor(track,
                    String.class, List.class, List.class, type(p.eventExtra));
        });
    }

    private void unit(String name) {
        // Not every build declares a unit symbol.
        if (name == null) return;
        // Reading the static field forces initialization of the unit class.
        at("kotlin.unit", () -> type(name).getField("a").get(null));
    }

    private void metadata(SpotifyMapping.Metadata m) {
        at("metadata.client", () -> type(m.client).getMethod(m.requestMethod, type(m.request)));
        at("metadata.request", () -> type(m.request)
                .getConstructor(String.class, boolean.class, type("kotlin.jvm.functions.Function1")));
        at("metadata.track", () -> type(m.track));
    }

    private void inline(SpotifyMapping.Inline i, SpotifyMapping.Compose c) {
        at("inline.renderer", () -> {
            // Only the five-Object-parameter overload is accepted; a renderer with typed
            // parameters is not found.
            if (type(i.renderer).getDeclaredMethod(i.rendererMethod,
                    Object.class, Object.class, Object.class,
                    Object.class, Object.class).getParameterCount() != 5) {
                throw new NoSuchMethodException("inline renderer");
            }
            // rendererBranch is optional, but when set it must name a public int field.
            if (i.rendererBranch != null
                    && type(i.renderer).getField(
                    i.rendererBranch).getType() != int.class) {
                throw new NoSuchFieldException("inline branch");
            }
            type(i.model);
            type(i.composer);
        });
        if (i.visibility != null) {
            at("inline.visibility", () -> type(i.visibility)
                    .getDeclaredMethod("invokeSuspend", Object.class));
        }
        if (i.availability != null) {
            at("inline.availability", () -> type(i.availability)
                    .getDeclaredMethod("invokeSuspend", Object.class));
        }
        if (i.menu != null) {
            at("inline.menu", () -> {
                type(i.menu).getDeclaredMethod("apply", Object.class);
                type(i.trackGate).getDeclaredMethod(i.trackGateMethod,
                        type(SpotifyMapping.CONTEXT_TRACK));
            });
        }
        at("inline.modifier", () -> {
            Class<?> modifier = type(c.modifier);
            // Always probed, unlike fillMaxWidth and padding.
            type(i.emptyModifier).getField("a").get(null);
            if (i.fillMaxWidth != null) {
                type(i.fillMaxWidth).getMethod("f", float.class, modifier);
            }
            if (i.padding != null) {
                type(i.padding).getMethod("y",
                        float.class, float.class, int.class, modifier);
            }
        });
    }

    private void order(SpotifyMapping.Order o) {
        at("order.filter", () -> {
            Class<?> state = type(o.state);
            Method m = type(o.owner).getDeclaredMethod(o.filter,
                    state, Set.class);
            if (!Modifier.isStatic(m.getModifiers())
                    || m.getReturnType() != ArrayList.class
                    || !state.isInterface()) {
                throw new NoSuchMethodException("order filter");
            }
            type(o.section);
            Class<?> lyrics = type(o.lyrics);
            if (!type(o.section).isAssignableFrom(lyrics)) {
                throw new NoSuchMethodException("order shape");
            }
        });
    }

    private void video(SpotifyMapping.Video v) {
        at("video.renderer", () -> {
            type(v.renderer).getDeclaredMethod(
                    v.update, Object.class, type(v.updateContext));
            type(v.renderer).getDeclaredMethod(v.view);
            type(v.button);
        });
    }

    private void karaoke(SpotifyMapping.Karaoke k) {
        at("karaoke.settings", () -> {
            if (type(k.settings).getDeclaredField("a").getType() != boolean.class) {
                throw new NoSuchFieldException("offline state");
            }
        });
        at("karaoke.optional", () -> {
            type(k.optional).getMethod("c");
            type(k.optional).getMethod("b");
        });
        at("karaoke.shapes", () -> {
            type(k.response);
            type(k.lyricsShape);
            type(k.supportShape);
        });
        at("karaoke.repository", () -> {
            type(k.mapper).getField("c");
            type(k.repository).getField("d");
        });
        at("karaoke.player", () -> {
            type(k.pool).getMethod("c");
            type(k.stateFlow).getMethod("e");
        });
        at("karaoke.services", () -> {
            // An empty list counts as a failure so that a karaoke section with no service types is
            // reported.
            if (k.services.isEmpty()) throw new NoSuchMethodException("no service types");
            for (String service : k.services) type(service);
        });
    }
}
