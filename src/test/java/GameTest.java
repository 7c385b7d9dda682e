/*
 * Runs the game in the headless phone through the Phone helper and checks what each screen does.
 * startPhone launches the MIDlet once for the whole class and logs the states it passes through on
 * its own way to the main menu. Before every test, recordSounds turns sound on and swaps in
 * players that log their calls into sounds. Each test then sets a screen with Phone.show or
 * Phone.startGame, sends keys and taps, and checks GameState.state, canvas fields, the logged
 * sound calls or painted pixels. GameState.state and Phone.canvas are static and outlive a test,
 * so every test sets up its own first screen.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of ../shared/JOBS.md, each worked in the headless phone as a user works it. */
public class GameTest {
	static final List<Integer> startStates = new ArrayList<Integer>();
	/**
	 * JUnit 4 makes a new instance for each test, so each test starts with an empty list.
	 */
	final List<String> sounds = new ArrayList<String>();

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		// Polls every 5 ms for up to 15 s. If the menu never comes, the loop just ends and the
		// start test fails on the list seen so far.
		for (long end = System.currentTimeMillis() + 15000; GameState.state != GameState.STATE_MAIN_MENU && System.currentTimeMillis() < end;) {
			// A state is added only when it differs from the last entry, so a state that lasts
			// many polls is logged once.
			if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != GameState.state) {
				startStates.add(GameState.state);
			}
			Thread.sleep(5);
		}
		// The loop stops before it can log the state that ended it, so the main menu is added
		// here.
		startStates.add(GameState.state);
	}

	@Before
	public void recordSounds() throws Exception {
		// The swap runs on the event thread so that no paint or key handler is using the players
		// while they change.
		Phone.onEventThread(() -> {
			// The order matters: index 0 logs as click and index 1 as music, which is what the
			// sound assertions name.
			Phone.canvas.soundMuted = 0;
			Phone.canvas.midiPlayers = new javax.microedition.media.Player[] {
				Phone.recorder("click", sounds), Phone.recorder("music", sounds)};
		});
	}

	/**
	 * Has no upper bound, so a board without the blank tile ends in an
	 * ArrayIndexOutOfBoundsException.
	 */
	private int hole() {
		for (int i = 0; ; i++) {
			if (Phone.canvas.board[i] == Phone.canvas.blankTile) return i;
		}
	}

	@Test
	public void startGoesByItselfThroughLoadingStartAndLogoToTheMainMenu() throws Exception {
		assertEquals(java.util.Arrays.asList(GameState.STATE_LOADING, GameState.STATE_START, GameState.STATE_LOGO,
			GameState.STATE_MAIN_MENU), startStates);
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		Image menu = Phone.paint();
		// With item 1 selected, the first button at y 0.33 and the second one, 0.29 lower, are
		// drawn in different colours.
		assertEquals(0xE6B41E, Phone.pixel(menu, Phone.x(0.45f) - 44, Phone.y(0.33f)));
		assertEquals(0x5A5A5A, Phone.pixel(menu, Phone.x(0.45f) - 44, Phone.y(0.33f - 0.29f)));
	}

	@Test
	public void startScreenOpensTheStorePageOrGoesOnToTheLogo() throws Exception {
		String store = "http://store.ovi.com/publisher/Sample%20Studio/";
		Phone.show(GameState.STATE_START, 1);
		Phone.requests.clear();
		Phone.tap(40, 40);
		assertEquals(GameState.STATE_START, GameState.state);
		// The store request arrives after the tap returns, so the test waits before counting
		// requests.
		Thread.sleep(300);
		assertEquals(1, Phone.requests.size());
		assertTrue(Phone.requests.get(0).endsWith(store));
		Phone.key(Phone.SOFT_LEFT);
		Thread.sleep(300);
		assertTrue(Phone.requests.size() > 1);
		assertTrue(Phone.requests.get(1).endsWith(store));
		Phone.show(GameState.STATE_START, 1);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GameState.STATE_LOGO, GameState.state);
		Phone.show(GameState.STATE_START, 1);
		// A tap near the bottom-right corner leaves the screen the same way the right soft key
		// does.
		Phone.tap(Phone.WIDTH - 20, Phone.HEIGHT - 10);
		assertEquals(GameState.STATE_LOGO, GameState.state);
	}

	@Test
	public void mainMenuMovesWithWrapAndOpensItems() throws Exception {
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		// The menu wraps: UP from item 1 gives 4, and DOWN from 4 gives 1.
		Phone.key(Phone.UP);
		assertEquals(4, Phone.canvas.selectedItem);
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.canvas.selectedItem);
		Phone.key(Phone.FIRE);
		assertEquals(GameState.STATE_LEVEL_SELECT, GameState.state);
		int[] opens = {GameState.STATE_LEVEL_SELECT, GameState.STATE_ABOUT, GameState.STATE_HELP, GameState.STATE_SCORES};
		for (int i = 0; i < 4; i++) {
			Phone.show(GameState.STATE_MAIN_MENU, 1);
			// Buttons sit 0.29 apart from y 0.33 down. For i = 2, y is -0.25, and Phone.y gives
			// 1.25 * 110 = 137 pixels.
			Phone.tap(Phone.x(0.45f), Phone.y(0.33f - i * 0.29f));
			assertEquals(opens[i], GameState.state);
		}
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		Phone.tap(Phone.x(0.45f), Phone.y(0.9f));
		assertEquals("a tap off the buttons opens nothing", GameState.STATE_MAIN_MENU, GameState.state);
	}

	@Test
	public void soundTurnsOffAndOnAndGatesMusicAndClicks() throws Exception {
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(1, Phone.canvas.soundMuted);
		// A tap in the bottom-left corner toggles mute, just as the left soft key does.
		Phone.tap(5, Phone.HEIGHT - 5);
		assertEquals(0, Phone.canvas.soundMuted);
		Phone.tap(5, Phone.HEIGHT - 5);
		assertEquals(1, Phone.canvas.soundMuted);
		assertEquals(0xB03030, Phone.pixel(Phone.paint(), 5, Phone.HEIGHT - 5));
		sounds.clear();
		Phone.startGame(1);
		// While muted, starting a game starts neither player.
		assertFalse(sounds.contains("music.start"));
		assertFalse(sounds.contains("click.start"));
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(0, Phone.canvas.soundMuted);
		Phone.startGame(1);
		assertTrue(sounds.contains("music.start"));
		assertTrue(sounds.contains("click.start"));
		// The recorder logs setLoopCount only if it did not throw, which it does while started. So
		// this also shows the count was set while the music was stopped.
		assertTrue("the music loops", sounds.contains("music.setLoopCount"));
	}

	@Test
	public void levelSelectPicksTheGridSizeAndGoesBack() throws Exception {
		int[] sizes = {3, 4, 5};
		for (int level = 0; level < 3; level++) {
			Phone.show(GameState.STATE_LEVEL_SELECT, 1);
			// Item 1 is the first level, so pressing DOWN level times selects items 1 to 3, for
			// grids of 3, 4 and 5.
			for (int i = 0; i < level; i++) Phone.key(Phone.DOWN);
			Phone.key(Phone.FIRE);
			assertEquals(GameState.STATE_PICTURE_SELECT, GameState.state);
			assertEquals(sizes[level], Phone.canvas.gridSize);
		}
		Phone.show(GameState.STATE_LEVEL_SELECT, 1);
		Phone.key(Phone.UP);
		assertEquals(3, Phone.canvas.selectedItem);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GameState.STATE_MAIN_MENU, GameState.state);
		Phone.show(GameState.STATE_LEVEL_SELECT, 1);
		// The back button sits at (0.75, -0.9), which is pixel (154, 209).
		Phone.tap(Phone.x(0.75f), Phone.y(-0.9f));
		assertEquals(GameState.STATE_MAIN_MENU, GameState.state);
	}

	@Test
	public void pictureSelectStartsTheChosenPictureByJoystickOrTap() throws Exception {
		Phone.show(GameState.STATE_LEVEL_SELECT, 1);
		Phone.key(Phone.FIRE);
		// After FIRE on level select, selectedItem is reset to 0. LEFT and UP from 0 stay put, and
		// RIGHT then DOWN reach 4, so the grid is 3 wide.
		Phone.show(GameState.STATE_PICTURE_SELECT, 0);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.UP);
		assertEquals("the selection stays inside the grid", 0, Phone.canvas.selectedItem);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.DOWN);
		assertEquals(4, Phone.canvas.selectedItem);
		int size = Phone.canvas.wallImages[0].getWidth();
		// With size 40, cell(1) is 62 and the sampled x is 40, the first pixel of the gap beside
		// the selected cell.
		assertEquals(0xFFD700, Phone.pixel(Phone.paint(), Phone.cell(1, size) - size / 2 - 2, Phone.cell(1, size)));
		Phone.key(Phone.FIRE);
		assertEquals(GameState.STATE_PLAY, GameState.state);
		assertEquals(Phone.pixel(Phone.canvas.wallImages[4], 9, 9), Phone.pixel(Phone.canvas.sourceImage, 80, 80));
		Phone.show(GameState.STATE_PICTURE_SELECT, 0);
		// Column 2 of row 1 is picture 5, checked by the same sample pixel pair as picture 4.
		Phone.tap(Phone.cell(2, size), Phone.cell(1, size));
		assertEquals(GameState.STATE_PLAY, GameState.state);
		assertEquals(Phone.pixel(Phone.canvas.wallImages[5], 9, 9), Phone.pixel(Phone.canvas.sourceImage, 80, 80));
		Phone.show(GameState.STATE_PICTURE_SELECT, 0);
		Phone.tap(Phone.x(0.8f), Phone.y(-0.9f));
		assertEquals(GameState.STATE_LEVEL_SELECT, GameState.state);
	}

	@Test
	public void playSlidesTilesIntoTheHoleByJoystickOrTapAndCountsMoves() throws Exception {
		Phone.startGame(1);
		PuzzleCanvas c = Phone.canvas;
		assertEquals(0, c.score);
		// Sorting the first 9 entries checks that the board holds each tile 0 to 8 exactly once.
		int[] sorted = c.board.clone();
		java.util.Arrays.sort(sorted, 0, 9);
		for (int i = 0; i < 9; i++) assertEquals(i, sorted[i]);
		Phone.onEventThread(() -> {
			// home but for the first two tiles, so that no paint finds the game won
			for (int i = 0; i < 9; i++) c.board[i] = i < 2 ? 1 - i : i;
		});
		Phone.key(Phone.UP);
		assertEquals("nothing lies below a hole in the bottom row", 0, c.score);
		// The hole is at index 8. DOWN slides the tile above it, at index 5, into it, so the hole
		// moves to 5.
		Phone.key(Phone.DOWN);
		assertEquals(1, c.score);
		assertEquals(5, c.board[8]);
		assertEquals(5, hole());
		int size = c.tileImages[0].getWidth();
		Phone.tap(Phone.cell(0, size), Phone.cell(0, size));
		assertEquals("a tile with no hole beside it stays put and costs nothing", 1, c.score);
		assertEquals(1, c.board[0]);
		// Index 6 follows index 5 in the array but starts the next row, so it is not beside the
		// hole.
		Phone.tap(Phone.cell(0, size), Phone.cell(2, size));
		assertEquals("a tile at a row's start does not wrap into the row above", 1, c.score);
		// Index 4 is left of the hole at 5. The tile moves right, and the hole moves to 4.
		Phone.tap(Phone.cell(1, size), Phone.cell(1, size));
		assertEquals(2, c.score);
		assertEquals(4, hole());
		assertEquals(4, c.board[5]);
	}

	@Test
	public void winShowsTheWinScreenAndKeepsTheFewestMovesAsBest() throws Exception {
		// Level item 2 is the 4x4 grid, kept as score index 1. The final slide adds one move, so
		// 30 is stored as 31.
		Phone.win(2, 30);
		assertEquals(31, Phone.canvas.scoreStore.getScore(1));
		Phone.win(2, 40);
		assertEquals("a worse score keeps the best", 31, Phone.canvas.scoreStore.getScore(1));
		Phone.show(GameState.STATE_LEVEL_SELECT, 1);
		// The font strip holds ten digit glyphs side by side.
		int digits = Phone.canvas.fontStrip.getWidth() / 10;
		// The row of the 4x4 level, which now has a best score, is compared with the 5x5 row below
		// it.
		assertEquals(0xF0F0F0, Phone.pixel(Phone.paint(), Phone.x(0.1f) - digits / 2, Phone.y(0.33f - 0.29f)));
		assertEquals(0x202020, Phone.pixel(Phone.paint(), Phone.x(0.1f) - digits / 2, Phone.y(0.33f - 2 * 0.29f)));
		Phone.show(GameState.STATE_SCORES, 1);
		assertEquals(0xF0F0F0, Phone.pixel(Phone.paint(), Phone.x(0.4f), Phone.y(0.33f - 0.29f)));
	}

	@Test
	public void pauseMenuContinuesResetsPreviewsAndLeaves() throws Exception {
		Phone.startGame(1);
		// The right soft key pauses play, and the music stop is the last call logged.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(GameState.STATE_PAUSE_MENU, GameState.state);
		assertEquals("music.stop", sounds.get(sounds.size() - 1));
		Phone.key(Phone.FIRE);
		assertEquals(GameState.STATE_PLAY, GameState.state);
		Phone.tap(Phone.x(0.9f), Phone.y(-0.9f));
		assertEquals("the pause button", GameState.STATE_PAUSE_MENU, GameState.state);
		// A nonzero score makes the reset visible.
		Phone.onEventThread(() -> Phone.canvas.score = 7);
		// DOWN moves to item 2, whose FIRE puts the score back to 0 and starts the music again.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(GameState.STATE_PLAY, GameState.state);
		assertEquals(0, Phone.canvas.score);
		assertEquals("music.start", sounds.get(sounds.size() - 1));
		Phone.key(Phone.SOFT_RIGHT);
		// The third pause item opens a preview that draws the source image unscaled at the
		// top-left.
		Phone.tap(Phone.x(0.45f), Phone.y(0.33f - 2 * 0.29f));
		assertEquals(GameState.STATE_PREVIEW, GameState.state);
		assertEquals(Phone.pixel(Phone.canvas.sourceImage, 5, 5), Phone.pixel(Phone.paint(), 5, 5));
		Phone.tap(Phone.x(0.75f), Phone.y(-0.9f));
		assertEquals(GameState.STATE_PAUSE_MENU, GameState.state);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		assertEquals(GameState.STATE_MAIN_MENU, GameState.state);
		assertEquals("music.stop", sounds.get(sounds.size() - 1));
	}

	@Test
	public void aboutHelpAndScoresGoBackByButtonOrSoftKey() throws Exception {
		int[] screens = {GameState.STATE_ABOUT, GameState.STATE_HELP, GameState.STATE_SCORES};
		for (int screen : screens) {
			Phone.show(screen, 0);
			// The back button is drawn 16 pixels right of its tap point.
			assertEquals(0x5A5A5A, Phone.pixel(Phone.paint(), Phone.x(0.75f) + 16, Phone.y(-0.9f)));
			Phone.tap(Phone.x(0.75f), Phone.y(-0.9f));
			assertEquals(GameState.STATE_MAIN_MENU, GameState.state);
			Phone.show(screen, 0);
			Phone.key(Phone.SOFT_RIGHT);
			assertEquals(GameState.STATE_MAIN_MENU, GameState.state);
		}
	}

	@Test
	public void pauseByThePhoneOpensThePauseMenuAndStopsTheMusic() throws Exception {
		Phone.startGame(1);
		sounds.clear();
		// Calls pauseApp as the phone does on an interruption. The list was cleared first, so
		// music.stop must be the only call.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertEquals(GameState.STATE_PAUSE_MENU, GameState.state);
		assertEquals(java.util.Arrays.asList("music.stop"), sounds);
	}
}
