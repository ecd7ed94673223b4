package games.dmg.spigottyrant;

/** Whether a class was assigned, or why not. */
public enum ClassAssignmentStatus {
	ASSIGNED,
	GAME_NOT_RUNNING,
	NOT_TYRANT,
	INVALID_CLASS,
	CLASS_NOT_UNLOCKED,
	UNKNOWN_PLAYER,
	/**
	 * Assigning a class to the Tyrant himself is refused with this status.
	 */
	TARGET_IS_TYRANT,
	TARGET_OPTED_OUT
}
