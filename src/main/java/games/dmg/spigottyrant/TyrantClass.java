package games.dmg.spigottyrant;

/** The class a Tyrant hands to another player; NONE for a player without one. */
public enum TyrantClass {
	NONE,
	TAMER,
	ASSASSIN,
	FIXER
}
