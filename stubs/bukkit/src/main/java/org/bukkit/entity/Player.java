// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player as on an offline-mode server; what he is sent goes to the server's output as "[NAME] text". */
public final class Player implements Entity, OfflinePlayer, CommandSender {
	private final String name;
	private final Consumer<String> output;
	private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
	private Location location;
	private boolean op;
	private boolean dead;
	private boolean glowing;
	private Player killer;

	public Player(String name, World world, Consumer<String> output) {
		this.name = name;
		this.output = output;
		this.location = new Location(world, 0, 64, 0);
	}

	@Override
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		output.accept("[" + name + "] " + message);
	}

	/** A player has a permission only as an operator. */
	@Override
	public boolean hasPermission(String permission) {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public boolean isDead() {
		return dead;
	}

	/** The server kills the player, by the given killer or none, or lets him live again. */
	public void setDead(boolean dead, Player killer) {
		this.dead = dead;
		this.killer = killer;
		if (dead) {
			effects.clear();
		}
	}

	public Player getKiller() {
		return killer;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location location) {
		this.location = location;
	}

	public void addPotionEffect(PotionEffect effect) {
		effects.put(effect.getType(), effect);
	}

	public void removePotionEffect(PotionEffectType type) {
		effects.remove(type);
	}

	public Collection<PotionEffect> getActivePotionEffects() {
		return List.copyOf(effects.values());
	}

	public boolean isGlowing() {
		return glowing;
	}

	public void setGlowing(boolean glowing) {
		this.glowing = glowing;
	}
}
