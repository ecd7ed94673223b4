package games.dmg.spigottyrant;

/** Whether a request released a role or had no effect. */
public enum RelinquishmentStatus {
	RELINQUISHED,
	NO_CENTRAL_ROLE,
	GAME_NOT_RUNNING
}
