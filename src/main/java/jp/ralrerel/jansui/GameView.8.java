package jp.ralrerel.jansui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	static Context appContext;

	public static Painter painter;
	private boolean optionFlag;
	private int rankingIndex;
	private boolean confirmSelected;
	private int actionType;
	private int padding;
	private int gradeSubmit;
	private int confirmType;
	private boolean inputPending;
	private String commentText;
	private int cursorIndex;
	private int waitTime;
	private boolean roundActive;
	private boolean blinkOn;
	private boolean modeFlag;
	private boolean registerMode;
	private byte stateCode;
	private int savedValue;
	private int countValue;
	private int levelValue;
	private boolean animating;
	private boolean loadedFlag;
	private int score;
	private boolean displayFlag;
	private int stageValue;
	private int musicVolume;
	private boolean needsRedraw;
	private int frameDelay;
	private int inputCount;
	private int pointX;
	private int pointY;
	private boolean autoFitSize;
	private long lastTouchTime;
	int pendingInputType;
	String pendingInputText;
	private long lastTrackballTime;
	private int pressedKeys;
	private int skipCount;
	private volatile boolean running;
	private Painter renderer;
	private Jansui game;
	private int offsetX;
	private int offsetY;
	private int marginX;
	private int marginY;
	private float viewWidth;
	private float viewHeight;
	private float scale;
	private boolean landscape;
	private boolean wideMode;
	private boolean keyMode;
	private boolean sideMode;
	Random random;
	private boolean resetButtonsOnRelease;
	private int lastKeyCode;
	private boolean backPressed;
	private boolean menuPressed;
	private boolean volumeUpPressed;
	private boolean volumeDownPressed;
	private boolean trackballPressed;
	private int lastState;
	private boolean hasKeyboard;
	private boolean hasTenKey;
	private boolean autoMode;
	private boolean exitRequested;
	private boolean dirty;
	private boolean forceRedraw;
	private boolean needRedraw;
	private boolean buttonResetPending;
	private boolean startRequested;
	private boolean handlingKey;
	private boolean handlingTimer;
	BoardModel board2;
	GameImage imageMain;
	private long interTimePrev;
	private int pluralTrigger;
	private int pluralInput;
	private boolean touchLocked;
	private boolean updateCheckNeeded;
	private int touchState;
	GameImage imageSub;
	GameImage imageExtra;
	GameImage imageText;
	public int orientation;
	public int screenMode;
	public int optionFlags;
	public int screenFlags;
	private int x;
	private int y;
	private String fullWidthSpaces = "\u3000\u3000";
	private int state = -10341;
	private int[][] rankingData;
	private int[] valueList;
	private int[][] valueTable;
	private int sdkVersion;
	private Thread gameThread;
	private boolean[] cardRevealed;
	private boolean[] channelLoaded;
	private int[] cardValues;
	private int[] channelPan;
	private boolean[] cardFlipped;
	private boolean[] cardMatched;
	private long[] keyReleaseTime;
	final int[][] dataTable;
	private PointerTracker pointerTracker;

	public void drawCurrentScreen() {
		renderer.beginFrame();
		renderer.setFontSize(12);
		switch (state) {
		case -2:
			drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));

			if (!loadNewsInfo(true) && updateCheckNeeded) {
				drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));

				drawColoredText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u66f4\u65b0\u60c5\u5831\u53d6\u5f97\u306e\u70ba\u3001\u901a\u4fe1\u3092\u8a31\u53ef\u3057\u3066\n\u4e0b\u3055\u3044\u3002\u3053\u306e\u901a\u4fe1\u306f\u6570\u30f6\u6708\u306b1\u56de\u306e\u307f\n\u767a\u751f\u3057\u307e\u3059\u3002", 15,
						76, Color.rgb(255, 255, 255));
				state = -3;
				break;
			}
			drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));

			initTitle();
			inputCount = 0;
			// Ending and restarting the frame commits the cleared screen before the title is drawn
			// on a fresh frame.
			renderer.endFrame();
			renderer.beginFrame();
			state = 0;
			// falls through to the title screen

		case 0:
			setTextField(1, "\u266a" + musicVolume);
			setTextField(2, "\u7d42\u4e86");
			flushClicks();
			renderer.setFontSize(12);
			drawTitleScreen();
			break;

		case 1:

			setTextField(1, "");
			setTextField(2, "\u623b\u308b");
			flushClicks();
			drawOptionScreen();
			break;
		case 2:
			setTextField(1, "");
			setTextField(2, "\u623b\u308b");
			flushClicks();
			drawEndScreen();
			break;
		case 5:
			if (registerMode) {
				setCaption(1, "\u767b\u9332");
			} else {
				setCaption(1, "\u8868\u793a");
			}
			setCaption(2, "\u623b\u308b");
			drawRankingScreen();
			break;

		case 6:

			showConnecting();
			fetchRanking();
			// Falls through to draw the fetched ranking at once.
			state = 7;

		case 7:
			setTextField(1, "");
			setTextField(2, "\u623b\u308b");
			flushClicks();
			drawRankingScreen();
			break;

		case 8:

			setTextField(1, "");
			setTextField(2, "");
			flushClicks();
			showConnecting();
			gradeSubmit = submitScore(rankingData[rankingIndex][0], score, commentText, rankingIndex) ? 1
					: -1;

			// Falls through so the result is drawn in the same frame. gradeSubmit is 1 when
			// submitScore returned true and -1 when it returned false. onTextEntered sets it to 0
			// when no submission is made.
			state = 10;

		case 10:
			setTextField(1, "");
			setTextField(2, "");
			flushClicks();
			switch (gradeSubmit) {
			case -1:
				drawRightAligned("\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
				break;
			case 0:
				drawRightAligned("\u767b\u9332\u3057\u307e\u305b\u3093\u3067\u3057\u305f");
				break;
			case 1:
				drawRightAligned("\u767b\u9332\u3057\u307e\u3057\u305f");
				break;
			default:
				break;
			}
			break;
		case 12:
			showHelp();
			break;

		case 14:
			setTextField(1, "");
			setTextField(2, "\u623b\u308b");
			flushClicks();
			switch (confirmType) {
			case 0:
				if (registerMode) {
					drawWrappedLabel("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332(\u901a\u4fe1)\u3057\u307e\u3059\u304b\uff1f",
							212, confirmSelected);
				} else {
					drawWrappedLabel("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u8868\u793a(\u901a\u4fe1)\u3057\u307e\u3059\u304b\uff1f",
							212, confirmSelected);
				}
				break;
			case 1:
				drawWrappedLabel("\u4e0a\u4f4d\u306a\u306e\u3067\u30b3\u30e1\u30f3\u30c8\u6b8b\u305b\u307e\u3059\u3002\u30b3\u30e1\u30f3\u30c8\u6b8b\u3057\u307e\u3059\u304b\uff1f\n(20\u6587\u5b57\u4ee5\u5185 \u7d75\u6587\u5b57\u4e0d\u53ef)", 220, confirmSelected);
				break;
			case 2:
				drawWrappedLabel("\u30bb\u30fc\u30d6\u4e2d\u30c7\u30fc\u30bf\u304c\u6d88\u3048\u307e\u3059\u304c\u672c\u5f53\u306b\u826f\u3044\u3067\u3059\u304b\uff1f", 180, confirmSelected);
				break;
			default:
				break;
			}
			break;

		default:
			handleState();

			break;
		}
		renderer.endFrame();
	}

	public void onTimerTick(int status) {
		switch (status) {
		case 0:
			if (frameDelay > 0) {
				frameDelay--;
			}

			if (isMenuState()) {
				switch (actionType) {
				case 2:
				case 3:
				case 4:
				case 5:
					// key held down: repeat the action on the 3rd tick and from the 5th on
					if ((updateTimer() & (1 << actionType)) != 0) {
						padding++;

						if (padding == 3 || padding >= 5) {
							needsRedraw = true;
							onKeyAction(actionType);
						}

					} else {
						padding = 0;
					}
					break;
				default:
					break;
				}
			}
			// Blinks every 5 ticks, but only states 0, 5 and 7 redraw for it.
			if (inputCount++ % 5 == 0) {
				blinkOn = !blinkOn;
				switch (state) {
				case 0:
					needsRedraw = true;
					break;
				case 5:
				case 7:
					needsRedraw = true;
					break;
				default:
					break;
				}
			}
			break;

		default:
			handleTimerEvent(status);
			break;
		}
	}

	public void handleEvent(int eventType, int arg) {
		// Only events that set needsRedraw cause a redraw, so the flag is cleared first.
		needsRedraw = false;
		switch (eventType) {
		case 0:
			needsRedraw = true;
			padding = 0;
			// Remembers the action for key repeat and restarts the hold count.
			actionType = arg;
			onKeyAction(arg);
			break;
		case 1:
			if (inputPending) {
				inputPending = false;
				showMessageScreen("", 0);
			}
			break;
		case 2:
			onTimerTick(arg);
			break;
		case 3:
			needsRedraw = true;
			break;
		default:
			break;
		}
		if (needsRedraw) {
			drawCurrentScreen();
			dirty = false;
		}
	}

	public void updateOrientation(int updateOrientation, int w, int h) {
		Log.i("MyTrace", "orient = " + updateOrientation + " width = " + w + " height = "
				+ h);
		// All three modes apply only in landscape, in priority order: 0x200 (keyMode), then 0x100
		// (sideMode), then 0x80 (wideMode). autoFitSize is never set in keyMode.
		landscape = updateOrientation != Configuration.ORIENTATION_PORTRAIT;
		keyMode = landscape && (optionFlags & 0x200) != 0;
		sideMode = !keyMode && landscape && (optionFlags & 0x100) != 0;
		wideMode = landscape && !sideMode && (optionFlags & 0x80) != 0;
		autoFitSize = !keyMode && (updateOrientation == Configuration.ORIENTATION_PORTRAIT || sideMode);
		viewWidth = w;
		viewHeight = h;
	}

	public void onTextEntered(int arg, String s) {
		if (arg == 2 || arg == 1) {
			commentText = s;
			// An empty comment skips the submission and goes straight to the result. A null
			// comment counts as non-empty and is submitted.
			if (!"".equals(commentText)) {
				state = 8;
			} else {
				state = 10;
				gradeSubmit = 0;
			}
			drawCurrentScreen();
		}
	}

	public void setGame(Jansui g) {
		game = g;
	}

	public void toggleMusic(boolean flag) {
		if (musicVolume > 0) {
			if (flag) {
				// The volume is scaled by 20, so a setting of 5 plays at 100. A setting of 0 or
				// less always stops playback.
				board2.setVolume(musicVolume * 20);
				board2.play();
			} else {
				board2.stop();
			}
		} else
			board2.stop();
	}

	public void waitUntilReady() {
		int index = 0;
		while (game.paused) {
			// give up after one day of waiting
			if (index++ < (1000 * 60 * 60 * 24) / 500) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
			} else {
				endThread();
				break;
			}
		}
	}

	public void pressKey(int theEvent) {
		int value = mapKeyForEnd(theEvent);
		if (value != -1) {
			// The bitmask tracks held keys. cardFlipped marks a new press for the game loop, which
			// clears it.
			pressedKeys |= (1 << value);
			cardFlipped[value] = true;
		}
	}

	public void releaseAll() {
		if (channelLoaded[0]) {
			painter.resetInput(3);
			advanceFrame();
		}
		// Clears held keys only; press and release marks still waiting are kept.
		pressedKeys = 0;
		buttonResetPending = resetButtonsOnRelease;
	}

	public void releaseKey(int theEvent) {
		int value = mapKeyForEnd(theEvent);
		if (value != -1) {
			pressedKeys &= ~(1 << value);
			// Marks a new release for the game loop, which clears it after dispatch.
			cardMatched[value] = true;
		}
	}

	public void stopSound() {
		if (board2 != null)
			board2.stop();
	}

	public void pressKeyTimed(int theEvent) {
		pressKey(theEvent);
		scheduleKeyRelease(theEvent);
	}

	public void scheduleKeyRelease(int theEvent) {
		int value = mapKeyForEnd(theEvent);
		keyReleaseTime[value] = System.currentTimeMillis() + 100L;
	}

	public boolean canExit() {
		boolean flag = false;
		// Exiting is allowed only outside autoMode and only in states -10399, -4 and 0.
		if (!autoMode) {
			switch (state) {
			case -10399:
			case -4:
			case 0:
				flag = true;
				break;
			default:
				break;
			}
		}
		return flag;
	}

	public boolean isEmulatorPortrait() {
		return Jansui.isEmulator && !landscape;
	}

	public boolean isPlaying() {
		boolean flag = false;
		if (!Jansui.isEmulator) {
			switch (state) {
			case 110:
				flag = true;
				break;
			default:
				break;
			}
		}
		return flag;
	}

	public void advanceFrame() {
		hideCard(0);
		markCardRevealed(0);
		hideCard(1);
		markCardRevealed(1);
		switch (state) {
		case 110:
			roundActive = false;
			// Leaving state 110 this way adds 10 seconds to waitTime.
			waitTime += 10 * 1000;
			if (animating) {
				hideCard(2);
				markCardRevealed(2);
			}

			break;
		default:
			break;
		}
		frameDelay = 0;
	}

	@Override
	public boolean onKeyDown(int theEvent, KeyEvent keyShortcut) {
		boolean retry = true;
		if (theEvent == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		if (theEvent == KeyEvent.KEYCODE_MENU) {
			menuPressed = true;
		}
		if (theEvent == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeUpPressed = true;
		}
		if (theEvent == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeDownPressed = true;
		}
		switch (state) {
		case -10399:
		case 0:

			if (theEvent == KeyEvent.KEYCODE_BACK && !autoMode) {
				exitRequested = true;
			}
			break;
		default:
			break;
		}
		// lastKeyCode drops auto-repeat of the same key. On an exit request the press is not
		// recorded.
		if (!exitRequested && lastKeyCode != theEvent) {

			lastKeyCode = theEvent;
			pressKey(mapKeyCode(theEvent));

		}
		// Back and Menu are always consumed, so the system never handles them.
		if (theEvent == KeyEvent.KEYCODE_BACK
				|| theEvent == KeyEvent.KEYCODE_MENU) {
			retry = true;

		} else {

			retry = super.onKeyDown(theEvent, keyShortcut);
		}

		return retry;
	}

	@Override
	public boolean onKeyUp(int theEvent, KeyEvent keyShortcut) {
		boolean retry = true;

		// In keyMode, a pending item takes the whole release, including the flag resets below.
		if (keyMode && consumePending())
			return retry;

		if (theEvent == KeyEvent.KEYCODE_BACK) {
			backPressed = false;
		}
		if (theEvent == KeyEvent.KEYCODE_MENU) {
			menuPressed = false;
		}

		if (theEvent == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeUpPressed = false;
		}

		if (theEvent == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeDownPressed = false;
		}

		lastKeyCode = -1;

		releaseKey(mapKeyCode(theEvent));
		pluralTrigger = -1;
		pluralInput = -1;
		if (theEvent == KeyEvent.KEYCODE_BACK
				|| theEvent == KeyEvent.KEYCODE_MENU)
			retry = true;
		else
			retry = super.onKeyUp(theEvent, keyShortcut);

		return retry;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is locked, only ACTION_UP gets through, so a release is never lost.
		if (touchLocked && event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && consumePending()) {
			return true;
		}

		if (painter == null) {
			return true;
		}

		if (lastTouchTime != 0)
			lastTouchTime = System.currentTimeMillis();

		float x1[] = new float[4], y1[] = new float[4];

		int actCount = 1;
		int i = event.getAction();

		int tapIndex = 0;

		x1[0] = event.getX();
		y1[0] = event.getY();

		// From SDK 5 on, the tracker supplies up to 4 pointers and the changed slot. Before that,
		// only the first pointer and the raw action are used.
		if (sdkVersion >= 5) {
			i = pointerTracker.handleEvent(event);

			if (i == MotionEvent.ACTION_CANCEL) {
				return true;
			}

			actCount = pointerTracker.getPointerCount();
			tapIndex = pointerTracker.findChangedSlot();

			pointerTracker.updateCoordinates(x1, y1);
		}

		// convert screen coordinates to the 240x240 game area
		for (int n = 0; n < actCount; n++) {
			x1[n] = (x1[n] - offsetX - marginX * scale)
					/ scale;
			y1[n] = (y1[n] - offsetY - marginY * scale)
					/ scale - 2f;

			if (state != -10340) {
				x1[n] = convertX((int) x1[n]);
				y1[n] = convertY((int) y1[n]);
			}
		}

		{
			int i1 = 0;
			// Waits in 5 ms steps while the painter is busy. After 180 polls (about 0.9 s),
			// endFrame is forced on every further poll.
			while (painter.isBusy()) {
				pauseFor(5);
				if (i1++ > 180)
				{
					Log.i("MyTrace", "Force unlock!!!");
					painter.endFrame();
				}
			}
		}

		{
			int i1 = 0;
			// A refused touch is retried 25 ms apart, up to four attempts in all, and is then
			// dropped.
			while (!handleTouch(i, tapIndex, actCount, x1, y1)) {
				pauseFor(25);
				if (i1++ > 2) {
					return true;
				}
			}
		}

		return true;
	}

	private float oldX, oldY;
	private long oldPressTime;
	private int oldDir;

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		int newDir = 0;
		int lzs = 0;

		// Trackball events report relative motion, so the sign of x and y gives the direction.
		oldX = event.getX();
		oldY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			trackballPressed = true;
			pressKey(1);
			break;
		case MotionEvent.ACTION_UP:
			trackballPressed = false;
			releaseKey(1);
			break;
		case MotionEvent.ACTION_MOVE:
			{
				boolean isHorizontal = (oldX > 0 ? oldX : -oldX) > (oldY > 0 ? oldY
						: -oldY);
				if (isHorizontal) {
					if (oldX > 0) {
						newDir = 5;
					} else if (oldX < -0) {
						newDir = 4;
					}
				} else {
					if (oldY > 0) {
						newDir = 3;
					} else if (oldY < -0) {
						newDir = 2;
					}
				}
			}
			long nPressTime = System.currentTimeMillis();

			if (newDir == oldDir) {

				// The repeat weight comes from the gap since the last move in the same direction.
				// A change of direction counts as 1000 ms, and gaps are floored at 25 ms. So 40 ms
				// gives 100/40+1 = 3, 25 ms or less gives 5, and a new direction gives 1. The
				// weight is always between 1 and 5.
				lzs = (int) (nPressTime - oldPressTime);
			} else {
				lzs = 1000;
			}
			if (lzs <= 25)
				lzs = 25;
			lzs = (100 / lzs) + 1;

			if (onDrag(newDir, oldX, oldY, lzs)) {
				oldDir = newDir;
				oldPressTime = nPressTime;
			}
			else {
				// If onDrag does not take the move, it becomes a key press that releases itself
				// after 100 ms. At most one such press is made per 100 ms.
				oldPressTime = nPressTime;
				if (nPressTime - lastTrackballTime > 100) {
					pressKeyTimed(newDir);
					oldDir = newDir;
					lastTrackballTime = nPressTime;
				}
			}

			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void run() {

		while (gameThread == null) {
			pauseFor(50);
		}

		drawSplash();

		AdManager.init("0", 6500);

		loadDefaults();

		buildMenuItems();

		int time = 35;

		if ((optionFlags & 0x10) != 0) {
			game.setKeepScreenOn(true);
		}

		loadImages();

		loadImages2();

		initGame();

		drawScreen();
		drawCurrentScreen();

		while (gameThread != null) {
			long cTime = System.currentTimeMillis();

			pauseFor(time);

			waitUntilReady();

			// Input is reset whenever the state changes between loop passes.
			if (lastState != state) {
				lastState = state;
				painter.resetInput(1);
			}

			onIdle();

			onResumeHook();
			updateEffects();
			if (state != 0 && state != -10399)
				updateKeyCells();

			updateStatus();

			if (state == 0 || state == -10399) {

				updateKeyCells();

			}

			if (skipCount > 0)
				skipCount -= 1;

			if (pendingInputType != 0) {
				painter.resetInput(3);
				onTextEntered(pendingInputType, pendingInputText);
				pendingInputType = 0;
			}

			int button = firstPressedKey();
			if (button != -1) {
				cardFlipped[button] = false;
				int f = applyKeyFlag(button);
				// Presses are ignored while skipCount is above zero. It counts down by one each
				// pass.
				if (f != -1 && skipCount == 0) {
					handlingKey = true;
					dispatchInput(0, f);
					handlingKey = false;
				}
			}

			button = firstReleasedKey();
			if (button != -1) {
				cardMatched[button] = false;
				handlingKey = true;
				dispatchInput(1, button);
				handlingKey = false;
			}

			if (exitRequested) {
				exitApp();
				exitRequested = false;
				dirty = true;
			}

			if (dirty || forceRedraw) {
				dirty = false;
				forceRedraw = false;
				dispatchInput(3, 0);
			}

			if (needRedraw) {
				needRedraw = false;

				flushClicks();
				flushButtons();
			}

			if (startRequested) {
				startRequested = false;
				startGame();
			}

			if (buttonResetPending) {
				buttonResetPending = false;
				// The three button groups are reset together under the shared lock, within a
				// single painter update.
				synchronized (LockHolder.lock) {
					painter.beginUpdate();

					setButtonGroup(4, false);

					setButtonGroup(5, false);

					setButtonGroup(6, false);
					painter.endUpdate();
				}
			}

			long frameEnd = System.currentTimeMillis();
			long t = frameEnd - cTime;

			// count down the active timers and sleep until the nearest one is due
			time = 35;
			// Each active slot i holds its remaining milliseconds in channelPan[i] and its period
			// in cardValues[i]. The frame time is subtracted, and a slot fires once it drops below
			// 15 ms. Repeating slots (channelLoaded) are reloaded; others are deactivated after
			// firing once.
			for (int i = 0; i < 7; i++)
				if (cardRevealed[i]) {
					channelPan[i] -= t;
					if (channelPan[i] < 15) {
						if (channelLoaded[i]) {
							// The clamp at -100 keeps a long stall from piling up. With a period
							// of 100 and a remaining time of -500, the slot reloads to 0 and fires
							// again on the next pass rather than several passes in a row.
							if (channelPan[i] < -100)
								channelPan[i] = -100;
							channelPan[i] += cardValues[i];
						} else
							cardRevealed[i] = false;
						handlingTimer = true;

						dispatchInput(2, i);

						handlingTimer = false;
					}
					// The next sleep is the smallest remaining time of any active slot, and never
					// less than 15 ms.
					if (time > channelPan[i])
						time = channelPan[i];
				}

			if (time < 15)
				time = 15;

			long timerEnd = System.currentTimeMillis();
			long timerCost = timerEnd - frameEnd;

			// Time spent dispatching the timer events is also charged to the active slots, so the
			// handlers do not stretch the periods.
			for (int i = 0; i < 7; i++)
				if (cardRevealed[i])
					channelPan[i] -= timerCost;

			onTimerDebounce(timerEnd);

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("MyTrace", "surfaceChanged is called!");

		if (!running) {
			createSurface(w, h);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceCreated is called!");
		if (gameThread == null) {
			createSurface(getWidth(), getHeight());
			// The thread runs with a 1 MiB stack. Later surface creations resume the painter
			// instead of starting a new thread.
			gameThread = new Thread(new ThreadGroup("main"), this, "name",
					1024 * 1024);
			gameThread.start();
		} else {
			painter.resume();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceDestroyed is called!");
	}

	void showAdIfDue() {
		boolean flag = false;
		// on the 3rd play and every 6th play after it, at most once per 10 minutes
		if (game.playCount + 1 == 3 || (game.playCount + 1 - 3) % 6 == 0) {
			Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = "
					+ (System.currentTimeMillis() - interTimePrev));

			if ((System.currentTimeMillis() - interTimePrev) < 10 * 60 * 1000) {
				return;
			}

			flag = true;
			interTimePrev = System.currentTimeMillis();
		}

		game.showInterstitial();

		if (flag) {

			renderer.beginFrame();
			drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
			renderer.endFrame();

			while (Jansui.adShowing) {
				pauseFor(30);
			}

		}

	}

	public int detectOrientation() {
		updateDailyCounter();
		int orient = orientation;
		Configuration config = getResources().getConfiguration();

		// Orientation 0 means undecided. Detection sets it to 1, or to 2 only for a 12-key
		// keyboard with D-pad navigation.
		if (orientation == 0 && Jansui.isEmulator && !Jansui.ignoreKeyboard) {
			Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
			orientation = 1;
		}
		if ((config.keyboard == Configuration.KEYBOARD_QWERTY && !Jansui.ignoreKeyboard)
				|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
			hasKeyboard = true;
			if (orientation == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				orientation = 1;
			}
		} else if (config.keyboard == Configuration.KEYBOARD_12KEY) {
			hasKeyboard = true;
			hasTenKey = true;
			if (orientation == 0) {
				orientation = 1;
				if (config.navigation == Configuration.NAVIGATION_DPAD) {
					optionFlags |= 0x0200;
					orientation = 2;
				}
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else {
			if (orientation == 0) {
				orientation = 1;
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
			}

		}

		// Flag 0x200 is kept only with a ten-key keypad, and flag 0x100 always clears it.
		if ((optionFlags & 0x0200) != 0 && !hasTenKey) {
			optionFlags &= ~0x0200;
		}

		if ((optionFlags & 0x0100) != 0) {
			optionFlags &= ~0x0200;
		}

		return orientation;

	}

}
