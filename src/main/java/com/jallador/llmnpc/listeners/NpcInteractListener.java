/*
 * Starts a conversation when a player right-clicks a Citizens NPC that NpcManager reports as
 * bound, provided the clicker holds llmnpc.talk. Every other click is ignored.
 */
package com.jallador.llmnpc.listeners;

import com.jallador.llmnpc.conversation.ConversationManager;
import com.jallador.llmnpc.npc.NpcManager;

import net.citizensnpcs.api.event.NPCRightClickEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Routes right-clicks on bound Citizens NPCs into the conversation system.
 */
public class NpcInteractListener implements Listener {

    private final NpcManager npcManager;
    private final ConversationManager conversationManager;

    public NpcInteractListener(NpcManager npcManager, ConversationManager conversationManager) {
        this.npcManager = npcManager;
        this.conversationManager = conversationManager;
    }

    @EventHandler
    public void onNpcRightClick(NPCRightClickEvent event) {
        int npcId = event.getNPC().getId();
        // Clicks on NPCs without a personality binding return before any permission check.
        if (!npcManager.isBound(npcId)) {
            return;
        }
        // A clicker without the permission gets no conversation and no message.
        if (!event.getClicker().hasPermission("llmnpc.talk")) {
            return;
        }
        conversationManager.begin(event.getClicker(), npcId);
    }
}
