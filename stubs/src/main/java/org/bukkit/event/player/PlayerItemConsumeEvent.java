// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired before a player eats or drinks; a cancelled consume eats nothing. */
public class PlayerItemConsumeEvent extends PlayerEvent {
    private boolean cancelled;

    public PlayerItemConsumeEvent(Player player) {
        super(player);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
