// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {
	boolean isEnabled();

	/** Enabling calls onEnable, disabling onDisable, each only on a change. */
	void setEnabled(boolean enabled);
}
