/*
 * Loads levels 1 to 5 through the game's own loading path and checks each one's map width, queue
 * size and enemies on the street. Meanwhile it captures everything printed and fails if any error
 * words appear. A second test parses the four music files with the JDK's MIDI reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.TileMap;

/**
 * The hero's pack and every level pack, loaded by loadLevel itself, and the music tracks.
 */
@RunWith(MIDletRunner.class)
public class PacksTest {
   @Test
   public void everyLevelLoadsWithNoMissingEntryOrParseError() throws Exception {
      Play.arena();
      // Music on, so each level starts its track too.
      GameUtil.MUSIC_ENABLED = true;
      GameUtil.saveMusicSetting();
      // Capture begins before the first load and ends in finally, so a failing assertion never
      // leaves System.out redirected.
      ByteArrayOutputStream out = Play.capture();
      try {
         for (int level = 1; level <= 5; ++level) {
            GameUtil.LEVEL = (byte)level;
            // Switches level the same way arena does: set LEVEL, flag loading at screen state 4,
            // then let the loop run.
            GameCanvas.loading = true;
            GameCanvas.screenState = 4;
            Play.load();
            assertEquals(17, GameCanvas.screenState);
            // 45 tiles of 16 pixels is 720.
            assertEquals(45 * 16, TileMap.getWorldWidth());
            assertEquals(11, GameCanvas.spawnList.size());
            int enemies = 0;
            for (int i = 0; i < GameCanvas.playerList.size(); ++i) {
               // Types below 20 are counted as enemies.
               enemies += !GameCanvas.playerList.isDead(i) && GameCanvas.playerList.getType(i) < 20 ? 1 : 0;
            }
            assertEquals(3, enemies);
            // The loop is stopped before the key and frames, so they run on the test's thread.
            Play.stop();
            Play.tap(Play.RIGHT_SOFT);
            Play.frames(3);
         }
      } finally {
         Play.endCapture();
      }
      String log = out.toString();
      // Any of these words fails the test, and the whole log becomes the failure message.
      assertTrue(log, log.indexOf("Not Found") < 0 && log.indexOf("Err") < 0 && log.indexOf("err") < 0 && log.indexOf("Exception") < 0);
   }

   @Test
   public void everyMusicTrackIsAStandardMidiFile() throws Exception {
      for (int track = 1; track <= 4; ++track) {
         InputStream in = getClass().getResourceAsStream("/" + track + ".mid");
         // getSequence throws on a file it cannot parse.
         assertNotNull(MidiSystem.getSequence(in));
         in.close();
      }
   }
}
