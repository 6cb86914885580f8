/*
 * The activity creates the GameView, links it back to itself and lets it detect the orientation
 * before it becomes the content view. It gives the view focus so that key events reach it. Pause
 * sets the paused flag, releases everything held by the view and stops sound, while resume only
 * clears the flag. Window changes are posted to the UI thread so other threads can ask for them.
 */
package jp.ralrerel.jansui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The activity: it holds the game's view and passes pause and resume on to it.
 */
public class Jansui extends Activity {

	static boolean hasHardKeys;
	static boolean immersive;
	static boolean shiftButtons;
	static boolean narrowHitAreas;
	static boolean touchAssistOff;
	static boolean isEmulator;
	static boolean ignoreKeyboard;
	/**
	 * Volatile, like paused, so a write on one thread is seen by reads on other threads.
	 */
	static volatile boolean adShowing;

	volatile boolean paused;
	int playCount;
	private GameView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new GameView(this);
		view.setGame(this);
		view.detectOrientation();
		setContentView(view);
		// Focus makes the view the one that receives key events.
		view.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		view.releaseAll();
		view.stopSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	/** Shows the system bars over the game, or hides them again when the game runs immersive. */
	void setOverlayVisible(final boolean visible) {
		// Posted because window and view changes must run on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// With the sticky immersive flag, bars swiped into view hide again on their own;
				// visible, or a game that is not immersive, clears all hiding.
				getWindow().getDecorView().setSystemUiVisibility(visible || !immersive ? View.SYSTEM_UI_FLAG_VISIBLE
						: View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		});
	}

	void exitApp() {
		finish();
	}

	/** Stand-in for the ad service: no ad is shown, so adShowing stays false. */
	void showInterstitial() {
	}

	void setKeepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				view.setKeepScreenOn(on);
			}
		});
	}
}
