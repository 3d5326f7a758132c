import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.TileMap;

/**
 * The hero in slot 0 and the objects it throws in the slots above, with the hero's values and
 * HUD. The play keys drive slot 0; laneY and baseY hold each slot's lane line.
 */
public class GameObjectList extends SpriteList {
   /**
    * Seed is not fixed, so any sequence drawn from it differs from run to run.
    */
   public Random random = new Random();
   public Image iconImage;
   public Image portraitImage;
   /**
    * Portrait strip of 19x11 cells, one per enemy type, for the enemy health bar.
    */
   public Image image;
   public byte waveIndex;
   public short spawnStep = 200;
   public boolean waveCleared;
   /**
    * The energy a life starts with; the life-cap unlock and the roast raise it.
    */
   public byte maxEnergy;
   public short energy;
   public short power;
   public byte bombs = 3;
   public byte lives = 3;
   /**
    * Counts while the hero cannot be hurt; the hero shows on even values only.
    */
   public int tickCount;
   /**
    * One entry per slot, matching allocate(5); laneY[0] is the hero's foot line, the line enemies
    * walk toward.
    */
   public short[] laneY = new short[5];
   public short[] baseY = new short[5];
   public boolean attacked;
   /**
    * Set through setFlag when a thrown object connects; read and cleared in updateObjects.
    */
   private boolean[] hit = new boolean[5];
   private byte moveX;
   private byte moveY;
   private byte lastDirection;
   private long lastDirectionTime;
   private boolean comboQueued;

   public GameObjectList(boolean fullScan) {
      super(fullScan);
      // Must come before addEntry and before any per-slot array is indexed; five slots means the
      // hero plus at most four thrown objects.
      this.allocate(5);

      try {
         this.iconImage = Image.createImage("/go.png");
         this.portraitImage = Image.createImage("/portrait.png");
         this.image = Image.createImage("/faces.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // 64 fills the life bar exactly: the black frame is 66 wide from x 4, the red fill starts at
      // x 5.
      this.maxEnergy = (byte)(GameCanvas.purchased[1] ? 64 : 40);
      this.energy = this.maxEnergy;
      // Slot 0 is always the hero (type 40); thrown objects take slots 1 to 4.
      this.addEntry(0, 0, (short)40, (byte)0, (byte)0, true, (byte)0, (byte)0, (byte)0, (byte)0);
      this.resetObjects();
   }

   /**
    * A new level: the hero back at its start, the thrown objects gone, the level's story first.
    */
   public void resetObjects() {
      // Starts at 1 so the hero in slot 0 is never freed.
      for (int i = 1; i < this.size(); ++i) {
         this.setSpawned(i, true);
         this.hit[i] = false;
      }

      this.setPosition(0, 40, 256);
      this.setFacingLeft(0, false);
      this.setState(0, (byte)0, 0);
      this.moveX = 0;
      this.moveY = 0;
      this.comboQueued = false;
      this.waveIndex = 0;
      this.waveCleared = false;
      this.tickCount = 0;
      this.attacked = false;
      // Story page first, then dialog 1 on screen 17, before play resumes.
      GameCanvas.textPage = 0;
      GameCanvas.dialogState = 1;
      GameCanvas.screenState = 17;
   }

   public void releaseObjects() {
      this.iconImage = null;
      this.portraitImage = null;
      this.image = null;
   }

   /**
    * Energy refilled, and a short while in which the hero cannot be hurt (state 16).
    */
   public void revive() {
      this.energy = this.maxEnergy;
      this.setState(0, (byte)16, 0);
   }

   public void setFlag(int index, boolean flag) {
      this.hit[index] = flag;
   }

   /**
    * The attack a second press of 5 chains after this one, or 0. The combo states need unlock 2,
    * the special after them unlock 3.
    */
   private byte nextAttack(byte state) {
      // Chain with all unlocks: 2 -> 12 -> 13 -> 14 -> 15 -> 17. Without unlock 2 a press during 2
      // queues nothing.
      if (state == 2 || state > 11 && state < 15) {
         return GameCanvas.purchased[2] ? (byte)(state == 2 ? 12 : state + 1) : 0;
      } else {
         return state == 15 && GameCanvas.purchased[3] ? (byte)17 : 0;
      }
   }

   public void handleKey(int action) {
      byte state = this.getState(0);
      // Only standing (0) or walking (1) may start a new action; other states finish first.
      boolean free = state == 0 || state == 1;
      switch (action) {
         case 1:
            this.moveY = -1;
            break;
         case 2:
            this.moveY = 1;
            break;
         case 3:
         case 4: {
            byte direction = (byte)(action == 3 ? -1 : 1);
            long now = System.currentTimeMillis();
            if (free) {
               this.setFacingLeft(0, direction < 0);
               // The same direction twice in quick succession dashes.
               if (direction == this.lastDirection && now - this.lastDirectionTime < 300L) {
                  this.setState(0, (byte)(direction < 0 ? 18 : 19), 0);
               }
            }

            this.moveX = direction;
            this.lastDirection = direction;
            this.lastDirectionTime = now;
            break;
         }
         case 5:
            if (free) {
               this.setState(0, (byte)2, 0);
            } else if (state == 6) {
               this.setState(0, (byte)7, 0);
            } else if (this.nextAttack(state) != 0) {
               // The chained attack starts only when the current one ends, in updateObjects.
               this.comboQueued = true;
            }
            break;
         case 6:
            if (free && this.bombs > 0) {
               --this.bombs;
               this.addEntry(this.getX(0), this.getY(0), (short)41, (byte)0, (byte)0, !this.isFacingLeft(0), (byte)0, (byte)0, (byte)0, (byte)0);
            }
            break;
         case 7:
            // 318 is a full power bar; the ultimate needs unlock 4 as well.
            if (free && this.power >= 318 && GameCanvas.purchased[4]) {
               this.power = 0;
               this.setState(0, (byte)8, 0);
            }
            break;
         case 8:
         case 9:
            this.moveX = 0;
            break;
         case 10:
            GameUtil.stopMusic();
            GameCanvas.screenState = 5;
            break;
         case 11:
            GameCanvas.screenState = 8;
            break;
         case 13:
         case 14:
            this.moveY = 0;
      }
   }

   /**
    * One frame of play for the hero and its thrown objects.
    */
   public void updateObjects() {
      // A life is lost only at zero or below. With no lives left, dialog 9 opens and the frame
      // does nothing else.
      if (this.energy <= 0) {
         if (this.lives > 0) {
            --this.lives;
            this.revive();
         } else {
            GameCanvas.openDialog(9);
            return;
         }
      }

      byte state = this.getState(0);
      // The action of the state has run to its end.
      if (this.getAnimId(0) != state) {
         // State 8 is the ultimate started by key 7.
         if (state == 8) {
            // The ultimate ends by knocking out every enemy on screen.
            for (int i = 0; i < GameCanvas.playerList.size(); ++i) {
               // Only enemies (type below 20) that are alive and on screen are knocked out.
               if (!GameCanvas.playerList.isDead(i) && GameCanvas.playerList.getType(i) < 20 && GameCanvas.playerList.isOnScreen(i)) {
                  GameCanvas.playerList.setHealth(i, (short)0);
                  GameCanvas.playerList.setState(i, (byte)6, 0);
               }
            }
         }

         // Either the queued follow-up or back to standing; nextAttack may still give 0, which
         // also means standing.
         this.setState(0, this.comboQueued ? this.nextAttack(state) : 0, 0);
         this.comboQueued = false;
         state = this.getState(0);
      }

      // Reset outside state 16 so the blink always starts on an even value.
      if (state == 16) {
         ++this.tickCount;
      } else {
         this.tickCount = 0;
      }

      if (state == 0 || state == 1 || state == 18 || state == 19) {
         int dx = this.moveX * 3;
         int dy = this.moveY * 2;
         // 18 and 19 are the dashes: 7 px a frame in the facing direction, no vertical move.
         if (state > 17) {
            dx = this.isFacingLeft(0) ? -7 : 7;
            dy = 0;
         } else if ((dx != 0 || dy != 0) != (state == 1)) {
            // Starts or stops walking.
            this.setState(0, (byte)(state == 1 ? 0 : 1), 0);
         }

         // The hero stays in the view, within the current wave's reach and on free cells.
         int x = this.getX(0) + dx;
         // Worked: view 240, wave 1, step 200 gives min(world, 440) - 12 = 428, so the hero cannot
         // run ahead of the current wave.
         int right = Math.min(TileMap.getWorldWidth(), TileMap.getViewWidth() + this.waveIndex * this.spawnStep) - 12;
         x = x > right ? right : x;
         x = x < TileMap.getScrollX() + 12 ? TileMap.getScrollX() + 12 : x;
         // X and Y are tested separately, so a wall on one axis still lets the hero slide along
         // the other.
         if (TileMap.isBlocked(x, this.getY(0)) == 0) {
            this.setPosition(0, x, this.getY(0));
         }

         if (TileMap.isBlocked(this.getX(0), this.getY(0) + dy) == 0) {
            this.setPosition(0, this.getX(0), this.getY(0) + dy);
         }
      }

      int scrollX = this.getX(0) - TileMap.getViewWidth() / 2;
      // The camera follows the hero but never passes waveIndex * spawnStep.
      scrollX = scrollX > this.waveIndex * this.spawnStep ? this.waveIndex * this.spawnStep : scrollX;
      TileMap.setScrollDx(scrollX - TileMap.getScrollX());
      TileMap.setScrollDy(this.getY(0) - TileMap.getViewHeight() / 2 - TileMap.getScrollY());
      // Updated every frame so enemies walking to the hero use the current foot line.
      this.laneY[0] = this.getFootY(0);
      if (this.attacked) {
         this.attacked = false;
         // Each hit adds 3, capped at 318, so 106 hits fill the bar.
         this.power = (short)(this.power + 3 > 318 ? 318 : this.power + 3);
      }

      GameUtil.collectNearbyObject(true);

      // Thrown objects fly on their lane until they hit or leave the view.
      for (int i = 1; i < this.size(); ++i) {
         if (!this.isDead(i)) {
            // Thrown objects travel 8 px a frame in their facing direction.
            int x = this.getX(i) + (this.isFacingLeft(i) ? -8 : 8);
            // Freed on a hit or on leaving the view horizontally; clearing hit keeps a reused slot
            // from ending at once.
            if (this.hit[i] || x < TileMap.getScrollX() || x > TileMap.getScrollX() + TileMap.getViewWidth()) {
               this.setSpawned(i, true);
               this.hit[i] = false;
            } else {
               this.setPosition(i, x, this.getY(i));
               this.laneY[i] = this.baseY[i] = this.getFootY(i);
            }
         }
      }
   }

   /**
    * The HUD: the life bar (energy), the energy bar (power, full at 318), lives and bombs.
    */
   public void drawObjects(Graphics g) {
      g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
      g.setColor(0, 0, 0);
      g.fillRect(4, 4, 66, 6);
      g.fillRect(4, 12, 108, 6);
      g.setColor(253, 63, 0);
      g.fillRect(5, 5, this.energy, 4);
      g.setColor(55, 129, 216);
      // Divided by 3 so full power (318) is 106 px, inside the 108-wide frame.
      g.fillRect(5, 13, this.power / 3, 4);
      GameUtil.drawOutlinedText(g, new StringBuffer().append("x").append(this.lives).append(" *").append(this.bombs).toString(), 118, 2, 0);
   }
}
