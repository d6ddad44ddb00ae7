// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A block position in a world; its type lives in the world. */
public record Block(World world, int x, int y, int z) {
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    /** One full cube for a solid block, nothing for air. */
    public VoxelShape getCollisionShape() {
        return new VoxelShape(getType().isAir() ? List.of() : List.of(new BoundingBox(0, 0, 0, 1, 1, 1)));
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return world.getBlockAt(x + face.getModX() * distance, y + face.getModY() * distance, z + face.getModZ() * distance);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
