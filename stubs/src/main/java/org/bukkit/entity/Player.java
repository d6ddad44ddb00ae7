// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** A player, 0.6 wide and 1.8 tall with the eyes at 1.62, that the stand-in server moves each tick. */
public class Player implements Entity, CommandSender, ProjectileSource {
    private final UUID id = UUID.randomUUID();
    private final String name;
    private final int entityId;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Material cooldowns: the server tick each one runs out at. */
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    /** Host side: the crack overlays this player's client shows, by block. */
    public final Map<Block, Float> blockDamage = new HashMap<>();
    /** Host side: the messages sent to this player. */
    public final List<String> messages = new ArrayList<>();
    private Location loc;
    private Vector velocity = new Vector();
    private boolean gravity = true, onGround, flying, gliding, sneaking, handRaised;
    private GameMode gameMode = GameMode.SURVIVAL;
    private float fallDistance;
    private double health = 20;

    public Player(String name, int entityId, Location at) {
        this.name = name;
        this.entityId = entityId;
        this.loc = at.clone();
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(id) == this;
    }

    public Location getLocation() {
        return loc.clone();
    }

    public Location getEyeLocation() {
        return loc.clone().add(0, 1.62, 0);
    }

    public World getWorld() {
        return loc.getWorld();
    }

    /** Moves the player; whether they stand on ground is found again at the next move. */
    public void teleport(Location to) {
        loc = to.clone();
        onGround = false;
    }

    public void setRotation(float yaw, float pitch) {
        loc.setYaw(yaw);
        loc.setPitch(pitch);
    }

    public BoundingBox getBoundingBox() {
        return new BoundingBox(loc.getX() - 0.3, loc.getY(), loc.getZ() - 0.3, loc.getX() + 0.3, loc.getY() + 1.8,
                loc.getZ() + 0.3);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector v) {
        velocity = v.clone();
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public double getHealth() {
        return health;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    /** The stand-in has no vehicles. */
    public boolean isInsideVehicle() {
        return false;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    public boolean isHandRaised() {
        return handRaised;
    }

    /** Host side: the player starts (true) or stops holding the use button with a hold-to-use item. */
    public void setHandRaised(boolean raised) {
        handRaised = raised;
    }

    public void clearActiveItem() {
        handRaised = false;
    }

    public int getCooldown(Material m) {
        return Math.max(0, cooldowns.getOrDefault(m, 0) - Bukkit.getCurrentTick());
    }

    public boolean hasCooldown(Material m) {
        return getCooldown(m) > 0;
    }

    public void setCooldown(Material m, int ticks) {
        cooldowns.put(m, Bukkit.getCurrentTick() + ticks);
    }

    /** Shows a crack overlay on the block at the location; progress 0 clears it. */
    public void sendBlockDamage(Location at, float progress, int sourceId) {
        if (progress == 0) blockDamage.remove(at.getBlock());
        else blockDamage.put(at.getBlock(), progress);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /**
     * Host side, once a server tick: moves by the velocity, Y first, each axis blocked by block boxes (a
     * blocked fall puts the player on the surface and on the ground), then gravity and drag.
     */
    public void move() {
        double[] v = {velocity.getX(), velocity.getY(), velocity.getZ()};
        double startY = loc.getY();
        onGround = false;
        for (int axis : new int[] {1, 0, 2}) {
            if (v[axis] == 0) continue;
            double[] step = new double[3];
            step[axis] = v[axis];
            List<BoundingBox> hits = getWorld().collisions(getBoundingBox().shift(step[0], step[1], step[2]));
            if (hits.isEmpty()) {
                loc.add(step[0], step[1], step[2]);
                continue;
            }
            if (axis == 1 && v[1] < 0) {
                loc.setY(hits.stream().mapToDouble(BoundingBox::getMaxY).max().getAsDouble());
                onGround = true;
            }
            v[axis] = 0;
        }
        if (loc.getY() < startY) fallDistance += startY - loc.getY();
        if (onGround) land();
        if (gravity) v[1] = (v[1] - 0.08) * 0.98;
        // Air drag; on the ground the block's friction (0.6) slows the player too.
        double drag = onGround ? 0.6 * 0.91 : 0.91;
        velocity = new Vector(v[0] * drag, v[1], v[2] * drag);
    }

    private void land() {
        if (fallDistance > 3) {
            EntityDamageEvent e = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL, fallDistance - 3);
            Bukkit.getServer().getPluginManager().callEvent(e);
            health = Math.max(0, health - e.getDamage());
            if (health == 0) Bukkit.getServer().getPluginManager().callEvent(new PlayerDeathEvent(this));
        }
        fallDistance = 0;
    }
}
