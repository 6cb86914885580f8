package jp.ralrerel.jansui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the game under Robolectric, which plays the host, and plays the input given on
 * the command line or in a file (steps apart by spaces: see Host.play). After each step it writes
 * what the screen shows to target/start/NN.png and prints the intents the activity started.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		String input = String.join(" ", args).trim();
		if (args.length == 1 && new File(args[0]).isFile()) {
			input = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		}
		System.setProperty("jansui.input", input);
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w480dp-h854dp")
	public static class Run {

		@Test
		public void run() throws Exception {
			Host host = new Host(new File("target/start"));
			for (String step : System.getProperty("jansui.input").trim().split("\\s+")) {
				if (step.isEmpty()) {
					continue;
				}
				host.play(step);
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
