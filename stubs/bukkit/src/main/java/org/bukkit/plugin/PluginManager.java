// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitScheduler;

/** Holds the plug-ins' event handlers and disables plug-ins. */
public final class PluginManager {
	private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {}

	private final List<Handler> handlers = new ArrayList<>();
	private final BukkitScheduler scheduler;

	public PluginManager(BukkitScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler handler = method.getAnnotation(EventHandler.class);
			if (handler != null && method.getParameterCount() == 1) {
				handlers.add(new Handler(plugin, listener, method, handler.priority()));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	/** Stops the plug-in's listeners and tasks, then calls its onDisable; its commands stop with it. */
	public void disablePlugin(Plugin plugin) {
		handlers.removeIf(handler -> handler.plugin() == plugin);
		scheduler.cancelTasks(plugin);
		plugin.setEnabled(false);
	}

	/** Calls every handler whose parameter takes this event, in priority order. */
	public void callEvent(Object event) {
		for (Handler handler : List.copyOf(handlers)) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (InvocationTargetException exception) {
					throw new IllegalStateException("Event handler failed", exception.getCause());
				} catch (IllegalAccessException exception) {
					throw new IllegalStateException(exception);
				}
			}
		}
	}
}
