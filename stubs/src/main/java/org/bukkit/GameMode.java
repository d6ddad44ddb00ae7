// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

public enum GameMode { SURVIVAL, SPECTATOR }
