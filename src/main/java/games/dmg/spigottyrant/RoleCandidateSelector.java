/*
 * Picks one player, with equal chance, from those who are not excluded, have logged in within the
 * activity window, and have no opt-out recorded.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

/** Selects an eligible new central-role candidate with uniform equal weighting. */
public final class RoleCandidateSelector {
	/** Select an eligible candidate, avoiding the most recent holder when others are eligible. */
	public Optional<UUID> select(
			Map<UUID, PlayerState> players,
			Set<UUID> excluded,
			Optional<UUID> previousHolder,
			Instant now,
			Duration activityWindow,
			RandomGenerator random) {
		// A login exactly at the cutoff still counts as active, because only logins strictly
		// before it are skipped.
		Instant cutoff = now.minus(activityWindow);
		List<UUID> eligible = new ArrayList<>();
		for (PlayerState player : players.values()) {
			if (excluded.contains(player.playerId()) || player.lastLogin().isEmpty()) {
				continue;
			}
			// Any present opt-out excludes the player, whatever its timestamp.
			if (player.lastLogin().orElseThrow().isBefore(cutoff)
					|| player.optedOutUntil().isPresent()) {
				continue;
			}
			eligible.add(player.playerId());
		}
		// The previous holder is dropped only when someone else remains, so a sole eligible player
		// can be picked again.
		if (eligible.size() > 1) {
			previousHolder.ifPresent(eligible::remove);
		}
		if (eligible.isEmpty()) {
			return Optional.empty();
		}
		// Sorting fixes the order independently of map iteration, so the same random sequence
		// always yields the same pick.
		eligible.sort(Comparator.comparing(UUID::toString));
		return Optional.of(eligible.get(random.nextInt(eligible.size())));
	}
}
