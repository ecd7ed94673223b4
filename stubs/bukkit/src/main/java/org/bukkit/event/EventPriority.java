// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.event;

/** The order in which handlers of one event run: NORMAL first, MONITOR last. */
public enum EventPriority {
	/**
	 * Only two of Bukkit's six priorities.
	 */
	NORMAL,
	MONITOR
}
