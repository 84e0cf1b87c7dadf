/*
 * Adapts Google AdListener events to an AdCallback, forwarding each one only when a callback was
 * given, so a null callback drops every event.
 */
package com.prisario.adv.admob;

import com.google.android.gms.ads.AdListener;
import com.prisario.adv.core.AdCallback;

public class AdmobListener extends AdListener {

    private AdCallback callback;

    public AdmobListener(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdClosed() {
        if (this.callback != null) {
            this.callback.onAdClosed();
        }
    }

    @Override
    public void onAdOpened() {
        if (this.callback != null) {
            this.callback.onAdOpened();
        }
    }

    @Override
    public void onAdLoaded() {
        if (this.callback != null) {
            this.callback.onAdLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (this.callback != null) {
            // A failure reaches the callback only as a message, e.g. error code 3 becomes "Admob
            // failed to load, error code is 3".
            this.callback.onAdFailed("Admob failed to load, error code is " + errorCode);
        }
    }
}
