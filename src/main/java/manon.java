import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas on its own thread, and pauses and resumes it.
 */
public final class manon extends MIDlet
{
   Display display;
   GameCanvas2 canvas;

   protected void startApp()
   {
      if (canvas == null)
      {
         display = Display.getDisplay(this);
         canvas = new GameCanvas2(this);
         // run() makes the canvas current and then runs the frame loop.
         new Thread(canvas).start();
      }
      else
      {
         canvas.resume();
      }
   }

   protected void pauseApp()
   {
      canvas.pause();
   }

   protected void destroyApp(boolean unconditional)
   {
   }
}
