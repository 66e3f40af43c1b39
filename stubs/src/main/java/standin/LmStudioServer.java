// Stand-in for LM Studio (not available here): a small OpenAI-compatible chat-completions server on
// localhost. Its reply is computed from the request: it quotes the player's latest line (inside
// <player_message> tags, or the one before a re-greeting note) and counts the earlier exchanges
// (assistant turns) the request carries.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers chat-completion requests with a fixed template filled from the request instead of
 * running a model, and ignores the requested model.
 */
public class LmStudioServer {

    private static final Gson GSON = new Gson();
    private static final Pattern PLAYER_MESSAGE = Pattern.compile("<player_message>\\s*(.*?)\\s*</player_message>", Pattern.DOTALL);

    /** Listens on localhost at the port given as the first argument, 1234 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1234;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", LmStudioServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LM Studio stand-in listening on http://localhost:" + port + "/v1/chat/completions");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (exchange) {
            try {
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, "application/json", GSON.toJson(Map.of("error", "invalid request: " + e.getMessage())));
                return;
            }
            String reply = reply(request);
            System.out.println("request for model " + request.get("model") + " -> " + reply);
            if (!request.has("stream") || !request.get("stream").getAsBoolean()) {
                // The response carries only choices with a message, whereas LM Studio's also has
                // id, model, usage and finish_reason.
                send(exchange, 200, "application/json", GSON.toJson(Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", reply))))));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            // One event per word, the word keeping its trailing space.
            for (String word : reply.split("(?<= )")) {
                body.write(("data: " + GSON.toJson(Map.of("choices", List.of(Map.of("delta", Map.of("content", word))))) + "\n\n")
                    .getBytes(StandardCharsets.UTF_8));
                body.flush();
            }
            body.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Answers the latest player message; when the latest user line is an instruction instead (a
     * re-greeting), greets the player with what they said before it. At most max_tokens words.
     */
    static String reply(JsonObject request) {
        List<String> userLines = new ArrayList<>();
        int earlierExchanges = 0;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            switch (message.get("role").getAsString()) {
                case "assistant" -> earlierExchanges++;
                case "user" -> userLines.add(message.get("content").getAsString());
                default -> { }
            }
        }
        String latest = userLines.isEmpty() ? "" : userLines.get(userLines.size() - 1);
        Matcher playerMessage = PLAYER_MESSAGE.matcher(latest);
        String reply;
        if (playerMessage.find()) {
            reply = "You said \"" + playerMessage.group(1) + "\". " + (earlierExchanges == 0
                ? "That is the first thing you have told me."
                : "We have spoken " + earlierExchanges + " time(s) before.");
        } else if (userLines.size() > 1) {
            Matcher earlier = PLAYER_MESSAGE.matcher(userLines.get(userLines.size() - 2));
            reply = "Welcome back! Last time you told me \"" + (earlier.find() ? earlier.group(1) : userLines.get(userLines.size() - 2))
                + "\", after " + earlierExchanges + " exchange(s).";
        } else {
            reply = "Well met, stranger.";
        }
        String[] words = reply.split(" ");
        // max_tokens is read as a count of space-separated words, whereas LM Studio counts model
        // tokens.
        int maxTokens = request.has("max_tokens") ? request.get("max_tokens").getAsInt() : words.length;
        return words.length <= maxTokens ? reply : String.join(" ", Arrays.copyOf(words, maxTokens));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
