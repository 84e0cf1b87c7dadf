/*
 * Registers AdMob agent factories for each configured medium-banner, banner and interstitial unit,
 * keyed by the map's key, after pushing shared request settings to AdmobRequestHelper. The unit
 * maps and test-device list are inherited from AdProvider. Each registered holder wraps a factory
 * built from one map entry's unit id.
 */
package com.prisario.adv.admob;

import android.content.Context;

import com.prisario.adv.core.provider.AdProvider;
import com.prisario.adv.core.registry.AdRegistry;
import com.prisario.adv.core.registry.BannerHolder;
import com.prisario.adv.core.registry.InterstitialHolder;
import com.prisario.adv.core.registry.MediumBannerHolder;

import java.util.Map;

public class AdmobProvider extends AdProvider {

    private String contentRating;

    @Override
    public void registerAgents(Context context, AdRegistry registry) {
        // The static settings are stored first so that every request built later by any agent uses
        // them.
        AdmobRequestHelper.setTestDevices(testDevices);
        AdmobRequestHelper.setContentRating(contentRating);
        for (Map.Entry<String, String> entry : mediumBannerAdUnits.entrySet()) {
            // Factories built here get no backup id, so each one returns null when asked for type
            // 2.
            registry.register(entry.getKey(),
                    new MediumBannerHolder(new AdmobMediumBannerAgentFactory(context, entry.getValue())));
        }
        for (Map.Entry<String, String> entry : bannerAdUnits.entrySet()) {
            registry.register(entry.getKey(), new BannerHolder(new AdmobBannerAgentFactory(context, entry.getValue())));
        }
        for (Map.Entry<String, String> entry : interstitialAdUnits.entrySet()) {
            registry.register(entry.getKey(), new InterstitialHolder(new AdmobInterstitialAgentFactory(context, entry.getValue())));
        }
    }

    public String getMediumBannerId() {
        // Returns the value of the first entry the map's iteration yields, or an empty string when
        // the map has no entries.
        for (Map.Entry<String, String> entry : mediumBannerIds.entrySet()) {
            return entry.getValue();
        }
        return "";
    }

    public String getInterstitialId() {
        // Same rule as above, applied to the interstitial map.
        for (Map.Entry<String, String> entry : interstitialIds.entrySet()) {
            return entry.getValue();
        }
        return "";
    }

    @Override
    public String getName() {
        return "ADMOB";
    }
}
