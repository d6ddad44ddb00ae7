// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
