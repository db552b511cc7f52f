/*
 * Keeps a text log of app session start and end times as a single UTF record in the RMS store
 * "userStat". getInstance creates the singleton and notes the start time. loadStats reads the
 * stored log into the static statLog, and saveStats appends a START/END entry, trims the log near
 * 10 KB and writes it back. As a Listener, it clears the log in memory when a request completes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class UserStatStore implements Listener {
   private static UserStatStore instance;
   private long startTime = 0L;
   /**
    * This is shared static state that is reset by the constructor, by a failed loadStats and by
    * onComplete.
    */
   public static String statLog = "";
   public static boolean statLoaded = false;

   public static UserStatStore getInstance() {
      if(instance == null) {
         instance = new UserStatStore();
      }

      return instance;
   }

   /**
    * The first getInstance call empties statLog, so loadStats must run after it or the loaded log
    * is lost.
    */
   private UserStatStore() {
      statLoaded = false;
      statLog = "";
      this.startTime = System.currentTimeMillis();
   }

   public static void loadStats() {
      RecordStore store = null;

      try {
         if((store = RecordStore.openRecordStore("userStat", true)) != null) {
            if(store.getNumRecords() > 0) {
               // Only record 1 is used, and saveStats writes the whole log into it.
               byte[] record = store.getRecord(1);
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);

               DataInputStream in;
               String log;
               // The "unknown" placeholder is mapped back to an empty log.
               if((log = (in = new DataInputStream(bytes)).readUTF()) != null && log.equals("unknown")) {
                  log = "";
               }

               statLog = log;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         // A read failure leaves the log empty; the finally block still closes the store.
         statLog = "";
         return;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public final void saveStats() {
      try {
         String start = (new StringBuffer()).append("START=").append(AppConfig.formatDateTime(this.startTime)).append("\r\n").toString();
         // Each entry looks like "START=<time>\r\nEND=<time>\r\n", with times from
         // AppConfig.formatDateTime.
         String entry = (new StringBuffer()).append(start).append("END=").append(AppConfig.formatDateTime(System.currentTimeMillis())).append("\r\n").toString();
         int logLength = 0;
         if(statLog != null && !statLog.equals("")) {
            logLength = statLog.length();
         }

         // past 10 KB the oldest session is dropped
         if(logLength + entry.length() > 10240) {
            try {
               int next;
               // Searching from index 1 skips the START at the beginning and finds the second
               // session. For example, "START=a\r\nEND=b\r\nSTART=c..." gives next=16, and
               // everything before it is dropped. With no second session the log is left as it was
               // and the new entry is not added.
               if((next = statLog.indexOf("START=", 1)) > 0 && next < statLog.length()) {
                  StringBuffer trimmed = (new StringBuffer()).append(statLog.substring(next, statLog.length()));
                  statLog = trimmed.append(entry).toString();
               }
            } catch (Exception e) {
               statLog = "";
               e.printStackTrace();
            }
         } else {
            StringBuffer log = (new StringBuffer()).append(statLog);
            statLog = log.append(entry).toString();
         }

         RecordStore store = null;
         try {
            if((store = RecordStore.openRecordStore("userStat", true)) == null) {
               return;
            }

            // An empty log is never written, so the stored record keeps its old contents.
            if(statLog == null || statLog.equals("")) {
               store.closeRecordStore();
               return;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if(statLog != null && !statLog.equals("")) {
               out.writeUTF(statLog);
            } else {
               out.writeUTF("unknown");
            }

            out.flush();
            byte[] data = bytes.toByteArray();
            // The first save adds the record, and later saves overwrite record 1.
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
            // On a write failure the store is closed, and errors while closing are ignored.
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final boolean onProgress(HttpRequest current, HttpRequest next, int state) {
      return true;
   }

   /**
    * Only the in-memory log is cleared; the stored record stays until the next saveStats.
    */
   public final void onComplete(HttpRequest current, HttpRequest next) {
      statLog = "";
   }

   public final void onFailure(HttpRequest current, HttpRequest next) {
   }
}
