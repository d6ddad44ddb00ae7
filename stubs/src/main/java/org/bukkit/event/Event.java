// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT }
}
