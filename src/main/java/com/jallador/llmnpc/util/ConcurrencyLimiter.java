package com.jallador.llmnpc.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Limits the number of simultaneous in-flight LLM requests.
 * <p>
 * When the configured limit is missing, {@code auto} or non-numeric, the limiter
 * falls back to a default of 3 concurrent requests.
 */
public class ConcurrencyLimiter {

    private static final int DEFAULT_LIMIT = 3;

    private final AtomicInteger active = new AtomicInteger(0);
    private volatile int limit = DEFAULT_LIMIT;

    /**
     * Reads the configured max-concurrent value and resolves the actual limit.
     *
     * @param maxConcurrentRaw the raw config string (e.g. "auto", "4", "")
     */
    public void applyConfig(String maxConcurrentRaw) {
        if (maxConcurrentRaw == null || maxConcurrentRaw.isBlank()
                || "auto".equalsIgnoreCase(maxConcurrentRaw.trim())) {
            this.limit = DEFAULT_LIMIT;
            return;
        }
        try {
            // Zero and negative values clamp to 1, so "0" gives 1. Values like "4.5" or "four"
            // fall back to 3.
            this.limit = Math.max(1, Integer.parseInt(maxConcurrentRaw.trim()));
        } catch (NumberFormatException e) {
            this.limit = DEFAULT_LIMIT;
        }
    }

    /**
     * @return true if a slot was acquired; false if at capacity
     */
    public boolean tryAcquire() {
        // The check and the increment must be one atomic step; otherwise two callers at limit-1
        // could both get a slot.
        while (true) {
            int current = active.get();
            // Lowering the limit never revokes held slots. With 5 active and a new limit of 2,
            // acquisitions fail until fewer than 2 are active.
            if (current >= limit) {
                return false;
            }
            if (active.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    /**
     * Releases one slot. Safe to call even if no slot was held.
     */
    public void release() {
        // Clamping at zero stops an extra release from pushing the count negative and later
        // letting more than limit requests through.
        active.updateAndGet(v -> Math.max(0, v - 1));
    }

    /**
     * @return the resolved concurrency limit
     */
    public int limit() {
        return limit;
    }
}
