/*
 * Checks the things that stand in the prince's way: a box to break, a box to push, the saw, and
 * the archer's arrows. Each test plays a level with the dagger found and runs frames until a
 * position, a state or the damage count shows the outcome.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boxes, saws and archers in the levels. */
public class ObstacleTest {
	static final int RIGHT = 54;
	static final int FIRE = 53;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.set("hintsOn", (byte) 0);
	}

	@Test
	public void anAttackBreaksTheBoxInTheWay() throws Exception {
		Phone.play(2, 0);
		Phone.place(70, 80);
		Phone.hold(RIGHT, 10);
		// He stops at 80 against the box at 88. A stroke breaks the box and he walks on.
		assertEquals(80, Phone.prince("x"));
		Phone.press(FIRE);
		Phone.hold(RIGHT, 10);
		assertTrue(Phone.prince("x") > 88);
	}

	@Test
	public void aPushedBoxFallsIntoTheTrenchAndStopsTheSaw() throws Exception {
		Phone.play(3, 0);
		int box = Phone.find(9);
		int saw = Phone.find(10);
		Phone.place(150, 72);
		Phone.hold(RIGHT, 20);
		// Each frame he walks into the box moves it one pixel.
		assertTrue("the box moves", Phone.thing("thingX", box) > 168);
		Phone.hold(RIGHT, 60);
		Phone.waitFor("the box to fall", () -> Phone.thing("thingY", box) == 88);
		// Once the fallen box blocks the saw's path, the saw's speed is set to 0 for good.
		Phone.waitFor("the saw to stop", () -> Phone.thing("thingSpeed", saw) == 0);
		int x = Phone.thing("thingX", saw);
		Phone.frames(5);
		assertEquals(x, Phone.thing("thingX", saw));
	}

	@Test
	public void theSawHurtsAndTheRollPassesUnderIt() throws Exception {
		Phone.play(4, 0, 3);
		Phone.place(60, 72);
		// Press then hold makes a double tap, so he rolls 8 pixels high under the saw without a
		// hit. Walking the same stretch does take damage.
		Phone.press(RIGHT);
		Phone.hold(RIGHT, 45);
		assertTrue(Phone.prince("x") > 224);
		assertEquals(0, Phone.get("damageTaken"));

		Phone.place(60, 72);
		Phone.hold(RIGHT, 90);
		assertTrue((Integer) Phone.get("damageTaken") > 0);
	}

	@Test
	public void anArrowHurtsAndOneSentBackFellsTheArcher() throws Exception {
		Phone.play(4, 0);
		int archer = Phone.find(11);
		Phone.place(330, 72);
		Phone.waitFor("an arrow to hit", () -> (Integer) Phone.get("damageTaken") == 1);
		// The stroke covers 20 pixels from his x of 330 when he faces right, so an active arrow
		// left of 348 is within reach.
		Phone.waitFor("an arrow in reach", () -> {
			for (int i = 0; i < (Integer) Phone.get("Level", "thingCount"); i++) {
				if ((Phone.thing("thingType", i) == 12) && (Phone.thing("thingState", i) == 0)
						&& (Phone.thing("thingX", i) < 348)) {
					return true;
				}
			}
			return false;
		});
		Phone.press(FIRE);
		Phone.waitFor("the archer to fall", () -> Phone.thing("thingState", archer) == 2);
		// An arrow sent back hurts no one, and the fallen archer shoots no more, so the count
		// stays at 1.
		assertEquals(1, Phone.get("damageTaken"));
	}
}
