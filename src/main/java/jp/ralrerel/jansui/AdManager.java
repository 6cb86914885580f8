/*
 * Keeps named byte records in files called "record_" plus the name under the app's files
 * directory, with a static staging map in front of them. Reads use the staged copy of a record
 * when there is one, and the file otherwise. An output stream collects its bytes in memory and,
 * when closed, merges them into a staged copy of the record at its position. Nothing reaches
 * storage until commit writes every staged record to its file in full and empties the map. Every
 * path to the map runs under the class lock.
 */
package jp.ralrerel.jansui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's save store: named records of bytes, each a file in the app's private files. What a
 * closed output stream wrote is kept until commit writes it to the file.
 */
class AdManager {

	/**
	 * Records written but not yet committed, keyed by name; each value is the whole record, not
	 * just the bytes that changed.
	 */
	private static final Map<String, byte[]> staged = new HashMap<String, byte[]>();

	/** Makes the record, size zero bytes long, unless it is already there. */
	static synchronized void init(String name, int size) {
		if (!file(name).exists()) {
			staged.put(name, new byte[size]);
			try {
				commit();
			} catch (IOException e) {
				// the record stays staged until a later commit
			}
		}
	}

	static synchronized DataInputStream openInput(String name, int pos) throws IOException {
		byte[] record = read(name);
		// The stream covers the bytes from pos to the record's end; DataInputStream throws
		// EOFException on a read that runs past them.
		return new DataInputStream(new ByteArrayInputStream(record, pos, record.length - pos));
	}

	/** Writes over the record from pos on; the rest of the record stays. */
	static DataOutputStream openOutput(final String name, final int pos) {
		return new DataOutputStream(new ByteArrayOutputStream() {
			@Override
			public void close() {
				// Staging happens only on close, so bytes written to a stream that is never closed
				// are lost, and each close stages the bytes again.
				stage(name, pos, toByteArray());
			}
		});
	}

	static synchronized void commit() throws IOException {
		for (Map.Entry<String, byte[]> entry : staged.entrySet()) {
			// FileOutputStream replaces the file's contents with the whole staged record. If a
			// write throws, the loop stops before clear, so every record stays staged for the next
			// commit.
			FileOutputStream out = new FileOutputStream(file(entry.getKey()));
			try {
				out.write(entry.getValue());
			} finally {
				out.close();
			}
		}
		staged.clear();
	}

	private static synchronized void stage(String name, int pos, byte[] bytes) {
		byte[] record;
		try {
			// Starting from the staged copy lets several closed streams add up before one commit.
			record = read(name);
		} catch (IOException e) {
			// A missing or unreadable file counts as an empty record, so the write leaves zero
			// bytes before pos.
			record = new byte[0];
		}
		// The record only grows. With a 10-byte record, 4 bytes at pos 8 give 12 bytes with bytes
		// 8 to 11 replaced, while 3 bytes at pos 2 leave it 10 bytes long.
		record = Arrays.copyOf(record, Math.max(record.length, pos + bytes.length));
		System.arraycopy(bytes, 0, record, pos, bytes.length);
		staged.put(name, record);
	}

	private static byte[] read(String name) throws IOException {
		// Not synchronized itself; both callers, openInput and stage, already hold the class lock.
		byte[] record = staged.get(name);
		if (record != null) {
			return record;
		}
		File file = file(name);
		// The file's length sizes the buffer, and readFully fills all of it or throws
		// EOFException.
		record = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(record);
		} finally {
			in.close();
		}
		return record;
	}

	private static File file(String name) {
		return new File(GameView.appContext.getFilesDir(), "record_" + name);
	}
}
