/*
 * Implements the online-player directory with static Bukkit lookups. Name lookup is exact. The id
 * set is an unmodifiable snapshot of the players online when it is called.
 */
package games.dmg.spigottyrant;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class BukkitOnlinePlayerDirectory implements OnlinePlayerDirectory {

	@Override
	public Player findByName(String name) {
		// Returns null when no online player has exactly this name.
		return Bukkit.getPlayerExact(name);
	}

	@Override
	public Player findById(UUID playerId) {
		return Bukkit.getPlayer(playerId);
	}

	@Override
	public Set<UUID> onlinePlayerIds() {
		return Bukkit.getOnlinePlayers().stream()
			.map(OfflinePlayer::getUniqueId)
			.collect(Collectors.toUnmodifiableSet());
	}
}
