/*
 * Starts the game plugin. onEnable reads and checks the config, opens the YAML-backed state store,
 * then wires services, commands, listeners and repeating tasks. These all share one
 * TyrantStateManager, one Clock, one random generator and one candidate selector. If reading
 * settings or creating the state manager throws IllegalArgumentException or IOException, the
 * plugin logs the error and disables itself before anything else is built. onDisable stops effects
 * and presentation and flushes unsaved state, and the package-private accessors throw instead of
 * returning null when enabling did not finish.
 */
package games.dmg.spigottyrant;

import java.io.IOException;
import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.random.RandomGenerator;

import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotTyrantPlugin extends JavaPlugin {
    private PluginSettings settings;
    private TyrantStateManager stateManager;
    private TyrantPresentation tyrantPresentation;
    private VigilanteEffectController vigilanteEffects;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so getConfig below has every
        // default key to read.
        saveDefaultConfig();

        try {
            // Passing false returns top-level keys only; nested sections arrive as
            // ConfigurationSection values rather than as flattened dotted paths.
            Map<String, Object> values = getConfig().getValues(false);
            settings = PluginSettingsValidator.validate(PluginSettings.from(values));
            stateManager = new TyrantStateManager(
                new YamlTyrantStateRepository(getDataFolder().toPath().resolve("state.yml")),
                getLogger());
        } catch (IllegalArgumentException | IOException exception) {
            getLogger().log(Level.SEVERE, "Could not initialize Spigot Tyrant", exception);
            // Disabling triggers onDisable while most fields are still null, and the return keeps
            // the wiring below from running with no settings or state manager.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Clock clock = Clock.systemUTC();
        RoleCandidateSelector candidateSelector = new RoleCandidateSelector();
        // One generator is shared by succession, maintenance and the admin command, so all random
        // role picks draw from the same source.
        RandomGenerator random = RandomGenerator.getDefault();
        TyrantSuccessionService succession = new TyrantSuccessionService(
            candidateSelector,
            settings.candidateActivityWindow(),
            settings.pendingSelectionTimeout(),
            random);
        RoleMaintenanceService maintenance = new RoleMaintenanceService(
            candidateSelector,
            succession,
            settings.roleInactivity(),
            settings.candidateActivityWindow(),
            settings.pendingSelectionTimeout(),
            random);
        BukkitOnlinePlayerDirectory onlinePlayers = new BukkitOnlinePlayerDirectory();
        FollowerService followers = new FollowerService();
        VigilanteCombatTracker combatTracker = new VigilanteCombatTracker();
        vigilanteEffects = new VigilanteEffectController(
            stateManager, getServer(), combatTracker, settings, clock);
        tyrantPresentation = new BukkitTyrantPresentation(getServer());
        ManagedRoleEffects managedEffects = new BukkitManagedRoleEffects(stateManager, tyrantPresentation);
        // Reapplies role effects recorded in the loaded state at startup, before any command,
        // listener or task can change that state.
        managedEffects.restoreAll();

        // requireNonNull aborts enabling with the given message if plugin.yml does not declare the
        // command, rather than failing later on a null executor.
        Objects.requireNonNull(getCommand("tyrant"), "Missing tyrant command metadata")
            .setExecutor(new TyrantCommand(
                stateManager, new TyrantProgressionService(), new ClassAssignmentService(),
                onlinePlayers, clock, new ParticipationService(settings.optOutDuration()),
                new RoleRelinquishmentService(succession, maintenance), tyrantPresentation));
        Objects.requireNonNull(getCommand("vigilante"), "Missing vigilante metadata")
            .setExecutor(new VigilanteCommand(stateManager, followers, onlinePlayers));
        Objects.requireNonNull(getCommand("tyrantadmin"), "Missing tyrantadmin metadata")
            .setExecutor(new TyrantAdminCommand(
                stateManager, new GameLifecycleService(), onlinePlayers, managedEffects, clock,
                candidateSelector, settings.candidateActivityWindow(),
                settings.pendingSelectionTimeout(), random));
        getServer().getPluginManager().registerEvents(
            new PlayerJoinListener(stateManager, clock, tyrantPresentation), this);
        // The presentation is both handed to other components and registered as a listener itself,
        // so it reacts to server events directly.
        getServer().getPluginManager().registerEvents(tyrantPresentation, this);
        getServer().getPluginManager().registerEvents(new TyrantDeathListener(
            stateManager, succession, tyrantPresentation, getServer(), clock), this);
        getServer().getPluginManager().registerEvents(new VigilanteDeathListener(
            stateManager, new TyrantProgressionService(), maintenance, getServer(), clock), this);
        getServer().getPluginManager().registerEvents(new VigilanteCombatListener(
            stateManager, combatTracker, clock, settings.vigilanteCombatDuration()), this);
        // Converts the retry interval to ticks at 20 per second. toSeconds truncates, so 30 s
        // gives 600 ticks, and anything under one second gives 0, which is raised to 1.
        // multiplyExact throws ArithmeticException on overflow instead of wrapping.
        long maintenanceTicks = Math.max(1L, Math.multiplyExact(
            settings.selectionRetryInterval().toSeconds(), 20L));
        getServer().getScheduler().runTaskTimer(this, new RoleMaintenanceTask(
            stateManager, maintenance, tyrantPresentation, getServer(), clock),
            maintenanceTicks, maintenanceTicks);
        // Effects refresh every 10 ticks, about half a second, starting after the first 10.
        getServer().getScheduler().runTaskTimer(this, vigilanteEffects, 10L, 10L);
        // Every 600 ticks (30 seconds) state is written, but only when saveIfDirty finds changes.
        getServer().getScheduler().runTaskTimer(this, stateManager::saveIfDirty, 600L, 600L);
        getLogger().info("Spigot Tyrant enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is checked because onEnable may have returned before assigning it.
        if (vigilanteEffects != null) {
            vigilanteEffects.clear();
        }
        if (tyrantPresentation != null) {
            tyrantPresentation.clear();
        }
        if (stateManager != null) {
            stateManager.saveIfDirty();
        }
    }

    /**
     * Throws rather than returning null, so callers fail clearly when onEnable did not complete.
     */
    PluginSettings settings() {
        if (settings == null) {
            throw new IllegalStateException("Plugin settings are unavailable");
        }

        return settings;
    }

    TyrantStateManager stateManager() {
        if (stateManager == null) {
            throw new IllegalStateException("State manager is unavailable");
        }

        return stateManager;
    }
}
