import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//## Draws the game screen on a canvas and handles key events.

public class GameScreen implements Runnable, GameHost {

	private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	private static int smallFontHeight = smallFont.getHeight();
	
	private static int largeFontHeight = largeFont.getHeight();
 
	private static final String[] areaNames = { "Cellar", "Dungeons", "Castle", "Gardens", "North Tower", "South Tower", "Watch Tower" };
	
	private static final int[] areaColors= { 0xff00ff, 0xff0000, 0x0088ff, 0x00ff00, 0x00ffff, 0x00ffff, 0x00ffff };
	
	private static final int[] messageColors = { 
		0xff0000, 
		0xffff00, 0xffff00, 0xffff00, 0xffff00, 0xffff00, 0xff0000, 
		0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
		0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
		0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00,
		0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00 
	};

	private static RecordStore saveStore = null;
	
	private Castle midlet; /// Reference to the game app for quitting
	
	private Canvas canvas; /// The canvas that is displayed
	
	private GameListener listener; /// Receives game events
	
	private volatile Thread gameThread = null; /// Thread used during game
	
	private boolean started = false; /// Has the game been started?
	
	private volatile boolean paused = false; /// Is the game paused?
	
	private boolean gameOver = false; /// Is the game over?
	
	private boolean showingCredits = false; /// Are we showing credits at end
	
	private boolean newHighScore = false;  /// Did we make a new high score?
	
	private int gameOverTimer = 0; /// Counter for game-over screen
	
	private int creditsTimer = 0; /// Counter for credits
	
	private int restartDelay = 0;
	
	private int viewX, viewY; /// Origin of room in canvas
	
	private Random random = new Random(); // Random number generator for game
	
	private Image backBuffer; /// Off-screen buffer

	private Graphics bufferGraphics;
	
	private int viewWidth, viewHeight;
	
	private int dirtyFlags; /// Describes what parts of the HUD need redraw

	private Image[] tileImages; /// The tile images (only two)
	
	private byte[] tileImageIndex; /// Index of image (0 or 1)
	
	private byte[] tileOffsetX; /// X offset of each tile
	
	private byte[] tileOffsetY; /// Y offset of each tile
	
	private byte[] tileFlags; /// Flags tiles with special properties like lethal
	
	private byte[] roomData; /// Area, layout and exit rooms of each room

	private byte[] roomTiles; /// Encoded room data
	
	private byte[] weaponPositions; /// Room and position of each weapon item
	
	private byte[] itemPositions; /// Room and position of each item
	
	private byte[] guardianData; // 28 x three byte records
	
	private short[] itemSlots; /// Maps roomIndex + offset to item index 
	
	private byte[] guardianSlots; // Maps roomIndex + offset to guardianIndex
	
	private byte[][] tileMap;
	
	private byte[] exitRooms; /// Top, bottom, left, right exit rooms
	
	private boolean[][] dirtyTiles;

	private byte[] dirtyX = new byte[49]; // Redraw queue X
	
	private byte[] dirtyY = new byte[49]; // Redraw queue Y

	private int dirtyHead = 0; // Head of redraw queue

	private int dirtyTail = 0; // Tail of redraw queue

	private boolean stepToggle = false; // Used to cycle foot image

	////////////////////////////////////////////////////////////////////////
	// These values are saved with the game
	////////////////////////////////////////////////////////////////////////

	private Sprite player = new Sprite(48, 40, 8);

	private Sprite[] sprites = { 
			null, null, null, null, null, null, null, player
	};

	private boolean roomChanged = true;

	private int currentArea = -1;

	private int facing = 0;

	private int inputMask = 0;

	private int score = 0;

	private int health = 64;

	private int lives = 3;

	private boolean fireRequested = false;

	private boolean dying = false;

	private int roomIndex = 53; // Start room

	private int[] weaponTypes = { 35, 35, 35, 35 };

	private int weaponCursor = 0;

	private int weaponsFound = 0;

	private byte[] treasureBits;

	private byte[] guardianBits;

	private byte[] roomBits;

	private int treasuresFound = 0;

	private int extraFound = 0;

	private int guardiansDefeated = 0;

	private int roomsVisited = 0;

	private int weaponLayout;

	private int frameCounter = 0;
	
	private byte stepCount = 0;
	
	private byte spare = 0;

	// Bit masks for 8-bit bytes
	private final static byte[] bitMasks = { 
			0x01, 0x02, 0x04, 0x08, 
			0x10, 0x20, 0x40, (byte) 0x80
	};

	// Clear masks for 8-bit bytes
	private final static byte[] clearMasks = { 
			(byte)0xfe, (byte)0xfd, (byte)0xfb, (byte)0xf7, 
			(byte)0xef, (byte)0xdf, (byte)0xbf, (byte)0x7f 
	};

	/**
	 * Create a new game screen drawn on the given canvas.
	 * 
	 * @param midlet the game app 
	 * @param canvas the canvas to draw on
	 * @param listener the listener for game events
	 * @param restore whether to restore the saved game
	 */
	public GameScreen(Castle midlet, GameListener listener, Canvas canvas, boolean restore)
		throws IllegalStateException
	{
		this.midlet = midlet;

		this.listener = listener;

		this.canvas = canvas;

		// Centres the 128x128 view; a 176x208 canvas gives viewX 24, viewY 40.
		viewX = (canvas.getWidth() - 128) / 2;

		viewY = (canvas.getHeight() - 128) / 2;

		if (viewX < 0)
			viewX = 0;

		if (viewY < 0)
			viewY = 0;
		
		try {
			loadRoomData();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		tileMap = new byte[6][];
		
		dirtyTiles = new boolean[6][];
		
		for(int i = 0; i < 6; i++) {
			tileMap[i] = new byte[8];
			dirtyTiles[i] = new boolean[8];
		}
		
		exitRooms = new byte[4];

		// One entry per tile 0-79. Bit 1 is solid, 2 treasure, 4 harmful, 16 weapon pickup, 32
		// harmful with bounce-back, 64 food.
		tileFlags = new byte[] { 
				0, 1, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 
				2, 2, 2, 2, 0, 0, 0, 0, // Treasure
				4, 4, 4, 4, 32, 32, 32, 32, // Harmful
				64, 64, 64, 8, 16, 16, 16, 16, // Food, weapons
				0, 0, 0, 0, 0, 0, 0, 0, // Gates
				1, 1, 1, 1, 0, 0, 0, 0, // Corners
				1, 1, 1, 1, 1, 1, 1, 1, // Walls
				1, 1, 1, 1, 1, 1, 1, 1, 
				1, 1, 1, 1, 0, 0, 0, 0 // Floor
		};

		// The view is at most 128 x 128
		viewWidth = canvas.getWidth();

		if (viewWidth > 128)
			viewWidth = 128;

		viewHeight = canvas.getHeight();

		if (viewHeight > 128)
			viewHeight = 128;

		backBuffer = Image.createImage(viewWidth, viewHeight);

		bufferGraphics = backBuffer.getGraphics();

		loadImages();
		
		// Sizes match the save layout: 132 bits (17 bytes) for items 0-127 and weapons 128-131, 4
		// bytes for 28 guardians, 16 bytes for 128 rooms.
		treasureBits = newBitSet(132);
		
		guardianBits = newBitSet(28);
		
		roomBits = newBitSet(128);
		
		// Masking with 255 keeps the value non-negative before the modulo, giving 0-4.
		weaponLayout = (random.nextInt() & 255) % 5;

		// The save must be loaded before the slot tables are built, because they depend on the
		// restored weaponLayout and guardianBits. loadGame also calls loadRoom, so tileMap and
		// exitRooms are allocated above first.
		if (restore) {
			if (!loadGame()) {
				throw new IllegalStateException("Invalid saved game");
			}
		}
		
		for(int i = 0; i < 256; i++)
			itemSlots[i] = -1;
		
		// Each item has a (room, offset) pair in itemPositions. The first item of a room takes slot
		// room and a second one slot room + 128, which spawnItem(0) and spawnItem(128) read back.
		for(int i = 0, j = 0; i < 128; i++) {
			int index = itemPositions[j];
			if (itemSlots[index] != -1) index += 128;
			itemSlots[index] = (short)i;
			j += 2;
 		}
		
		// Only one of five weapon layouts is used per game. weaponLayout (0-4) selects eight bytes
		// of weaponPositions; layout 2 uses bytes 16-23. Weapons take item numbers 128-131.
		for(int i = 0, j = weaponLayout * 8; i < 4; i++) {
			int index = weaponPositions[j];
			if (itemSlots[index] != -1) index += 128;
			itemSlots[index] = (short)(i + 128);
			j += 2;
		}

		for(int i = 0; i < 256; i++)
			guardianSlots[i] = -1;

		// Guardian records are three bytes: first room, second room, type and flags. Defeated
		// guardians are left out, and a guardian spanning two rooms is entered for both.
		for(int i = 0, j = 0; i < 28; i++) {
			if (!getBit(guardianBits, i)) {
				int index = guardianData[j];
				if (guardianSlots[index] != -1) index += 128;
				guardianSlots[index] = (byte)i;
				int second = guardianData[j + 1];
				if (second != index) {
					if (guardianSlots[second] != -1) second += 128;
					guardianSlots[second] = (byte)i;
				}
			}
			j += 3;
		}

		dirtyFlags = 0x0f;
		
		// A restored game skips setupRoom because the sprites come from the save. Only the area
		// image, tiles and HUD are redrawn.
		if (restore) {
			reloadArea();
			redrawDirty();
			drawHud();
			canvas.repaint();
		} else {
			setupRoom();
		}
	}

	private void loadImages() {
		tileImages = new Image[2];
		
		// Map<tile, index> 80 tiles
		tileImageIndex = new byte[80];
		
		// Map<tile, x offset in image>
		tileOffsetX = new byte[80];
		
		// Map<tile, y offset in image>
		tileOffsetY = new byte[80];

		loadImage("/G.png", 1, 8, 8, 4);
	
		loadAreaImage();
	}
	
	private void loadAreaImage() {
		String imageName = "/W4.png";
		
		if (currentArea == 0 || currentArea == 1) 
			imageName = "/W1.png";
		else if (currentArea == 2) 
			imageName = "/W3.png";
		else if (currentArea == 3) 
			imageName = "/W5.png";
		
		loadImage(imageName, 0, 40, 8, 5);
	}
	
	private void readFully(DataInputStream input, byte[] buffer) throws IOException {
		int bytesRead = 0;
		while (bytesRead < buffer.length) {
			int result = input.read(buffer, bytesRead, buffer.length - bytesRead);
			bytesRead += result;
			if (result == -1) {
				throw new IOException("Error reading room data");
			}
		}
	}
	
	private void loadRoomData() throws IOException {
		InputStream rawStream = getClass().getResourceAsStream("/R.dat");
		if (rawStream == null) {
			throw new IOException("Room data not found");
		}
		DataInputStream input = new DataInputStream(rawStream);
		// R.dat sections in order: 768 bytes of room records (128 x 6), 2048 layout bytes, 40
		// weapon position bytes (5 sets of 4 pairs), 256 item bytes (128 pairs), 84 guardian
		// bytes.
		roomData = new byte[768];
		readFully(input, roomData);
		roomTiles = new byte[2048];
		readFully(input, roomTiles);
		weaponPositions = new byte[40];
		readFully(input, weaponPositions);
		itemPositions = new byte[256];
		readFully(input, itemPositions);
		guardianData = new byte[84]; // 28 * 3
		readFully(input, guardianData);
		input.close();
		itemSlots = new short[256];
		guardianSlots = new byte[256];
	}
	
	/**
	 * Tiles are numbered row by row from ti: G.png gives tiles 8-39 and the area sheet tiles
	 * 40-79. Offsets are at most 112 pixels, so they fit in a byte.
	 */
	private void loadImage(String name, int index, int ti, int cols, int rows) {
		try {
			tileImages[index] = Image.createImage(name);
			for(int j = 0; j < rows; j++)
				for(int i = 0; i < cols; i++) {
					tileImageIndex[ti] = (byte) index;
					tileOffsetX[ti] = (byte) (i * 16);
					tileOffsetY[ti] = (byte) (j * 16);
					ti++;
				}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void drawGradient(int x, int y) {
		// The grey rises by 5 per pixel row: 0-75 for the row at 0x60, 80-155 for the row at 0x70.
		int c = (y - 0x60) * 5;
		for(int i = 0; i < 16; i++) {
			bufferGraphics.setColor(c, c, c);
			bufferGraphics.fillRect(x, y++, 64, 1);
			c += 5;
		}
	}

	private void drawScore() {
		drawGradient(0,0x60); 
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.setFont(largeFont);
		bufferGraphics.drawString(Integer.toString(score),
			1, 0x60, Graphics.LEFT | Graphics.TOP);
	}

	private void markScoreDirty() {
		dirtyFlags |= 1;
		repaintView();
	}

	private void drawHealth() {
		drawGradient(64, 0x60);
		bufferGraphics.setColor(0xff0000);
		if (health > 0)
			bufferGraphics.fillRect(64, 0x66, health, 4);
	}

	private void markHealthDirty() {
		dirtyFlags |= 2;
		repaintView();
	}

	private void drawWeapons() {
		drawGradient(0, 0x70);
		for(int i = 0; i < 4; i++)
			if (getBit(treasureBits, i + 128))
				drawTile(36 + i, i * 16, 0x70);
	}

	private void markWeaponsDirty() {
		dirtyFlags |= 4;
		repaintView();
	}

	private void drawLives() {
		drawGradient(64, 0x70);
		// Icons run right to left from x 112; three lives use 112, 96 and 80.
		for(int i = 0; i < lives; i++)
			drawTile(8, 0x70 - i * 16, 0x70);
	}

	private void markLivesDirty() {
		dirtyFlags |= 8;
		repaintView();
	}

	private void repaintView() {
		canvas.repaint(viewX, viewY, 128, 128);
	}

	/**
	 * The queue holds 49 entries, but dirtyTiles lets each of the 48 cells in only once, so the
	 * tail cannot catch up with the head.
	 */
	private void markDirty(int x, int y) {
		if (!dirtyTiles[y][x]) {
			dirtyTiles[y][x] = true;
			dirtyY[dirtyTail] = (byte) y;
			dirtyX[dirtyTail] = (byte) x;
			dirtyTail++;
			if (dirtyTail == 49)
				dirtyTail = 0;
		}
	}

	private void markAllDirty() {
		dirtyTail = dirtyHead = 0;
		
		for(int j = 0; j < 6; j++) 
			for(int i = 0; i < 8; i++) {
				dirtyTiles[j][i] = true;
				dirtyY[dirtyTail] = (byte) j;
				dirtyX[dirtyTail++] = (byte) i;
			}
	}

	/**
	 * A sprite covers at most 2x2 cells. Marking the cells under its four corners erases its old
	 * image on the next redraw.
	 */
	private void markSpriteDirty(Sprite sp) {
		markDirty(sp.x / 16, sp.y / 16);
		markDirty((sp.x + 15) / 16, sp.y / 16);
		markDirty(sp.x / 16, (sp.y + 15) / 16);
		markDirty((sp.x + 15) / 16, (sp.y + 15) / 16);
	}

	/**
	 * Called before anything moves, so the cells under the old positions of slots 2-7 are redrawn.
	 */
	private void markSpritesDirty() {
		for(int i = 2; i < 8; i++) {
			Sprite sp = sprites[i];
			if (sp != null)
				markSpriteDirty(sp);
		}
	}

	// Draw a 16x16 tile from the tile images.
	private void drawTile(int ti, int x, int y) {
		// The clip limits drawing to one tile. The whole sheet is drawn shifted so the wanted tile
		// lands at x, y.
		bufferGraphics.setClip(x, y, 16, 16);
		bufferGraphics.drawImage(tileImages[tileImageIndex[ti]],
			x - tileOffsetX[ti], y - tileOffsetY[ti], Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setClip(0, 0, 128, 128);		
	}

	private void drawCell(int x, int y) {
		byte tileIndex = tileMap[y][x];
		// Tiles below 8 are drawn as a fill in the current color.
		if (tileIndex >= 8) {
			drawTile(tileIndex, x * 16, y * 16);
		} else {
			bufferGraphics.fillRect(x * 16, y * 16, 16, 16);
		}
	}

	/**
	 * Cells are redrawn first, then sprites in slot order, so the player in slot 7 is drawn on
	 * top.
	 */
	private void redrawDirty() {
		while(dirtyHead != dirtyTail) {
			byte dx = dirtyX[dirtyHead];
			byte dy = dirtyY[dirtyHead];
			drawCell(dx, dy);
			dirtyTiles[dy][dx] = false;
			dirtyHead++;
			if (dirtyHead == 49)
				dirtyHead = 0;
		}

		for(int i = 0; i < 8; i++) {
			Sprite sp = sprites[i];
			if (sp != null) {
				drawTile(sp.frame, sp.x, sp.y);
			}
		}		
	}

	public void paint(Graphics g) {
		// When the repaint area reaches past the 128x128 view, the borders are cleared to black
		// too.
		if (g.getClipX() < viewX || 
			g.getClipX() + g.getClipWidth() > 128 + viewX ||
			g.getClipY() < viewY ||
			g.getClipY() + g.getClipHeight() > 128 + viewY) {
			g.setColor(0);
			g.fillRect(0, 0, viewX, canvas.getHeight());
			g.fillRect(128 + viewX, 0, viewX, canvas.getHeight());
			g.fillRect(viewX, 0, 128, viewY);
			g.fillRect(viewX, 128 + viewY, 128, viewY);
		}
		g.drawImage(backBuffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
	}	

	private void loseHealth(int amount) {
		health -= amount;
		// Reaching zero starts the explosion. The life is deducted when it ends.
		if (health <= 0) {
			dying = true;
			player.counter = 0;
			listener.onEvent(8, GameListener.DEATH);
			listener.onGameOver();
		}
		markHealthDirty();
	}
	
	private void updateFootsteps() {
		// The start sound plays at step 5 and the end sound at step 10, then the count restarts.
		if (stepCount == 5) {
			listener.onEvent(1, GameListener.FOOTSTEP);
		} else if (stepCount == 10) {
			listener.onEvent(1, GameListener.FOOTSTEP_END);
			stepCount = 0;
		}
	}
	
	//## The main game loop for the screen.

	/**
	 * Run method which does all updates
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		try {
			// Replacing or clearing gameThread makes an older loop exit at its next check.
			while (thread == gameThread) {
				long t0 = System.currentTimeMillis();

				if (!paused) {
					// Hiding the canvas pauses a running game. Nothing advances before it is first
					// shown.
					if (canvas.isShown()) {
						if (!started)
							started = true;
						tick();
					} else if (started) {
						pause();
					}
				}
				
				if (canvas.isShown()) {
					canvas.repaint(viewX, viewY, 128, 128);
					canvas.serviceRepaints();
				}
								
				long time = System.currentTimeMillis() - t0;

				if (time < 50) {
					synchronized (this) {
						wait(50 - time);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * The old sheet is dropped before the new one loads, so both are not held together.
	 */
	private void reloadArea() {
		tileImages[0] = null;
		System.gc();
		loadAreaImage();
		roomChanged = false;
	}

	private void endGame(boolean completed) {
		gameOver = true;
		showingCredits = completed;
		dirtyFlags = 0xff;
		int highScore = SaveStorage.readHighScore();
		newHighScore = score > highScore;
		if (newHighScore) 
			SaveStorage.writeHighScore(score);
	}
	
	private void drawHud() {
		if ((dirtyFlags & 1) != 0)
			drawScore();
		if ((dirtyFlags & 2) != 0)
			drawHealth();
		if ((dirtyFlags & 0x14) != 0)
			drawWeapons();
		if ((dirtyFlags & 0x08) != 0)
			drawLives();
		dirtyFlags = 0;
	}
	
	private void drawCredits() {
		bufferGraphics.fillRect(0, 0, 128, 128);
		bufferGraphics.setFont(largeFont);
		bufferGraphics.setColor(0xff0000);
		int ty = 127 - creditsTimer; 
		// Each '#' ends one line, blank lines included, and messageColors needs a color per line
		// (27 here). Text after the last '#' is not drawn.
		String text =
			  "Castle Phraktus##" 
			+ "This has#"
			+ "been a#"
			+ "demonstration#"
			+ "of#"
			+ "Castle Phraktus##"
			+ "You've seen just#"
			+ "a few of the#"
			+ "locations.#"
			+ "In the full#"
			+ "version, there#"
			+ "are over 120#"
			+ "locations for#"
			+ "you to visit.##"
			+ "Along the way,#"
			+ "you'll find food,#"
			+ "you'll collect#"
			+ "treasure, and#"
			+ "with a bit#"
			+ "of luck,#"
			+ "you'll find#"
			+ "new weapons#"
			+ "to kill the#"
			+ "guardians.#";
		boolean done = false;
		int pt = 0;
		int ci = 0; // text color index
		while(!done) {
			int nt = text.indexOf('#', pt);
			if (nt == -1) {
				done = true;
			} else {
				String line = text.substring(pt, nt++);
				pt = nt;
				// Lines outside the view are skipped but still advance the color and position.
				if (ty > 0 && ty < 127 + largeFontHeight) {
					bufferGraphics.setColor(messageColors[ci]);
					bufferGraphics.drawString(
						line, 64, ty, Graphics.BOTTOM | Graphics.HCENTER);
				}
				ci++;
				ty += largeFontHeight;
			}
		}
	}

	private void drawGameOver() {
		dirtyFlags = 0;
		int y = 0;
		bufferGraphics.fillRect(0, 0, 128, 128);
		bufferGraphics.setFont(largeFont);
		bufferGraphics.setColor(0xff0000);
		bufferGraphics.drawString("Game Over", 64, y,
			Graphics.TOP | Graphics.HCENTER);
		y += largeFontHeight;
		if (newHighScore) {
			bufferGraphics.setColor(0x00ff00);
			bufferGraphics.drawString("New High!", 1, y,
				Graphics.TOP | Graphics.LEFT);
		} else {
			bufferGraphics.setColor(0x00ffff);
			bufferGraphics.drawString("Score", 1, y,
				Graphics.TOP | Graphics.LEFT);
		}			
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(Integer.toString(score), 127, y,
			Graphics.TOP | Graphics.RIGHT);
		y += largeFontHeight + 4;
		bufferGraphics.setFont(smallFont);
		drawTile(17, 0, y);
		bufferGraphics.setColor(0xffff00);
		bufferGraphics.drawString("Treasure", 17, y + 3,
			Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(100 * treasuresFound / 96 + "%", 127,
			y + 3, Graphics.TOP | Graphics.RIGHT);
		y += 17;
		drawTile(8, 0, y);
		bufferGraphics.setColor(0xffff00);
		bufferGraphics.drawString("Exploration", 17, y + 3,
			Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(100 * roomsVisited / 128 + "%", 127,
			y + 3, Graphics.TOP | Graphics.RIGHT);
		y += 17;
		drawTile(28, 0, y);
		bufferGraphics.setColor(0xffff00);
		bufferGraphics.drawString("Guardians", 17, y + 3,
			Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(100 * guardiansDefeated / 28 + "%", 127,
			y + 3, Graphics.TOP | Graphics.RIGHT);
		y += 17;
		drawTile(36, 0, y);
		bufferGraphics.setColor(0xffff00);
		bufferGraphics.drawString("Weapons", 17, y + 3,
			Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(100 * weaponsFound / 4 + "%", 127,
			y + 3, Graphics.TOP | Graphics.RIGHT);
		bufferGraphics.setFont(largeFont);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString("Overall", 1, 127, Graphics.BOTTOM | Graphics.LEFT);
		// Overall divides by 256, the sum of the four maxima 96 + 128 + 28 + 4. For example, 48
		// treasures alone give 100 * 48 / 96 = 50% treasure.
		bufferGraphics.drawString(100 * (treasuresFound + roomsVisited +
			guardiansDefeated + weaponsFound) / 256 + "%", 127, 127,
			Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Process one frame of the game, run about every 50 milliseconds.
	private void tick() {
		// Reset the clip left by earlier drawing
		bufferGraphics.setClip(0, 0, 128, 128);
		// Black, used by the fills in drawCell and the screen clears below.
		bufferGraphics.setColor(0);

		if (showingCredits) {
			drawCredits();
			if (creditsTimer < 600) {
				creditsTimer++;
				if (creditsTimer == 20) {
					listener.onEvent(9, GameListener.SCREEN);
				}
			} else {
				showingCredits = false;
				dirtyFlags = 0xff;
			}
			repaintView();
		} else if (gameOver) {
			// drawGameOver clears dirtyFlags, so the summary is drawn once. The end of the credits
			// sets the flags so it gets drawn.
			if (dirtyFlags != 0)
				drawGameOver();
			// 200 frames at 50 ms keep the summary up about ten seconds before quitting.
			if (gameOverTimer < 200) {
				gameOverTimer++;
				if (gameOverTimer == 20) {
					listener.onEvent(9, GameListener.SCREEN);
				}
			} else {
				stop();
				quit();
			}
		} else {

			// Set when the area changes. The next frame loads the area image, then the area name
			// stays up for ten frames before play resumes.
			if (restartDelay > 0) {
				if (restartDelay == 10)
					reloadArea();
				restartDelay--;
			} else if (lives < 0) {
				// The game ends only once lives drops below zero, so the last life is played at 0.
				endGame(false); // Not completed
				repaintView();
			} else if (roomChanged) {
				bufferGraphics.fillRect(0, 0, 128, 128);
				bufferGraphics.setFont(largeFont);
				bufferGraphics.setColor(areaColors[currentArea]);
				bufferGraphics.drawString(areaNames[currentArea], 64, 48,
					Graphics.BOTTOM | Graphics.HCENTER);
				restartDelay = 10;
				dirtyFlags = 15;
				drawHud();
				repaintView();
			} else {
				
				updateFootsteps();
				
				// At 50 ms per frame, losing 2 every 64 frames drains a full 64 health in about
				// 102 seconds without food.
				frameCounter++;
				
				if (frameCounter == 64) { // Lose health slowly over time
					loseHealth(2);
					frameCounter = 0;
				}
				
				markSpritesDirty();
	
				updatePlayer();
	
				fireWeapon();
	
				updateWeapons();
	
				updateItems();
	
				updateEnemies();
	
				// On entering a new area, the tile redraw is skipped so the area title is drawn on
				// a cleared buffer next frame.
				if (!roomChanged)
					redrawDirty();
	
				drawHud();
	
				repaintView();
			}
		}

		canvas.serviceRepaints();
	}

	//## Handles input events to change the state of the game.

	/**
	 * Process key pressed events for the game
	 * @param keyCode the key pressed
	 */
	public void keyPressed(int keyCode) {
		if (paused && canvas.isShown())
			unpause();
		// inputMask bits: 1 up, 2 down, 4 left, 8 right.
		switch (canvas.getGameAction(keyCode)) {
		case Canvas.LEFT: {
			inputMask |= 4;
			break;
		}
		case Canvas.RIGHT: {
			inputMask |= 8;
			break;
		}
		case Canvas.UP: {
			inputMask |= 1;
			break;
		}
		case Canvas.DOWN: {
			inputMask |= 2;
			break;
		}
		case Canvas.FIRE: {
			fireRequested = true;
			break;
		}
		}
	}

	/**
	 * Process key released events for the game.
	 * @param keyCode the key released
	 */
	public void keyReleased(int keyCode) {
		switch (canvas.getGameAction(keyCode)) {
		case Canvas.UP: {
			// 14, 7, 11 and 13 each clear one bit: up, right, left and down.
			inputMask &= 14;
			break;
		}
		case Canvas.RIGHT: {
			inputMask &= 7;
			break;
		}
		case Canvas.LEFT: {
			inputMask &= 11;
			break;
		}
		case Canvas.DOWN: {
			inputMask &= 13;
			break;
		}
		}
	}

	public void updateEnemies() {
		for(int i = 2; i < 5; i++) {
			Sprite sp = sprites[i];
			
			if (sp == null) { // Consider adding an enemy
				if ((random.nextInt() & 31) == 31) {
					int nx = random.nextInt() & 127; 
					int ny = random.nextInt() & 127;
					// Each empty slot has one chance in 32 per frame. Rejecting values above 80
					// and 48 and then adding 16 keeps spawns inside x 16-96, y 16-64, the same box
					// moving enemies keep to.
					if (nx > 80 || ny > 48) continue;
					nx += 16;
					ny += 16;
					if ((tileFlagsAt(nx, ny) & 1) == 0) sprites[i] = new Sprite(nx, ny, 20);
				}
			} else {
				// Animate appearing and exploding enemies
				if (sp.frame < 22) {
					// Frames 20 and 21 are the appearing animation. After about 17 frames the
					// enemy becomes one of the moving types 24-27.
					sp.frame ^= 1;
					if (sp.counter++ > 16)
						// Become a moving enemy
						sp.frame = 24 + (random.nextInt() & 3);
				} else if (sp.frame < 24) {
					// Frames 22 and 23 are the explosion, which lasts nine frames before the slot
					// is freed.
					sp.frame ^= 1;
					if (++sp.counter > 8) {
						// Explosion finished
						markSpriteDirty(sp);
						sprites[i] = null; 
					}
				}

				// Guardians ignore walls and bounds. The counter cycles 0-7, changing dx or dy
				// every second frame. Starting from dy -1, the eight steps sum to zero, so a
				// guardian circles back to its start.
				if (sp.frame >= 28) {
					if (sp.counter == 0) {
						sp.dx = 1;
					} else if (sp.counter == 2) {
						sp.dy = 1;
					} else if (sp.counter == 4) {
						sp.dx = -1;
					} else if (sp.counter == 6) {
						sp.dy = -1;
					} 
					sp.x += sp.dx;
					sp.y += sp.dy;
					sp.counter = (sp.counter + 1) & 7;
				} else if (sp.frame >= 24) {
					int nx = sp.x + sp.dx;
					int ny = sp.y + sp.dy;
					// Move enemy unless colliding
					if (nx >= 16 && ny >= 16 &&
						nx <= 96 && ny <= 64 &&
						(tileFlagsAt(nx, ny) & 1) == 0) {
						sp.x = nx;
						sp.y = ny;
				    } else {
						// Find new direction
						sp.counter = 8;
				    }
					// A blocked move sets counter to 8, so a new random direction (each axis -3 to
					// 3) is picked this same frame. Otherwise a direction lasts nine frames.
					if (++sp.counter > 8) {
						sp.counter = 0;
						sp.dx = (random.nextInt() & 3) - (random.nextInt() & 3);
						sp.dy = (random.nextInt() & 3) - (random.nextInt() & 3);
					}
				} 
			}
		}
	}
	
	private void killGuardian(int index) {
		int ti = index * 3;
		for(int n = 0; n < 2; n++) {
			int slot = guardianData[ti++];
			// The entry may sit at room or room + 128, so both are checked, and only entries still
			// holding this guardian are cleared.
			if (guardianSlots[slot] != index) slot += 128;
			if (guardianSlots[slot] == index) guardianSlots[slot] = -1;
		}
		if (!setBit(guardianBits, index, true)) guardiansDefeated++;
	}

	/**
	 * Update the position and collisions of the weapon sprites.
	 */
	public void updateWeapons() {
		for(int i = 5; i < 7; i++) {
			Sprite sp = sprites[i];
			if (sp != null) {
				// Move the weapon and test for collisions
				int nx = sp.x + sp.dx;
				int ny = sp.y + sp.dy;
				// The bounds are tested before tileFlagsAt, so it only sees positions on the map.
				if (nx < 0 || ny < 0 ||
					nx > 112 || ny > 80 || 
					(tileFlagsAt(nx, ny) & 1) != 0) {
					markSpriteDirty(sp);
					sprites[i] = null;
				} else {
					sp.x = nx;
					sp.y = ny;

					for(int j = 2; j < 5; j++) {
						Sprite esp = sprites[j];
						if (esp != null && esp.frame >= 24) {
							if (overlaps(nx, ny, esp)) { // Enemy hit
								// Weapon frames are 36-39 and guardian frames 28-31, so a weapon
								// matches the guardian eight frames below it.
								if (esp.frame < 28 || // Ordinary enemy
									sp.frame == 39 || // Weapon 39 kills any guardian
									(sp.frame - esp.frame) == 8) { // Weapon matches guardian

									if (esp.frame >= 28) { // Kill guardian
										killGuardian(esp.index);
										listener.onEvent(6, GameListener.GUARDIAN_KILL);
										score += 300;
									} else {
										listener.onEvent(6, GameListener.ENEMY_KILL);
										// Enemy types 24-27 score 15, 22, 29 and 36.
										score += ((esp.frame - 24) * 7 + 15);
									}
				
									esp.frame = 22;
									esp.counter = 0;
									
									markSpriteDirty(sp);
									sprites[i] = null;

									markScoreDirty();
								}
							}
						} 
					}
				}
			}
		}
	}

	// Animate item sprites
	public void updateItems() {
		for(int i = 0; i < 2; i++) {
			
			Sprite sp = sprites[i];
			if (sp != null && sp.frame < 20) {
				// Treasure frames flip for the first four frames of every 64. An even number of
				// flips restores the original frame.
				if (sp.counter++ < 4) {
					sp.frame ^= 1;
					markSpriteDirty(sp);
				} 
				sp.counter = sp.counter & 63;
			}
		}
	}
	
	private void fireWeapon() {
		if (fireRequested) {
			fireRequested = false;
			// At most two shots fly at once, in slots 5 and 6. A press while both are busy is
			// dropped.
			int slot = sprites[5] == null ? 5 : (sprites[6] == null ? 6 : 0);
			if (slot != 0) {
				sprites[slot] = new Sprite(player.x, player.y, weaponTypes[weaponCursor++]);
				weaponCursor &= 3;
				Sprite sp = sprites[slot];
				// Shots move 10 pixels per frame. Facing 0 is down, 1 up, 2 right, 3 left.
				sp.dx = (facing == 2 ? 10 : 0) - (facing == 3 ? 10 : 0);
				sp.dy = (facing == 0 ? 10 : 0) - (facing == 1 ? 10 : 0);
				listener.onEvent(4, GameListener.FIRE);
			}
		}
	}
	
	private void decayDx() {
		if (player.dx > 0) player.dx--;
		else if (player.dx < 0) player.dx++;
	}
	
	private void decayDy() {
		if (player.dy > 0) player.dy--;
		else if (player.dy < 0) player.dy++;
	}
	
	public void updatePlayer() {
		
		// After a 16-frame explosion the player loses a life and restarts the current room at full
		// health.
		if (dying) {
			// Animate explosion
			if (++player.counter >= 16) {
				lives--;
				health = 64;
				markHealthDirty();
				markLivesDirty();
				dying = false;
				facing = 0;
				player.dx = player.dy = 0;
				player.frame = 8;
				setupRoom();
			} else player.frame = 20 + (player.counter % 4);
			return;
		}

		// Apply thrust and decay to catch up with input
		if ((inputMask & 1) != 0) {
			// Speed changes by one per frame up to 4 either way and decays to zero without input.
			if (player.dy > -4) player.dy--; 
		} else if ((inputMask & 2) != 0) {
			if (player.dy < 4) player.dy++;
		} else decayDy();
		
		if ((inputMask & 4) != 0) {
			if (player.dx > -4) player.dx--;
		} else if ((inputMask & 8) != 0) {
			if (player.dx < 4) player.dx++;
		} else decayDx();

		byte f;

		int nx, ny;

		// Coerce speed x and y so that a collision and slide can happen
		for(;;) {

			// Each blocked attempt moves both speed components one step toward zero. The loop
			// therefore ends when a free spot is found or the player has stopped.
			boolean move = (player.dx != 0 || player.dy != 0);

			nx = player.x + player.dx;

			ny = player.y + player.dy;

			f = tileFlagsAt(nx, ny);

			if ((f & 1) == 0)
				break; // Not blocked so move
			decayDx();
			decayDy();
			if (!move) break;
		}

		if (player.dx == 0 && player.dy == 0) {
			stepCount = 0;
		} else {
			stepToggle = !stepToggle;
			stepCount++;
		}

		// Slots 0-4 (items and enemies) are checked. Appearing and exploding frames 20-23 have no
		// flags and do nothing.
		if ((f & 1) == 0) { // Not blocked: check pickups and exits

			for(int i = 0; i < 5; i++) {

				Sprite sp = sprites[i];

				if (sp != null && overlaps(nx, ny, sp)) {
					// Treasure
					byte flags = tileFlags[sp.frame];
					if ((flags & 2) != 0) { 
						sprites[i] = null;
						markSpriteDirty(sp);
						// setBit returns the previous bit, so each treasure is counted once.
						if (!setBit(treasureBits, sp.index, true)) treasuresFound++;
						score += 250;
						markScoreDirty();
						listener.onEvent(5, GameListener.TREASURE);
					} else if ((flags & 64) != 0) { // Food sprite collected 
						sprites[i] = null;
						markSpriteDirty(sp);
						if ((health += 10) > 64) health = 64;
						// Marking the food stops it from respawning; it is not counted.
						setBit(treasureBits, sp.index, true);
						markHealthDirty();
						score += 75;
						markScoreDirty();
						listener.onEvent(3, GameListener.FOOD);
						
					} else if ((flags & 16) != 0) { // Weapon collected
						sprites[i] = null;
						markSpriteDirty(sp);
						// fireWeapon cycles the four slots. After the first weapon, shots
						// alternate between 35 and the new one; the second and third weapons
						// replace slots 3 and 2, and the fourth replaces all four.
						weaponsFound++;
						// Map the new weapon into the slots
						if (weaponsFound == 1) 
							weaponTypes[1] = weaponTypes[3] = sp.frame;
						else if (weaponsFound == 2)
							weaponTypes[3] = sp.frame;
						else if (weaponsFound == 3) 
							weaponTypes[2] = sp.frame;
						else weaponTypes[0] = weaponTypes[1] = weaponTypes[2] = weaponTypes[3] = sp.frame;

						if (!setBit(treasureBits, sp.index, true)) extraFound++;
						markWeaponsDirty();
						score += 2000;
						markScoreDirty();
						listener.onEvent(9, GameListener.WEAPON_PICKUP);
						
					} else if ((flags & 4) != 0) { // Harmful sprite
						loseHealth(1);
						listener.onEvent(7, GameListener.HURT);
					} else if ((flags & 32) != 0) { // Bounce back and take more health
						// Reverse momentum
						player.dx = -player.dx;
						player.dy = -player.dy; 
						// Stay at the old position
						nx = player.x;
						ny = player.y;
						loseHealth(3);
						listener.onEvent(7, GameListener.HURT);
					}
				}
			}

			// The player lands just inside the opposite edge of the new room: a top exit lands at
			// y 68, bottom at y 12, left at x 100, right at x 12.
			if (ny < 8) {
				ny = 4 * 16 + 4;
				changeRoom(exitRooms[0]);
			} else if (ny > 8 * 9) {
				ny = 12;
				changeRoom(exitRooms[1]);
			} else if (nx < 8) {
				nx = 6 * 16 + 4;
				changeRoom(exitRooms[2]);
			} else if (nx > 8 * 13) {
				nx = 12;
				changeRoom(exitRooms[3]);
			} 

			player.y = ny;
			player.x = nx;

		}

		// With several keys held, right wins over left, then down, then up. Frames 8-15 hold two
		// step images per facing.
		if ((inputMask & 8) != 0)
			facing = 2;
		else if ((inputMask & 4) != 0)
			facing = 3;
		else if ((inputMask & 2) != 0)
			facing = 0;
		else if ((inputMask & 1) != 0)
			facing = 1;
		player.frame = 8 + facing * 2 + (stepToggle ? 1 : 0);
	}

	private byte tileFlagsAt(int x, int y) {
		// Samples four points inset two pixels from the 16x16 sprite, giving a 12x12 collision box
		// whose touched tiles' flags are combined. x must stay within -2 to 114 and y within -2 to
		// 82 for the indices to stay inside the 8x6 map.
		return (byte) (tileFlags[tileMap[(y +  2) / 16][(x +  2) / 16]] |
					   tileFlags[tileMap[(y +  2) / 16][(x + 13) / 16]] |
					   tileFlags[tileMap[(y + 13) / 16][(x +  2) / 16]] |
					   tileFlags[tileMap[(y + 13) / 16][(x + 13) / 16]]);

	}

	private boolean overlaps(int x, int y, Sprite other) {
		// A limit of 12 pixels on both axes means the 16-pixel boxes overlap by at least four
		// pixels.
		return Math.abs(x - other.x) <= 12 && Math.abs(y - other.y) <= 12;
	}

	// Decode a room into the 6x8 tile map. Decoding takes a little CPU
	// but re-uses the room data to minimize size of the game.
	private void loadRoom() {
		// Each room record is six bytes: area, layout flags, then the top, bottom, left and right
		// exit rooms.
		int rd = roomIndex * 6;

		byte areaIndex = roomData[rd++];

		if (areaIndex != currentArea) {
			currentArea = areaIndex;
			roomChanged = true;
		}

		byte flags = roomData[rd++];

		for(int i = 0; i < 4; i++)
			exitRooms[i] = roomData[rd++];

		byte[] evenFloor = { 76, 77, 76, 78 };
		byte[] oddFloor = { 76, 77, 77, 79 };

		// The low six bits pick a 64-byte block of roomTiles, so rooms naming the same block share
		// a layout. The top two bits pick the variant 0-3.
		int rt = ((flags & 63) * 64);

		int variant = (flags & 192) >> 6;

		// Cells outside the room stay tile 1, which is solid and drawn as a plain fill.
		for(int i = 0; i < 6; i++)
			for(int j = 0; j < 8; j++)
				tileMap[i][j] = 1;

		byte dimensions = roomTiles[rt++];

		// Width and height are always even (width 0-14, height 0-6), so the 2x2 floor pattern
		// fills the room exactly. The room is centred: rw 6 gives columns 1 to 6.
		int rw = dimensions & 0xe;
		int rh = (dimensions >> 4) & 0x6;

		int rx1 = (8 - rw) / 2;
		int ry1 = (6 - rh) / 2;
		int rx2 = rx1 + rw - 1;
		int ry2 = ry1 + rh - 1;

		byte gates = roomTiles[rt++];

		byte floorStyles = roomTiles[rt++];

		// Floor style chosen by the room variant
		int style = (floorStyles >>> (variant * 2)) & 3;

		for(int j = 0; j < rh; j += 2) {
			for(int k = 0; k < rw; k += 2) {
				tileMap[ry1 + j + 1][rx1 + k + 1] = tileMap[ry1 + j][rx1 + k] = evenFloor[style];
				tileMap[ry1 + j + 1][rx1 + k] = tileMap[ry1 + j][rx1 + k + 1] = oddFloor[style];
			}
		}

		for(int i = 0; i < rw; i++) {
			tileMap[ry1][i + rx1] = 56;
			tileMap[ry2][i + rx1] = 57;
		}
		for(int i = 0; i < rh; i++) {
			tileMap[i + ry1][rx1] = 58;
			tileMap[i + ry1][rx2] = 59;
		}

		tileMap[ry1][rx1] = 48;
		tileMap[ry1][rx2] = 49;
		tileMap[ry2][rx1] = 50;
		tileMap[ry2][rx2] = 51;

		// Gate bits 1, 2, 4 and 8 open the middle of the top, bottom, left and right walls. Bits
		// 16-128 open extra top and bottom gates at columns 1-2 and 5-6.
		if ((gates & 1) != 0) {
			tileMap[ry1][3] = 40;
			tileMap[ry1][4] = 41;
		}
		if ((gates & 2) != 0) {
			tileMap[ry2][3] = 42;
			tileMap[ry2][4] = 43;
		}
		if ((gates & 4) != 0) {
			tileMap[2][rx1] = 44;
			tileMap[3][rx1] = 45;
		}
		if ((gates & 8) != 0) {
			tileMap[2][rx2] = 46;
			tileMap[3][rx2] = 47;
		}

		if ((gates & 16) != 0) {
			tileMap[ry1][1] = 40;
			tileMap[ry1][2] = 41;
		}

		if ((gates & 32) != 0) {
			tileMap[ry1][5] = 40;
			tileMap[ry1][6] = 41;
		}

		if ((gates & 64) != 0) {
			tileMap[ry2][1] = 42;
			tileMap[ry2][2] = 43;
		}

		if ((gates & 128) != 0) {
			tileMap[ry2][5] = 42;
			tileMap[ry2][6] = 43;
		}

		int sx;

		int sy, runHeight;

		int run = 0;

		// Variant that the following runs apply to (0 = all variants)
		int layer = 0;

		byte header;

		// Run records follow the room header. A byte whose low nibble is zero selects the variant
		// (bits 5-6) for the runs after it, 0 meaning every variant, and byte 16 ends the list.
		// Otherwise the low nibble is the run width and bits 4-6 the start column. The next byte
		// gives the height (low nibble) and start row (bits 4-6), followed by width x height tile
		// bytes.
		do {
			header = roomTiles[rt++];

			run = header & 0xf;

			if (run == 0) {
				layer = (header & 0x60) >> 5;
				continue;
			}

			sx = (header >> 4) & 7;

			byte size = roomTiles[rt++];

			runHeight = size & 0xf;

			sy = (size >> 4) & 7;

			for(int j = 0; j < runHeight; j++)
				for(int i = 0; i < run; i++) {
					byte tile = roomTiles[rt++];
					// Tiles for other variants are still read, so rt stays aligned with the next
					// record.
					if (layer != 0 && variant != layer) continue;
					tileMap[sy + j][sx + i] = tile;
				
				}
		} while(header != 16);

		markAllDirty();
	}

	private void spawnItem(int pass) {
		int index;
		for(index = 0; sprites[index] != null; index++);
		int item = itemSlots[roomIndex + pass];
		if (item == -1 || getBit(treasureBits, item)) return;
		byte offset;
		int frame;
		// Items 0-95 are treasure (frame 16 or 18), 96-127 food (32-34), 128-131 weapons (36-39).
		if (item < 128) {
			if (item < 96) {
				// Treasure
				frame = 16 + (item & 2);
			} else {
				// Food
				frame = 32 + (item % 3);
			}
			offset = itemPositions[item * 2 + 1];
		} else {
			int weapon = item - 128;
			frame = 36 + weapon;
			offset = weaponPositions[weaponLayout * 8 + weapon * 2 + 1];
		}
		// Offset bits 4-6 give x and bits 0-2 give y, both in 16-pixel steps. For example, 0x35
		// places the item at x 48, y 80.
		sprites[index] = new Sprite((offset & 0x70), (offset & 7) << 4, frame);
		sprites[index].index = item;
	}

	private void spawnGuardian(int pass) {
		int index;
		for(index = 2; sprites[index] != null; index++);
		byte guardianIndex = guardianSlots[roomIndex + pass];
		if (guardianIndex == -1 || getBit(guardianBits, guardianIndex)) return;
		int ti = guardianIndex * 3;
		byte typeAndFlags = guardianData[ti + 2];
		int frame = 28 + (typeAndFlags & 3);
		// Position depends on flag bits 32 and 16 and on whether this is the first or second room.
		// Guardians start with dy -1 for their circling.
		if (guardianData[ti] == roomIndex) {
			int x, y;
			if ((typeAndFlags & 32) != 0) {
				x = 6;
				y = 40;
			} else if ((typeAndFlags & 16) != 0) {
				x = 102;
				y = 40;
			} else {
				x = 54;
				y = 72;
			}
			sprites[index] = new Sprite(x, y, frame);
			sprites[index].dy = -1;
			sprites[index++].index = guardianIndex;
		}
		if (guardianData[ti + 1] == roomIndex) {
			int x, y;
			if ((typeAndFlags & 32) != 0) {
				x = 30;
				y = 40;
			} else if ((typeAndFlags & 16) != 0) {
				x = 6;
				y = 40;
			} else {
				x = 54;
				y = 8;
			}
			sprites[index] = new Sprite(x, y, frame);
			sprites[index].dy = -1;
			sprites[index].index = guardianIndex;
		}
	}

	private void setupRoom() {
		// Slot 7, the player, is kept.
		for(int i = 0; i < sprites.length - 1; i++)
			sprites[i] = null;
		spawnItem(0);
		spawnItem(128);
		spawnGuardian(0);
		spawnGuardian(128);
		// loadRoom marks every cell dirty, so the whole room and the new sprites are redrawn.
		loadRoom();
		// Only first visits count. The 25th new room ends the game as completed.
		if (!setBit(roomBits, roomIndex, true)) {
			roomsVisited++;
			if (roomsVisited == 25) endGame(true);
		}
		System.gc();
	}

	private void changeRoom(int index) {
		bufferGraphics.setColor(0);
		// Clears only the 128x96 play area; the HUD rows 96-127 stay.
		bufferGraphics.fillRect(0, 0, 128, 96);
		repaintView();
		if (index == -1) { // No room beyond this exit: game completed
			endGame(true);
		} else {
			roomIndex = index;
			setupRoom();
			listener.onEvent(2, GameListener.ROOM_CHANGE);
		}
	}

	//##Functions for handling compact bitsets.

	/*
	 * Create a new compact bit set that can contain the specified number 
	 * of bits which are all cleared.
	 * 
	 * @param size Number of bits in the bit set.
	 * @return the new bit set.
	 */
	public static byte[] newBitSet(int size) {
		int len = (size + 7) / 8;
		byte[] bs = new byte[len];
		for(int i = 0; i < len; i++)
			bs[i] = 0;
		return bs;
	}

	/**
	 * Set a bit to either on or off and return the setting it replaced
	 * 
	 * @param bs array of bytes representing the compact bit set
	 * @param index of the bit to set
	 * @param value boolean value to apply to the bit
	 * @return the previous value of the bit
	 */
	public static boolean setBit(byte[] bs, int index, boolean value) {
		// Index 130 is bit 2 of byte 16.
		int bi = index / 8;
		int sh = index & 7;
		boolean old =  (bs[bi] & bitMasks[sh]) != 0;
		if (value) 
			bs[bi] |= bitMasks[sh];
		else 
			bs[bi] &= clearMasks[sh];
		return old;
	}

	/**
	 * Get the value of a bit from a compact bit set.
	 * 
	 * @param bs byte array that represents the bit set
	 * @param index index of the bit to read
	 * @return value of the bit in the bit set
	 */
	public static boolean getBit(byte[] bs, int index) {
		return (bs[index / 8] & bitMasks[index & 7]) != 0;
	}

	/**
	 * @return the canvas for the displayable to get and set on the Display.
	 */
	public Canvas getCanvas() {
		return canvas;
	}

	//## Starts or stops the game loop thread.

	/**
	 * Start the game loop
	 */
	public synchronized void start() {
		gameThread = new Thread(this);
		gameThread.start();
		listener.onResume();
		listener.onEvent(9, GameListener.START);
	}

	/**
	 * Resume a paused game.
	 */
	public synchronized void resume() {
		paused = true; // Paused until user presses a key
		// The loop keeps repainting while paused, and ticks resume only after keyPressed.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Stop the game loop.
	 */
	public synchronized void stop() {
		gameThread = null;
		listener.onPause();
	}

	/**
	 * Pause the game.
	 */
	public void pause() {
		if (!paused) {
			synchronized(this) {
				paused = true;
			}
			listener.onPause();
		}
	}

	/**
	 * Continue a paused game.
	 */
	public void unpause() {
		synchronized(this) {
			paused = false;
		}
		listener.onResume();
	}

	/**
	 * Stop the game and quit to main
	 */
	public void quit() {
		pause();
		midlet.quit(gameOver);
	}

	/**
	 * Save the state of the game to the save store
	 */
	public synchronized void saveGame() {
		SaveStorage.open();
		if (gameOver) return;
		// The layout must match loadGame field for field; at most 123 bytes are used. Single-byte
		// fields read back signed, so they must stay within -128 to 127.
		byte[] buf = new byte[200];
		int bi = 0;
		
		buf[bi++] = SaveStorage.writeFlag(stepToggle);
		for(int i = 0; i < 8; i++) {
			boolean isNull = sprites[i] == null;
			buf[bi++] = SaveStorage.writeFlag(isNull);
			if (!isNull) {
				// loadGame assumes 7 bytes per sprite.
				byte[] sprite = sprites[i].toBytes();
				System.arraycopy(sprite, 0, buf, bi, sprite.length);
				bi += sprite.length;
			}
		}
		
		buf[bi++] = (byte) facing;
		bi += SaveStorage.writeInt(buf, bi, score);
		buf[bi++] = (byte) health;
		buf[bi++] = (byte) lives;
		buf[bi++] = SaveStorage.writeFlag(dying);
		buf[bi++] = (byte) roomIndex;
		for(int i = 0; i < 4; i++) 
			buf[bi++] = (byte) weaponTypes[i];
		buf[bi++] = (byte) weaponCursor;
		buf[bi++] = (byte) weaponsFound;
		System.arraycopy(treasureBits, 0, buf, bi, 17);
		bi += 17;
		System.arraycopy(guardianBits, 0, buf, bi, 4);
		bi += 4;
		System.arraycopy(roomBits, 0, buf, bi, 16);
		bi += 16;
		buf[bi++] = (byte) treasuresFound;
		buf[bi++] = (byte) extraFound;
		buf[bi++] = (byte) guardiansDefeated;
		buf[bi++] = (byte) roomsVisited;
		// Saved because the weapon slots are rebuilt from it.
		buf[bi++] = (byte) weaponLayout;
		buf[bi++] = (byte) frameCounter;
		SaveStorage.writeRecord(buf, bi);
	}

	private boolean loadGame() {
		
		byte[] buf = new byte[200];
		
		int expected = SaveStorage.readRecord(buf);
		
		int bi = 0;
		
		stepToggle = SaveStorage.readFlag(buf[bi++]);
		
		for(int i = 0; i < 8; i++) {
			boolean isNull = SaveStorage.readFlag(buf[bi++]);
			if (isNull) {
				sprites[i] = null;
			} else {
				sprites[i] = Sprite.fromBytes(buf, bi);
				bi += 7;
			}
		}
		
		facing = buf[bi++];
		score = SaveStorage.readInt(buf, bi);
		bi += 4;
		health = buf[bi++];
		lives = buf[bi++];
		dying = SaveStorage.readFlag(buf[bi++]);
		roomIndex = buf[bi++];
		for(int i = 0; i < 4; i++) 
			weaponTypes[i] = buf[bi++];
		weaponCursor = buf[bi++];
		weaponsFound = buf[bi++];
		System.arraycopy(buf, bi, treasureBits, 0, 17);
		bi += 17;
		System.arraycopy(buf, bi, guardianBits, 0, 4);
		bi += 4;
		System.arraycopy(buf, bi, roomBits, 0, 16);
		bi += 16;
		treasuresFound = buf[bi++];
		extraFound = buf[bi++];
		guardiansDefeated = buf[bi++];
		roomsVisited = buf[bi++];
		weaponLayout = buf[bi++];
		frameCounter = buf[bi++];
		
		SaveStorage.open();

		// A length different from the record read marks the save invalid, and the constructor then
		// throws.
		if (bi != expected) {
			return false;
		}
		
		// player must be the restored slot 7 object, or movement would not reach the drawn sprite.
		player = sprites[7];
		
		loadRoom();
		
		return true;
	}
}
