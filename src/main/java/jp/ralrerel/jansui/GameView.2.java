package jp.ralrerel.jansui;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

// One of nine parts of the GameView class; the other parts declare the members
// that are called here but not declared here.
class GameView extends SurfaceView
    implements SurfaceHolder.Callback, Runnable
{
  public static Painter canvas;
  private int frameCounter;
  private boolean headerPending;
  private int menuCursor;
  private int cursor;
  private int currentIndex;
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
  private int menuIndex;
  private int configVersion;
  GameImage headerImage;
  private boolean redrawRequested;
  private boolean compactLayout;
  private boolean hintOnTop;
  private boolean imagesReady;
  private boolean baseReady;
  private boolean assetsLoaded;
  private int cellCount;
  private int cooldown;
  private Painter renderer;
  private GameImage backBuffer;
  private Jansui activity;
  private int offsetX;
  private int offsetY;
  private int hintX;
  private int hintY;
  private int adWidthPx;
  private int adHeightPx;
  private int offsetX2;
  private int offsetY2;
  private float viewWidth;
  private float viewHeight;
  private float scale;
  private boolean landscape;
  private boolean keyMode;
  private boolean verticalLayout;
  Random random;
  private boolean pendingSlot5;
  private boolean pendingSlot6;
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
  private boolean autoRotate;
  private boolean dirty;
  private boolean deferredRedraw;
  GameContext gameContext;
  private GameImage imageUp;
  private GameImage imageDown;
  private GameImage imageLeft;
  private GameImage imageRight;
  private GameImage imageLabel2;
  private GameImage imageLabel3;
  private GameImage imageLabel4;
  private GameImage imageEnter;
  private GameImage imageYBase1;
  private GameImage imageYBase2;
  private GameImage imageYUp;
  private GameImage imageYDown;
  private GameImage imageYLeft;
  private GameImage imageYRight;
  private GameImage imageYLabel2;
  private GameImage imageYEnter;
  private GameImage imageMGames;
  private GameImage imageYMini;
  private int lastX;
  private int lastY;
  private int deltaX;
  private int deltaY;
  private long lastTickTime2;
  private GameImage imageBase;
  private int nextMode;
  private String savedNameA;
  private String savedNameB;
  private GameImage boardSnapshot;
  private boolean calibrationCleared;
  private int initStep;
  private GameImage splashImage;
  private int entryCount;
  private boolean escapeFlag;
  GameImage workImage;
  GameImage tempImage;
  GameImage overlayImage;
  public int orientation;
  public int lastScreenMode;
  public int flagBits;
  private int anchorX;
  private int anchorY;
  private int anchorZ;
  private int state = -10341;
  private int[][] board;
  private Thread gameThread;
  private boolean[] cardFlipped;
  private boolean[] cardMatched;
  private int[] cellX;
  private int[] cellY;
  private int[] handValues;
  private int[] handSuits;
  private boolean[] slotLocked;
  private int[] buttonX2;
  private int[] buttonY2;
  private int[] buttonW;
  private int[] buttonH;
  private int[] buttonIds2;
  private int[] buttonTarget;
  private String[] buttonHint;
  private String[] menuLabels;
  private int[] menuRows;
  private int[] menuCols;


private void handleState(int command)
{
  // Reset on every call; only the zero-sample branch of command 6 sets it again.
  calibrationCleared = false;
  boolean cmd = false;
  switch(command)
  {
	case 6:
	  if(initStep == 0)
	  {
		calibrationCleared = true;
		for(int i = 0; i < 3; i++)
		{
		  cellX[i] = 0;
		  cellY[i] = 0;
		}
		// With no samples, the three offsets are zeroed and saved, but the screen stays, because
		// cmd remains false.
		saveConfig();
		break;
	  }
	  else if(initStep >= 9)
	  {
		// 3点ずつの平均を求め、-16～16の範囲に収める
		cellX[0] = (menuRows[0] + menuRows[3] + menuRows[6]) / 3;
		cellY[0] = (menuCols[0] + menuCols[1] + menuCols[2]) / 3;
		cellX[1] = (menuRows[1] + menuRows[4] + menuRows[7]) / 3;
		cellY[1] = (menuCols[3] + menuCols[4] + menuCols[5]) / 3;
		cellX[2] = (menuRows[2] + menuRows[5] + menuRows[8]) / 3;
		cellY[2] = (menuCols[6] + menuCols[7] + menuCols[8]) / 3;
		for(int i = 0; i < 3; i++)
		{
		  // Clamp every offset into -16..16; a mean of 30 is stored as 16 and -40 as -16.
		  cellX[i] = cellX[i] < 16 ? cellX[i] : 16;
		  cellY[i] = cellY[i] < 16 ? cellY[i] : 16;
		  cellX[i] = cellX[i] > -16 ? cellX[i] : -16;
		  cellY[i] = cellY[i] > -16 ? cellY[i] : -16;
		}
		// After saving, control falls into case 7, so nine or more samples also leave the
		// calibration screen.
		saveConfig();
	  }
	  else
		break;
	  // 9回以上ならcase 7へ続く

	case 7:
	  cmd = true;
	  break;
  }
  if(cmd)
  {
	// Return to the saved mode: clear the flags, wait 3 ticks, copy the board snapshot back into
	// the back buffer, restore both text fields, then redraw pending slots 5 and 6.
	state = nextMode;
	clearClicks();
	cooldown = 3;
	Painter gc = new Painter(backBuffer);
	gc.drawImage(boardSnapshot, 0, 0);
	canvas.flush(3);
	setTextField(1, savedNameA);
	setTextField(2, savedNameB);
	flushClicks();
  }
}

private int firstClickedA()
{
  // Index 0 is never checked; the flag arrays need at least 26 entries.
  for(int i = 1; i < 26; i++)
  {
    if(cardFlipped[i])
      return i;
  }
  return -1;
}

private boolean isAllowed(int value)
{
  return false;
}

private int firstClickedB()
{
  for(int i = 1; i < 26; i++)
  {
    if(cardMatched[i])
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
	// Only in state 110 do keys 2 to 5 set escapeFlag; the key is returned unchanged in every
	// case.
	case 110:
	  switch(key)
	  {
		case 2:
		case 3:
		case 4:
		case 5:
		  escapeFlag = true;
		  break;
	  }
	  break;
  }

  return key;
}

/**
 * 1～25番のフラグをすべてクリアする
 */
private void clearClicks()
{
  // クリア
  for(int i = 1; i < 26; i++)
  {
    cardFlipped[i] = false;
    cardMatched[i] = false;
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
  long dt = 1L > System.currentTimeMillis() - lastTickTime2 ? 1L : System.currentTimeMillis() - lastTickTime2;
  if(dt < 100L)
  {
    int dx = handValues[0] - lastX > 0 ? handValues[0] - lastX : -(handValues[0] - lastX);
    int dy = handSuits[0] - lastY > 0 ? handSuits[0] - lastY : -(handSuits[0] - lastY);
    if(dx > 2 || dy > 2)
    {
      // 2点より大きい変化があるときだけ変位を記録する。
      deltaX = (handValues[0] - lastX) * (100 - (int)dt);	//dt = 1～99
      deltaY = (handSuits[0] - lastY) * (100 - (int)dt);
    }
  }
  else
  {
    // A gap of 100 ms or more counts as a new touch, so no carried-over motion.
    deltaX = 0;
    deltaY = 0;
  }
  // The last position and time are always updated, even when no delta is recorded.
  lastX = handValues[0];
  lastY = handSuits[0];
  lastTickTime2 = System.currentTimeMillis();
}

private int updateTimer()
{
  // Timers are expired against the current time before cellCount is read.
  expireTimers(System.currentTimeMillis());
  return cellCount;
}

/**
 * 現在の画面におけるカーソルを所定値に設定する
 */
private void setStateValue(int value)
{
  // States other than 0, 1, 2 and 160 ignore the value.
  switch(state)
  {
	case 0:
	  menuCursor = value;
	  break;

	case 1:
	  cursor = value;
	  break;

	case 2:
	  currentIndex = value;
	  break;

	case 160:
	  menuIndex = value;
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
private void flushClicks()
{
  if(pendingSlot5 || pendingSlot6)
  {
	synchronized(GameLock.lock)
		{
	  if(canvas.isImmediate())
	  {
		// Slot 6 is always redrawn before slot 5.
		if(pendingSlot6)
		  redrawSlot(6);
		if(pendingSlot5)
		  redrawSlot(5);
	  }
	  else
	  {
		if(canvas.isDrawing())
		{
		  // From another thread while a draw is in progress, only deferredRedraw is set; the
		  // pending flags stay set so the slots are redrawn on a later call.
		  if(Thread.currentThread().getId() != gameThread.getId())
		  {
			//ゲームスレッド以外からの描画は後回しにする
			deferredRedraw = true;
			return;
		  }
		  // A draw is already open, so the canvas state is saved around the redraw instead of
		  // starting a new draw.
		  canvas.saveState();
		  if(pendingSlot6)
			redrawSlot(6);
		  if(pendingSlot5)
			redrawSlot(5);
		  canvas.restoreState();
		}
		else
		{
		  canvas.beginDraw();
		  if(pendingSlot6)
			redrawSlot(6);
		  if(pendingSlot5)
			redrawSlot(5);
		  canvas.endDraw();
		}
	  }
	  pendingSlot5 = false;
	  pendingSlot6 = false;
	}
  }
}

private void loadImages()
{
  GifLoader gl;
  if(!landscape && orientation != 6)
  {
  }
  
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
  // The 200x33 splash is centred in logical pixels. For a view 480 wide at scale 2, px is 240 and
  // x is (240 - 200) / 2 = 20, minus the offsets.
  int px = (int)(viewWidth / scale);
  int py = (int)(viewHeight / scale);
  int cx = (int)(offsetX /scale);
  int cy = (int)(offsetY /scale);
  canvas.drawImage(splashImage, (px - 200) / 2 - cx - offsetX2, (py - 33) / 2 - cy - offsetY2);
  canvas.endDraw();
  // The splash is drawn once, so its image is released right after drawing.
  splashImage.dispose();
  splashImage = null;
  pauseFor(250L);
}

private void onIdle()
{
}

private void drawScreen()
{
  canvas.beginDraw();
  redrawRequested = false;
  screenInitialized = true;
  if(keyMode)
  {
	//キー操作スタイルのレイアウト
	//ここでテキストなし枠を一度描画する
	drawTile(5, 8, 248, -1, -1, false, "");
	drawTile(6, 168, 248, -1, -1, false, "");
	if(!Jansui.hasHardKeys)
	{
	  drawTile(18, 8, 292, 46, 29, false, getDirectionLabel(orientation));
	  drawTile(17, 186, 292, 46, 29, false, "キー\n操作へ");
	}
	drawTile(7, 74, 251, -1, -1, false, "");
	drawTile(8, 120, 251, -1, -1, false, "");
	drawTile(9, 74, 292, -1, -1, false, "");
	drawTile(10, 120, 292, -1, -1, false, "");
	canvas.drawImageRegion(imageBase, 0, 240, 0, 0, 240, 128);
  }
  else
  if(verticalLayout)
  {
	//縦スタイルのレイアウト
	//ここでテキストなし枠を一度描画する
	drawTile(7, 4, 6, -1, -1, false, "");
	drawTile(8, 54, 6, -1, -1, false, "");
	drawTile(9, 4, 44, -1, -1, false, "");
	drawTile(10, 54, 44, -1, -1, false, "");
	drawTile(17, 8, 8, 46, 29, false, " キー\n操作へ");
	drawTile(14, 8, 46, 46, 29, false, "ボタン\n 反転");
	drawTile(18, 62, 46, 46, 29, false, getDirectionLabel(orientation));
	if(compactLayout)
	{
	  //コンパクト表示
	  drawTile(5, 190, 6, -1, -1, false, "");
	  drawTile(6, 190, 44, -1, -1, false, "");
	}
	else
	{
	  drawTile(15, 64, hintX + 248, 46, 29, false, "ボタン\n 反転");
	  drawTile(13, 186, 42, -1, -1, true, " Moco\nゲーム");
	  drawTile(5, 8, hintX + 246, -1, -1, false, "");
	  drawTile(6, 186, hintX + 246, -1, -1, false, "");
	}

	if(hintX > 0)
	  canvas.drawImageRegion(imageBase, 0, -offsetY2, 0, 0, 240, hintX);
	if(hintY > 0)
	  canvas.drawImageRegion(imageBase, 0, 240, 0, 0, 240, hintY);
  }
  else
  if(landscape)
  {
	//横スタイルのレイアウト
	//ここでテキストなし枠を一度描画する
	drawTile(0, 56, hintX + 248, -1, -1, true, "");
	drawTile(1, 56, hintX + 328, -1, -1, true, "");
	drawTile(2, 4, hintX + 288, -1, -1, true, "");
	drawTile(3, 108, hintX + 288, -1, -1, true, "");
	drawTile(4, 56, hintX + 288, -1, -1, true, "");
	drawTile(18, 5, hintX + 328, 46, 29, false, getDirectionLabel(orientation));
	drawTile(16, 109, hintX + 328, 46, 29, false, "ボタン\n 反転");
	if(autoRotate)
	  drawTile(17, 109, hintX + 248, 46, 29, false, "10キー\n操作へ");
	if(hintOnTop && ((flagBits & 0x4) == 0))
	{
	  drawTile(7, 4, 6, -1, -1, false, "");
	  drawTile(8, 54, 6, -1, -1, false, "");
	  drawTile(9, 4, 44, -1, -1, false, "");
	  drawTile(10, 54, 44, -1, -1, false, "");
	  drawTile(14, 8, 8, 46, 29, false, "ボタン\n 反転");
	  drawTile(13, 186, 42, -1, -1, true, " Moco\nゲーム");
	}
	else
	{
	  drawTile(7, 4, hintX + 248, -1, -1, false, "");
	  drawTile(8, 108, hintX + 248, -1, -1, false, "");
	  drawTile(9, 4, hintX + 328, -1, -1, false, "");
	  drawTile(10, 108, hintX + 328, -1, -1, false, "");
	  if(hintOnTop)
		drawTile(13, 186, 42, -1, -1, true, " Moco\nゲーム");
	}
	drawTile(11, 26, hintX + 284, -1, -1, false, "");
	drawTile(12, 108, hintX + 284, -1, -1, false, "");
	drawTile(5, 172, hintX + 258, -1, -1, false, "");
	drawTile(6, 172, hintX + 316, -1, -1, false, "");

	if(hintX > 0)
	  canvas.drawImageRegion(imageBase, 0, -offsetY2, 0, 0, 240, hintX);
	if(hintY > 0)
	  canvas.drawImageRegion(imageBase, 0, 240, 0, 0, 240, hintY);
  }
  else
  {
	setupMenu(4, 132);
	drawTile(18, 27, 90, 46, 29, false, getDirectionLabel(orientation));
	drawTile(7, 4, 28, -1, -1, false, "");
	drawTile(8, 52, 28, -1, -1, false, "");
	drawTile(9, 4, 66, -1, -1, false, "");
	drawTile(10, 52, 66, -1, -1, false, "");
	if(hintOnTop)
	{
	  drawTile(5, 348, 104, 44, 40, false, "");
	  drawTile(6, 398, 104, 44, 40, false, "");
	  drawTile(4, 372, 164, -1, -1, true, "");
	  drawTile(13, 370, 18, -1, -1, true, " Moco\nゲーム");
	}
	else
	{
	  drawTile(5, 348, 54, 44, 40, false, "");
	  drawTile(6, 348, 104, 44, 40, false, "");
	  drawTile(4, 348, 164, -1, -1, true, "");
	  drawTile(13, 28, 18, -1, -1, true, " Moco\nゲーム");
	}
	drawTile(11, 9, 164, -1, -1, false, "");
	drawTile(12, hintOnTop ? 398 : 348, 164, -1, -1, false, "");

	canvas.drawImageRegion(imageYBase1, -offsetX2, 0, 0, 0, adWidthPx, 240);
	canvas.drawImageRegion(imageYBase2, 240, 0, 0, 0, adHeightPx, 240);
  }
  drawHeader();
  // Once the layout is drawn, the dirty flags are cleared and groups 0 to 4 are reset. Group 13 is
  // reset only when slot 13 exists and is locked.
  layoutReady = true;
  dirtyA = false;
  dirtyB = false;
  dirtyC = false;
  drawingButtons = false;
  setButtonGroup(0, false);
  setButtonGroup(1, false);
  setButtonGroup(2, false);
  setButtonGroup(3, false);
  setButtonGroup(4, false);
  if(indexOfSlot(13) != -1 && slotLocked[indexOfSlot(13)])
	setButtonGroup(13, false);
  hitTestButton(-1, -1, 0);
	// flush(3) runs before endDraw, while the draw is still open.
	canvas.flush(3);
  canvas.endDraw();
}


private void flushButtons()
{
  if(pendingSlot7 || pendingSlot8 || pendingSlot9 || pendingSlot10)
  {
	drawingButtons = true;
	synchronized(GameLock.lock)
		{
	  if(canvas.isImmediate())
	  {
		// Slots are redrawn in order 7, 8, 9, 10.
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
	  // The pending flags are cleared only after a redraw has been done under the lock.
	  pendingSlot7 = false;
	  pendingSlot8 = false;
	  pendingSlot9 = false;
	  pendingSlot10 = false;
	}
	drawingButtons = false;
  }
}

private void startGame()
{
  pauseFor(150L);
  applyOrientation(orientation);
  // lastScreenMode is set before saveConfig, so the save sees the new orientation.
  lastScreenMode = orientation;
  saveConfig();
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
  // An empty array gives 0.
  int max = 0;
  for(int i = 0; i < args.length; i++)
  {
	if(max <= renderer.stringWidth(args[i]))
	  max = renderer.stringWidth(args[i]);
  }
  return max;
}

private String replaceAll(String text, String s1, String s2)
{
	// Each match is replaced and the rest is handled recursively, so depth equals the number of
	// matches. For example, "a-b-c" with "-" and "+" gives "a+b+c"; a match at the very end adds
	// nothing after it.
	int start = text.indexOf(s1);
	if(start != -1)
	{
	  StringBuffer result = new StringBuffer();
	  result.append(text.substring(0, start) + s2);
	  if(s1.length() + start < text.length())
		result.append(replaceAll(text.substring(start + s1.length(), text.length()), s1, s2));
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
  drawFrame(ax + 1, ay + 1, xsize - 2, ysize - 2, Color.rgb(255, 255, 255));
  drawFrame(ax + 2, ay + 2, xsize - 4, ysize - 4, bc);
  int dx = xsize - 6;
  int c = 0;
  int div = (ysize - 8) / 40 + 1;
  int idiv = (ysize - 8) / div;
  int cx = ax + 4;
  int cy = ay + 3;
  int color0[] = {
	  0, 0, 0
  };
  int color1[] = {
	  0, 0, 0
  };
  // idiv bands of div rows each. For ysize 100, div = 92 / 40 + 1 = 3 and idiv = 30, so the bands
  // fill 90 rows; with the two 1-row edges and s2 - 1 = 2 filler rows, they cover exactly the 94
  // rows inside the three frames. For ysize 8 or less, no band is drawn.
  for(c = 0; c < idiv; c++)
  {
	int color = Color.rgb(color0[0] + (color1[0] - color0[0]) * c / idiv, color0[1] + (color1[1] - color0[1]) * c / idiv, color0[2] + (color1[2] - color0[2]) * c / idiv);
	if(c == 0)
	{
	  // The top and bottom rows are inset by one pixel on each side, which rounds the corners.
	  drawBar(cx + 1, cy, dx - 2, 1, color);
	  cy++;
	}
	drawBar(cx, cy, dx, div, color);
	cy += div;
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
	// The header icon is drawn on the first panel only, until headerPending is set again.
	headerPending = false;
	renderer.drawImageRegion(headerImage, ax + xsize - 28, ay, 0, 0, 22, 5);
  }

  // 保存
  this.anchorX = ax;
  this.anchorY = ay;
  this.anchorZ = xsize;
  // frameCounter receives the panel height.
  frameCounter = ysize;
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
  // Draws radius rectangles, each one pixel larger on every side. For x 10, width 20 and radius 3,
  // they sit at x 10, 9, 8 with widths 20, 22, 24. A radius of 0 or less draws nothing.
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
  buttonX2[entryCount] = x;
  buttonY2[entryCount] = y;
  buttonHint[entryCount] = label;
  menuLabels[entryCount] = null;
  buttonW[entryCount] = width;
  // Each entry keeps the canvas colour current when it was added.
  buttonTarget[entryCount] = canvas.getColor();
  buttonH[entryCount] = height;
  buttonIds2[entryCount] = itemID;
  entryCount++;
  //項目の表示
  drawDiagButton(itemID, findHitItem(handValues[0], handSuits[0], false) == itemID);
}

}
