package pop2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start that the phone calls: shows the game's canvas and runs its loop in a thread of its
 * own.
 */
public class Pop2MIDlet extends MIDlet {
	GameScreen screen;

	protected void startApp() {
		// The phone calls startApp again after a pause; the game keeps running then.
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
