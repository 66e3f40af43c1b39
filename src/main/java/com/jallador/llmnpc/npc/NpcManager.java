/*
 * Holds the in-memory map from Citizens NPC id to bound personality that the right-click listener
 * consults. setBindings rebuilds it from a loaded list, and bind and unbind change single entries.
 */
package com.jallador.llmnpc.npc;

import com.jallador.llmnpc.config.NpcPersonality;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks which Citizens NPCs are bound to a personality,
 * keyed by the Citizens NPC id.
 */
public class NpcManager {

    private final Map<Integer, NpcPersonality> boundNpcs = new ConcurrentHashMap<>();

    public void setBindings(Collection<NpcPersonality> personalities) {
        // Clearing first drops stale ids, but between the clear and the puts, isBound briefly
        // reports false for every NPC.
        boundNpcs.clear();
        for (NpcPersonality personality : personalities) {
            if (personality.isBound()) {
                // If two personalities share an npcId, the later one in the collection replaces
                // the earlier.
                boundNpcs.put(personality.npcId(), personality);
            }
        }
    }

    public void bind(NpcPersonality personality) {
        boundNpcs.put(personality.npcId(), personality);
    }

    public void unbind(int npcId) {
        boundNpcs.remove(npcId);
    }

    public boolean isBound(int npcId) {
        return boundNpcs.containsKey(npcId);
    }

    public NpcPersonality getPersonality(int npcId) {
        return boundNpcs.get(npcId);
    }

    public Collection<NpcPersonality> getAllBound() {
        // Returns the live map view, so later bind and unbind calls show through it.
        return boundNpcs.values();
    }
}
