/*
 * Only builds the loader objects; nothing is read until load is called on the result.
 */
package jp.ralrerel.jansui;

/**
 * Opens the game's images and sounds by their file names (see AndImageResolver).
 */
class ImageStore {

	static GifLoader open(String name) {
		return new GifLoader(name);
	}

	static MldSequence openSound(String name) {
		return new MldSequence(name);
	}
}
