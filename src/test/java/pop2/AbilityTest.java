/*
 * Checks each ability the prince can find by playing a level without it and then with it, and
 * comparing where he ends up or which state the game reaches. Play takes a level and the
 * SaveData.progress indices already found. Hints stay off so that no tip stops a move.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The powers the prince wins back: each move fails without its power and works with it. */
public class AbilityTest {
	static final int RIGHT = 54;
	static final int JUMP = 50;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.set("hintsOn", (byte) 0);
	}

	/** Jumps from where he stands, holding 6 and 2. */
	static void runningJump(int frames) throws Exception {
		Phone.key("keyPressed", RIGHT);
		Phone.key("keyPressed", JUMP);
		Phone.frames(frames);
		Phone.key("keyReleased", JUMP);
		Phone.key("keyReleased", RIGHT);
		Phone.frames(10);
	}

	@Test
	public void wallRunCrossesTheGapWhileTheEnergyLasts() throws Exception {
		Phone.play(1, 0);
		Phone.place(150, 64);
		runningJump(30);
		// Without the wall-run he drops into the pit. The extra 1 below is the wall-run's index in
		// progress.
		assertEquals("he falls into the pit", 96, Phone.prince("y"));

		Phone.play(1, 0, 1);
		Phone.place(150, 64);
		runningJump(30);
		assertEquals(64, Phone.prince("y"));
		assertTrue(Phone.prince("x") >= 216);
		int energy = Phone.prince("energy");
		// Each wall-run frame costs one of the 20 energy points. On the ground one point comes
		// back every 8 frames, so 40 frames give at most 5 back.
		assertTrue("the energy is spent", energy < 5);
		Phone.frames(40);
		assertTrue("and comes back slowly", Phone.prince("energy") > energy);
	}

	@Test
	public void wallJumpClimbsTheShaft() throws Exception {
		for (int found = 0; found <= 1; found++) {
			Phone.play(2, 0, found * 2);
			Phone.place(232, 80);
			Phone.key("keyPressed", RIGHT);
			Phone.press(JUMP);
			Phone.key("keyReleased", RIGHT);
			Phone.frames(2);
			Phone.press(JUMP);
			Phone.frames(6);
			Phone.press(JUMP);
			Phone.hold(RIGHT, 40);
			// Only with the wall-jump, index 2, does he climb out and reach the exit, state 5.
			// Without it the level is still in play, state 0.
			assertEquals(found * 5, Phone.state());
		}
	}

	@Test
	public void aDoubleTapRollsThroughTheLowPassage() throws Exception {
		for (int found = 0; found <= 1; found++) {
			Phone.play(3, 0, found * 3);
			Phone.place(50, 72);
			Phone.press(RIGHT);
			Phone.hold(RIGHT, 30);
			assertEquals(found == 1, Phone.prince("x") > 120);
		}
		// Presses ten seconds apart are no double tap.
		Phone.place(50, 72);
		// The roll is still found from the last pass of the loop, so only the gap between presses
		// keeps this from being a double tap.
		Phone.press(RIGHT);
		Phone.frames(130);
		Phone.hold(RIGHT, 30);
		assertTrue(Phone.prince("x") <= 120);
	}

	@Test
	public void fullEnergyFillsTheEnergy() throws Exception {
		Phone.play(5, 0, 1);
		Phone.place(168, 64);
		Phone.setPrince("energy", 0);
		Phone.hold(RIGHT, 8);
		// Message 10 is itemMessages[4], the full energy item (type 6), and it refills energy to
		// MAX_ENERGY.
		assertEquals(10, Phone.get("messageIndex"));
		assertEquals(20, Phone.prince("energy"));
	}

	@Test
	public void moreHealthRaisesTheMaximumForGood() throws Exception {
		Phone.play(4, 0);
		Phone.place(30, 72);
		Phone.hold(RIGHT, 10);
		assertEquals(12, Phone.get("messageIndex"));
		assertEquals(8, Phone.prince("maxHealth"));
		assertEquals(1, ((byte[]) Phone.get("SaveData", "progress"))[5]);
		// Level.start reads progress[5], so any later level starts him at 8 health instead of 6.
		Phone.play(0, 0, 5);
		assertEquals(8, Phone.prince("health"));
	}
}
