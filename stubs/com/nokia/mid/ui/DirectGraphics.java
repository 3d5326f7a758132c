package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API (no registry serves it): only the image drawing with a horizontal
 * flip that the game calls.
 */
public interface DirectGraphics
{
	/**
	 * 1 here; in Nokia's API FLIP_HORIZONTAL is 0x2000.
	 */
	int FLIP_HORIZONTAL = 1;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
