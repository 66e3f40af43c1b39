/*
 * Personality read from a file; a negative npcId marks it unbound.
 */
package com.jallador.llmnpc.config;

public record NpcPersonality(int npcId, String name, String systemPrompt, String greeting, String fileName) {

    public boolean isBound() {
        return npcId >= 0;
    }
}
