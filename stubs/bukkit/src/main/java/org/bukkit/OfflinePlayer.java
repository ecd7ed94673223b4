// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
	/**
	 * Only this method here; Bukkit's OfflinePlayer has many more.
	 */
	UUID getUniqueId();
}
