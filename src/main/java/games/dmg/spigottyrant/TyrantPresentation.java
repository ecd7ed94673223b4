package games.dmg.spigottyrant;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.Listener;

/** Shows every player who the Tyrant is, including each player who joins. */
public interface TyrantPresentation extends Listener {

	/** Mark the Tyrant, now if online or else when he joins, and unmark whoever was marked before. */
	void reconcile(Optional<UUID> tyrantId);

	/** Unmark whoever is marked. */
	void clear();
}
