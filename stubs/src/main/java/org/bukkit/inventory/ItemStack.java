// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** An item with its damage and enchantments; getItemMeta hands out a copy that setItemMeta writes back. */
public class ItemStack {
    private final Material type;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();
    private int damage;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return new Meta(damage);
    }

    public boolean setItemMeta(ItemMeta meta) {
        damage = ((Damageable) meta).getDamage();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    private static final class Meta implements Damageable {
        private int damage;

        Meta(int damage) {
            this.damage = damage;
        }

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }
    }
}
