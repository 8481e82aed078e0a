/**
 * Hands the game's queued packets to the socket, oldest first.
 */
final class NetworkDispatcher
{
   GameCanvas game;
   NetworkThread thread;
   net.Network socket;

   final void dispatch()
   {
      if (game.phase != 1)
      {
         return;
      }
      String text;
      byte type;
      synchronized (game)
      {
         if (game.sentCount >= game.packetTexts.size())
         {
            return;
         }
         text = (String) game.packetTexts.elementAt(game.sentCount);
         type = ((Byte) game.packetTypes.elementAt(game.sentCount)).byteValue();
         game.sentCount++;
      }
      // net.Network holds one send at a time, so one packet goes per call. It connects by itself.
      socket.send(text, type);
   }
}
