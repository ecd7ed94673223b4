// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** A player has died. */
public final class PlayerDeathEvent {
	private final Player player;

	public PlayerDeathEvent(Player player) {
		this.player = player;
	}

	public Player getEntity() {
		return player;
	}
}
