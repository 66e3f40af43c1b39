/*
 * Reads config.yml into an immutable record, giving a default for each missing key. Values are not
 * range-checked here; ConfigValidator runs on the result. The only changes made here are capping
 * memory_turns at the edition limit and making sure the fallback list is never empty.
 */
package com.jallador.llmnpc.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public record PluginConfig(
    String provider,
    String endpoint,
    String model,
    int timeoutSeconds,
    int maxTokens,
    String reasoningEffort,
    int memoryTurns,
    int cooldownSeconds,
    int inputWindowSeconds,
    String maxConcurrentRaw,
    int maxInputChars,
    List<String> blockedWords,
    List<String> fallbackResponses
) {

    /** Lite edition hard cap for conversation memory. Exceeds the cap → clamped silently. */
    private static final int LITE_MAX_MEMORY_TURNS = 3;

    public static PluginConfig load(FileConfiguration c) {
        // A missing or empty list becomes a single default reply, so there is always a fallback to
        // use.
        List<String> fallbacks = c.getStringList("fallback_responses");
        if (fallbacks.isEmpty()) {
            fallbacks = List.of("Sorry, I'm a bit distracted right now. Ask me again in a moment.");
        }
        return new PluginConfig(
            c.getString("llm.provider", "lmstudio"),
            c.getString("llm.endpoint", "http://localhost:1234/v1/chat/completions"),
            c.getString("llm.model", "local-model"),
            c.getInt("llm.timeout_seconds", 8),
            c.getInt("llm.max_tokens", 150),
            c.getString("llm.reasoning_effort", ""),
            Math.min(c.getInt("conversation.memory_turns", 3), LITE_MAX_MEMORY_TURNS),
            c.getInt("conversation.cooldown_seconds", 3),
            c.getInt("conversation.input_window_seconds", 60),
            c.getString("conversation.max_concurrent", "auto"),
            c.getInt("conversation.max_input_chars", 256),
            List.copyOf(c.getStringList("conversation.blocked_words")),
            List.copyOf(fallbacks)
        );
    }
}
