import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.ResourceLoader;
import app.sprite.SpriteSet;
import app.sprite.TileMap;

/**
 * The rules of the sprite, map and pack engine that play rests on, on level 1's data.
 */
@RunWith(MIDletRunner.class)
public class EngineTest {
   @Test
   public void framesLastTheirDelayThenMoveOnLoopOrHold() throws Exception {
      Play.arena();
      SpriteSet sprite = new SpriteSet();
      sprite.allocate(1);
      // Type 40 is the hero's type, as GameObjectList uses it for slot 0.
      sprite.addEntry(0, 0, (short)40, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
      // The attack: images 56, 57, 56 of two calls each, then on to the next animation.
      sprite.setFrame(0, 2, 0);
      // setFrame shows image 56 itself, so one advance completes its two calls; after the last
      // image the slot moves to animation 0.
      assertEquals("56 57 57 56 56 0", images(sprite, 6));
      assertEquals(0, sprite.getAnimId(0));
      // The walk goes back to its first frame; action 9 holds its last one.
      sprite.setFrame(0, 1, 0);
      assertEquals("0 0 1 1 1 0", images(sprite, 6));
      sprite.setFrame(0, 9, 0);
      assertEquals("1 1 1", images(sprite, 3));
      // A held last frame keeps the animation id, so the action never reads as ended.
      assertEquals(9, sprite.getAnimId(0));
   }

   static String images(SpriteSet sprite, int calls) {
      StringBuffer images = new StringBuffer();
      for (int i = 0; i < calls; ++i) {
         sprite.advanceFrame(0);
         images.append(i == 0 ? "" : " ").append(sprite.getImageIndex(0));
      }
      return images.toString();
   }

   @Test
   public void theViewStaysOnTheMapAndItsBufferFollowsTileByTile() throws Exception {
      Play.arena();
      // Far past both edges, to check clamping to 0 and to worldWidth - viewWidth.
      TileMap.setScrollDx(-1000);
      TileMap.clampScroll();
      assertEquals(0, TileMap.getScrollX());
      TileMap.setScrollDx(5000);
      TileMap.clampScroll();
      assertEquals(TileMap.getWorldWidth() - TileMap.getViewWidth(), TileMap.getScrollX());
      // Scrolled a few pixels at a time, the buffer shows what a full redraw at that place shows.
      TileMap.setScrollPixels(0, 0);
      // 30 steps of 7 px right (210 px), then 30 back, so the buffer is scrolled both ways.
      for (int step = 0; step < 60; ++step) {
         TileMap.setScrollDx(step < 30 ? 7 : -7);
         TileMap.clampScroll();
         // Taken before setScrollPixels, which sets the view at the same spot to give the
         // reference picture.
         int[] scrolled = map();
         TileMap.setScrollPixels(TileMap.getScrollX(), 0);
         assertArrayEquals("at " + TileMap.getScrollX(), map(), scrolled);
      }
      // Scroll delta is static, so it is cleared for the tests after this one.
      TileMap.setScrollDx(0);
   }

   static int[] map() {
      // 240x320 must match the pixel array and the scan length of 240.
      Image screen = Image.createImage(240, 320);
      TileMap.paintMap(screen.getGraphics());
      int[] pixels = new int[240 * 320];
      screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
      return pixels;
   }

   @Test
   public void aMissingEntryIsReportedAndGivesNothing() throws Exception {
      Play.stop();
      ByteArrayOutputStream out = Play.capture();
      try {
         ResourceLoader.loadResourceFile("level1.MID");
         assertNotNull(ResourceLoader.loadImage("tiles.png"));
         assertNull(ResourceLoader.loadImage("missing.png"));
         ResourceLoader.freeResources();
      } finally {
         // In finally so output capture ends even when an assertion fails.
         Play.endCapture();
      }
      // A missing entry gives null and prints this line instead of throwing.
      assertTrue(out.toString(), out.toString().indexOf("Get File Error: missing.png Not Found.") >= 0);
   }
}
