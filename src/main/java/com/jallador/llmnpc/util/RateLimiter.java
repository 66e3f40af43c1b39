package com.jallador.llmnpc.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per player-NPC rate limiting.
 */
public class RateLimiter {

    private final Map<String, Long> lastRequestAt = new ConcurrentHashMap<>();

    /**
     * @return true if the request is allowed; false if within cooldown
     */
    public boolean tryAcquire(UUID playerId, int npcId, long cooldownMillis) {
        // Cooldowns are kept separately per NPC, so one player can talk to two NPCs back to back.
        String key = playerId + ":" + npcId;
        long now = System.currentTimeMillis();
        Long previous = lastRequestAt.get(key);
        // With a 2000 ms cooldown, a call 1999 ms after the last allowed one is refused. Refused
        // calls do not reset the timer.
        if (previous != null && now - previous < cooldownMillis) {
            return false;
        }
        lastRequestAt.put(key, now);
        return true;
    }

    public void clear() {
        lastRequestAt.clear();
    }
}
