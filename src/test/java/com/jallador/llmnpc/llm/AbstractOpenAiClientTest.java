/*
 * Exercises the chat-completions client through its LmStudioClient subclass against a FakeLlm on
 * loopback. The tests check the JSON body sent for a whole reply, how streamed deltas reach the
 * callback and join into the result, and that an error status or unparsable body fails the future
 * in both modes.
 */
package com.jallador.llmnpc.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.jallador.llmnpc.FakeLlm;
import com.jallador.llmnpc.config.PluginConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chat-completions client, through LmStudioClient, against an LLM on localhost. */
class AbstractOpenAiClientTest {

    /**
     * System prompt first, so index 1 of the sent messages is the "hi" line.
     */
    private static final List<ChatMessage> MESSAGES = List.of(ChatMessage.system("Be Borin."), ChatMessage.user("hi"));
    private FakeLlm llm;

    @BeforeEach
    void startLlm() throws Exception {
        llm = new FakeLlm();
    }

    @AfterEach
    void stopLlm() {
        llm.close();
    }

    private LlmClient client(String reasoningEffort) {
        // "local-model" and 42 are the values the first test finds as model and max_tokens in the
        // sent body.
        return new LmStudioClient(new PluginConfig("lmstudio", llm.endpoint(), "local-model", 5, 42, reasoningEffort,
            3, 0, 60, "auto", 256, List.of(), List.of("fallback")));
    }

    @Test
    void aWholeReplyCompletesWithTheMessageContent() throws Exception {
        // A blank effort leaves reasoning_effort out of the request.
        assertEquals("Welcome back.", client("").sendMessage(MESSAGES).get(5, TimeUnit.SECONDS));
        JsonObject request = llm.requests.get(0);
        assertEquals("local-model", request.get("model").getAsString());
        assertEquals(42, request.get("max_tokens").getAsInt());
        assertFalse(request.get("stream").getAsBoolean());
        assertFalse(request.has("reasoning_effort"));
        assertEquals("hi", request.getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString());

        client("low").sendMessage(MESSAGES).get(5, TimeUnit.SECONDS);
        // A non-blank effort is sent as given.
        assertEquals("low", llm.requests.get(1).get("reasoning_effort").getAsString());
    }

    @Test
    void aStreamPassesEachDeltaOnAndCompletesWithTheWholeText() throws Exception {
        llm.streamedReply = "One two three.";
        List<String> chunks = new CopyOnWriteArrayList<>();
        assertEquals("One two three.", client("").sendMessageStreaming(MESSAGES, chunks::add).get(5, TimeUnit.SECONDS));
        // One callback per word, in order, with the spaces kept.
        assertEquals(List.of("One ", "two ", "three."), chunks);
    }

    @Test
    void anErrorStatusOrAnUnreadableBodyFailsTheFuture() {
        // The error status fails both the whole and the streaming path.
        llm.status = 500;
        assertThrows(ExecutionException.class, () -> client("").sendMessage(MESSAGES).get(5, TimeUnit.SECONDS));
        assertThrows(ExecutionException.class, () -> client("").sendMessageStreaming(MESSAGES, chunk -> { }).get(5, TimeUnit.SECONDS));
        llm.status = 200;
        // A status of 200 whose body is not JSON fails both paths as well: the whole reply cannot
        // be parsed at all, and the single data event's payload is not JSON.
        llm.rawBody = "data: not json\n\n";
        assertThrows(ExecutionException.class, () -> client("").sendMessage(MESSAGES).get(5, TimeUnit.SECONDS));
        assertThrows(ExecutionException.class, () -> client("").sendMessageStreaming(MESSAGES, chunk -> { }).get(5, TimeUnit.SECONDS));
    }
}
