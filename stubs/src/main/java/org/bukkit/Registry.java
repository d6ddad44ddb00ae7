// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** Keyed entries; the stand-in server fills ENCHANTMENT when it starts. */
public final class Registry<T> {
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>();

    private final Map<NamespacedKey, T> entries = new HashMap<>();

    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    /** Host side. */
    public void register(NamespacedKey key, T value) {
        entries.put(key, value);
    }

    /** Host side: empties the registry before a server fills it. */
    public void clear() {
        entries.clear();
    }
}
