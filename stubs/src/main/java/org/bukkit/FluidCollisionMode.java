// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

/** The stand-in has no fluids, so every mode traces the same. */
public enum FluidCollisionMode { NEVER }
