// Stand-in for a Paper server with Citizens: a console host that loads the plug-in whose plugin.yml
// is on the classpath, enables it, and runs console lines on its main thread (syntax in README.md
// and in HELP below). Scheduled tasks run on that thread between lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Hosts one plug-in in place of a Paper server with Citizens. Console lines become player joins,
 * chat, NPC clicks and command calls, all run on the thread that built the server. The host loads
 * the plug-in from the classpath, so it has no plug-in jar or plug-in class loader.
 */
public class ConsoleServer {

    private static final String HELP = "Lines: join|op|quit <player> | chat <player> <text> | click <player> <npc id>"
        + " | as <player> /<command> | tab /<command line> | /<command> | stop";

    private final Server server = new Server();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Async Chat Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private boolean stopped;

    /** Loads and enables the plug-in with its data under serverFolder/plugins/; the calling thread becomes the main thread. */
    @SuppressWarnings("unchecked")
    public ConsoleServer(File serverFolder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((name, settings) -> {
                if (settings instanceof Map<?, ?> map && "true".equals(String.valueOf(map.get("default")))) {
                    defaultPermissions.add(name.toString());
                }
            });
        }
        // The main class is loaded with Class.forName on the classpath, whereas Paper gives each
        // plug-in its own class loader for its jar.
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, serverFolder);
        plugin.onEnable();
    }

    /** Runs one console line. */
    public void execute(String line) {
        String[] words = line.strip().split(" +", 3);
        try {
            switch (words[0]) {
                case "stop" -> stop();
                case "join" -> {
                    // Each join builds a fresh Player with only the plugin.yml default
                    // permissions, so operator status is lost on rejoin, unlike Paper, which keeps
                    // operators in ops.json.
                    players.put(words[1], new Player(words[1], defaultPermissions, out));
                    out.println(words[1] + " joined the game");
                }
                case "op" -> {
                    player(words[1]).setOp(true);
                    out.println("Made " + words[1] + " a server operator");
                }
                case "quit" -> {
                    Player player = player(words[1]);
                    players.remove(words[1]);
                    player.setOnline(false);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    out.println(words[1] + " left the game");
                }
                case "chat" -> chat(player(words[1]), words[2]);
                case "click" -> {
                    int npcId = Integer.parseInt(words[2]);
                    server.getPluginManager().callEvent(new NPCRightClickEvent(() -> npcId, player(words[1])));
                }
                case "as" -> dispatch(player(words[1]), words[2], false);
                // The raw line keeps a trailing space, which asks to complete a new, empty argument.
                case "tab" -> dispatch(console, line.substring(line.indexOf('/')), true);
                default -> {
                    if (!words[0].startsWith("/")) {
                        throw new IllegalArgumentException("unknown line");
                    }
                    dispatch(console, line.strip(), false);
                }
            }
        } catch (RuntimeException e) {
            out.println("Cannot run '" + line + "': " + e.getMessage() + ". " + HELP);
        }
    }

    /** Runs the tasks scheduled for the main thread so far. */
    public void runTasks() {
        Runnable task;
        while ((task = server.getScheduler().mainThreadQueue().poll()) != null) {
            runTask(task);
        }
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            plugin.onDisable();
            out.println("Server stopped");
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Task failed", e);
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    /** Fires the chat event off the main thread, as a server does, and shows the message unless it was cancelled. */
    private void chat(Player player, String message) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
        try {
            // The main thread blocks here until every chat handler has run, whereas Paper fires
            // the event on the connection thread and the main thread does not wait.
            chatThread.submit(() -> server.getPluginManager().callEvent(event)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!event.isCancelled()) {
            out.println("<" + player.getName() + "> " + message);
        }
    }

    private void dispatch(CommandSender sender, String commandLine, boolean complete) {
        if (!commandLine.startsWith("/")) {
            throw new IllegalArgumentException("a command starts with /");
        }
        String[] parts = commandLine.substring(1).split(" ", -1);
        PluginCommand command = plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: /" + parts[0]));
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (complete) {
            out.println(command.tabComplete(sender, parts[0], args));
        } else {
            command.execute(sender, parts[0], args);
        }
    }

    /** Reads console lines from standard input until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleServer host = new ConsoleServer(new File("."), System.out);
        BlockingQueue<Runnable> mainThread = host.server.getScheduler().mainThreadQueue();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String console = line;
                    if (!console.isBlank()) {
                        mainThread.add(() -> host.execute(console));
                    }
                }
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Console input failed", e);
            }
            mainThread.add(host::stop);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (!host.stopped) {
            host.runTask(mainThread.take());
        }
        System.exit(0);
    }
}
