/*
 * Each run takes a snapshot of the state, collects the ids of online players and passes both, with
 * the clock's instant, to RoleMaintenanceService. A result equal to the snapshot is dropped. Any
 * other result is stored and saved, and the glow is moved only when the Tyrant's id changed.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

/** Runs role maintenance on a timer, saving and showing what it changed. */
public final class RoleMaintenanceTask implements Runnable {
	private final TyrantStateManager stateManager;
	private final RoleMaintenanceService maintenance;
	private final TyrantPresentation presentation;
	private final Server server;
	private final Clock clock;

	public RoleMaintenanceTask(
			TyrantStateManager stateManager,
			RoleMaintenanceService maintenance,
			TyrantPresentation presentation,
			Server server,
			Clock clock) {
		this.stateManager = stateManager;
		this.maintenance = maintenance;
		this.presentation = presentation;
		this.server = server;
		this.clock = clock;
	}

	@Override
	public void run() {
		PersistentState before = stateManager.snapshot();
		Set<UUID> online = server.getOnlinePlayers().stream()
				.map(OfflinePlayer::getUniqueId)
				.collect(Collectors.toUnmodifiableSet());
		LifecycleState after = maintenance.maintain(before, online, clock.instant());
		// Record equality skips replaceState when maintenance changed nothing, so an idle run
		// neither marks the state dirty nor writes the file.
		if (after.asPersistentState().equals(before)) {
			return;
		}
		stateManager.replaceState(after);
		stateManager.saveIfDirty();
		if (!after.game().tyrantId().equals(before.game().tyrantId())) {
			presentation.reconcile(after.game().tyrantId());
		}
	}
}
