package games.dmg.spigottyrant;

/** Whether a game has been started, and whether it is paused. */
public enum GameLifecycle {
	NOT_STARTED,
	RUNNING,
	PAUSED
}
