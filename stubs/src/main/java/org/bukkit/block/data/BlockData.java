// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;

public final class BlockData {
    private final Material type;

    public BlockData(Material type) {
        this.type = type;
    }

    public SoundGroup getSoundGroup() {
        return new SoundGroup(type.soundGroup());
    }

    public boolean requiresCorrectToolForDrops() {
        return type.needsTool();
    }
}
