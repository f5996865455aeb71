package pop2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator without a display, and reaches the running
 * game through the MIDlet's own class loader, which holds the game's classes.
 */
class Phone {
	static Object midlet;
	static Object screen;
	static ClassLoader loader;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"pop2.Pop2MIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		Field field = midlet.getClass().getDeclaredField("screen");
		field.setAccessible(true);
		screen = field.get(midlet);
		waitFor("the main menu", () -> state() == 2);
		// Four times the phone's speed: every rule counts frames, not time.
		set("frameDelay", 20L);
	}

	/** Starts level index as the level select does, with these items already found. */
	static void play(int index, int... found) throws Exception {
		byte[] progress = (byte[]) get("SaveData", "progress");
		java.util.Arrays.fill(progress, (byte) 0);
		for (int item : found) {
			progress[item] = 1;
		}
		set("currentLevel", index);
		set("state", 4);
		waitFor("the level", () -> (state() == 0) && ((Integer) get("messageIndex") == index));
		dismiss();
	}

	/** Pages through the message on screen, as a player does once it may be passed. */
	static void dismiss() throws Exception {
		while ((state() == 0) && ((Integer) get("messageIndex") >= 0)) {
			Thread.sleep(100L);
			press(-5);
		}
	}

	static Object player() throws Exception {
		return get("Level", "player");
	}

	static int prince(String name) throws Exception {
		Field field = player().getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Integer) field.get(player());
	}

	static void setPrince(String name, int value) throws Exception {
		Field field = player().getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(player(), value);
	}

	/** Puts the prince at a place of the map, at rest. */
	static void place(int x, int y) throws Exception {
		setPrince("x", x);
		setPrince("y", y);
		setPrince("vy", 0);
		frames(2);
	}

	/** The things of the level: index i of field name, such as thingX. */
	static int thing(String name, int i) throws Exception {
		return ((int[]) get("Level", name))[i];
	}

	/** The index of the first thing of this type in the level. */
	static int find(int type) throws Exception {
		int i = 0;
		while (thing("thingType", i) != type) {
			i++;
		}
		return i;
	}

	/** Holds a key for the frames given, or until the level is over. */
	static void hold(int code, int frames) throws Exception {
		key("keyPressed", code);
		for (int i = 0; (i < frames) && (state() == 0); i++) {
			frames(1);
		}
		key("keyReleased", code);
		frames(1);
	}

	static Field field(String className, String name) throws Exception {
		Field field = Class.forName("pop2." + className, true, loader).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field of GameScreen. */
	static Object get(String name) throws Exception {
		return get("GameScreen", name);
	}

	static Object get(String className, String name) throws Exception {
		return field(className, name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field("GameScreen", name).set(null, value);
	}

	static int state() throws Exception {
		return (Integer) get("state");
	}

	static Object call(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	static void key(String name, int code) throws Exception {
		Method method = screen.getClass().getDeclaredMethod(name, int.class);
		method.setAccessible(true);
		method.invoke(screen, code);
	}

	/** Presses a key, holds it for the frames given and lets it go. */
	static void press(int code, int frames) throws Exception {
		key("keyPressed", code);
		frames(frames);
		key("keyReleased", code);
		frames(1);
	}

	static void press(int code) throws Exception {
		press(code, 1);
	}

	/** Waits until the game has run this many more frames. */
	static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			long now = (Long) get("now");
			waitFor("a frame", () -> (Long) get("now") != now);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5L);
		}
	}
}
