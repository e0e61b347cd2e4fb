/*
 * Each test drives the game as a player would: game() starts a frozen MIDlet through Play and runs
 * it past the start room's area title, then keys are held for counted frames, private fields are
 * set by reflection, and fields, sprites or back-buffer pixels are checked. colour reads the
 * centre pixel of one tile of a sheet, so that shows can look for that tile on screen. Only the
 * pause test lets the game loop run on its own thread, and it stops the screen at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Each job of the game, played from the keys through the running MIDlet. */
public class PlayTest {

	/** A new game with the start room's title shown: play begins. */
	private static Play game() throws Exception {
		// Frozen: frames run only through tick, and the random source returns 0, so no enemy
		// appears unless a test places one.
		Play p = Play.start(true);
		p.tick(11);
		return p;
	}

	private static int colour(String sheet, int cell) throws Exception {
		int[] rgb = new int[1];
		// Tiles are 16 by 16, eight to a row, sampled at their centre: cell 29 reads pixel 88, 56.
		Image.createImage(sheet).getRGB(rgb, 0, 1, cell % 8 * 16 + 8, cell / 8 * 16 + 8, 1, 1);
		// Alpha is masked off, as shows also does, so the two colours compare.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void movingBuildsUpSpeedWhichDecaysAndWallsStopThePlayer() throws Exception {
		Play p = game();
		p.hold(Canvas.RIGHT, 3);
		assertEquals(3, p.player().dx);
		// Speed grows by one each held frame from rest at x 48: 1 + 2 + 3 gives x 54.
		assertEquals(48 + 1 + 2 + 3, p.player().x);
		int frame = p.player().frame;
		p.hold(Canvas.RIGHT, 3);
		// Six held frames give a speed of 4, not 6.
		assertEquals(4, p.player().dx);
		assertTrue(frame == 12 || frame == 13); // facing right
		// The walking frames 12 and 13 swap, and 25 - frame gives the other one.
		assertEquals(25 - frame, p.player().frame); // the other step
		p.tick(1);
		// Once released, speed falls by one each frame: 4 to 3, then 0 after three more frames.
		assertEquals(3, p.player().dx);
		p.tick(3);
		assertEquals(0, p.player().dx);

		p.place(24, 40);
		// Twenty frames upward leave the player in room 53, stopped by the top wall.
		p.hold(Canvas.UP, 20);
		assertEquals(53, p.i("roomIndex"));
		assertTrue(p.player().y >= 14 && p.player().y < 18); // under the top wall
		assertEquals(10, p.player().frame & ~1); // facing up
	}

	@Test
	public void fireSendsAtMostTwoShotsWhichStopAtAWall() throws Exception {
		Play p = game();
		p.place(24, 40); // facing down
		// The first shot takes slot 5 and starts at y 50, ten pixels past the player, moving only
		// down.
		p.hold(Canvas.FIRE, 1);
		Sprite shot = p.sprites()[5];
		assertEquals(35, shot.frame);
		assertEquals(0, shot.dx);
		assertEquals(50, shot.y);
		p.hold(Canvas.FIRE, 1);
		assertNotNull(p.sprites()[6]);
		// With slots 5 and 6 both in flight, the third press sends nothing and the cursor stays at
		// 2.
		p.hold(Canvas.FIRE, 1); // both in flight: dropped
		assertEquals(2, p.i("weaponCursor"));
		assertNull(p.sprites()[5]); // the bottom wall, before the edge of the room
		assertEquals(60, p.sprites()[6].y);
	}

	@Test
	public void shotsKillEnemiesAndOnlyTheMatchingWeaponKillsAGuardian() throws Exception {
		Play p = game();
		// Frame 28 is guardian type 0, which only weapon 36 or 39 kills.
		Sprite guardian = p.sprites()[2]; // type 0, in the top gate
		assertEquals(28, guardian.frame);
		p.place(54, 40);
		Play.set(p.screen, "facing", Integer.valueOf(1));
		int[] weapons = (int[]) Play.get(p.screen, "weaponTypes");
		Arrays.fill(weapons, 37); // another type's weapon
		p.hold(Canvas.FIRE, 6);
		assertEquals(28, guardian.frame);
		Arrays.fill(weapons, 36);
		p.hold(Canvas.FIRE, 3);
		assertTrue(guardian.frame == 22 || guardian.frame == 23);
		// A guardian scores 300.
		assertEquals(300, p.i("score"));
		assertEquals(1, p.i("guardiansDefeated"));
		// Dead in both its rooms
		p.enter(37);
		assertNull(p.sprites()[2]);
		p.enter(53);
		assertNull(p.sprites()[2]);

		// Weapon 39 kills any guardian
		Sprite other = new Sprite(54, 8, 31);
		other.index = 1;
		p.sprites()[2] = other;
		Arrays.fill(weapons, 39);
		p.hold(Canvas.FIRE, 3);
		assertEquals(22, other.frame & ~1);
		assertEquals(600, p.i("score"));

		// An enemy of type 25 scores 22 and explodes, then its slot is freed
		p.place(24, 40);
		Play.set(p.screen, "facing", Integer.valueOf(0));
		p.enter(53);
		Sprite enemy = new Sprite(24, 56, 25);
		p.sprites()[3] = enemy;
		p.hold(Canvas.FIRE, 1);
		assertEquals(622, p.i("score"));
		assertEquals(22, enemy.frame & ~1);
		assertNull(p.sprites()[5]);
		// The explosion lasts some frames before slot 3 is emptied.
		p.tick(9);
		assertNull(p.sprites()[3]);
	}

	@Test
	public void treasureFoodAndWeaponsArePickedUp() throws Exception {
		Play p = game();
		p.place(80, 40);
		p.hold(Canvas.UP, 6); // the treasure at 80, 16
		// Treasure scores 250; food scores 75 and gives back 4 health, 60 to 64.
		assertEquals(250, p.i("score"));
		assertEquals(1, p.i("treasuresFound"));
		Play.set(p.screen, "health", Integer.valueOf(60));
		p.place(80, 40);
		p.hold(Canvas.DOWN, 6); // the food at 80, 64
		assertEquals(325, p.i("score"));
		assertEquals(64, p.i("health"));
		p.enter(53); // neither comes back
		assertNull(p.sprites()[0]);
		assertNull(p.sprites()[1]);
		assertEquals(1, p.i("treasuresFound"));

		p.place(48, 40);
		Sprite weapon = new Sprite(48, 40, 37);
		// Index 129 marks a weapon; picking it up scores 2000 and adds it to the HUD.
		weapon.index = 129;
		p.sprites()[0] = weapon;
		p.tick(1);
		assertEquals(2325, p.i("score"));
		assertTrue(p.shows(colour("/G.png", 37 - 8), 16, 112, 16, 16)); // in the HUD
		// Shots take the weapon types in turn: 35, then the new 37.
		p.hold(Canvas.FIRE, 1);
		assertEquals(35, p.sprites()[5].frame);
		p.hold(Canvas.FIRE, 1);
		assertEquals(37, p.sprites()[6].frame);
	}

	@Test
	public void enemiesAndGuardiansHurtAndHealthDrains() throws Exception {
		Play p = game();
		p.sprites()[2] = new Sprite(48, 40, 24);
		p.tick(1);
		// Touching an enemy costs 1 health, a guardian 3 and a bounce back to x 48 with speed -1.
		assertEquals(63, p.i("health"));
		p.sprites()[2] = new Sprite(50, 40, 28);
		p.hold(Canvas.RIGHT, 1);
		assertEquals(60, p.i("health"));
		assertEquals(48, p.player().x); // bounced back
		assertEquals(-1, p.player().dx);
		p.sprites()[2] = null;
		// At frame counter 63 the next frame drains 2 health.
		Play.set(p.screen, "frameCounter", Integer.valueOf(63));
		p.tick(1);
		assertEquals(58, p.i("health"));
	}

	@Test
	public void dyingCostsALifeAndTheLastEndsTheGame() throws Exception {
		Play p = game();
		Play.set(p.screen, "health", Integer.valueOf(2));
		Play.set(p.screen, "frameCounter", Integer.valueOf(63));
		// Health 2 drains to 0, and the player explodes in frames 20 to 23.
		p.tick(2);
		assertTrue(p.player().frame >= 20 && p.player().frame < 24); // exploding
		// Fifteen frames later a life is gone, health is full at 64 and the player stands again in
		// frame 8.
		p.tick(15);
		assertEquals(2, p.i("lives"));
		assertEquals(64, p.i("health"));
		assertEquals(8, p.player().frame);

		Play.set(p.screen, "lives", Integer.valueOf(0));
		p.sprites()[2] = new Sprite(48, 40, 24);
		Play.set(p.screen, "health", Integer.valueOf(1));
		// With no lives left, a death sets lives to -1, and two frames later the Game Over screen
		// shows the four percentage lines.
		p.tick(18);
		assertEquals(-1, p.i("lives"));
		p.tick(2);
		assertTrue(p.shows(0xff0000, 0, 0, 128, 16)); // Game Over
		int[] icons = { 17, 8, 28, 36 }; // the lines of the four percentages
		for (int i = 0; i < icons.length; i++)
			assertTrue(p.shows(colour("/G.png", icons[i] - 8), 0, 24, 16, 90));
		p.tick(200);
		assertTrue(((Boolean) Play.get(p.castle, "destroyed")).booleanValue());
	}

	@Test
	public void gatesLeadToTheRoomsTheirExitsName() throws Exception {
		Play p = game();
		// Six bytes a room: byte 0 is the area, byte 4 the exit reached by going left.
		byte[] rooms = (byte[]) Play.get(p.screen, "roomData");
		p.hold(Canvas.LEFT, 12);
		assertEquals(rooms[53 * 6 + 4], p.i("roomIndex"));
		// The player arrives inside the opposite gate, and going right returns to x 12 in room 53.
		assertEquals(100, p.player().x); // inside the right gate
		assertEquals(3, rooms[p.i("roomIndex") * 6]);
		p.tick(1);
		assertTrue(p.shows(0x00ff00, 0, 0, 128, 48)); // Gardens
		p.tick(11);
		assertTrue(p.shows(colour("/W5.png", 78 - 40), 0, 0, 128, 96)); // the Gardens' floor, room 52's style
		p.place(100, 40);
		p.hold(Canvas.RIGHT, 3);
		assertEquals(53, p.i("roomIndex"));
		assertEquals(12, p.player().x);
	}

	@Test
	public void theTwentyFifthRoomOrTheWayOutCompletesTheGame() throws Exception {
		Play p = game();
		// The next room entered is the 25th, which brings the credits for 601 frames and then Game
		// Over.
		Play.set(p.screen, "roomsVisited", Integer.valueOf(24));
		p.hold(Canvas.LEFT, 12);
		assertTrue(((Boolean) Play.get(p.screen, "showingCredits")).booleanValue());
		p.tick(601);
		assertFalse(((Boolean) Play.get(p.screen, "showingCredits")).booleanValue());
		p.tick(1);
		assertTrue(p.shows(0xff0000, 0, 0, 128, 16)); // Game Over

		Play q = game();
		q.enter(0);
		q.tick(11); // North Tower
		q.place(48, 18);
		// Room 0's top gate has no room behind it, so leaving through it completes the game too.
		q.hold(Canvas.UP, 6); // room 0's top gate leads out
		assertTrue(((Boolean) Play.get(q.screen, "showingCredits")).booleanValue());
	}

	@Test
	public void hidingTheCanvasPausesAndAnyKeyResumes() throws Exception {
		// The loop runs here, so the test waits up to five seconds for it to start.
		Play p = Play.start(false);
		Display display = Display.getDisplay(p.castle);
		for (int i = 0; i < 250 && !((Boolean) Play.get(p.screen, "started")).booleanValue(); i++)
			Thread.sleep(20);
		display.setCurrent(new Form("Other"));
		assertTrue(waitFor(p, true));
		display.setCurrent(p.canvas);
		// Showing the canvas again does not resume; only a key press does.
		Thread.sleep(200);
		assertTrue(((Boolean) Play.get(p.screen, "paused")).booleanValue());
		p.canvas.keyPressed(p.canvas.getKeyCode(Canvas.RIGHT));
		assertTrue(waitFor(p, false));

		// A pause from the phone followed by startApp resumes the screen, but play waits for a key
		// as before.
		p.castle.pauseApp();
		p.castle.startApp();
		assertTrue(((Boolean) Play.get(p.screen, "paused")).booleanValue());
		p.canvas.keyPressed(p.canvas.getKeyCode(Canvas.UP));
		assertTrue(waitFor(p, false));
		// Stops the loop so it does not run on into later tests.
		p.screen.stop();
	}

	private static boolean waitFor(Play p, boolean paused) throws Exception {
		// Polls every 20 ms, up to two seconds.
		for (int i = 0; i < 100; i++) {
			if (((Boolean) Play.get(p.screen, "paused")).booleanValue() == paused)
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void enemiesAppearAndMoveInsideTheRoomAndGuardiansCircle() throws Exception {
		Play p = game();
		Sprite guardian = p.sprites()[2];
		int gx = guardian.x, gy = guardian.y;
		p.tick(3);
		assertFalse(guardian.x == gx && guardian.y == gy);
		// After eight frames the guardian has gone round its circle and is back where it began.
		p.tick(5);
		assertEquals(gx, guardian.x);
		assertEquals(gy, guardian.y);

		Sprite walker = new Sprite(16, 40, 24);
		walker.dx = -3;
		p.sprites()[3] = walker;
		p.tick(1);
		// A walker that would cross the left wall at x 16 turns there, and its counter restarts at
		// 0.
		assertEquals(16, walker.x); // turned at the wall
		assertEquals(0, walker.counter);

		// A seeded random source lets enemies appear; health is refilled each frame so the player
		// cannot die over the 400 frames.
		Play.set(p.screen, "random", new Random(7));
		p.sprites()[3] = null;
		boolean moved = false;
		for (int i = 0; i < 400; i++) {
			Play.set(p.screen, "health", Integer.valueOf(64));
			Sprite before = p.sprites()[4];
			int bx = before == null ? -1 : before.x, by = before == null ? -1 : before.y;
			p.tick(1);
			Sprite sp = p.sprites()[4];
			if (sp != null && sp.frame >= 24) {
				assertTrue(sp.x >= 16 && sp.x <= 96 && sp.y >= 16 && sp.y <= 64);
				// Moving counts only when the same sprite changes position between two frames, not
				// when a new one appears.
				moved |= sp == before && (sp.x != bx || sp.y != by);
			}
		}
		assertTrue(moved);
	}
}
