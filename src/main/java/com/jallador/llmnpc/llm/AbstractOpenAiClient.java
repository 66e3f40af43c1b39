/*
 * Sends a chat history as a JSON POST to the configured endpoint and turns the answer into one
 * string, either from a single JSON body or from a stream of server-sent events. request builds
 * the body from PluginConfig and lets the subclass add headers through addHeaders before building.
 * checkStatus and firstChoice throw inside the thenApply step, so a non-2xx status or an
 * unreadable body completes the returned future exceptionally instead of returning text. In
 * streaming mode each content piece goes to onChunk in arrival order, and the future completes
 * with all pieces joined.
 */
package com.jallador.llmnpc.llm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallador.llmnpc.config.PluginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Client for an OpenAI-compatible chat-completions endpoint ({@code llm.endpoint}). Subclasses add
 * the headers their backend needs.
 */
public abstract class AbstractOpenAiClient implements LlmClient {

    /**
     * Shared by all requests; turns the ChatMessage list into the JSON "messages" array of
     * role/content objects.
     */
    private static final Gson GSON = new Gson();

    private final PluginConfig config;
    private final HttpClient httpClient;

    protected AbstractOpenAiClient(PluginConfig config) {
        this.config = config;
        // The connect timeout is fixed here at construction, while request() sets the per-request
        // timeout from the same setting each time.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(config.timeoutSeconds())).build();
    }

    /**
     * Called with the builder after the body and Content-Type are set and just before build(), so
     * headers added here go out with every request of both kinds.
     */
    protected abstract void addHeaders(HttpRequest.Builder request);

    @Override
    public CompletableFuture<String> sendMessage(List<ChatMessage> messages) {
        // The continuation runs on whatever thread completes the response, not the server's main
        // thread, so callers that touch players must reschedule (AsyncUtil.runSync does this).
        return httpClient.sendAsync(request(messages, false), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // Checked before parsing, so an error body is never read as a reply; the thrown
                // exception reaches get() wrapped in an ExecutionException.
                checkStatus(response.statusCode());
                return firstChoice(response.body()).getAsJsonObject("message").get("content").getAsString();
            });
    }

    @Override
    public CompletableFuture<String> sendMessageStreaming(List<ChatMessage> messages, Consumer<String> onChunk) {
        return httpClient.sendAsync(request(messages, true), HttpResponse.BodyHandlers.ofLines())
            .thenApply(response -> {
                // The lines stream is lazy and holds the connection; try-with-resources closes it
                // on every exit, including the checkStatus throw one line later.
                try (Stream<String> lines = response.body()) {
                    checkStatus(response.statusCode());
                    // Server-sent events: "data: {json}" lines, ended by "data: [DONE]".
                    StringBuilder text = new StringBuilder();
                    Iterator<String> iterator = lines.iterator();
                    while (iterator.hasNext()) {
                        String line = iterator.next();
                        // Skips the blank separator lines between events and any non-data field.
                        if (!line.startsWith("data:")) {
                            continue;
                        }
                        // For "data: {...}" this leaves just the JSON text, with the surrounding
                        // spaces trimmed.
                        String data = line.substring("data:".length()).trim();
                        // Lines after the end marker are never read.
                        if (data.equals("[DONE]")) {
                            break;
                        }
                        // A chunk with no delta, or with a missing or JSON-null content (for
                        // example a role-only first chunk), adds nothing. Deltas "One ", "two ",
                        // "three." are passed on one by one and join to "One two three.".
                        JsonObject delta = firstChoice(data).getAsJsonObject("delta");
                        JsonElement content = delta == null ? null : delta.get("content");
                        if (content != null && !content.isJsonNull()) {
                            onChunk.accept(content.getAsString());
                            text.append(content.getAsString());
                        }
                    }
                    // Empty string when no chunk carried content.
                    return text.toString();
                }
            });
    }

    private HttpRequest request(List<ChatMessage> messages, boolean stream) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());
        body.add("messages", GSON.toJsonTree(messages));
        body.addProperty("max_tokens", config.maxTokens());
        body.addProperty("stream", stream);
        // A null or blank effort omits the field entirely, so the request body has no
        // reasoning_effort key.
        if (config.reasoningEffort() != null && !config.reasoningEffort().isBlank()) {
            body.addProperty("reasoning_effort", config.reasoningEffort());
        }
        // URI.create throws on a malformed endpoint right here, before sendAsync, so that error
        // escapes sendMessage directly rather than failing the future.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(config.endpoint()))
            .timeout(Duration.ofSeconds(config.timeoutSeconds()))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        addHeaders(request);
        return request.build();
    }

    private static void checkStatus(int status) {
        // Accepts 200 through 299; 199 and 300 both throw.
        if (status < 200 || status > 299) {
            throw new IllegalStateException("LLM endpoint returned HTTP " + status);
        }
    }

    private static JsonObject firstChoice(String json) {
        // Any shape mismatch, such as a body that is not JSON, no "choices" array or an empty one,
        // throws and so fails the caller's future.
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("choices").get(0).getAsJsonObject();
    }
}
