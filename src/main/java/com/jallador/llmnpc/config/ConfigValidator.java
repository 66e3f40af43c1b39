/*
 * Every check appends to a single error list instead of stopping at the first failure, so an admin
 * sees all problems in one log. Result.valid() is false as soon as any one check fails. Warnings
 * are carried separately and do not affect validity. Both lists are returned as copies.
 */
package com.jallador.llmnpc.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Validates the loaded {@link PluginConfig}. Returns a Result object instead of throwing,
 *  so the caller decides what to do. */
public final class ConfigValidator {

    public record Result(List<String> errors, List<String> warnings) {
        /**
         * Only errors count; a Result with warnings and no errors is valid.
         */
        public boolean valid() { return errors.isEmpty(); }
    }

    private ConfigValidator() {}

    public static Result validate(PluginConfig config) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        String provider = config.provider();
        // A null provider also fails, since equalsIgnoreCase(null) returns false.
        if (!"lmstudio".equalsIgnoreCase(provider)) {
            errors.add("llm.provider must be 'lmstudio' — Lite edition only supports the local LM Studio "
                + "provider, got: '" + provider + "'. Upgrade to Premium for cloud provider support.");
        }

        // Endpoint: required + must be an absolute http(s) URL.
        if (config.endpoint() == null || config.endpoint().isBlank()) {
            errors.add("llm.endpoint is missing.");
        } else {
            try {
                URI uri = new URI(config.endpoint());
                String scheme = uri.getScheme();
                if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) || uri.getHost() == null) {
                    errors.add("llm.endpoint must be a valid http(s) URL, got: '" + config.endpoint() + "'");
                }
            } catch (URISyntaxException e) {
                errors.add("llm.endpoint is not a valid URL: '" + config.endpoint() + "' (" + e.getMessage() + ")");
            }
        }

        // Model: required.
        if (config.model() == null || config.model().isBlank()) {
            errors.add("llm.model is missing.");
        }

        // Timeouts and limits must be positive.
        if (config.timeoutSeconds() <= 0) {
            errors.add("llm.timeout_seconds must be positive, got: " + config.timeoutSeconds());
        }
        if (config.maxTokens() <= 0) {
            errors.add("llm.max_tokens must be positive, got: " + config.maxTokens());
        }
        // Zero memory turns and a zero cooldown are allowed, but the input window and max input
        // chars must be at least 1.
        if (config.memoryTurns() < 0) {
            errors.add("conversation.memory_turns cannot be negative, got: " + config.memoryTurns());
        }
        if (config.cooldownSeconds() < 0) {
            errors.add("conversation.cooldown_seconds cannot be negative, got: " + config.cooldownSeconds());
        }
        if (config.inputWindowSeconds() <= 0) {
            errors.add("conversation.input_window_seconds must be positive, got: " + config.inputWindowSeconds());
        }
        if (config.maxInputChars() <= 0) {
            errors.add("conversation.max_input_chars must be positive, got: " + config.maxInputChars());
        }
        String maxConcurrentRaw = config.maxConcurrentRaw();
        // A null, blank or "auto" value skips the check; " 4 " passes after trimming, while "0",
        // "-2" or "four" add the same error.
        if (maxConcurrentRaw != null && !maxConcurrentRaw.isBlank()
                && !"auto".equalsIgnoreCase(maxConcurrentRaw.trim())) {
            try {
                if (Integer.parseInt(maxConcurrentRaw.trim()) <= 0) {
                    errors.add("conversation.max_concurrent must be 'auto' or a positive integer, got: '" + maxConcurrentRaw + "'");
                }
            } catch (NumberFormatException e) {
                errors.add("conversation.max_concurrent must be 'auto' or a positive integer, got: '" + maxConcurrentRaw + "'");
            }
        }

        return new Result(List.copyOf(errors), List.copyOf(warnings));
    }
}
