package jp.ralrerel.jansui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * The view is both the surface callback and the game loop: surfaceCreated builds the drawing
 * surface and starts a thread that runs run on this object, and every screen and input handler
 * below is driven from that loop.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    // View constructor and screen context

    static Context appContext;

    /**
     * The same object as renderer; createSurface assigns both together, so the two names draw into
     * the same back buffer.
     */
    public static GameCanvas canvas;

    // Layout and screen fields

    public int lastScreenMode;
    /**
     * Rotation setting: 1 and 2 are the two fixed rotations, 6 is automatic, and 0 means not yet
     * chosen (detectOrientation picks one); loadConfig turns the older values 3, 4, 5 and 7 into
     * flag bits.
     */
    public int orientation;
    /**
     * Setting bits saved in the config: 1 shows the clock, 4 selects the sub key position, 0x10
     * keeps the screen on, 0x40 and 0x80 are the button swaps toggled by buttons 14 to 16, 0x100
     * selects sideMode and 0x200 keyMode.
     */
    public int flagBits;
    /**
     * The sleep setting, kept at 0 or 1 by loadConfig and flipped by the settings dialog;
     * getSleepText shows its text.
     */
    public int coins;
    int activityMode;
    String nameText;

    // Game and menu state

    private int state = -10341; // menu state
    private String leftTitle = "　　"; // blank label (left)
    private String rightTitle = "　　"; // blank label (right)

    private int scrollOffset;
    private boolean touchActive;
    private int menuCursor; // main menu cursor
    /**
     * Index into levelNames chosen on the mode screen; setupBoard copies it into boardType, so it
     * must stay within 0 to 3.
     */
    private int levelCursor;
    /**
     * Mode whose best five drawRankingScreen shows and whose score is sent to the ranking server.
     */
    private int scoreLevel;
    private boolean soundEnabled;
    private int touchX;
    private int touchY;
    private int touchStartX;
    private int touchStartY;
    private int keyRepeat;
    private boolean keyHeld;
    private String statusText;
    /**
     * Accumulates 30 minus the mismatch count for each matched pair during play; finishRound then
     * overwrites it with the time-based score.
     */
    private int roundScore;
    private int elapsedMillis; // game time
    private boolean resumeRequested;
    private boolean hintShown;
    /**
     * Set by finishRound when the round beats the best score of its mode; it switches the ranking
     * screen between registering a score and only viewing the ranking.
     */
    private boolean canRegister;
    private boolean firstLaunch;
    private byte colorMode;
    /**
     * Rank that insertScore returned for the last round (1 to 10, or 0 when not placed), or -99
     * when the best five were opened from the menu, which sends the back key to the mode list
     * instead of the title.
     */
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
    /**
     * Full-size bitmap that GameCanvas draws into; showSystemDialog copies it into boardSnapshot
     * and copies it back afterwards to restore the screen under the dialog.
     */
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
    /**
     * Copy of the screen taken before a system dialog, restored when the dialog or the calibration
     * screen closes.
     */
    private SpriteImage boardSnapshot;
    private SpriteImage inputImage;

    private GameCanvas renderer;
    private Jansui activity;

    // Board data

    private int firstCol;
    private int firstRow;
    /**
     * Column and row of the second card; checkPair compares the two cells.
     */
    private int secondCol;
    private int secondRow;
    /**
     * Bounds of the cells that still hold a card, recomputed by computeBounds; cursor movement
     * wraps within them and the edge jumps go to them.
     */
    private int minCol;
    private int maxCol;
    private int minRow;
    private int maxRow;
    private int cursorCol;
    private int cursorRow;
    /**
     * Cell where the cursor was last drawn, so a cursor move can erase it before drawing the new
     * position.
     */
    private int prevCursorX;
    private int prevCursorY;
    /**
     * Number of wrong pairs so far in this round; each later match scores 30 minus this value.
     */
    private int mismatchCount;
    /**
     * Cards still on the board; a round ends when a match brings it to zero or below.
     */
    private int cardsLeft;
    /**
     * Board mode 0 to 3: 0 and 1 use the small board, 2 and 3 the large one, and 1 and 3 show
     * every card face up before play.
     */
    private int boardType;
    /**
     * Count of finished rounds, stored with the game data.
     */
    private int gamesPlayed;
    private int resultRank;
    /**
     * Stored flag; when set, restarting with key 19 also increments comboCount and saves.
     */
    private boolean boardLocked;
    /**
     * True after the first card of a pair is turned over and until checkPair resolves the pair.
     */
    private boolean firstCardPicked;
    /**
     * Set by the one-second timer so refreshBoard redraws only the time bar instead of the whole
     * board.
     */
    private boolean resetPending;
    /**
     * Set by a cursor key so refreshBoard only erases the old cursor and draws the new one.
     */
    private boolean cursorMovePending;
    private boolean hintActive;
    private int gameMenuCursor; // selected item in the in-game menu
    private boolean clearOnStart;
    private int cardKinds; // number of kinds of cards
    private int boardLeft;
    private int boardTop;
    private int boardWidth; // board width
    private int boardHeight; // board height
    /**
     * Ten best scores per mode, highest first; higher is better because a score is 10000 minus
     * seconds, and scoreText turns it back into a time.
     */
    private int[][] bestScores = new int[4][10];
    private int[] hitCounts = new int[4];
    private int[] stepCounts = new int[4];
    /**
     * Copies of each card kind dealt so far; pickRandomCard keeps every kind at four or fewer.
     */
    private int[] cardUseCount = new int[22];
    /**
     * Indexed [row][col], sized for the large board. 0 is an empty cell, otherwise the low nibble
     * is the tile number, bits 4 to 7 the tile group and 0x1000 marks a face-down card.
     */
    private int[][] board = new int[8][11]; // game board data
    /**
     * New presses by mapped key number 1 to 25; pressKey sets them, the game loop takes the lowest
     * one per pass and clears it.
     */
    private boolean[] keyPressMarks = new boolean[26];
    /**
     * New releases by mapped key number, set by releaseKey and releaseDueKeys and consumed one per
     * pass by the game loop.
     */
    private boolean[] keyReleaseMarks = new boolean[26];
    /**
     * Time at which a timed press is released automatically, 0 for none; set by scheduleKeyRelease
     * and checked by releaseDueKeys.
     */
    private long[] keyReleaseTimes = new long[26];

    private final String[] mainMenuItems = {
        "ゲーム開始",
        "成績表示",
        "遊び方",
        "サイト"
    }; // main menu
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
    /**
     * The first item starts a new board and mentions the # key, which handleGameKey maps to the
     * same restart.
     */
    private String[] gameMenuItems = {
        "最初から(#)",
        "タイトルに戻る",
        "終了する"
    }; // in-game menu

    // Dialog and input

    private boolean dialogOpen;
    private int dialogX;
    private int dialogY;
    private boolean dialogShown;
    private int dialogW;
    private int dialogH;
    private int nextMode;
    private int musicVolume;
    /**
     * Outcome of the last ranking request: -1 failed, 0 ranking only viewed, 1 score registered.
     */
    private int dialogResult;
    /**
     * State in which the current dialog entries were registered; findHitItem and canTouchAt ignore
     * entries that belong to another state.
     */
    private int entryOwnerState;
    /**
     * The highlighted cursor frame is drawn only once a cursor key has been used in play, so pure
     * touch play shows no frame.
     */
    private boolean cursorKeysUsed;
    /**
     * Time at which the toast disappears; 0 means no toast.
     */
    private long toastUntil;

    // Threads and timing

    private int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Null until surfaceCreated starts the thread; run waits for it to be assigned and loops while
     * it is non-null, so endThread stops the loop by clearing it.
     */
    private Thread gameThread;
    /**
     * Number of timer-0 ticks during which handleTitleKey ignores keys; resetIdleTimer sets it to
     * 3 after screen changes.
     */
    private int frameDelay;
    private int panelHeight;
    /**
     * Wall time of the last one-second tick, used to add any lateness to the game clock.
     */
    private long lastTickTime;
    private long lastAdTime;
    /**
     * Time of the last touch in the middle of the screen; for 1200 ms after it, the edge filters
     * leave coordinates unchanged.
     */
    private long lastTouchTime;
    private long lastLeftTouchTime;
    private long lastRightTouchTime;
    private long lastBottomTouchTime;
    /**
     * Set by createSurface; applyOrientation clears it and waits until a new surface has been
     * created.
     */
    private volatile boolean running;
    /**
     * Set from the settings list to request touch calibration; it also ends the settings dialog's
     * polling loop, hence volatile.
     */
    private volatile boolean calibrationRequested;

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
    /**
     * Logical position of the direction pad block registered by setupDpad.
     */
    private int dpadX;
    private int dpadY;
    /**
     * Offset of each of the nine calibration taps from its target point, filled in tap order by
     * handleTapEvent.
     */
    private int[] calibrationDx = new int[9];
    private int[] calibrationDy = new int[9];

    // Input and pointers

    private int keyCount;
    /**
     * Key code of the last key pressed; onKeyDown ignores repeats of the same code until onKeyUp
     * resets it to -1.
     */
    private int lastKeyCode;
    private int keyIndex = 0;
    private boolean[] keyPressed = new boolean[7];
    private boolean[] keyReleased = new boolean[7];
    private int[] keyImages = new int[7];
    private int[] keyColors = new int[7];
    private int[] clickX = new int[3];
    private int[] clickY = new int[3];
    private StringBuffer leftKeyLabel = new StringBuffer("");
    private StringBuffer rightKeyLabel = new StringBuffer("");
    private int lastClockMinute = 0;
    /**
     * Pointer state arrays are indexed by the tracker slot 0 to 3.
     */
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
    private PointerTracker pointerTracker;

    // Layout and transform

    private int screenWidth;
    private int screenHeight;
    /**
     * Surface pixels from the left edge to the game area; nonzero only in portrait, where the
     * 240-wide area is centred.
     */
    private int offsetX;
    /**
     * Logical height above the game area in portrait, left over after the 368-high layout; zero in
     * landscape and in keyMode.
     */
    private int topMargin;
    private int offsetY;
    /**
     * Width of the left band in landscape, always 100.
     */
    private int leftBandWidth;
    /**
     * Width of the right band in landscape: the logical width minus 340.
     */
    private int rightBandWidth;
    private int barTop;
    private int barHeight;
    /**
     * Surface pixels per logical pixel, chosen so the whole layout fits.
     */
    private float scale;
    private float trackX;
    private float trackY;
    /**
     * Set by updateOrientation; getSprite uses it to pick between the two image sets.
     */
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
    private boolean overlayDue;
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
    /**
     * Per registered button index: position and size before scaling, as passed to registerButton
     * after its adjustments.
     */
    private int[] slotX = new int[29];
    private int[] slotY = new int[29];
    private int[] entryWidth = new int[29];
    private int[] entryHeight = new int[29];
    /**
     * Image id of each registered button; getSprite turns it into the image.
     */
    private int[] buttonImage = new int[29];
    private int[] buttonColor = new int[29];
    private int[] buttonTextX = new int[29];
    private int[] buttonTextY = new int[29];
    /**
     * Button id held at each index; indexOfSlot searches this up to buttonCount.
     */
    private int[] buttonIds = new int[29];
    /**
     * Whether each pointer is currently counted as pressing buttons or entries.
     */
    private boolean[] pointerPressed = new boolean[29];
    /**
     * Whether each button was last drawn pressed; redrawSlot repeats that state.
     */
    private boolean[] itemDown = new boolean[29];
    /**
     * Label text of each registered button; setItemLabel replaces it.
     */
    private StringBuffer[] slotLabels = new StringBuffer[29];

    // Movement and trackball

    private int prevTouchX;
    private int prevTouchY;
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
    /**
     * Dialog entries registered for touch: position, size, label and id, up to 16 at a time.
     */
    private boolean[] entryEnabled = new boolean[16];
    private int[] entryX = new int[16];
    private int[] entryY = new int[16];
    private int[] entryW = new int[16];
    private int[] entryH = new int[16];
    private int[] entryIds = new int[16];
    private int[] entryType = new int[16];
    /**
     * Labels of the registered entries, indexed like entryIds.
     */
    private String[] menuLabels = new String[16];
    private String[] menuHints = new String[16];
    /**
     * Setting ids for the rows of the settings dialog, filled by buildOptionList; the row number
     * indexes it.
     */
    private int[] optionIds = new int[4];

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
    /**
     * Even indexes hold notice texts and the following odd index the link opened for that notice,
     * as drawMessageBox, updateBanner and the quit screen use them.
     */
    private String[] infoLines = new String[20]; // info screen line data

    // Cell positions

    private int[] cellXs = new int[9];
    private int[] cellYs = new int[9];
    /**
     * Nine targets in a 3 by 3 grid, left to right and top to bottom; their x and y values 40, 120
     * and 200 are also the knots of correctTouchX and correctTouchY.
     */
    final int[][] calibrationPoints = {{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200},
            {120, 200}, {200, 200}};

    private boolean gamePlaying;
    private int panelX; // last panel position
    private int panelY; // last panel position
    private int panelWidth; // last panel width

    /**
     * Surface holder registered in the constructor; createSurface hands it to the canvas.
     */
    private SurfaceHolder holder;
  private boolean headerPending;
  private int subState;
  private int gameMode;
  private String message;
  private int playerIndex;
  private int waitCount;
  private boolean paused;
  private boolean muted;
  private boolean finished;
  private boolean started;
  private byte direction;
  private int timer;
  private int headerState;
  private int configVersion;
  private boolean redrawRequested;
  private boolean compactLayout;
  private boolean hintOnTop;
  private boolean imagesReady;
  // Bits of the keys held. Volatile: the input thread sets it while the dialogs poll it.
  private volatile int heldKeys;
  /**
   * Height of the key area below the game in portrait, 128; zero in landscape.
   */
  private int keyAreaHeight;
  /**
   * Logical offset of the 240 by 240 game area inside the layout: 100 in x in landscape, topMargin
   * in y in portrait.
   */
  private int offsetX2;
  private int offsetY2;
  /**
   * Layout mode taken from flag 0x100 by updateOrientation.
   */
  private boolean sideMode;
  /**
   * Left and right soft key labels that changed and still need to be drawn by flushSoftKeyLabels.
   */
  private boolean leftLabelPending;
  private boolean rightLabelPending;
  /**
   * Buttons 7 to 10 whose labels changed and still need to be drawn by flushButtons.
   */
  private boolean pendingSlot7;
  private boolean pendingSlot8;
  private boolean pendingSlot9;
  private boolean pendingSlot10;
  private boolean layoutReady;
  private boolean dirtyA;
  private boolean dirtyB;
  private boolean dirtyC;
  private boolean screenInitialized;
  private boolean drawingButtons;
  private boolean hasTenKey;
  private boolean dirty;
  private boolean deferredRedraw;
  private SpriteImage imageLabel3;
  private long lastTouchSampleTime;
  /**
   * State to return to when the calibration screen closes.
   */
  private int stateBeforeCalibration;
  /**
   * Soft key labels saved before a dialog, restored after it.
   */
  private String savedLabelLeft;
  private String savedLabelRight;
  private boolean calibrationReset;
  /**
   * Number of calibration points tapped so far, 0 to 9.
   */
  private int calibrationStep;
  SpriteImage workImage;
  SpriteImage tempImage;
  SpriteImage overlayImage;
  /**
   * Touch corrections for the left, middle and right columns (x) and top, middle and bottom rows
   * (y), each within -16 to 16 and saved in the config.
   */
  private int[] touchOffsetX = new int[3];
  private int[] touchOffsetY = new int[3];
  /**
   * Last game coordinates of each pointer after filtering and clamping.
   */
  private int[] lastX = new int[4];
  private int[] lastY = new int[4];
  /**
   * A button is drawn and can be hit only while its entry here is set: drawButton restores the
   * background otherwise and hitTestButton requires it.
   */
  private boolean[] slotLocked = new boolean[29];
  /**
   * Dialog entry geometry and the font height current when each entry was added.
   */
  private int[] entryLeft = new int[16];
  private int[] entryTop = new int[16];
  private int[] entryFontHeight = new int[16];
  private String[] entryRightText = new String[16];

	private int hitCol;
	private boolean yesHighlighted;
	/**
	 * Help page shown, 1 or 2; left and right flip it with 3 minus the value.
	 */
	private int gameStage;
	/**
	 * Guard so beginBusy and endBusy open and close the renderer frame only once each.
	 */
	private boolean drawOpen;
	private byte levelSetting;
	private byte soundSetting;
	private byte vibrateSetting;
	private byte speedSetting;

	//レイアウト関連のフラグ
	private boolean dpadLayout;
	private boolean keepLowerOrder;
	private boolean swapSideButtons;
	private boolean portraitSurface;
	/**
	 * Logical width of the landscape layout, at least 400.
	 */
	private int layoutWidth;
	/**
	 * Music player set up by loadGameAssets.
	 */
	Timer musicPlayer;
	private boolean hintsFrozen;
	private boolean arrowActive;

	//リスト表示の配置
	private int listState;
	private int listItemCount;
	private int listLeft;
	private int listTop;
	private int listWidth;
	private int listRowHeight;

	/**
	 * Per-mode id sent with ranking requests and replaced by the id in the reply.
	 */
	private int[] rankingIds = new int[4];
	/**
	 * Per button index: position and size after scaling, used for drawing and hit testing.
	 */
	private int[] buttonX = new int[29];
	private int[] buttonY = new int[29];
	private int[] buttonWidth = new int[29];
	private int[] buttonHeight = new int[29];
	private int[] slotWidth = new int[29];
	private int[] slotHeight = new int[29];
	private boolean[] listItemEnabled = new boolean[16];
	SpriteImage tileImage;
	SpriteImage tileBaseImage;
	SpriteImage tileBackImage;
	SpriteImage digitImage;
	SpriteImage leftImage;
	/**
	 * In the quit dialog, true while the yes choice is highlighted; showSystemDialog returns it.
	 */
	private boolean confirmQuit;
	private boolean rankOrBelow;
	private byte phase;
	private int cooldown;
	private int savedState;
	/**
	 * Stored count incremented when a locked board is restarted.
	 */
	private int comboCount;
	private byte saveFormatMarker;		// セーブデータ形式チェック
	private byte bestFormatMarker;		// ベストデータ形式チェック
	private byte spareFormatMarker;
	private byte clearFlagFormatMarker;
	private boolean needsUpdate;
	private int boxX;
	private int boxY;
	private int boxW;
	private int boxH;
	/**
	 * Ranking reply fields: number of registrants, top three scores and recent rank.
	 */
	private int registrantCount;
	private int firstScore;
	private boolean autoMode;
	private int thirdScore;
	private int recentRank;
	private int blinkTimer;
	private int menuCount;
	private int menuOffset;
	private boolean settingsDialog;		// true=設定ダイアログ false=終了確認ダイアログ
	/**
	 * Selects which text toastText shows: the orientation name when true, the control style when
	 * false.
	 */
	private boolean orientationToast;
	/**
	 * Result of the text input dialog: 0 none, 1 cancelled, 2 entered; set on the UI thread and
	 * handed to onTextEntered by the game loop.
	 */
	int pendingInputType;
	String pendingInputText;
	private int redrawMode;
	private boolean topBarVisible;
	private int dayCount;		// 起動回数
	private int lastDay;		// 最終起動日（1970年からの日数）
	/**
	 * Selects the notice shown; drawMessageBox uses its value modulo 10.
	 */
	private int noticeRotation;
	/**
	 * Forces loadNewsInfo to fetch even when the stored month matches.
	 */
	private boolean newsRefreshDue;
	/**
	 * True while showSystemDialog is open; handleRelease then sets confirmQuit instead of
	 * yesHighlighted.
	 */
	private boolean dialogShowing;
	private boolean skipBanner;
	private boolean forceRedraw;
	private boolean darkTheme;
	private int pressedItem;
	private boolean dragging;
	private boolean overlayTimerRunning;
	/**
	 * True while the notice box is on screen; its area then blocks game touches.
	 */
	private boolean bannerShowing;
	/**
	 * Set once the notice is closed, so it is not shown again in this run.
	 */
	private boolean bannerDone;
	private int optionCount;
	private int touchedItem;
	private int touchIndex;
	private int touchPhase;
	private int startIndex;
	private int moveCount;
	private int targetIndex;
	boolean inputCancelPending;
	/**
	 * Year times 100 plus month of the notices last stored.
	 */
	private int newsMonth;
	/**
	 * Month key from the server before which no new notices are expected.
	 */
	private int newsNextMonth;
	SpriteImage menuImage;
	/**
	 * Best score last registered online per mode.
	 */
	private int[] levelBest = new int[4];
	private int[] counters;
	/**
	 * Timer slots: repeating flag and period in milliseconds, set by setTimer.
	 */
	private boolean[] timerRepeats = new boolean[7];
	private int[] timerPeriod = new int[7];
	private int animCount2;
	private boolean error;
	private int randomSeed;
	private int netRank;
	private int secondScore;
	private int rowTopY;
	private boolean enlargedArrows;
	private boolean flagCG;
	private boolean flagCH;
	private boolean flagCI;
	private boolean flagCJ;
	private boolean flagCL;
	private boolean flagCN;
	private boolean hasKeyboard;
	private boolean flagCo;
	private boolean firstTouchInArea;
	private boolean touchPressedSelect;
	private int firstX;
	private int firstY;
	private boolean touchAlwaysAllowed;
	private boolean touchBlocked;
	private int bestCount2;
	private int pendingCode2;
	private boolean hasPendingCode;
	/**
	 * Set when hitTestButton takes a touch on a widened edge area; the plain button pass is then
	 * skipped until a pointer is released.
	 */
	private boolean edgeHitTaken;
	private int entryCount2;
	private int elCount;
	/**
	 * Set while a pointer is dragging, so widened edge areas only catch the button that pointer
	 * already holds.
	 */
	private boolean[] buttonHidden = new boolean[4];
	/**
	 * Set when a pointer has moved more than 12 px from where it went down.
	 */
	private boolean[] bigMove = new boolean[4];
	/**
	 * Button each pointer is holding, or -1.
	 */
	private int[] pointerButton = {-1, -1, -1, -1};
	private int[] startX = new int[4];
	private int[] startY = new int[4];
    /**
     * Which question state 14 asks: 0 connect to the ranking, 1 leave a comment, 2 discard the
     * saved game.
     */
    private int confirmType;
    /**
     * Toggled every fifth timer-0 tick to blink prompts and highlights.
     */
    private boolean blinkOn;
    /**
     * True while two turned cards are shown and timer 2 has not yet resolved the pair.
     */
    private boolean animating;
    private boolean flagBH;
    private int menuOffsetA;
    private int menuOffsetB;
    private boolean flagCM;
    /**
     * List row held by pointer 0, or -1.
     */
    private int downIndex;
    /**
     * Dialog entry held by pointer 0, or -1.
     */
    private int pressedEntryId;
    public int externalValue;
    public int externalState;
    /**
     * Mapped key pressed by each pointer's button, released with it.
     */
    private int[] pointerKey = new int[4];
	private int stageNumber;
	private int scoreValue;
	private int bestTime;
	private int clockSetting;
	private int sleepSetting;
	private int subKeySetting;
	private int dialogAnswer;
	/**
	 * Counts timer-0 ticks; drawCurrentScreen resets it when the title first appears.
	 */
	private int blinkTicks;
	/** 方向キー等が使われたかどうか */
	private boolean dpadUsed;
	/** タイトルでメニューを表示中かどうか */
	private boolean menuShown;
	/** バックキーとメニューキーを入れ替えるかどうか */
	private boolean swapBackMenu;
	/** 左端の2回目のタッチ待ち */
	private boolean leftEdgeArmed;
	/** 右端の2回目のタッチ待ち */
	private boolean rightEdgeArmed;
	/** 下端の2回目のタッチ待ち */
	private boolean bottomEdgeArmed;
	private boolean noticeStarted;
	/** タッチされた牌の列 */
	private int hitX;
	/** タッチされた牌の行 */
	private int hitY;
	SpriteImage frameImage;
	SpriteImage tileSheet;
	public int displayWidth;
	public int displayHeight;
	public int displayScale;
	private boolean initialized;
	/**
	 * Timer slots: running flag and milliseconds left until the next firing.
	 */
	private boolean[] timerActive = new boolean[7];
	private int[] timerRemaining = new int[7];
	private boolean[] cornerHidden = new boolean[4];
	private boolean optionFlag;
	/**
	 * Last key pressed, repeated by timer 0 while held in play.
	 */
	private int repeatKey;
	/**
	 * Timer-0 ticks the repeat key has been held.
	 */
	private int holdTicks;
	/**
	 * Comment submission result: 1 registered, 0 not sent, -1 failed.
	 */
	private int submitResult;
	private String commentText;
	private int cursorIndex;
	private int waitTime;
	private boolean roundActive;
	private boolean modeFlag;
	private byte stateCode;
	private int savedValue;
	private int countValue;
	private int levelValue;
	private boolean loadedFlag;
	private int score;
	private boolean displayFlag;
	private int stageValue;
	private boolean autoFitSize;
	private int skipCount;
	private boolean resetButtonsOnRelease;
	private boolean volumeUpPressed;
	private boolean volumeDownPressed;
	private boolean trackballPressed;
	private int lastState;
	private boolean exitRequested;
	private boolean buttonResetPending;
	/**
	 * Set by the layout buttons; the game loop applies the layout change outside the touch
	 * handler.
	 */
	private boolean startRequested;
	private boolean handlingKey;
	private boolean handlingTimer;
	SpriteImage imageMain;
	/**
	 * Time the last interstitial was shown; showAdIfDue waits at least 10 minutes between two.
	 */
	private long interTimePrev;
	private int pluralTrigger;
	private int pluralInput;
	private boolean touchLocked;
	private boolean updateCheckNeeded;
	private int touchState;
	SpriteImage imageSub;
	SpriteImage imageExtra;
	SpriteImage imageText;
	public int screenMode;
	public int screenFlags;
	private int x;
	private int y;
	private String fullWidthSpaces = "\u3000\u3000";
	private int[] valueList;

	private float trackballDx, trackballDy;
	private long lastTrackballMoveTime;
	private int lastTrackballDir;


    /**
     * コンストラクタ
     */
    public GameView( Context context ) {
        // The view must be focusable, also in touch mode, for onKeyDown and onKeyUp to receive
        // keys.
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
        	// Multi-pointer events need API level 5, so onTouchEvent uses the tracker only under
        	// the same check.
        	pointerTracker = new PointerTracker();
        }
    }

	/**
	 * Draw the whole board or update only the cursor move.
	 */
	private void refreshBoard() {
		// Only the time bar changes on a clock tick, so the board is left as it is.
		if (resetPending) {
			resetPending = false;
			drawScoreBar();
		} else if (cursorMovePending) {
			// The cursor is erased at its previous cell, drawn at the new one, and the new cell
			// becomes the one to erase next time.
			cursorMovePending = false;
			drawCursor(prevCursorX, prevCursorY, false);
			drawCursor(cursorCol, cursorRow, true);
			prevCursorX = cursorCol;
			prevCursorY = cursorRow;
		} else {
			drawHeader();
			drawScoreBar();
			for (int row = 0; row < boardHeight; row++) {
				for (int col = 0; col < boardWidth; col++) {
					drawCell(col, row);
				}
			}
			// On the result screen the board is drawn without the cursor.
			if (state != 150) {
				drawCursor(cursorCol, cursorRow, true);
			}
		}
	}

	/**
	 * コード 29〜32 をキー 4 / 5 として処理
	 */
	private void releaseComboKey(int button)
	{
    	// Ids 29 to 32 pair a vertical with a horizontal button (see setButtonGroup); only the
    	// horizontal key is released here, 4 for 29 and 31 and 5 for 30 and 32.
    	switch(button) {
    	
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
	 * Map a button id to its key, or -1.
	 */
	private int buttonToKey(int buttonId) {
		// Direction buttons 0 to 3 give keys 2 to 5, button 4 gives select key 1, buttons 5 and 6
		// the soft keys 6 and 7, and the digit and other buttons their mapped numbers; ids with no
		// key, such as the combined ids 29 to 32, give -1, which pressKey ignores.
		switch (buttonId) {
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
		default: return -1;
		}
	}

	/**
	 * 状態処理
	 */
	private void handleState()
	{
    	// Only the screens not handled directly by drawCurrentScreen come here.
    	switch(state) {
	    case 110: // ゲーム中
	    	refreshBoard();
			
			break;
		
	    case 150: // ゲーム結果
			setSoftKeyLabel(1, "次へ");
			setSoftKeyLabel(2, "");
			flushSoftKeyLabels();
			// The result picture is drawn over the final board.
			renderer.drawImage(cardImage, 38, 100);
			break;
			
		case 160: // ゲームモード
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "戻る");
			flushSoftKeyLabels();

			// レベル名表示

			drawCenteredLine("ゲームモード：" + levelNames[boardType], 64);

			// 縦メニュー

			drawCenteredMenu(gameMenuItems, gameMenuCursor);
			
			break;

		}
	}

	/**
	 * まだ 4 枚未満のカード種別をランダムに選ぶ
	 */
	private int pickRandomCard()
	{
		// Picks kinds at random until one has fewer than four copies. The small board has 12 kinds
		// and 48 cells and the large one 22 kinds and 88 cells, exactly four of each, so a free
		// kind always exists while the board is being filled.
		int index;
		do {
			index = randomBelow(cardKinds);
		} while (cardUseCount[index] >= 4);
		cardUseCount[index]++;
		return index;
	}

	/**
	 * 指定 ID のボタンのオフセット値を取得
	 */
	private int getSlotValue(int id) {
		// The button id must be registered, since the found index is used directly.
		int index = indexOfSlot(id);
		return getButtonOffsets(id, slotX[index], slotY[index])[1];
	}

	/**
	 * ランダムなカード値を取得
	 */
	private int nextCardValue()
	{
		// The kind index becomes the tile code stored on the board, e.g. kind 5 on the small board
		// becomes 0x12.
		return getIconIndex(pickRandomCard());
	}

	/**
     * 種別ボタンの位置取得
     **/
    private int indexOfSlot (int id)
    {
        // Linear search over the registered buttons; -1 means the id has not been registered.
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
    	// Ids with no case stay null; registerButton reads the size from this image when no size
    	// is given, so such calls need an id with an image.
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
	    			// Uses the mini image only if slot 20 exists and sits above topMargin. In
	    			// portrait, ids 20 to 28 have no case, and unlisted ids return null.
	    			image = (indexOfSlot(20) != -1 && slotY[indexOfSlot(20)] < topMargin) ? imageYMini : imageLabel4;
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

    	// forcePortraitKeys replaces the five pad images with the portrait set whatever the
    	// orientation.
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
     * ステージ種別からボードサイズを取得
     */
    private void setBoardSize()
    {
        // The two sizes must fit the 8 by 11 board array, and each has exactly four cards per
        // kind: 8 by 6 is 48 cells for 12 kinds, 11 by 8 is 88 cells for 22 kinds.
        switch (boardType)
        {
            case 2:
            case 3:
                // 上級

                cardKinds = 22;
                // boardLeft and boardTop are the logical coordinates of the top-left tile; tileX
                // and tileY add 20 and 26 per column and row.
                boardLeft = 16;
                boardTop = 29;
                boardWidth = 11;
                boardHeight = 8;
                break;

            default:
                // 普通

                cardKinds = 12;
                boardLeft = 36;
                boardTop = 49;
                boardWidth = 8;
                boardHeight = 6;
                break;
        }        
    }

    /**
     * keyScalePercent() に対する百分率を計算
     * @param percent 百分率
     * @return 計算結果値
     */
    private int percentOf(int percent)
    {
        // Multiplies before dividing so integer division loses less.
        return (keyScalePercent()) * percent / 100;
    }

	/**
	 * ゲーム開始
	 */
	private void startNewGame()
	{
    	clearOnStart = false;

    	// Saves before play starts, so the stored game matches the new board.
    	saveData();
    	
		// Setting the previous cursor to the current one makes the first cursor move erase the
		// right cell.
		prevCursorX = cursorCol;
		prevCursorY = cursorRow;
		// Bounds must be known before the first cursor key, which wraps within them.
		computeBounds();
		resetPending = false;
		cursorMovePending = false;
		state = 110;

        // ソフトキー

        setSoftKeyLabel(1, "");
        setSoftKeyLabel(2, "ﾒﾆｭｰ");
        flushSoftKeyLabels();

        // Restarting timer 1 gives the clock a full second before its first tick.
        stopTimer(1);
		startTimer(1);

        // 時間取得

        lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Build a new shuffled board.
	 */
	private void setupBoard() {
		setTitles("", "");
		// The board mode comes from the menu cursor, so levelCursor must already be 0 to 3.
		boardType = levelCursor;
		setBoardSize();

		// Card counts are reset so the four-per-kind limit applies to this board only.
		for (int i = 0; i < 22; i++) {
			cardUseCount[i] = 0;
		}

		// The whole 8 by 11 array is cleared first, so cells outside a small board stay empty and
		// never match a touch or a bounds scan.
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 11; x++) {
				board[y][x] = 0;
			}
		}

		// 0x1000: card is face down
		for (int y = 0; y < boardHeight; y++) {
			for (int x = 0; x < boardWidth; x++) {
				board[y][x] = nextCardValue() | 0x1000;
			}
		}

		// Each card of the last row is swapped with a random cell.
		int lastRow = boardHeight - 1;
		for (int x = 0; x < boardWidth; x++) {
			int randRow = randomBelow(boardHeight);
			int randCol = randomBelow(boardWidth);
			int temp = board[lastRow][x];
			board[lastRow][x] = board[randRow][randCol];
			board[randRow][randCol] = temp;
		}

		// A card equal to the one below is swapped with a random cell, one swap per pair found;
		// the swap itself is not checked again.
		for (int y = 0; y < boardHeight - 1; y++) {
			for (int x = 0; x < boardWidth; x++) {
				if (board[y][x] == board[y + 1][x]) {
					int randRow = randomBelow(boardHeight);
					int randCol = randomBelow(boardWidth);
					int temp = board[y][x];
					board[y][x] = board[randRow][randCol];
					board[randRow][randCol] = temp;
				}
			}
		}

		// The same single random swap is made for each pair of equal horizontal neighbours.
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
		cursorRow = 0;
		elapsedMillis = 0;
		// Every cell starts with a card, so the count is the board area, e.g. 48 on the small
		// board.
		cardsLeft = boardWidth * boardHeight;
		mismatchCount = 0;
		boardLocked = false;
		roundScore = 0;

		// The board is drawn face down, a few cells at a time, by drawBoardGrid.
		renderer.beginDraw();
		drawBoardGrid();
		renderer.endDraw();

		// Modes 1 and 3 show every card face up for a moment first.
		if (boardType == 1 || boardType == 3) {
			sleepMillis(300);
			renderer.beginDraw();
			// The face-down bit is cleared only while each cell is drawn, so the board data stays
			// face down.
			for (int y = 0; y < boardHeight; y++) {
				for (int x = 0; x < boardWidth; x++) {
					board[y][x] &= ~0x1000;
					drawCell(x, y);
					board[y][x] |= 0x1000;
				}
			}
			renderer.endDraw();
			// The face-up board stays on screen for 5 seconds before play.
			sleepMillis(5000);
		}

		resetIdleTimer();
		startNewGame();

		// Cleared again after startNewGame so the time spent above is not counted.
		elapsedMillis = 0;
	}

	/**
     * 種別ボタンの描画
     **/
    private void redrawSlot (int id)
    {
        int index = indexOfSlot(id);
        // The button id must be registered, since its index is used directly.
        drawButton(id, itemDown[index]);
    }

    /**
     * ゲーム終了処理
     */
    private void finishRound()
    {
        setSoftKeyLabel(1, "");
        setSoftKeyLabel(2, "");
        flushSoftKeyLabels();
        state = 150;
        resetPending = false;
        cursorMovePending = false;

        // Keys are ignored for the next few ticks so a held key does not skip the result.
        resetIdleTimer();

        saveData();

        // 時間からポイントを計算

        roundScore = 10000 - (elapsedMillis / 1000);

	    // ハイスコア判定

        if (roundScore > bestScores[boardType][0]) {
            canRegister = true;
        }

        // スコア挿入位置を取得

        counter = insertScore(roundScore, boardType);
        loadData();

        // ゲーム回数更新

        gamesPlayed++;

        // 次回起動状態をセット（指定ステージ）

        levelCursor = scoreLevel = boardType;

        menuCursor = 0;
        clearOnStart = false;
	    saveData();

        stopTimer(1);
    }

    /**
     * ボタン種別からボタン位置取得
     **/
    private int findEntry(int id)
    {
        // Linear search over the registered dialog entries; -1 when none has the id.
        for (int i = 0; i < entryCount; i++)
        {
            if (entryIds[i] == id)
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
        // Only 1 and 2 are ever returned, since 4 and 6 are skipped, so the setting alternates
        // between them.
        int[] values = {
            1, 2, 4, 6
        };

        for (i = 0; i < 4; i++)
        {
            if (values[i] == current)
                break;
        }
        // An unknown current value starts the search before the first entry, so it moves to 1.
        if (i >= 4)
            i = -1;

        // E.g. current 2: the index goes to 4 and 6, both skipped, then wraps to 0 and returns 1.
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
            // Each scan stops at the first occupied cell in its direction; on an empty board the
            // four bounds keep their previous values.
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
                // The bottom and right scans walk the board from the far corner, so the first hit
                // is the last occupied row or column.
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
        // Both cards were turned face up when picked, so the codes are compared without the
        // face-down bit and equal means the same tile.
        if (board[firstRow][firstCol] == board[secondRow][secondCol])
        {
        	// あってる

            board[firstRow][firstCol] = 0;
            board[secondRow][secondCol] = 0;
            cardsLeft -= 2;
            // E.g. after 3 wrong pairs a match adds 27.
            roundScore += 30 - mismatchCount;
            // finishRound runs before computeBounds, so the bounds of the empty board are not used
            // after the round ends.
            if (cardsLeft <= 0)
            {
            	// クリア

                finishRound();
            }

            computeBounds();
        }
        else
        {
        	// 違う

            mismatchCount++;
            // A wrong pair is turned face down again by setting 0x1000 on both cells.
            board[firstRow][firstCol] |= 0x1000;
            board[secondRow][secondCol] |= 0x1000;
        }
        // The next select starts a new pair in either case.
        firstCardPicked = false;
    }

    /**
     * ＯＫボタンが押されたいるかを判断
     **/
    private boolean isSelectKey(int code)
    {
        // The title states 0 and 5 and two other state numbers count as the screens where this
        // test is true.
        switch (code)
        {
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
    private String getOrientationLabel(int rotationSetting)
    {
        switch (rotationSetting)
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
    // メイン、サブメニュー処理
    // ****************************************

    /**
     * ゲーム中（盤面かゲーム中のメニュー）かどうか
     */
    private boolean isInGame()
    {
        // The in-game menu also counts as playing, so the cursor keys repeat there too.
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
        // Timer 0 decrements this every 100 ms, so keys are ignored for about 0.3 s.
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
		// The row index selects its setting through optionIds, and the row's label is rebuilt from
		// the new value.
		switch (optionIds[index])
		{
			case 0:
				flagBits = flagBits ^ 1;
				// Resetting the minute makes updateClock draw the clock again on its next pass.
				lastClockMinute = 0;
				menuLabels[index] = getPresenceText();
				drawClock((flagBits & 1) != 0);
				break;

			case 1:
				flagBits = flagBits ^ 4;
				menuLabels[index] = getSoftKeyPositionText();
				break;

			case 2:
				coins ^= 1;
				menuLabels[index] = getSleepText();
				break;

			case 3:
				// Only a request: the settings dialog loop sees it, closes, and then starts
				// calibration.
				calibrationRequested = true;
				break;
		}
	}

	/**
	 * Redraw the clock when the minute changes.
	 */
	private void updateClock() {
		boolean clockOn = (flagBits & 1) != 0 || demoMode;
		// The clock is kept current only in the layout with the right band and when it is enabled;
		// a minute of 0 forces one draw.
		if (!landscape && clockOn || lastClockMinute == 0) {
			if (state != -4) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minuteOfDay = calendar.get(Calendar.MINUTE) + hour * 60;

				// Drawing happens only when the minute of the day changes, e.g. 14:07 is 847.
				if (lastClockMinute != minuteOfDay || lastClockMinute == 0) {
					lastClockMinute = minuteOfDay;
					drawClock(clockOn);
				}
			}
		}
	}


/**
 * Key commands on the calibration screen: 6 applies or resets the offsets and 7 leaves.
 */
private void handleState(int command)
{
  calibrationReset = false;
  boolean leaveCalibration = false;
  switch(command)
  {
	case 6:
	  // Key 6 before any tap resets the three offsets to zero.
	  if(calibrationStep == 0)
	  {
		calibrationReset = true;
		for(int i = 0; i < 3; i++)
		{
		  touchOffsetX[i] = 0;
		  touchOffsetY[i] = 0;
		}
		// With no samples, the three offsets are zeroed and saved, but the screen stays, because
		// leaveCalibration remains false.
		saveConfig();
		break;
	  }
	  else if(calibrationStep >= 9)
	  {
		// 3点ずつの平均を求め、-16～16の範囲に収める
		touchOffsetX[0] = (calibrationDx[0] + calibrationDx[3] + calibrationDx[6]) / 3;
		touchOffsetY[0] = (calibrationDy[0] + calibrationDy[1] + calibrationDy[2]) / 3;
		touchOffsetX[1] = (calibrationDx[1] + calibrationDx[4] + calibrationDx[7]) / 3;
		touchOffsetY[1] = (calibrationDy[3] + calibrationDy[4] + calibrationDy[5]) / 3;
		touchOffsetX[2] = (calibrationDx[2] + calibrationDx[5] + calibrationDx[8]) / 3;
		touchOffsetY[2] = (calibrationDy[6] + calibrationDy[7] + calibrationDy[8]) / 3;
		// Each average is limited to -16..16, the range loadConfig accepts.
		for(int i = 0; i < 3; i++)
		{
		  touchOffsetX[i] = touchOffsetX[i] < 16 ? touchOffsetX[i] : 16;
		  touchOffsetY[i] = touchOffsetY[i] < 16 ? touchOffsetY[i] : 16;
		  touchOffsetX[i] = touchOffsetX[i] > -16 ? touchOffsetX[i] : -16;
		  touchOffsetY[i] = touchOffsetY[i] > -16 ? touchOffsetY[i] : -16;
		}
		saveConfig();
	  }
	  else
		break;
	  // 9回以上ならcase 7へ続く

	case 7:
	  leaveCalibration = true;
	  break;
  }
  if(leaveCalibration)
  {
	// Return to the saved mode: clear the key marks, ignore keys for 3 ticks, copy the board snapshot back into
	// the back buffer, restore both text fields, then redraw pending slots 5 and 6.
	state = stateBeforeCalibration;
	// Clearing the marks drops taps and keys made on the calibration screen.
	clearKeyMarks();
	frameDelay = 3;
	GameCanvas gc = new GameCanvas(backBuffer);
	gc.drawImage(boardSnapshot, 0, 0);
	canvas.flush(3);
	setSoftKeyLabel(1, savedLabelLeft);
	setSoftKeyLabel(2, savedLabelRight);
	flushSoftKeyLabels();
  }
}

private int nextPressedKey()
{
  // Returns the lowest marked key, so at most one press is handled per loop pass and others wait.
  for(int i = 1; i < 26; i++)
  {
    if(keyPressMarks[i])
      return i;
  }
  return -1;
}

private boolean isAllowed(int value)
{
  return false;
}

private int nextReleasedKey()
{
  // Same search as nextPressedKey, over the release marks.
  for(int i = 1; i < 26; i++)
  {
    if(keyReleaseMarks[i])
      return i;
  }
  return -1;
}

private int passThrough(int value)
{
  return value;
}

private int applyKeyFlag(int key)
{
  switch(state)
  {
	// Only in state 110 do keys 2 to 5 set cursorKeysUsed; the key is returned unchanged in every
	// case.
	case 110:
	  switch(key)
	  {
		case 2:
		case 3:
		case 4:
		case 5:
		  cursorKeysUsed = true;
		  break;
	  }
	  break;
  }

  return key;
}

/**
 * 1～25番のフラグをすべてクリアする
 */
private void clearKeyMarks()
{
  // クリア
  for(int i = 1; i < 26; i++)
  {
    keyPressMarks[i] = false;
    keyReleaseMarks[i] = false;
  }
}

/**
 * 常に-1を返す
 */
private int findKeyIndex(int key)
{
  return -1;
}

private void updateDelta()
{
  // 前回値との差を記録
  long dt = 1L > System.currentTimeMillis() - lastTouchSampleTime ? 1L : System.currentTimeMillis() - lastTouchSampleTime;
  // A sample more than 100 ms after the previous one resets the displacement to zero.
  if(dt < 100L)
  {
    int dx = lastX[0] - prevTouchX > 0 ? lastX[0] - prevTouchX : -(lastX[0] - prevTouchX);
    int dy = lastY[0] - prevTouchY > 0 ? lastY[0] - prevTouchY : -(lastY[0] - prevTouchY);
    if(dx > 2 || dy > 2)
    {
      // 2点より大きい変化があるときだけ変位を記録する。
      deltaX = (lastX[0] - prevTouchX) * (100 - (int)dt);	//dt = 1～99
      deltaY = (lastY[0] - prevTouchY) * (100 - (int)dt);
    }
  }
  else
  {
    deltaX = 0;
    deltaY = 0;
  }
  // The current position and time become the reference for the next sample.
  prevTouchX = lastX[0];
  prevTouchY = lastY[0];
  lastTouchSampleTime = System.currentTimeMillis();
}

private int readHeldKeys()
{
  // Key releases that are due are applied before heldKeys is read.
  releaseDueKeys(System.currentTimeMillis());
  return heldKeys;
}

/**
 * 現在の画面におけるカーソルを所定値に設定する
 */
private void setStateValue(int value)
{
  // A touched list row becomes the cursor of the current list screen: title menu, mode list, score
  // mode list or in-game menu.
  switch(state)
  {
	case 0:
	  menuCursor = value;
	  break;

	case 1:
	  levelCursor = value;
	  break;

	case 2:
	  scoreLevel = value;
	  break;

	case 160:
	  gameMenuCursor = value;
	  break;
  }
}

private int fixedOne(int value)
{
  return 1;
}

/**
 * 保留されているスロット5・6の再描画を行う
 */
private void flushSoftKeyLabels()
{
  // Nothing is drawn unless a soft key label actually changed.
  if(leftLabelPending || rightLabelPending)
  {
	// Drawing is serialised with the game loop and touch handling through the shared lock.
	synchronized(LockHolder.lock)
		{
	  if(canvas.isImmediate())
	  {
		// Slot 6 is the right label and slot 5 the left one.
		if(rightLabelPending)
		  redrawSlot(6);
		if(leftLabelPending)
		  redrawSlot(5);
	  }
	  else
	  {
		if(canvas.isDrawing())
		{
		  // Another thread may not draw into the frame the game thread has open; deferredRedraw
		  // makes the game loop call this again, and the pending flags stay set until then.
		  if(Thread.currentThread().getId() != gameThread.getId())
		  {
			//ゲームスレッド以外からの描画は後回しにする
			deferredRedraw = true;
			return;
		  }
		  // The label is drawn inside the open frame with the canvas state saved and restored
		  // around it.
		  canvas.saveState();
		  if(rightLabelPending)
			redrawSlot(6);
		  if(leftLabelPending)
			redrawSlot(5);
		  canvas.restoreState();
		}
		else
		{
		  // No frame is open, so one is opened just for the labels.
		  canvas.beginDraw();
		  if(rightLabelPending)
			redrawSlot(6);
		  if(leftLabelPending)
			redrawSlot(5);
		  canvas.endDraw();
		}
	  }
	  leftLabelPending = false;
	  rightLabelPending = false;
	}
  }
}

private void loadImages()
{
  GifLoader gl;
  if(!landscape && orientation != 6)
  {
  }
  
    // Both the portrait and the landscape image sets are loaded here in every case; getSprite
    // picks between them later.
    gl = ImageStore.open("AndBase.png");
    gl.load();
    imageBase = gl.getImage();

  

    gl = ImageStore.open("AndUp.png");
    gl.load();
    imageUp = gl.getImage();

  

    gl = ImageStore.open("AndDown.png");
    gl.load();
    imageDown = gl.getImage();

  

    gl = ImageStore.open("AndLeft.png");
    gl.load();
    imageLeft = gl.getImage();

  

    gl = ImageStore.open("AndRight.png");
    gl.load();
    imageRight = gl.getImage();

  

    gl = ImageStore.open("AndLabel2.png");
    gl.load();
    imageLabel2 = gl.getImage();

  

    gl = ImageStore.open("AndLabel3.png");
    gl.load();
    imageLabel3 = gl.getImage();

  

    gl = ImageStore.open("AndLabel4.png");
    gl.load();
    imageLabel4 = gl.getImage();

  

    gl = ImageStore.open("AndEnter.png");
    gl.load();
    imageEnter = gl.getImage();

  if(landscape && orientation != 6)
  {
  }
  
    gl = ImageStore.open("AndYBase1.png");
    gl.load();
    imageYBase1 = gl.getImage();

  

    gl = ImageStore.open("AndYBase2.png");
    gl.load();
    imageYBase2 = gl.getImage();

  

    gl = ImageStore.open("AndYUp.png");
    gl.load();
    imageYUp = gl.getImage();

  

    gl = ImageStore.open("AndYDown.png");
    gl.load();
    imageYDown = gl.getImage();

  

    gl = ImageStore.open("AndYLeft.png");
    gl.load();
    imageYLeft = gl.getImage();

  

    gl = ImageStore.open("AndYRight.png");
    gl.load();
    imageYRight = gl.getImage();

  

    gl = ImageStore.open("AndYEnter.png");
    gl.load();
    imageYEnter = gl.getImage();

  

    gl = ImageStore.open("AndYLabel2.png");
    gl.load();
    imageYLabel2 = gl.getImage();

  

    gl = ImageStore.open("AndMGames.png");
    gl.load();
    imageMGames = gl.getImage();

  

    gl = ImageStore.open("AndYMini.png");
    gl.load();
    imageYMini = gl.getImage();

  
  // Marks the images as loaded for the layout code.
  imagesReady = true;
  baseReady = true;
  assetsLoaded = false;
}

private void onLayoutChanged(int mode)
{
}

/**
 * 常に-1を返す
 */
private int findEntry2(int id)
{
  return -1;
}

/**
 * スプラッシュ画像を画面中央に表示する
 */
private void drawSplash()
{
  GifLoader gl = ImageStore.open("AndSplash.png");
   gl.load();
  splashImage = gl.getImage();
  canvas.beginDraw();
  // The view size and offsets are turned into logical units, since the canvas already translates
  // by the game area offset.
  int px = (int)(viewWidth / scale);
  int py = (int)(viewHeight / scale);
  int cx = (int)(offsetX /scale);
  int cy = (int)(offsetY /scale);
  // The 200 by 33 splash is centred on the whole view, not just the game area.
  canvas.drawImage(splashImage, (px - 200) / 2 - cx - offsetX2, (py - 33) / 2 - cy - offsetY2);
  canvas.endDraw();
  splashImage.dispose();
  splashImage = null;
  // The splash stays visible for a quarter of a second.
  pauseFor(250L);
}

private void onIdle()
{
}

private void drawScreen()
{
  // Every on-screen button is registered here for the current layout and its empty frame drawn
  // once; labels are filled in later by setSoftKeyLabel and setHintLabels.
  canvas.beginDraw();
  redrawRequested = false;
  screenInitialized = true;
  // keyMode layout: soft keys and four hint buttons under the game, with the layout buttons only
  // on devices without hardware keys.
  if(keyMode)
  {
	//キー操作スタイルのレイアウト
	//ここでテキストなし枠を一度描画する
	registerButton(5, 8, 248, -1, -1, false, "");
	registerButton(6, 168, 248, -1, -1, false, "");
	if(!Jansui.hasHardKeys)
	{
	  registerButton(18, 8, 292, 46, 29, false, getOrientationLabel(orientation));
	  registerButton(17, 186, 292, 46, 29, false, "キー\n操作へ");
	}
	registerButton(7, 74, 251, -1, -1, false, "");
	registerButton(8, 120, 251, -1, -1, false, "");
	registerButton(9, 74, 292, -1, -1, false, "");
	registerButton(10, 120, 292, -1, -1, false, "");
	canvas.drawImage(imageBase, 0, 240, 0, 0, 240, 128);
  }
  else
  if(sideMode)
  {
	//縦スタイルのレイアウト
	//ここでテキストなし枠を一度描画する
	registerButton(7, 4, 6, -1, -1, false, "");
	registerButton(8, 54, 6, -1, -1, false, "");
	registerButton(9, 4, 44, -1, -1, false, "");
	registerButton(10, 54, 44, -1, -1, false, "");
	registerButton(17, 8, 8, 46, 29, false, " キー\n操作へ");
	registerButton(14, 8, 46, 46, 29, false, "ボタン\n 反転");
	registerButton(18, 62, 46, 46, 29, false, getOrientationLabel(orientation));
	if(compactLayout)
	{
	  //コンパクト表示
	  registerButton(5, 190, 6, -1, -1, false, "");
	  registerButton(6, 190, 44, -1, -1, false, "");
	}
	else
	{
	  registerButton(15, 64, topMargin + 248, 46, 29, false, "ボタン\n 反転");
	  registerButton(13, 186, 42, -1, -1, true, " Moco\nゲーム");
	  registerButton(5, 8, topMargin + 246, -1, -1, false, "");
	  registerButton(6, 186, topMargin + 246, -1, -1, false, "");
	}

	if(topMargin > 0)
	  canvas.drawImage(imageBase, 0, -offsetY2, 0, 0, 240, topMargin);
	if(keyAreaHeight > 0)
	  canvas.drawImage(imageBase, 0, 240, 0, 0, 240, keyAreaHeight);
  }
  else
  if(landscape)
  {
	//横スタイルのレイアウト
	//ここでテキストなし枠を一度描画する
	registerButton(0, 56, topMargin + 248, -1, -1, true, "");
	registerButton(1, 56, topMargin + 328, -1, -1, true, "");
	registerButton(2, 4, topMargin + 288, -1, -1, true, "");
	registerButton(3, 108, topMargin + 288, -1, -1, true, "");
	registerButton(4, 56, topMargin + 288, -1, -1, true, "");
	registerButton(18, 5, topMargin + 328, 46, 29, false, getOrientationLabel(orientation));
	registerButton(16, 109, topMargin + 328, 46, 29, false, "ボタン\n 反転");
	if(hasTenKey)
	  registerButton(17, 109, topMargin + 248, 46, 29, false, "10キー\n操作へ");
	// The hint buttons go above the game when there is room there and flag 4 is clear; otherwise
	// they go next to the pad.
	if(hintOnTop && ((flagBits & 0x4) == 0))
	{
	  registerButton(7, 4, 6, -1, -1, false, "");
	  registerButton(8, 54, 6, -1, -1, false, "");
	  registerButton(9, 4, 44, -1, -1, false, "");
	  registerButton(10, 54, 44, -1, -1, false, "");
	  registerButton(14, 8, 8, 46, 29, false, "ボタン\n 反転");
	  registerButton(13, 186, 42, -1, -1, true, " Moco\nゲーム");
	}
	else
	{
	  registerButton(7, 4, topMargin + 248, -1, -1, false, "");
	  registerButton(8, 108, topMargin + 248, -1, -1, false, "");
	  registerButton(9, 4, topMargin + 328, -1, -1, false, "");
	  registerButton(10, 108, topMargin + 328, -1, -1, false, "");
	  if(hintOnTop)
		registerButton(13, 186, 42, -1, -1, true, " Moco\nゲーム");
	}
	registerButton(11, 26, topMargin + 284, -1, -1, false, "");
	registerButton(12, 108, topMargin + 284, -1, -1, false, "");
	registerButton(5, 172, topMargin + 258, -1, -1, false, "");
	registerButton(6, 172, topMargin + 316, -1, -1, false, "");

	if(topMargin > 0)
	  canvas.drawImage(imageBase, 0, -offsetY2, 0, 0, 240, topMargin);
	if(keyAreaHeight > 0)
	  canvas.drawImage(imageBase, 0, 240, 0, 0, 240, keyAreaHeight);
  }
  else
  {
	setupDpad(4, 132);
	registerButton(18, 27, 90, 46, 29, false, getOrientationLabel(orientation));
	registerButton(7, 4, 28, -1, -1, false, "");
	registerButton(8, 52, 28, -1, -1, false, "");
	registerButton(9, 4, 66, -1, -1, false, "");
	registerButton(10, 52, 66, -1, -1, false, "");
	if(hintOnTop)
	{
	  registerButton(5, 348, 104, 44, 40, false, "");
	  registerButton(6, 398, 104, 44, 40, false, "");
	  registerButton(4, 372, 164, -1, -1, true, "");
	  registerButton(13, 370, 18, -1, -1, true, " Moco\nゲーム");
	}
	else
	{
	  registerButton(5, 348, 54, 44, 40, false, "");
	  registerButton(6, 348, 104, 44, 40, false, "");
	  registerButton(4, 348, 164, -1, -1, true, "");
	  registerButton(13, 28, 18, -1, -1, true, " Moco\nゲーム");
	}
	registerButton(11, 9, 164, -1, -1, false, "");
	registerButton(12, hintOnTop ? 398 : 348, 164, -1, -1, false, "");

	// The two band backgrounds fill the areas left and right of the game.
	canvas.drawImage(imageYBase1, -offsetX2, 0, 0, 0, leftBandWidth, 240);
	canvas.drawImage(imageYBase2, 240, 0, 0, 0, rightBandWidth, 240);
  }
  drawHeader();
  // The layout is now complete, so buttons start unpressed.
  layoutReady = true;
  dirtyA = false;
  dirtyB = false;
  dirtyC = false;
  drawingButtons = false;
  // Drawing each pad group unpressed shows the registered buttons once.
  setButtonGroup(0, false);
  setButtonGroup(1, false);
  setButtonGroup(2, false);
  setButtonGroup(3, false);
  setButtonGroup(4, false);
  // Button 13 is drawn too when it is registered and visible.
  if(indexOfSlot(13) != -1 && slotLocked[indexOfSlot(13)])
	setButtonGroup(13, false);
  hitTestButton(-1, -1, 0);
	canvas.flush(3);
  canvas.endDraw();
}


private void flushButtons()
{
  // Only buttons 7 to 10 whose labels changed are redrawn, under the same rules as
  // flushSoftKeyLabels.
  if(pendingSlot7 || pendingSlot8 || pendingSlot9 || pendingSlot10)
  {
	drawingButtons = true;
	synchronized(LockHolder.lock)
		{
	  if(canvas.isImmediate())
	  {
		if(pendingSlot7)
		  redrawSlot(7);
		if(pendingSlot8)
		  redrawSlot(8);
		if(pendingSlot9)
		  redrawSlot(9);
		if(pendingSlot10)
		  redrawSlot(10);
	  }
	  else
	  {
		if(canvas.isDrawing())
		{
		  if(Thread.currentThread().getId() != gameThread.getId())
		  {
			//ゲームスレッド以外からの描画は後回しにする
			deferredRedraw = true;
			return;
		  }
      canvas.saveState();
		  if(pendingSlot7)
			redrawSlot(7);
		  if(pendingSlot8)
			redrawSlot(8);
		  if(pendingSlot9)
			redrawSlot(9);
		  if(pendingSlot10)
			redrawSlot(10);
      canvas.restoreState();
    }
		else
		{
		  canvas.beginDraw();
		  if(pendingSlot7)
			redrawSlot(7);
		  if(pendingSlot8)
			redrawSlot(8);
		  if(pendingSlot9)
			redrawSlot(9);
		  if(pendingSlot10)
			redrawSlot(10);
		  canvas.endDraw();
		}
	  }
	  pendingSlot7 = false;
	  pendingSlot8 = false;
	  pendingSlot9 = false;
	  pendingSlot10 = false;
	}
	drawingButtons = false;
  }
}

private void applyLayoutChange()
{
  // A short pause before the surface is rebuilt.
  pauseFor(150L);
  applyOrientation(orientation);
  // Marks the new orientation as applied, so saveConfig writes it.
  lastScreenMode = orientation;
  saveConfig();
  // The game loop redraws the current screen in the new layout.
  dirty = true;
}

private int countChar(String text, char value)
{
  int count = 0;
  for(int i = 0; i < text.length(); i++)
  {
	if(text.charAt(i) == value)
	  count++;
  }
  return count;
}

/**
 * すべての文字列に対して描画する幅を取得して最長のものを返す
 */
private int maxTextWidth(String args[])
{
  // Width of the widest string, measured with the renderer's current font.
  int max = 0;
  for(int i = 0; i < args.length; i++)
  {
	if(max <= renderer.stringWidth(args[i]))
	  max = renderer.stringWidth(args[i]);
  }
  return max;
}

private String replaceAll(String text, String target, String replacement)
{
	// Replaces every occurrence recursively on the remaining text, e.g. "xaxa" with "a" replaced
	// by "b" gives "xbxb".
	int start = text.indexOf(target);
	if(start != -1)
	{
	  StringBuffer result = new StringBuffer();
	  result.append(text.substring(0, start) + replacement);
	  if(target.length() + start < text.length())
		result.append(replaceAll(text.substring(start + target.length(), text.length()), target, replacement));
	  text = result.toString();
	}
	return text;
}

/**
 * グラデーションパネルを描画する
 */
private void drawPanel(int ax, int ay, int xsize, int ysize)
{
  // 背景色
  int bc = Color.rgb(0, 32, 0);
  // パネルメイン
  drawFrame(ax, ay, xsize, ysize, bc);
  // Three nested frames give a dark border, a white line and a dark inner edge.
  drawFrame(ax + 1, ay + 1, xsize - 2, ysize - 2, Color.rgb(255, 255, 255));
  drawFrame(ax + 2, ay + 2, xsize - 4, ysize - 4, bc);
  int dx = xsize - 6;
  int c = 0;
  // The inner area is split into bands about 40 px or less high; e.g. height 67 gives bands of 2
  // px, 29 of them, plus a 1 px remainder drawn after the last.
  int div = (ysize - 8) / 40 + 1;
  int idiv = (ysize - 8) / div;
  int cx = ax + 4;
  int cy = ay + 3;
  // The gradient runs from color0 to color1; with both black, every band is black.
  int color0[] = {
	  0, 0, 0
  };
  int color1[] = {
	  0, 0, 0
  };
  for(c = 0; c < idiv; c++)
  {
	int color = Color.rgb(color0[0] + (color1[0] - color0[0]) * c / idiv, color0[1] + (color1[1] - color0[1]) * c / idiv, color0[2] + (color1[2] - color0[2]) * c / idiv);
	// The first band starts with a one-pixel row inset by a pixel at each end, rounding the top
	// corners.
	if(c == 0)
	{
	  drawBar(cx + 1, cy, dx - 2, 1, color);
	  cy++;
	}
	drawBar(cx, cy, dx, div, color);
	cy += div;
	// After the last band, the remaining height is filled and a final inset row rounds the bottom
	// corners.
	if(c == idiv - 1)
	{
	  int s2 = ysize - idiv * div - 7;
	  if(s2 > 1)
	  {
		drawBar(cx, cy, dx, s2 - 1, color);
		cy += s2 - 1;
	  }
	  drawBar(cx + 1, cy, dx - 2, 1, color);
	}
  }

  // ヘッダアイコンの描画
  if(headerPending)
  {
	// The header icon is drawn only while headerPending is set, and nothing sets it.
	headerPending = false;
	renderer.drawImage(headerImage, ax + xsize - 28, ay, 0, 0, 22, 5);
  }

  // 保存
  this.panelX = ax;
  this.panelY = ay;
  this.panelWidth = xsize;
  // panelHeight receives the panel height.
  panelHeight = ysize;
}

/**
 * 指定領域に1色のバーを描画する
 */
private void drawBar(int x, int y, int width, int height, int c0)
{
  renderer.setColor(c0);
  renderer.fillRect(x, y, width, height);
}

/**
 * 指定した矩形から1ピクセルずつ外側へ広げながら、枠を指定回数描画する
 */
private void drawTrail(int x, int y, int width, int height, int color, int radius)
{
  renderer.setColor(color);
  // Draws radius rectangles, each one pixel larger on every side than the one before.
  for(; radius-- > 0; )
  {
	renderer.drawRect(x, y, width, height);
	x--;
	y--;
	width += 2;
	height += 2;
  }

}

/**
 * ボタングループに新しい項目を追加する
 */
private void addEntry(int x, int y, int width, int height, int id, String label)
{
  //項目の追加
  int itemID = id + 7;
  entryLeft[entryCount] = x;
  entryTop[entryCount] = y;
  menuLabels[entryCount] = label;
  entryRightText[entryCount] = null;
  entryWidth[entryCount] = width;
  // Each entry keeps the font height current when it was added, for its label.
  entryFontHeight[entryCount] = canvas.getFontHeight();
  entryHeight[entryCount] = height;
  entryIds[entryCount] = itemID;
  entryCount++;
  //項目の表示
  drawDiagButton(itemID, findHitItem(lastX[0], lastY[0], false) == itemID);
}

	//ボタンを登録する
	private void registerButton(int button, int x, int y, int swidth, int sheight, boolean locked, String label) {
		// The button offsets only move buttons 7 to 10 down by 6 in specific layouts; otherwise
		// they add nothing.
		int[] r = getButtonOffsets( button, x, y );
		x = r[0] + x;
		y = y + r[1];

		// These per-button x overrides apply only when topMargin is positive, the button sits at or
		// above topMargin, and flag 0x20 is clear. Both negative results of findEntry2 give the same
		// 136 shift.
		if ( topMargin > 0 && y <= topMargin && (flagBits & 0x20) == 0 ) {
			switch( button ) {
			case 5 :
			case 6 :
				x = 4;
				break;
			case 7 : case 8: case 9: case 10:
				switch ( findEntry2( button ) ) {
				case -2: x += 136; break;
				case -1: x += 136; break;
				default: x += (findEntry2( button )); break;
				}
				break;
			case 19: case 20: case 21: case 22:case 23: case 24: case 25: case 26: case 27: case 28:
				x += 64;
				break;
			case 13 :
				x = 8;
				break;
			case 14:
			case 17:{
				x = 186;
				break;
			}
			case 18:{
				x = 132;
				break;
			}
			}
		}
		// With flag 0x40 in this layout the two soft key buttons swap sides.
		if ( !compactLayout ) {
			if ( landscape ) {
				if ( (flagBits & 0x40) != 0 ) {
					switch( button ) {
					case 6 :
						x = 8;
						break;
					case 5 :
						x = 186;
						break;
					}
				}
			}
		}
		
		/* 左右反転の配置 */
		if ( portraitSurface && demoMode ) {
			if (y > 240) {
				int width = (swidth != -1 && sheight != -1) ? swidth : getSprite(button).getWidth();
				switch (button) {
				case 2:
					button = 3;
					break;
				case 3:
					button = 2;
					break;
				case 7:
					if (swapSideButtons) {
						button = 8;
					}
					break;
				case 8:
					if (swapSideButtons) {
						button = 7;
					}
					break;
				case 9:
					if (baseReady || !keepLowerOrder || (flagBits & 4) != 0)
						button = 10;
					break;
				case 10:
					if (baseReady || !keepLowerOrder || (flagBits & 4) != 0)
						button = 9;
					break;
				case 11:
					if (drawReady) {
						button = 12;
					}
					break;
				case 12:
					if (drawReady) {
						button = 11;
					}
					break;
				case 20:
					button = 22;
					label = "3";
					break;
				case 22:
					button = 20;
					label = "1";
					break;
				case 23:
					button = 25;
					label = "6";
					break;
				case 25:
					button = 23;
					label = "4";
					break;
				case 26:
					button = 28;
					label = "9";
					break;
				case 28:
					button = 26;
					label = "7";
					break;
				}
				
				// Mirrors across the 240-wide area, e.g. x 4 with width 38 becomes 198.
				x = 240 - (x+width);
				if (dpadLayout) {
					switch (button) {
					case 0:
					case 1:
						x += 12;
					}
				}
			}
		}

		// A button already registered keeps its index; a new one is appended.
		int drawIndex = indexOfSlot(button);
		boolean append = false;

		// Without an explicit size, the size comes from the image; its height is halved because
		// the image holds the normal and pressed looks one above the other.
		if ((swidth == -1) || (sheight == -1)) {
			SpriteImage sp = getSprite(button);
			swidth = sp.getWidth();
			sheight = sp.getHeight() / 2;
		}

		if (drawIndex == -1) {
			append = true;
			drawIndex = buttonCount;
		}
		
		/* ボタンの座標・大きさを控えておく */
		slotX[drawIndex] = x;
		slotY[drawIndex] = y;
		slotWidth[drawIndex] = swidth;
		slotHeight[drawIndex] = sheight;


		// Horizontal scaling by keyScalePercent percent. Left of 200 it shrinks toward the left edge:
		// x=150 at 80 becomes 120. Otherwise x is first moved relative to layoutWidth and shrinks
		// toward that anchor.
		if ( !portraitSurface ) {
			if ( isEmulatorPortrait() ) {
				if ( x < 200 ) {
					x = x*keyScalePercent()/100;
				} else {
					x = x-(400-layoutWidth);
					x = layoutWidth-(layoutWidth-x)*keyScalePercent()/100;
				}
			}
		}

		// On an emulator in this layout, digit buttons move 2 px right.
		if( isEmulatorPortrait() ) {
			if( 19 <= button && button <= 28 ) {
				x += 2;
			}
		}
		{
			/* 変形 */
			int pivotY = 132;
			y -= pivotY;
			y = (y*(keyScalePercent()))/100;
			y += pivotY;
		}

		{
			swidth = percentOf( swidth );
			sheight = percentOf( sheight );
		}

		// A label registers or re-registers the button; a null label only moves an existing one.
		if (label != null) {
			buttonX[drawIndex] = x;
			buttonY[drawIndex] = y;
			buttonWidth[drawIndex] = swidth;
			buttonHeight[drawIndex] = sheight;
			buttonIds[drawIndex] = button;
			slotLocked[drawIndex] = locked;
			slotLabels[drawIndex] = new StringBuffer(label);
		} else if (buttonX[drawIndex] != x || buttonY[drawIndex] != y) {
			/* 位置変更時はヒントを設定し直す */
			setHintLabels("", "", "", "");
			buttonX[drawIndex] = x;
			buttonY[drawIndex] = y;
		}

		/* 新しく登録したらボタン数を増やす */
		if (append)
			buttonCount++;
	}

	//リストの配置と各項目の有効状態を設定する
	private void setListLayout(int listLeft, int listTop, int listWidth, int listRowHeight, int listItemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
		// The list is tied to the current state, so getRowAt ignores it once the screen changes.
		listState = state;
		this.listLeft = listLeft;
		this.listTop = listTop;
		this.listWidth = listWidth;
		this.listRowHeight = listRowHeight;
		this.listItemCount = listItemCount;
		// listItemCount must be 16 or fewer, the size of listItemEnabled; only the first three
		// rows can be disabled.
		for (int i = 0; i < listItemCount; i++) {
			listItemEnabled[i] = true;
		}
		if (listItemCount > 0) {
			listItemEnabled[0] = firstEnabled;
		}
		if (1 < listItemCount) {
			listItemEnabled[1] = secondEnabled;
		}
		if (2 < listItemCount) {
			listItemEnabled[2] = thirdEnabled;
		}
		// A row held from an earlier, longer list is released.
		initListCursor();
	}

	//はい／いいえの確認枠
	private void drawYesNoDialog(int x, int y, int width, int height, boolean yesSelected) {
		drawPanel(x, y, width, height);
		// The choices are at fixed x positions 80 and 132 whatever the box x.
		if (yesSelected) {
			drawHighlightedText("はい", 80, y + height - 20, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
			drawColoredText("いいえ", 132, y + height - 20, Color.rgb(255, 255, 255));
			// Old entries are cleared and both choices re-registered so they can be tapped.
			clearChoices();
			addPopup(80, y + height - 20, 0);
			addPopup(132, y + height - 20, 1);
		} else {
			drawColoredText("はい", 80, y + height - 20, Color.rgb(255, 255, 255));
			drawHighlightedText("いいえ", 132, y + height - 20, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
			clearChoices();
			addPopup(80, y + height - 20, 0);
			addPopup(132, y + height - 20, 1);
		}
	}
	
	private void addArrowButton(int x, int y, int direction, boolean enlarged) {
		String label = "";
		if ( enlarged ) {
			// Enlarged arrows right of the middle move 8 px left.
			if ( x>120 ) x-=8;
		}
		switch( direction ) {
			case 3 :
				label = "←";
				break;
			case 4 :
				label = "→";
				break;
			case 5 :
				label = "↑";
				break;
			case 6 :
				label = "↓";
				break;
			default:
		}
		//ボタン設定
		entryLeft[entryCount] = x; entryTop[entryCount] = y;
		menuLabels[entryCount] = label;
		entryRightText[entryCount] = null;
		// Button size is text size plus 8 by 4 padding. Enlarged buttons get a further 8 by 4 and
		// are nudged left when on the right half.
		entryWidth[entryCount] = ((enlarged)?8:0)+(canvas.stringWidth(label)+8);
		entryFontHeight[entryCount] = canvas.getFontHeight();
		entryHeight[entryCount] = ((enlarged)?4:0)+(entryFontHeight[entryCount]+4);
		entryIds[entryCount] = direction;
		switch( direction ) {
			case 3 :
			case 4 :
				// Left and right arrows remember the state they belong to.
				arrowAnchor = this.state;
				arrowActive = true;
		}
		// The entry arrays must have room for every entry added before entryCount is reset.
		entryCount++;
		//ボタンを表示
		drawDiagButton( direction, (findHitItem(lastX[0], lastY[0],false) == direction ? true : false));
	}

	private void drawCursor(int col, int row, boolean visible) {
		// A cell's screen position; the cursor frame and its erase patch are placed around it.
		int x = tileX(col, row);
		int y = tileY(col,row);
		if( !visible ) {
			// Erasing copies a 28 by 34 patch of the background over the frame and redraws the
			// eight neighbouring cells as well, since the patch overlaps them.
			renderer.drawImage(baseImage,x-5,y-5,
					x-5,y-5,
					28,34);
			/* 領域無効化 */
			renderer.invalidate(x-7,y-7,33,39);
			/* 周囲のセルを描き直す */
			drawCell(col-1,row-1);drawCell(col,row-1);drawCell(col+1,row-1);
			drawCell(col-1,row);drawCell(col,row);drawCell(col+1,row);
			drawCell(col-1,row+1);drawCell(col,row+1);drawCell(col+1,row+1);
			renderer.flush();
		} else if( cursorKeysUsed ) {
			// The frame is three yellow rings around the cell, drawn only after cursor keys were
			// used.
			drawTrail(x-1,y-1,20,26,Color.rgb(255,255,0),3);
		}
	}
	
	private void drawLabel(int slot, String text, int x, int y, int width, int height, boolean focused) {
		// Emulator portrait layout uses a 10 px font for button labels.
		if (isEmulatorPortrait()) {
			canvas.setFontSize(10);
		}
		int textWidth = maxLineWidth(text);
		int textHeight = canvas.getFontHeight();
		SpriteImage sp = getSprite(slot);

		// In the pad layout the four direction labels are placed at fixed percentages of the pad
		// block, not at the button positions.
		if (dpadLayout) {
			switch (slot) {
			case 0: // 上
				x = dpadX + (percentOf(14)) - offsetX2;
				y = dpadY + ( percentOf(4)) - offsetY2;
				break;
			case 1: // 下
				x = dpadX + (percentOf(14)) - offsetX2;
				y = dpadY + ( percentOf(51)) - offsetY2;
				break;
			case 2: // 左
				x = dpadX + (percentOf(4)) - offsetX2;
				y = dpadY + ( percentOf(13)) - offsetY2;
				break;
			case 3: // 右
				x = dpadX + (percentOf(51)) - offsetX2;
				y = dpadY + ( percentOf(13)) - offsetY2;
				break;
			default:
				break;
			}
		}

		int top = y+1;
		// The image's top half is the normal look and the bottom half the pressed look.
		if( sp != null ) {
			/* スプライトを使って描画 */
			canvas.drawImageScaled(sp,x,y,0,((focused)?sp.getHeight()/2:0),
					sp.getWidth(),sp.getHeight()/2,keyScalePercent());
		} else {
			drawBar(x, y, width, height, focused ? Color.rgb(102,102,102) : Color.rgb(51,51,51));
		}

		// Layout buttons 14 to 18 use a font 2 px smaller and grey text.
		if( (14 <= slot && slot <= 18) ) {
			canvas.setFontSize(canvas.getFontHeight()-2);
			textWidth = maxLineWidth(text);
			textHeight = canvas.getFontHeight();
		}
			/* ２段表示 */
		if( text.indexOf("\n") >= 0 ) {
			// Only the first newline splits the text; twoLineHeight is the height of both lines plus 1.
			int p =  text.indexOf("\n");
			int twoLineHeight = textHeight+((canvas.getFontHeight()+1));

			String line1 = text.substring(0,p);
			String line2 = text.substring(p+1);
			if( (14 <= slot && slot <= 18) ) {
				drawColoredText(line1, x+(width-textWidth)/2,y+(height-twoLineHeight)/2+0,Color.rgb(170,170,170));
				drawColoredText(line2, x+(width-textWidth)/2,y+(height-twoLineHeight)/2+canvas.getFontHeight()+0,Color.rgb(170,170,170));
			} else {
				drawOutlinedText(line1, x+(width-textWidth)/2,0+top-1+(height-twoLineHeight)/2,Color.rgb(255,255,255),Color.rgb(0,0,0));
				drawOutlinedText(line2, x+(width-textWidth)/2,0+top+canvas.getFontHeight()+(height-twoLineHeight)/2,Color.rgb(255,255,255),Color.rgb(0,0,0));
			}
		} else 
			if( (14 <= slot && slot <= 18) ) {
				drawColoredText(text, x+(width-textWidth)/2,y-1+(height-textHeight)/2+0,Color.rgb(170,170,170));
			} else {
				drawOutlinedText(text,x+(width-textWidth)/2, top-2+(height-textHeight)/2+0,Color.rgb(255,255,255),Color.rgb(0,0,0));
			}
		// The font is set back to 12 for the next drawing.
		canvas.setFontSize(12);
	}
	
	private void setSlotLocked(int slot,boolean locked) {
		int n = indexOfSlot(slot);
		if ( n >= 0 ) {
			slotLocked[n] = locked;
		}
	}
	
	private void releaseDueKeys(long now) {
		int i;
		// Key 0 is never checked. Only the first due release is handled per call; it is marked
		// released, cleared, and its bit removed from heldKeys.
		for ( i =1; i < 26; i++ ) {
			if ( keyReleaseTimes[i] != 0 && keyReleaseTimes[i] <= now ) {
				keyReleaseMarks[i] = true;
				keyReleaseTimes[i] = 0;
				heldKeys &= ~(1<<i);
				break;
			}
		}
	}

	/**
	 * The panel is 24 px wider than the text.
	 */
	private void showMessage(String text) {
		drawPanel(text, measureText(text) + 24);
	}

	private void drawCenteredText(String text, int y) {
		drawCenteredText(text, y, true);
	}

	private void drawText(String text, int x, int y) {
		drawText(text, x, y, true);
	}

	//文字の背景を塗る
	private void fillTextBackground(String text, int x, int y, int color) {
		renderer.setColor(color);
		// The background covers the widest line and one font height.
		renderer.fillRect(x, y, measureText(text), renderer.getFontHeight());
	}

	private void drawHighlightedText(String text, int x, int y, int color, int background) {
		fillTextBackground(text, x, y, background);
		renderer.setColor(color);
		drawMultilineText(text, x, y);
	}

	private void drawText(String text, int x, int y, boolean enabled) {
		if (enabled) {
			drawOutlinedText(text, x, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		} else {
			drawOutlinedText(text, x, y, Color.rgb(170, 170, 170), Color.rgb(0, 0, 0));
		}
	}

	private void drawCenteredText(String text, int y, boolean enabled) {
		// Centred on the 240-wide game area by the widest line.
		drawText(text, (240 - measureText(text)) / 2, y, enabled);
	}

	private void setTitles(String leftTitle, String rightTitle) {
		// The titles are kept and passed to the two soft keys at once.
		this.leftTitle = leftTitle;
		this.rightTitle = rightTitle;
		setSoftKeyLabel(1, leftTitle);
		setSoftKeyLabel(2, rightTitle);
		flushSoftKeyLabels();
	}

	//ボタンを描画する（右側のラベルは右寄せ）
	private void drawButton(String text, String rightText, int x, int y, int width, int height, int fontSize, boolean selected) {
		// The font size is restored afterwards, so the caller's font is unchanged.
		int oldHeight = canvas.getFontHeight();
		canvas.setFontSize(fontSize);
		int textW = maxLineWidth(text);
		drawButtonBackground(x, y, width, height, selected);
		// Without right-hand text the label is centred; with it, both texts sit 8 px from their
		// edges.
		if (rightText == null) {
			if (selected) {
				drawColoredText(text, (width - textW) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText(text, x + (width - textW) / 2, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		} else {
			int rightW = maxLineWidth(rightText);
			if (selected) {
				drawColoredText(text, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
				drawColoredText(rightText, x + width - rightW - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText(text, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				drawOutlinedText(rightText, x + width - rightW - 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		}
		canvas.setFontSize(oldHeight);
	}

	private void setHintLabels(String hint7, String hint8, String hint9, String hint10) {
		// With the hint buttons in the side band, the labels are only changed in portrait or while
		// not frozen.
		if (!hintsFrozen || !landscape) {
			// In this portrait case with flag 2, the hints only change on the title-like states.
			if (!landscape && portraitSurface && (flagBits & 2) != 0) {
				/* 特定の状態でのみ更新する */
				switch (state) {
					case -10399:
					case -10398:
					case 0:
					case 5:
						break;
					default:
						return;
				}
			}
			// Only labels that actually changed are flagged for redrawing.
			pendingSlot7 = setItemLabel(7, hint7);
			pendingSlot8 = setItemLabel(8, hint8);
			pendingSlot9 = setItemLabel(9, hint9);
			pendingSlot10 = setItemLabel(10, hint10);
			flushButtons();
		}
	}

	private void drawCenteredMenu(String[] items, int selected) {
		// Centres a menu of 14 px rows plus 11 px of padding; 4 items are 67 high and start at y
		// 86.
		drawMenu(items, (240 - (items.length * 14 + 11)) / 2, selected);
	}

	private void drawMenu(String[] items, int y, int selected) {
		// The menu is 32 px wider than its widest item and centred.
		int maxWidth = 0;
		int length = items.length;
		for (int i = 0; i < length; i++) {
			if (maxWidth <= renderer.stringWidth(items[i])) {
				maxWidth = renderer.stringWidth(items[i]);
			}
		}
		drawMenu(items, (240 - (maxWidth + 32)) / 2, y, selected, maxWidth + 32, null);
	}

	private void drawMenu(String[] items, int x, int y, int selected, int width, boolean[] enabled) {
		drawPanel(x, y, width, items.length * 14 + 11);
		drawMenuItems(items, x, y, selected, enabled);
	}

	private void drawMenuItems(String[] items, int x, int y, int selected, boolean[] enabled) {
		drawMenuItems(items, x, y, selected, enabled, 0);
	}

	private void drawMenuItems(String[] items, int x, int y, int selected, boolean[] enabled, int arrowOffset) {
		int length = items.length;
		// Registers the rows for touch, 14 px high starting 7 px below the panel top.
		setListLayout(x + 20, y + 7, maxTextWidth(items), 14, length, true, true, true);
		for (int i = 0; i < length; i++) {
			if (enabled != null && !enabled[i]) {
				drawText(items[i], x + 32 - 8, y + 7, false);
			} else {
				drawText(items[i], x + 32 - 8, y + 7, true);
			}
			// The arrow mark shows the key cursor; the inverted bar shows the row held by a
			// finger.
			if (i == selected) {
				drawMark(x + 10 + arrowOffset, y + 7);
			}
			/* カーソル位置の項目を反転表示 */
			if (selectedIndex() == i) {
				drawBar(x + 32 - 8 - 2, y + 7 - 1, maxTextWidth(items) + 4, renderer.getFontHeight() + 2, Color.rgb(255, 255, 0));
				drawColoredText(items[i], x + 32 - 8, y + 7, Color.rgb(0, 0, 0));
			}
			y += 14;
		}
	}

	private boolean onTrackballMove(int direction, float x, float y, int weight) {
		return false;
	}

	private boolean handleTouch(int type, int slot, float[] x, float[] y) {
		boolean handled = false;
		int i;
		// Touch handling is serialised with the game loop through LockHolder.lock. Input arriving
		// while the canvas is busy is dropped and reported as unhandled.
		synchronized( LockHolder.lock ) {
			if( !canvas.isBusy() ) {
				switch( type ) {
				case 0: // ACTION_DOWN
					onPointerDown((int)x[slot],(int)y[slot],slot);
					break;
				case 1: // ACTION_UP
					onPointerUp((int)x[slot],(int)y[slot],slot);
					break;
				case 2: // ACTION_MOVE
					// A move updates every pointer that is down, by its slot.
					for( i = 0; i < x.length; i++ ) {
						if( pointerDown[i] ) moveTouch( (int)x[i],(int)y[i],i);
					}
					break;
				default:
					break;
				}
				handled = true;
			}
			return handled;
		}
	}
	
	/**
	 * The level goes one-based into the app name while rankingIds still uses the 0-based value,
	 * through level - 1.
	 */
	private boolean submitScore(int score, int reserved, String comment, int level) {
		// The comment is cut to 20 characters, the input dialog's limit.
		if( comment.length() > 20 ) { comment = comment.substring(0,20); }
		// level becomes 1-based for the query, while rankingIds is still indexed by the caller's
		// 0-based level.
		String url; level++;
		
		url = "http://ranking.example/app/Jansui/rankingreg.php?app=Jansui" + ("_" + level) +
				("&score=" + generateCode(score)) +
				("&id=" + rankingIds[level - 1]) + 
				("&comment=" + urlEncode(comment));
		
		url += "&ver=1";
		// The reply is split on '|' and only its first field is checked.
		String[] replyFields=splitString('|',fetchPageText(url));
		return replyFields[0].equals("OK");
	}
	
	private byte[] readAll(InputStream stream) throws IOException {
		// Reads until the stream ends or the 20 KiB buffer is full; the result is trimmed to the
		// bytes read.
		final int SIZE = 20*1024;
		byte[] readBytes= new byte[SIZE];
		int offset=0, size=0;
		
		while ((size = stream.read(readBytes, offset, readBytes.length - offset))>0) {
			offset+=size;
		}
		byte[] result = new byte[offset];
		System.arraycopy(readBytes, 0, result, 0, result.length);
		return result;
	}
	
	private String[] splitString(char del, String input) {
		int i=0, count=0;

		/* 足りない項目を空文字で埋めるため区切りを追加する */
		for (i=0; i<22; i++) {
			input+=del;
		}

		i = input.indexOf(del);
		while ( i>=0 ) {
			count++;
			i = input.indexOf(del, i+1);
		}

		// The result length equals the number of delimiters, so text after the last one is not
		// returned; the added ones make that nothing.
		String[] result = new String[count];
		int start=0, end;
		i=input.indexOf(del);
		int row=0;
		while ( i>=0 ) {
			end=i;
			result[row++]=input.substring(start, end);
			start=end+1;
			i = input.indexOf(del, start);
		}
		return result;
	}
	
	/**
	 * Images and music load in order; any failure skips the rest, and the two timers start either
	 * way.
	 */
	private void loadGameAssets() {
		try {
			GifLoader loader;

			loader= ImageStore.open("Title.gif");
			loader.load();
			titleImage = loader.getImage();
			loader= ImageStore.open("HaiAll.gif");
			loader.load();
			tileImage = loader.getImage();
			loader= ImageStore.open("HaiPut.gif");
			loader.load();
			tileBaseImage = loader.getImage();
			loader= ImageStore.open("HaiPutU.gif");
			loader.load();
			tileBackImage = loader.getImage();
			loader= ImageStore.open("Congra.gif");
			loader.load();
			cardImage = loader.getImage();
			loader= ImageStore.open("Base.gif");
			loader.load();
			baseImage = loader.getImage();
			loader= ImageStore.open("Time.gif");
			loader.load();
			glyphSprites = loader.getImage();
			loader= ImageStore.open("Score.gif");
			loader.load();
			digitImage = loader.getImage();
			loader= ImageStore.open("Left.gif");
			loader.load();
			leftImage = loader.getImage();
			loader= ImageStore.open("MenuArrow.gif");
			loader.load();
			menuArrowImage = loader.getImage();
			loader= ImageStore.open("RightArrow.gif");
			loader.load();
			headerImage = loader.getImage();
			MldSequence mld = ImageStore.openSound("Main.mld");
			mld.load();
			// The music loops and starts at once, at the saved volume.
			musicPlayer = Timer.getInstance();
			musicPlayer.setSequence(mld);
			musicPlayer.setLoop(true);
			setMusicPlaying(true );
		} catch( Exception e ) { 
			//読み込みに失敗しても続行する
		}
		
		// Timer 0 drives blinking and key repeat and timer 1 the game clock.
		startTimer(0);
		startTimer(1);
	}
	
	private void showHelp() {
		// Page 2 gets a left soft key for opening the link.
		setTitles(gameStage == 2?"ｱｸｾｽ":"", "戻る");
		drawLogo();
		// The arrows beside the heading register entries that turn taps into left and right keys,
		// which flip the page.
		drawMarkedLabel("遊び方 " +gameStage+"/2", 15, true);

		String message = ("");
		switch( gameStage ) {
		case 1:
			message +="■ゲーム説明\n";
			message +="同じ麻雀牌を見つけていってください。\n\n";
			message +="ゲームモード2は、最初に牌が表示されるモードです。\n\n";
			message +="注意！ 上級はかなり難しいです！\n\n";
			break;
		case 2:
			message +="■他のゲーム\n";
			message +="Kumoゲームでは、他にもいろいろ麻雀ゲームや麻雀牌を使ったゲーム、それ以外のゲームをたくさん無料で公開しています。\n\n";
			message +="興味のある方は、アクセスキーでアクセスして下さい。";
			break;
		}
		drawTextColored(message,12,36,Color.rgb(255,255,255),240-12-12);
	}

	/**
	 * Reads the fields in the order saveData writes them; a failed read leaves the remaining
	 * fields as they were.
	 */
	private void loadData() {
		int line = 0;
		DataInputStream data = null;

		try {
			data = AdManager.openInput("0", 0);
			// Four marker bytes first, checked by loadDefaults to decide whether parts of the data
			// must be reset.
			saveFormatMarker = data.readByte();
			bestFormatMarker = data.readByte();
			spareFormatMarker = data.readByte();
			clearFlagFormatMarker = data.readByte();

			// ベストスコアを読み込む
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 10; j++) {
					bestScores[i][j] = data.readInt();
				}
				levelBest[i] = data.readInt();
				rankingIds[i] = data.readInt();
			}

			// The full 8 by 11 board is stored whatever its size.
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 11; j++) {
					board[i][j] = data.readInt();
				}
			}

			cursorCol = data.readInt();
			cursorRow = data.readInt();
			cardsLeft = data.readInt();
			elapsedMillis = data.readInt();
			roundScore = data.readInt();
			boardType = data.readInt();
			musicVolume = data.readByte();
			boardLocked = data.readBoolean();
			clearOnStart = data.readBoolean();
			needsUpdate = data.readBoolean();
			gamesPlayed = data.readInt();
			comboCount = data.readInt();
			newsMonth = data.readInt();
			newsNextMonth = data.readInt();
			// All 20 notice strings are read.
			for (; line < 20; line++) {
				infoLines[line] = data.readUTF();
			}

			data.close();

		} catch (Exception e) {
			try {
				data.close();
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * The field order here must match loadData exactly; the record is committed after a full write
	 * and also after a failure.
	 */
	private void saveData() {
		int line = 0;
		DataOutputStream data = null;

		try {
			data = AdManager.openOutput("0", 0);
			// These marker bytes are what loadDefaults compares with saveFormatMarker, bestFormatMarker and clearFlagFormatMarker, so
			// changing one makes that part of the save reset on the next start.
			data.writeByte(1);
			data.writeByte(2);
			data.writeByte(1);
			data.writeByte(1);

			// ベストスコアを保存する
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 10; j++) {
					data.writeInt(bestScores[i][j]);
				}
				data.writeInt(levelBest[i]);
				data.writeInt(rankingIds[i]);
			}

			// Board cells follow the 4 marker bytes and 192 bytes of scores.
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 11; j++) {
					data.writeInt(board[i][j]);
				}
			}

			data.writeInt(cursorCol);
			data.writeInt(cursorRow);
			data.writeInt(cardsLeft);
			data.writeInt(elapsedMillis);
			data.writeInt(roundScore);
			data.writeInt(boardType);
			data.writeByte(musicVolume);
			data.writeBoolean(boardLocked);
			data.writeBoolean(clearOnStart);
			data.writeBoolean(needsUpdate);
			data.writeInt(gamesPlayed);
			data.writeInt(comboCount);
			data.writeInt(newsMonth);
			data.writeInt(newsNextMonth);

			// All 20 notice strings are written; they must not be null.
			for (; line < 20; line++) {
				data.writeUTF(infoLines[line]);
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
		// The compact layout places the list higher.
		return isCompactLayout() ? 83 : 100;
	}

	private void onExtraDraw() {
	}

	private int getTouchedItem() {
		// -1 unless pointer 0 is pressed.
		return pointerPressed[0] ? touchedItem : -1;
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
		// Black margins are painted unless the surface is portrait and the activity runs
		// immersive.
		if (!portraitSurface || !Jansui.immersive) {
			activity.setOverlayVisible(true);
			if (portraitSurface) {
				if (topBarVisible) {
					renderer.beginBlock();
					drawBar(0, -topMargin, 240, topMargin, Color.rgb(0, 0, 0));
					renderer.endBlock();
				}
			} else {
				renderer.beginBlock();
				drawBar(-offsetX2, 0, offsetX2, 240, Color.rgb(0, 0, 0));
				drawBar(240, 0, rightBandWidth, 240, Color.rgb(0, 0, 0));
				renderer.endBlock();
			}
		}
	}

	private void updateHoldTimer() {
		// 60秒ごとにボタン13の表示を切り替える
		if (indexOfSlot(13) != -1 && state != -4) {
			if (blinkStart == 0L) {
				blinkStart = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - blinkStart >= 60000L) {
				blinking ^= true;
				blinkStart = System.currentTimeMillis();
				setItemLabel(13, blinking ? " \u7121\u6599\n\u30b2\u30fc\u30e0" : " Moco\n\u30b2\u30fc\u30e0");
			}
		}
		// 触れずに1秒たったらシステムバーを出す
		if (state != -4 && !bannerShowing && dayCount >= 3) {
			if (isAllowed(state)) {
				if (!overlayTimerRunning) {
					overlayTimerRunning = true;
					holdStart = System.currentTimeMillis();
				}
			} else {
				overlayTimerRunning = false;
				overlayDue = false;
			}
			// A touch stops the timer and hides the overlay.
			if (pointerPressed[0]) {
				overlayTimerRunning = false;
				overlayDue = false;
			}
			if (overlayTimerRunning && System.currentTimeMillis() - holdStart >= 1000L) {
				overlayDue = true;
			} else {
				overlayDue = false;
			}
			if (Jansui.immersive) {
				activity.setOverlayVisible(overlayDue);
			}
		}
	}

	private void drawToast() {
		if (toastUntil != 0L) {
			// The toast is a 24-high box at y 108, 36 px wider than its text.
			String text = toastText(orientationToast);
			int width = measureText(text) + 36;
			int x = (240 - width) / 2;
			drawFrame(x, 108, width, 24, Color.rgb(51, 51, 51));
			strokeRect(x, 108, width, 24, Color.rgb(255, 255, 0));
			drawColoredText(text, x + 18, 114, Color.rgb(255, 255, 255));
		}
	}

	private void expireToast() {
		// A toastUntil of 0 means no toast is shown.
		if (System.currentTimeMillis() >= toastUntil && toastUntil != 0L) {
			toastUntil = 0L;
			forceRedraw = true;
		}
	}

	private void updateBanner() {
		expireToast();
		// Each run shows the notice once; after it closes nothing here changes.
		if (!bannerDone) {
			// 8秒経過したらバナーを閉じる
			if (bannerShowing && System.currentTimeMillis() - holdStart >= 8000L) {
				closeBanner();
			}
			switch (state) {
			case -10399:
			case 0:
				if (pointerPressed[0] && bannerShowing) {
					int x = lastX[0];
					int y = lastY[0];
					if (inRect(boxX, boxW + boxX, boxY, boxH + boxY, x, y)) {
						// msgIndex + 1 must be below 20, the number of infoLines entries that are
						// read and saved. One tap opens one page and ends the notice.
						openUrl(infoLines[msgIndex + 1]);
						closeBanner();
					}
				}
				// In state 0 the notice stays unless skipBanner is set; it also stays when the top
				// bar is hidden and scrollOffset is above 82.
				if (state != -10399 && !skipBanner || !topBarVisible && scrollOffset > 82) {
					break;
				}
				closeBanner();
				break;
			default:
				break;
			}
		}
	}

	/** Ends the notice for this start and redraws without it. */
	private void closeBanner() {
		bannerShowing = false;
		bannerDone = true;
		forceRedraw = true;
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
	 * Builds two or three entries: 0 only in landscape, 1 only in portrait with room above the game, then
	 * always 2 and 3.
	 */
	private void buildOptionList() {
		// Rows are numbered in the order added; each value is a setting id for drawSettingRow and
		// runMenuAction.
		optionCount = 0;
		if (!portraitSurface) {
			optionIds[optionCount++] = 0;
		}
		if (portraitSurface && hintOnTop) {
			optionIds[optionCount++] = 1;
		}
		optionIds[optionCount++] = 2;
		optionIds[optionCount++] = 3;
	}

	private void drawSystemDialog() {
		if (settingsDialog) {
			// Each row is 26 high plus 44 of frame and note, e.g. 3 rows are 122 high starting at
			// y 59.
			int height = optionCount * 26 + 44;
			int top = (240 - height) / 2;
			canvas.startPaint();
			drawDialogFrame(10, top, 220, height);
			selectDefaultFont();
			int y = top + 14;
			// Each row registers a touch entry with id row + 7.
			for (int row = 0; row < optionCount; row++) {
				drawSettingRow(row, y);
				y += 26;
			}
			y += 8;
			drawCenteredOutlined("\u203b\u30b9\u30ea\u30fc\u30d7\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9", y,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			canvas.endPaint();
		} else {
			canvas.startPaint();
			// The quit question with yes and no entries, ids 0 and 1, highlighted by confirmQuit.
			drawDialogFrame(10, 80, 220, 80);
			drawCenteredOutlined("\u672c\u5f53\u306b\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f", 90,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			selectDefaultFont();
			addDiagButton(40, 120, 70, 26, 0);
			addDiagButton(130, 120, 70, 26, 1);
			canvas.endPaint();
		}
	}

	// 設定または終了確認ダイアログを表示し、キー入力が終わるまで待つ
	private boolean showSystemDialog() {
		// Runs modally on the game thread: it draws the dialog, then polls heldKeys until the
		// dialog ends.
		boolean result = false;
		if (Jansui.immersive) {
			activity.setOverlayVisible(true);
		}
		dialogShowing = true;
		confirmQuit = true;
		calibrationRequested = false;
		// The soft key labels and the screen are saved to restore afterwards.
		savedLabelLeft = new String(leftKeyLabel);
		savedLabelRight = new String(rightKeyLabel);
		boardSnapshot = SpriteImage.create(getWidth(), getHeight());
		new GameCanvas(boardSnapshot).drawImage(backBuffer, 0, 0);
		if (settingsDialog) {
			setSoftKeyLabel(1, "OK");
			setSoftKeyLabel(2, "");
		} else {
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "");
		}
		flushSoftKeyLabels();
		updateButtonHighlights();
		canvas.setFontSize(12);
		drawSystemDialog();
		// Waits until every key is up, so the key that opened the dialog does not answer it.
		while (readHeldKeys() != 0) {
			pauseFor(15L);
		}
		if (settingsDialog) {
			// The settings dialog ends on mapped key 6 (bit 0x40) or a calibration request; key 19
			// (bit 0x80000) flips the sleep setting.
			while (!calibrationRequested && (readHeldKeys() & 0x40) == 0) {
				// Flips the sleep setting between 0 and 1. menuLabels[2] holds its display text.
				if ((readHeldKeys() & 0x80000) != 0) {
					coins ^= 1;
					menuLabels[2] = getSleepText();
					drawSystemDialog();
					while (readHeldKeys() != 0) {
						pauseFor(15L);
					}
				}
			}
			// Waits for key 6 to be released before leaving.
			while ((readHeldKeys() & 0x40) != 0) {
				pauseFor(15L);
			}
		} else {
			// The quit dialog ends on select, key 1 (bit 2); keys 4 and 5 (bits 0x10 and 0x20)
			// toggle the highlighted answer.
			while ((readHeldKeys() & 2) == 0) {
				if ((readHeldKeys() & 0x10) == 0 && (readHeldKeys() & 0x20) == 0) {
					continue;
				}
				confirmQuit ^= true;
				drawSystemDialog();
				while (readHeldKeys() != 0) {
					pauseFor(15L);
				}
			}
		}
		// Touch and key marks made during the dialog are dropped.
		resetTouchState();
		clearKeyMarks();
		redrawMode = 3;
		// Calibration keeps the dialog's screen; it restores the board when it ends.
		if (!calibrationRequested) {
			new GameCanvas(backBuffer).drawImage(boardSnapshot, 0, 0);
			canvas.setMode(3);
			setSoftKeyLabel(1, savedLabelLeft);
			setSoftKeyLabel(2, savedLabelRight);
			flushSoftKeyLabels();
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
			// Only the quit dialog returns an answer; the settings dialog always returns false.
			result = confirmQuit;
		}
		return result;
	}

	private void updateButtonHighlights() {
		// Layout buttons 14 to 18 are shown on the title screen while a soft key label is set and
		// no dialog is open, and hidden elsewhere; a button is redrawn only when its visibility
		// changes.
		for (int button = -1; button < 29; button++) {
			if (14 <= button && button <= 18) {
				int index = indexOfSlot(button);
				if (index >= 0) {
					switch (state) {
					case -10399:
					case 0:
						if (!dialogShowing) {
							if (!slotLocked[index]
									&& (!leftKeyLabel.toString().equals("") || !rightKeyLabel.toString().equals(""))) {
								slotLocked[index] = true;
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
					if (slotLocked[index]) {
						slotLocked[index] = false;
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
		// Starts with no taps, remembering the screen to return to.
		calibrationStep = 0;
		stateBeforeCalibration = state;
		calibrationReset = false;
		state = -10340;
		forceRedraw = true;
	}

	// タッチ位置調整画面を描画する
	private void drawCalibration() {
		renderer.setFontSize(12);
		// After nine taps the left soft key applies the result; before any tap it resets.
		if (calibrationStep >= 9) {
			setSoftKeyLabel(1, "\u8a2d\u5b9a");
			setSoftKeyLabel(2, "\u623b\u308b");
		} else {
			setSoftKeyLabel(1, calibrationStep == 0 ? "\u521d\u671f\u5316" : "");
			setSoftKeyLabel(2, "\u623b\u308b");
		}
		flushSoftKeyLabels();
		drawBar(0, 0, 240, 240, Color.rgb(64, 64, 64));
		drawCenteredLabel("9\u3064\u306e\u25a1\u306e\u4e2d\u5fc3\u3092\u5de6\u4e0a\u304b\u3089\u9806\u306b\u30bf\u30c3\u30d7\u3002", 12,
				Color.rgb(255, 255, 255));
		if (calibrationReset) {
			drawBar(40, 152, 160, 28, Color.rgb(0, 0, 0));
			drawCenteredLabel("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002", 160, Color.rgb(255, 255, 255));
		} else if (calibrationStep >= 9) {
			drawBar(10, 144, 220, 44, Color.rgb(0, 0, 0));
			drawCenteredLabel("\u5b8c\u5168\u306a\u8abf\u6574\u3092\u3057\u305f\u3044\u5834\u5408\u3001\u753b\u9762\u306e\u5411\u304d\n\u3092\u5909\u3048\u305f\u969b\u306b\u306f\u518d\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
					152, Color.rgb(255, 255, 255));
		}
		// Tapped points are filled yellow, the others outlined, each numbered below.
		for (int point = 0; point < 9; point++) {
			int x = calibrationPoints[point][0];
			int y = calibrationPoints[point][1];
			if (point >= calibrationStep) {
				strokeRect(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
			} else {
				drawBar(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 0));
			}
			drawColoredText("" + (point + 1), x - 3, y + 8, Color.rgb(255, 255, 255));
		}
	}

	// 設定を読み込み、起動回数と起動日を更新して保存する
	private void onLaunch() {
		loadConfig();
		lastScreenMode = orientation;
		// Whole days since 1970 in UTC.
		int today = (int) (System.currentTimeMillis() / 86400000L);
		dayCount++;
		// The first three launches set noticeRotation to -2, -1 and 0. Later launches add 1 each time
		// and reset it to 0 after a gap of five days or more, e.g. last day 19000 and today 19005.
		if (dayCount > 3) {
			noticeRotation++;
			if (today - lastDay >= 5) {
				noticeRotation = 0;
				newsRefreshDue = true;
			}
		} else {
			noticeRotation = dayCount - 3;
		}
		// A first launch also forces a notice fetch.
		if (lastDay == 0) {
			newsRefreshDue = true;
		}
		lastDay = today;
		saveConfig();
	}

	private String getDeviceName() {
		return Build.PRODUCT + " " + Build.MODEL;
	}

	private void loadConfig() {
		// Upper limit for the stored orientation value.
		int maxOrientation = 8;

		// Reads the fields in the order saveConfig writes them; a failed read keeps the defaults
		// and earlier values.
		try {
			DataInputStream dis = AdManager.openInput("config", 0);

			// 画面モード取得
			orientation = dis.readInt();
			flagBits = dis.readInt();
			coins = dis.readInt();
			dayCount = dis.readInt();
			lastDay = dis.readInt();
			noticeRotation = dis.readInt();

			// タッチ位置の補正値
			for (int listener = 0; listener < 3; listener++) {
				touchOffsetX[listener] = dis.readInt();
				touchOffsetY[listener] = dis.readInt();
			}

			String savedDeviceName = dis.readUTF();

			dis.close();

			Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + savedDeviceName + " getConfigKishu() = " + getDeviceName());

			// API23以上で機種が変わっていた場合は座標設定を初期化する。
			if (Build.VERSION.SDK_INT >= 23 && !savedDeviceName.equals("") && !savedDeviceName.equals(getDeviceName())) {
				Log.i("MyTrace", "Init Config!");

				orientation = 0;
				for (int listener = 0; listener < 3; listener++) {
					touchOffsetX[listener] = 0;
					touchOffsetY[listener] = 0;
				}
			}
		} catch (Exception e) {
		}

		// 旧形式の画面モードを flagBits に変換する
		switch (orientation) {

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

		// A correction outside -16..16 is dropped to 0.
		for (int listener = 0; listener < 3; listener++) {
			if ((touchOffsetX[listener] > 0 ? touchOffsetX[listener] : -touchOffsetX[listener]) > 16) {
				touchOffsetX[listener] = 0;
			}
			if ((touchOffsetY[listener] > 0 ? touchOffsetY[listener] : -touchOffsetY[listener]) > 16) {
				touchOffsetY[listener] = 0;
			}
		}

	}

	private void saveConfig() {

		try {
			int i = 0;
			DataOutputStream dos = AdManager.openOutput("config", 0);

			// While a new orientation has not been applied, the last applied one is written.
			if (lastScreenMode != orientation) {
				dos.writeInt(lastScreenMode);
			} else {
				dos.writeInt(orientation);
			}
			dos.writeInt(flagBits);
			dos.writeInt(coins);
			dos.writeInt(dayCount);
			dos.writeInt(lastDay);
			dos.writeInt(noticeRotation);
			for (; i < 3; i++) {
				dos.writeInt(touchOffsetX[i]);
				dos.writeInt(touchOffsetY[i]);
			}
			// The device name lets loadConfig detect a different device.
			dos.writeUTF(getDeviceName());
			dos.close();
			AdManager.commit();

		} catch (Exception e) {
		}

	}

	private void endThread() {
		// The quit state stops further input, and clearing gameThread ends the loop in run.
		state = -4;
		activity.exitApp();
		gameThread = null;
	}

	/**
	 * Handles at most one pending item per call, inputCancelPending first. Returns false when nothing was
	 * pending.
	 */
	private boolean consumePending() {
		boolean consume = true;

		if (inputCancelPending) {
			inputCancelPending = false;
			pendingInputType = 1;
			pendingInputText = "";
		}

		else if (inputPending) {
			inputPending = false;
			showTextInputDialog(nameText);
		}

		else {
			consume = false;
		}

		return consume;
	}

	private void loadDefaults() {
		// Loads the record, then resets any part whose format marker does not match what saveData
		// writes.
		loadData();

		// セーブ領域を初期化する
		if (saveFormatMarker != 1) {
			// A wiped record is all zero bytes, which read back as zero numbers and empty strings.
			clearRecord(0, 6500, 0);
			loadData();
			musicVolume = 4;
			saveData();
			// saveData does not update the markers in memory, so bestFormatMarker is forced away from 2 to
			// make the next block also reset the best scores.
			bestFormatMarker = -1;
		}

		// Sets every bestScores entry and levelBest to 8800. rankingIds keeps its loaded value.
		if (bestFormatMarker != 2) {
			for (int level = 0; level < 4; level++) {
				for (int rank = 0; rank < 10; rank++) {
					bestScores[level][rank] = 8800;
				}
				levelBest[level] = 8800;
			}
			saveData();
		}

		// After a wipe clearFlagFormatMarker is still 0 from the reload, so clearOnStart is cleared and saved
		// too.
		if (clearFlagFormatMarker != 1) {
			clearOnStart = false;
			saveData();
		}

		// A stored game moves the title cursor to its second item.
		if (clearOnStart) {
			menuCursor = 1;
		}

		// The level cursor and the score level both start on the saved board type.
		levelCursor = scoreLevel = boardType;

		// Timer 0 repeats every 100 ms, timer 1 every second, and timer 2 fires once after 500 ms
		// for the card reveal.
		setTimer(0, 100, true);
		setTimer(1, 1000, true);
		setTimer(2, 500, false);
		// The random source must exist before the first board is dealt.
		random = new Random();
		// The first screen is the notice check.
		state = -2;
	}

	// 改行を含むテキストの最大行幅を求める
	private int measureText(String text) {
		// Measures each line between newlines and returns the widest, e.g. "ab\nabcd" gives the
		// width of "abcd".
		int start = 0;
		int maxWidth = 0;

		while (true) {
			int posNewLine = text.indexOf('\n', start);
			if (posNewLine == -1) {
				break;
			}
			int lineWidth = renderer.stringWidth(text.substring(start, posNewLine));
			if (lineWidth >= maxWidth) {
				maxWidth = lineWidth;
			}
			start = posNewLine + 1;
		}

		int lineWidth = renderer.stringWidth(text.substring(start));
		return lineWidth >= maxWidth ? lineWidth : maxWidth;

	}

	// 画面中央にウィンドウを表示して本文を描画し、本文の下端のY座標を返す
	private int drawYesNoMessage(String text, int extraHeight, int width, boolean yesSelected) {
		// 14 px per line plus 48 for the frame and choices, e.g. one newline gives 62 high
		// starting at y 89.
		int height = countChar(text, '\n') * 14 + 48 + extraHeight;
		int x = (240 - width) / 2;
		int y = (240 - height) / 2;
		drawYesNoDialog(x, y, width, height, yesSelected);
		drawCenteredOutlined(text, y + 8, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		// The returned y is below the text, e.g. 129 for that example.
		return y + 8 + (countChar(text, '\n') + 1) * 14 + 4;
	}

	private String adjustSoftKeyLabel(int key, String label) {
		// On the title and mode screens one specific right label text is replaced by a two-line
		// label.
		return (state == 0 || state == 1 || state == -1) && label.equals("\u7d42\u4e86") ? "\u7aef\u672b\n\u8a2d\u5b9a" : label;
	}

	private void drawMark(int x, int y) {
		// The arrow mark is the top-left 11 by 11 of its image.
		renderer.drawImage(menuArrowImage, x, y, 0, 0, 11, 11);
	}

	// 指定レコードを0で埋める
	private void clearRecord(int record, int size, int mode) {
		try {
			DataOutputStream stream = AdManager.openOutput("" + record, mode);
			// Writes size zero bytes to the record and commits it.
			while (size-- > 0) {
				stream.writeByte(0);
			}
			stream.close();
			AdManager.commit();
		} catch (Exception e) {
		}
	}

	private void drawTile(int x, int y, int tile, int unused) {
		// Empty cells draw nothing; face-down cards draw the back image.
		if (tile != 0) {
			if ((tile & 0x1000) != 0) {
				renderer.drawImage(tileBackImage, x, y);
			} else {
				renderer.drawImage(tileBaseImage, x, y);
				// The low nibble picks the column (16 px wide, 1-based) and bits 4 to 7 the row
				// (22 px high) of the tile sheet, e.g. 0x13 is taken from x 32, y 22.
				renderer.drawImage(tileImage, x + 1, y + 1, ((tile & 0xf) - 1) * 16, ((tile & 0xf0) >> 4) * 22, 16, 22);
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
				drawBar(x, y, width, height, Color.rgb(255, 255, 0));
			} else {
				drawBar(x, y, width, height, Color.rgb(0, 0, 0));
				int innerWidth = width - 1;
				int innerHeight = height - 1;
				// Each row gets a shade from row * 15 / (innerHeight - 1); the top is 238 grey and
				// the bottom 183.
				for (; row < innerHeight; row++) {
					drawBar(x, y + row, innerWidth, 1,
							Color.rgb(11900 / (row * 15 / (innerHeight - 1) + 50), 11900 / (row * 15 / (innerHeight - 1) + 50),
									11900 / (row * 15 / (innerHeight - 1) + 50)));
				}
			}
		} else if (selected) {
			drawBar(x, y, width, height, Color.rgb(255, 255, 0));
		} else {
			drawBar(x, y, width, height, Color.rgb(0, 0, 0));
			int innerWidth = width - 1;
			int innerHeight = height - 1;
			// Blue gradient: the top row is 80, 160, 255 and the bottom row 47, 94, 150.
			for (; row < innerHeight; row++) {
				drawBar(x, y + row, innerWidth, 1,
						Color.rgb(4000 / (row * 35 / (innerHeight - 1) + 50), 8000 / (row * 35 / (innerHeight - 1) + 50),
								12750 / (row * 35 / (innerHeight - 1) + 50)));
			}
		}
	}

	/**
	 * Only sets the period; startTimer starts the countdown.
	 */
	private void setTimer(int slot, int period, boolean repeating) {
		timerPeriod[slot] = period;
		timerRepeats[slot] = repeating;
	}

	private void drawButton(int button, boolean pressed) {
		int slot = indexOfSlot(button);
		if(slot < 0) return;
		// A visible button is drawn with its label; pressed shows the lower half of its image.
		if(slotLocked[slot]) {
			drawLabel(button, new String(slotLabels[slot]),
					buttonX[slot] - offsetX2, buttonY[slot] - offsetY2,
					buttonWidth[slot], buttonHeight[slot], pressed);
			itemDown[slot] = pressed;
			return;
		}
		// A hidden button is removed by repainting the background, when the flag conditions for
		// its id allow it.
		if((button != 4 || flagCG) && (button < 19 || button > 28 || flagCH) && (button < 11 || button > 12 || flagCJ || flagCI)
				&& (button != 12 || flagCI || flagCJ) && (button < 7 || button > 10 || flagCL)) {
			restoreBackground(buttonX[slot] - 1, buttonY[slot] - 1, buttonWidth[slot] + 2, buttonHeight[slot] + 2);
			itemDown[slot] = false;
		}
	}

	private void pauseFor(long ms) {
		try {
			Thread.sleep(ms);
		} catch(Exception e1) {}
	}

	private void drawCenteredLine(String s, int y) {
		// The box is 20 px wider than the text and centred.
		int width = 20 + measureText(s);
		drawTextBox(s, (240 - width) / 2, y);
	}

	private void drawTextBox(String s, int x, int y) {
		int w = 20 + measureText(s);
		// 26 high for one line, 14 more per newline.
		int h = 26 + countChar(s, '\n') * 14;
		drawPanel(x, y, w, h);
		drawOutlinedText(s, x + 10, y + 7, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
	}

	private void drawColoredText(String s, int x, int y, int textColor) {
		this.renderer.setColor(textColor);
		this.drawMultilineText(s, x, y);
	}

	private void drawOutlinedText(String text, int x, int y, int textColor, int shadowColor) {
		// Four shadow copies one pixel off in each direction give an outline.
		drawColoredText(text, x, y + 1, shadowColor);
		drawColoredText(text, x + 1, y, shadowColor);
		drawColoredText(text, x, y - 1, shadowColor);
		drawColoredText(text, x - 1, y, shadowColor);
		drawColoredText(text, x, y, textColor);
	}

	private void drawMarkedLabel(String s, int lineY, boolean withArrows) {
		drawCenteredPopup(s, lineY);
		if(withArrows) {
			drawArrowsForRow();
			// Yellow arrows at x 40 and 200 beside the heading, sides 0 and 1.
			addSideArrowAt(40, lineY + 5, Color.rgb(255, 255, 0), 0, 0);
			addSideArrowAt(200, lineY + 5, Color.rgb(255, 255, 0), 1, 0);
		}
	}

	private void drawClock(boolean showTime) {
		// The clock is drawn at the top of the right band, so not in portrait.
		if(portraitSurface) return;
		Calendar c = Calendar.getInstance();
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int mm = c.get(Calendar.MINUTE);
		// Formats the time as hours padded with a space and minutes with a zero, e.g. " 9:05".
		String s = (hh < 10 ? " " + hh : hh + "") + ":" + (mm < 10 ? "0" + mm : mm + "");
		synchronized(LockHolder.lock) {
			canvas.beginPaint();
			canvas.drawImage(imageYBase2, 240, 0, 0, 0, rightBandWidth, 14);
			if(showTime) {
				drawOutlinedText(flagCo ? "*LMW*" : s, 240 + (rightBandWidth - 30) / 2, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
			canvas.endPaint();
		}
	}

	private boolean inRect(int left, int right, int top, int bottom, int x, int y) {
		// Edges are inclusive.
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	private int maxLineWidth(String s) {
		int prev = 0;
		int i = 0;
		int max = 0;
		// Same widest-line measure as measureText, using canvas metrics.
		while((i = s.indexOf('\n', prev)) != -1) {
			int w = canvas.stringWidth(s.substring(prev, i));
			if(w >= max) max = w;
			prev = i + 1;
		}
		int w = canvas.stringWidth(s.substring(prev));
		if(w >= max) max = w;
		return max;
	}

	private String scoreText(int id, int score) {
		// Turns a score back into the time taken, e.g. 9875 gives "2:05".
		return formatTime(10000 - score);
	}

	private void onPointerDown(int x, int y, int id) {
		// Edge filtering and clamping happen before the position is stored.
		int gameX = filterNearLeftTouch(x);
		int gameY = filterNearBottomTouch(y);
		if(portraitSurface) {
			if(gameX >= 239) gameX = 239;
			if(gameX <= 0) gameX = 0;
		}
		lastX[id] = gameX;
		lastY[id] = gameY;
		boolean inPlayArea = false;
		// Inside the 240-wide game area, and in portrait also inside its 240 rows.
		if(gameX >= 0 && gameX <= 240 && (!portraitSurface || gameY >= 0 && gameY <= 240)) inPlayArea = true;
		// Only the first down event of a pointer is handled; onPointerUp clears pointerDown so the next
		// press starts fresh. Pointer 0 also records the gesture origin and start time.
		if(!pointerDown[id]) {
			pointerDown[id] = true;
			startX[id] = lastX[id];
			startY[id] = lastY[id];
			bigMove[id] = false;
			firstTouchInArea = touchPressedSelect = false;
			if(id == 0) {
				firstX = lastX[id];
				firstY = lastY[id];
				lastTouchSampleTime = System.currentTimeMillis();
				deltaX = deltaY = 0;
				firstTouchInArea = inPlayArea;
			}
			// Calibration taps and taps on a yes/no screen are taken here first.
			if(handleTapEvent(lastX[id], lastY[id], inPlayArea)) return;
			if((touchAlwaysAllowed || touchBlocked) || (id != 0 || !handleFirstPointerDown(lastX[id], lastY[id], inPlayArea))) {
				// A touch on the game area that nothing blocks becomes a select key pressed for
				// 100 ms.
				if(canTouchAt(gameX, gameY) && inPlayArea) {
					pressKeyTimed(1);
					touchPressedSelect = true;
				} else if(state != -4 || portraitSurface || gameX >= 0 && 240 > gameX) {
					buttonHidden[id] = false;
					pointerPressed[id] = true;
					handleTouchDown(lastX[id], lastY[id], id);
				}
			}
		}
	}

	private void restoreBackground(int x, int y, int width, int height) {
		// Below the game the key area image is used; above it the top margin, both offset by
		// topMargin.
		if(portraitSurface) {
			if(y >= 240) {
				if(keyAreaHeight > 0)
					canvas.drawImage(imageBase, x, y - offsetY2, x, y - offsetY2 - 240, width, height);
			} else {
				if(topMargin > 0)
					canvas.drawImage(imageBase, x, y - offsetY2, x, y, width, height);
			}
		} else {
			// In landscape the right band image is used right of the game and the left band image
			// elsewhere.
			if(x >= 240) {
				canvas.drawImage(imageYBase2, x - offsetX2, y, x - offsetX2 - 240, y, width, height);
			} else {
				canvas.drawImage(imageYBase1, x - offsetX2, y, x, y, width, height);
			}
		}
	}

	private void drawFrame(int x, int y, int w, int h, int color) {
		// Top and bottom rows are inset one pixel from the middle block at each end, giving cut
		// corners.
		int x2 = x + 2, w2 = w - 2;
		drawBar(x2, y, w2, 1, color);
		x2 -= 1;
		y += 1;
		w2 += 2;
		drawBar(x2, y, w2, h - 2, color);
		x2 += 1;
		w2 -= 2;
		y += h - 2;
		drawBar(x2, y, w2, 1, color);
	}

	private void addSideArrow(int x, int y, int color, int side, int offsetX, int offsetY) {
		boolean enlarged = false;
		// Arrows are larger in this layout and on the yes/no, ranking and help screens.
		if(enlargedArrows || landscape) enlarged = true;
		switch(state) {
		case -10398:
		case 5:
		case 12:
			enlarged = true;
		}
		switch(side) {
		// Side 0 (the left arrow) is placed 20 px left of x and side 1 at x, both 7 px above y.
		case 0:
			addArrowButton(x - 20 + offsetX, y + offsetY - 7, 3, enlarged);
			break;
		case 1:
			addArrowButton(x + offsetX, y + offsetY - 7, 4, enlarged);
		}
	}

	private void setPendingCode(int id, int code, boolean yes) {
		// Only pad and combined ids store the pending code.
		if(yes) {
			switch(id) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 29:
				case 30:
				case 31:
				case 32:
					hasPendingCode = true;
					pendingCode2 = code;
			}
		} else {
			hasPendingCode = false;
		}
	}

	private void setSoftKeyLabel(int id, String value) {
		// Both filters are applied before the change test.
		value = passThroughText(id, value);
		value = adjustSoftKeyLabel(id, value);
		switch(id) {
			case 1:
				// Only a change marks the label pending; the slot is shown when the text is
				// non-empty and hidden when it is empty.
				if(!leftKeyLabel.toString().equals(value)) {
					leftKeyLabel = new StringBuffer(value);
					leftLabelPending = true;
					if(indexOfSlot(5) >= 0) {
						if(!value.equals("")) {
							setSlotLocked(5, true);
							setItemLabel(5, value);
						} else {
							setSlotLocked(5, false);
						}
					}
				}
				break;
			case 2:
				if(!rightKeyLabel.toString().equals(value)) {
					rightKeyLabel = new StringBuffer(value);
					rightLabelPending = true;
					if(indexOfSlot(6) >= 0) {
						if(!value.equals("")) {
							setSlotLocked(6, true);
							setItemLabel(6, value);
						} else {
							setSlotLocked(6, false);
						}
					}
				}
				break;
		}
	}

	private void setButtonGroup(int id, boolean pressed) {
		switch(id) {
		case 29:
			drawButton(0, pressed);
			drawButton(2, pressed);
			break;
		case 30:
			drawButton(0, pressed);
			drawButton(3, pressed);
			break;
		case 31:
			drawButton(1, pressed);
			drawButton(2, pressed);
			break;
		case 32:
			drawButton(1, pressed);
			drawButton(3, pressed);
			break;
		default:
			drawButton(id, pressed);
		}
	}

	private void drawPanel(String s, int w) {
		int x = (240 - w) / 2;
		// wrapText ends every line with a newline, so the count is the number of lines: one line
		// makes the panel 27 high.
		int h = 13 + 14 * countChar(wrapText(s, w - 24), '\n');
		int y = (240 - h) / 2;
		drawPanel(x, y, w, h);
		drawCenteredOutlined(wrapText(s, w - 24), y + 8, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
	}

	private void drawPopup(String s, int x, int y) {
		this.drawShadowText(s, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
	}

	private void drawWrappedText(String s, int x, int y, int width) {
		drawMultilineText(wrapText(s, width), x, y);
	}

	private void drawShadowText(String s, int x, int y, int textColor, int shadowColor) {
		drawColoredText(s, x + 1, y + 1, shadowColor);
		drawColoredText(s, x, y, textColor);
	}

	private void drawYesNoPrompt(String text, int textWidth, boolean yesSelected) {
		String s = wrapText(text, textWidth);
		// The dialog is 16 px wider than the wrapped text.
		textWidth += 16;
		drawYesNoMessage(s, 0, textWidth, yesSelected);
	}

	private void resetInput(boolean yesHighlighted) {
		// Clears all entries and ties new ones to the current state.
		elCount = 0;
		entryCount2 = -1;
		entryCount = 0;
		entryOwnerState = state;
		this.yesHighlighted = yesHighlighted;
		bestCount2 = -1;
		arrowActive = false;
	}

	private int findHitItem(int x, int y, boolean flag) {
		// Entries belong to one state and only pointer 0 can press them.
		if(state != entryOwnerState || !pointerPressed[0]) return -1;
		for(int i = 0; i < entryCount; i++) {
			// The first pass uses a small margin; the second, only when flag is set, a wider one.
			if(entryLeft[i] - 4 <= x && x <= entryLeft[i] + entryWidth[i] + 4
					&& entryTop[i] <= y && y <= entryTop[i] + entryHeight[i] + 2)
				return entryIds[i];
		}
		if(!flag) return -1;
		for(int i = 0; i < entryCount; i++) {
			if(entryLeft[i] - 12 <= x && x <= entryLeft[i] + entryWidth[i] + 12
					&& entryTop[i] - 4 <= y && y <= entryTop[i] + entryHeight[i] + 6)
				return entryIds[i];
		}
		return -1;
	}

	private String rankScoreText(int level, int rank) {
		return scoreText(level, bestScores[level][rank]);
	}

	private String toastText(boolean forOrientation) {
		String text = "";
		if(forOrientation) {
			switch(orientation) {
			case 4:
				text = "縦向き表示（ガラケー風操作）";
				break;
			case 2:
				text = (flagBits & 0x200) != 0 ? "縦向き表示（ガラケー風操作）": "縦向き表示でプレイ";
				break;
			case 1:
				text = "横向き表示でプレイ";
				break;
			case 6:
				text = hasKeyboard ? "場面に応じて自動回転表示": "場面に応じて自動回転表示（推奨）";
				break;
			}
		} else {
			// The text follows the control flags and whether a keyboard was found.
			text = ((flagBits & 0x100) != 0) && !hasKeyboard ? "タッチ操作（推奨）" : ((flagBits & 0x200) != 0) && hasKeyboard ? "ガラケー風操作（推奨）" : "キー/タッチ操作併用";
		}
		return text;
	}

	private void onPointerUp(int x, int y, int id) {
		int gameX = filterNearLeftTouch(x);
		int gameY = filterNearBottomTouch(y);
		if(portraitSurface) {
			if(gameX >= 239) gameX = 239;
			if(gameX <= 0) gameX = 0;
		}
		lastX[id] = gameX;
		lastY[id] = gameY;
		// Marks the pointer as up so its next down is handled again by onPointerDown.
		pointerDown[id] = false;
		flagCN = false;
		if(id == 0) updateDelta();
		// The release goes to the buttons unless the first-pointer handler takes it.
		if(touchAlwaysAllowed || touchBlocked || touchPressedSelect || (id != 0 || !handleFirstPointerUp(lastX[id], lastY[id], firstTouchInArea)) || pointerButton[id] != -1) {
			handleRelease(lastX[id], lastY[id], id);
			buttonHidden[id] = false;
			pointerPressed[id] = false;
			edgeHitTaken = false;
		}
	}

	private void drawGradientBox(int x, int y, int width, int h) {
		drawBar(x, y, width, h, Color.rgb(0, 0, 0));
		width--;
		h--;
		for(int i = 0; i < h; i++) {
			// Shades run from 64 at the top to 37 at the bottom.
			int sub = i * 35 / (h - 1);
			drawBar(x, y + i, width, 1, Color.rgb(3200 / (50 + sub), 3200 / (50 + sub), 3200 / (50 + sub)));
		}
	}

	private void addDiagButton(int x, int y, int width, int height, int id) {
		// Id 0 is yes and any other id no.
		String hint = id == 0 ? "はい" : "いいえ";
		int nextId = entryCount;
		entryLeft[nextId] = x + 2;
		entryTop[nextId] = y + 2;
		menuLabels[nextId] = hint;
		entryRightText[nextId] = null;
		entryWidth[nextId] = width - 4;
		entryFontHeight[nextId] = canvas.getFontHeight();
		entryHeight[nextId] = height - 4;
		entryIds[nextId] = id;
		// The highlighted answer gets a two-pixel yellow border.
		if(confirmQuit && id == 0 || !confirmQuit && id == 1) {
			drawBar(x + 1, y + 1, entryWidth[nextId] + 1, entryHeight[nextId] + 1, Color.rgb(255, 255, 0));
			drawBar(x, y, entryWidth[nextId] + 3, entryHeight[nextId] + 3, Color.rgb(255, 255, 0));
		}
		entryCount++;
		drawDiagButton(id, findHitItem(lastX[0], lastY[0], false) == id);
	}

	private void updateTextField(int id, String value) {
		setSoftKeyLabel(id, value);
		refreshScreen();
	}

	private void drawDiagButton(int id, boolean selected) {
		int index = findEntry(id);
		// A missing entry is only logged.
		if(index == -1) {
			Log.i("MyTrace", "id = " + id + " idiagEntry = " + entryCount);
		} else {
			drawButton(menuLabels[index], entryRightText[index], entryLeft[index], entryTop[index],
					entryWidth[index], entryHeight[index], entryFontHeight[index], selected);
		}
	}

	private void openUrl(String s) {
		if(s.length() > 0) {
			// Replaces one host path with another before opening the link.
			String url = replaceAll(s, "//pt.studio.example/", "//android.studio.example/app/");
			// The bare portal top page is sent to the main site instead
			Uri uri = Uri.parse(url.equals("http://android.studio.example/") || url.equals("https://android.studio.example/")
					? "https://studio.example/" : url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	private void drawCenteredPopup(String s, int y) {
		// Centred on the 240-wide area by its widest line.
		drawPopup(s, (240 - measureText(s)) / 2, y);
	}

	private void drawTextRightAligned(String s, int x, int y) {
		drawMultilineText(s, x - renderer.stringWidth(s), y);
	}

	private void drawCenteredOutlined(String s, int y, int textColor, int shadowColor) {
		drawOutlinedText(s, (240 - measureText(s)) / 2, y, textColor, shadowColor);
	}

	private void drawShadowTextRightAligned(String s, int x, int y, int textColor, int shadowColor) {
		drawShadowText(s, x - measureText(s), y, textColor, shadowColor);
	}

	private String urlEncode(String s) {
		// Every byte in the default charset becomes %xx in lower-case hex, e.g. "A" becomes "%41".
		byte[] bytes = s.getBytes();
		String encoded = "";
		for(int i = 0; i < bytes.length; i++) {
			encoded = encoded + "%";
			int value = bytes[i];
			// Bytes are signed, so negative values are shifted into 0..255.
			if(value < 0) value += 256;
			if(value >= 16)
				encoded = encoded + Integer.toHexString(value);
			else
				encoded = (encoded + "0") + Integer.toHexString(value);
		}
		return encoded;
	}

	private void moveTouch(int x, int y, int id) {
		int gameX = filterNearLeftTouch(x);
		int gameY = filterNearBottomTouch(y);
		if(portraitSurface) {
			if(gameX >= 239) gameX = 239;
			if(gameX <= 0) gameX = 0;
		}
		lastX[id] = gameX;
		lastY[id] = gameY;
		// A move of more than 12 pixels from the touch start counts as a drag
		if((startX[id] - lastX[id] > 0 ? startX[id] - lastX[id] : -(startX[id] - lastX[id])) > 12
				|| (startY[id] - lastY[id] > 0 ? startY[id] - lastY[id] : -(startY[id] - lastY[id])) > 12) {
			bigMove[id] = true;
		}
		if(id == 0) updateDelta();
		// The move updates the button hover unless the first-pointer drag handler takes it.
		if(touchAlwaysAllowed || touchBlocked || id != 0 || !handleDragGesture(lastX[id], lastY[id], firstTouchInArea) || pointerButton[id] != -1) {
			buttonHidden[id] = true;
			updateButtonHover(lastX[id], lastY[id], id);
		}
	}

	private void drawShade(int x, int y, int w, int h) {
		for(int i = 0; i < h; i++) {
			drawBar(x, y + i, w, 1, Color.rgb(48, 48, 48));
		}
	}

	private void addSideArrowAt(int x, int y, int color, int side, int offsetX) {
		addSideArrow(x, y, color, side, offsetX, 0);
	}

	private boolean setItemLabel(int id, String text) {
		int key = indexOfSlot(id);
		if(key < 0) return false;
		// The stored label is replaced either way; a visible button is redrawn only when the text
		// changed.
		boolean changed = !slotLabels[key].toString().equals(text);
		slotLabels[key] = new StringBuffer(text);
		if(changed && slotLocked[key]) {
			synchronized(LockHolder.lock) {
				canvas.beginPaint();
				drawButton(id, false);
				canvas.endPaint();
			}
		}
		return changed;
	}

	private void drawCenteredMultiline(String text, int y) {
		int w = measureText(text);
		int x = (240 - w) / 2;
		drawMultilineText(text, x, y);
	}

	private void drawMultilineText(String s, int x, int y) {
		// y is the top of the text; the baseline is one font height minus the descent below it,
		// and each further line is 14 px lower.
		y += renderer.getFontHeight() - renderer.getFontDescent();
		int prev = 0;
		int i = 0;
		while((i = s.indexOf('\n', prev)) != -1) {
			renderer.drawString(s.substring(prev, i), x, y);
			prev = i + 1;
			y += 14;
		}
		renderer.drawString(s.substring(prev), x, y);
	}

	private void drawCenteredShadowText(String s, int y, int textColor, int shadowColor) {
		int lineX = (240 - measureText(s)) / 2;
		drawShadowText(s, lineX, y, textColor, shadowColor);
	}

	private void drawTextColored(String text, int x, int y, int color, int width) {
		this.renderer.setColor(color);
		this.drawWrappedText(text, x, y, width);
	}

	/**
	 * The level is sent one-based in the app name. A score of -1 adds getonly, which reads the
	 * ranking without registering a score.
	 */
	private boolean submitScore(int score, int level) {
		// Results are read from fields 1 to 8; splitString always returns at least 22 fields, so
		// an empty reply fails only on the "OK" test.
		String url = "http://studio.example/app/Jansui/rankingreg.php?app=" + "Jansui" + "_" + (level + 1)
				+ "&score=" + generateCode(score)
				+ "&id=" + rankingIds[level] + "&ver=1";
		if(score == -1) url += "&getonly=on";
		// The notices may be refreshed before the ranking request.
		loadNewsInfo(false);
		String as[] = splitString('|', fetchPageText(url));
		if(as == null || as.length < 9) return false;
		registrantCount = parseLeadingInt(as[1]);
		rankOrBelow = parseLeadingInt(as[2]) == 1;
		netRank = parseLeadingInt(as[3]);
		firstScore = parseLeadingInt(as[4]);
		secondScore = parseLeadingInt(as[5]);
		thirdScore = parseLeadingInt(as[6]);
		rankingIds[level] = parseLeadingInt(as[7]);
		recentRank = parseLeadingInt(as[8]);
		// A server id of 0 is replaced by a random negative id, so the next request still sends a
		// nonzero id for this level.
		if(rankingIds[level] == 0) rankingIds[level] = -randomBelow(Integer.MAX_VALUE / 2);
		return as[0].equals("OK");
	}

	private boolean handleTapEvent(int gameX, int gameY, boolean inPlayArea) {
		boolean handled = false;
		if(inPlayArea) {
			// On yes/no and ranking screens, a tap not on a choice counts as select.
			switch(state) {
			case -10398:
			case 5:
				if(getPopupAt(gameX, gameY) == -1) {
					pressKeyTimed(1);
					handled = true;
				}
				break;
			case -10340:
				calibrationReset = false;
				// A calibration tap counts only within 32 px of its target; others are ignored.
				if(calibrationStep < 9) {
					int dx = gameX - calibrationPoints[calibrationStep][0];
					int dy = gameY - calibrationPoints[calibrationStep][1];
					Log.i("MyTrace", "andSetTPosTimes = " + calibrationStep + " xzure = " + dx + " yzure = " + dy);
					if((dx > 0 ? dx : -dx) <= 32 && (dy > 0 ? dy : -dy) <= 32) {
						calibrationDx[calibrationStep] = dx;
						calibrationDy[calibrationStep] = dy;
						calibrationStep++;
						dirty = true;
						handled = true;
					}
				}
				break;
			}
		}
		return handled;
	}

	private boolean loadNewsInfo(boolean updateCheck) {
		boolean newsCurrent = false;
		Calendar c = Calendar.getInstance();
		// The month key is year times 100 plus month, e.g. 202405.
		int yy = c.get(Calendar.YEAR) * 100;
		int monthKey = c.get(Calendar.MONTH) + yy + 1;
		// Skips the fetch if this month's info is already stored and the day has not changed. When
		// updateCheck is set, it also skips while the key is below the nonzero newsNextMonth the server sent.
		if(monthKey == newsMonth && !newsRefreshDue || monthKey < newsNextMonth && newsNextMonth != 0 && updateCheck && !newsRefreshDue) {
			newsCurrent = true;
		} else {
			// The update check clears the screen while it waits.
			if(updateCheck) {
				renderer.setFontSize(12);
				drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
				renderer.flush();
			}
			String s = fetchPageText("http://android.studio.example/common/getinfo.php?last=" + newsMonth + "&app=Jansui&type=2");
			if(updateCheck) {
				renderer.resetFont();
			}
			String as[] = splitString('|', s);
			// The reply needs at least 22 '|' fields, starting with "OK". Field 1 becomes
			// newsNextMonth and fields 2..21 fill the 20 info lines. Any other reply leaves the stored
			// month, so the next call fetches again.
			if(as != null && as.length >= 22 && as[0].equals("OK")) {
				for(int i = 0; i < 20; i++)
					infoLines[i] = as[i + 2];
				newsMonth = monthKey;
				newsNextMonth = parseLeadingInt(as[1]);
				saveData();
				newsCurrent = true;
			}
		}
		return newsCurrent;
	}

	private int rowTop(int row, int column) {
		// Rows are 19 px apart; column is not used.
		return rowTopY + row * 19;
	}

    private void updateButtonHover(int x, int y, int index) {
        int hitId;
        if (pointerPressed[index]) {
            // pointerButton[index] holds the button this pointer is on, or -1. The old button is redrawn
            // up, its effect played and its key released before the new one is pressed.
            if (!isBoardPointer(x, y, index)) {
                hitId = findHoveredButton(x, y, index);
                if (hitId != -1) {
                    if (hitId != pointerButton[index]) {
                        if (pointerButton[index] != -1) {
                            canvas.beginUpdate();
                            setButtonGroup(pointerButton[index], false);
                            canvas.endUpdate();
                            releaseComboKey(pointerButton[index]);
                            releaseKey(pointerKey[index]);
                        }
                        handleTouchDown(x, y, index);
                    }
                } else if (pointerButton[index] != -1) {
                    canvas.beginUpdate();
                    setButtonGroup(pointerButton[index], false);
                    canvas.endUpdate();
                    releaseComboKey(pointerButton[index]);
                    releaseKey(pointerKey[index]);
                    pointerButton[index] = -1;
                }
            }
            // Pointer 0 also moves between list rows and dialog entries.
            if (index == 0) {
                hitId = getRowAt(x, y);
                if (hitId != -1) {
                    if (hitId != downIndex) {
                        handleTouchDown(x, y, 0);
                    }
                } else if (downIndex != -1) {
                    // Leaving the list releases the held row and redraws.
                    dirty = true;
                    downIndex = -1;
                }
                hitId = findHitItem(x, y, true);
                if (hitId != -1) {
                    if (hitId != pressedEntryId) {
                        if (pressedEntryId != -1) {
                            canvas.beginUpdate();
                            drawDiagButton(pressedEntryId, false);
                            canvas.endUpdate();
                        }
                        handleTouchDown(x, y, 0);
                    }
                } else if (pressedEntryId != -1) {
                    canvas.beginUpdate();
                    drawDiagButton(pressedEntryId, false);
                    canvas.endUpdate();
                    pressedEntryId = -1;
                }
            }
        }
    }

    private void drawCenteredLabel(String text, int y, int color) {
        canvas.setColor(color);
        drawMultilineText(text, (240 - maxLineWidth(text)) / 2, y);
    }

    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    private void dispatchGameEvent(int eventType, int arg) {
        // Calibration takes keys and redraws first; everything else goes to handleEvent.
        if (!handleStateTransition(eventType, arg)) {
            handleEvent(eventType, arg);
        }
    }

    private void showMessageDialog(String message, int x, int y) {
        int lineCount;
        lineCount = 0;
        // The quit screen's notice box also blocks touches through dialogOpen.
        dialogOpen = true;
        if (!dialogShown) {
            setSoftKeyLabel(2, "終了");
            flushSoftKeyLabels();
        }
        // Counts the lines so the box grows 14 px per line.
        for (int j = 0; j < message.length(); j++) {
            if (message.charAt(j) == '\n') {
                lineCount++;
            }
        }
        // The box is centred and 12 px wider than the text on each side.
        boxX = (240 - measureText(message)) / 2 - 12;
        boxY = 142;
        boxW = 240 - boxX * 2;
        boxH = (lineCount + 1) * 14 + 14;
        drawShade(boxX, boxY, boxW, boxH);
        drawCenteredLabel(message, 150, Color.rgb(255, 255, 255));
    }

    private int[] getButtonOffsets(int index, int buttonId, int unusedX) {
        int[] res;
        res = new int[2];
        // setupDpad passes -1, so it always gets {0, 0}. The third argument is never read.
        if (!(index == -1 || !Jansui.shiftButtons || portraitSurface)) {
            switch (index) {
                case 7:
                case 8:
                case 9:
                case 10:
                    if (buttonId == 4 || buttonId == 52) {
                        res[1] = 6;
                    }
                    break;
            }
        }
        return res;
    }

    private int findHoveredButton(int x, int y, int index) {
        int buttonId;
        if (!pointerPressed[index]) {
            return -1;
        }
        // The result is the same with or without the pad layout.
        buttonId = hitTestButton(x, y, index);
        if (!dpadLayout) {
            return buttonId;
        }
        return buttonId;
    }

    private void playCloseAnimation(int closeMode) {
        setSoftKeyLabel(1, "");
        setSoftKeyLabel(2, "");
        flushSoftKeyLabels();
        // Black bars at 12 positions from both sides shrink each step, outer bars thicker,
        // uncovering the screen over 8 frames.
        int thickness = 10;
        for (int step = 30; step >= 0; step -= 4) {
            renderer.beginDraw();
            switch (closeMode) {
                case 0:
                    drawLogo();
                    break;
                case 1:
                    refreshBoard();
                    break;
            }
            int band = 0;
            for (int pos = 5; pos < 120; pos += 10) {
                int size = (thickness - band / 2) * 2;
                int near = pos - size / 2;
                int far = 240 - pos - size / 2;
                if (size > 0) {
                    drawBar(near, 0, size, 240, Color.rgb(0, 0, 0));
                    drawBar(far, 0, size, 240, Color.rgb(0, 0, 0));
                    drawBar(0, near, 240, size, Color.rgb(0, 0, 0));
                    drawBar(0, far, 240, size, Color.rgb(0, 0, 0));
                }
                band++;
            }
            renderer.endDraw();
            sleepMillis(25);
            thickness -= 2;
        }
        resetIdleTimer();
    }

    private boolean beginBusy() {
        // Does nothing when a frame is already open, so refreshBoard calls can be wrapped safely
        // by nested handlers.
        if (drawOpen) {
            return false;
        }
        drawOpen = true;
        renderer.beginDraw();
        return true;
    }

    private boolean canTouchAt(int x, int y) {
        // Precedence: touchBlocked blocks every touch and touchAlwaysAllowed allows every touch. After that, an open
        // banner or popup in the current state blocks, then the bannerShowing box, then the message box.
        if (touchBlocked) {
            return false;
        }
        if (touchAlwaysAllowed) {
            return true;
        }
        if (listItemCount > 0 && listState == state) {
            return false;
        }
        if (entryCount > 0 && entryOwnerState == state) {
            return false;
        }
        switch (state) {
            case -10399:
                if (bannerShowing && inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
                    return false;
                }
                break;
            case 0:
                if (bannerShowing && inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
                    return false;
                }
                break;
        }
        if (!dialogOpen || !inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
            return true;
        }
        return false;
    }

    // Turns a list index into a 1-based code; later groups are tagged with 0x10 or 0x30.
    private int getIconIndex(int value) {
        // Large boards use 9 tiles per group, small boards 4; e.g. small-board value 5 becomes 2 |
        // 16 = 0x12 and value 9 becomes 2 | 0x30.
        if (boardType == 2 || boardType == 3) {
            if (value < 9) {
                return value + 1;
            }
            if (value < 18) {
                return (value - 9) + 1 | 16;
            }
            return (value - 18) + 1 | 0x30;
        } else if (value < 4) {
            return value + 1;
        } else {
            if (value < 8) {
                return (value - 4) + 1 | 16;
            }
            return (value - 8) + 1 | 0x30;
        }
    }

    // Returns the id of the button under the point, or -1 if none is hit.
    private int hitTestButton(int x, int y, int index) {
        // The notice box counts as button 7.
        if (dialogOpen && inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
            return 7;
        }
        // Buttons are stored in layout coordinates, so the game-area offset is added back.
        int screenX = x + offsetX2;
        int screenY = y + offsetY2;
        if (flagCM) {
            if (inRect(dpadX, dpadX + percentOf(47), dpadY - percentOf(20), dpadY - percentOf(20) + percentOf(134), screenX, screenY) && slotLocked[2]) {
                return 2;
            }
            if (inRect(dpadX + percentOf(47), dpadX + percentOf(96), dpadY - percentOf(20), dpadY - percentOf(20) + percentOf(134), screenX, screenY) && slotLocked[3]) {
                return 3;
            }
        }
        if (!edgeHitTaken) {
            for (int i = 0; i < buttonCount; i++) {
                // Each button's box is widened downward by 8, except that the up and down buttons
                // are trimmed at their shared edge.
                int extendRight = 0;
                int extendBottom = 8;
                int extendTop = 0;
                int id = buttonIds[i];
                if (id == 0) {
                    extendBottom = -2;
                }
                if (id == 1) {
                    extendTop = -2;
                }
                if (!portraitSurface && 19 <= id && id <= 28) {
                    extendBottom = 2;
                }
                if (!portraitSurface) {
                    int narrowExtra = id == 11 ? 8 : 0;
                    // In landscape, buttons in the right band reach 24 further right, the soft
                    // keys only 6 when flagBH is set.
                    extendRight = 200 < screenX ? flagBH && (id == 5 || id == 6) ? 6 : 24 : narrowExtra;
                }
                if (inRect(buttonX[i], buttonX[i] + buttonWidth[i] + percentOf(extendRight), buttonY[i] + percentOf(extendTop), buttonY[i] + buttonHeight[i] + percentOf(extendBottom), screenX, screenY) && slotLocked[i]) {
                    return buttonIds[i];
                }
            }
        }
        for (int i = 0; i < buttonCount; i++) {
            int id = buttonIds[i];
            boolean edgeButton = false;
            switch (id) {
                case 4:
                    edgeButton = !portraitSurface;
                    break;
                case 5:
                case 6:
                    edgeButton = false;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    edgeButton = !portraitSurface && buttonY[i] >= getSlotValue(id) + 88;
                    break;
                case 11:
                case 12:
                    edgeButton = true;
                    break;
                default:
                    break;
            }
            // Edge areas only take a new touch, or a drag that stays on the button already held.
            if (edgeButton && (!buttonHidden[index] || pointerPressed[index] && id == pointerButton[index])) {
                int left = buttonX[i];
                int right = buttonWidth[i] + buttonX[i];
                int top = buttonY[i];
                int bottom = buttonHeight[i] + buttonY[i];
                if (portraitSurface) {
                    left -= 32;
                    right += 32;
                    top -= 32;
                    bottom += 32;
                } else if (buttonX[i] < 200) {
                    left = -percentOf(32);
                    right = offsetX2;
                    top -= percentOf(16);
                    bottom += percentOf(32);
                } else {
                    top -= percentOf(16);
                    bottom += percentOf(32);
                    left = offsetX2 + 240;
                    right = percentOf(32) + layoutWidth;
                }
                if (inRect(left, right, top, bottom, screenX, screenY) && slotLocked[i]) {
                    // Once an edge hit is taken, edgeHitTaken stays set here and the plain button loop
                    // is skipped on later calls.
                    edgeHitTaken = true;
                    return buttonIds[i];
                }
            }
        }
        // The dpadLayout areas come last, so they only take touches that no button box above has
        // claimed.
        if (dpadLayout) {
            // With keyScalePercent at 100 the reach is 26 px.
            int reach = percentOf(26);
            if (!portraitSurface && !Jansui.narrowHitAreas) {
                if (inRect(-8, buttonX[2] + 20, buttonY[2] - 8, buttonY[2] + buttonHeight[2] + 8, screenX, screenY) && slotLocked[2]) {
                    return 2;
                }
                if (inRect(buttonX[3] + buttonWidth[3] - 20, leftBandWidth, buttonY[3] - 8, buttonY[3] + buttonHeight[3] + 8, screenX, screenY) && slotLocked[3]) {
                    return 3;
                }
            } else {
                if (inRect(buttonX[2] - 4, buttonX[2] + 20, buttonY[2] - 8, buttonY[2] + buttonHeight[2] + 8, screenX, screenY) && slotLocked[2]) {
                    return 2;
                }
                if (inRect(buttonX[3] + buttonWidth[3] - 20, buttonX[3] + buttonWidth[3] + 4, buttonY[3] - 8, buttonY[3] + buttonHeight[3] + 8, screenX, screenY) && slotLocked[3]) {
                    return 3;
                }
            }
            if (inRect(buttonX[0] - 8, buttonX[0] + buttonWidth[0] + 8, buttonY[0], buttonY[0] + 20, screenX, screenY) && slotLocked[0]) {
                return 0;
            }
            if (inRect(buttonX[1] - 8, buttonX[1] + buttonWidth[1] + 8, buttonY[1] + buttonHeight[1] - 20, buttonHeight[1] + buttonY[1], screenX, screenY) && slotLocked[1]) {
                return 1;
            }
            int upperTop = portraitSurface ? 240 : buttonY[0] - percentOf(26);
            if (inRect(buttonX[0] - 24, buttonX[0] + buttonWidth[0] + 24, upperTop, buttonY[0] + reach, screenX, screenY) && slotLocked[0]) {
                return 0;
            }
            if (inRect(buttonX[1] - 24, buttonX[1] + buttonWidth[1] + 24, buttonY[1] + buttonHeight[1] - reach, buttonY[1] + buttonHeight[1] + 32, screenX, screenY) && slotLocked[1]) {
                return 1;
            }
            if (inRect(dpadX + percentOf(40), dpadX + percentOf(96), dpadY - percentOf(20), dpadY - percentOf(20) + percentOf(134), screenX, screenY) && slotLocked[3]) {
                return 3;
            }
        }
        return -1;
    }

    private void setupDpad(int x, int y) {
        int[] offsets = getButtonOffsets(-1, x, y);
        dpadLayout = true;
        // The pad block is 94 px wide: two 47 px halves.
        dpadX = offsets[0] + x;
        dpadY = offsets[1] + y;
        menuOffsetA = percentOf(88);
        menuOffsetB = percentOf(88);
        // Mirrors the 94-wide block across the screen. For example, dpadX 10 becomes 136.
        if (portraitSurface && demoMode) {
            dpadX = 240 - (dpadX + 47 + 47);
        }
        // Up and down are 20 by 38 in the middle column; left and right are 38 by 26 at the sides.
        registerButton(0, x + 34, y, 20, 38, true, "");
        registerButton(1, x + 34, y + 50, 20, 38, true, "");
        registerButton(2, x, y + 34, 38, 26, true, "");
        registerButton(3, x + 50, y + 34, 38, 26, true, "");
    }

    private boolean endBusy() {
        // Closes only a frame opened by beginBusy.
        if (!drawOpen) {
            return false;
        }
        drawOpen = false;
        renderer.endDraw();
        return true;
    }

    private int getRowAt(int x, int y) {
        if (state != listState || !pointerPressed[0]) {
            return -1;
        }
        // With listRowHeight 0 this test is true for every y, so the division below is never reached
        // with a zero divisor. The strict upper bound keeps the row below listItemCount.
        if (listLeft > x || x > listLeft + listWidth || listTop > y || y >= listTop + (listItemCount * listRowHeight)) {
            return -1;
        }
        // The row is the offset from listTop in whole listRowHeight steps. For example, with
        // listTop 100, listRowHeight 20 and y 145, the row is 2.
        int i = (y - listTop) / listRowHeight;
        if (listItemEnabled[i]) {
            return i;
        }
        return -1;
    }

    private void drawRankingScreen() {
        drawLogo();
        // The heading names the mode whose table is shown.
        drawCenteredShadowText("ベスト５(" + endMenuItems[scoreLevel] + ")", 16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        // Rows are 16 px apart from y 38.
        drawMultilineText("1位", 40, 38);
        drawTextRightAligned(rankScoreText(scoreLevel, 0), 200, 38);
        drawMultilineText("2位", 40, 54);
        drawTextRightAligned(rankScoreText(scoreLevel, 1), 200, 54);
        drawMultilineText("3位", 40, 70);
        drawTextRightAligned(rankScoreText(scoreLevel, 2), 200, 70);
        drawMultilineText("4位", 40, 86);
        drawTextRightAligned(rankScoreText(scoreLevel, 3), 200, 86);
        drawMultilineText("5位", 40, 102);
        drawTextRightAligned(rankScoreText(scoreLevel, 4), 200, 102);
        switch (state) {
            case 5:
                if (blinkOn) {
                    if (canRegister) {
                        drawCenteredShadowText("ネットランキング登録可能", 142, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                    } else {
                        drawCenteredShadowText("ネットランキング見れます", 142, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                    }
                    // A new best-five entry blinks in yellow.
                    int lastRank = counter - 1;
                    if (1 <= counter && counter <= 5) {
                        drawShadowText(counter + "位", 40, (lastRank * 16) + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawShadowTextRightAligned(rankScoreText(scoreLevel, lastRank), 200, (lastRank * 16) + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawCenteredLabel("ランキングIN!", 128, Color.rgb(255, 255, 0));
                    }
                }
                break;
            case 7:
                // A failed request shows the error text instead of the ranking.
                if (dialogResult == -1) {
                    drawCenteredLabel("エラー", 138, Color.rgb(255, 0, 0));
                    drawCenteredLabel(wrapText("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性があります。\n", 196), 160, Color.rgb(255, 255, 255));
                    break;
                } else if (dialogResult == 1) {
                    drawCenteredLabel("ネットランキング", 118, Color.rgb(255, 255, 255));
                    drawCenteredMultiline(netRank + "位" + (rankOrBelow ? "以下" : "") + "です", 136);
                    drawCenteredMultiline("最新" + 100 + "人中" + recentRank + "位", 220);
                } else {
                    drawCenteredLabel("ネットランキング", 132, Color.rgb(255, 255, 255));
                }
                drawMultilineText("1位", 40, 152);
                drawTextRightAligned(scoreText(scoreLevel, firstScore), 200, 152);
                drawMultilineText("2位", 40, 168);
                drawTextRightAligned(scoreText(scoreLevel, secondScore), 200, 168);
                drawMultilineText("3位", 40, 184);
                drawTextRightAligned(scoreText(scoreLevel, thirdScore), 200, 184);
                drawCenteredMultiline("登録者数 " + registrantCount + "人", 206);
                if (dialogResult == 1 && blinkOn && 1 <= netRank && netRank <= 3) {
                    switch (netRank) {
                        case 1:
                            drawShadowText("1位", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawShadowTextRightAligned(scoreText(scoreLevel, firstScore), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        case 2:
                            drawShadowText("2位", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawShadowTextRightAligned(scoreText(scoreLevel, secondScore), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        case 3:
                            drawShadowText("3位", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawShadowTextRightAligned(scoreText(scoreLevel, thirdScore), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                    }
                }
                return;
            default:
        }
    }

    private void handleGameKey(int key) {
        boolean jumpToEdge = true;
        // A key during the reveal resolves the pair at once; select only does that.
        if (animating) {
            animating = false;
            stopTimer(2);
            checkPair();
            beginBusy();
            refreshBoard();
            endBusy();
            if (key == 1) {
                return;
            }
        }
        // readHeldKeys is called twice. The cursor jumps to the edge only if bit 512 or bit 2048 is
        // set.
        if ((readHeldKeys() & 512) == 0 && (readHeldKeys() & 2048) == 0) {
            jumpToEdge = false;
        }
        switch (key) {
            case 1:
                if (!firstCardPicked) {
                    firstCol = cursorCol;
                    firstRow = cursorRow;
                    // Selecting an empty cell is ignored.
                    if (board[firstRow][firstCol] != 0) {
                        // -4097 is ~0x1000, turning the card face up.
                        board[firstRow][firstCol] = board[firstRow][firstCol] & -4097;
                        firstCardPicked = true;
                    }
                } else if (firstCol != cursorCol || firstRow != cursorRow) {
                    if (board[cursorRow][cursorCol] != 0) {
                        board[cursorRow][cursorCol] = board[cursorRow][cursorCol] & -4097;
                        secondCol = cursorCol;
                        secondRow = cursorRow;
                        animating = true;
                        startTimer(2);
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (jumpToEdge) {
                    switch (key) {
                        case 2:
                            cursorRow = minRow;
                            break;
                        case 3:
                            cursorRow = maxRow;
                            break;
                        case 4:
                            cursorCol = minCol;
                            break;
                        case 5:
                            cursorCol = maxCol;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        case 2:
                            // Moving past a bound wraps to the opposite bound, e.g. up from minRow
                            // goes to maxRow.
                            cursorRow = cursorRow <= minRow ? maxRow : cursorRow - 1;
                            break;
                        case 3:
                            cursorRow = cursorRow >= maxRow ? minRow : cursorRow + 1;
                            break;
                        case 4:
                            cursorCol = cursorCol <= minCol ? maxCol : cursorCol - 1;
                            break;
                        case 5:
                            cursorCol = cursorCol >= maxCol ? minCol : cursorCol + 1;
                            break;
                    }
                }
                // The next refresh only redraws the cursor.
                cursorMovePending = true;
                break;
            case 7:
                gameMenuCursor = 0;
                state = 160;
                break;
            case 19:
                // Restarting a locked board counts it and saves.
                if (boardLocked) {
                    comboCount++;
                    saveData();
                }
                setupBoard();
                break;
            default:
        }
    }

    private void addPopup(int x, int y, int option) {
        String label;
        if (option == 0) {
            label = "はい";
        } else {
            label = "いいえ";
        }
        // The entry box is 4 px larger than the text on each side.
        entryLeft[this.entryCount] = x - 4;
        entryTop[this.entryCount] = y - 4;
        menuLabels[this.entryCount] = label;
        entryRightText[this.entryCount] = null;
        entryWidth[this.entryCount] = canvas.stringWidth(label) + 8 + getZero(8);
        entryFontHeight[this.entryCount] = canvas.getFontHeight();
        entryHeight[this.entryCount] = entryFontHeight[this.entryCount] + 4 + getZero(4);
        entryIds[this.entryCount] = option;
        // The highlighted choice gets a yellow border.
        if ((yesHighlighted && option == 0) || (!yesHighlighted && option == 1)) {
            drawBar(x - 5, y - 5, entryWidth[this.entryCount] + 1, entryHeight[this.entryCount] + 1, Color.rgb(255, 255, 0));
            drawBar(x - 6, y - 6, entryWidth[this.entryCount] + 3, entryHeight[this.entryCount] + 3, Color.rgb(255, 255, 0));
        }
        this.entryCount++;
        drawDiagButton(option, findHitItem(lastX[0], lastY[0], false) == option);
    }

    private int getPopupAt(int x, int y) {
        // Taps within 12 px of an entry count.
        for (int i = 0; i < entryCount; i++) {
            if (entryLeft[i] - 12 <= x && x <= entryLeft[i] + entryWidth[i] + 12 && entryTop[i] - 12 <= y && y <= entryTop[i] + entryHeight[i] + 12) {
                return entryIds[i];
            }
        }
        return -1;
    }

    private void showConnecting() {
        showMessage("通信中…");
        // Closing and reopening the frame shows the message before the blocking request.
        renderer.endDraw();
        renderer.beginDraw();
    }

    private void handleCommand(int action) {
        switch (action) {
            case 6:
                this.state = 5;
            default:
        }
    }

    private void fetchRanking() {
        // Starts as failed and changes only when the server answers OK.
        dialogResult = -1;
        // Timer 0 is paused during the request and restarted with a fresh period after it.
        stopTimer(0);
        if (canRegister) {
            // Registering sends the best score of the mode.
            if (submitScore(bestScores[scoreLevel][0], scoreLevel)) {
                levelBest[scoreLevel] = bestScores[scoreLevel][0];
                saveData();
                dialogResult = 1;
            }
        } else if (submitScore(-1, scoreLevel)) {
            dialogResult = 0;
        }
        stopTimer(0);
        startTimer(0);
        resetIdleTimer();
    }

	    private void handleGameMenuKey(int key) {
	        switch (key) {
	        case 1:
	            // Select runs the highlighted item; the cursor keys wrap.
	            switch (gameMenuCursor) {
	            case 0:
	                setupBoard();
	                return;

	            case 1:
	                menuCursor = 1;
	                stopTimer(1);
	                state = 0;
	                return;

	            case 2:
	                exitApp();
	                return;

	            default:
	                return;
	            }

	        case 3:
	            gameMenuCursor = gameMenuCursor >= gameMenuItems.length - 1 ? 0 : gameMenuCursor + 1;
	            break;

	        case 2:
	            gameMenuCursor = gameMenuCursor <= 0 ? gameMenuItems.length - 1 : gameMenuCursor - 1;
	            break;

	        case 7:
	            // The back key resumes play with the board redrawn.
	            setTitles("", "ﾒﾆｭｰ");
	            resetPending = false;
	            cursorMovePending = false;
	            state = 110;
	            break;

	        default:
	            break;
	        }
	        return;
	    }

	private void drawMessageBox(int x, int y) {
	       drawToast();
	        if (bannerDone || dayCount < 3) {
	            return;
	        }

	        // The notice is chosen once per run.
	        if (!noticeStarted) {
	            noticeStarted = true;
	            // Picks an even index from the absolute value of noticeRotation modulo 10, e.g. -2
	            // gives 4.
	            msgIndex = 2 * (noticeRotation % 10 <= 0 ? -(noticeRotation % 10) : noticeRotation % 10);
	            holdStart = System.currentTimeMillis();
	        }

	        int savedFontSize = canvas.getFontSize();
	        canvas.setFontSize(12);

	        String msgText = infoLines[msgIndex];

	        int lineCount = 0;
	        for (int i = 0; i < msgText.length(); i++) {
	            if (msgText.charAt(i) == '\n') {
	                lineCount++;
	            }
	        }

	        int boxWidth = measureText(msgText) + 24;
	        // 14 px per line plus 32 for the heading.
	        int boxHeight = (lineCount + 1) * 14 + 32;

	        // Semi-transparent black box behind the notice.
	        drawBar(x, y, boxWidth, boxHeight, Color.argb(176, 0, 0, 0));

	        boxX = x;
	        boxY = y;
	        boxW = boxWidth;
	        boxH = boxHeight;

	        drawColoredText("ミニお知らせ", x + 8, y + 6, Color.rgb(255, 255, 0));
	        drawColoredText(infoLines[msgIndex], x + 12, y + 24, Color.rgb(255, 255, 255));

	        canvas.setFontSize(savedFontSize);
	        bannerShowing = true;
	        return;
	    }

	    private void exitApp() {
	        // On the title and mode screens the settings dialog opens unless the back key was
	        // used.
	        yesHighlighted = false;
	        settingsDialog = false;
	        if (state == 0 || state == 1 || state == -1) {
	            if (!backPressed) {
	                settingsDialog = true;
	            }
	        }
	        // Everything after this runs only when the quit was confirmed.
	        if (showSystemDialog()) {
	            setMusicPlaying(false);
	            renderer.beginFrame();
	            drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
	            drawCenteredLabel("終了処理中...", 60, Color.rgb(255, 255, 255));
	            renderer.endFrame();
	            try {
	                Thread.sleep(100L);
	            } catch (Exception ignore) {
	            }
	            // The game is saved before the final screen.
	            saveData();
	            renderer.beginFrame();
	            renderer.setFontSize(12);
	            // noticeRotation is at least -2, so the index is non-negative, e.g. -2 gives 6.
	            msgIndex = 2 * ((noticeRotation + 5) % 10);
	            setSoftKeyLabel(1, "ｱｸｾｽ");
	            setSoftKeyLabel(2, "");
	            flushSoftKeyLabels();
	            drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
	            drawCenteredLabel("アプリを終了しました", 60, Color.rgb(255, 255, 255));
	            drawCenteredLabel("ミニお知らせ", 120, Color.rgb(255, 255, 255));
	            showMessageDialog(infoLines[msgIndex], 150, Color.rgb(255, 255, 255));
	            renderer.endFrame();
	            // The quit state only accepts the select and soft key from here on.
	            state = -4;
	            showAdIfDue();
	        }
	    }

	    private void handleTitleKey(int key) {
	        // Keys are ignored during frameDelay.
	        if (frameDelay > 0) {
	            needsRedraw = false;
	            return;
	        }

	        switch (state) {
	        default:
	            break;

	        case 0:
	            // Title input is ignored for the first two ticks after the title appears.
	            if (blinkTicks < 2) {
	                break;
	            }

	            switch (key) {
	            case 1:
	                if (menuShown) {
	                    switch (menuCursor) {
	                    case 0:
	                        state = 1;
	                        break;

	                    case 1:
	                        // The ranking screen remembers it was opened from the menu.
	                        counter = -99;
	                        state = 2;
	                        break;

	                    case 2:
	                        state = 12;
	                        gameStage = 1;
	                        break;

	                    case 3:
	                        openUrl("http://www.maker.example/");
	                        break;

	                    default:
	                        break;
	                    }
	                } else {
	                    menuShown = true;
	                }
	                break;

	            case 6:
	                // Cycles 0 to 5, 0 being silent.
	                musicVolume = (byte) (musicVolume >= 5 ? 0 : musicVolume + 1);
	                setMusicPlaying(musicVolume > 0);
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
	                // A stored game asks before it is discarded.
	                if (clearOnStart) {
	                    yesHighlighted = false;
	                    state = 14;
	                    confirmType = 2;
	                } else {
	                    setupBoard();
	                }
	                break;

	            case 3:
	                levelCursor = levelCursor >= levelNames.length - 1 ? 0 : levelCursor + 1;
	                break;

	            case 2:
	                levelCursor = levelCursor <= 0 ? levelNames.length - 1 : levelCursor - 1;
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
	                scoreLevel = scoreLevel >= endMenuItems.length - 1 ? 0 : scoreLevel + 1;
	                break;

	            case 2:
	                scoreLevel = scoreLevel <= 0 ? endMenuItems.length - 1 : scoreLevel - 1;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 110:
	            handleGameKey(key);
	            break;

	        case 150:
	            handleCommand(key);
	            break;

	        case 160:
	            handleGameMenuKey(key);
	            break;

	        case 5:
	            switch (key) {
	            case 1:
	            case 6:
	                // Asks before connecting: to register a new best, or only to see the ranking.
	                yesHighlighted = true;
	                confirmType = 0;
	                state = 14;
	                break;

	            case 7:
	                // Back to the list of modes when the table was opened from there.
	                state = counter == -99 ? 2 : 0;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 7:
	            switch (key) {
	            case 1:
	                // A registered rank in the top three may leave a comment.
	                if (dialogResult == 1 && 1 <= netRank && netRank <= 3) {
	                    yesHighlighted = true;
	                    confirmType = 1;
	                    state = 14;
	                } else {
	                    state = 5;
	                }
	                break;

	            case 7:
	                state = 5;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 10:
	            if (key == 1) {
	                state = 5;
	            }
	            break;

	        case 12:
	            switch (key) {
	            case 4:
	            case 5:
	                // Flips between pages 1 and 2.
	                gameStage = 3 - gameStage;
	                break;

	            case 6:
	                if (gameStage == 2) {
	                    openUrl("http://www.maker.example/");
	                }
	                break;

	            case 7:
	                state = 0;
	                break;

	            default:
	                break;
	            }
	            break;

	        case 14:
	            switch (key) {
	            case 4:
	            case 5:
	                yesHighlighted = !yesHighlighted;
	                break;

	            case 1:
	                // A yes answer acts; a no answer falls through to the back key.
	                if (yesHighlighted) {
	                    switch (confirmType) {
	                    case 0:
	                        state = 6;
	                        break;

	                    case 1:
	                        // The text box opens when the key is released.
	                        inputPending = true;
	                        break;

	                    default:
	                        setupBoard();
	                        break;
	                    }
	                    break;
	                }
	                // いいえ goes back as 戻る does.

	            case 7:
	                // Back returns to the screen that asked: ranking, net ranking or mode list.
	                state = confirmType == 0 ? 5 : confirmType == 1 ? 7 : 1;
	                break;

	            default:
	                break;
	            }
	            break;

	        case -3:
	            // Tries the update check again.
	            if (key == 1) {
	                state = -2;
	            }
	            break;

	        case -4:
	            // The screen after quitting: select ends the app, soft 1 opens the notice's link.
	            switch (key) {
	            case 1:
	                endThread();
	                break;

	            case 6:
	                openUrl(infoLines[msgIndex + 1]);
	                break;

	            default:
	                break;
	            }
	            break;
	        }

	        return;
	    }

	    private void drawSettingRow(int row, int labelY) {
	        String label = "";
	        String value = "";

	        // The row's setting id picks its label and value text.
	        switch (optionIds[row]) {
	        case 0:
	            label = "時計表示";
	            value = getPresenceText();
	            break;

	        case 1:
	            label = "サブキー位置";
	            value = getSoftKeyPositionText();
	            break;

	        case 2:
	            label = "画面スリープ" + (keyMode ? "(#)" : "");
	            value = getSleepText();
	            break;

	        case 3:
	            label = "タッチ位置";
	            value = "調整する";
	            break;
	        }

	        drawOutlinedText(label, 28, labelY + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
	        // The value box is a touch entry with id row + 7.
	        addEntry(128, labelY, 80, 22, row, value);
	    }

	    private void refreshScreen() {
	        drawCurrentScreen();
	    }

	private void handleTimerEvent(int event) {
        if (event == 1) {
            // One second is added per tick plus any lateness, e.g. a tick 1300 ms after the last
            // adds 1300.
            elapsedMillis += 1000;
            long now = System.currentTimeMillis();
            // 1秒を超えて遅れた分を加算する
            long drift = (now - lastTickTime) - 1000L;
            if (drift > 0L) {
                elapsedMillis = (int) (drift + elapsedMillis);
            }
            lastTickTime = now;
            resetPending = true;
            needsRedraw = true;
            return;
        }
        // Timer 2 resolves the pair unless a key already did.
        if (event == 2 && animating) {
            animating = false;
            checkPair();
            beginBusy();
            refreshBoard();
            endBusy();
            // The screen is drawn again, so that a clear shows its result.
            needsRedraw = true;
            return;
        }
    }

	    private boolean handleStateTransition(int mode, int param) {
	        boolean handled = false;
	        switch (mode) {
	        case 0:
	            // Calibration keys are handled first; if the screen is still open it is redrawn.
	            if (state == -10340) {
	                handleState(param);
	                handled = true;
	            }
	            if (state == -10340) {
	                renderer.beginFrame();
	                drawCalibration();
	                renderer.endFrame();
	                handled = true;
	            }
	            return handled;

	        case 3:
	            if (state == -10340) {
	                renderer.beginFrame();
	                drawCalibration();
	                renderer.endFrame();
	                return true;
	            }
	            return false;

	        default:
	            return false;
	        }
	    }

	private int insertScore(int score, int mode) {
		int rank = 0;
		// Each mode's scores start 4 marker bytes plus 48 bytes per mode into the record.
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
			for (int slot = 0; slot < 10; ++slot) {
				// The new score goes before the first score it equals or beats and the rest shift
				// down, dropping the last; e.g. 8900 into 9000, 8800 ranks 2.
				if (score >= bestScores[mode][slot] && !placed) {
					dos.writeInt(score);
					placed = true;
					rank = slot + 1;
				} else {
					dos.writeInt(bestScores[mode][src]);
					++src;
				}
			}

			dos.close();
			AdManager.commit();

			// The table is read back from storage so grid matches what was actually saved. A
			// failure here leaves the in-memory table unchanged but still returns the computed
			// rank.
			DataInputStream dis = AdManager.openInput("0", offset);

			for (int i = 0; i < 10; i++) {
				bestScores[mode][i] = dis.readInt();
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
			drawMenu(mainMenuItems, 110, menuCursor);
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
	    // Clearing running makes the wait below last until a new surface exists.
	    running = false;
	    pauseFor(250L);
	    // A new orientation is requested only when the current configuration does
	    // not already match. Otherwise no configuration change will arrive, so the surface is
	    // rebuilt directly.
	    if (((orientation == 1 || orientation == -1) && cfg.orientation != Configuration.ORIENTATION_LANDSCAPE)
	            || (orientation != 1 && orientation != -1 && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
	        orientation = orientParam;
	        switch (orientParam) {
	        case -1:
	        case 1:
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            break;
	        default:
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            break;
	        }
	        updateOrientation(orientation, (int) viewWidth, (int) viewHeight);
	    } else {
	        updateOrientation(orientation, (int) viewWidth, (int) viewHeight);
	        createSurface(getWidth(), getHeight());
	    }
	    // Polls every 50 ms until createSurface sets running.
	    while (!running) {
	        pauseFor(50L);
	    }
	    needsRedraw = true;
	    // The buttons and labels are reset so drawScreen builds the new layout from scratch.
	    leftKeyLabel = null;
	    rightKeyLabel = null;
	    leftKeyLabel = new StringBuffer("");
	    rightKeyLabel = new StringBuffer("");
	    buttonCount = 0;
	    heldKeys = 0;
	    cornerHidden[0] = false;
	    buildOptionList();
	    for (int i = 0; i < 29; ++i) {
	        buttonIds[i] = 0;
	        slotLocked[i] = false;
	        itemDown[i] = false;
	    }
	    drawScreen();
	}
	private void drawOptionScreen() {
		this.renderer.drawImage(this.titleImage, 0, 0);
		drawMenu(levelNames, 110, levelCursor);
		{
			drawCenteredOutlined("(C)Sample-Studio Ver.1.2", 226,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
		drawCenteredLine("2は最初に牌が全て\n表示されるモードです。", 182);
	}
	private void startTimer(int idx) {
        timerActive[idx] = true;
        // Starting a timer sets its remaining time to its period.
        timerRemaining[idx] = timerPeriod[idx];
    }
	private boolean findTouchedCell(int touchX, int touchY) {
	    int maxRow = 8;
	    // A moved finger also searches one more row.
	    if (bigMove[0]) {
	        maxRow = 9;
	    }

	    // The first pass hits a card's own 19 by 25 box.
	    for (int r = 0; r < maxRow; r++) {
	        for (int c = 0; c < 11; c++) {
	            int touchOffsetX = tileX(c, r);
	            int touchOffsetY = tileY(c, r);

	            if (touchOffsetX <= touchX && touchX <= touchOffsetX + 19 && touchOffsetY <= touchY
	                    && touchY <= touchOffsetY + 25 && board[r][c] != 0) {
	                hitX = c;
	                hitY = r;
	                return true;
	            }
	        }
	    }

	    // 見つからなければ判定範囲を広げて探す
	    for (int r = 0; r < maxRow; r++) {
	        for (int c = 0; c < 11; c++) {
	            int touchOffsetX = tileX(c, r);
	            int touchOffsetY = tileY(c, r);

	            if (touchOffsetX - 8 <= touchX && touchX <= touchOffsetX + 11
	                    && touchOffsetY <= touchY && touchY <= touchOffsetY + 41 && board[r][c] != 0) {
	                hitX = c;
	                hitY = r;
	                return true;
	            }
	        }
	    }

	    // The last pass accepts any cell within the widest box, empty or not.
	    for (int r = 0; r < maxRow; r++) {
	        for (int c = 0; c < 11; c++) {
	            int touchOffsetX = tileX(c, r);
	            int touchOffsetY = tileY(c, r);

	            if (touchOffsetX - 16 <= touchX && touchX <= touchOffsetX + 3
	                    && touchOffsetY - 16 <= touchY && touchY <= touchOffsetY + 61) {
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
		drawMenu(endMenuItems, 110, scoreLevel);
		{
			drawCenteredOutlined("(C)Sample-Studio Ver.1.2", 226,
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void stopTimer(int idx) {
        timerActive[idx] = false;
    }

	/** 画面端の続けてのタッチを画面外のx座標に置き換える */
	private int filterNearLeftTouch(int x) {
		// Only in landscape, and only when touch assist is on.
		if (this.portraitSurface||Jansui.touchAssistOff) {
			return x;
		}
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastTouchTime < 1200L) {
			return x;
		}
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
		// Touches in the middle of the screen start the 1200 ms pause of the filters.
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
		// Only in portrait.
		if (this.portraitSurface==false||Jansui.touchAssistOff) {
			return y;
		}
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastTouchTime < 1200L) {
			return y;
		}
		// Same rule as the right edge: 220..239 becomes 248 within 600 ms of a touch at 240..263.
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
	private int correctTouchX(int v) {
        // Piecewise-linear correction: the full touchOffsetX[0] below 40, the full touchOffsetX[2] from 200 up,
        // and a blend of neighbouring values between them. At v = 80 the correction is the average
        // of touchOffsetX[0] and touchOffsetX[1]. Integer division truncates toward zero.
        return v < 40 ? v - touchOffsetX[0]
                : (v < 120)
                        ? v
                                - (touchOffsetX[1] * (v - 40) + touchOffsetX[0] * (120 - v))
                                / 80
                        : (v < 200)
                                ? v
                                        - (touchOffsetX[1] * (200 - v) + touchOffsetX[2]
                                                * (v - 120)) / 80
                                : v - touchOffsetX[2];
    }
	private void playTransitionEffect() {
        int step = 0;

        setSoftKeyLabel(1, "");
        setSoftKeyLabel(2, "");
        flushSoftKeyLabels();

        // Bars grow from nothing to cover the screen over 8 frames.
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
            sleepMillis(25);
            step += 2;
        }
    }

	/** 補正値を位置に応じて補間してy座標を補正する */
	private int correctTouchY(int v) {
        // Same interpolation as correctTouchX, using the touchOffsetY corrections for the y axis.
        return v < 40 ? v - touchOffsetY[0]
                : (v < 120)
                        ? v
                                - (touchOffsetY[1] * (v - 40) + touchOffsetY[0] * (120 - v))
                                / 80
                        : (v < 200)
                                ? v
                                        - (touchOffsetY[1] * (200 - v) + touchOffsetY[2]
                                                * (v - 120)) / 80
                                : v - touchOffsetY[2];
    }

    private void drawHeader() {
        drawCardLogo();
        // The header strip shows the cards left at x 64.
        drawBar(0, 0, 240, 19, Color.rgb(0, 0, 0));
        renderer.drawImage(leftImage, 4, 2);
        drawDigitString((new StringBuilder()).append("").append(cardsLeft).toString(), 64, 2);
    }

	private int mapKeyCode(int keyCode) {
		int mapped = 1;
		// 設定によりバックキーとメニューキーを入れ替える
		if (swapBackMenu) {
			if (keyCode == 4) {
				keyCode = 82;
			} else if (keyCode == 82) {
				keyCode = 4;
			}
		}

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
			// Direction and pad keys mark that a pad was used, then take the normal mapping.
			dpadUsed = true;
			// fall through
		default: {
			int custom = findKeyIndex(keyCode);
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

		// Volume keys map to -1 and are ignored.
		case 24:
		case 25:
			mapped = -1;
			break;
		}

		return mapped;
	}
	private void drawScoreBar() {
        drawBar(120, 0, 120, 19, Color.rgb(0, 0, 0));
        // The time bar is drawn from the elapsed time in seconds.
        drawDigitString(formatTime(elapsedMillis / 1000), 146, 2);
    }

	private int mapKeyForEnd(int key) {
		// On the quit screen the back key acts as select and key 20 as soft key 6.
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
                // Every sixth cell the frame is shown and the thread waits 30 ms, dealing the
                // board visibly.
                if (idx++ % 6 == 0) {
                    renderer.endFrame();
                    sleepMillis(30);
                    renderer.beginFrame();
                }
            }
        }

        renderer.endFrame();
        sleepMillis(30);
        renderer.beginFrame();
    }

	public void drawCurrentScreen() {
		renderer.beginFrame();
		renderer.setFontSize(12);
		switch (state) {
		// The notice check blocks while it fetches; when it fails and a check is needed, the error
		// screen is shown instead.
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

			// After the check the screen falls through to the title.
			playTransitionEffect();
			blinkTicks = 0;
			renderer.endFrame();
			renderer.beginFrame();
			state = 0;
			// falls through to the title screen

		case 0:
			setSoftKeyLabel(1, "\u266a" + musicVolume);
			setSoftKeyLabel(2, "\u7d42\u4e86");
			flushSoftKeyLabels();
			renderer.setFontSize(12);
			drawTitleScreen();
			break;

		case 1:

			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "\u623b\u308b");
			flushSoftKeyLabels();
			drawOptionScreen();
			break;
		case 2:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "\u623b\u308b");
			flushSoftKeyLabels();
			drawEndScreen();
			break;
		case 5:
			if (canRegister) {
				setSoftKeyLabel(1, "\u767b\u9332");
			} else {
				setSoftKeyLabel(1, "\u8868\u793a");
			}
			setSoftKeyLabel(2, "\u623b\u308b");
			drawRankingScreen();
			break;

		// The blocking request runs here, then the result falls through to screen 7.
		case 6:

			showConnecting();
			fetchRanking();
			state = 7;

		case 7:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "\u623b\u308b");
			flushSoftKeyLabels();
			drawRankingScreen();
			break;

		case 8:

			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "");
			flushSoftKeyLabels();
			showConnecting();
			submitResult = submitScore(bestScores[scoreLevel][0], score, commentText, scoreLevel) ? 1
					: -1;

			// Falls through so the result is drawn in the same frame. submitResult is 1 when
			// submitScore returned true and -1 when it returned false. onTextEntered sets it to 0
			// when no submission is made.
			state = 10;

		case 10:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "");
			flushSoftKeyLabels();
			switch (submitResult) {
			case -1:
				showMessage("\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
				break;
			case 0:
				showMessage("\u767b\u9332\u3057\u307e\u305b\u3093\u3067\u3057\u305f");
				break;
			case 1:
				showMessage("\u767b\u9332\u3057\u307e\u3057\u305f");
				break;
			default:
				break;
			}
			break;
		case 12:
			showHelp();
			break;

		case 14:
			setSoftKeyLabel(1, "");
			setSoftKeyLabel(2, "\u623b\u308b");
			flushSoftKeyLabels();
			switch (confirmType) {
			case 0:
				if (canRegister) {
					drawYesNoPrompt("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332(\u901a\u4fe1)\u3057\u307e\u3059\u304b\uff1f",
							212, yesHighlighted);
				} else {
					drawYesNoPrompt("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u8868\u793a(\u901a\u4fe1)\u3057\u307e\u3059\u304b\uff1f",
							212, yesHighlighted);
				}
				break;
			case 1:
				drawYesNoPrompt("\u4e0a\u4f4d\u306a\u306e\u3067\u30b3\u30e1\u30f3\u30c8\u6b8b\u305b\u307e\u3059\u3002\u30b3\u30e1\u30f3\u30c8\u6b8b\u3057\u307e\u3059\u304b\uff1f\n(20\u6587\u5b57\u4ee5\u5185 \u7d75\u6587\u5b57\u4e0d\u53ef)", 220, yesHighlighted);
				break;
			case 2:
				drawYesNoPrompt("\u30bb\u30fc\u30d6\u4e2d\u30c7\u30fc\u30bf\u304c\u6d88\u3048\u307e\u3059\u304c\u672c\u5f53\u306b\u826f\u3044\u3067\u3059\u304b\uff1f", 180, yesHighlighted);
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

	/**
	 * Timer 0 fires every 100 ms and also handles key repeat and blinking; the other timers go to
	 * handleTimerEvent.
	 */
	public void onTimerTick(int timerId) {
		switch (timerId) {
		case 0:
			if (frameDelay > 0) {
				frameDelay--;
			}

			if (isInGame()) {
				switch (repeatKey) {
				case 2:
				case 3:
				case 4:
				case 5:
					// key held down: repeat the action on the 3rd tick and from the 5th on
					if ((readHeldKeys() & (1 << repeatKey)) != 0) {
						holdTicks++;

						if (holdTicks == 3 || holdTicks >= 5) {
							needsRedraw = true;
							handleTitleKey(repeatKey);
						}

					} else {
						holdTicks = 0;
					}
					break;
				default:
					break;
				}
			}
			// Blinks every fifth tick, about every 500 ms.
			if (blinkTicks++ % 5 == 0) {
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
			handleTimerEvent(timerId);
			break;
		}
	}

	public void handleEvent(int eventType, int arg) {
		// Each event decides whether the screen needs redrawing.
		needsRedraw = false;
		switch (eventType) {
		case 0:
			needsRedraw = true;
			holdTicks = 0;
			repeatKey = arg;
			handleTitleKey(arg);
			break;
		case 1:
			// A release after the comment question opens the input dialog on the UI thread.
			if (inputPending) {
				inputPending = false;
				postTextInputDialog("", 0);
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

	public void updateOrientation(int newOrientation, int w, int h) {
		Log.i("MyTrace", "orient = " + newOrientation + " width = " + w + " height = "
				+ h);
		// All three modes apply only in landscape, in priority order: 0x200 (keyMode), then 0x100
		// (sideMode), then 0x80 (demoMode). autoFitSize is never set in keyMode.
		landscape = newOrientation != Configuration.ORIENTATION_PORTRAIT;
		keyMode = landscape && (flagBits & 0x200) != 0;
		sideMode = !keyMode && landscape && (flagBits & 0x100) != 0;
		demoMode = landscape && !keyMode && !sideMode && (flagBits & 0x80) != 0;
		autoFitSize = !keyMode && (newOrientation == Configuration.ORIENTATION_PORTRAIT || sideMode);
		viewWidth = w;
		viewHeight = h;
	}

	public void onTextEntered(int inputType, String s) {
		// A cancelled or empty comment sends nothing.
		if (inputType == 2 || inputType == 1) {
			commentText = s;
			if (!"".equals(commentText)) {
				state = 8;
			} else {
				state = 10;
				submitResult = 0;
			}
			drawCurrentScreen();
		}
	}

	public void setGame(Jansui g) {
		activity = g;
	}

	public void setMusicPlaying(boolean flag) {
		if (musicVolume > 0) {
			if (flag) {
				// Volume 1 to 5 becomes 20 to 100.
				musicPlayer.setVolume(musicVolume * 20);
				musicPlayer.play();
			} else {
				musicPlayer.stop();
			}
		} else
			musicPlayer.stop();
	}

	public void waitUntilReady() {
		int index = 0;
		// Waits in 500 ms steps while the activity is paused, ending the app after one day.
		while (activity.paused) {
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

	public void pressKey(int key) {
		int mappedKey = mapKeyForEnd(key);
		if (mappedKey != -1) {
			// The bitmask tracks held keys. keyPressMarks marks a new press for the game loop, which
			// clears it.
			heldKeys |= (1 << mappedKey);
			keyPressMarks[mappedKey] = true;
		}
	}

	public void releaseAll() {
		// Resets the canvas input and timers when timer 0 repeats.
		if (timerRepeats[0]) {
			canvas.resetInput(3);
			advanceFrame();
		}
		heldKeys = 0;
		buttonResetPending = resetButtonsOnRelease;
	}

	public void releaseKey(int key) {
		int mappedKey = mapKeyForEnd(key);
		if (mappedKey != -1) {
			heldKeys &= ~(1 << mappedKey);
			keyReleaseMarks[mappedKey] = true;
		}
	}

	public void stopSound() {
		if (musicPlayer != null)
			musicPlayer.stop();
	}

	public void pressKeyTimed(int key) {
		pressKey(key);
		scheduleKeyRelease(key);
	}

	public void scheduleKeyRelease(int key) {
		int mappedKey = mapKeyForEnd(key);
		// The press is released automatically 100 ms later by releaseDueKeys.
		keyReleaseTimes[mappedKey] = System.currentTimeMillis() + 100L;
	}

	public boolean canExit() {
		boolean flag = false;
		// Exit is allowed only from the title or quit screens.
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

	/**
	 * All timers restart with full periods.
	 */
	public void advanceFrame() {
		stopTimer(0);
		startTimer(0);
		stopTimer(1);
		startTimer(1);
		switch (state) {
		case 110:
			roundActive = false;
			// Playing adds 10 seconds of waiting time.
			waitTime += 10 * 1000;
			if (animating) {
				stopTimer(2);
				startTimer(2);
			}

			break;
		default:
			break;
		}
		frameDelay = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuPressed = true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeUpPressed = true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeDownPressed = true;
		}
		switch (state) {
		case -10399:
		case 0:

			if (keyCode == KeyEvent.KEYCODE_BACK && !autoMode) {
				exitRequested = true;
			}
			break;
		default:
			break;
		}
		// A new key press is recorded only while no exit is pending and the code differs from the
		// last one.
		if (!exitRequested && lastKeyCode != keyCode) {

			lastKeyCode = keyCode;
			pressKey(mapKeyCode(keyCode));

		}
		// Back and menu are always consumed so the activity does not act on them.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			handled = true;

		} else {

			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		// In keyMode a key release first completes a pending text input.
		if (keyMode && consumePending())
			return handled;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = false;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuPressed = false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeUpPressed = false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeDownPressed = false;
		}

		lastKeyCode = -1;

		releaseKey(mapKeyCode(keyCode));
		pluralTrigger = -1;
		pluralInput = -1;
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU)
			handled = true;
		else
			handled = super.onKeyUp(keyCode, event);

		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchLocked && event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		// A finger lift first completes a pending text input.
		if (event.getAction() == MotionEvent.ACTION_UP && consumePending()) {
			return true;
		}

		if (canvas == null) {
			return true;
		}

		// Touch time is tracked only once it has been set.
		if (lastTouchTime != 0)
			lastTouchTime = System.currentTimeMillis();

		float x1[] = new float[4], y1[] = new float[4];

		int i = event.getAction();

		int changedSlot = 0;

		x1[0] = event.getX();
		y1[0] = event.getY();

		// The tracker assigns pointers to slots and reports which slot changed.
		if (sdkVersion >= 5) {
			i = pointerTracker.handleEvent(event);

			if (i == MotionEvent.ACTION_CANCEL) {
				return true;
			}

			changedSlot = pointerTracker.findChangedSlot();

			pointerTracker.updateCoordinates(x1, y1);
		}

		// convert screen coordinates to the 240x240 game area, for every slot: a finger keeps its
		// slot while others lift, so a slot may lie above the pointer count
		for (int n = 0; n < x1.length; n++) {
			x1[n] = (x1[n] - offsetX - offsetX2 * scale)
					/ scale;
			y1[n] = (y1[n] - offsetY - offsetY2 * scale)
					/ scale - 2f;

			if (state != -10340) {
				x1[n] = correctTouchX((int) x1[n]);
				y1[n] = correctTouchY((int) y1[n]);
			}
		}

		{
			int i1 = 0;
			// Waits for the canvas, forcing the frame closed after about 180 waits of 5 ms.
			while (canvas.isBusy()) {
				pauseFor(5);
				if (i1++ > 180)
				{
					Log.i("MyTrace", "Force unlock!!!");
					canvas.endFrame();
				}
			}
		}

		{
			int i1 = 0;
			// Retries up to 3 times, 25 ms apart, then drops the event.
			while (!handleTouch(i, changedSlot, x1, y1)) {
				pauseFor(25);
				if (i1++ > 2) {
					return true;
				}
			}
		}

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		int newDir = 0;
		int repeatWeight = 0;

		trackballDx = event.getX();
		trackballDy = event.getY();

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
				// The larger axis decides the direction: right 5, left 4, down 3, up 2.
				boolean isHorizontal = (trackballDx > 0 ? trackballDx : -trackballDx) > (trackballDy > 0 ? trackballDy
						: -trackballDy);
				if (isHorizontal) {
					if (trackballDx > 0) {
						newDir = 5;
					} else if (trackballDx < -0) {
						newDir = 4;
					}
				} else {
					if (trackballDy > 0) {
						newDir = 3;
					} else if (trackballDy < -0) {
						newDir = 2;
					}
				}
			}
			long nPressTime = System.currentTimeMillis();

			if (newDir == lastTrackballDir) {

				// A direction repeated quickly weighs more, e.g. 50 ms apart gives 100 / 50 + 1 =
				// 3.
				repeatWeight = (int) (nPressTime - lastTrackballMoveTime);
			} else {
				repeatWeight = 1000;
			}
			if (repeatWeight <= 25)
				repeatWeight = 25;
			repeatWeight = (100 / repeatWeight) + 1;

			if (onTrackballMove(newDir, trackballDx, trackballDy, repeatWeight)) {
				lastTrackballDir = newDir;
				lastTrackballMoveTime = nPressTime;
			}
			else {
				// If onTrackballMove does not take the move, it becomes a key press that releases itself
				// after 100 ms. At most one such press is made per 100 ms.
				lastTrackballMoveTime = nPressTime;
				if (nPressTime - lastTrackballTime > 100) {
					pressKeyTimed(newDir);
					lastTrackballDir = newDir;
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

		// Waits until surfaceCreated has assigned the thread.
		while (gameThread == null) {
			pauseFor(50);
		}

		drawSplash();

		// The storage record is set up at 6500 bytes before data is loaded.
		AdManager.init("0", 6500);

		loadDefaults();

		buildOptionList();

		int time = 35;

		// Flag 0x10 keeps the screen on.
		if ((flagBits & 0x10) != 0) {
			activity.setKeepScreenOn(true);
		}

		loadImages();

		loadGameAssets();

		// Blocks until the surface for the starting orientation exists.
		applyInitialOrientation();

		drawScreen();
		drawCurrentScreen();

		while (gameThread != null) {
			long cTime = System.currentTimeMillis();

			pauseFor(time);

			waitUntilReady();

			// A state change resets the canvas input.
			if (lastState != state) {
				lastState = state;
				canvas.resetInput(1);
			}

			onIdle();

			updateClock();
			updateHoldTimer();
			if (state != 0 && state != -10399)
				updateButtonHighlights();

			updateBanner();

			if (state == 0 || state == -10399) {

				updateButtonHighlights();

			}

			if (skipCount > 0)
				skipCount -= 1;

			// The text dialog's result is handed over on the game thread.
			if (pendingInputType != 0) {
				canvas.resetInput(3);
				onTextEntered(pendingInputType, pendingInputText);
				pendingInputType = 0;
			}

			// One press and one release are handled per pass.
			int button = nextPressedKey();
			if (button != -1) {
				keyPressMarks[button] = false;
				int f = applyKeyFlag(button);
				// Presses are ignored while skipCount is counting down.
				if (f != -1 && skipCount == 0) {
					handlingKey = true;
					dispatchGameEvent(0, f);
					handlingKey = false;
				}
			}

			button = nextReleasedKey();
			if (button != -1) {
				keyReleaseMarks[button] = false;
				handlingKey = true;
				dispatchGameEvent(1, button);
				handlingKey = false;
			}

			if (exitRequested) {
				// Cleared first: keys are not taken while it is set, and the quit form needs them.
				exitRequested = false;
				exitApp();
				dirty = true;
			}

			// A requested redraw is sent as event 3.
			if (dirty || forceRedraw) {
				dirty = false;
				forceRedraw = false;
				dispatchGameEvent(3, 0);
			}

			// Labels that another thread could not draw are drawn now.
			if (deferredRedraw) {
				deferredRedraw = false;

				flushSoftKeyLabels();
				flushButtons();
			}

			if (startRequested) {
				startRequested = false;
				applyLayoutChange();
			}

			if (buttonResetPending) {
				buttonResetPending = false;
				synchronized (LockHolder.lock) {
					canvas.beginUpdate();

					setButtonGroup(4, false);

					setButtonGroup(5, false);

					setButtonGroup(6, false);
					canvas.endUpdate();
				}
			}

			long frameEnd = System.currentTimeMillis();
			long t = frameEnd - cTime;

			// count down the active timers and sleep until the nearest one is due
			time = 35;
			// Each active slot i holds its remaining milliseconds in timerRemaining[i] and its period
			// in timerPeriod[i]. The frame time is subtracted, and a slot fires once it drops below
			// 15 ms. Repeating slots (timerRepeats) are reloaded; others are deactivated after
			// firing once.
			for (int i = 0; i < 7; i++)
				if (timerActive[i]) {
					timerRemaining[i] -= t;
					if (timerRemaining[i] < 15) {
						if (timerRepeats[i]) {
							// A repeating timer that is far behind is reloaded from -100, so it
							// catches up at most once.
							if (timerRemaining[i] < -100)
								timerRemaining[i] = -100;
							timerRemaining[i] += timerPeriod[i];
						} else
							timerActive[i] = false;
						handlingTimer = true;

						dispatchGameEvent(2, i);

						handlingTimer = false;
					}
					// E.g. period 100, 20 ms left and a 10 ms pass: it fires and reloads to 110.
					if (time > timerRemaining[i])
						time = timerRemaining[i];
				}

			// Never sleeps less than 15 ms.
			if (time < 15)
				time = 15;

			long timerEnd = System.currentTimeMillis();
			long timerCost = timerEnd - frameEnd;

			// Time spent firing timers is also taken off the active ones.
			for (int i = 0; i < 7; i++)
				if (timerActive[i])
					timerRemaining[i] -= timerCost;

			// Due timed releases are applied once per pass.
			releaseDueKeys(timerEnd);

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("MyTrace", "surfaceChanged is called!");

		// Only a rebuild requested by applyOrientation creates a new surface here.
		if (!running) {
			createSurface(w, h);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceCreated is called!");
		if (gameThread == null) {
			createSurface(getWidth(), getHeight());
			// The game thread runs with a 1 MiB stack.
			gameThread = new Thread(new ThreadGroup("main"), this, "name",
					1024 * 1024);
			gameThread.start();
		} else {
			// Later surface creations only resume the canvas.
			canvas.resume();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceDestroyed is called!");
	}

	void showAdIfDue() {
		boolean flag = false;
		// on the 3rd play and every 6th play after it, at most once per 10 minutes
		if (activity.playCount + 1 == 3 || (activity.playCount + 1 - 3) % 6 == 0) {
			Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = "
					+ (System.currentTimeMillis() - interTimePrev));

			// At most one every 10 minutes.
			if ((System.currentTimeMillis() - interTimePrev) < 10 * 60 * 1000) {
				return;
			}

			flag = true;
			interTimePrev = System.currentTimeMillis();
		}

		if (flag) {
			activity.showInterstitial();

			renderer.beginFrame();
			drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
			renderer.endFrame();

			// Waits while the ad is on screen.
			while (Jansui.adShowing) {
				pauseFor(30);
			}

		}

	}

	public int detectOrientation() {
		// Loads the config and updates the launch count first.
		onLaunch();
		Configuration config = getResources().getConfiguration();

		if (orientation == 0 && Jansui.isEmulator && !Jansui.ignoreKeyboard) {
			Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
			orientation = 1;
		}
		// A QWERTY keyboard or a start button sets the default orientation to 1.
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
					flagBits |= 0x0200;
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

		// keyMode needs a 12-key keypad, and sideMode clears it.
		if ((flagBits & 0x0200) != 0 && !hasTenKey) {
			flagBits &= ~0x0200;
		}

		if ((flagBits & 0x0100) != 0) {
			flagBits &= ~0x0200;
		}

		return orientation;

	}

	// ****************************************
	// 画面の用意、盤面、入力、通信
	// ****************************************

	/**
	 * 画面の大きさから倍率と余白を決め、裏画面と描画用キャンバスを作る。縦画面は 240 x 240 の
	 * ゲーム画面の下に高さ 128 のキー領域、余りは上の余白（topMargin、キー操作のレイアウトでは下）。
	 * 横画面は左に幅 100 の帯、ゲーム画面の右に残りの帯（幅 60 以上）。
	 */
	private void createSurface(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Portrait is 240 wide and 368 high (240 game plus 128 keys); e.g. 720 by 1280 gives scale
		// 3 and topMargin 58.
		portraitSurface = height > width;
		dpadLayout = false;
		if (portraitSurface) {
			// The smaller ratio makes the layout fit; the rest becomes top margin.
			scale = Math.min(width / 240f, height / 368f);
			topMargin = keyMode ? 0 : (int) (height / scale) - 368;
			keyAreaHeight = 128;
			offsetX2 = 0;
			offsetY2 = topMargin;
			offsetX = (int) ((width - 240 * scale) / 2);
			offsetY = 0;
			// The hints go above the game only with at least 82 px there.
			hintOnTop = topMargin >= 82;
		} else {
			// Landscape is at least 400 logical wide; e.g. 1920 by 1080 gives scale 4.5, width 426
			// and a right band of 86.
			scale = Math.min(height / 240f, width / 400f);
			layoutWidth = (int) (width / scale);
			topMargin = 0;
			keyAreaHeight = 0;
			offsetX2 = leftBandWidth = 100;
			rightBandWidth = layoutWidth - 340;
			offsetY2 = 0;
			offsetX = 0;
			offsetY = (int) ((height - 240 * scale) / 2);
			hintOnTop = rightBandWidth >= 104;
		}
		backBuffer = SpriteImage.create(width, height);
		// The canvas translates the game area to its place on the surface.
		canvas = renderer = new GameCanvas(backBuffer, holder, scale, offsetX + offsetX2 * scale, offsetY + offsetY2 * scale);
		// Signals applyOrientation that the surface is ready.
		running = true;
	}

	/**
	 * キーの大きさと縦位置の倍率（百分率）。createSurface の配置ではいつも縮めずに収まる
	 */
	private int keyScalePercent() {
		return 100;
	}

	/**
	 * 最初の画面向きを当てはめる（画面の用意を待つ）
	 */
	private void applyInitialOrientation() {
		applyOrientation(orientation);
	}

	/**
	 * 牌の左端のX座標（牌は 20 x 26 ごとに並ぶ）
	 */
	private int tileX(int col, int row) {
		return boardLeft + col * 20;
	}

	/**
	 * 牌の上端のY座標
	 */
	private int tileY(int col, int row) {
		return boardTop + row * 26;
	}

	/**
	 * 盤面の1マスを描画する（盤面の外は何もしない）
	 */
	private void drawCell(int col, int row) {
		// Cells outside the board are ignored, so drawCursor can redraw neighbours freely.
		if (0 <= col && col < boardWidth && 0 <= row && row < boardHeight) {
			drawTile(tileX(col, row), tileY(col, row), board[row][col], 0);
		}
	}

	/**
	 * 数字の列（残り牌数、時間）を描画する
	 */
	private void drawDigitString(String text, int x, int y) {
		drawColoredText(text, x, y, Color.rgb(255, 255, 255));
	}

	/**
	 * 秒数を「分:秒」にする
	 */
	private String formatTime(int seconds) {
		// E.g. 125 seconds gives "2:05".
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	}

	private int randomBelow(int bound) {
		// Needs random to exist, which loadDefaults sets.
		return random.nextInt(bound);
	}

	/**
	 * 先頭の整数を読む（数字がなければ 0）
	 */
	private int parseLeadingInt(String text) {
		// A leading minus is read, then digits until the first non-digit, e.g. "-12ab" gives -12
		// and "" gives 0.
		int i = text.startsWith("-") ? 1 : 0;
		int value = 0;
		for (; i < text.length() && '0' <= text.charAt(i) && text.charAt(i) <= '9'; i++) {
			value = value * 10 + (text.charAt(i) - '0');
		}
		return text.startsWith("-") ? -value : value;
	}

	/**
	 * 各行が width に収まるよう改行を入れる（どの行も改行で終わる）
	 */
	private String wrapText(String text, int width) {
		StringBuffer result = new StringBuffer();
		int lineStart = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A character that would overflow the width starts a new line first.
			if (c != '\n' && result.length() > lineStart
					&& renderer.stringWidth(result.substring(lineStart) + c) > width) {
				result.append('\n');
				lineStart = result.length();
			}
			result.append(c);
			if (c == '\n') {
				lineStart = result.length();
			}
		}
		// The last line also gets a newline.
		if (result.length() > lineStart) {
			result.append('\n');
		}
		return result.toString();
	}

	/**
	 * URL に載せるスコア
	 */
	private String generateCode(int score) {
		return Integer.toString(score);
	}

	/**
	 * URL を取得して本文を返す。失敗したら空文字（呼び出し側はエラーとして扱う）
	 */
	private String fetchPageText(String url) {
		try {
			// A 10 second connect and read timeout; any I/O failure returns an empty string, which
			// fails every "OK" test.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				return new String(readAll(connection.getInputStream()), "UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return "";
		}
	}

	private String passThroughText(int id, String value) {
		return value;
	}

	private void selectFont(boolean large) {
		renderer.setFontSize(large ? 16 : 12);
	}

	private boolean isCompactLayout() {
		return compactLayout;
	}

	/**
	 * 押されている行がリストの外なら放す
	 */
	private void initListCursor() {
		if (downIndex >= listItemCount) {
			downIndex = -1;
		}
	}

	/**
	 * 指で押されているリストの行
	 */
	private int selectedIndex() {
		return downIndex;
	}

	/**
	 * ダイアログの枠を描き、その項目を消す
	 */
	private void drawDialogFrame(int x, int y, int width, int height) {
		clearChoices();
		drawGradientBox(x, y, width, height);
	}

	/**
	 * ダイアログの項目を消す（次に登録する項目のため）
	 */
	private void clearChoices() {
		resetInput(yesHighlighted);
	}

	/**
	 * 左右の矢印ボタンを登録し直す前に、項目を消す
	 */
	private void drawArrowsForRow() {
		clearChoices();
	}

	/**
	 * コメント入力の枠を出す（UIスレッドで呼ぶ）。OK で入力した文字列、キャンセルで空文字を渡す
	 */
	private void showTextInputDialog(String text) {
		inputField = new EditText(getContext());
		inputField.setSingleLine();
		// The comment is limited to 20 characters.
		inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		inputField.setText(text);
		new AlertDialog.Builder(getContext())
				.setView(inputField)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both answers hand their result to the game thread through
						// pendingInputType.
						pendingInputText = inputField.getText().toString();
						pendingInputType = 2;
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingInputText = "";
						pendingInputType = 1;
					}
				})
				.show();
	}

	/**
	 * ゲームスレッドからコメント入力の枠を出す
	 */
	private void postTextInputDialog(final String text, int type) {
		// Dialogs must be built on the UI thread.
		post(new Runnable() {
			public void run() {
				showTextInputDialog(text);
			}
		});
	}

	/**
	 * 盤面の牌に触れたらカーソルをそこへ移す（続くタップは選択キーになる）
	 */
	private boolean handleFirstPointerDown(int x, int y, boolean inArea) {
		// A touch on a board card moves the cursor there; returns false so the select key is still
		// pressed.
		if (state == 110 && inArea && findTouchedCell(x, y) && hitX < boardWidth && hitY < boardHeight) {
			cursorCol = prevCursorX = hitX;
			cursorRow = prevCursorY = hitY;
		}
		return false;
	}

	/**
	 * 指1本目を離したときの独自の処理（なし）
	 */
	private boolean handleFirstPointerUp(int x, int y, boolean inArea) {
		return false;
	}

	/**
	 * 指1本目を動かしたときの独自の処理（なし）
	 */
	private boolean handleDragGesture(int x, int y, boolean inArea) {
		return false;
	}

	/**
	 * 盤面で押した指は動かしてもキーを押さない
	 */
	private boolean isBoardPointer(int x, int y, int pointerId) {
		// Pointer 0 that went down on the board during play.
		return state == 110 && pointerId == 0 && firstTouchInArea;
	}

	/**
	 * 指の下の画面上のキー、リストの行、ダイアログの項目を押す
	 */
	private void handleTouchDown(int x, int y, int id) {
		int button = findHoveredButton(x, y, id);
		// A newly hit button is pressed and drawn down.
		if (button != -1 && button != pointerButton[id]) {
			pointerButton[id] = button;
			pointerKey[id] = buttonToKey(button);
			canvas.beginUpdate();
			setButtonGroup(button, true);
			canvas.endUpdate();
			pressKey(pointerKey[id]);
		}
		if (id == 0) {
			int row = getRowAt(x, y);
			// A newly touched list row becomes the cursor.
			if (row != -1 && row != downIndex) {
				downIndex = row;
				setStateValue(row);
				dirty = true;
			}
			int item = findHitItem(x, y, true);
			// A newly touched entry is drawn pressed.
			if (item != -1 && item != pressedEntryId) {
				pressedEntryId = item;
				canvas.beginUpdate();
				drawDiagButton(item, true);
				canvas.endUpdate();
			}
		}
	}

	/**
	 * 指を離す: キーを放し、同じ行や項目の上で離したらそれを選ぶ。レイアウトのボタン
	 * （14〜16 ボタン反転、17 キー操作へ、18 向き）は画面を作り直す
	 */
	private void handleRelease(int x, int y, int id) {
		int button = pointerButton[id];
		// The held button is released and drawn up.
		if (button != -1) {
			pointerButton[id] = -1;
			canvas.beginUpdate();
			setButtonGroup(button, false);
			canvas.endUpdate();
			releaseComboKey(button);
			releaseKey(pointerKey[id]);
			switch (button) {
			case 14:
			case 15:
			case 16:
				// Flips the button side for sideMode or the mirror in other layouts, then
				// rebuilds.
				flagBits ^= sideMode ? 0x40 : 0x80;
				startRequested = true;
				break;
			case 17:
				// キー操作のレイアウトへ。キー操作・タッチ操作からは十字キーのレイアウトへ戻る
				flagBits = (flagBits & 0x300) != 0 ? flagBits & ~0x300 : flagBits | 0x200;
				orientationToast = false;
				toastUntil = System.currentTimeMillis() + 2000L;
				startRequested = true;
				break;
			case 18:
				// Changes the orientation and shows a 2 second toast.
				orientation = nextRotation(orientation);
				orientationToast = true;
				toastUntil = System.currentTimeMillis() + 2000L;
				startRequested = true;
				break;
			}
		}
		if (id == 0) {
			if (downIndex != -1) {
				// A list row is chosen only when the finger lifts on the same row.
				if (getRowAt(x, y) == downIndex) {
					pressKeyTimed(1);
				}
				downIndex = -1;
				dirty = true;
			}
			if (pressedEntryId != -1) {
				int item = pressedEntryId;
				pressedEntryId = -1;
				canvas.beginUpdate();
				drawDiagButton(item, false);
				canvas.endUpdate();
				// An entry acts only when the finger lifts on it.
				if (findHitItem(x, y, true) == item) {
					switch (item) {
					case 0:
					case 1:
						// はい／いいえ: 選んで決定する
						if (dialogShowing) {
							confirmQuit = item == 0;
						} else {
							yesHighlighted = item == 0;
						}
						pressKeyTimed(1);
						break;
					case 3:
						// Arrow entries 3 to 6 become left, right, up and down keys.
						pressKeyTimed(4);
						break;
					case 4:
						pressKeyTimed(5);
						break;
					case 5:
						pressKeyTimed(2);
						break;
					case 6:
						pressKeyTimed(3);
						break;
					default:
						// 設定の行
						runMenuAction(item - 7);
						drawSystemDialog();
						break;
					}
				}
			}
		}
	}
}
