package jp.ralrerel.jansui;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas canvas;
    private int gameStage;
    private int lastScreenMode;
    private int currentIndex;
    private boolean confirmed;
    private int lastInput;
    private int frameCounter;
    private int menuCursor;
    private boolean blinkOn;
    private boolean paused;
    private boolean canRegister;
    private int counter;
    private int firstCol;
    private int firstRow;
    private int dragCol;
    private int dragRow;
    private int minCol;
    private int maxCol;
    private int minRow;
    private int maxRow;
    private int cursorCol;
    private int cursorRow;
    private int boardType;
    private int comboCount;
    private boolean boardLocked;
    private boolean isDragging;
    private boolean cursorMovePending;
    private boolean animating;
    private int menuIndex;
    private int animFrame2;
    private int blinkPhase;
    private boolean ended;
    private int animFrame;
    private int animDelay;
    private int animSteps;
    private int animCount;
    private int dialogResult;
    private boolean flagBE;
    private boolean flagBH;
    private int menuX;
    private int menuY;
    private int menuOffsetA;
    private int menuOffsetB;
    private GameCanvas renderer;
    private int baseY2;
    private int adWidthPx;
    private int offsetX2;
    private int offsetY2;
    private boolean compactLayout2;
    private boolean demoMode;
    Random random;
    private boolean flagCM;
    private boolean dirty;
    GameAssets assets;
    private int buttonCount;
    private boolean flagDp;
    private boolean flagDq;
    SpriteImage bannerImage;
    private boolean flagEN;
    private int downIndex;
    private boolean flagEi;
    private int bannerMode;
    private int itemCount;
    private int bannerLeft;
    private int bannerTop;
    private int bannerWidth;
    private int boxHeight;
    private int pendingMenu;
    private int entryCount;
    private int popupMode;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private boolean dialogOpen;
    private boolean dialogShown;
    SpriteImage backgroundImage;
    SpriteImage cardImage;
    SpriteImage baseImage;
    SpriteImage digitImage;
    public int externalValue;
    public int externalState;
    private boolean inputLocked;
    private int state = -10341;
    private int[][] grid;
    private int[] levelBest;
    private int[][] board;
    private final String[] endMenuItems;
    private boolean[] buttonEnabled;
    private boolean[] buttonHidden;
    private int[] laneX;
    private int[] laneY;
    private int[] handValues;
    private int[] handSuits;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonIds;
    private boolean[] slotLocked;
    private boolean[] buttonDown;
    private int[] buttonX2;
    private int[] buttonY2;
    private int[] buttonW;
    private int[] buttonH;
    private int[] buttonIds2;
    private int[] buttonTarget;
    private String[] menuLabels;
    private String[] buttonHint;
    final int[][] valueTable;

    private void updateButtonHover(int x, int y, int index) {
        int screenX;
        if (buttonEnabled[index]) {
            // laneX[index] holds the button this pointer is on, or -1. The old button is redrawn
            // up, its effect played and its key released before the new one is pressed.
            if (!tryPlaceTile(x, y, index)) {
                screenX = findHoveredButton(x, y, index);
                if (screenX != -1) {
                    if (screenX != laneX[index]) {
                        if (laneX[index] != -1) {
                            canvas.beginUpdate();
                            setButtonGroup(laneX[index], false);
                            canvas.endUpdate();
                            playEffect(laneX[index]);
                            releaseKey(laneY[index]);
                        }
                        handleTouchDown(x, y, index);
                    }
                } else if (laneX[index] != -1) {
                    canvas.beginUpdate();
                    setButtonGroup(laneX[index], false);
                    canvas.endUpdate();
                    playEffect(laneX[index]);
                    releaseKey(laneY[index]);
                    laneX[index] = -1;
                }
            }
            // Only the first pointer drives banner rows and dialog items.
            if (index == 0) {
                screenX = getRowAt(x, y);
                if (screenX != -1) {
                    if (screenX != downIndex) {
                        handleTouchDown(x, y, 0);
                    }
                } else if (downIndex != -1) {
                    dirty = true;
                    downIndex = -1;
                }
                screenX = findHitItem(x, y, true);
                if (screenX != -1) {
                    if (screenX != pendingMenu) {
                        if (pendingMenu != -1) {
                            canvas.beginUpdate();
                            drawDiagButton(pendingMenu, false);
                            canvas.endUpdate();
                        }
                        handleTouchDown(x, y, 0);
                    }
                } else if (pendingMenu != -1) {
                    canvas.beginUpdate();
                    drawDiagButton(pendingMenu, false);
                    canvas.endUpdate();
                    pendingMenu = -1;
                }
            }
        }
    }

    private void drawCenteredLabel(String text, int y, int color) {
        canvas.setColor(color);
        // Centers the text on the 240-wide screen.
        drawMultilineText2(text, (240 - maxLineWidth(text)) / 2, y);
    }

    private void waitFrames(int millis) {
        try {
            // An interrupted sleep just ends the wait early.
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    private void handleTouch(int x, int y) {
        if (!handleStateTransition(x, y)) {
            handleEvent(x, y);
        }
    }

    private void showMessageDialog(String message, int x, int y) {
        int lineCount;
        lineCount = 0;
        // While dialogOpen is set, touches inside the box return id 7 from hitTestButton and are
        // refused by canTouchAt.
        dialogOpen = true;
        if (!dialogShown) {
            setTextField(2, "終了");
            flushClicks();
        }
        for (int j = 0; j < message.length(); j++) {
            if (message.charAt(j) == '\n') {
                lineCount++;
            }
        }
        // The box pads the text by 12 on each side and stays centered. For example, text 100 wide
        // gives boxX 58 and boxW 124.
        boxX = (240 - measureText(message)) / 2 - 12;
        boxY = 142;
        boxW = 240 - boxX * 2;
        // Each line takes 14, plus 14 of padding. Two lines ("a\nb") give 42.
        boxH = (lineCount + 1) * 14 + 14;
        fillRect(boxX, boxY, boxW, boxH);
        drawCenteredText(message, 150, Color.rgb(255, 255, 255));
    }

    private int[] getButtonOffsets(int index, int buttonId, int unusedX) {
        int[] res;
        res = new int[2];
        // setupMenu passes -1, so it always gets {0, 0}. The third argument is never read.
        if (!(index == -1 || !Jansui.shiftButtons || compactLayout2)) {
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
        int screenX;
        if (!buttonEnabled[index]) {
            return -1;
        }
        screenX = hitTestButton(x, y, index);
        if (!flagBE) {
            return screenX;
        }
        return screenX;
    }

    private void playCloseAnimation(int closeMode) {
        setTextField(1, "");
        setTextField(2, "");
        flushClicks();
        int thickness = 10;
        // Eight frames of 25 ms each, with thickness 10, 8 … -4. Each of the 12 bands at pos 5…115
        // is (thickness - band/2)*2 wide; on the first frame that is 20 down to 10. The last three
        // frames draw no bars, so the plain scene is left on screen.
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
                // Subtracting half the size centers each bar on pos, and the far copy mirrors it
                // across the 240-wide screen.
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
            waitFrames(25);
            thickness -= 2;
        }
        resetIdleTimer();
    }

    private boolean beginBusy() {
        // beginBusy and endBusy work as a pair. A repeated call returns false and does not open or
        // close a second draw.
        if (inputLocked) {
            return false;
        }
        inputLocked = true;
        renderer.beginDraw();
        return true;
    }

    private boolean canTouchAt(int x, int y) {
        // Precedence: flagDq blocks every touch and flagDp allows every touch. After that, an open
        // banner or popup in the current state blocks, then the flagEN box, then the message box.
        if (flagDq) {
            return false;
        }
        if (flagDp) {
            return true;
        }
        if (itemCount > 0 && bannerMode == state) {
            return false;
        }
        if (entryCount > 0 && popupMode == state) {
            return false;
        }
        switch (state) {
            case -10399:
                if (flagEN && inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
                    return false;
                }
                break;
            case 0:
                if (flagEN && inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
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
        // Boards of type 2 or 3 use groups of 9, others groups of 4. For example, on type 2, value
        // 10 gives 2|16 = 0x12 and value 20 gives 3|0x30 = 0x33. On other types, value 5 gives
        // 0x12.
        if (boardType == 2 || boardType == 3) {
            if (value < 9) {
                return (value & -1) + 1;
            }
            if (value < 18) {
                return ((value - 9) & -1) + 1 | 16;
            }
            return ((value - 18) & -1) + 1 | 0x30;
        } else if (value < 4) {
            return (value & -1) + 1;
        } else {
            if (value < 8) {
                return ((value - 4) & -1) + 1 | 16;
            }
            return ((value - 8) & -1) + 1 | 0x30;
        }
    }

    // Returns the id of the button under the point, or -1 if none is hit.
    private int hitTestButton(int x, int y, int index) {
        // The checks run in priority order and the first hit wins. An open message box swallows
        // the touch as id 7 before any button is tested.
        if (dialogOpen && inRect(boxX, boxX + boxW, boxY, boxY + boxH, x, y)) {
            return 7;
        }
        // Touch points are shifted by offsetX2/offsetY2 into layout coordinates. Every hit also
        // needs slotLocked for that slot.
        int screenX = x + offsetX2;
        int screenY = y + offsetY2;
        if (flagCM) {
            if (inRect(menuX, menuX + percentOf(47), menuY - percentOf(20), menuY - percentOf(20) + percentOf(134), screenX, screenY) && slotLocked[2]) {
                return 2;
            }
            if (inRect(menuX + percentOf(47), menuX + percentOf(96), menuY - percentOf(20), menuY - percentOf(20) + percentOf(134), screenX, screenY) && slotLocked[3]) {
                return 3;
            }
        }
        if (!flagEi) {
            for (int i = 0; i < buttonCount; i++) {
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
                if (!compactLayout2 && 19 <= id && id <= 28) {
                    extendBottom = 2;
                }
                if (!compactLayout2) {
                    int narrowExtra = id == 11 ? 8 : 0;
                    // In the full layout, buttons reached right of x 200 get 24 extra units to the
                    // right, or 6 for ids 5/6 with flagBH. Elsewhere only id 11 gets 8.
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
                    edgeButton = !compactLayout2;
                    break;
                case 5:
                case 6:
                    if (!compactLayout2 && !flagBH) {}
                    edgeButton = false;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    edgeButton = !compactLayout2 && buttonY[i] >= getSlotValue(id) + 88;
                    break;
                case 11:
                case 12:
                    edgeButton = true;
                    break;
                default:
                    break;
            }
            // Edge buttons are tested against the button state of the touching pointer, index, not
            // of slot i.
            if (edgeButton && (!buttonHidden[index] || buttonEnabled[index] && id == laneX[index])) {
                int left = buttonX[i];
                int right = buttonWidth[i] + buttonX[i];
                int top = buttonY[i];
                int bottom = buttonHeight[i] + buttonY[i];
                if (compactLayout2) {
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
                    right = percentOf(32) + baseY2;
                }
                if (inRect(left, right, top, bottom, screenX, screenY) && slotLocked[i]) {
                    // Once an edge hit is taken, flagEi stays set here and the plain button loop
                    // is skipped on later calls.
                    flagEi = true;
                    return buttonIds[i];
                }
            }
        }
        // The flagBE areas come last, so they only take touches that no button box above has
        // claimed.
        if (flagBE) {
            percentOf(32);
            int reach = percentOf(26);
            if (!compactLayout2 && !Jansui.narrowHitAreas) {
                if (inRect(-8, buttonX[2] + 20, buttonY[2] - 8, buttonY[2] + buttonHeight[2] + 8, screenX, screenY) && slotLocked[2]) {
                    return 2;
                }
                if (inRect(buttonX[3] + buttonWidth[3] - 20, adWidthPx, buttonY[3] - 8, buttonY[3] + buttonHeight[3] + 8, screenX, screenY) && slotLocked[3]) {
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
            int upperTop = compactLayout2 ? 240 : buttonY[0] - percentOf(26);
            if (inRect(buttonX[0] - 24, buttonX[0] + buttonWidth[0] + 24, upperTop, buttonY[0] + reach, screenX, screenY) && slotLocked[0]) {
                return 0;
            }
            if (inRect(buttonX[1] - 24, buttonX[1] + buttonWidth[1] + 24, buttonY[1] + buttonHeight[1] - reach, buttonY[1] + buttonHeight[1] + 32, screenX, screenY) && slotLocked[1]) {
                return 1;
            }
            if (inRect(menuX + percentOf(40), menuX + percentOf(96), menuY - percentOf(20), menuY - percentOf(20) + percentOf(134), screenX, screenY) && slotLocked[3]) {
                return 3;
            }
        }
        return -1;
    }

    private void setupMenu(int slotA, int slotB) {
        int[] offsets = getButtonOffsets(-1, slotA, slotB);
        flagBE = true;
        menuX = offsets[0] + slotA;
        menuY = offsets[1] + slotB;
        menuOffsetA = percentOf(88);
        menuOffsetB = percentOf(88);
        // Mirrors the 94-wide block across the screen. For example, menuX 10 becomes 136.
        if (compactLayout2 && demoMode) {
            menuX = 240 - (menuX + 47 + 47);
        }
        // Four tiles form a cross: two 20x38 vertical tiles 50 apart and two 38x26 horizontal
        // tiles 50 apart.
        drawTile(0, slotA + 34, slotB, 20, 38, true, "");
        drawTile(1, slotA + 34, slotB + 50, 20, 38, true, "");
        drawTile(2, slotA, slotB + 34, 38, 26, true, "");
        drawTile(3, slotA + 50, slotB + 34, 38, 26, true, "");
    }

    private boolean endBusy() {
        if (!inputLocked) {
            return false;
        }
        inputLocked = false;
        renderer.endDraw();
        return true;
    }

    private int getRowAt(int x, int y) {
        if (state != bannerMode || !buttonEnabled[0]) {
            return -1;
        }
        // With boxHeight 0 this test is true for every y, so the division below is never reached
        // with a zero divisor. The strict upper bound keeps the row below itemCount.
        if (bannerLeft > x || x > bannerLeft + bannerWidth || bannerTop > y || y >= bannerTop + (itemCount * boxHeight)) {
            return -1;
        }
        // The row is the offset from bannerTop in whole boxHeight steps. For example, with
        // bannerTop 100, boxHeight 20 and y 145, the row is 2.
        int i = (y - bannerTop) / boxHeight;
        if (buttonDown[i]) {
            return i;
        }
        return -1;
    }

    private void drawRankingScreen() {
        drawLogo();
        drawCenteredBox("ベスト５(" + endMenuItems[currentIndex] + ")", 16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawMultilineText("1位", 40, 38);
        drawTextLeftAt(optionText(currentIndex, 0), 200, 38);
        drawMultilineText("2位", 40, 54);
        drawTextLeftAt(optionText(currentIndex, 1), 200, 54);
        drawMultilineText("3位", 40, 70);
        drawTextLeftAt(optionText(currentIndex, 2), 200, 70);
        drawMultilineText("4位", 40, 86);
        drawTextLeftAt(optionText(currentIndex, 3), 200, 86);
        drawMultilineText("5位", 40, 102);
        drawTextLeftAt(optionText(currentIndex, 4), 200, 102);
        switch (state) {
            case 5:
                if (blinkOn) {
                    if (canRegister) {
                        drawCenteredBox("ネットランキング登録可能", 142, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                    } else {
                        drawCenteredBox("ネットランキング見れます", 142, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                    }
                    // The ranks sit 16 apart from y 38. For example, counter 3 highlights row 2 at
                    // y 70. The highlight is drawn only on blinkOn frames, so it blinks.
                    int lastRank = counter - 1;
                    if (1 <= counter && counter <= 5) {
                        drawShadowText(counter + "位", 40, (lastRank * 16) + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawOutlinedAt(optionText(currentIndex, lastRank), 200, (lastRank * 16) + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawCenteredText("ランキングIN!", 128, Color.rgb(255, 255, 0));
                    }
                }
                break;
            case 7:
                // On error the top-three list is skipped.
                if (dialogResult == -1) {
                    drawCenteredText("エラー", 138, Color.rgb(255, 0, 0));
                    drawCenteredText("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性があります。\n", 160, Color.rgb(255, 255, 255), 196);
                    break;
                } else if (dialogResult == 1) {
                    drawCenteredText("ネットランキング", 118, Color.rgb(255, 255, 255));
                    drawCenteredMultiline(animFrame2 + "位" + (ended ? "以下" : "") + "です", 136);
                    drawCenteredMultiline("最新" + 100 + "人中" + blinkPhase + "位", 220);
                } else {
                    drawCenteredText("ネットランキング", 132, Color.rgb(255, 255, 255));
                }
                drawMultilineText("1位", 40, 152);
                drawTextLeftAt(scoreText(currentIndex, animDelay), 200, 152);
                drawMultilineText("2位", 40, 168);
                drawTextLeftAt(scoreText(currentIndex, animSteps), 200, 168);
                drawMultilineText("3位", 40, 184);
                drawTextLeftAt(scoreText(currentIndex, animCount), 200, 184);
                drawCenteredMultiline("登録者数 " + animFrame + "人", 206);
                // Only ranks 1 to 3 have a row to highlight.
                if (dialogResult == 1 && blinkOn && 1 <= animFrame2 && animFrame2 <= 3) {
                    switch (animFrame2) {
                        case 1:
                            drawShadowText("1位", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawOutlinedAt(scoreText(currentIndex, animDelay), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        case 2:
                            drawShadowText("2位", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawOutlinedAt(scoreText(currentIndex, animSteps), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        case 3:
                            drawShadowText("3位", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawOutlinedAt(scoreText(currentIndex, animCount), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                    }
                }
                return;
            default:
        }
    }

    private void handleMove(int direction) {
        boolean jumpToEdge = true;
        // A pending swap is finished by any input first. A select press is used up by that and
        // does nothing more.
        if (animating) {
            animating = false;
            hideCard(2);
            checkPair();
            beginBusy();
            refreshBoard();
            endBusy();
            if (direction == 1) {
                return;
            }
        }
        // updateTimer is called twice. The cursor jumps to the edge only if bit 512 or bit 2048 is
        // set.
        if ((updateTimer() & 512) == 0 && (updateTimer() & 2048) == 0) {
            jumpToEdge = false;
        }
        switch (direction) {
            case 1:
                if (!isDragging) {
                    firstCol = cursorCol;
                    firstRow = cursorRow;
                    if (board[firstRow][firstCol] != 0) {
                        // Clearing bit 0x1000 marks the picked cell. Empty cells (0) cannot be
                        // picked.
                        board[firstRow][firstCol] = board[firstRow][firstCol] & -4097;
                        isDragging = true;
                    }
                } else if (firstCol != cursorCol || firstRow != cursorRow) {
                    if (board[cursorRow][cursorCol] != 0) {
                        board[cursorRow][cursorCol] = board[cursorRow][cursorCol] & -4097;
                        dragCol = cursorCol;
                        dragRow = cursorRow;
                        animating = true;
                        setStateValue(2);
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (jumpToEdge) {
                    switch (direction) {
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
                    switch (direction) {
                        case 2:
                            // Single steps wrap from one edge to the other.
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
                cursorMovePending = true;
                break;
            case 7:
                menuIndex = 0;
                state = 160;
                break;
            case 19:
                // The combo count grows and is saved only when the board is locked, and before the
                // board is rebuilt.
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
        // The entry is appended at entryCount. Callers must keep entryCount below the length of
        // the button arrays.
        buttonX2[this.entryCount] = x - 4;
        buttonY2[this.entryCount] = y - 4;
        menuLabels[this.entryCount] = label;
        buttonHint[this.entryCount] = null;
        buttonW[this.entryCount] = canvas.stringWidth(label) + 8 + getZero(8);
        buttonTarget[this.entryCount] = canvas.fontHeight();
        buttonH[this.entryCount] = buttonTarget[this.entryCount] + 4 + getZero(4);
        buttonIds2[this.entryCount] = option;
        // The double yellow frame marks the option matching confirmed: 0 (はい) when true, 1 (いいえ)
        // when false.
        if ((confirmed && option == 0) || (!confirmed && option == 1)) {
            fillWithColor(x - 5, y - 5, buttonW[this.entryCount] + 1, buttonH[this.entryCount] + 1, Color.rgb(255, 255, 0));
            fillWithColor(x - 6, y - 6, buttonW[this.entryCount] + 3, buttonH[this.entryCount] + 3, Color.rgb(255, 255, 0));
        }
        // The count is raised before the button is drawn, so the draw already sees the new entry.
        this.entryCount++;
        drawDiagButton(option, findHitItem(handValues[0], handSuits[0], false) == option);
    }

    private int getPopupAt(int x, int y) {
        for (int i = 0; i < entryCount; i++) {
            // Each hit area has 12 units of slack on every side. Overlaps go to the earlier entry.
            if (buttonX2[i] - 12 <= x && x <= buttonX2[i] + buttonW[i] + 12 && buttonY2[i] - 12 <= y && y <= buttonY2[i] + buttonH[i] + 12) {
                return buttonIds2[i];
            }
        }
        return -1;
    }

    private void showConnecting() {
        drawRightAligned("通信中…");
        // Ends and reopens the draw so the message reaches the screen while a draw stays open for
        // the caller.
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
        // dialogResult stays -1 unless submitScore succeeds. It becomes 1 after a registered best
        // and 0 after a view-only fetch, matching the three branches of the state 7 screen.
        dialogResult = -1;
        hideCard(0);
        if (canRegister) {
            // The local best is stored and saved only after a successful submit.
            if (submitScore(grid[currentIndex][0], currentIndex)) {
                levelBest[currentIndex] = grid[currentIndex][0];
                saveData();
                dialogResult = 1;
            }
        } else if (submitScore(-1, currentIndex)) {
            dialogResult = 0;
        }
        hideCard(0);
        setStateValue(0);
        resetIdleTimer();
    }

}
