// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

import java.util.Locale;

/** The few materials Quarolix's jobs need, with vanilla hardness, durability and flags. */
public enum Material {
    // Blocks: hardness, drops need the right tool, sound group.
    AIR(0, 0, false, false, "STONE"),
    STONE(1.5f, 0, false, true, "STONE"),
    DIRT(0.5f, 0, false, false, "GRAVEL"),
    OBSIDIAN(50, 0, false, true, "STONE"),
    BEDROCK(-1, 0, false, false, "STONE"),
    // Items: max durability, edible.
    WOODEN_PICKAXE(0, 59, false, false, null),
    STONE_PICKAXE(0, 131, false, false, null),
    IRON_PICKAXE(0, 250, false, false, null),
    GOLDEN_PICKAXE(0, 32, false, false, null),
    DIAMOND_PICKAXE(0, 1561, false, false, null),
    NETHERITE_PICKAXE(0, 2031, false, false, null),
    BOW(0, 384, false, false, null),
    CROSSBOW(0, 465, false, false, null),
    TRIDENT(0, 250, false, false, null),
    SHIELD(0, 336, false, false, null),
    POTION(0, 0, false, false, null),
    MILK_BUCKET(0, 0, false, false, null),
    BREAD(0, 0, true, false, null),
    SNOWBALL(0, 0, false, false, null);

    private final float hardness;
    private final short maxDurability;
    private final boolean edible, needsTool;
    private final String soundGroup;

    Material(float hardness, int maxDurability, boolean edible, boolean needsTool, String soundGroup) {
        this.hardness = hardness;
        this.maxDurability = (short) maxDurability;
        this.edible = edible;
        this.needsTool = needsTool;
        this.soundGroup = soundGroup;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public boolean isItem() {
        return !isAir();
    }

    public boolean isAir() {
        return this == AIR;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }

    public float getHardness() {
        return hardness;
    }

    public boolean isEdible() {
        return edible;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** Stand-in detail read by BlockData. */
    public boolean needsTool() {
        return needsTool;
    }

    /** Stand-in detail read by BlockData. */
    public String soundGroup() {
        return soundGroup;
    }
}
