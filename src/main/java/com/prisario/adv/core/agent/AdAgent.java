package com.prisario.adv.core.agent;

import com.prisario.adv.core.AdCallback;

/**
 * One ad instance of a network.
 */
public interface AdAgent {

    boolean isLoaded();

    boolean isLoading();

    void loadAd();

    void setCallback(AdCallback callback);
}
