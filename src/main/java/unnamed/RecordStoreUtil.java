/*
 * Stores byte arrays in the MIDP record stores named record and game, addressed by record id.
 * writeRecord pads missing lower ids with one-byte records so that a new record can land on the
 * requested id. readRecord reports any one-byte record as absent, so padding reads as an empty
 * slot. Save slot names live in record 2 of the record store, and game slot n uses record id n +
 * 1.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
   private static final void writeRecord(byte[] data, String recordName, int index) {
      RecordStore recordStore = null;

      try {
         // When the store holds fewer records than index, missing ids below it get a one-byte
         // placeholder and the data is appended; in a new store with index 3, ids 1 and 2 are
         // padded and the data gets id 3. Otherwise the record at index is overwritten.
         if((recordStore = RecordStore.openRecordStore(recordName, true)).getNumRecords() < index) {
            // 用单字节记录补齐前面缺失的记录
            for(int id = 1; id < index; ++id) {
               byte[] dataRecord;
               try {
                  dataRecord = recordStore.getRecord(id);
               } catch (Exception e) {
                  dataRecord = null;
               }

               if(dataRecord == null) {
                  recordStore.addRecord(new byte[]{0}, 0, 1);
               }
            }

            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(index, data, 0, data.length);
         }

         recordStore.closeRecordStore();
         recordStore = null;
      } catch (Exception e) {
         // On failure the store is closed if it was opened and the error is only printed; the
         // caller gets no signal.
         try {
            if(recordStore != null) {
               recordStore.closeRecordStore();
            }

            e.printStackTrace();
         } catch (Exception e1) {
            e1.printStackTrace();
         }
      }

   }

   private static final byte[] readRecord(String recordName, int index) {
      RecordStore recordStore = null;

      try {
         // Opening with create set means that a read also creates an empty store when none exists.
         recordStore = RecordStore.openRecordStore(recordName, true);
         String[] recordList;
         if((recordList = RecordStore.listRecordStores()) == null && recordStore.getNumRecords() < index) {
            return null;
         } else {
            byte[] record;
            try {
               // A missing or deleted id throws, and that is turned into null.
               record = recordStore.getRecord(index);
            } catch (Exception e) {
               record = null;
            }

            recordStore.closeRecordStore();
            // 单字节记录视为空位
            return record == null?null:(record.length == 1?null:record);
         }
      } catch (Exception e) {
         try {
            e.printStackTrace();
         } catch (Exception e1) {
            e1.printStackTrace();
         }

         return null;
      }
   }

   public static final void saveRecord(byte[] data, int index) {
      try {
         writeRecord(data, "record", index);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final byte[] loadRecord(int index) {
      try {
         return readRecord("record", index);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final String[] loadSaveNames() {
      // With no stored list, three placeholder names are returned, one per save slot.
      byte[] data = loadRecord(2);
      return data == null?new String[]{"没有存档","没有存档","没有存档"}:DataCodec.decodeStrings(data);
   }

   public static final void saveSaveNames(String[] data) {
      saveRecord(DataCodec.encodeStrings(data), 2);
   }

   public static final void saveGame(byte[] data, int index) {
      try {
         // Record ids start at 1, so slot 0 is stored as id 1.
         writeRecord(data, "game", index + 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final byte[] loadGame(int index) {
      try {
         return readRecord("game", index + 1);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
