// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.util;

import org.bukkit.block.BlockFace;

public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    /** Moves this box in place. */
    public BoundingBox shift(double x, double y, double z) {
        minX += x;
        maxX += x;
        minY += y;
        maxY += y;
        minZ += z;
        maxZ += z;
        return this;
    }

    /** True when the insides meet; touching faces do not overlap. */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /**
     * Where a ray from start along the unit vector dir first enters this box within maxDistance, and
     * through which face; null when it misses or starts inside.
     */
    public RayTraceResult rayTrace(Vector start, Vector dir, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP},
            {BlockFace.NORTH, BlockFace.SOUTH}};
        double enter = 0, exit = maxDistance;
        BlockFace face = null;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] <= lo[i] || s[i] >= hi[i]) return null;
                continue;
            }
            double near = ((d[i] > 0 ? lo[i] : hi[i]) - s[i]) / d[i], far = ((d[i] > 0 ? hi[i] : lo[i]) - s[i]) / d[i];
            if (near >= enter) {
                enter = near;
                face = faces[i][d[i] > 0 ? 0 : 1];
            }
            exit = Math.min(exit, far);
            if (enter > exit) return null;
        }
        return face == null ? null : new RayTraceResult(dir.clone().multiply(enter).add(start), null, face);
    }
}
