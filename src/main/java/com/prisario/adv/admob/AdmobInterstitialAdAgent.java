/*
 * Wraps one full-screen InterstitialAd. setCallback installs a listener that forwards events and
 * tracks readiness, loadAd requests an ad with the shared request settings, and show displays it.
 * The listener removes itself after the ad closes or fails to load. setCallback must therefore be
 * called again before the next loadAd for callbacks and the loaded flag to work.
 */
package com.prisario.adv.admob;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.InterstitialAd;
import com.prisario.adv.AdLog;
import com.prisario.adv.core.AdCallback;
import com.prisario.adv.core.AdUtils;
import com.prisario.adv.core.agent.InterstitialAgent;

public class AdmobInterstitialAdAgent extends InterstitialAgent {

    private final InterstitialAd interstitialAd;
    /**
     * True from onAdLoaded until the ad opens or a new load starts, so each loaded ad counts as
     * ready for one show.
     */
    private boolean loaded;

    public AdmobInterstitialAdAgent(Context context, String adUnitId) {
        super(context);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdUtils.normalizeUnitId(adUnitId));
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isLoading() {
        return interstitialAd != null && interstitialAd.isLoading();
    }

    @Override
    public void loadAd() {
        // Reset before requesting so an ad that was already used is not reported as ready while
        // the new one loads.
        loaded = false;
        long current = SystemClock.elapsedRealtime();
        interstitialAd.loadAd(AdmobRequestHelper.buildRequest());
        AdLog.debug("AdmobInterstitialAdAgent", "loadAd:" + (SystemClock.elapsedRealtime() - current));
    }

    @Override
    public void setCallback(AdCallback callback) {
        interstitialAd.setAdListener(new AdmobListener(callback) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Cleared when the ad opens so callers do not treat the same ad as showable twice.
                loaded = false;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Once detached, later events from this ad reach no callback until setCallback
                // runs again.
                interstitialAd.setAdListener(null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                interstitialAd.setAdListener(null);
                AdLog.debug("AdmobInterstitialAdAgent", "onAdFailedToLoad:" + errorCode);
            }
        });
    }

    @Override
    public void show() {
        interstitialAd.show();
    }
}
