/*
 * Handles /tyrantadmin for senders with the admin permission: a status dump plus start, pause,
 * resume and reset. Each state-changing subcommand takes a snapshot from TyrantStateManager and
 * passes it to GameLifecycleService. It then replaces the stored state with the result, saves at
 * once, and reapplies or suppresses managed role effects to match the new lifecycle.
 * IllegalArgumentException and IllegalStateException raised along the way are shown to the sender
 * in red instead of propagating. Start can also choose the initial Vigilante itself when none is
 * named.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TyrantAdminCommand implements CommandExecutor {
    private static final String PERMISSION = "spigottyrant.admin";
    private final TyrantStateManager stateManager;
    private final GameLifecycleService lifecycle;
    private final OnlinePlayerDirectory onlinePlayers;
    private final ManagedRoleEffects effects;
    private final Clock clock;
    private final RoleCandidateSelector candidateSelector;
    private final Duration activityWindow;
    private final Duration pendingTimeout;
    private final RandomGenerator random;

    /**
     * Defaults to a new selector, 24 hours for both the activity window and the pending-selection
     * timeout, and the platform's default random generator.
     */
    public TyrantAdminCommand(
        TyrantStateManager stateManager,
        GameLifecycleService lifecycle,
        OnlinePlayerDirectory onlinePlayers,
        ManagedRoleEffects effects,
        Clock clock) {
        this(
            stateManager,
            lifecycle,
            onlinePlayers,
            effects,
            clock,
            new RoleCandidateSelector(),
            Duration.ofHours(24),
            Duration.ofHours(24),
            RandomGenerator.getDefault());
    }

    public TyrantAdminCommand(
        TyrantStateManager stateManager,
        GameLifecycleService lifecycle,
        OnlinePlayerDirectory onlinePlayers,
        ManagedRoleEffects effects,
        Clock clock,
        RoleCandidateSelector candidateSelector,
        Duration activityWindow,
        Duration pendingTimeout,
        RandomGenerator random) {
        this.stateManager = stateManager;
        this.lifecycle = lifecycle;
        this.onlinePlayers = onlinePlayers;
        this.effects = effects;
        this.clock = clock;
        this.candidateSelector = candidateSelector;
        this.activityWindow = activityWindow;
        this.pendingTimeout = pendingTimeout;
        this.random = random;
    }

    @Override
    public boolean onCommand(
        CommandSender sender, Command command, String label, String[] arguments) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to administer Tyrant.");
            return true;
        }
        // No arguments or "status" in any letter case shows the status, which needs no lifecycle
        // call and so sits outside the try block.
        if (arguments.length == 0 || arguments[0].equalsIgnoreCase("status")) {
            showStatus(sender);
            return true;
        }
        // Every path returns true, so Bukkit never prints the plugin.yml usage text; problems are
        // reported by this class's own messages.
        try {
            switch (arguments[0].toLowerCase(Locale.ROOT)) {
                case "start" -> start(sender, arguments);
                case "pause" -> pause(sender);
                case "resume" -> resume(sender);
                case "reset" -> reset(sender, arguments);
                default -> usage(sender);
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    private void start(CommandSender sender, String[] arguments) {
        // Accepts exactly "start <tyrant>" or "start <tyrant> <vigilante>"; both names must match
        // online players.
        if (arguments.length < 2 || arguments.length > 3) {
            sender.sendMessage(ChatColor.YELLOW
                + "Usage: /tyrantadmin start <tyrant> [vigilante]");
            return;
        }
        Player tyrant = onlinePlayers.findByName(arguments[1]);
        if (tyrant == null) {
            sender.sendMessage(ChatColor.RED + "The initial Tyrant must be online.");
            return;
        }
        Optional<Player> vigilante = Optional.empty();
        if (arguments.length == 3) {
            vigilante = Optional.ofNullable(onlinePlayers.findByName(arguments[2]));
            if (vigilante.isEmpty()) {
                sender.sendMessage(ChatColor.RED + "The initial Vigilante must be online.");
                return;
            }
        }
        // Called for each named player before the snapshot and players() are read, so any record
        // created or renamed here is included in selection and start.
        stateManager.player(tyrant.getUniqueId(), tyrant.getName());
        vigilante.ifPresent(player -> stateManager.player(player.getUniqueId(), player.getName()));
        Instant now = clock.instant();
        // Only when no Vigilante is named, asks the selector for a candidate among stored players,
        // excluding the new Tyrant's ID and limited to the activity window.
        Optional<UUID> randomCandidate = vigilante.isEmpty()
            ? candidateSelector.select(stateManager.players(), Set.of(tyrant.getUniqueId()),
            Optional.empty(), now, activityWindow, random)
            : Optional.empty();
        Optional<UUID> activeVigilante = vigilante.map(OfflinePlayer::getUniqueId);
        // A random candidate becomes the active Vigilante right away only if online; an offline
        // candidate stays out of the start call and is handled below.
        if (activeVigilante.isEmpty() && randomCandidate.isPresent()
            && onlinePlayers.findById(randomCandidate.orElseThrow()) != null) {
            activeVigilante = randomCandidate;
        }
        LifecycleState started = lifecycle.start(
            stateManager.snapshot(), tyrant.getUniqueId(), activeVigilante, now);
        // Offline candidate case: the started game is rebuilt with every field copied except the
        // one after pendingTyrant, which gets a PendingSelection. For example, starting at 12:00
        // with the 24-hour default gives a deadline of 12:00 the next day. Argument order must
        // match GameState's constructor exactly.
        if (activeVigilante.isEmpty() && randomCandidate.isPresent()) {
            var game = started.game();
            started = new LifecycleState(
                new GameState(
                    game.lifecycle(), game.tyrantId(), game.vigilanteId(),
                    game.pendingTyrant(),
                    Optional.of(new PendingSelection(
                        randomCandidate.orElseThrow(), now.plus(pendingTimeout))),
                    game.pausedAt(), game.accumulatedPausedTime(), game.tyrantLevel(),
                    game.unspentChoices(), game.purchases()),
                started.players());
        }
        // State is replaced and saved before restoreAll, so effects are reapplied from the new
        // roles rather than the old ones.
        stateManager.replaceState(started);
        stateManager.saveIfDirty();
        effects.restoreAll();
        sender.sendMessage(ChatColor.GREEN + "Tyrant game started.");
        if (vigilante.isEmpty()) {
            // Sent whenever no Vigilante was named, whether the candidate was online, pending, or
            // not found at all.
            sender.sendMessage(ChatColor.YELLOW + "An eligible recently active Vigilante will be selected automatically.");
        }
    }

    private void pause(CommandSender sender) {
        LifecycleState paused = lifecycle.pause(stateManager.snapshot(), clock.instant());
        stateManager.replaceState(paused);
        stateManager.saveIfDirty();
        // Pausing suppresses role effects and resuming restores them, keeping the world in step
        // with the lifecycle.
        effects.suppressAll();
        sender.sendMessage(ChatColor.GREEN + "Tyrant game paused.");
    }

    private void resume(CommandSender sender) {
        LifecycleState resumed = lifecycle.resume(stateManager.snapshot(), clock.instant());
        stateManager.replaceState(resumed);
        stateManager.saveIfDirty();
        effects.restoreAll();
        sender.sendMessage(ChatColor.GREEN + "Tyrant game resumed.");
    }

    private void reset(CommandSender sender, String[] arguments) {
        // Requires exactly "reset confirm", so a bare "reset" only warns and changes nothing.
        if (arguments.length != 2 || !arguments[1].equalsIgnoreCase("confirm")) {
            sender.sendMessage(ChatColor.RED
                + "This clears the game. Use /tyrantadmin reset confirm.");
            return;
        }
        stateManager.replaceState(lifecycle.reset(stateManager.snapshot()));
        stateManager.saveIfDirty();
        effects.suppressAll();
        sender.sendMessage(ChatColor.GREEN + "Tyrant game reset.");
    }

    private void showStatus(CommandSender sender) {
        // Prints raw UUIDs and the toString forms of pending selections, cooldowns and purchases,
        // with "none" for absent roles.
        var game = stateManager.game();
        sender.sendMessage(ChatColor.GOLD + "Lifecycle: " + game.lifecycle());
        sender.sendMessage("Tyrant: " + game.tyrantId().map(Object::toString).orElse("none"));
        sender.sendMessage(
            "Vigilante: " + game.vigilanteId().map(Object::toString).orElse("none"));
        sender.sendMessage("Level: " + game.tyrantLevel()
            + ", choices: " + game.unspentChoices() + ", purchases: " + game.purchases());
        sender.sendMessage("Pending Tyrant: " + game.pendingTyrant());
        sender.sendMessage("Pending Vigilante: " + game.pendingVigilante());
        for (var player : stateManager.players().values()) {
            // Reports opted out whenever an end time is stored, without comparing it to the
            // current time.
            boolean optedOut = player.optedOutUntil().isPresent();
            sender.sendMessage(player.latestName() + " (" + player.playerId() + "): "
                + "class=" + player.tyrantClass()
                + ", followerOf=" + player.followerOf().map(Object::toString).orElse("none")
                + ", optedOut=" + optedOut + ", cooldowns=" + player.cooldownEnds());
        }
    }

    private static void usage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW
            + "Usage: /tyrantadmin <status|start|pause|resume|reset confirm>");
    }
}
