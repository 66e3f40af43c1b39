// Stand-in for the Paper server API (no registry here serves it): static access to the running server.
package org.bukkit;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        server = running;
    }

    /** True when the caller runs on the server's main thread. */
    public static boolean isPrimaryThread() {
        return server != null && server.isPrimaryThread();
    }
}
