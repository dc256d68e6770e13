/*
 * Caches 44 score slots, each an int and a name, in static arrays backed by the record store
 * "HighScores", where slot i is record i + 1 holding the int followed by a UTF string. Reads are
 * lazy: the first getScore or getName loads every record, or writes 44 blank ones into a new
 * store, and then closes the handle. recordScore writes one record, opening and closing the store
 * itself when no handle is open, and updates the cache even when the store write fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore {
    /**
     * Indexed by slot 0 to 43; the arrays keep 0 and null until a load reads a record.
     */
    private static int[] scores = new int[44];
    private static String[] names = new String[44];
    private static RecordStore store;
    /**
     * Once true, loadScores only reopens the store and returns, so the cache is not reread.
     */
    private static boolean loaded;

    private HighScoreStore() {
    }

    /**
     * Runs only on an empty store, where adding 44 records in order gives IDs 1 to 44. On failure
     * the store is closed and deleted, so that the next load fills it anew.
     */
    private static void fillEmptyRecords() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteStream);

        try {
            byte[] data;
            try {
                // Every blank record holds score 0 and an empty name; the same bytes are added 44
                // times.
                dataOut.writeInt(0);
                dataOut.writeUTF("");
                data = byteStream.toByteArray();
                dataOut.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }

            for (int i = 0; i < 44; ++i) {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            closeStore();
            try {
                RecordStore.deleteRecordStore("HighScores");
            } catch (RecordStoreException e1) {
            }
        }

    }

    private static void loadScores() {
        try {
            // The store is opened, and created if needed, before the loaded check so recordScore
            // gets a handle either way; the caller must close it.
            store = RecordStore.openRecordStore("HighScores", true);
            if (loaded) {
                return;
            }

            if (store.getNumRecords() != 0) {
                for (int i = 0; i < 44; ++i) {
                    byte[] raw;
                    // A null or unparsable record leaves that slot's cached values unchanged.
                    if ((raw = store.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                            DataInputStream dataIn = new DataInputStream(bais);
                            scores[i] = dataIn.readInt();
                            names[i] = dataIn.readUTF();
                            dataIn.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                // A fresh store gets blank records while the cache keeps its defaults.
                fillEmptyRecords();
            }

            // Not set when opening, reading or filling fails, so the next getScore or getName tries
            // again.
            loaded = store != null;
        } catch (RecordStoreException e) {
        }

    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            // recordScore tests this null to decide whether it must open and close the store
            // itself.
            store = null;
        }

    }

    /**
     * slot runs 0 to 43 and is written to record slot + 1, encoded the same way loadScores decodes
     * it.
     */
    public static void recordScore(int slot, int score, String name) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                dataOut.writeInt(score);
                dataOut.writeUTF(name);
                data = byteOut.toByteArray();
                dataOut.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }

            // A store opened here is closed again, even when the write fails, while one already open
            // stays open.
            if (store == null) {
                loadScores();
                if (store == null) {
                    throw new RecordStoreException();
                }
                try {
                    store.setRecord(slot + 1, data, 0, data.length);
                } finally {
                    closeStore();
                }
            } else {
                store.setRecord(slot + 1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        }

        scores[slot] = score;
        names[slot] = name;
    }

    public static int getScore(int slot) {
        if (!loaded) {
            loadScores();
            // loadScores leaves the store open, so it is closed at once; once loaded is set, later
            // calls skip both steps.
            closeStore();
        }

        return scores[slot];
    }

    public static String getName(int slot) {
        if (!loaded) {
            loadScores();
            closeStore();
        }

        return names[slot];
    }
}
