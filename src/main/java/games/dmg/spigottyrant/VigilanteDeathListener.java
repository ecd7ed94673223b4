/*
 * Reacts to the death of the current Vigilante while the game is running. The death, with the
 * killer's UUID when the killer is a player, goes through TyrantProgressionService. The advanced
 * game and the current player records then go to RoleMaintenanceService, which rerolls the
 * Vigilante given the online player UUIDs and the clock's instant. The result replaces the
 * manager's state and is saved, and every online player is told whether a replacement is already
 * set.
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

public final class VigilanteDeathListener implements Listener {
  private final TyrantStateManager stateManager;
  private final TyrantProgressionService progression;
  private final RoleMaintenanceService maintenance;
  private final Server server;
  private final Clock clock;

  public VigilanteDeathListener(final TyrantStateManager stateManager,
      final TyrantProgressionService progression, final RoleMaintenanceService maintenance,
      final Server server, final Clock clock) {
    this.stateManager = stateManager;
    this.progression = progression;
    this.maintenance = maintenance;
    this.server = server;
    this.clock = clock;
  }

  /**
   * MONITOR runs after the other priorities; this handler only reads the event and never changes
   * it.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onDeath(final PlayerDeathEvent event) {
    final UUID victimId = event.getEntity().getUniqueId();
    final GameState game = this.stateManager.game();
    // Deaths of anyone other than the current Vigilante, or any death outside RUNNING, leave the
    // state untouched.
    if (game.lifecycle() != GameLifecycle.RUNNING || game.vigilanteId().filter(victimId::equals).isEmpty()) {
      return;
    }
    // getKiller is null when no player caused the death, which yields an empty Optional.
    final Optional<UUID> killerId =
        Optional.ofNullable(event.getEntity().getKiller()).map(OfflinePlayer::getUniqueId);
    final GameState progressed = this.progression.recordVigilanteDeath(game, killerId);
    final PersistentState withProgress =
        new PersistentState(progressed, this.stateManager.players());
    final Set<UUID> online =
        this.server.getOnlinePlayers().stream()
            .map(OfflinePlayer::getUniqueId).collect(Collectors.toUnmodifiableSet());
    final LifecycleState rerolled =
        this.maintenance.rerollVigilante(withProgress, Optional.of(victimId), online,
            this.clock.instant());
    this.stateManager.replaceState(rerolled);
    this.stateManager.saveIfDirty();
    // The wording depends on whether the rerolled game already holds a Vigilante id.
    final String message =
        ChatColor.YELLOW + "The Vigilante died; a replacement "
            + (rerolled.game().vigilanteId().isPresent() ? "has been selected." : "is pending.");
    this.server.getOnlinePlayers().forEach(player -> player.sendMessage(message));
  }
}
