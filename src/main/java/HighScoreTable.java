/*
 * Keeps a best-first list of up to ten name and score pairs in memory and stores it as a single
 * RMS record. The constructor reads the record, enters and add decide on and insert a new score,
 * and save writes the whole table back, so a new entry is kept only once save runs. The record
 * holds the count as an int, then each name as UTF followed by its score as an int.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * The ten best scores, best first, kept in one record of the RMS store "scores".
 */
public final class HighScoreTable {
    private static final String STORE = "scores";

    public String[] names = new String[10];
    public int[] scores = new int[10];
    public int count;

    public HighScoreTable() {
        try {
            // With false, a missing store throws, and the catch below starts an empty table.
            final RecordStore rs = RecordStore.openRecordStore(STORE, false);
            // Record 1 is the one that save adds to a new, empty store, since the first record
            // added to a store gets id 1.
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

            count = in.readInt();

            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }

            rs.closeRecordStore();
        } catch (final RecordStoreException e) {
            count = 0;
        } catch (final IOException e) {
            count = 0;
        }
    }

    /* a score > 0 that is better than the last or fills a free place */
    public final boolean enters(final int score) {
        // For example, on a full table with scores[9] at 120, a score of 120 does not enter but
        // 121 does.
        return score > 0 && (count < 10 || score > scores[9]);
    }

    /* inserts behind equal scores, keeping the ten best */
    public final void add(final String name, final int score) {
        int pos = 0;

        // For example, with scores 50, 40, 30, adding 40 moves pos past 50 and the equal 40 and
        // stops at 2. The 30 moves to place 3, giving 50, 40, 40, 30.
        while (pos < count && scores[pos] >= score) {
            pos++;
        }

        if (pos >= 10) {
            return;
        }

        // On a full table the shift starts at the last place, so the tenth score falls off.
        for (int i = (count < 10 ? count : 9); i > pos; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }

        names[pos] = name;
        scores[pos] = score;

        if (count < 10) {
            count++;
        }
    }

    public final void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);

            out.writeInt(count);

            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }

            final byte[] data = bytes.toByteArray();
            final RecordStore rs = RecordStore.openRecordStore(STORE, true);

            // A fresh store gets its first record added, and later saves overwrite that record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (final RecordStoreException e) {
        } catch (final IOException e) {
        }
    }
}
