import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The text engine on the shipped pages and glyph maps: wrapping, alignment, substitutions, inline
 * sprites and highlights, and the keys it all hangs on.
 */
public class PageTextTest
{
   /** A text engine of its own over the running game's tables, with both pages loaded. */
   static PageTextLayout layout() throws Exception
   {
      GameCanvas2 canvas = Host.game();
      PageTextLayout r = new PageTextLayout(canvas);
      r.screen = new GameCanvas(canvas);
      r.loadPage(0);
      r.loadPage(1);
      return r;
   }

   /** What the engine adds up for a text: each glyph's width less the one-pixel overlap. */
   static int run(PageTextLayout r, String text)
   {
      int sum = 0;
      for (int i = 0; i < text.length(); i++)
      {
         int code = r.glyphTable[r.glyphOffsets[16] + text.charAt(i)] & 0xf;
         int attr = r.glyphTable[r.glyphOffsets[17] + text.charAt(i)];
         sum += r.glyphWidths[code][attr + 1] - r.glyphWidths[code][attr] - 1;
      }
      return sum;
   }

   /** The leftmost pixel of a glyph colour in a logical row, in logical x. */
   static int firstDark(Image img, int y)
   {
      int[] row = new int[360];
      img.getRGB(row, 0, 360, 0, y * 2, 360, 1);
      int x = 0;
      while ((row[x] & 0xFFFFFF) != 0x202020)
      {
         x++;
      }
      return x / 2;
   }

   static int rgb(Image img, int x, int y)
   {
      int[] pixel = new int[1];
      img.getRGB(pixel, 0, 1, x * 2, y * 2, 1, 1);
      return pixel[0] & 0xFFFFFF;
   }

   @Test
   public void introWrapsCentresAndShowsLivesLevelAndMoves() throws Exception
   {
      PageTextLayout r = layout();
      GameCanvas game = r.canvas.game;
      for (int lives = 3; lives < 1000; lives *= 111)
      {
         game.lives = lives;
         r.breakSegments(0, 0, 0, 0, 0, 0, 1);
         // Four lines at the '\n's; the sprite line is 16 + 2 high.
         assertEquals(4, r.segmentCount);
         assertEquals(12 + 12 + 18 + 12, r.textHeight);
         Image img = Image.createImage(360, 640);
         r.screen.scrollExtra = 0;
         r.drawSegments(img.getGraphics(), -1);
         assertEquals(2 + (176 - run(r, "Welcome to manon!")) / 2, firstDark(img, 35));
         String values = "Lives " + lives + "  Level " + game.level + "  Moves " + game.moves;
         assertEquals(2 + (176 - run(r, values)) / 2, firstDark(img, 47));
      }
      game.lives = 3;
   }

   @Test
   public void highlightAndSpriteCodesDrawInTheLine() throws Exception
   {
      PageTextLayout r = layout();
      Image img = Image.createImage(360, 640);
      // Highlight in red (0x00FF0000 as two pairs), "AB", end of highlight, then sprite 2 (8x8).
      r.layoutText(20, 40, 0, "\u00b2\u0002\u0000\u00ff\u0000\u0000AB\u00b3\u0000"
         + "\u00b9\u0005\u0000\u0008\u0000\u0008\u0000\u0002\u0000\u0000\u0000\u0000", 0);
      // 12 positions overlap by one pixel; each code gives its positions back, the sprite its width.
      assertEquals(-11 + run(r, "AB") + 2 + 3 + 1 + 6 + 8, r.lineWidths[0]);
      r.drawLines(img.getGraphics());
      assertEquals(0, r.lineCount);
      assertEquals(0xFF0000, rgb(img, 21, 39));
      assertEquals(0x202020, rgb(img, 21, 45));
      assertEquals(0x3060C0, rgb(img, 20 + run(r, "AB") + 4, 44));
   }

   @Test
   public void drawCommandReadsPairedAndInlineParameters() throws Exception
   {
      PageTextLayout r = layout();
      Image img = Image.createImage(360, 640);
      Graphics g = img.getGraphics();
      r.underlineStart = -1;
      // Inline: the count, then each parameter as a high and a low byte.
      r.byteIndex = 0;
      r.cursorX = 10;
      r.drawCommand(g, new byte[] { -71, 5, 0, 8, 0, 8, 0, 2, 0, 0, 0, 0 }, null, 50);
      assertEquals(11, r.byteIndex);
      assertEquals(17, r.cursorX);
      assertEquals(0x3060C0, rgb(img, 12, 52));
      // Paired: the count in attrs, parameter k at position k, high byte in chars.
      r.byteIndex = 0;
      r.cursorX = 40;
      r.drawCommand(g, new byte[] { -71, 0, 0, 0, 0, 3 }, new byte[] { 5, 8, 8, 2, 0, 4 }, 50);
      assertEquals(5, r.byteIndex);
      assertEquals(47, r.cursorX);
      assertEquals(0x3060C0, rgb(img, 44, 55));
      assertEquals(0xFFFFFF, rgb(img, 42, 52));
   }

   @Test
   public void finishLineAndAppendMeasureAndAlignTheLine() throws Exception
   {
      PageTextLayout r = layout();
      int w = run(r, "AB") + 1;
      r.layoutText(100, 20, 1, "AB", 0);
      assertEquals(w, r.lineWidths[0]);
      assertEquals(100 - w / 2, r.lineX[0]);
      assertEquals(20, r.lineY[0]);
      // Appending moves a centred line back by half the added width.
      int c = run(r, "C") + 1;
      r.layoutTextAt(0, 0, 1, "C", 0);
      assertEquals(w + c, r.lineWidths[0]);
      assertEquals(100 - w / 2 - c / 2, r.lineX[0]);
      // A sprite of width 0 takes the sprite's own width; its positions do not overlap.
      r.layoutText(0, 0, 2, "\u00ba\u0005\u0000\u0000\u0000\u0000\u0000\u0001\u0000\u0000\u0000\u0000", 0);
      assertEquals(16 + 1, r.lineWidths[1]);
      assertEquals(-(17 * 2 / 2), r.lineX[1]);
      assertEquals(2, r.lineCount);
   }

   @Test
   public void breakBytesWrapsAtSpacesAndLineEnds() throws Exception
   {
      PageTextLayout r = layout();
      r.breakBytes("aaaa bbbb\ncc".getBytes(), run(r, "aaaa bb"));
      assertEquals(3, r.lineBreakCount);
      assertEquals(5, r.breakStarts[1]);
      assertEquals(10, r.breakStarts[2]);
      assertEquals(12, r.breakStarts[3]);
      assertEquals(36, r.totalHeight);
      // A word longer than the area has no break point and stays on its line.
      r.breakBytes("aaaaaaaa".getBytes(), run(r, "aa"));
      assertEquals(1, r.lineBreakCount);
      r.breakBytes(new byte[0], 176);
      assertEquals(1, r.lineBreakCount);
      assertEquals(12, r.totalHeight);
   }

   @Test
   public void releasingClearsAHeldKeyButNotALatchedOne() throws Exception
   {
      GameCanvas2 canvas = new GameCanvas2(Host.game().midlet);
      int up = canvas.getKeyCode(Host.UP);
      canvas.keyPressed(up);
      assertEquals(14, canvas.currentKey);
      // Released before any frame counted it, the key stays so that it acts once.
      canvas.keyReleased(up);
      assertEquals(14, canvas.currentKey);
      canvas.keyPressed(up);
      canvas.holdCount = 1;
      canvas.keyReleased(up);
      assertEquals(-1, canvas.currentKey);
      int fire = canvas.getKeyCode(Host.FIRE);
      canvas.keyPressed(fire);
      canvas.holdCount = 1;
      canvas.keyReleased(fire);
      assertEquals(16, canvas.currentKey);
   }
}
