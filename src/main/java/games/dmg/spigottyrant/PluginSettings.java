/*
 * Turns a raw configuration map into an immutable, validated settings record. The static `from`
 * method reads each key with a typed helper. Each helper returns the supplied default when the key
 * is absent or null, and throws `IllegalArgumentException` when the value has the wrong type or
 * shape. The results then pass through the compact constructor, which range-checks numbers and
 * durations and trims or upper-cases text and sets. Because the checks live in the constructor,
 * building the record directly gets exactly the same validation as parsing through `from`.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

/** Validated values for every user-tunable plugin setting. */
public record PluginSettings(
		double tyrantRangeBlocks,
		double followerRangeBlocks,
		Duration optOutDuration,
		Duration roleInactivity,
		Duration candidateActivityWindow,
		Duration pendingSelectionTimeout,
		Duration selectionRetryInterval,
		Duration assassinCooldown,
		Duration assassinInvisibilityDuration,
		Duration assassinDoubleJumpCooldown,
		Duration assassinSpeedDuration,
		Duration assassinWeaknessDuration,
		int assassinWeaknessLevel,
		Duration fixerCooldown,
		Duration fixerEffectDuration,
		int fixerStrengthLevel,
		int fixerNormalHeartRows,
		int fixerNearTyrantHeartRows,
		Duration vigilanteCombatDuration,
		Duration rosterIntelligenceCooldown,
		int tyrantStrengthLevel,
		int tyrantResistanceLevel,
		int followerStrengthCap,
		int followerResistanceCap,
		Set<String> deniedMobTypes,
		PluginSettings.AbilityItemSettings assassinItem,
		PluginSettings.AbilityItemSettings fixerItem,
		PluginSettings.AbilityItemSettings tamerItem,
		String recoveryCommand,
		String inventoryFullMessage,
		boolean freezeTimersWhilePaused) {

	/** Validate every externally sourced setting. */
	public PluginSettings {
		// Both ranges must be strictly positive numbers; NaN and the infinities are rejected as
		// well as zero and negatives.
		requirePositiveFinite(tyrantRangeBlocks, "tyrant-range-blocks");
		requirePositiveFinite(followerRangeBlocks, "follower-range-blocks");
		// Each duration must be non-null and strictly positive, so a configured 0 seconds fails
		// here even though the `duration` parser accepts it.
		requirePositive(optOutDuration, "opt-out-seconds");
		requirePositive(roleInactivity, "role-inactivity-seconds");
		requirePositive(candidateActivityWindow, "candidate-activity-window-seconds");
		requirePositive(pendingSelectionTimeout, "pending-selection-timeout-seconds");
		requirePositive(selectionRetryInterval, "selection-retry-seconds");
		requirePositive(assassinCooldown, "assassin-cooldown-seconds");
		requirePositive(assassinInvisibilityDuration, "assassin-invisibility-seconds");
		requirePositive(assassinDoubleJumpCooldown, "assassin-double-jump-cooldown-seconds");
		requirePositive(assassinSpeedDuration, "assassin-speed-seconds");
		requirePositive(assassinWeaknessDuration, "assassin-weakness-seconds");
		// Every level and cap setting must lie in 1 to 255 inclusive, so the defaults of 1, 3, 4
		// and 5 all pass.
		requireEffectLevel(assassinWeaknessLevel, "assassin-weakness-level");
		requirePositive(fixerCooldown, "fixer-cooldown-seconds");
		requirePositive(fixerEffectDuration, "fixer-effect-seconds");
		requireEffectLevel(fixerStrengthLevel, "fixer-strength-level");
		// Heart-row counts are limited to 1 to 100 before their relative order is checked.
		requireHeartRows(fixerNormalHeartRows, "fixer-normal-heart-rows");
		requireHeartRows(fixerNearTyrantHeartRows, "fixer-near-tyrant-heart-rows");
		// The near-Tyrant row count may equal the normal count but not fall below it: the defaults
		// 2 and 3 pass, while 3 and 2 would throw.
		if (fixerNearTyrantHeartRows < fixerNormalHeartRows) {
			throw new IllegalArgumentException(
					"fixer-near-tyrant-heart-rows must be at least fixer-normal-heart-rows");
		}
		requirePositive(vigilanteCombatDuration, "vigilante-combat-seconds");
		requirePositive(rosterIntelligenceCooldown, "roster-intelligence-cooldown-seconds");
		requireEffectLevel(tyrantStrengthLevel, "tyrant-strength-level");
		requireEffectLevel(tyrantResistanceLevel, "tyrant-resistance-level");
		requireEffectLevel(followerStrengthCap, "follower-strength-cap");
		requireEffectLevel(followerResistanceCap, "follower-resistance-cap");
		// Reassigning the component parameter replaces the stored value with a trimmed,
		// upper-cased, unmodifiable set. Entries that become equal after normalization collapse
		// into one, so "wither" and " WITHER " both yield "WITHER". An empty or null set is
		// rejected.
		deniedMobTypes = normalizedSet(deniedMobTypes, "denied-mob-types");
		// Item settings are validated by their own constructor, so only null is checked here.
		assassinItem = Objects.requireNonNull(assassinItem, "assassinItem");
		fixerItem = Objects.requireNonNull(fixerItem, "fixerItem");
		tamerItem = Objects.requireNonNull(tamerItem, "tamerItem");
		// The stored command and message are trimmed copies; blank or null text throws.
		recoveryCommand = requireText(recoveryCommand, "recovery-command");
		inventoryFullMessage = requireText(inventoryFullMessage, "inventory-full-message");
	}

	/** Parse configuration values, falling back to defaults for missing keys. */
	public static PluginSettings from(Map<String, ?> values) {
		// A null map fails at once with a `NullPointerException` that names "values".
		Objects.requireNonNull(values, "values");
		// Arguments must stay in the same order as the record components, because the constructor
		// matches them by position. Defaults go through the same constructor checks as configured
		// values.
		return new PluginSettings(
				decimal(values, "tyrant-range-blocks", 50.0),
				decimal(values, "follower-range-blocks", 50.0),
				duration(values, "opt-out-seconds", Duration.ofDays(7)),
				duration(values, "role-inactivity-seconds", Duration.ofHours(48)),
				duration(values, "candidate-activity-window-seconds", Duration.ofHours(24)),
				duration(values, "pending-selection-timeout-seconds", Duration.ofHours(24)),
				duration(values, "selection-retry-seconds", Duration.ofMinutes(1)),
				duration(values, "assassin-cooldown-seconds", Duration.ofHours(1)),
				duration(values, "assassin-invisibility-seconds", Duration.ofMinutes(10)),
				duration(values, "assassin-double-jump-cooldown-seconds", Duration.ofSeconds(60)),
				duration(values, "assassin-speed-seconds", Duration.ofSeconds(15)),
				duration(values, "assassin-weakness-seconds", Duration.ofSeconds(20)),
				integer(values, "assassin-weakness-level", 3),
				duration(values, "fixer-cooldown-seconds", Duration.ofHours(1)),
				duration(values, "fixer-effect-seconds", Duration.ofMinutes(10)),
				integer(values, "fixer-strength-level", 1),
				integer(values, "fixer-normal-heart-rows", 2),
				integer(values, "fixer-near-tyrant-heart-rows", 3),
				duration(values, "vigilante-combat-seconds", Duration.ofSeconds(15)),
				duration(values, "roster-intelligence-cooldown-seconds", Duration.ofHours(24)),
				integer(values, "tyrant-strength-level", 1),
				integer(values, "tyrant-resistance-level", 1),
				integer(values, "follower-strength-cap", 5),
				integer(values, "follower-resistance-cap", 4),
				stringSet(values, "denied-mob-types", Set.of("ENDER_DRAGON", "WITHER")),
				item(values, "assassin-item", new AbilityItemSettings("STICK", "Assassin Cloak")),
				item(values, "fixer-item", new AbilityItemSettings("STICK", "Fixer's Wrench")),
				item(values, "tamer-item", new AbilityItemSettings("FISHING_ROD", "Tamer's Lead")),
				string(values, "recovery-command", "/tyrant item"),
				string(values, "inventory-full-message", "Your inventory is full. Make room and use /tyrant item."),
				bool(values, "freeze-timers-while-paused", true));
	}

	/**
	 * Accepts either a Bukkit `ConfigurationSection` or a plain `Map` for the item; any other
	 * non-null value throws.
	 */
	private static AbilityItemSettings item(
			Map<String, ?> values, String key, AbilityItemSettings defaultValue) {
		Object raw = values.get(key);
		if (raw == null) {
			return defaultValue;
		}
		// `getValues(false)` returns only the section's direct children, which is all that the
		// "material" and "name" lookups need.
		Map<?, ?> map = raw instanceof ConfigurationSection section
				? section.getValues(false)
				: raw instanceof Map<?, ?> itemValues ? itemValues : null;
		if (map == null) {
			throw new IllegalArgumentException(key + " must be a section");
		}
		// Each sub-key falls back to the default on its own. For example, a section holding only
		// name "Blade" keeps the default material "STICK" and gets name "Blade".
		Object material = map.get("material");
		Object name = map.get("name");
		return new AbilityItemSettings(
				material == null ? defaultValue.material() : material.toString(),
				name == null ? defaultValue.name() : name.toString());
	}

	/**
	 * Any `Number` subtype is widened to `double`; a quoted string such as "50" is rejected rather
	 * than parsed.
	 */
	private static double decimal(Map<String, ?> values, String key, double defaultValue) {
		Object raw = values.get(key);
		if (raw == null) {
			return defaultValue;
		}
		if (!(raw instanceof Number number)) {
			throw new IllegalArgumentException(key + " must be numeric");
		}
		return number.doubleValue();
	}

	/**
	 * Requires a whole number that fits in an `int`.
	 */
	private static int integer(Map<String, ?> values, String key, int defaultValue) {
		Object raw = values.get(key);
		if (raw == null) {
			return defaultValue;
		}
		if (!(raw instanceof Number number)) {
			throw new IllegalArgumentException(key + " must be an integer");
		}
		// The check runs on the `double` form so that fractional or huge values are caught before
		// `intValue` could truncate or wrap them. For example, 3.0 gives 3, 3.5 throws, and
		// 3000000000 throws.
		double value = number.doubleValue();
		if (!Double.isFinite(value) || value != Math.rint(value) || value < Integer.MIN_VALUE
				|| value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(key + " must be a 32-bit integer");
		}
		return number.intValue();
	}

	/**
	 * Any non-null value is accepted through `toString`, so a number 5 becomes "5"; blank text is
	 * rejected later by the constructor.
	 */
	private static String string(Map<String, ?> values, String key, String defaultValue) {
		Object raw = values.get(key);
		return raw == null ? defaultValue : raw.toString();
	}

	/**
	 * Only a real `Boolean` is accepted; the string "true" throws.
	 */
	private static boolean bool(Map<String, ?> values, String key, boolean defaultValue) {
		Object raw = values.get(key);
		if (raw == null) {
			return defaultValue;
		}
		if (!(raw instanceof Boolean value)) {
			throw new IllegalArgumentException(key + " must be true or false");
		}
		return value;
	}

	/**
	 * Only a `List` is accepted, and each element becomes its `toString` form.
	 */
	private static Set<String> stringSet(
			Map<String, ?> values, String key, Set<String> defaultValue) {
		Object raw = values.get(key);
		if (raw == null) {
			return defaultValue;
		}
		if (!(raw instanceof List<?> list)) {
			throw new IllegalArgumentException(key + " must be a list");
		}
		// Duplicates collapse in the resulting set. Trimming and upper-casing are left to
		// `normalizedSet` in the constructor.
		return list.stream().map(Object::toString).collect(Collectors.toUnmodifiableSet());
	}

	private static void requirePositiveFinite(double value, String key) {
		if (!Double.isFinite(value) || value <= 0) {
			throw new IllegalArgumentException(key + " must be positive and finite");
		}
	}

	/**
	 * A null duration raises a `NullPointerException` whose message is the setting key.
	 */
	private static void requirePositive(Duration value, String key) {
		Objects.requireNonNull(value, key);
		if (value.isZero() || value.isNegative()) {
			throw new IllegalArgumentException(key + " must be positive");
		}
	}

	private static void requireEffectLevel(int value, String key) {
		if (value < 1 || value > 255) {
			throw new IllegalArgumentException(key + " must be between 1 and 255");
		}
	}

	private static void requireHeartRows(int value, String key) {
		if (value < 1 || value > 100) {
			throw new IllegalArgumentException(key + " must be between 1 and 100");
		}
	}

	/**
	 * Used by the constructor on the denied mob types.
	 */
	private static Set<String> normalizedSet(Set<String> values, String key) {
		if (values == null || values.isEmpty()) {
			throw new IllegalArgumentException(key + " must not be empty");
		}
		// Each entry is checked with `requireText` and trimmed, then upper-cased with
		// `Locale.ROOT` so case folding does not vary with the JVM default locale.
		return values.stream()
				.map(value -> requireText(value, key).toUpperCase(Locale.ROOT))
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Returns the trimmed text, so callers store the value without surrounding whitespace.
	 */
	private static String requireText(String value, String key) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(key + " must not be blank");
		}
		return value.trim();
	}

	/**
	 * Reads a whole number of seconds.
	 */
	private static Duration duration(Map<String, ?> values, String key, Duration defaultValue) {
		Object raw = values.get(key);
		if (raw == null) {
			return defaultValue;
		}
		if (!(raw instanceof Number number)) {
			throw new IllegalArgumentException(key + " must be an integer number of seconds");
		}
		double seconds = number.doubleValue();
		// A fractional value such as 90.5 or a non-finite value throws, while 90 or 90.0 gives 90
		// seconds. Zero and negatives pass here and are rejected by `requirePositive` in the
		// constructor.
		if (!Double.isFinite(seconds) || seconds != Math.rint(seconds)) {
			throw new IllegalArgumentException(key + " must be an integer number of seconds");
		}
		return Duration.ofSeconds(number.longValue());
	}

	/** Material and required display name for a configurable ability item. */
	public record AbilityItemSettings(String material, String name) {
		/** Validate an editable item definition. */
		public AbilityItemSettings {
			// Material is trimmed and upper-cased, so " stick" becomes "STICK". The name is only
			// trimmed and keeps its case. Error messages use the generic keys "item material" and
			// "item name".
			material = requireText(material, "item material").toUpperCase(Locale.ROOT);
			name = requireText(name, "item name");
		}
	}
}
