package com.jallador.llmnpc.listeners;

import com.jallador.llmnpc.conversation.ConversationManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Turns the chat line of a player with an open input window into NPC dialogue.
 */
public class ChatInputListener implements Listener {

    private final ConversationManager conversationManager;

    public ChatInputListener(ConversationManager conversationManager) {
        this.conversationManager = conversationManager;
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Without an open window the message stays ordinary public chat.
        if (!conversationManager.hasPendingInput(event.getPlayer().getUniqueId())) {
            return;
        }
        // Dialogue is kept out of public chat.
        event.setCancelled(true);
        conversationManager.handleInput(event.getPlayer(),
            PlainTextComponentSerializer.plainText().serialize(event.message()));
    }
}
