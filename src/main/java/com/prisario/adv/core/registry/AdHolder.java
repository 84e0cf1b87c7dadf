package com.prisario.adv.core.registry;

import com.prisario.adv.core.AdCallback;
import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.AgentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The agents of one placement: the factory's primary (type 0) and backup (type 2) agent.
 */
public class AdHolder {

    private final List<AdAgent> agents = new ArrayList<>();

    public AdHolder(AgentFactory factory) {
        for (int adType : new int[]{0, 2}) {
            AdAgent agent = factory.createAgent(adType);
            if (agent != null) agents.add(agent);
        }
    }

    /** Asks every agent that has no ad and is not loading one to load. */
    public void load() {
        for (AdAgent agent : agents) {
            if (!agent.isLoaded() && !agent.isLoading()) {
                // The agents report loading only through a callback set before the load.
                agent.setCallback(new AdCallback());
                agent.loadAd();
            }
        }
    }

    /** The first agent with a loaded ad, primary first, or null. */
    public AdAgent getLoadedAgent() {
        for (AdAgent agent : agents) {
            if (agent.isLoaded()) return agent;
        }
        return null;
    }
}
