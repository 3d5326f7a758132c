/*
 * Checks the hero's movement, attacks, bombs, lives and level change by sending key codes through
 * Play and stepping the stopped game loop one paint per frame. Each test first calls arena(),
 * which puts level 1 in play with fresh hero values and an empty street. This reset is needed
 * because every test shares one running MIDlet and its static GameCanvas state. The assertions
 * then read slot 0 of the hero list and the street's slots directly, so each outcome depends on
 * the exact number of frames a test steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.TileMap;

/**
 * The hero under the play keys, its purchase-gated moves, its lives and the flow of levels.
 */
@RunWith(MIDletRunner.class)
public class GameObjectListTest {
   /**
    * Slot 0 is the hero; later slots hold what it throws, as the bomb test finds.
    */
   GameObjectList hero;

   /**
    * Must run first in each test: it resets the shared game, then reads the player list only after
    * the reset, so it is the list the game now uses.
    */
   void arena() throws Exception {
      Play.arena();
      hero = GameCanvas.player;
   }

   @Test
   public void theHeroWalksWhileADirectionIsHeldAndStaysOnTheStreet() throws Exception {
      arena();
      int x = hero.getX(0);
      Play.press(Play.RIGHT);
      Play.frames(40);
      // Forty frames with right held give 120 pixels, which is 3 pixels per frame.
      assertEquals(x + 120, hero.getX(0));
      assertEquals(1, hero.getState(0));
      // The view follows.
      assertTrue(TileMap.getScrollX() > 0);
      Play.release(Play.RIGHT);
      // One frame lets the release take effect; the position read after it must then hold for
      // three more frames.
      Play.frames(1);
      x = hero.getX(0);
      Play.frames(3);
      assertEquals(x, hero.getX(0));
      assertEquals(0, hero.getState(0));
      Play.press(Play.LEFT);
      // A single frame with left held is enough to turn the hero.
      Play.frames(1);
      Play.release(Play.LEFT);
      assertTrue(hero.isFacingLeft(0));
      // Up stops on the first free row of the street.
      Play.press(Play.UP);
      Play.frames(40);
      Play.release(Play.UP);
      // 13 rows of 16 pixels is y 208.
      assertEquals(13 * 16, hero.getY(0));
   }

   @Test
   public void aDirectionPressedTwiceDashes() throws Exception {
      arena();
      // Two taps with no frame between them count as pressing the direction twice.
      Play.tap(Play.RIGHT);
      Play.tap(Play.RIGHT);
      assertEquals(19, hero.getState(0));
      int x = hero.getX(0);
      Play.frames(2);
      // Two frames give 14 pixels, 7 per frame, against 3 per frame when walking.
      assertEquals(x + 14, hero.getX(0));
      Play.frames(10);
      assertEquals(0, hero.getState(0));
   }

   @Test
   public void combosSpecialAndUltimateNeedTheirUnlocks() throws Exception {
      arena();
      // With nothing bought, holding 5 only ever passes through state 2.
      assertEquals(Arrays.asList(new Byte[] {new Byte((byte)2)}), attacks());
      hero.power = 318;
      // Even with 318 power set, 9 does nothing before the unlock, so the state stays 0.
      Play.tap(Play.KEY_9);
      Play.frames(1);
      assertEquals(0, hero.getState(0));

      // Bought through the shop's second row, one after another.
      SmsChecker.paid = true;
      // Shop items 2 to 4: each pass moves down one row and selects twice, and with paid set each
      // pass must leave purchased[i] true.
      for (int i = 2; i <= 4; ++i) {
         Play.shop();
         Play.tap(Play.DOWN);
         Play.tap(Play.SELECT);
         Play.tap(Play.SELECT);
         assertTrue(GameCanvas.purchased[i]);
      }
      Play.tap(Play.RIGHT_SOFT);
      // After the unlocks the same run of 5 also passes through 12, 13, 14, 15 and 17.
      assertEquals(Arrays.asList(new Byte[] {new Byte((byte)2), new Byte((byte)12), new Byte((byte)13), new Byte((byte)14), new Byte((byte)15), new Byte((byte)17)}), attacks());

      // The enemy is placed 100 pixels ahead in the hero's row.
      int enemy = Play.spawn(2, 0, hero.getX(0) + 100, hero.getY(0));
      hero.power = 318;
      Play.tap(Play.KEY_9);
      Play.frames(1);
      assertEquals(8, hero.getState(0));
      // Using 9 takes all 318 power, leaving 0, and adds live type 35 entries to the enemy list.
      assertEquals(0, hero.power);
      assertTrue(effects() > 0);
      // Waits at most 60 frames for state 8 to end before checking the enemy.
      for (int i = 0; i < 60 && hero.getState(0) == 8; ++i) {
         Play.frames(1);
      }
      assertEquals(6, GameCanvas.playerList.getState(enemy));
      assertEquals(0, GameCanvas.playerList.getHealth(enemy));
   }

   /**
    * Presses 5 on every frame from idle, and gives the attack states passed through.
    */
   List attacks() {
      // Only changes of state are recorded: for example, states 2, 2, 12 give [2, 12]. The cap of
      // 80 frames stops the loop if the state never returns to 0.
      List states = new ArrayList();
      Play.tap(Play.KEY_5);
      for (int i = 0; i < 80 && hero.getState(0) != 0; ++i) {
         Byte state = new Byte(hero.getState(0));
         if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
            states.add(state);
         }
         Play.tap(Play.KEY_5);
         Play.frames(1);
      }
      return states;
   }

   int effects() {
      int count = 0;
      for (int i = 0; i < GameCanvas.enemyList.size(); ++i) {
         // Dead entries are not counted, only live ones of type 35.
         count += !GameCanvas.enemyList.isDead(i) && GameCanvas.enemyList.getType(i) == 35 ? 1 : 0;
      }
      return count;
   }

   @Test
   public void aThrowSpendsABombAndStopsAtTheEnemyItHits() throws Exception {
      arena();
      int enemy = Play.spawn(2, 0, hero.getX(0) + 70, hero.getY(0));
      // One frame lets the enemy settle before its health is read.
      Play.frames(1);
      int health = GameCanvas.playerList.getHealth(enemy);
      Play.tap(Play.KEY_7);
      // Starting from 3 bombs, pressing 7 leaves 2.
      assertEquals(2, hero.bombs);
      int thrown = 1;
      // Skips the hero in slot 0; the first live slot after it is the thrown object.
      while (hero.isDead(thrown)) {
         ++thrown;
      }
      assertEquals(41, hero.getType(thrown));
      int x = hero.getX(thrown);
      Play.frames(1);
      assertTrue(hero.getX(thrown) > x);
      // Up to 10 frames for the hit, which must take 10 health.
      for (int i = 0; i < 10 && GameCanvas.playerList.getState(enemy) != 6; ++i) {
         Play.frames(1);
      }
      assertEquals(health - 10, GameCanvas.playerList.getHealth(enemy));
      Play.frames(1);
      // One frame after the hit, the thrown object's slot is free again.
      assertTrue(hero.isDead(thrown));
   }

   @Test
   public void outOfEnergyALifeGoesThenReviveIsOfferedAndDeclinedEndsTheGame() throws Exception {
      arena();
      hero.lives = 1;
      hero.energy = 0;
      // With 1 life and no energy, one frame takes the life and refills energy to its maximum.
      Play.frames(1);
      assertEquals(0, hero.lives);
      assertEquals(hero.maxEnergy, hero.energy);
      assertEquals(16, hero.getState(0));
      Play.frames(2);
      assertTrue(hero.tickCount > 0);

      hero.energy = 0;
      // Now, with 0 lives, empty energy opens the purchase dialog at step 9 instead of taking a
      // life.
      Play.frames(1);
      assertEquals(9, Play.dialog());
      // Right soft declines the offer; the load that follows leaves screen state 2 with no player.
      Play.tap(Play.RIGHT_SOFT);
      assertEquals(-1, Play.dialog());
      assertEquals(6, Scene.nextScene);
      assertEquals(0, GameUtil.SAVED_FLAG);
      Play.load();
      assertEquals(2, GameCanvas.screenState);
      assertNull(GameCanvas.player);
   }

   @Test
   public void aClearedLevelLoadsTheNextWhichOpensOnItsStory() throws Exception {
      arena();
      for (int i = 0; i < GameCanvas.spawnList.size(); ++i) {
         GameCanvas.spawnList.setSpawned(i, true);
      }
      // With every queued entry marked spawned, nothing is left to come, so two frames end the
      // stage and set off loading level 2.
      Play.frames(2);
      assertTrue(GameCanvas.loading);
      assertEquals(2, GameUtil.LEVEL);
      Play.load();
      // The new level opens on screen state 17 with dialog state 1; right soft moves on to state
      // 4.
      assertEquals(17, GameCanvas.screenState);
      assertEquals(1, GameCanvas.dialogState);
      // Level 2's own queue, three of it on the street.
      assertEquals(3, GameCanvas.spawnList.getType(1));
      assertEquals(3, GameCanvas.playerList.getType(1));
      Play.tap(Play.RIGHT_SOFT);
      assertEquals(4, GameCanvas.screenState);
   }
}
