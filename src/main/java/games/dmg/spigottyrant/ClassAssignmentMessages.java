package games.dmg.spigottyrant;

/** What a player with a class is reminded of. */
public final class ClassAssignmentMessages {

	private ClassAssignmentMessages() {}

	/** One line naming the player's class. */
	public static String loginReminder(PlayerState player) {
		return "Class: " + player.tyrantClass() + ", assigned by the Tyrant.";
	}
}
