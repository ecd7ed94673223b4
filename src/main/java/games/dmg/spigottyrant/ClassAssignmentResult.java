package games.dmg.spigottyrant;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Outcome of a class assignment: the players after it, and who held the class before. */
public record ClassAssignmentResult(
	Map<UUID, PlayerState> players,
	ClassAssignmentStatus status,
	Optional<UUID> previousHolderId
) {}
