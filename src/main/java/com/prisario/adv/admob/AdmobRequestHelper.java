/*
 * Holds process-wide request settings in static fields and builds AdRequests from them. Every
 * agent's loadAd calls buildRequest, so a change through the setters affects all later requests
 * from all agents.
 */
package com.prisario.adv.admob;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public class AdmobRequestHelper {

    private static final List<String> testDevices = new ArrayList<>();
    private static String contentRating;


    public static void setTestDevices(List<String> devices) {
        // Replaces the list rather than appending, so repeated calls keep only the latest devices;
        // a null list throws from addAll after the old entries are already cleared.
        testDevices.clear();
        testDevices.addAll(devices);
    }

    public static void setContentRating(String contentRating) {
        AdmobRequestHelper.contentRating = contentRating;
    }

    public static AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!testDevices.isEmpty()) {
            for (String device : testDevices) {
                builder.addTestDevice(device);
            }
        }
        // When set, the rating travels as the max_ad_content_rating extra for the AdMob adapter;
        // null leaves requests without that extra.
        if (contentRating != null) {
            Bundle bundle = new Bundle();
            bundle.putString("max_ad_content_rating", contentRating);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }
}
