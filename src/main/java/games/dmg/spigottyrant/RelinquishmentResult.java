package games.dmg.spigottyrant;

/** Outcome of a player-initiated role release. */
public record RelinquishmentResult(
		LifecycleState state, RelinquishmentStatus status) {}
