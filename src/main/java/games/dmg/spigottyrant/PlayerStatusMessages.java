/*
 * Builds the ordered lines a player sees on join: the game lifecycle, any roles, a class reminder,
 * remaining ability cooldowns, then participation advice. hasRole records whether any role or
 * class line was added, so the opt-out hint only appears for a participating player with nothing
 * else shown. The returned list is immutable.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlayerStatusMessages {

	private PlayerStatusMessages() {}

	public static List<String> forJoin(
		GameState game,
		PlayerState player,
		Instant now
	) {
		List<String> messages = new ArrayList<>();
		messages.add("Game: " + game.lifecycle());
		boolean hasRole = false;

		if (game.tyrantId().filter(player.playerId()::equals).isPresent()) {
			messages.add(
				"Role: TYRANT. Level " +
					game.tyrantLevel() +
					", choices " +
					game.unspentChoices() +
					", abilities " +
					game.purchases() +
					"."
			);
			hasRole = true;
		}
		// Vigilante and follower lines exclude each other. The tyrant line is independent of both.
		if (game.vigilanteId().filter(player.playerId()::equals).isPresent()) {
			messages.add("Role: VIGILANTE.");
			hasRole = true;
		} else if (player.followerOf().isPresent()) {
			messages.add(
				"Role: FOLLOWER of " + player.followerOf().orElseThrow() + "."
			);
			hasRole = true;
		}
		if (player.tyrantClass() != TyrantClass.NONE) {
			messages.add(ClassAssignmentMessages.loginReminder(player));
			hasRole = true;
		}

		// Sorted in ability enum order for stable output. toSeconds truncates and past end times
		// clamp to 0. For example, 1.5s left shows 1s, and an end time 5s ago shows 0s.
		player
			.cooldownEnds()
			.entrySet()
			.stream()
			.sorted(Map.Entry.comparingByKey())
			.forEach(entry -> {
				long seconds = Math.max(
					0,
					Duration.between(now, entry.getValue()).toSeconds()
				);
				messages.add(
					"Cooldown: " + entry.getKey() + " " + seconds + "s remaining."
				);
			});

		// The opt-out notice replaces the no-role hint, even for a player with no role.
		if (player.optedOutUntil().isPresent()) {
			messages.add(
				"Participation: OPTED OUT. You may use /tyrant optin at " +
					player.optedOutUntil().orElseThrow() +
					"."
			);
		} else if (!hasRole) {
			messages.add(
				"You currently have no role or class. Use /tyrant optout if you do not want to participate."
			);
		}

		return List.copyOf(messages);
	}
}
