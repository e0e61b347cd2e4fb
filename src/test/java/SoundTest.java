import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Game events play tones by priority. */
public class SoundTest {

	@Test
	public void aHigherEventPlaysOverALowerOneAndALowerOneIsDropped() throws Exception {
		Play p = Play.start(true);
		p.tick(11);
		Thread.sleep(300); // the start tone has ended
		p.hold(Canvas.FIRE, 1);
		assertEquals(4, tonePriority(p));
		p.hold(Canvas.RIGHT, 6); // a footstep, priority 1, while the shot's tone sounds
		assertEquals(5, ((Byte) Play.get(p.screen, "stepCount")).intValue() - 1);
		assertEquals(4, tonePriority(p));
		Sprite enemy = new Sprite(p.player().x, p.player().y, 24);
		p.sprites()[2] = enemy;
		p.tick(1); // hurt, priority 7
		assertEquals(7, tonePriority(p));
	}

	private static int tonePriority(Play p) throws Exception {
		return ((Integer) Play.get(p.castle, "tonePriority")).intValue();
	}
}
