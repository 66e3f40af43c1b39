/*
 * Exercises RateLimiter's cooldown, kept per player and NPC pair, with real sleeps, and
 * ConcurrencyLimiter's parsing of its configured limit and its counting of slots.
 */
package com.jallador.llmnpc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** RateLimiter and ConcurrencyLimiter. */
class LimitersTest {

    @Test
    void theCooldownIsPerPlayerAndNpcAndRefusalsDoNotRestartIt() throws InterruptedException {
        RateLimiter limiter = new RateLimiter();
        UUID player = UUID.randomUUID();
        assertTrue(limiter.tryAcquire(player, 1, 1000));
        assertTrue(limiter.tryAcquire(player, 2, 1000));
        assertTrue(limiter.tryAcquire(UUID.randomUUID(), 1, 1000));
        // At about 600 ms the first call's 1000 ms cooldown is still running; the refused call
        // must not restart it, so at about 1100 ms the same pair is accepted again.
        Thread.sleep(600);
        assertFalse(limiter.tryAcquire(player, 1, 1000));
        Thread.sleep(500);
        assertTrue(limiter.tryAcquire(player, 1, 1000));
    }

    @Test
    void theConcurrencyLimitIsResolvedFromConfigAndSlotsNeverGoBelowZero() {
        ConcurrencyLimiter limiter = new ConcurrencyLimiter();
        // Null, an upper-case "AUTO" padded with spaces and text that is not a number all resolve
        // to the automatic limit, 3 here.
        for (String automatic : new String[] {null, " AUTO ", "four"}) {
            limiter.applyConfig(automatic);
            assertEquals(3, limiter.limit());
        }
        // A limit of 0 is raised to 1.
        limiter.applyConfig("0");
        assertEquals(1, limiter.limit());
        limiter.applyConfig(" 2 ");
        // A release with no slot held adds no slot, so with a limit of 2 only two acquires
        // succeed.
        limiter.release();
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        limiter.release();
        assertTrue(limiter.tryAcquire());
    }
}
