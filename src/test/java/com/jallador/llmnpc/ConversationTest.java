/*
 * Plays whole conversations through the loaded plug-in: a FakeLlm on loopback answers, writeConfig
 * points config.yml at it, and console lines join players, right-click NPCs and send chat. A click
 * opens an input window and a chat line inside it becomes an LLM request; the reply arrives on an
 * HTTP thread and is printed by a main-thread task. run pumps main-thread tasks once, so tests
 * waiting for a reply use await, which keeps pumping until the expected text is printed.
 * Assertions cover the printed lines, the requests FakeLlm recorded and the per-NPC memory file
 * left after shutdown.
 */
package com.jallador.llmnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talking to a bound NPC, through the plug-in as the stand-in server loads it, with the LLM on localhost. */
class ConversationTest {

    /**
     * Printed to the player after every right-click on the bound NPC.
     */
    private static final String HINT = "[to Alex] Type your message in chat to talk to Borin.\n";

    @TempDir
    Path folder;
    /**
     * Created anew for each test, so the recorded requests and the port never carry over.
     */
    private FakeLlm llm;

    @BeforeEach
    void startLlm() throws Exception {
        llm = new FakeLlm();
    }

    @AfterEach
    void stopLlm() {
        llm.close();
    }

    /** Starts the server with config.yml pointing at the test's LLM, NPC 5 bound and Alex online. */
    private ServerHarness start(String... configReplacements) throws Exception {
        // The first pair swaps the shipped endpoint for FakeLlm's port; further arguments are more
        // (old, new) pairs, e.g. "cooldown_seconds: 3", "cooldown_seconds: 0" turns the cooldown
        // off.
        ServerHarness.writeConfig(folder, Stream.concat(Stream.of("http://localhost:1234/v1/chat/completions", llm.endpoint()),
            Stream.of(configReplacements)).toArray(String[]::new));
        ServerHarness server = new ServerHarness(folder);
        // The config must be written before the ServerHarness is built, since the plug-in reads it
        // at start.
        server.run("/llmnpc bind 5 example_blacksmith", "join Alex");
        return server;
    }

    private JsonArray lastRequestMessages() {
        // Index 0 of the array is the system prompt, so index 1 is the oldest remembered user
        // line.
        return llm.requests.get(llm.requests.size() - 1).getAsJsonArray("messages");
    }

    @Test
    void aFirstRightClickGetsTheStaticGreetingAndTheHint() throws Exception {
        try (ServerHarness server = start()) {
            // NPC 9 is not bound, so clicking it prints nothing.
            assertEquals("", server.run("click Alex 9"));
            // The first greeting is static text and makes no LLM request.
            assertEquals("[to Alex] [Borin] Hmph. Need something forged?\n" + HINT, server.run("click Alex 5"));
            assertTrue(llm.requests.isEmpty());
        }
    }

    @Test
    void aChatLineInTheWindowIsAnsweredInChunksAndRememberedForThreeTurns() throws Exception {
        try (ServerHarness server = start("cooldown_seconds: 3", "cooldown_seconds: 0")) {
            // Twelve "abcde " words stripped give 71 characters; after ten words the buffer holds
            // 60 characters ending in a space, so those ten go out as one message and the last two
            // at the end.
            llm.streamedReply = "abcde ".repeat(12).strip();
            server.run("click Alex 5");
            // Kept out of public chat; a chunk is sent once 60 characters end at a space, the rest at the end.
            assertEquals("[to Alex] Borin is thinking...\n[to Alex] [Borin] " + "abcde ".repeat(10).strip()
                + "\n[to Alex] [Borin] abcde abcde\n", server.await("[Borin] abcde abcde\n", "chat Alex Hello smith"));
            // Four more turns of click then chat; with three turns remembered, turn 5's request
            // carries turns 2 to 4.
            for (int turn = 2; turn <= 5; turn++) {
                llm.streamedReply = "Aye " + turn + ".";
                server.await("[Borin] Aye " + turn + ".\n", "click Alex 5", "chat Alex line " + turn);
            }
            // System prompt, the three remembered turns (2 to 4), the new line.
            assertEquals(8, lastRequestMessages().size());
            // 1 system + 3×2 remembered + 1 new = 8 messages; the remembered user line is stored
            // without the tags the current line gets.
            assertEquals("line 2", lastRequestMessages().get(1).getAsJsonObject().get("content").getAsString());
        }
        String memory = Files.readString(folder.resolve("plugins/LlmNpc/memory/5.json"));
        // The file written at shutdown holds turns 3 to 5, so the first exchange has been dropped.
        assertTrue(memory.contains("Aye 5.") && !memory.contains("Hello smith"), memory);
    }

    @Test
    void aReturningPlayerIsReGreetedByTheModelAtMostOnceInTenSecondsAlsoAfterARestart() throws Exception {
        try (ServerHarness server = start()) {
            server.await("[Borin] Aye.\n", "click Alex 5", "chat Alex Hello smith");
            // A click after an earlier exchange prints the hint, then a model-written greeting
            // from a non-streaming request.
            assertTrue(server.await("[to Alex] [Borin] Welcome back.\n", "click Alex 5").startsWith(HINT));
            // A third click within ten seconds gets only the hint.
            assertEquals(HINT, server.run("click Alex 5"));
        }
        try (ServerHarness server = start()) {
            server.await("[to Alex] [Borin] Welcome back.\n", "click Alex 5");
            // After a restart the greeting request still carries the remembered first exchange,
            // read back from the memory file.
            assertEquals("Hello smith", lastRequestMessages().get(1).getAsJsonObject().get("content").getAsString());
        }
    }

    @Test
    void chatLinesAreCheckedForBlockedWordsCooldownBusyLengthAndAnOpenWindow() throws Exception {
        // Keeps Bo's request in flight long enough for Cy's line to find the only slot taken.
        llm.delayMillis = 1000;
        try (ServerHarness server = start("blocked_words: []", "blocked_words: [dragon]", "max_concurrent: auto", "max_concurrent: 1",
                "max_input_chars: 256", "max_input_chars: 20", "input_window_seconds: 60", "input_window_seconds: 1")) {
            server.run("join Bo", "join Cy");
            // Matches "dragon" regardless of case and inside a longer word.
            assertTrue(server.run("click Alex 5", "chat Alex Tell me of DRAGONS").endsWith("[Borin] I'd rather not talk about that.\n"));
            // The blocked line still started Alex's default three-second cooldown, so this line is
            // refused.
            assertTrue(server.run("click Alex 5", "chat Alex again").endsWith("[Borin] Give me a moment, will you?\n"));
            // 30 characters against a limit of 20.
            server.run("click Bo 5", "chat Bo " + "0123456789".repeat(3));
            assertTrue(server.run("click Cy 5", "chat Cy hi").endsWith("[to Cy] [Borin] Busy right now — come back in a moment.\n"));
            server.await("[to Bo] [Borin] Aye.\n");
            // The current line is cut to its first 20 characters and wrapped in player_message
            // tags.
            assertEquals("<player_message>\n01234567890123456789\n</player_message>",
                lastRequestMessages().get(1).getAsJsonObject().get("content").getAsString());

            server.run("click Cy 5");
            // Outlasts the one-second window, so Cy's next line goes out as ordinary public chat.
            Thread.sleep(1100);
            assertEquals("<Cy> late\n", server.run("chat Cy late"));
            assertEquals("<Cy> no window\n", server.run("chat Cy no window"));
        }
    }

    @Test
    void aFailingOrDownModelGivesTheFallbackAndOneThrottledWarning() throws Exception {
        // An error status makes every call fail; the replacement pair swaps the shipped fallback
        // line for one known line.
        llm.status = 500;
        try (ServerHarness server = start("\"Sorry, I'm a bit distracted right now. Ask me again in a moment.\"", "The forge is cold today.",
                "cooldown_seconds: 3", "cooldown_seconds: 0")) {
            server.await("[to Alex] [Borin] The forge is cold today.\n", "click Alex 5", "chat Alex hi");
            // Closing the LLM turns the error status into a refused connection; the player sees
            // the same fallback.
            llm.close();
            server.await("[to Alex] [Borin] The forge is cold today.\n", "click Alex 5", "chat Alex hi");
            // Two failures log only one warning.
            assertEquals(1, server.log.stream().filter(line -> line.startsWith("LLM call failed for NPC 5")).count());
        }
    }

    @Test
    void quittingClosesTheInputWindow() throws Exception {
        try (ServerHarness server = start()) {
            server.run("click Alex 5", "quit Alex", "join Alex");
            // Quitting dropped the window, so after rejoining the line is public chat.
            assertEquals("<Alex> hi\n", server.run("chat Alex hi"));
        }
    }

    @Test
    void anInvalidConfigStopsConversationsUntilAFixedOneIsReloaded() throws Exception {
        try (ServerHarness server = start()) {
            server.run("click Alex 5");
            String valid = Files.readString(server.data("config.yml"));
            Files.writeString(server.data("config.yml"), valid.replace("provider: lmstudio", "provider: openai"));
            server.run("/llmnpc reload");
            // Reloading an invalid config closed Alex's open window and stops clicks from
            // responding.
            assertEquals("<Alex> hi\n", server.run("chat Alex hi"));
            assertEquals("", server.run("click Alex 5"));

            Files.writeString(server.data("config.yml"), valid);
            server.run("/llmnpc reload");
            // Reloading the valid file restores conversations, with requests reaching the LLM
            // again.
            server.await("[to Alex] [Borin] Aye.\n", "click Alex 5", "chat Alex hi");
            assertFalse(llm.requests.isEmpty());
        }
    }
}
