/*
 * Advances role state for a running game. `maintain` confirms pending picks whose candidates are
 * now online, then hands an inactive Tyrant to the succession service or rerolls an inactive
 * Vigilante. It then rerolls expired pending picks and fills empty slots. A pick whose player is
 * offline becomes a pending selection that expires at now plus `pendingTimeout`, and a later pass
 * promotes it. The Tyrant is settled before the Vigilante so the Vigilante pick can exclude them.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

/** Confirms reconnect selections and applies inactivity and selection-timeout succession. */
public final class RoleMaintenanceService {
	private final RoleCandidateSelector candidates;
	private final TyrantSuccessionService succession;
	private final Duration inactivity;
	private final Duration activityWindow;
	private final Duration pendingTimeout;
	private final RandomGenerator random;

	/** Create maintenance with explicit succession and activity policies. */
	public RoleMaintenanceService(
			RoleCandidateSelector candidates,
			TyrantSuccessionService succession,
			Duration inactivity,
			Duration activityWindow,
			Duration pendingTimeout,
			RandomGenerator random) {
		this.candidates = candidates;
		this.succession = succession;
		this.inactivity = inactivity;
		this.activityWindow = activityWindow;
		this.pendingTimeout = pendingTimeout;
		this.random = random;
	}

	/** Process time-based role transitions for the provided online player set. */
	public LifecycleState maintain(PersistentState state, Set<UUID> onlinePlayerIds, Instant now) {
		// Games that are not running come back unchanged, wrapped as a `LifecycleState`.
		if (state.game().lifecycle() != GameLifecycle.RUNNING) {
			return new LifecycleState(state.game(), state.players());
		}
		LifecycleState current = confirmPending(state, onlinePlayerIds, now);
		// When the Tyrant is inactive, the succession service's result is returned directly and
		// the remaining steps wait for the next pass.
		if (isInactive(current.game().tyrantId(), current.players(), now)) {
			return succession.succeed(current.asPersistentState(), Optional.empty(), onlinePlayerIds, now);
		}
		// An inactive Vigilante is replaced: their followers are cleared, and they are avoided in
		// the new pick if anyone else is eligible.
		if (isInactive(current.game().vigilanteId(), current.players(), now)) {
			current = rerollVigilante(current.asPersistentState(), current.game().vigilanteId(), onlinePlayerIds, now);
		}

		current = rerollExpiredTyrant(current, onlinePlayerIds, now);
		current = rerollExpiredVigilante(current, onlinePlayerIds, now);
		// A new Tyrant is chosen only when neither a holder nor a pending pick exists.
		if (current.game().tyrantId().isEmpty() && current.game().pendingTyrant().isEmpty()) {
			current = selectTyrant(current, Optional.empty(), onlinePlayerIds, now);
		}
		// A Vigilante is filled only once a Tyrant actually holds the role; a pending Tyrant is
		// not enough.
		if (current.game().tyrantId().isPresent()
				&& current.game().vigilanteId().isEmpty()
				&& current.game().pendingVigilante().isEmpty()) {
			current = rerollVigilante(current.asPersistentState(), Optional.empty(), onlinePlayerIds, now);
		}
		return current;
	}

	/** Expire a forfeited Vigilante, select a player distinct from the Tyrant, and clear their followers. */
	public LifecycleState rerollVigilante(
			PersistentState state,
			Optional<UUID> previousVigilante,
			Set<UUID> onlinePlayerIds,
			Instant now) {
		// Follower links to the old Vigilante are removed before selection, and the returned state
		// carries these updated players.
		Map<UUID, PlayerState> players = clearFollowers(state.players(), previousVigilante);
		// The Tyrant is excluded so one player never holds both roles.
		Set<UUID> excluded = state.game().tyrantId().map(Set::of).orElseGet(Set::of);
		Optional<UUID> selected = candidates.select(
				players, excluded, previousVigilante, now, activityWindow, random);
		// An online pick takes the role at once. An offline pick leaves the Vigilante slot empty
		// and becomes pending instead. For example, with a 24-hour timeout the pending pick
		// expires 24 hours after now.
		Optional<UUID> active = selected.filter(onlinePlayerIds::contains);
		Optional<PendingSelection> pending = selected.filter(playerId -> active.isEmpty())
				.map(playerId -> new PendingSelection(playerId, now.plus(pendingTimeout)));
		GameState game = copyRoles(
				state.game(),
				state.game().tyrantId(),
				active,
				state.game().pendingTyrant(),
				pending);
		return new LifecycleState(game, players);
	}

	/**
	 * A pending pick is promoted only if it has not expired, the candidate is online and known
	 * with no opt-out, and they do not hold the other role. Otherwise it stays pending. The Tyrant
	 * is handled first so the Vigilante check sees a Tyrant confirmed in the same pass.
	 */
	private LifecycleState confirmPending(
			PersistentState state, Set<UUID> onlinePlayerIds, Instant now) {
		GameState game = state.game();
		Optional<UUID> tyrant = game.tyrantId();
		Optional<UUID> vigilante = game.vigilanteId();
		Optional<PendingSelection> pendingTyrant = game.pendingTyrant();
		Optional<PendingSelection> pendingVigilante = game.pendingVigilante();
		if (pendingTyrant.isPresent()) {
			PendingSelection pending = pendingTyrant.orElseThrow();
			// The deadline is inclusive: a pick checked exactly at `expiresAt` can still be
			// confirmed.
			if (!now.isAfter(pending.expiresAt()) && onlinePlayerIds.contains(pending.candidateId())
					&& eligibleAtConfirmation(state.players().get(pending.candidateId()), now)
					&& vigilante.filter(pending.candidateId()::equals).isEmpty()) {
				tyrant = Optional.of(pending.candidateId());
				pendingTyrant = Optional.empty();
			}
		}
		if (pendingVigilante.isPresent()) {
			PendingSelection pending = pendingVigilante.orElseThrow();
			if (!now.isAfter(pending.expiresAt()) && onlinePlayerIds.contains(pending.candidateId())
					&& eligibleAtConfirmation(state.players().get(pending.candidateId()), now)
					&& tyrant.filter(pending.candidateId()::equals).isEmpty()) {
				vigilante = Optional.of(pending.candidateId());
				pendingVigilante = Optional.empty();
			}
		}
		return new LifecycleState(
				copyRoles(game, tyrant, vigilante, pendingTyrant, pendingVigilante), state.players());
	}

	private LifecycleState rerollExpiredTyrant(
			LifecycleState state, Set<UUID> onlinePlayerIds, Instant now) {
		Optional<PendingSelection> pending = state.game().pendingTyrant();
		// A pick expires only strictly after `expiresAt`, matching the inclusive confirmation
		// rule.
		if (pending.isEmpty() || !now.isAfter(pending.orElseThrow().expiresAt())) {
			return state;
		}
		// The expired candidate is passed as the previous holder, so the selector avoids them when
		// anyone else is eligible.
		return selectTyrant(state, Optional.of(pending.orElseThrow().candidateId()), onlinePlayerIds, now);
	}

	private LifecycleState selectTyrant(
			LifecycleState state,
			Optional<UUID> previous,
			Set<UUID> onlinePlayerIds,
			Instant now) {
		// The current Vigilante is excluded from the Tyrant pick.
		Set<UUID> excluded = state.game().vigilanteId().map(Set::of).orElseGet(Set::of);
		Optional<UUID> selected = candidates.select(
				state.players(), excluded, previous, now, activityWindow, random);
		Optional<UUID> active = selected.filter(onlinePlayerIds::contains);
		Optional<PendingSelection> pending = selected.filter(playerId -> active.isEmpty())
				.map(playerId -> new PendingSelection(playerId, now.plus(pendingTimeout)));
		GameState game = copyRoles(
				state.game(),
				active,
				state.game().vigilanteId(),
				pending,
				state.game().pendingVigilante());
		return new LifecycleState(game, state.players());
	}

	private LifecycleState rerollExpiredVigilante(
			LifecycleState state, Set<UUID> onlinePlayerIds, Instant now) {
		Optional<PendingSelection> pending = state.game().pendingVigilante();
		if (pending.isEmpty() || !now.isAfter(pending.orElseThrow().expiresAt())) {
			return state;
		}
		return rerollVigilante(
				state.asPersistentState(),
				Optional.of(pending.orElseThrow().candidateId()),
				onlinePlayerIds,
				now);
	}

	/**
	 * A holder missing from the player map, or without a recorded login, is never treated as
	 * inactive.
	 */
	private boolean isInactive(
			Optional<UUID> roleHolder, Map<UUID, PlayerState> players, Instant now) {
		if (roleHolder.isEmpty()) {
			return false;
		}
		PlayerState player = players.get(roleHolder.orElseThrow());
		// With 48 hours of inactivity, a holder last seen at hour 0 becomes inactive at hour 48
		// exactly, because the check requires that `lastLogin + inactivity` is not after now.
		return player != null && player.lastLogin().isPresent()
				&& !player.lastLogin().orElseThrow().plus(inactivity).isAfter(now);
	}

	/**
	 * Confirmation requires a known player with no opt-out. Unlike selection, it does not re-check
	 * the activity window.
	 */
	private static boolean eligibleAtConfirmation(PlayerState player, Instant now) {
		return player != null && player.optedOutUntil().isEmpty();
	}

	private static Map<UUID, PlayerState> clearFollowers(
			Map<UUID, PlayerState> players, Optional<UUID> previousVigilante) {
		// With no previous Vigilante the map is returned as is.
		if (previousVigilante.isEmpty()) {
			return players;
		}
		Map<UUID, PlayerState> updated = new HashMap<>();
		UUID previous = previousVigilante.orElseThrow();
		for (PlayerState player : players.values()) {
			// Only links to the previous Vigilante are cleared. All other fields are copied, and
			// the result is an unmodifiable map.
			Optional<UUID> followerOf = player.followerOf().filter(id -> !id.equals(previous));
			updated.put(player.playerId(), new PlayerState(
					player.playerId(),
					player.latestName(),
					player.lastLogin(),
					player.optedOutUntil(),
					player.tyrantClass(),
					followerOf,
					player.cooldownEnds(),
					player.readyAbilityItems(),
					player.capturedMobs()));
		}
		return Map.copyOf(updated);
	}

	/**
	 * Replaces only the four role fields and carries every other game field over unchanged.
	 */
	private static GameState copyRoles(
			GameState game,
			Optional<UUID> tyrant,
			Optional<UUID> vigilante,
			Optional<PendingSelection> pendingTyrant,
			Optional<PendingSelection> pendingVigilante) {
		return new GameState(
				game.lifecycle(),
				tyrant,
				vigilante,
				pendingTyrant,
				pendingVigilante,
				game.pausedAt(),
				game.accumulatedPausedTime(),
				game.tyrantLevel(),
				game.unspentChoices(),
				game.purchases());
	}
}
