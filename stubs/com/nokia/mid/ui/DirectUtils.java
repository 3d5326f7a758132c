package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API (no registry serves it): hands out a DirectGraphics that draws
 * through MIDP 2.0's Graphics.drawRegion, which does the horizontal flip.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				// Only the horizontal flip is kept; Nokia's drawImage also applies vertical flips
				// and rotations.
				int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
