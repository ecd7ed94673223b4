/*
 * Looks up online players by name or unique id and lists the ids of the players currently online.
 */
package games.dmg.spigottyrant;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface OnlinePlayerDirectory {

	Player findByName(String name);

	Player findById(UUID playerId);

	Set<UUID> onlinePlayerIds();
}
