// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
