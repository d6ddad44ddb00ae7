// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

public enum Sound {
    BLOCK_CHAIN_STEP, ENTITY_ITEM_BREAK, ITEM_ARMOR_EQUIP_GENERIC, ENTITY_PLAYER_ATTACK_KNOCKBACK,
    BLOCK_STONE_HIT, BLOCK_STONE_BREAK, BLOCK_GRAVEL_HIT, BLOCK_GRAVEL_BREAK
}
