// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.inventory.meta;

public interface ItemMeta {}
