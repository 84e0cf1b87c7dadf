/*
 * Implements Animation.AnimationListener with three empty callbacks, so a subclass overrides only
 * the animation events it cares about.
 */
package com.lb.library;

import android.view.animation.Animation;

/**
 * AnimationListener with empty methods: override the ones needed.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
