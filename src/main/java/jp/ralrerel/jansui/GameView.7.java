package jp.ralrerel.jansui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

/**
 * ゲーム画面の描画と入力処理を行うビュー。
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/** コンテキスト */
	static Context appContext;
	/** 文字描画用キャンバス */
	public static GameCanvas canvas;
	private int stageNumber;
	/** タイトルメニューのカーソル */
	private int menuCursor;
	/** レベル選択のカーソル */
	private int cursor;
	/** 終了メニューのカーソル */
	private int currentIndex;
	private boolean confirmed;
	private int gameStage;
	private int lastInput;
	private String statusText;
	private int scoreValue;
	/** 経過時間(ms) */
	private int elapsedMillis;
	private boolean paused;
	/** 点滅表示 */
	private boolean blinkOn;
	private boolean soundEnabled;
	private int counter;
	private int bestTime;
	/** 残り牌数 */
	private int cardsLeft;
	private boolean timerPending;
	private boolean resetPending;
	private boolean animating;
	/** メニューのカーソル */
	private int menuIndex;
	private boolean clearOnStart;
	private int menuCount;
	private int clockSetting;
	private int sleepSetting;
	private int subKeySetting;
	private int menuItemCount;
	private int dialogAnswer;
	/** サウンド設定(0で消音) */
	private int nextAction;
	/** 再描画が必要かどうか */
	private boolean needsRedraw;
	private int animFrame2;
	private int inputCount;
	/** 盤面の幅 */
	private int boardWidth;
	/** 盤面の高さ */
	private int boardHeight;
	/** メニュー画面から終了したかどうか */
	private boolean exitFromMenu;
	private int cellCount;
	/** 前回のタイマー時刻 */
	private long lastTickTime;
	/** サーフェスの準備ができたかどうか */
	private volatile boolean running;
	/** 描画マシン */
	private GameCanvas renderer;
	private Jansui activity;
	private float viewWidth;
	private float viewHeight;
	/** 横向きレイアウト */
	private boolean compactLayout2;
	private boolean keyMode;
	/** ランダムクラス */
	Random random;
	/** お知らせ表示までのカウント */
	private int noticeCount;
	/** お知らせ選択用の値 */
	private int seedValue;
	/** 方向キー等が使われたかどうか */
	private boolean dpadUsed;
	private boolean backRequested;
	/** タイトルでメニューを表示中かどうか */
	private boolean menuShown;
	/** バックキーとメニューキーを入れ替えるかどうか */
	private boolean swapBackMenu;
	GameData support;
	private int buttonCount;
	/** 左端の2回目のタッチ待ち */
	private boolean leftEdgeArmed;
	/** 右端の2回目のタッチ待ち */
	private boolean rightEdgeArmed;
	/** 下端の2回目のタッチ待ち */
	private boolean bottomEdgeArmed;
	private long lastLeftTouchTime;
	private long lastRightTouchTime;
	private long lastBottomTouchTime;
	/** 中央付近をタッチした時刻 */
	private long lastTouchTime;
	/** タイトル画像 */
	SpriteImage titleImage;
	/** お知らせ表示開始時刻 */
	private long holdStart;
	private boolean noticeStarted;
	private boolean noticeShown;
	private boolean noticeHidden;
	/** お知らせ枠x座標 */
	private int boxX;
	/** お知らせ枠y座標 */
	private int boxY;
	/** お知らせ枠幅 */
	private int boxW;
	/** お知らせ枠高さ */
	private int boxH;
	/** 表示中のお知らせ */
	private int msgIndex;
	/** タッチされた牌の列 */
	private int hitX;
	/** タッチされた牌の行 */
	private int hitY;
	SpriteImage tileImage;
	SpriteImage frameImage;
	/** 背景画像 */
	SpriteImage baseImage;
	SpriteImage digitImage;
	SpriteImage tileSheet;
	/** 残り牌数の見出し画像 */
	SpriteImage leftImage;
	/** 画面の向き */
	public int orientation;
	public int displayWidth;
	public int displayHeight;
	public int displayScale;
	private boolean initialized;
	private int anchorX;
	private int anchorY;
	private int anchorZ;
	private String blankLabelLeft = "\u3000\u3000";
	private String blankLabelRight = "\u3000\u3000";
	/** 動作モード */
	private int state = -10341;
	/** ハイスコア */
	private int[][] highScores;
	/** 盤面 */
	private int[][] board;
	private final String[] mainMenuItems;
	private final String[] levelNames;
	private final String[] endMenuItems;
	private String[] pageTitles;
	private boolean[] cardRevealed;
	private int[] cardValues;
	private int[] channelPan;
	/** タッチ位置補正値(x) */
	private int[] cellX;
	/** タッチ位置補正値(y) */
	private int[] cellY;
	private StringBuffer logBuffer;
	private StringBuffer inputBuffer;
	private boolean[] bigMove;
	private boolean[] cornerHidden;
	private int[] buttonIds;
	private boolean[] slotLocked;
	private boolean[] itemDown;
	/** 設定画面の項目 */
	private int[] menuItems;
	final int[][] layoutTable;
	/** お知らせ文 */
	private String[] infoLines;

	    private void handleSelectKey(int key) {
	        switch (key) {
	        case 1:
	            switch (menuIndex) {
	            case 0:
	                setupBoard();
	                return;

	            case 1:
	                menuCursor = 1;
	                hideCard(1);
	                state = 0;
	                return;

	            case 2:
	                exitApp();
	                return;

	            default:
	                return;
	            }

	        case 3:
	            // The menu cursor wraps in both directions.
	            menuIndex = menuIndex >= pageTitles.length - 1 ? 0 : menuIndex + 1;
	            break;

	        case 2:
	            menuIndex = menuIndex <= 0 ? pageTitles.length - 1 : menuIndex - 1;
	            break;

	        case 7:
	            setTitles("", "ﾒﾆｭｰ");
	            timerPending = false;
	            resetPending = false;
	            state = 110;
	            break;

	        default:
	            break;
	        }
	        return;
	    }

	private void drawMessageBox(int x, int y) {
	       drawNameBanner();
	        if (noticeHidden || noticeCount < 3) {
	            return;
	        }

	        if (!noticeStarted) {
	            noticeStarted = true;
	            // The notice is chosen once per showing and is always an even index from 0 to 18,
	            // so infoLines needs at least 19 entries.
	            msgIndex = 2 * (seedValue % 10 <= 0 ? -(seedValue % 10) : seedValue % 10);
	            holdStart = System.currentTimeMillis();
	        }

	        int savedState = canvas.getFontSize();
	        canvas.setFontSize(12);

	        String msgText = infoLines[msgIndex];

	        int lineCount = 0;
	        for (int i = 0; i < msgText.length(); i++) {
	            if (msgText.charAt(i) == '\n') {
	                lineCount++;
	            }
	        }

	        int boxWidth = measureText(msgText) + 24;
	        // One line per '\n' plus one. A two-line notice gives a box (1 + 1) * 14 + 32 = 60 px
	        // high.
	        int boxHeight = (lineCount + 1) * 14 + 32;

	        drawBar(x, y, boxWidth, boxHeight, Color.argb(176, 0, 0, 0));

	        boxX = x;
	        boxY = y;
	        boxW = boxWidth;
	        boxH = boxHeight;

	        drawTextAt("ミニお知らせ", x + 8, y + 6, Color.rgb(255, 255, 0));
	        drawTextAt(infoLines[msgIndex], x + 12, y + 24, Color.rgb(255, 255, 255));

	        // The caller's font size is restored so the notice's 12 pt size does not leak into
	        // later drawing.
	        canvas.setFontSize(savedState);
	        noticeShown = true;
	        return;
	    }

	    private void exitApp() {
	        confirmed = false;
	        exitFromMenu = false;
	        // The exit is flagged as coming from a menu only for title-type states when BACK was
	        // not requested.
	        if (state == 0 || state == 1 || state == -1) {
	            if (!backRequested) {
	                exitFromMenu = true;
	            }
	        }
	        if (runDialog()) {
	            toggleMusic(false);
	            renderer.beginFrame();
	            drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
	            drawCenteredText("終了処理中...", 60, Color.rgb(255, 255, 255));
	            renderer.endFrame();
	            try {
	                // The short pause lets the "終了処理中" frame be shown before the save runs.
	                Thread.sleep(100L);
	            } catch (Exception ignore) {
	            }
	            saveData();
	            renderer.beginFrame();
	            renderer.setFontSize(12);
	            msgIndex = 2 * ((seedValue + 5) % 10);
	            setTextField(1, "ｱｸｾｽ");
	            setTextField(2, "");
	            flushClicks();
	            drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
	            drawCenteredText("アプリを終了しました", 60, Color.rgb(255, 255, 255));
	            drawCenteredText("ミニお知らせ", 120, Color.rgb(255, 255, 255));
	            showMessageDialog(infoLines[msgIndex], 150, Color.rgb(255, 255, 255));
	            renderer.endFrame();
	            // State -4 makes mapKeyForEnd remap keys on the final screen.
	            state = -4;
	            drawPauseOverlay();
	        }
	    }

	    private void handleTitleKey(int key) {
	        // All keys are ignored while an animation frame count is pending.
	        if (animFrame2 > 0) {
	            needsRedraw = false;
	            return;
	        }

	        switch (state) {
	        default:
	            break;

	        case 0:
	            // Title input is ignored until at least two inputs have been counted.
	            if (inputCount < 2) {
	                break;
	            }

	            switch (key) {
	            case 1:
	                // The first select only reveals the menu. A later select activates the
	                // highlighted item.
	                if (menuShown) {
	                    switch (menuCursor) {
	                    case 0:
	                        state = 1;
	                        break;

	                    case 1:
	                        counter = -99;
	                        state = 2;
	                        break;

	                    case 2:
	                        state = 12;
	                        gameStage = 1;
	                        break;

	                    case 3:
	                        String urlAd = new String[] { "http://www.maker.example/" }[0];
	                        openUrl(urlAd);
	                        break;

	                    default:
	                        break;
	                    }
	                } else {
	                    menuShown = true;
	                }
	                break;

	            case 6:
	                // Cycles the sound setting 0..5, where 0 means muted, and saves it at once.
	                nextAction = (byte) (nextAction >= 5 ? 0 : nextAction + 1);
	                toggleMusic(nextAction > 0);
	                saveData();
	                break;

	            case 7:
	                exitApp();
	                break;

	            case 2:
	                menuCursor = menuCursor <= 0 ? mainMenuItems.length - 1 : menuCursor - 1;
	                break;

	            case 3:
	                menuCursor = menuCursor >= mainMenuItems.length - 1 ? 0 : menuCursor + 1;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 1:
	            switch (key) {
	            case 7:
	                state = 0;
	                break;

	            case 1:
	                if (clearOnStart) {
	                    confirmed = false;
	                    state = 14;
	                    lastInput = 2;
	                } else {
	                    setupBoard();
	                }
	                break;

	            case 3:
	                cursor = cursor >= levelNames.length - 1 ? 0 : cursor + 1;
	                break;

	            case 2:
	                cursor = cursor <= 0 ? levelNames.length - 1 : cursor - 1;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 2:
	            switch (key) {
	            case 1:
	                counter = -99;
	                state = 5;
	                break;

	            case 7:
	                state = 0;
	                break;

	            case 3:
	                currentIndex = currentIndex >= endMenuItems.length - 1 ? 0 : currentIndex + 1;
	                break;

	            case 2:
	                currentIndex = currentIndex <= 0 ? endMenuItems.length - 1 : currentIndex - 1;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 110:
	            handleMove(key);
	            break;

	        case 150:
	            handleCommand(key);
	            break;

	        case 160:
	            handleSelectKey(key);
	            break;
	        }

	        return;
	    }

	    private void drawSettingRow(int row, int labelY) {
	        String label = "";
	        String value = "";

	        // Only items 0..3 have labels. Any other value draws an empty label and value.
	        switch (menuItems[row]) {
	        case 0:
	            label = "時計表示";
	            value = getFlagLabel();
	            break;

	        case 1:
	            label = "サブキー位置";
	            value = getSideLabel();
	            break;

	        case 2:
	            label = "画面スリープ" + (keyMode ? "(#)" : "");
	            value = getTerminalLabel();
	            break;

	        case 3:
	            label = "タッチ位置";
	            value = "調整する";
	            break;
	        }

	        drawOutlinedText2(label, 28, labelY + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
	        addEntry(128, labelY, 80, 22, row, value);
	    }

	    private void refreshScreen() {
	        redraw();
	    }

	private void handleTimerEvent(int event) {
        if (event == 1) {
            elapsedMillis += 1000;
            long now = System.currentTimeMillis();
            // 1秒を超えて遅れた分を加算する
            long drift = (now - lastTickTime) - 1000L;
            if (drift > 0L) {
                elapsedMillis = (int) (drift + elapsedMillis);
            }
            lastTickTime = now;
            timerPending = true;
            needsRedraw = true;
            return;
        }
        // Event 2 is acted on only while a pair animation is running, and the flag is cleared
        // before checking so the pair is judged once.
        if (event == 2 && animating) {
            animating = false;
            checkPair();
            beginBusy();
            refreshBoard();
            endBusy();
            return;
        }
    }

	    private boolean handleStateTransition(int mode, int param) {
	        boolean handled = false;
	        switch (mode) {
	        case 0:
	            // A state of -10340 handles the input and redraws. Any other state reports the
	            // event as unhandled.
	            if (state == -10340) {
	                handleState(param);
	                handled = true;
	            }
	            if (state == -10340) {
	                renderer.beginFrame();
	                drawStateScreen();
	                renderer.endFrame();
	                handled = true;
	            }
	            return handled;

	        case 3:
	            if (state == -10340) {
	                renderer.beginFrame();
	                drawStateScreen();
	                renderer.endFrame();
	                return true;
	            }
	            return false;

	        default:
	            return false;
	        }
	    }

	/**
	 * Each mode owns 48 bytes of record "0" starting after a 4-byte header, enough for the ten
	 * 4-byte scores written here; mode 2, for example, starts at 4 + 2 * 48 = 100. Returns the new
	 * 1-based rank, or 0 if the score does not make the table or the record cannot be opened.
	 */
	private int insertScore(int score, int mode) {
		int rank = 0;
		int offset = 4 + mode * 48;
		DataOutputStream dos;

		try {
			dos = AdManager.openOutput("0", offset);
		} catch (Exception e) {
			return 0;
		}

		boolean placed = false;
		int src = 0;

		try {
			// Exactly ten ints are always written. The new score goes into the first slot whose
			// score it equals or beats, so it ranks ahead of ties. From then on src lags slot by
			// one, so the old tenth score is dropped.
			for (int slot = 0; slot < 10; ++slot) {
				if (score >= highScores[mode][slot] && !placed) {
					dos.writeInt(score);
					placed = true;
					rank = slot + 1;
				} else {
					dos.writeInt(highScores[mode][src]);
					++src;
				}
			}

			dos.close();
			AdManager.commit();

			// The table is read back from storage so highScores matches what was actually saved. A
			// failure here leaves the in-memory table unchanged but still returns the computed
			// rank.
			DataInputStream dis = AdManager.openInput("0", offset);

			for (int i = 0; i < 10; i++) {
				highScores[mode][i] = dis.readInt();
			}

			dis.close();
		} catch (Exception e) {
			// 保存に失敗しても順位はそのまま返す
		}

		return rank;
	}
	private void drawTitleScreen() {
		this.renderer.drawImage(this.titleImage, 0, 0);
		if (menuShown) {
			drawMenuCentered(mainMenuItems, 110, menuCursor);
		} else if (blinkOn) {
			drawCenteredOutlined("PUSH SELECT!", 140, Color.rgb(255, 255, 255),
					Color.rgb(0, 0, 0));
		}
		{
			drawCenteredOutlined("(C)Sample-Studio Ver.1.2", 226,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
		drawMessageBox(4, 4);
	}
	private void applyOrientation(int orientParam) {
	    Log.i("MyTrace", "orient = " + orientParam + " andConfigOrient = " + orientation);
	    Configuration cfg = getResources().getConfiguration();
	    orientation = orientParam;
	    // The surface callbacks set running back to true. The loop below waits for that, and it
	    // never returns if the surface is not recreated.
	    running = false;
	    pauseFor(250L);
	    // A new orientation is requested only when the current configuration (2 = landscape) does
	    // not already match. Otherwise no configuration change will arrive, so the surface is
	    // rebuilt directly.
	    if (((orientation == 1 || orientation == -1) && cfg.orientation != 2)
	            || (orientation != 1 && orientation != -1 && cfg.orientation == 2)) {
	        orientation = orientParam;
	        switch (orientParam) {
	        case -1:
	        case 1:
	            // 0 requests landscape and 1 requests portrait.
	            activity.setRequestedOrientation(0);
	            break;
	        default:
	            activity.setRequestedOrientation(1);
	            break;
	        }
	        updateOrientation(orientation, (int) viewWidth, (int) viewHeight);
	    } else {
	        updateOrientation(orientation, (int) viewWidth, (int) viewHeight);
	        createSurface(getWidth(), getHeight());
	    }
	    while (!running) {
	        pauseFor(50L);
	    }
	    needsRedraw = true;
	    logBuffer = null;
	    inputBuffer = null;
	    logBuffer = new StringBuffer("");
	    inputBuffer = new StringBuffer("");
	    buttonCount = 0;
	    cellCount = 0;
	    cornerHidden[0] = false;
	    buildMenuItems();
	    // Per-slot touch state for all 29 slots is reset because the layout has changed.
	    for (int i = 0; i < 29; ++i) {
	        buttonIds[i] = 0;
	        slotLocked[i] = false;
	        itemDown[i] = false;
	    }
	    drawScreen();
	}
	private void drawOptionScreen() {
		this.renderer.drawImage(this.titleImage, 0, 0);
		drawMenuCentered(levelNames, 110, cursor);
		{
			drawCenteredOutlined("(C)Sample-Studio Ver.1.2", 226,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
		drawCenteredLine("2は最初に牌が全て\n表示されるモードです。", 182);
	}
	private void markCardRevealed(int idx) {
        cardRevealed[idx] = true;
        // Revealing a card also copies its value into channelPan at the same index.
        channelPan[idx] = cardValues[idx];
    }
	private boolean findTouchedCell(int touchX, int touchY) {
	    // A ninth row is searched only when bigMove[0] is set. There are always 11 columns.
	    int maxRow = 8;
	    if (bigMove[0]) {
	        maxRow = 9;
	    }

	    for (int r = 0; r < maxRow; r++) {
	        for (int c = 0; c < 11; c++) {
	            int cellX = rowOffset(c, r);
	            int cellY = rowY(c, r);

	            // The first pass uses the exact 20 x 26 px tile face and only non-empty cells. An
	            // exact hit always wins over the wider passes below.
	            if (cellX <= touchX && touchX <= cellX + 19 && cellY <= touchY
	                    && touchY <= cellY + 25 && board[r][c] != 0) {
	                hitX = c;
	                hitY = r;
	                return true;
	            }
	        }
	    }

	    // 見つからなければ判定範囲を広げて探す
	    for (int r = 0; r < maxRow; r++) {
	        for (int c = 0; c < 11; c++) {
	            int cellX = rowOffset(c, r);
	            int cellY = rowY(c, r);

	            if (cellX - 8 <= touchX && touchX <= cellX + 11
	                    && cellY <= touchY && touchY <= cellY + 41 && board[r][c] != 0) {
	                hitX = c;
	                hitY = r;
	                return true;
	            }
	        }
	    }

	    for (int r = 0; r < maxRow; r++) {
	        for (int c = 0; c < 11; c++) {
	            int cellX = rowOffset(c, r);
	            int cellY = rowY(c, r);

	            // The last pass omits the board[r][c] != 0 check, so it can return an empty cell.
	            if (cellX - 16 <= touchX && touchX <= cellX + 3
	                    && cellY - 16 <= touchY && touchY <= cellY + 61) {
	                hitX = c;
	                hitY = r;
	                return true;
	            }
	        }
	    }

	    return false;
	}

	private void drawEndScreen() {
		this.renderer.drawImage(this.titleImage, 0, 0);
		drawMenuCentered(endMenuItems, 110, currentIndex);
		{
			drawCenteredOutlined("(C)Sample-Studio Ver.1.2", 226,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void hideCard(int idx) {
        cardRevealed[idx] = false;
    }

	/** 画面端の続けてのタッチを画面外のx座標に置き換える */
	private int filterNearLeftTouch(int x) {
		if (this.compactLayout2||Jansui.touchAssistOff) {
			return x;
		}
		long nowTime = System.currentTimeMillis();
		// Edge remapping stays off for 1200 ms after a touch in the central band (24..215), so
		// ordinary play near the edge is not altered.
		if (nowTime - lastTouchTime < 1200L) {
			return x;
		}
		// A touch at 0..19 that comes within 600 ms of a touch just left of the screen (-24..-1)
		// is moved to -8. The armed flag is computed after any remap, so a remapped -8 keeps the
		// next touch armed as well.
		if (nowTime - lastLeftTouchTime < 600L) {
			if (leftEdgeArmed && 0 <= x && x < 20) {
				Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=-8");
				x = -8;
			}
			leftEdgeArmed = -24 <= x && x < 0;
		} else {
			leftEdgeArmed = false;
		}
		lastLeftTouchTime = nowTime;
		if (nowTime - lastRightTouchTime < 600L) {
			if (rightEdgeArmed && 220 <= x && x < 240) {
				Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=248");
				x = 248;
			}
			rightEdgeArmed = 240 <= x && x <= 263;
		} else {
			rightEdgeArmed = false;
		}
		lastRightTouchTime = nowTime;
		if (24 <= x && x < 216) {
			lastTouchTime = nowTime;
		}
		return x;
	}
	private void drawLogo() {
		this.renderer.drawImage(this.baseImage, 0, 0);
	}

	/** 画面下端の続けてのタッチを画面外のy座標に置き換える */
	private int filterNearBottomTouch(int y) {
		// This filter works only in the compact layout, and the left/right filter only outside it,
		// so a touch is remapped on at most one axis.
		if (this.compactLayout2==false||Jansui.touchAssistOff) {
			return y;
		}
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastTouchTime < 1200L) {
			return y;
		}
		// Same rule as the left edge: 220..239 becomes 248 within 600 ms of a touch at 240..263.
		if (nowTime - lastBottomTouchTime < 600L) {
			if (bottomEdgeArmed && 220 <= y && y < 240) {
				Log.i("MyTrace", "getNearTouchY y=" + y + " -> y=248");
				y = 248;
			}
			bottomEdgeArmed = 240 <= y && y <= 263;
		} else {
			bottomEdgeArmed = false;
		}
		lastBottomTouchTime = nowTime;
		if (24 <= y && y < 216) {
			lastTouchTime = nowTime;
		}
		return y;
	}
	private void drawCardLogo() {
        renderer.drawImage(baseImage, 0, 0);
    }
	/** 補正値を位置に応じて補間してx座標を補正する */
	private int applyEaseA(int v) {
        // Piecewise-linear correction: the full cellX[0] below 40, the full cellX[2] from 200 up,
        // and a blend of neighbouring values between them. At v = 80 the correction is the average
        // of cellX[0] and cellX[1]. Integer division truncates toward zero.
        return v < 40 ? v - cellX[0]
                : (v < 120)
                        ? v
                                - (cellX[1] * (v - 40) + cellX[0] * (120 - v))
                                / 80
                        : (v < 200)
                                ? v
                                        - (cellX[1] * (200 - v) + cellX[2]
                                                * (v - 120)) / 80
                                : v - cellX[2];
    }
	private void playTransitionEffect() {
        int step = 0;

        setTextField(1, "");
        setTextField(2, "");
        flushClicks();

        // Eight frames are drawn. Each of the 12 bar positions, mirrored at 240 - pos on both
        // axes, grows 4 px per frame and starts one frame later per pair of positions. At step 4
        // the first bar is 8 px wide at x = 1.
        for (int t = 0; t < 32; t += 4) {
            renderer.beginFrame();

            int idx = 0;
            for (int pos = 5; pos < 120; pos += 10) {
                int size = (step - idx / 2) * 2;
                int x1 = pos - size / 2;
                int x2 = 240 - pos - size / 2;

                if (size > 0) {
                    drawBar(x1, 0, size, 240, Color.rgb(0, 0, 0));
                    drawBar(x2, 0, size, 240, Color.rgb(0, 0, 0));
                    drawBar(0, x1, 240, size, Color.rgb(0, 0, 0));
                    drawBar(0, x2, 240, size, Color.rgb(0, 0, 0));
                }
                idx++;
            }

            renderer.endFrame();
            waitFrames(25);
            step += 2;
        }
    }

	/** 補正値を位置に応じて補間してy座標を補正する */
	private int applyEaseB(int v) {
        // Same interpolation as applyEaseA, using the cellY corrections for the y axis.
        return v < 40 ? v - cellY[0]
                : (v < 120)
                        ? v
                                - (cellY[1] * (v - 40) + cellY[0] * (120 - v))
                                / 80
                        : (v < 200)
                                ? v
                                        - (cellY[1] * (200 - v) + cellY[2]
                                                * (v - 120)) / 80
                                : v - cellY[2];
    }

    private void drawHeader() {
        drawCardLogo();
        // The header strip is the top 19 px of the 240 px wide screen. drawScoreBar clears only
        // its right half.
        drawBar(0, 0, 240, 19, Color.rgb(0, 0, 0));
        renderer.drawImage(leftImage, 4, 2);
        drawDigitString((new StringBuilder()).append("").append(cardsLeft).toString(), 64, 2);
    }

	private int mapKeyCode(int keyCode) {
		int mapped = 1;
		// 設定によりバックキーとメニューキーを入れ替える
		if (swapBackMenu) {
			// BACK (4) and MENU (82) are swapped before any mapping, so the custom lookup also
			// sees the swapped code.
			if (keyCode == 4) {
				keyCode = 82;
			} else if (keyCode == 82) {
				keyCode = 4;
			}
		}

		// D-pad and gamepad codes only record that directional input was used, then fall through
		// to the normal mapping.
		switch (keyCode) {
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 99:
		case 100:
		case 108:
		case 109:
			dpadUsed = true;
			// fall through
		default: {
			int custom = lookupKey(keyCode);
			if (custom != -1) {
				mapped = custom;
			} else if (!KeyCharacterMap.deviceHasKey(108) || keyCode != 4) {
				switch (keyCode) {
				case 1:
				case 29:
				case 65:
				case 82:
				case 94:
				case 100:
				case 131:
				case 133:
					mapped = 6;
					break;

				case 2:
				case 4:
				case 27:
				case 47:
				case 95:
				case 99:
				case 132:
				case 134:
					mapped = 7;
					break;

				case 7:
					mapped = 8;
					break;

				case 8:
					mapped = 9;
					break;

				case 9:
					mapped = 10;
					break;

				case 10:
					mapped = 11;
					break;

				case 11:
					mapped = 12;
					break;

				case 12:
					mapped = 13;
					break;

				case 13:
					mapped = 14;
					break;

				case 14:
					mapped = 15;
					break;

				case 15:
					mapped = 16;
					break;

				case 16:
					mapped = 17;
					break;

				case 17:
				case 50:
				case 109:
					mapped = 18;
					break;

				case 18:
				case 30:
				case 108:
					mapped = 19;
					break;

				case 19:
				case 37:
					mapped = 2;
					break;

				case 20:
				case 41:
					mapped = 3;
					break;

				case 21:
				case 38:
				case 45:
				case 102:
					mapped = 4;
					break;

				case 22:
				case 39:
				case 40:
				case 44:
				case 103:
					mapped = 5;
					break;

				// Centre, space and enter keep the default 1, the select key.
				case 23:
				case 62:
				case 66:
					break;

				case 32:
				case 96:
					mapped = 20;
					break;

				case 34:
				case 97:
					mapped = 21;
					break;

				case 52:
				case 101:
					mapped = 23;
					break;

				case 54:
				case 98:
					mapped = 22;
					break;

				default:
					mapped = -1;
					break;
				}
			}
			break;
		}

		// Volume keys map to -1 so they are not consumed as game input.
		case 24:
		case 25:
			mapped = -1;
			break;
		}

		return mapped;
	}
	private void drawScoreBar() {
        drawBar(120, 0, 120, 19, Color.rgb(0, 0, 0));
        drawDigitString(formatTime(elapsedMillis / 1000), 146, 2);
    }

	private int mapKeyForEnd(int key) {
		// On the final screen, key 7 acts as select and key 20 as key 6.
		if (state == -4) {
			if (key == 7) {
				return 1;
			}
			if (key == 20) {
				return 6;
			}
		}
		return passThrough(key);
	}

	private void drawBoardGrid() {
        drawHeader();
        drawScoreBar();
        renderer.beginFrame();

        int idx = 0;
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                drawCell(col, row);
                // Every sixth cell, starting with the first, is flushed and followed by a pause so
                // the board appears gradually.
                if (idx++ % 6 == 0) {
                    renderer.endFrame();
                    waitFrames(30);
                    renderer.beginFrame();
                }
            }
        }

        renderer.endFrame();
        waitFrames(30);
        // The method returns with a frame begun, so the caller must end it.
        renderer.beginFrame();
    }

}
