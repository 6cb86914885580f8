/*
 * Exercises the start, the title and its sound key through Host, after waiting for the title,
 * state 0. Tests whose names begin with aDamaged first write a short record_0 in another format
 * into the app's files folder before the game starts. The checks then cover how the game rebuilds
 * that record, the soft key labels, the menu cursor's wrap, and the music player's state through
 * its private playing flag.
 */
package jp.ralrerel.jansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1 to 3: the start to the title, the title menu and the sound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class StartTest {

	private Host host;

	@Before
	public void start() throws Exception {
		// The TestName rule is applied before @Before runs, so the method name is already known
		// here.
		if (name.getMethodName().startsWith("aDamaged")) {
			// a save record of another format
			FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "record_0"));
			out.write(new byte[] { 7, 7, 7, 7, 1, 2, 3 });
			out.close();
		}
		host = new Host(new File("target/test-shots"));
		assertTrue(host.waitForState(0, 10000));
	}

	@Rule
	public TestName name = new TestName();

	@Test
	public void aDamagedSaveIsMadeAgain() {
		// The rebuilt record is 6500 bytes with 8800 in its last best slot, and the volume falls
		// back to 4.
		assertEquals(6500, new File(host.activity.getFilesDir(), "record_0").length());
		assertEquals(8800, ((int[][]) host.get("bestScores"))[3][9]);
		assertEquals(4, host.get("musicVolume"));
	}

	@Test
	public void theStartShowsTheTitleAndKeepsItsRecords() throws Exception {
		File files = host.activity.getFilesDir();
		assertEquals(6500, new File(files, "record_0").length());
		assertTrue(new File(files, "record_config").isFile());
		assertEquals("♪4", host.get("leftKeyLabel").toString());
		// 終了 reads 端末設定 on the title
		assertEquals("端末\n設定", host.get("rightKeyLabel").toString());
		assertFalse((Boolean) host.get("menuShown"));
		// A non-empty shot file shows the title was drawn.
		assertTrue(host.screenshot().length() > 0);
	}

	@Test
	public void theFirstSelectShowsTheMenuWhoseCursorWraps() {
		host.key("SELECT");
		assertTrue((Boolean) host.get("menuShown"));
		assertEquals(0, host.get("menuCursor"));
		host.key("UP");
		// From item 0, UP wraps to 3, so the menu has four items; two DOWNs then go 3 to 0 to 1.
		assertEquals(3, host.get("menuCursor"));
		host.key("DOWN");
		host.key("DOWN");
		assertEquals(1, host.get("menuCursor"));
		host.key("SELECT");
		assertEquals(2, host.get("state"));
	}

	@Test
	public void soundCyclesIsSavedAndPlaysOrStops() throws Exception {
		// SOFT1 steps the volume 4 to 5, then 5 to 0, which stops the music; the 0 survives the
		// restart, and the next press gives 1 and plays again.
		host.key("SOFT1");
		assertEquals(5, host.get("musicVolume"));
		assertTrue(playing());
		host.key("SOFT1");
		assertEquals(0, host.get("musicVolume"));
		assertEquals("♪0", host.get("leftKeyLabel").toString());
		assertFalse(playing());
		host.restart();
		assertTrue(host.waitForState(0, 10000));
		assertEquals(0, host.get("musicVolume"));
		assertFalse(playing());
		host.key("SOFT1");
		assertEquals(1, host.get("musicVolume"));
		assertTrue(playing());
	}

	private boolean playing() throws Exception {
		// playing is private to Timer, so reflection reads it on the player object that host.get
		// returns.
		Field field = Timer.class.getDeclaredField("playing");
		field.setAccessible(true);
		return (Boolean) field.get(host.get("musicPlayer"));
	}
}
