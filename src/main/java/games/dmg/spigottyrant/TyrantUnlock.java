package games.dmg.spigottyrant;

/** What a Tyrant spends a choice on: the right to assign the class of the same name. */
public enum TyrantUnlock {
	TAMER,
	ASSASSIN,
	FIXER
}
