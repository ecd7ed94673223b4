/*
 * Participation outcomes; status also uses the first two as a player's current state.
 */
package games.dmg.spigottyrant;

public enum ParticipationStatus {
	OPTED_IN,
	OPTED_OUT,
	COOLDOWN_ACTIVE,
	MUST_RELINQUISH_ROLE,
	ALREADY_OPTED_IN,
	ALREADY_OPTED_OUT
}
