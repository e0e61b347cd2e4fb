//## Receives the events of the game, each one a sound.

public interface GameListener {

	// Events, in the order of Castle's notes
	public static final int START = 0;
	public static final int ROOM_CHANGE = 1;
	public static final int FOOTSTEP = 2;
	public static final int FOOTSTEP_END = 3;
	public static final int FIRE = 4;
	public static final int FOOD = 5;
	public static final int TREASURE = 6;
	public static final int ENEMY_KILL = 7;
	public static final int GUARDIAN_KILL = 8;
	public static final int HURT = 9;
	public static final int DEATH = 10;
	public static final int SCREEN = 11;
	public static final int WEAPON_PICKUP = 12;

	/**
	 * Something happened in the game.
	 * @param priority the priority of its sound, 1 (footsteps) to 9
	 * @param event one of the event constants
	 */
	public void onEvent(int priority, int event);

	/**
	 * The game runs again.
	 */
	public void onResume();

	/**
	 * The game stopped or paused.
	 */
	public void onPause();

	/**
	 * The player died.
	 */
	public void onGameOver();
}
