/** Current game state. */
public final class GameState {
	/**
	 * Each value is distinct, as the switch statements in GameScreen need.
	 */
	public static final int STATE_LOADING = 0;
	public static final int STATE_PAUSE_MENU = 4;
	public static final int STATE_PLAY = 8;
	public static final int STATE_LEVEL_SELECT = 10;
	public static final int STATE_ABOUT = 5;
	public static final int STATE_WIN = 2;
	public static final int STATE_HELP = 11;
	public static final int STATE_SCORES = 3;
	public static final int STATE_PICTURE_SELECT = 12;
	public static final int STATE_PREVIEW = 13;
	public static final int STATE_MAIN_MENU = 6;
	public static final int STATE_LOGO = 1;
	public static final int STATE_START = 7;

	/**
	 * Shared by the whole program; its starting value shows the splash screen, which draw moves on
	 * to STATE_START.
	 */
	public static int state = STATE_LOADING;
}
