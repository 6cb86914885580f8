package jp.ralrerel.jansui;

/**
 * Stand-in for the phone's melody player, which no served package has: it plays nothing and keeps
 * the state the game sets (the melody, loop, volume, and whether it plays).
 */
class Timer {

	private static Timer instance;

	private MldSequence sequence;
	private boolean loop;
	private int volume;
	private boolean playing;

	static synchronized Timer getInstance() {
		if (instance == null) {
			instance = new Timer();
		}
		return instance;
	}

	void setSequence(MldSequence sequence) {
		this.sequence = sequence;
	}

	void setLoop(boolean loop) {
		this.loop = loop;
	}

	void setVolume(int volume) {
		this.volume = volume;
	}

	void play() {
		playing = sequence != null;
	}

	void stop() {
		playing = false;
	}
}
