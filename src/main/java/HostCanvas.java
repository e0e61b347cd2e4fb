import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//## The canvas on the Display: hands its paints and key events to its GameHost.

public class HostCanvas extends Canvas {

	GameHost host; /// Receives paint and key events, once set

	protected void paint(Graphics g) {
		if (host != null)
			host.paint(g);
	}

	protected void keyPressed(int keyCode) {
		if (host != null)
			host.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		if (host != null)
			host.keyReleased(keyCode);
	}
}
