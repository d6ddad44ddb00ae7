// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

public interface Tag<T> {
    Tag<Material> ITEMS_PICKAXES = m -> m.name().endsWith("_PICKAXE");

    boolean isTagged(T item);
}
