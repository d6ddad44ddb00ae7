// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

public class ProjectileLaunchEvent extends Event {
    private final Projectile projectile;
    private boolean cancelled;

    public ProjectileLaunchEvent(Projectile projectile) {
        this.projectile = projectile;
    }

    public Projectile getEntity() {
        return projectile;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
