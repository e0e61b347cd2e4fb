import javax.microedition.lcdui.Graphics;

//## What the canvas hands on to the game: paints and key events.

public interface GameHost {

	/**
	 * Draw the game on the canvas.
	 * @param g the canvas graphics
	 */
	public void paint(Graphics g);

	/**
	 * A key was pressed on the canvas.
	 * @param keyCode the key pressed
	 */
	public void keyPressed(int keyCode);

	/**
	 * A key was released on the canvas.
	 * @param keyCode the key released
	 */
	public void keyReleased(int keyCode);
}
