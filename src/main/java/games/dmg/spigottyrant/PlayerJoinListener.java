/*
 * Handles player joins. It records the login time, sends the player a status summary, and asks the
 * presentation to reconcile when the tyrant of a running game rejoins. The state update goes
 * through the state manager before the messages are built, so the summary uses the stored result.
 * Presentation is optional: the two-argument constructor leaves it null, and reconciliation is
 * then skipped.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

	private final TyrantStateManager stateManager;
	private final Clock clock;
	private final TyrantPresentation presentation;

	public PlayerJoinListener(TyrantStateManager stateManager, Clock clock) {
		this(stateManager, clock, null);
	}

	public PlayerJoinListener(
		TyrantStateManager stateManager,
		Clock clock,
		TyrantPresentation presentation
	) {
		this.stateManager = stateManager;
		this.clock = clock;
		this.presentation = presentation;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		// The update function replaces only lastLogin with the clock's current instant and copies
		// every other field from the stored state.
		PlayerState player = stateManager.updatePlayer(
			event.getPlayer().getUniqueId(),
			event.getPlayer().getName(),
			current -> new PlayerState(
				current.playerId(),
				current.latestName(),
				Optional.of(clock.instant()),
				current.optedOutUntil(),
				current.tyrantClass(),
				current.followerOf(),
				current.cooldownEnds(),
				current.readyAbilityItems(),
				current.capturedMobs()
			)
		);
		for (String message : PlayerStatusMessages.forJoin(
			stateManager.game(),
			player,
			clock.instant()
		)) {
			event.getPlayer().sendMessage(message);
		}

		// The null check must come first. Reconciliation applies only to the tyrant, and only
		// while the game is running.
		if (
			presentation != null &&
			stateManager.game().lifecycle() == GameLifecycle.RUNNING &&
			stateManager.game().tyrantId().filter(event.getPlayer().getUniqueId()::equals).isPresent()
		) {
			presentation.reconcile(stateManager.game().tyrantId());
		}
	}
}
