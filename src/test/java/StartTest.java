import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's start and end. The build runs the test classes in alphabetical order, so this one,
 * which ends the MIDlet, runs last.
 */
@RunWith(MIDletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   @Test
   public void startsItsCanvasWhoseLoopLeavesTheLogo() throws Exception {
      GameCanvas canvas = Play.canvas();
      Play.toMenu();
      // After the logo, logoFrames is left at 20 and the image is released.
      assertFalse(canvas.showingLogo);
      assertEquals(20, canvas.logoFrames);
      assertNull(canvas.logoImage);
      assertTrue(Play.loopThread() != null);
   }

   @Test
   public void theMenusExitEndsTheMidlet() throws Exception {
      Play.toMenu();
      Scene.resetScene();
      // Up from the first entry wraps to the last, which is exit.
      Play.tap(Play.UP);
      MIDAct midlet = Play.midlet();
      // Only pressed: the MIDlet ends on the press, so running is already false.
      Play.press(Play.SELECT);
      assertFalse(GameCanvas.running);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }
}
