/*
 * Runs real Robocode battles without a window against the two bomber robots and checks their
 * behaviour from per-turn snapshots. One engine is created before all tests and closed after them.
 * battle attaches a listener that collects every turn, aborts at a turn limit and stores the
 * winner in a static field, then detaches it. Tests scan the returned list for a turn of interest,
 * such as the first shot, a wall hit or a hit taken, and assert on headings, courses and distances
 * between snapshots. One test starts Robocode as its own process from a battle file, and one calls
 * the colour logic directly with a stub robot.
 */
package ss2010.KnockoutBombers;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;

import robocode.TeamRobot;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

/** Real battles without a window; the robot under test is always the first one, at index 0. */
public class KnockoutBombersTest {

	/**
	 * Every battle test loops over both names, so each assertion must hold for each bomber.
	 */
	static final String[] BOMBERS = { "ss2010.KnockoutBombers.Bomberone*", "ss2010.KnockoutBombers.Bombertwo*" };
	static final int GREEN = Color.green.getRGB(), BLUE = Color.blue.getRGB(), RED = Color.red.getRGB();

	static RobocodeEngine engine;
	/**
	 * This is set by the listener's completion callback, and runBattle waits for the battle, so it
	 * is filled before battle returns. It keeps the previous battle's value until overwritten.
	 */
	static String winner;

	@BeforeClass
	public static void startEngine() {
		RobocodeEngine.setLogMessagesEnabled(false);
		engine = new RobocodeEngine();
	}

	@AfterClass
	public static void closeEngine() {
		engine.close();
	}

	/** Runs one round on a square field, aborted after maxTurns turns (Robocode ends it some turns later), and returns each turn's snapshot. */
	static List<ITurnSnapshot> battle(int size, int maxTurns, String robots, RobotSetup... setups) {
		List<ITurnSnapshot> turns = new ArrayList<>();
		BattleAdaptor listener = new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				turns.add(e.getTurnSnapshot());
				// The test is equality so the abort is requested once. Turns that arrive before
				// Robocode stops are still added, so the list can be longer than maxTurns.
				if (turns.size() == maxTurns) {
					engine.abortCurrentBattle(false);
				}
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				winner = e.getSortedResults()[0].getTeamLeaderName();
			}
		};
		engine.addBattleListener(listener);
		// The battle has one round, an inactivity time of 450, gun cooling 0.1, a sentry border of
		// 50 and enemy names shown. Setups pair with robots by position, and true blocks until the
		// battle ends.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(size, size), 1, 450, 0.1, 50, false,
				engine.getLocalRepository(robots), setups), true);
		engine.removeBattleListener(listener);
		return turns;
	}

	static RobotSetup at(double x, double y, double heading) {
		return new RobotSetup(x, y, heading);
	}

	static IRobotSnapshot bomber(ITurnSnapshot turn) {
		return turn.getRobots()[0];
	}

	/** The bomber's bullet in this turn, or null. */
	static IBulletSnapshot shot(ITurnSnapshot turn) {
		for (IBulletSnapshot b : turn.getBullets()) {
			// Explosion snapshots are skipped so a bullet that has already hit does not count as a
			// shot.
			if (b.getOwnerIndex() == 0 && !b.isExplosion()) {
				return b;
			}
		}
		return null;
	}

	static double turned(IRobotSnapshot from, IRobotSnapshot to) {
		// normalRelativeAngle picks the short way round, so 350° to 10° gives +20, not -340.
		// Positive means clockwise.
		return Math.toDegrees(Utils.normalRelativeAngle(to.getBodyHeading() - from.getBodyHeading()));
	}

	static double course(IRobotSnapshot from, IRobotSnapshot to) {
		// dx and dy are swapped so 0 is north and angles grow clockwise like Robocode headings;
		// moving straight south gives ±180°.
		return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
	}

	static double distance(IRobotSnapshot a, IRobotSnapshot b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}

	@Test
	public void battleFileStartsAllFourRobotsAndWritesTheResults() throws Exception {
		File results = File.createTempFile("results", ".txt");
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// The child JVM gets this JVM's arguments so it runs with the same settings.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "robocode.Robocode",
				"-battle", new File("knockout.battle").getAbsolutePath(), "-nodisplay", "-results", results.getPath()));
		Process robocode = new ProcessBuilder(command).redirectOutput(new File("target/robocode.log"))
				.redirectErrorStream(true).start();
		// waitFor returns false if the five minutes run out.
		assertTrue(robocode.waitFor(5, TimeUnit.MINUTES));
		String table = new String(Files.readAllBytes(results.toPath()));
		for (String robot : new String[] { BOMBERS[0], BOMBERS[1], "sample.SittingDuck", "sample.Fire" }) {
			assertTrue(table, table.contains(robot));
		}
	}

	@Test
	public void huntsSittingDuckAndWins() {
		for (String bomber : BOMBERS) {
			List<ITurnSnapshot> turns = battle(800, 2000, bomber + ",sample.SittingDuck", at(200, 300, 0), at(500, 300, 0));
			assertEquals(GREEN, bomber(turns.get(0)).getBodyColor());
			boolean searched = false;
			int first = 0;
			while (shot(turns.get(first)) == null) {
				IRobotSnapshot before = bomber(turns.get(first)), now = bomber(turns.get(++first));
				// This holds if, on some turn before the first shot, the radar was blue while the
				// body turned, the robot moved and the radar swept.
				searched |= now.getRadarColor() == BLUE && turned(before, now) != 0 && distance(before, now) > 0
						&& now.getRadarHeading() != before.getRadarHeading();
			}
			assertTrue(bomber, searched);
			IRobotSnapshot locked = bomber(turns.get(first)), duck = turns.get(first).getRobots()[1];
			IBulletSnapshot shot = shot(turns.get(first));
			assertEquals(RED, locked.getRadarColor());
			assertEquals(0, locked.getVelocity(), 0);
			assertEquals(1, shot.getPower(), 0);
			// The first shot must point within 3° of the line from the bomber to the duck.
			assertEquals(0, Math.toDegrees(Utils.normalRelativeAngle(shot.getHeading() - course(locked, duck))), 3);
			assertTrue(bomber, turns.stream().map(KnockoutBombersTest::shot).anyMatch(s -> s != null && s.getPower() > 1));
			assertEquals(bomber, winner);
		}
	}

	@Test
	public void closeEnemyDrawsFullPowerAndAnEmptyBudgetResumesTheSearch() {
		for (String bomber : BOMBERS) {
			// The duck starts only 100 px away. The loop needs a red lock followed later by blue
			// again before the first shot.
			List<ITurnSnapshot> turns = battle(800, 100, bomber + ",sample.SittingDuck", at(400, 300, 0), at(300, 300, 0));
			boolean locked = false, resumed = false;
			int first = 0;
			for (; shot(turns.get(first)) == null; first++) {
				int radar = bomber(turns.get(first)).getRadarColor();
				resumed |= locked && radar == BLUE;
				locked |= radar == RED;
			}
			assertTrue(bomber, resumed);
			assertEquals(3, shot(turns.get(first)).getPower(), 0);
		}
	}

	@Test
	public void drivesOffAWallAndSwitchesItsTurningSide() {
		for (String bomber : BOMBERS) {
			List<ITurnSnapshot> turns = battle(1200, 300, bomber + ",sample.SittingDuck", at(700, 1178, 270), at(1150, 50, 0));
			int wall = 0;
			while (bomber(turns.get(wall)).getState() != RobotState.HIT_WALL) {
				wall++;
			}
			IRobotSnapshot hit = bomber(turns.get(wall));
			// A positive value means the body turned clockwise between the start and the wall hit.
			assertTrue(bomber, turned(bomber(turns.get(0)), hit) > 0);
			int away = wall;
			while (distance(hit, bomber(turns.get(away))) < 450) {
				away++;
			}
			IRobotSnapshot driven = bomber(turns.get(away));
			// About 180° means the bomber drove south, away from the top wall it started near.
			assertEquals(180, Math.abs(Math.toDegrees(course(hit, driven))), 5);
			// The heading falls between turns away+10 and away+20, so it now turns
			// counter-clockwise.
			assertTrue(bomber, turned(bomber(turns.get(away + 10)), bomber(turns.get(away + 20))) < 0);
		}
	}

	@Test
	public void turnsLeftAndBacksOffWhenHit() {
		for (String bomber : BOMBERS) {
			List<ITurnSnapshot> turns = battle(800, 1000, bomber + ",sample.Fire", at(400, 400, 0), at(650, 400, 0));
			int hit = 0;
			// Victim index 0 marks a bullet that struck the bomber.
			while (Arrays.stream(turns.get(hit).getBullets()).noneMatch(b -> b.getVictimIndex() == 0)) {
				hit++;
			}
			IRobotSnapshot before = bomber(turns.get(hit));
			int back = hit;
			// The scan stops at 150 px from the hit point or 80 turns after the hit, whichever
			// comes first.
			while (distance(before, bomber(turns.get(back))) < 150 && back < hit + 80) {
				back++;
			}
			IRobotSnapshot after = bomber(turns.get(back));
			assertEquals(-90, turned(before, after), 5);
			assertTrue(bomber, distance(before, after) >= 150);
			// A course about 180° from the body heading means the robot moved backwards.
			double drive = course(before, after) - after.getBodyHeading();
			assertEquals(180, Math.abs(Math.toDegrees(Utils.normalRelativeAngle(drive))), 10);
		}
	}

	@Test
	public void colourFollowsEnergyThresholds() {
		List<Color> colours = new ArrayList<>();
		// The stub records each colour instead of painting, so no battle is needed.
		TeamRobot robot = new TeamRobot() {
			public void setAllColors(Color colour) {
				colours.add(colour);
			}
		};
		// Both robots run for each energy, giving two entries per value: 60 green, 59 and 40
		// yellow, 39 red.
		for (double energy : new double[] { 60, 59, 40, 39 }) {
			new Bomberone().colorengine.change(energy, robot);
			new Bombertwo().colorengine.change(energy, robot);
		}
		assertEquals(Arrays.asList(Color.green, Color.green, Color.yellow, Color.yellow, Color.yellow, Color.yellow,
				Color.red, Color.red), colours);
	}

	@Test
	public void partnersNeverFireAtEachOther() {
		List<ITurnSnapshot> turns = battle(800, 300, BOMBERS[0] + "," + BOMBERS[1], at(300, 400, 0), at(500, 400, 0));
		// At least 300 turns shows the battle ran up to the abort rather than ending early.
		assertTrue(turns.size() >= 300);
		assertTrue(turns.stream().flatMap(t -> Arrays.stream(t.getBullets())).allMatch(IBulletSnapshot::isExplosion));
	}
}
