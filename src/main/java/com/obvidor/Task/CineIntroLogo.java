/*
 * Extends the cached-logo view with an entry animation. Each time the view is attached to a
 * window, it fades in and grows to full size.
 */
package com.obvidor.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;

public final class CineIntroLogo extends mATVView {

    public CineIntroLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The start state is set before animating, so every attach replays from 25% opacity and
        // 90% scale up to full over 700 ms.
        setAlpha(0.25F);
        setScaleX(0.90F);
        setScaleY(0.90F);

        ViewPropertyAnimator animator = animate();
        animator.alpha(1.0F);
        animator.scaleX(1.0F);
        animator.scaleY(1.0F);
        animator.setDuration(700L);
        animator.start();
    }
}
