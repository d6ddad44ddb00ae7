// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class Projectile implements Entity {
    private final ProjectileSource shooter;

    public Projectile(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
