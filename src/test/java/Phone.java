import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Runs the game in MicroEmulator's headless phone and works it as a user would, by keys and touches. */
final class Phone {
	/**
	 * Soft keys are negative and go to the phone unchanged; actions 1..8 index ACTION_KEYS.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
	/** The phone's key codes for the game actions above, by index of the action. */
	private static final int[] ACTION_KEYS = {0, -1, -3, 0, 0, -4, -2, 0, -5};
	/**
	 * x, y and all tap positions in the tests assume this screen size.
	 */
	static final int WIDTH = 176, HEIGHT = 220;

	/** What the MIDlet asked the phone to open with platformRequest. */
	static final List<String> requests = new Vector<String>();
	static MIDlet midlet;
	static PuzzleCanvas canvas;

	/** Starts the MIDlet as the phone does, and waits for its canvas. */
	static void start(String... options) throws Exception {
		// Each call adds one more listener, so after two starts a message is recorded twice.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.add(text);
			}
		});
		// Options go between the class loader flag and the MIDlet name, so start("--rms", "file")
		// gives four arguments.
		String[] args = new String[options.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy(options, 0, args, 1, options.length);
		args[args.length - 1] = "MysteriousBabes";
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Waits at most 5 s; after that the cast below fails or canvas is null.
		for (int i = 0; i < 500 && !(Display.getDisplay(midlet).getCurrent() instanceof PuzzleCanvas); i++) {
			Thread.sleep(10);
		}
		canvas = (PuzzleCanvas) Display.getDisplay(midlet).getCurrent();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Runs r on the phone's event thread, after every key, touch and paint queued before it; returns
	 * without it once the MIDlet has ended.
	 */
	static void onEventThread(final Runnable r) throws InterruptedException {
		final boolean[] ran = {false};
		// A null context means the MIDlet has ended and would never run r.
		if (MIDletBridge.getMIDletContext(midlet) == null) {
			return;
		}
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					// In finally, so a throwing r still ends the wait below.
					ran[0] = true;
				}
			}
		});
		// Gives up after 5 s without an error, whether or not r ran.
		for (int i = 0; i < 500 && !ran[0] && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			Thread.sleep(10);
		}
	}

	static void sync() throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {}
		});
	}

	/** Shows a screen, as the game's own code does when it sets the state. */
	static void show(final int state, final int selectedItem) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				GameState.state = state;
				canvas.selectedItem = selectedItem;
			}
		});
	}

	/** Presses and releases a soft key (negative) or the key of a game action. */
	static void key(int keyOrAction) throws InterruptedException {
		int code = keyOrAction < 0 ? keyOrAction : ACTION_KEYS[keyOrAction];
		display().keyPressed(code);
		display().keyReleased(code);
		// Lets the game handle the key before the caller looks at the state.
		sync();
	}

	static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
	}

	/** Maps the game's -1..1 coordinates to pixels, as GameScreen does. */
	static int x(float x) {
		// x(-1) is 0 and x(1) is 176; y grows downward, so y(1) is 0 and y(-0.9f) is 209.
		return (int) ((x + 1f) * WIDTH / 2f);
	}

	static int y(float y) {
		return (int) ((1f - y) * HEIGHT / 2f);
	}

	/** The centre of a cell of the 3x3 picture grid or of the board, whose images are size pixels wide. */
	static int cell(int index, int size) {
		// Cells are size pixels with a 2 pixel gap: for size 50, cell 1 is centred at 25 + 52 =
		// 77.
		return size / 2 + index * (size + 2);
	}

	/** Starts a game of a level (1 easy, 2 medium, 3 hard) with picture 0, through the level and picture select. */
	static void startGame(int level) throws Exception {
		show(GameState.STATE_LEVEL_SELECT, level);
		key(FIRE);
		show(GameState.STATE_PICTURE_SELECT, 0);
		key(FIRE);
		org.junit.Assert.assertEquals(GameState.STATE_PLAY, GameState.state);
	}

	/**
	 * Plays a game of a level to its end in one move: the board is laid out solved but for the last
	 * tile, right of the hole, with moves already made, and the joystick slides that tile home.
	 */
	static void win(int level, final int moves) throws Exception {
		startGame(level);
		onEventThread(() -> {
			PuzzleCanvas c = canvas;
			// For a 3x3 board, last is 8: board[7] is the hole and board[8] holds tile 7.
			int last = c.gridSize * c.gridSize - 1;
			for (int i = 0; i < last - 1; i++) c.board[i] = i;
			c.board[last - 1] = c.blankTile;
			c.board[last] = last - 1;
			c.score = moves;
		});
		key(LEFT);
		// The game finds the win while painting, so the state changes only here.
		paint();
		org.junit.Assert.assertEquals(GameState.STATE_WIN, GameState.state);
	}

	/** Paints the screen into an offscreen image, as the phone's frame loop does. */
	static Image paint() throws InterruptedException {
		final Image image = Image.createImage(WIDTH, HEIGHT);
		onEventThread(new Runnable() {
			public void run() {
				canvas.paint(image.getGraphics());
			}
		});
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/**
	 * A player that records the calls made to it, since this machine has no sound device.
	 * Like a MIDP player it refuses a loop count while it is started.
	 */
	static Player recorder(final String name, final List<String> calls) {
		final boolean[] started = {false};
		return (Player) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {Player.class},
			(proxy, method, args) -> {
				// Throws before recording, so a refused call is not in calls.
				if (method.getName().equals("setLoopCount") && started[0]) throw new IllegalStateException();
				if (method.getName().equals("start") || method.getName().equals("stop")) started[0] = method.getName().equals("start");
				calls.add(name + "." + method.getName());
				return method.getReturnType() == int.class ? (Object) Integer.valueOf(0)
					: method.getReturnType() == long.class ? Long.valueOf(0) : null;
			});
	}

	static void waitForState(int state, long millis) throws InterruptedException {
		// Returns silently on timeout; the caller must check the state.
		for (long end = System.currentTimeMillis() + millis; GameState.state != state && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
	}
}
