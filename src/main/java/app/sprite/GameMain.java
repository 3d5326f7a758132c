package app.sprite;

/**
 * Shared game flags. The map header bytes are written by ResourceLoader.loadMap.
 */
public class GameMain
{
	/**
	 * 1 when the last game was won, 0 when it was lost.
	 */
	public static byte SAVED_FLAG;
	public static int SPRITES_DRAWN_COUNT;

	/**
	 * Protected: set from within app.sprite, as the class comment says loadMap does.
	 */
	protected static byte mapHeaderMode;
	protected static byte mapHeaderOption;
}
