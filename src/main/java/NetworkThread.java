/**
 * Runs the dispatcher about every 200 ms until the game exits.
 */
final class NetworkThread
   implements Runnable
{
   boolean running = true;
   GameCanvas game;
   NetworkDispatcher dispatcher;
   /** The game server's names; the ping names hosts[1]. */
   String[] hosts = { net.Config.serverAddress, net.Config.serverAddress };
   String port = ":47584";

   public void run()
   {
      while (running)
      {
         dispatcher.dispatch();
         GameCanvas2.sleepMillis(200);
      }
   }
}
