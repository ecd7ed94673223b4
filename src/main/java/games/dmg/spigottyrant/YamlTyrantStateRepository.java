/*
 * Converts PersistentState to nested maps of strings, numbers and lists and back through
 * SnakeYAML. save writes a game section and a players section keyed by UUID text, and load reads
 * each field back. Optional values are written only when present and come back empty when their
 * key is missing. Instants and durations go through their ISO-8601 toString and parse, and enums
 * go by name. Any runtime failure while reading, such as a bad UUID, an unknown enum name or a
 * missing required key, is rethrown as an IOException naming the file.
 */
package games.dmg.spigottyrant;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Saves the game and every player to a YAML file, and loads them back exactly. */
public final class YamlTyrantStateRepository {
	private final Path file;

	public YamlTyrantStateRepository(Path file) {
		this.file = file;
	}

	/** The saved state, or a fresh game with no players when nothing has been saved. */
	public PersistentState load() throws IOException {
		// A missing file is the first start rather than an error.
		if (!Files.exists(file)) {
			return new PersistentState(GameState.fresh(), Map.of());
		}
		try (Reader reader = Files.newBufferedReader(file)) {
			Map<?, ?> root = new Yaml().load(reader);
			Map<UUID, PlayerState> players = new HashMap<>();
			// Each player's id comes from the map key written by save, not from the player's own
			// values.
			section(root, "players").forEach((id, values) -> {
				PlayerState player = loadPlayer(UUID.fromString(id.toString()), (Map<?, ?>) values);
				players.put(player.playerId(), player);
			});
			return new PersistentState(loadGame(section(root, "game")), players);
		} catch (RuntimeException exception) {
			throw new IOException("Could not read " + file, exception);
		}
	}

	/** Write every field of the game and of each player, creating the file's folder. */
	public void save(PersistentState state) throws IOException {
		Map<String, Object> players = new LinkedHashMap<>();
		state.players().values().forEach(player -> players.put(player.playerId().toString(), savePlayer(player)));
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("game", saveGame(state.game()));
		root.put("players", players);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// toAbsolutePath gives even a bare file name a parent folder to create.
		Files.createDirectories(file.toAbsolutePath().getParent());
		// writeString replaces the whole file; an IOException reaches the caller, and
		// TyrantStateManager.saveIfDirty then logs it and stays dirty.
		Files.writeString(file, new Yaml(options).dump(root));
	}

	private static Map<String, Object> saveGame(GameState game) {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("lifecycle", game.lifecycle().name());
		game.tyrantId().ifPresent(id -> values.put("tyrant", id.toString()));
		game.vigilanteId().ifPresent(id -> values.put("vigilante", id.toString()));
		game.pendingTyrant().ifPresent(pending -> values.put("pending-tyrant", savePending(pending)));
		game.pendingVigilante().ifPresent(pending -> values.put("pending-vigilante", savePending(pending)));
		game.pausedAt().ifPresent(at -> values.put("paused-at", at.toString()));
		values.put("accumulated-paused-time", game.accumulatedPausedTime().toString());
		values.put("tyrant-level", game.tyrantLevel());
		values.put("unspent-choices", game.unspentChoices());
		values.put("purchases", names(game.purchases()));
		return values;
	}

	private static GameState loadGame(Map<?, ?> values) {
		// A file without a game section loads as a game that has not started.
		if (values.isEmpty()) {
			return GameState.fresh();
		}
		Set<TyrantUnlock> purchases = EnumSet.noneOf(TyrantUnlock.class);
		list(values, "purchases").forEach(name -> purchases.add(TyrantUnlock.valueOf(name)));
		// lifecycle, accumulated-paused-time, tyrant-level and unspent-choices are required: a
		// missing one throws a NullPointerException, which load turns into an IOException.
		return new GameState(
				GameLifecycle.valueOf(values.get("lifecycle").toString()),
				value(values, "tyrant", UUID::fromString),
				value(values, "vigilante", UUID::fromString),
				loadPending(section(values, "pending-tyrant")),
				loadPending(section(values, "pending-vigilante")),
				value(values, "paused-at", Instant::parse),
				Duration.parse(values.get("accumulated-paused-time").toString()),
				((Number) values.get("tyrant-level")).intValue(),
				((Number) values.get("unspent-choices")).intValue(),
				purchases);
	}

	private static Map<String, Object> savePending(PendingSelection pending) {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("candidate", pending.candidateId().toString());
		values.put("expires-at", pending.expiresAt().toString());
		return values;
	}

	/**
	 * A pending selection exists only when its candidate key is present, and then expires-at must
	 * be present as well.
	 */
	private static Optional<PendingSelection> loadPending(Map<?, ?> values) {
		return value(values, "candidate", UUID::fromString).map(candidate ->
				new PendingSelection(candidate, Instant.parse(values.get("expires-at").toString())));
	}

	private static Map<String, Object> savePlayer(PlayerState player) {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("name", player.latestName());
		player.lastLogin().ifPresent(at -> values.put("last-login", at.toString()));
		player.optedOutUntil().ifPresent(at -> values.put("opted-out-until", at.toString()));
		values.put("class", player.tyrantClass().name());
		player.followerOf().ifPresent(id -> values.put("follower-of", id.toString()));
		Map<String, Object> cooldowns = new LinkedHashMap<>();
		player.cooldownEnds().forEach((ability, end) -> cooldowns.put(ability.name(), end.toString()));
		values.put("cooldowns", cooldowns);
		values.put("ready-ability-items", names(player.readyAbilityItems()));
		// Captured mobs go into a new list for the same reason names builds one: a list object
		// written twice would appear as a YAML alias.
		values.put("captured-mobs", new ArrayList<>(player.capturedMobs()));
		return values;
	}

	private static PlayerState loadPlayer(UUID playerId, Map<?, ?> values) {
		Map<Ability, Instant> cooldowns = new EnumMap<>(Ability.class);
		// Cooldown keys must be Ability names; an unknown name throws and fails the whole load.
		section(values, "cooldowns").forEach((ability, end) ->
				cooldowns.put(Ability.valueOf(ability.toString()), Instant.parse(end.toString())));
		Set<Ability> readyItems = EnumSet.noneOf(Ability.class);
		list(values, "ready-ability-items").forEach(name -> readyItems.add(Ability.valueOf(name)));
		return new PlayerState(
				playerId,
				values.get("name").toString(),
				value(values, "last-login", Instant::parse),
				value(values, "opted-out-until", Instant::parse),
				TyrantClass.valueOf(values.get("class").toString()),
				value(values, "follower-of", UUID::fromString),
				cooldowns,
				readyItems,
				list(values, "captured-mobs"));
	}

	/** A new list each time: YAML would write a list that is saved twice as an alias. */
	private static List<String> names(Set<? extends Enum<?>> values) {
		// Sorting gives alphabetical order whatever the set's order; for example, {FIXER,
		// ASSASSIN} is written as [ASSASSIN, FIXER].
		return values.stream().map(Enum::name).sorted().collect(Collectors.toCollection(ArrayList::new));
	}

	private static <T> Optional<T> value(Map<?, ?> values, String key, Function<String, T> parse) {
		// A missing key or a null value gives empty; any other value is parsed from its text, so a
		// malformed value throws during load.
		return Optional.ofNullable(values.get(key)).map(Object::toString).map(parse);
	}

	private static Map<?, ?> section(Map<?, ?> values, String key) {
		// Anything that is not a map, including a missing key, reads as an empty section, which
		// loadGame and loadPending treat as absent.
		return values.get(key) instanceof Map<?, ?> section ? section : Map.of();
	}

	private static List<String> list(Map<?, ?> values, String key) {
		// A value that is not a list reads as empty; each item is kept as its text.
		return values.get(key) instanceof List<?> items ? items.stream().map(Object::toString).toList() : List.of();
	}
}
