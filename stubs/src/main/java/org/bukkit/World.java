// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Blocks kept in a map (air where unset); sounds and particles are only recorded, for the example and tests to read. */
public class World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    public final List<Sound> sounds = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    /** The nearest block box that the ray meets within maxDistance, or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidMode, boolean ignorePassableBlocks) {
        // fluidMode and ignorePassableBlocks are ignored in this stub, unlike Paper, which uses
        // them to decide whether fluids and passable blocks can stop the ray; here every non-air
        // block stops it as a full cube.
        Vector s = start.toVector(), d = direction.clone().normalize(), e = d.clone().multiply(maxDistance).add(s);
        RayTraceResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Block b : cells(new BoundingBox(Math.min(s.getX(), e.getX()), Math.min(s.getY(), e.getY()),
                Math.min(s.getZ(), e.getZ()), Math.max(s.getX(), e.getX()), Math.max(s.getY(), e.getY()),
                Math.max(s.getZ(), e.getZ())))) {
            for (BoundingBox box : b.getCollisionShape().getBoundingBoxes()) {
                RayTraceResult r = box.shift(b.getX(), b.getY(), b.getZ()).rayTrace(s, d, maxDistance);
                if (r == null) continue;
                Vector at = r.getHitPosition();
                double distance = at.clone().add(s.clone().multiply(-1)).lengthSquared();
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new RayTraceResult(at, b, r.getHitBlockFace());
                }
            }
        }
        return best;
    }

    /** Host side: the block boxes, in world coordinates, that overlap the box. */
    public List<BoundingBox> collisions(BoundingBox box) {
        List<BoundingBox> hits = new ArrayList<>();
        for (Block b : cells(box))
            for (BoundingBox c : b.getCollisionShape().getBoundingBoxes())
                if (c.shift(b.getX(), b.getY(), b.getZ()).overlaps(box)) hits.add(c);
        return hits;
    }

    private List<Block> cells(BoundingBox box) {
        List<Block> cells = new ArrayList<>();
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
            for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++)
                    cells.add(getBlockAt(x, y, z));
        return cells;
    }

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        particles.add(particle);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
            double extra, T data) {
        particles.add(particle);
    }
}
