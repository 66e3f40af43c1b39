package com.jallador.llmnpc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.ConsoleServer;

/** The plug-in in the stand-in console server, in a test's server folder; collects what it prints and logs. */
final class ServerHarness implements AutoCloseable {

    final List<String> log = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ConsoleServer server;
    private final Logger logger = Logger.getLogger("LlmNpc");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private int read;

    ServerHarness(Path folder) throws Exception {
        this.folder = folder;
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        server = new ConsoleServer(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Writes the shipped config.yml with each (old, new) pair replaced, before the server starts. */
    static void writeConfig(Path folder, String... replacements) throws IOException {
        String config = new String(ServerHarness.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(folder.resolve("plugins/LlmNpc"));
        Files.writeString(folder.resolve("plugins/LlmNpc/config.yml"), config);
    }

    Path data(String file) {
        return folder.resolve("plugins/LlmNpc").resolve(file);
    }

    /** Runs console lines and the tasks they scheduled; returns what was printed since the last read. */
    String run(String... lines) {
        for (String line : lines) {
            server.execute(line);
        }
        server.runTasks();
        return take();
    }

    /** Runs console lines, then main-thread tasks until the output since the last read contains the text; returns that output. */
    String await(String text, String... lines) throws InterruptedException {
        for (String line : lines) {
            server.execute(line);
        }
        for (int i = 0; i < 500 && !out.toString(StandardCharsets.UTF_8).substring(read).contains(text); i++) {
            server.runTasks();
            Thread.sleep(20);
        }
        String printed = take();
        if (!printed.contains(text)) {
            fail("Expected '" + text + "' in:\n" + printed);
        }
        return printed;
    }

    private String take() {
        String all = out.toString(StandardCharsets.UTF_8);
        String printed = all.substring(read);
        read = all.length();
        return printed;
    }

    @Override
    public void close() {
        server.stop();
        logger.removeHandler(handler);
        logger.setUseParentHandlers(true);
    }
}
