// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawing with a flip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** Mirrors left to right. */
	int FLIP_HORIZONTAL = 8192;
	/** Mirrors top to bottom. */
	int FLIP_VERTICAL = 16384;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
