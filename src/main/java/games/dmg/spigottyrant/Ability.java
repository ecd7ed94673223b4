package games.dmg.spigottyrant;

/** A class ability with its own cooldown and ability item. */
public enum Ability {
	TAMER_CAPTURE,
	ASSASSIN_INVISIBILITY,
	ASSASSIN_DOUBLE_JUMP,
	FIXER_BOOST
}
