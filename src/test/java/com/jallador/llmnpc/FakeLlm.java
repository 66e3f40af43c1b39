/*
 * Runs a chat-completions HTTP server on a free loopback port for tests to point the plug-in or
 * client at. Each request body is parsed and recorded, then after delayMillis the handler answers
 * with the current status and with rawBody if set, else a whole JSON reply for non-streaming
 * requests or one server-sent event per word ending with [DONE]. The handler runs on pool threads
 * while tests set fields and read requests from their own thread, hence the volatile fields and
 * the copy-on-write list.
 */
package com.jallador.llmnpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The LLM side of a test: a chat-completions server on localhost that records each request and may delay or fail. */
public final class FakeLlm implements AutoCloseable {

    private static final Gson GSON = new Gson();

    /**
     * In arrival order; tests read the last entry to see what was sent.
     */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** Answer to a "stream": true request, one event per word. */
    public volatile String streamedReply = "Aye.";
    /** Answer to any other request. */
    public volatile String wholeReply = "Welcome back.";
    /** When set, the body sent as it is. */
    public volatile String rawBody;
    /**
     * Sent with whatever body is chosen, so an error status still carries a reply body.
     */
    public volatile int status = 200;
    /**
     * Zero by default, meaning no pause before answering.
     */
    public volatile long delayMillis;
    private final HttpServer server;

    public FakeLlm() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", this::handle);
        // A cached pool lets a delayed request run alongside others instead of queuing behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange ends the response whether or not a write happened.
        try (exchange) {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            requests.add(request);
            Thread.sleep(delayMillis);
            // Splitting after each space keeps the space on its word: "One two three." becomes
            // "One ", "two ", "three.", each sent as a data line followed by a blank line.
            String body = rawBody != null ? rawBody : !request.get("stream").getAsBoolean()
                ? GSON.toJson(Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", wholeReply)))))
                : Arrays.stream(streamedReply.split("(?<= )"))
                    .map(word -> "data: " + GSON.toJson(Map.of("choices", List.of(Map.of("delta", Map.of("content", word))))) + "\n\n")
                    .collect(Collectors.joining()) + "data: [DONE]\n\n";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread sees it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
