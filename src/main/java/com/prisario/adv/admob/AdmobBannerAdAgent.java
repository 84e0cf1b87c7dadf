/*
 * Wraps one Google Mobile Ads AdView as a BannerAgent. The constructor fixes the unit id and size,
 * and setCallback installs a listener that forwards events and raises the loaded flag. loadAd then
 * starts a request built from AdmobRequestHelper's shared settings, and showIn moves the view into
 * a container. Call setCallback before loadAd, because only that listener ever sets isLoaded to
 * true.
 */
package com.prisario.adv.admob;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.prisario.adv.AdLog;
import com.prisario.adv.core.AdCallback;
import com.prisario.adv.core.AdUtils;
import com.prisario.adv.core.agent.BannerAgent;

public class AdmobBannerAdAgent extends BannerAgent {
    private final AdView adView;
    /**
     * Cleared at the start of each load and set only by onAdLoaded, so a failed load leaves it
     * false.
     */
    private boolean loaded;

    public AdmobBannerAdAgent(Context context, String adUnitId, int bannerSize) {
        super(context);
        adView = new AdView(context);
        adView.setAdUnitId(AdUtils.normalizeUnitId(adUnitId));
        applyAdSize(bannerSize);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isLoading() {
        return adView.isLoading();
    }

    @Override
    public void loadAd() {
        // Skips the request while the view is still loading, so two loads never overlap on the
        // same view.
        if (!adView.isLoading()) {
            AdLog.log("AdmobBannerAdAgent->loadAd");
            loaded = false;
            // Measures only how long the loadAd call takes to return, not the time until the ad
            // arrives.
            long current = SystemClock.elapsedRealtime();
            adView.loadAd(AdmobRequestHelper.buildRequest());
            AdLog.logTagged("AdmobBannerAdAgent", "loadAd:" + (SystemClock.elapsedRealtime() - current));
        } else {
            AdLog.log("AdmobBannerAdAgent->loadAd canceled");
        }
    }

    @Override
    public void setCallback(AdCallback callback) {
        adView.setAdListener(new AdmobListener(callback) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AdLog.logTagged("AdmobBannerAdAgent", "onAdFailedToLoad:" + errorCode);
            }
        });
    }

    @Override
    public void showIn(ViewGroup container) {
        if (container != null) {
            // Clears the container first, then detaches the view from any earlier parent, since
            // Android throws when adding a view that already has one; a null container does
            // nothing.
            container.removeAllViews();
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
        }
    }

    private void applyAdSize(int bannerSize) {
        // Size code 0 gives a smart banner; any other value, such as the 1 passed by the
        // medium-banner factory, gives a medium rectangle.
        AdSize size = bannerSize == 0 ? AdSize.SMART_BANNER : AdSize.MEDIUM_RECTANGLE;
        adView.setAdSize(size);
    }

    @Override
    public View getView() {
        return this.adView;
    }
}
