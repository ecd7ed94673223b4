/*
 * Moves players between participating and opting out for a fixed duration. optOut refuses the
 * current tyrant or vigilante. Otherwise it stamps an end time and strips the class, follower
 * link, cooldowns and ready items. optIn is only allowed once that end time has passed. Each
 * success returns a new state record, which the caller must store.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ParticipationService {

	private final Duration optOutDuration;

	public ParticipationService(Duration optOutDuration) {
		// A zero or negative duration is refused, so the stored end time always lies after now.
		if (optOutDuration.isNegative() || optOutDuration.isZero()) {
			throw new IllegalArgumentException("optOutDuration must be positive");
		}
		this.optOutDuration = optOutDuration;
	}

	public ParticipationResult optOut(
		GameState game,
		PlayerState player,
		Instant now
	) {
		if (
			game.tyrantId().filter(player.playerId()::equals).isPresent() ||
			game.vigilanteId().filter(player.playerId()::equals).isPresent()
		) {
			return new ParticipationResult(
				player,
				ParticipationStatus.MUST_RELINQUISH_ROLE
			);
		}
		if (player.optedOutUntil().isPresent()) {
			return new ParticipationResult(
				player,
				ParticipationStatus.ALREADY_OPTED_OUT
			);
		}
		// Example: with now at 12:00 and a 30-minute duration, optedOutUntil becomes 12:30.
		// Captured mobs are kept.
		PlayerState updated = new PlayerState(
			player.playerId(),
			player.latestName(),
			player.lastLogin(),
			Optional.of(now.plus(optOutDuration)),
			TyrantClass.NONE,
			Optional.empty(),
			Map.of(),
			Set.of(),
			player.capturedMobs()
		);
		return new ParticipationResult(updated, ParticipationStatus.OPTED_OUT);
	}

	public ParticipationResult optIn(PlayerState player, Instant now) {
		if (player.optedOutUntil().isEmpty()) {
			return new ParticipationResult(
				player,
				ParticipationStatus.ALREADY_OPTED_IN
			);
		}
		// At exactly the end instant, isBefore is false, so opting in succeeds.
		if (now.isBefore(player.optedOutUntil().orElseThrow())) {
			return new ParticipationResult(
				player,
				ParticipationStatus.COOLDOWN_ACTIVE
			);
		}
		PlayerState updated = new PlayerState(
			player.playerId(),
			player.latestName(),
			player.lastLogin(),
			Optional.empty(),
			player.tyrantClass(),
			player.followerOf(),
			player.cooldownEnds(),
			player.readyAbilityItems(),
			player.capturedMobs()
		);
		return new ParticipationResult(updated, ParticipationStatus.OPTED_IN);
	}

	/**
	 * Reports OPTED_OUT while the end time is set, even after it has passed, until optIn clears
	 * it; now is not consulted.
	 */
	public ParticipationStatus status(PlayerState player, Instant now) {
		return player.optedOutUntil().isPresent()
			? ParticipationStatus.OPTED_OUT
			: ParticipationStatus.OPTED_IN;
	}
}
