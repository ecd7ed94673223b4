// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values read from a YAML file; a nested map is a section of its own. */
public final class ConfigurationSection {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public ConfigurationSection(Map<?, ?> raw) {
		raw.forEach((key, value) -> values.put(String.valueOf(key),
				value instanceof Map<?, ?> map ? new ConfigurationSection(map) : value));
	}

	/** The values of this section; nested sections stay sections. */
	public Map<String, Object> getValues(boolean deep) {
		return new LinkedHashMap<>(values);
	}
}
