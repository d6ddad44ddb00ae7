// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.entity;

/** Any entity of the world; the stand-in has players and projectiles. */
public interface Entity {}
