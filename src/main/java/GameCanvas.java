import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game: its screens (phase 0 menu, 1 online room, 2 help), input, the frame steps that
 * GameCanvas2.run calls, and the drawing helpers that PageTextLayout uses. All coordinates are
 * logical (180x320); drawing on the 360x640 back buffer is doubled.
 */
final class GameCanvas
{
   /** Index of the height in the array that getSpriteInfo returns. */
   static int heightIndex = 1;
   /** Top of the first menu row; rows are 16 apart. */
   private static final int MENU_TOP = 236;

   GameCanvas2 canvas;
   PageTextLayout renderer;
   NetworkThread network;

   int phase;
   boolean ready;
   byte mode = -1;
   boolean dirty;
   String errorLog = "";
   int stateCode;
   long lastPing;
   int roomSize;
   int frame;
   int keyState;
   int keyRepeat;
   String chatText = "";

   int scrollY;
   int scrollExtra;
   int scrollMax;
   boolean scrollInit;
   int scrollMode;
   int topPad;
   int baseX;
   int framedSprite;
   int spriteState;
   boolean useDefaultGlyph;
   int selectedIndex;
   String[] slots;
   int slotIndex;
   int lives = 3;
   int level = 1;
   int moves;

   boolean chatBuilt;
   int chatDirty;
   int chatHeight;
   /** Messages in the chat; message n spans chatBytes from lineBreaks[n] up to lineBreaks[n + 1]. */
   int breakCount;
   short[] lineBreaks;
   byte[] chatBytes;
   int[] messageIds;
   private int received;

   /** Packets queued for the server, oldest first; the first sentCount of them have been sent. */
   Vector packetTexts = new Vector();
   Vector packetTypes = new Vector();
   int sentCount;

   private byte touchKey = -1;
   private boolean dragging;
   private int dragY;
   private int dragStart;
   private int shownPhase;

   GameCanvas(GameCanvas2 canvas)
   {
      this.canvas = canvas;
   }

   final void prepare()
   {
      chatBytes = new byte[4000];
      lineBreaks = new short[101];
      messageIds = new int[101];
      topPad = 4;
      baseX = 2;
   }

   final void begin()
   {
      phase = 0;
      selectedIndex = 0;
      shownPhase = -1;
   }

   final void processFrame()
   {
      if (shownPhase == phase)
      {
         return;
      }
      shownPhase = phase;
      scrollY = 0;
      scrollMax = 0;
      if (phase == 1)
      {
         scrollInit = true;
         renderer.rebuildChat(0, 0, 0, 0, 0);
      }
      else
      {
         // The menu shows the centred intro (page 1 segment 0), help shows segment 1.
         renderer.breakSegments(0, 0, 0, 0, 0, phase == 2 ? 1 : 0, phase == 2 ? 0 : 1);
         scrollMax = Math.max(renderer.textHeight - 260, 0);
      }
   }

   final void pollKeys()
   {
      mode = touchKey;
      touchKey = -1;
   }

   final void handleInput()
   {
      byte key = canvas.currentKey;
      if (key == -1)
      {
         return;
      }
      boolean latched = (0x13faa & (1 << key)) != 0;
      // A held key acts on its first frame and then every third frame.
      if (latched || keyRepeat % 3 == 0)
      {
         act(key);
      }
      keyRepeat++;
      if (latched)
      {
         canvas.currentKey = -1;
         mode = -1;
         dirty = false;
      }
      else if (canvas.keyUpFlag)
      {
         // Released before this frame: it has acted once.
         canvas.currentKey = -1;
      }
      else
      {
         canvas.holdCount++;
      }
   }

   private void act(byte key)
   {
      if (key == 14 || key == 18)
      {
         if (phase == 0)
         {
            selectedIndex = (selectedIndex + (key == 14 ? 2 : 1)) % 3;
         }
         else
         {
            scrollTo(scrollY + (key == 14 ? 12 : -12));
         }
      }
      else if (phase == 0 && (key == 16 || key == 12 || key == 13))
      {
         int row = key == 13 ? 2 : selectedIndex;
         if (row == 2)
         {
            canvas.loader.save();
            canvas.exitGame();
         }
         else
         {
            phase = row + 1;
         }
      }
      else if (phase == 1 && (key == 16 || key == 12))
      {
         sendPacket(2, chatText, null, 0, null);
      }
      else if (phase == 1 && key == 13)
      {
         canvas.socket.disconnect();
         phase = 0;
      }
      else if (phase == 2 && (key == 16 || key == 13))
      {
         phase = 0;
      }
   }

   private void scrollTo(int y)
   {
      scrollY = Math.max(Math.min(y, 0), -scrollMax);
   }

   final void pointerDown(int x, int y)
   {
      if (y >= 290)
      {
         touchKey = (byte) (x < 60 ? 12 : x >= 120 ? 13 : 16);
      }
      else if (phase == 0 && y >= MENU_TOP - 2 && y < MENU_TOP + 46)
      {
         selectedIndex = (y - MENU_TOP + 2) / 16;
         touchKey = 16;
      }
      else
      {
         dragging = true;
         dragY = y;
         dragStart = scrollY;
      }
   }

   final void pointerMove(int x, int y)
   {
      if (dragging)
      {
         scrollTo(dragStart + y - dragY);
      }
   }

   final void pointerUp(int x, int y)
   {
      dragging = false;
   }

   final void updateWorld()
   {
      if (level != canvas.currentLevel)
      {
         canvas.loadImages(level);
         canvas.currentLevel = (byte) level;
      }
   }

   final void updateEntities()
   {
      if (frame % 5 == 0)
      {
         spriteState ^= 1;
      }
   }

   final void updateView()
   {
      Graphics g = canvas.screenGraphics[1];
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 360, 640);
      scrollExtra = 0;
      if (phase == 1)
      {
         renderer.pinnedLine = true;
         renderer.finishLine(0, 10, 0, 3, 0);
         renderer.drawLines(g);
         renderer.pinnedLine = false;
         for (int i = 0; i < renderer.chatLineCount; i++)
         {
            // 12 pixels a line and 8 more a message, inside the chat area from 30 to 284.
            int y = 30 + topPad + renderer.centerOffset + scrollY + 12 * i + 8 * renderer.chatLineBreaks[i];
            int start = renderer.chatLineStarts[i];
            if (y >= 30 && y <= 272 && renderer.chatLineStarts[i + 1] > start)
            {
               renderer.layoutBytesAt(2, y, 0, chatBytes, start, renderer.chatLineStarts[i + 1] - start, 0);
               if (renderer.lineCount == 12)
               {
                  renderer.drawLines(g);
               }
            }
         }
      }
      else
      {
         renderer.drawSegments(g, -1);
         if (phase == 0)
         {
            g.setColor(0xF4A513);
            fillBar(g, 10, MENU_TOP - 2 + 16 * selectedIndex, 160, 14);
            for (int i = 0; i < 3; i++)
            {
               renderer.finishLine(90, MENU_TOP + 16 * i, 1, i, 0);
            }
         }
      }
      renderer.drawLines(g);
   }

   final void updateNet()
   {
      int first = breakCount;
      byte[] body;
      while ((body = canvas.socket.receive()) != null)
      {
         // The body is the text's 2-byte length and the text, as net.Sender frames it.
         int len = body.length < 2 ? 0 : Math.min((body[0] & 0xff) << 8 | body[1] & 0xff, body.length - 2);
         char[] text = new char[len];
         for (int i = 0; i < len; i++)
         {
            text[i] = (char) (body[2 + i] & 0xff);
         }
         synchronized (this)
         {
            if (sentCount > 0 && packetTexts.elementAt(0).equals(new String(text)))
            {
               packetTexts.removeElementAt(0);
               packetTypes.removeElementAt(0);
               sentCount--;
            }
         }
         if (len == 0)
         {
            continue;
         }
         len = Math.min(len, chatBytes.length);
         // Keeps the last 100 messages, and drops the oldest while the new one does not fit.
         while (breakCount == 100 || lineBreaks[breakCount] + len > chatBytes.length)
         {
            int cut = lineBreaks[1];
            System.arraycopy(chatBytes, cut, chatBytes, 0, lineBreaks[breakCount] - cut);
            for (int i = 0; i < breakCount; i++)
            {
               lineBreaks[i] = (short) (lineBreaks[i + 1] - cut);
               messageIds[i] = messageIds[i + 1];
            }
            breakCount--;
            first = 0;
         }
         System.arraycopy(body, 2, chatBytes, lineBreaks[breakCount], len);
         lineBreaks[breakCount + 1] = (short) (lineBreaks[breakCount] + len);
         messageIds[breakCount] = ++received;
         breakCount++;
         roomSize = breakCount;
         chatDirty = 1;
      }
      if (chatDirty != 0)
      {
         renderer.rebuildChat(0, 0, 0, 0, first);
      }
   }

   /** Queues a packet for the server: opcode type, text (null sends ""). */
   final synchronized void sendPacket(int type, String text, Object data, int length, Object target)
   {
      packetTexts.addElement(text == null ? "" : text);
      packetTypes.addElement(new Byte((byte) type));
   }

   /** Packets queued and not yet answered by the server. */
   final synchronized int pendingCount()
   {
      return packetTexts.size();
   }

   final int getCode()
   {
      return canvas.newId;
   }

   /** {width, height} of a sprite; spriteData[0] holds image slot, x, y, width, height per sprite. */
   final int[] getSpriteInfo(int id)
   {
      short[] data = canvas.spriteData[0];
      return new int[] { data[id * 5 + 3], data[id * 5 + 4] };
   }

   final void drawGlyph(Graphics g, int image, int srcX, int srcY, int w, int h, int x, int y, int anchor)
   {
      Image img = canvas.sprites[0][image];
      if (img != null)
      {
         g.drawRegion(img, srcX << 1, srcY << 1, w << 1, h << 1, Sprite.TRANS_NONE, x << 1, y << 1, anchor);
      }
   }

   /** Draws on the back buffer, top-left at (x, y); the frame 342 is centred on (x, y) around framedSprite. */
   final void drawSprite(int id, int x, int y)
   {
      Graphics g = canvas.screenGraphics[1];
      if (id == 342)
      {
         drawSpriteAnchored(g, 342, x, y, Graphics.HCENTER | Graphics.VCENTER);
         drawSpriteAnchored(g, framedSprite, x, y, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
         drawSpriteAnchored(g, id, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   final void drawSpriteAnchored(Graphics g, int id, int x, int y, int anchor)
   {
      short[] data = canvas.spriteData[0];
      int i = id * 5;
      drawGlyph(g, data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4], x, y, anchor);
   }

   final void drawSpriteWithState(int id, int x, int y, int state)
   {
      drawSprite(id + state, x, y);
   }

   static void fillBar(Graphics g, int x, int y, int w, int h)
   {
      g.fillRect(x << 1, y << 1, w << 1, h << 1);
   }

   final void playSound(int id, byte[] data, int offset, int length)
   {
      try
      {
         Manager.playTone(60 + id % 24, 100, 50);
      }
      catch (MediaException e) { }
   }
}
