// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's main class, created and handed its server, folder and commands by Server.load. */
public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File dataFolder;
	private ClassLoader loader;
	private Map<String, PluginCommand> commands;
	private Logger logger;
	private ConfigurationSection config;
	private boolean enabled;

	public final void init(Server server, String name, File dataFolder, ClassLoader loader,
			Map<String, PluginCommand> commands) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.loader = loader;
		this.commands = commands;
		this.logger = Logger.getLogger(name);
	}

	public void onEnable() {}

	public void onDisable() {}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	/** Copies the jar's config.yml into the data folder unless one is there. */
	public void saveDefaultConfig() {
		Path target = dataFolder.toPath().resolve("config.yml");
		if (Files.exists(target)) {
			return;
		}
		try (InputStream defaults = loader.getResourceAsStream("config.yml")) {
			Files.createDirectories(dataFolder.toPath());
			Files.copy(defaults, target);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	/** The data folder's config.yml, read once. */
	public ConfigurationSection getConfig() {
		// Unlike Bukkit, whose getConfig gives an empty configuration, with the jar's config.yml
		// as defaults, when the data folder has no config.yml, this stub throws
		// UncheckedIOException then and uses no defaults.
		if (config == null) {
			try (Reader reader = Files.newBufferedReader(dataFolder.toPath().resolve("config.yml"))) {
				Map<?, ?> values = new Yaml().load(reader);
				config = new ConfigurationSection(values == null ? Map.of() : values);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		return config;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getServer() {
		return server;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}
}
