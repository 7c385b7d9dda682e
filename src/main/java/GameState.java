/** Current game state. */
public final class GameState {
	/**
	 * The state values are not in screen order, so code must compare them by name and never by
	 * size.
	 */
	public static final int STATE_LOADING = 0;
	public static final int STATE_MENU = 4;
	public static final int STATE_PLAY = 8;
	public static final int STATE_SELECT = 10;
	public static final int STATE_ABOUT = 5;
	public static final int STATE_WIN = 2;
	public static final int STATE_PLAYPLAY = 11;
	public static final int STATE_WINWIN = 3;
	public static final int STATE_PLAYSELECT = 12;
	public static final int STATE_ABOUTAPP = 13;
	public static final int STATE_GAMELOGO = 6;
	public static final int STATE_LOGO = 1;
	public static final int STATE_EXIT = 7;

	public static int state = STATE_LOADING;
}
