/*
 * Runs the whole game from one canvas. `run()` works on its own thread: it shows three splash
 * images, then loads images, tables, scripts and a sample blob from resources while drawing a
 * progress bar. It then builds the game, renderer, network and loader objects, links them in
 * `initGame` and enters a frame loop of about 100 ms. All drawing goes to a 360x640 back buffer
 * (`screenBuffers[1]`), which `paint` copies to the screen, and `waitForRepaint` holds the loop
 * thread until that copy has happened. Key and pointer callbacks on the UI thread write
 * `currentKey`, `keyUpFlag`, `holdCount` and `pointerHeld`, and the loop reads these to choose
 * between polled and event input.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas
   implements Runnable
{
   /**
    * Index 1 is the back buffer that `paint` shows and progress is drawn into; index 0 is a second
    * 360x640 image created after the tables load.
    */
   Image[] screenBuffers;
   Graphics[] screenGraphics;
   /**
    * Holds the 22 decoded script blocks back to back, 6500 bytes in all.
    */
   byte[] scriptData;
   /**
    * Entry n is the start of block n and entry n+1 its end, so 22 blocks need 23 entries.
    */
   short[] scriptOffsets;
   short[] tempShorts;
   short[] extraShorts;
   byte currentLevel;
   int score;
   String statusText;
   byte direction;
   byte moveDir;
   String[][] menuLabels;
   private boolean running;
   byte selectHold;
   byte lastSelect;
   byte counter;
   long frameStart;
   private long lastTime;
   private int softKeyLeft;
   private int softKeyRight;
   int stage;
   byte[] keyBuffer;
   /**
    * Logical key from `mapKey`, or -1 when no key is active.
    */
   byte currentKey;
   boolean keyUpFlag;
   /**
    * Reset to 0 on every press; on release a value above 0 clears `currentKey` unless the key is
    * in the keep mask.
    */
   int holdCount;
   byte pendingKey;
   /**
    * Set by `keyPressed` and cleared by `pointerPressed`; while true the frame loop skips
    * `pollKeys` and leaves `currentKey` alone.
    */
   private boolean pointerHeld;
   Image[][] sprites;
   byte[][] tileData;
   short[][] spriteData;
   manon midlet;
   /**
    * The progress bar geometry is kept in one-element arrays and drawn at double scale.
    */
   private int[] barColor = { 16033043 };
   private byte[] barX = { 0 };
   private byte[] barY = { 0 };
   private int[] barWidth = { 180 };
   private byte[] barHeight = { 1 };
   private InputStream resourceStream;
   /**
    * Set before `repaint` and cleared by `paint`, letting `waitForRepaint` wait for a finished
    * copy.
    */
   private boolean repaintPending;
   private byte[] xorKey;
   /**
    * `counts[0]` is the number of sprite slots that `loadImages` walks.
    */
   private byte[] counts;
   /**
    * Level whose slots are currently filled, so the next level load can null them first.
    */
   private int loadedLevel;
   /**
    * True from `hideNotify`/`pause` until `showNotify`/`resume`; the frame loop then skips waiting
    * on `paint`, which may not run while hidden.
    */
   private boolean hidden;
   private boolean initialized;
   private static byte[] sampleData;
   private boolean wasPaused;
   private PageTextLayout renderer;
   GameCanvas game;
   GameDataLoader loader;
   private NetworkThread network;
   private NetworkDispatcher dispatcher;
   net.Network socket;
   int newId;
   private String pingAddress;
   String debugSuffix;
   /**
    * The last ten pointer events as text, newest at index 0.
    */
   private String[] touchLog;

   public GameCanvas2(manon midlet)
   {
      screenBuffers = new Image[2];   //tao public 2 image co again screenBuffer[2] !
      screenGraphics = new Graphics[2]; // tao public 2 gc co ten screenGraphics !;
      menuLabels = new String[4][5];
      keyBuffer = new byte[5];
      xorKey = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
      counts = new byte[]{63, 63, 63};
      hidden = false;
      initialized = false;
      pingAddress = "";
      debugSuffix = "";
      touchLog = new String[10];
      setFullScreenMode(true);
      this.midlet = midlet;
      running=false;
      // `mapKey` also accepts the positive forms of these soft key codes.
      softKeyLeft = -6;
      softKeyRight = -7;
      statusText = "";
      currentKey = -1;
      keyUpFlag = true;
   }

   /**
    * Both loop flags are cleared first so the frame loop and network thread stop. The socket is
    * disconnected only once `game.phase` has reached 1.
    */
   public final void exitGame()
   {
      running = false;
      network.running = false;
      if (game.phase >= 1)
      {
         socket.disconnect();
      }
      midlet.notifyDestroyed();
   }

   private void drawProgress(int progress)
   {
      // Scales a percentage to the 180-unit bar, for example 50 gives 90, which is 180 pixels at
      // double scale.
      barWidth[0] = (progress * 180) / 100;
      for (int pass = 0; pass < 1; ++pass)
      {
         screenGraphics[1].setColor(barColor[0]);
         // `+` binds tighter than `<<`, so y is (319+0)<<1 = 638 and height 2, which draws along
         // the bottom two rows of the 640-high buffer.
         screenGraphics[1].fillRect(0 + barX[0] << 1, 319 + barY[0] << 1, barWidth[0] << 1, barHeight[0] << 1);
      }
      // Blocks until the bar has reached the screen, since loading would otherwise hold the thread
      // before it is shown.
      waitForRepaint(true);
   }

   /**
    * Reads resource `/a` as 22 blocks, each a little-endian 16-bit length followed by that many
    * bytes, every byte passing through `readScriptByte`. For example, decoded bytes 0x10 then 0x01
    * give a length of 0x0110 = 272.
    */
   private void loadScripts()
   {
      System.gc();
      Thread.yield();
      scriptData = new byte[6500];
      scriptOffsets = new short[23];
      tempShorts = new short[1000];
      extraShorts = new short[0];
      resourceStream = null;
      try
      {
         resourceStream = getClass().getResourceAsStream("/a");
         if (resourceStream != null)
         {
            scriptOffsets[0] = 0;
            for (int n = 0; n < 22; ++n)
            {
               int lo = readScriptByte();
               int hi = readScriptByte();
               int len = (hi << 8) + lo;
               scriptOffsets[n + 1] = (short)(scriptOffsets[n] + len);
               for (int j = 0; j < len; ++j)
               {
                  scriptData[scriptOffsets[n] + j] = (byte)readScriptByte();
               }
            }
         }
         resourceStream.close();
         resourceStream = null;
      }
      catch (IOException io) { }
   }

   /**
    * Each raw byte is XORed with 0x5D. On an `IOException` the value stays 0, and at end of stream
    * `read()` gives -1, which `& 0xFF` turns into 255 before the XOR.
    */
   private int readScriptByte() {
       int value = 0;
       try {
           value = this.resourceStream.read() & 0xFF;
       } catch (IOException ex) {
       }
       return (value ^ 0x5D);
   }


   private void initGame()
   {
      game.renderer = renderer;
      game.network = network;
      System.gc(); //gc garbage collector
      Thread.yield();
      resourceStream = null;
      try
      {
         // Resource `p` holds a big-endian 16-bit slot number followed by one flag byte, where any
         // non-zero value enables the loader.
         resourceStream = getClass().getResourceAsStream("p");
         if (resourceStream != null)
         {
             try {
                 // SPLIT INTO HIGH AND LOW PARTS
                 int high = resourceStream.read() & 0xFF;
                 int low = resourceStream.read() & 0xFF;
                 loader.slot = (short) (high << 8 | low);
                 loader.enabled = resourceStream.read() != 0;
              } catch (Exception ex) {
             }
         }
         resourceStream.close();
         resourceStream = null;

      }
      catch (Exception e) { }
      newId = 0;
      try
      {
          // Parses the `new_id` property as decimal digits, so "123" builds 1, 12 and then 123.
          // `getAppProperty` returns null when the property is absent, and the resulting exception
          // falls back to reading the digits from resource `f`.
          String appProperty = midlet.getAppProperty("new_id");
          for (int i = 0; i < appProperty.length(); ++i)
          {
              newId *= 10;
              newId += appProperty.charAt(i) - 48;
          }
      }
      catch (Exception e2)
      {
          newId = 0;
         System.gc();
         Thread.yield();
         resourceStream = null;
         try
         {
            resourceStream = getClass().getResourceAsStream("f");
            if (resourceStream != null)
            {
               try
               {
                   int read;
                   while ((read = resourceStream.read()) != -1)
                   {
                       newId *= 10;
                       newId += read - 48;
                   }
               }
               catch (Exception ex2) { }
            }
            resourceStream.close();
            resourceStream = null;
         }
         catch (Exception e3) { }
      }
      // The network thread, dispatcher and game must be cross-linked before the network thread
      // starts, because that thread uses these references.
      loader.init();
      network.game = game;
      network.dispatcher = dispatcher;
      dispatcher.game = game;
      dispatcher.thread = network;
      dispatcher.socket = socket;
      new Thread(network).start();
      renderer.screen = game;
      loader.load();
      statusText = loader.status;
      // When a save exists, bit 0x08 is set in the first byte of script block 9, for example 0x01
      // becomes 0x09.
      if (loader.hasSave())
      {
         scriptData[scriptOffsets[9]] = (byte)(scriptData[scriptOffsets[9]] | 0x8);
      }
      // Pre-loads renderer pages 0 and 1.
      for (int i = 0; i < 2; ++i)
      {
          renderer.loadPage(i);
      }
   }

   public final void run()
   {
      try
      {
           // Mixes the characters of "5800" into the key, with byte i taking character i % 4.
           for (int i = 0; i < xorKey.length; ++i)
           {
               xorKey[i] = (byte) (xorKey[i] ^ "5800".charAt(i % "5800".length()));
           }
           screenBuffers[1] = Image.createImage(360, 640);//buffer 360x640
           screenGraphics[1] = screenBuffers[1].getGraphics();//gc of buffer
            boolean ok = true;
            // Shows `/l0`, `/l1` and `/l2` centered (anchor 3) on a full-screen fill, using colour
            // 4156 for layer 1 and white otherwise. The first layer also makes the canvas current
            // whether or not its image loaded. Each image that loads is held for 2000, 2000 or 50
            // ms, while a failed one skips its wait.
            for (byte layer = 0; layer < 3; layer++) {
                ok = true;
                try {
                    screenGraphics[1].setColor(layer != 1 ? 16777215 : 4156);
                    screenGraphics[1].fillRect(0, 0, 360, 640);
                    screenGraphics[1].drawImage(Image.createImage(new StringBuffer().append("/l").append(layer).toString()), 180, 320, 3);
                } catch (IOException io) {
                    ok = false;
                }
                if (layer == 0) {
                    midlet.display.setCurrent(this);
                } else if (ok) {
                    repaint();
                }
                if (ok) {
                    sleepMillis(layer == 0 ? 2000 : layer == 1 ? 2000 : 50);
                }
            }

           //show progress
            drawProgress(5);
            // Level 0 makes `loadImages` build a fresh slot array and read every slot.
            loadImages(0); //che do load =0;
            System.gc();
            sleepMillis(10);

            loadTables();
            System.gc();

            screenBuffers[0]= Image.createImage(360, 640);
            screenGraphics[0]=screenBuffers[0].getGraphics();
            loadScripts();

            drawProgress(50);
            game = new GameCanvas(this); // bat dau tao
            drawProgress(65);
            renderer = new PageTextLayout(this);
            drawProgress(80);
            network = new NetworkThread();
            dispatcher = new NetworkDispatcher();
            drawProgress(90);
            loader = new GameDataLoader(midlet, this);
            drawProgress(95);
            socket = new net.Network();
            try
            {
               System.gc();
               Thread.yield();
               short[] sizes = { 10550, 7710, 8424 };
               short[] offsets = { 0, 10550, 18260 };
               InputStream resourceAsStream;
               // Reads exactly 26684 bytes from `/s0`, which is the sum of the three sizes, with
               // the offsets being their running totals. A shorter resource makes `readFully`
               // throw, and the exception is swallowed.
               sampleData = new byte[26684];
               resourceAsStream =
               getClass().getResourceAsStream("/s0");
               new DataInputStream(resourceAsStream).readFully(sampleData, 0, 26684);
               resourceAsStream.close();
            }
            catch (Exception ex) { }
            drawProgress(100);

            // `initGame` needs every object built above, and the flags are raised only after
            // `prepare` and `begin` have returned.
            initGame();
            game.prepare();
            game.begin();
            initialized=true;
            running = true;
            game.ready = true;
            while (running)
            {
                long now = System.currentTimeMillis();
                try
                {
                    // Each stage value marks how far the frame got, so a caught exception appends
                    // the last value reached, such as "100000_", to `game.errorLog`.
                    stage = 300000;
                    game.processFrame();
                    stage = 399999;

                    stage = 900000;
                    stage = 910000;
                    frameStart = now;
                    try
                    {
                        stage = 100000;
                        // With no key press since the last pointer press, keys are polled and
                        // `currentKey` is copied from `game.mode`. If `handleInput` then changes
                        // `mode` while the flags still hold, the mode is put back to the polled
                        // value.
                        if (!pointerHeld)
                        {
                            game.pollKeys();
                            currentKey = game.mode;
                            game.dirty = true;
                        }
                        game.handleInput();
                        if ((!pointerHeld)&&(currentKey != game.mode)&&(game.dirty))
                        {
                            game.mode = currentKey;
                        }
                        stage = 199999;
                        game.updateWorld();
                        game.updateEntities();
                        game.updateView();
                        stage = 200000;
                        game.updateNet();
                        stage = 299999;
                    }
                    catch (Exception ex)
                    {
                        // Appends only while the log is under 50 characters; each entry is 7
                        // characters, so lengths 0, 7, …, 49 allow at most 8 entries (56
                        // characters).
                        if (game.errorLog.length() < 50)
                        {
                            game.errorLog = new StringBuffer().append(game.errorLog).append(stage).append("_").toString();
                        }
                    }
                    if (!hidden)
                    {
                        waitForRepaint(true);
                    }
                    lastTime = System.currentTimeMillis();
                    // Pads the frame to 100 ms from `frameStart`, for example sleeping 70 ms after
                    // 30 ms of work. A frame that ran over budget gets the 1 ms minimum from
                    // `sleepMillis`.
                    sleepMillis(100L - (lastTime - frameStart));
                    stage = 400000;
                    if (game.stateCode != 91)
                    {
                        stage = 440000;
                    }
                    stage = 499999;
                    // A keepalive is sent in phase 1 when more than 60000 ms have passed since the
                    // last one and both the pending count and the room size are positive.
                    if (game.phase == 1 && game.lastPing + 60000L < lastTime && game.pendingCount() > 0 && game.roomSize > 0)
                    {
                        // On the first keepalive the address has not been built yet, so packet
                        // type 4 is sent and the address is formed from `hosts[1]` followed by the
                        // port.
                        if (pingAddress == "") //neu ko co ip , lap go ip
                        {
                            game.sendPacket(4, null, null, 0, null);
                            pingAddress = new StringBuffer().append(network.hosts[1]).append(network.port).toString();
                        }
                        socket.send(pingAddress, (byte) 1);
                        new StringBuffer().append("Socket pinged ").append(pingAddress).toString();
                        game.lastPing = lastTime;
                    }
                }
                catch (Exception ex)
                {
                    if (game.errorLog.length() < 50)
                    {
                        game.errorLog = new StringBuffer().append(game.errorLog).append(stage).append("_").toString();
                    }
                }
                // Counts every loop pass, including ones that ended in an exception.
                game.frame++;
            }
        }
        catch (Exception ex3) { }
    }

    /**
     * Spins with `yield` until `paint` clears the flag, so the buffer is not redrawn while the
     * screen is still copying it.
     */
    private void waitForRepaint(boolean b)
    {
       repaintPending = true;
       repaint();
       while (repaintPending)
       {
          Thread.yield();
       }
    }

    protected final void paint(Graphics graphics)
    {
       // In MIDP an anchor of 0 is treated as top-left, so the buffer covers the screen from the
       // corner.
       graphics.drawImage(screenBuffers[1], 0, 0, 0);
       repaintPending = false;
    }

    /**
     * An unmapped key keeps the previous `currentKey`. A mapped key marks a key as down and
     * restarts the hold count, and `pointerHeld` is set so the frame loop stops overwriting
     * `currentKey` by polling.
     */
    protected final void keyPressed(int n)
    {
        byte previousKey = 0;
        if (game != null)
        {
            game.keyState = 0;
        }
        previousKey = currentKey;
        currentKey=mapKey(n);
        if (currentKey != -1)
        {
            keyUpFlag = false;
            holdCount = 0x0;
        }
        else
        {
            currentKey = previousKey;
        }
        if (game != null)
        {
            game.keyRepeat = 0;
        }
        System.currentTimeMillis();
        pointerHeld =true ;
    }
    protected final void keyReleased(int keyCode)
    {
        if (game != null)
        {
            game.keyState = -1;
        }
        // Acts only when the released key is the current one. Mask 0x13faa has bits 1, 3, 5, 7,
        // 8–13 and 16 set, so after a hold those keys stay current while any other is cleared; for
        // example up (14) is cleared and fire (16) stays.
        if (currentKey == mapKey(keyCode))//releaed or not valuable key
        {
            keyUpFlag = true;
            if (holdCount > 0)
            {
                if ((currentKey != -1) && ((0x13faa & (1 << currentKey)) == 0))
                {
                    currentKey = -1;
                }
            }
        }
    }

    /**
     * Soft keys match by magnitude, so -6 and 6 both give 12; -8 gives 19 and the number keys, #
     * and * give 0–11. Any key still unmapped falls back to its game action: fire 16, up 14, left
     * 15, right 17, down 18.
     */
    private byte mapKey(int keyCode) {
        byte key = -1;
        if ((keyCode == this.softKeyLeft) || (keyCode == -this.softKeyLeft)) {
            key = 12;
        } else if ((keyCode == this.softKeyRight) || (keyCode == -this.softKeyRight)) {
            key = 13;
        } else {
            switch (keyCode) {
                case -8:
                    key = 19;
                    break;
                case KEY_NUM0:
                    key = 0;
                    break;
                case KEY_NUM1:
                    key = 1;
                    break;
                case KEY_NUM2:
                    key = 2;
                    break;
                case KEY_NUM3:
                    key = 3;
                    break;
                case KEY_NUM4:
                    key = 4;
                    break;
                case KEY_NUM5:
                    key = 5;
                    break;
                case KEY_NUM6:
                    key = 6;
                    break;
                case KEY_NUM7:
                    key = 7;
                    break;
                case KEY_NUM8:
                    key = 8;
                    break;
                case KEY_NUM9:
                    key = 9;
                    break;
                case KEY_POUND:
                    key = 10;
                    break;
                case KEY_STAR:
                    key = 11;
                    break;
            }
            if (key == -1) {
                int gameAction = 0;
                if (((gameAction = getGameAction(keyCode)) == FIRE) || (keyCode == KEY_NUM5)) {
                    key = 16;
                } else if ((gameAction == UP) || (keyCode == KEY_NUM2)) {
                    key = 14;
                } else if ((gameAction == DOWN) || (keyCode == KEY_NUM8)) {
                    key = 18;
                } else if ((gameAction == LEFT) || (keyCode == KEY_NUM4)) {
                    key = 15;
                } else if ((gameAction == RIGHT) || (keyCode == KEY_NUM6)) {
                    key = 17;
                }
            }
        }
        return key;
    }


   /**
    * Non-positive requests become 1 ms, so an overrun frame still yields briefly. Interrupts are
    * ignored.
    */
   static void sleepMillis(long interval)
   {
      if (interval <= 0L)
      {
         interval = 1L;
      }
      try
      {
         Thread.sleep(interval);
      }
      catch (InterruptedException ex) { }
   }

    final void loadImages(int level)
    {
        int slotCount;
        DataInputStream resourceAsStream;
        byte oldSlot;
        byte[] buffer;
        int length;
        int pass;
        int slot;
        slotCount=counts[0];
        // Level 0 rebuilds the slot array. Any other level first nulls the slots of the previously
        // loaded level, when that level was above 0, so that only one level's images are held at
        // once.
        if (level == 0)//load all image // init
        {
            sprites = new Image[1][slotCount];
        }
        else//neu level >0 set tru image cu la  null
        {
            if (loadedLevel > 0)
            {
                for (oldSlot = 0; oldSlot < slotCount; ++oldSlot)
                {
                    if (LevelTable.levelIds[oldSlot] == loadedLevel)
                    {
                        sprites[0][oldSlot] = null;
                    }
                }
            }
        }
        loadedLevel = level;
        // The shared buffer is sized per level and must fit the largest image of that level.
        buffer = new byte[LevelTable.levelSizes[level]];
        length = 0;
        pass = 0;
        slot = 0;
        do
        {
            new StringBuffer().append("Load images /i").append(level).append("\tIMG_COUNT:").append(slotCount).toString();
            try
            {
                resourceAsStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/i").append(level).toString()));
                for (int j = 0; j < slotCount; ++j)
                {
                    // The stream holds entries only for the slots being loaded. A first length
                    // byte of 255 ends the list early, otherwise three big-endian bytes give the
                    // length, for example 0x00 0x12 0x34 = 4660. A length of 0 leaves the slot as
                    // it was.
                    if ((level <= 0) || (LevelTable.levelIds[j] == level))
                    {
                        length = (resourceAsStream.readByte() & 0xFF);
                        if (length == 255)
                        {
                            break;
                        }
                        length = (((length << 8) | (resourceAsStream.readByte() & 0xFF)) << 8 | (resourceAsStream.readByte() & 0xFF));
                        if (length > 0)
                        {
                            resourceAsStream.readFully(buffer, 0, length);
                        }
                        try
                        {
                            if (length > 0)
                            {
                                this.sprites[0][slot] = Image.createImage(buffer, 0, length);
                            }
                        }
                        catch (Exception ex) { }
                        System.gc();
                        sleepMillis(10L);
                        Thread.yield();
                    }
                    // Advances for every j, so `slot` always equals j and entries map to the slot
                    // indices of the table.
                    ++slot;
                }
                resourceAsStream.close();
                System.gc();
            }
            catch (Exception ex2) { }
        } while (++pass < 1);
    }


    /**
     * Resource `/d0` holds 26 byte tables and then 18 short tables, each prefixed by a big-endian
     * 16-bit element count.
     */
    private void loadTables()
    {
        try
        {
            DataInputStream resourceAsStream = new DataInputStream(getClass().getResourceAsStream("/d0"));
            tileData = new byte[26][];
            spriteData = new short[18][];
            for (byte b = 0; b < 26; b++)
            {
                short count = resourceAsStream.readShort();
                tileData[b] = new byte[count];
                for (short n = 0; n < count; n++)
                {
                    tileData[b][n] = resourceAsStream.readByte();
                }
            }
            for (byte b = 0; b < 18; ++b)
            {
                short count = resourceAsStream.readShort();
                spriteData[b] = new short[count];
                for (short n = 0; n < count; ++n)
                {
                    spriteData[b][n] = resourceAsStream.readShort();
                }
            }
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) { }
    }

    /**
     * Hiding goes through `pause`, so it also records `wasPaused`, which neither `showNotify` nor
     * `resume` clears.
     */
    public final void hideNotify()
    {
        pause();
    }

    public final void showNotify()
    {
        hidden = false;
    }

    public final void pause()
    {
        hidden = true;
        wasPaused = true;
    }

    public final void resume()
    {
       hidden = false; 
    }

    protected final void pointerPressed(int x, int y)
    {
        // Shifts the log down one place, dropping the entry at index 9.
        for (int i = 9; i > 0; i--)
        {
            touchLog[i] = touchLog[i - 1];
        }
        // Each entry is the event letter, the raw coordinates and `lastTime` modulo 60000 ms.
        touchLog[0] = new StringBuffer().append("P ").append(x).append(", ").append(y).append(" ").append(lastTime % 60000L).toString();
        // Halves the coordinates to match the double-scale drawing, for example (200, 400) becomes
        // (100, 200).
        int x2 = x / 2;
        int y2 = y / 2;
        if (game == null)
        {
            return;
        }
        game.keyState = 0;
        game.pointerDown(x2, y2);
        keyUpFlag = false;
        holdCount = 0;
        game.keyRepeat = 0;
        // Clearing this flag lets the frame loop poll keys again.
        pointerHeld = false;
        touchLog[0] = new StringBuffer().append(touchLog[0]).append(debugSuffix).toString();
    }

    protected final void pointerReleased(int x, int y)
    {
        for (int i = 9; i > 0; i--)
        {
            touchLog[i] = touchLog[i - 1];
        }
        touchLog[0] = new StringBuffer().append("R ").append(x).append(", ").append(y).append(" ").append(lastTime % 60000L).toString();
        int x2 = x / 2;
        int y2 = y / 2;
        if (game == null)
        {
            return;
        }
        game.keyState = -1;
        game.pointerUp(x2, y2);
        keyUpFlag = true;
        // Applies the same keep-mask rule as `keyReleased`, without checking which key is current.
        if (holdCount > 0)
        {
            if ((currentKey != -1) && ((0x13faa & (1 << currentKey)) == 0))
            {
                currentKey = -1;
            }
        }
        touchLog[0] = new StringBuffer().append(touchLog[0]).append(debugSuffix).toString();
    }

    protected final void pointerDragged(int x, int y)
    {
        for (int i = 9; i > 0; --i)
        {
            touchLog[i] = touchLog[i - 1];
        }
        touchLog[0] = new StringBuffer().append("D ").append(x).append(", ").append(y).append(" ").append(lastTime % 60000L).toString();
        int x2 = x / 2;
        int y2 = y / 2;
        if (game == null)
        {
            return;
        }
        // A drag keeps the input marked as down but leaves `keyState` and the hold count
        // untouched.
        keyUpFlag = false;
        game.pointerMove(x2, y2);
    }
}
