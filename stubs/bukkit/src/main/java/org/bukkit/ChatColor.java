// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit;

/** Chat colours, written into a message as a section sign and a code. */
public enum ChatColor {
	/**
	 * Only four of Bukkit's colours exist here; their codes match Bukkit's.
	 */
	GOLD('6'),
	GREEN('a'),
	RED('c'),
	YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
