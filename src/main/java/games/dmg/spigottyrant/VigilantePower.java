/*
 * Turns a follower count into strength and resistance levels, each being the count clipped at its
 * own cap.
 */
package games.dmg.spigottyrant;

public final class VigilantePower {
  private VigilantePower() {
  }

  public static Levels forFollowers(final int followerCount, final int strengthCap, final int resistanceCap) {
    if (followerCount < 0 || strengthCap < 1 || resistanceCap < 1) {
      throw new IllegalArgumentException("follower count and caps are invalid");
    }
    // For example, 5 followers with caps 3 and 2 give Levels(3, 2), and zero followers give (0,
    // 0).
    return new Levels(Math.min(followerCount, strengthCap), Math.min(followerCount, resistanceCap));
  }

  public record Levels(int strength, int resistance) {
  }
}
