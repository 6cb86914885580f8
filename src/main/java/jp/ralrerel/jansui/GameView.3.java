package jp.ralrerel.jansui;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static Context appContext;
	public static GameCanvas canvas;

	private int hitCol;
	private int cursor;
	private boolean confirmed;
	private int gameStage;
	private boolean inputLocked;
	private byte gameMode;
	private int firstCol;
	private byte levelSetting;
	private byte soundSetting;
	private byte vibrateSetting;
	private byte speedSetting;

	//レイアウト関連のフラグ
	private boolean dpadLayout;      //ボタン0〜3を十字に配置する
	private boolean compactLayout;
	private boolean keepLowerOrder;
	private boolean swapSideButtons;
	private boolean baseReady;
	private boolean compactLayout2;
	private boolean demoMode;
	private boolean landscape;
	private boolean drawReady;
	private boolean escapeFlag;

	private int menuX;
	private int menuY;
	private int cellCount;
	private int baseY2;
	private int hintX;
	private int offsetX2;
	private int offsetY2;

	private GameCanvas renderer;
	Random random;
	Timer board2;

	private boolean label7Set;
	private boolean label8Set;
	private boolean label9Set;
	private boolean label10Set;
	private boolean hintsFrozen;

	private int arrowAnchor;
	private boolean arrowActive;

	//リスト表示の配置
	private int listState;
	private int listItemCount;
	private int listLeft;
	private int listTop;
	private int listWidth;
	private int listRowHeight;

	private int entryCount;
	private int subState;

	public int flagBits;
	public int coins;
	private boolean paused;

	private String blankLabelLeft = "\u3000\u3000";
	private String blankLabelRight = "\u3000\u3000";
	private int state = -10341;

	private int[] levelBonus;
	private int[][] board;
	private boolean[] cardMatched;
	private long[] cardTimes;
	private int[] handValues;
	private int[] handSuits;

	private int buttonCount;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private int[] slotX;
	private int[] slotFrames;
	private int[] slotAlpha;
	private int[] slotHeight;
	private int[] buttonIds;
	private boolean[] slotLocked;
	private StringBuffer[] slotLabels;
	private boolean[] listItemEnabled;

	private int[] buttonX2;
	private int[] buttonY2;
	private int[] buttonW;
	private int[] buttonH;
	private int[] buttonIds2;
	private int[] buttonTarget;
	private String[] menuLabels;
	private String[] buttonHint;

	//画像
	SpriteImage backgroundImage;
	SpriteImage allImage;
	SpriteImage bannerImage;
	SpriteImage cellBlank;
	SpriteImage cardImage;
	SpriteImage baseImage;
	SpriteImage glyphSprites;
	SpriteImage digitImage;
	SpriteImage leftImage;
	SpriteImage menuArrowImage;
	SpriteImage headerImage;

	//ボタンを登録する
	private void drawTile(int button, int x, int y, int swidth, int sheight, boolean locked, String label) {
		int[] r = getButtonOffsets( button, x, y );
		x = r[0] + x;
		y = y + r[1];

		// These per-button x overrides apply only when hintX is positive, the button sits at or
		// above hintX, and flag 0x20 is clear. Both negative results of findEntry2 give the same
		// 136 shift.
		if ( hintX > 0 && y <= hintX && (flagBits & 0x20) == 0 ) {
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
		if ( compactLayout2 && demoMode ) {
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
				
				// Mirrors the button across the 240-pixel-wide screen, so x=10 with width 40
				// becomes 190. The ids and labels swapped above keep paired buttons and digit keys
				// ordered correctly after the flip.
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

		int drawIndex = indexOfSlot(button);
		boolean append = false;

		if ((swidth == -1) || (sheight == -1)) {
			SpriteImage sp = getSprite(button);
			swidth = sp.getWidth();
			// Sprites hold two frames stacked vertically, normal over focused, so one button is
			// half the image height. drawLabel picks the lower half when focused.
			sheight = sp.getHeight() / 2;
		}

		// An unknown slot is appended at index buttonCount, but the count only grows at the end.
		// Every array must have room for one more entry.
		if (drawIndex == -1) {
			append = true;
			drawIndex = buttonCount;
		}
		
		/* ボタンの座標・大きさを控えておく */
		slotX[drawIndex] = x;
		slotFrames[drawIndex] = y;
		slotAlpha[drawIndex] = swidth;
		slotHeight[drawIndex] = sheight;


		// Horizontal scaling by getBarY percent. Left of 200 it shrinks toward the left edge:
		// x=150 at 80 becomes 120. Otherwise x is first moved relative to baseY2 and shrinks
		// toward that anchor.
		if ( !compactLayout2 ) {
			if ( isEmulatorOrientation() ) {
				if ( x < 200 ) {
					x = x*getBarY()/100;
				} else {
					x = x-(400-baseY2);
					x = baseY2-(baseY2-x)*getBarY()/100;
				}
			}
		}

		if( isEmulatorOrientation() ) {
			if( 19 <= button && button <= 28 ) {
				x += 2;
			}
		}
		{
			/* 変形 */
			int d = 132;
			// Scales y about the line y=132 rather than the top edge. At 80 percent, y=232 becomes
			// 212 and y=132 stays put.
			y -= d;
			y = (y*(getBarY()))/100;
			y += d;
		}

		{
			swidth = percentOf( swidth );
			sheight = percentOf( sheight );
		}

		// With a label, the whole slot is recorded. Without one, only a changed position is
		// stored, and the side-button hints are cleared first.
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
			setHintFlags("", "", "", "");
			buttonX[drawIndex] = x;
			buttonY[drawIndex] = y;
		}

		/* 新しく登録したらボタン数を増やす */
		if (append)
			buttonCount++;
	}

	//リストの配置と各項目の有効状態を設定する
	private void setListLayout(int listLeft, int listTop, int listWidth, int listRowHeight, int listItemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
		listState = state;
		this.listLeft = listLeft;
		this.listTop = listTop;
		this.listWidth = listWidth;
		this.listRowHeight = listRowHeight;
		this.listItemCount = listItemCount;
		// Items past the third are always enabled. listItemEnabled must hold at least
		// listItemCount entries.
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
		initListCursor();
	}

	//はい／いいえの確認枠
	private void drawYesNoDialog(int x, int y, int width, int height, boolean yesSelected) {
		drawFrame(x, y, width, height);
		if (yesSelected) {
			drawHighlightedText("はい", 80, y + height - 20, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
			drawPlainText("いいえ", 132, y + height - 20, Color.rgb(255, 255, 255));
			clearChoices();
			// Choice positions are identical in both branches: index 0 is yes and index 1 is no.
			addChoice(80, y + height - 20, 0);
			addChoice(132, y + height - 20, 1);
		} else {
			drawPlainText("はい", 80, y + height - 20, Color.rgb(255, 255, 255));
			drawHighlightedText("いいえ", 132, y + height - 20, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
			clearChoices();
			addChoice(80, y + height - 20, 0);
			addChoice(132, y + height - 20, 1);
		}
	}
	
	private void addArrowButton(int x, int y, int direction, boolean shifted) {
		String label = "";
		if ( shifted ) {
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
		buttonX2[entryCount] = x; buttonY2[entryCount] = y;
		menuLabels[entryCount] = label;
		buttonHint[entryCount] = null;
		// Button size is text size plus 8 by 4 padding. Shifted buttons get a further 8 by 4 and
		// are nudged left when on the right half.
		buttonW[entryCount] = ((shifted)?8:0)+(canvas.stringWidth(label)+8);
		buttonTarget[entryCount] = canvas.getFontHeight();
		buttonH[entryCount] = ((shifted)?4:0)+(buttonTarget[entryCount]+4);
		buttonIds2[entryCount] = direction;
		switch( direction ) {
			case 3 :
			case 4 :
				// Only left and right arrows record the state they belong to.
				arrowAnchor = this.state;
				arrowActive = true;
		}
		// entryCount only grows here, so the entry arrays must have room for every arrow added.
		entryCount++;
		//ボタンを表示
		drawDiagButton( direction, (findHitItem(handValues[0], handSuits[0],false) == direction ? true : false));
	}

	private void drawCursor(int col, int row, boolean dimmed) {
		int x = rowOffset(col, row);
		int y = rowY(col,row);
		if( !dimmed ) {
			// Copies the 28x34 base-image patch back to erase the cursor. The invalidated area is
			// 2 pixels larger on each side, and the 3x3 neighbouring cells are redrawn because the
			// patch overlaps them.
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
		} else if( escapeFlag ) {
			drawTrail(x-1,y-1,20,26,Color.rgb(255,255,0),3);
		}
	}
	
	private void drawLabel(int slot, String text, int x, int y, int width, int height, boolean focused) {
		if (isEmulatorOrientation()) {
			canvas.setFontSize(10);
		}
		int textWidth = maxLineWidth(text);
		int textHeight = canvas.getFontHeight();
		SpriteImage sp = getSprite(slot);

		if (dpadLayout) {
			switch (slot) {
			case 0: // 上
				x = menuX + (percentOf(14)) - offsetX2;
				y = menuY + ( percentOf(4)) - offsetY2;
				break;
			case 1: // 下
				x = menuX + (percentOf(14)) - offsetX2;
				y = menuY + ( percentOf(51)) - offsetY2;
				break;
			case 2: // 左
				x = menuX + (percentOf(4)) - offsetX2;
				y = menuY + ( percentOf(13)) - offsetY2;
				break;
			case 3: // 右
				x = menuX + (percentOf(51)) - offsetX2;
				y = menuY + ( percentOf(13)) - offsetY2;
				break;
			default:
				break;
			}
		}

		int top = y+1;
		if( sp != null ) {
			/* スプライトを使って描画 */
			canvas.drawImageScaled(sp,x,y,0,((focused)?sp.getHeight()/2:0),
					sp.getWidth(),sp.getHeight()/2,getBarY());
		} else {
			drawTile(x, y, width, height, focused ? Color.rgb(102,102,102) : Color.rgb(51,51,51));
		}

		// Slots 14 to 18 use a font 2 smaller and grey text. The size is reset to 12 at the end
		// whatever it was on entry.
		if( (14 <= slot && slot <= 18) ) {
			canvas.setFontSize(canvas.getFontHeight()-2);
			textWidth = maxLineWidth(text);
			textHeight = canvas.getFontHeight();
		}
			/* ２段表示 */
		if( text.indexOf("\n") >= 0 ) {
			// Only the first newline splits the text; th2 is the height of both lines plus 1.
			int p =  text.indexOf("\n");
			int th2 = textHeight+((canvas.getFontHeight()+1));

			String line1 = text.substring(0,p);
			String line2 = text.substring(p+1);
			if( (14 <= slot && slot <= 18) ) {
				drawTextAt(line1, x+(width-textWidth)/2,y+(height-th2)/2+0,Color.rgb(170,170,170));
				drawTextAt(line2, x+(width-textWidth)/2,y+(height-th2)/2+canvas.getFontHeight()+0,Color.rgb(170,170,170));
			} else {
				drawOutlinedText2(line1, x+(width-textWidth)/2,0+top-1+(height-th2)/2,Color.rgb(255,255,255),Color.rgb(0,0,0));
				drawOutlinedText2(line2, x+(width-textWidth)/2,0+top+canvas.getFontHeight()+(height-th2)/2,Color.rgb(255,255,255),Color.rgb(0,0,0));
			}
		} else 
			if( (14 <= slot && slot <= 18) ) {
				drawTextAt(text, x+(width-textWidth)/2,y-1+(height-textHeight)/2+0,Color.rgb(170,170,170));
			} else {
				drawOutlinedText2(text,x+(width-textWidth)/2, top-2+(height-textHeight)/2+0,Color.rgb(255,255,255),Color.rgb(0,0,0));
			}
		canvas.setFontSize(12);
	}
	
	private void setSlotFlag(int slot,boolean flag) {
		int n = indexOfSlot(slot);
		// Slots not yet registered are ignored.
		if ( n >= 0 ) {
			slotLocked[n] = flag;
		}
	}
	
	private void expireTimers(long newLock) {
		int i;
		// Slot 0 is never checked. Only the first expired timer is handled per call; it is marked
		// matched, cleared, and its bit removed from cellCount.
		for ( i =1; i < 26; i++ ) {
			if ( cardTimes[i] != 0 && cardTimes[i] <= newLock ) {
				cardMatched[i] = true;
				cardTimes[i] = 0;
				cellCount &= ~(1<<i);
				break;
			}
		}
	}

	private void showMessage(String text) {
		openMessageBox(text, textWidth(text) + 24);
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
		renderer.fillRect(x, y, textWidth(text), renderer.getFontHeight());
	}

	private void drawHighlightedText(String text, int x, int y, int color, int background) {
		fillTextBackground(text, x, y, background);
		renderer.setColor(color);
		renderText(text, x, y);
	}

	private void drawText(String text, int x, int y, boolean enabled) {
		if (enabled) {
			drawOutlinedText(text, x, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		} else {
			drawOutlinedText(text, x, y, Color.rgb(170, 170, 170), Color.rgb(0, 0, 0));
		}
	}

	private void drawCenteredText(String text, int y, boolean enabled) {
		drawText(text, (240 - textWidth(text)) / 2, y, enabled);
	}

	private void setTitles(String blankLabelLeft, String blankLabelRight) {
		this.blankLabelLeft = blankLabelLeft;
		this.blankLabelRight = blankLabelRight;
		setSoftKeyLabel(1, blankLabelLeft);
		setSoftKeyLabel(2, blankLabelRight);
		updateSoftKeys();
	}

	//ボタンを描画する（右側のラベルは右寄せ）
	private void drawButton(String text, String rightText, int x, int y, int width, int height, int fontSize, boolean selected) {
		// The previous font height is saved and restored so the caller's size is unchanged.
		int oldHeight = canvas.getFontHeight();
		canvas.setFontSize(fontSize);
		int textW = maxLineWidth(text);
		drawButtonBox(x, y, width, height, selected);
		if (rightText == null) {
			if (selected) {
				drawPlainText(text, (width - textW) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText2(text, x + (width - textW) / 2, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		} else {
			int rightW = maxLineWidth(rightText);
			if (selected) {
				drawPlainText(text, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
				drawPlainText(rightText, x + width - rightW - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText2(text, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				drawOutlinedText2(rightText, x + width - rightW - 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		}
		canvas.setFontSize(oldHeight);
	}

	private void setHintFlags(String hint7, String hint8, String hint9, String hint10) {
		// Hints are not touched while frozen in landscape. In portrait compact layout with flag
		// bit 2, they update only in the listed states.
		if (!hintsFrozen || !landscape) {
			if (!landscape && compactLayout2 && (flagBits & 2) != 0) {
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
			label7Set = setButtonLabel(7, hint7);
			label8Set = setButtonLabel(8, hint8);
			label9Set = setButtonLabel(9, hint9);
			label10Set = setButtonLabel(10, hint10);
			refreshButtons();
		}
	}

	private void drawCenteredMenu(String[] items, int selected) {
		// The frame is 14 pixels per item plus 11, centred in 240: 3 items give height 53 at y=93.
		drawMenu(items, (240 - (items.length * 14 + 11)) / 2, selected);
	}

	private void drawMenu(String[] items, int y, int selected) {
		int maxWidth = 0;
		int length = items.length;
		for (int i = 0; i < length; i++) {
			if (maxWidth <= renderer.stringWidth(items[i])) {
				maxWidth = renderer.stringWidth(items[i]);
			}
		}
		// Width is the widest item plus 32 for the arrow and margins, centred horizontally.
		drawMenu(items, (240 - (maxWidth + 32)) / 2, y, selected, maxWidth + 32, null);
	}

	private void drawMenu(String[] items, int x, int y, int selected, int width, boolean[] enabled) {
		drawFrame(x, y, width, items.length * 14 + 11);
		drawMenuItems(items, x, y, selected, enabled);
	}

	private void drawMenuItems(String[] items, int x, int y, int selected, boolean[] enabled) {
		drawMenuItems(items, x, y, selected, enabled, 0);
	}

	private void drawMenuItems(String[] items, int x, int y, int selected, boolean[] enabled, int arrowOffset) {
		int length = items.length;
		// The list hit area is re-registered on every draw so touches match the rows drawn, 14
		// pixels apart.
		setListLayout(x + 20, y + 7, menuWidth(items), 14, length, true, true, true);
		for (int i = 0; i < length; i++) {
			if (enabled != null && !enabled[i]) {
				drawText(items[i], x + 32 - 8, y + 7, false);
			} else {
				drawText(items[i], x + 32 - 8, y + 7, true);
			}
			if (i == selected) {
				drawMenuArrow(x + 10 + arrowOffset, y + 7);
			}
			/* カーソル位置の項目を反転表示 */
			if (selectedIndex() == i) {
				fillBox(x + 32 - 8 - 2, y + 7 - 1, menuWidth(items) + 4, renderer.getFontHeight() + 2, Color.rgb(255, 255, 0));
				drawPlainText(items[i], x + 32 - 8, y + 7, Color.rgb(0, 0, 0));
			}
			y += 14;
		}
	}

	private boolean onDrag(int no, float x, float y, int mp) {
		return false;
	}

	private boolean handleTouch(int type, int no, int mp, float[] x, float[] y) {
		boolean f = false;
		int i;
		// Touch handling is serialised with the game loop through GameLock.lock. Input arriving
		// while the canvas is busy is dropped and reported as unhandled.
		synchronized( GameLock.lock ) {
			if( !canvas.isBusy() ) {
				switch( type ) {
				case 0: // ACTION_DOWN
					updatePointer((int)x[no],(int)y[no],no);
					break;
				case 1: // ACTION_UP
					updateTouch((int)x[no],(int)y[no],no);
					break;
				case 2: // ACTION_MOVE
					// A move updates every active pointer, so mp must not exceed the x and y array
					// lengths.
					for( i = 0; i < mp; i++ ) {
						updateTouchEnd( (int)x[i],(int)y[i],i);
					}
					break;
				default:
					break;
				}
				f = true;
			}
			return f;
		}
	}
	
	private boolean submitScore(int score, int reserved, String comment, int mode) {
		boolean result = false;
		// The comment is cut to 20 characters before it is encoded.
		if( comment.length() > 20 ) { comment = comment.substring(0,20); }
		// mode becomes 1-based for the query, while levelBonus is still indexed by the caller's
		// 0-based mode.
		String s; mode++;
		
		s = "http://ranking.example/app/Jansui/rankingreg.php?app=Jansui" + ("_" + mode) +
				("&score=" + generateCode(score)) +
				("&id=" + levelBonus[mode - 1]) + 
				("&comment=" + urlEncode(comment));
		
		s += "&ver=1";
		String[] s2=splitString('|',fetchPageText(s));
		// Success only when the first '|' field of the reply is exactly "OK". splitString
		// guarantees element 0 exists.
		if ( s2[0].equals("OK") ) {
			result = true;
		}
		
		return result;
	}
	
	private byte[] readAll(InputStream stream) throws IOException {
		// Reads into a fixed 20 KB buffer. Once it is full, read is asked for 0 bytes and returns
		// 0, so at most 20480 bytes are returned and the rest stays in the stream.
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
	
	private void loadImages2() {
		// One failed load skips every later image and the music, leaving them null.
		try {
			ImageLoader loader;

			loader= ImageFactory.openImage("Title.gif");
			loader.load();
			backgroundImage = loader.getImage();
			loader= ImageFactory.openImage("HaiAll.gif");
			loader.load();
			allImage = loader.getImage();
			loader= ImageFactory.openImage("HaiPut.gif");
			loader.load();
			bannerImage = loader.getImage();
			loader= ImageFactory.openImage("HaiPutU.gif");
			loader.load();
			cellBlank = loader.getImage();
			loader= ImageFactory.openImage("Congra.gif");
			loader.load();
			cardImage = loader.getImage();
			loader= ImageFactory.openImage("Base.gif");
			loader.load();
			baseImage = loader.getImage();
			loader= ImageFactory.openImage("Time.gif");
			loader.load();
			glyphSprites = loader.getImage();
			loader= ImageFactory.openImage("Score.gif");
			loader.load();
			digitImage = loader.getImage();
			loader= ImageFactory.openImage("Left.gif");
			loader.load();
			leftImage = loader.getImage();
			loader= ImageFactory.openImage("MenuArrow.gif");
			loader.load();
			menuArrowImage = loader.getImage();
			loader= ImageFactory.openImage("RightArrow.gif");
			loader.load();
			headerImage = loader.getImage();
			MldSequence mld = ImageFactory.openSound("Main.mld");
			mld.load();
			board2 = Timer.getInstance();
			board2.setSequence(mld);
			board2.setLoop(true);
			toggleMusic(true );
		} catch( Exception e ) { 
			//読み込みに失敗しても続行する
		}
		
		// Runs even when loading failed.
		markCardRevealed(0);
		markCardRevealed(1);
	}
	
	private void showHelp() {
		// The left soft key gets a label only on page 2.
		setTitles(gameStage == 2?"ｱｸｾｽ":"", "戻る");
		drawLogo();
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
}
