// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.command;

/** Who types a command: a player or the console. */
public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String permission);
}
