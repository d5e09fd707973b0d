/*
 * Keeps the settings and the live state of a carrom match, and saves them to the record store
 * opened in save. Record 1 holds the sound flag, record 2 the music flag, and record 3 a byte
 * image of the match built by serialize. deserialize reads that image back, so it must walk the
 * fields in exactly the same order. Storage and stream errors are swallowed, so callers get no
 * signal that a save failed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameState {
   public boolean soundDisabled;
   public boolean musicDisabled;
   public int highScore;
   /**
    * round and paused are the only volatile fields, so a write to them from one thread is seen by
    * another without locking.
    */
   public volatile int round;
   public int chances;
   public int score;
   public boolean coverOwed = false;
   public boolean practice = false;
   public boolean inProgress;
   public volatile boolean paused;
   /**
    * There are three coins, and both serialize and deserialize loop over exactly three, so
    * changing the array length means changing both loops.
    */
   public Coin[] players = new Coin[]{new Coin(5, 0, 0), new Coin(4, 0, 1), new Coin(4, 0, 2)};
   int strikeX;
   int aimX;
   int aimY;
   int power = 1998;
   int frameDelay;
   int queenX;
   int queenY;
   int coverX;
   int coverY;
   int selectedPiece;
   private boolean appendMode;

   /**
    * Writes ints as four bytes and booleans as one, giving a fixed 178-byte image: 9 bytes for
    * high score, in-progress flag and round, 41 for each of the three coins, and 46 for the
    * trailing fields. Returns null if any write throws.
    */
   private byte[] serialize() {
      byte[] data = null;
      ByteArrayOutputStream byteStream = null;
      DataOutputStream out = null;

      try {
         byteStream = new ByteArrayOutputStream();
         out = new DataOutputStream(byteStream);
         out.writeInt(this.highScore);
         out.writeBoolean(this.inProgress);
         out.writeInt(this.round);

         for(int index = 0; index < 3; ++index) {
            out.writeInt(this.players[index].posY);
            out.writeInt(this.players[index].posX);
            out.writeInt(this.players[index].x);
            out.writeInt(this.players[index].y);
            out.writeInt(this.players[index].radius);
            out.writeInt(this.players[index].step);
            out.writeInt(this.players[index].slope);
            out.writeInt(this.players[index].direction);
            out.writeInt(this.players[index].pocketOrder);
            out.writeBoolean(this.players[index].moving);
            out.writeBoolean(this.players[index].rebounded);
            out.writeBoolean(this.players[index].pocketed);
            out.writeBoolean(this.players[index].behindLine);
            out.writeBoolean(this.players[index].foul);
         }

         out.writeInt(this.chances);
         out.writeInt(this.score);
         out.writeBoolean(this.coverOwed);
         out.writeBoolean(this.practice);
         out.writeInt(this.strikeX);
         out.writeInt(this.aimX);
         out.writeInt(this.aimY);
         out.writeInt(this.power);
         out.writeInt(this.frameDelay);
         out.writeInt(this.queenX);
         out.writeInt(this.queenY);
         out.writeInt(this.coverX);
         out.writeInt(this.coverY);
         // The array is taken only after every field is written, so a failure partway through
         // leaves data null rather than a partial image.
         data = byteStream.toByteArray();
      } catch (Exception e) {
         ;
      } finally {
         try {
            out.close();
         } catch (Exception e) {
            ;
         }

         try {
            byteStream.close();
         } catch (Exception e) {
            ;
         }

      }

      return data;
   }

   /**
    * Overwrites fields in place, in serialize's order. If the array is short or a read throws,
    * fields read before the failure keep their new values and the rest keep their old ones.
    */
   final void deserialize(byte[] data) {
      DataInputStream in = null;

      try {
         in = new DataInputStream(new ByteArrayInputStream(data));
         this.highScore = in.readInt();
         this.inProgress = in.readBoolean();
         this.round = in.readInt();

         for(int index = 0; index < 3; ++index) {
            this.players[index].posY = in.readInt();
            this.players[index].posX = in.readInt();
            this.players[index].x = in.readInt();
            this.players[index].y = in.readInt();
            this.players[index].radius = in.readInt();
            this.players[index].step = in.readInt();
            this.players[index].slope = in.readInt();
            this.players[index].direction = in.readInt();
            this.players[index].pocketOrder = in.readInt();
            this.players[index].moving = in.readBoolean();
            this.players[index].rebounded = in.readBoolean();
            this.players[index].pocketed = in.readBoolean();
            this.players[index].behindLine = in.readBoolean();
            this.players[index].foul = in.readBoolean();
         }

         this.chances = in.readInt();
         this.score = in.readInt();
         this.coverOwed = in.readBoolean();
         this.practice = in.readBoolean();
         this.strikeX = in.readInt();
         this.aimX = in.readInt();
         this.aimY = in.readInt();
         this.power = in.readInt();
         this.frameDelay = in.readInt();
         this.queenX = in.readInt();
         this.queenY = in.readInt();
         this.coverX = in.readInt();
         this.coverY = in.readInt();
      } catch (Exception e) {
         ;
      } finally {
         try {
            in.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * With appendMode, a record the store doesn't hold yet is appended and gets the next id, so the
    * order of writes decides which id each record gets.
    */
   private void writeRecord(RecordStore store, byte[] data, int recordId) {
      // Every failure is swallowed, so one bad write does not stop the writes after it.
      try {
         if (this.appendMode && recordId > store.getNumRecords()) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (Exception e) {
         ;
      }

   }

   public final void save(boolean saveState) {
      // One buffer is reused for both flag records. Each byte is 1 when the feature is enabled and
      // 0 when it is disabled.
      byte[] flag = new byte[1];

      try {
         RecordStore store = RecordStore.openRecordStore("Carrom", true);
         // Fewer than three records means a fresh or incomplete store; the records it lacks are
         // appended, so they get ids 1, 2 and 3.
         if (store.getNumRecords() < 3) {
            this.appendMode = true;
         } else {
            this.appendMode = false;
         }

         if (!this.soundDisabled) {
            flag[0] = 1;
         } else {
            flag[0] = 0;
         }

         this.writeRecord(store, flag, 1);
         if (!this.musicDisabled) {
            flag[0] = 1;
         } else {
            flag[0] = 0;
         }

         this.writeRecord(store, flag, 2);
         // Without saveState on a fresh store only two records are appended; the next save
         // overwrites them and appends the game state as record 3.
         if (saveState) {
            // serialize may return null; data.length then throws inside writeRecord, and that
            // error is swallowed there.
            this.writeRecord(store, this.serialize(), 3);
         }

         // writeRecord swallows its own errors, so a failed record write still lets the store be
         // closed here.
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }
}
