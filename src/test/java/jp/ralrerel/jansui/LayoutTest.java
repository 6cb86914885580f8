/*
 * Tests the layouts under Robolectric through Host: key boxes in landscape and portrait, the
 * orientation and reversal keys, taps and multi-touch on on-screen keys, the pointer tracker's
 * slots, hardware keys, the trackball and the clock strip. Key positions come from GameView's
 * parallel button arrays, and taps are aimed at a key's middle in game-area coordinates. Each test
 * starts a fresh host and waits for the title, state 0, before playing input.
 */
package jp.ralrerel.jansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 16 and 17: layouts and orientation, on-screen keys, hardware keys and the trackball. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class LayoutTest {

	private Host host;

	private void start() {
		host = new Host(new File("target/test-shots"));
		// State 0 is the title; waiting up to 10 s for it.
		assertTrue(host.waitForState(0, 10000));
	}

	/** The on-screen key's box, in the layout's coordinates: x, y, width, height. */
	private int[] box(int id) {
		// Parallel arrays indexed by slot; only the first buttonCount entries are searched. An
		// absent id gives null.
		int[] ids = (int[]) host.get("buttonIds");
		for (int i = 0; i < (Integer) host.get("buttonCount"); i++) {
			if (ids[i] == id) {
				return new int[] { ((int[]) host.get("buttonX"))[i], ((int[]) host.get("buttonY"))[i],
						((int[]) host.get("buttonWidth"))[i], ((int[]) host.get("buttonHeight"))[i] };
			}
		}
		return null;
	}

	/** The middle of an on-screen key, in the game area's coordinates. */
	private int[] middle(int id) {
		int[] box = box(id);
		// offsetX2 and offsetY2 are subtracted because Host.screenX and screenY add them back; a
		// box at x 300 with width 40 and offsetX2 60 gives 260.
		return new int[] { box[0] + box[2] / 2 - (Integer) host.get("offsetX2"), box[1] + box[3] / 2 - (Integer) host.get("offsetY2") };
	}

	private void tapKey(int id) {
		host.tap(middle(id)[0], middle(id)[1]);
	}

	@Test
	public void theFirstStartIsLandscapeWithKeysInTheSideStrips() {
		start();
		// In these tests 1 is landscape and 2 is portrait.
		assertEquals(1, host.get("orientation"));
		assertFalse((Boolean) host.get("portraitSurface"));
		// the d-pad left of the game area, the soft keys right of it
		assertTrue(box(0)[0] < 100);
		assertTrue(box(5)[0] >= 340);
		// Key 18's label names the current orientation.
		assertEquals("向き\n(横)", ((StringBuffer[]) host.get("slotLabels"))[indexOf(18)].toString());
	}

	private int indexOf(int id) {
		int[] ids = (int[]) host.get("buttonIds");
		for (int i = 0; i < (Integer) host.get("buttonCount"); i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	@Test
	@Config(qualifiers = "w480dp-h854dp-12key-dpad")
	public void aTenKeyPhoneStartsInPortraitWithTheKeyLayout() {
		start();
		assertEquals(2, host.get("orientation"));
		assertTrue((Boolean) host.get("portraitSurface"));
		assertTrue((Boolean) host.get("keyMode"));
		// soft keys under the game area, no d-pad
		assertEquals(248, box(5)[1] - (Integer) host.get("offsetY2"));
		// -1 means no key with id 0, the up key of the d-pad.
		assertEquals(-1, indexOf(0));
	}

	@Test
	public void theOrientationKeyTurnsTheLayoutAndTheGameGoesOn() {
		start();
		tapKey(18);
		assertTrue(host.waitForState(0, 10000));
		// the toast naming the new orientation shows on the title, then goes
		int toast = Color.rgb(51, 51, 51);
		host.passUntil(() -> host.pixel(120, 110) == toast, 1500);
		assertEquals(toast, host.pixel(120, 110));
		host.pass(2500);
		// After 2.5 s more, the toast no longer covers that point.
		assertNotEquals(toast, host.pixel(120, 110));
		assertEquals(2, host.get("orientation"));
		assertTrue((Boolean) host.get("portraitSurface"));
		// the portrait keypad: a 3 x 3 grid under the game area
		assertEquals(56, box(0)[0]);
		assertEquals(248, box(0)[1] - (Integer) host.get("offsetY2"));
		host.key("SELECT");
		assertTrue((Boolean) host.get("menuShown"));
		host.restart();
		// The orientation is still portrait after a new start of the program.
		assertTrue(host.waitForState(0, 10000));
		assertEquals(2, host.get("orientation"));
	}

	@Test
	public void buttonReversalMirrorsThePortraitKeypad() {
		start();
		tapKey(18);
		assertTrue(host.waitForState(0, 10000));
		host.pass(1500);
		tapKey(16);
		assertTrue(host.waitForState(0, 10000));
		host.pass(1500);
		// the d-pad mirrored across the 240-wide area, the soft keys on the left
		assertEquals(240 - 56 - box(0)[2], box(0)[0]);
		assertTrue(box(5)[0] < 56);
		host.key("SELECT");
		// The mirrored down key still moves the menu cursor down.
		tapKey(1);
		assertEquals(1, host.get("menuCursor"));
		tapKey(16);
		assertTrue(host.waitForState(0, 10000));
		host.pass(1500);
		// A second tap of key 16 puts the keypad back.
		assertEquals(56, box(0)[0]);
	}

	@Test
	public void onScreenKeysActAsTheKeys() {
		start();
		tapKey(4);
		assertTrue((Boolean) host.get("menuShown"));
		tapKey(1);
		assertEquals(1, host.get("menuCursor"));
		tapKey(0);
		assertEquals(0, host.get("menuCursor"));

		// a finger sliding from up to down moves the press; a second finger presses select too
		int[] up = middle(0);
		int[] down = middle(1);
		int[] enter = middle(4);
		host.touch(MotionEvent.ACTION_DOWN, up[0], up[1]);
		host.pass(100);
		assertEquals(1 << 2, host.get("heldKeys"));
		host.touch(MotionEvent.ACTION_MOVE, down[0], down[1]);
		host.pass(100);
		assertEquals(1 << 3, host.get("heldKeys"));
		int[] both = { 0, 1 };
		// Pointer index 1 is the second finger, on select; the first stays on down.
		host.view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN, 1, both, down, enter));
		host.pass(100);
		assertEquals(1 << 3 | 1 << 1, host.get("heldKeys"));
		host.view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_UP, 1, both, down, enter));
		host.touch(MotionEvent.ACTION_UP, down[0], down[1]);
		host.pass(300);
		assertEquals(0, host.get("heldKeys"));

		// the first finger lifts first: the second, in the second slot, still moves its own press
		host.touch(MotionEvent.ACTION_DOWN, up[0], up[1]);
		// The second finger goes down on the down key and the first lifts; pointer ids 0 and 1
		// keep their slots.
		host.view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN, 1, both, up, down));
		host.view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_UP, 0, both, up, down));
		host.pass(100);
		assertEquals(1 << 3, host.get("heldKeys"));
		int[] second = { 1 };
		// The remaining finger has id 1 at index 0; its move to select replaces the down press.
		host.view.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, 0, second, enter));
		host.pass(100);
		assertEquals(1 << 1, host.get("heldKeys"));
		host.view.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 0, second, enter));
		host.pass(300);
		assertEquals(0, host.get("heldKeys"));
	}

	@Test
	public void aLiftedFingerFreesItsSlotWhicheverSlotItHeld() {
		// three fingers, the first lifts and then the third; new fingers take the free slots
		PointerTracker tracker = new PointerTracker();
		// Each call returns the slot of the finger that acted; the first three fingers take slots
		// 0, 1 and 2.
		assertEquals(0, track(tracker, MotionEvent.ACTION_DOWN, 0, 0));
		assertEquals(1, track(tracker, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1));
		assertEquals(2, track(tracker, MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2));
		track(tracker, MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
		// Index 1 of the remaining ids 1 and 2 is finger 2, so slot 2 is freed and slot 1 stays
		// held.
		track(tracker, MotionEvent.ACTION_POINTER_UP, 1, 1, 2);
		assertEquals(0, track(tracker, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 1));
		assertEquals(2, track(tracker, MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2));
		// With slots 0 to 2 taken again, finger 3 gets slot 3.
		assertEquals(3, track(tracker, MotionEvent.ACTION_POINTER_DOWN, 3, 0, 1, 2, 3));
	}

	/** Hands the tracker an event as the view does and returns the slot of the finger that acted. */
	private int track(PointerTracker tracker, int action, int index, int... ids) {
		// handleEvent, then findChangedSlot, then updateCoordinates: the same order the comment
		// above names for the view.
		tracker.handleEvent(motion(action, index, ids));
		int slot = tracker.findChangedSlot();
		tracker.updateCoordinates(new float[4], new float[4]);
		return slot;
	}

	/** A touch of the fingers with the ids given, each on its point of the game area; index is the finger that acts. */
	private MotionEvent motion(int action, int index, int[] ids, int[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			// Without points every finger sits at 0, 0.
			if (points.length > 0) {
				coords[i].x = host.screenX(points[i][0]);
				coords[i].y = host.screenY(points[i][1]);
			}
		}
		long now = SystemClock.uptimeMillis();
		// The acting finger's index goes into the pointer-index bits of the action; precision 1
		// and the other fields 0.
		return MotionEvent.obtain(now, now, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids.length,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void hardwareKeysMapToTheGamesKeys() {
		start();
		// Menu acts as soft 1 (the sound), # deals a new board, volume keys are left alone
		host.key("MENU");
		// Per the comment above, MENU acts as soft 1; musicVolume 5 is the value expected after
		// that press.
		assertEquals(5, host.get("musicVolume"));
		// false leaves the volume key to the system, and heldKeys stays 0.
		assertFalse(host.view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		host.view.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, host.get("heldKeys"));
		host.startGame(0);
		int[][] board = (int[][]) host.get("board");
		// Cloned before POUND; the same row array is compared afterwards, so a new deal must
		// change the board in place.
		int[] before = board[0].clone();
		host.key("POUND");
		assertTrue(host.waitForState(110, 5000));
		assertFalse(Arrays.equals(before, board[0]));
	}

	@Test
	public void theTrackballMovesTheCursorAndItsPressSelects() {
		start();
		long now = SystemClock.uptimeMillis();
		// A trackball down and up act as the select press that opens the menu.
		host.view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		host.pass(300);
		assertTrue((Boolean) host.get("menuShown"));
		// One step down moves the menu cursor from 0 to 1.
		host.trackball("DOWN");
		assertEquals(1, host.get("menuCursor"));
	}

	@Test
	public void theClockShowsInTheLandscapeStripWhenItIsOn() {
		start();
		// The strip is sampled before the inputs that are to turn the clock on; the test then only
		// checks that its pixels change.
		Bitmap before = strip();
		host.key("SOFT2");
		host.tap(168, 84);
		host.key("SOFT1");
		// the dialog's snapshot covers the strip again, and the game loop draws the clock afresh
		host.passUntil(() -> differences(before, strip()) != 0, 2000);
		assertNotEquals(0, differences(before, strip()));
	}

	/** The top of the strip right of the game area, where the clock is drawn. */
	private Bitmap strip() {
		Bitmap screen = ((SpriteImage) host.get("backBuffer")).getBitmap();
		int x = (int) host.screenX(240);
		// From view x screenX(240) to the right edge, and from the top down to screenY(12); with
		// offsetX 120, offsetX2 0 and scale 2 the strip starts at 600.
		return Bitmap.createBitmap(screen, x, 0, screen.getWidth() - x, (int) host.screenY(12));
	}

	private static int differences(Bitmap a, Bitmap b) {
		// Counts the pixels that differ; both bitmaps are cut from the same area, so their sizes
		// match.
		int count = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				count += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
			}
		}
		return count;
	}
}
