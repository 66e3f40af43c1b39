/*
 * Runs the /llmnpc admin subcommands as console lines on a server loaded in a fresh temporary
 * folder and checks their exact printed replies, the files they write and the log.
 * ServerHarness.run returns only text printed since the previous read, so each assertion sees just
 * the reply to its own command. A test edits personality or config files on disk and then reloads
 * to check how the plug-in reacts.
 */
package com.jallador.llmnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /llmnpc jobs, run through the plug-in as the stand-in server loads it. */
class AdminCommandsTest {

    /**
     * JUnit gives each test its own empty folder, so a binding or file written in one test never
     * shows up in another.
     */
    @TempDir
    Path folder;

    @Test
    void startWritesTheDefaultFilesAndStopDisables() throws Exception {
        // try-with-resources stops the server and detaches the log handler even when an assertion
        // fails mid-test.
        try (ServerHarness server = new ServerHarness(folder)) {
            assertTrue(Files.exists(server.data("config.yml")));
            assertTrue(Files.exists(server.data("messages.yml")));
            assertTrue(Files.exists(server.data("npcs/example_blacksmith.yml")));
            // At startup the shipped example personality is not yet bound, hence zero NPCs in the
            // summary line.
            assertTrue(server.log.stream().anyMatch(line -> line.contains("provider: lmstudio, 0 NPC(s) bound.")));
            assertEquals("Server stopped\n", server.run("stop"));
        }
    }

    @Test
    void bindChecksItsArgumentsThePermissionAndTheOneNpcCap() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            // With no subcommand the reply is the usage line listing the subcommands.
            assertTrue(server.run("/llmnpc").startsWith("/llmnpc <bind"));
            assertEquals("Usage: /llmnpc bind <citizens_npc_id> <personality_file>\n", server.run("/llmnpc bind 5"));
            assertEquals("NPC ID must be a number.\n", server.run("/llmnpc bind five example_blacksmith"));
            // A missing file and a name that climbs out of the npcs folder toward config.yml get
            // the same rejection.
            assertEquals("Personality file not found or invalid: nope\n", server.run("/llmnpc bind 5 nope"));
            assertEquals("Personality file not found or invalid: ../config\n", server.run("/llmnpc bind 5 ../config"));

            // A bare name finds the .yml file, and binding writes the NPC id into that personality
            // file.
            assertEquals("Bound NPC 5 to Borin (example_blacksmith.yml).\n", server.run("/llmnpc bind 5 example_blacksmith"));
            assertTrue(Files.readString(server.data("npcs/example_blacksmith.yml")).contains("npc_id: 5"));

            // The smallest valid personality: a name and a system_prompt.
            Files.writeString(server.data("npcs/guard.yml"), "name: Greta\nsystem_prompt: A guard.\n");
            // Binding a second, different NPC id is refused because only one bound NPC is allowed.
            assertTrue(server.run("/llmnpc bind 6 guard").startsWith("Lite edition supports 1 bound NPC."));
            // A rebind of the bound NPC is not a second NPC.
            assertEquals("Bound NPC 5 to Greta (guard.yml).\n", server.run("/llmnpc bind 5 guard.yml"));

            server.run("join Alex");
            // Without operator status the command is refused; the "[to Alex]" prefix marks text
            // sent to that player rather than the console.
            assertEquals("[to Alex] You don't have permission.\n", server.run("as Alex /llmnpc bind 5 guard"));
            server.run("op Alex");
            assertTrue(server.run("as Alex /llmnpc bind 5 guard").startsWith("[to Alex] Bound NPC 5"));
        }
    }

    @Test
    void unbindClearsTheFileOrSaysItWasNotBound() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            server.run("/llmnpc bind 5 example_blacksmith");
            assertEquals("Usage: /llmnpc unbind <citizens_npc_id>\n", server.run("/llmnpc unbind"));
            assertEquals("Unbound NPC 5.\n", server.run("/llmnpc unbind 5"));
            // Unbinding writes -1 back as the file's npc_id.
            assertTrue(Files.readString(server.data("npcs/example_blacksmith.yml")).contains("npc_id: -1"));
            // A second unbind of the same id finds nothing to remove.
            assertEquals("NPC 5 was not bound.\n", server.run("/llmnpc unbind 5"));
        }
    }

    @Test
    void listShowsTheBoundNpcsOrNone() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            assertEquals("No LLM-bound NPCs.\n", server.run("/llmnpc list"));
            server.run("/llmnpc bind 5 example_blacksmith");
            // Each bound NPC is listed as "#id Name (file)".
            assertEquals("LLM-bound NPCs:\n  #5 Borin (example_blacksmith.yml)\n", server.run("/llmnpc list"));
        }
    }

    @Test
    void reloadRereadsMessagesPersonalitiesAndLogsAnInvalidConfig() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            // A messages.yml with only this key still replaces that one reply after reload.
            Files.writeString(server.data("messages.yml"), "command:\n  no_bound_npcs: Nobody here.\n");
            assertEquals("LlmNpc config and personalities reloaded.\n", server.run("/llmnpc reload"));
            assertEquals("Nobody here.\n", server.run("/llmnpc list"));

            // A file that already carries an npc_id counts as bound once reloaded, with no bind
            // command.
            Files.writeString(server.data("npcs/guard.yml"), "name: Greta\nsystem_prompt: A guard.\nnpc_id: 7\n");
            Files.writeString(server.data("config.yml"), "llm:\n  provider: openai\n");
            server.run("/llmnpc reload");
            assertTrue(server.run("/llmnpc list").contains("#7 Greta (guard.yml)"));
            // The invalid provider is only logged; the personalities above were still reloaded.
            assertTrue(server.log.stream().anyMatch(line -> line.contains("llm.provider must be 'lmstudio'")));
        }
    }

    @Test
    void tabCompletesSubcommandsAndPersonalityFiles() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            // An empty argument offers all four subcommands.
            assertEquals("[bind, unbind, reload, list]\n", server.run("tab /llmnpc "));
            // Subcommand matching ignores case ("U" finds unbind), while file-name completion at
            // the next line is case-sensitive ("Ex" finds nothing).
            assertEquals("[unbind]\n", server.run("tab /llmnpc U"));
            assertEquals("[example_blacksmith.yml]\n", server.run("tab /llmnpc bind 5 ex"));
            assertEquals("[]\n", server.run("tab /llmnpc bind 5 Ex"));
        }
    }

    @Test
    void personalityFilesLackingANameOrPromptAreSkipped() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            // Lacks system_prompt, so despite its npc_id it is neither listed nor bindable, and
            // the skip is logged.
            Files.writeString(server.data("npcs/broken.yml"), "name: Nobody\nnpc_id: 3\n");
            server.run("/llmnpc reload");
            assertEquals("No LLM-bound NPCs.\n", server.run("/llmnpc list"));
            assertEquals("Personality file not found or invalid: broken\n", server.run("/llmnpc bind 3 broken"));
            assertTrue(server.log.contains("Skipping broken.yml: missing name or system_prompt"));
        }
    }
}
