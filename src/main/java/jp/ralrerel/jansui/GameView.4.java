package jp.ralrerel.jansui;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private int menuCursor;
	private int cursor;
	private int currentIndex;
	private boolean confirmQuit;		// 終了確認で「はい」が選ばれているか
	private int pageIndex;
	private int elapsedMillis;
	private boolean paused;
	private boolean ended;
	private byte phase;
	SpriteImage markImage;
	private int popupMode;
	private int cooldown;
	private int savedState;
	private int bannerMode;
	private int itemCount;
	private int cursorCol;
	private int bestScore;
	private int cardsLeft;
	private int boardType;
	private int lifeCount;
	private int comboCount;
	private boolean boardLocked;
	private byte colorA;		// セーブデータ形式チェック
	private byte colorB;		// ベストデータ形式チェック
	private byte colorC;
	private byte colorD;
	private boolean clearOnStart;
	private boolean needsUpdate;
	private int boxX;
	private int boxY;
	private boolean needsRedraw;
	private int boxW;
	private int boxH;
	private int animFrame;
	private int animDelay;
	private int dragRow;
	private int nextAction;
	private boolean autoMode;
	private int animCount;
	private int blinkPhase;
	private int blinkTimer;
	private int menuCount;
	private int menuOffset;
	private int nextMode;
	private int subState;
	private boolean settingsDialog;		// true=設定ダイアログ false=終了確認ダイアログ
	private boolean toastFlag;
	private long dialogUntil;		// トースト表示の終了時刻
	private boolean firstLaunch;
	int pendingCode;
	String pendingArgument;
	private int redrawMode;
	private GameCanvas renderer;
	private SpriteImage backBuffer;
	private Jansui activity;
	private int rightMargin;
	private int leftMargin;
	private int topMargin;
	private boolean portrait;
	private boolean topBarVisible;
	Random random;
	private int dayCount;		// 起動回数
	private int lastDay;		// 最終起動日（1970年からの日数）
	private int seedValue;
	private boolean dayPassed;
	private boolean dialogShowing;
	private boolean skipBanner;
	private boolean needsRepaint;
	private boolean calibrationStarted;
	GameResource resource;
	SpriteImage bannerImage;
	private boolean darkTheme;
	private int pressedItem;
	private boolean dragging;
	private long blinkStart;	// ボタン表示切替用タイマー
	private boolean blinkOn;
	private long holdStart;		// 長押し押下時刻
	private boolean longPressed;
	private boolean holding;
	private boolean bannerShowing;
	private boolean bannerDone;
	private int optionCount;
	private int stateBeforeCalibration;
	private String savedLabelLeft;
	private String savedLabelRight;
	private SpriteImage boardSnapshot;
	private volatile boolean calibrationRequested;
	private boolean calibrationReset;
	private int calibrationStep;
	private int touchedItem;
	private int touchIndex;
	private int touchPhase;
	private int scrollOffset;
	private int startIndex;
	private int moveCount;
	private int targetIndex;
	SpriteImage tileImage;
	private int bannerX;
	private int bannerY;
	private int bannerWidth;
	private int bannerHeight;
	private String nameText;		// 入力文字列
	private boolean textInputPending;
	boolean dialogOpen2;
	private int bestStep;
	private int bestCount;
	private int linkIndex;
	SpriteImage tileBaseImage;
	SpriteImage tileBackImage;
	SpriteImage backgroundImage;
	SpriteImage menuImage;
	public int orientation;
	public int lastScreenMode;
	public int flagBits;
	public int coins;		// スリープ設定 0=端末設定 1=しない
	private int state = -10341;
	private int[][] grid;
	private int[] levelBest;
	private int[] levelBonus;
	private int[] counters;
	private int[][] board;
	private Thread gameThread;
	private boolean[] slotEnabled;
	private int[] slotValues;
	private int[] cellX;
	private int[] cellY;
	private StringBuffer leftLabel;
	private StringBuffer rightLabel;
	private boolean[] touchDown;
	private int[] touchX;
	private int[] touchY;
	private boolean[] buttonHighlighted;
	private String[] optionValues;
	private int[] optionIds;
	final int[][] calibrationPoints;
	private String[] infoLines;

	/**
	 * Reads in exactly the order saveData writes. A failed read stops part way: fields already
	 * read keep their new values and the rest keep their old ones.
	 */
	private void loadData() {
		int listener = 0;
		DataInputStream data = null;

		try {
			data = AdManager.openInput("0", 0);
			colorA = data.readByte();
			colorB = data.readByte();
			colorC = data.readByte();
			colorD = data.readByte();

			// ベストスコアを読み込む
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 10; j++) {
					grid[i][j] = data.readInt();
				}
				levelBest[i] = data.readInt();
				levelBonus[i] = data.readInt();
			}

			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 11; j++) {
					board[i][j] = data.readInt();
				}
			}

			cursorCol = data.readInt();
			bestScore = data.readInt();
			cardsLeft = data.readInt();
			elapsedMillis = data.readInt();
			pageIndex = data.readInt();
			boardType = data.readInt();
			nextAction = data.readByte();
			boardLocked = data.readBoolean();
			clearOnStart = data.readBoolean();
			needsUpdate = data.readBoolean();
			lifeCount = data.readInt();
			comboCount = data.readInt();
			bestStep = data.readInt();
			bestCount = data.readInt();
			for (; listener < 20; listener++) {
				infoLines[listener] = data.readUTF();
			}

			data.close();

		} catch (Exception e) {
			try {
				data.close();
			} catch (Exception e2) {
			}
		}

	}

	private void saveData() {
		int listener = 0;
		DataOutputStream data = null;

		try {
			data = AdManager.openOutput("0", 0);
			// These marker bytes are what loadDefaults compares with colorA, colorB and colorD, so
			// changing one makes that part of the save reset on the next start.
			data.writeByte(1);
			data.writeByte(2);
			data.writeByte(1);
			data.writeByte(1);

			// ベストスコアを保存する
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 10; j++) {
					data.writeInt(grid[i][j]);
				}
				data.writeInt(levelBest[i]);
				data.writeInt(levelBonus[i]);
			}

			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 11; j++) {
					data.writeInt(board[i][j]);
				}
			}

			data.writeInt(cursorCol);
			data.writeInt(bestScore);
			data.writeInt(cardsLeft);
			data.writeInt(elapsedMillis);
			data.writeInt(pageIndex);
			data.writeInt(boardType);
			data.writeByte(nextAction);
			data.writeBoolean(boardLocked);
			data.writeBoolean(clearOnStart);
			data.writeBoolean(needsUpdate);
			data.writeInt(lifeCount);
			data.writeInt(comboCount);
			data.writeInt(bestStep);
			data.writeInt(bestCount);

			for (; listener < 20; listener++) {
				data.writeUTF(infoLines[listener]);
			}

			data.close();
			AdManager.commit();

		} catch (Exception e) {
			try {
				data.close();
				AdManager.commit();
			} catch (Exception e2) {
			}
		}

	}

	private void onExtraInit() {
	}

	private int getExtraMode() {
		return 1;
	}

	private void onExtraRelease() {
	}

	private int getListTop() {
		return isCompactLayout() ? 83 : 100;
	}

	private void onExtraDraw() {
	}

	private int getTouchedItem() {
		// Returns -1 when the first pointer is not down.
		return touchDown[0] ? touchedItem : -1;
	}

	private void selectDefaultFont() {
		selectFont(false);
	}

	private void resetTouchState() {
		touchPhase = 0;
		touchIndex = -1;
		moveCount = 0;
		targetIndex = -1;
		startIndex = -1;
		pressedItem = -1;
		dragging = false;
	}

	// 画面の余白部分を黒で塗りつぶす
	private void drawMargins() {
		// Covers the area outside the 240 by 240 field. Nothing is drawn in immersive portrait.
		if (!portrait || !Jansui.immersive) {
			activity.setOverlayVisible(true);
			if (portrait) {
				if (topBarVisible) {
					renderer.beginBlock();
					fillRect(0, -topMargin, 240, topMargin, Color.rgb(0, 0, 0));
					renderer.endBlock();
				}
			} else {
				renderer.beginBlock();
				fillRect(-leftMargin, 0, leftMargin, 240, Color.rgb(0, 0, 0));
				fillRect(240, 0, rightMargin, 240, Color.rgb(0, 0, 0));
				renderer.endBlock();
			}
		}
	}

	private void updateHoldTimer() {
		// 60秒ごとにボタン13の表示を切り替える
		if (findButton(13) != -1 && state != -4) {
			// Zero means the 60-second period has not started yet.
			if (blinkStart == 0L) {
				blinkStart = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - blinkStart >= 60000L) {
				blinkOn ^= true;
				blinkStart = System.currentTimeMillis();
				setButtonLabel(13, blinkOn ? " \u7121\u6599\n\u30b2\u30fc\u30e0" : " Moco\n\u30b2\u30fc\u30e0");
			}
		}
		// 1秒以上の長押しを検出する
		if (state != -4 && !bannerShowing && dayCount >= 3) {
			if (isPlayState(state)) {
				if (!holding) {
					holding = true;
					holdStart = System.currentTimeMillis();
				}
			} else {
				holding = false;
				longPressed = false;
			}
			if (touchDown[0]) {
				holding = false;
				longPressed = false;
			}
			if (holding && System.currentTimeMillis() - holdStart >= 1000L) {
				longPressed = true;
			} else {
				longPressed = false;
			}
			if (Jansui.immersive) {
				activity.setOverlayVisible(longPressed);
			}
		}
	}

	private void drawToast() {
		if (dialogUntil != 0L) {
			String text = getToastText(toastFlag);
			// Adds 18 pixels of padding on each side and centres on the 240-pixel screen. y 108
			// with height 24 centres it vertically.
			int width = measureText(text) + 36;
			int x = (240 - width) / 2;
			fillRoundRect(x, 108, width, 24, Color.rgb(51, 51, 51));
			drawRoundRect(x, 108, width, 24, Color.rgb(255, 255, 0));
			drawText(text, x + 18, 114, Color.rgb(255, 255, 255));
		}
	}

	private void updateCountdown() {
		// A dialogUntil of 0 means no toast is shown.
		if (System.currentTimeMillis() >= dialogUntil && dialogUntil != 0L) {
			dialogUntil = 0L;
			needsRepaint = true;
		}
	}

	private void updateBanner() {
		updateCountdown();
		if (!bannerDone) {
			// 8秒経過したらバナーを閉じる
			if (bannerShowing && System.currentTimeMillis() - holdStart >= 8000L) {
				bannerShowing = false;
				bannerDone = true;
				needsRepaint = true;
			}
			switch (state) {
			case -10399:
			case 0:
				if (touchDown[0] && bannerShowing) {
					int x = touchX[0];
					int y = touchY[0];
					if (contains(bannerX, bannerWidth + bannerX, bannerY, bannerHeight + bannerY, x, y)) {
						// linkIndex + 1 must be below 20, the number of infoLines entries that are
						// read and saved.
						handleBannerTap((new String[] { infoLines[linkIndex + 1] })[0]);
					}
				}
				// The banner stays while in state 0 without skipBanner, or while the top bar is
				// hidden and scrollOffset is past 82. Otherwise it closes now.
				if (state != -10399 && !skipBanner || !topBarVisible && scrollOffset > 82) {
					break;
				}
				bannerShowing = false;
				bannerDone = true;
				needsRepaint = true;
				break;
			default:
				break;
			}
		}
	}

	private String getPresenceText() {
		return (flagBits & 1) != 0 ? "\u6709\u308a" : "\u7121\u3057";
	}

	private String getSleepText() {
		return coins == 0 ? "\u7aef\u672b\u8a2d\u5b9a" : "\u3057\u306a\u3044";
	}

	private String getSoftKeyPositionText() {
		return (flagBits & 4) != 0 ? "\u4e0b\u5074" : "\u4e0a\u5074";
	}

	/**
	 * Builds two or three entries: 0 only in landscape, 1 only in portrait on first launch, then
	 * always 2 and 3.
	 */
	private void buildOptionList() {
		optionCount = 0;
		if (!portrait) {
			optionIds[optionCount++] = 0;
		}
		if (portrait && firstLaunch) {
			optionIds[optionCount++] = 1;
		}
		optionIds[optionCount++] = 2;
		optionIds[optionCount++] = 3;
	}

	private void drawSystemDialog() {
		if (settingsDialog) {
			// Each option row takes 26 pixels, plus 44 for padding and the note. Three options
			// give a height of 122 starting at y 59.
			int height = optionCount * 26 + 44;
			int top = (240 - height) / 2;
			canvas.startPaint();
			drawDialogFrame(10, top, 220, height);
			selectDefaultFont();
			int y = top + 14;
			for (int row = 0; row < optionCount; row++) {
				drawOptionRow(row, y);
				y += 26;
			}
			y += 8;
			drawOutlinedCenteredText("\u203b\u30b9\u30ea\u30fc\u30d7\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9", y,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			canvas.endPaint();
		} else {
			canvas.startPaint();
			drawDialogFrame(10, 80, 220, 80);
			drawOutlinedCenteredText("\u672c\u5f53\u306b\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f", 90,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			selectDefaultFont();
			drawDialogButton(40, 120, 70, 26, 0);
			drawDialogButton(130, 120, 70, 26, 1);
			canvas.endPaint();
		}
	}

	// 設定または終了確認ダイアログを表示し、キー入力が終わるまで待つ
	private boolean showSystemDialog() {
		boolean result = false;
		if (Jansui.immersive) {
			activity.setOverlayVisible(true);
		}
		dialogShowing = true;
		// The quit dialog starts with yes selected.
		confirmQuit = true;
		// Polled in the loops below. It is volatile so that a write from another thread ends the
		// settings wait.
		calibrationRequested = false;
		savedLabelLeft = new String(leftLabel);
		savedLabelRight = new String(rightLabel);
		boardSnapshot = SpriteImage.create(getWidth(), getHeight());
		new GameCanvas(boardSnapshot).drawImage(backBuffer, 0, 0);
		if (settingsDialog) {
			setSoftKeyLabel(1, "OK");
			setSoftKeyLabel(2, "");
		} else {
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "");
		}
		refreshSoftKeys();
		updateButtonHighlights();
		canvas.setTextSize(12);
		drawSystemDialog();
		// Waits until every key is released, so the key that opened the dialog is not taken as a
		// choice.
		while (getKeyState() != 0) {
			sleepMillis(15L);
		}
		if (settingsDialog) {
			while (!calibrationRequested && (getKeyState() & 0x40) == 0) {
				// Flips the sleep setting between 0 and 1. optionValues[2] holds its display text.
				if ((getKeyState() & 0x80000) != 0) {
					coins ^= 1;
					optionValues[2] = getSleepText();
					drawSystemDialog();
					while (getKeyState() != 0) {
						sleepMillis(15L);
					}
				}
			}
			while ((getKeyState() & 0x40) != 0) {
				sleepMillis(15L);
			}
		} else {
			// Bits 0x10 and 0x20 flip the yes/no choice, and bit 2 confirms it.
			while ((getKeyState() & 2) == 0) {
				if ((getKeyState() & 0x10) == 0 && (getKeyState() & 0x20) == 0) {
					continue;
				}
				confirmQuit ^= true;
				drawSystemDialog();
				while (getKeyState() != 0) {
					sleepMillis(15L);
				}
			}
		}
		resetTouchState();
		clearInput();
		redrawMode = 3;
		// When calibration was requested the snapshot is not restored, because the calibration
		// screen redraws the whole display.
		if (!calibrationRequested) {
			new GameCanvas(backBuffer).drawImage(boardSnapshot, 0, 0);
			canvas.setMode(3);
			setSoftKeyLabel(1, savedLabelLeft);
			setSoftKeyLabel(2, savedLabelRight);
			refreshSoftKeys();
		}
		dialogShowing = false;
		saveConfig();
		if (settingsDialog) {
			activity.setOverlayVisible(false);
			saveConfig();
			if (calibrationRequested) {
				startCalibration();
			}
		} else {
			if (!confirmQuit) {
				activity.setOverlayVisible(false);
			}
			saveConfig();
			result = confirmQuit;
		}
		// The settings dialog always returns false. The quit dialog returns true when yes was
		// chosen.
		return result;
	}

	private void updateButtonHighlights() {
		for (int button = -1; button < 29; button++) {
			// Only buttons 14 to 18 are affected. Each one is redrawn only when its highlight
			// changes, under LockHolder.lock.
			if (14 <= button && button <= 18) {
				int index = findButton(button);
				if (index >= 0) {
					switch (state) {
					case -10399:
					case 0:
						if (!dialogShowing) {
							// A button is highlighted in states -10399 and 0 when no dialog is
							// shown and at least one soft key has a label. Everywhere else the
							// highlight is cleared.
							if (!buttonHighlighted[index]
									&& (!leftLabel.toString().equals("") || !rightLabel.toString().equals(""))) {
								buttonHighlighted[index] = true;
								synchronized (LockHolder.lock) {
									canvas.beginBlock();
									drawButton(button, false);
									canvas.endBlock();
								}
							}
							continue;
						}
						break;
					default:
						break;
					}
					if (buttonHighlighted[index]) {
						buttonHighlighted[index] = false;
						synchronized (LockHolder.lock) {
							canvas.beginBlock();
							drawButton(button, false);
							canvas.endBlock();
						}
					}
				}
			}
		}
	}

	private void startCalibration() {
		activity.setOverlayVisible(false);
		calibrationStep = 0;
		// Kept so calibration can return to the state it interrupted.
		stateBeforeCalibration = state;
		calibrationReset = false;
		state = -10340;
		calibrationStarted = true;
	}

	// タッチ位置調整画面を描画する
	private void drawCalibration() {
		renderer.setTextSize(12);
		if (calibrationStep >= 9) {
			setSoftKeyLabel(1, "\u8a2d\u5b9a");
			setSoftKeyLabel(2, "\u623b\u308b");
		} else {
			setSoftKeyLabel(1, calibrationStep == 0 ? "\u521d\u671f\u5316" : "");
			setSoftKeyLabel(2, "\u623b\u308b");
		}
		refreshSoftKeys();
		fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
		drawCenteredText("9\u3064\u306e\u25a1\u306e\u4e2d\u5fc3\u3092\u5de6\u4e0a\u304b\u3089\u9806\u306b\u30bf\u30c3\u30d7\u3002", 12,
				Color.rgb(255, 255, 255));
		if (calibrationReset) {
			fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
			drawCenteredText("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002", 160, Color.rgb(255, 255, 255));
		} else if (calibrationStep >= 9) {
			fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
			drawCenteredText("\u5b8c\u5168\u306a\u8abf\u6574\u3092\u3057\u305f\u3044\u5834\u5408\u3001\u753b\u9762\u306e\u5411\u304d\n\u3092\u5909\u3048\u305f\u969b\u306b\u306f\u518d\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
					152, Color.rgb(255, 255, 255));
		}
		for (int point = 0; point < 9; point++) {
			int x = calibrationPoints[point][0];
			int y = calibrationPoints[point][1];
			// Points already tapped are filled and the rest are outlined.
			if (point >= calibrationStep) {
				strokeRect(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
			} else {
				fillRect(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 0));
			}
			drawText("" + (point + 1), x - 3, y + 8, Color.rgb(255, 255, 255));
		}
	}

	// 設定を読み込み、起動回数と起動日を更新して保存する
	private void onLaunch() {
		loadConfig();
		lastScreenMode = orientation;
		// This is whole days since 1970, in UTC.
		int today = (int) (System.currentTimeMillis() / 86400000L);
		dayCount++;
		// The first three launches set seedValue to -2, -1 and 0. Later launches add 1 each time
		// and reset it to 0 after a gap of five days or more, e.g. last day 19000 and today 19005.
		if (dayCount > 3) {
			seedValue++;
			if (today - lastDay >= 5) {
				seedValue = 0;
				dayPassed = true;
			}
		} else {
			seedValue = dayCount - 3;
		}
		// A lastDay of 0 means no earlier launch was recorded, so this launch counts as a new day.
		if (lastDay == 0) {
			dayPassed = true;
		}
		lastDay = today;
		saveConfig();
	}

	private String getDeviceName() {
		return Build.PRODUCT + " " + Build.MODEL;
	}

	/**
	 * Reads in saveConfig's order. If the record is missing or short, fields keep their current
	 * values and the clamping below still runs.
	 */
	private void loadConfig() {
		int maxOrientation = 8;

		try {
			DataInputStream dis = AdManager.openInput("config", 0);

			// 画面モード取得
			orientation = dis.readInt();
			flagBits = dis.readInt();
			coins = dis.readInt();
			dayCount = dis.readInt();
			lastDay = dis.readInt();
			seedValue = dis.readInt();

			// タッチ位置の補正値
			for (int listener = 0; listener < 3; listener++) {
				cellX[listener] = dis.readInt();
				cellY[listener] = dis.readInt();
			}

			String andConfigKishu = dis.readUTF();

			dis.close();

			Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + andConfigKishu + " getConfigKishu() = " + getDeviceName());

			// API23以上で機種が変わっていた場合は座標設定を初期化する。
			if (Build.VERSION.SDK_INT >= 23 && !andConfigKishu.equals("") && !andConfigKishu.equals(getDeviceName())) {
				Log.i("MyTrace", "Init Config!");

				orientation = 0;
				for (int listener = 0; listener < 3; listener++) {
					cellX[listener] = 0;
					cellY[listener] = 0;
				}
			}
		} catch (Exception e) {
		}

		// 旧形式の画面モードを flagBits に変換する
		switch (orientation) {

		// Legacy modes 3, 4, 5 and 7 become mode 2 or 6 plus a flag bit.
		case 3: {
			flagBits |= 0x80;
			orientation = 2;
			break;
		}

		case 4: {
			flagBits |= 0x200;
			orientation = 2;
			break;
		}

		case 5: {
			flagBits |= 0x100;
			orientation = 2;
			break;
		}

		case 7: {
			flagBits |= 0x80;
			orientation = 6;
			break;
		}

		default: {
			break;
		}

		}

		// 不正値処理
		orientation = (orientation < 8) ? orientation : maxOrientation;
		orientation = (orientation > 0) ? orientation : 0;

		coins = (coins < 1) ? coins : 1;			// 0～1
		coins = (coins > 0) ? coins : 0;

		for (int listener = 0; listener < 3; listener++) {
			// Offsets beyond 16 in either direction are discarded.
			if ((cellX[listener] > 0 ? cellX[listener] : -cellX[listener]) > 16) {
				cellX[listener] = 0;
			}
			if ((cellY[listener] > 0 ? cellY[listener] : -cellY[listener]) > 16) {
				cellY[listener] = 0;
			}
		}

	}

	private void saveConfig() {

		try {
			int listener = 0;
			DataOutputStream dos = AdManager.openOutput("config", 0);

			// Both branches write lastScreenMode, so a change to orientation alone is not stored.
			if (lastScreenMode != orientation) {
				dos.writeInt(lastScreenMode);
			} else {
				dos.writeInt(orientation);
			}
			dos.writeInt(flagBits);
			dos.writeInt(coins);
			dos.writeInt(dayCount);
			dos.writeInt(lastDay);
			dos.writeInt(seedValue);
			for (; listener < 3; listener++) {
				dos.writeInt(cellX[listener]);
				dos.writeInt(cellY[listener]);
			}
			// The device name is stored so that loadConfig can clear the touch offsets after a
			// device change.
			dos.writeUTF(getDeviceName());
			dos.close();
			AdManager.commit();

		} catch (Exception e) {
		}

	}

	private void endThread() {
		// State -4 marks the end, and updateHoldTimer skips its work in that state.
		state = -4;
		activity.exitApp();
		gameThread = null;
	}

	/**
	 * Handles at most one pending item per call, dialogOpen2 first. Returns false when nothing was
	 * pending.
	 */
	private boolean consumePending() {
		boolean consume = true;

		if (dialogOpen2) {
			dialogOpen2 = false;
			pendingCode = 1;
			pendingArgument = "";
		}

		else if (textInputPending) {
			textInputPending = false;
			showTextInputDialog(nameText);
		}

		else {
			consume = false;
		}

		return consume;
	}

	private void loadDefaults() {
		loadData();
		byte lastPhase = phase;

		// セーブ領域を初期化する
		if (colorA != 1) {
			// The 6500 zero bytes cover the 592-byte fixed part of the layout plus two length
			// bytes for each of the twenty strings, so the reload below reads zero for every
			// field.
			clearSlot(0, 6500, 0);
			loadData();
			nextAction = 4;
			phase = lastPhase;
			saveData();
			// saveData does not update the markers in memory, so colorB is forced away from 2 to
			// make the next block also reset the best scores.
			colorB = -1;
		}

		// Sets every grid entry and levelBest to 8800. levelBonus keeps its loaded value.
		if (colorB != 2) {
			for (int icol = 0; icol < 4; icol++) {
				for (int level = 0; level < 10; level++) {
					grid[icol][level] = 8800;
				}
				levelBest[icol] = 8800;
			}
			saveData();
		}

		// After a wipe colorD is still 0 from the reload, so clearOnStart is cleared and saved
		// too.
		if (colorD != 1) {
			clearOnStart = false;
			saveData();
		}

		if (clearOnStart) {
			menuCursor = 1;
		}

		// The cursor and current index both start on the saved board type.
		cursor = currentIndex = boardType;

		setSlotValue(0, 100, true);
		setSlotValue(1, 1000, true);
		setSlotValue(2, 500, false);
		random = new Random();
		state = -2;
	}

	// 改行を含むテキストの最大行幅を求める
	private int measureText(String text) {
		int start = 0;
		int maxWidth = 0;

		while (true) {
			int posNewLine = text.indexOf('\n', start);
			if (posNewLine == -1) {
				break;
			}
			int lineWidth = renderer.measure(text.substring(start, posNewLine));
			if (lineWidth >= maxWidth) {
				maxWidth = lineWidth;
			}
			start = posNewLine + 1;
		}

		// The last line has no trailing newline, so it is measured after the loop.
		int lineWidth = renderer.measure(text.substring(start));
		return lineWidth >= maxWidth ? lineWidth : maxWidth;

	}

	// 画面中央にウィンドウを表示して本文を描画し、本文の下端のY座標を返す
	private int drawMultiline(String text, int extraHeight, int width, boolean highlighted) {
		// Each newline adds a 14-pixel line. With one line and no extra height, the window is 48
		// high at y 96 and the return value is 122.
		int height = countChar(text, '\n') * 14 + 48 + extraHeight;
		int x = (240 - width) / 2;
		int y = (240 - height) / 2;
		drawWindow(x, y, width, height, highlighted);
		drawTextRow(text, y + 8);
		return y + 8 + (countChar(text, '\n') + 1) * 14 + 4;
	}

	private String adjustSoftKeyLabel(int key, String label) {
		// The key argument is not used. The label is only replaced in states 0, 1 and -1.
		return (state == 0 || state == 1 || state == -1) && label.equals("\u7d42\u4e86") ? "\u7aef\u672b\n\u8a2d\u5b9a" : label;
	}

	private void drawMark(int x, int y) {
		renderer.drawRegion(markImage, x, y, 0, 0, 11, 11);
	}

	// 指定レコードを0で埋める
	private void clearSlot(int record, int size, int mode) {
		try {
			DataOutputStream stream = AdManager.openOutput("" + record, mode);
			while (size-- > 0) {
				stream.writeByte(0);
			}
			stream.close();
			AdManager.commit();
		} catch (Exception e) {
		}
	}

	private void drawTile(int x, int y, int tile, int unused) {
		// A tile of 0 is an empty cell. Bit 0x1000 draws the back instead of a face.
		if (tile != 0) {
			if ((tile & 0x1000) != 0) {
				renderer.drawImage(tileBackImage, x, y);
			} else {
				renderer.drawImage(tileBaseImage, x, y);
				// The low nibble is a 1-based column of 16-pixel cells and the next nibble a row
				// of 22-pixel cells, e.g. 0x23 draws from (32, 44). The face sits 1 pixel inside
				// the base image.
				renderer.drawRegion(tileImage, x + 1, y + 1, ((tile & 0xf) - 1) * 16, ((tile & 0xf0) >> 4) * 22, 16, 22);
			}
		}
	}

	private void strokeRect(int x, int y, int width, int height, int color) {
		renderer.setColor(color);
		renderer.drawRect(x, y, width, height);
	}

	// 選択中は黄色、それ以外はグラデーションで塗る
	private void drawButtonBackground(int x, int y, int width, int height, boolean selected) {
		int row = 0;
		if (darkTheme) {
			if (selected) {
				fillRect(x, y, width, height, Color.rgb(255, 255, 0));
			} else {
				fillRect(x, y, width, height, Color.rgb(0, 0, 0));
				int innerWidth = width - 1;
				int innerHeight = height - 1;
				for (; row < innerHeight; row++) {
					// The divisor runs from 50 on the top row to 65 on the bottom, so the grey
					// falls from 238 to 183. A height of exactly 2 makes innerHeight - 1 zero.
					fillRect(x, y + row, innerWidth, 1,
							Color.rgb(11900 / (row * 15 / (innerHeight - 1) + 50), 11900 / (row * 15 / (innerHeight - 1) + 50),
									11900 / (row * 15 / (innerHeight - 1) + 50)));
				}
			}
		} else if (selected) {
			fillRect(x, y, width, height, Color.rgb(255, 255, 0));
		} else {
			fillRect(x, y, width, height, Color.rgb(0, 0, 0));
			int innerWidth = width - 1;
			int innerHeight = height - 1;
			for (; row < innerHeight; row++) {
				// The divisor runs from 50 to 85, so the colour goes from (80, 160, 255) at the
				// top to (47, 94, 150) at the bottom.
				fillRect(x, y + row, innerWidth, 1,
						Color.rgb(4000 / (row * 35 / (innerHeight - 1) + 50), 8000 / (row * 35 / (innerHeight - 1) + 50),
								12750 / (row * 35 / (innerHeight - 1) + 50)));
			}
		}
	}

	private void setSlotValue(int slot, int value, boolean enabled) {
		slotValues[slot] = value;
		slotEnabled[slot] = enabled;
	}
}
