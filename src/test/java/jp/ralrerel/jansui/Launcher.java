/*
 * Runs the game as a JUnit test under Robolectric and plays input steps through Host. The
 * command-line arguments go to the test through a system property, because JUnitCore starts the
 * test class itself. Each step is followed by a screenshot and a line with the game state, then by
 * the intents the step started. The process exits 0 when the run passed and 1 otherwise.
 */
package jp.ralrerel.jansui;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the game under Robolectric, which plays the host, and plays the input given on
 * the command line or in a file (steps apart by spaces: see Host.play), which is read as it is
 * played, so that a pipe may feed it. After each step it writes what the screen shows to
 * target/start/NN.png and prints the intents the activity started.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		// Arguments joined with single spaces; run reads them back as a file name or as the steps
		// themselves.
		System.setProperty("jansui.input", String.join(" ", args).trim());
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode gives bitmaps real pixels for screenshots; the default screen is 480 x
	 * 854 dp.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w480dp-h854dp")
	public static class Run {

		@Test
		public void run() throws Exception {
			// The jansui.qualifiers property adds Robolectric qualifiers, for example "land".
			String qualifiers = System.getProperty("jansui.qualifiers", "");
			if (!qualifiers.isEmpty()) {
				RuntimeEnvironment.setQualifiers("+" + qualifiers);
			}
			Host host = new Host(new File("target/start"));
			String input = System.getProperty("jansui.input");
			// If the input names an existing file it is read as UTF-8; otherwise the string itself
			// holds the steps. Scanner splits on whitespace and reads the file as it goes.
			Scanner steps = new File(input).exists() ? new Scanner(new FileInputStream(input), "UTF-8") : new Scanner(input);
			while (steps.hasNext()) {
				String step = steps.next();
				host.play(step);
				// Counted before the screenshot, whose waiting can collect more intents; only the
				// ones counted are printed, and clear then drops them all.
				int seen = host.intents.size();
				System.out.println(step + " -> " + host.screenshot() + "  (state " + host.get("state") + ")");
				for (int i = 0; i < seen; i++) {
					System.out.println("  intent: " + host.intents.get(i));
				}
				host.intents.clear();
			}
		}
	}
}
