// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.event;

/** A class whose @EventHandler methods the server calls for their events. */
public interface Listener {}
