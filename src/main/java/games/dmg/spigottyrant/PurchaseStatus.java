package games.dmg.spigottyrant;

/** Whether an unlock was purchased, or why not. */
public enum PurchaseStatus {
	PURCHASED,
	GAME_NOT_RUNNING,
	NOT_TYRANT,
	ALREADY_PURCHASED,
	NO_CHOICES
}
