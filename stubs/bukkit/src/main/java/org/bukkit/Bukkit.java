// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Static access to the one running server. */
public final class Bukkit {
	static Server server;

	private Bukkit() {}

	/** The online player with this name, ignoring case, or null. */
	public static Player getPlayerExact(String name) {
		return server.getOnlinePlayers().stream()
				.filter(player -> player.getName().equalsIgnoreCase(name))
				.findFirst()
				.orElse(null);
	}

	public static Player getPlayer(UUID id) {
		return server.getPlayer(id);
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}
}
