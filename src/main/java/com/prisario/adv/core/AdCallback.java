/*
 * Base callback whose methods forward each event to an optional parent, which lets callbacks be
 * chained. A subclass that overrides a method and calls super keeps the chain going, and one
 * without a parent ignores events.
 */
package com.prisario.adv.core;

public class AdCallback {

    private AdCallback parent;

    public AdCallback() {
    }

    public AdCallback(AdCallback parent) {
        this.parent = parent;
    }

    public void onAdLoaded() {
        if (parent != null) {
            parent.onAdLoaded();
        }
    }

    public void onAdFailed(String error) {
        if (parent != null) {
            parent.onAdFailed(error);
        }
    }

    public void onAdOpened() {
        if (parent != null) {
            parent.onAdOpened();
        }
    }

    public void onAdClosed() {
        if (parent != null) {
            parent.onAdClosed();
        }
    }
}
