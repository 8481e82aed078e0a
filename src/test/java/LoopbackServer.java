import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A server on this machine's loopback at the game's five ports: keeps every frame it reads
 * (opcode, 2-byte length, body), and sends frames to every client on request.
 */
final class LoopbackServer
{
   final Vector frames = new Vector();
   private final Vector clients = new Vector();
   private final ServerSocket[] servers = new ServerSocket[5];
   private final Thread[] accepts = new Thread[5];

   LoopbackServer() throws IOException
   {
      for (int i = 0; i < 5; i++)
      {
         final ServerSocket server = new ServerSocket(47584 + i, 50, InetAddress.getLoopbackAddress());
         servers[i] = server;
         (accepts[i] = new Thread(() -> {
            try
            {
               while (true)
               {
                  Socket socket = server.accept();
                  clients.addElement(new DataOutputStream(socket.getOutputStream()));
                  new Thread(() -> read(socket)).start();
               }
            }
            catch (IOException e) { }
         })).start();
      }
   }

   private void read(Socket socket)
   {
      try
      {
         DataInputStream in = new DataInputStream(socket.getInputStream());
         while (true)
         {
            int opcode = in.readUnsignedByte();
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            byte[] frame = new byte[3 + body.length];
            frame[0] = (byte) opcode;
            frame[1] = (byte) (body.length >> 8);
            frame[2] = (byte) body.length;
            System.arraycopy(body, 0, frame, 3, body.length);
            frames.addElement(frame);
         }
      }
      catch (IOException e) { }
   }

   /** A frame as net.Sender writes it: opcode, body length, then the body: text length and text. */
   static byte[] frame(int opcode, String text)
   {
      byte[] frame = new byte[5 + text.length()];
      frame[0] = (byte) opcode;
      frame[2] = (byte) (2 + text.length());
      frame[4] = (byte) text.length();
      for (int i = 0; i < text.length(); i++)
      {
         frame[5 + i] = (byte) text.charAt(i);
      }
      return frame;
   }

   /** Writes a whole frame to every client. */
   void sendToAll(byte[] frame) throws IOException
   {
      for (int i = 0; i < clients.size(); i++)
      {
         DataOutputStream out = (DataOutputStream) clients.elementAt(i);
         out.write(frame);
         out.flush();
      }
   }

   /** Closes every client's connection, as a server that goes away does. */
   void dropClients() throws IOException
   {
      for (int i = 0; i < clients.size(); i++)
      {
         ((DataOutputStream) clients.elementAt(i)).close();
      }
   }

   /** The first frame with this opcode, waiting up to 5 s for it; null if none came. */
   byte[] await(int opcode) throws InterruptedException
   {
      for (int t = 0; t < 50; t++)
      {
         for (int i = 0; i < frames.size(); i++)
         {
            byte[] frame = (byte[]) frames.elementAt(i);
            if (frame[0] == opcode)
            {
               return frame;
            }
         }
         Thread.sleep(100);
      }
      return null;
   }

   /** Returns once the five ports are free: a port is released when its accept thread has left accept(). */
   void close() throws IOException, InterruptedException
   {
      for (int i = 0; i < 5; i++)
      {
         servers[i].close();
         accepts[i].join();
      }
   }
}
