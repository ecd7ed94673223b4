/*
 * Keeps one optional combat deadline, overwritten by each markCombat call and removed by clear.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public final class VigilanteCombatTracker {
  private Optional<Instant> activeUntil = Optional.empty();

  public void markCombat(final Instant now, final Duration duration) {
    this.activeUntil = Optional.of(now.plus(duration));
  }

  public boolean isActive(final Instant now) {
    // Uses strict isAfter, so at exactly the deadline instant combat already counts as over.
    return this.activeUntil.filter(deadline -> deadline.isAfter(now)).isPresent();
  }

  public void clear() {
    this.activeUntil = Optional.empty();
  }
}
