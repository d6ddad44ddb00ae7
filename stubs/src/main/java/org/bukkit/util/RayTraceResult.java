// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }
}
