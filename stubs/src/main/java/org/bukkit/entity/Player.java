// Stand-in for the Paper server API: a player of the console host. Messages sent to the player
// while online are printed as plain text with the player's name.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final Set<String> defaultPermissions;
    private final PrintStream console;
    private volatile boolean op;
    private volatile boolean online = true;

    /** @param defaultPermissions the permissions that plugin.yml gives every player */
    public Player(String name, Set<String> defaultPermissions, PrintStream console) {
        this.name = name;
        // An offline-mode server derives the id from the name, so a player keeps it across joins.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.defaultPermissions = defaultPermissions;
        this.console = console;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || defaultPermissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        // A player who has left gets nothing.
        if (online) {
            console.println("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }
}
