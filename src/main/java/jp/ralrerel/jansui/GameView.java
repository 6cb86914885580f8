package jp.ralrerel.jansui;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.util.Calendar;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    // View constructor and screen context

    static Context appContext;

    public static GameCanvas canvas;

    // Layout and screen fields

    public int lastScreenMode;
    public int orientation;
    public int flagBits;
    public int coins;
    int activityMode;
    String nameText;

    // Game and menu state

    private int state = -10341; // menu state
    private String blankLabelLeft = "　　"; // blank label (left)
    private String blankLabelRight = "　　"; // blank label (right)

    private int scrollOffset;
    private boolean touchActive;
    private int menuCursor; // main menu cursor
    private int cursor;
    private int currentIndex;
    private boolean soundEnabled;
    private int touchX;
    private int touchY;
    private int touchStartX;
    private int touchStartY;
    private int keyRepeat;
    private boolean keyHeld;
    private String statusText;
    private int pageIndex;
    private int elapsedMillis; // game time
    private boolean resumeRequested;
    private boolean hintShown;
    private boolean paused;
    private boolean firstLaunch;
    private byte colorMode;
    private int counter;
    private byte colorRed;
    private byte colorGreen;
    private byte colorBlue;
    private byte colorAlpha;

    // Graphics objects

    SpriteImage titleImage;
    SpriteImage backgroundImage;
    SpriteImage baseImage;
    SpriteImage glyphSprites;
    SpriteImage bannerImage;
    SpriteImage allImage;
    SpriteImage cardImage;
    SpriteImage backBuffer;
    SpriteImage splashImage;
    SpriteImage menuArrowImage;
    SpriteImage headerImage;

    private SpriteImage offscreen;
    private SpriteImage imageBase;
    private SpriteImage imageYUp;
    private SpriteImage imageYDown;
    private SpriteImage imageYLeft;
    private SpriteImage imageYRight;
    private SpriteImage imageYLabel2;
    private SpriteImage imageYLabel3;
    private SpriteImage imageLabel4;
    private SpriteImage imageYEnter;
    private SpriteImage imageYBase1;
    private SpriteImage imageYBase2;
    private SpriteImage imageUp;
    private SpriteImage imageDown;
    private SpriteImage imageLeft;
    private SpriteImage imageRight;
    private SpriteImage imageLabel2;
    private SpriteImage imageEnter;
    private SpriteImage imageMGames;
    private SpriteImage imageYMini;
    private SpriteImage boardSnapshot;
    private SpriteImage inputImage;

    private GameCanvas renderer;
    private Jansui activity;
    GameData gameData;

    // Board data (GAMEMAIN)

    private int firstCol;
    private int firstRow;
    private int animFrame;
    private int dragRow;
    private int minCol;
    private int maxCol;
    private int minRow;
    private int maxRow;
    private int cursorCol;
    private int bestScore;
    private int prevCursorX;
    private int prevCursorY;
    private int mismatchCount;
    private int cardsLeft;
    private int boardType;
    private int lifeCount;
    private int resultRank;
    private boolean boardLocked;
    private boolean isDragging;
    private boolean resetPending;
    private boolean cursorMovePending;
    private boolean hintActive;
    private int menuIndex; // selected item in page list
    private boolean clearOnStart;
    private int cols; // number of kinds of cards
    private int frameTick;
    private int baseY;
    private int boardWidth; // board width
    private int boardHeight; // board height
    private int[][] grid = new int[4][10];
    private int[] hitCounts = new int[4];
    private int[] stepCounts = new int[4];
    private int[] cardUseCount = new int[22];
    private int[][] board = new int[8][11]; // game board data
    private boolean[] cardFlipped = new boolean[26];
    private boolean[] cardMatched = new boolean[26];
    private long[] cardTimes = new long[26];

    private final String[] mainMenuItems = {
        "ゲーム開始",
        "成績表示",
        "遊び方",
        "サイト"
    }; // main menu (MAIN)
    private final String[] levelNames = {
        "普通1",
        "普通2",
        "上級1",
        "上級2"
    }; // menu name table
    private final String[] endMenuItems = {
        "普通1",
        "普通2",
        "上級1",
        "上級2"
    };
    private String[] pageTitles = {
        "最初から(#)",
        "タイトルに戻る",
        "終了する"
    }; // ending menu

    // Dialog and input

    private boolean dialogOpen;
    private int dialogX;
    private int dialogY;
    private boolean dialogShown;
    private int dialogW;
    private int dialogH;
    private int nextMode;
    private int nextAction;
    private int dialogResult;
    private int popupMode;
    private boolean escapeFlag;
    private long dialogUntil;

    // Threads and timing

    private int sdkVersion = Build.VERSION.SDK_INT;
    private Thread gameThread;
    private int frameDelay;
    private int frameCounter;
    private long lastTickTime;
    private long lastAdTime;
    private long lastTouchTime;
    private long lastLeftTouchTime;
    private long lastRightTouchTime;
    private long lastBottomTouchTime;
    private volatile boolean running;
    private volatile boolean quitRequested; // stop request

    // Drawing flags

    private boolean needsRedraw;
    private boolean redrawHeader;
    private boolean redrawFooter;
    private boolean forcePortraitKeys;
    private boolean redrawButtons;
    private boolean drawReady;
    private boolean surfaceReady;
    private boolean assetsLoaded;
    private boolean baseReady;
    private boolean keyMode;
    private int menuX;
    private int menuY;
    private int menuRows;
    private int menuCols;

    // Input and pointers

    private int keyCount;
    private int lastKeyCode;
    private int keyIndex = 0;
    private boolean[] keyPressed = new boolean[7];
    private boolean[] keyReleased = new boolean[7];
    private int[] keyImages = new int[7];
    private int[] keyColors = new int[7];
    private int[] clickX = new int[3];
    private int[] clickY = new int[3];
    private StringBuffer logBuffer = new StringBuffer("");
    private StringBuffer inputBuffer = new StringBuffer("");
    private int lastClockMinute = 0;
    private boolean[] pointerDown = new boolean[4];
    private boolean[] pointerMoved = new boolean[4];
    private boolean[] pointerUp = new boolean[4];
    private boolean[] pointerHeld = new boolean[4];
    private int[] pointerX = new int[4];
    private int[] pointerY = new int[4];
    private int[] pointerStartX = new int[4];
    private int[] pointerStartY = new int[4];
    private int[] pointerIds = new int[4];
    private int[] pointerTimes = new int[4];
    private PointerTracker audioHelper;

    // Layout and transform

    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int hintX;
    private int offsetY;
    private int adWidthPx;
    private int adHeightPx;
    private int barTop;
    private int barHeight;
    private float scale;
    private float trackX;
    private float trackY;
    private boolean landscape;
    private boolean portraitLocked;
    private boolean autoRotate;
    private boolean labelVariant;

    // Random

    Random random;

    // Key and touch flags

    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean selectPressed;
    private boolean softLeftPressed;
    private boolean softRightPressed;
    private boolean backPressed;
    private boolean menuPressed;
    private boolean searchPressed;
    private boolean repeatEnabled;
    private boolean trackballMoved;
    private boolean touchMoved;
    private boolean busy;
    private boolean longPressed;
    private int backoffCount;
    private boolean resumePending;
    private boolean pausedByUser;
    private boolean soundMuted;
    private boolean vibrationEnabled;
    private float viewWidth;
    private float viewHeight;
    private boolean layoutChanged;
    private int btnL;
    private int btnR;
    private int btnBottom;
    private int btnHeight;
    private boolean touchDown;
    private boolean touchUp;
    private boolean longTouch;
    private boolean doubleTap;
    private boolean scrollLocked;
    private boolean demoMode;
    private boolean showFps;
    private boolean clockVisible;
    private boolean batteryVisible;
    private boolean soundPlaying;
    private boolean musicEnabled;
    private boolean effectsEnabled;
    private boolean autoSave;
    private boolean helpShown;
    private boolean exitConfirmed;

    // Buttons and slots

    private int buttonCount;
    private boolean buttonsVisible;
    private boolean buttonsDirty;
    private int[] slotX = new int[29];
    private int[] slotY = new int[29];
    private int[] buttonW = new int[29];
    private int[] buttonH = new int[29];
    private int[] buttonImage = new int[29];
    private int[] buttonColor = new int[29];
    private int[] buttonTextX = new int[29];
    private int[] buttonTextY = new int[29];
    private int[] buttonIds = new int[29];
    private boolean[] buttonEnabled = new boolean[29];
    private boolean[] buttonPressed = new boolean[29];
    private StringBuffer[] slotLabels = new StringBuffer[29];

    // Movement and trackball

    private int lastX;
    private int lastY;
    private int deltaX;
    private int deltaY;
    private boolean swipeActive;
    private boolean swipeDone;
    private long lastTrackballTime;
    private boolean trackLeft;
    private boolean trackRight;
    private boolean trackMoved;
    private long lastTrackTime;
    private long holdStart;

    // Menu entries

    private boolean entriesVisible;
    private int bannerMode;
    private boolean upEnabled;
    private boolean downEnabled;
    private long arrowAnimTime;
    private long blinkStart;
    private boolean blinking;
    private boolean settingsChanged;
    private boolean rotationChanged;
    private boolean clockChanged;
    private boolean orientationApplied;
    private boolean settingsOpen;
    private int bannerLeft;
    private int bannerTop;
    private String savedName;
    private String savedScoreText;
    private boolean menuScrolled;
    private int rowHeight;
    private int pendingCode;
    private int pendingPage;
    private boolean inputPending;
    private boolean inputReady;
    private int bannerWidth;
    private int boxHeight;
    private int hintCount;
    private int itemCount;
    private int arrowAnchor;
    private int menuCountTemp;
    private int msgIndex;
    private int entryCount;
    private int entryScroll;
    private boolean[] entryEnabled = new boolean[16];
    private int[] entryX = new int[16];
    private int[] entryY = new int[16];
    private int[] entryW = new int[16];
    private int[] entryH = new int[16];
    private int[] buttonIds2 = new int[16];
    private int[] entryType = new int[16];
    private String[] menuLabels = new String[16];
    private String[] menuHints = new String[16];
    private int[] menuItems = new int[4];

    // Scrolling and text input

    private int scrollFrom;
    private int scrollTo;
    private int scrollStep;
    private int scrollPos;
    private boolean scrollUp;
    private boolean scrollDown;
    EditText inputField;
    private String inputText;
    private int inputLength;
    private boolean keyboardShown;
    boolean keyboardRequested;
    private boolean nameEdited;
    private int infoPage;
    private int infoPages;
    private int infoScroll;
    private boolean infoVisible;
    private int infoX;
    private int infoY;
    private String[] infoLines = new String[20]; // info screen line data

    // Cell positions

    private int[] cellXs = new int[9];
    private int[] cellYs = new int[9];
    final int[][] cellPositions = {{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200},
            {120, 200}, {200, 200}};

    private boolean gamePlaying;
    private int anchorX; // mark position
    private int anchorY; // mark position
    private int anchorZ; // mark position

    private SurfaceHolder holder;

    /**
     * コンストラクタ
     */
    public GameView( Context context ) {
        super( context );

        appContext = context;

        gameThread = null;
        holder = getHolder();
        holder.addCallback( this );
        setFocusable( true );
        setFocusableInTouchMode( true );

        // マルチタッチ対応チェック

        if (sdkVersion >= 5)
        {
        	audioHelper = new PointerTracker();
        }
    }

	/**
	 * Draw the whole board or update only the cursor move.
	 */
	private void refreshBoard() {
		// Priority order: a pending reset redraws only the score bar, a pending move redraws only
		// the two cursor cells, and otherwise the whole board is drawn.
		if (resetPending) {
			resetPending = false;
			drawScoreBar();
		} else if (cursorMovePending) {
			cursorMovePending = false;
			// Erases the old cursor before drawing the new one. The previous position is then
			// updated so the next move erases the right cell.
			drawCursor(prevCursorX, prevCursorY, false);
			drawCursor(cursorCol, bestScore, true);
			prevCursorX = cursorCol;
			prevCursorY = bestScore;
		} else {
			drawHeader();
			drawScoreBar();
			for (int row = 0; row < boardHeight; row++) {
				for (int col = 0; col < boardWidth; col++) {
					drawCell(col, row);
				}
			}
			// In the result state (150) the board is drawn without a cursor.
			if (state != 150) {
				drawCursor(cursorCol, bestScore, true);
			}
		}
	}

	/**
	 * コード 29〜32 をキー 4 / 5 として処理
	 */
	private void playEffect(int effect)
	{
    	// 29 and 31 both release key 4. 30 and 32 both release key 5. Other codes do nothing.
    	switch(effect) {
    	
	    	case 29:
	   			releaseKey(4);
	    		break;
	    	
	    	case 30:
	   			releaseKey(5);
	    		break;
	    		
	    	case 31:
	   			releaseKey(4);
	    		break;
	    		
	    	case 32:
	   			releaseKey(5);
	    		break;

	    	default:
	    		break;
    		
    	}
	}

	/**
	 * Map a button id to its sprite index, or -1.
	 */
	private int toSpriteIndex(int value) {
		switch (value) {
		case 0: return 2;
		case 1: return 3;
		case 2: return 4;
		case 3: return 5;
		case 4: return 1;
		case 12: return 25;
		case 11: return 24;
		case 10: return 23;
		case 9: return 22;
		case 19: return 8;
		case 27: return 16;
		case 24: return 13;
		case 28: return 17;
		case 25: return 14;
		case 22: return 11;
		case 26: return 15;
		case 6: return 7;
		case 21: return 10;
		case 23: return 12;
		case 20: return 9;
		case 5: return 6;
		case 7: return 20;
		case 8: return 21;
		// Returns -1 for any id not listed, and callers must check for it.
		default: return -1;
		}
	}

	/**
	 * 状態処理
	 */
	private void handleState()
	{
    	switch(state) {
	    case 110: // メインメニュー
	    	refreshBoard();
			
			break;
		
	    case 150: // ゲーム結果
			setTextField(1, "次へ");
			setTextField(2, "");
			flushClicks();
			renderer.drawImage(cardImage, 38, 100);
			break;
			
		case 160: // ゲームモード
			setTextField(1, "");
			setTextField(2, "戻る");
			flushClicks();

			// レベル名表示

			drawCenteredLine("ゲームモード：" + levelNames[boardType], 64);

			// 縦メニュー

			drawMenu(pageTitles, menuIndex);
			
			break;

		}
	}

	/**
	 * まだ 4 枚未満のカード種別をランダムに選ぶ
	 */
	private int pickRandomCard()
	{
		// Retries until it finds a kind used fewer than 4 times, then counts it. This ends only
		// while the board has no more than cols × 4 cells, which setBoardSize keeps exactly equal.
		int index;
		do {
			index = randomBelow(cols);
		} while (cardUseCount[index] >= 4);
		cardUseCount[index]++;
		return index;
	}

	/**
	 * 指定 ID のボタンのオフセット値を取得
	 */
	private int getSlotValue(int id) {
		int index = indexOfSlot(id);
		// id must appear among the first buttonCount entries of buttonIds. Otherwise the index is
		// -1 and the array access throws.
		return getButtonOffsets(id, slotX[index], slotY[index])[1];
	}

	/**
	 * ランダムなカード値を取得
	 */
	private int nextCardValue()
	{
		return getIconIndex(pickRandomCard());
	}

	/**
     * 種別ボタンの位置取得
     **/
    private int indexOfSlot (int id)
    {
        for (int i = 0; i < buttonCount; i++)
        {
            if (buttonIds[i] == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * ボタン ID に対応する画像を取得
     **/
    private SpriteImage getSprite(int id)
    {
    	SpriteImage image = null;
    	
    	if (landscape)
    	{
	    	switch(id)
	    	{
	    		case 0:
	    			image = imageYUp;
	    			break;
	    			
	    		case 1:
	    			image = imageYDown;
	    			break;
	    			
	    		case 2:
	    			image = imageYLeft;
	    			break;
	    			
	    		case 3:
	    			image = imageYRight;
	    			break;
	    			
	    		case 4:
	    			image = imageYEnter;
	    			break;
	    			
	    		case 5:
	    		case 6:
	    			// Picks between the two landscape label images by labelVariant.
	    			image = labelVariant ? imageYLabel3 : imageYLabel2;
	    			break;
	    			
	    		case 7:
	    		case 8:
	    		case 9:
	    		case 10:
	    			image = imageLabel4;
	    			break;
	    			
	    		case 11:
	    		case 12:
	    			image = imageEnter;
	    			break;
	    			
	    		case 13:
	    			image = imageMGames;
	    			break;
	    			
	    		case 20:
	    		case 21:
	    		case 22:
	    		case 23:
	    		case 24:
	    		case 25:
	    		case 26:
	    		case 27:
	    		case 28:
	    			// Uses the mini image only if slot 20 exists and sits above hintX. In
	    			// portrait, ids 20 to 28 have no case, and unlisted ids return null.
	    			image = (indexOfSlot(20) != -1 && slotY[indexOfSlot(20)] < hintX) ? imageYMini : imageLabel4;
	    			break;
	    	}
    	}
    	else
    	{
	    	switch(id)
	    	{
	    		case 0:
	    			image = imageUp;
	    			break;
	    			
	    		case 1:
	    			image = imageDown;
	    			break;
	    			
	    		case 2:
	    			image = imageLeft;
	    			break;
	    			
	    		case 3:
	    			image = imageRight;
	    			break;
	    			
	    		case 4:
	    		case 11:
	    		case 12:
	    			image = imageEnter;
	    			break;
	    			
	    		case 5:
	    		case 6:
	    			image = imageLabel2;
	    			break;
	    			
	    		case 7:
	    		case 8:
	    		case 9:
	    		case 10:
	    			image = imageLabel4;
	    			break;
	    			
	    		case 13:
	    			image = imageMGames;
	    			break;
	    	}
    	}

    	// Applied last, so for ids 0 to 4 it overrides both the landscape and portrait choices.
    	if (forcePortraitKeys)
    	{
	    	switch(id)
	    	{
	    		case 0:
	    			image = imageUp;
	    			break;
	    			
	    		case 1:
	    			image = imageDown;
	    			break;
	    			
	    		case 2:
	    			image = imageLeft;
	    			break;
	    			
	    		case 3:
	    			image = imageRight;
	    			break;
	    			
	    		case 4:
	    			image = imageEnter;
	    			break;	    			
	    	}
    	}
	    	
    	return image;
    }

    /**
     * ステージ種別からボードサイズを取得（MAIN）
     */
    private void setBoardSize()
    {
        // The default branch covers modes 0 and 1 and any other value. Only 2 and 3 use the large
        // board.
        switch (boardType)
        {
            case 2:
            case 3:
                // 上級

                cols = 22;
                frameTick = 16;
                baseY = 29;
                boardWidth = 11;
                boardHeight = 8;
                break;

            default:
                // 普通

                cols = 12;
                frameTick = 36;
                baseY = 49;
                boardWidth = 8;
                boardHeight = 6;
                break;
        }        
    }

    /**
     * getBarY() に対する百分率を計算
     * @param value 百分率
     * @return 計算結果値
     */
    private int percentOf(int value)
    {
        // Multiplies before dividing so integer division loses less. Example: getBarY() = 480 and
        // value = 25 gives 120.
        return (getBarY()) * value / 100;
    }

	/**
	 * ゲーム開始
	 */
	private void startNewGame()
	{
    	clearOnStart = false;

    	saveData();
    	
		// The previous cursor is set to the current one, so the first move erases a cell that
		// really had the cursor.
		prevCursorX = cursorCol;
		prevCursorY = bestScore;
		computeBounds();
		resetPending = false;
		cursorMovePending = false;
		state = 110;

        // ソフトキー

        setTextField(1, "");
        setTextField(2, "ﾒﾆｭｰ");
        flushClicks();

        hideCard(1);
		markCardRevealed(1);

        // 時間取得

        lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Build a new shuffled board.
	 */
	private void setupBoard() {
		setTitles("", "");
		// The board mode comes from the menu cursor, so cursor must already be 0 to 3.
		boardType = cursor;
		setBoardSize();

		for (int i = 0; i < 22; i++) {
			cardUseCount[i] = 0;
		}

		// The whole 8 × 11 array is cleared, so on the smaller board every cell outside boardWidth
		// × boardHeight stays 0.
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 11; x++) {
				board[y][x] = 0;
			}
		}

		// 0x1000: card is face down
		for (int y = 0; y < boardHeight; y++) {
			for (int x = 0; x < boardWidth; x++) {
				// Bit 0x1000 marks a card as face down; the low bits are the card kind. Every cell
				// starts face down, and the grid holds exactly four of each kind: 8 × 6 = 48 = 12
				// kinds × 4, and 11 × 8 = 88 = 22 kinds × 4.
				board[y][x] = nextCardValue() | 0x1000;
			}
		}

		int lastRow = boardHeight - 1;
		// Each cell of the bottom row is swapped with a random cell, possibly itself.
		for (int x = 0; x < boardWidth; x++) {
			int randRow = randomBelow(boardHeight);
			int randCol = randomBelow(boardWidth);
			int temp = board[lastRow][x];
			board[lastRow][x] = board[randRow][randCol];
			board[randRow][randCol] = temp;
		}

		for (int y = 0; y < boardHeight - 1; y++) {
			for (int x = 0; x < boardWidth; x++) {
				// All cells still carry 0x1000 here, so comparing whole values is the same as
				// comparing kinds. This is one pass, and a swap can place a new equal pair next to
				// cells already checked.
				if (board[y][x] == board[y + 1][x]) {
					int randRow = randomBelow(boardHeight);
					int randCol = randomBelow(boardWidth);
					int temp = board[y][x];
					board[y][x] = board[randRow][randCol];
					board[randRow][randCol] = temp;
				}
			}
		}

		for (int y = 0; y < boardHeight; y++) {
			for (int x = 0; x < boardWidth - 1; x++) {
				if (board[y][x] == board[y][x + 1]) {
					int randRow = randomBelow(boardHeight);
					int randCol = randomBelow(boardWidth);
					int temp = board[y][x];
					board[y][x] = board[randRow][randCol];
					board[randRow][randCol] = temp;
				}
			}
		}

		cursorCol = 0;
		bestScore = 0;
		elapsedMillis = 0;
		cardsLeft = boardWidth * boardHeight;
		mismatchCount = 0;
		boardLocked = false;
		pageIndex = 0;

		renderer.beginDraw();
		drawBoardGrid();
		renderer.endDraw();

		// Modes 1 and 3 show every card face up for a moment first.
		if (boardType == 1 || boardType == 3) {
			waitFrames(300);
			renderer.beginDraw();
			for (int y = 0; y < boardHeight; y++) {
				for (int x = 0; x < boardWidth; x++) {
					// The face-down bit is cleared only while the cell is drawn and then set
					// again, so the preview never changes the board data.
					board[y][x] &= ~0x1000;
					drawCell(x, y);
					board[y][x] |= 0x1000;
				}
			}
			renderer.endDraw();
			waitFrames(5000);
		}

		resetIdleTimer();
		startNewGame();

		// Reset again after startNewGame, so the preview wait is not counted as play time.
		elapsedMillis = 0;
	}

	/**
     * 種別ボタンの描画
     **/
    private void redrawSlot (int id)
    {
        // Same rule: an id with no slot gives -1 and the access throws.
        int index = indexOfSlot(id);
        drawButton(id, buttonPressed[index]);
    }

    /**
     * ゲーム終了処理
     */
    private void finishRound()
    {
        setTextField(1, "");
        setTextField(2, "");
        flushClicks();
        state = 150;
        resetPending = false;
        cursorMovePending = false;

        resetIdleTimer();

        // Saved before the score is inserted and again after the counters change. loadData in
        // between reads back the stored table.
        saveData();

        // 時間からポイントを計算

        pageIndex = 10000 - (elapsedMillis / 1000);

	    // ハイスコア判定

        if (pageIndex > grid[boardType][0]) {
            paused = true;
        }

        // スコア挿入位置を取得

        counter = insertScore(pageIndex, boardType);
        loadData();

        // ゲーム回数更新

        lifeCount++;

        // 次回起動状態をセット（指定ステージ）

        cursor = currentIndex = boardType;

        menuCursor = 0;
        clearOnStart = false;
	    saveData();

        hideCard(1);
    }

    /**
     * ボタン種別からボタン位置取得
     **/
    private int findEntry(int id)
    {
        for (int i = 0; i < entryCount; i++)
        {
            if (buttonIds2[i] == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     *  常に 0 を返す
     */
    private int getZero(int param)
    {
        return 0;
    }

    /**
     * 次の画面向き設定値を取得（4 と 6 は飛ばす）
     */
    private int nextRotation(int current)
    {
        int i;
        int[] values = {
            1, 2, 4, 6
        };

        for (i = 0; i < 4; i++)
        {
            if (values[i] == current)
                break;
        }
        // A value not in the table restarts the search from index -1, so the result is 1.
        if (i >= 4)
            i = -1;

        // Entries 4 and 6 are skipped, so the result cycles 1 → 2 → 1. Example: from 6, index 3
        // wraps to 0 and gives 1. From 2, indexes 2 and 3 are skipped and it wraps to 1.
        do
        {
            i++;
            i = i >= 4 ? 0 : i;
        }
        while (values[i] == 4 || values[i] == 6);

        return values[i];
    }

    /**
     * 盤面に残っているカードの上下左右の端を取得
     */
    private void computeBounds()
    {
    	// 上端

        top:
        for (int i = 0; i < boardHeight; i++)
        {
            for (int j = 0; j < boardWidth; j++)
            {
                if (board[i][j] != 0)
                {
                    minRow = i;
                    break top;
                }
            }
        }

        // 左端
        
        left:
        for (int j = 0; j < boardWidth; j++)
        {
            for (int i = 0; i < boardHeight; i++)
            {
                if (board[i][j] != 0)
                {
               		minCol = j;
                    break left;
                }
            }            
        }

        // 下端
        
        bottom:
        for (int i = 0; i < boardHeight; i++)
        {
            for (int j = 0; j < boardWidth; j++)
            {
                // Walks from the bottom-right corner, so the first hit is the lowest row that
                // still has a card.
                if (board[boardHeight - 1 - i][boardWidth - 1 - j] != 0)
                {
                    maxRow = boardHeight - 1 - i;
                    break bottom;
                }
            }
        }

        // 右端

        right:
        for (int j = 0; j < boardWidth; j++)
        {
            for (int i = 0; i < boardHeight; i++)
            {
                // Walks columns from the right, so the first hit is the rightmost column that
                // still has a card.
                if (board[boardHeight - 1 - i][boardWidth - 1 - j] != 0)
                {
               		maxCol = boardWidth - 1 - j;
                    break right;
                }
            }
        }
    }

    /**
     * 選択した２つのブロックがあっているか判定
     */
    private void checkPair()
    {
        // Both cells are compared with the face-down bit in the same state, so equal values mean
        // equal kinds.
        if (board[firstRow][firstCol] == board[dragRow][animFrame])
        {
        	// あってる

            board[firstRow][firstCol] = 0;
            board[dragRow][animFrame] = 0;
            cardsLeft -= 2;
            // Each found pair adds fewer points as mistakes grow. Example: 5 misses gives 25. From
            // 30 misses on, a pair adds zero or less.
            pageIndex += 30 - mismatchCount;
            if (cardsLeft <= 0)
            {
            	// クリア

                finishRound();
            }

            // This runs after finishRound as well. On an empty board no cell is nonzero, so the
            // bounds keep their last values.
            computeBounds();
        }
        else
        {
        	// 違う

            mismatchCount++;
            // A wrong pair is turned face down again by setting the bit back.
            board[firstRow][firstCol] |= 0x1000;
            board[dragRow][animFrame] |= 0x1000;
        }
        isDragging = false;
    }

    /**
     * ＯＫボタンが押されたいるかを判断
     **/
    private boolean isSelectKey(int code)
    {
        switch (code)
        {
        	// The two negative codes, 0 and 5 all count as the select key.
        	case -10399:
        	case -10398:
        	case 0:
        	case 5:
        		return true;
        	default:
        		return false;
        }
    }

    /**
     * ボタン文字列取得
     **/
    private String getDirectionLabel(int direction)
    {
        switch (direction)
        {
         	 case 1:
        		 return "向き\n(横)";
         	 case 2:
        		 return "向き\n(縦)";
         	 case 6:
        		 return " 向き\n(自動)";
        	default:
        		return "画面\n回転";
        }
    }

    // ****************************************
    // メイン、サブメニュー処理（MAIN）
    // ****************************************

    /**
     * メニュー表示状態かどうか
     */
    private boolean isMenuState()
    {
        switch (state)
        {
        case  110:
        case 160:
            return true;
        default:
            return false;
        }
    }

    /**
     * アイドル時間リセット
     */
    private void resetIdleTimer()
    {
        // Sets the idle frame delay back to 3.
        frameDelay = 3;
    }

    /**
     * 何もしない
     */
    private void doNothing()
    {
    }

    /**
     * メニュー選択によるアクションを実行
     */
	private void runMenuAction(int index)
	{
		switch (menuItems[index])
		{
			case 0:
				// Bit 0 of flagBits turns the clock on or off, and bit 2 (value 4) is toggled by
				// item 1.
				flagBits = flagBits ^ 1;
				// Sets lastClockMinute to 0 so the next updateClock redraws at once.
				lastClockMinute = 0;
				menuLabels[index] = getFlagLabel();
				drawClock((flagBits & 1) != 0);
				break;

			case 1:
				flagBits = flagBits ^ 4;
				menuLabels[index] = getSideLabel();
				break;

			case 2:
				// Flips bit 0 of coins, and the label is rebuilt to match.
				coins ^= 1;
				menuLabels[index] = getTerminalLabel();
				break;

			case 3:
				// Only sets the volatile flag, and the running thread reads it.
				quitRequested = true;
				break;
		}
	}

	/**
	 * Redraw the clock when the minute changes.
	 */
	private void updateClock() {
		boolean clockOn = (flagBits & 1) != 0 || demoMode;
		// Java gives && higher precedence, so a lastClockMinute of 0 forces the check even in
		// landscape or when the clock is off.
		if (!landscape && clockOn || lastClockMinute == 0) {
			if (state != -4) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// Minutes since midnight, for example 13:05 gives 785. At 00:00 the value is 0,
				// the same as the force-redraw marker, so every call during that minute redraws.
				int minute = calendar.get(Calendar.MINUTE) + hour * 60;

				if (lastClockMinute != minute || lastClockMinute == 0) {
					lastClockMinute = minute;
					drawClock(clockOn);
				}
			}
		}
	}

}
