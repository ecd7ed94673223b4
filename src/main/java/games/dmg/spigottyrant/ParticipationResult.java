/*
 * Carries a player's state after an opt-in or opt-out attempt, together with the outcome.
 */
package games.dmg.spigottyrant;

public record ParticipationResult(
	PlayerState player,
	ParticipationStatus status
) {}
