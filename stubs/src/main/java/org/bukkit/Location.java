// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** A point in a world with yaw and pitch in degrees (yaw 0 looks south, +z; pitch -90 looks straight up). */
public class Location implements Cloneable {
    private final World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setY(double y) {
        this.y = y;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    /** The unit look vector from yaw and pitch. */
    public Vector getDirection() {
        double yawR = Math.toRadians(yaw), pitchR = Math.toRadians(pitch);
        return new Vector(-Math.sin(yawR) * Math.cos(pitchR), -Math.sin(pitchR), Math.cos(yawR) * Math.cos(pitchR));
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(double x, double y, double z) {
        return add(-x, -y, -z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
