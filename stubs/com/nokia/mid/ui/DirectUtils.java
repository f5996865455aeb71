// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
// DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion with a transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean flipX = ((manipulation & FLIP_HORIZONTAL) != 0);
				boolean flipY = ((manipulation & FLIP_VERTICAL) != 0);
				// Both flips together are a half turn.
				int transform = Sprite.TRANS_NONE;
				if (flipX && flipY) {
					transform = Sprite.TRANS_ROT180;
				} else if (flipX) {
					transform = Sprite.TRANS_MIRROR;
				} else if (flipY) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
