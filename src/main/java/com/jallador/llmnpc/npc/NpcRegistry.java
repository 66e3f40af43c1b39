/*
 * Turns the YAML files in the data folder's npcs directory into NpcPersonality records and
 * rewrites their npc_id key. loadAll parses every .yml file found there. bind resolves a name
 * inside the directory, writes the id and reparses the file. unbind writes -1 back into the file
 * holding the id, and -1 is also the default when the key is absent.
 */
package com.jallador.llmnpc.npc;

import com.jallador.llmnpc.config.NpcPersonality;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and writes personality YAML files from the plugin's {@code npcs} data directory.
 */
public class NpcRegistry {

    private final JavaPlugin plugin;
    private final File npcsDir;

    public NpcRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        this.npcsDir = new File(plugin.getDataFolder(), "npcs");
    }

    /** Reads every {@code *.yml} in the personalities directory. */
    public List<NpcPersonality> loadAll() {
        if (!npcsDir.exists()) {
            // saveResource runs only when the directory itself is missing, so deleting just the
            // example file does not restore it.
            plugin.saveResource("npcs/example_blacksmith.yml", false);
        }
        List<NpcPersonality> personalities = new ArrayList<>();
        File[] files = npcsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // listFiles gives null when the directory cannot be listed, which yields an empty result.
        if (files == null) {
            return personalities;
        }
        for (File file : files) {
            NpcPersonality personality = loadFile(file);
            if (personality != null) {
                personalities.add(personality);
            }
        }
        return personalities;
    }

    private NpcPersonality loadFile(File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String name = yaml.getString("name");
        String systemPrompt = yaml.getString("system_prompt");
        // A file lacking either key is skipped with a warning rather than failing the whole load.
        // A missing greeting defaults to "...".
        if (name == null || systemPrompt == null) {
            plugin.getLogger().warning("Skipping " + file.getName() + ": missing name or system_prompt");
            return null;
        }
        return new NpcPersonality(
                yaml.getInt("npc_id", -1),
                name,
                systemPrompt,
                yaml.getString("greeting", "..."),
                file.getName()
        );
    }

    /** Records a Citizens NPC id into a personality file. */
    public NpcPersonality bind(int npcId, String fileName) {
        File file = resolve(fileName);
        // Both a name escaping the directory and a missing file return null, indistinguishably.
        if (file == null || !file.exists()) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("npc_id", npcId);
        if (!save(yaml, file)) {
            return null;
        }
        // The reparse is null if the file lacks name or system_prompt, even though npc_id was
        // already saved.
        return loadFile(file);
    }

    /** Clears the Citizens NPC id from whichever file holds it. */
    public boolean unbind(int npcId) {
        File[] files = npcsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files == null) {
            return false;
        }
        for (File file : files) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // Only the first matching file is reset. listFiles order is unspecified, so with
            // duplicate ids, which file changes is not fixed.
            if (yaml.getInt("npc_id", -1) == npcId) {
                yaml.set("npc_id", -1);
                return save(yaml, file);
            }
        }
        return false;
    }

    public List<String> listFileNames() {
        List<String> names = new ArrayList<>();
        File[] files = npcsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /** Appends {@code .yml} if missing and rejects path-traversal attempts. */
    private File resolve(String fileName) {
        // The check is case-sensitive: "smith.YML" becomes "smith.YML.yml".
        if (!fileName.endsWith(".yml")) {
            fileName = fileName + ".yml";
        }
        File file = new File(npcsDir, fileName);
        // Normalizing before the component-wise prefix check catches "..". For example,
        // "../config" becomes npcs/../config.yml, which normalizes outside npcs and is rejected.
        if (!file.toPath().normalize().startsWith(npcsDir.toPath().normalize())) {
            return null;
        }
        return file;
    }

    private boolean save(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
            return true;
        } catch (IOException e) {
            // A failed save surfaces as null from bind and false from unbind.
            plugin.getLogger().log(Level.SEVERE, "Failed to save " + file.getName(), e);
            return false;
        }
    }
}
