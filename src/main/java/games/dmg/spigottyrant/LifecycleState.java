package games.dmg.spigottyrant;

import java.util.Map;
import java.util.UUID;

/** The game and its players after a lifecycle or role change. */
public record LifecycleState(GameState game, Map<UUID, PlayerState> players) {

	/** The same state, to hand to the next change or to save. */
	public PersistentState asPersistentState() {
		return new PersistentState(game, players);
	}
}
