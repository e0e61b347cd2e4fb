import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The phone starts Castle and the game runs. */
public class StartTest {

	@Test
	public void startShowsTheCanvasAndTheStartRoomsAreaTitle() throws Exception {
		Play play = Play.start(false);
		assertSame(play.canvas, Display.getDisplay(play.castle).getCurrent());
		// The title of area 2, the start room's, in its colour
		boolean title = false;
		for (int i = 0; i < 100 && !title; i++) {
			Thread.sleep(20);
			title = play.shows(0x0088ff, 0, 0, 128, 48);
		}
		play.screen.stop();
		assertTrue(title);
	}
}
