package dev.soldafen.spotify;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import dev.soldafen.core.IvLyricsBridge;

/**
 * Covers the player surfaces through {@link IvLyricsBridge} once the resting player root has drawn
 * a frame while still offscreen, and uncovers them again when the root changes, a prewarm starts or
 * the activity pauses.
 */
final class PlayerSurfaceCover implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private View restingRoot;
    private boolean covered;
    private boolean prewarming;
    private boolean prewarmFromCover;
    private boolean resumed;
    private boolean released;
    private int armGeneration;
    private View drawRoot;
    private ViewTreeObserver drawObserver;
    private ViewTreeObserver.OnDrawListener drawListener;

    PlayerSurfaceCover(Activity activity) {
        this.activity = activity;
        activity.registerActivityLifecycleCallbacks(this);
    }

    /** Remembers the resting player root and starts watching it for a coverable frame. */
    void settledOpen(View root) {
        if (!released && root != null) {
            restingRoot = root;
            arm();
        }
    }

    /** Forgets the resting root and shows the player surfaces again. */
    void uncover() {
        restingRoot = null;
        prewarming = false;
        disarm();
        setCovered(false);
    }

    /**
     * Temporarily uncovers and stops watching, remembering whether the surfaces were covered so that
     * {@link #endPrewarm()} can restore that state.
     */
    void prewarm() {
        if (!released && restingRoot != null && !prewarming) {
            prewarming = true;
            // Read before setCovered(false) clears it.
            prewarmFromCover = covered;
            disarm();
            setCovered(false);
        }
    }

    void endPrewarm() {
        if (!prewarming) {
            return;
        }
        prewarming = false;
        if (restingRoot == null) {
            return;
        }
        // If the surfaces were covered before the prewarm and the root still qualifies, cover at
        // once instead of waiting for another frame.
        if (prewarmFromCover && canCover(restingRoot)) {
            setCovered(true);
        } else {
            arm();
        }
    }

    void release() {
        if (released) {
            return;
        }
        uncover();
        released = true;
        activity.unregisterActivityLifecycleCallbacks(this);
    }

    /** Watch next-frame draw passes; after a deferred turn they must prove the player stayed nearly offscreen. */
    private void arm() {
        disarm();
        // Disarm runs first, so at most one listener is ever registered, even when arming is
        // refused.
        if (restingRoot == null || !resumed || covered || prewarming) {
            return;
        }
        int generation = armGeneration;
        View root = restingRoot;
        ViewTreeObserver.OnDrawListener listener = new ViewTreeObserver.OnDrawListener() {
            private boolean drawn;

            @Override
            public void onDraw() {
                // Acts once per arm, and only on a frame where the root's translation is at most
                // 0.5px; frames drawn while it is further moved are skipped.
                if (drawn || generation != armGeneration || root.getTranslationY() > 0.5f) {
                    return;
                }
                drawn = true;
                // Deferred one animation turn; the generation check catches a disarm, pause or
                // uncover that happened in between.
                root.postOnAnimation(() -> {
                    if (generation != armGeneration) {
                        return;
                    }
                    // Disarms before covering, so the listener is removed and the generation moves
                    // on.
                    disarm();
                    if (canCover(root)) {
                        setCovered(true);
                    }
                });
            }
        };
        drawRoot = root;
        drawObserver = root.getViewTreeObserver();
        drawListener = listener;
        drawObserver.addOnDrawListener(listener);
    }

    private void disarm() {
        // Bumping the generation makes any pending draw listener or posted callback from an
        // earlier arm return without acting, even if removal below misses it.
        armGeneration++;
        if (drawListener != null) {
            if (drawObserver.isAlive()) {
                drawObserver.removeOnDrawListener(drawListener);
            }
            // The root's observer can change after arming, for example on attach, so the listener
            // is removed from both the stored and the current observer.
            ViewTreeObserver currentDrawObserver = drawRoot.getViewTreeObserver();
            if (currentDrawObserver != drawObserver && currentDrawObserver.isAlive()) {
                currentDrawObserver.removeOnDrawListener(drawListener);
            }
        }
        drawRoot = null;
        drawObserver = null;
        drawListener = null;
    }

    /** The cover rule: a root that is still the resting player, laid out, shown, and still offscreen. */
    private boolean canCover(View root) {
        return !released
                && resumed
                && restingRoot == root
                && root.isAttachedToWindow()
                && root.isLaidOut()
                && root.isShown()
                && root.getWindowVisibility() == View.VISIBLE
                && root.getTranslationY() <= 0.5f;
    }

    private void setCovered(boolean cover) {
        // The bridge is only called on a real change, so repeated uncovers are harmless.
        if (covered == cover) {
            return;
        }
        covered = cover;
        if (cover) {
            IvLyricsBridge.coverPlayerSurfaces(this, restingRoot);
        } else {
            IvLyricsBridge.uncoverPlayerSurfaces(this);
        }
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        resumed = true;
        if (restingRoot != null) {
            arm();
        }
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        resumed = false;
        // Clearing this makes a later endPrewarm a no-op.
        prewarming = false;
        disarm();
        setCovered(false);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
