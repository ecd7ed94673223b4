/*
 * Builds the next game and player state for each lifecycle command. Each method reads a
 * PersistentState, checks the current lifecycle, and throws IllegalStateException or
 * IllegalArgumentException when the change is not allowed. Otherwise it returns a new
 * LifecycleState made of fresh records, without touching the input. start leads from NOT_STARTED
 * to RUNNING, pause and resume swap RUNNING and PAUSED, and reset returns to NOT_STARTED from any
 * lifecycle. Paused time is kept as a pausedAt instant plus an accumulated Duration.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Starts, pauses, resumes and resets the game. */
public final class GameLifecycleService {

	/** Start a game with these roles, the Tyrant at level 1 with one choice. */
	public LifecycleState start(
			PersistentState state, UUID tyrantId, Optional<UUID> vigilanteId, Instant now) {
		if (state.game().lifecycle() != GameLifecycle.NOT_STARTED) {
			throw new IllegalStateException("The game has already started; reset it first.");
		}
		// An absent Vigilante leaves the filter empty, so only a Vigilante equal to the Tyrant is
		// rejected.
		if (vigilanteId.filter(tyrantId::equals).isPresent()) {
			throw new IllegalArgumentException("The Tyrant and the Vigilante must be different players.");
		}
		requireOptedIn(state, tyrantId);
		vigilanteId.ifPresent(playerId -> requireOptedIn(state, playerId));
		// The Tyrant starts at level 1 with one unspent choice, and there are no pending
		// selections, pause or purchases; the players map is carried over unchanged.
		return new LifecycleState(
				new GameState(
						GameLifecycle.RUNNING,
						Optional.of(tyrantId),
						vigilanteId,
						Optional.empty(),
						Optional.empty(),
						Optional.empty(),
						Duration.ZERO,
						1,
						1,
						Set.of()),
				state.players());
	}

	/** Pause a running game at this instant. */
	public LifecycleState pause(PersistentState state, Instant now) {
		GameState game = requireLifecycle(state, GameLifecycle.RUNNING, "The game is not running.");
		return new LifecycleState(
				withPause(game, GameLifecycle.PAUSED, Optional.of(now), game.accumulatedPausedTime()),
				state.players());
	}

	/** Resume a paused game, adding the paused span to the accumulated paused time. */
	public LifecycleState resume(PersistentState state, Instant now) {
		GameState game = requireLifecycle(state, GameLifecycle.PAUSED, "The game is not paused.");
		// pause stores pausedAt, so a game paused through it has one; a PAUSED state without it
		// makes orElseThrow throw. For example, paused at 10:00, resumed at 10:05, with 2 minutes
		// already accumulated, gives 7 minutes.
		Duration paused = Duration.between(game.pausedAt().orElseThrow(), now);
		return new LifecycleState(
				withPause(game, GameLifecycle.RUNNING, Optional.empty(), game.accumulatedPausedTime().plus(paused)),
				state.players());
	}

	/** Clear the game; players keep their name, last login and opt-out, and lose what the game gave them. */
	public LifecycleState reset(PersistentState state) {
		// Each player is rebuilt keeping id, name, last login and opt-out, while class, follower
		// link, cooldowns, ready ability items and captured mobs are emptied.
		Map<UUID, PlayerState> players = state.players().values().stream()
				.map(player -> new PlayerState(
						player.playerId(),
						player.latestName(),
						player.lastLogin(),
						player.optedOutUntil(),
						TyrantClass.NONE,
						Optional.empty(),
						Map.of(),
						Set.of(),
						List.of()))
				.collect(Collectors.toUnmodifiableMap(PlayerState::playerId, player -> player));
		return new LifecycleState(GameState.fresh(), players);
	}

	private static void requireOptedIn(PersistentState state, UUID playerId) {
		PlayerState player = state.players().get(playerId);
		// A player with no stored state passes. An opt-out blocks as soon as it is present, even
		// when its instant has already passed, because only presence is tested.
		if (player != null && player.optedOutUntil().isPresent()) {
			throw new IllegalArgumentException(player.latestName() + " has opted out.");
		}
	}

	private static GameState requireLifecycle(
			PersistentState state, GameLifecycle required, String message) {
		if (state.game().lifecycle() != required) {
			throw new IllegalStateException(message);
		}
		return state.game();
	}

	/**
	 * Copies every field except lifecycle, pausedAt and accumulated time, so roles, pending
	 * selections, level, choices and purchases survive a pause or resume.
	 */
	private static GameState withPause(
			GameState game, GameLifecycle lifecycle, Optional<Instant> pausedAt, Duration accumulated) {
		return new GameState(
				lifecycle,
				game.tyrantId(),
				game.vigilanteId(),
				game.pendingTyrant(),
				game.pendingVigilante(),
				pausedAt,
				accumulated,
				game.tyrantLevel(),
				game.unspentChoices(),
				game.purchases());
	}
}
