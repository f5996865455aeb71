/*
 * Plays levels through the running game and checks how the menu leads into a level, movement
 * against solid tiles, the dagger and the sandman, losing health, the exit and its saved record,
 * the ending and the pause. Tests set GameScreen fields such as state and menuSelection directly,
 * press keys, and read the fields back through Phone. The states seen here are 0 play, 2 main
 * menu, 3 pause, 5 level cleared, 8 level select, 10 ending and 13 level failed.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a level through GameScreen, with the real Level and the level data. */
public class LevelTest {
	static final int RIGHT = 54;
	static final int JUMP = 50;
	static final int FIRE = 53;
	static final int SELECT = -5;
	static final int RIGHT_SOFT = -7;
	/**
	 * Slot of the first sandman in the thing table, looked up again after each play.
	 */
	static int sandman;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static void besideTheSandman() throws Exception {
		sandman = Phone.find(1);
		// He stands 4 pixels left of the sandman on his floor, so a stroke to the right reaches
		// him.
		Phone.place(Phone.thing("thingX", sandman) - 4, 80);
	}

	@Test
	public void continueStartsTheFirstUnclearedLevelAtItsEntry() throws Exception {
		((byte[]) Phone.get("clearedLevels"))[0] = 1;
		Phone.set("state", 2);
		Phone.set("menuSelection", 1);
		Phone.press(SELECT);
		// Level index 1 opens with message 1, so this waits for that level's first update.
		Phone.waitFor("level 2", () -> (Phone.state() == 0) && ((Integer) Phone.get("messageIndex") == 1));
		assertEquals(1, Phone.get("currentLevel"));
		// Level.start puts him at entry x * 8 and entry y * 8 - 8, which gives 16 and 64 here.
		// follow clamps 16 + 4 - 64 = -44 up to a camera x of 0.
		assertEquals(16, Phone.prince("x"));
		assertEquals(64, Phone.prince("y"));
		assertEquals(Phone.prince("maxHealth"), Phone.prince("health"));
		assertEquals(0, Phone.get("Level", "cameraX"));
	}

	@Test
	public void theLevelSelectStartsOnlyAClearedLevel() throws Exception {
		byte[] clearedLevels = (byte[]) Phone.get("clearedLevels");
		java.util.Arrays.fill(clearedLevels, (byte) 0);
		clearedLevels[0] = 1;
		Phone.set("state", 2);
		Phone.set("menuSelection", 2);
		Phone.set("currentLevel", 1);
		// The cursor starts on level 2, which is not cleared, so select leaves the page open until
		// key -1 moves up to level 1.
		Phone.press(SELECT);
		assertEquals(8, Phone.state());
		Phone.press(SELECT);
		assertEquals("level 2 is not cleared", 8, Phone.state());
		Phone.press(-1);
		Phone.press(SELECT);
		Phone.waitFor("level 1", () -> Phone.state() == 0);
		assertEquals(0, Phone.get("currentLevel"));
	}

	@Test
	public void walkingAndJumpingStopAtSolidGround() throws Exception {
		Phone.play(0);
		Phone.place(180, 80);
		Phone.hold(RIGHT, 20);
		// At 2 pixels a frame he stops at 200, where his 8-pixel body meets the block at 208.
		assertEquals("the block stops him", 200, Phone.prince("x"));
		Phone.key("keyPressed", RIGHT);
		Phone.press(JUMP);
		Phone.frames(15);
		Phone.key("keyReleased", RIGHT);
		// He lands on the block's top at 80, which puts his 16-pixel body at y 64.
		assertEquals("he lands on the block", 64, Phone.prince("y"));
		assertTrue(Phone.prince("x") > 200);
	}

	@Test
	public void theDaggerGatesTheAttack() throws Exception {
		Phone.play(0);
		besideTheSandman();
		Phone.press(FIRE);
		// Without the dagger no stroke is made.
		assertEquals(0, Phone.thing("thingState", sandman));

		Phone.place(50, 80);
		Phone.hold(RIGHT, 10);
		assertEquals(6, Phone.get("messageIndex"));
		Phone.dismiss();
		assertEquals("he raises the dagger", 11, Phone.prince("action"));
		assertEquals(1, ((byte[]) Phone.get("SaveData", "progress"))[0]);
		// He holds the dagger up for 10 frames, and Prince.update returns early during them, so
		// the test waits before striking.
		Phone.frames(10);
		besideTheSandman();
		Phone.press(FIRE);
		assertEquals(1, Phone.thing("thingState", sandman));
	}

	@Test
	public void aSandmanKnockedDownGetsUpOrIsFinished() throws Exception {
		Phone.set("hintsOn", (byte) 1);
		Phone.play(0, 0);
		besideTheSandman();
		Phone.press(FIRE);
		assertEquals(1, Phone.thing("thingState", sandman));
		assertEquals("the tip to finish him", 17, Phone.get("messageIndex"));
		Phone.dismiss();
		// A knocked-down sandman counts down 40 frames and then stands up.
		Phone.waitFor("him to get up", () -> Phone.thing("thingState", sandman) == 0);

		Phone.set("hintsOn", (byte) 0);
		Phone.play(0, 0);
		besideTheSandman();
		Phone.press(FIRE);
		assertEquals(1, Phone.thing("thingState", sandman));
		assertEquals("no tip with hints off", -1, Phone.get("messageIndex"));
		// A second fresh press while he lies down finishes him.
		Phone.press(FIRE);
		assertEquals(2, Phone.thing("thingState", sandman));
	}

	@Test
	public void hitsAreCountedAndNoHealthFailsTheLevel() throws Exception {
		Phone.play(0, 0);
		besideTheSandman();
		// The sandman walks into him. hurtTimer then stops any further hit for 15 frames.
		Phone.waitFor("a hit", () -> (Integer) Phone.get("damageTaken") == 1);
		assertEquals(5, Phone.prince("health"));
		Phone.setPrince("health", 1);
		// At health 1 the next hit brings health to 0, and Prince.hurt fails the level.
		Phone.waitFor("the level to fail", () -> Phone.state() == 13);
		Phone.press(RIGHT_SOFT);
		Phone.waitFor("the retry", () -> Phone.state() == 0);
		// The retry starts the level over at full health: 6, because the extra-health item was not
		// found.
		assertEquals(6, Phone.prince("health"));
	}

	@Test
	public void theExitClearsTheLevelSavesTheRecordAndGoesOn() throws Exception {
		Phone.play(0, 0);
		Phone.place(336, 48);
		Phone.hold(RIGHT, 10);
		assertEquals(5, Phone.state());
		assertEquals(1, ((byte[]) Phone.get("clearedLevels"))[0]);
		RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record is 50 bytes. Progress starts at byte 0 and level 1's cleared flag is byte 10.
		assertEquals(50, record.length);
		assertEquals("the dagger is kept", 1, record[0]);
		assertEquals("level 1 is cleared", 1, record[10]);
		Phone.press(SELECT);
		Phone.waitFor("level 2", () -> Phone.state() == 0);
		assertEquals(1, Phone.get("currentLevel"));
	}

	@Test
	public void afterTheLastLevelTheEndingLeadsToTheMenu() throws Exception {
		Phone.play(5, 0, 1, 2, 3, 4, 5);
		Phone.place(424, 16);
		Phone.hold(RIGHT, 10);
		Phone.press(SELECT);
		assertEquals(10, Phone.state());
		// Select turns the ending's pages until the menu returns with the cursor on the level
		// select.
		while (Phone.state() == 10) {
			Phone.press(SELECT);
		}
		assertEquals(2, Phone.state());
		assertEquals(2, Phone.get("menuSelection"));
	}

	@Test
	public void thePausedTimeIsNotCounted() throws Exception {
		Phone.play(0, 0);
		Phone.press(RIGHT_SOFT);
		assertEquals(3, Phone.state());
		long before = (Long) Phone.get("startTime");
		Thread.sleep(1500L);
		Phone.set("pauseSelection", 1);
		byte hints = (Byte) Phone.get("hintsOn");
		Phone.press(SELECT);
		assertEquals("hints switch in the pause menu", (byte) (1 - hints), Phone.get("hintsOn"));
		Phone.set("pauseSelection", 0);
		Phone.press(SELECT);
		assertEquals(0, Phone.state());
		long played = (Long) Phone.get("now") - (Long) Phone.get("startTime");
		// The 1.5 s spent paused must not count toward play time. The 500 ms margin allows for the
		// frames around the pause.
		assertTrue("played " + before + " ms, then " + played, played < before + 500L);
	}
}
