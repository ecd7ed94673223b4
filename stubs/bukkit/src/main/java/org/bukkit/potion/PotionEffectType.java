// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.potion;

/** Potion effect types: only those that the plug-in names. */
public enum PotionEffectType {
	/**
	 * Bukkit's type is a class, not an enum.
	 */
	STRENGTH,
	RESISTANCE
}
