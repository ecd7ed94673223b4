/*
 * Runs the vigilante's follower group. Pending invitations live in mutable state on this instance.
 * Membership is stored as followerOf in a copied player map, returned in each result, which the
 * caller must store. A player joins through invite followed by accept, and stops following through
 * dismiss or leave. Each rejection returns the input players unchanged.
 */
package games.dmg.spigottyrant;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class FollowerService {

	/**
	 * Maps each invited player to the vigilante who invited them. A new invite to the same player
	 * replaces the older one, so a player has at most one pending invitation.
	 */
	private final Map<UUID, UUID> invitations = new HashMap<>();

	public FollowerResult invite(
		GameState game,
		Map<UUID, PlayerState> players,
		UUID vigilanteId,
		UUID targetId
	) {
		if (game.lifecycle() != GameLifecycle.RUNNING) {
			return result(players, FollowerStatus.GAME_NOT_RUNNING);
		}
		// Passes only when the game has a vigilante and that vigilante is the caller.
		if (game.vigilanteId().filter(vigilanteId::equals).isEmpty()) {
			return result(players, FollowerStatus.NOT_VIGILANTE);
		}
		PlayerState target = players.get(targetId);
		// Unknown players, opted-out players, the tyrant and the vigilante cannot be invited.
		if (
			target == null ||
			target.optedOutUntil().isPresent() ||
			game.tyrantId().filter(targetId::equals).isPresent() ||
			game.vigilanteId().filter(targetId::equals).isPresent()
		) {
			return result(players, FollowerStatus.INELIGIBLE);
		}
		invitations.put(targetId, vigilanteId);
		return result(players, FollowerStatus.INVITED);
	}

	public FollowerResult accept(
		GameState game,
		Map<UUID, PlayerState> players,
		UUID targetId
	) {
		UUID invitedBy = invitations.get(targetId);
		// An invitation from someone who is no longer the vigilante counts as missing and is left
		// in the map.
		if (invitedBy == null || game.vigilanteId().filter(invitedBy::equals).isEmpty()) {
			return result(players, FollowerStatus.NO_INVITATION);
		}
		PlayerState target = players.get(targetId);
		// The invitation is consumed even on this failure, so the player has to be invited again.
		if (target == null || target.optedOutUntil().isPresent()) {
			invitations.remove(targetId);
			return result(players, FollowerStatus.INELIGIBLE);
		}
		invitations.remove(targetId);
		return updated(
			players,
			withFollower(target, Optional.of(invitedBy)),
			FollowerStatus.JOINED
		);
	}

	public FollowerResult dismiss(
		GameState game,
		Map<UUID, PlayerState> players,
		UUID vigilanteId,
		UUID targetId
	) {
		// Unlike invite, this check does not look at the game lifecycle.
		if (game.vigilanteId().filter(vigilanteId::equals).isEmpty()) {
			return result(players, FollowerStatus.NOT_VIGILANTE);
		}
		PlayerState target = players.get(targetId);
		// Only followers of this particular vigilante can be dismissed.
		if (target == null || target.followerOf().filter(vigilanteId::equals).isEmpty()) {
			return result(players, FollowerStatus.NOT_FOLLOWER);
		}
		return updated(
			players,
			withFollower(target, Optional.empty()),
			FollowerStatus.DISMISSED
		);
	}

	/**
	 * Clears any followerOf link, whichever vigilante it points to.
	 */
	public FollowerResult leave(
		GameState game,
		Map<UUID, PlayerState> players,
		UUID targetId
	) {
		PlayerState target = players.get(targetId);
		if (target == null || target.followerOf().isEmpty()) {
			return result(players, FollowerStatus.NOT_FOLLOWER);
		}
		return updated(
			players,
			withFollower(target, Optional.empty()),
			FollowerStatus.LEFT
		);
	}

	/**
	 * Only pending invitations are dropped; followerOf links in player states remain.
	 */
	public void clearInvitations() {
		invitations.clear();
	}

	/**
	 * Copies the map and replaces the one entry keyed by the updated state's own id.
	 */
	private static FollowerResult updated(
		Map<UUID, PlayerState> players,
		PlayerState updated,
		FollowerStatus status
	) {
		Map<UUID, PlayerState> replacement = new HashMap<>(players);
		replacement.put(updated.playerId(), updated);
		return result(replacement, status);
	}

	private static FollowerResult result(
		Map<UUID, PlayerState> players,
		FollowerStatus status
	) {
		return new FollowerResult(players, status);
	}

	private static PlayerState withFollower(
		PlayerState player,
		Optional<UUID> followerOf
	) {
		return new PlayerState(
			player.playerId(),
			player.latestName(),
			player.lastLogin(),
			player.optedOutUntil(),
			player.tyrantClass(),
			followerOf,
			player.cooldownEnds(),
			player.readyAbilityItems(),
			player.capturedMobs()
		);
	}
}
