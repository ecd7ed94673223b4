// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit;

import java.util.Locale;

/** Item materials: only those that the plug-in's defaults and tests name. */
public enum Material {
	FISHING_ROD,
	STICK;

	/** The material with this name, ignoring case and a "minecraft:" prefix, or null. */
	public static Material matchMaterial(String name) {
		String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
		for (Material material : values()) {
			if (material.name().equals(key)) {
				return material;
			}
		}
		return null;
	}
}
