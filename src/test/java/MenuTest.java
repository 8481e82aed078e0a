import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, the menu and the help screen, played through keys and touch.
 */
public class MenuTest
{
   /** Counts the back buffer's pixels of one colour in the logical rows from top to bottom. */
   static int count(GameCanvas2 canvas, int rgb, int top, int bottom)
   {
      int[] pixels = new int[360 * (bottom - top) * 2];
      canvas.screenBuffers[1].getRGB(pixels, 0, 360, 0, top * 2, 360, (bottom - top) * 2);
      int n = 0;
      for (int i = 0; i < pixels.length; i++)
      {
         n += (pixels[i] & 0xFFFFFF) == rgb ? 1 : 0;
      }
      return n;
   }

   static GameCanvas2 menu() throws Exception
   {
      GameCanvas2 canvas = Host.game();
      while (canvas.game.phase != 0)
      {
         Host.press(canvas, Host.RIGHT_SOFT);
      }
      canvas.game.selectedIndex = 0;
      return canvas;
   }

   @Test
   public void startShowsTheIntroAndTheThreeRows() throws Exception
   {
      GameCanvas2 canvas = menu();
      Thread.sleep(300);
      // The intro: text glyphs and the level-1 sprite (16x16, drawn doubled); the rows under it,
      // the first one on the selection bar.
      assertTrue(count(canvas, 0x202020, 30, 100) > 1000);
      assertEquals(32 * 32, count(canvas, 0x30A040, 30, 100));
      assertTrue(count(canvas, 0x202020, 236, 282) > 500);
      assertTrue(count(canvas, 0xF4A513, 234, 248) > 4000);
      assertEquals(0, count(canvas, 0xF4A513, 250, 282));
   }

   @Test
   public void keysAndTouchMoveTheSelectionAndChoose() throws Exception
   {
      GameCanvas2 canvas = menu();
      GameCanvas game = canvas.game;
      Host.press(canvas, Host.DOWN);
      assertEquals(1, game.selectedIndex);
      Host.press(canvas, Host.FIRE);
      assertEquals(2, game.phase);
      Host.press(canvas, Host.FIRE);
      assertEquals(0, game.phase);
      Host.press(canvas, Host.UP);
      Host.press(canvas, Host.UP);
      assertEquals(2, game.selectedIndex);
      // A tap on the Help row selects and opens it; the bottom right is the right soft key.
      Host.tap(canvas, 90, 256);
      assertEquals(1, game.selectedIndex);
      assertEquals(2, game.phase);
      Host.tap(canvas, 170, 305);
      assertEquals(0, game.phase);
   }

   @Test
   public void helpWrapsAndScrollsWithKeysAndDrag() throws Exception
   {
      GameCanvas2 canvas = menu();
      GameCanvas game = canvas.game;
      Host.tap(canvas, 90, 256);
      assertTrue(game.renderer.segmentCount > 20);
      assertTrue(game.scrollMax > 50);
      Host.press(canvas, Host.DOWN);
      assertEquals(-12, game.scrollY);
      Host.press(canvas, Host.UP);
      Host.press(canvas, Host.UP);
      assertEquals(0, game.scrollY);
      canvas.pointerPressed(200, 400);
      canvas.pointerDragged(200, 300);
      assertEquals(-50, game.scrollY);
      canvas.pointerDragged(200, 0);
      assertEquals(-game.scrollMax, game.scrollY);
      canvas.pointerReleased(200, 0);
      // Held, UP acts on its first frame and then every third frame, and stops on release.
      canvas.keyPressed(canvas.getKeyCode(Host.UP));
      Thread.sleep(800);
      canvas.keyReleased(canvas.getKeyCode(Host.UP));
      Thread.sleep(300);
      int held = game.scrollY + game.scrollMax;
      assertTrue(held == 24 || held == 36);
      Thread.sleep(300);
      assertEquals(held - game.scrollMax, game.scrollY);
      Host.press(canvas, Host.FIRE);
      assertEquals(0, game.phase);
   }

   @Test
   public void levelOneImagesLoadBesideTheCommonOnes() throws Exception
   {
      GameCanvas2 canvas = Host.game();
      assertEquals(1, canvas.currentLevel);
      assertNotNull(canvas.sprites[0][0]);
      assertNotNull(canvas.sprites[0][1]);
      assertNull(canvas.sprites[0][2]);
   }
}
