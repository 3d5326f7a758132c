/*
 * Checks enemies, items, waves and holds against level 1's real data, and enemy type 6 against
 * level 2's. Each test starts from arena(), which leaves the hero fresh and the street empty with
 * the first 3 queue entries marked spawned. It then places entries with Play.spawn and steps
 * frames or calls spawnWave directly. The counting helpers read the street's slots: alive() counts
 * every live entry, and enemies() counts only live entries with types below 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The enemies, items and waves on level 1's real data, and kind 6 on level 2's.
 */
@RunWith(MIDletRunner.class)
public class SpriteListTest {
   GameObjectList hero;
   SpriteList street;

   void arena() throws Exception {
      Play.arena();
      hero = GameCanvas.player;
      street = GameCanvas.playerList;
   }

   @Test
   public void anEnemyInReachHurtsTheHero() throws Exception {
      arena();
      // 30 pixels ahead in the same row is within reach; the hit takes 5 energy and puts the hero
      // in state 3.
      Play.spawn(2, 0, hero.getX(0) + 30, hero.getY(0));
      int energy = hero.energy;
      for (int i = 0; i < 40 && hero.energy == energy; ++i) {
         Play.frames(1);
      }
      assertEquals(energy - 5, hero.energy);
      assertEquals(3, hero.getState(0));
   }

   @Test
   public void anEnemyWalksUpToTheHero() throws Exception {
      arena();
      // Starting 150 pixels ahead and 20 below, after 22 frames the enemy has closed in on both
      // axes.
      int enemy = Play.spawn(2, 0, hero.getX(0) + 150, hero.getY(0) + 20);
      Play.frames(22);
      assertEquals(1, street.getState(enemy));
      assertTrue(street.isFacingLeft(enemy));
      assertTrue(street.getX(enemy) < hero.getX(0) + 140);
      assertTrue(street.getY(enemy) < hero.getY(0) + 20);
   }

   @Test
   public void aHitHurtsAnEnemyAndAKillFreesItsSlotForTheQueue() throws Exception {
      arena();
      int enemy = Play.spawn(2, 0, hero.getX(0) + 30, hero.getY(0));
      // One frame lets the enemy settle before its health is read.
      Play.frames(1);
      int health = street.getHealth(enemy);
      Play.tap(Play.KEY_5);
      for (int i = 0; i < 10 && street.getHealth(enemy) == health; ++i) {
         Play.frames(1);
      }
      assertTrue(street.getHealth(enemy) < health);
      assertEquals(4, street.getState(enemy));

      // Eight frames let the hurt state pass; with health at 1, the next hit kills.
      Play.frames(8);
      street.setHealth(enemy, (short)1);
      Play.tap(Play.KEY_5);
      for (int i = 0; i < 10 && street.getState(enemy) != 6; ++i) {
         Play.frames(1);
      }
      assertEquals(6, street.getState(enemy));
      // Up to 30 frames for state 6 to end and free the slot.
      for (int i = 0; i < 30 && !street.isDead(enemy); ++i) {
         Play.frames(1);
      }
      assertTrue(street.isDead(enemy));
      // Nothing is left alive: the next wave comes in from the queue.
      Play.frames(1);
      int queued = 0;
      for (int i = 0; i < GameCanvas.spawnList.size(); ++i) {
         queued += GameCanvas.spawnList.isDead(i) ? 1 : 0;
      }
      // The 3 entries arena marked plus the 3 that now enter give 6.
      assertEquals(6, queued);
      assertEquals(3, alive());
   }

   @Test
   public void anItemIsPickedUpOnce() throws Exception {
      arena();
      // An item of type 30, subtype 4, on the hero's own spot raises bombs from 3 to 4; two more
      // frames add nothing because its slot is free.
      int item = Play.spawn(30, 4, hero.getX(0), hero.getY(0));
      Play.frames(1);
      assertEquals(4, hero.bombs);
      assertTrue(street.isDead(item));
      Play.frames(2);
      assertEquals(4, hero.bombs);
   }

   @Test
   public void wavesComeWithinReachAndTheStageEndsWhenNoneIsLeft() throws Exception {
      arena();
      GameCanvas canvas = Play.canvas();
      SpriteList queue = GameCanvas.spawnList;
      // Nothing alive and the next entries beyond reach: the next wave begins and its icon blinks.
      GameCanvas.blinkTimer = 0;
      // Called directly with the loop stopped, so each call is one step.
      canvas.spawnWave();
      assertEquals(1, hero.waveIndex);
      assertTrue(hero.waveCleared);
      assertEquals(1, GameCanvas.blinkTimer);
      assertEquals(0, alive());
      // Within the new reach they come, no more than three enemies at once.
      for (int i = 0; i < 4; ++i) {
         canvas.spawnWave();
      }
      assertEquals(3, enemies());
      assertFalse(GameCanvas.stageComplete);
      // On level 1 a type 5 arrives with 200 less its health.
      for (int i = 0; i < street.size(); ++i) {
         Play.free(street, i);
      }
      for (int i = 0; i < queue.size(); ++i) {
         // Only type 5 entries are left unspawned, and the wave index is set to 2 so they come in.
         queue.setSpawned(i, queue.getType(i) != 5);
      }
      hero.waveIndex = 2;
      canvas.spawnWave();
      assertEquals(1, enemies());
      for (int i = 0; i < street.size(); ++i) {
         if (!street.isDead(i)) {
            assertEquals(200, street.getHealth(i));
            Play.free(street, i);
         }
      }
      // Nothing alive and nothing queued: the stage is over.
      canvas.spawnWave();
      assertTrue(GameCanvas.stageComplete);
      GameCanvas.stageComplete = false;
   }

   @Test
   public void aHeldEnemyIsLetGoOrThrown() throws Exception {
      arena();
      // Left alone, the hold ends within 40 frames and the enemy is not hurt.
      int enemy = grab();
      int health = street.getHealth(enemy);
      for (int i = 0; i < 40 && hero.getState(0) == 6; ++i) {
         Play.frames(1);
      }
      assertEquals(0, hero.getState(0));
      assertEquals(0, street.getState(enemy));
      assertEquals(health, street.getHealth(enemy));

      // A fresh arena; pressing 5 while holding puts the hero in state 7 and takes 10 health, and
      // the enemy goes from state 6 to 5.
      arena();
      enemy = grab();
      Play.tap(Play.KEY_5);
      Play.frames(1);
      assertEquals(7, hero.getState(0));
      assertEquals(health - 10, street.getHealth(enemy));
      assertEquals(6, street.getState(enemy));
      for (int i = 0; i < 40 && street.getState(enemy) == 6; ++i) {
         Play.frames(1);
      }
      assertEquals(5, street.getState(enemy));
   }

   @Test
   public void kindSixsSecondBlowKnocksTheHeroDown() throws Exception {
      // Level 2, because its data carries type 6.
      Play.arena(2);
      hero = GameCanvas.player;
      street = GameCanvas.playerList;
      int enemy = Play.spawn(6, 0, hero.getX(0) + 30, hero.getY(0));
      // The first blow only makes the hero guard.
      for (int i = 0; i < 40 && hero.getState(0) != 3; ++i) {
         Play.frames(1);
      }
      assertEquals(2, street.getState(enemy));
      for (int i = 0; i < 40 && hero.getState(0) != 4; ++i) {
         Play.frames(1);
      }
      assertEquals(4, hero.getState(0));
      // The second blow leaves the hero in state 4 and the enemy on frame 14.
      assertEquals(14, street.getFrame(enemy));
   }

   /** Walks into a standing enemy, which is not in slot 0, until the hero holds it. */
   int grab() {
      int enemy = Play.spawn(2, 0, hero.getX(0) + 20, hero.getY(0));
      // If the new enemy took slot 0, a second one is spawned and slot 0 is freed, so the slot
      // returned is never 0.
      if (enemy == 0) {
         enemy = Play.spawn(2, 0, hero.getX(0) + 20, hero.getY(0));
         Play.free(street, 0);
      }
      // One frame of walking right reaches the enemy placed 20 pixels ahead.
      Play.press(Play.RIGHT);
      Play.frames(1);
      Play.release(Play.RIGHT);
      assertEquals(6, hero.getState(0));
      assertEquals(7, street.getState(enemy));
      return enemy;
   }

   int alive() {
      int count = 0;
      for (int i = 0; i < street.size(); ++i) {
         // Counts items as well as enemies.
         count += street.isDead(i) ? 0 : 1;
      }
      return count;
   }

   int enemies() {
      int count = 0;
      for (int i = 0; i < street.size(); ++i) {
         count += !street.isDead(i) && street.getType(i) < 20 ? 1 : 0;
      }
      return count;
   }
}
