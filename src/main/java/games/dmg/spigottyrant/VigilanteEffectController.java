/*
 * Each run gives the current Vigilante Strength and Resistance potion effects whose levels scale
 * with how many of their followers are alive, not opted out and within range in the same world. It
 * strips those effects when there is no online Vigilante, the game is not running, the combat
 * tracker is inactive or the Vigilante is dead. The `applied` set records which effect types this
 * controller added, so removal touches only those, and `clear()` resets everything, including the
 * tracker.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VigilanteEffectController implements Runnable {
  /**
   * Each effect lasts 30 ticks, so it lapses shortly after runs stop unless it is reapplied.
   */
  private static final int EFFECT_TICKS = 30;

  private final TyrantStateManager stateManager;
  private final Server server;
  private final VigilanteCombatTracker tracker;
  private final PluginSettings settings;
  private final Clock clock;
  private Optional<UUID> previousVigilante = Optional.empty();
  /** The effects this controller has applied to the Vigilante and not yet removed. */
  private final Set<PotionEffectType> applied = new HashSet<>();

  public VigilanteEffectController(final TyrantStateManager stateManager, final Server server,
      final VigilanteCombatTracker tracker, final PluginSettings settings, final Clock clock) {
    this.stateManager = stateManager;
    this.server = server;
    this.tracker = tracker;
    this.settings = settings;
    this.clock = clock;
  }

  @Override
  public void run() {
    final GameState game = this.stateManager.game();
    // On a Vigilante change, effects are stripped from the previous player, if online, before
    // `applied` is cleared; clearing first would stop `apply` from removing them.
    if (!this.previousVigilante.equals(game.vigilanteId())) {
      this.previousVigilante.map(this.server::getPlayer).ifPresent(this::removeManagedEffects);
      this.applied.clear();
      this.previousVigilante = game.vigilanteId();
    }
    final Player vigilante =
        game.vigilanteId().map(this.server::getPlayer).orElse(null);
    if (vigilante == null || game.lifecycle() != GameLifecycle.RUNNING
        || !this.tracker.isActive(this.clock.instant()) || vigilante.isDead()) {
      if (vigilante != null) {
        this.removeManagedEffects(vigilante);
      }
      return;
    }
    // Cannot throw: a non-null `vigilante` means the id is present.
    final int followers = this.nearbyLivingFollowers(game.vigilanteId().orElseThrow(), vigilante);
    final VigilantePower.Levels levels =
        VigilantePower.forFollowers(followers, this.settings.followerStrengthCap(),
            this.settings.followerResistanceCap());
    apply(vigilante, PotionEffectType.STRENGTH, levels.strength());
    apply(vigilante, PotionEffectType.RESISTANCE, levels.resistance());
  }

  public void clear() {
    this.previousVigilante.map(this.server::getPlayer).ifPresent(this::removeManagedEffects);
    this.previousVigilante = Optional.empty();
    this.applied.clear();
    this.tracker.clear();
  }

  private int nearbyLivingFollowers(final UUID vigilanteId, final Player vigilante) {
    int count = 0;
    // Squared distances avoid a square root; a range of 10 blocks gives 100.
    final double rangeSquared = this.settings.followerRangeBlocks() * this.settings.followerRangeBlocks();
    for (final PlayerState state : this.stateManager.players().values()) {
      if (state.followerOf().filter(vigilanteId::equals).isEmpty() || state.optedOutUntil().isPresent()) {
        continue;
      }
      final Player follower = this.server.getPlayer(state.playerId());
      // The world check is needed because `distanceSquared` rejects locations in different worlds.
      if (follower == null || follower.isDead()
          || !follower.getWorld().equals(vigilante.getWorld())) {
        continue;
      }
      if (follower.getLocation().distanceSquared(vigilante.getLocation()) <= rangeSquared) {
        count++;
      }
    }

    return count;
  }

  private void apply(final Player player, final PotionEffectType type, final int level) {
    // A zero level removes the effect only if this controller recorded adding it.
    if (level == 0) {
      if (this.applied.remove(type)) {
        player.removePotionEffect(type);
      }
      return;
    }
    this.applied.add(type);
    // Potion amplifiers are zero-based.
    player.addPotionEffect(new PotionEffect(type, EFFECT_TICKS, level - 1, false, true, true));
  }

  private void removeManagedEffects(final Player player) {
    apply(player, PotionEffectType.STRENGTH, 0);
    apply(player, PotionEffectType.RESISTANCE, 0);
  }
}
