/*
 * Builds the state that follows the Tyrant's loss. A killer who is a stored, non-opted-out player
 * other than the Vigilante takes the role directly. Otherwise RoleCandidateSelector draws a player
 * with the Vigilante excluded; that player becomes Tyrant if online, or a pending selection with a
 * deadline if not. In every case progression restarts at level 1 with one choice and no purchases,
 * and ClassAssignmentService clears every player's class.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

/** Chooses the next Tyrant when the Tyrant is lost; the new Tyrant starts over. */
public final class TyrantSuccessionService {
	private final RoleCandidateSelector candidates;
	private final Duration activityWindow;
	private final Duration pendingTimeout;
	private final RandomGenerator random;
	private final ClassAssignmentService classes = new ClassAssignmentService();

	/** Create succession with explicit activity and selection policies. */
	public TyrantSuccessionService(
			RoleCandidateSelector candidates,
			Duration activityWindow,
			Duration pendingTimeout,
			RandomGenerator random) {
		this.candidates = candidates;
		this.activityWindow = activityWindow;
		this.pendingTimeout = pendingTimeout;
		this.random = random;
	}

	/** The killer, when an opted-in player other than the Vigilante, else a drawn player, becomes Tyrant. */
	public LifecycleState succeed(
			PersistentState state, Optional<UUID> killerId, Set<UUID> onlinePlayerIds, Instant now) {
		GameState game = state.game();
		Optional<UUID> tyrant = killerId.filter(id -> eligibleKiller(state, id));
		Optional<PendingSelection> pending = Optional.empty();
		if (tyrant.isEmpty()) {
			Set<UUID> excluded = game.vigilanteId().map(Set::of).orElseGet(Set::of);
			Optional<UUID> selected = candidates.select(
					state.players(), excluded, game.tyrantId(), now, activityWindow, random);
			tyrant = selected.filter(onlinePlayerIds::contains);
			// A drawn player fills exactly one of tyrant and pending; with no candidate both stay
			// empty, leaving no Tyrant and nothing pending. For example, a pendingTimeout of 5
			// minutes at 12:00 sets expiresAt to 12:05.
			pending = selected.filter(playerId -> !onlinePlayerIds.contains(playerId))
					.map(playerId -> new PendingSelection(playerId, now.plus(pendingTimeout)));
		}
		GameState succeeded = new GameState(
				game.lifecycle(),
				tyrant,
				game.vigilanteId(),
				pending,
				game.pendingVigilante(),
				game.pausedAt(),
				game.accumulatedPausedTime(),
				1,
				1,
				Set.of());
		return new LifecycleState(succeeded, classes.clearAll(state.players()));
	}

	private static boolean eligibleKiller(PersistentState state, UUID killerId) {
		PlayerState killer = state.players().get(killerId);
		return killer != null && killer.optedOutUntil().isEmpty()
				&& state.game().vigilanteId().filter(killerId::equals).isEmpty();
	}
}
