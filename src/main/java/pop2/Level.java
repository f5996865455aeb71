package pop2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One level in play: the prince and the things that c.bin places in the map. Positions are map
 * pixels; tiles are 8 pixels square.
 */
public class Level {
	static LevelEntry[] entries;
	static Prince player;
	static int cameraX;
	static int cameraY;
	static final int MAX_ENERGY = 20;
	/**
	 * Thing types: 1 sandman, 2 dagger, 3 wall-run, 4 wall-jump, 5 roll, 6 full energy, 7 more
	 * health, 8 box to break, 9 box to push, 10 saw, 11 archer, 12 arrow. Types 2 to 7 are found
	 * once and kept in SaveData.progress[type - 2].
	 */
	static final byte[] thingWidth = {0, 8, 8, 8, 8, 8, 8, 8, 16, 16, 8, 8, 6};
	static final byte[] thingHeight = {0, 16, 8, 8, 8, 8, 8, 8, 16, 16, 8, 16, 2};
	static final int[] thingColors = {0, 0, 16777215, 65535, 16711935, 65280, 255, 16711680,
			10053171, 6697728, 12632256, 13382451, 16777215};
	/** The message shown when an item of type 2 to 7 is found. */
	static final int[] itemMessages = {6, 7, 8, 9, 10, 12};
	static int thingCount;
	static int[] thingType = new int[48];
	static int[] thingX = new int[48];
	static int[] thingY = new int[48];
	/** 0 active, 1 knocked down (sandman) or sent back (arrow), 2 gone. */
	static int[] thingState = new int[48];
	static int[] thingTimer = new int[48];
	static int[] thingSpeed = new int[48];
	static int[] thingStart = new int[48];
	static int[] thingEnd = new int[48];
	static boolean opened;
	static boolean[] tipShown = new boolean[18];
	static int frame;

	void reset() {
		thingCount = 0;
	}

	/**
	 * Reads the level's things, 4 bytes each: type, x and y of the thing's lower left tile, and a
	 * parameter (a saw's path in tiles). Returns the bytes read.
	 */
	int load(DataInputStream stream, int size) throws IOException {
		int result = 0;
		while (result < size) {
			int type = stream.readByte();
			int x = stream.readUnsignedByte() * 8;
			int y = (stream.readUnsignedByte() + 1) * 8 - thingHeight[type];
			int param = stream.readUnsignedByte();
			result += 4;
			// An item already found stays with the prince and is not placed again.
			if ((type < 2) || (type > 7) || (SaveData.progress[type - 2] == 0)) {
				int i = add(type, x, y);
				thingStart[i] = x;
				thingEnd[i] = x + (param - 1) * 8;
				thingSpeed[i] = 2;
			}
		}
		return result;
	}

	static int add(int type, int x, int y) {
		int i = 0;
		// Reuses the slot of a thing that is gone, so arrows do not fill the table.
		while ((i < thingCount) && (thingState[i] != 2)) {
			i++;
		}
		if (i == thingCount) {
			thingCount += 1;
		}
		thingType[i] = type;
		thingX[i] = x;
		thingY[i] = y;
		thingState[i] = 0;
		thingTimer[i] = 0;
		return i;
	}

	void start() {
		LevelEntry entry = entries[GameScreen.currentLevel];
		player = new Prince();
		// The entry names the tile his feet stand in.
		player.x = entry.x * 8;
		player.y = entry.y * 8 - 8;
		player.facing = entry.facing;
		player.maxHealth = (SaveData.progress[5] != 0) ? 8 : 6;
		player.health = player.maxHealth;
		player.energy = MAX_ENERGY;
		opened = false;
		tipShown = new boolean[18];
		frame = 0;
		follow();
	}

	static void showMessage(int index) {
		GameScreen.messageIndex = index;
		GameScreen.messagePage = 0;
		// Keys are not taken for the first 600 ms, so a key held in play does not skip the text.
		GameScreen.messageEnd = GameScreen.now + 600L;
	}

	/** Shows a tip once a level, while hints are on. */
	static void tip(int index) {
		if ((GameScreen.hintsOn != 0) && (!tipShown[index])) {
			tipShown[index] = true;
			showMessage(index);
		}
	}

	static boolean overlaps(int i, int x, int y, int w, int h) {
		return (thingX[i] < x + w) && (x < thingX[i] + thingWidth[thingType[i]])
				&& (thingY[i] < y + h) && (y < thingY[i] + thingHeight[thingType[i]]);
	}

	static boolean touchesPlayer(int i) {
		return overlaps(i, player.x, player.y, 8, player.height);
	}

	/**
	 * True where solid tiles, boxes or a standing archer fill any pixel of the rectangle; thing
	 * self is left out.
	 */
	static boolean blocked(int x, int y, int w, int h, int self) {
		for (int ty = y >> 3; ty <= (y + h - 1) >> 3; ty++) {
			for (int tx = x >> 3; tx <= (x + w - 1) >> 3; tx++) {
				if (GameScreen.tileType(tx, ty) == 3) {
					return true;
				}
			}
		}
		for (int i = 0; i < thingCount; i++) {
			if ((i != self) && (thingState[i] == 0) && (thingType[i] >= 8) && (thingType[i] != 10)
					&& (thingType[i] != 12) && (overlaps(i, x, y, w, h))) {
				return true;
			}
		}
		return false;
	}

	/** True when feet this wide, at this height, stand on the top of a ledge tile. */
	static boolean ledgeAt(int x, int w, int feetY) {
		for (int tx = x >> 3; ((feetY & 7) == 0) && (tx <= (x + w - 1) >> 3); tx++) {
			if (GameScreen.tileType(tx, feetY >> 3) == 1) {
				return true;
			}
		}
		return false;
	}

	/** True when the rectangle rests on solid ground, a box or a ledge; thing self is left out. */
	static boolean standing(int x, int y, int w, int h, int self) {
		return (blocked(x, y + 1, w, h, self)) || (ledgeAt(x, w, y + h));
	}

	/** Walking into a box to push moves it one pixel, where nothing stops it. */
	static void push(int x, int y, int h, int step) {
		for (int i = 0; i < thingCount; i++) {
			if ((thingType[i] == 9) && (overlaps(i, x, y, 8, h))
					&& (!blocked(thingX[i] + step, thingY[i], 16, 16, i))) {
				thingX[i] += step;
			}
		}
	}

	/** A dagger stroke over the rectangle. */
	static void attack(int x, int y, int w, int h) {
		for (int i = 0; i < thingCount; i++) {
			if ((thingState[i] == 2) || (!overlaps(i, x, y, w, h))) {
				continue;
			}
			if (thingType[i] == 1) {
				// The first hit knocks a sandman down, a hit while he lies there finishes him.
				if (thingState[i] == 0) {
					thingState[i] = 1;
					thingTimer[i] = 40;
					tip(17);
				} else {
					thingState[i] = 2;
				}
				GameScreen.playSound(13, 1);
			} else if (thingType[i] == 8) {
				thingState[i] = 2;
				GameScreen.playSound(13, 1);
			} else if ((thingType[i] == 12) && (thingState[i] == 0)) {
				// The arrow goes back the way it came.
				thingSpeed[i] = -thingSpeed[i];
				thingState[i] = 1;
			}
		}
	}

	void update() {
		if (!opened) {
			// Level N opens with message N - 1.
			opened = true;
			showMessage(GameScreen.currentLevel);
			return;
		}
		frame += 1;
		player.update();
		for (int i = 0; (i < thingCount) && (GameScreen.state == 0); i++) {
			if (thingState[i] != 2) {
				updateThing(i);
			}
		}
		follow();
	}

	static void updateThing(int i) {
		int type = thingType[i];
		int dx = player.x - thingX[i];
		boolean near = (dx > -48) && (dx < 48) && (player.y - thingY[i] > -40)
				&& (player.y - thingY[i] < 40);
		if (type == 1) {
			if (thingState[i] == 1) {
				thingTimer[i] -= 1;
				if (thingTimer[i] == 0) {
					thingState[i] = 0;
				}
			} else {
				// He comes at the prince when the prince is near and on his floor.
				int feet = player.y + player.height - thingY[i] - 16;
				int step = (dx > 0) ? 1 : -1;
				if ((dx != 0) && (dx > -56) && (dx < 56) && (feet > -16) && (feet < 16)
						&& (!blocked(thingX[i] + step, thingY[i], 8, 16, -1))
						&& (standing(thingX[i] + step, thingY[i], 8, 16, -1))) {
					thingX[i] += step;
				}
				if (touchesPlayer(i)) {
					player.hurt();
				}
			}
		} else if (type <= 7) {
			if (touchesPlayer(i)) {
				thingState[i] = 2;
				SaveData.progress[type - 2] = 1;
				if (type == 6) {
					player.energy = MAX_ENERGY;
				} else if (type == 7) {
					player.maxHealth += 2;
					player.health += 2;
				}
				GameScreen.clearTop = true;
				GameScreen.playSound(10, 1);
				showMessage(itemMessages[type - 2]);
			}
		} else if (type == 8) {
			if (near) {
				tip(11);
			}
		} else if (type == 9) {
			// A box with nothing under it falls.
			for (int n = 0; (n < 2) && (!standing(thingX[i], thingY[i], 16, 16, i)); n++) {
				thingY[i] += 1;
			}
			if (near) {
				tip(14);
			}
		} else if (type == 10) {
			int x = thingX[i] + thingSpeed[i];
			if ((x < thingStart[i]) || (x > thingEnd[i])) {
				thingSpeed[i] = -thingSpeed[i];
			} else if (blocked(x, thingY[i], 8, 8, -1)) {
				// A box in its path stops it for good.
				thingSpeed[i] = 0;
			} else {
				thingX[i] = x;
			}
			if (touchesPlayer(i)) {
				player.hurt();
			}
			if (near) {
				tip(hasType(9) ? 13 : 15);
			}
		} else if (type == 11) {
			thingTimer[i] += 1;
			int feet = player.y + player.height - thingY[i] - 16;
			if ((dx > -112) && (dx < 112) && (feet > -8) && (feet < 8)) {
				tip(16);
				// Shoots along his row towards the prince every 25 frames.
				if (thingTimer[i] >= 25) {
					thingTimer[i] = 0;
					int dir = (dx > 0) ? 1 : -1;
					int arrow = add(12, thingX[i] + 1 + dir * 7, thingY[i] + 5);
					thingSpeed[arrow] = dir * 3;
				}
			}
		} else {
			thingX[i] += thingSpeed[i];
			// An arrow sent back fells the archer it reaches.
			for (int n = 0; (n < thingCount) && (thingState[i] == 1); n++) {
				if ((thingType[n] == 11) && (thingState[n] == 0)
						&& (overlaps(n, thingX[i], thingY[i], 6, 2))) {
					thingState[n] = 2;
					thingState[i] = 2;
				}
			}
			if (thingState[i] == 2) {
				return;
			} else if (blocked(thingX[i], thingY[i], 6, 2, -1)) {
				thingState[i] = 2;
			} else if ((thingState[i] == 0) && (touchesPlayer(i))) {
				thingState[i] = 2;
				player.hurt();
			}
		}
	}

	static boolean hasType(int type) {
		for (int i = 0; i < thingCount; i++) {
			if (thingType[i] == type) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the prince in the middle of the 128 x 96 view, and the view inside the map. */
	static void follow() {
		cameraX = Math.max(0, Math.min(player.x + 4 - 64, GameScreen.mapWidth * 8 - 128));
		cameraY = Math.max(0, Math.min(player.y + player.height - 56, GameScreen.mapHeight * 8 - 96));
	}

	void draw() {
		Graphics g = GameScreen.graphics;
		if (GameScreen.clearTop) {
			// Health in the top band, blinking below 40 %; energy beside it once wall-run is found.
			g.setClip(0, 0, 128, 16);
			if ((player.health * 10 / player.maxHealth >= 4) || (GameScreen.now % 600L < 300L)) {
				for (int i = 0; i < player.maxHealth; i++) {
					g.setColor((i < player.health) ? 16711680 : 4194304);
					g.fillRect(16 + i * 6, 5, 4, 6);
				}
			}
			if (SaveData.progress[1] != 0) {
				g.setColor(4210752);
				g.fillRect(82, 6, MAX_ENERGY * 2, 4);
				g.setColor(4243711);
				g.fillRect(82, 6, player.energy * 2, 4);
			}
		}
		g.setClip(0, 16, 128, 96);
		int left = -cameraX;
		int top = 16 - cameraY;
		// The exit tiles are marked green over the map.
		g.setColor(4243520);
		for (int ty = cameraY >> 3; ty <= (cameraY + 95) >> 3; ty++) {
			for (int tx = cameraX >> 3; tx <= (cameraX + 127) >> 3; tx++) {
				if (GameScreen.tileType(tx, ty) == 5) {
					g.fillRect(tx * 8 + left, ty * 8 + top, 8, 8);
				}
			}
		}
		for (int i = 0; i < thingCount; i++) {
			int type = thingType[i];
			int x = thingX[i] + left;
			int y = thingY[i] + top;
			if (thingState[i] == 2) {
				continue;
			} else if (type == 1) {
				// A sandman lying down is drawn from the lower half of his 16 x 16 image.
				if (thingState[i] == 0) {
					g.clipRect(x, y, 8, 16);
					g.drawImage(GameScreen.sandmanImage, x, y, 20);
				} else {
					g.clipRect(x - 4, y + 8, 16, 8);
					g.drawImage(GameScreen.sandmanImage, x - 4, y, 20);
				}
				g.setClip(0, 16, 128, 96);
			} else {
				g.setColor(thingColors[type]);
				if (type == 10) {
					g.fillArc(x, y, 8, 8, 0, 360);
				} else {
					g.fillRect(x, y, thingWidth[type], thingHeight[type]);
				}
			}
		}
		// He blinks while hurt.
		if ((player.hurtTimer & 2) == 0) {
			int x = player.x + left;
			int y = player.y + top;
			g.setColor(16777215);
			if (player.actionTimer > 0) {
				if (player.action == 11) {
					g.fillRect(x + 3, y - 6, 2, 6);
				} else if (player.action == 4) {
					g.fillRect((player.facing > 0) ? x + 8 : x - 6, y + 6, 6, 2);
				}
			}
			g.clipRect(x, y, 8, player.height);
			g.drawImage(GameScreen.princeImage, x, y, 20);
		}
	}
}
