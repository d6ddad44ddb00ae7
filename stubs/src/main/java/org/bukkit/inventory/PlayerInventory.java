// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

/** The two hands; an empty hand reads as an AIR stack. */
public class PlayerInventory {
    private final Map<EquipmentSlot, ItemStack> hands = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) {
        return hands.computeIfAbsent(slot, s -> new ItemStack(Material.AIR));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        hands.put(slot, item == null ? new ItemStack(Material.AIR) : item);
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }
}
