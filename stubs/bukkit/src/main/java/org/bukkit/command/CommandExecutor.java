// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.command;

/** Runs a plug-in's command. */
public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] arguments);
}
