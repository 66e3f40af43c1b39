/*
 * Checks PromptGuard's text helpers: truncation of trimmed text, blocked-word matching, and
 * fencing player input in the same tags that the hardened system prompt names.
 */
package com.jallador.llmnpc.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PromptGuardTest {

    @Test
    void truncateTrimsBeforeCuttingAndZeroMeansNoLimit() {
        // Trimming comes first, so "  hello  " becomes "hello" and keeps its first 3 characters,
        // "hel"; a limit of 0 leaves the trimmed text whole, and null gives an empty string.
        assertEquals("hel", PromptGuard.truncate("  hello  ", 3));
        assertEquals("hello", PromptGuard.truncate(" hello ", 0));
        assertEquals("", PromptGuard.truncate(null, 5));
    }

    @Test
    void blockedWordsMatchAsSubstringsIgnoringCaseAndBlankEntries() {
        assertTrue(PromptGuard.containsBlockedWord("A fine BARREL", List.of("bar")));
        // Blank entries are skipped, so a list holding only blanks matches no text at all.
        assertFalse(PromptGuard.containsBlockedWord("anything", List.of(" ", "")));
        assertFalse(PromptGuard.containsBlockedWord(null, List.of()));
    }

    @Test
    void playerInputIsFencedInTheTagsTheHardenedPromptNames() {
        assertEquals("<player_message>\nhi\n</player_message>", PromptGuard.wrapPlayerInput("hi"));
        String hardened = PromptGuard.hardenSystemPrompt("You are Borin.");
        // The original prompt stays first, followed by a blank line and then the security rules.
        assertTrue(hardened.startsWith("You are Borin.\n\nSecurity rules"));
        assertTrue(hardened.contains("<player_message>"));
    }
}
