import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

//## The MIDlet: starts the game, plays its sounds and quits.

public class Castle extends MIDlet implements GameListener, CommandListener {

	// One note a GameListener event, in the order of its constants
	private static final int[] notes = { 
		72, 64, 45, 43, 84, 76, 88, 60, 55, 50, 36, 79, 91 
	};

	private static final int TONE_LENGTH = 200; /// Milliseconds a tone sounds

	private GameScreen screen; /// The game, made on the first start

	private boolean silent = false; /// Sounds are off while the game is paused

	private int tonePriority = 0; /// Priority of the last tone played

	private long toneEnd = 0; /// Time at which the last tone stops sounding

	protected void startApp() {
		if (screen == null) {
			HostCanvas canvas = new HostCanvas();
			try {
				screen = new GameScreen(this, this, canvas, true);
			} catch (IllegalStateException e) {
				// No saved game, or a bad one
				screen = new GameScreen(this, this, canvas, false);
			}
			canvas.host = screen;
			canvas.addCommand(new Command("Exit", Command.EXIT, 1));
			canvas.setCommandListener(this);
			Display.getDisplay(this).setCurrent(screen.getCanvas());
			screen.start();
		} else {
			screen.resume();
		}
	}

	protected void pauseApp() {
		screen.stop();
	}

	protected void destroyApp(boolean unconditional) {
		screen.saveGame();
	}

	/**
	 * End the MIDlet, saving the game unless it is over.
	 * @param gameOver whether the game is over
	 */
	public void quit(boolean gameOver) {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * The Exit command quits the game.
	 */
	public void commandAction(Command c, Displayable d) {
		screen.quit();
	}

	/**
	 * Play the event's tone, unless a tone of higher priority still sounds.
	 */
	public void onEvent(int priority, int event) {
		long now = System.currentTimeMillis();
		if (silent || (now < toneEnd && priority < tonePriority))
			return;
		tonePriority = priority;
		toneEnd = now + TONE_LENGTH;
		try {
			Manager.playTone(notes[event], TONE_LENGTH, 80);
		} catch (MediaException e) {
			// No sound on this phone
		}
	}

	/**
	 * Sounds play again.
	 */
	public void onResume() {
		silent = false;
	}

	/**
	 * Sounds stop until onResume.
	 */
	public void onPause() {
		silent = true;
	}

	/**
	 * The phone vibrates at the player's death.
	 */
	public void onGameOver() {
		Display.getDisplay(this).vibrate(500);
	}
}
