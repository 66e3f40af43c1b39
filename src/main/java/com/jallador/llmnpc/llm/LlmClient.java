package com.jallador.llmnpc.llm;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Backend-agnostic LLM client used by the conversation system.
 */
public interface LlmClient {

    /**
     * Sends a one-shot request.
     *
     * @return future completing with assistant text, or exceptionally on failure
     */
    CompletableFuture<String> sendMessage(List<ChatMessage> messages);

    /**
     * Sends a request, invoking {@code onChunk} with each streamed text delta.
     *
     * @return future completing with the full assembled assistant text
     */
    CompletableFuture<String> sendMessageStreaming(List<ChatMessage> messages, Consumer<String> onChunk);
}
