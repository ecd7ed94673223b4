/*
 * Marks tyrant–vigilante combat whenever either of the two assigned players damages the other
 * while a game is running. Each damage event reads the current game state, and a matching pair
 * stamps the tracker with the clock's instant and the configured duration.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.time.Duration;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class VigilanteCombatListener implements Listener {
    private final TyrantStateManager stateManager;
    private final VigilanteCombatTracker tracker;
    private final Clock clock;
    private final Duration combatDuration;

    public VigilanteCombatListener(
        TyrantStateManager stateManager,
        VigilanteCombatTracker tracker,
        Clock clock,
        Duration combatDuration) {
        this.stateManager = stateManager;
        this.tracker = tracker;
        this.clock = clock;
        this.combatDuration = combatDuration;
    }

    /**
     * MONITOR with ignoreCancelled observes only damage that other listeners let through, without
     * changing the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Arrow or other projectile hits report the projectile as damager, so they fail this check
        // and are ignored.
        if (!(event.getEntity() instanceof Player damaged)
            || !(event.getDamager() instanceof Player attacker)) {
            return;
        }
        GameState game = stateManager.game();
        if (game.lifecycle() != GameLifecycle.RUNNING || game.tyrantId().isEmpty()
            || game.vigilanteId().isEmpty()) {
            return;
        }
        UUID first = damaged.getUniqueId();
        UUID second = attacker.getUniqueId();
        UUID tyrant = game.tyrantId().orElseThrow();
        UUID vigilante = game.vigilanteId().orElseThrow();
        // Either direction counts, so the tyrant hitting the vigilante marks combat just as the
        // reverse does.
        if ((first.equals(tyrant) && second.equals(vigilante))
            || (first.equals(vigilante) && second.equals(tyrant))) {
            tracker.markCombat(clock.instant(), combatDuration);
        }
    }
}
