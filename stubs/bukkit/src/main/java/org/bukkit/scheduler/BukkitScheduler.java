// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs the plug-ins' repeating tasks as the server ticks, 20 ticks a second. */
public final class BukkitScheduler {
	private static final class Task {
		private final Plugin plugin;
		private final Runnable runnable;
		private final long period;
		private long next;

		private Task(Plugin plugin, Runnable runnable, long next, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}

	private final List<Task> tasks = new ArrayList<>();
	private long tick;

	/** Runs the task after delay ticks, then every period ticks. */
	public void runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
		tasks.add(new Task(plugin, runnable, tick + delay, period));
	}

	public void cancelTasks(Plugin plugin) {
		tasks.removeIf(task -> task.plugin == plugin);
	}

	/** Advances one tick and runs the tasks that are due. */
	public void tick() {
		tick++;
		for (Task task : List.copyOf(tasks)) {
			if (task.next <= tick && tasks.contains(task)) {
				// A negative period repeats every tick here; Bukkit runs such tasks once.
				task.next = tick + task.period;
				task.runnable.run();
			}
		}
	}
}
