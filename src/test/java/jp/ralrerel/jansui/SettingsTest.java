/*
 * Exercises help, the maker's site, the settings dialog, touch calibration and quit from the
 * title, state 0. menu(item) opens the title menu and picks an item by the number of DOWN presses
 * from cursor 0. Settings rows and calibration points are reached by taps at fixed landscape
 * coordinates. assertOpened checks the last view intent after a pause. Calibration results are
 * read from per-point offset arrays and from the corrected position of a later tap.
 */
package jp.ralrerel.jansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 10 to 14: help, site, settings, touch calibration and quit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class SettingsTest {

	private Host host;

	@Before
	public void start() {
		host = new Host(new File("target/test-shots"));
		assertTrue(host.waitForState(0, 10000));
	}

	private void menu(int item) {
		host.key("SELECT");
		// Each DOWN moves the cursor one item, so item 2 is the third entry.
		for (int i = 0; i < item; i++) {
			host.key("DOWN");
		}
		host.key("SELECT");
	}

	private void assertOpened(String url) {
		host.pass(300);
		// Only the last intent counts, so pages opened earlier in the same test don't matter.
		Intent intent = host.intents.get(host.intents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void helpHasTwoPagesAndItsSecondOpensTheSite() {
		menu(2);
		// Help is state 12 with its page in gameStage: SOFT1 on page 1 opens nothing, while LEFT
		// on page 1 wraps to page 2.
		assertEquals(12, host.get("state"));
		assertEquals(1, host.get("gameStage"));
		host.key("SOFT1");
		assertTrue(host.intents.isEmpty());
		host.key("RIGHT");
		assertEquals(2, host.get("gameStage"));
		// the ← button left of the page's title
		host.tap(30, 22);
		assertEquals(1, host.get("gameStage"));
		host.key("LEFT");
		assertEquals(2, host.get("gameStage"));
		host.key("SOFT1");
		assertOpened("http://www.maker.example/");
		host.key("SOFT2");
		assertEquals(0, host.get("state"));
	}

	@Test
	public void siteOpensTheMakersPage() {
		menu(3);
		assertOpened("http://www.maker.example/");
	}

	@Test
	public void settingsChangeAndSurviveARestart() {
		host.key("SOFT2");
		assertTrue((Boolean) host.get("dialogShowing"));
		assertTrue((Boolean) host.get("settingsDialog"));
		// landscape: 時計表示, 画面スリープ, タッチ位置 in rows 26 apart from y 73
		host.tap(168, 84);
		assertEquals(1, (Integer) host.get("flagBits") & 1);
		host.tap(168, 110);
		// The second row, at 110, sets coins to 1, and each POUND toggles it, so two presses leave
		// 1.
		assertEquals(1, host.get("coins"));
		host.key("POUND");
		assertEquals(0, host.get("coins"));
		host.key("POUND");
		host.key("SOFT1");
		assertFalse((Boolean) host.get("dialogShowing"));
		host.restart();
		assertTrue(host.waitForState(0, 10000));
		assertEquals(1, (Integer) host.get("flagBits") & 1);
		// After SOFT1 closes the dialog, both values are read back after the restart.
		assertEquals(1, host.get("coins"));
	}

	/** From the title: the settings, then タッチ位置 (the third row). */
	private void openCalibration() {
		host.key("SOFT2");
		// The third row is at 73 + 2 * 26 + 11 = 136; state -10340 is the calibration screen.
		host.tap(168, 136);
		assertTrue(host.waitForState(-10340, 3000));
		// shown at once, before any tap: grey between the squares where the dialog stood
		assertEquals(Color.rgb(64, 64, 64), host.pixel(120, 80));
	}

	@Test
	public void calibrationCorrectsLaterTouches() {
		openCalibration();
		int[][] points = (int[][]) host.get("calibrationPoints");
		for (int[] point : points) {
			// Every tap is 6 right and 4 below its point, and nine taps take calibrationStep to 9.
			host.tap(point[0] + 6, point[1] + 4);
		}
		assertEquals(9, host.get("calibrationStep"));
		host.key("SOFT1");
		assertEquals(0, host.get("state"));
		assertEquals(6, ((int[]) host.get("touchOffsetX"))[0]);
		assertEquals(4, ((int[]) host.get("touchOffsetY"))[2]);
		host.tap(100, 150);
		// The later tap at (100, 150) is read as (94, 146), so each stored offset is subtracted
		// from touches.
		assertEquals(94, ((int[]) host.get("lastX"))[0]);
		assertEquals(146, ((int[]) host.get("lastY"))[0]);

		// 初期化 with no taps clears the offsets and keeps the screen
		openCalibration();
		host.key("SOFT1");
		// With nothing tapped, SOFT1 resets the offsets to 0 and stays in state -10340; SOFT2 then
		// leaves for the title.
		assertEquals(-10340, host.get("state"));
		assertEquals(0, ((int[]) host.get("touchOffsetX"))[0]);
		host.key("SOFT2");
		assertEquals(0, host.get("state"));
	}

	@Test
	public void calibrationIgnoresFarTapsAndClampsItsOffsets() {
		openCalibration();
		host.tap(40 + 40, 40);
		// The tap at (80, 40) does not count, so the step stays 0.
		assertEquals(0, host.get("calibrationStep"));
		for (int[] point : (int[][]) host.get("calibrationPoints")) {
			host.tap(point[0] - 24, point[1] + 20);
		}
		host.key("SOFT1");
		// Taps 24 left and 20 below give offsets of -16 and 16, so each offset is clipped to the
		// range -16 to 16.
		assertEquals(-16, ((int[]) host.get("touchOffsetX"))[1]);
		assertEquals(16, ((int[]) host.get("touchOffsetY"))[1]);
	}

	@Test
	public void quitEndsTheActivityOnYesOnly() {
		// BACK opens the quit dialog rather than the settings dialog; RIGHT then SELECT answers
		// no, and the title stays.
		host.key("BACK");
		assertTrue((Boolean) host.get("dialogShowing"));
		assertFalse((Boolean) host.get("settingsDialog"));
		host.key("RIGHT");
		host.key("SELECT");
		assertEquals(0, host.get("state"));
		assertFalse(host.activity.isFinishing());
		host.key("BACK");
		host.key("SELECT");
		// SELECT on the default choice gives state -4, and the activity finishes only on the next
		// SELECT.
		assertEquals(-4, host.get("state"));
		assertFalse(host.activity.isFinishing());
		host.key("SELECT");
		assertTrue(host.activity.isFinishing());
	}
}
