package com.prisario.adv.core.provider;

import android.content.Context;

import com.prisario.adv.core.registry.AdRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad network's configuration: ad unit ids by placement key, and test devices.
 */
public abstract class AdProvider {

    public final List<String> testDevices = new ArrayList<>();
    public final Map<String, String> bannerAdUnits = new LinkedHashMap<>();
    public final Map<String, String> mediumBannerAdUnits = new LinkedHashMap<>();
    public final Map<String, String> interstitialAdUnits = new LinkedHashMap<>();
    // The same maps under the names the id getters read.
    protected final Map<String, String> mediumBannerIds = mediumBannerAdUnits;
    protected final Map<String, String> interstitialIds = interstitialAdUnits;

    /** Registers a holder for each placement key in the registry. */
    public abstract void registerAgents(Context context, AdRegistry registry);

    public abstract String getName();
}
