/*
 * Runs the whole game screen. A thread repaints about every 55 ms, and paint picks what to draw
 * from the static screenState and the dialogOpen, showingLogo and loading flags. Game logic runs
 * inside paint as well: drawGame, drawWorld and spawnWave update and draw sprites in the same
 * pass. keyPressed turns raw key codes into small action numbers and routes them by screenState.
 * When loading is set, run calls loadLevel or enterMenu on the frame thread; each rebuilds the
 * shared static lists, tile map or scene and sets running again. Purchase flags in the static
 * purchased array are saved to a record store as five bytes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.sprite.ResourceLoader;
import app.sprite.SpriteData;
import app.sprite.SpriteSet;
import app.sprite.TileMap;

/**
 * Extends FullCanvas so the whole display can be drawn and the soft keys reach keyPressed as plain
 * key codes. Implements Runnable so startThread can run the frame loop on a separate thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Start of the current one-second window used to count frames in run.
    */
   private static long lastSecondMillis = 0L;
   /**
    * Time the current frame began; run waits until frameDelayMillis has passed since this point.
    */
   private static long frameStartMillis = 0L;
   /**
    * Minimum frame length. At 55 ms a frame, the loop runs at most about 18 frames a second.
    */
   private static long frameDelayMillis = 55L;
   public static boolean running = true;
   private static Thread gameThread;
   /**
    * Frames counted in the current second; framesPerSecond receives the total when the second
    * ends.
    */
   private static int frameCounter = 0;
   private static int framesPerSecond = 0;
   /**
    * Screen selector for paint and keyPressed: 2 is the menu scene, 4 is gameplay, 5 the pause
    * menu, 8 the two-choice screen, 11 the controls help and 17 the level story.
    */
   public static byte screenState = 2;
   private static byte spare = 10;
   /**
    * While true, paint shows the loading bar and keys are ignored. run also uses it as the request
    * to call loadLevel or enterMenu.
    */
   public static boolean loading = true;
   /**
    * Load progress in steps, added by loadLevel and enterMenu and reset to 0 when each one
    * finishes.
    */
   public static byte loadProgress = 0;
   public static byte loadBarScale = 10;
   public static SpriteSet bulletList;
   public static SpriteList enemyList;
   public static SpriteList playerList;
   public static SpriteList spawnList;
   public static SpriteSet itemList;
   public static TileMap gameMap;
   public static GameObjectList player;
   public static Scene currentScene;
   /**
    * Page shown by the help and story screens. drawPauseMenu resets it to 0, so both screens open
    * on their first page.
    */
   public static byte textPage = 0;
   /**
    * Selected pause-menu row, 0 to 4, wrapping in both directions.
    */
   public static byte menuCursor = 0;
   /**
    * Number of text pages, recomputed by drawControlsHelp and drawStory on every paint. keyPressed
    * clamps textPage to it.
    */
   public static byte pageCount;
   /**
    * Selected box on the two-choice screen, 0 or 1.
    */
   public static byte shopCursor = 0;
   /**
    * On the story screen, 1 makes the right soft key return to gameplay and then set 2. Any other
    * value returns to the pause menu.
    */
   public static byte dialogState = 0;
   public static String controlsText;
   public static String story1Text;
   public static String story2Text;
   public static String story3Text;
   public static String story4Text;
   public static String story5Text;
   public static boolean spritesDrawn = false;
   /**
    * Set by spawnWave when no wave is left. drawGame reads it on the next frame, and loadLevel
    * clears it.
    */
   public static boolean stageComplete = false;
   public static String pendingMessage = "";
   /**
    * Counts frames of the icon blink after a wave is cleared. 0 means idle; spawnWave starts it
    * and drawGame advances and ends it.
    */
   public static byte blinkTimer = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public Image logoImage;
   public Image bboxImage;
   public Image logoImage176;
   /**
    * Number of paints of the logo so far; drawLogo stops showing it at 20.
    */
   public int logoFrames;
   boolean showingLogo = true;
   /**
    * Frames spent while player object 0 is in state 8. It sets the spawn rhythm and the screen
    * shake in drawGame, and returns to 0 when the state ends.
    */
   public int attackTimer = 0;
   private MIDAct midlet;
   /**
    * When true, paint and keyPressed go only to the purchase dialog, and run repaints without
    * frame pacing.
    */
   private static boolean dialogOpen = false;
   /**
    * Current purchase dialog step; see handleDialogKey.
    */
   private static int dialogStep;
   /**
    * Highlighted row in dialog steps 1 and 2.
    */
   private int dialogCursor;
   /**
    * Chooses which shop text drawLoading shows under the bar while a level loads.
    */
   private int variant;
   /**
    * Five unlock flags saved by savePurchases: 0 the final stage, 1 the life cap, 2 to 4 the three
    * combat unlocks, bought in that order.
    */
   public static boolean[] purchased;
   /**
    * Number of rows in shop step 1, from countShopItems when the shop opens.
    */
   private int dialogItemCount;
   /**
    * Shared by the three record helpers. Each helper opens and closes the store within one call.
    */
   private RecordStore recordStore;
   /**
    * Offer texts, one pre-wrapped row of lines per entry. drawOptionDialog takes the row index.
    */
   private String[][] shopText;

   public GameCanvas(MIDAct midlet) {
      this.shopText = new String[][]{{"你似乎已经听到了爱娃", "急促的呼吸声。你还犹", "豫什么？去斩断一切贪", "婪的欲望，救回你的爱", "娃将她拥入怀中，让世", "上存在着善良的恶魔这", "一传奇延续吧！永久开", "启最终关卡，需支付信", "息费2元/次。"}, {"必要时可在购买菜单中", "选择增加生命值上限功", "能，使你拥有更顽强的", "生命力！需支付信息费", "2元/次。"}, {"开启此功能可以永久增", "加你的生命值上限，拥", "有更顽强的生命力！需", "支付信息费2元/次。"}, {"在购买菜单中选择开启", "强力连招及绝技功能，", "可使用超酷连续技，给", "予敌人更沉痛的打击！", "需支付信息费2元/次。"}, {"开启此功能可使用效果", "超酷、威力超强的强力", "连招！给予敌人更沉痛", "的打击！需支付信息费", "2元/次。"}, {"你已经成功开启了强力", "连招技能！想进一步体", "验恶魔之力吗？继续开", "启绝技功能后将会让你", "真正领会连续技的奥妙", "！需支付信息费2元/次"}, {"在购买菜单中开启终极", "必杀技能，全屏范围攻", "击让你体验瞬间杀敌人", "于无形的快感！需支付", "信息费2元/次。"}, {"绝技功能已成功开启！", "现在，你将有机会体验", "恶魔终级神力-火狱泣", "歌！全屏范围秒杀敌人", "，你不动心吗？现在就", "选择开启这一令人振奋", "的终级技能吧！需支付", "信息费2元/次。"}, {"爱娃在召唤你的灵魂，", "她会赐与你立即重生的", "勇气和力量！你愿意接", "受她的祝福吗？需支付", "信息费2元/次。"}, {"是否购买烤猪（HP增", "长40%）？需支付信息", "费2元/次。"}, {"是否购买糖果（MP增", "长50%）？需支付信息", "费2元/次。"}};
      // The screen size is fixed at 240 by 320, not read from the canvas. All layout and the white
      // border fill in paint rely on these values.
      this.midlet = midlet;
      screenWidth = 240;
      screenHeight = 320;
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;

      // All three images share one try block, so a failure on the first skips the other two and
      // leaves them null.
      try {
         this.logoImage = Image.createImage("/logo.png");
         this.bboxImage = Image.createImage("/bbox.png");
         this.logoImage176 = Image.createImage("/Logo_176.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // purchased is already allocated here because the static initializer runs before any
      // constructor.
      this.loadPurchases("sms");
   }

   public void paint(Graphics graphics) {
      // The checks form a priority order: an open dialog hides everything, the logo hides loading,
      // and loading hides the current screen.
      if (dialogOpen) {
         this.drawDialog(graphics);
      } else if (this.showingLogo) {
         this.drawLogo(graphics);
      } else if (loading) {
         this.drawLoading(graphics);
      } else {
         // A screenState with no case here draws nothing, so the previous frame remains except for
         // the border fill below.
         switch (screenState) {
            case 2:
               currentScene.draw(graphics);
               break;
            case 4:
               this.drawGame(graphics);
               break;
            case 5:
               graphics.setColor(0, 0, 0);
               graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
               this.drawPauseMenu(graphics);
               break;
            case 8:
               graphics.setColor(0, 0, 0);
               graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
               this.drawShopChoice(graphics);
               break;
            case 11:
               graphics.setColor(0, 0, 0);
               graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
               this.drawControlsHelp(graphics);
               break;
            case 17:
               graphics.setColor(0, 0, 0);
               graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
               this.drawStory(graphics);
         }

         // Resets the clip, then paints white below and right of the 240 by 320 area, so a larger
         // display shows no leftover pixels outside the game area.
         graphics.setClip(0, 0, 500, 500);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, screenHeight, 500, 500);
         graphics.fillRect(screenWidth, 0, 500, 500);
      }
   }

   /**
    * running is set before start so the new thread's loop does not exit on its first check. Any
    * exception is only printed.
    */
   public void startThread() {
      try {
         gameThread = new Thread(this);
         running = true;
         gameThread.start();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("start:").append(e.toString()).toString());
      }

   }

   public void run() {
      // The first fps window starts when the thread starts.
      lastSecondMillis = System.currentTimeMillis();

      while (running) {
         // While a dialog is open the loop repaints as fast as it can, without waiting or
         // counting. Because paint draws only the dialog, drawGame's updates are suspended until
         // it closes.
         if (dialogOpen) {
            this.repaint();
            this.serviceRepaints();
         } else {
            frameStartMillis = System.currentTimeMillis();
            // After the logo finishes, a pending load runs right here on the frame thread. running
            // is cleared first; loadLevel and enterMenu set it back to true at their end, so the
            // same loop continues with the new state.
            if (!this.showingLogo && loading) {
               running = false;
               // Gameplay state 4 means a level must be loaded. Any other state rebuilds the menu
               // scene.
               if (screenState != 4) {
                  this.enterMenu();
               } else {
                  this.loadLevel();
               }
            }

            this.repaint();
            this.serviceRepaints();

            // Busy-waits with yield until the frame has lasted frameDelayMillis. A frame that took
            // 20 ms yields for about 35 ms more; a frame over 55 ms does not wait.
            while (System.currentTimeMillis() - frameStartMillis < frameDelayMillis) {
               Thread.yield();
            }

            // Once a second has passed, the count is published and restarted. The frame that
            // crosses the mark starts the new count rather than adding to the old one.
            if (System.currentTimeMillis() - lastSecondMillis >= 1000L) {
               framesPerSecond = frameCounter;
               frameCounter = 0;
               lastSecondMillis = System.currentTimeMillis();
            } else {
               ++frameCounter;
            }
         }
      }

   }

   public void drawLoading(Graphics graphics) {
      // The background is cleared each time, because the bar below is redrawn from scratch.
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // Only level loads show an offer text. variant 0 shows row 1 and variant 1 shows row 3. Any
      // other value, including the negatives that nextInt() % 3 can give in drawGame, shows row 6.
      if (screenState == 4) {
         if (this.variant == 0) {
            this.drawOptionDialog(graphics, 1, "", "");
         } else if (this.variant == 1) {
            this.drawOptionDialog(graphics, 3, "", "");
         } else {
            this.drawOptionDialog(graphics, 6, "", "");
         }
      }

      graphics.setColor(173, 167, 255);
      graphics.drawLine(0, screenHeight - 20, screenWidth, screenHeight - 20);
      graphics.setFont(GameUtil.SMALL_FONT);

      // Segment count is loadProgress * loadBarScale / 3. A full loadLevel adds 9 to loadProgress,
      // giving 9*10/3 = 30 segments, 6 px apart, so the bar is 180 px wide. Green and blue fade by
      // 6 and 3 per segment, down to 0.
      for (int i = 0; i < loadProgress * loadBarScale / 3; ++i) {
         // Each segment is a 5 by 3 block with a 1 px gap. Segment 10, for example, gets color
         // (255, 140, 70).
         graphics.setColor(255, Math.max(0, 200 - i * 6), Math.max(0, 100 - i * 3));
         // The label is drawn inside the loop, so it appears only once there is at least one
         // segment, that is once loadProgress is 1 or more (1 * 10 / 3 = 3).
         graphics.drawString("载入中.....", screenWidth - 55, screenHeight - 40, 0);
         graphics.fillRect(0 + i * 6, screenHeight - 15, 5, 3);
      }

   }

   public void keyPressed(int keyCode) {
      // Dialog keys bypass the loading check and the action mapping; handleDialogKey compares raw
      // key codes.
      if (dialogOpen) {
         this.handleDialogKey(keyCode);
      } else if (!loading) {
         // Action codes: 1 to 4 directions, 5 key 5, 6 key 7, 7 key 9, 10 left soft, 11 right
         // soft, 12 select, 15 key 1, 20 key 0. Any other key gives 0, which no screen below acts
         // on.
         int action = 0;
         // The arrow keys and keys 2/8/4/6 both map to actions 1..4 (up, down, left, right).
         if (keyCode != GameUtil.DIR_UP && keyCode != GameUtil.KEY_2) {
            if (keyCode != GameUtil.DIR_DOWN && keyCode != GameUtil.KEY_8) {
               if (keyCode != GameUtil.DIR_LEFT && keyCode != GameUtil.KEY_4) {
                  if (keyCode != GameUtil.DIR_RIGHT && keyCode != GameUtil.KEY_6) {
                     if (keyCode == GameUtil.KEY_7) {
                        action = 6;
                     } else if (keyCode == GameUtil.KEY_9) {
                        action = 7;
                     } else if (keyCode == GameUtil.KEY_5) {
                        action = 5;
                     } else if (keyCode == GameUtil.KEY_LEFT_SOFT) {
                        action = 10;
                     } else if (keyCode == GameUtil.KEY_SELECT) {
                        action = 12;
                     } else if (keyCode == GameUtil.KEY_RIGHT_SOFT) {
                        action = 11;
                     } else if (keyCode == GameUtil.KEY_1) {
                        action = 15;
                     } else if (keyCode == GameUtil.KEY_0) {
                        action = 20;
                     }
                  } else {
                     action = 4;
                  }
               } else {
                  action = 3;
               }
            } else {
               action = 2;
            }
         } else {
            action = 1;
         }

         // Menu scene and gameplay pass the action on; the other screens are handled here.
         switch (screenState) {
            case 2:
               currentScene.handleKey(action);
               break;
            case 4:
               player.handleKey(action);
               break;
            case 5:
               // In the pause menu, down and up move the cursor and wrap: down from row 4 returns
               // to row 0.
               if (action == 2) {
                  ++menuCursor;
                  if (menuCursor > 4) {
                     menuCursor = 0;
                  }
               } else if (action == 1) {
                  --menuCursor;
                  if (menuCursor < 0) {
                     menuCursor = 4;
                  }
               } else if (action == 5 || action == 10 || action == 12) {
                  switch (menuCursor) {
                     case 0:
                        screenState = 17;
                        break;
                     case 1:
                        if (GameUtil.MUSIC_ENABLED) {
                           GameUtil.MUSIC_ENABLED = false;
                        } else {
                           GameUtil.MUSIC_ENABLED = true;
                        }
                        break;
                     case 2:
                        screenState = 11;
                        break;
                     case 3:
                        // The row count is computed before the dialog opens, so handleDialogKey's
                        // cursor wraps over only the rows that are shown.
                        this.dialogCursor = 0;
                        this.dialogItemCount = this.countShopItems();
                        openDialog(1);
                        break;
                     case 4:
                        // Quitting only sets flags. On its next pass run sees loading with a state
                        // other than 4 and calls enterMenu.
                        loading = true;
                        screenState = 2;
                        Scene.nextScene = 3;
                        GameUtil.TICK_COUNTER = 0;
                  }
               } else if (action == 11) {
                  // The right soft key resumes play. Music restarts and its setting is saved
                  // before returning to state 4.
                  GameUtil.startMusic();
                  GameUtil.saveMusicSetting();
                  screenState = 4;
               }
               break;
            case 8:
               // In the two-choice screen, left and right toggle between the two boxes, wrapping
               // at either end.
               if (action == 3) {
                  --shopCursor;
                  if (shopCursor < 0) {
                     shopCursor = 1;
                  }
               } else if (action == 4) {
                  ++shopCursor;
                  if (shopCursor > 1) {
                     shopCursor = 0;
                  }
               } else if (action == 5 || action == 10 || action == 12) {
                  // Confirming box 0 quits to the menu the same way as pause row 4; box 1 goes
                  // back to the pause menu.
                  if (shopCursor == 0) {
                     loading = true;
                     screenState = 2;
                     Scene.nextScene = 3;
                     GameUtil.TICK_COUNTER = 0;
                  } else {
                     screenState = 5;
                  }
               } else if (action == 11) {
                  screenState = 5;
               }
               break;
            case 11:
               // Help pages clamp at both ends instead of wrapping. pageCount comes from the last
               // paint, so at least one paint must have run first.
               if (action == 3) {
                  --textPage;
                  if (textPage < 0) {
                     textPage = 0;
                  }
               }

               if (action == 4) {
                  ++textPage;
                  if (textPage > pageCount - 1) {
                     textPage = (byte)(pageCount - 1);
                  }
               }

               if (action == 11) {
                  screenState = 5;
               }
               break;
            case 17:
               if (action == 3) {
                  --textPage;
                  if (textPage < 0) {
                     textPage = 0;
                  }
               }

               if (action == 4) {
                  ++textPage;
                  if (textPage > pageCount - 1) {
                     textPage = (byte)(pageCount - 1);
                  }
               }

               // Leaving the story goes to gameplay once, while dialogState is 1, and sets it to
               // 2, so later exits go to the pause menu.
               if (action == 11) {
                  if (dialogState == 1) {
                     screenState = 4;
                     dialogState = 2;
                  } else {
                     screenState = 5;
                  }
               }
         }

      }
   }

   protected void keyReleased(int keyCode) {
      // Releases matter only during play. Each released direction sends its own code to the
      // player: 8 left, 9 right, 13 up, 14 down. Other keys are ignored.
      if (!loading) {
         if (screenState == 4) {
            if (keyCode != GameUtil.DIR_LEFT && keyCode != GameUtil.KEY_4) {
               if (keyCode == GameUtil.DIR_RIGHT || keyCode == GameUtil.KEY_6) {
                  player.handleKey(9);
               } else if (keyCode != GameUtil.DIR_UP && keyCode != GameUtil.KEY_2) {
                  if (keyCode == GameUtil.DIR_DOWN || keyCode == GameUtil.KEY_8) {
                     player.handleKey(14);
                  }
               } else {
                  player.handleKey(13);
               }
            } else {
               player.handleKey(8);
            }
         }

      }
   }

   public void drawGame(Graphics graphics) {
      // A finished stage is handled here, one frame after spawnWave flags it.
      if (stageComplete) {
         // Level 4 needs the final-stage unlock. Without it, the dialog opens and stageComplete
         // stays set, so the check repeats once the dialog closes, unless the purchase leads on to
         // the level 5 load.
         if (GameUtil.LEVEL == 4 && !purchased[0]) {
            GameUtil.stopMusic();
            this.dialogCursor = 0;
            openDialog(0);
            return;
         }

         // Picks the loading text for the next level. The remainder of nextInt() can be negative,
         // so values range from -2 to 2.
         this.variant = player.random.nextInt() % 3;
         loading = true;
         // After level 5 the game moves to scene 6 instead of loading a level. Otherwise the level
         // number goes up, and run, still in state 4, calls loadLevel because loading is now set.
         if (GameUtil.LEVEL == 5) {
            screenState = 2;
            Scene.nextScene = 6;
            Scene.resetScene();
            GameUtil.SAVED_FLAG = 1;
         } else {
            ++GameUtil.LEVEL;
         }
      } else {
         // Order of a normal frame: clamp the scroll, update the player objects, apply any state-8
         // effects, then draw the map, bullets, world, enemies, items, player objects and health
         // bar, and last run spawnWave.
         TileMap.clampScroll();
         player.updateObjects();
         if (player.getState(0) == 8) {
            // During state 8, five type-35 entries are added to enemyList on every fifth frame,
            // starting with the first one, since attackTimer is still 0 there.
            if (this.attackTimer % 5 == 0) {
               for (int i = 0; i < 5; ++i) {
                  // The remainder is -239 to 239, so x ranges from 0 to 254 after the shift and
                  // abs, and the lines below lift small values. Example: remainder -100 gives
                  // abs(-115) = 115; remainder 5 gives abs(-10) = 10, raised to 25.
                  int x = Math.abs(player.random.nextInt() % screenWidth - 15);
                  int y = Math.abs(player.random.nextInt() % screenHeight - 15);
                  if (x < 15) {
                     x += 15;
                  }

                  if (y < 35) {
                     y += 35;
                  }

                  System.out.println(new StringBuffer().append("x:").append(x).append(",y:").append(y).toString());
                  // The scroll offset turns the screen position into map coordinates.
                  enemyList.addEntry(x + TileMap.getScrollX(), y + TileMap.getScrollY(), (short)35, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
               }
            }

            // Shake pattern: frames 1 to 24 alternate the x scroll by 1, with odd frames at -1;
            // frames 25 to 34 alternate it by 2; from frame 35 the x offset is 0 and the y scroll
            // alternates by 2 for as long as state 8 lasts.
            ++this.attackTimer;
            if (this.attackTimer < 35) {
               if (this.attackTimer < 25) {
                  if (this.attackTimer % 2 == 0) {
                     TileMap.setScrollDx(1);
                  } else {
                     TileMap.setScrollDx(-1);
                  }
               } else if (this.attackTimer % 2 == 0) {
                  TileMap.setScrollDx(2);
               } else {
                  TileMap.setScrollDx(-2);
               }
            } else {
               TileMap.setScrollDx(0);
               if (this.attackTimer % 2 == 0) {
                  TileMap.setScrollDy(2);
               } else {
                  TileMap.setScrollDy(-2);
               }
            }
         } else {
            // Leaving state 8 resets the timer, so the next time starts with a spawn and the small
            // shake again.
            this.attackTimer = 0;
         }

         TileMap.paintMap(graphics);
         bulletList.paintAll(graphics);
         graphics.setColor(0, 255, 0);
         graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
         // In state 8 the map and bullets just painted are covered with black, and drawWorld then
         // paints its background bands on top.
         if (player.getState(0) == 8) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
         }

         this.drawWorld(graphics);
         enemyList.paintAll(graphics);
         itemList.paintAll(graphics);
         player.drawObjects(graphics);
         GameUtil.drawHealthBar(graphics);
         // Spawning runs after drawing, so new entries first appear on the next frame.
         this.spawnWave();
         GameUtil.SPRITES_DRAWN_COUNT = 0;
         graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
         // A blink that spawnWave started at 1 is stepped once per frame and stops after 30. The
         // icon shows on odd values 3 to 29, that is 14 of those frames. Value 1 is never drawn,
         // because it is stepped to 2 before the test.
         if (blinkTimer != 0) {
            ++blinkTimer;
         }

         if (blinkTimer > 30) {
            blinkTimer = 0;
         }

         if (blinkTimer != 0 && blinkTimer % 2 == 1) {
            graphics.drawImage(player.iconImage, TileMap.getViewWidth() - player.iconImage.getWidth() - 10, (TileMap.getViewHeight() - player.iconImage.getHeight()) / 2, 0);
         }

      }
   }

   public void spawnWave() {
      // The counters are declared outside the try so the catch can print them.
      byte npcCount = 0;
      byte objectCount = 0;
      byte pendingNpcs = 0;
      byte aliveCount = 0;

      try {
         for (int i = 0; i < playerList.size(); ++i) {
            // Types above 20 and below 20 are counted apart; an entry of type exactly 20 counts
            // only toward aliveCount.
            if (!playerList.isDead(i)) {
               ++aliveCount;
            }

            if (playerList.getType(i) > 20 && !playerList.isDead(i)) {
               ++objectCount;
            }

            if (!playerList.isDead(i) && playerList.getType(i) < 20) {
               ++npcCount;
            }
         }

         // Nothing spawns when every slot is in use or when 3 or more type-below-20 entries are
         // already alive.
         if (aliveCount == playerList.size()) {
            return;
         } else if (npcCount >= 3) {
            return;
         } else {
            // Free slots are capped so live entries of type below 20 plus new ones stay at 3 or
            // fewer. Example: 5 slots, 2 alive, both below 20, gives 3 free, capped to 3 - 2 = 1.
            byte freeSlots = (byte)(playerList.size() - aliveCount);
            if (freeSlots + npcCount > 3) {
               freeSlots = (byte)(3 - npcCount);
            }

            // Kept to detect a pass in which nothing was spawned.
            byte initialSlots = freeSlots;

            for (int i = 0; i < spawnList.size(); ++i) {
               // Counts waiting entries of type below 20 over the whole list, since the loop runs
               // to the last index unless the slots fill up.
               if (!spawnList.isDead(i) && spawnList.getType(i) < 20) {
                  ++pendingNpcs;
               }

               // Returns as soon as the slots are used up, so the wave-end test below runs only on
               // a pass that ends with free slots left.
               if (freeSlots <= 0) {
                  return;
               }

               if (!spawnList.isDead(i)) {
                  int spawnX = spawnList.getX(i) + spawnList.getBodyX(i);
                  // An entry comes in once its x is less than the view width plus 48 px, plus
                  // spawnStep per cleared wave, so each wave reaches further along the map.
                  if (spawnX < TileMap.getViewWidth() + player.waveIndex * player.spawnStep + 48) {
                     playerList.addEntry(spawnList.getX(i), spawnList.getY(i), spawnList.getType(i), spawnList.getSpriteType(i), (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                     // For the type 5 entry in level 1 and the type 6 entry in level 2, the first
                     // matching slot in playerList has its health replaced by 200 minus its
                     // current value.
                     if (GameUtil.LEVEL == 1 && spawnList.getType(i) == 5 || GameUtil.LEVEL == 2 && spawnList.getType(i) == 6) {
                        for (int j = 0; j < playerList.size(); ++j) {
                           if (GameUtil.LEVEL == 1 && playerList.getType(j) == 5) {
                              playerList.setHealth(j, (short)(200 - playerList.getHealth(j)));
                              break;
                           }

                           if (GameUtil.LEVEL == 2 && playerList.getType(j) == 6) {
                              playerList.setHealth(j, (short)(200 - playerList.getHealth(j)));
                           }
                        }
                     }

                     // Marking the entry as spawned stops it from being added again.
                     spawnList.setSpawned(i, true);
                     --freeSlots;
                  }
               }

               // At the last entry, nothing spawned and nothing of type below 20 alive means the
               // current wave is over. If such entries are still waiting, the next wave begins:
               // waveIndex widens the spawn range and the icon blink starts. If none wait, the
               // stage is complete.
               if (i == spawnList.size() - 1 && freeSlots == initialSlots && npcCount == 0) {
                  if (pendingNpcs > 0) {
                     player.waveCleared = true;
                     player.waveIndex++;
                     ++blinkTimer;
                  } else {
                     stageComplete = true;
                  }
               }
            }

         }
      } catch (Exception e) {
         // Any exception, such as an index out of range, ends this frame's spawning, and the
         // counts reached so far are printed.
         System.out.println(new StringBuffer().append("sum:").append(aliveCount).append(",object:").append(objectCount).append(",npc:").append(npcCount).toString());
      }
   }

   public void drawShadow(Graphics graphics, SpriteList list, int index) {
      // The clip is reset because sprite drawing may have narrowed it.
      graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
      graphics.setColor(0, 0, 0);
      // For types 1 and 5 at zero health or below, the shadow follows the feet (y + hitY + hitHeight)
      // instead of the stored shadow line.
      if (list.getType(index) == 1 || list.getType(index) == 5) {
         if (list.getHealth(index) <= 0) {
            int feetX = list.getX(index) + list.getBodyX(index);
            int arcX = feetX - TileMap.getScrollX() - 5;
            int feetY = list.getY(index) + list.getHitY(index) + list.getHitHeight(index);
            // The ellipse is 5 px tall and 10 px wider than the hit box, starts 5 px left of the
            // body and sits 5 px above the feet line, in screen coordinates.
            graphics.fillArc(arcX, feetY - TileMap.getScrollY() - 5, list.getHitWidth(index) + 10, 5, 0, 360);
            return;
         }
      }

      int baseX = list.getX(index) + list.getBodyX(index);
      int shadowX = baseX - TileMap.getScrollX() - 5;
      short shadowY = list.getShadowY(index);
      // Living entries use their stored shadow line, so the shadow stays on the ground while the
      // sprite's y changes.
      graphics.fillArc(shadowX, shadowY - TileMap.getScrollY() - 5, list.getHitWidth(index) + 10, 5, 0, 360);
   }

   private void drawWorld(Graphics graphics) {
      try {
         // Counts entries in states 1 to 3 drawn in this pass. drawGame resets it again after the
         // pass.
         GameUtil.SPRITES_DRAWN_COUNT = 0;
         GameUtil.sortByFootY();
         // In state 8 the background gets vertical bands 156 px wide, starting 85 px left of
         // player 0: three 7 px steps and a 4 px strip on each side around a 106 px pale center.
         // The portrait is drawn 45 px left of and 45 px below the player's origin.
         if (player.getState(0) == 8) {
            graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
            graphics.setColor(226, 238, 254);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 25, 0, 120, screenHeight);
            graphics.setColor(55, 129, 216);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85), 0, 7, screenHeight);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 149, 0, 7, screenHeight);
            graphics.setColor(112, 174, 249);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 7, 0, 7, screenHeight);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 142, 0, 7, screenHeight);
            graphics.setColor(125, 209, 255);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 14, 0, 7, screenHeight);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 135, 0, 7, screenHeight);
            graphics.setColor(187, 231, 255);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 21, 0, 4, screenHeight);
            graphics.fillRect(TileMap.toScreenX(player.getX(0) - 85) + 131, 0, 4, screenHeight);
            graphics.drawImage(player.portraitImage, TileMap.toScreenX(player.getX(0) - 45), TileMap.toScreenY(player.getY(0) + 45), 0);
         }

         // sprites standing behind the player
         for (int i = 0; i < GameUtil.SORT_ORDER.length; ++i) {
            if (!playerList.isDead(GameUtil.SORT_ORDER[i]) && playerList.getShadowY(GameUtil.SORT_ORDER[i]) <= player.laneY[0] && playerList.getState(GameUtil.SORT_ORDER[i]) != 7) {
               // Entries are advanced and updated as they are drawn, so an entry that is dead or
               // not in this pass does not update on this frame.
               playerList.advanceFrame(GameUtil.SORT_ORDER[i]);
               playerList.update(GameUtil.SORT_ORDER[i]);
               playerList.updateVisibility(GameUtil.SORT_ORDER[i]);
               // Entries are drawn only on even frame counters. In state 8, types above 20 are
               // hidden, but their shadows are still drawn.
               if (playerList.getFrameCounter(GameUtil.SORT_ORDER[i]) % 2 == 0 && (player.getState(0) != 8 || playerList.getType(GameUtil.SORT_ORDER[i]) <= 20)) {
                  playerList.drawSprite(graphics, GameUtil.SORT_ORDER[i]);
               }

               this.drawShadow(graphics, playerList, GameUtil.SORT_ORDER[i]);
               // States 1 to 3 are counted after drawing.
               if (playerList.getState(GameUtil.SORT_ORDER[i]) > 0 && playerList.getState(GameUtil.SORT_ORDER[i]) < 4) {
                  ++GameUtil.SPRITES_DRAWN_COUNT;
               }
            }
         }

         for (int i = 0; i < player.size(); ++i) {
            if (!player.isDead(i)) {
               player.advanceFrame(i);
               player.update(i);
               // Object 0 is drawn only on even tick counts, and on odd ones it is skipped
               // entirely while still advancing. Its shadow follows its feet, like drawShadow's
               // dying case.
               if (player.tickCount % 2 == 0 && i == 0) {
                  player.drawSprite(graphics, i);
                  graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
                  graphics.setColor(0, 0, 0);
                  int feetX = player.getX(0) + player.getBodyX(0);
                  int arcX = feetX - TileMap.getScrollX() - 5;
                  int feetY = player.getY(0) + player.getHitY(0) + player.getHitHeight(0);
                  graphics.fillArc(arcX, feetY - TileMap.getScrollY() - 5, player.getHitWidth(0) + 10, 5, 0, 360);
               } else if (i > 0) {
                  player.drawSprite(graphics, i);
                  graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
                  graphics.setColor(0, 0, 0);
                  int feetX = player.getX(i) + player.getBodyX(i);
                  int arcX = feetX - TileMap.getScrollX();
                  graphics.fillArc(arcX, player.laneY[i] - TileMap.getScrollY() - 5, player.getHitWidth(i), 5, 0, 360);
               }
            }
         }

         // Set once the player objects are drawn; entries drawn from here on stand in front of the
         // player.
         spritesDrawn = true;

         // sprites standing in front of the player
         for (int i = 0; i < GameUtil.SORT_ORDER.length; ++i) {
            if (!playerList.isDead(GameUtil.SORT_ORDER[i]) && (playerList.getShadowY(GameUtil.SORT_ORDER[i]) > player.laneY[0] || playerList.getState(GameUtil.SORT_ORDER[i]) == 7)) {
               playerList.advanceFrame(GameUtil.SORT_ORDER[i]);
               playerList.update(GameUtil.SORT_ORDER[i]);
               playerList.updateVisibility(GameUtil.SORT_ORDER[i]);
               if (playerList.getFrameCounter(GameUtil.SORT_ORDER[i]) % 2 == 0 && (player.getState(0) != 8 || playerList.getType(GameUtil.SORT_ORDER[i]) <= 20)) {
                  playerList.drawSprite(graphics, GameUtil.SORT_ORDER[i]);
               }

               this.drawShadow(graphics, playerList, GameUtil.SORT_ORDER[i]);
               if (playerList.getState(GameUtil.SORT_ORDER[i]) > 0 && playerList.getState(GameUtil.SORT_ORDER[i]) < 4) {
                  ++GameUtil.SPRITES_DRAWN_COUNT;
               }
            }
         }
      } catch (Exception e) {
         // An exception ends the world pass for this frame, and player 0's state is printed.
         System.out.println(new StringBuffer().append("playAct:").append(player.getState(0)).toString());
      }
   }

   private void loadLevel() {
      // Requests a paint so the loading screen can show before the slow work below.
      this.repaint();
      // A scene still present means the game is starting from the menu, so level, save flag and
      // tick counter restart at level 1. Between levels the scene is already null and LEVEL keeps
      // its new value.
      if (currentScene != null) {
         currentScene.dispose();
         currentScene = null;
         GameUtil.LEVEL = 1;
         GameUtil.SAVED_FLAG = 0;
         GameUtil.TICK_COUNTER = 0;
         System.gc();
      }

      GameUtil.stopMusic();
      // A player left from the previous level means the level's lists and map are released but the
      // player object is kept, to be reset below.
      if (player != null) {
         SpriteData.destroyCharacterData(true);
         playerList.clear();
         spawnList.clear();
         bulletList.clear();
         itemList.clear();
         enemyList.clear();
         TileMap.release();
         playerList = null;
         spawnList = null;
         bulletList = null;
         itemList = null;
         enemyList = null;
         gameMap = null;
         System.gc();
      }

      // The progress steps in this method total 2 + 1 + 2 + 2 + 1 + 1 = 9, the full bar described
      // in drawLoading.
      loadProgress = (byte)(loadProgress + 2);
      this.repaint();
      // The list sizes match the character slots filled below: slots 0 to 7 for level 1, 0 to 9
      // for levels 2 to 4, and 0 to 11 for level 5.
      switch (GameUtil.LEVEL) {
         case 1:
            SpriteData.initSpriteList(8);
            break;
         case 2:
            SpriteData.initSpriteList(10);
            break;
         case 3:
            SpriteData.initSpriteList(10);
            break;
         case 4:
            SpriteData.initSpriteList(10);
            break;
         case 5:
            SpriteData.initSpriteList(12);
      }

      ++loadProgress;
      this.repaint();
      // The resource file is open from here until freeResources, and the character loads between
      // them read from it.
      ResourceLoader.loadResourceFile("hellboy.MID");
      // Slot 0 and the sprite extension are loaded only when no player exists, that is on the
      // first load after enterMenu.
      if (player == null) {
         ResourceLoader.loadSpriteExtension("hellboy.exp");
         SpriteData.loadCharacterData("hellboy", 0);
      }

      // Slots 1 to 3 are loaded for every level; the level-specific sprites follow from slot 4.
      SpriteData.loadCharacterData("daoju", 1);
      SpriteData.loadCharacterData("bullet1", 2);
      SpriteData.loadCharacterData("bao", 3);
      switch (GameUtil.LEVEL) {
         case 1:
            SpriteData.loadCharacterData("jinv", 4);
            SpriteData.loadCharacterData("liumang", 5);
            SpriteData.loadCharacterData("shuaijiao", 6);
            SpriteData.loadCharacterData("wuti1", 7);
            break;
         case 2:
            SpriteData.loadCharacterData("jinv", 4);
            SpriteData.loadCharacterData("liumang", 5);
            SpriteData.loadCharacterData("nvrenzhe", 6);
            SpriteData.loadCharacterData("qigongshi", 7);
            SpriteData.loadCharacterData("heishoudang", 8);
            SpriteData.loadCharacterData("wuti2", 9);
            break;
         case 3:
            SpriteData.loadCharacterData("jinv", 4);
            SpriteData.loadCharacterData("liumang", 5);
            SpriteData.loadCharacterData("nvrenzhe", 6);
            SpriteData.loadCharacterData("qigongshi", 7);
            SpriteData.loadCharacterData("heishoudang", 8);
            SpriteData.loadCharacterData("wuti2", 9);
            break;
         case 4:
            SpriteData.loadCharacterData("jinv", 4);
            SpriteData.loadCharacterData("shuaijiao", 5);
            SpriteData.loadCharacterData("nvrenzhe", 6);
            SpriteData.loadCharacterData("qigongshi", 7);
            SpriteData.loadCharacterData("heishoudang", 8);
            SpriteData.loadCharacterData("wuti3", 9);
            break;
         case 5:
            SpriteData.loadCharacterData("muotuo", 4);
            SpriteData.loadCharacterData("shuaijiao", 5);
            SpriteData.loadCharacterData("nvrenzhe", 6);
            SpriteData.loadCharacterData("qigongshi", 7);
            SpriteData.loadCharacterData("heishoudang", 8);
            SpriteData.loadCharacterData("wuti4", 9);
            SpriteData.loadCharacterData("boss", 10);
            SpriteData.loadCharacterData("liumang", 11);
      }

      ResourceLoader.freeResources();
      loadProgress = (byte)(loadProgress + 2);
      this.repaint();
      if (gameMap != null) {
         TileMap.release();
         gameMap = null;
         System.gc();
      }

      loadProgress = (byte)(loadProgress + 2);
      this.repaint();
      // playerList holds 5 live slots and enemyList 40; the bullet and item sets get no explicit
      // size here.
      bulletList = new SpriteSet(false);
      playerList = new SpriteList(true);
      spawnList = new SpriteList(true);
      itemList = new SpriteSet(false);
      playerList.allocate(5);
      enemyList = new SpriteList(true);
      enemyList.allocate(40);
      gameMap = new TileMap(screenWidth, screenHeight, 16);
      ++loadProgress;
      this.repaint();
      // Level data comes from files named after the level number, such as level3.MID and
      // level3.map. The resource file is freed once the map and npc.obl are read.
      ResourceLoader.loadResourceFile(new StringBuffer().append("level").append(GameUtil.LEVEL).append(".MID").toString());
      TileMap.loadMap(new StringBuffer().append("level").append(GameUtil.LEVEL).append(".map").toString());
      // Fills the bullet, spawn and item lists from npc.obl.
      TileMap.loadSprites("npc.obl", bulletList, spawnList, itemList);
      ResourceLoader.freeResources();
      ++loadProgress;
      this.repaint();
      // The player is created once and reset on later levels, which keeps it from one level to the
      // next.
      if (player == null) {
         player = new GameObjectList(true);
      } else {
         player.resetObjects();
      }

      for (int i = 0; i < playerList.size(); ++i) {
         // Slots 0 to 2 take spawn entries 0 to 2 and mark them spawned in spawnList. Slots 3 and
         // 4 copy spawn entries 0 and 1 again and set the flag on themselves in playerList
         // instead.
         if (i > 2) {
            playerList.addEntry(spawnList.getX(i - 3), spawnList.getY(i - 3), spawnList.getType(i - 3), (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
            playerList.setSpawned(i, true);
         } else {
            playerList.addEntry(spawnList.getX(i), spawnList.getY(i), spawnList.getType(i), (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
            spawnList.setSpawned(i, true);
         }
      }

      playerList.finishLoading();

      // Every bullet slot starts unmirrored.
      for (int i = 0; i < bulletList.getCapacity(); ++i) {
         bulletList.setMirrored(i, false);
      }

      // The draw order starts as 0 to n-1, one per playerList slot; drawWorld reads it after
      // sortByFootY.
      GameUtil.SORT_ORDER = new short[playerList.size()];

      for (int i = 0; i < GameUtil.SORT_ORDER.length; ++i) {
         GameUtil.SORT_ORDER[i] = (short)i;
      }

      GameUtil.loadMusicSetting();
      GameUtil.startMusic();
      // Clearing loading ends the loading screen, running keeps the loop going, clearing
      // stageComplete stops drawGame from advancing again at once, and the progress reset gives
      // the next load an empty bar.
      loading = false;
      running = true;
      stageComplete = false;
      System.gc();
      loadProgress = 0;
   }

   private void enterMenu() {
      // Requests a paint so the loading screen can show before the teardown.
      this.repaint();
      GameUtil.stopMusic();
      // Coming from gameplay, every game object, list and the map are released and set to null,
      // and the character data is destroyed with false, so the next loadLevel builds a new player.
      if (player != null) {
         player.releaseObjects();
         player.clear();
         TileMap.release();
         playerList.clear();
         spawnList.clear();
         bulletList.clear();
         itemList.clear();
         enemyList.clear();
         player = null;
         playerList = null;
         spawnList = null;
         bulletList = null;
         itemList = null;
         enemyList = null;
         gameMap = null;
         SpriteData.destroyCharacterData(false);
         System.gc();
      }

      // The 5 + 4 + 5 steps only move the bar; no load work runs between the last two.
      loadProgress = (byte)(loadProgress + 5);
      this.repaint();
      currentScene = new Scene(this.midlet);
      loadProgress = (byte)(loadProgress + 4);
      this.repaint();
      loadProgress = (byte)(loadProgress + 5);
      this.repaint();
      // The new scene is ready; the loop continues and paint draws it in state 2.
      loading = false;
      running = true;
      System.gc();
      loadProgress = 0;
   }

   protected void showNotify() {
   }

   protected void hideNotify() {
      // When the canvas is hidden during play, music stops and the game moves to the pause menu.
      // Because updates run in paint, state 5 also stops gameplay.
      if (screenState == 4) {
         GameUtil.stopMusic();
         screenState = 5;
      }

   }

   private void drawPauseMenu(Graphics graphics) {
      // Resetting the page here makes help and story open on page 0.
      textPage = 0;
      graphics.setFont(GameUtil.SMALL_FONT);
      // The highlight bar takes the width of the first row's label. Rows are 30 px apart starting
      // at y 104, and the bar begins 2 px above the text, so cursor 2 gives a bar at 164 over the
      // label at 164.
      int highlightWidth = GameUtil.SMALL_FONT.stringWidth("任 务 提 示");
      int lineHeight = GameUtil.SMALL_FONT.getHeight() + 4;
      graphics.setColor(49, 50, 100);
      graphics.fillRect((screenWidth - highlightWidth) / 2, 106 + menuCursor * 30 - 2, highlightWidth, lineHeight);
      graphics.setColor(255, 255, 255);
      graphics.drawString("游 戏 暂 停", centerX, 76, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("任 务 提 示", centerX, 104, Graphics.HCENTER | Graphics.TOP);
      // The sound row is left-aligned, with its on or off value at x 135 instead of centered.
      graphics.drawString("声音：", 90, 134, 0);
      if (GameUtil.MUSIC_ENABLED) {
         graphics.drawString("开", 135, 134, 0);
      } else {
         graphics.drawString("关", 135, 134, 0);
      }

      graphics.drawString("帮       助", centerX, 164, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("购 买 菜 单", centerX, 194, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("结       束", centerX, 224, Graphics.HCENTER | Graphics.TOP);
      this.drawPageButtons(graphics, (byte)0);
   }

   void drawControlsHelp(Graphics graphics) {
      byte left = 20;
      byte top = 20;
      byte charsPerLine = 10;
      byte linesPerPage = 12;
      // Pages are 10 characters by 12 lines, so 120 characters each, rounded up. A 130-character
      // text gives 130 / 10 / 12 = 1, then 120 < 130 raises it to 2.
      pageCount = (byte)(controlsText.length() / charsPerLine / linesPerPage);
      if (pageCount * charsPerLine * linesPerPage < controlsText.length()) {
         ++pageCount;
      }

      graphics.setColor(216, 216, 216);
      this.drawWrappedText(graphics, controlsText, charsPerLine, left, top, 0 + textPage * linesPerPage, linesPerPage - 1 + textPage * linesPerPage);
      if (textPage != 0) {
         graphics.setColor(255, 255, 255);
         graphics.drawString("<", 0, screenHeight / 2 - 10, 0);
      }

      if (textPage < pageCount - 1) {
         graphics.setColor(255, 255, 255);
         graphics.drawString(">", screenWidth - 15, screenHeight / 2 - 10, 0);
      }

      this.drawPageButtons(graphics, (byte)1);
   }

   private void drawShopChoice(Graphics graphics) {
      graphics.setColor(49, 50, 100);
      // Two 38 by 22 boxes at x 41 and 91. The selected box's label is drawn in white, the other
      // in grey.
      graphics.fillRect(41 + shopCursor * 50, 87, 38, 22);
      if (shopCursor == 0) {
         graphics.setColor(216, 216, 216);
         graphics.drawString(GameUtil.MENU_LABELS[11], 95, 88, 0);
         graphics.setColor(255, 255, 255);
         graphics.drawString(GameUtil.MENU_LABELS[6], 45, 88, 0);
      } else {
         graphics.setColor(216, 216, 216);
         graphics.drawString(GameUtil.MENU_LABELS[6], 45, 88, 0);
         graphics.setColor(255, 255, 255);
         graphics.drawString(GameUtil.MENU_LABELS[11], 95, 88, 0);
      }

      graphics.setColor(216, 216, 216);
      graphics.drawString(GameUtil.MENU_LABELS[4], 67, 60, 0);
   }

   private void drawStory(Graphics graphics) {
      graphics.setColor(216, 216, 216);
      graphics.setFont(GameUtil.SMALL_FONT);
      byte left = 20;
      byte top = 20;
      byte charsPerLine = 10;
      byte linesPerPage = 12;
      int textLength = 0;
      // A level outside 1 to 5 leaves the length at 0, so pageCount becomes 0 and neither text nor
      // arrows are drawn.
      switch (GameUtil.LEVEL) {
         case 1:
            textLength = story1Text.length();
            break;
         case 2:
            textLength = story2Text.length();
            break;
         case 3:
            textLength = story3Text.length();
            break;
         case 4:
            textLength = story4Text.length();
            break;
         case 5:
            textLength = story5Text.length();
      }

      pageCount = (byte)(textLength / charsPerLine / linesPerPage);
      if (pageCount * charsPerLine * linesPerPage < textLength) {
         ++pageCount;
      }

      switch (GameUtil.LEVEL) {
         case 1:
            this.drawWrappedText(graphics, story1Text, charsPerLine, left, top, 0 + textPage * linesPerPage, linesPerPage - 1 + textPage * linesPerPage);
            break;
         case 2:
            this.drawWrappedText(graphics, story2Text, charsPerLine, left, top, 0 + textPage * linesPerPage, linesPerPage - 1 + textPage * linesPerPage);
            break;
         case 3:
            this.drawWrappedText(graphics, story3Text, charsPerLine, left, top, 0 + textPage * linesPerPage, linesPerPage - 1 + textPage * linesPerPage);
            break;
         case 4:
            this.drawWrappedText(graphics, story4Text, charsPerLine, left, top, 0 + textPage * linesPerPage, linesPerPage - 1 + textPage * linesPerPage);
            break;
         case 5:
            this.drawWrappedText(graphics, story5Text, charsPerLine, left, top, 0 + textPage * linesPerPage, linesPerPage - 1 + textPage * linesPerPage);
      }

      if (textPage != 0) {
         graphics.setColor(255, 255, 255);
         graphics.drawString("<", 0, screenHeight / 2 - 10, 0);
      }

      if (textPage < pageCount - 1) {
         graphics.setColor(255, 255, 255);
         graphics.drawString(">", screenWidth - 15, screenHeight / 2 - 10, 0);
      }

      this.drawPageButtons(graphics, (byte)1);
   }

   private void drawPageButtons(Graphics graphics, byte mode) {
      // Mode 0 draws both soft key labels, mode 1 only the right one at 41 px from the right edge,
      // mode 2 only the left one.
      graphics.setColor(255, 255, 255);
      graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
      switch (mode) {
         case 0: {
            graphics.drawString(GameUtil.MENU_LABELS[6], 5, TileMap.getViewHeight() - 25, 0);
            graphics.drawString(GameUtil.MENU_LABELS[5], TileMap.getViewWidth() - 36 - 5, TileMap.getViewHeight() - 25, 0);
            break;
         }
         case 1: {
            graphics.drawString(GameUtil.MENU_LABELS[5], TileMap.getViewWidth() - 36 - 5, TileMap.getViewHeight() - 25, 0);
            break;
         }
         case 2: {
            graphics.drawString(GameUtil.MENU_LABELS[6], 5, TileMap.getViewHeight() - 25, 0);
         }
      }

   }

   private void drawWrappedText(Graphics graphics, String text, byte charsPerLine, int left, int top, int firstLine, int lastLine) {
      try {
         graphics.setColor(216, 216, 216);
         graphics.setFont(GameUtil.SMALL_FONT);
         String line = "";

         // Rows are fixed slices of charsPerLine characters. The last row, at index length /
         // charsPerLine, takes the rest. Example: 25 characters and 10 per line give rows 0 to 2,
         // the last being characters 20 to 24; with exactly 30 characters that last row is empty.
         for (int row = firstLine; row < text.length() / charsPerLine + 1; ++row) {
            if (row == text.length() / charsPerLine) {
               if (row * charsPerLine <= text.length()) {
                  line = text.substring(row * charsPerLine, text.length());
               }
            } else {
               // After the last row, line keeps its previous value; the loop bound stops here
               // before that can happen.
               line = text.substring(row * charsPerLine, charsPerLine * (row + 1));
            }

            for (int col = 0; col < line.length(); ++col) {
               // One character per 20 px cell, so 10 characters span 200 px from x 20. Rows are 22
               // px apart, counted from firstLine so each page starts at the top.
               graphics.drawString(line.substring(col, col + 1), left + col * 20, top + (row - firstLine) * 22, 0);
               GameUtil.drawEmptyPlaceholder(graphics, left + col * 20, top + (row - firstLine) * 22, 0);
            }

            // lastLine is inclusive: the row equal to it is drawn before the loop stops.
            if (row >= lastLine) {
               break;
            }
         }
      } catch (Exception e) {
         // Substring errors stop the drawing and are only printed.
         System.out.println(new StringBuffer().append("text:").append(e.toString()).toString());
      }

   }

   private void clearCanvas(Graphics graphics) {
      // Fills the screen white and limits later drawing to the top-left quarter, centerX by
      // centerY.
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, centerX, centerY);
   }

   public void drawLogo(Graphics graphics) {
      try {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // After 20 paints, about 1.1 s at 55 ms a frame, the logo is released and showingLogo
         // turns off. run starts no pending load until then.
         ++this.logoFrames;
         graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         if (this.logoFrames >= 20) {
            this.logoImage = null;
            this.showingLogo = false;
            System.gc();
         }

         graphics.setClip(0, 0, 176, 208);
      } catch (Exception e) {
         System.out.println("showLogo error");
      }

   }

   /**
    * Draws the width by height region at (srcX, srcY) of the image at (x, y): the clip limits
    * drawing to the target rectangle, and the whole image is shifted by the source offset. With
    * srcX 16, image column 16 lands on x.
    */
   public static void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 0);
      // Afterwards the clip covers the full 240 by 320 screen, not the one in use before the call.
      resetClip(graphics);
   }

   public static void resetClip(Graphics graphics) {
      // Clip for the fixed 240 by 320 screen size.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Purchase dialog state machine. Step 0 unlocks the final stage, 1 is the shop list, 2 the
    * consumables list, 3–6 permanent unlocks 1–4, 7 and 8 consumables, 9 revive. The left soft
    * key and select confirm, the right soft key cancels or goes back.
    */
   private void handleDialogKey(int keyCode) {
      switch (dialogStep) {
         case 0:
            switch (keyCode) {
               // Declining the final stage quits to the menu scene, the same way as the pause
               // menu's last row.
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogOpen = false;
                  loading = true;
                  screenState = 2;
                  Scene.nextScene = 3;
                  GameUtil.TICK_COUNTER = 0;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  dialogOpen = false;
                  // On success stageComplete is set again and the unlock is saved, so the next
                  // drawGame at level 4 passes the check and loads level 5. On failure the game
                  // quits like a decline.
                  if (SmsChecker.check("02", "06")) {
                     stageComplete = true;
                     purchased[0] = true;
                     this.savePurchases("sms");
                     break;
                  }
                  loading = true;
                  screenState = 2;
                  Scene.nextScene = 3;
                  GameUtil.TICK_COUNTER = 0;
                  break;
               default:
                  break;
            }
            break;
         case 1:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogOpen = false;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  // The highlighted slot is first mapped to the kind of row shown there. A row of
                  // type 1 leads to the first combat unlock not yet bought, 2 before 3 before 4.
                  switch (this.getShopItemType(this.dialogCursor)) {
                     case 0:
                        dialogStep = 3;
                        break;
                     case 1:
                        if (!purchased[2]) {
                           dialogStep = 4;
                           break;
                        }
                        if (!purchased[3]) {
                           dialogStep = 5;
                           break;
                        }
                        dialogStep = 6;
                        break;
                     case 2:
                        // The consumables list starts on its first row.
                        this.dialogCursor = 0;
                        dialogStep = 2;
                        break;
                     default:
                        break;
                  }
                  break;
               case GameUtil.DIR_RIGHT:
               case GameUtil.DIR_DOWN:
               case GameUtil.KEY_6:
               case GameUtil.KEY_8:
                  // The cursor wraps over dialogItemCount rows in both directions.
                  ++this.dialogCursor;
                  if (this.dialogCursor > this.dialogItemCount - 1) {
                     this.dialogCursor = 0;
                  }
                  break;
               case GameUtil.DIR_LEFT:
               case GameUtil.DIR_UP:
               case GameUtil.KEY_2:
               case GameUtil.KEY_4:
                  --this.dialogCursor;
                  if (this.dialogCursor < 0) {
                     this.dialogCursor = this.dialogItemCount - 1;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogStep = 1;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  switch (this.dialogCursor) {
                     case 0:
                        dialogStep = 7;
                        break;
                     case 1:
                        dialogStep = 8;
                        break;
                     default:
                        break;
                  }
                  break;
               case GameUtil.DIR_RIGHT:
               case GameUtil.DIR_LEFT:
               case GameUtil.DIR_DOWN:
               case GameUtil.DIR_UP:
               case GameUtil.KEY_2:
               case GameUtil.KEY_4:
               case GameUtil.KEY_6:
               case GameUtil.KEY_8:
                  // XOR with 1 toggles the cursor between rows 0 and 1.
                  this.dialogCursor ^= 1;
                  break;
               default:
                  break;
            }
            break;
         case 3:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  // In steps 3 to 6 the right soft key returns to the shop list, and so does a
                  // failed check.
                  dialogStep = 1;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     purchased[1] = true;
                     this.savePurchases("sms");
                     // Unlock 1 also sets maxEnergy to 64, the cap used by the roast item below.
                     player.maxEnergy = 64;
                     break;
                  }
                  dialogStep = 1;
                  break;
               default:
                  break;
            }
            break;
         case 4:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogStep = 1;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  // The combat unlocks are saved at once so they persist; the two consumables in
                  // steps 7 and 8 change the player only and are not saved.
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     purchased[2] = true;
                     this.savePurchases("sms");
                     break;
                  }
                  dialogStep = 1;
                  break;
               default:
                  break;
            }
            break;
         case 5:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogStep = 1;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     purchased[3] = true;
                     this.savePurchases("sms");
                     break;
                  }
                  dialogStep = 1;
                  break;
               default:
                  break;
            }
            break;
         case 6:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogStep = 1;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     purchased[4] = true;
                     this.savePurchases("sms");
                     break;
                  }
                  dialogStep = 1;
                  break;
               default:
                  break;
            }
            break;
         case 7:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogStep = 2;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     // Adds 25 to maxEnergy, capped at 64. 25 of 64 is about 39%, in line with the
                     // 40% in offer text 9.
                     player.maxEnergy += 25;
                     if (player.maxEnergy > 63) {
                        player.maxEnergy = 64;
                     }
                     break;
                  }
                  dialogStep = 2;
                  break;
               default:
                  break;
            }
            break;
         case 8:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  dialogStep = 2;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     // Adds 118 energy, capped at 235; 118 is about half of that cap.
                     player.energy += 118;
                     if (player.energy > 235) {
                        player.energy = 235;
                     }
                     break;
                  }
                  dialogStep = 2;
                  break;
               default:
                  break;
            }
            break;
         case 9:
            switch (keyCode) {
               case GameUtil.KEY_RIGHT_SOFT:
                  // Declining the revive resets the scene and loads scene 6 with the save flag
                  // cleared.
                  dialogOpen = false;
                  Scene.resetScene();
                  loading = true;
                  screenState = 2;
                  Scene.nextScene = 6;
                  GameUtil.SAVED_FLAG = 0;
                  break;
               case GameUtil.KEY_LEFT_SOFT:
               case GameUtil.KEY_SELECT:
                  dialogOpen = false;
                  // Only success revives. A failed check ends the same way as declining.
                  if (SmsChecker.check("02", "06")) {
                     dialogOpen = false;
                     player.revive();
                     break;
                  }
                  Scene.resetScene();
                  loading = true;
                  screenState = 2;
                  Scene.nextScene = 6;
                  GameUtil.SAVED_FLAG = 0;
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   private void drawDialog(Graphics graphics) {
      graphics.setFont(GameUtil.SMALL_FONT);
      // Each step fills the screen black first, because the dialog takes the whole canvas. Steps 3
      // to 8 use offer rows 2, 4, 5, 7, 9 and 10; steps 0 and 9 both show row 0 with different
      // soft key labels.
      switch (dialogStep) {
         case 0:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 0, "付费", "取消");
            break;
         case 1: {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int highlightWidth = GameUtil.SMALL_FONT.stringWidth("增加生命值上限");
            int lineHeight = GameUtil.SMALL_FONT.getHeight() + 4;
            graphics.setColor(49, 50, 100);
            // Same layout as the pause menu: rows start at y 50 and are 30 px apart, and the bar
            // is as wide as the longest label.
            graphics.fillRect((screenWidth - highlightWidth) / 2, 50 + this.dialogCursor * 30 - 2, highlightWidth, lineHeight);
            graphics.setColor(255, 255, 255);

            for (int i = 0; i < this.dialogItemCount; ++i) {
               switch (this.getShopItemType(i)) {
                  case 0:
                     graphics.drawString("增加生命值上限", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
                     break;
                  // The label follows the same order as handleDialogKey, naming the first combat
                  // unlock not yet bought.
                  case 1:
                     if (!purchased[2]) {
                        graphics.drawString("开启强力连招", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
                     } else if (!purchased[3]) {
                        graphics.drawString("开启绝技", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
                     } else if (!purchased[4]) {
                        graphics.drawString("开启必杀技", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
                     }
                     break;
                  case 2:
                     graphics.drawString("购买道具", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
               }
            }

            int cancelWidth = GameUtil.SMALL_FONT.stringWidth("取消") + 2;
            graphics.drawString("确定", 2, screenHeight - lineHeight, 0);
            graphics.drawString("取消", screenWidth - cancelWidth, screenHeight - lineHeight, 0);
            break;
         }
         case 2: {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int highlightWidth = GameUtil.SMALL_FONT.stringWidth("购买烤猪");
            int lineHeight = GameUtil.SMALL_FONT.getHeight() + 4;
            graphics.setColor(49, 50, 100);
            graphics.fillRect((screenWidth - highlightWidth) / 2, 50 + this.dialogCursor * 30 - 2, highlightWidth, lineHeight);
            graphics.setColor(255, 255, 255);

            // Only rows 0 and 1 have labels here; the bound still comes from the shop list count.
            for (int i = 0; i < this.dialogItemCount; ++i) {
               switch (i) {
                  case 0:
                     graphics.drawString("购买烤猪", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
                     break;
                  case 1:
                     graphics.drawString("购买糖果", screenWidth / 2, 50 + i * 30, Graphics.HCENTER | Graphics.TOP);
               }
            }

            int cancelWidth = GameUtil.SMALL_FONT.stringWidth("取消") + 2;
            graphics.drawString("确定", 2, screenHeight - lineHeight, 0);
            graphics.drawString("取消", screenWidth - cancelWidth, screenHeight - lineHeight, 0);
            break;
         }
         case 3:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 2, "是", "否");
            break;
         case 4:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 4, "是", "否");
            break;
         case 5:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 5, "是", "否");
            break;
         case 6:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 7, "是", "否");
            break;
         case 7:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 9, "是", "否");
            break;
         case 8:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 10, "是", "否");
            break;
         case 9:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawOptionDialog(graphics, 0, "复活", "取消");
      }

   }

   /**
    * Needs no instance, so code outside this class can open a step. From the next paint and key
    * press onwards, only the dialog is drawn and only dialog keys are handled.
    */
   public static void openDialog(int step) {
      dialogOpen = true;
      dialogStep = step;
   }

   /**
    * One row for the life cap if not bought, one for the next combat unlock while any is left, and
    * one for consumables, which is always present: 1 to 3 rows.
    */
   private int countShopItems() {
      int count = 0;
      if (!purchased[1]) {
         ++count;
      }

      if (!purchased[2] || !purchased[3] || !purchased[4]) {
         ++count;
      }

      ++count;
      return count;
   }

   /**
    * Maps a visible slot to a row type, skipping rows already bought: 0 life cap, 1 combat unlock,
    * 2 consumables. Example: life cap bought and no combat unlock bought gives 2 rows, slot 0 as
    * type 1 and slot 1 as type 2.
    */
   private int getShopItemType(int slot) {
      switch (slot) {
         case 0:
            if (!purchased[1]) {
               return 0;
            } else {
               if (purchased[2] && purchased[3] && purchased[4]) {
                  return 2;
               }

               return 1;
            }
         case 1:
            if (!purchased[1]) {
               if (purchased[2] && purchased[3] && purchased[4]) {
                  return 2;
               }

               return 1;
            }

            return 2;
         default:
            return 2;
      }
   }

   private void savePurchases(String storeName) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);

         // One byte per flag, 1 for bought, in index order 0 to 4, stored as record 1.
         for (int i = 0; i < 5; ++i) {
            out.writeByte(purchased[i] ? 1 : 0);
         }

         byte[] data = byteStream.toByteArray();
         out.close();
         this.writeRecord(storeName, data, 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void loadPurchases(String storeName) {
      try {
         // With no saved record, all five flags stay false from the static initializer.
         if (this.hasRecordStore(storeName)) {
            byte[] data = this.readRecord(storeName, 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);

            for (int i = 0; i < 5; ++i) {
               // A missing or short record makes the stream throw here, and the catch keeps the
               // flags read so far; the rest stay false.
               purchased[i] = in.readByte() == 1;
            }

            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected void writeRecord(String storeName, byte[] data, int recordId) {
      try {
         this.recordStore = RecordStore.openRecordStore(storeName, true);
         // A store with no records gets a new record, which is record 1 in a fresh store.
         // Otherwise record 1 is overwritten.
         if (this.recordStore.getNumRecords() < recordId) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(recordId, data, 0, data.length);
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected byte[] readRecord(String storeName, int recordId) {
      byte[] data = null;

      try {
         // Opening with create set to true makes an empty store if none exists, in which case null
         // is returned. null is also returned when the call fails.
         this.recordStore = RecordStore.openRecordStore(storeName, true);
         if (this.recordStore.getNumRecords() >= recordId) {
            data = this.recordStore.getRecord(recordId);
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return data;
   }

   protected boolean hasRecordStore(String storeName) {
      boolean found = false;

      try {
         // This also creates the store when it is missing, so true means the store holds at least
         // one record, not just that it exists.
         this.recordStore = RecordStore.openRecordStore(storeName, true);
         if (this.recordStore.getNumRecords() > 0) {
            found = true;
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return found;
   }

   private void drawOptionDialog(Graphics graphics, int textIndex, String leftLabel, String rightLabel) {
      graphics.setFont(GameUtil.SMALL_FONT);
      graphics.setColor(255, 255, 255);
      // The text block is as wide as ten CJK characters, matching the ten-character lines in
      // shopText.
      int blockWidth = GameUtil.SMALL_FONT.stringWidth("一二三四五六七八九十");
      int lineHeight = GameUtil.SMALL_FONT.getHeight() + 4;
      int lineCount = this.shopText[textIndex].length;
      int left = (screenWidth - blockWidth) / 2;
      // Centers lineCount + 1 lines vertically. Example: a 12 px font gives 16 px lines, so 9
      // lines start at (320 - 10 * 16) / 2 = 80.
      int top = (screenHeight - (lineCount + 1) * lineHeight) / 2;

      for (int i = 0; i < lineCount; ++i) {
         graphics.drawString(this.shopText[textIndex][i], left, top + i * lineHeight, 0);
      }

      int rightWidth = GameUtil.SMALL_FONT.stringWidth(rightLabel) + 2;
      // Soft key labels sit in the bottom corners, the right one 2 px from the edge. Empty labels,
      // as in drawLoading, draw nothing visible.
      graphics.drawString(leftLabel, 0, screenHeight - lineHeight, 0);
      graphics.drawString(rightLabel, screenWidth - rightWidth, screenHeight - lineHeight, 0);
   }

   static {
      // The help text's length sets the help page count: 120 characters per page.
      controlsText = new StringBuffer().append("方向键上或数字键2向上，方向键下或数字键8向下，方向键左或数字键4向左，方向键右或数字键6向右，连续按同一方向两次为前冲，数字键5为攻击，连续点击有连击技能和绝技出现，根据能量条的多少有不同连续技和绝技，数字键7使用飞行道具,能量条满按数字键9会有必杀技，左软键为确认或游戏中调出菜单，右软键为返回或取消.").toString();
      story1Text = "布鲁顿与爱娃去超市采购生活用品，所在的超市发生劫案爱娃的钱被洗劫一空，在车里的布鲁顿听到爱娃的呼救，赶到时劫匪已经离去，爱娃虽没有受伤,但受到一定的惊下, 布鲁屯安屯好爱娃,让她一个人在车里等待,自已朝劫匪逃去的方向追去，。布鲁顿顺利抓住劫匪，发现他们只不过是几个流浪汉，一个陌生人花钱钱雇他们去那里抢劫，因为饥饿这些流浪汉只好听从。布鲁顿意识到这是个陷井，于是迅速赶回超市，爱娃已经连人带车都不见了。布鲁顿认为是魔托党干的，于是找到魔托党的分会所，抓到了魔托党的小头目，用恶魔的手段逼问后得知，激进组织要拿爱娃来控制自已，并要把爱娃带到海外的基地里去洗脑，布鲁顿必须在爱娃没被带出这个城市之前找到爱娃，并把她救回来.";
      story2Text = "布鲁顿沿街区一路找寻，把几个闹事的小流氓痛揍一顿后，他得知在地铁站某处魔托党正在举行一个大型的祭祀活动，于是他前往离这街区最近的地铁站，希望能找到爱娃的下落。";
      // Levels 2 and 3 show the same story.
      story3Text = story2Text;
      story4Text = "搅乱了摩托党的聚会，并且抓住了在这里进行祭祀活动的摩托党总头目。见识过布鲁顿的强大力量后，摩托党首领雷纳识趣的把所知道的东西全部说了出来，人类的软弱在生死关头表现的尤为突出。按照雷纳所说，爱娃目前被关在市中心的实验大厦里，只要希尔集团派来的核潜艇一到，爱娃就会被运离德国，前往俄国的秘密基地进行洗脑。于是布鲁顿闯入了国家实验大厦，准备强行救走爱娃，可是这里的敌人格外的强悍，高手云集即使做为地狱之王的布鲁顿也得格外小心应付。";
      story5Text = "摆脱敌人的纠缠，虽然没有救出爱娃，但线索并没有断掉，只要在爱娃还没被带出这座城市就还有机会，布鲁顿现在需要做的就是尽快赶往码头。来到码头后，这里已经层层戒备，时间紧迫只有硬闯。布鲁顿一边战斗一边用他那异于常人的嗅觉，寻找着爱娃的踪迹。终于他发现了核潜艇停靠的位置，在靠近的过程中也发现了爱娃正被他们强行带入船中，此时布鲁顿也陷入敌人的层层包围中。";
      dialogStep = 0;
      // Five flags, all false until loadPurchases reads saved values in the constructor.
      purchased = new boolean[]{false, false, false, false, false};
   }
}
