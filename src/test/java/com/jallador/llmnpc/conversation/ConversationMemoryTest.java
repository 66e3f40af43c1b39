/*
 * Checks ConversationMemory's rolling window of turns per player and NPC, and its persistence to
 * one file per NPC in a temporary folder. The restart test calls shutdown before building a new
 * instance over the same folder, which then reads back each NPC's history.
 */
package com.jallador.llmnpc.conversation;

import static com.jallador.llmnpc.llm.ChatMessage.assistant;
import static com.jallador.llmnpc.llm.ChatMessage.user;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversationMemoryTest {

    private static final UUID PLAYER = UUID.randomUUID();

    @TempDir
    Path memoryDir;

    @Test
    void keepsTheLastTurnsAndNoneAtZero() {
        // Limit of two turns: after three exchanges q1/a1 has been dropped and the rest come back
        // oldest first.
        ConversationMemory memory = new ConversationMemory(2, memoryDir, Logger.getAnonymousLogger());
        for (int i = 1; i <= 3; i++) {
            memory.addExchange(PLAYER, 5, "q" + i, "a" + i);
        }
        assertEquals(List.of(user("q2"), assistant("a2"), user("q3"), assistant("a3")), memory.getHistory(PLAYER, 5));
        // With the limit set to zero, even the exchange just added is not kept.
        memory.setMaxTurns(0);
        memory.addExchange(PLAYER, 5, "q4", "a4");
        assertEquals(List.of(), memory.getHistory(PLAYER, 5));
        memory.shutdown();
    }

    @Test
    void eachNpcsHistorySurvivesARestartInItsOwnFile() {
        ConversationMemory memory = new ConversationMemory(3, memoryDir, Logger.getAnonymousLogger());
        memory.addExchange(PLAYER, 5, "q", "a");
        memory.addExchange(PLAYER, 15, "other", "npc");
        memory.shutdown();

        // A fresh instance over the same folder reads both NPCs' histories back; an unknown player
        // gets an empty list.
        ConversationMemory restarted = new ConversationMemory(3, memoryDir, Logger.getAnonymousLogger());
        assertEquals(List.of(user("q"), assistant("a")), restarted.getHistory(PLAYER, 5));
        assertEquals(List.of(user("other"), assistant("npc")), restarted.getHistory(PLAYER, 15));
        assertEquals(List.of(), restarted.getHistory(UUID.randomUUID(), 5));
    }
}
