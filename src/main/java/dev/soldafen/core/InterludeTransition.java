/*
 * Easing math for entering and leaving an interlude: elapsed time maps to 0..1 and is eased by a
 * smoothstep curve. When animation is disabled, the result snaps to its end state.
 */
package dev.soldafen.core;

/**
 * 换行过渡的纯逻辑计算。
 * 进入过渡比退出过渡更快；进入时缩放从 0.94 回到正文尺寸。
 */
final class InterludeTransition {

    static final long ENTER_MS = 180L;
    static final long EXIT_MS = 320L;

    private InterludeTransition() {}

    static float enter(long startMs, double positionMs, boolean enabled) {
        // Progress is playback time since start over 180 ms; 90 ms in gives smooth(0.5) = 0.5.
        return enabled ? smooth((float) ((positionMs - startMs) / ENTER_MS)) : 1f;
    }

    static float exit(long elapsedMs, boolean enabled) {
        return enabled ? 1f - smooth(elapsedMs / (float) EXIT_MS) : 0f;
    }

    static float scale(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        return 0.94f + clamped * 0.06f;
    }

    private static float smooth(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }

    static boolean canExit(long rememberedPositionMs, long positionMs, boolean enabled) {
        // Exit is allowed only if playback has not moved backward and at most 400 ms passed since
        // the remembered position.
        return enabled && positionMs >= rememberedPositionMs && positionMs - rememberedPositionMs <= 400L;
    }
}
