/*
 * Exercises play through Host, which starts the game on a 480 x 854 dp screen with native graphics
 * and saves shots under target/test-shots. Each test waits for state 0, the title, and then drives
 * the game with named keys, taps at screen points and passed time. It checks the result by reading
 * game fields by name through host.get. Board cells are ints: a non-zero value is a tile, bit
 * 0x1000 set means face down, and the low bits give its kind.
 */
package jp.ralrerel.jansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 4 to 7: a game from the level menu to the best five, by keys and by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class PlayTest {

	private Host host;

	@Before
	public void start() {
		host = new Host(new File("target/test-shots"));
		// Nothing may drive keys before the title, state 0, is reached within the 10000 limit.
		assertTrue(host.waitForState(0, 10000));
	}

	private int[][] board() {
		// The mismatch test keeps the array this returns and reads it again after later moves, so
		// it relies on get handing back the game's own array.
		return (int[][]) host.get("board");
	}

	@Test
	public void keysClearTheBoardAndTheTimeEntersTheBestFive() {
		host.startGame(0);
		// 8 x 6 face-down tiles, four of each of twelve kinds, nothing outside them
		int[] kinds = new int[0x40];
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 11; col++) {
				int value = board()[row][col];
				// The array is 8 rows by 11 columns; only rows 0 to 5 and columns 0 to 7 hold
				// tiles, 48 in all.
				assertEquals(row < 6 && col < 8, value != 0);
				if (value != 0) {
					assertTrue((value & 0x1000) != 0);
					kinds[value & 0x3f]++;
				}
			}
		}
		// Twelve kinds of four make 48, so with the check above every tile belongs to such a kind.
		assertEquals(12, Arrays.stream(kinds).filter(n -> n == 4).count());

		host.clearWithKeys();
		assertEquals(150, host.get("state"));
		assertEquals(0, host.get("cardsLeft"));
		// The expected score is 10000 minus whole elapsed seconds: 83500 ms gives 10000 - 83 =
		// 9917.
		int score = 10000 - (Integer) host.get("elapsedMillis") / 1000;
		host.key("SOFT1");
		assertEquals(5, host.get("state"));
		assertEquals(1, host.get("counter"));
		assertEquals(score, ((int[][]) host.get("bestScores"))[0][0]);
		// The second slot keeps 8800, the value a fresh record holds, so the new time went in
		// first.
		assertEquals(8800, ((int[][]) host.get("bestScores"))[0][1]);

		host.restart();
		assertTrue(host.waitForState(0, 10000));
		// SELECT opens the title menu, DOWN and SELECT pick its second item (state 2), and a
		// further SELECT reaches the best five read back from the saved record.
		host.play("SELECT");
		host.play("DOWN");
		host.play("SELECT");
		assertEquals(2, host.get("state"));
		host.play("SELECT");
		assertEquals(5, host.get("state"));
		assertEquals(score, ((int[][]) host.get("bestScores"))[0][0]);
	}

	@Test
	public void aMismatchedPairTurnsBackByItself() {
		host.startGame(0);
		int[][] board = board();
		// Only three other tiles share a kind, so within the eight tiles of row 0 the search stops
		// by column 4 at the latest.
		int col = 1;
		while ((board[0][col] & 0xfff) == (board[0][0] & 0xfff)) {
			col++;
		}
		host.turn(0, 0);
		host.turn(col, 0);
		assertEquals(0, board[0][col] & 0x1000);
		// Both tiles must be face down again after 700 with none removed, so cardsLeft stays 48.
		host.pass(700);
		assertTrue((board[0][0] & 0x1000) != 0);
		assertTrue((board[0][col] & 0x1000) != 0);
		assertEquals(48, host.get("cardsLeft"));
	}

	@Test
	public void theCursorWrapsAtTheEdges() {
		host.startGame(0);
		// The cursor starts at (0, 0): LEFT wraps to column 7, the last of eight; UP wraps to row
		// 5, the last of six; DOWN from row 5 wraps back to 0.
		host.key("LEFT");
		assertEquals(7, host.get("cursorCol"));
		host.key("UP");
		assertEquals(5, host.get("cursorRow"));
		host.key("DOWN");
		assertEquals(0, host.get("cursorRow"));
	}

	@Test
	public void aTappedTileTurns() {
		host.startGame(0);
		// the tile in column 3, row 2 of the 普通 board: 20 x 26 apart from (36, 49)
		host.tap(36 + 3 * 20 + 9, 49 + 2 * 26 + 12);
		// The tap lands at (105, 113), and the 9 and 12 offsets keep it inside the 20 x 26 cell.
		assertEquals(3, host.get("cursorCol"));
		assertEquals(2, host.get("cursorRow"));
		assertEquals(0, board()[2][3] & 0x1000);
	}

	@Test
	public void theGameMenuDealsANewBoardAndGoesBackToTheTitle() {
		host.startGame(0);
		// Rows are cloned because a new deal may rewrite the live array, which would make the
		// comparison below pass trivially.
		int[][] before = new int[8][];
		for (int row = 0; row < 8; row++) {
			before[row] = board()[row].clone();
		}
		// SOFT2 opens the game menu (state 160); SELECT on its first item deals again and play
		// resumes in state 110.
		host.key("SOFT2");
		assertEquals(160, host.get("state"));
		host.key("SELECT");
		assertTrue(host.waitForState(110, 5000));
		assertFalse(Arrays.deepEquals(before, board()));
		host.pass(400);
		// After the pause, the game menu's second item returns to the title.
		host.key("SOFT2");
		host.key("DOWN");
		host.key("SELECT");
		assertEquals(0, host.get("state"));
	}

	@Test
	public void advancedTwoShowsEveryTileFirst() throws Exception {
		// SELECT opens the title menu, SELECT starts, and UP then SELECT picks the level whose
		// board is 11 x 8.
		host.key("SELECT");
		host.key("SELECT");
		host.key("UP");
		host.key("SELECT");
		// 上級: 11 x 8; the tile in column 10, row 7 sits at (16 + 200, 29 + 182)
		host.pass(2500);
		// the colour of a tile's back (HaiPutU)
		int back = BitmapFactory.decodeResource(GameView.appContext.getResources(), R.drawable.haiputu).getPixel(9, 12);
		// During the first 2500 the tile at (225, 223) shows its face, so it differs from the
		// back.
		assertNotEquals(back, host.pixel(16 + 200 + 9, 29 + 182 + 12));
		assertTrue(host.waitForState(110, 10000));
		host.pass(300);
		assertEquals(back, host.pixel(16 + 200 + 9, 29 + 182 + 12));
		// 88 is 11 x 8, so every tile is still on the board after the show.
		assertEquals(88, host.get("cardsLeft"));
	}
}
