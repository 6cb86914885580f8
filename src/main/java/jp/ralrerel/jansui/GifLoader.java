/*
 * Resolves a name to a drawable resource id, falling back to the double-size "-i2x" name, decodes
 * it without density scaling and halves the fallback's size. image stays null until load has run.
 */
package jp.ralrerel.jansui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads one image resource. A name with no resource of its own is looked up as its double-size
 * "-i2x" entry ("AndUp.png" as "AndUp-i2x.png"), which is loaded at half its size.
 */
class GifLoader {

	private final String name;
	private SpriteImage image;

	GifLoader(String name) {
		this.name = name;
	}

	void load() {
		int id = AndImageResolver.resolve(name);
		// An id of -1 is treated as the name having no resource of its own.
		boolean doubleSize = id == -1;
		if (doubleSize) {
			// The pattern puts "-i2x" before the last dot-extension; a name without one stays
			// unchanged.
			id = AndImageResolver.resolve(name.replaceFirst("(\\.\\w+)$", "-i2x$1"));
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turns off density scaling so the bitmap keeps its stored pixel size.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(GameView.appContext.getResources(), id, options);
		if (doubleSize) {
			// Integer halving: a width of 101 becomes 50.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
		}
		image = new SpriteImage(bitmap);
	}

	SpriteImage getImage() {
		return image;
	}
}
