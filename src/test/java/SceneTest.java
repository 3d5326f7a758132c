/*
 * Drives the main menu and the end scene by key codes, reading Scene's private fields through
 * reflection. Each test first goes to the menu or end scene and resets it, because the MIDlet and
 * its static state carry over from earlier tests. Each test also lets every load it sets off
 * finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main menu, its help pages and the end scene.
 */
@RunWith(MIDletRunner.class)
public class SceneTest {
   static int cursor() throws Exception {
      // cursor is a private byte field, read through reflection.
      return ((Byte) Play.get(Scene.class, "cursor")).intValue();
   }

   @Test
   public void startingAGameFromTheMenuLoadsLevelOne() throws Exception {
      Play.toMenu();
      Scene.resetScene();
      Play.tap(Play.DOWN);
      Play.tap(Play.DOWN);
      Play.tap(Play.DOWN);
      // Three downs end on 0, and one up from 0 gives 2, so the cursor wraps.
      assertEquals(0, cursor());
      Play.tap(Play.UP);
      assertEquals(2, cursor());
      // Down from 2 lands back on 0, which starts the game.
      Play.tap(Play.DOWN);
      Play.tap(Play.SELECT);
      assertTrue(GameCanvas.loading);
      assertEquals(4, GameCanvas.screenState);
      Play.load();
      assertEquals(1, GameUtil.LEVEL);
      assertNull(GameCanvas.currentScene);
      assertNotNull(GameCanvas.player);
   }

   @Test
   public void helpPagesTurnAndStopAtBothEnds() throws Exception {
      Play.toMenu();
      Scene.resetScene();
      Play.tap(Play.DOWN);
      Play.tap(Play.SELECT);
      // Stopping the loop means turnPages can step frames itself.
      Play.stop();
      Play.turnPages();
      Play.tap(Play.RIGHT_SOFT);
      assertFalse(((Boolean) Play.get(Scene.class, "showingHelp")).booleanValue());
   }

   @Test
   public void theEndSceneGoesBackToTheMenuOnAKeyOrAfterAWhile() throws Exception {
      end();
      Play.tap(Play.KEY_5);
      assertEquals(3, Scene.nextScene);
      Play.load();
      end();
      Play.stop();
      // With TICK_COUNTER at 0, 90 frames do not yet set off the load; the 91st frame does.
      GameUtil.TICK_COUNTER = 0;
      Play.frames(90);
      assertFalse(GameCanvas.loading);
      Play.frames(1);
      assertTrue(GameCanvas.loading);
      assertEquals(3, Scene.nextScene);
      Play.load();
   }

   /**
    * The end scene after a lost game, as a declined revive leaves play.
    */
   static void end() throws Exception {
      // Sets up the end scene as a declined revive leaves it: scene 6, SAVED_FLAG 0, loading from
      // screen state 2.
      Scene.resetScene();
      Scene.nextScene = 6;
      GameUtil.SAVED_FLAG = 0;
      GameCanvas.loading = true;
      GameCanvas.screenState = 2;
      Play.load();
   }
}
