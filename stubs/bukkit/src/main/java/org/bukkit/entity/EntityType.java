// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.entity;

/** Entity types: only those that the plug-in's defaults and tests name. */
public enum EntityType {
	/**
	 * Only these two, so valueOf refuses names such as ZOMBIE that Bukkit's EntityType accepts.
	 */
	ENDER_DRAGON,
	WITHER
}
