import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import app.sprite.TileMap;

/**
 * Drives the running game by its key codes, as a player does. Between loads a test may stop the
 * game loop and step it with frames(n): each frame is one paint, which is what the loop runs.
 */
public class Play {
   /**
    * The negative codes are the game-side key codes the canvas reads; 53, 55 and 57 are MIDP's
    * KEY_NUM5, KEY_NUM7 and KEY_NUM9.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final int KEY_5 = 53, KEY_7 = 55, KEY_9 = 57;
   /**
    * Painting into this off-screen image runs one frame without a display.
    */
   static final Image SCREEN = Image.createImage(240, 320);

   /**
    * A condition polled until it holds.
    */
   abstract static class Until {
      abstract boolean done();
   }

   static MIDAct midlet() {
      return (MIDAct) MIDletBridge.getCurrentMIDlet();
   }

   static GameCanvas canvas() {
      return midlet().canvas;
   }

   static void press(int keyCode) {
      canvas().keyPressed(keyCode);
   }

   static void release(int keyCode) {
      canvas().keyReleased(keyCode);
   }

   static void tap(int keyCode) {
      press(keyCode);
      release(keyCode);
   }

   static void until(String what, Until until) throws InterruptedException {
      // Polls every 20 ms and fails after 30 seconds, naming what it waited for.
      long end = System.currentTimeMillis() + 30000L;
      while (!until.done()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20L);
      }
   }

   static Thread loopThread() {
      for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
         for (int i = 0; i < stack.length; ++i) {
            // The loop thread is found by GameCanvas.run on its stack; null means no loop is
            // running.
            if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
               return (Thread) entry.getKey();
            }
         }
      }
      return null;
   }

   /**
    * Runs the game loop, which also does the loading. running is set while a loop runs or is
    * about to.
    */
   static void go() {
      // Starts a thread only when none runs or is starting, so two loops never step the game
      // together.
      if (!GameCanvas.running) {
         canvas().startThread();
      }
   }

   /**
    * Stops the game loop once nothing is loading.
    */
   static void stop() throws InterruptedException {
      // Any pending load is finished first, so it is not cut off halfway.
      if (GameCanvas.loading) {
         load();
      }
      // A load that ends sets running again, so it is cleared until the loop is gone.
      until("the loop to stop", new Until() {
         boolean done() {
            GameCanvas.running = false;
            return loopThread() == null;
         }
      });
   }

   static void frames(int count) {
      for (int i = 0; i < count; ++i) {
         // Each paint advances the game one frame on the test thread; with the loop still running,
         // it would advance too.
         canvas().paint(SCREEN.getGraphics());
      }
   }

   /**
    * Lets the loop run until a load that was set off has ended.
    */
   static void load() throws InterruptedException {
      go();
      until("the load to end", new Until() {
         boolean done() {
            return !GameCanvas.loading;
         }
      });
   }

   static void toMenu() throws InterruptedException {
      // A menu load is requested only when not already there; load() still waits out any pending
      // load.
      if (GameCanvas.player != null || Scene.nextScene != 3) {
         Scene.nextScene = 3;
         GameCanvas.loading = true;
         GameCanvas.screenState = 2;
      }
      load();
   }

   static void arena() throws Exception {
      arena(1);
   }

   /**
    * A level (1 unless given) in play with the loop stopped: the hero at its start with fresh
    * values, no enemy on the street, the queue as at the level's start, nothing bought.
    */
   static void arena(int level) throws Exception {
      unpaid();
      // A purchase dialog left open by an earlier test would otherwise catch the keys.
      Field open = GameCanvas.class.getDeclaredField("dialogOpen");
      open.setAccessible(true);
      open.set(null, Boolean.FALSE);
      // A level is reloaded only when no player exists, another level is loaded, or screen 2 is
      // showing.
      if (GameCanvas.player == null || GameUtil.LEVEL != level || GameCanvas.screenState == 2) {
         toMenu();
         Scene.resetScene();
         // After resetScene the cursor is on the first entry, which starts the game.
         tap(SELECT);
         load();
         if (level != 1) {
            GameUtil.LEVEL = (byte)level;
            GameCanvas.loading = true;
            GameCanvas.screenState = 4;
            load();
         }
      }
      // With the loop stopped, frames(n) is the only clock.
      stop();
      GameObjectList hero = GameCanvas.player;
      hero.resetObjects();
      // Closes the story screen a level load opens on.
      tap(RIGHT_SOFT);
      hero.energy = hero.maxEnergy = 40;
      hero.power = 0;
      hero.lives = 3;
      hero.bombs = 3;
      GameCanvas.stageComplete = false;
      TileMap.setScrollPixels(0, 0);
      TileMap.setScrollDx(0);
      for (int i = 0; i < GameCanvas.spawnList.size(); ++i) {
         // The first 3 queued entries count as spawned, as at a level's start.
         GameCanvas.spawnList.setSpawned(i, i < 3);
      }
      for (int i = 0; i < GameCanvas.playerList.size(); ++i) {
         free(GameCanvas.playerList, i);
      }
   }

   static void free(SpriteList list, int index) {
      list.setHealth(index, (short)0);
      // Health 0 with spawned set frees the slot for addEntry.
      list.setState(index, (byte)0, 0);
      list.setDeathPosition(index, (short)0);
      list.setSpawned(index, true);
   }

   /**
    * Puts a new entry on the street and gives its slot.
    */
   static int spawn(int type, int subType, int x, int y) {
      SpriteList list = GameCanvas.playerList;
      // Dead flags are noted before addEntry, so the one slot that comes alive is the new entry.
      boolean[] dead = new boolean[list.size()];
      for (int i = 0; i < dead.length; ++i) {
         dead[i] = list.isDead(i);
      }
      list.addEntry(x, y, (short)type, (byte)subType, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
      for (int i = 0; i < dead.length; ++i) {
         if (dead[i] && !list.isDead(i)) {
            return i;
         }
      }
      // Reached when addEntry placed nothing, because no slot was free.
      throw new AssertionError("no free slot");
   }

   private static PrintStream console;

   /**
    * Catches what the game prints until endCapture(). The console is read by reflection: in the
    * MIDlet's classes MicroEmulator turns System.out into its own redirector.
    */
   static ByteArrayOutputStream capture() throws Exception {
      // Read by reflection so the real stream is kept for restoring, not MicroEmulator's
      // redirector.
      console = (PrintStream) System.class.getField("out").get(null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      return out;
   }

   static void endCapture() {
      System.setOut(console);
   }

   static void unpaid() {
      SmsChecker.paid = false;
      for (int i = 0; i < 5; ++i) {
         GameCanvas.purchased[i] = false;
      }
      // Saved purchases are deleted too, so they do not come back on the next load.
      forget("sms");
   }

   static void forget(String store) {
      try {
         RecordStore.deleteRecordStore(store);
      } catch (Exception e) {
      }
   }

   static byte[] record(String store) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try {
         // RMS record ids start at 1; an empty store gives null.
         return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
      } finally {
         rs.closeRecordStore();
      }
   }

   /**
    * The open purchase dialog's step, or -1 when none is open.
    */
   static int dialog() throws Exception {
      return ((Boolean) get(GameCanvas.class, "dialogOpen")).booleanValue() ? ((Integer) get(GameCanvas.class, "dialogStep")).intValue() : -1;
   }

   static Object get(Class owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   static Object call(Object target, String name, int arg) throws Exception {
      // A negative arg means a method with no parameter; only methods declared on the target's own
      // class are found.
      Method method = target.getClass().getDeclaredMethod(name, arg < 0 ? new Class[0] : new Class[] {int.class});
      method.setAccessible(true);
      return method.invoke(target, arg < 0 ? new Object[0] : new Object[] {new Integer(arg)});
   }

   /**
    * Opens the shop from play or the pause menu.
    */
   static void shop() {
      // From play, left soft opens the pause menu first; the loop never ends if the cursor never
      // reaches 3.
      if (GameCanvas.screenState == 4) {
         tap(LEFT_SOFT);
      }
      while (GameCanvas.menuCursor != 3) {
         tap(DOWN);
      }
      tap(SELECT);
   }

   /**
    * Turns the pages of the help or story screen shown: they stop at both ends.
    */
   static void turnPages() {
      // A paint is needed first, so pageCount is set for the text shown.
      frames(1);
      int pages = GameCanvas.pageCount;
      assertTrue(pages > 1);
      tap(LEFT);
      assertEquals(0, GameCanvas.textPage);
      // One tap more than pages pushes past the last page, to prove it stops.
      for (int i = 0; i < pages + 1; ++i) {
         tap(RIGHT);
      }
      assertEquals(pages - 1, GameCanvas.textPage);
      tap(LEFT);
      assertEquals(pages - 2, GameCanvas.textPage);
   }
}
