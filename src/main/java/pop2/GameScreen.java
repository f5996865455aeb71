/*
 * Runs a 128x128 handset game as a single full-screen canvas: a thread loop calls update() and
 * then repaint(), and waits for paint to finish each frame before sleeping out the rest of an 80
 * ms frame. Key callbacks turn handset keys into seven action slots, which update() reads and
 * updateKeys() ages once per frame. The integer state selects the screen: splash, main menu,
 * pause, step-by-step level loading from bundled binary resources, play, results, failure, and
 * scrolling text pages; paint draws whichever one is current. Progress, settings and per-level
 * scores live in one 50-byte record. The play field comes from a wrap-around tile buffer, so only
 * newly exposed tile rows and columns are drawn as the camera moves.
 */
package pop2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {
	Pop2MIDlet midlet;
	static Level level;
	/**
	 * Nonzero keeps the main loop running; the quit confirmation or raw key -11 sets it to 0,
	 * after which run() ends the MIDlet.
	 */
	byte running = 1;
	static byte[][] soundData;
	static int soundCount;
	static Sound sound;
	/**
	 * Per-action key state: 0 idle, 1 pressed since the last update, 2 held, -1 released since the
	 * last update, 3 double tap of left or right during play. Slots 0-3 are the directions, 4 is
	 * fire during play, and 5 and 6 are soft actions that updateKeys clears after every frame.
	 */
	static byte[] keyState = new byte[7];
	/**
	 * Holds a press or release that arrives while its slot still shows the opposite edge, so
	 * update() sees the earlier edge for one frame before this one replaces it.
	 */
	static byte[] pendingKeys = new byte[7];
	/**
	 * Last action pressed, or -1 after clearInput; the text screens treat any value other than -1
	 * as "a key was pressed".
	 */
	static byte lastAction = -1;
	/**
	 * Frames since the last accepted press, counted by updateKeys; a left or right repeat within 4
	 * frames counts as a double tap.
	 */
	static int keyTicks;
	static boolean ignoreKeys = false;
	/**
	 * Set only for the length of a paint call and cleared at its end, so the static draw helpers
	 * may only run from inside paint.
	 */
	static Graphics graphics;
	static DirectGraphics directGraphics;
	static Image[] images = new Image[3];
	static Image miscImage;
	static Image princeImage;
	static Image sandmanImage;
	static Font font;
	/**
	 * Vertical spacing for all text, the font height plus 2 pixels.
	 */
	static short lineHeight;
	/**
	 * Wrap-around image of map tiles, screen size plus two tiles in each direction; it exists only
	 * in image mode 1.
	 */
	Image buffer;
	static Image tileImage;
	static byte[] tileData;
	static int mapWidth;
	static int mapHeight;
	static int tileWidth = 8;
	static int tileHeight = 8;
	/**
	 * When true, the next drawMap redraws every visible tile instead of only the newly exposed
	 * edges.
	 */
	static boolean bufferDirty;
	/**
	 * Read from the level header; loadGraphics indexes tilePaths with tileSet - 3, so values 3 to
	 * 5 select one of the three tile sheets.
	 */
	static int tileSet;
	int tilesPerRow;
	/**
	 * Inclusive tile column and row ranges currently held in buffer; drawMap compares them with
	 * the camera's range to find which tiles it must draw.
	 */
	int bufferTileX;
	int bufferEndX;
	int bufferTileY;
	int bufferEndY;
	int bufferWidth;
	int bufferHeight;
	/**
	 * Requests to blank the 16-pixel strips above and below the 96-pixel map area on the next play
	 * frame.
	 */
	static boolean clearTop;
	static boolean clearBottom;
	/**
	 * Index into messages shown during play, or -1 for none; while it is 0 or more, level updates
	 * stop and input is swallowed.
	 */
	static int messageIndex;
	static int messagePage;
	static long messageEnd;
	static int scrollOffset;
	static boolean textDone;
	static String currentLine;
	final String[] mainMenuItems = {"开始冒险", "继续冒险", "自由选关", "提示：", "声音：", "操作说明", "关于", "退出"};
	final String[] pauseMenuItems = {"返回冒险", "提示：", "声音：", "退出", "主菜单"};
	static final String[] tilePaths = {"/level3_tile.png", "/level2_tile.png", "/level1_tile.png"};
	/**
	 * Text shown on the scrolling pages uses '^' as the line separator, which drawScrollingText
	 * and drawPage split on.
	 */
	final String credits = "信息与支持^www.studio.example^support@studio.example^^波斯王子：时之沙^版本 1.0.1^© 2003 示例工作室^制作人员^^<项目管理>^Jordan Roe^^<出品人>^张三^<游戏设计>^张三^^<程  序>^李  四^赵  五^^<美术设计>^钱  六^孙  七^周  八^^<音效设计>^Morgan Roe^<游戏测试>^吴  九^郑  十^陈  一^林  二^Avery Doe^Blair Doe^Casey Doe^Drew Doe^Emery Doe^Finley Doe^Gray Doe^Harper Doe";
	/**
	 * Each '^'-separated line of a message is one page at the bottom of the play screen; finishing
	 * message 6 also sets an action on the player.
	 */
	static final String[] messages = {"我必须找到时之沙，^但我的刀不见了，^必须先找回它。",
			"我应该搜索城堡里所^有的地方，找到时^之沙就可以释放我的^能力。",
			"我的直觉告诉我，^这里一定有我需要的^东西，我最好仔细地^检查。",
			"这里到处都是危险的^陷阱，敌人似乎更加^凶猛，我应该要^小心谨慎。",
			"这座城堡里机关重重，^我相信这里同样有^不少有用的东西。",
			"我终于恢复了所有的^能力，现在是结束^这一切的时候了。",
			"找回了刀，按5键攻击。",
			"我得到了飞墙术，^跳到空中时，按住2键^可以在墙壁上飞快的^前进，但我的能量^有限，消耗后只能^慢慢的恢复。",
			"我得到了蹬墙术，^跳到竖立的墙壁后，^按2键可以转身向上^跳跃。",
			"我得到了滚地术，^双击并按住4或6键可^以快速滚过狭窄的^通道。",
			"我恢复了所有的能量。",
			"我可以打碎这个箱子。",
			"我的生命上限提升了。",
			"这个锯齿太危险了，^不过这箱子也许有用。",
			"看来我要带这个箱子^到很远地方了。",
			"我想我可以用滚地术^躲过这锯齿。",
			"弓箭手！要注意他的^箭，我可以用刀把箭^打回去。",
			"当敌人倒下后，按5键^用匕首彻底杀死他。"};
	final String controlsText = "操作说明^^2： 跳，向上爬^8： 向下爬^4： 左移^6： 右移^^5：^选择（菜单中）^攻击（游戏中）^^右功能键：^选择（菜单中）^暂停（游戏中）";
	final String story = "在很久以前的波斯王^国，沙拉曼国王带着^他年轻的王子一起远^征印度。他们在印度^王国的背叛者，宰相^维齐尔的帮助下，顺^利的攻进了皇宫。作^为回报，维齐尔要求^波斯王子帮他找出藏^在皇宫顶层并由重兵^看守的魔法匕首，波^斯王子很爽快的答应^了他的请求，然而他^并不知道，贪婪的维^齐尔真正的目标是：^时之沙！";
	final String endingText = "波斯王子终于用他的^匕首保卫了家园并杀^死了罪恶的维齐尔。^时之沙也回到了印度，^保佑着那里的人们安^宁和快乐的生活，人^们将永远不会忘记他^们的英雄：波斯王子！";
	/**
	 * Indexed by score / 100, capped at 4.
	 */
	final String[] ranks = {"合  格", "高  手", "专  家", "大  师", "宗  师"};
	/**
	 * Frame handshake: run() sets it to 0 before repaint and spins until paint sets it back to 1.
	 */
	byte frameDone;
	/**
	 * One flag per level, nonzero once cleared; stored in record bytes 10 to 15.
	 */
	static byte[] clearedLevels = new byte[6];
	static byte soundOn = 1;
	static byte hintsOn = 1;
	/**
	 * loadRecords accepts the stored record only if it is exactly 50 bytes long.
	 */
	static byte[] recordBuffer = new byte[50];
	static short[] scores = new short[6];
	static int state;
	static int currentLevel;
	/**
	 * Step counter for the loading state; steps that finish or fail set it to -1 so the increment
	 * after the switch brings it back to 0.
	 */
	static int loadStep;
	static int menuSelection;
	/**
	 * -1 whenever the pause menu is not active; the quit confirmation uses it to choose whether to
	 * return to pause or to the main menu, and whether to draw the map behind.
	 */
	static int pauseSelection = -1;
	static int damageTaken;
	/**
	 * Holds the level start timestamp during play; pause turns it into milliseconds played and
	 * resume turns it back into a timestamp, so paused time is excluded; finishLevel turns it into
	 * seconds.
	 */
	static long startTime;
	static long frameDelay = 80L;
	static long elapsed;
	static long now;
	static int keySequence;

	/**
	 * Fetches the small system font once; lineHeight derived from it spaces every line of text
	 * drawn later.
	 */
	public GameScreen(Pop2MIDlet midlet) {
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (short) (font.getHeight() + 2);
	}

	/**
	 * Loads sounds, the level section table, menu graphics and saved records in that order. The
	 * menu cursor starts on the first item when level 0 has never been cleared, on the third when
	 * the last level has been cleared, and otherwise on the second.
	 */
	void init() {
		level = new Level();
		loadSounds();
		loadSectionTable();
		loadGraphics(true);
		loadRecords();
		loadStep = 0;
		scrollOffset = 0;
		state = 2;
		if (clearedLevels[0] == 0) {
			menuSelection = 0;
		} else if (clearedLevels[5] > 0) {
			menuSelection = 2;
		} else {
			menuSelection = 1;
		}
	}

	public void run() {
		// serviceRepaints paints the splash state synchronously, so it is on screen while init()
		// does its slower loading; the sleep then keeps it up for at least another second.
		state = 6;
		repaint();
		serviceRepaints();
		init();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
		while (running != 0) {
			// At paint time elapsed still holds the previous frame's start time, and drawMenuItem
			// uses it as a clock for blinking.
			elapsed = now;
			now = System.currentTimeMillis();
			update();
			frameDone = 0;
			repaint();
			// Spins until paint sets frameDone, so the next update never begins before the current
			// frame has been drawn.
			while (frameDone == 0) {
				Thread.yield();
			}
			try {
				// Sleeps away the rest of the frame: a frame that took 30 ms sleeps 50 ms. A
				// negative value, from the clock moving back, skips the sleep.
				elapsed = System.currentTimeMillis() - now;
				if ((elapsed >= 0L) && (elapsed < frameDelay)) {
					Thread.sleep(frameDelay - elapsed);
				}
			} catch (Exception e) {
			}
		}
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}

	/**
	 * Only acts during play: it opens the pause menu on its first item and converts startTime into
	 * milliseconds already played. Also called when the canvas is hidden.
	 */
	void pause() {
		if (state == 0) {
			pauseSelection = 0;
			state = 3;
			startTime = now - startTime;
		} else if (state == 4) {
			Thread.yield();
		}
	}

	/**
	 * Score is 500 minus seconds taken, minus 30 per point of damage, plus a per-level bonus,
	 * clamped at 0. Example: level index 3 (bonus 70), 120 seconds and 2 damage gives 500 - 120 -
	 * 60 + 70 = 390, which paint shows as rank 3. A clear marks the level and saves records before
	 * showing the results screen; a failure shows the retry screen.
	 */
	static void finishLevel(boolean cleared) {
		int bonus;
		switch (currentLevel) {
		case 0:
			bonus = 50;
			break;
		case 3:
			bonus = 70;
			break;
		case 4:
			bonus = 80;
			break;
		case 5:
			bonus = 120;
			break;
		default:
			bonus = 60;
		}
		// Drops play graphics so that the next loadGraphics reloads the tile sheet for the next
		// level's tile set.
		unloadGraphics(false);
		if (cleared) {
			clearedLevels[currentLevel] = 1;
			startTime = (now - startTime) / 1000L;
			scores[currentLevel] = (short) (500L - startTime - damageTaken
					* 30 + bonus);
			if (scores[currentLevel] < 0) {
				scores[currentLevel] = 0;
			}
			playSound(8, 1);
			saveRecords();
			state = 5;
		} else {
			state = 13;
		}
	}

	/**
	 * Ages key edges once per frame: an unseen press becomes held and a release becomes idle,
	 * unless a queued edge replaces it. Only slots 0-4 are aged; slots 5 and 6 are cleared, so a
	 * soft key counts for exactly one update.
	 */
	static void updateKeys() {
		keyTicks += 1;

		for (int i = 0; i <= 4; i++) {
			if (pendingKeys[i] == 0) {
				if (keyState[i] == 1) {
					keyState[i] = 2;
				} else if (keyState[i] == -1) {
					keyState[i] = 0;
				}
			} else {
				keyState[i] = pendingKeys[i];
				pendingKeys[i] = 0;
			}
		}
		keyState[5] = 0;
		keyState[6] = 0;
	}

	/**
	 * Advances whichever screen the state selects, then ages keys last, so a key pressed between
	 * frames reads as 1 in exactly one update.
	 */
	void update() {
		if (ignoreKeys) {
			ignoreKeys = false;
		}
		switch (state) {
		case 0:
			if (messageIndex < 0) {
				if (keyState[6] >= 1) {
					pause();
				} else {
					level.update();
				}
			}
			break;
		case 1:
			// Quit confirmation: the "no" key returns to the pause menu if pauseSelection shows
			// play was paused, otherwise to the main menu.
			if (keyState[5] >= 1) {
				state = (pauseSelection < 0) ? 2 : 3;
				clearBottom = true;
			} else if (keyState[6] >= 1) {
				running = 0;
			}
			break;
		case 2:
			if (keyState[6] >= 1) {
				switch (menuSelection) {
				case 0:
					// Starting a new game moves the cursor to the second item for the next visit,
					// and asks for confirmation first when saved progress exists; otherwise it
					// goes straight to the story.
					menuSelection += 1;
					state = (clearedLevels[0] > 0) ? 7 : 9;
					break;
				case 1:
					// Continue picks the first level not yet cleared; if all are cleared,
					// currentLevel is left unchanged.
					for (int i = 0; i < 6; i++) {
						if (clearedLevels[i] == 0) {
							currentLevel = i;
							break;
						}
					}
					state = 4;
					break;
				case 2:
					state = 8;
					break;
				case 3:
					hintsOn = (byte) (1 - hintsOn);
					break;
				case 4:
					soundOn = (byte) (1 - soundOn);
					break;
				case 5:
					state = 11;
					break;
				case 6:
					state = 12;
					break;
				case 7:
					state = 1;
				}

				scrollOffset = 0;
				playSound(11, 1);
				// Clears input so the key that made the choice does not also act on the next
				// screen.
				clearInput();
			} else if ((keyState[0] == 1) || (keyState[2] == 1)) {
				playSound(9, 1);
				// Moves up with wrap-around, e.g. from 0 to 7. Stepping up onto the second item
				// skips to the first when the last level is cleared; moving down can still land on
				// it, and paint then shifts it to the third.
				menuSelection = (menuSelection + 8 - 1) % 8;
				if ((menuSelection == 1) && (clearedLevels[5] > 0)) {
					menuSelection = 0;
				}
			} else if ((keyState[1] == 1) || (keyState[3] == 1)) {
				playSound(9, 1);
				menuSelection = (menuSelection + 1) % 8;
			}

			break;
		case 3:
			if (keyState[6] >= 1) {
				switch (pauseSelection) {
				case 0:
					pauseSelection = -1;
					state = 0;
					// Resuming turns milliseconds played back into a start timestamp, so time
					// spent paused is not counted.
					startTime = now - startTime;
					break;
				case 1:
					hintsOn = (byte) (1 - hintsOn);
					break;
				case 2:
					soundOn = (byte) (1 - soundOn);
					break;
				case 3:
					state = 1;
					break;
				case 4:
					pauseSelection = -1;
					// Leaving to the main menu drops play graphics so the next level loads its own
					// tile sheet.
					unloadGraphics(false);
					state = 2;
				}

				playSound(11, 1);
				clearInput();
				clearTop = true;
				clearBottom = true;
			} else if ((keyState[0] == 1) || (keyState[2] == 1)) {
				playSound(9, 1);
				pauseSelection = (pauseSelection + 5 - 1) % 5;
			} else if ((keyState[1] == 1) || (keyState[3] == 1)) {
				playSound(9, 1);
				pauseSelection = (pauseSelection + 1) % 5;
			}

			break;
		case 4:
			// Level loading runs one step per frame
			try {
				switch (loadStep) {
				// Step 0 frees tile data and releases menu images before the level files are read;
				// step 3 must follow step 1 because the tile sheet depends on the tileSet that
				// loadLevel reads.
				case 0:
					tileData = null;
					level.reset();
					setImageMode(0);
					break;
				case 1:
					// A result of 0 means the level data could not be read, so loading stops and
					// the main menu returns.
					if (loadLevel() == 0) {
						tileData = null;
						state = 2;
						loadStep = -1;
					}
					break;
				case 2:
					if (loadEntities() == 0) {
						level.reset();
						state = 2;
						loadStep = -1;
					}
					break;
				case 3:
					loadGraphics(false);
					break;
				case 4:
					setImageMode(1);
					break;
				case 5:
					level.start();
					clearTop = true;
					clearBottom = true;
					clearInput();
					playSound(7, 1);
					messageIndex = -1;
					messagePage = -1;
					messageEnd = 0L;
					damageTaken = 0;
					// The play timer starts here, after loading, so load time is not scored.
					startTime = now;
					state = 0;

					loadStep = -1;
				}

				loadStep += 1;
			} catch (Exception e) {
				unloadGraphics(false);
				state = 2;
				loadStep = 0;
			}

			break;
		case 5:
			if (keyState[6] >= 1) {
				// After the last level, select plays the ending text; otherwise it loads the next
				// level. The "no" key goes to the main menu with currentLevel already advanced.
				if (currentLevel == 5) {
					currentLevel = 0;
					scrollOffset = 0;
					clearInput();
					state = 10;
					playSound(14, 1);
				} else {
					currentLevel += 1;
					state = 4;
				}
			} else if ((keyState[5] >= 1) && (currentLevel != 5)) {
				currentLevel += 1;
				state = 2;
			}
			break;
		case 7:
			// Confirming the delete leads to the story screen, whose end wipes progress and starts
			// level 0.
			if (keyState[6] >= 1) {
				scrollOffset = 0;
				state = 9;
				clearInput();
			} else if (keyState[5] >= 1) {
				state = 2;
			}

			break;
		case 8:
			if (keyState[5] >= 1) {
				playSound(11, 1);
				state = 2;
			} else if (keyState[6] >= 1) {
				// Only cleared levels can be replayed from level select.
				if (clearedLevels[currentLevel] > 0) {
					playSound(11, 1);
					state = 4;
				}
			} else if (keyState[0] == 1) {
				playSound(9, 1);
				currentLevel = (currentLevel + 6 - 1) % 6;
			} else if (keyState[1] == 1) {
				playSound(9, 1);
				currentLevel = (currentLevel + 1) % 6;
			}

			break;
		case 9:
			// The story ends only after drawScrollingText has shown the final line and a key is
			// pressed; then saved progress is cleared and level 0 loads.
			if ((textDone) && (lastAction != -1)) {
				clearRecords();
				currentLevel = 0;
				state = 4;
			}
			break;
		case 10:
			if ((textDone) && (lastAction != -1)) {
				state = 2;
				menuSelection = 2;
			}
			break;
		case 11:
		case 12:
			if ((textDone) && (lastAction != -1)) {
				state = 2;
			}
			break;
		case 13:
			if (keyState[6] >= 1) {
				state = 4;
			} else if (keyState[5] >= 1) {
				state = 2;
			}

			break;
		}

		updateKeys();
	}

	/**
	 * Keeps the Graphics in static fields so the draw helpers can reach it, and clears them at the
	 * end of the call.
	 */
	public void paint(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		switch (state) {
		case 6:
			// The splash image is loaded, drawn centred and released in the same paint.
			loadImage(0, "/gameloft.png");
			if (images[0] != null) {
				g.setClip(0, 0, 128, 128);
				g.drawImage(images[0], 64, 64, 3);
				images[0] = null;
			}
			break;
		case 2:
			// Shifts the cursor off the second item when the last level is cleared, which covers
			// moving down onto it.
			if ((menuSelection == 1) && (clearedLevels[5] > 0)) {
				menuSelection = 2;
			}
			drawFrame(2);
			drawMenuItem(80, menuSelection, 16770143);
			drawCursor(0);
			break;
		case 1:
		case 0:
		case 3:
			// The quit confirmation draws over the map only when it was opened from the pause
			// menu; from the main menu it draws the plain frame.
			if ((state != 1) || (pauseSelection >= 0)) {
				drawMap(Level.cameraX, Level.cameraY);
				if (clearTop) {
					g.setClip(0, 0, 128, 128);

					g.setColor(0);
					g.fillRect(0, 0, 128, 16);

					drawCursor(1);
				}
				level.draw();
				clearTop = false;
				if (clearBottom) {
					clearBottom = false;
					g.setClip(0, 0, 128, 128);

					g.setColor(0);
					g.fillRect(0, 112, 128, 16);
				}
			} else {
				drawFrame(1);
			}
			if (state == 1) {
				drawText("要退出游戏吗？", 64, 50, 16711422, -1, 17);
				drawSoftKeys("否", "是");
			} else if (state == 0) {
				if (messageIndex < 0) {
					// Below 40 percent health the top strip is redrawn each frame, e.g. 3 of 10
					// gives 3 * 10 / 10 = 3, which is below 4.
					if ((Level.player != null) && (Level.player.health * 10 / Level.player.maxHealth < 4)) {
						clearTop = true;
					}
				} else {
					// drawPage returns true once the page index is past the last line, which ends
					// the message.
					if (drawPage(messages[messageIndex], messagePage)) {
						if (messageIndex == 6) {
							Level.player.setAction(11, 1);
						}
						messageIndex = -1;
						messagePage = -1;
					} else if ((messageEnd == 0L) && (lastAction > -1)) {
						messagePage += 1;
					} else if (now > messageEnd) {
						messageEnd = 0L;
					}
					// Input is cleared on every message frame so keys used to page through text
					// never reach the level.
					clearInput();
					clearBottom = true;
				}
			} else {
				drawText("第 " + (currentLevel + 1) + " 关", 64, 50 - lineHeight,
						16711422, 0, 17);
				drawText("暂  停", 64, 52, 16711422, 0, 17);
				drawMenuItem(80, pauseSelection, 16711422);
			}
			drawCursor(0);
			break;
		case 4:
			// The title is drawn only at step 0, because later steps free the frame images.
			if (loadStep == 0) {
				drawFrame(2);
				drawText("第 " + (currentLevel + 1) + " 关", 64, 80, 16711422, -1,
						17);
			}
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			drawFrame(1);
			drawCursor(0);
			if (state == 11) {
				drawScrollingText(controlsText);
			} else if (state == 12) {
				drawScrollingText(credits);
			} else if (state == 9) {
				drawScrollingText(story);
			} else {
				drawScrollingText(endingText);
			}
			break;
		case 13:
			drawFrame(1);
			drawText("过关失败", 64, 50, 16711422, -1, 17);
			drawSoftKeys("主菜单", "再冒险");
			break;
		case 7:
			drawFrame(1);
			drawText("要删除所有", 64, 50 - lineHeight, 16711422, -1, 17);
			drawText("以前的数据吗？", 64, 50, 16711422, -1, 17);
			drawSoftKeys("否", "是");
			break;
		case 8:
			drawFrame(1);
			for (int i = -2; i <= 2; i++) {
				drawLevelItem(i);
			}
			drawSoftKeys("主菜单", "选择");
			break;
		case 5:
			drawFrame(1);
			drawText("时间： ", 25, 40 - lineHeight, 16711422, -1, 20);
			drawText("受伤： ", 25, 40, 16711422, -1, 20);
			drawText("得分： ", 25, 40 + lineHeight, 16711422, -1, 20);
			drawText(startTime + "秒", 103, 40 - lineHeight, 16711422, -1, 24);
			drawText(damageTaken + "", 103, 40, 16711422, -1, 24);
			drawText(scores[currentLevel] + "", 103, 40 + lineHeight, 16711422,
					-1, 24);
			// Rank is score / 100 capped at 4; e.g. 390 gives index 3, and scores of 400 or more
			// all give the top rank.
			int rank = scores[currentLevel] / 100;
			if (rank > 4) {
				rank = 4;
			}
			// Shows the rank text during the second half of each second, so it blinks.
			if (now % 1000L > 500L) {
				drawText(ranks[rank], 64, 40 + lineHeight * 3, 16711168, -1, 17);
			}
			if (currentLevel == 5) {
				drawSoftKeys(null, "继续");
			} else {
				drawSoftKeys("主菜单", "继续");
			}
			break;
		}

		frameDone = 1;
		graphics = null;
		directGraphics = null;
	}

	/**
	 * A shadow of 0 or more draws an outline by repeating the text one pixel left, right, up and
	 * down in that color; -1 draws no outline. The clip is reset first, because the tile and
	 * sprite code leaves small clips behind.
	 */
	static void drawText(String text, int x, int y, int color, int shadow,
			int anchor) {
		graphics.setFont(font);
		graphics.setClip(0, 0, 128, 128);
		if (shadow >= 0) {
			graphics.setColor(shadow);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private void drawFrame(int frameType) {
		graphics.setClip(0, 0, 128, 128);

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);

		setImageMode(3);
		graphics.drawImage(images[0], 0, 0, 20);
		if (frameType > 1) {
			setImageMode(2);
			graphics.setClip(0, 20, 128, 35);
			graphics.drawImage(images[2], 0, 20, 20);
			drawText("© 2003 示例工作室", 64, 108, 65535, -1, 17);
		}
	}

	/**
	 * Draws only the selected item, centred. The modulo lets negative values wrap, e.g. pause
	 * selection -1 shows item 4, and the hints and sound items get an on or off suffix.
	 */
	private void drawMenuItem(int y, int selected, int color) {
		if (state == 2) {
			selected = (selected + 8) % 8;
			String s = mainMenuItems[selected];
			if (selected == 3) {
				s = s + ((hintsOn != 0) ? "开" : "关");
			} else if (selected == 4) {
				s = s + ((soundOn != 0) ? "开" : "关");
			}
			drawText(s, 64, y, color, -1, 17);
		} else {
			selected = (selected + 5) % 5;
			String s = pauseMenuItems[selected];
			if (selected == 1) {
				s = s + ((hintsOn != 0) ? "开" : "关");
			} else if (selected == 2) {
				s = s + ((soundOn != 0) ? "开" : "关");
			}

			drawText(s, 64, y, color, 0, 17);
		}
		// Blinking arrows on both sides of the selected item
		if (elapsed % 1000L > 500L) {
			graphics.setClip(20, y + 3, 5, 9);
			// Each arrow is cut from miscImage by clipping a 5x9 window and offsetting the whole
			// sheet so the wanted cell falls inside it.
			graphics.drawImage(miscImage, -19, y + 3 - 69, 20);
			graphics.setClip(102, y + 3, 5, 9);
			graphics.drawImage(miscImage, 59, y + 3 - 69, 20);
		}
	}

	/**
	 * Draws a level label at an offset from -2 to 2 around the current level, wrapping over six
	 * levels; e.g. level 0 with offset -2 shows level index 4. Labels for uncleared levels use
	 * half the packed color value.
	 */
	private void drawLevelItem(int offset) {
		int level = (currentLevel + offset + 6) % 6;
		int color = (offset == 0) ? 16711168 : 65278;
		if (clearedLevels[level] == 0) {
			color /= 2;
		}
		drawText("第 " + (level + 1) + " 关", 64, 50 + lineHeight * offset,
				color, -1, 17);
	}

	/**
	 * Either label may be null to leave that side empty; the left label is anchored left and the
	 * right one anchored right on the bottom line.
	 */
	private static void drawSoftKeys(String left, String right) {
		if (left != null) {
			drawText(left, 2, 128 - lineHeight, 16711422, 0, 20);
		}
		if (right != null) {
			drawText(right, 126, 128 - lineHeight, 16711422, 0, 24);
		}
	}

	/**
	 * Cursor 0 takes a 9x5 cell from miscImage to the bottom-right corner; cursor 1 takes a 9x11
	 * cell to the top-left corner.
	 */
	private static void drawCursor(int cursor) {
		if (cursor == 0) {
			graphics.setClip(118, 122, 9, 5);

			graphics.drawImage(miscImage, 106, 87, 20);
		} else {
			graphics.setClip(3, 3, 9, 11);

			graphics.drawImage(miscImage, -25, -3, 20);
		}
	}

	/**
	 * Splits text at '^' and lays lines out lineHeight + 1 pixels apart in a 7-line window
	 * starting at y 10. Lines above the window, from earlier pages, are walked but not drawn. When
	 * the last line is reached inside the window, textDone is set; otherwise a key press moves the
	 * window down 7 lines. Each line has a darker copy one pixel right and down.
	 */
	private void drawScrollingText(String text) {
		int startIndex = 0;
		int maxLines = 7;
		int y = 10 - scrollOffset * (lineHeight + 1);

		textDone = false;
		while (y < 10 + (lineHeight + 1) * maxLines) {
			int endIndex = text.indexOf('^', startIndex);
			if (endIndex == -1) {
				endIndex = text.length();
			}

			currentLine = text.substring(startIndex, endIndex);
			if (y >= 10) {
				drawText(currentLine, 65, y + 1, 4473924, -1, 17);
				drawText(currentLine, 64, y, 16770143, -1, 17);
			}
			y += lineHeight + 1;
			startIndex = endIndex + 1;
			if (startIndex > text.length()) {
				textDone = true;
				return;
			}
		}
		// Any key scrolls to the next page
		if (lastAction != -1) {
			scrollOffset += maxLines;
			clearInput();
		}
	}

	/**
	 * Walks the '^'-separated lines to line pageIndex, draws it just above the bottom edge and
	 * returns false. Any page index outside the message's line range returns true without drawing.
	 */
	static boolean drawPage(String text, int pageIndex) {
		int startIndex = 0;
		boolean done = true;
		int lineIndex = 0;
		while (true) {
			int endIndex = text.indexOf('^', startIndex);
			if (endIndex == -1) {
				endIndex = text.length();
			}
			if (lineIndex == pageIndex) {
				drawText(text.substring(startIndex, endIndex), 64, 128
						- lineHeight - 1, 16777215, 0, 17);
				done = false;
				break;
			}
			startIndex = endIndex + 1;
			if (startIndex > text.length()) {
				break;
			}
			lineIndex++;
		}
		return done;
	}

	// Modes: 0 = none, 1 = map buffer, 2 = menu and background, 3 = background
	void setImageMode(int mode) {
		int current = 0;
		if (buffer != null) {
			current = 1;
		} else if (images[2] != null) {
			current = 2;
		} else if (images[0] != null) {
			current = 3;
		}

		if (current == mode) {
			return;
		}
		if (current == 1) {
			buffer = null;
			System.gc();
		}

		if ((mode == 1) || (mode == 0)) {
			images[2] = null;
			images[0] = null;
			System.gc();
			if (mode == 1) {
				tilesPerRow = (tileImage.getWidth() / tileWidth);
				// Screen width plus two tiles, rounded down to a multiple of the tile width: with
				// 8-pixel tiles, (128 + 16) & ~7 = 144, or 18 columns. The height works the same
				// way from 96: 112. The mask assumes power-of-two tile sizes.
				bufferWidth = (128 + tileWidth * 2 & ~(tileWidth - 1));
				bufferHeight = (96 + tileHeight * 2 & ~(tileHeight - 1));
				buffer = Image.createImage(bufferWidth, bufferHeight);
				bufferDirty = true;
			}
		} else {
			if ((mode == 2) && (images[2] == null)) {
				loadImage(2, "/menu.png");
			}
			if (images[0] == null) {
				loadImage(0, "/background.png");
			}
			graphics.setClip(0, 0, 128, 128);
		}
	}

	static void loadImage(int imageIndex, String path) {
		try {
			// Checks that the resource exists before creating the image, so a missing file leaves
			// the slot unchanged; errors are swallowed.
			InputStream stream = path.getClass().getResourceAsStream(path);
			if (stream != null) {
				stream.close();
				images[imageIndex] = Image.createImage(path);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 1 into the layout described above saveRecords. Scores are little-endian pairs:
	 * bytes 0x86 and 0x01 give 134 + 256 = 390. An empty store or a record of the wrong length
	 * resets progress instead; sound, hints and scores then keep their current values.
	 */
	static void loadRecords() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"POP2RECORD", true);
			if ((recordStore.getNumRecords() > 0)
					&& (recordStore.getRecord(1, recordBuffer, 0) == 50)) {
				for (int i = 0; i < 10; i++) {
					SaveData.progress[i] = recordBuffer[i];
				}
				for (int i = 0; i < 6; i++) {
					clearedLevels[i] = recordBuffer[(i + 10)];
				}
				soundOn = recordBuffer[20];
				hintsOn = recordBuffer[21];
				for (int i = 0; i < 6; i++) {
					scores[i] = (short) ((recordBuffer[(i * 2 + 30)] & 0xFF) + (recordBuffer[(i * 2 + 31)] << 8));
				}
			} else {
				clearRecords();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets progress and cleared flags only; scores and settings are not touched.
	 */
	static void clearRecords() {
		for (int i = 0; i < 10; i++) {
			SaveData.progress[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			clearedLevels[i] = 0;
		}
	}

	// Record layout: 0-9 progress, 10-15 cleared levels, 20 sound, 21 hints, 30-41 scores
	static void saveRecords() {
		try {
			// Opens without creating, relying on loadRecords having created the store at startup.
			// Buffer bytes outside the listed ranges are written back unchanged.
			RecordStore recordStore = RecordStore.openRecordStore(
					"POP2RECORD", false);
			for (int i = 0; i < 10; i++) {
				recordBuffer[i] = SaveData.progress[i];
			}
			for (int i = 0; i < 6; i++) {
				recordBuffer[(i + 10)] = clearedLevels[i];
			}

			recordBuffer[20] = soundOn;
			recordBuffer[21] = hintsOn;
			for (int i = 0; i < 6; i++) {
				recordBuffer[(i * 2 + 30)] = (byte) scores[i];
				recordBuffer[(i * 2 + 31)] = (byte) (scores[i] >> 8);
			}
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, recordBuffer, 0, 50);
			} else {
				recordStore.addRecord(recordBuffer, 0, 50);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a big-endian unsigned 16-bit value; +256 undoes Java's sign extension of each byte.
	 * Bytes 0x01 and 0xF4 give 256 + (-12 + 256) = 500.
	 */
	static final int readShort(byte[] array, int offset) {
		int b1 = array[(offset++)];
		if (b1 < 0) {
			b1 += 256;
		}
		int result = (b1 << 8) + array[offset];
		if (array[offset] < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Reads a big-endian 32-bit value from four bytes, shifting in one byte per pass and
	 * correcting negative bytes by +256.
	 */
	static final int readInt(byte[] array, int offset) {
		int result = 0;
		for (int i = 0; i < 4; offset++) {
			result = (result << 8) + array[offset];
			if (array[offset] < 0) {
				result += 256;
			}
			i++;
		}
		return result;
	}

	/**
	 * Same as readInt but little-endian, reading from the highest address down.
	 */
	static int readIntLE(byte[] array, int offset) {
		int result = 0;
		for (int i = 3; i >= 0; i--) {
			result = (result << 8) + array[(i + offset)];
			if (array[(i + offset)] < 0) {
				result += 256;
			}
		}
		return result;
	}

	/**
	 * /p.bin starts with a count and a table of big-endian ints holding each level's end offset
	 * from the end of the table. Level i spans from the previous entry to its own, e.g. ends of
	 * 1000 and 2500 give level 1 an offset of 1000 and a size of 1500. The level starts with five
	 * 16-bit header values, followed by two bytes per tile. Returns the bytes consumed, or 0 on
	 * any failure, and an out-of-range level falls back to 0.
	 */
	int loadLevel() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/p.bin"));
			int count = stream.readUnsignedShort();
			byte[] table = new byte[count * 4];
			stream.readFully(table, 0, count * 4);
			if ((currentLevel >= count) || (currentLevel < 0)) {
				currentLevel = 0;
			}
			int offset = 0;
			if (currentLevel > 0) {
				offset = readInt(table, (currentLevel - 1) * 4);
			}
			int size = readInt(table, currentLevel * 4) - offset;
			int result = 2 + count * 4;
			result += stream.skipBytes(offset);

			int remaining = readInt(table, (count - 1) * 4) - size - offset;
			tileSet = stream.readUnsignedShort();
			mapWidth = stream.readUnsignedShort();
			mapHeight = stream.readUnsignedShort();
			tileWidth = stream.readUnsignedShort();
			tileHeight = stream.readUnsignedShort();
			result += 10;
			size -= 10;
			tileData = new byte[size];
			stream.readFully(tileData, 0, size);
			result += size;
			result += stream.skipBytes(remaining);
			stream.close();
			return result;
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Uses the same table layout in /c.bin and hands the level's slice to level.load. It does no
	 * range check of its own; it relies on loadLevel having already corrected currentLevel in the
	 * earlier loading step.
	 */
	int loadEntities() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
					"/c.bin"));
			int count = stream.readUnsignedShort();
			byte[] table = new byte[count * 4];
			stream.readFully(table, 0, count * 4);
			int offset = 0;
			if (currentLevel > 0) {
				offset = readInt(table, (currentLevel - 1) * 4);
			}

			int size = readInt(table, currentLevel * 4) - offset;
			int result = 2 + count * 4;
			result += stream.skipBytes(offset);

			result += level.load(stream, size);

			result += stream.skipBytes(readInt(table,
					(count - 1) * 4)
					- size - offset);

			stream.close();
			return result;
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * /a.bin holds a count, then for each entry a 16-bit value that is read and ignored, followed
	 * by data parsed by LevelEntry.load. Returns the total bytes that the reads and each entry's
	 * load report, or 0 on failure.
	 */
	int loadSectionTable() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
					"/a.bin"));
			int count = stream.readUnsignedShort();
			int result = 2;
			Level.entries = new LevelEntry[count];
			for (int i = 0; i < count; i++) {
				stream.readUnsignedShort();
				result += 2;

				LevelEntry section = new LevelEntry();
				Level.entries[i] = section;

				result += section.load(stream);
			}
			stream.close();
			return result;
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * miscImage is loaded in every case; play images only when menuOnly is false. Images already
	 * held are kept, so the tile sheet for a new tile set appears only after unloadGraphics has
	 * cleared the old one.
	 */
	static boolean loadGraphics(boolean menuOnly) {
		try {
			System.gc();
			if (miscImage == null) {
				miscImage = Image.createImage("/misc.png");
			}
			if (!menuOnly) {
				if (princeImage == null) {
					princeImage = Image.createImage("/prince.png");
				}
				if (sandmanImage == null) {
					sandmanImage = Image.createImage("/sandman.png");
				}
				if (tileImage == null) {
					tileImage = Image.createImage(tilePaths[(tileSet - 3)]);
				}
			}
			return true;
		} catch (Exception ex) {
			if (state == 4) {
				state = 3;
			}
		}
		return false;
	}

	/**
	 * miscImage is kept unless unloadAll is set, because the menus draw arrows and cursors from
	 * it.
	 */
	static void unloadGraphics(boolean unloadAll) {
		tileImage = null;
		sandmanImage = null;
		princeImage = null;
		if (unloadAll) {
			miscImage = null;
		}
	}

	/**
	 * /sound.bin starts with a little-endian count; soundCount is that value minus 1. A table of
	 * soundCount + 1 little-endian ints follows, where entry i + 1 is the end offset of sound i
	 * and entry 0 is not used. Ends of 120 and 300 give sounds of 120 and 180 bytes.
	 */
	void loadSounds() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/sound.bin"));
			byte[] header = new byte[4];
			stream.readFully(header);
			soundCount = readIntLE(header, 0) - 1;

			byte[] offsets = new byte[4 * soundCount + 4];
			stream.readFully(offsets, 0, 4 * soundCount + 4);
			int previousEnd = 0;
			soundData = new byte[soundCount][];
			for (int i = 0; i < soundCount; i++) {
				int end = readIntLE(offsets, 4 * i + 4);
				int length = end - previousEnd;
				soundData[i] = new byte[length];
				stream.readFully(soundData[i], 0, length);
				previousEnd = end;
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Index -1 stops the current sound. Sound 0 and up reuse one Sound object, stopping any sound
	 * that is playing before loading new data into it. Nothing plays while sound is off; failures
	 * are swallowed.
	 */
	static void playSound(int soundIndex, int repeats) {
		if ((soundOn == 0) || (soundIndex > soundCount)) {
			return;
		}
		if (soundIndex == -1) {
			if ((sound != null) && (sound.getState() == Sound.SOUND_PLAYING)) {
				sound.stop();
			}
		} else if ((soundData != null) && (soundData[soundIndex] != null)) {
			try {
				if (sound == null) {
					sound = new Sound(soundData[soundIndex], 1);
				} else {
					if (sound.getState() == Sound.SOUND_PLAYING) {
						sound.stop();
					}
					sound.init(soundData[soundIndex], 1);
				}
				sound.play(repeats);
			} catch (Exception e) {
			}
		}
	}

	// The buffer wraps around; only newly visible tile rows and columns are redrawn
	void drawMap(int cameraX, int cameraY) {
		// The visible range spans 128 / tileWidth + 1 extra columns inclusive, so 8-pixel tiles
		// give 18 columns, exactly the 144-pixel buffer width.
		Graphics g = buffer.getGraphics();

		int beginX = cameraX / tileWidth;
		int endX = beginX + 128 / tileWidth + 1;
		int beginY = cameraY / tileHeight;
		int endY = beginY + 96 / tileHeight + 1;
		if (bufferDirty) {
			bufferDirty = false;
			drawTiles(g, beginX, beginY, endX, endY);
			bufferTileX = beginX;
			bufferTileY = beginY;
			bufferEndX = endX;
			bufferEndY = endY;
		}
		int startTile;
		int endTile;
		// When the camera scrolls right, only columns past the old right edge are drawn; when it
		// scrolls left, only columns before the old left edge. Rows are then handled the same way
		// using the new column range.
		if (bufferTileX != beginX) {
			if (bufferTileX < beginX) {
				startTile = bufferEndX + 1;
				endTile = endX;
			} else {
				startTile = beginX;
				endTile = bufferTileX - 1;
			}
			drawTiles(g, startTile, beginY, endTile, endY);
			bufferTileX = beginX;
			bufferEndX = endX;
		}
		if (bufferTileY != beginY) {
			if (bufferTileY < beginY) {
				startTile = bufferEndY + 1;
				endTile = endY;
			} else {
				startTile = beginY;
				endTile = bufferTileY - 1;
			}
			drawTiles(g, beginX, startTile, endX, endTile);
			bufferTileY = beginY;
			bufferEndY = endY;
		}
		// The view's position in the buffer is the camera position modulo the buffer size; a view
		// that wraps past an edge is copied in two or four pieces. Example: width 144 and cameraX
		// 100 give clipX 100 and clipRight 84, so 44 columns from buffer x 100 go to screen x 0
		// and 84 from buffer x 0 go to screen x 44.
		int clipX = cameraX % bufferWidth;
		int clipY = cameraY % bufferHeight;
		int clipRight = (cameraX + 128) % bufferWidth;
		int clipBottom = (cameraY + 96) % bufferHeight;
		if (clipRight > clipX) {
			if (clipBottom > clipY) {
				blitBuffer(clipX, clipY, 128, 96, 0, 16);
			} else {
				blitBuffer(clipX, clipY, 128, 96 - clipBottom, 0, 16);
				blitBuffer(clipX, 0, 128, clipBottom, 0, 112 - clipBottom);
			}
		} else if (clipBottom > clipY) {
			blitBuffer(clipX, clipY, 128 - clipRight, 96, 0, 16);
			blitBuffer(0, clipY, clipRight, 96, 128 - clipRight, 16);
		} else {
			blitBuffer(clipX, clipY, 128 - clipRight, 96 - clipBottom, 0, 16);
			blitBuffer(clipX, 0, 128 - clipRight, clipBottom, 0,
					112 - clipBottom);
			blitBuffer(0, clipY, clipRight, 96 - clipBottom, 128 - clipRight,
					16);
			blitBuffer(0, 0, clipRight, clipBottom, 128 - clipRight,
					112 - clipBottom);
		}
	}

	/**
	 * Draws the inclusive tile range into the buffer at positions wrapped modulo the buffer size.
	 * Each tile is drawn by clipping to its cell and offsetting the whole tile sheet. Tiles
	 * outside the map, or whose attribute byte is -1, are filled black.
	 */
	void drawTiles(Graphics g, int beginX, int beginY, int endX, int endY) {
		DirectGraphics directG = DirectUtils.getDirectGraphics(g);
		int pixelY = beginY * tileHeight % bufferHeight;
		for (int y = beginY; y <= endY; y++) {
			int pixelX = beginX * tileWidth % bufferWidth;
			for (int x = beginX; x <= endX; x++) {
				int offset = tileIndex(x, y);
				g.setClip(pixelX, pixelY, tileWidth, tileHeight);
				if ((offset < 0) || (tileData[offset] == -1)) {
					g.setColor(0);
					g.fillRect(pixelX, pixelY, tileWidth, tileHeight);
				} else {
					// Bit 0 is the high bit of the tile id, bits 6 and 7 flip the tile
					byte attrs = tileData[offset];
					int tileId = (tileData[(offset + 1)] & 0xFF)
							+ ((attrs & 0x1) << 8);
					// Example: tile id 37 with 16 tiles per row is column 5 and row 2, so with
					// 8-pixel tiles the sheet offset is 40, 16.
					int tileY = tileId / tilesPerRow * tileHeight;
					int tileX = tileId % tilesPerRow * tileWidth;
					if ((attrs & 0xC0) == 0) {
						g.drawImage(tileImage, pixelX - tileX, pixelY - tileY,
								20);
					} else {
						int transform = 0;
						if ((attrs & 0x40) != 0) {
							transform |= DirectGraphics.FLIP_HORIZONTAL;
							// A flip mirrors the whole sheet, so the source cell is mirrored too:
							// on a 128-wide sheet, x 40 becomes 128 - 40 - 8 = 80.
							tileX = tileImage.getWidth() - tileX - tileWidth;
						}

						if ((attrs & 0x80) != 0) {
							transform |= DirectGraphics.FLIP_VERTICAL;
							tileY = tileImage.getHeight() - tileY - tileHeight;
						}

						directG.drawImage(tileImage, pixelX - tileX, pixelY
								- tileY, 20, transform);
					}
				}

				pixelX += tileWidth;
				if (pixelX >= bufferWidth) {
					pixelX -= bufferWidth;
				}
			}
			pixelY += tileHeight;
			if (pixelY >= bufferHeight) {
				pixelY -= bufferHeight;
			}
		}
	}

	/**
	 * Returns the offset of the tile's attribute byte in tileData, two bytes per tile, or -1
	 * outside the map.
	 */
	int tileIndex(int x, int y) {
		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
			return -1;
		}
		return (y * mapWidth + x) * 2;
	}

	/**
	 * Takes bits 1 to 5 of the attribute byte, then swaps raw types 1 and 2 into 3 and 1; e.g.
	 * attribute 0x04 gives raw 2, which becomes 1. Outside the map it reports 3, the same as raw
	 * type 1.
	 */
	static byte tileType(int x, int y) {
		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
			return 3;
		}
		byte type = (byte) ((tileData[(y * mapWidth + x) * 2] & 0x3E) >> 1);
		if (type == 2) {
			type = 1;
		} else if (type == 1) {
			type = 3;
		}
		return type;
	}

	/**
	 * Copies a rectangle of the buffer to the screen by clipping to the destination and drawing
	 * the whole buffer offset so the source corner lands there.
	 */
	void blitBuffer(int srcX, int srcY, int width, int height, int destX,
			int destY) {
		graphics.setClip(destX, destY, width, height);

		graphics.drawImage(buffer, destX - srcX, destY - srcY, 20);
	}

	/**
	 * Resets every key slot, queued edge, last action and tick count, so a key that changed the
	 * screen cannot also act on the next one.
	 */
	static void clearInput() {
		for (int i = 0; i < 7; i++) {
			keyState[i] = 0;
			pendingKeys[i] = 0;
		}

		lastAction = -1;
		keyTicks = 0;
	}

	protected void keyPressed(int key) {
		if (ignoreKeys) {
			return;
		}
		int action = -1;

		// Key sequence counter; reaching -5 with key 3 during play finishes the level
		if (keySequence > 0) {
			keySequence -= 1;
		} else if (keySequence < 0) {
			keySequence += 1;
		}
		switch (key) {
		case KEY_NUM1:
			if (keySequence < 5) {
				keySequence += 2;
			}
			break;
		case KEY_NUM3:
			// Presses move keySequence one step toward 0 before key 1 adds 2 or key 3 subtracts 2.
			// From 0, four presses of 3 in a row go -2, -3, -4, -5.
			if (keySequence > -5) {
				keySequence -= 2;
			}
			if ((keySequence == -5) && (state == 0)) {
				finishLevel(true);
				keySequence = 0;
			}

			break;
		case KEY_NUM7:
			if (keySequence == 2) {
				keySequence = 4;
			} else if (keySequence == 7) {
				keySequence = 8;
			}
			break;
		case KEY_NUM9:
			if (keySequence == 1) {
				keySequence = 3;
			} else if (keySequence == 6) {
				keySequence = 7;
			}
			break;
		case KEY_NUM2:
			action = 0;
			break;
		case KEY_NUM4:
			action = 2;
			break;
		case KEY_NUM6:
			action = 3;
			break;
		case KEY_NUM8:
			action = 1;
			break;
		}

		switch (key) {
		case -1:
			// Raw codes -1 to -4 give the same actions as keys 2, 8, 4 and 6; -6 and -7 feed the
			// soft-action slots, which nothing ever marks released.
			action = 0;
			break;
		case -2:
			action = 1;
			break;
		case -3:
			action = 2;
			break;
		case -4:
			action = 3;
			break;
		case KEY_NUM5:
		case -5:
			// Resetting lastAction first means fire and select can never become a double tap.
			lastAction = -1;
			if (state == 0) {
				action = 4;
			} else {
				action = 6;
			}
			break;
		case -6:
			action = 5;
			break;
		case -7:
			action = 6;
			break;
		case -11:
			running = 0;
			break;
		}

		if (action > -1) {
			// A quick second press of left or right during play is a double tap
			if ((state != 0) || (lastAction != action)
					|| ((lastAction != 2) && (lastAction != 3))
					|| (keyTicks > 4)) {
				// A normal press: if the slot still shows a release that update has not seen, the
				// press is queued so the release is seen first.
				lastAction = (byte) action;
				keyTicks = 0;
				if (keyState[action] == -1) {
					pendingKeys[action] = 1;
				} else {
					keyState[action] = 1;
					pendingKeys[action] = 0;
				}
			} else {
				keyState[action] = 3;
			}
		}
	}

	protected void keyReleased(int key) {
		if (ignoreKeys) {
			return;
		}
		int action = -1;
		switch (key) {
		case -1:
		case KEY_NUM2:
			action = 0;
			break;
		case -2:
		case KEY_NUM8:
			action = 1;
			break;
		case -3:
		case KEY_NUM4:
			action = 2;
			break;
		case -4:
		case KEY_NUM6:
			action = 3;
			break;
		case -5:
		case KEY_NUM5:
			// Releasing key 5 matters only during play, where it is the fire slot; outside play it
			// fills slot 6, which is press-only.
			if (state == 0) {
				action = 4;
			}
			break;
		}

		if (action > -1) {
			// If the press has not been seen yet, the release is queued, so a tap shorter than one
			// frame still reads as a press for one update.
			if (keyState[action] == 1) {
				pendingKeys[action] = -1;
			} else {
				keyState[action] = -1;
				pendingKeys[action] = 0;
			}
		}
	}

	/**
	 * Hiding the canvas pauses play, which also stops the level timer.
	 */
	protected void hideNotify() {
		pause();
	}

	protected void showNotify() {
	}
}
