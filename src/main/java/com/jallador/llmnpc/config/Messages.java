package com.jallador.llmnpc.config;

import org.bukkit.configuration.file.FileConfiguration;

/** User-facing message strings, loaded from messages.yml.
 *  Placeholders: {npc}, {file}, {npc_id}. */
public record Messages(
    // conversation.*
    String conversationPromptHint,
    String conversationThinking,
    String conversationCooldown,
    String conversationBlockedTopic,
    String conversationBusy,

    // command.*
    String commandNoPermission,
    String commandBindUsage,
    String commandNpcIdNotNumber,
    String commandPersonalityNotFound,
    String commandBound,
    String commandUnbindUsage,
    String commandUnbound,
    String commandNotBound,
    String commandNoBoundNpcs,
    String commandBoundNpcsHeader,
    String commandBoundNpcLine,
    String commandReloaded,
    String commandLiteUpsell
) {
    /**
     * Arguments are positional and follow the record's component order, so a new field needs its
     * getString call at the matching position. Any missing key falls back to the default text
     * shown here.
     */
    public static Messages load(FileConfiguration c) {
        return new Messages(
            c.getString("conversation.prompt_hint", "Type your message in chat to talk to {npc}."),
            c.getString("conversation.thinking", "{npc} is thinking..."),
            c.getString("conversation.cooldown", "Give me a moment, will you?"),
            c.getString("conversation.blocked_topic", "I'd rather not talk about that."),
            c.getString("conversation.busy", "Busy right now — come back in a moment."),

            c.getString("command.no_permission", "You don't have permission."),
            c.getString("command.bind_usage", "Usage: /llmnpc bind <citizens_npc_id> <personality_file>"),
            c.getString("command.npc_id_not_number", "NPC ID must be a number."),
            c.getString("command.personality_not_found", "Personality file not found or invalid: {file}"),
            c.getString("command.bound", "Bound NPC {npc_id} to {npc} ({file})."),
            c.getString("command.unbind_usage", "Usage: /llmnpc unbind <citizens_npc_id>"),
            c.getString("command.unbound", "Unbound NPC {npc_id}."),
            c.getString("command.not_bound", "NPC {npc_id} was not bound."),
            c.getString("command.no_bound_npcs", "No LLM-bound NPCs."),
            c.getString("command.bound_npcs_header", "LLM-bound NPCs:"),
            c.getString("command.bound_npc_line", "  #{npc_id} {npc} ({file})"),
            c.getString("command.reloaded", "LlmNpc config and personalities reloaded."),
            c.getString("command.lite_upsell", "Lite edition supports 1 bound NPC. Unbind it first, or upgrade to Premium for unlimited NPCs.")
        );
    }

    /** Replaces each literal "{key}" placeholder in {@code template} with its value from
     *  {@code placeholderPairs} (key, value, key, value, ...). */
    public static String format(String template, String... placeholderPairs) {
        String result = template;
        // Example: format("Bound NPC {npc_id} to {npc}", "npc_id", "5", "npc", "Bob") gives "Bound
        // NPC 5 to Bob". A trailing key with no value is ignored, and each pair replaces every
        // occurrence of its placeholder in order.
        for (int i = 0; i + 1 < placeholderPairs.length; i += 2) {
            result = result.replace("{" + placeholderPairs[i] + "}", placeholderPairs[i + 1]);
        }
        return result;
    }
}
