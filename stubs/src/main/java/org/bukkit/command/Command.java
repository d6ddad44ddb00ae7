// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.command;

/** A command of the plug-in's plugin.yml, as handed to onCommand and onTabComplete. */
public class Command {}
