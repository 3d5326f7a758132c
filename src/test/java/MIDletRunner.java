import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game: the MIDlet is started once in MicroEmulator with memory RMS,
 * and the test class is loaded through the MIDlet's class loader, so it sees the very GameCanvas,
 * GameUtil and resources that the running game uses.
 */
public class MIDletRunner extends BlockJUnit4ClassRunner {
   /**
    * Kept static, so one MIDlet and one loader serve every test class in the JVM.
    */
   private static MIDletClassLoader loader;

   public MIDletRunner(Class<?> testClass) throws InitializationError {
      super(load(testClass));
   }

   /**
    * Synchronized so the MIDlet is started only once even when runners are built side by side.
    */
   private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
      try {
         if (loader == null) {
            // Memory RMS keeps records out of files, so no run sees another run's saves.
            Headless.main(new String[] {"--rms", "memory", "MIDAct"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // Both sides share these: JUnit finds the tests by the annotations, the tests find the
            // running MIDlet through the bridge, and reflection's generated accessors need the
            // JDK's own base class.
            loader.disableClassPreporcessing("org.junit.Test");
            loader.disableClassPreporcessing("org.microemu.MIDletBridge");
            loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
         }
         // The test class comes from the MIDlet's loader; the copy JUnit passed in is not run.
         return loader.loadClass(testClass.getName());
      } catch (Exception e) {
         throw new InitializationError(e);
      }
   }
}
