package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API (no registry serves it): a Canvas that takes the whole screen,
 * through MIDP 2.0's full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		// Nokia's FullCanvas throws IllegalStateException from addCommand; this stub does not.
		setFullScreenMode(true);
	}
}
