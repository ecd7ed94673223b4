/*
 * Lets the tyrant give one unlocked class to another player, and returns a new player map instead
 * of changing the caller's map. assign runs the rejection checks first. If they pass, it resets
 * the first other holder of that class to NONE and then gives the class to the target. withClass
 * drops the cooldowns and ready items of the class being replaced, so that ability state does not
 * carry over to the new class. clearAll resets every player to NONE.
 */
package games.dmg.spigottyrant;

import java.time.Instant;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ClassAssignmentService {

	/**
	 * On rejection, the original players map comes back unchanged and no previous holder is
	 * reported.
	 */
	public ClassAssignmentResult assign(
		GameState game,
		Map<UUID, PlayerState> players,
		UUID assignerId,
		UUID targetId,
		TyrantClass tyrantClass,
		Instant now
	) {
		ClassAssignmentStatus rejected = rejection(
			game,
			players,
			assignerId,
			targetId,
			tyrantClass,
			now
		);
		if (rejected != null) {
			return new ClassAssignmentResult(players, rejected, Optional.empty());
		}

		Map<UUID, PlayerState> updated = new HashMap<>(players);
		// Example: if player A holds ASSASSIN and the tyrant assigns it to B, A is found here and
		// reset to NONE below. Reassigning ASSASSIN to A finds nobody, because the target is
		// filtered out.
		Optional<UUID> previousHolder = players.values().stream()
			.filter(player -> player.tyrantClass() == tyrantClass)
			.map(PlayerState::playerId)
			.filter(playerId -> !playerId.equals(targetId))
			.findFirst();

		previousHolder.ifPresent(playerId -> 
			updated.put(playerId, withClass(updated.get(playerId), TyrantClass.NONE))
		);
		// withClass clears the ability state of the class the target held before this assignment.
		updated.put(targetId, withClass(updated.get(targetId), tyrantClass));

		return new ClassAssignmentResult(
			updated,
			ClassAssignmentStatus.ASSIGNED,
			previousHolder
		);
	}

	/**
	 * The result is immutable and keyed by each state's own playerId, not by the input map's keys.
	 */
	public Map<UUID, PlayerState> clearAll(Map<UUID, PlayerState> players) {
		Map<UUID, PlayerState> updated = new HashMap<>();
		for (PlayerState player : players.values()) {
			updated.put(player.playerId(), withClass(player, TyrantClass.NONE));
		}
		return Map.copyOf(updated);
	}

	/**
	 * The order of the checks decides which status is reported when several apply. A null return
	 * means no objection.
	 */
	private static ClassAssignmentStatus rejection(
		GameState game,
		Map<UUID, PlayerState> players,
		UUID assignerId,
		UUID targetId,
		TyrantClass tyrantClass,
		Instant now
	) {
		if (game.lifecycle() != GameLifecycle.RUNNING) {
			return ClassAssignmentStatus.GAME_NOT_RUNNING;
		}
		// Because of short-circuit evaluation, orElseThrow only runs when a tyrant id is present.
		if (
			game.tyrantId().isEmpty() ||
			!game.tyrantId().orElseThrow().equals(assignerId)
		) {
			return ClassAssignmentStatus.NOT_TYRANT;
		}
		if (tyrantClass == null || tyrantClass == TyrantClass.NONE) {
			return ClassAssignmentStatus.INVALID_CLASS;
		}
		// unlockFor throws on NONE, so the NONE check above must stay ahead of this line.
		if (!game.purchases().contains(unlockFor(tyrantClass))) {
			return ClassAssignmentStatus.CLASS_NOT_UNLOCKED;
		}
		PlayerState target = players.get(targetId);
		if (target == null) {
			return ClassAssignmentStatus.UNKNOWN_PLAYER;
		}
		// This check comes after the lookup, so an assigner who is missing from the map gets
		// UNKNOWN_PLAYER instead.
		if (targetId.equals(assignerId)) {
			return ClassAssignmentStatus.TARGET_IS_TYRANT;
		}
		if (target.optedOutUntil().isPresent()) {
			return ClassAssignmentStatus.TARGET_OPTED_OUT;
		}
		return null;
	}

	private static TyrantUnlock unlockFor(TyrantClass tyrantClass) {
		return switch (tyrantClass) {
			case TAMER -> TyrantUnlock.TAMER;
			case ASSASSIN -> TyrantUnlock.ASSASSIN;
			case FIXER -> TyrantUnlock.FIXER;
			case NONE -> throw new IllegalArgumentException("NONE is not assignable");
		};
	}

	/**
	 * Copies into a fresh EnumMap and EnumSet, so the input state is not modified. Example: going
	 * from ASSASSIN to NONE removes the ASSASSIN_INVISIBILITY and ASSASSIN_DOUBLE_JUMP entries and
	 * keeps any other ability's cooldowns and ready items.
	 */
	private static PlayerState withClass(PlayerState player, TyrantClass tyrantClass) {
		Map<Ability, Instant> cooldowns = new EnumMap<>(Ability.class);
		cooldowns.putAll(player.cooldownEnds());
		Set<Ability> readyItems = EnumSet.noneOf(Ability.class);
		readyItems.addAll(player.readyAbilityItems());
		for (Ability ability : abilitiesFor(player.tyrantClass())) {
			cooldowns.remove(ability);
			readyItems.remove(ability);
		}

		return new PlayerState(
			player.playerId(),
			player.latestName(),
			player.lastLogin(),
			player.optedOutUntil(),
			tyrantClass,
			player.followerOf(),
			cooldowns,
			readyItems,
			player.capturedMobs()
		);
	}

	private static Set<Ability> abilitiesFor(TyrantClass tyrantClass) {
		return switch (tyrantClass) {
			case TAMER -> Set.of(Ability.TAMER_CAPTURE);
			case ASSASSIN -> Set.of(
				Ability.ASSASSIN_INVISIBILITY,
				Ability.ASSASSIN_DOUBLE_JUMP
			);
			case FIXER -> Set.of(Ability.FIXER_BOOST);
			case NONE -> Set.of();
		};
	}
}
