import app.sprite.SpriteSet;

/**
 * A sprite pool whose slots also carry a state, health and a blink counter. The state number is
 * the number of the action the slot plays, so a slot whose action has moved on to its next
 * animation has ended that state. Enemies (type below 20) act by state, items (30) wait to be
 * collected, effects (35) play once.
 */
public class SpriteList extends SpriteSet {
   /**
    * Parallel arrays indexed by slot, sized in allocate; nothing here is usable before allocate.
    */
   private byte[] state;
   private short[] health;
   private int[] frameCounter;
   private short[] deathY;

   public SpriteList(boolean fullScan) {
      super(fullScan);
   }

   public void allocate(int size) {
      super.allocate(size);
      this.state = new byte[size];
      this.health = new short[size];
      this.frameCounter = new int[size];
      this.deathY = new short[size];
   }

   public final int size() { return this.getCapacity(); }

   public final boolean isDead(int index) { return this.isUnused(index); }

   public final void setSpawned(int index, boolean spawned) { this.setUnused(index, spawned); }

   public final short getType(int index) { return this.getSpriteTypeId(index); }

   public final int getFrame(int index) { return this.getImageIndex(index); }

   /**
    * Facing left is the unmirrored image, so the mirror flag is inverted both ways.
    */
   public final boolean isFacingLeft(int index) { return !this.isMirrored(index); }

   public final void setFacingLeft(int index, boolean left) { this.setMirrored(index, !left); }

   // The box is the frame's second rectangle, the hit rectangle (bytes 8-11).
   public final int getBoxX(int index) { return this.getHitX(index); }

   public final int getBoxY(int index) { return this.getHitY(index); }

   public final int getBoxW(int index) { return this.getHitWidth(index); }

   public final int getBoxH(int index) { return this.getHitHeight(index); }

   public final short getFootY(int index) {
      return (short)(this.getY(index) + this.getBoxY(index) + this.getBoxH(index));
   }

   /**
    * 0 means no death position, so a death recorded at y 0 reads as the foot line.
    */
   public final short getShadowY(int index) {
      return this.deathY[index] != 0 ? this.deathY[index] : this.getFootY(index);
   }

   public final void setDeathPosition(int index, short y) {
      this.deathY[index] = y;
   }

   public final byte getState(int index) {
      return this.state[index];
   }

   /**
    * Starts the action numbered after the state at the given frame.
    */
   public final void setState(int index, byte newState, int frame) {
      this.state[index] = newState;
      this.setFrame(index, newState, frame);
   }

   public final short getHealth(int index) { return this.health[index]; }

   public final short getHp(int index) { return this.health[index]; }

   public final void setHealth(int index, short value) {
      this.health[index] = value;
   }

   /**
    * Adds the amount, so damage is passed as a negative value.
    */
   public final void applyDamage(int index, short amount) {
      this.health[index] = (short)(this.health[index] + amount);
   }

   public final int getFrameCounter(int index) {
      return this.frameCounter[index];
   }

   public void finishLoading() {
      for (int i = 0; i < this.size(); ++i) {
         if (!this.isDead(i) && this.getType(i) < 20) {
            this.prepare(i);
         }
      }
   }

   /**
    * Health by type, facing the hero, standing.
    */
   private void prepare(int index) {
      // Worked: type 3 starts with 20 + 15 = 35.
      this.health[index] = (short)(20 + this.getType(index) * 5);
      this.setFacingLeft(index, this.getX(index) > GameCanvas.player.getX(0));
      this.setState(index, (byte)0, 0);
   }

   /**
    * A freed slot is cleared, so the next entry spawned into it starts fresh.
    */
   private void free(int index) {
      this.setSpawned(index, true);
      this.state[index] = 0;
      this.health[index] = 0;
      this.frameCounter[index] = 0;
      this.deathY[index] = 0;
   }

   /**
    * In reach: on the hero's foot line and close enough for a blow.
    */
   private boolean inReach(int index) {
      int dx = GameCanvas.player.getX(0) - this.getX(index);
      // Both bounds are exclusive: at exactly 36 px apart the enemy is out of reach.
      return dx < 36 && dx > -36 && GameUtil.isAlignedWithUnit(GameCanvas.player, 0, this, index);
   }

   public void update(int index) {
      int type = this.getType(index);
      boolean ended = this.getAnimId(index) != this.state[index];
      if (type == 35) {
         if (ended) {
            this.free(index);
         }
      } else if (type < 20) {
         // A new arrival from spawnWave has neither health nor a state yet.
         if (this.state[index] == 0 && this.health[index] == 0) {
            this.prepare(index);
            ended = false;
         }

         boolean near = this.inReach(index);
         switch (this.state[index]) {
            case 0:
               if (ended) {
                  this.setState(index, (byte)(near ? 2 : 1), 0);
               }
               break;
            case 1: {
               // Walks to a blow's length beside the hero, on its foot line.
               int heroX = GameCanvas.player.getX(0);
               // 30 px beside the hero, inside the 36 px reach, so the walk ends in range.
               int targetX = this.getX(index) > heroX ? heroX + 30 : heroX - 30;
               int dx = targetX - this.getX(index);
               int dy = GameCanvas.player.laneY[0] - this.getFootY(index);
               this.setFacingLeft(index, this.getX(index) > heroX);
               // 2 px a step horizontally, the exact remainder within 1 px so it never overshoots;
               // 1 px a step vertically.
               this.setPosition(index, this.getX(index) + (dx > 1 ? 2 : (dx < -1 ? -2 : dx)), this.getY(index) + (dy > 0 ? 1 : (dy < 0 ? -1 : 0)));
               if (near) {
                  this.setState(index, (byte)2, 0);
               }
               break;
            }
            case 2:
               if (ended) {
                  this.setState(index, (byte)(near ? 3 : 0), 0);
               }
               break;
            case 3:
            case 4:
            case 5:
               if (ended) {
                  this.setState(index, (byte)0, 0);
               }
               break;
            case 6:
               if (ended) {
                  // Freed slots return before runUnitTurn, so a dead enemy takes no turn.
                  if (this.health[index] <= 0) {
                     this.free(index);
                     return;
                  }

                  this.setState(index, (byte)5, 0);
               }
         }

         // Blinks while hurt or down.
         if (this.state[index] == 4 || this.state[index] == 6) {
            // Counts only through states 4 and 6 and resets otherwise, so each blink starts from
            // zero.
            ++this.frameCounter[index];
         } else {
            this.frameCounter[index] = 0;
         }

         GameUtil.runUnitTurn(this, index, near);
      }
   }
}
