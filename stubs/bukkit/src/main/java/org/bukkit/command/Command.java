// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.command;

/** A command that senders type. */
public abstract class Command {}
