package games.dmg.spigottyrant;

import java.util.Optional;
import java.util.UUID;

/** Shows every player who the Tyrant is. */
public interface TyrantPresentation {

	/** Mark the Tyrant if online, and unmark whoever was marked before. */
	void reconcile(Optional<UUID> tyrantId);

	/** Unmark whoever is marked. */
	void clear();
}
