import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator as the phone does, and plays it frame by frame. */
class Play {

	final Castle castle;

	final GameScreen screen;

	final HostCanvas canvas;

	/** Starts Castle on a new phone; a frozen game's loop is stopped, frames run by tick. */
	static Play start(boolean frozen) throws Exception {
		// Forget the MIDlets of earlier tests, so that starting this one destroys none
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Castle" });
		return new Play((Castle) MIDletBridge.getCurrentMIDlet(), frozen);
	}

	/** Starts a new Castle on the same phone, as after a restart. */
	static Play restart() throws Exception {
		Castle castle = new Castle();
		castle.startApp();
		return new Play(castle, true);
	}

	Play(Castle castle, boolean frozen) throws Exception {
		this.castle = castle;
		screen = (GameScreen) get(castle, "screen");
		canvas = (HostCanvas) screen.getCanvas();
		// The phone shows the canvas once its event thread gets to it
		for (int i = 0; i < 250 && Display.getDisplay(castle).getCurrent() != canvas; i++)
			Thread.sleep(20);
		if (frozen) {
			Thread loop = (Thread) get(screen, "gameThread");
			set(screen, "gameThread", null);
			loop.join();
			// No enemy appears unless a test asks for one
			set(screen, "random", new Random() {
				public int nextInt() {
					return 0;
				}
			});
		}
	}

	void tick(int frames) throws Exception {
		Method tick = GameScreen.class.getDeclaredMethod("tick");
		tick.setAccessible(true);
		for (int i = 0; i < frames; i++)
			tick.invoke(screen);
	}

	/** Holds the key of a game action for some frames, then lets it go. */
	void hold(int action, int frames) throws Exception {
		canvas.keyPressed(canvas.getKeyCode(action));
		tick(frames);
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	void call(String method) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(screen);
	}

	int i(String field) throws Exception {
		return ((Integer) get(screen, field)).intValue();
	}

	Sprite player() throws Exception {
		return (Sprite) get(screen, "player");
	}

	Sprite[] sprites() throws Exception {
		return (Sprite[]) get(screen, "sprites");
	}

	/** Puts the player at x, y at rest. */
	void place(int x, int y) throws Exception {
		Sprite p = player();
		p.x = x;
		p.y = y;
		p.dx = p.dy = 0;
	}

	/** Enters a room as the player would. */
	void enter(int room) throws Exception {
		set(screen, "roomIndex", Integer.valueOf(room));
		call("setupRoom");
	}

	/** Whether the view shows the colour in the given rectangle. */
	boolean shows(int rgb, int x, int y, int w, int h) throws Exception {
		int[] argb = new int[w * h];
		((Image) get(screen, "backBuffer")).getRGB(argb, 0, w, x, y, w, h);
		for (int k = 0; k < argb.length; k++)
			if ((argb[k] & 0xffffff) == rgb)
				return true;
		return false;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}
}
