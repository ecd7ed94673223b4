// Stand-in for the Bukkit API (stubs/bukkit): only what Spigot Tyrant calls, written from its calls.
package org.bukkit.potion;

/** An effect of a type at a zero-based amplifier, for a number of ticks. */
public final class PotionEffect {
	private final PotionEffectType type;
	private final int amplifier;

	/** Duration, ambience, particles and icon change nothing in the stand-in server. */
	public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
			boolean particles, boolean icon) {
		this.type = type;
		this.amplifier = amplifier;
	}

	public PotionEffectType getType() {
		return type;
	}

	public int getAmplifier() {
		return amplifier;
	}
}
