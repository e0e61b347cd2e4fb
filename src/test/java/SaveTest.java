import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Save, restore and high score, through restarts of the MIDlet on one phone. */
public class SaveTest {

	@Test
	public void aGameLeftMidwayComesBackOnceAfterARestart() throws Exception {
		Play p = Play.start(true);
		p.tick(11); // the area title
		Sprite weapon = new Sprite(48, 40, 37);
		weapon.index = 129;
		p.sprites()[1] = weapon;
		p.tick(1); // picked up where the player stands
		p.hold(Canvas.LEFT, 12);
		assertEquals(52, p.i("roomIndex"));
		p.tick(11);
		Sprite lying = new Sprite(32, 16, 38);
		lying.index = 130; // a weapon lying in the room
		p.sprites()[0] = lying;
		Play.set(p.screen, "lives", Integer.valueOf(1));
		Play.set(p.screen, "health", Integer.valueOf(50));
		p.place(96, 16);
		Play.set(p.screen, "facing", Integer.valueOf(3));
		p.hold(Canvas.FIRE, 1); // a shot flies left along the top row
		int x = p.player().x, y = p.player().y, shotX = p.sprites()[5].x;
		int frame = p.i("frameCounter");
		p.castle.quit(false);

		Play q = Play.restart();
		assertEquals(52, q.i("roomIndex"));
		assertEquals(2000, q.i("score"));
		assertEquals(50, q.i("health"));
		assertEquals(1, q.i("lives"));
		assertEquals(1, q.i("weaponsFound"));
		assertArrayEquals(new int[] { 35, 37, 35, 37 }, (int[]) Play.get(q.screen, "weaponTypes"));
		assertEquals(x, q.player().x);
		assertEquals(y, q.player().y);
		assertEquals(-10, q.sprites()[5].dx);
		// The restarted loop may have run a frame or two before it stopped
		assertEquals(shotX - 10 * (q.i("frameCounter") - frame), q.sprites()[5].x);
		assertEquals(130, q.sprites()[0].index);
		assertTrue(q.player() == q.sprites()[7]);

		// The save was used once: the next start is a new game in room 53
		Play r = Play.restart();
		assertEquals(53, r.i("roomIndex"));
		assertEquals(0, r.i("score"));
		// A save that does not match the game's layout starts a new game too
		SaveStorage.writeRecord(new byte[200], 10);
		assertEquals(53, Play.restart().i("roomIndex"));
	}

	@Test
	public void gameOverLeavesNoSaveAndKeepsTheBestScore() throws Exception {
		Play p = Play.start(true);
		assertEquals(0, SaveStorage.readHighScore());
		over(p, 500);
		assertTrue(p.shows(0x00ff00, 0, 0, 128, 40)); // New High!
		assertEquals(500, SaveStorage.readHighScore());
		p.castle.quit(true);
		assertEquals(-1, SaveStorage.readRecord(new byte[200]));

		Play q = Play.restart();
		assertEquals(53, q.i("roomIndex"));
		over(q, 100);
		assertTrue(q.shows(0x00ffff, 0, 0, 128, 40)); // Score
		assertFalse(q.shows(0x00ff00, 0, 0, 128, 40));
		assertEquals(500, SaveStorage.readHighScore());
	}

	private static void over(Play p, int score) throws Exception {
		Play.set(p.screen, "score", Integer.valueOf(score));
		Play.set(p.screen, "lives", Integer.valueOf(-1));
		p.tick(13); // after the area title, if the loop drew it before it stopped
	}
}
