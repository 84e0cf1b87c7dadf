package com.prisario.adv.core.agent;

/**
 * Callers must check for null. Each call may build a new agent.
 */
public interface AgentFactory {
    /**
     * Create a new agent instance for ad
     *
     * @param adType primary or secondly ad
     * @return @AdAgent on success for primary or secondly ad, null for unsupported ad.
     */
    AdAgent createAgent(int adType);
}
