/*
 * Tests the net ranking and title notices against a RankingServer started on a free port with a
 * notices file. The JVM's HTTP proxy properties point at that server, so the game's own URLs reach
 * it unchanged. Each test reaches the best five and goes through the confirm screen to the
 * ranking, state 7, then checks the fields the game fills from the server's answer. After each
 * test the server stops and the properties are cleared.
 */
package jp.ralrerel.jansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stub.RankingServer;

/** Jobs 8, 9 and 15: the net ranking, its comment and the notices, with the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class RankingTest {

	private RankingServer server;
	private Host host;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which port() reads back for the proxy setting
		// and direct requests.
		server = new RankingServer(0, new File("stubs/server/stub/notices.txt"));
		server.start();
		// The properties are set before Host starts the game, so its first connections already go
		// to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		host = new Host(new File("target/test-shots"));
		assertTrue(host.waitForState(0, 10000));
	}

	@After
	public void stop() {
		server.stop();
		// Clearing the properties keeps later tests in the same JVM from sending requests to a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** From the best five: confirm, connect and wait for the net ranking. */
	private void netRanking() {
		// The best five is state 5; SELECT shows the confirm screen (state 14), and a second
		// SELECT connects, with up to 15000 allowed for state 7.
		assertEquals(5, host.get("state"));
		host.key("SELECT");
		assertEquals(14, host.get("state"));
		host.key("SELECT");
		assertTrue(host.waitForState(7, 15000));
	}

	@Test
	public void aNewBestRegistersItsRankAndLeavesAComment() throws Exception {
		host.startGame(0);
		host.clearWithKeys();
		int score = ((int[][]) host.get("bestScores"))[0][0];
		host.key("SOFT1");
		assertTrue((Boolean) host.get("canRegister"));
		netRanking();
		// dialogResult is 1 after a registration, 0 after a read only and -1 when the server can't
		// be reached, as the three tests show.
		assertEquals(1, host.get("dialogResult"));
		assertEquals(1, host.get("netRank"));
		assertEquals(1, host.get("registrantCount"));
		assertEquals(score, host.get("firstScore"));
		assertEquals(score, ((int[]) host.get("levelBest"))[0]);

		// a better time from another player
		InputStream in = new URL("http://127.0.0.1:" + server.port()
				+ "/app/Jansui/rankingreg.php?app=Jansui_1&score=" + (score + 1) + "&id=0&ver=1").openStream();
		in.close();
		// SOFT2 leaves the ranking for the best five, which netRanking asserts as state 5.
		host.key("SOFT2");
		netRanking();
		assertEquals(2, host.get("netRank"));
		assertEquals(2, host.get("registrantCount"));
		assertEquals(score + 1, host.get("firstScore"));
		assertEquals(score, host.get("secondScore"));

		// the second rank may leave a comment
		host.key("SELECT");
		assertEquals(14, host.get("state"));
		assertEquals(1, host.get("confirmType"));
		host.key("SELECT");
		host.text("good game");
		assertTrue(host.waitForState(10, 10000));
		assertEquals(1, host.get("submitResult"));
		// rankingIds[0] holds the id the server gave at the first registration, so the comment
		// must be stored under that entry.
		assertEquals("good game", comment(((int[]) host.get("rankingIds"))[0]));
	}

	@Test
	public void viewingWithoutANewBestOnlyReads() {
		// The title menu's second item and two SELECTs reach the best five without playing, so
		// there is no new best to send.
		host.key("SELECT");
		host.key("DOWN");
		host.key("SELECT");
		host.key("SELECT");
		assertFalse((Boolean) host.get("canRegister"));
		netRanking();
		assertEquals(0, host.get("dialogResult"));
		// No entrants means the request only read and registered nothing.
		assertEquals(0, host.get("registrantCount"));
	}

	@Test
	public void anUnreachableServerGivesTheErrorScreen() {
		// The server stops before any request while the proxy settings remain, so the connection
		// fails.
		server.stop();
		host.key("SELECT");
		host.key("DOWN");
		host.key("SELECT");
		host.key("SELECT");
		netRanking();
		assertEquals(-1, host.get("dialogResult"));
	}

	@Test
	public void theTitleShowsANoticeFromTheThirdStart() {
		String[] lines = (String[]) host.get("infoLines");
		// Before any notice is fetched, the title shows the game's own first line and no banner.
		assertEquals("ランキング登録で\n上位を目指そう！", lines[0]);
		assertFalse((Boolean) host.get("bannerShowing"));
		host.restart();
		host.restart();
		assertTrue(host.waitForState(0, 10000));
		// Two restarts make the third start, the first one whose title shows a banner, starting at
		// notice 0.
		assertEquals(3, host.get("dayCount"));
		assertTrue((Boolean) host.get("bannerShowing"));
		assertEquals(0, host.get("msgIndex"));
		host.tap(20, 20);
		host.pass(300);
		// one tap opens one page and ends the notice
		assertEquals(1, host.intents.size());
		assertFalse((Boolean) host.get("bannerShowing"));
		Intent intent = host.intents.get(0);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://android.studio.example/app/Jansui/", intent.getDataString());
	}

	/** The comment the stand-in keeps for the id in mode 普通1. */
	private String comment(int id) throws Exception {
		// The server's entries are private, so reflection reads the list under Jansui_1, the same
		// app key the direct request uses; null means no entry has the id.
		Field apps = RankingServer.class.getDeclaredField("apps");
		apps.setAccessible(true);
		for (Object entry : ((Map<String, List<?>>) apps.get(server)).get("Jansui_1")) {
			Field entryId = entry.getClass().getDeclaredField("id");
			Field comment = entry.getClass().getDeclaredField("comment");
			comment.setAccessible(true);
			entryId.setAccessible(true);
			if ((Integer) entryId.get(entry) == id) {
				return (String) comment.get(entry);
			}
		}
		return null;
	}
}
