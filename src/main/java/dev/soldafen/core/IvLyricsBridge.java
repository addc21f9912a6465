package dev.soldafen.core;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

/** The app's side of the host module: what module code in the host process may call. Main thread only. */
public final class IvLyricsBridge {
    /** The surfaces each owner hid, to show again on uncover. */
    private static final Map<Object, List<View>> HIDDEN = new WeakHashMap<>();

    private IvLyricsBridge() {}

    /**
     * Hides the shown video surfaces (SurfaceView, TextureView) under root and remembers them for
     * owner; covering again first shows what owner hid before.
     */
    public static void coverPlayerSurfaces(Object owner, View root) {
        uncoverPlayerSurfaces(owner);
        List<View> hidden = new ArrayList<>();
        hide(root, hidden);
        HIDDEN.put(owner, hidden);
    }

    /** Shows again what owner hid; nothing happens when owner hid nothing. */
    public static void uncoverPlayerSurfaces(Object owner) {
        List<View> hidden = HIDDEN.remove(owner);
        if (hidden == null) return;
        for (View view : hidden) view.setVisibility(View.VISIBLE);
    }

    /** The app's texts in the UI language the user chose, for module views: key -> text. */
    public static Function<String, String> texts(Context context) {
        String uiLang = new AiLyricsSettings(context).snapshot().uiLang;
        return key -> AppI18n.t(uiLang, key);
    }

    private static void hide(View view, List<View> hidden) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof SurfaceView || view instanceof TextureView) {
            // INVISIBLE keeps the player's layout as it is.
            view.setVisibility(View.INVISIBLE);
            hidden.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) hide(group.getChildAt(i), hidden);
        }
    }
}
