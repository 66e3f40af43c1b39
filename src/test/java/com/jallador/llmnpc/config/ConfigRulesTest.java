/*
 * Checks PluginConfig.load followed by ConfigValidator on YAML holding a single key, with every
 * other setting left at its default. Rejected values must produce exactly one error, so each bad
 * value is reported on its own and the defaults themselves pass. It also checks the memory-turn
 * cap and placeholder replacement in Messages.format.
 */
package com.jallador.llmnpc.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** PluginConfig.load with ConfigValidator, and Messages.format. */
class ConfigRulesTest {

    private static PluginConfig load(String path, String value) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Digit strings are stored as integers so numeric keys get numbers, while text such as
        // "four" stays a string.
        yaml.set(path, value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        return PluginConfig.load(yaml);
    }

    /**
     * In these rows ' ' is a single space, so blank strings must be rejected like missing ones.
     */
    @ParameterizedTest
    @CsvSource({
        "llm.provider, openai", "llm.endpoint, localhost:1234/v1", "llm.endpoint, ftp://localhost/v1",
        "llm.endpoint, http://local host/v1", "llm.endpoint, ' '", "llm.model, ' '", "llm.timeout_seconds, 0",
        "llm.max_tokens, 0", "conversation.memory_turns, -1", "conversation.cooldown_seconds, -1",
        "conversation.input_window_seconds, 0", "conversation.max_input_chars, 0",
        "conversation.max_concurrent, 0", "conversation.max_concurrent, four"})
    void rejects(String path, String value) {
        ConfigValidator.Result result = ConfigValidator.validate(load(path, value));
        assertFalse(result.valid());
        assertEquals(1, result.errors().size(), result.errors().toString());
    }

    /**
     * Provider and "auto" ignore case, padding around a number is trimmed, an https IP endpoint is
     * allowed, and zero is valid for memory turns and cooldown.
     */
    @ParameterizedTest
    @CsvSource({"llm.provider, LMSTUDIO", "llm.endpoint, https://127.0.0.1:1234/v1/chat/completions",
        "conversation.memory_turns, 0", "conversation.cooldown_seconds, 0", "conversation.max_concurrent, ' 4 '",
        "conversation.max_concurrent, AUTO"})
    void accepts(String path, String value) {
        assertTrue(ConfigValidator.validate(load(path, value)).valid());
    }

    @Test
    void memoryTurnsAreCappedAtTheLiteEditionsThree() {
        // A configured 10 is cut down to 3.
        assertEquals(3, load("conversation.memory_turns", "10").memoryTurns());
    }

    @Test
    void formatReplacesEveryPairAndLeavesUnknownPlaceholders() {
        // Every occurrence of a key is replaced; the trailing "file" has no value, so {file} is
        // left as written.
        assertEquals("Bob and Bob in {file}", Messages.format("{npc} and {npc} in {file}", "npc", "Bob", "file"));
        assertEquals("#7 Bob", Messages.format("#{npc_id} {npc}", "npc_id", "7", "npc", "Bob"));
    }
}
