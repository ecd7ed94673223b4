// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that a plug-in's plugin.yml declares; it runs while the plug-in is enabled. */
public final class PluginCommand extends Command {
	private final Plugin owner;
	private CommandExecutor executor;

	public PluginCommand(Plugin owner) {
		this.owner = owner;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/** Runs the command; false when its plug-in is disabled or gave it no executor. */
	public boolean execute(CommandSender sender, String label, String[] arguments) {
		return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, arguments);
	}
}
