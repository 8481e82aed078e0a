/*
 * Checks that a save written through the menu survives a restart and that slot 1 leaves the store
 * alone. The first test sets lives and moves, picks Exit with Up then Fire, restarts, and expects
 * the new canvas to read those values back, with status "1" placed at the end of intro page 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The save: written when the player chooses Exit, read by the next start.
 */
public class SaveTest
{
   @Test
   public void exitSavesAndTheNextStartLoadsTheSave() throws Exception
   {
      GameCanvas2 canvas = MenuTest.menu();
      canvas.game.lives = 2;
      canvas.game.moves = 41;
      Host.press(canvas, Host.UP);
      Host.press(canvas, Host.FIRE);
      GameCanvas2 next = Host.restart(canvas);
      assertTrue(next != canvas);
      assertTrue(next.loader.hasSave());
      assertEquals(2, next.game.lives);
      assertEquals(41, next.game.moves);
      assertEquals("1", next.statusText);
      // Status "1" also shows as bit 8 of the script byte at offset 9.
      assertEquals(8, next.scriptData[next.scriptOffsets[9]] & 8);
      // The intro ends with the status, inserted at byte 31 of page 1.
      PageTextLayout r = next.game.renderer;
      int end = r.pageOffsets[1][1] - 1;
      // The status character and its attribute come from glyph tables 16 and 17.
      assertEquals(r.glyphTable[r.glyphOffsets[16] + '1'], r.pageChars[1][end]);
      assertEquals(r.glyphTable[r.glyphOffsets[17] + '1'], r.pageAttrs[1][end]);
      next.game.moves = 0;
   }

   @Test
   public void withSavingOffNothingIsReadOrWritten() throws Exception
   {
      GameCanvas2 canvas = Host.game();
      RecordStore store = RecordStore.openRecordStore("manon", true);
      // A record store's version changes on every record change, so an equal version means nothing
      // was written.
      int version = store.getVersion();
      GameDataLoader loader = new GameDataLoader(canvas.midlet, canvas);
      loader.slot = 1;
      loader.init();
      loader.save();
      loader.load();
      assertEquals(version, store.getVersion());
      assertFalse(loader.hasSave());
      assertEquals("", loader.status);
   }
}
