//## A moving or animated object of a room: the player, an item, an enemy or a shot.

public class Sprite {

	public int x, y; /// Position in the room, in pixels

	public int dx, dy; /// Speed in pixels per frame

	public int frame; /// Tile drawn

	public int counter; /// Animation and movement counter

	public int index; /// Item or guardian number

	/**
	 * Create a sprite at rest.
	 * @param x the x position
	 * @param y the y position
	 * @param frame the tile drawn
	 */
	public Sprite(int x, int y, int frame) {
		this.x = x;
		this.y = y;
		this.frame = frame;
	}

	/**
	 * @return the sprite as 7 bytes, for the save
	 */
	public byte[] toBytes() {
		return new byte[] { (byte) x, (byte) y, (byte) dx, (byte) dy, 
			(byte) frame, (byte) counter, (byte) index };
	}

	/**
	 * Read a sprite written by toBytes.
	 * @param buf the bytes
	 * @param offset where the 7 bytes start
	 * @return the sprite
	 */
	public static Sprite fromBytes(byte[] buf, int offset) {
		Sprite sp = new Sprite(buf[offset], buf[offset + 1], buf[offset + 4]);
		// Speeds are signed; the item index reaches 131, so it reads unsigned.
		sp.dx = buf[offset + 2];
		sp.dy = buf[offset + 3];
		sp.counter = buf[offset + 5];
		sp.index = buf[offset + 6] & 0xff;
		return sp;
	}
}
