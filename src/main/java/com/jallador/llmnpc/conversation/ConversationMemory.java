package com.jallador.llmnpc.conversation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jallador.llmnpc.llm.ChatMessage;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-player, per-NPC conversation memory.
 *
 * <p>Keeps the last N user/assistant turns for each player-NPC pair so the LLM can
 * maintain context across multiple messages.</p>
 *
 * <p>History is also mirrored to one JSON file per NPC in the memory directory
 * ({@code <npc-id>.json}), so conversation history survives a server restart.
 * Disk writes happen on a dedicated single-thread executor.</p>
 */
public class ConversationMemory {

    private static final Gson GSON = new Gson();
    /**
     * A TypeToken preserves the generic type, so Gson builds ChatMessage lists rather than raw
     * maps.
     */
    private static final Type HISTORY_MAP_TYPE =
            new TypeToken<Map<String, List<ChatMessage>>>() {}.getType();

    /** playerId:npcId -> recent turns. */
    private final Map<String, Deque<ChatMessage>> histories = new ConcurrentHashMap<>();
    /** NPC ids whose persisted history has already been read into {@link #histories}. */
    private final Set<Integer> loadedNpcFiles = ConcurrentHashMap.newKeySet();

    /** Hot-swappable retention window (see {@link #setMaxTurns}). */
    private volatile int maxTurns;
    private final Path memoryDir;
    private final Logger logger;
    /**
     * One thread runs the saves in submit order, and each save snapshots the current state, so the
     * last write reflects the latest history.
     */
    private final ExecutorService ioExecutor;

    public ConversationMemory(int maxTurns, Path memoryDir, Logger logger) {
        this.maxTurns = maxTurns;
        this.memoryDir = memoryDir;
        this.logger = logger;
        // Daemon, so a pending write cannot keep the JVM alive.
        this.ioExecutor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "llmnpc-memory-io");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Updates the retention window on a hot config reload. History already held
     * beyond the new limit is trimmed lazily, on the next exchange for that pair.
     */
    public void setMaxTurns(int maxTurns) {
        this.maxTurns = maxTurns;
    }

    private static String key(UUID playerId, int npcId) {
        return playerId + ":" + npcId;
    }

    public List<ChatMessage> getHistory(UUID playerId, int npcId) {
        ensureLoaded(npcId);
        Deque<ChatMessage> deque = histories.get(key(playerId, npcId));
        if (deque == null) {
            return List.of();
        }
        // ArrayDeque is not thread-safe; addExchange and saveNpcFile lock the same deque. A copy
        // is returned so callers never see later changes.
        synchronized (deque) {
            return new ArrayList<>(deque);
        }
    }

    public void addExchange(UUID playerId, int npcId, String userMessage, String assistantReply) {
        ensureLoaded(npcId);
        // computeIfAbsent is atomic on ConcurrentHashMap, so racing exchanges share one deque.
        Deque<ChatMessage> deque = histories.computeIfAbsent(key(playerId, npcId), k -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addLast(ChatMessage.user(userMessage));
            deque.addLast(ChatMessage.assistant(assistantReply));
            // A turn is one user+assistant pair. With maxTurns 10, 20 messages are kept: at 22 the
            // two oldest go, and a value of 0 empties the deque.
            int maxMessages = maxTurns * 2;
            while (deque.size() > maxMessages) {
                deque.removeFirst();
            }
        }
        // Every exchange rewrites the whole file for this NPC.
        ioExecutor.submit(() -> saveNpcFile(npcId));
    }

    /** Removes all stored conversation history in memory (persisted files are left for overwrite). */
    public void clearAll() {
        // loadedNpcFiles is not reset, so files are not re-read. The next exchange for an NPC
        // rewrites its file from what remains.
        histories.clear();
    }

    /** Lets queued writes finish and stops the IO thread. Safe to call on plugin disable. */
    public void shutdown() {
        // Queued saves still run, but a later addExchange submit is rejected with
        // RejectedExecutionException.
        ioExecutor.shutdown();
        try {
            // Bounded wait so a slow disk can never stall plugin disable.
            ioExecutor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // This restores the interrupt flag for the disabling thread.
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void ensureLoaded(int npcId) {
        // The NPC is marked before reading, so a missing or unreadable file is never retried.
        // Synchronized, so a caller for the same NPC waits until the file has been read.
        if (!loadedNpcFiles.add(npcId)) {
            return;
        }
        Path file = npcFile(npcId);
        if (!Files.exists(file)) {
            return;
        }
        try {
            String json = Files.readString(file);
            Map<String, List<ChatMessage>> stored = GSON.fromJson(json, HISTORY_MAP_TYPE);
            if (stored != null) {
                // Loaded history replaces any in-memory entry with the same key and is trimmed
                // only on that pair's next exchange.
                stored.forEach((playerId, turns) ->
                        histories.put(playerId + ":" + npcId, new ArrayDeque<>(turns)));
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Failed to load persisted memory for NPC " + npcId + ": " + e.getMessage());
        }
    }

    private void saveNpcFile(int npcId) {
        // The leading colon keeps NPC 5 from matching keys for NPC 15: "uuid:15" does not end with
        // ":5".
        String suffix = ":" + npcId;
        Map<String, List<ChatMessage>> toSave = new HashMap<>();
        for (Map.Entry<String, Deque<ChatMessage>> entry : histories.entrySet()) {
            if (!entry.getKey().endsWith(suffix)) {
                continue;
            }
            // This recovers the "uuid" part, mirroring the playerId + ":" + npcId keys built in
            // ensureLoaded.
            String playerId = entry.getKey().substring(0, entry.getKey().length() - suffix.length());
            List<ChatMessage> snapshot;
            synchronized (entry.getValue()) {
                snapshot = new ArrayList<>(entry.getValue());
            }
            toSave.put(playerId, snapshot);
        }
        try {
            Files.createDirectories(memoryDir);
            // Writing to a temp file and moving it over the target means an interrupted write
            // leaves the previous file intact. A failed move is logged like any other IOException.
            Path tmp = memoryDir.resolve(npcId + ".json.tmp");
            Files.writeString(tmp, GSON.toJson(toSave, HISTORY_MAP_TYPE));
            Files.move(tmp, npcFile(npcId),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to persist memory for NPC " + npcId + ": " + e.getMessage());
        }
    }

    private Path npcFile(int npcId) {
        return memoryDir.resolve(npcId + ".json");
    }
}
