package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** The game's lifecycle, its central roles and the Tyrant's progress. */
public record GameState(
		GameLifecycle lifecycle,
		Optional<UUID> tyrantId,
		Optional<UUID> vigilanteId,
		Optional<PendingSelection> pendingTyrant,
		Optional<PendingSelection> pendingVigilante,
		Optional<Instant> pausedAt,
		Duration accumulatedPausedTime,
		int tyrantLevel,
		int unspentChoices,
		Set<TyrantUnlock> purchases) {

	/** A game that has not started: no roles, level 0, no choices. */
	public static GameState fresh() {
		return new GameState(
				GameLifecycle.NOT_STARTED,
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Duration.ZERO,
				0,
				0,
				Set.of());
	}
}
