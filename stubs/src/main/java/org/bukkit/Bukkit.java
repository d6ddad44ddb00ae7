// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running stand-in server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    /** The item tag minecraft:pickaxes; null for any other tag. */
    @SuppressWarnings("unchecked")
    public static <T> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> type) {
        return registry.equals("items") && tag.equals(new NamespacedKey("minecraft", "pickaxes")) && type == Material.class
                ? (Tag<T>) Tag.ITEMS_PICKAXES
                : null;
    }
}
