package games.dmg.spigottyrant;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** Makes the online Tyrant glow for every player. */
public final class BukkitTyrantPresentation implements TyrantPresentation {
	private final Server server;
	private Optional<UUID> marked = Optional.empty();

	public BukkitTyrantPresentation(Server server) {
		this.server = server;
	}

	@Override
	public void reconcile(Optional<UUID> tyrantId) {
		clear();
		Optional<Player> tyrant = tyrantId.map(server::getPlayer);
		tyrant.ifPresent(player -> player.setGlowing(true));
		marked = tyrant.map(Player::getUniqueId);
	}

	@Override
	public void clear() {
		marked.map(server::getPlayer).ifPresent(player -> player.setGlowing(false));
		marked = Optional.empty();
	}
}
