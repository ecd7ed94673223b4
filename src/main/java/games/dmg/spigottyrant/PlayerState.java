package games.dmg.spigottyrant;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** What the game keeps of one player. */
public record PlayerState(
		UUID playerId,
		String latestName,
		Optional<Instant> lastLogin,
		Optional<Instant> optedOutUntil,
		TyrantClass tyrantClass,
		Optional<UUID> followerOf,
		Map<Ability, Instant> cooldownEnds,
		Set<Ability> readyAbilityItems,
		List<String> capturedMobs) {}
