/*
 * Drives the whole plug-in through text lines handed to a Server rooted in a temporary folder:
 * "join", "quit", "hit", "die", "tp", "wait" and "look" lines, and commands prefixed by the
 * sending player's name or, with no name, sent from the console. Each test calls start first,
 * since it sets server and plugin, then usually startGame, and asserts on the printed lines, on
 * the state manager's in-memory game and players, or on the files in the plugin folder. Stopping
 * and starting again on the same folder shows what was saved.
 */
package games.dmg.spigottyrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/JOBS.md, driving the plug-in as the stand-in server loads it. */
class JobsTest {
	/**
	 * JUnit gives each test its own empty folder, so config and state never leak between tests.
	 */
	@TempDir
	Path folder;
	/**
	 * Both are replaced on every start, so after server.stop() they refer to the reloaded plug-in.
	 */
	private Server server;
	private SpigotTyrantPlugin plugin;

	/**
	 * With no settings the config is left for the plug-in to write with its defaults; given
	 * settings are written first so they are read when the plug-in enables.
	 */
	private void start(String... settings) throws Exception {
		if (settings.length > 0) {
			// The plugins/SpigotTyrant folder does not exist before the first load, so it has to
			// be created before the config can be written.
			Files.createDirectories(config().getParent());
			Files.writeString(config(), String.join("\n", settings));
		}
		server = new Server(folder);
		// The cast assumes load hands back this plug-in's instance; stateManager() and isEnabled()
		// are read through it.
		plugin = (SpigotTyrantPlugin) server.load(getClass().getClassLoader());
	}

	/** Alice (op, Tyrant), Bob (Vigilante), and the other named players online; a game started. */
	private void startGame(String... others) throws Exception {
		// Alice joins as op because only an admin may run /tyrantadmin; the start line names her
		// Tyrant and Bob Vigilante.
		run("join Alice op", "join Bob");
		// The others join before the start so they are online and counted when the game draws or
		// checks players.
		for (String other : others) {
			run("join " + other);
		}
		run("Alice /tyrantadmin start Alice Bob");
	}

	/**
	 * Lines run strictly in order, so each line sees the effects of the ones before it.
	 */
	private void run(String... lines) throws InterruptedException {
		for (String line : lines) {
			server.handle(line);
		}
	}

	/**
	 * Throws IndexOutOfBoundsException if nothing has been printed yet, since get(-1) is then
	 * asked for.
	 */
	private String last() {
		List<String> output = server.output();
		return output.get(output.size() - 1);
	}

	/**
	 * Assumes the look line prints exactly one line and prints it last.
	 */
	private String look(String name) throws InterruptedException {
		run("look " + name);
		return last();
	}

	/**
	 * Searches every line printed so far, not just the last, so a message from an earlier step
	 * still matches; the failure text is built only when the assertion fails.
	 */
	private void assertSaid(String name, String text) {
		assertTrue(server.output().stream().anyMatch(line -> line.startsWith("[" + name + "] ") && line.contains(text)),
				() -> name + " was not told \"" + text + "\" in " + server.output());
	}

	/**
	 * Reads the live in-memory state, which may be newer than the state file.
	 */
	private GameState game() {
		return plugin.stateManager().game();
	}

	/**
	 * Returns null for a name the game has never stored.
	 */
	private PlayerState player(String name) {
		return plugin.stateManager().players().get(id(name));
	}

	/**
	 * Hashes "OfflinePlayer:" plus the name, so a name always yields the same UUID; tests compare
	 * it with the ids the game prints and stores, such as "Tyrant: " + id("Alice").
	 */
	private static UUID id(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private Path config() {
		return folder.resolve("plugins/SpigotTyrant/config.yml");
	}

	private Path stateFile() {
		return folder.resolve("plugins/SpigotTyrant/state.yml");
	}

	/**
	 * Checks three things in turn: the default config is written, a running game survives a
	 * restart, and an invalid setting leaves the plug-in disabled.
	 */
	@Test
	void startAndStopSaveTheGameAndABadConfigDisablesThePlugin() throws Exception {
		List<String> log = new ArrayList<>();
		// Records each log message, adding ": " and the exception's message when one is attached,
		// which is the form checked after the bad config.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown().getMessage()));
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		// The handler is removed in finally so a failing assertion does not leave it on the shared
		// logger for other tests.
		Logger.getLogger("SpigotTyrant").addHandler(handler);
		try {
			start();
			// 604800 is seven days in seconds, the opt-out default written when no config exists.
			assertTrue(Files.readString(config()).contains("opt-out-seconds: 604800"));
			assertTrue(log.contains("Spigot Tyrant enabled."));
			startGame();
			server.stop();
			// A fresh start on the same folder must find the game still RUNNING, so stopping must
			// have saved it.
			start();
			assertEquals(GameLifecycle.RUNNING, game().lifecycle());
			run("/tyrantadmin status");
			assertSaid("CONSOLE", "Tyrant: " + id("Alice"));
			server.stop();

			// Only the one key changes, so the refusal can come from nothing but opt-out-seconds
			// being 0.
			Files.writeString(config(), Files.readString(config()).replace("opt-out-seconds: 604800", "opt-out-seconds: 0"));
			start();
			assertFalse(plugin.isEnabled());
			assertTrue(log.contains("Could not initialize Spigot Tyrant: opt-out-seconds must be positive"), log::toString);
			run("/tyrantadmin status");
			// A plug-in that failed to enable registers no commands, so the console gets the
			// server's generic reply.
			assertEquals("[CONSOLE] Unknown command.", last());
		} finally {
			Logger.getLogger("SpigotTyrant").removeHandler(handler);
		}
	}

	@Test
	void dirtyStateIsSavedEvery600Ticks() throws Exception {
		// Alice's join stores a new player, which marks the state dirty without saving it.
		start();
		run("join Alice");
		// After 599 ticks nothing has been written; the 600th tick is the first to save, about
		// thirty seconds at twenty ticks a second.
		for (int tick = 1; tick < 600; tick++) {
			server.getScheduler().tick();
		}
		assertFalse(Files.exists(stateFile()));
		server.getScheduler().tick();
		assertTrue(Files.readString(stateFile()).contains("name: Alice"));
	}

	@Test
	void adminStatusShowsTheGameOnlyToAdmins() throws Exception {
		start();
		startGame();
		// Bob is not op, so his bare /tyrantadmin is refused and is the last line printed.
		run("/tyrantadmin status", "Bob /tyrantadmin");
		assertSaid("CONSOLE", "Lifecycle: RUNNING");
		assertSaid("CONSOLE", "Vigilante: " + id("Bob"));
		// A started game begins at level 1 with one choice and nothing bought.
		assertSaid("CONSOLE", "Level: 1, choices: 1, purchases: []");
		assertSaid("CONSOLE", "Bob (" + id("Bob") + "): class=NONE");
		assertEquals("[Bob] §cYou do not have permission to administer Tyrant.", last());
	}

	@Test
	void startDrawsAnOnlineVigilanteNowAndAnOfflineOneAsPending() throws Exception {
		start();
		// Only Alice is named, so the Vigilante is drawn; Bob is the only other online player and
		// takes the role at once.
		run("join Alice op", "join Bob", "/tyrantadmin start Alice");
		assertSaid("CONSOLE", "Tyrant game started.");
		assertEquals(Optional.of(id("Bob")), game().vigilanteId());

		// After the reset Bob is offline, so the draw can only make him pending rather than
		// Vigilante.
		run("/tyrantadmin reset confirm", "quit Bob", "/tyrantadmin start Alice");
		assertEquals(Optional.empty(), game().vigilanteId());
		assertEquals(id("Bob"), game().pendingVigilante().orElseThrow().candidateId());
	}

	@Test
	void pauseHidesTheGlowAndTheVigilantesEffectsAndResumeRestoresThem() throws Exception {
		start();
		startGame("Carol");
		// Carol follows Bob and the hit puts Bob in a fight; the short waits give the repeating
		// effect update time to run before each look.
		run("Bob /vigilante invite Carol", "Carol /vigilante accept", "hit Alice Bob", "wait 0.6");
		assertTrue(look("Bob").endsWith("effects=[STRENGTH 1, RESISTANCE 1]"));
		// Pausing must remove both the Tyrant's glow and the Vigilante's fight effects, and
		// resuming must bring the same ones back.
		run("/tyrantadmin pause", "wait 0.6");
		assertTrue(look("Alice").contains("glowing=false"));
		assertTrue(look("Bob").endsWith("effects=[]"));
		run("/tyrantadmin resume", "wait 0.6");
		assertTrue(look("Alice").contains("glowing=true"));
		assertTrue(look("Bob").endsWith("effects=[STRENGTH 1, RESISTANCE 1]"));
	}

	@Test
	void resetNeedsConfirmThenClearsTheGame() throws Exception {
		start();
		startGame("Carol");
		// The bare reset only warns; the game is still running afterwards.
		run("Alice /tyrant buy fixer", "Alice /tyrant assign fixer Carol", "/tyrantadmin reset");
		assertEquals("[CONSOLE] §cThis clears the game. Use /tyrantadmin reset confirm.", last());
		assertEquals(GameLifecycle.RUNNING, game().lifecycle());
		// Alice quits before the confirmed reset, so her glow can only be cleared when she joins
		// again, which onJoin does because nobody is marked any more.
		run("quit Alice", "/tyrantadmin reset confirm");
		assertEquals(GameState.fresh(), game());
		assertEquals(TyrantClass.NONE, player("Carol").tyrantClass());
		run("join Alice");
		assertTrue(look("Alice").contains("glowing=false"), "a Tyrant offline at the reset still glows on joining");
	}

	@Test
	void joiningRecordsTheLoginSendsTheStatusAndMakesTheTyrantGlow() throws Exception {
		start();
		startGame();
		// Restarting means Bob's join is handled by a plug-in that loaded the game from disk.
		server.stop();
		start();
		run("join Bob");
		assertSaid("Bob", "Role: VIGILANTE.");
		assertTrue(player("Bob").lastLogin().isPresent());
		// Alice glows on joining because onJoin compares her id with the marked Tyrant.
		run("join Alice");
		assertTrue(look("Alice").contains("glowing=true"));
	}

	@Test
	void statusShowsRoleClassAndParticipation() throws Exception {
		start();
		startGame("Carol");
		// Each player runs status; Carol's line is the class reminder built by
		// ClassAssignmentMessages.loginReminder.
		run("Alice /tyrant buy fixer", "Alice /tyrant assign fixer Carol",
				"Alice /tyrant status", "Bob /tyrant status", "Carol /tyrant status");
		assertSaid("Alice", "Role: TYRANT. Level 1, choices 0, abilities [FIXER].");
		assertSaid("Bob", "Role: VIGILANTE.");
		assertEquals("[Carol] Class: FIXER, assigned by the Tyrant.", last());
	}

	@Test
	void choicesListEveryUnlock() throws Exception {
		start();
		startGame();
		run("Alice /tyrant choices");
		// Before any purchase FIXER is shown available and is the last unlock listed.
		assertEquals("[Alice] §e[AVAILABLE] FIXER", last());
		// Bare /tyrant shows the remaining choices as well as the unlock list; after the purchase
		// FIXER is marked purchased.
		run("Alice /tyrant buy fixer", "Alice /tyrant");
		assertSaid("Alice", "Tyrant unlock choices: 0");
		assertEquals("[Alice] §e[PURCHASED] FIXER", last());
		// Bob is not the Tyrant, so unlocks he cannot buy show as locked.
		run("Bob /tyrant choices");
		assertSaid("Bob", "[LOCKED] TAMER");
	}

	@Test
	void theTyrantBuysAnUnlockWithAChoice() throws Exception {
		start();
		startGame();
		run("Bob /tyrant buy fixer");
		// The refusal names the unlock and the reason, here the NOT_TYRANT status.
		assertEquals("[Bob] §cCould not purchase FIXER: not tyrant", last());
		run("Alice /tyrant buy fixer");
		assertEquals("[Alice] §aPurchased FIXER.", last());
		// No scheduler ticks have passed, so the buy itself must have written the state file.
		assertTrue(Files.readString(stateFile()).contains("purchases:\n  - FIXER"));
	}

	@Test
	void assigningAClassTakesItFromItsFormerHolder() throws Exception {
		start();
		startGame("Carol", "Dave");
		run("Alice /tyrant buy fixer", "Alice /tyrant assign fixer Carol");
		assertSaid("Carol", "You are now the FIXER.");
		// A class has only one holder: giving FIXER to Dave takes it from Carol and tells her so.
		run("Alice /tyrant assign fixer Dave");
		assertSaid("Carol", "You are no longer the FIXER.");
		assertEquals("[Alice] §aAssigned FIXER to Dave.", last());
		assertEquals(TyrantClass.NONE, player("Carol").tyrantClass());
		assertEquals(TyrantClass.FIXER, player("Dave").tyrantClass());
	}

	@Test
	void optingOutDropsClassAndFollowingUntilTheTimeIsUp() throws Exception {
		// With a one-second opt-out, "wait 1.1" is enough for the opt-in to be allowed.
		start("opt-out-seconds: 1");
		startGame("Carol");
		run("Alice /tyrant buy fixer", "Alice /tyrant assign fixer Carol",
				"Bob /vigilante invite Carol", "Carol /vigilante accept", "Bob /tyrant optout");
		assertEquals("[Bob] §cUse /tyrant relinquish confirm before opting out.", last());
		// Opting out takes Carol's class and her place as a Follower at the same time.
		run("Carol /tyrant optout");
		assertEquals("[Carol] §eParticipation: opted out.", last());
		assertEquals(TyrantClass.NONE, player("Carol").tyrantClass());
		assertEquals(Optional.empty(), player("Carol").followerOf());
		// One second has not passed yet, so the opt-in is refused and the time when it is allowed
		// is shown.
		run("Carol /tyrant optin");
		assertSaid("Carol", "You may opt in at");
		run("wait 1.1", "Carol /tyrant optin");
		assertEquals("[Carol] §eParticipation: opted in.", last());
		assertEquals(Optional.empty(), player("Carol").optedOutUntil());
	}

	@Test
	void relinquishingPassesTheRoleOn() throws Exception {
		start();
		startGame("Carol");
		// Without confirm nothing changes and Alice stays Tyrant.
		run("Alice /tyrant relinquish");
		assertEquals(Optional.of(id("Alice")), game().tyrantId());
		// Carol is the only online player who is neither the Tyrant nor the Vigilante, so she
		// succeeds, and the glow moves from Alice to her.
		run("Alice /tyrant relinquish confirm");
		assertEquals("[Alice] §eRelinquishment: relinquished.", last());
		assertEquals(Optional.of(id("Carol")), game().tyrantId());
		assertTrue(look("Carol").contains("glowing=true"));
		assertTrue(look("Alice").contains("glowing=false"));
		// With Carol now Tyrant, the only one left to take Bob's Vigilante role is Alice.
		run("Bob /tyrant relinquish confirm");
		assertEquals(Optional.of(id("Alice")), game().vigilanteId());
	}

	@Test
	void theVigilanteLeadsFollowers() throws Exception {
		start();
		startGame("Carol");
		// The invite tells Carol how to accept; she becomes a Follower only once she runs accept.
		run("Bob /vigilante invite Carol");
		assertSaid("Carol", "Bob invited you to become a Follower. Use /vigilante accept.");
		run("Carol /vigilante accept");
		assertEquals(Optional.of(id("Bob")), player("Carol").followerOf());
		run("Bob /vigilante dismiss Carol");
		assertSaid("Carol", "You are no longer a Follower.");
		assertEquals(Optional.empty(), player("Carol").followerOf());
		// A Follower can also leave on her own, with the same result as being dismissed.
		run("Bob /vigilante invite Carol", "Carol /vigilante accept", "Carol /vigilante leave");
		assertEquals("[Carol] §eFollower action: left.", last());
		assertEquals(Optional.empty(), player("Carol").followerOf());
	}

	@Test
	void theTyrantsKillerSucceedsHimAndStartsOver() throws Exception {
		start();
		startGame("Carol", "Dave");
		// Dave kills the Tyrant Alice after she has bought and handed out FIXER.
		run("Alice /tyrant buy fixer", "Alice /tyrant assign fixer Carol", "die Alice Dave");
		assertSaid("Carol", "The Tyrant died; a successor has been selected.");
		// The killer becomes Tyrant at level 1 with one choice; the old purchases are gone and the
		// class they allowed is taken back.
		assertEquals(Optional.of(id("Dave")), game().tyrantId());
		assertEquals(1, game().tyrantLevel());
		assertEquals(1, game().unspentChoices());
		assertEquals(Set.of(), game().purchases());
		assertEquals(TyrantClass.NONE, player("Carol").tyrantClass());
		assertTrue(look("Dave").contains("glowing=true"));
	}

	@Test
	void theVigilantesDeathByTheTyrantLevelsHimUpAndReleasesTheFollowers() throws Exception {
		start();
		startGame("Carol");
		// Alice, the Tyrant, kills Bob the Vigilante while Carol follows him.
		run("Bob /vigilante invite Carol", "Carol /vigilante accept", "die Bob Alice");
		assertSaid("Carol", "The Vigilante died; a replacement has been selected.");
		// The kill raises the Tyrant from 1 to 2 and his choices from 1 to 2; Carol, the only
		// other player, becomes Vigilante and stops being a Follower.
		assertEquals(2, game().tyrantLevel());
		assertEquals(2, game().unspentChoices());
		assertEquals(Optional.of(id("Carol")), game().vigilanteId());
		assertEquals(Optional.empty(), player("Carol").followerOf());
	}

	@Test
	void theVigilanteIsStrengthenedByNearbyFollowersAfterAFight() throws Exception {
		// Fights last two seconds and Followers count within ten blocks; Dave at x=20 starts out
		// of range.
		start("vigilante-combat-seconds: 2", "follower-range-blocks: 10");
		startGame("Carol", "Dave");
		run("Bob /vigilante invite Carol", "Carol /vigilante accept", "Bob /vigilante invite Dave",
				"Dave /vigilante accept", "tp Dave 20 64 0");
		// STRENGTH at amplifier 0 shows as "STRENGTH 1"; Bob's own potion must survive the update
		// while he is not fighting.
		server.getPlayer(id("Bob")).addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 600, 0, false, true, true));
		run("wait 0.6");
		assertTrue(look("Bob").endsWith("effects=[STRENGTH 1]"), "his own potion is kept out of a fight");
		// In a fight with one Follower in range, Bob gets level 1 of both effects.
		run("hit Bob Alice", "wait 0.6");
		assertTrue(look("Bob").endsWith("effects=[STRENGTH 1, RESISTANCE 1]"));
		// With Dave moved within ten blocks, two Followers count and both effects rise to level 2.
		run("tp Dave 5 64 0", "wait 0.6");
		assertTrue(look("Bob").endsWith("effects=[STRENGTH 2, RESISTANCE 2]"));
		// 0.6 + 0.6 + 1.5 = 2.7 seconds have passed since the hit, beyond the two-second fight,
		// and Bob is left with no effects at all.
		run("wait 1.5");
		assertTrue(look("Bob").endsWith("effects=[]"));
	}

	@Test
	void maintenanceHandsAPendingRoleToItsCandidateOnComingOnline() throws Exception {
		start("selection-retry-seconds: 1");
		// Bob is offline at the start and so becomes pending; joining alone does not give him the
		// role.
		run("join Alice op", "join Bob", "quit Bob", "/tyrantadmin start Alice", "join Bob");
		assertEquals(Optional.empty(), game().vigilanteId());
		// The one-second retry lets maintenance run and find Bob online, and it then makes him
		// Vigilante and clears the pending draw.
		run("wait 1.1");
		assertEquals(Optional.of(id("Bob")), game().vigilanteId());
		assertEquals(Optional.empty(), game().pendingVigilante());
	}
}
