/*
 * Fades a view through its ViewPropertyAnimator, making it visible before a fade-in and hiding it
 * after a fade-out; the short overload uses no delay and no end action.
 */
package com.caltafen.popupvideoplayer.util;

import android.view.View;

/**
 * Fades views in and out. A view that fades out ends GONE.
 */
public class ControlsAnimator {

    public static void animateView(View view, boolean show, long duration) {
        animateView(view, show, duration, 0, null);
    }

    /**
     * Starts after delay ms and runs endAction, when not null, once the fade has ended. A newer
     * animation of the same view cancels this one, and then neither GONE nor endAction follows.
     */
    public static void animateView(final View view, final boolean show, long duration, long delay, final Runnable endAction) {
        if (show) {
            // Made visible before alpha rises, since a GONE view would fade in unseen.
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(show ? 1f : 0f).setDuration(duration).setStartDelay(delay).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Hiding waits for the end action, so a view fading out stays VISIBLE and can
                // still take touches until the fade is done.
                if (!show) {
                    view.setVisibility(View.GONE);
                }
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
    }
}
