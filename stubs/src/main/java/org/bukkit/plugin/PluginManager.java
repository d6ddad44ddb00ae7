// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Hands each event to the @EventHandler methods whose parameter type it is. */
public class PluginManager {
    private record Handler(Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Handler(listener, m));
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
