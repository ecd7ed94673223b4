/*
 * Runs the /vigilante player command. It picks one follower action from the arguments and passes
 * the current game and player records from TyrantStateManager to FollowerService, which returns a
 * status with a player set. Only JOINED, DISMISSED and LEFT results replace the stored players and
 * trigger a save. Each handled case echoes the status to the sender, and an invite or dismiss may
 * also message the named target.
 */
package games.dmg.spigottyrant;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class VigilanteCommand implements CommandExecutor {
  private final TyrantStateManager stateManager;
  private final FollowerService followers;
  private final OnlinePlayerDirectory onlinePlayers;

  public VigilanteCommand(final TyrantStateManager stateManager, final FollowerService followers,
      final OnlinePlayerDirectory onlinePlayers) {
    this.stateManager = stateManager;
    this.followers = followers;
    this.onlinePlayers = onlinePlayers;
  }

  @Override
  public boolean onCommand(final CommandSender sender, final Command command, final String label,
      final String[] arguments) {
    // Non-player senders get a plain refusal; returning true tells Bukkit the command was handled.
    if (!(sender instanceof final Player player)) {
      sender.sendMessage("This command must be used by a player.");
      return true;
    }
    // Stays null for accept and leave, so the target messages at the end can only fire for invite
    // or dismiss.
    Player target = null;
    final FollowerResult result;
    // Subcommands match case-insensitively but need an exact argument count, e.g. "/vigilante
    // accept now" falls through to the usage message.
    if (arguments.length == 1 && arguments[0].equalsIgnoreCase("accept")) {
      result = this.followers.accept(this.stateManager.game(), this.stateManager.players(),
          player.getUniqueId());
    } else if (arguments.length == 1 && arguments[0].equalsIgnoreCase("leave")) {
      result = this.followers.leave(this.stateManager.game(), this.stateManager.players(),
          player.getUniqueId());
    } else if (arguments.length == 2
        && (arguments[0].equalsIgnoreCase("invite") || arguments[0].equalsIgnoreCase("dismiss"))) {
      target = this.onlinePlayers.findByName(arguments[1]);
      if (target == null) {
        player.sendMessage(ChatColor.RED + "That player must be online.");
        return true;
      }
      // Called only for its effect on the manager's player records, with the target's UUID and
      // current name; its return value is ignored, and it runs before players() is read for the
      // service call.
      this.stateManager.player(target.getUniqueId(), target.getName());
      result =
          arguments[0].equalsIgnoreCase("invite")
              ? this.followers.invite(this.stateManager.game(), this.stateManager.players(),
                  player.getUniqueId(), target.getUniqueId())
              : this.followers.dismiss(this.stateManager.game(), this.stateManager.players(),
                  player.getUniqueId(), target.getUniqueId());
    } else {
      player.sendMessage(ChatColor.YELLOW
          + "Usage: /vigilante <invite <player>|accept|dismiss <player>|leave>");
      return true;
    }
    // Other statuses, INVITED among them, discard result.players() and save nothing.
    if (result.status() == FollowerStatus.JOINED || result.status() == FollowerStatus.DISMISSED
        || result.status() == FollowerStatus.LEFT) {
      this.stateManager.replacePlayers(result.players());
      this.stateManager.saveIfDirty();
    }
    player.sendMessage(
        ChatColor.YELLOW + "Follower action: " + result.status().name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
    if (target != null && result.status() == FollowerStatus.INVITED) {
      target.sendMessage(ChatColor.YELLOW + player.getName()
          + " invited you to become a Follower. Use /vigilante accept.");
    } else if (target != null && result.status() == FollowerStatus.DISMISSED) {
      target.sendMessage(ChatColor.YELLOW + "You are no longer a Follower.");
    }
    return true;
  }
}
