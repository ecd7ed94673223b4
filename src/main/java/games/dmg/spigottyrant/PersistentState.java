package games.dmg.spigottyrant;

import java.util.Map;
import java.util.UUID;

/** The game and its players as they are saved. */
public record PersistentState(GameState game, Map<UUID, PlayerState> players) {}
