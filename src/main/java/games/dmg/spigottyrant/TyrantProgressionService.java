package games.dmg.spigottyrant;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** The Tyrant's levels, unlock choices and purchases. */
public final class TyrantProgressionService {

	/** Spend one of the Tyrant's choices on an unlock he does not yet have. */
	public PurchaseResult purchase(GameState game, UUID buyerId, TyrantUnlock unlock) {
		if (game.lifecycle() != GameLifecycle.RUNNING) {
			return new PurchaseResult(game, PurchaseStatus.GAME_NOT_RUNNING);
		}
		if (game.tyrantId().filter(buyerId::equals).isEmpty()) {
			return new PurchaseResult(game, PurchaseStatus.NOT_TYRANT);
		}
		if (game.purchases().contains(unlock)) {
			return new PurchaseResult(game, PurchaseStatus.ALREADY_PURCHASED);
		}
		if (game.unspentChoices() < 1) {
			return new PurchaseResult(game, PurchaseStatus.NO_CHOICES);
		}
		Set<TyrantUnlock> purchases = EnumSet.of(unlock);
		purchases.addAll(game.purchases());
		return new PurchaseResult(
				progressed(game, game.tyrantLevel(), game.unspentChoices() - 1, purchases),
				PurchaseStatus.PURCHASED);
	}

	/** A Vigilante killed by the Tyrant raises the Tyrant's level and gives him one more choice. */
	public GameState recordVigilanteDeath(GameState game, Optional<UUID> killerId) {
		if (killerId.isEmpty() || !killerId.equals(game.tyrantId())) {
			return game;
		}
		return progressed(game, game.tyrantLevel() + 1, game.unspentChoices() + 1, game.purchases());
	}

	private static GameState progressed(
			GameState game, int level, int choices, Set<TyrantUnlock> purchases) {
		return new GameState(
				game.lifecycle(),
				game.tyrantId(),
				game.vigilanteId(),
				game.pendingTyrant(),
				game.pendingVigilante(),
				game.pausedAt(),
				game.accumulatedPausedTime(),
				level,
				choices,
				purchases);
	}
}
