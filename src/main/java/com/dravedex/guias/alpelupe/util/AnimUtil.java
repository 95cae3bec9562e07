/*
 * Animates a view's height in pixels by writing each animated value into its layout params.
 */
package com.dravedex.guias.alpelupe.util;

import android.animation.ValueAnimator;
import android.view.View;

public class AnimUtil {

    /** Anima la altura de la vista. */
    public static void animateHeight(View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            // Setting the params field alone does not redraw the view, so requestLayout applies
            // the new height on each animation frame.
            view.requestLayout();
        });
        animator.start();
    }
}
