import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The online room: the chat message goes out as net.Sender frames it, what the server sends
 * comes into the chat, and a packet left unanswered in a room with messages brings a ping.
 */
public class RoomTest
{
   static void waitFor(GameCanvas game, int messages) throws InterruptedException
   {
      for (int i = 0; i < 50 && game.breakCount < messages; i++)
      {
         Thread.sleep(100);
      }
      assertEquals(messages, game.breakCount);
   }

   @Test
   public void roomSendsTheMessageShowsWhatComesBackAndPings() throws Exception
   {
      LoopbackServer server = new LoopbackServer();
      try
      {
         GameCanvas2 canvas = MenuTest.menu();
         GameCanvas game = canvas.game;
         Host.press(canvas, Host.FIRE);
         assertEquals(1, game.phase);
         Host.press(canvas, Host.FIRE);
         assertArrayEquals(LoopbackServer.frame(2, "Hello from manon"), server.await(2));
         // Unanswered, the packet stays pending; with the room empty there is no ping.
         Thread.sleep(500);
         assertEquals(1, game.pendingCount());
         assertEquals(0, game.roomSize);
         assertEquals(0, game.lastPing);

         String other = "A message from another player, long enough to wrap over more than one chat line.";
         server.sendToAll(LoopbackServer.frame(2, other));
         waitFor(game, 1);
         assertEquals(1, game.roomSize);
         assertEquals(other, new String(game.chatBytes, 0, game.lineBreaks[1]));
         assertTrue(game.renderer.chatLineCount >= 2);
         // With a message in the room the ping goes out, and queues an empty packet of its own.
         for (int i = 0; i < 20 && game.lastPing == 0; i++)
         {
            Thread.sleep(100);
         }
         assertTrue(game.lastPing > 0);
         assertEquals(2, game.pendingCount());

         // The echo answers the oldest packet and starts a line of its own.
         server.sendToAll(LoopbackServer.frame(2, "Hello from manon"));
         waitFor(game, 2);
         assertEquals(1, game.pendingCount());
         PageTextLayout r = game.renderer;
         assertEquals(game.lineBreaks[1], r.chatLineStarts[r.chatLineIndex[1]]);
         assertEquals(r.chatLineCount * 12 + 16, game.chatHeight);
         Host.press(canvas, Host.RIGHT_SOFT);
         assertEquals(0, game.phase);
         // Out of the room no ping goes out, however long ago the last one was.
         game.lastPing = 0;
         Thread.sleep(500);
         assertTrue(game.pendingCount() > 0 && game.roomSize > 0);
         assertEquals(0, game.lastPing);
      }
      finally
      {
         server.close();
      }
   }

   @Test
   public void chatLinesWrapAt176AndEachMessageStartsALine() throws Exception
   {
      PageTextLayout r = PageTextTest.layout();
      GameCanvas chat = r.screen;
      chat.prepare();
      // Message 0: x's without a break point; message 1: sprite 1 (16 wide) and as many x's as fit
      // a line alone, so the sprite's width pushes them to a line of their own.
      int fit = 176 / PageTextTest.run(r, "x");
      byte[] sprite = { -70, 5, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
      int length = fit + 1 + sprite.length + fit;
      for (int i = 0; i < length; i++)
      {
         chat.chatBytes[i] = i >= fit + 1 && i < fit + 1 + sprite.length ? sprite[i - fit - 1] : (byte) 'x';
      }
      chat.lineBreaks[1] = (short) (fit + 1);
      chat.lineBreaks[2] = (short) length;
      chat.breakCount = 2;
      r.rebuildChat(0, 0, 0, 0, 0);
      assertEquals(4, r.chatLineCount);
      assertEquals(fit, r.chatLineStarts[1]);
      assertEquals(fit + 1, r.chatLineStarts[2]);
      assertEquals(2, r.chatLineIndex[1]);
      assertEquals(fit + 1 + sprite.length, r.chatLineStarts[3]);
      assertEquals(1, r.chatLineBreaks[3]);
      assertEquals(4 * 12 + 2 * 8, chat.chatHeight);
   }
}
