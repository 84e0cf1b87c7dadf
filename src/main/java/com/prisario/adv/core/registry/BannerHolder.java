/*
 * An AdHolder subtype that adds nothing: its constructor hands the factory on, so it creates agent
 * types 0 and 2 like its parent.
 */
package com.prisario.adv.core.registry;

import com.prisario.adv.core.agent.AgentFactory;

public class BannerHolder extends AdHolder {

    public BannerHolder(AgentFactory factory) {
        super(factory);
    }
}
