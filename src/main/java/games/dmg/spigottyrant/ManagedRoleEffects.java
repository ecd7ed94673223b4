package games.dmg.spigottyrant;

/** The role effects that the game shows while it runs. */
public interface ManagedRoleEffects {

	/** Show the effects that the saved game calls for. */
	void restoreAll();

	/** Hide every effect. */
	void suppressAll();
}
