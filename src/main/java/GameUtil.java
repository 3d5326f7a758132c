/*
 * Static helpers for a MIDP game, all reached through public static fields and methods rather than
 * instances. The music code keeps an on/off flag in a record store and runs one looping MIDI
 * player, with the tune chosen by LEVEL. The combat code resolves play between element 0 of
 * GameCanvas.player and an enemy SpriteList, using depth-alignment and rectangle-overlap tests;
 * applyDamageToTarget and setHealthBarValues feed HEALTH_BAR_VALUES, which drawHealthBar later
 * reads and hides once it stays unchanged for more than 40 frames. collectNearbyObject applies
 * pickups to the player's stats, and sortByFootY reorders SORT_ORDER by foot Y.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import app.sprite.GameMain;
import app.sprite.TileMap;

/**
 * Every member is static, so the class serves as a shared namespace of constants, global game
 * state and helper routines.
 */
public class GameUtil extends GameMain {

	public static final byte TILE_EMPTY = 0;

	/**
	 * The direction, select and soft-key constants are negative, which keeps them apart from the
	 * digit constants below, whose values are positive character codes.
	 */
	public static final byte DIR_UP = -1;

	public static final byte DIR_DOWN = -2;

	public static final byte DIR_LEFT = -3;

	public static final byte DIR_RIGHT = -4;

	public static final byte KEY_SELECT = -5;

	public static final byte KEY_LEFT_SOFT = -6;

	public static final byte KEY_RIGHT_SOFT = -7;

	// 键盘按键常量
	public static final byte KEY_1 = 1 + 48;

	/**
	 * Each digit constant is the digit plus 48, the character code of '0', so KEY_2 is 50, the
	 * code of '2', and KEY_0 is 48.
	 */
	public static final byte KEY_2 = 2 + 48;

	public static final byte KEY_3 = 3 + 48;

	public static final byte KEY_4 = 4 + 48;

	public static final byte KEY_5 = 5 + 48;

	public static final byte KEY_6 = 6 + 48;

	public static final byte KEY_7 = 7 + 48;

	public static final byte KEY_8 = 8 + 48;

	public static final byte KEY_9 = 9 + 48;

	public static final byte KEY_0 = 0 + 48;

	// 角色类型值
	public static final byte UNIT_KIND_1 = 1;

	public static final byte UNIT_KIND_2 = 2;

	public static final byte UNIT_KIND_3 = 3;

	public static final byte UNIT_KIND_4 = 4;

	public static final byte UNIT_KIND_5 = 5;

	/**
	 * From here on the kinds are written as an offset plus 5, 10 or 15, so UNIT_KIND_6 is 6 and
	 * UNIT_KIND_17 is 17, and the kinds run from 1 to 17 with no gaps.
	 */
	public static final byte UNIT_KIND_6 = 1 + 5;

	public static final byte UNIT_KIND_7 = 2 + 5;

	public static final byte UNIT_KIND_8 = 3 + 5;

	public static final byte UNIT_KIND_9 = 4 + 5;

	public static final byte UNIT_KIND_10 = 5 + 5;

	public static final byte UNIT_KIND_11 = 1 + 10;

	public static final byte UNIT_KIND_12 = 2 + 10;

	public static final byte UNIT_KIND_13 = 3 + 10;

	public static final byte UNIT_KIND_14 = 4 + 10;

	public static final byte UNIT_KIND_15 = 5 + 10;

	public static final byte UNIT_KIND_16 = 1 + 15;

	public static final byte UNIT_KIND_17 = 2 + 15;

	/**
	 * Element 0 is the unit type whose bar is shown, where 0 means no bar, and element 1 is that
	 * unit's hit points; drawHealthBar uses the type to choose the portrait and the hit points to
	 * size the bar.
	 */
	public static int[] HEALTH_BAR_VALUES = new int[2];

	/**
	 * This is the pair drawHealthBar saw on its last draw, used to tell whether the shown values
	 * have changed.
	 */
	public static int[] LAST_HEALTH_BAR_VALUES = new int[2];

	public static byte LOOP_FLAG = 0;

	/**
	 * This counts consecutive draws in which the bar values did not change. It is reset to 0
	 * whenever the values change or the bar is hidden.
	 */
	public static int STABLE_FRAMES = 0;

	public static boolean ACTIVE_FLAG;

	public static int TICK_COUNTER;

	public static final byte PHASE_1 = 1;

	public static final byte PHASE_2 = 2;

	public static final byte PHASE_3 = 3;

	public static final byte PHASE_4 = 4;

	public static final byte PHASE_5 = 5;

	public static final byte PHASE_6 = 6;

	public static final byte PHASE_7 = 7;

	public static final byte PHASE_8 = 8;

	public static final byte PHASE_21 = 21;

	public static final byte PHASE_22 = 22;

	public static final byte PHASE_23 = 23;

	public static final byte PHASE_24 = 24;

	public static final byte PHASE_30 = 30;

	public static final byte PHASE_35 = 35;

	public static final byte PHASE_41 = 41;

	public static final byte PHASE_42 = 42;

	// 角色状态
	public static final byte STATE_MOVE = 1;

	/**
	 * runUnitTurn puts the player into STATE_GUARD or STATE_SKILL when an enemy hit lands.
	 */
	public static final byte STATE_IDLE = 0;

	public static final byte STATE_ATTACK = 2;

	public static final byte STATE_DEAD = 5;

	public static final byte STATE_GUARD = 3;

	public static final byte STATE_SKILL = 4;

	public static final byte FACE_DOWN = 0;

	public static final byte FACE_LEFT = 1;

	public static final byte FACE_RIGHT = 2;

	public static final byte FACE_UP = 3;

	public static final byte FACE_4 = 4;

	public static final byte FACE_5 = 5;

	public static final byte FACE_6 = 6;

	public static final byte FACE_7 = 7;

	public static final byte FACE_8 = 8;

	public static final byte FACE_9 = 9;

	public static final byte FACE_10 = 10;

	public static final byte FACE_11 = 11;

	// 菜单文本
	public static final String[] MENU_LABELS = { "开始游戏", "帮    助", "游戏排行", "关    于",
			"结    束", "返回", "确定", "游 戏 暂 停", "音乐：", "开", "关", "取消" };

	// 字体缓存
	public static final Font SMALL_FONT = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Outline styles 3 and 4 of drawOutlinedText draw with this font, and styles 0 to 2 use
	 * SMALL_FONT.
	 */
	public static final Font LARGE_FONT = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	// 音乐播放标志
	public static boolean MUSIC_PLAYING = false;

	/**
	 * This flag is set while startMusic runs its one nested retry, so that a second matching
	 * failure cannot recurse again.
	 */
	private static boolean MUSIC_RETRYING = false;

	/**
	 * The field keeps its reference after stopMusic closes the player; a later startMusic replaces
	 * it with a new player.
	 */
	public static Player MIDI_PLAYER;

	/**
	 * loadMusicSetting fills this flag and saveMusicSetting stores it. startMusic does nothing
	 * while it is false.
	 */
	public static boolean MUSIC_ENABLED;

	/**
	 * The level being played, 1 to 5. startMusic picks the tune by it; the default of 5 selects
	 * /4.mid.
	 */
	public static byte LEVEL = 5;

	/**
	 * These are indices into GameCanvas.playerList, reordered in place by sortByFootY. The array
	 * must be assigned before that method runs.
	 */
	public static short[] SORT_ORDER;

	public static byte MODE_FLAG = 0;

	public static final byte OFFSET_18 = 18;

	public static final byte OFFSET_22 = 22;

	// 读取音乐设置
	public static void loadMusicSetting() {
		RecordStore rs = null;
		try {
			// Passing true creates the store if it does not exist yet, so a first run reaches the
			// empty-store branch below.
			rs = RecordStore.openRecordStore("MusicType", true);
			// On an empty store, the first record written gets record ID 1, which is the ID that
			// both the reader below and saveMusicSetting rely on.
			if (rs.getNumRecords() == 0) {
				byte[] out = "Y".getBytes();
				rs.addRecord(out, 0, out.length);
				MUSIC_ENABLED = true;
			} else {
				String typeString = "";
				// Only record 1 is read. Any content other than exactly "Y" turns music off.
				byte[] b = rs.getRecord(1);
				typeString = new String(b);
				if (typeString.equals("Y"))
					MUSIC_ENABLED = true;
				else
					MUSIC_ENABLED = false;
			}
			// Any exception before this point is swallowed, leaving MUSIC_ENABLED unchanged, which
			// is false unless it was set earlier.
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	// 保存音乐设置
	public static final void saveMusicSetting() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MusicType", true);
			String typeString = "";
			if (MUSIC_ENABLED)
				typeString = "Y";
			else
				typeString = "N";
			byte bu[] = typeString.getBytes();
			// This overwrites record 1, so it needs loadMusicSetting to have created that record
			// first; otherwise setRecord throws and only the message is printed.
			rs.setRecord(1, bu, 0, bu.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("update music error: " + e.toString());
		}
	}

	// 播放MIDI音乐
	public static void startMusic() {
		InputStream inStream = null;
		// This object serves only to reach a Class for getResourceAsStream. The paths begin with
		// "/", so they resolve from the root of the application's resources.
		Object O = new Object();
		try {
			// The guard means that repeated calls while a tune is playing, or while music is
			// disabled, create no second player.
			if (MUSIC_ENABLED && !MUSIC_PLAYING) {
				// Level 1 plays /1.mid, levels 2 and 3 share /2.mid, and level 4 plays /3.mid.
				if (LEVEL == 1) {
					inStream = (O.getClass()).getResourceAsStream("/1.mid");
				} else if (LEVEL == 3 || LEVEL == 2) {
					inStream = (O.getClass()).getResourceAsStream("/2.mid");
				} else if (LEVEL == 4) {
					inStream = (O.getClass()).getResourceAsStream("/3.mid");
				} else if (LEVEL == 5) {
					inStream = (O.getClass()).getResourceAsStream("/4.mid");
				}
				// Any other LEVEL value leaves inStream null. createPlayer then throws, the
				// exception is caught below, and MUSIC_PLAYING stays false.
				MIDI_PLAYER = Manager
						.createPlayer(inStream, "audio/midi");
				// A loop count of -1 tells the MMAPI player to repeat indefinitely.
				MIDI_PLAYER.setLoopCount(-1);
				// The player is prefetched before its VolumeControl is fetched and before it
				// starts; 100 is the top of VolumeControl's 0 to 100 range.
				MIDI_PLAYER.prefetch();
				((VolumeControl) MIDI_PLAYER.getControl("VolumeControl"))
						.setLevel(100);
				MIDI_PLAYER.start();
				// This flag is set only once start has returned, so any failure above leaves it
				// false and a later call will try again.
				MUSIC_PLAYING = true;
			}
		} catch (Exception e) {
			System.out.println("Open mid Err " + e);
			// A player made before the failure is closed, so it holds no audio resources.
			if (MIDI_PLAYER != null) {
				MIDI_PLAYER.close();
			}
			// The match is on the exact toString text, so only that message triggers one retry.
			// Every other failure leaves music off.
			if (e.toString().equals(
					"javax.microedition.media.MediaException: -18") && !MUSIC_RETRYING) {
				// MUSIC_PLAYING is still false at this point, so stopMusic returns at once and the
				// real retry is the nested startMusic call, which cannot retry again while this
				// flag is set.
				MUSIC_RETRYING = true;
				stopMusic();
				startMusic();
				// Clearing the flag lets a later, separate failure earn its own single retry.
				MUSIC_RETRYING = false;
			}
		}
	}

	// 停止MIDI音乐
	public static void stopMusic() {
		try {
			// The player is touched only while the flag is set, so a second call to stopMusic does
			// nothing. If realize or close throws, the message is printed and the flag stays true.
			if (MUSIC_PLAYING) {
				MIDI_PLAYER.realize();
				MIDI_PLAYER.close();
				MUSIC_PLAYING = false;
			}
		} catch (Exception e) {
			System.out.println("Close Mid Err " + e);
		}
	}

	/**
	 * 绘制带边框描边的字符串 0-普通 1-橙 2-黄 3-大黑 4-大红
	 */
	public static final void drawOutlinedText(Graphics g, String textstr,
			int x, int y, int colorType) {
		int textColor = 0;
		int strokeColor = 0;
		// Each case sets a font and a text/stroke colour pair. An unknown colorType keeps the
		// Graphics' current font and leaves both colours at 0, so the outline and the text then
		// draw in the same colour.
		switch (colorType) {
		case 0:
			g.setFont(SMALL_FONT);
			textColor = 16777215;
			strokeColor = 1412050;
			break;
		case 1:
			g.setFont(SMALL_FONT);
			textColor = 11934256;
			strokeColor = 14011949;
			break;
		case 2:
			g.setFont(SMALL_FONT);
			textColor = 16776960;
			strokeColor = 0;
			break;
		case 3:
			g.setFont(LARGE_FONT);
			textColor = 0;
			strokeColor = 16776960;
			break;
		case 4:
			g.setFont(LARGE_FONT);
			textColor = 16711680;
			strokeColor = 16776960;
			break;
		default:
			break;
		}
		// The outline comes from four copies shifted one pixel right, left, up and down in the
		// stroke colour, and the final copy in the text colour must be drawn last so it sits on
		// top. The Graphics is left with the text colour and the chosen font.
		g.setColor(strokeColor);
		g.drawString(textstr, x + 1, y, (Graphics.TOP | Graphics.LEFT));
		g.drawString(textstr, x - 1, y, (Graphics.TOP | Graphics.LEFT));
		g.drawString(textstr, x, y - 1, (Graphics.TOP | Graphics.LEFT));
		g.drawString(textstr, x, y + 1, (Graphics.TOP | Graphics.LEFT));
		g.setColor(textColor);
		g.drawString(textstr, x, y, (Graphics.TOP | Graphics.LEFT));
	}

	// 处理玩家与敌方单位的交互（攻击/受击/碰撞）
	public static void runUnitTurn(SpriteList enemySprites, int enemyIndex,
			boolean nearPlayer) {
		// For one enemy per call, the method handles in order: a mutual state-7 hold, the player's
		// attack, the enemy's attack, the player grabbing the enemy, and collisions with the
		// player list's other objects. Any exception is caught and appends "playwithNPC" to
		// GameCanvas.pendingMessage.
		try {
			// Enemies in state 6, 8 or 10 are skipped entirely.
			if (enemySprites.getState(enemyIndex) != 6
					&& enemySprites.getState(enemyIndex) != 8
					&& enemySprites.getState(enemyIndex) != 10) {
				// 双方都处于状态7时造成伤害
				if (GameCanvas.player.getState(0) == 7
						&& enemySprites.getState(enemyIndex) == 7) {
					// Because the enemy is now in state 6, each later block in this call that
					// excludes state 6 skips this enemy.
					enemySprites.applyDamage(enemyIndex, (short) -10);
					enemySprites.setState(enemyIndex, (byte) 6, 0);
				}
				// 敌方处于状态7且玩家不处于状态6时，重置该敌方单位的状态
				if (enemySprites.getState(enemyIndex) == 7
						&& GameCanvas.player.getState(0) != 6) {
					enemySprites.setState(enemyIndex, (byte) 0, 0);
				}
				// 玩家攻击处理
				if (GameCanvas.player.getState(0) == 2
						|| ((GameCanvas.player.getState(0) > 11) && GameCanvas.player
								.getState(0) < 16)
						|| GameCanvas.player.getState(0) == 17) {
					// 检测玩家攻击帧并产生伤害
					if (isAlignedWithUnit(GameCanvas.player, 0, enemySprites,
							enemyIndex)
							&& enemySprites.getType(enemyIndex) != 7
							&& isTargetInRange(enemySprites, enemyIndex)) {
						// The code gets here when the player is in state 2, 12 to 15, or 17, lines
						// up in depth with the enemy, the enemy type is not 7, and the player's
						// body rectangle overlaps the enemy's box.
						GameCanvas.player.attacked = true;
						// The base damage is 3, and some states scale it: state 13 removes 6,
						// state 14 on other frames and state 17 remove 9, and state 15 removes 12.
						int damage = 3;
						if (GameCanvas.player.getState(0) == 2) {
							if (GameCanvas.player.getFrame(0) == 57) {
								// applyDamageToTarget already subtracts damage when it returns
								// true, and the unconditional applyDamage below runs as well, so a
								// kind 1 or 5 enemy in STATE_ATTACK loses 6 here rather than 3.
								if (!applyDamageToTarget(enemySprites,
										enemyIndex, (byte) damage)) {
									enemySprites.setState(enemyIndex,
											(byte) 4, 1);
								}
								enemySprites.applyDamage(enemyIndex,
										(short) -damage);
							}
						} else if (GameCanvas.player.getState(0) == 12) {
							// In state 12, frame 57 sends the enemy to state 4 with argument 0,
							// and frame 36 sends it with argument 1. On frame 36 the extra 3
							// damage is applied only when the helper returned false.
							if (GameCanvas.player.getFrame(0) == 57) {
								if (!applyDamageToTarget(enemySprites,
										enemyIndex, (byte) damage)) {
									enemySprites.setState(enemyIndex,
											(byte) 4, 0);
								}
								enemySprites.applyDamage(enemyIndex,
										(short) -damage);
							} else if (GameCanvas.player.getFrame(0) == 36) {
								if (!applyDamageToTarget(enemySprites,
										enemyIndex, (byte) damage)) {
									enemySprites.setState(enemyIndex,
											(byte) 4, 1);
									enemySprites.applyDamage(enemyIndex,
											(short) -damage);
								}
							}
						} else if (GameCanvas.player.getState(0) == 13) {
							// State 13 has no frame check, so it removes 6 on every call that
							// overlaps the enemy. Power below 159 knocks the enemy to state 6, and
							// otherwise the enemy goes to state 4.
							if (GameCanvas.player.power < 159) {
								if (!applyDamageToTarget(enemySprites,
										enemyIndex, (byte) damage)) {
									enemySprites.setState(enemyIndex,
											(byte) 6, 0);
								}
							} else if (!applyDamageToTarget(enemySprites,
									enemyIndex, (byte) damage)) {
								enemySprites.setState(enemyIndex, (byte) 4, 0);
							}
							enemySprites.applyDamage(enemyIndex,
									(short) (-2 * damage));
						} else if (GameCanvas.player.getState(0) == 14) {
							// Frames 44 and 46 send the enemy to state 4 with argument 0, and
							// frame 45 with argument 1, each removing 3. Any other frame in state
							// 14 removes 9 and sets state 6, but only when the helper returned
							// false.
							if (GameCanvas.player.getFrame(0) == 44
									|| GameCanvas.player.getFrame(0) == 46) {
								if (!applyDamageToTarget(enemySprites,
										enemyIndex, (byte) damage)) {
									enemySprites.setState(enemyIndex,
											(byte) 4, 0);
								}
								enemySprites.applyDamage(enemyIndex,
										(short) -damage);
							} else if (GameCanvas.player.getFrame(0) == 45) {
								if (!applyDamageToTarget(enemySprites,
										enemyIndex, (byte) damage)) {
									enemySprites.setState(enemyIndex,
											(byte) 4, 1);
								}
								enemySprites.applyDamage(enemyIndex,
										(short) -damage);
							} else if (!applyDamageToTarget(enemySprites,
									enemyIndex, (byte) damage)) {
								enemySprites.setState(enemyIndex, (byte) 6, 0);
								enemySprites.applyDamage(enemyIndex,
										(short) (-3 * damage));
							}
						} else if (GameCanvas.player.getState(0) == 15) {
							// States 15 and 17 deal damage only through this path, that is only
							// when applyDamageToTarget returned false.
							if (!applyDamageToTarget(enemySprites,
									enemyIndex, (byte) damage)) {
								enemySprites.setState(enemyIndex, (byte) 6, 0);
								enemySprites.applyDamage(enemyIndex,
										(short) (-4 * damage));
							}
						} else if (GameCanvas.player.getState(0) == 17) {
							if (!applyDamageToTarget(enemySprites,
									enemyIndex, (byte) damage)) {
								enemySprites.setState(enemyIndex, (byte) 6, 0);
								enemySprites.applyDamage(enemyIndex,
										(short) (-3 * damage));
							}
						}
						// 检查敌方存活状态
						if (enemySprites.getHp(enemyIndex) <= 0) {
							enemySprites.setState(enemyIndex, (byte) 6, 0);
						}
						// 限制能量值上限
						if (GameCanvas.player.power > 318) {
							GameCanvas.player.power = 318;
						}
						// The bar then shows this enemy's type and its remaining hit points.
						setHealthBarValues(enemySprites.getType(enemyIndex),
								enemySprites.getHp(enemyIndex));
					}
				}
				// 检测敌方是否袭击玩家
				if (enemySprites.getState(enemyIndex) != 4
						&& enemySprites.getState(enemyIndex) != 6
						&& enemySprites.getState(enemyIndex) != 7
						&& enemySprites.getState(enemyIndex) != 8) {
					// The enemy can hit only while in states 1 to 3, and only when the player is
					// in state 0 to 2, 6, 9, or above 10 excluding 16.
					if (enemySprites.getState(enemyIndex) > 0
							&& enemySprites.getState(enemyIndex) < 4
							&& GameCanvas.player.getState(0) != 16
							&& (GameCanvas.player.getState(0) < 3
									|| 6 == GameCanvas.player.getState(0)
									|| 9 == GameCanvas.player.getState(0) || GameCanvas.player
									.getState(0) > 10)) {
						// 检测敌方攻击帧并产生伤害
						if (isAlignedWithUnit(GameCanvas.player, 0,
								enemySprites, enemyIndex)) {
							// This test uses the enemy's body rectangle against the player's box,
							// the reverse of the player-attack test.
							if (isAttackerInRange(enemySprites, enemyIndex)) {
								// An enemy that is not moving costs the player 5 energy; a kind 6
								// enemy on frame 14 or 15 puts the player in STATE_SKILL, and any
								// other enemy puts the player in STATE_GUARD. A moving enemy costs
								// only 2 energy, and every kind except kind 7 then puts the player
								// in STATE_SKILL.
								if (enemySprites.getState(enemyIndex) != STATE_MOVE) {
									GameCanvas.player.energy -= 5;
									if (enemySprites.getType(enemyIndex) == GameUtil.UNIT_KIND_6
											&& (enemySprites
													.getFrame(enemyIndex) == 14
											|| enemySprites
													.getFrame(enemyIndex) == 15)) {
										GameCanvas.player.setState(0,
												STATE_SKILL, 0);
									} else {
										GameCanvas.player.setState(0,
												STATE_GUARD, 0);
									}
								} else {
									GameCanvas.player.energy -= 2;
									if (enemySprites.getType(enemyIndex) != GameUtil.UNIT_KIND_7) {
										GameCanvas.player.setState(0,
												STATE_SKILL, 0);
									} else {
										GameCanvas.player.setState(0,
												STATE_GUARD, 0);
									}
								}
								// 能量耗尽时设为状态3
								if (GameCanvas.player.energy <= 0
										&& GameCanvas.player.getState(0) != STATE_GUARD) {
									GameCanvas.player.setState(0,
											STATE_GUARD, 0);
								}
							}
						}
					}
					// 玩家面向敌人且接触时
					if (GameCanvas.player.getState(0) == STATE_MOVE
							|| GameCanvas.player.getState(0) == 18
							|| 19 == GameCanvas.player.getState(0)) {
						// A grab needs the player to be in state 1, 18 or 19 while the enemy is in
						// state 0 or 5.
						if (enemySprites.getState(enemyIndex) == 0
								|| 5 == enemySprites
										.getState(enemyIndex)) {
							if (isAlignedWithUnit(GameCanvas.player, 0,
									enemySprites, enemyIndex)) {
								// XOR with true negates isFacingLeft, so the enemy must be on the
								// side the player faces. Equal x values fail both tests.
								if (((enemySprites.getX(enemyIndex) < GameCanvas.player
										.getX(0)) && GameCanvas.player
										.isFacingLeft(0))
										|| ((enemySprites.getX(enemyIndex) > GameCanvas.player
												.getX(0)) && GameCanvas.player
												.isFacingLeft(0) ^ true)) {
									// 检测碰撞箱重叠
									if (isInsideUnitRect(enemySprites,
											enemyIndex)) {
										// A player who is already holding (state 6) or held (state
										// 7) cannot start a new grab.
										if (GameCanvas.player.getState(0) != 6) {
											if (GameCanvas.player.getState(0) != 7) {
												GameCanvas.player.setState(0,
														(byte) 6, 0);
												// 将敌人移到玩家面前
												if (7 != enemySprites
														.getState(enemyIndex)) {
													// The enemy is pinned 10 pixels in front of the
													// player at the same y and turned to face the
													// player, then set to state 7. This produces the
													// state 6/7 pairing that the start of the method
													// checks on later calls.
													if (GameCanvas.player
															.isFacingLeft(0)) {
														enemySprites
																.setFacingLeft(
																		enemyIndex,
																		false);
														enemySprites
																.setPosition(
																		enemyIndex,
																		GameCanvas.player
																				.getX(0) - 10,
																		GameCanvas.player
																				.getY(0));
													} else {
														enemySprites
																.setFacingLeft(
																		enemyIndex,
																		true);
														enemySprites
																.setPosition(
																		enemyIndex,
																		GameCanvas.player
																				.getX(0) + 10,
																		GameCanvas.player
																				.getY(0));
													}
													enemySprites.setState(
															enemyIndex,
															(byte) 7, 0);
												}
											}
										}
									}
								}
							}
						}
					}
					// 类型7的单位不参与碰撞检测
					if (enemySprites.getState(enemyIndex) != 4
							&& enemySprites.getState(enemyIndex) != 6
							&& enemySprites.getState(enemyIndex) != 7
							&& enemySprites.getState(enemyIndex) != 8) {
						// The state test is repeated because the grab above may have just moved
						// the enemy to state 7 in this same call.
						if (enemySprites.getType(enemyIndex) != 7) {
							// 检测与玩家方其他对象的碰撞
							for (int i = 1; i < GameCanvas.player.size(); i++) {
								if (!GameCanvas.player.isDead(i)
										&& GameCanvas.player.getType(i) != 42) {
									// 对齐判定
									if (!isAlignedWithUnit(GameCanvas.player,
											i, enemySprites, enemyIndex)) {
										continue;
									}
									// 碰撞体积检测
									if (GameCanvas.player.getX(i)
											+ GameCanvas.player.getBoxX(i)
											+ GameCanvas.player.getBoxW(i) < enemySprites
											.getX(enemyIndex)
											+ enemySprites
													.getBoxX(enemyIndex)) {
										// This test and the three below each reject one side of
										// the box overlap. Since only strict < and > reject, boxes
										// whose edges merely touch still count as hitting.
										continue;
									}
									if (GameCanvas.player.getX(i)
											+ GameCanvas.player.getBoxX(i) > enemySprites
											.getX(enemyIndex)
											+ enemySprites
													.getBoxX(enemyIndex)
											+ enemySprites
													.getBoxW(enemyIndex)) {
										continue;
									}
									if (GameCanvas.player.getY(i)
											+ GameCanvas.player.getBoxY(i)
											+ GameCanvas.player.getBoxH(i) < enemySprites
											.getY(enemyIndex)
											+ enemySprites
													.getBoxY(enemyIndex)) {
										continue;
									}
									if (GameCanvas.player.getY(i)
											+ GameCanvas.player.getBoxY(i) > enemySprites
											.getY(enemyIndex)
											+ enemySprites
													.getBoxY(enemyIndex)
											+ enemySprites
													.getBoxH(enemyIndex)) {
										continue;
									}
									// 类型41的对象设置标志
									if (GameCanvas.player.getType(i) == 41) {
										// A type 41 object that hits gets its flag set, in
										// addition to the damage dealt to the enemy.
										GameCanvas.player.setFlag(i, true);
									}
									// 扣除怪物血量
									enemySprites.applyDamage(enemyIndex,
											(short) -10);
									// The first overlapping object removes 10 hit points and
									// knocks the enemy to state 6. The break limits this to one
									// object per enemy per call.
									enemySprites.setState(enemyIndex, (byte) 6,
											0);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			GameCanvas.pendingMessage = GameCanvas.pendingMessage
					+ "playwithNPC";
		}
		return;
	}

	// 更新血条数值
	public static void setHealthBarValues(int val1, int val2) {
		// Passing 0 as val1 hides the bar on the next draw.
		HEALTH_BAR_VALUES[0] = val1;
		HEALTH_BAR_VALUES[1] = val2;
	}

	// 对目标造成伤害，返回是否造成了有效伤害
	public static boolean applyDamageToTarget(SpriteList hitSprites,
			int hitIndex, byte damageAmount) {
		// Only kinds 1 and 5 that are in STATE_ATTACK take damage here. For any other unit the
		// method returns false and changes nothing, and the caller then applies its own reaction.
		if (hitSprites.getType(hitIndex) == UNIT_KIND_1
				|| hitSprites.getType(hitIndex) == UNIT_KIND_5) {
			if (hitSprites.getState(hitIndex) == STATE_ATTACK) {
				hitSprites.applyDamage(hitIndex, (short) -damageAmount);
				setHealthBarValues(hitSprites.getType(hitIndex),
						hitSprites.getHp(hitIndex));
				if (hitSprites.getHp(hitIndex) <= 0) {
					hitSprites.setState(hitIndex, (byte) 6, 0);
					// On death, the recorded position is the bottom of the unit's box, y + boxY +
					// boxH; for example, 40 + 5 + 20 gives 65.
					hitSprites.setDeathPosition(
							hitIndex,
							(short) (hitSprites.getY(hitIndex)
									+ hitSprites.getBoxY(hitIndex) + hitSprites
									.getBoxH(hitIndex)));
				}
				return true;
			}
		}
		return false;
	}

	// 检测玩家是否进入攻击范围
	public static boolean isTargetInRange(SpriteList hitSprites, int targetIndex) {
		// The player's body rectangle is tested against the target's box on x and then on y, and
		// touching edges count as in range. For example, a player body spanning x 10 to 30 and a
		// box spanning 30 to 50 pass the x test.
		if ((GameCanvas.player.getX(0)
				+ GameCanvas.player.getBodyX(0) + GameCanvas.player
					.getBodyW(0)) < (hitSprites
				.getX(targetIndex) + hitSprites.getBoxX(targetIndex))
				|| (GameCanvas.player.getX(0) + GameCanvas.player
						.getBodyX(0)) > (hitSprites
						.getX(targetIndex)
						+ hitSprites.getBoxX(targetIndex) + hitSprites
						.getBoxW(targetIndex))) {
			return false;
		}
		if ((GameCanvas.player.getY(0)
				+ GameCanvas.player.getBodyY(0) + GameCanvas.player
					.getBodyH(0)) < (hitSprites
				.getY(targetIndex) + hitSprites.getBoxY(targetIndex))
				|| (GameCanvas.player.getY(0) + GameCanvas.player
						.getBodyY(0)) > (hitSprites
						.getY(targetIndex)
						+ hitSprites.getBoxY(targetIndex) + hitSprites
						.getBoxH(targetIndex))) {
			return false;
		}
		return true;
	}

	// 检测攻击者是否在攻击范围内
	public static boolean isAttackerInRange(SpriteList atkSprites, int atkIndex) {
		// This is the mirror of isTargetInRange: the attacker's body rectangle is tested against
		// the player's box.
		if ((atkSprites.getX(atkIndex) + atkSprites.getBodyX(atkIndex) + atkSprites
				.getBodyW(atkIndex)) < (GameCanvas.player.getX(0)
				+ GameCanvas.player.getBoxX(0))
				|| (atkSprites.getX(atkIndex) + atkSprites.getBodyX(atkIndex)) > (GameCanvas.player
						.getX(0)
						+ GameCanvas.player.getBoxX(0) + GameCanvas.player
						.getBoxW(0))) {
			return false;
		}
		if ((atkSprites.getY(atkIndex) + atkSprites.getBodyY(atkIndex) + atkSprites
				.getBodyH(atkIndex)) < (GameCanvas.player.getY(0)
				+ GameCanvas.player.getBoxY(0))
				|| (atkSprites.getY(atkIndex) + atkSprites.getBodyY(atkIndex)) > (GameCanvas.player
						.getY(0)
						+ GameCanvas.player.getBoxY(0) + GameCanvas.player
						.getBoxH(0))) {
			return false;
		}
		return true;
	}

	// 检测玩家碰撞箱是否与目标碰撞箱重叠
	public static boolean isInsideUnitRect(SpriteList sprites, int index) {
		// Both sides use box rectangles here. runUnitTurn calls this for grabs and
		// collectNearbyObject calls it for pickups on GameCanvas.playerList.
		if ((GameCanvas.player.getX(0)
				+ GameCanvas.player.getBoxX(0) + GameCanvas.player
					.getBoxW(0)) < (sprites.getX(index) + sprites
				.getBoxX(index))
				|| (GameCanvas.player.getX(0) + GameCanvas.player
						.getBoxX(0)) > (sprites
						.getX(index)
						+ sprites.getBoxX(index) + sprites.getBoxW(index))) {
			return false;
		}
		if ((GameCanvas.player.getY(0)
				+ GameCanvas.player.getBoxY(0) + GameCanvas.player
					.getBoxH(0)) < (sprites.getY(index) + sprites
				.getBoxY(index))
				|| (GameCanvas.player.getY(0)
						+ GameCanvas.player.getBoxY(0)) > (sprites.getY(index)
						+ sprites.getBoxY(index) + sprites.getBoxH(index))) {
			return false;
		}
		return true;
	}

	// 检测两个角色的Y轴是否在同一平面
	public static boolean isAlignedWithUnit(GameObjectList activeList,
			int activeIndex, SpriteList spriteList, int spriteIndex) {
		// The depth line is the bottom of the box (y + boxY + boxH) for element 0, and baseY for
		// every other element. The two nested tests together return true exactly when the sprite's
		// foot Y lies within 5 of that line on either side; for example, with a line of 100, a
		// foot Y of 104 is aligned and 106 is not.
		if (activeIndex == 0) {
			if ((activeList.getY(activeIndex) + activeList
					.getBoxY(activeIndex) + activeList.getBoxH(activeIndex)) - 5 > spriteList
					.getFootY(spriteIndex)
					|| (activeList.getY(activeIndex)
							+ activeList.getBoxY(activeIndex) + activeList
							.getBoxH(activeIndex)) < spriteList
							.getFootY(spriteIndex)) {
				if ((spriteList.getFootY(spriteIndex) - 5) > (activeList
						.getY(activeIndex) + activeList.getBoxY(activeIndex) + activeList
						.getBoxH(activeIndex))
						|| spriteList.getFootY(spriteIndex) < (activeList
								.getY(activeIndex)
								+ activeList.getBoxY(activeIndex) + activeList
								.getBoxH(activeIndex))) {
					return false;
				}
				return true;
			}
			return true;
		} else if (((activeList.baseY[activeIndex] - 5) > spriteList
				.getFootY(spriteIndex))
				|| activeList.baseY[activeIndex] < spriteList
						.getFootY(spriteIndex)) {
			if ((spriteList.getFootY(spriteIndex) - 5) > activeList.baseY[activeIndex]
					|| spriteList.getFootY(spriteIndex) < activeList.baseY[activeIndex]) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	// 绘制血条
	public static void drawHealthBar(Graphics g) {
		// Drawing is clipped to the tile map's view for the bar segments.
		g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
		// A type of 0 means nothing is shown, and the stability counter restarts for the next
		// unit.
		if (HEALTH_BAR_VALUES[0] == 0) {
			STABLE_FRAMES = 0;
			return;
		}
		// 红色段
		g.setColor(253, 63, 0);
		// All four segments start at x 22 and are 3 pixels high, each up to 50 pixels wide, and
		// later colours are drawn over earlier ones. For example, 120 hit points give a full red
		// segment, a full yellow one over it, and then 20 pixels of green on top.
		if (HEALTH_BAR_VALUES[1] > 50) {
			g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5, 50, 3);
		} else {
			g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5,
					HEALTH_BAR_VALUES[1], 3);
		}
		// 黄色段
		g.setColor(240, 218, 0);
		if (HEALTH_BAR_VALUES[1] > 100) {
			g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5, 50, 3);
		} else {
			if (HEALTH_BAR_VALUES[1] <= 100 && HEALTH_BAR_VALUES[1] > 50) {
				g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5,
						HEALTH_BAR_VALUES[1] - 50, 3);
			}
		}
		// 绿色段
		g.setColor(162, 241, 0);
		if (HEALTH_BAR_VALUES[1] > 150) {
			g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5, 50, 3);
		} else {
			if (HEALTH_BAR_VALUES[1] <= 150 && HEALTH_BAR_VALUES[1] > 100) {
				g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5,
						HEALTH_BAR_VALUES[1] - 100, 3);
			}
		}
		// 褐色段
		g.setColor(155, 74, 0);
		// The last segment has no 50-pixel cap, so hit points above 200 draw it wider than the
		// others.
		if (HEALTH_BAR_VALUES[1] > 150) {
			g.fillRect(4 + 18, GameCanvas.screenHeight - 4 - 5,
					HEALTH_BAR_VALUES[1] - 150, 3);
		}
		// The portrait clip is 19 by 11 pixels, and the player image is shifted left by (type − 1)
		// × 19; type 3 therefore draws the image at x = 4 − 38 = −34.
		g.setClip(4, GameCanvas.screenHeight - 16, 18 + 1, 11);
		g.drawImage(GameCanvas.player.image, 4 - (HEALTH_BAR_VALUES[0] - 1) * 19,
				GameCanvas.screenHeight - 16, 0);
		// At 0 hit points or fewer, the portrait is crossed out with two diagonals in the colour
		// last set, the one used for the final segment.
		if (HEALTH_BAR_VALUES[1] <= 0) {
			g.drawLine(4, GameCanvas.screenHeight - 16, 4 + 18 + 1,
					GameCanvas.screenHeight - 5);
			g.drawLine(4 + 18 + 1, GameCanvas.screenHeight - 16, 4,
					GameCanvas.screenHeight - 5);
		}
		// The counter grows only while both values match the previous draw; any change restarts it
		// and records the new pair.
		if (LAST_HEALTH_BAR_VALUES[0] == HEALTH_BAR_VALUES[0]
				&& LAST_HEALTH_BAR_VALUES[1] == HEALTH_BAR_VALUES[1]) {
			STABLE_FRAMES++;
		} else {
			STABLE_FRAMES = 0;
			LAST_HEALTH_BAR_VALUES[0] = HEALTH_BAR_VALUES[0];
			LAST_HEALTH_BAR_VALUES[1] = HEALTH_BAR_VALUES[1];
		}
		// 超时隐藏血条
		if (STABLE_FRAMES > 40) {
			// After more than 40 unchanged draws the type is zeroed, so from the next draw onward
			// the bar is hidden.
			HEALTH_BAR_VALUES[0] = 0;
			return;
		}
	}

	/**
	 * 碰撞拾取检测 进入道具区域时触发捡取
	 * 
	 * @return true=玩家拾取了道具 false=未拾取
	 */
	public static boolean collectNearbyObject(boolean tmp) {
		try {
			// The scan looks for a live type 30 object whose box bottom is within 5 pixels of the
			// player's box bottom (inclusive) and whose box overlaps the player's. Only the first
			// match is consumed before the method returns.
			for (int i = 0; i < GameCanvas.playerList.size(); i++) {
				if (!GameCanvas.playerList.isDead(i)
						&& GameCanvas.playerList.getType(i) == 30
						&& GameCanvas.playerList.getY(i)
								+ GameCanvas.playerList.getBoxY(i)
								+ GameCanvas.playerList.getBoxH(i) >= GameCanvas.player
								.getY(0)
								+ GameCanvas.player.getBoxY(0)
								+ GameCanvas.player.getBoxH(0) - 5) {
					if (GameCanvas.playerList.getY(i)
							+ GameCanvas.playerList.getBoxY(i)
							+ GameCanvas.playerList.getBoxH(i) <= GameCanvas.player
							.getY(0)
							+ GameCanvas.player.getBoxY(0)
							+ GameCanvas.player.getBoxH(0) + 5) {
						if (isInsideUnitRect(GameCanvas.playerList, i)) {
							GameCanvas.playerList.setUnused(i, true);
							// A sprite type outside 0 to 5 is still marked unused but grants
							// nothing.
							switch (GameCanvas.playerList.getSpriteType(i)) {
							case 0:
								GameCanvas.player.energy += 25;
								break;
							case 1:
								GameCanvas.player.energy += 15;
								break;
							case 2:
								GameCanvas.player.power += 30;
								break;
							case 3:
								GameCanvas.player.energy += 10;
								break;
							case 4:
								GameCanvas.player.bombs++;
								break;
							case 5:
								GameCanvas.player.lives++;
								break;
							}
							// Energy above 63 becomes 64, so 50 + 25 = 75 ends at 64. Power is
							// capped at 318.
							if (GameCanvas.player.energy > 63) {
								GameCanvas.player.energy = 64;
							}
							if (GameCanvas.player.power > 318) {
								GameCanvas.player.power = 318;
							}
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// On any exception the message is printed and the method reports no pickup.
			System.out.println("playWithObject:" + e.toString());
		}
		return false;
	}

	// 按脚部Y坐标对精灵排序（决定绘制顺序）
	public static void sortByFootY() {
		// A selection sort puts entries in ascending foot Y order. For example, foot Y values 50,
		// 20, 30 become 20, 50, 30 after the first pass and 20, 30, 50 after the second.
		for (int i = 0; i < SORT_ORDER.length; i++) {
			short minFootY = GameCanvas.playerList
					.getFootY(SORT_ORDER[i]);
			int minIndex = i;
			for (int j = i + 1; j < SORT_ORDER.length; j++) {
				// Dead entries are never chosen as the new minimum, but a dead entry sitting at
				// position i still starts that pass and can be swapped further back.
				if (!GameCanvas.playerList.isDead(SORT_ORDER[j])
						&& minFootY > GameCanvas.playerList
								.getFootY(SORT_ORDER[j])) {
					minFootY = GameCanvas.playerList
							.getFootY(SORT_ORDER[j]);
					minIndex = j;
				}
			}
			if (minIndex != i) {
				short temp = SORT_ORDER[i];
				SORT_ORDER[i] = SORT_ORDER[minIndex];
				SORT_ORDER[minIndex] = temp;
			}
		}
	}

	// 空实现
	public static void drawEmptyPlaceholder(Graphics g, int type, int col,
			int row) {
	}
}
