/*
 * Pairs a follower action's outcome with the resulting player map, which is frozen by an immutable
 * copy.
 */
package games.dmg.spigottyrant;

import java.util.Map;
import java.util.UUID;

public record FollowerResult(
	Map<UUID, PlayerState> players,
	FollowerStatus status
) {

	public FollowerResult {
		players = Map.copyOf(players);
	}
}
