/*
 * Drives Jansui under Robolectric in real time. It reads GameView's private fields by reflection
 * to find the game's state, offsets and scale, and turns game-area points into view coordinates
 * the same way for every kind of input. pass is the single waiting loop: it runs main-looper work,
 * carries out an orientation the activity asked for and collects started intents, so every wait
 * also does these things. Key and tap helpers wait after each event so that the game loop on its
 * own thread can take it.
 */
package jp.ralrerel.jansui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the host's part for the game under Robolectric: starts Jansui, calls the surface
 * callbacks with the view's size, applies an orientation the activity asks for, and plays input
 * (keys, taps at points of the 240 x 240 game area, trackball moves, text for a text box).
 */
class Host {

	/**
	 * Step names that play and key accept, mapped to Android key codes.
	 */
	static final Map<String, Integer> KEYS = new HashMap<String, Integer>();

	static {
		KEYS.put("SELECT", KeyEvent.KEYCODE_DPAD_CENTER);
		KEYS.put("UP", KeyEvent.KEYCODE_DPAD_UP);
		KEYS.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
		KEYS.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
		KEYS.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
		KEYS.put("SOFT1", KeyEvent.KEYCODE_SOFT_LEFT);
		KEYS.put("SOFT2", KeyEvent.KEYCODE_SOFT_RIGHT);
		KEYS.put("BACK", KeyEvent.KEYCODE_BACK);
		KEYS.put("MENU", KeyEvent.KEYCODE_MENU);
		KEYS.put("STAR", KeyEvent.KEYCODE_STAR);
		KEYS.put("POUND", KeyEvent.KEYCODE_POUND);
		for (int digit = 0; digit <= 9; digit++) {
			// The digit key codes are consecutive, so KEYCODE_0 + digit gives each digit's code.
			KEYS.put("" + digit, KeyEvent.KEYCODE_0 + digit);
		}
	}

	ActivityController<Jansui> controller;
	Jansui activity;
	GameView view;
	final List<Intent> intents = new ArrayList<Intent>();
	private final File shots;
	private int shot;

	Host(File shots) {
		this.shots = shots;
		start();
	}

	/** Starts the activity (again) and hands the view its surface. */
	void start() {
		controller = Robolectric.buildActivity(Jansui.class).setup();
		activity = controller.get();
		// setContentView puts the GameView as the only child of the content frame.
		view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Runs the work onCreate posted before the surface callbacks are called.
		idle();
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// surfaceCreated and then surfaceChanged with the laid-out size, in the order a real
		// surface reports them.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		surfaceChanged();
	}

	/** Ends the activity and starts it again, as a new start of the program. */
	void restart() {
		controller.pause().stop().destroy();
		// 500 ms pass between destroy and the new start.
		pass(500);
		start();
	}

	/** Plays one step of input: a key name, wait[:ms], tap:x,y, text:words, trackball:dir. */
	void play(String step) {
		// The limit of 2 keeps any later colons in the argument.
		String[] parts = step.split(":", 2);
		String name = parts[0];
		if (name.equals("wait")) {
			// A bare "wait" waits 2000 ms.
			pass(parts.length > 1 ? Integer.parseInt(parts[1]) : 2000);
		} else if (name.equals("tap")) {
			String[] xy = parts[1].split(",");
			tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
		} else if (name.equals("text")) {
			// Underscores stand for spaces, since Launcher splits its steps at spaces.
			text(parts.length > 1 ? parts[1].replace('_', ' ') : "");
		} else if (name.equals("trackball")) {
			trackball(parts[1]);
		} else if (name.equals("restart")) {
			restart();
			pass(2000);
		} else if (KEYS.containsKey(name)) {
			key(name);
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	/** Presses and releases a key, each time waiting until the game has taken it. */
	void key(String name) {
		int code = KEYS.get(name);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// 60 ms pass before checking whether the press was taken.
		pass(60);
		taken("keyPressMarks");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		taken("keyReleaseMarks");
		pass(100);
	}

	/** Waits (at most 400 ms) until the game loop has taken the presses or releases marked. */
	private void taken(String marks) {
		// Gives up silently after 400 ms.
		long end = System.currentTimeMillis() + 400;
		boolean waiting = true;
		while (waiting && System.currentTimeMillis() < end) {
			pass(20);
			waiting = false;
			// The marks array is read afresh each time round; the wait goes on while any mark is
			// still set.
			for (boolean mark : (boolean[]) get(marks)) {
				waiting |= mark;
			}
		}
	}

	/** Touches a point of the game area: down, then up 150 ms later. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		pass(150);
		touch(MotionEvent.ACTION_UP, x, y);
		pass(350);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; metaState 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, screenX(x), screenY(y), 0));
	}

	/** Where a point of the game area lies on the view (the view takes 2 off y). */
	float screenX(int x) {
		// With offsetX 120, offsetX2 0 and scale 2, game x 10 maps to 140.
		return (Integer) get("offsetX") + (x + (Integer) get("offsetX2")) * (Float) get("scale");
	}

	float screenY(int y) {
		// 2 is added to game y before scaling.
		return (Integer) get("offsetY") + (y + (Integer) get("offsetY2") + 2) * (Float) get("scale");
	}

	void trackball(String direction) {
		// One unit in the named direction; any other name gives 0 on that axis.
		float dx = direction.equals("LEFT") ? -1 : direction.equals("RIGHT") ? 1 : 0;
		float dy = direction.equals("UP") ? -1 : direction.equals("DOWN") ? 1 : 0;
		long now = SystemClock.uptimeMillis();
		// A trackball move carries a relative movement, so dx and dy are one step, not a position.
		view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0));
		pass(500);
	}

	/** Types into the open text box and presses its OK. */
	void text(String words) {
		// The latest alert dialog is taken, and its view is expected to be an EditText.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(words);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(1500);
	}

	/** Starts a game of the given mode (0: 普通1 … 3: 上級2) from the title, and waits for the board. */
	void startGame(int mode) {
		// Two SELECTs, DOWN once per mode step, then SELECT; state 110 is the board.
		key("SELECT");
		key("SELECT");
		for (int i = 0; i < mode; i++) {
			key("DOWN");
		}
		key("SELECT");
		waitForState(110, 15000);
	}

	/** Clears the board with keys: each pair is found on the board, reached and turned. */
	void clearWithKeys() {
		// The array is fetched once, so the loop sees the game's changes only while the game keeps
		// using this same array.
		int[][] board = (int[][]) get("board");
		while ((Integer) get("state") == 110) {
			int first = -1;
			int second = -1;
			// Cells 0 to 87 run over 8 rows of 11: cell 13 is row 1, column 2. The first non-zero
			// cell is taken, then the first later cell that matches it.
			for (int cell = 0; cell < 88 && second == -1; cell++) {
				int value = board[cell / 11][cell % 11];
				if (value == 0) {
					continue;
				}
				if (first == -1) {
					first = cell;
				} else if ((value & 0xfff) == (board[first / 11][first % 11] & 0xfff)) {
					second = cell;
				}
			}
			// Columns and rows come from cell % 11 and cell / 11, as in the board lookup.
			turn(first % 11, first / 11);
			turn(second % 11, second / 11);
			pass(650);
		}
	}

	/** Moves the cursor to the tile with keys and turns it. */
	void turn(int col, int row) {
		// Column first, then row; the cursor is read again after each key.
		while ((Integer) get("cursorCol") != col) {
			key((Integer) get("cursorCol") < col ? "RIGHT" : "LEFT");
		}
		while ((Integer) get("cursorRow") != row) {
			key((Integer) get("cursorRow") < row ? "DOWN" : "UP");
		}
		key("SELECT");
	}

	/** Lets the given time pass, running the main thread's work and rotating as asked. */
	void pass(long millis) {
		// The loop runs at least once and sleeps 10 ms between rounds, so even a 0 ms pass runs
		// the main looper twice.
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			rotateIfAsked();
			collectIntents();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		idle();
	}

	/** Lets time pass until done holds, at most the given time. */
	void passUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		// done is checked before each 20 ms pass; the caller is not told whether it held.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			pass(20);
		}
	}

	/**
	 * Waits until the game's state is the one given, at most the given time, and then until it
	 * takes keys (the title after a few ticks, any screen once frameDelay has run out).
	 */
	boolean waitForState(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		// All three must hold: the state is the given one, frameDelay has run out and at least
		// three blink ticks have passed.
		while ((Integer) get("state") != state || (Integer) get("frameDelay") > 0 || (Integer) get("blinkTicks") < 3) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pass(50);
		}
		return true;
	}

	static void idle() {
		// Runs all work queued on the main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void rotateIfAsked() {
		int asked = activity.getRequestedOrientation();
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Only a fixed landscape or portrait request that differs from the current configuration
		// leads to a rotation.
		if (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !landscape
				|| asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && landscape) {
			// Switches to the qualifier opposite the current orientation, then applies it as a
			// configuration change, lays out and reports the new surface size.
			RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
			controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
			view.getRootView().requestLayout();
			idle();
			surfaceChanged();
		}
	}

	private void surfaceChanged() {
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	private void collectIntents() {
		// Empties the queue of started activities into intents.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			intents.add(intent);
		}
	}

	/**
	 * Writes what the screen shows to the next numbered PNG and returns the file. It waits for a
	 * moment when blinking text is shown and nothing is being drawn.
	 */
	File screenshot() throws IOException {
		// Waits up to 600 ms for the blinking text to be on, then 60 ms, then up to 100 rounds of
		// 10 ms while a begin is still open.
		passUntil(() -> (Boolean) get("blinkOn"), 600);
		pass(60);
		for (int i = 0; i < 100 && ((GameCanvas) get("renderer")).isBusy(); i++) {
			pass(10);
		}
		shots.mkdirs();
		// Two-digit names: 00.png, 01.png; the hundredth becomes 100.png.
		File file = new File(shots, String.format("%02d.png", shot++));
		// The back buffer holds the whole view in view pixels, strips and keys included.
		Bitmap bitmap = ((SpriteImage) get("backBuffer")).getBitmap();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	/** The colour of a point of the game area on the screen. */
	int pixel(int x, int y) {
		Bitmap screen = ((SpriteImage) get("backBuffer")).getBitmap();
		float scale = (Float) get("scale");
		// The point maps to view pixels as in screenX and screenY, and the result is truncated to
		// an integer.
		return screen.getPixel((int) ((Integer) get("offsetX") + (x + (Integer) get("offsetX2")) * scale),
				(int) ((Integer) get("offsetY") + (y + (Integer) get("offsetY2")) * scale));
	}

	/** Reads a field of the game's view. */
	Object get(String name) {
		try {
			// getDeclaredField finds only fields declared in GameView itself; a missing name
			// becomes an IllegalArgumentException carrying the name.
			Field field = GameView.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(name, e);
		}
	}
}
