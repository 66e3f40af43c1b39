// Stand-in for the Paper server API: event registration and dispatch to @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plugin argument is ignored here and handlers run in registration order, whereas
        // Paper records the owning plug-in and orders handlers by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** The stand-in server provides Citizens itself. */
    public boolean isPluginEnabled(String name) {
        // Returns true only for "Citizens", whatever is loaded, unlike Paper, which checks the
        // plug-ins that are actually enabled.
        return "Citizens".equals(name);
    }

    /** Calls every handler whose parameter type fits the event, on the calling thread. */
    public void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass "
                    + event.getClass().getSimpleName() + " to " + handler.getKey().getClass().getSimpleName(), e);
            }
        }
    }
}
