package games.dmg.spigottyrant;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

/** Makes the online Tyrant glow for every player, and no one else. */
public final class BukkitTyrantPresentation implements TyrantPresentation {
	private final Server server;
	private Optional<UUID> marked = Optional.empty();

	public BukkitTyrantPresentation(Server server) {
		this.server = server;
	}

	@Override
	public void reconcile(Optional<UUID> tyrantId) {
		clear();
		marked = tyrantId;
		marked.map(server::getPlayer).ifPresent(player -> player.setGlowing(true));
	}

	@Override
	public void clear() {
		marked.map(server::getPlayer).ifPresent(player -> player.setGlowing(false));
		marked = Optional.empty();
	}

	/** A player keeps his glow while offline, so one who joins glows exactly when he is the marked Tyrant. */
	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		player.setGlowing(marked.filter(player.getUniqueId()::equals).isPresent());
	}
}
