package dev.soldafen.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

/**
 * Paleta fija de la pantalla Settings, según el eje claro/oscuro. Solo los tokens de acento (e info)
 * pueden sustituirse por un color externo vía {@link #resolve} / {@link #withAccent}.
 */
final class SettingsPalette {

    static final String THEME_DARK = "dark";
    static final String THEME_LIGHT = "light";
    static final String THEME_SYSTEM = "system";

    // Acentos predefinidos; el índice 0 significa "sin acento propio" (se mantiene el de la paleta).
    static final int[] ACCENT_PRESETS = {
        0x00000000,
        0xFF36D167, 0xFF009688, 0xFF9C27B0, 0xFFE91E63,
        0xFFFF9800, 0xFFF44336, 0xFFFF7AA2
    };

    /**
     * The 35 colors are positional, in the exact order of the constructor parameters, from bg
     * through divider.
     */
    static final SettingsPalette DARK = new SettingsPalette(true,
        0xFF000000, 0xFF1A1A1C, 0xFF333333, 0xFF434343, 0xFF505050,
        0xFF2D2D2D, 0x14FFFFFF, 0x22FFFFFF, 0xFF404040,
        0xFFF2F2F2, 0xCCFFFFFF, 0x80FFFFFF, 0x66FFFFFF,
        0xFF277AF7, 0xFF4788FF, 0xFF2B3B54, 0xFF277AF7, 0xFFFFFFFF,
        0xFFF2F2F2, 0xFF000000,
        0xFF36D167, 0xFF1A3825, 0xFFF5A623, 0xFF3E2F1B,
        0xFFF72727, 0xFF310808, 0xFF4788FF, 0xFF1E2D45,
        0xFF505050, 0x22FFFFFF,
        0xFFD4D4D8, 0xFFE9A23B, 0xFF3FBF8A, 0xFF242424, 0xFF393939);

    static final SettingsPalette LIGHT = new SettingsPalette(false,
        0xFFF7F7F7, 0xFFF0F0F0, 0xFFF0F0F0, 0xFFE8E8E8, 0xFFDCDCDC,
        0xFFFFFFFF, 0x12000000, 0x1C000000, 0xFFD9D9D9,
        0xFF000000, 0xCC000000, 0x99000000, 0x66000000,
        0xFF3482FF, 0xFF3482FF, 0xFFEAF2FF, 0xFF3482FF, 0xFFFFFFFF,
        0xFF111111, 0xFFFFFFFF,
        0xFF1E9E49, 0xFFDFFAE4, 0xFFD48806, 0xFFFFF0DB,
        0xFFE02020, 0xFFF8E2E2, 0xFF3482FF, 0xFFEAF2FF,
        0xFFE6E6E6, 0x16000000,
        0xFF3F3F46, 0xFFC27612, 0xFF15845A, 0xFFFFFFFF, 0xFFE0E0E0);

    /** Paleta oscura translúcida, pensada para dibujarse sobre la carátula. */
    static final SettingsPalette ARTWORK = new SettingsPalette(true,
        0x00000000, 0x12FFFFFF, 0x1FFFFFFF, 0x2BFFFFFF, 0x33FFFFFF,
        0x0FFFFFFF, 0x1AFFFFFF, 0x24FFFFFF, 0x33FFFFFF,
        0xFFFFFFFF, 0xE6FFFFFF, 0xA6FFFFFF, 0x70FFFFFF,
        0xFF9CC2FF, 0xFFFFFFFF, 0x269CC2FF, 0x8C9CC2FF, 0xFF0B1020,
        0xFFFFFFFF, 0xFF000000,
        0xFF7BE0A3, 0x1F7BE0A3, 0xFFFFC65C, 0x1FFFC65C,
        0xFFFF7B72, 0x1FFF7B72, 0xFF9CC2FF, 0x1A9CC2FF,
        0x4DFFFFFF, 0x24FFFFFF,
        0xFFD4D4D8, 0xFFE9A23B, 0xFF3FBF8A, 0x1AFFFFFF, 0x24FFFFFF);

    final boolean dark;

    // fondos + superficies
    final int bg, surface, surface2, surface3, surface4;
    // relieve y líneas
    final int raise, line, line2, line3;
    // tipografía
    final int text, text2, text3, text4;
    // acento
    final int accent, accentText, accentSoft, accentLine, accentInk;
    final int ink, inkText;
    // confirm / advertencia / peligro / info
    final int ok, okSoft;
    final int warn, warnSoft;
    final int danger, dangerSoft;
    final int info, infoSoft;
    // misceláneos
    final int switchOff;
    final int ripple;
    // capas de letra (original / fonética / traducción), carta y divisor
    final int layerOriginal, layerPhonetic, layerTranslation;
    final int card, divider;

    private SettingsPalette(boolean dark,
            int bg, int surface, int surface2, int surface3, int surface4,
            int raise, int line, int line2, int line3,
            int text, int text2, int text3, int text4,
            int accent, int accentText, int accentSoft, int accentLine, int accentInk,
            int ink, int inkText,
            int ok, int okSoft, int warn, int warnSoft,
            int danger, int dangerSoft, int info, int infoSoft,
            int switchOff, int ripple,
            int layerOriginal, int layerPhonetic, int layerTranslation, int card, int divider) {
        this.dark = dark;
        this.bg = bg; this.surface = surface; this.surface2 = surface2;
        this.surface3 = surface3; this.surface4 = surface4;
        this.raise = raise; this.line = line; this.line2 = line2; this.line3 = line3;
        this.text = text; this.text2 = text2; this.text3 = text3; this.text4 = text4;
        this.accent = accent; this.accentText = accentText;
        this.accentSoft = accentSoft; this.accentLine = accentLine; this.accentInk = accentInk;
        this.ink = ink; this.inkText = inkText;
        this.ok = ok; this.okSoft = okSoft; this.warn = warn; this.warnSoft = warnSoft;
        this.danger = danger; this.dangerSoft = dangerSoft; this.info = info; this.infoSoft = infoSoft;
        this.switchOff = switchOff; this.ripple = ripple;
        this.layerOriginal = layerOriginal;
        this.layerPhonetic = layerPhonetic;
        this.layerTranslation = layerTranslation;
        this.card = card;
        this.divider = divider;
    }

    /**
     * Base fija sin acento adaptado según el eje: {@link #THEME_LIGHT} -> {@link #LIGHT}, cualquier otro
     * valor (incluido {@code null}) -> {@link #DARK}.
     */
    static SettingsPalette forTheme(String themePref) {
        if (THEME_LIGHT.equals(themePref)) return LIGHT;
        return DARK;
    }

    /**
     * Elige la base según el tema ({@link #THEME_SYSTEM} sigue el modo noche del sistema; sin contexto cae a
     * oscuro) y aplica el acento: el del sistema (API 31+) si se pide y es válido, si no {@code artworkColor};
     * un acento 0 deja la base tal cual.
     */
    static SettingsPalette resolve(Context context, String themePref, boolean adaptToArtwork, int artworkColor) {
        // Only "light" gives a light base. "system" follows the night mode, but without a context
        // it falls to dark. Any other value, null included, is dark.
        boolean dark = !THEME_LIGHT.equals(themePref)
                && (!THEME_SYSTEM.equals(themePref) || context == null
                    || (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES);
        SettingsPalette base;
        if (dark) base = DARK;
        else base = LIGHT;

        if (adaptToArtwork && context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A dark base takes the lighter 300 shade of the system accent, and a light base takes
            // the 500 shade.
            int systemAccentRes = base.dark ? android.R.color.system_accent1_300 : android.R.color.system_accent1_500;
            try {
                int deviceAccent = context.getResources().getColor(systemAccentRes, context.getTheme());
                // A system color with all-zero RGB counts as missing and keeps the passed color.
                // Any other value replaces artworkColor and is forced opaque.
                if ((deviceAccent & 0x00FFFFFF) != 0x00000000) artworkColor = deviceAccent | 0xFF000000;
            } catch (RuntimeException ignored) {
                // si falla la carga del color, se queda en el color ya pasado
            }
        }
        // Only exactly 0 leaves the base untouched. Opaque black (0xFF000000) is nonzero, so it is
        // still applied as an accent.
        if (artworkColor != 0x00000000) return base.withAccent(artworkColor);
        return base;
    }

    /** Reconstruye esta paleta sustituyendo los tokens de acento e info — resto idéntico. */
    SettingsPalette withAccent(int accentColor) {
        // The incoming alpha is dropped, so accent and accentLine are always opaque.
        int rgb = accentColor | 0xFF000000;
        // This moves 24% (dark) or 14% (light) from the surface toward the accent. For example,
        // 0xFF36D167 on the light base gives 0xFFE3F9EA.
        int accentSoftLocal = blend(dark ? 0xFF1A1A1A : 0xFFFFFFFF, rgb, dark ? 0.24f : 0.14f);
        // On a dark base the accent is lightened 22% toward white. On a light base it is darkened
        // 8% toward black.
        int accentTextLocal = dark ? blend(rgb, 0xFFFFFFFF, 0.22f) : blend(rgb, 0xFF000000, 0.08f);
        // Bright accents (luminance above 0.45) get near-black ink, and darker accents get white.
        int accentInkLocal = ArtworkColorPicker.luminance(rgb) > 0.45 ? 0xFF111111 : 0xFFFFFFFF;
        // Arguments are positional and must follow the constructor order. info and infoSoft reuse
        // the derived accent text and soft colors, so they change together with the accent.
        return new SettingsPalette(dark, bg, surface, surface2, surface3, surface4, raise, line, line2, line3,
                text, text2, text3, text4, rgb, accentTextLocal, accentSoftLocal, rgb, accentInkLocal,
                this.ink, this.inkText, ok, okSoft, warn, warnSoft, danger, dangerSoft,
                accentTextLocal, accentSoftLocal, switchOff, ripple,
                layerOriginal, layerPhonetic, layerTranslation, card, divider);
    }

    /**
     * This is linear interpolation per channel from a (t = 0) to b (t = 1). t is clamped to [0,
     * 1], input alpha is ignored and the result is always opaque.
     */
    private static int blend(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.argb(255, Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, bl)));
    }

    /** Eje claro/oscuro de esta paleta como token usable por {@link #forTheme}. */
    String theme() {
        // Palettes are reduced to only dark or light. ARTWORK or an accented palette maps back
        // through forTheme to the plain DARK or LIGHT base.
        return dark ? THEME_DARK : THEME_LIGHT;
    }
}
