/*
 * Reads the named raw resource fully into a byte array on load; construction reads nothing.
 */
package jp.ralrerel.jansui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A melody (.mld) read from the raw resources, for the music player.
 */
class MldSequence {

	private final String name;
	private byte[] data;

	MldSequence(String name) {
		this.name = name;
	}

	void load() throws IOException {
		InputStream in = GameView.appContext.getResources().openRawResource(ImageResolver.resolve(name));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} finally {
			// Closed even when a read throws; data then keeps its earlier value.
			in.close();
		}
	}
}
