/*
 * Checks the main menu as the running game handles it. It covers how init sets the cursor and
 * settings from the saved record, how the cursor wraps and skips, the hint and sound switches, the
 * text pages, and starting a new adventure. Before each test the cleared levels are wiped, sound
 * is switched on, and the screen goes back to the menu, state 2, for one frame.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main menu and its pages, and the records, as the phone runs them. */
public class MenuTest {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int SELECT = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void onTheMenu() throws Exception {
		Arrays.fill((byte[]) Phone.get("clearedLevels"), (byte) 0);
		Phone.set("soundOn", (byte) 1);
		Phone.set("state", 2);
		Phone.frames(1);
	}

	static void select(int item) throws Exception {
		Phone.set("menuSelection", item);
		Phone.press(SELECT);
	}

	/**
	 * Writes record 1, adding it first when the store is empty, so that init reads exactly these
	 * bytes.
	 */
	static void writeRecord(byte[] record) throws Exception {
		RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);
		if (store.getNumRecords() > 0) {
			store.setRecord(1, record, 0, record.length);
		} else {
			store.addRecord(record, 0, record.length);
		}
		store.closeRecordStore();
	}

	@Test
	public void theCursorStartsFromTheSavedRecord() throws Exception {
		byte[] record = new byte[50];
		record[0] = 1;
		record[10] = 1;
		record[20] = 0;
		record[21] = 1;
		// Byte 20 is written as 0 and sound comes out off. Bytes 30 and 31 hold the first score
		// with the low byte first: 139 + 1 * 256 = 395.
		record[30] = (byte) 0x8B;
		record[31] = 1;
		writeRecord(record);
		Phone.call(Phone.screen, "init");
		// With only level 1 cleared, the cursor starts on continue, item 1.
		assertEquals(1, Phone.get("menuSelection"));
		assertEquals(1, ((byte[]) Phone.get("SaveData", "progress"))[0]);
		assertEquals((byte) 0, Phone.get("soundOn"));
		assertEquals((short) 395, ((short[]) Phone.get("scores"))[0]);

		Arrays.fill(record, 10, 16, (byte) 1);
		writeRecord(record);
		Phone.call(Phone.screen, "init");
		// Bytes 10 to 15 all set mark every level cleared, so the cursor starts on the level
		// select, item 2.
		assertEquals(2, Phone.get("menuSelection"));

		// A record of any other length resets the progress.
		writeRecord(new byte[49]);
		Phone.call(Phone.screen, "init");
		assertEquals(0, Phone.get("menuSelection"));
		assertEquals(0, ((byte[]) Phone.get("clearedLevels"))[0]);
		assertEquals(0, ((byte[]) Phone.get("SaveData", "progress"))[0]);
	}

	@Test
	public void theMenuWrapsAndSkipsContinueOnceAllAreCleared() throws Exception {
		Phone.set("menuSelection", 0);
		Phone.press(UP);
		// There are eight items: up from 0 wraps to 7, and down from 7 wraps to 0.
		assertEquals(7, Phone.get("menuSelection"));
		Phone.press(DOWN);
		assertEquals(0, Phone.get("menuSelection"));
		// sound is cleared so the test can see the next move set it.
		Phone.set("sound", null);
		Phone.press(DOWN);
		assertEquals(1, Phone.get("menuSelection"));
		assertNotNull("a move plays its sound", Phone.get("sound"));

		Arrays.fill((byte[]) Phone.get("clearedLevels"), (byte) 1);
		Phone.set("menuSelection", 2);
		Phone.press(UP);
		// With every level cleared continue is skipped, so up from 2 lands on 0.
		assertEquals(0, Phone.get("menuSelection"));
	}

	@Test
	public void hintsAndSoundSwitchAndSoundOffSilencesEveryClip() throws Exception {
		byte hints = (Byte) Phone.get("hintsOn");
		select(3);
		assertEquals((byte) (1 - hints), Phone.get("hintsOn"));
		select(3);
		assertEquals(hints, Phone.get("hintsOn"));

		select(4);
		assertEquals((byte) 0, Phone.get("soundOn"));
		Phone.set("sound", null);
		Phone.press(DOWN);
		// With sound off, a cursor move sets no clip.
		assertNull("no clip plays with sound off", Phone.get("sound"));
		select(4);
		assertNotNull("sound on again plays the selection", Phone.get("sound"));
		assertEquals((byte) 1, Phone.get("soundOn"));
	}

	@Test
	public void theControlsAndAboutPagesTurnOnAnyKeyAndReturn() throws Exception {
		for (int item = 5; item <= 6; item++) {
			select(item);
			// Items 5 and 6 open states 11 and 12. The cap of 10 presses fails a page that never
			// returns to the menu.
			assertEquals(6 + item, Phone.state());
			int pages = 0;
			while (Phone.state() != 2) {
				Phone.press(SELECT);
				pages += 1;
				assertTrue(pages < 10);
			}
			assertTrue("the text is more than one page", pages > 1);
		}
	}

	@Test
	public void aNewAdventureAsksFirstThenTellsTheStoryAndClearsTheRecords() throws Exception {
		((byte[]) Phone.get("clearedLevels"))[0] = 1;
		select(0);
		// A cleared level makes item 0 ask first (state 7), and the left soft key goes back to the
		// menu.
		assertEquals(7, Phone.state());
		Phone.press(LEFT_SOFT);
		assertEquals(2, Phone.state());

		((byte[]) Phone.get("SaveData", "progress"))[0] = 1;
		select(0);
		Phone.press(RIGHT_SOFT);
		// The right soft key confirms. The story pages (state 9) then run until level 1 starts
		// with the cleared levels and progress reset.
		assertEquals(9, Phone.state());
		while (Phone.state() == 9) {
			Phone.press(SELECT);
		}
		Phone.waitFor("level 1", () -> Phone.state() == 0);
		assertEquals(0, Phone.get("currentLevel"));
		assertEquals(0, ((byte[]) Phone.get("clearedLevels"))[0]);
		assertEquals(0, ((byte[]) Phone.get("SaveData", "progress"))[0]);
	}
}
