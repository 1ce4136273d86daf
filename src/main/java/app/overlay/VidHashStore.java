/*
 * Keeps a table linking session keys to vid hashes and secondary hashes, loaded from the sdk
 * preferences when the store is built and held in hashTable. Every change to the table is followed
 * by persistHashTable, which writes the whole table back as JSON. A separate latest-vid-hash
 * preference, a random 10-character string, is the hash that new sessions are filed under. clear
 * replaces that hash to start afresh.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import app.json.holder.JsonSerializerHolder;
import app.json.schema.ConfigReader;
import app.view.visibility.SessionList;
import app.view.visibility.SessionToVidHash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class VidHashStore {
   /**
    * Shared in-memory table. Code that changes its session list directly must call
    * persistHashTable to keep the stored copy in step.
    */
   public final SessionList hashTable;

   public VidHashStore() {
      Intrinsics.checkNotNullParameter("SDK_SETTING_VID_HASH_TABLE", "key");
      Intrinsics.checkNotNullParameter(SessionList.class, "clazz");
      ConfigReader reader = JsonSerializerHolder.getConfigReader();
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      SessionList stored = reader.fromJson(preferences.getString("SDK_SETTING_VID_HASH_TABLE", ""), SessionList.class);
      // When the reader returns null, the store starts with an empty table whose session list
      // stays null until addSession or clear creates one.
      this.hashTable = stored == null ? new SessionList(null) : stored;
   }

   public final void persistHashTable() {
      SessionList table = this.hashTable;
      Intrinsics.checkNotNullParameter(table, "sessionToVidTable");
      Intrinsics.checkNotNullParameter(table, "data");
      Intrinsics.checkNotNullParameter("SDK_SETTING_VID_HASH_TABLE", "key");
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      SharedPreferences.Editor editor = preferences.edit();
      // Overwrites the whole stored table each time, not just the row that changed.
      editor.putString("SDK_SETTING_VID_HASH_TABLE", JsonSerializerHolder.getConfigReader().toJson(table)).apply();
   }

   /**
    * Finds the first row for sessionKey and takes its vid hash. It then returns the secondary hash
    * of the first row that shares that vid hash and has one. With rows (s1, V, null) and (s2, V,
    * "X"), a call for s1 returns "X". The result is null when the session, its vid hash or any
    * matching secondary hash is missing.
    */
   public final String getVidForSession(String sessionKey) {
      Intrinsics.checkNotNullParameter(sessionKey, "sessionKey");
      SessionList table = this.hashTable;
      Objects.requireNonNull(table);
      Intrinsics.checkNotNullParameter(sessionKey, "sessionKey");
      List<SessionToVidHash> sessions = table.sessions;
      String secondaryHash = null;
      if (sessions != null) {
         Iterator<SessionToVidHash> iterator = sessions.iterator();
         SessionToVidHash entry;

         while(true) {
            if (!iterator.hasNext()) {
               entry = null;
               break;
            }

            entry = iterator.next();
            if (Intrinsics.areEqual(entry.sessionKey, sessionKey)) {
               break;
            }
         }

         if (entry != null) {
            String vidHash = entry.vidHash;
            if (vidHash != null) {
               List<SessionToVidHash> candidates = table.sessions;
               if (candidates != null) {
                  Iterator<SessionToVidHash> candidateIterator = candidates.iterator();
                  SessionToVidHash match;

                  while(true) {
                     if (!candidateIterator.hasNext()) {
                        match = null;
                        break;
                     }

                     match = candidateIterator.next();
                     // Rows with the same vid hash but no secondary hash are skipped, and the
                     // search moves on past them.
                     if (Intrinsics.areEqual(match.vidHash, vidHash) && match.secondaryHash != null) {
                        break;
                     }
                  }

                  if (match != null) {
                     secondaryHash = match.secondaryHash;
                  }

                  return secondaryHash;
               }

               return secondaryHash;
            }
         }

         return secondaryHash;
      }

      return secondaryHash;
   }

   public final void removeSession(String sessionKey) {
      Intrinsics.checkNotNullParameter(sessionKey, "sessionKey");
      SessionList table = this.hashTable;
      Objects.requireNonNull(table);
      Intrinsics.checkNotNullParameter(sessionKey, "sessionKey");
      List<SessionToVidHash> sessions = table.sessions;
      if (sessions != null) {
         Iterator<SessionToVidHash> iterator = sessions.iterator();
         SessionToVidHash entry;

         while(true) {
            if (!iterator.hasNext()) {
               entry = null;
               break;
            }

            entry = iterator.next();
            if (Intrinsics.areEqual(entry.sessionKey, sessionKey)) {
               break;
            }
         }

         if (entry != null) {
            List<SessionToVidHash> current = table.sessions;
            if (current != null) {
               // Only the first row with this session key is removed; later rows with the same key
               // stay.
               current.remove(entry);
            }
         }
      }

      // The table is written back even when no row was removed.
      this.persistHashTable();
   }

   public final void saveNewVidHash() {
      // A 10-character string from RandomStrings becomes the latest vid hash, replacing any
      // earlier one.
      String vidHash = RandomStrings.randomString(10);
      Intrinsics.checkNotNullParameter(vidHash, "vidHash");
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      preferences.edit().putString("SDK_SETTING_LATEST_VID_HASH", vidHash).apply();
   }
   /**
    * Adds a row for a new session under the latest vid hash (a new hash is made first when none
    * exists yet) and persists the table.
    */
   public final void addSession(String sessionKey) {
      Intrinsics.checkNotNullParameter(sessionKey, "sessionKey");
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      if (preferences.getString("SDK_SETTING_LATEST_VID_HASH", null) == null) {
         this.saveNewVidHash();
      }
      // apply has already updated the in-memory values, so this read sees a hash saved just above.
      String vidHash = preferences.getString("SDK_SETTING_LATEST_VID_HASH", null);
      if (this.hashTable.sessions == null) {
         this.hashTable.sessions = new ArrayList<>();
      }
      // The secondary hash starts as null; getVidForSession returns a secondary hash only once
      // some row with the same vid hash carries one.
      this.hashTable.sessions.add(new SessionToVidHash(sessionKey, vidHash, null));
      this.persistHashTable();
   }

   /**
    * The first row of the session, or null.
    */
   public final SessionToVidHash findSession(String sessionKey) {
      List<SessionToVidHash> sessions = this.hashTable.sessions;
      if (sessions != null) {
         for (SessionToVidHash entry : sessions) {
            // areEqual is null-safe, so a null sessionKey matches rows whose key is null.
            if (Intrinsics.areEqual(entry.sessionKey, sessionKey)) {
               return entry;
            }
         }
      }
      return null;
   }

   /**
    * Forgets every session and starts a new vid hash, as for a new user.
    */
   public final void clear() {
      // Rows added before clear are gone for good once the empty table is persisted below.
      this.hashTable.sessions = new ArrayList<>();
      this.saveNewVidHash();
      this.persistHashTable();
   }
}
