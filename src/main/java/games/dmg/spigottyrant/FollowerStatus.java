/*
 * Follower outcomes: the first four report success, and the others name why a request was refused.
 */
package games.dmg.spigottyrant;

public enum FollowerStatus {
	INVITED,
	JOINED,
	DISMISSED,
	LEFT,
	GAME_NOT_RUNNING,
	NOT_VIGILANTE,
	INELIGIBLE,
	NO_INVITATION,
	NOT_FOLLOWER
}
