import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs manon in MicroEmulator's headless host, record store in memory, and drives it as a player.
 */
final class Host
{
   private static boolean booted;

   /** The running game, started on first use; returns once its frame loop runs. */
   static synchronized GameCanvas2 game() throws Exception
   {
      if (!booted)
      {
         booted = true;
         Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "manon" });
      }
      for (int i = 0; i < 300; i++)
      {
         Object midlet = MIDletBridge.getCurrentMIDlet();
         GameCanvas2 canvas = midlet instanceof manon ? ((manon) midlet).canvas : null;
         if (canvas != null && canvas.game != null && canvas.game.ready)
         {
            return canvas;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("the game did not start");
   }

   /** Starts the MIDlet again in the same host, as the host does on the next start. */
   static GameCanvas2 restart(GameCanvas2 old) throws Exception
   {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == old.midlet; i++)
      {
         Thread.sleep(100);
      }
      return game();
   }

   /** Presses and releases a key; action is a Canvas game action, or a key code when negative. */
   static void press(GameCanvas2 canvas, int action) throws Exception
   {
      int code = action < 0 ? action : canvas.getKeyCode(action);
      canvas.keyPressed(code);
      Thread.sleep(250);
      canvas.keyReleased(code);
      Thread.sleep(250);
   }

   /** Taps the screen at logical (x, y), as the canvas gets it at twice that. */
   static void tap(GameCanvas2 canvas, int x, int y) throws Exception
   {
      canvas.pointerPressed(x * 2, y * 2);
      Thread.sleep(250);
      canvas.pointerReleased(x * 2, y * 2);
      Thread.sleep(250);
   }

   static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
