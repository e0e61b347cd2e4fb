import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//## Keeps the saved game and the high score in the phone's record stores.

public class SaveStorage {

	private static final String SAVE_STORE = "save"; /// Holds the saved game, one record

	private static final String HIGH_STORE = "high"; /// Holds the high score, one record

	/**
	 * Start the saved game afresh: any saved game is dropped. The high score stays.
	 */
	public static void open() {
		try {
			RecordStore.deleteRecordStore(SAVE_STORE);
		} catch (RecordStoreException e) {
			// No saved game
		}
	}

	/**
	 * @param flag the flag to save
	 * @return the flag as a byte
	 */
	public static byte writeFlag(boolean flag) {
		return (byte) (flag ? 1 : 0);
	}

	/**
	 * @param b a byte written by writeFlag
	 * @return the flag
	 */
	public static boolean readFlag(byte b) {
		return b != 0;
	}

	/**
	 * Write an int as 4 bytes, high byte first.
	 * @param buf the buffer
	 * @param offset where the bytes go
	 * @param value the value
	 * @return the number of bytes written, 4
	 */
	public static int writeInt(byte[] buf, int offset, int value) {
		for(int i = 0; i < 4; i++)
			buf[offset + i] = (byte) (value >> (24 - i * 8));
		return 4;
	}

	/**
	 * Read an int written by writeInt.
	 * @param buf the buffer
	 * @param offset where the bytes start
	 * @return the value
	 */
	public static int readInt(byte[] buf, int offset) {
		int value = 0;
		for(int i = 0; i < 4; i++)
			value = (value << 8) | (buf[offset + i] & 0xff);
		return value;
	}

	/**
	 * Save the game, after open().
	 * @param buf the saved game
	 * @param length the number of bytes used
	 */
	public static void writeRecord(byte[] buf, int length) {
		write(SAVE_STORE, buf, length);
	}

	/**
	 * Read the saved game.
	 * @param buf the buffer to read into
	 * @return the length read, or -1 when there is no saved game
	 */
	public static int readRecord(byte[] buf) {
		return read(SAVE_STORE, buf);
	}

	/**
	 * @return the high score, 0 before any game
	 */
	public static int readHighScore() {
		byte[] buf = new byte[4];
		read(HIGH_STORE, buf);
		return readInt(buf, 0);
	}

	/**
	 * @param score the new high score
	 */
	public static void writeHighScore(int score) {
		byte[] buf = new byte[4];
		writeInt(buf, 0, score);
		write(HIGH_STORE, buf, 4);
	}

	// Read the one record of a store: its length, or -1 when there is none.
	private static int read(String name, byte[] buf) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1, buf, 0);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return -1;
		}
	}

	// Store the one record of a store, making the store when needed.
	private static void write(String name, byte[] buf, int length) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0)
					store.addRecord(buf, 0, length);
				else
					store.setRecord(1, buf, 0, length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
