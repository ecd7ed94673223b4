/*
 * Maps the game's lifecycle onto the Tyrant's mark. restoreAll marks the current Tyrant only while
 * the game is RUNNING and clears the mark when it is paused or not started. suppressAll clears it
 * in every lifecycle.
 */
package games.dmg.spigottyrant;

/** Shows the Tyrant's mark while the game runs, and hides it otherwise. */
public final class BukkitManagedRoleEffects implements ManagedRoleEffects {
	private final TyrantStateManager stateManager;
	private final TyrantPresentation presentation;

	public BukkitManagedRoleEffects(TyrantStateManager stateManager, TyrantPresentation presentation) {
		this.stateManager = stateManager;
		this.presentation = presentation;
	}

	@Override
	public void restoreAll() {
		if (stateManager.game().lifecycle() == GameLifecycle.RUNNING) {
			presentation.reconcile(stateManager.game().tyrantId());
		} else {
			presentation.clear();
		}
	}

	@Override
	public void suppressAll() {
		presentation.clear();
	}
}
