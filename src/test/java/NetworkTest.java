/*
 * Runs net.Network against a LoopbackServer on this machine's loopback. It checks that sends
 * arrive as opcode, 2-byte body length and body (text length then text), that an empty text goes
 * out with opcode 0, that received bodies queue in arrival order, and that a second send waits for
 * the first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The socket client: frames as the server reads them, and received bodies in arrival order.
 */
public class NetworkTest
{
   @Test
   public void networkFramesTextsAndQueuesBodiesInOrder() throws Exception
   {
      LoopbackServer server = new LoopbackServer();
      try
      {
         Host.game();
         net.Network network = new net.Network();
         network.send("hi", (byte) 2);
         // Opcode 2, body length 4, then the text's length 2 and its bytes.
         assertArrayEquals(new byte[] { 2, 0, 4, 0, 2, 'h', 'i' }, server.await(2));
         // An empty text goes out with opcode 0.
         network.send("", (byte) 4);
         assertArrayEquals(new byte[] { 0, 0, 2, 0, 0 }, server.await(0));
         server.sendToAll(LoopbackServer.frame(7, "a"));
         server.sendToAll(LoopbackServer.frame(7, "b"));
         Thread.sleep(500);
         // receive returns only the body: text length 1 and the text.
         assertArrayEquals(new byte[] { 0, 1, 'a' }, network.receive());
         assertArrayEquals(new byte[] { 0, 1, 'b' }, network.receive());
         assertNull(network.receive());
         // A body that the end of the stream cuts short is not queued.
         server.sendToAll(new byte[] { 7, 0, 4, 0, 2, 'c' });
         // The frame above claims a 4-byte body but carries 3, so closing the connection cuts it
         // short.
         server.dropClients();
         Thread.sleep(500);
         assertNull(network.receive());
         network.disconnect();
      }
      finally
      {
         server.close();
      }
   }

   @Test
   public void sendWaitsForTheSendBeforeIt() throws Exception
   {
      LoopbackServer server = new LoopbackServer();
      try
      {
         Host.game();
         net.Network network = new net.Network();
         network.send("a", (byte) 2);
         network.send("b", (byte) 3);
         server.await(3);
         Thread.sleep(300);
         // Exactly two frames, "a" before "b".
         assertEquals(2, server.frames.size());
         assertArrayEquals(LoopbackServer.frame(2, "a"), (byte[]) server.frames.elementAt(0));
         assertArrayEquals(LoopbackServer.frame(3, "b"), (byte[]) server.frames.elementAt(1));
         network.disconnect();
      }
      finally
      {
         // close joins the accept threads, so the ports are free for the next test.
         server.close();
      }
   }
}
