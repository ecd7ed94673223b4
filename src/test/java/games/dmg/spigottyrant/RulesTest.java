/*
 * Tests the game services directly, without a server: each test builds players and games from the
 * fixed NOW, DAY and four UUIDs, calls one service and checks the returned status, state or
 * exception message. running() builds the shared started game by calling
 * GameLifecycleService.start, so the other services are given the lifecycle's real output. The
 * succession and maintenance services share one selector, and each has a Random seeded with 1, so
 * the players they draw are the same on every run.
 */
package games.dmg.spigottyrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The rules that the jobs rest on, each part's refusals and branches grouped. */
class RulesTest {
	/**
	 * A fixed instant makes every expiry and cooldown exact, for example NOW.plusSeconds(3600) in
	 * the opt-out test.
	 */
	private static final Instant NOW = Instant.parse("2026-12-10T12:00:00Z");
	private static final Duration DAY = Duration.ofHours(24);
	/**
	 * The low bits 1 to 4 become the names p1 to p4 through player(), which is why the lifecycle
	 * refusal reads "p4 has opted out."
	 */
	private static final UUID ALICE = new UUID(0, 1);
	private static final UUID BOB = new UUID(0, 2);
	private static final UUID CAROL = new UUID(0, 3);
	private static final UUID DAVE = new UUID(0, 4);

	private final RoleCandidateSelector selector = new RoleCandidateSelector();
	private final TyrantSuccessionService succession = new TyrantSuccessionService(selector, DAY, DAY, new Random(1));
	/**
	 * Besides the 48-hour window, maintenance and succession get DAY for their other windows.
	 */
	private final RoleMaintenanceService maintenance = new RoleMaintenanceService(
			selector, succession, Duration.ofHours(48), DAY, DAY, new Random(1));

	/** A player seen at the given time, opted out until the other if present. */
	private static PlayerState player(UUID id, Instant lastLogin, Optional<Instant> optedOutUntil) {
		// Every player starts with no class, no leader, no cooldowns and no captured mobs, so each
		// test sets only what it checks.
		return new PlayerState(id, "p" + id.getLeastSignificantBits(), Optional.of(lastLogin), optedOutUntil,
				TyrantClass.NONE, Optional.empty(), Map.of(), Set.of(), List.of());
	}

	/** Alice, Bob, Carol and Dave, seen now and opted in. */
	private static Map<UUID, PlayerState> everyone() {
		// A mutable HashMap, so tests can put a changed player or remove one before building a
		// state.
		Map<UUID, PlayerState> players = new HashMap<>();
		for (UUID id : List.of(ALICE, BOB, CAROL, DAVE)) {
			players.put(id, player(id, NOW, Optional.empty()));
		}
		return players;
	}

	/** A running game: Alice Tyrant, Bob Vigilante. */
	private static PersistentState running(Map<UUID, PlayerState> players) {
		// Alice is Tyrant and Bob Vigilante from NOW; asPersistentState turns the result into the
		// input the other services take.
		return new GameLifecycleService()
				.start(new PersistentState(GameState.fresh(), players), ALICE, Optional.of(BOB), NOW)
				.asPersistentState();
	}

	/**
	 * Compares the exact message too, so a refusal for a different reason fails the test.
	 */
	private static void assertRefused(Class<? extends Throwable> type, String message, Executable call) {
		assertEquals(message, assertThrows(type, call).getMessage());
	}

	@Test
	void settingsRefuseBadValuesAndTheShippedConfigHoldsTheDefaults() throws Exception {
		// Zero is refused as not positive, and 1.5 as not a whole number of seconds.
		assertRefused(IllegalArgumentException.class, "opt-out-seconds must be positive",
				() -> PluginSettings.from(Map.of("opt-out-seconds", 0)));
		assertRefused(IllegalArgumentException.class, "selection-retry-seconds must be an integer number of seconds",
				() -> PluginSettings.from(Map.of("selection-retry-seconds", 1.5)));
		// Raising only the normal heart rows to 4 is refused, so the default near-Tyrant value
		// must be below 4.
		assertRefused(IllegalArgumentException.class, "fixer-near-tyrant-heart-rows must be at least fixer-normal-heart-rows",
				() -> PluginSettings.from(Map.of("fixer-normal-heart-rows", 4)));
		// The lower-case inputs come back upper-cased in the messages, showing the names are
		// upper-cased before they are checked against the server's materials and entity types.
		assertRefused(IllegalArgumentException.class, "tamer-item has an unknown material: NOT_A_ROD",
				() -> PluginSettingsValidator.validate(PluginSettings.from(Map.of("tamer-item", Map.of("material", "not_a_rod")))));
		assertRefused(IllegalArgumentException.class, "denied-mob-types has an unknown entity type: DRAGON",
				() -> PluginSettingsValidator.validate(PluginSettings.from(Map.of("denied-mob-types", List.of("dragon")))));
		try (InputStream config = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			Map<String, Object> shipped = new Yaml().load(config);
			// The bundled config must give the same settings as an empty map, so its values equal
			// the defaults.
			assertEquals(PluginSettings.from(Map.of()), PluginSettingsValidator.validate(PluginSettings.from(shipped)));
		}
	}

	@Test
	void purchasesNeedTheRunningTyrantAChoiceAndANewUnlock() {
		TyrantProgressionService progression = new TyrantProgressionService();
		GameState game = running(everyone()).game();
		assertEquals(PurchaseStatus.GAME_NOT_RUNNING, progression.purchase(GameState.fresh(), ALICE, TyrantUnlock.FIXER).status());
		// A refusal returns the game unchanged, so the whole result can be compared.
		assertEquals(new PurchaseResult(game, PurchaseStatus.NOT_TYRANT), progression.purchase(game, BOB, TyrantUnlock.FIXER));
		// The start gave one choice, so buying FIXER leaves 0 and the next purchase is refused for
		// NO_CHOICES.
		GameState bought = progression.purchase(game, ALICE, TyrantUnlock.FIXER).state();
		assertEquals(Set.of(TyrantUnlock.FIXER), bought.purchases());
		assertEquals(0, bought.unspentChoices());
		assertEquals(PurchaseStatus.NO_CHOICES, progression.purchase(bought, ALICE, TyrantUnlock.TAMER).status());
		// A Vigilante killed by the Tyrant raises the level from 1 to 2 and adds a choice, yet
		// FIXER is refused as ALREADY_PURCHASED because that check comes before the choice count.
		GameState leveled = progression.recordVigilanteDeath(bought, Optional.of(ALICE));
		assertEquals(2, leveled.tyrantLevel());
		assertEquals(PurchaseStatus.ALREADY_PURCHASED, progression.purchase(leveled, ALICE, TyrantUnlock.FIXER).status());
		// A kill by anyone else, or by no known killer, returns the same game.
		assertEquals(bought, progression.recordVigilanteDeath(bought, Optional.of(CAROL)));
		assertEquals(bought, progression.recordVigilanteDeath(bought, Optional.empty()));
	}

	@Test
	void classesGoOnlyWhenUnlockedToOptedInPlayersOtherThanTheTyrant() {
		ClassAssignmentService assignments = new ClassAssignmentService();
		Map<UUID, PlayerState> players = everyone();
		// Dave is opted out for a day from NOW, so he is still out when the class is assigned at
		// NOW.
		players.put(DAVE, player(DAVE, NOW, Optional.of(NOW.plus(DAY))));
		// Only FIXER is bought, so TAMER is refused as not unlocked.
		GameState game = new TyrantProgressionService().purchase(running(players).game(), ALICE, TyrantUnlock.FIXER).state();
		assertEquals(ClassAssignmentStatus.CLASS_NOT_UNLOCKED,
				assignments.assign(game, players, ALICE, CAROL, TyrantClass.TAMER, NOW).status());
		assertEquals(ClassAssignmentStatus.NOT_TYRANT,
				assignments.assign(game, players, BOB, CAROL, TyrantClass.FIXER, NOW).status());
		assertEquals(ClassAssignmentStatus.TARGET_IS_TYRANT,
				assignments.assign(game, players, ALICE, ALICE, TyrantClass.FIXER, NOW).status());
		assertEquals(ClassAssignmentStatus.TARGET_OPTED_OUT,
				assignments.assign(game, players, ALICE, DAVE, TyrantClass.FIXER, NOW).status());
		assertEquals(ClassAssignmentStatus.ASSIGNED,
				assignments.assign(game, players, ALICE, CAROL, TyrantClass.FIXER, NOW).status());
	}

	@Test
	void optingInWaitsForTheOptOutTimeAndRoleHoldersMustRelinquishFirst() {
		ParticipationService participation = new ParticipationService(Duration.ofHours(1));
		PersistentState state = running(everyone());
		// Bob holds the Vigilante role and must give it up before opting out; Carol holds none.
		assertEquals(ParticipationStatus.MUST_RELINQUISH_ROLE,
				participation.optOut(state.game(), state.players().get(BOB), NOW).status());
		PlayerState out = participation.optOut(state.game(), state.players().get(CAROL), NOW).player();
		assertEquals(Optional.of(NOW.plusSeconds(3600)), out.optedOutUntil());
		assertEquals(ParticipationStatus.ALREADY_OPTED_OUT, participation.optOut(state.game(), out, NOW).status());
		// One second before the hour is up the opt-in is refused; at exactly NOW plus 3600 seconds
		// it is allowed.
		assertEquals(ParticipationStatus.COOLDOWN_ACTIVE, participation.optIn(out, NOW.plusSeconds(3599)).status());
		assertEquals(ParticipationStatus.OPTED_IN, participation.optIn(out, NOW.plusSeconds(3600)).status());
	}

	@Test
	void theLifecycleRefusesOutOfOrderStepsAndCountsPausedTime() {
		GameLifecycleService lifecycle = new GameLifecycleService();
		Map<UUID, PlayerState> players = everyone();
		players.put(DAVE, player(DAVE, NOW, Optional.of(NOW.plus(DAY))));
		PersistentState fresh = new PersistentState(GameState.fresh(), players);
		// Refusals come in turn: the same player for both roles, an opted-out Vigilante, a second
		// start, a resume that is not paused, and a pause that is not running.
		assertRefused(IllegalArgumentException.class, "The Tyrant and the Vigilante must be different players.",
				() -> lifecycle.start(fresh, ALICE, Optional.of(ALICE), NOW));
		assertRefused(IllegalArgumentException.class, "p4 has opted out.",
				() -> lifecycle.start(fresh, ALICE, Optional.of(DAVE), NOW));
		PersistentState started = running(players);
		assertRefused(IllegalStateException.class, "The game has already started; reset it first.",
				() -> lifecycle.start(started, ALICE, Optional.empty(), NOW));
		assertRefused(IllegalStateException.class, "The game is not paused.", () -> lifecycle.resume(started, NOW));
		PersistentState paused = lifecycle.pause(started, NOW).asPersistentState();
		assertRefused(IllegalStateException.class, "The game is not running.", () -> lifecycle.pause(paused, NOW));
		// Paused at NOW and resumed 90 seconds later, the game adds 90 seconds of paused time and
		// clears the pause instant.
		GameState resumed = lifecycle.resume(paused, NOW.plusSeconds(90)).game();
		assertEquals(GameLifecycle.RUNNING, resumed.lifecycle());
		assertEquals(Duration.ofSeconds(90), resumed.accumulatedPausedTime());
		assertEquals(Optional.empty(), resumed.pausedAt());
	}

	@Test
	void theKillerSucceedsTheTyrantUnlessHeIsTheVigilanteOrOptedOut() {
		Map<UUID, PlayerState> players = everyone();
		players.put(CAROL, new PlayerState(CAROL, "Carol", Optional.of(NOW), Optional.empty(), TyrantClass.FIXER,
				Optional.empty(), Map.of(), Set.of(), List.of()));
		PersistentState state = running(players);
		// Dave, an eligible killer, takes the role directly, and Carol's FIXER class goes with the
		// old Tyrant's purchases.
		LifecycleState killed = succession.succeed(state, Optional.of(DAVE), Set.of(), NOW);
		assertEquals(Optional.of(DAVE), killed.game().tyrantId());
		assertEquals(TyrantClass.NONE, killed.players().get(CAROL).tyrantClass());

		// Dave last seen a day and one second ago no longer counts, so Carol is the only eligible
		// player left.
		players.put(DAVE, player(DAVE, NOW.minus(DAY).minusSeconds(1), Optional.empty()));
		PersistentState onlyCarolEligible = running(players);
		// Whether the killer is the Vigilante Bob or unknown, the successor is drawn from the
		// online set, which gives Carol.
		for (Optional<UUID> killer : List.of(Optional.of(BOB), Optional.<UUID>empty())) {
			LifecycleState drawn = succession.succeed(onlyCarolEligible, killer, Set.of(CAROL), NOW);
			assertEquals(Optional.of(CAROL), drawn.game().tyrantId());
		}
		// An opt-out that ends exactly at NOW still keeps Dave from succeeding, since Carol is
		// drawn instead.
		players.put(DAVE, player(DAVE, NOW, Optional.of(NOW)));
		assertEquals(Optional.of(CAROL),
				succession.succeed(running(players), Optional.of(DAVE), Set.of(CAROL), NOW).game().tyrantId());
	}

	@Test
	void aDrawnSuccessorWhoIsOfflineIsPendingAndWithNobodyEligibleThereIsNone() {
		Map<UUID, PlayerState> players = everyone();
		players.remove(DAVE);
		// Carol is the only one eligible but not online, so she becomes pending until NOW plus DAY
		// and nobody is Tyrant.
		LifecycleState pending = succession.succeed(running(players), Optional.empty(), Set.of(), NOW);
		assertEquals(Optional.empty(), pending.game().tyrantId());
		assertEquals(Optional.of(new PendingSelection(CAROL, NOW.plus(DAY))), pending.game().pendingTyrant());
		players.remove(CAROL);
		// With Carol gone, Bob as Vigilante and Alice inactive by one second, nobody can be drawn,
		// so there is neither a Tyrant nor a pending one.
		players.put(ALICE, player(ALICE, NOW.minus(DAY).minusSeconds(1), Optional.empty()));
		GameState none = succession.succeed(running(players), Optional.empty(), Set.of(ALICE, BOB), NOW).game();
		assertEquals(Optional.empty(), none.tyrantId());
		assertEquals(Optional.empty(), none.pendingTyrant());
	}

	@Test
	void maintenanceConfirmsPendingRolesAndReplacesInactiveAndExpiredOnes() {
		Map<UUID, PlayerState> players = everyone();
		players.remove(DAVE);
		PersistentState state = running(players);
		// Rerolling the Vigilante while nobody is online leaves Carol, the only other player,
		// pending.
		PersistentState pendingCarol = maintenance.rerollVigilante(state, Optional.of(BOB), Set.of(), NOW).asPersistentState();
		assertEquals(CAROL, pendingCarol.game().pendingVigilante().orElseThrow().candidateId());
		// Maintenance changes nothing while the candidate stays offline, and confirms her as soon
		// as she is in the online set.
		assertEquals(pendingCarol.game(), maintenance.maintain(pendingCarol, Set.of(), NOW).game());
		GameState confirmed = maintenance.maintain(pendingCarol, Set.of(CAROL), NOW).game();
		assertEquals(Optional.of(CAROL), confirmed.vigilanteId());
		assertEquals(Optional.empty(), confirmed.pendingVigilante());

		// One second after Carol's pending draw expires, Bob, seen at that moment and online, is
		// drawn again for the role.
		Instant later = NOW.plus(DAY).plusSeconds(1);
		players.put(BOB, player(BOB, later, Optional.empty()));
		GameState redrawn = maintenance.maintain(new PersistentState(pendingCarol.game(), players), Set.of(BOB), later).game();
		assertEquals(Optional.of(BOB), redrawn.vigilanteId());

		// At exactly 48 hours after Alice's last login she counts as inactive and Carol replaces
		// her; Bob, seen later, stays Vigilante.
		Instant inactive = NOW.plus(Duration.ofHours(48));
		players.put(CAROL, player(CAROL, inactive, Optional.empty()));
		GameState replaced = maintenance.maintain(running(players), Set.of(CAROL), inactive).game();
		assertEquals(Optional.of(CAROL), replaced.tyrantId());
		assertEquals(Optional.of(BOB), replaced.vigilanteId());
	}

	@Test
	void theStateFileKeepsEveryFieldAndAFailedSaveIsRetried(@TempDir Path folder) throws Exception {
		// Every field is set to something other than its empty default, so the round trip checks
		// that each one is written and read back.
		PlayerState full = new PlayerState(CAROL, "Carol", Optional.of(NOW), Optional.of(NOW.plus(DAY)),
				TyrantClass.ASSASSIN, Optional.of(BOB), Map.of(Ability.ASSASSIN_INVISIBILITY, NOW.plusSeconds(5)),
				Set.of(Ability.ASSASSIN_DOUBLE_JUMP), List.of("ZOMBIE", "COW"));
		GameState game = new GameState(GameLifecycle.PAUSED, Optional.of(ALICE), Optional.of(BOB),
				Optional.of(new PendingSelection(DAVE, NOW.plusSeconds(7))), Optional.of(new PendingSelection(CAROL, NOW)),
				Optional.of(NOW), Duration.ofSeconds(42), 3, 2, Set.of(TyrantUnlock.FIXER, TyrantUnlock.TAMER));
		PersistentState saved = new PersistentState(game, Map.of(CAROL, full, ALICE, player(ALICE, NOW, Optional.empty())));
		YamlTyrantStateRepository repository = new YamlTyrantStateRepository(folder.resolve("data/state.yml"));
		// With no file yet, load gives a fresh game with no players.
		assertEquals(new PersistentState(GameState.fresh(), Map.of()), repository.load());
		repository.save(saved);
		assertEquals(saved, repository.load());

		// A plain file named "blocked" stands where the save needs a directory, so the first save
		// fails.
		Files.writeString(folder.resolve("blocked"), "a file where the folder should be");
		Path blocked = folder.resolve("blocked/state.yml");
		TyrantStateManager manager = new TyrantStateManager(new YamlTyrantStateRepository(blocked), Logger.getAnonymousLogger());
		manager.replaceState(new LifecycleState(game, saved.players()));
		// The failed write is logged and the state stays dirty, so the second call, made once the
		// file is removed, writes it.
		manager.saveIfDirty();
		Files.delete(folder.resolve("blocked"));
		manager.saveIfDirty();
		assertTrue(Files.exists(blocked));
	}
}
