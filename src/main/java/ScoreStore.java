import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The best score of each level, kept in a record store so that it outlasts the game. */
public final class ScoreStore {
	/** The record that holds the scores, the first one added to the store. */
	private static final int SCORES_RECORD = 1;
	/**
	 * Stays null if the store can't be opened; every method then catches the exception and returns
	 * 0 or does nothing.
	 */
	private RecordStore store;

	public ScoreStore() {
		try {
			this.store = RecordStore.openRecordStore("scores", true);
		}
		catch (Exception ex) {}
	}

	final int getRecordCount() {
		try {
			return this.store.getNumRecords();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	final void addRecord(final String s) {
		try {
			final byte[] data = s.getBytes();
			this.store.addRecord(data, 0, data.length);
		}
		catch (Exception ex) {}
	}

	final void saveScores(final int[] scores) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < scores.length; ++i) {
				out.writeInt(scores[i]);
			}
			final byte[] data = bytes.toByteArray();
			// setRecord only replaces a record that exists, so record 1 must already be there; if
			// it is not, the failure is swallowed and nothing is saved.
			this.store.setRecord(SCORES_RECORD, data, 0, data.length);
		}
		catch (Exception ex) {}
	}

	/** The best score of a level (0 for 3x3, 1 for 4x4, 2 for 5x5), or 0 while there is none. */
	final int getScore(final int level) {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(SCORES_RECORD)));
			// Each score takes 4 bytes, so level 2 skips 8; a record too short for the level ends
			// in 0.
			in.skipBytes(level * 4);
			return in.readInt();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * The record is rewritten whole, so all three scores are read first; a level outside 0..2
	 * throws, as nothing here catches that.
	 */
	final void addScore(final int score, final int level) {
		final int[] scores = new int[3];
		for (int i = 0; i < scores.length; ++i) {
			scores[i] = this.getScore(i);
		}
		scores[level] = score;
		this.saveScores(scores);
	}
}
