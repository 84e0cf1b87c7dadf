package com.prisario.adv.core.registry;

import com.prisario.adv.core.agent.AdAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's ad placements: one holder per placement key.
 */
public class AdRegistry {

    private static final AdRegistry instance = new AdRegistry();

    private final Map<String, AdHolder> holders = new HashMap<>();

    public static AdRegistry getInstance() {
        return instance;
    }

    /** Keeps the holder under the key and asks its agents to load. */
    public void register(String key, AdHolder holder) {
        holders.put(key, holder);
        holder.load();
    }

    public AdHolder get(String key) {
        return holders.get(key);
    }

    /** The first loaded agent of the key's holder, or null. */
    public AdAgent getLoadedAgent(String key) {
        AdHolder holder = holders.get(key);
        return holder == null ? null : holder.getLoadedAgent();
    }
}
