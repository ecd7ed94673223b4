/*
 * Handles /tyrant for players: showing unlock choices and personal status, buying unlocks,
 * assigning classes, opting in or out, and relinquishing a role. Each action reads from
 * TyrantStateManager and hands the decision to a service that returns a status with the new state.
 * Only the changed part is written back, and the status is reported to the player in lower case.
 * Senders that are not players are refused. The shorter constructors fill in defaults and leave
 * relinquishment and presentation null, which relinquish and its follow-up check before use.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.time.Duration;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TyrantCommand implements CommandExecutor {
    private final TyrantStateManager stateManager;
    private final TyrantProgressionService progression;
    private final ClassAssignmentService assignments;
    private final OnlinePlayerDirectory onlinePlayers;
    private final Clock clock;
    private final ParticipationService participation;
    private final RoleRelinquishmentService relinquishment;
    private final TyrantPresentation presentation;

    /**
     * Fills in a new assignment service, a Bukkit player directory and a UTC clock; the next
     * constructor then adds a seven-day opt-out and no relinquishment or presentation.
     */
    public TyrantCommand(TyrantStateManager stateManager, TyrantProgressionService progression) {
        this(stateManager, progression, new ClassAssignmentService(),
            new BukkitOnlinePlayerDirectory(), Clock.systemUTC());
    }

    TyrantCommand(
        TyrantStateManager stateManager,
        TyrantProgressionService progression,
        ClassAssignmentService assignments,
        OnlinePlayerDirectory onlinePlayers,
        Clock clock) {
        this(stateManager, progression, assignments, onlinePlayers, clock,
            new ParticipationService(Duration.ofDays(7)), null, null);
    }

    public TyrantCommand(
        TyrantStateManager stateManager,
        TyrantProgressionService progression,
        ClassAssignmentService assignments,
        OnlinePlayerDirectory onlinePlayers,
        Clock clock,
        ParticipationService participation,
        RoleRelinquishmentService relinquishment,
        TyrantPresentation presentation) {
        this.stateManager = stateManager;
        this.progression = progression;
        this.assignments = assignments;
        this.onlinePlayers = onlinePlayers;
        this.clock = clock;
        this.participation = participation;
        this.relinquishment = relinquishment;
        this.presentation = presentation;
    }

    @Override
    public boolean onCommand(
        CommandSender sender, Command command, String label, String[] arguments) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command must be used by a player.");
            return true;
        }
        // Branches match on exact argument counts, so "buy" without a name or "status extra" falls
        // through to usage. "relinquish" accepts any count and leaves the check to relinquish().
        if (arguments.length == 0 || arguments[0].equalsIgnoreCase("choices")) {
            showChoices(player);
        } else if (arguments.length == 2 && arguments[0].equalsIgnoreCase("buy")) {
            buy(player, arguments[1]);
        } else if (arguments.length == 3 && arguments[0].equalsIgnoreCase("assign")) {
            assign(player, arguments[1], arguments[2]);
        } else if (arguments.length == 1 && arguments[0].equalsIgnoreCase("status")) {
            showPlayerStatus(player);
        } else if (arguments.length == 1 && arguments[0].equalsIgnoreCase("optout")) {
            changeParticipation(player, false);
        } else if (arguments.length == 1 && arguments[0].equalsIgnoreCase("optin")) {
            changeParticipation(player, true);
        } else if (arguments.length >= 1 && arguments[0].equalsIgnoreCase("relinquish")) {
            relinquish(player, arguments);
        } else {
            player.sendMessage(ChatColor.YELLOW
                + "Usage: /tyrant <status|choices|buy|assign|optout|optin|relinquish confirm>");
        }
        return true;
    }

    private void showChoices(Player player) {
        GameState state = stateManager.game();
        player.sendMessage(ChatColor.GOLD + "Tyrant unlock choices: "
            + state.unspentChoices());
        // Each unlock is PURCHASED if owned, and AVAILABLE only while running, when the viewer is
        // the current Tyrant and at least one choice remains; otherwise it is LOCKED. Non-Tyrants
        // therefore see every unowned unlock as LOCKED.
        for (TyrantUnlock unlock : TyrantUnlock.values()) {
            String status;
            if (state.purchases().contains(unlock)) {
                status = "PURCHASED";
            } else if (state.lifecycle() == GameLifecycle.RUNNING
                && state.tyrantId().filter(player.getUniqueId()::equals).isPresent()
                && state.unspentChoices() > 0) {
                status = "AVAILABLE";
            } else {
                status = "LOCKED";
            }
            player.sendMessage(ChatColor.YELLOW + "[" + status + "] " + unlock.name());
        }
    }

    private void buy(Player player, String requestedUnlock) {
        final TyrantUnlock unlock;
        try {
            // Locale.ROOT keeps upper-casing independent of the server locale; valueOf throws
            // IllegalArgumentException for names that are not constants.
            unlock = TyrantUnlock.valueOf(requestedUnlock.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            player.sendMessage(ChatColor.RED + "Unknown unlock. Use /tyrant choices.");
            return;
        }
        // A one-element array carries the purchase result out of the lambda, which may only
        // capture effectively final locals.
        PurchaseResult[] result = new PurchaseResult[1];
        stateManager.updateGame(current -> {
            result[0] = progression.purchase(current, player.getUniqueId(), unlock);
            return result[0].state();
        });
        // Saves only on a successful purchase; any other status is reported by name, such as "not
        // tyrant" style text produced by readable.
        if (result[0].status() == PurchaseStatus.PURCHASED) {
            stateManager.saveIfDirty();
            player.sendMessage(ChatColor.GREEN + "Purchased " + unlock.name() + ".");
        } else {
            player.sendMessage(ChatColor.RED
                + "Could not purchase " + unlock.name() + ": "
                + readable(result[0].status()));
        }
    }

    private void assign(Player tyrant, String requestedClass, String targetName) {
        final TyrantClass tyrantClass;
        try {
            tyrantClass = TyrantClass.valueOf(requestedClass.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            tyrant.sendMessage(ChatColor.RED
                + "Unknown class. Use assassin, fixer, or tamer.");
            return;
        }
        Player target = onlinePlayers.findByName(targetName);
        if (target == null) {
            tyrant.sendMessage(ChatColor.RED + "That player must be online.");
            return;
        }
        // Called before assign reads players(), so an online target with no prior record can still
        // be assigned.
        stateManager.player(target.getUniqueId(), target.getName());
        var result = assignments.assign(
            stateManager.game(), stateManager.players(), tyrant.getUniqueId(),
            target.getUniqueId(), tyrantClass, clock.instant());
        // On any non-ASSIGNED status nothing is written, leaving players unchanged.
        if (result.status() != ClassAssignmentStatus.ASSIGNED) {
            tyrant.sendMessage(ChatColor.RED
                + "Could not assign " + tyrantClass.name()
                + ": " + readable(result.status()));
            return;
        }
        // Only the player map is replaced; assignment returns no new game state.
        stateManager.replacePlayers(result.players());
        stateManager.saveIfDirty();
        // The previous holder is told only if online; findById returning null makes the Optional
        // empty, so no message is sent.
        result.previousHolderId()
            .map(onlinePlayers::findById)
            .ifPresent(previous -> previous.sendMessage(ChatColor.YELLOW + "You are no longer the "
                + tyrantClass.name() + "."));
        target.sendMessage(ChatColor.GREEN + "You are now the " + tyrantClass.name() + ".");
        tyrant.sendMessage(ChatColor.GREEN + "Assigned " + tyrantClass.name()
            + " to " + target.getName() + ".");
    }

    private void showPlayerStatus(Player player) {
        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        // Reuses the join-time messages, so status looks the same as what players see on joining.
        PlayerStatusMessages.forJoin(stateManager.game(), state, clock.instant())
            .forEach(player::sendMessage);
    }

    private void changeParticipation(Player player, boolean optIn) {
        // Same array technique as buy; unlike optIn, optOut also receives the current game, read
        // inside the lambda.
        ParticipationResult[] result = new ParticipationResult[1];
        stateManager.updatePlayer(
            player.getUniqueId(), player.getName(),
            current -> {
                result[0] = optIn
                    ? participation.optIn(current, clock.instant())
                    : participation.optOut(stateManager.game(), current, clock.instant());
                return result[0].player();
            });
        // Only a successful opt in or opt out is saved right away; other statuses are left to the
        // periodic save.
        if (result[0].status() == ParticipationStatus.OPTED_IN
            || result[0].status() == ParticipationStatus.OPTED_OUT) {
            stateManager.saveIfDirty();
        }
        if (result[0].status() == ParticipationStatus.MUST_RELINQUISH_ROLE) {
            player.sendMessage(ChatColor.RED
                + "Use /tyrant relinquish confirm before opting out.");
            return;
        }
        // The opted-out end time must be present for this status, because orElseThrow fails
        // otherwise.
        if (result[0].status() == ParticipationStatus.COOLDOWN_ACTIVE) {
            player.sendMessage(ChatColor.RED + "You may opt in at "
                + result[0].player().optedOutUntil().orElseThrow() + ".");
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Participation: "
            + readable(result[0].status()) + ".");
    }

    private void relinquish(Player player, String[] arguments) {
        // Requires exactly "relinquish confirm"; anything else only warns.
        if (arguments.length != 2 || !arguments[1].equalsIgnoreCase("confirm")) {
            player.sendMessage(ChatColor.RED
                + "Relinquishing rerolls your role. Use /tyrant relinquish confirm.");
            return;
        }
        // Null when the command was built by one of the shorter constructors.
        if (relinquishment == null) {
            player.sendMessage(ChatColor.RED + "Role relinquishment is unavailable.");
            return;
        }
        // The service receives the whole snapshot and the IDs of players online now, along with
        // the current time.
        RelinquishmentResult result = relinquishment.relinquish(
            stateManager.snapshot(), player.getUniqueId(), onlinePlayers.onlinePlayerIds(),
            clock.instant());
        // State is replaced, saved and presented only on RELINQUISHED; presentation is then
        // reconciled to the new Tyrant ID, if any.
        if (result.status() == RelinquishmentStatus.RELINQUISHED) {
            stateManager.replaceState(result.state());
            stateManager.saveIfDirty();
            if (presentation != null) {
                presentation.reconcile(result.state().game().tyrantId());
            }
        }
        player.sendMessage(ChatColor.YELLOW + "Relinquishment: "
            + readable(result.status()) + ".");
    }

    /**
     * Turns a constant name into message text, for example MUST_RELINQUISH_ROLE becomes "must
     * relinquish role".
     */
    private static String readable(Enum<?> status) {
        return status.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
