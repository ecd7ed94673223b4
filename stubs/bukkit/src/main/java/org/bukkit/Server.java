// Stand-in for a Minecraft server running the Bukkit API (stubs/bukkit): it loads a plug-in and does
// what the runner's input lines ask, and no more.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** One world, the players who joined it, and the plug-ins loaded from the server's folder. */
public final class Server {
	private final Path folder;
	private final World world = new World();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Player> online = new LinkedHashMap<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<String> output = new ArrayList<>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager(scheduler);
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print("[CONSOLE] " + message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}
	};

	public Server(Path folder) {
		this.folder = folder;
		Bukkit.server = this;
	}

	/** Reads plugin.yml through the loader, creates the main class and enables it. */
	public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
		Map<?, ?> description;
		try (InputStream file = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "plugin.yml")) {
			description = new Yaml().load(file);
		}
		String name = description.get("name").toString();
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader)
				.getDeclaredConstructor().newInstance();
		Map<String, PluginCommand> own = new HashMap<>();
		((Map<?, ?>) description.get("commands")).keySet()
				.forEach(label -> own.put(label.toString(), new PluginCommand(plugin)));
		commands.putAll(own);
		plugin.init(this, name, folder.resolve("plugins").resolve(name).toFile(), loader, own);
		plugins.add(plugin);
		plugin.setEnabled(true);
		return plugin;
	}

	/** Does what one input line asks (see the README); a line it cannot do is answered "[server] why". */
	public void handle(String line) throws InterruptedException {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
				case "" -> { }
				case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
				// Leaving here fires no event, unlike Bukkit, which calls PlayerQuitEvent when a
				// player quits.
				case "quit" -> online.remove(player(words[1]).getName());
				case "hit" -> pluginManager.callEvent(new EntityDamageByEntityEvent(player(words[1]), player(words[2])));
				case "die" -> {
					Player victim = player(words[1]);
					victim.setDead(true, words.length > 2 ? player(words[2]) : null);
					pluginManager.callEvent(new PlayerDeathEvent(victim));
				}
				case "respawn" -> player(words[1]).setDead(false, null);
				case "tp" -> player(words[1]).teleport(new Location(world, Double.parseDouble(words[2]),
						Double.parseDouble(words[3]), Double.parseDouble(words[4])));
				case "look" -> look(player(words[1]));
				case "wait" -> {
					for (long tick = Math.round(Double.parseDouble(words[1]) * 20); tick > 0; tick--) {
						Thread.sleep(50);
						scheduler.tick();
					}
				}
				default -> {
					if (words[0].startsWith("/")) {
						command(console, words);
					} else if (words.length > 1 && words[1].startsWith("/")) {
						command(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
					} else {
						print("[server] Unknown line: " + line);
					}
				}
			}
		} catch (RuntimeException exception) {
			print("[server] " + exception);
		}
	}

	/** Disables every plug-in. */
	public void stop() {
		plugins.forEach(pluginManager::disablePlugin);
	}

	/** Every line printed so far. */
	public List<String> output() {
		return List.copyOf(output);
	}

	public Player getPlayer(UUID id) {
		return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
	}

	public Collection<Player> getOnlinePlayers() {
		return List.copyOf(online.values());
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	private void join(String name, boolean op) {
		Player player = players.computeIfAbsent(name, key -> new Player(key, world, this::print));
		player.setOp(op);
		online.put(name, player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	private void command(CommandSender sender, String[] words) {
		// Only the exact labels listed in plugin.yml are found, lowercased. Unlike Bukkit, aliases
		// declared there and the plugin-name prefix form such as name:command are not matched.
		PluginCommand command = commands.get(words[0].substring(1).toLowerCase());
		if (command == null || !command.execute(sender, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage("Unknown command.");
		}
	}

	private void look(Player player) {
		print("[look] " + player.getName() + ": glowing=" + player.isGlowing() + ", dead=" + player.isDead()
				+ ", effects=" + player.getActivePotionEffects().stream()
						.map(effect -> effect.getType() + " " + (effect.getAmplifier() + 1))
						.collect(Collectors.joining(", ", "[", "]")));
	}

	private Player player(String name) {
		Player player = online.get(name);
		if (player == null) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return player;
	}

	private void print(String line) {
		output.add(line);
		System.out.println(line);
	}
}
