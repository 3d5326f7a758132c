/*
 * Key taps from the Play helper drive GameCanvas, and the checks read its static fields
 * (screenState, menuCursor, shopCursor, purchased), its dialog number and its saved records. Those
 * fields are static, so the first thing each test does is put the game into a known place, with
 * Play.arena, Play.stop or Play.canvas. Each test that sets SmsChecker.paid or purchased ends by
 * calling Play.unpaid. The shop tests also rely on the row rule checked at the end: which row
 * types are listed depends on which unlocks are bought.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menus, dialogs and records that GameCanvas holds, driven by its key codes.
 */
@RunWith(MIDletRunner.class)
public class GameCanvasTest {
   @Test
   public void thePauseMenu() throws Exception {
      Play.arena();
      Play.tap(Play.LEFT_SOFT);
      assertEquals(5, GameCanvas.screenState);
      // The cursor's starting row is not assumed; stepping down until row 0 gives a known place,
      // and UP from there must wrap to the last row, 4.
      while (GameCanvas.menuCursor != 0) {
         Play.tap(Play.DOWN);
      }
      Play.tap(Play.UP);
      assertEquals(4, GameCanvas.menuCursor);
      Play.tap(Play.DOWN);
      assertEquals(0, GameCanvas.menuCursor);
      // Mission text and help open, and go back.
      Play.tap(Play.SELECT);
      assertEquals(17, GameCanvas.screenState);
      Play.tap(Play.RIGHT_SOFT);
      assertEquals(5, GameCanvas.screenState);
      Play.tap(Play.DOWN);
      // Two steps down from row 0 reach row 2, the help row.
      Play.tap(Play.DOWN);
      Play.tap(Play.SELECT);
      assertEquals(11, GameCanvas.screenState);
      Play.tap(Play.RIGHT_SOFT);
      assertEquals(5, GameCanvas.screenState);
      // Music toggles, and is saved when play resumes.
      Play.tap(Play.UP);
      // RIGHT_SOFT has taken the pause menu back to row 1, the music row, so the setting is read
      // before SELECT flips it.
      boolean music = GameUtil.MUSIC_ENABLED;
      Play.tap(Play.SELECT);
      assertEquals(!music, GameUtil.MUSIC_ENABLED);
      Play.tap(Play.RIGHT_SOFT);
      assertEquals(4, GameCanvas.screenState);
      // The record holds the new setting: with music on before the toggle, it is now off and saved
      // as "N".
      assertEquals(music ? "N" : "Y", new String(Play.record("MusicType")));
      // The phone hiding the canvas pauses too. End game goes to the menu.
      Play.canvas().hideNotify();
      assertEquals(5, GameCanvas.screenState);
      while (GameCanvas.menuCursor != 4) {
         Play.tap(Play.DOWN);
      }
      Play.tap(Play.SELECT);
      // Row 4 ends the game; Play.load runs the loading path, after which the hero is gone and a
      // Scene is shown.
      Play.load();
      assertEquals(2, GameCanvas.screenState);
      assertNull(GameCanvas.player);
      assertNotNull(GameCanvas.currentScene);
   }

   @Test
   public void theEndGamePromptConfirmsOrGoesToThePauseMenu() throws Exception {
      Play.arena();
      // In play, RIGHT_SOFT opens the end-game prompt (state 8), and shopCursor moves between its
      // two choices.
      Play.tap(Play.RIGHT_SOFT);
      assertEquals(8, GameCanvas.screenState);
      while (GameCanvas.shopCursor != 1) {
         Play.tap(Play.RIGHT);
      }
      Play.tap(Play.SELECT);
      assertEquals(5, GameCanvas.screenState);
      // The first RIGHT_SOFT resumes play from the pause menu (state 4, as checked earlier); the
      // second opens the prompt again.
      Play.tap(Play.RIGHT_SOFT);
      Play.tap(Play.RIGHT_SOFT);
      Play.tap(Play.LEFT);
      assertEquals(0, GameCanvas.shopCursor);
      Play.tap(Play.SELECT);
      assertEquals(3, Scene.nextScene);
      Play.load();
      assertNull(GameCanvas.player);
   }

   @Test
   public void theShopSellsOnlyWhatIsPaidFor() throws Exception {
      Play.arena();
      GameObjectList hero = GameCanvas.player;
      Play.shop();
      assertEquals(1, Play.dialog());
      // Unpaid, the life-cap offer buys nothing and goes back to the list.
      Play.tap(Play.SELECT);
      assertEquals(3, Play.dialog());
      Play.tap(Play.SELECT);
      assertEquals(1, Play.dialog());
      assertFalse(GameCanvas.purchased[1]);
      assertNull(Play.record("sms"));

      SmsChecker.paid = true;
      // The caps are set low so that the roast's raise can be measured: maxEnergy goes from 30 to
      // 55.
      hero.maxEnergy = 30;
      hero.energy = 20;
      // The roast, from the third row's list.
      Play.tap(Play.DOWN);
      Play.tap(Play.DOWN);
      Play.tap(Play.SELECT);
      assertEquals(2, Play.dialog());
      Play.tap(Play.SELECT);
      Play.tap(Play.SELECT);
      assertEquals(-1, Play.dialog());
      assertEquals(55, hero.maxEnergy);
      // The life cap, saved in record 1 of "sms"; then its row gives way to the combos.
      Play.shop();
      Play.tap(Play.SELECT);
      Play.tap(Play.SELECT);
      assertTrue(GameCanvas.purchased[1]);
      assertEquals(64, hero.maxEnergy);
      assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, Play.record("sms"));
      // With the life cap bought, row 0 now opens the combos list (dialog 4), as the row rule in
      // the last test requires.
      Play.shop();
      Play.tap(Play.SELECT);
      assertEquals(4, Play.dialog());
      Play.tap(Play.RIGHT_SOFT);
      // The candy, from the second row's list now.
      Play.tap(Play.DOWN);
      Play.tap(Play.SELECT);
      Play.tap(Play.DOWN);
      Play.tap(Play.SELECT);
      assertEquals(8, Play.dialog());
      Play.tap(Play.SELECT);
      assertEquals(138, hero.energy);
      Play.unpaid();
   }

   @Test
   public void theUnlocksAndTheMusicSettingAreReadBackOnTheNextStart() throws Exception {
      Play.stop();
      Play.unpaid();
      // Each byte of the record that is 1 becomes a true entry in purchased, at the same index.
      Play.canvas().writeRecord("sms", new byte[] {1, 0, 1, 0, 1}, 1);
      new GameCanvas(Play.midlet());
      assertArrayEquals(new boolean[] {true, false, true, false, true}, GameCanvas.purchased);

      GameUtil.MUSIC_ENABLED = false;
      GameUtil.saveMusicSetting();
      GameUtil.MUSIC_ENABLED = true;
      Scene.nextScene = 3;
      // The Scene constructor reloads the music setting only when nextScene is 3, which is what
      // brings back the saved off value.
      new Scene(Play.midlet());
      assertFalse(GameUtil.MUSIC_ENABLED);
      Play.unpaid();
   }

   @Test
   public void aShortRecordOfUnlocksLeavesTheRestAsTheyAre() throws Exception {
      Play.stop();
      Play.unpaid();
      // The record holds only two bytes, so it sets only purchased[0] and purchased[1];
      // purchased[3], set by hand, stays true.
      Play.canvas().writeRecord("sms", new byte[] {1, 1}, 1);
      GameCanvas.purchased[3] = true;
      new GameCanvas(Play.midlet());
      assertArrayEquals(new boolean[] {true, true, false, true, false}, GameCanvas.purchased);
      Play.unpaid();
   }

   @Test
   public void theFinalStageIsOfferedAfterLevelFourAndLevelFiveEndsTheGameWon() throws Exception {
      Play.arena();
      level(4);
      GameCanvas.stageComplete = true;
      Play.frames(1);
      assertEquals(0, Play.dialog());
      // Unpaid, accepting the final-stage offer leads to the main menu (nextScene 3) rather than
      // level 5.
      Play.tap(Play.SELECT);
      assertEquals(3, Scene.nextScene);
      Play.load();
      assertNull(GameCanvas.player);

      Play.arena();
      level(4);
      GameCanvas.stageComplete = true;
      Play.frames(1);
      SmsChecker.paid = true;
      Play.tap(Play.SELECT);
      assertTrue(GameCanvas.purchased[0]);
      assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, Play.record("sms"));
      Play.frames(1);
      Play.load();
      assertEquals(5, GameUtil.LEVEL);
      // State 17 is the story screen that resetObjects sets when a level starts.
      assertEquals(17, GameCanvas.screenState);

      Play.stop();
      Play.tap(Play.RIGHT_SOFT);
      GameCanvas.stageComplete = true;
      Play.frames(1);
      // Finishing level 5 gives the end scene (6) with SAVED_FLAG 1, and Scene.draw returns to the
      // menu once TICK_COUNTER passes 90.
      assertEquals(6, Scene.nextScene);
      assertEquals(1, GameUtil.SAVED_FLAG);
      Play.load();
      assertEquals(2, GameCanvas.screenState);
      Play.unpaid();
   }

   /**
    * Loading is started the same way Scene's start row does it, with loading set to true and
    * screenState set to 4.
    */
   static void level(int level) throws Exception {
      GameUtil.LEVEL = (byte)level;
      GameCanvas.loading = true;
      GameCanvas.screenState = 4;
      Play.stop();
      Play.tap(Play.RIGHT_SOFT);
   }

   @Test
   public void helpAndStoryPagesStopAtBothEnds() throws Exception {
      Play.arena();
      Play.tap(Play.LEFT_SOFT);
      while (GameCanvas.menuCursor != 2) {
         Play.tap(Play.DOWN);
      }
      Play.tap(Play.SELECT);
      Play.turnPages();
      Play.tap(Play.RIGHT_SOFT);
      Play.tap(Play.UP);
      // Two steps up from row 2 reach row 0, which shows the mission text.
      Play.tap(Play.UP);
      Play.tap(Play.SELECT);
      assertEquals(17, GameCanvas.screenState);
      Play.turnPages();
      Play.tap(Play.RIGHT_SOFT);
   }

   @Test
   public void everyShopRowIsOfTheKindItsCountAllowsFor() throws Exception {
      GameCanvas canvas = Play.canvas();
      for (int bought = 0; bought < 16; ++bought) {
         for (int i = 1; i < 5; ++i) {
            // Bit i-1 of bought sets purchased[i]; for example, bought 5 sets purchased[1] and
            // purchased[3], so the expected rows are [1, 2].
            GameCanvas.purchased[i] = (bought & 1 << i - 1) != 0;
         }
         List expected = new ArrayList();
         if (!GameCanvas.purchased[1]) {
            expected.add(new Integer(0));
         }
         // Row type 1 stays in the list while any of unlocks 2 to 4 is missing, and type 2 is
         // always the last row.
         if (!GameCanvas.purchased[2] || !GameCanvas.purchased[3] || !GameCanvas.purchased[4]) {
            expected.add(new Integer(1));
         }
         expected.add(new Integer(2));
         List rows = new ArrayList();
         int count = ((Integer) Play.call(canvas, "countShopItems", -1)).intValue();
         for (int row = 0; row < count; ++row) {
            rows.add(Play.call(canvas, "getShopItemType", row));
         }
         assertEquals("bought " + bought, expected, rows);
      }
      Play.unpaid();
   }
}
