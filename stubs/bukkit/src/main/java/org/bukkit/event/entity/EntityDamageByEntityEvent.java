// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** One entity has hit another. */
public final class EntityDamageByEntityEvent {
	private final Entity damager;
	private final Entity entity;

	/**
	 * Unlike Bukkit's, takes no damage cause or amount.
	 */
	public EntityDamageByEntityEvent(Entity damager, Entity entity) {
		this.damager = damager;
		this.entity = entity;
	}

	public Entity getDamager() {
		return damager;
	}

	public Entity getEntity() {
		return entity;
	}
}
