package games.dmg.spigottyrant;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Holds the game and its players in memory, and saves them when they have changed. */
public final class TyrantStateManager {
	private final YamlTyrantStateRepository repository;
	private final Logger logger;
	private GameState game;
	private Map<UUID, PlayerState> players;
	private boolean dirty;

	/** Load the saved state. */
	public TyrantStateManager(YamlTyrantStateRepository repository, Logger logger) throws IOException {
		this.repository = repository;
		this.logger = logger;
		PersistentState saved = repository.load();
		this.game = saved.game();
		this.players = Map.copyOf(saved.players());
	}

	public GameState game() {
		return game;
	}

	public Map<UUID, PlayerState> players() {
		return players;
	}

	public PersistentState snapshot() {
		return new PersistentState(game, players);
	}

	/** The stored player, created if new, with the latest name. */
	public PlayerState player(UUID playerId, String name) {
		PlayerState current = players.get(playerId);
		if (current == null) {
			current = new PlayerState(
					playerId,
					name,
					Optional.empty(),
					Optional.empty(),
					TyrantClass.NONE,
					Optional.empty(),
					Map.of(),
					Set.of(),
					List.of());
		} else if (current.latestName().equals(name)) {
			return current;
		} else {
			current = new PlayerState(
					playerId,
					name,
					current.lastLogin(),
					current.optedOutUntil(),
					current.tyrantClass(),
					current.followerOf(),
					current.cooldownEnds(),
					current.readyAbilityItems(),
					current.capturedMobs());
		}
		store(current);
		return current;
	}

	/** Apply the change to the player, store it and return the result. */
	public PlayerState updatePlayer(UUID playerId, String name, UnaryOperator<PlayerState> change) {
		PlayerState updated = change.apply(player(playerId, name));
		store(updated);
		return updated;
	}

	public void updateGame(UnaryOperator<GameState> change) {
		game = change.apply(game);
		dirty = true;
	}

	public void replacePlayers(Map<UUID, PlayerState> replacement) {
		players = Map.copyOf(replacement);
		dirty = true;
	}

	public void replaceState(LifecycleState state) {
		game = state.game();
		replacePlayers(state.players());
	}

	/** Write the state if it changed; a failed write is logged and the state stays dirty. */
	public void saveIfDirty() {
		if (!dirty) {
			return;
		}
		try {
			repository.save(snapshot());
			dirty = false;
		} catch (IOException exception) {
			logger.log(Level.SEVERE, "Could not save Spigot Tyrant state", exception);
		}
	}

	private void store(PlayerState player) {
		Map<UUID, PlayerState> updated = new HashMap<>(players);
		updated.put(player.playerId(), player);
		replacePlayers(updated);
	}
}
