/*
 * Selects main menu entry 7 by key codes, checks that -6 backs out to state 2 and that -7 ends the
 * MIDlet, seen as its threads stopping.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting from the main menu ends the MIDlet. */
public class QuitTest {
	@Test
	public void quitAsksAndYesEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.set("menuSelection", 7);
		Phone.press(-5);
		assertEquals(1, Phone.state());
		Phone.press(-6);
		assertEquals(2, Phone.state());
		Phone.press(-5);
		assertEquals(1, Phone.state());
		// Uses key rather than press, since press waits for frames, which stop coming once the
		// game loop ends.
		Phone.key("keyPressed", -7);
		Phone.waitFor("the game loop to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("MIDletThread")));
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("MIDletThread")));
	}
}
