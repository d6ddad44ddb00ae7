// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

/** A block's sounds, named BLOCK_<group>_HIT and BLOCK_<group>_BREAK. */
public final class SoundGroup {
    private final String group;

    public SoundGroup(String group) {
        this.group = group;
    }

    public Sound getHitSound() {
        return Sound.valueOf("BLOCK_" + group + "_HIT");
    }

    public Sound getBreakSound() {
        return Sound.valueOf("BLOCK_" + group + "_BREAK");
    }
}
