/*
 * Forwards each player disconnect to ConversationManager as the player's UUID.
 * ConversationManager.onPlayerQuit decides what, if anything, is cleaned up.
 */
package com.jallador.llmnpc.listeners;

import com.jallador.llmnpc.conversation.ConversationManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Notifies the conversation system when a player disconnects.
 */
public class PlayerQuitListener implements Listener {

    private final ConversationManager conversationManager;

    public PlayerQuitListener(ConversationManager conversationManager) {
        this.conversationManager = conversationManager;
    }

    /**
     * The listener filters nothing, so every quit reaches the conversation system.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        conversationManager.onPlayerQuit(event.getPlayer().getUniqueId());
    }
}
