/*
 * Wraps an Android Canvas over a SpriteImage's bitmap with a fixed translate-then-scale transform,
 * and keeps a stack of open begin/end pairs and saved states whose top entry decides whether
 * drawing is clipped to the 240 x 240 square. The depth counter and the stack change under
 * LockHolder.lock. Each end and each flush variant copies the whole bitmap onto the
 * SurfaceHolder's canvas when there is a holder, locking only the invalidated area if one was
 * marked. The many begin and end names all lead to the same two private methods and differ only in
 * whether they clip.
 */
package jp.ralrerel.jansui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import java.util.ArrayDeque;

/**
 * Draws into a SpriteImage. The screen's canvas draws into the back buffer in the 240 x 240 game
 * area's coordinates (scaled and moved to the view) and shows the buffer on the surface at the
 * end of each begin/end pair and on flush, whenever the holder gives a canvas. A frame
 * (beginFrame/endFrame) draws the game screen and is kept inside the game area; the other pairs,
 * and a redraw between saveState and restoreState, also draw the keys and strips around it, even
 * within a frame. A canvas made on any other image draws into it as it is.
 */
class GameCanvas {

	private static final int DEFAULT_FONT_SIZE = 12;

	private final SpriteImage target;
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private final SurfaceHolder holder;
	/**
	 * Scale and the game area's top-left corner on the view; invalidate uses them to turn
	 * game-area rectangles into view pixels.
	 */
	private final float scale;
	private final float left;
	private final float top;
	// Begin calls not yet ended; touch input waits while any is open (isBusy).
	private int depth;
	// For each open pair and saved state, whether it keeps drawing inside the game area.
	private final ArrayDeque<Boolean> clips = new ArrayDeque<Boolean>();
	/**
	 * Save count taken right after the transform was set, so restoring to it drops every clip but
	 * keeps the translate and scale.
	 */
	private int unclipped;
	/**
	 * Union of invalidated areas in view pixels; each show empties it.
	 */
	private final Rect dirty = new Rect();
	private int fontSize;
	private int savedColor;
	private int savedFontSize;

	GameCanvas(SpriteImage image) {
		this(image, null, 1f, 0f, 0f);
	}

	GameCanvas(SpriteImage image, SurfaceHolder holder, float scale, float left, float top) {
		target = image;
		this.holder = holder;
		this.scale = scale;
		this.left = left;
		this.top = top;
		canvas = new Canvas(image.getBitmap());
		// Translate before scale puts game point x at left + x * scale: with scale 2 and left 120,
		// x 10 lands at 140.
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		unclipped = canvas.save();
		paint.setAntiAlias(true);
		resetFont();
	}

	void drawImage(SpriteImage image, int x, int y) {
		canvas.drawBitmap(image.getBitmap(), x, y, null);
	}

	void drawImage(SpriteImage image, int dx, int dy, int sx, int sy, int width, int height) {
		canvas.drawBitmap(image.getBitmap(), new Rect(sx, sy, sx + width, sy + height),
				new Rect(dx, dy, dx + width, dy + height), null);
	}

	/** Draws a part of the image at percent of its size. */
	void drawImageScaled(SpriteImage image, int x, int y, int sx, int sy, int width, int height, int percent) {
		// With percent 50 and a 40 x 20 source, the destination is 20 x 10; the integer division
		// rounds down.
		canvas.drawBitmap(image.getBitmap(), new Rect(sx, sy, sx + width, sy + height),
				new Rect(x, y, x + width * percent / 100, y + height * percent / 100), null);
	}

	void setColor(int color) {
		paint.setColor(color);
	}

	int getColor() {
		return paint.getColor();
	}

	void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/** Outlines the rectangle, one pixel wide, covering width + 1 by height + 1 pixels. */
	void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		// The half-pixel shift puts the 1-pixel stroke on whole pixels instead of across two; the
		// style then goes back to FILL.
		canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** y is the baseline. */
	void drawString(String text, int x, int y) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x, y, paint);
	}

	int stringWidth(String text) {
		// Rounded up, so the reported width is never below the measured one.
		return (int) Math.ceil(paint.measureText(text));
	}

	/** The height of a line, which is the font size. */
	int getFontHeight() {
		return fontSize;
	}

	int getFontDescent() {
		// Paint's descent is the distance below the baseline, a positive number, rounded up here.
		return (int) Math.ceil(paint.descent());
	}

	int getFontSize() {
		return fontSize;
	}

	void setFontSize(int size) {
		// The size is kept in fontSize as well, since getFontHeight and getFontSize report it
		// rather than the paint's metrics.
		fontSize = size;
		paint.setTextSize(size);
	}

	void resetFont() {
		setFontSize(DEFAULT_FONT_SIZE);
	}

	void beginDraw() {
		begin(false);
	}

	void endDraw() {
		end();
	}

	void beginFrame() {
		begin(true);
	}

	void endFrame() {
		end();
	}

	void beginPaint() {
		begin(false);
	}

	void startPaint() {
		begin(false);
	}

	void endPaint() {
		end();
	}

	void beginBlock() {
		begin(false);
	}

	void endBlock() {
		end();
	}

	void beginUpdate() {
		begin(false);
	}

	void endUpdate() {
		end();
	}

	boolean isDrawing() {
		return depth > 0;
	}

	boolean isBusy() {
		return depth > 0;
	}

	/** Drawing always goes to the back buffer first, never straight to the screen. */
	boolean isImmediate() {
		return false;
	}

	void saveState() {
		// Only one colour and size are held, the ones from the latest saveState.
		savedColor = paint.getColor();
		savedFontSize = fontSize;
		// Pushing false means a redraw between saveState and restoreState is never clipped, even
		// inside a frame.
		clips.push(false);
		clip();
	}

	void restoreState() {
		// poll takes off the top entry whatever pushed it; on an empty stack it returns null and
		// changes nothing.
		clips.poll();
		clip();
		paint.setColor(savedColor);
		setFontSize(savedFontSize);
	}

	void flush() {
		show();
	}

	/** Shows the buffer; every mode shows all of it. */
	void flush(int mode) {
		show();
	}

	/** Shows the buffer; every mode shows all of it. */
	void setMode(int mode) {
		show();
	}

	/** Marks an area so that the next flush shows only what has changed. */
	void invalidate(int x, int y, int width, int height) {
		// With scale 2, left 120 and top 0, x 10, y 5 and a 3 x 3 area give 140, 10 to 146, 16;
		// starts are floored and ends ceiled so partly covered pixels count. Union with an empty
		// rect just takes the new one.
		dirty.union((int) (left + x * scale), (int) (top + y * scale),
				(int) Math.ceil(left + (x + width) * scale), (int) Math.ceil(top + (y + height) * scale));
	}

	/** Bit 1 ends frames left open, so that touches are taken again; bit 2 shows the buffer again. */
	void resetInput(int mode) {
		if ((mode & 1) != 0) {
			// Taken because the input thread reads depth through isBusy while the game thread
			// changes it.
			synchronized (LockHolder.lock) {
				depth = 0;
				clips.clear();
				clip();
			}
		}
		if ((mode & 2) != 0) {
			show();
		}
	}

	/** Shows the buffer on a surface that has been made again. */
	void resume() {
		show();
	}

	private void begin(boolean frame) {
		synchronized (LockHolder.lock) {
			depth++;
			clips.push(frame);
			clip();
		}
	}

	private void end() {
		synchronized (LockHolder.lock) {
			// The guard keeps a surplus end from making depth negative; the buffer is still shown.
			if (depth > 0) {
				depth--;
				clips.poll();
				clip();
			}
		}
		// show runs after the lock has been released.
		show();
	}

	private void clip() {
		// Going back to the unclipped level and saving again makes each clip start afresh;
		// otherwise a new clip would be intersected with the old one.
		canvas.restoreToCount(unclipped);
		canvas.save();
		if (!clips.isEmpty() && clips.peek()) {
			// In game-area coordinates; the canvas transform maps it onto the view.
			canvas.clipRect(0, 0, 240, 240);
		}
	}

	private void show() {
		if (holder == null) {
			return;
		}
		// A copy is passed because lockCanvas may widen the rect it gets; null locks the whole
		// surface.
		Rect area = dirty.isEmpty() ? null : new Rect(dirty);
		dirty.setEmpty();
		Canvas screen = holder.lockCanvas(area);
		// lockCanvas gives null when the surface is not available; that show is then skipped, and
		// the dirty area has already been cleared.
		if (screen != null) {
			// Drawn unscaled at 0, 0: the buffer already holds view pixels.
			screen.drawBitmap(target.getBitmap(), 0, 0, null);
			holder.unlockCanvasAndPost(screen);
		}
	}
}
