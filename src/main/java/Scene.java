import javax.microedition.lcdui.Graphics;

/**
 * What screenState 2 shows: the main menu (nextScene 3), with its help pages, or the end scene
 * (nextScene 6). A change of scene goes through GameCanvas's loading path.
 */
public class Scene {
   /**
    * 3 the main menu, also the first scene after the logo; 6 the end scene.
    */
   public static byte nextScene = 3;
   /**
    * The menu rows, as indexes into GameUtil.MENU_LABELS: start, help and exit.
    */
   private static final byte[] MENU_ROWS = new byte[]{0, 1, 4};
   /**
    * An index into MENU_ROWS, not into MENU_LABELS.
    */
   private static byte cursor = 0;
   private static boolean showingHelp = false;
   private MIDAct midlet;

   public Scene(MIDAct midlet) {
      this.midlet = midlet;
      // Music setting and music start only for the main menu, not the end scene.
      if (nextScene == 3) {
         GameUtil.loadMusicSetting();
         GameUtil.startMusic();
      }
   }

   public static void resetScene() {
      cursor = 0;
      showingHelp = false;
      GameCanvas.textPage = 0;
   }

   public void dispose() {
      this.midlet = null;
   }

   private void toMenu() {
      nextScene = 3;
      // Resets the end-scene counter so the next end scene counts from zero.
      GameUtil.TICK_COUNTER = 0;
      GameCanvas.loading = true;
      GameCanvas.screenState = 2;
   }

   public void draw(Graphics graphics) {
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setFont(GameUtil.SMALL_FONT);
      if (nextScene == 6) {
         graphics.setColor(255, 255, 255);
         graphics.drawString(GameUtil.SAVED_FLAG == 1 ? "恭 喜 通 关" : "游 戏 结 束", GameCanvas.centerX, GameCanvas.centerY - 10, Graphics.HCENTER | Graphics.TOP);
         // About five seconds on, the main menu follows by itself.
         if (++GameUtil.TICK_COUNTER > 90) {
            this.toMenu();
         }
      } else if (showingHelp) {
         this.midlet.canvas.drawControlsHelp(graphics);
      } else {
         // Highlight width comes from label 0 for every row, so longer labels may overflow it.
         int highlightWidth = GameUtil.SMALL_FONT.stringWidth(GameUtil.MENU_LABELS[0]) + 8;
         int lineHeight = GameUtil.SMALL_FONT.getHeight() + 4;
         graphics.setColor(49, 50, 100);
         // Same top (104 + cursor * 30) as the row's text, 4 px taller than the font.
         graphics.fillRect((GameCanvas.screenWidth - highlightWidth) / 2, 106 + cursor * 30 - 2, highlightWidth, lineHeight);
         graphics.setColor(255, 255, 255);

         for (int i = 0; i < MENU_ROWS.length; ++i) {
            graphics.drawString(GameUtil.MENU_LABELS[MENU_ROWS[i]], GameCanvas.centerX, 104 + i * 30, Graphics.HCENTER | Graphics.TOP);
         }

         graphics.drawString(GameUtil.MENU_LABELS[6], 5, GameCanvas.screenHeight - 25, 0);
      }
   }

   /**
    * Actions as GameCanvas.keyPressed gives them: 1-4 up/down/left/right, 5 key 5, 10 left soft
    * key, 11 right soft key, 12 select.
    */
   public void handleKey(int action) {
      // Any key leaves the end scene early.
      if (nextScene == 6) {
         this.toMenu();
      } else if (showingHelp) {
         // Pages stay within 0 to pageCount - 1; left and right stop at the ends.
         if (action == 3 && GameCanvas.textPage > 0) {
            --GameCanvas.textPage;
         } else if (action == 4 && GameCanvas.textPage < GameCanvas.pageCount - 1) {
            ++GameCanvas.textPage;
         } else if (action == 11) {
            showingHelp = false;
         }
      } else if (action == 1) {
         // Wraps: up from the first row goes to the last.
         cursor = (byte)(cursor == 0 ? MENU_ROWS.length - 1 : cursor - 1);
      } else if (action == 2) {
         // Wraps: down from the last row goes to the first.
         cursor = (byte)(cursor == MENU_ROWS.length - 1 ? 0 : cursor + 1);
      } else if (action == 5 || action == 10 || action == 12) {
         // Switches on the label index, so cases 0, 1 and 4 match MENU_ROWS.
         switch (MENU_ROWS[cursor]) {
            case 0:
               GameCanvas.loading = true;
               GameCanvas.screenState = 4;
               break;
            case 1:
               GameCanvas.textPage = 0;
               showingHelp = true;
               break;
            case 4:
               this.midlet.exit();
         }
      }
   }
}
