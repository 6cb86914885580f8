package jp.ralrerel.jansui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	static Context context;
	public static Painter canvas;
	private int animCount2;
	private boolean yesSelected;
	private int frameTick;
	private boolean paused;
	private boolean error;
	private int randomSeed;
	private byte keyMode;
	private int actionType;
	private int blinkPhase;
	private boolean ended;
	private int animFrame2;
	private int animDelay;
	private int animSteps;
	private int animCount;
	private int rowTopY;
	private boolean flagBF;
	private Painter renderer;
	private Jansui activity;
	private int hintX;
	private int hintY;
	private int adHeightPx;
	private int offsetX2;
	private int offsetY2;
	private boolean compactLayout2;
	private boolean landscape;
	Random random;
	private boolean flagCA;
	private boolean flagCB;
	private boolean flagCG;
	private boolean flagCH;
	private boolean flagCI;
	private boolean flagCJ;
	private boolean flagCL;
	private boolean flagCN;
	private boolean dayChanged;
	private boolean hasHardKeys;
	private boolean flagCo;
	private boolean flagCr;
	BoardModel board;
	private GameImage imageYBase1;
	private GameImage imageYBase2;
	private boolean flagDd;
	private boolean flagDe;
	private int firstX;
	private int firstY;
	private int deltaX;
	private int deltaY;
	private boolean flagDp;
	private boolean flagDq;
	private long lastTickTime2;
	private GameImage imageBase;
	GameImage backgroundImage;
	private boolean confirmed;
	private int bestCount2;
	private boolean arrowActive;
	private boolean flagEW;
	private int initStep;
	private int pendingCode2;
	private boolean flagEh;
	private boolean flagEi;
	private int entryCount2;
	private int elCount;
	private int entryCount;
	private int popupMode;
	private int bestStep;
	private int bestCount;
	GameImage cardImage;
	GameImage bannerImage;
	GameImage glyphSprites;
	public int orientation;
	public int flagBits;
	public int coins;
	private int state = -10341;
	private int[][] levelBonus2;
	private int[] levelBonus;
	private StringBuffer logBuffer;
	private StringBuffer inputBuffer;
	private boolean[] buttonEnabled;
	private boolean[] buttonHidden;
	private boolean[] bigMove;
	private boolean[] dirtyC;
	private int[] findEntry2;
	private int[] lastX;
	private int[] lastY;
	private int[] startX;
	private int[] startY;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private boolean[] slotLocked;
	private boolean[] itemDown;
	private StringBuffer[] slotLabels;
	private int[] buttonX2;
	private int[] buttonY2;
	private int[] buttonW;
	private int[] buttonH;
	private int[] buttonIds2;
	private int[] buttonTarget;
	private String[] buttonHint;
	private String[] buttonLabels2;
	private int[] menuRows;
	private int[] menuCols;
	final int[][] gridCells;
	private String[] infoLines;

	private void drawButton(int i, boolean state) {
		int key = indexOfSlot(i);
		if(key < 0) return;
		// A locked slot is redrawn as a label with the given pressed state. Otherwise the
		// background is restored only when the flags allow that button id.
		if(slotLocked[key]) {
			drawLabel(i, new String(slotLabels[key]),
					buttonX[key] - offsetX2, buttonY[key] - offsetY2,
					buttonWidth[key], buttonHeight[key], state);
			itemDown[key] = state;
			return;
		}
		if((i != 4 || flagCG) && (i < 19 || i > 28 || flagCH) && (i < 11 || i > 12 || flagCJ || flagCI)
				&& (i != 12 || flagCI || flagCJ) && (i < 7 || i > 10 || flagCL)) {
			drawSprite(buttonX[key] - 1, buttonY[key] - 1, buttonWidth[key] + 2, buttonHeight[key] + 2);
			itemDown[key] = false;
		}
	}

	private void pauseFor(long ms) {
		try {
			Thread.sleep(ms);
		} catch(Exception e1) {}
	}

	private void drawCenteredLine(String s, int y) {
		int width = 20 + measureText(s);
		drawTextBox(s, (240 - width) / 2, y);
	}

	private void drawTextBox(String s, int x, int y) {
		int w = 20 + measureText(s);
		// A single line needs 26 px; each newline adds 14. Text is inset 10 px horizontally and 7
		// px from the top.
		int h = 26 + countChar(s, '\n') * 14;
		drawPanel(x, y, w, h);
		drawTextAt(s, x + 10, y + 7);
	}

	private void drawColoredText(String s, int x, int y, int textColor) {
		this.renderer.setColor(textColor);
		this.drawMultilineText(s, x, y);
	}

	/**
	 * Four one-pixel offset shadow copies make an outline; the text is drawn last so it sits on
	 * top.
	 */
	private void drawOutlinedText(String text, int x, int y, int textColor, int shadowColor) {
		drawColoredText(text, x, y + 1, shadowColor);
		drawColoredText(text, x + 1, y, shadowColor);
		drawColoredText(text, x, y - 1, shadowColor);
		drawColoredText(text, x - 1, y, shadowColor);
		drawColoredText(text, x, y, textColor);
	}

	private void drawMarkedLabel(String s, int lineY, boolean advanced) {
		drawCenteredText(s, lineY);
		if(advanced) {
			drawArrowsForRow();
			drawIconAt(40, lineY + 5, Color.rgb(255, 255, 0), 0, 0);
			drawIconAt(200, lineY + 5, Color.rgb(255, 255, 0), 1, 0);
		}
	}

	private void drawClock(boolean flag) {
		// The clock strip lies right of the 240 px area, so compact layout has nowhere to draw it.
		if(compactLayout2) return;
		Calendar c = Calendar.getInstance();
		int hh = c.get(11);
		int mm = c.get(12);
		int lineX = 240;
		// Hour is padded with a space and minute with a zero, so 9:05 shows as " 9:05".
		String s = (hh < 10 ? " " + hh : hh + "") + ":" + (mm < 10 ? "0" + mm : mm + "");
		synchronized(LockHolder.lock) {
			canvas.beginPaint();
			canvas.drawImage(imageYBase2, 240, 0, 0, 0, adHeightPx, 14);
			if(flag) {
				drawOutlinedText2(flagCo ? "*LMW*" : s, lineX + (adHeightPx - 30) / 2, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
			canvas.endPaint();
		}
	}

	private boolean inRect(int left, int right, int top, int bottom, int x, int y) {
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	private int maxLineWidth(String s) {
		int prev = 0;
		int i = 0;
		int max = 0;
		// Text after the last newline counts too, so a string without newlines returns its own
		// width.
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
		// The id is ignored. The score is shown as time remaining out of 10000, so 9000 is
		// formatted as 1000.
		return formatTime(10000 - score);
	}

	private void updatePointer(int x, int y, int id) {
		int lineX = filterNearLeftTouch(x);
		int lineY = filterNearBottomTouch2(y);
		if(compactLayout2) {
			// Compact layout clamps x to 0..239 so a touch on the edge still maps into the play
			// area.
			if(lineX >= 239) lineX = 239;
			if(lineX <= 0) lineX = 0;
		}
		lastX[id] = lineX;
		lastY[id] = lineY;
		boolean blinkPhase = false;
		// True when the point lies in the 240 px wide play area, and in compact layout also within
		// 0..240 vertically.
		if(lineX >= 0 && lineX <= 240 && (!compactLayout2 || lineY >= 0 && lineY <= 240)) blinkPhase = true;
		// Only the first down event of a pointer is handled; updateTouch clears dirtyC so the next
		// press starts fresh. Pointer 0 also records the gesture origin and start time.
		if(!dirtyC[id]) {
			dirtyC[id] = true;
			startX[id] = lastX[id];
			startY[id] = lastY[id];
			bigMove[id] = false;
			flagDd = flagDe = false;
			if(id == 0) {
				firstX = lastX[id];
				firstY = lastY[id];
				lastTickTime2 = System.currentTimeMillis();
				deltaX = deltaY = 0;
				flagDd = blinkPhase;
			}
			// Order matters: tap handling may consume the event first. Next comes the gesture
			// handler for pointer 0, then the key area, and only then a button press.
			if(handleTapEvent(lastX[id], lastY[id], blinkPhase)) return;
			if((flagDp || flagDq) || (id != 0 || !handleTouchUp(lastX[id], lastY[id], blinkPhase))) {
				if(canTouchAt(lineX, lineY) && blinkPhase) {
					pressKeyTimed(1);
					flagDe = true;
				} else if(state != -4 || compactLayout2 || lineX >= 0 && 240 > lineX) {
					buttonHidden[id] = false;
					buttonEnabled[id] = true;
					handleTouchDown(lastX[id], lastY[id], id);
				}
			}
		}
	}

	private void drawSprite(int x, int y, int width, int height) {
		// Picks the backing image to copy from: rows past 240 in compact layout, or columns past
		// 240 otherwise, come from the second image shifted back by 240.
		if(compactLayout2) {
			if(y >= 240) {
				if(hintY > 0)
					canvas.drawImage(imageBase, x, y - offsetY2, x, y - offsetY2 - 240, width, height);
			} else {
				if(hintX > 0)
					canvas.drawImage(imageBase, x, y - offsetY2, x, y, width, height);
			}
		} else {
			if(x >= 240) {
				canvas.drawImage(imageYBase2, x - offsetX2, y, x - offsetX2 - 240, y, width, height);
			} else {
				canvas.drawImage(imageYBase1, x - offsetX2, y, x, y, width, height);
			}
		}
	}

	private void drawFrame(int x, int y, int w, int h, int color) {
		// Draws a box with one-pixel cut corners: the top and bottom rows are one pixel shorter at
		// each end than the body. For w=10, h=5 they span 8 px and the body spans 10 px over 3
		// rows.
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

	private void drawIcon(int x, int y, int color, int icon, int offsetX, int offsetY) {
		boolean shouldShow = false;
		if(flagBF || landscape) shouldShow = true;
		switch(state) {
		case -10398:
		case 5:
		case 12:
			shouldShow = true;
		}
		switch(icon) {
		// Icon 0 is placed 20 px left of x and icon 1 at x, both 7 px above y.
		case 0:
			addArrowButton(x - 20 + offsetX, y + offsetY - 7, 3, shouldShow);
			break;
		case 1:
			addArrowButton(x + offsetX, y + offsetY - 7, 4, shouldShow);
		}
	}

	/**
	 * Only ids 0..3 and the combined ids 29..32 store a pending code. Passing yes=false clears the
	 * flag for any id.
	 */
	private void setPendingCode(int id, int code, boolean yes) {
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
					flagEh = true;
					pendingCode2 = code;
			}
		} else {
			flagEh = false;
		}
	}

	private void setTextField(int id, String value) {
		value = passThroughText(id, value);
		value = replaceExitLabel(id, value);
		switch(id) {
			case 1:
				// Slots are touched only when the text really changes; an empty string turns the
				// slot flag off instead of showing text.
				if(!logBuffer.toString().equals(value)) {
					logBuffer = new StringBuffer(value);
					flagCA = true;
					if(indexOfSlot(5) >= 0) {
						if(!value.equals("")) {
							setSlotFlag(5, true);
							setTextAt(5, value);
						} else {
							setSlotFlag(5, false);
						}
					}
				}
				break;
			case 2:
				if(!inputBuffer.toString().equals(value)) {
					inputBuffer = new StringBuffer(value);
					flagCB = true;
					if(indexOfSlot(6) >= 0) {
						if(!value.equals("")) {
							setSlotFlag(6, true);
							setTextAt(6, value);
						} else {
							setSlotFlag(6, false);
						}
					}
				}
				break;
		}
	}

	/**
	 * Ids 29..32 press two buttons at once, one of 0/1 and one of 2/3.
	 */
	private void setButtonGroup(int id, boolean state) {
		switch(id) {
		case 29:
			drawButton(0, state);
			drawButton(2, state);
			break;
		case 30:
			drawButton(0, state);
			drawButton(3, state);
			break;
		case 31:
			drawButton(1, state);
			drawButton(2, state);
			break;
		case 32:
			drawButton(1, state);
			drawButton(3, state);
			break;
		default:
			drawButton(id, state);
		}
	}

	private void drawPanel(String s, int w) {
		int x = (240 - w) / 2;
		// Wraps the text to the panel width minus 24 and centers the panel on the 240x240 area.
		int h = 13 + 14 * countChar(wrapText(s, w - 24), '\n');
		int y = (240 - h) / 2;
		drawPanel(x, y, w, h);
		drawTextRow(wrapText(s, w - 24), y + 8);
	}

	private void drawPopup(String s, int x, int y) {
		this.drawShadowText(s, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
	}

	private void drawShadowPopup(String s, int x, int y, int width) {
		drawMultilineText(wrapText(s, width), x, y);
	}

	private void drawShadowText(String s, int x, int y, int textColor, int shadowColor) {
		drawColoredText(s, x + 1, y + 1, shadowColor);
		drawColoredText(s, x, y, textColor);
	}

	private void drawWrappedLabel(String text, int y, boolean flag) {
		String s = wrapText(text, y);
		y += 16;
		drawMultiline(s, 0, y, flag);
	}

	private void resetInput(boolean confirmed) {
		elCount = 0;
		entryCount2 = -1;
		entryCount = 0;
		// Remembers the state that owns these dialog entries; hit tests stop answering once the
		// state moves on.
		popupMode = state;
		this.confirmed = confirmed;
		bestCount2 = -1;
		arrowActive = false;
	}

	/**
	 * Two passes: first a tight rectangle with a 4 px side margin, then a wider one only when flag
	 * is set. A precise hit on one entry wins over a loose hit on an earlier entry. The method
	 * returns -1 unless the state is still the one saved by resetInput and pointer 0 is down.
	 */
	private int findHitItem(int x, int y, boolean flag) {
		if(state != popupMode || !buttonEnabled[0]) return -1;
		for(int i = 0; i < entryCount; i++) {
			if(buttonX2[i] - 4 <= x && x <= buttonX2[i] + buttonW[i] + 4
					&& buttonY2[i] <= y && y <= buttonY2[i] + buttonH[i] + 2)
				return buttonIds2[i];
		}
		if(!flag) return -1;
		for(int i = 0; i < entryCount; i++) {
			if(buttonX2[i] - 12 <= x && x <= buttonX2[i] + buttonW[i] + 12
					&& buttonY2[i] - 4 <= y && y <= buttonY2[i] + buttonH[i] + 6)
				return buttonIds2[i];
		}
		return -1;
	}

	private String optionText(int i, int option) {
		return scoreText(i, levelBonus2[i][option]);
	}

	private String hintText(boolean s) {
		String s1 = "";
		if(s) {
			switch(orientation) {
			case 4:
				s1 = "縦向き表示（ガラケー風操作）";
				break;
			case 2:
				s1 = (flagBits & 0x200) != 0 ? "縦向き表示（ガラケー風操作）": "縦向き表示でプレイ";
				break;
			case 1:
				s1 = "横向き表示でプレイ";
				break;
			case 6:
				s1 = hasHardKeys ? "場面に応じて自動回転表示": "場面に応じて自動回転表示（推奨）";
				break;
			}
		} else {
			s1 = ((flagBits & 0x100) != 0) && !hasHardKeys ? "タッチ操作（推奨）" : ((flagBits & 0x200) != 0) && hasHardKeys ? "ガラケー風操作（推奨）" : "キー/タッチ操作併用";
		}
		return s1;
	}

	private void updateTouch(int x, int y, int id) {
		int lineX = filterNearLeftTouch(x);
		int lineY = filterNearBottomTouch2(y);
		if(compactLayout2) {
			if(lineX >= 239) lineX = 239;
			if(lineX <= 0) lineX = 0;
		}
		lastX[id] = lineX;
		lastY[id] = lineY;
		// Marks the pointer as up so its next down is handled again by updatePointer.
		dirtyC[id] = false;
		flagCN = false;
		if(id == 0) resetDragState();
		if(flagDp || flagDq || flagDe || (id != 0 || !handleTouchMove(lastX[id], lastY[id], flagDd)) || findEntry2[id] != -1) {
			handleRelease(lastX[id], lastY[id], id);
			buttonHidden[id] = false;
			buttonEnabled[id] = false;
			flagEi = false;
		}
	}

	private void drawGradientBox(int x, int y, int height, int h) {
		drawTile(x, y, height, h, Color.rgb(0, 0, 0));
		height--;
		h--;
		for(int i = 0; i < h; i++) {
			// sub runs from 0 on the first row to 35 on the last. The gray level 3200/(50+sub)
			// therefore fades from 64 at the top to 37 at the bottom.
			int sub = i * 35 / (h - 1);
			drawTile(x, y + i, height, 1, Color.rgb(3200 / (50 + sub), 3200 / (50 + sub), 3200 / (50 + sub)));
		}
	}

	private void addDiagButton(int x, int y, int width, int height, int id) {
		String hint = id == 0 ? "はい" : "いいえ";
		int nextId = entryCount;
		buttonX2[nextId] = x + 2;
		buttonY2[nextId] = y + 2;
		buttonHint[nextId] = hint;
		buttonLabels2[nextId] = null;
		buttonW[nextId] = width - 4;
		buttonTarget[nextId] = canvas.getFontHeight();
		buttonH[nextId] = height - 4;
		buttonIds2[nextId] = id;
		// The currently selected answer gets a yellow highlight; the entry itself is inset 2 px
		// from the given box.
		if(yesSelected && id == 0 || !yesSelected && id == 1) {
			fillWithColor(x + 1, y + 1, buttonW[nextId] + 1, buttonH[nextId] + 1, Color.rgb(255, 255, 0));
			fillWithColor(x, y, buttonW[nextId] + 3, buttonH[nextId] + 3, Color.rgb(255, 255, 0));
		}
		entryCount++;
		// Drawn pressed when pointer 0 is over it, using the tight hit test only.
		drawDiagButton(id, findHitItem(lastX[0], lastY[0], false) == id);
	}

	private void updateTextField(int id, String value) {
		setTextField(id, value);
		refreshScreen();
	}

	private void drawDiagButton(int id, boolean selected) {
		int index = findDiagEntry(id);
		if(index == -1) {
			Log.i("MyTrace", "id = " + id + " idiagEntry = " + entryCount);
		} else {
			drawDiagEntry(buttonHint[index], buttonLabels2[index], buttonX2[index], buttonY2[index],
					buttonW[index], buttonH[index], buttonTarget[index], selected);
		}
	}

	private void openUrl(String s) {
		if(s.length() > 0) {
			String url = replaceText(s, "//pt.studio.example/", "//android.studio.example/app/");
			// The bare portal top page is sent to the main site instead
			Uri uri = Uri.parse(url.equals("http://android.studio.example/") || url.equals("https://android.studio.example/")
					? "https://studio.example/" : url);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			activity.startActivity(intent);
		}
	}

	private void drawCenteredText(String s, int y) {
		drawPopup(s, (240 - measureText(s)) / 2, y);
	}

	private void drawTextLeftAt(String s, int x, int y) {
		drawMultilineText(s, x - renderer.stringWidth(s), y);
	}

	private void drawCenteredOutlined(String s, int y, int textColor, int shadowColor) {
		drawOutlinedText(s, (240 - measureText(s)) / 2, y, textColor, shadowColor);
	}

	private void drawOutlinedAt(String s, int x, int y, int textColor, int shadowColor) {
		drawShadowText(s, x - measureText(s), y, textColor, shadowColor);
	}

	/**
	 * Every byte is percent-encoded, letters included, using the platform default charset.
	 * Negative bytes are shifted into 0..255 and single hex digits get a leading zero, so byte -1
	 * becomes "%ff" and byte 10 becomes "%0a".
	 */
	private String urlEncode(String s) {
		byte[] abyte0 = s.getBytes();
		String s1 = "";
		for(int i = 0; i < abyte0.length; i++) {
			s1 = s1 + "%";
			int l = abyte0[i];
			if(l < 0) l += 256;
			if(l >= 16)
				s1 = s1 + Integer.toHexString(l);
			else
				s1 = (s1 + "0") + Integer.toHexString(l);
		}
		return s1;
	}

	private void moveTouch(int x, int y, int id) {
		int lineX = filterNearLeftTouch(x);
		int lineY = filterNearBottomTouch2(y);
		if(compactLayout2) {
			if(lineX >= 239) lineX = 239;
			if(lineX <= 0) lineX = 0;
		}
		lastX[id] = lineX;
		lastY[id] = lineY;
		// A move of more than 12 pixels from the touch start counts as a drag
		if((startX[id] - lastX[id] > 0 ? startX[id] - lastX[id] : -(startX[id] - lastX[id])) > 12
				|| (startY[id] - lastY[id] > 0 ? startY[id] - lastY[id] : -(startY[id] - lastY[id])) > 12) {
			bigMove[id] = true;
		}
		if(id == 0) resetDragState();
		if(flagDp || flagDq || id != 0 || !handleDragGesture(lastX[id], lastY[id], flagDd) || findEntry2[id] != -1) {
			buttonHidden[id] = true;
			handleMove(lastX[id], lastY[id], id);
		}
	}

	private void drawShade(int x, int y, int w, int h) {
		for(int i = 0; i < h; i++) {
			drawBar(x, y + i, w, 1, Color.rgb(48, 48, 48));
		}
	}

	private void drawIconAt(int x, int y, int color, int icon, int offsetX) {
		drawIcon(x, y, color, icon, offsetX, 0);
	}

	private void setItemLabel(int id, String text) {
		int key = indexOfSlot(id);
		if(key < 0) return;
		boolean changed = !slotLabels[key].toString().equals(text);
		slotLabels[key] = new StringBuffer(text);
		// The label is always stored, but a repaint happens only for a locked slot whose text
		// changed.
		if(changed && slotLocked[key]) {
			synchronized(LockHolder.lock) {
				canvas.beginPaint();
				drawButton(id, false);
				canvas.endPaint();
			}
		}
	}

	private void drawCenteredMultiline(String text, int y) {
		int w = measureText(text);
		int x = (240 - w) / 2;
		drawMultilineText(text, x, y);
	}

	private void drawMultilineText(String s, int x, int y) {
		// Moves y from the box top to the first baseline. Lines are 14 px apart, which matches the
		// box heights computed elsewhere.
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

	private void drawCenteredBox(String s, int y, int textColor, int shadowColor) {
		int lineX = (240 - measureText(s)) / 2;
		drawShadowText(s, lineX, y, textColor, shadowColor);
	}

	private void drawTextColored(String text, int x, int y, int color, int width) {
		this.renderer.setColor(color);
		this.drawShadowPopup(text, x, y, width);
	}

	/**
	 * The rank is sent one-based in the app name. A score of -1 adds getonly, which reads the
	 * ranking without registering a score.
	 */
	private boolean submitScore(int score, int rank) {
		String url = "http://studio.example/app/Jansui/rankingreg.php?app=" + "Jansui" + "_" + (rank + 1)
				+ "&score=" + scoreText2(score)
				+ "&id=" + levelBonus[rank] + "&ver=1";
		if(score == -1) url += "&getonly=on";
		loadNewsInfo(false);
		String as[] = splitString('|', fetchPageText(url));
		// Fields 1..8 are stored whenever at least 9 arrive, even if field 0 is not "OK". Only
		// "OK" makes this return true.
		if(as == null || as.length < 9) return false;
		actionType = parseLeadingInt(as[1]);
		ended = parseLeadingInt(as[2]) == 1;
		animFrame2 = parseLeadingInt(as[3]);
		animDelay = parseLeadingInt(as[4]);
		animSteps = parseLeadingInt(as[5]);
		animCount = parseLeadingInt(as[6]);
		levelBonus[rank] = parseLeadingInt(as[7]);
		blinkPhase = parseLeadingInt(as[8]);
		// A server id of 0 is replaced by a random negative id, so the next request still sends a
		// nonzero id for this rank.
		if(levelBonus[rank] == 0) levelBonus[rank] = -randomBelow(Integer.MAX_VALUE / 2);
		return as[0].equals("OK");
	}

	private boolean handleTapEvent(int lineX, int lineY, boolean blinkPhase) {
		boolean blinkFlag = false;
		if(blinkPhase) {
			switch(state) {
			case -10398:
			case 5:
				if(getPopupAt(lineX, lineY) == -1) {
					pressKeyTimed(1);
					blinkFlag = true;
				}
				break;
			case -10340:
				flagEW = false;
				// Calibration accepts at most 9 points. A tap counts only if it lands within 32 px
				// of the current target on both axes. Its offset is then stored for that point and
				// the next target becomes active; farther taps are ignored.
				if(initStep < 9) {
					int x1 = lineX - gridCells[initStep][0];
					int y1 = lineY - gridCells[initStep][1];
					Log.i("MyTrace", "andSetTPosTimes = " + initStep + " xzure = " + x1 + " yzure = " + y1);
					if((x1 > 0 ? x1 : -x1) <= 32 && (y1 > 0 ? y1 : -y1) <= 32) {
						menuRows[initStep] = x1;
						menuCols[initStep] = y1;
						initStep++;
						flagCr = true;
						blinkFlag = true;
					}
				}
				break;
			}
		}
		return blinkFlag;
	}

	private boolean loadNewsInfo(boolean flag) {
		boolean flag1 = false;
		Calendar c = Calendar.getInstance();
		// Builds a year-month key from Calendar.MONTH, which counts from zero: March 2024 gives
		// 202400 + 2 + 1 = 202403.
		int yy = c.get(1) * 100;
		int mm = c.get(2) + yy + 1;
		// Skips the fetch if this month's info is already stored and the day has not changed. When
		// flag is set, it also skips while the key is below the nonzero bestCount the server sent.
		if(mm == bestStep && !dayChanged || mm < bestCount && bestCount != 0 && flag && !dayChanged) {
			flag1 = true;
		} else {
			if(flag) {
				renderer.setFontSize(12);
				drawBar(0, 0, 240, 240, Color.rgb(0, 0, 0));
				renderer.flush();
			}
			String s = fetchPageText("http://android.studio.example/common/getinfo.php?last=" + bestStep + "&app=Jansui&type=2");
			if(flag) {
				renderer.resetFont();
			}
			String as[] = splitString('|', s);
			// The reply needs at least 22 '|' fields, starting with "OK". Field 1 becomes
			// bestCount and fields 2..21 fill the 20 info lines. Any other reply leaves the stored
			// month, so the next call fetches again.
			if(as != null && as.length >= 22 && as[0].equals("OK")) {
				for(int i = 0; i < 20; i++)
					infoLines[i] = as[i + 2];
				bestStep = mm;
				bestCount = parseLeadingInt(as[1]);
				saveData();
				flag1 = true;
			}
		}
		return flag1;
	}

	private int rowTop(int row, int column) {
		// The column is ignored; rows are 19 px apart.
		return rowTopY + row * 19;
	}

}
