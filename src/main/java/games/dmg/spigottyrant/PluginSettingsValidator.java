package games.dmg.spigottyrant;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/** Checks the settings against what the server knows: item materials and mob types. */
public final class PluginSettingsValidator {

	private PluginSettingsValidator() {}

	/** Return the settings, or throw naming the key whose value the server does not know. */
	public static PluginSettings validate(PluginSettings settings) {
		requireMaterial(settings.assassinItem(), "assassin-item");
		requireMaterial(settings.fixerItem(), "fixer-item");
		requireMaterial(settings.tamerItem(), "tamer-item");
		for (String mobType : settings.deniedMobTypes()) {
			try {
				EntityType.valueOf(mobType);
			} catch (IllegalArgumentException exception) {
				throw new IllegalArgumentException("denied-mob-types has an unknown entity type: " + mobType);
			}
		}
		return settings;
	}

	private static void requireMaterial(PluginSettings.AbilityItemSettings item, String key) {
		if (Material.matchMaterial(item.material()) == null) {
			throw new IllegalArgumentException(key + " has an unknown material: " + item.material());
		}
	}
}
