/*
 * Handles /llmnpc for holders of llmnpc.admin: bind, unbind, reload and list, plus tab completion.
 * Bind and unbind write through NpcRegistry and then update NpcManager's in-memory bindings. Bind
 * refuses a new NPC once one is bound, but it lets the already bound ID be rebound to another
 * file. Messages are fetched from the plugin on each call, so texts changed by a reload apply at
 * once. Returning false makes Bukkit show the usage text from plugin.yml.
 */
package com.jallador.llmnpc.commands;

import com.jallador.llmnpc.LlmNpcPlugin;
import com.jallador.llmnpc.config.Messages;
import com.jallador.llmnpc.config.NpcPersonality;
import com.jallador.llmnpc.npc.NpcManager;
import com.jallador.llmnpc.npc.NpcRegistry;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

public class LlmNpcCommand implements TabExecutor {

    /**
     * Used only for tab completion; the switch in onCommand does the dispatch.
     */
    private static final List<String> SUBCOMMANDS = List.of("bind", "unbind", "reload", "list");
    private static final int LITE_BOUND_NPC_LIMIT = 1;

    private final LlmNpcPlugin plugin;
    private final NpcManager npcManager;
    private final NpcRegistry registry;

    public LlmNpcCommand(LlmNpcPlugin plugin, NpcManager npcManager, NpcRegistry registry) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.registry = registry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Fetched per call rather than stored, because reloadEverything replaces the Messages
        // record.
        Messages messages = plugin.getMessages();
        if (!sender.hasPermission("llmnpc.admin")) {
            sender.sendMessage(Component.text(messages.commandNoPermission(), NamedTextColor.RED));
            return true;
        }
        if (args.length == 0) {
            return false;
        }
        // Lowercasing makes "BIND" and "Bind" match; an unknown subcommand falls to default and
        // returns false.
        switch (args[0].toLowerCase()) {
            case "bind" -> handleBind(sender, args, messages);
            case "unbind" -> handleUnbind(sender, args, messages);
            case "reload" -> {
                plugin.reloadEverything();
                // Reads getMessages again instead of the local variable, because the reload just
                // replaced it and the confirmation should use the new text.
                sender.sendMessage(Component.text(plugin.getMessages().commandReloaded(), NamedTextColor.GREEN));
            }
            case "list" -> handleList(sender, messages);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void handleBind(CommandSender sender, String[] args, Messages messages) {
        // args[1] is the NPC ID and args[2] the personality file name; extra arguments are
        // ignored.
        if (args.length < 3) {
            sender.sendMessage(Component.text(messages.commandBindUsage(), NamedTextColor.RED));
            return;
        }
        int npcId;
        try {
            npcId = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text(messages.commandNpcIdNotNumber(), NamedTextColor.RED));
            return;
        }
        // Example: with NPC 5 bound, "bind 5 other.yml" passes because alreadyBound is true, while
        // "bind 7 x.yml" gets the upsell because the size is 1 and 1 >= 1.
        boolean alreadyBound = npcManager.getPersonality(npcId) != null;
        if (!alreadyBound && npcManager.getAllBound().size() >= LITE_BOUND_NPC_LIMIT) {
            sender.sendMessage(Component.text(messages.commandLiteUpsell(), NamedTextColor.YELLOW));
            return;
        }
        // A null result means the file was not found or could not be used, matching the
        // personality_not_found text.
        NpcPersonality personality = registry.bind(npcId, args[2]);
        if (personality == null) {
            sender.sendMessage(Component.text(
                Messages.format(messages.commandPersonalityNotFound(), "file", args[2]), NamedTextColor.RED));
            return;
        }
        // Reloading every binding from the registry keeps the in-memory map identical to what was
        // just saved.
        npcManager.setBindings(registry.loadAll());
        sender.sendMessage(Component.text(
            Messages.format(messages.commandBound(), "npc_id", String.valueOf(npcId),
                "npc", personality.name(), "file", personality.fileName()), NamedTextColor.GREEN));
    }

    private void handleUnbind(CommandSender sender, String[] args, Messages messages) {
        if (args.length < 2) {
            sender.sendMessage(Component.text(messages.commandUnbindUsage(), NamedTextColor.RED));
            return;
        }
        int npcId;
        try {
            npcId = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text(messages.commandNpcIdNotNumber(), NamedTextColor.RED));
            return;
        }
        // The registry's answer decides the message; npcManager.unbind runs either way so memory
        // cannot keep a binding the registry lacks.
        boolean removed = registry.unbind(npcId);
        npcManager.unbind(npcId);
        sender.sendMessage(removed
            ? Component.text(Messages.format(messages.commandUnbound(), "npc_id", String.valueOf(npcId)), NamedTextColor.GREEN)
            : Component.text(Messages.format(messages.commandNotBound(), "npc_id", String.valueOf(npcId)), NamedTextColor.YELLOW));
    }

    private void handleList(CommandSender sender, Messages messages) {
        Collection<NpcPersonality> bound = npcManager.getAllBound();
        if (bound.isEmpty()) {
            sender.sendMessage(Component.text(messages.commandNoBoundNpcs(), NamedTextColor.YELLOW));
            return;
        }
        sender.sendMessage(Component.text(messages.commandBoundNpcsHeader(), NamedTextColor.GOLD));
        for (NpcPersonality personality : bound) {
            sender.sendMessage(Component.text(
                Messages.format(messages.commandBoundNpcLine(),
                    "npc_id", String.valueOf(personality.npcId()),
                    "npc", personality.name(), "file", personality.fileName()),
                NamedTextColor.WHITE));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The typed prefix is lowercased to match the lowercase subcommands, so "Re" suggests
            // "reload".
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("bind")) {
            // File-name matching is case-sensitive, and the NPC ID argument (two args) gets no
            // suggestions.
            return registry.listFileNames().stream().filter(name -> name.startsWith(args[2])).collect(Collectors.toList());
        }
        return List.of();
    }
}
