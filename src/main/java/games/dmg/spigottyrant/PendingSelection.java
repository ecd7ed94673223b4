package games.dmg.spigottyrant;

import java.time.Instant;
import java.util.UUID;

/** An offline player drawn for a role, who takes it on coming online before it expires. */
public record PendingSelection(UUID candidateId, Instant expiresAt) {}
