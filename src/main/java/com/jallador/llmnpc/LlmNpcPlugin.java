/*
 * Bukkit plugin entry point that builds the NPC, memory, limiter and conversation services, wires
 * the llmnpc command, and gates the conversation path on config validation. onEnable and
 * reloadEverything both load messages and config, refresh NPC bindings from the registry, and then
 * go through applyValidatedConfig. That method creates the ConversationManager on the first valid
 * config and only reapplies settings to it afterwards. Listeners are registered at most once, so a
 * later invalid reload sets configValid to false without unregistering them. onDisable shuts down
 * memory and clears the rate limiter.
 */
package com.jallador.llmnpc;

import com.jallador.llmnpc.commands.LlmNpcCommand;
import com.jallador.llmnpc.config.ConfigValidator;
import com.jallador.llmnpc.config.Messages;
import com.jallador.llmnpc.config.PluginConfig;
import com.jallador.llmnpc.conversation.ConversationManager;
import com.jallador.llmnpc.conversation.ConversationMemory;
import com.jallador.llmnpc.listeners.ChatInputListener;
import com.jallador.llmnpc.listeners.NpcInteractListener;
import com.jallador.llmnpc.listeners.PlayerQuitListener;
import com.jallador.llmnpc.llm.LlmClient;
import com.jallador.llmnpc.llm.LmStudioClient;
import com.jallador.llmnpc.npc.NpcManager;
import com.jallador.llmnpc.npc.NpcRegistry;
import com.jallador.llmnpc.util.ConcurrencyLimiter;
import com.jallador.llmnpc.util.RateLimiter;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LlmNpcPlugin extends JavaPlugin {

    private NpcManager npcManager;
    private NpcRegistry npcRegistry;
    private ConversationMemory conversationMemory;
    private ConversationManager conversationManager;
    private RateLimiter rateLimiter;
    private ConcurrencyLimiter concurrencyLimiter;

    /**
     * Volatile because reloadEverything replaces the whole record, and other code reads it through
     * getMessages; each reader sees either the old record or the new one.
     */
    private volatile Messages messages;

    /**
     * Set after the first successful registration so that each later valid reload skips
     * registerEvents and does not register duplicate listeners.
     */
    private boolean conversationFeaturesEnabled = false;
    /** True only while the last config load validated with zero errors. */
    private volatile boolean configValid = false;

    public boolean isConfigValid() {
        return configValid;
    }

    public Messages getMessages() {
        return messages;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Must be loaded before applyValidatedConfig, because the ConversationManager constructor
        // takes the current messages.
        messages = loadMessages();
        PluginConfig config = PluginConfig.load(getConfig());

        npcManager = new NpcManager();
        npcRegistry = new NpcRegistry(this);
        // Bindings come from the registry's saved files, so NPCs bound before a restart are
        // restored here.
        npcManager.setBindings(npcRegistry.loadAll());

        rateLimiter = new RateLimiter();
        concurrencyLimiter = new ConcurrencyLimiter();
        concurrencyLimiter.applyConfig(config.maxConcurrentRaw());
        // The turn count is fixed at construction; reloadEverything does not rebuild this object,
        // so only enable reads memory_turns for it.
        conversationMemory = new ConversationMemory(
            config.memoryTurns(),
            getDataFolder().toPath().resolve("memory"),
            getLogger()
        );

        // The result is used only to add the disabled note to the log line below.
        boolean valid = applyValidatedConfig(config);

        PluginCommand command = getCommand("llmnpc");
        // Bukkit returns null when the command is not declared in plugin.yml, in which case the
        // plugin runs without the command.
        if (command != null) {
            LlmNpcCommand executor = new LlmNpcCommand(this, npcManager, npcRegistry);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        getLogger().info("LlmNpcPlugin (Lite) enabled — provider: " + config.provider()
            + ", " + npcManager.getAllBound().size() + " NPC(s) bound."
            + (valid ? "" : " (NPCs DISABLED — fix config.yml and run /llmnpc reload)"));
        getLogger().info("Lite edition: 1 bound NPC, 3-turn memory. Need more? See the Premium listing on BuiltByBit.");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that failed before these fields were assigned.
        if (conversationMemory != null) {
            conversationMemory.shutdown();
        }
        if (rateLimiter != null) {
            rateLimiter.clear();
        }
    }

    public void reloadEverything() {
        // reloadConfig rereads config.yml from disk, so the following getConfig sees edits made
        // since enable.
        reloadConfig();
        messages = loadMessages();
        PluginConfig config = PluginConfig.load(getConfig());
        // Bindings and the concurrency limit are refreshed even when validation below fails.
        npcManager.setBindings(npcRegistry.loadAll());
        concurrencyLimiter.applyConfig(config.maxConcurrentRaw());
        applyValidatedConfig(config);
    }

    /** Validates the config, applies it to the conversation manager, and (re)gates the
     *  conversation path on the result. Returns whether the config is valid. */
    private boolean applyValidatedConfig(PluginConfig config) {
        ConfigValidator.Result validation = ConfigValidator.validate(config);
        validation.warnings().forEach(getLogger()::warning);
        if (!validation.valid()) {
            getLogger().severe("=== LlmNpcPlugin config.yml problems — NPC conversation disabled ===");
            validation.errors().forEach(error -> getLogger().severe(" - " + error));
            getLogger().severe("Fix config.yml and run /llmnpc reload.");
            // Returning before any ConversationManager work leaves an existing manager holding its
            // previous config and client.
            configValid = false;
            return false;
        }
        configValid = true;
        // A fresh client is built on every valid load, so endpoint or model changes take effect on
        // reload.
        LlmClient llmClient = buildClient(config);
        if (conversationManager == null) {
            conversationManager = new ConversationManager(
                this, config, llmClient, npcManager, conversationMemory, rateLimiter, concurrencyLimiter, messages
            );
        } else {
            conversationManager.applyConfig(config, llmClient, messages);
        }
        if (!conversationFeaturesEnabled) {
            getServer().getPluginManager().registerEvents(new ChatInputListener(conversationManager), this);
            getServer().getPluginManager().registerEvents(new PlayerQuitListener(conversationManager), this);
            // Citizens is checked only at this first registration; if it is not enabled at that
            // moment, no interact listener is added until the next enable.
            if (getServer().getPluginManager().isPluginEnabled("Citizens")) {
                getServer().getPluginManager().registerEvents(new NpcInteractListener(npcManager, conversationManager), this);
                getLogger().info("Citizens found — NPC interaction enabled.");
            } else {
                getLogger().warning("Citizens not found — NPCs cannot be interacted with. Install Citizens to use this plugin.");
            }
            conversationFeaturesEnabled = true;
        }
        return true;
    }

    private Messages loadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        // With replace set to false, the bundled default is copied only when the file is missing,
        // so an admin's edited file is kept.
        if (!file.exists()) {
            saveResource("messages.yml", false);
        }
        return Messages.load(YamlConfiguration.loadConfiguration(file));
    }

    private LlmClient buildClient(PluginConfig config) {
        // Always the LM Studio client; ConfigValidator rejects any other provider before this is
        // reached.
        return new LmStudioClient(config);
    }
}
