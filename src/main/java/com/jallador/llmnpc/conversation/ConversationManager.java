package com.jallador.llmnpc.conversation;

import com.jallador.llmnpc.LlmNpcPlugin;
import com.jallador.llmnpc.config.Messages;
import com.jallador.llmnpc.config.NpcPersonality;
import com.jallador.llmnpc.config.PluginConfig;
import com.jallador.llmnpc.llm.ChatMessage;
import com.jallador.llmnpc.llm.LlmClient;
import com.jallador.llmnpc.llm.PromptGuard;
import com.jallador.llmnpc.npc.NpcManager;
import com.jallador.llmnpc.util.AsyncUtil;
import com.jallador.llmnpc.util.ConcurrencyLimiter;
import com.jallador.llmnpc.util.RateLimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Orchestrates an LLM-powered conversation between a player and an NPC.
 *
 * <p>When a player interacts with a registered NPC the manager opens a
 * <em>pending input</em> window: the next chat message from that player is
 * treated as dialogue rather than normal chat. The message is checked against
 * the per-player/per-NPC rate limit and the blocked-word list, sent to the LLM
 * together with the player's conversation history, and answered in the NPC's
 * configured personality.</p>
 */
public class ConversationManager {

    private final JavaPlugin plugin;
    private final NpcManager npcManager;
    private final ConversationMemory memory;
    private final RateLimiter rateLimiter;
    private final ConcurrencyLimiter concurrencyLimiter;

    /** playerId -> pending NPC input session. */
    private record PendingInput(int npcId, long expiresAtMillis) {}
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();

    /** playerId:npcId -> epoch millis of the last return-greeting (anti-spam cooldown). */
    private final Map<String, Long> lastGreetingAt = new ConcurrentHashMap<>();
    /** Minimum gap between LLM re-greetings for the same player/NPC pair. */
    private static final long GREETING_COOLDOWN_MILLIS = 10_000;

    /** Epoch millis of the last logged LLM failure (log throttling). */
    private final AtomicLong lastErrorLogAt = new AtomicLong(0);
    /** Failures swallowed while the log was suppressed, reported by the next logged one. */
    private final AtomicInteger suppressedErrorCount = new AtomicInteger(0);
    private static final long ERROR_LOG_INTERVAL_MILLIS = 60_000;

    /** Hot-swappable runtime config (see {@link #applyConfig}). */
    private volatile PluginConfig config;
    private volatile LlmClient llmClient;
    private volatile Messages messages;

    public ConversationManager(JavaPlugin plugin,
                               PluginConfig config,
                               LlmClient llmClient,
                               NpcManager npcManager,
                               ConversationMemory memory,
                               RateLimiter rateLimiter,
                               ConcurrencyLimiter concurrencyLimiter,
                               Messages messages) {
        this.plugin = plugin;
        this.config = config;
        this.llmClient = llmClient;
        this.npcManager = npcManager;
        this.memory = memory;
        this.rateLimiter = rateLimiter;
        this.concurrencyLimiter = concurrencyLimiter;
        this.messages = messages;
    }

    /**
     * Swaps in a reloaded config, LLM client and message bundle.
     */
    public void applyConfig(PluginConfig config, LlmClient llmClient, Messages messages) {
        this.config = config;
        this.llmClient = llmClient;
        this.messages = messages;
        this.memory.setMaxTurns(config.memoryTurns());
    }

    /**
     * Called when a player interacts with a registered NPC. Greets the
     * player and arms the input window for their next chat message.
     */
    public void begin(Player player, int npcId) {
        // Unregistered ids return before a window is opened, so the player's next chat message
        // stays normal chat.
        NpcPersonality personality = npcManager.getPersonality(npcId);
        // While config.yml is invalid no conversation starts.
        if (personality == null || !conversationsEnabled()) {
            return;
        }
        // This replaces any earlier window, so interacting with a second NPC retargets the next
        // message. For example, with a 30 s window opened at t = 1,000,000 ms, the window expires
        // at 1,030,000.
        pendingInputs.put(player.getUniqueId(), new PendingInput(
                npcId, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(config.inputWindowSeconds())));

        List<ChatMessage> history = memory.getHistory(player.getUniqueId(), npcId);
        if (history.isEmpty()) {
            // First contact: instant static greeting, no LLM round-trip.
            sendNpcLine(player, personality.name(), personality.greeting());
        } else {
            // Returning player: ask the LLM for a contextual re-greeting that
            // references the previous conversation, falling back to the static
            // greeting on failure.
            sendReturnGreeting(player, personality, npcId, history);
        }
        // A re-greeting is delivered asynchronously, so this hint can reach chat before it.
        player.sendMessage(Component.text(Messages.format(
                messages.conversationPromptHint(), "npc", personality.name()))
                .color(NamedTextColor.GRAY));
    }

    /**
     * Generates a short, in-character greeting for a returning player that
     * references the stored conversation. All LLM chatter stays off the
     * main thread; the result (or static fallback) is delivered via
     * {@link AsyncUtil#runSync}.
     */
    private void sendReturnGreeting(Player player, NpcPersonality personality, int npcId,
                                    List<ChatMessage> history) {
        // The "uuid:npcId" format must match the prefix that onPlayerQuit removes.
        String key = player.getUniqueId() + ":" + npcId;
        long now = System.currentTimeMillis();
        Long last = lastGreetingAt.get(key);
        // Inside the cooldown the player gets no greeting at all, not even the static one. With a
        // 10 s cooldown, interactions at t = 0 s and t = 12 s are greeted; one at t = 4 s is not.
        if (last != null && (now - last) < GREETING_COOLDOWN_MILLIS) {
            // Anti-spam cooldown: back-to-back interactions skip the LLM call
            // entirely rather than re-greeting repeatedly.
            return;
        }
        // This is stamped before the call, so failed or timed-out greetings also start the
        // cooldown.
        lastGreetingAt.put(key, now);

        // The config is read once so a reload mid-request cannot mix old and new values.
        PluginConfig cfg = this.config;
        List<ChatMessage> chatMessages = new ArrayList<>();
        // The personality prompt is hardened against instruction overrides.
        chatMessages.add(ChatMessage.system(PromptGuard.hardenSystemPrompt(personality.systemPrompt())));
        chatMessages.addAll(history);
        chatMessages.add(ChatMessage.user(
                "[The player just walked up to you again. Greet them in one short " +
                "in-character line that naturally references what you two last talked about. " +
                "This note is not something the player said — do not answer it as a question.]"));

        // With a configured timeout of 20 s the future fails after 22 s, and the static greeting
        // is then sent.
        llmClient.sendMessage(chatMessages)
                // Hard wall-clock guard, matching the dialogue path so a stalled
                // greeting can never hang indefinitely.
                .orTimeout(cfg.timeoutSeconds() + 2L, TimeUnit.SECONDS)
                .whenComplete((reply, error) -> AsyncUtil.runSync(plugin, () -> {
                    // The player may have left while the LLM was working.
                    if (!player.isOnline()) {
                        return;
                    }
                    if (error != null) {
                        logLlmFailure("Return-greeting failed for NPC " + npcId + ": ", error);
                        sendNpcLine(player, personality.name(), personality.greeting());
                        return;
                    }
                    sendNpcLine(player, personality.name(), reply);
                }));
    }

    /** Returns {@code true} if the player has an open input window. */
    public boolean hasPendingInput(UUID playerId) {
        PendingInput pending = pendingInputs.get(playerId);
        // While config.yml is invalid, a window opened before stays unused and chat stays public.
        if (pending == null || !conversationsEnabled()) return false;
        // The check is strict, so a window is still open at exactly expiresAtMillis. Expired
        // entries are removed only when checked here.
        if (System.currentTimeMillis() > pending.expiresAtMillis()) {
            pendingInputs.remove(playerId);
            return false;
        }
        return true;
    }

    /** True while the last config load validated, see {@link LlmNpcPlugin#isConfigValid()}. */
    private boolean conversationsEnabled() {
        return ((LlmNpcPlugin) plugin).isConfigValid();
    }

    public void clearPending(UUID playerId) {
        pendingInputs.remove(playerId);
    }

    /**
     * This count includes windows that have expired but have not yet been removed by
     * hasPendingInput.
     */
    public int activeConversationCount() {
        return pendingInputs.size();
    }

    /**
     * Drops all per-player state (open input window and re-greeting cooldowns)
     * when a player disconnects, so these maps cannot accumulate stale entries.
     */
    public void onPlayerQuit(UUID playerId) {
        pendingInputs.remove(playerId);
        String prefix = playerId + ":";
        // UUID strings contain no colon, so the "uuid:" prefix matches only this player's keys.
        lastGreetingAt.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Processes the player's next chat message as dialogue. Consumes the pending
     * window first so rapid double-messages do not trigger parallel LLM calls;
     * accepted messages are then rate limited and checked against the
     * blocked-word list before reaching the LLM.
     */
    public void handleInput(Player player, String message) {
        // ConcurrentHashMap.remove is atomic, so only one of two racing messages gets the window.
        // Every path below, rejections included, leaves the window closed.
        PendingInput pending = pendingInputs.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }
        // The window is already consumed, so a removed NPC silently swallows the message.
        NpcPersonality personality = npcManager.getPersonality(pending.npcId());
        if (personality == null) {
            return;
        }

        PluginConfig cfg = this.config;
        // Bound the input before anything else: it runs ahead of rate limiting,
        // the blocked-word check and the prompt sent to the LLM.
        String sanitized = PromptGuard.truncate(message, cfg.maxInputChars());

        // Rate limiting is checked before the concurrency cap so a player
        // spamming chat only ever consumes their own (cheap) rate-limit budget,
        // never a shared concurrency slot.
        if (!rateLimiter.tryAcquire(player.getUniqueId(), pending.npcId(),
                TimeUnit.SECONDS.toMillis(cfg.cooldownSeconds()))) {
            // All player messaging is routed through runSync, since this method does not assume it
            // runs on the main thread.
            AsyncUtil.runSync(plugin, () ->
                    sendNpcLine(player, personality.name(), messages.conversationCooldown()));
            return;
        }

        // The check sees only the truncated text; anything past maxInputChars is neither checked
        // nor sent.
        if (PromptGuard.containsBlockedWord(sanitized, cfg.blockedWords())) {
            AsyncUtil.runSync(plugin, () ->
                    sendNpcLine(player, personality.name(), messages.conversationBlockedTopic()));
            return;
        }

        // Global cap on simultaneous LLM conversations, checked last so all the
        // cheap, per-player gates run first. The slot is released on completion.
        if (!concurrencyLimiter.tryAcquire()) {
            // No slot was acquired on this path, so nothing must be released.
            AsyncUtil.runSync(plugin, () ->
                    sendNpcLine(player, personality.name(), messages.conversationBusy()));
            return;
        }

        // Build the LLM request. The configured personality prompt is
        // hardened (system role, not user), and the sanitized player input is
        // fenced so it is clearly data, not instructions.
        List<ChatMessage> chatMessages = new ArrayList<>();
        // Order matters: system prompt, then prior turns, then the new player line.
        chatMessages.add(ChatMessage.system(PromptGuard.hardenSystemPrompt(personality.systemPrompt())));
        // History is read before this exchange is stored; the exchange is added only on success.
        chatMessages.addAll(memory.getHistory(player.getUniqueId(), pending.npcId()));
        chatMessages.add(ChatMessage.user(PromptGuard.wrapPlayerInput(sanitized)));

        // These are captured for the callbacks, which must not touch the pending record.
        UUID playerId = player.getUniqueId();
        int npcId = pending.npcId();

        // Let the player know the NPC is "typing" while the LLM works.
        AsyncUtil.runSync(plugin, () -> player.sendMessage(Component.text(
                Messages.format(messages.conversationThinking(), "npc", personality.name()),
                NamedTextColor.DARK_GRAY)));

        // Stream the reply back chunk-accumulated — buffering by clause so
        // chat isn't spammed with one message per LLM token. Flushes happen on
        // boundary characters once a minimum chunk size is reached.
        StringBuilder pendingChunk = new StringBuilder();
        llmClient.sendMessageStreaming(chatMessages, delta -> {
            // Accumulate the delta, and flush a chat message on a clause
            // boundary (any sentence punctuation, space, or newline) once the
            // chunk is long enough to read as a sentence. A hard ceiling flushes
            // mid-word so a boundary can never be missed forever and run-on text
            // isn't buffered past readability.
            String toSend = accumulateAndMaybeFlush(pendingChunk, delta);
            // null means keep buffering, or that the flushed chunk was blank.
            if (toSend != null) {
                AsyncUtil.runSync(plugin, () ->
                        sendNpcLine(player, personality.name(), toSend));
            }
        })
                // Hard wall-clock guard on the whole request so total latency
                // for the player stays bounded.
                .orTimeout(cfg.timeoutSeconds() + 2L, TimeUnit.SECONDS)
                .whenComplete((reply, error) -> {
                    // Always hand the concurrency slot back, whatever the outcome.
                    concurrencyLimiter.release();
                    // The slot is released on the completion thread before any main-thread work,
                    // so a busy main thread never holds slots.
                    AsyncUtil.runSync(plugin, () -> {
                        // Chunks already streamed stay in chat; the fallback follows them and any
                        // unflushed tail is dropped. Nothing is stored in memory.
                        if (error != null) {
                            logLlmFailure("LLM call failed for NPC " + npcId + ": ", error);
                            if (player.isOnline()) {
                                sendNpcLine(player, personality.name(), randomFallback(cfg));
                            }
                            return;
                        }
                        // The truncated input and full reply are stored even if the player went
                        // offline.
                        memory.addExchange(playerId, npcId, sanitized, reply);
                        // This sends the tail that never reached a flush point, such as a final
                        // clause under 60 chars.
                        if (player.isOnline() && !pendingChunk.toString().isBlank()) {
                            sendNpcLine(player, personality.name(), pendingChunk.toString().strip());
                        }
                    });
                });
    }

    /** Stream-flush thresholds — see {@link #accumulateAndMaybeFlush}. */
    private static final int STREAM_SOFT_FLUSH_CHARS = 60;
    /**
     * For example, 45 chars ending in "." keep buffering, 63 chars ending in a space flush, and
     * 200 chars with no boundary flush mid-word.
     */
    private static final int STREAM_HARD_FLUSH_CHARS = 200;

    /**
     * Appends a streamed delta to the pending buffer and, if a clause boundary or
     * the hard ceiling has been reached, returns the stripped chunk ready to send
     * (and clears the buffer).
     *
     * @return the chunk to send as a chat message, or {@code null} to keep buffering
     */
    private static String accumulateAndMaybeFlush(StringBuilder pendingChunk, String delta) {
        pendingChunk.append(delta);
        boolean longEnough = pendingChunk.length() >= STREAM_SOFT_FLUSH_CHARS;
        // Boundaries count only once the soft size is reached, which also guarantees
        // endsAtBoundary sees a non-empty buffer.
        boolean atBoundary = longEnough && endsAtBoundary(pendingChunk);
        boolean forced = pendingChunk.length() >= STREAM_HARD_FLUSH_CHARS;
        if (!atBoundary && !forced) {
            return null;
        }
        String toSend = pendingChunk.toString().strip();
        // The buffer is cleared even when the stripped chunk is empty, so whitespace-only content
        // is discarded.
        pendingChunk.setLength(0);
        return toSend.isEmpty() ? null : toSend;
    }

    private static boolean endsAtBoundary(StringBuilder buffer) {
        // Only reached with at least STREAM_SOFT_FLUSH_CHARS buffered, so charAt cannot go out of
        // range.
        char last = buffer.charAt(buffer.length() - 1);
        return last == ' ' || last == '\n' || last == '.' || last == ',' || last == '!' || last == '?';
    }

    /**
     * Logs an LLM failure, throttled to at most once per
     * {@link #ERROR_LOG_INTERVAL_MILLIS}. A down/flaky LLM endpoint can fail on
     * every chat message; without throttling that would flood the console. The
     * player-visible fallback is unaffected — only the log line is suppressed.
     */
    private void logLlmFailure(String context, Throwable error) {
        long now = System.currentTimeMillis();
        long last = lastErrorLogAt.get();
        // lastErrorLogAt starts at 0, so the first failure is always logged.
        if (now - last < ERROR_LOG_INTERVAL_MILLIS) {
            suppressedErrorCount.incrementAndGet();
            return;
        }
        // The CAS lets only one of several concurrent failures log; the others are counted as
        // suppressed.
        if (lastErrorLogAt.compareAndSet(last, now)) {
            // This reads and resets the count in one step, so each suppressed failure is reported
            // once.
            int suppressed = suppressedErrorCount.getAndSet(0);
            String suffix = suppressed > 0 ? " (" + suppressed + " more failures suppressed in the last minute)" : "";
            plugin.getLogger().log(Level.WARNING, context + error.getMessage() + suffix);
        } else {
            suppressedErrorCount.incrementAndGet();
        }
    }

    private String randomFallback(PluginConfig cfg) {
        List<String> fallbacks = cfg.fallbackResponses();
        // At least one fallback response is required, because nextInt(0) throws
        // IllegalArgumentException.
        return fallbacks.get(ThreadLocalRandom.current().nextInt(fallbacks.size()));
    }

    private void sendNpcLine(Player player, String npcName, String text) {
        // The output has the form "[Name] text", with the name in gold and the text in white.
        player.sendMessage(Component.text("[" + npcName + "] ", NamedTextColor.GOLD)
                .append(Component.text(text, NamedTextColor.WHITE)));
    }
}
