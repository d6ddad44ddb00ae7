// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Repeating tasks, run by the stand-in server's tick(). */
public class BukkitScheduler {
    private static final class Task {
        final Runnable run;
        final long period;
        long next;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, Bukkit.getCurrentTick() + delay, period));
    }

    /** Host side: runs every task due at this tick. */
    public void runDue(int tick) {
        for (Task t : new ArrayList<>(tasks)) {
            if (t.next > tick) continue;
            t.next = tick + Math.max(1, t.period);
            t.run.run();
        }
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.clear();
    }
}
