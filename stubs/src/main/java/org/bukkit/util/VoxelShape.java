// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.util;

import java.util.Collection;

/** A block's collision boxes, relative to the block; built fresh for each call, so callers may shift them. */
public final class VoxelShape {
    private final Collection<BoundingBox> boxes;

    public VoxelShape(Collection<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    public Collection<BoundingBox> getBoundingBoxes() {
        return boxes;
    }
}
