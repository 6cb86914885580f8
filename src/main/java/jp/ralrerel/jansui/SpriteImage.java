/*
 * Holds the Bitmap the game draws from or into. Images are made blank with create or given a
 * decoded bitmap.
 */
package jp.ralrerel.jansui;

import android.graphics.Bitmap;

/**
 * An image the game draws or draws into.
 */
class SpriteImage {

	private Bitmap bitmap;

	SpriteImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	static SpriteImage create(int width, int height) {
		// ARGB_8888 keeps alpha and takes four bytes per pixel.
		return new SpriteImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	int getWidth() {
		return bitmap.getWidth();
	}

	int getHeight() {
		return bitmap.getHeight();
	}

	void dispose() {
		bitmap.recycle();
		// After dispose, getBitmap returns null and the size getters throw NullPointerException.
		bitmap = null;
	}

	Bitmap getBitmap() {
		return bitmap;
	}
}
