import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows one GameCanvas and runs its loop until the MIDlet ends.
 */
public class MIDAct extends MIDlet {
   GameCanvas canvas;

   /**
    * startApp may be called again after a pause, so the canvas is built only once.
    */
   protected void startApp() {
      // Resuming after pauseApp shows the same canvas again; its loop is still running.
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.startThread();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      // Clearing running is what ends the canvas loop.
      GameCanvas.running = false;
   }

   /**
    * Ends the MIDlet from the main menu.
    */
   public void exit() {
      // The loop is stopped before the platform is told the MIDlet is gone.
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
