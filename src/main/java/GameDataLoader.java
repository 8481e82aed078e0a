import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's save: level, lives and moves in record slot of an RMS record store.
 */
final class GameDataLoader
{
   /** Record id of the save, and whether saving is on; both are read from resource p. */
   short slot;
   boolean enabled;
   /** The saved level as digits, or "" without a save; page text shows it at byte 31. */
   String status = "";
   private GameCanvas2 canvas;
   private RecordStore store;

   GameDataLoader(manon midlet, GameCanvas2 canvas)
   {
      this.canvas = canvas;
   }

   final void init()
   {
      if (enabled)
      {
         try
         {
            store = RecordStore.openRecordStore("manon", true);
         }
         catch (Exception e) { }
      }
   }

   final boolean hasSave()
   {
      try
      {
         return store != null && store.getRecordSize(slot) > 0;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   final void load()
   {
      status = "";
      if (hasSave())
      {
         try
         {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot)));
            canvas.game.level = in.readInt();
            canvas.game.lives = in.readInt();
            canvas.game.moves = in.readInt();
            status = String.valueOf(canvas.game.level);
         }
         catch (Exception e) { }
      }
   }

   final void save()
   {
      if (store == null)
      {
         return;
      }
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(canvas.game.level);
         out.writeInt(canvas.game.lives);
         out.writeInt(canvas.game.moves);
         byte[] data = bytes.toByteArray();
         if (hasSave())
         {
            store.setRecord(slot, data, 0, data.length);
         }
         else
         {
            // The first record of a new store gets id 1, the slot that resource p names.
            store.addRecord(data, 0, data.length);
         }
      }
      catch (Exception e) { }
   }
}
