package games.dmg.spigottyrant;

/** Outcome of a Tyrant's purchase: the game after it, unchanged unless purchased. */
public record PurchaseResult(GameState state, PurchaseStatus status) {}
