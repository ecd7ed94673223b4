/*
 * Reacts to player deaths at MONITOR priority. When the dead player is the Tyrant of a running
 * game, it asks TyrantSuccessionService for the next state, stores and saves it, and moves the
 * glow to the new Tyrant or to no one. It then tells every online player whether a successor was
 * chosen or is still pending.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Passes the Tyrant's role on when the Tyrant dies in a running game. */
public final class TyrantDeathListener implements Listener {
	private final TyrantStateManager stateManager;
	private final TyrantSuccessionService succession;
	private final TyrantPresentation presentation;
	private final Server server;
	private final Clock clock;

	public TyrantDeathListener(
			TyrantStateManager stateManager,
			TyrantSuccessionService succession,
			TyrantPresentation presentation,
			Server server,
			Clock clock) {
		this.stateManager = stateManager;
		this.succession = succession;
		this.presentation = presentation;
		this.server = server;
		this.clock = clock;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onDeath(PlayerDeathEvent event) {
		UUID victimId = event.getEntity().getUniqueId();
		GameState game = stateManager.game();
		// Deaths during a pause or before the start, and deaths of anyone but the Tyrant, change
		// nothing.
		if (game.lifecycle() != GameLifecycle.RUNNING || game.tyrantId().filter(victimId::equals).isEmpty()) {
			return;
		}
		// getKiller is null when no player caused the death, which gives an empty killerId and
		// lets succession draw a successor instead.
		Optional<UUID> killerId = Optional.ofNullable(event.getEntity().getKiller()).map(OfflinePlayer::getUniqueId);
		Set<UUID> online = server.getOnlinePlayers().stream()
				.map(OfflinePlayer::getUniqueId)
				.collect(Collectors.toUnmodifiableSet());
		// The online set matters here: a drawn candidate who is offline becomes a pending
		// selection rather than the Tyrant, and the message then reports a pending successor.
		LifecycleState succeeded = succession.succeed(stateManager.snapshot(), killerId, online, clock.instant());
		stateManager.replaceState(succeeded);
		stateManager.saveIfDirty();
		presentation.reconcile(succeeded.game().tyrantId());
		String message = ChatColor.YELLOW + "The Tyrant died; a successor "
				+ (succeeded.game().tyrantId().isPresent() ? "has been selected." : "is pending.");
		server.getOnlinePlayers().forEach(player -> player.sendMessage(message));
	}
}
