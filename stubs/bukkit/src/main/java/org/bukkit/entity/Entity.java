// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.entity;

/** Anything in a world that can take part in an event, such as damage. */
public interface Entity {}
