/*
 * Runs a touch- and key-driven sliding-tile puzzle on a full-screen canvas. The constructor loads
 * sounds, images and saved high scores, then shuffles the board. Pointer and key events go to the
 * main-menu handler here when the shared GameState.state says the main menu is showing, and to the
 * GameScreen renderer otherwise. run() repaints every 50 ms, and paint() clears the screen before
 * handing drawing to the renderer. The renderer and the handlers share this object's board,
 * selection, mute flag and images.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Touch events reach the handlers as type 0 (press), 1 (drag) and 2 (release), and key releases as
 * type 4 with the game action and key code.
 */
public final class PuzzleCanvas extends Canvas implements Runnable {
	private MIDlet midlet;
	private GameScreen renderer;
	private Random random;
	float screenWidth;
	float screenHeight;
	Image fontStrip;
	Image[] tileImages;
	Image[] wallImages;
	Image handImage;
	Image splashImage;
	Image pauseImage;
	Image skipImage;
	Image uiBackground;
	Image puzzleImage;
	Image helpImage;
	Image buttons25;
	Image scoreImage;
	Image exitImage;
	Image puzzleIcon;
	Image aboutIcon;
	Image helpIcon;
	Image scoreIcon;
	Image exitIcon;
	Image menuIcon;
	Image previewImage;
	Image resetImage;
	Image continueImage;
	Image previewIcon;
	Image resetIcon;
	Image playIcon;
	Image menuImage;
	Image smallButton;
	Image icon3x3;
	Image icon4x4;
	Image icon5x5;
	Image easyImage;
	Image mediumImage;
	Image hardImage;
	Image backButton;
	Image backIcon;
	Image scoreBox;
	Image sourceImage;
	Image frameImage;
	Image movesImage;
	Image aboutText;
	Image helpText;
	Image[][] onOffImages;
	/**
	 * Sized 25 to fit the largest 5x5 grid; only the first gridSize*gridSize entries are shuffled
	 * or searched.
	 */
	int[] board;
	int gridSize;
	/**
	 * Main-menu selection: 1 to 4 are the stacked buttons, 5 is the small corner button, and 0
	 * means a press that hit no button.
	 */
	int selectedItem;
	int blankTile;
	int[] highScores;
	int score;
	ScoreStore scoreStore;
	Player[] midiPlayers;
	/**
	 * 0 means sound on, 1 means muted; startMusic and playClick check it, stopMusic does not.
	 */
	int soundMuted;
	Image buttonDefault;
	Image buttonSelected;
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isEndInstanceRunning;

	public PuzzleCanvas(MIDlet midlet) {
		this.renderer = null;
		this.random = new Random();
		this.board = new int[25];
		this.gridSize = 2;
		this.selectedItem = 1;
		this.blankTile = this.gridSize * this.gridSize;
		this.highScores = new int[3];
		this.soundMuted = 0;
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		// Any failure while loading is swallowed, so renderer may stay null; paint checks for that
		// before drawing.
		try {
			this.renderer = new GameScreen(this);
			this.loadImages();
			this.loadSounds();
		}
		catch (Exception ex) {}
	}

	private void loadSounds() {
		try {
			// Index 0 holds the click sound and index 1 the background music, which the methods
			// below rely on.
			this.midiPlayers = new Player[2];
			this.midiPlayers[0] = Manager.createPlayer(
                                                this.getClass().getResourceAsStream("/click.mid"), "audio/midi");
			this.midiPlayers[1] = Manager.createPlayer(
                                                this.getClass().getResourceAsStream("/bg.mid"), "audio/midi");
		}
		catch (Exception ex) {}
	}    
    
	public final void startMusic() {
		if (this.soundMuted == 0) {
			try {
				// A loop count of -1 makes the background MIDI repeat until stopMusic is called.
				this.midiPlayers[1].setLoopCount(-1);
				this.midiPlayers[1].start();
			}
			catch (Exception ex) {}
		}
	}

	public final void playClick() {
		if (this.soundMuted == 0) {
			try {
				// Starts the click sound only while unmuted.
				this.midiPlayers[0].start();
			}
			catch (Exception ex) {}
		}
	}

	public final void stopMusic() {
		try {
			this.midiPlayers[1].stop();
		}
		catch (Exception ex) {}
	}

	private void loadImages() {
		try {
			this.fontStrip = loadImage("fontstrip.png");
			this.tileImages = new Image[25];
			this.wallImages = new Image[9];
			this.handImage = loadImage("mano.png");
			this.pauseImage = loadImage("pause.png");
			this.splashImage = loadImage("splash.jpg");
			this.skipImage = loadImage("skip.png");
			this.uiBackground = loadImage("uibg.jpg");
			this.buttonDefault = loadImage("buttonde.png");
			this.buttonSelected = loadImage("buttonse.png");
			this.puzzleImage = loadImage("puzzle.png");
			this.puzzleIcon = loadImage("puzzleicon.png");
			this.helpImage = loadImage("help.png");
			this.helpIcon = loadImage("helpicon.png");
			this.buttons25 = loadImage("buttons_25.png");
			this.aboutIcon = loadImage("abouticon.png");
			this.scoreImage = loadImage("score.png");
			this.scoreIcon = loadImage("scoreicon.png");
			this.exitImage = loadImage("exit.png");
			this.exitIcon = loadImage("exiticon.png");
			this.icon3x3 = loadImage("3x3icon.png");
			this.icon4x4 = loadImage("4x4icon.png");
			this.icon5x5 = loadImage("5x5icon.png");
			this.easyImage = loadImage("easy.png");
			this.mediumImage = loadImage("medium.png");
			this.hardImage = loadImage("hard.png");
			this.backButton = loadImage("back.png");
			this.backIcon = loadImage("backicon.png");
			this.scoreBox = loadImage("scorebox.png");
			this.onOffImages = new Image[2][2];
			this.onOffImages[0][0] = loadImage("on.png");
			this.onOffImages[0][1] = loadImage("onselt.png");
			this.onOffImages[1][0] = loadImage("off.png");
			this.onOffImages[1][1] = loadImage("offselt.png");
			this.continueImage = loadImage("continue.png");
			this.playIcon = loadImage("palyicon.png");
			this.resetImage = loadImage("reset.png");
			this.resetIcon = loadImage("reseticon.png");
			this.previewImage = loadImage("preview.png");
			this.previewIcon = loadImage("previewicon.png");
			this.menuImage = loadImage("menu.png");
			this.menuIcon = loadImage("menuicon.png");
			this.smallButton = loadImage("smallbutton.png");
			this.movesImage = loadImage("moves.png");
			loadImage("star.png");
			this.frameImage = loadImage("fram.png");
			this.aboutText = loadImage("abouttext.png");
			this.helpText = loadImage("helptext.png");
			// The store must exist before the loop below reads the three saved scores from it.
			this.scoreStore = new ScoreStore();
			// first run: create the store with zeroed high scores
			if (this.scoreStore.getRecordCount() == 0) {
				this.scoreStore.addRecord("1");
				this.scoreStore.saveScores(new int[3]);
			}
			// Shuffles the board so one is ready before any level is chosen.
			this.shuffleTiles();
			for (int i = 0; i < this.highScores.length; ++i) {
				this.highScores[i] = this.scoreStore.getScore(i);
			}
			// Set only when every step above succeeded, since an exception jumps past it.
			GameState.state = GameState.STATE_LOADING;
		}
		catch (Exception ex) {}
	}

	final void shuffleTiles() {
		// The blank is the highest tile number in the grid, for example 8 on a 3x3 board.
		this.blankTile = this.gridSize * this.gridSize - 1;
		// Restoring the solved order first means the shuffle only ever applies legal slides, so
		// the result can always be solved.
		for (int i = 0; i < this.board.length; ++i) {
			this.board[i] = i;
		}
		// Each pass finds the blank and swaps it with a random neighbour; a move that would leave
		// the grid is skipped, so fewer than 100 swaps may happen.
		for (int i = 0; i < 100; ++i) {
			int blankIndex;
			// Linear search for the blank's cell, limited to the active grid.
			for (blankIndex = 0; blankIndex < this.gridSize * this.gridSize && this.board[blankIndex] != this.blankTile; ++blankIndex) {
			}
			switch (this.random.nextInt(4)) {
	            case 0: {
	            	// Moves the blank up; this needs a row above, i.e. index >= gridSize.
	            	if (blankIndex >= this.gridSize) {
		                this.board[blankIndex] = this.board[blankIndex - this.gridSize];
		                this.board[blankIndex - this.gridSize] = this.blankTile;
		            }
	            	break;
	            }
	            case 1: {
	            	// Moves the blank right unless it sits in the last column, e.g. on 3x3 index 8
	            	// gives (8+1)%3 == 0, so no move.
	            	if ((blankIndex + 1) % this.gridSize != 0) {
		                this.board[blankIndex] = this.board[blankIndex + 1];
		                this.board[blankIndex + 1] = this.blankTile;
	            	}
	            	break;
	            }
	            case 2: {
		            // Moves the blank left unless it sits in the first column.
		            if (blankIndex % this.gridSize != 0) {
		                this.board[blankIndex] = this.board[blankIndex - 1];
		                this.board[blankIndex - 1] = this.blankTile;
		            }
	            	break;
	            }
	            case 3: {
		            // Moves the blank down unless it sits in the bottom row, i.e. index <
		            // gridSize*(gridSize-1).
		            if (blankIndex < this.gridSize * this.gridSize - this.gridSize) {
		                this.board[blankIndex] = this.board[blankIndex + this.gridSize];
		                this.board[blankIndex + this.gridSize] = this.blankTile;
		            }
	            	break;
	            }
			}
		}
	}

	final void loadTiles(String s) {
		final Image image = loadImage(s);
		this.sourceImage = image;
		// Tiles are cut in row-major order to match board indices; for a 240x240 image on 3x3 each
		// cell is 80x80, and the crop is 78x78 at (80*j, 80*i).
		final int tileWidth = image.getWidth() / this.gridSize;
		final int tileHeight = image.getHeight() / this.gridSize;
		int tileIndex = 0;
		for(int i =0; i < this.gridSize; i++){
			for(int j=0; j < this.gridSize; j++){
				// The crop is 2 px narrower and shorter than the cell, leaving a gap between drawn
				// tiles.
				tileImages[tileIndex++] = Image.createImage(image, tileWidth * j, tileHeight * i, tileWidth-2, tileHeight-2, Sprite.TRANS_NONE);
			}
		}
	}

	final void loadWallImages() {
		for (int i = 0; i < this.wallImages.length; ++i) {
			// Only missing thumbnails are loaded, so repeated calls reuse earlier results.
			if (this.wallImages[i] == null) {
				final Image image = loadImage("wall"+i+".jpg");
				// Thumbnails end up about a third of the source size, less 2 px on each side.
				final int thumbWidth = image.getWidth() / 3;
				final int thumbHeight = image.getHeight() / 3;
				this.wallImages[i] = scaleImage(image,(float)(thumbWidth-2) / image.getWidth(),(float)(thumbHeight-2) / image.getHeight());
			}
		}
	}

	public final void pointerPressed(final int x, final int y) {
		if (GameState.state == GameState.STATE_MAIN_MENU) {
			this.handleMainMenuInput(0, x, y);
			return;
		}
		this.renderer.handleInput(0, x, y);
	}

	protected final void pointerDragged(final int x, final int y) {
		if (GameState.state == GameState.STATE_MAIN_MENU) {
			this.handleMainMenuInput(1, x, y);
			return;
		}
		this.renderer.handleInput(1, x, y);
	}

	public final void pointerReleased(final int x, final int y) {
		if (GameState.state == GameState.STATE_MAIN_MENU) {
			handleMainMenuInput(2, x, y);
			return;
		}
		this.renderer.handleInput(2, x, y);
	}

	protected final void keyReleased(final int keyCode) {
		final int gameAction = this.getGameAction(keyCode);
		// The -6 soft key toggles mute in the main menu before the normal dispatch below.
		if (GameState.state == GameState.STATE_MAIN_MENU && keyCode == -6) {
			if (this.soundMuted == 0) {
				this.soundMuted = 1;
			}
			else {
				this.soundMuted = 0;
			}
		}
		switch (GameState.state) {
			case GameState.STATE_LOGO:{
				break;
			}
			case GameState.STATE_SCORES:
			case GameState.STATE_ABOUT:
			case GameState.STATE_HELP: {
				// Scores, About and Help share the back-key handler.
				this.renderer.handleBackInput(4, gameAction, keyCode);
				break;
			}
			case GameState.STATE_PAUSE_MENU: {
				this.renderer.handlePauseMenuInput(4, gameAction, keyCode);
				break;
			}
			case GameState.STATE_MAIN_MENU:{
				this.handleMainMenuInput(4, gameAction, keyCode);
				break;
			}
			case GameState.STATE_WIN:{
				this.renderer.handleBackInput(4, gameAction, keyCode);
				break;
			}
			case GameState.STATE_START:{
				this.renderer.handleStartInput(4, gameAction, keyCode);
				if (keyCode == -6) {
					this.openUrl("http://store.ovi.com/publisher/Sample%20Studio/");
				}
				break;
			}
			case GameState.STATE_PLAY:{
				this.renderer.handlePuzzleInput(4, gameAction, keyCode);
				// The renderer sees the key first; then -7 opens the pause menu with its first
				// item selected and stops the music.
				if (keyCode == -7) {
					GameState.state = GameState.STATE_PAUSE_MENU;
					this.selectedItem = 1;
					this.stopMusic();
				}
				break;
			}
			case 9: {
				break;
			}
			case GameState.STATE_LEVEL_SELECT: {
				this.renderer.handleLevelSelectInput(4, gameAction, keyCode);
				break;
			}
			case GameState.STATE_PICTURE_SELECT:{
				this.renderer.handlePictureSelectInput(4, gameAction, keyCode);
				// After the renderer handles it, -7 steps back to level selection.
				if (keyCode == -7) {
					GameState.state = GameState.STATE_LEVEL_SELECT;
				}
				break;
			}
			case GameState.STATE_PREVIEW:{
				this.renderer.handlePreviewInput(4, gameAction, keyCode);
				break;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
	}

	public final void paint(final Graphics graphics) {
		// The loading screen has a white background and every other state a black one.
		if (GameState.state == GameState.STATE_LOADING) {
			graphics.setColor(255, 255, 255);
		}
		else {
			graphics.setColor(0, 0, 0);
		}
		// The whole canvas is cleared each frame before the renderer draws over it.
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (this.renderer != null) {
			this.renderer.draw(graphics);
		}
	}

	public final void run() {
		// Requests a repaint about 20 times a second and never exits; interruptions are ignored.
		while (true) {
			try {
				Thread.sleep(50L);
				this.repaint();
			}
			catch (InterruptedException ex) {}
		}
	}

	private static Image loadImage(final String s) {
		try {
			// The leading slash resolves the name from the root of the application's resources.
			// Null is returned when the image cannot be created.
			return Image.createImage("/" + s);
		}
		catch (Exception ex) {
			return null;
		}
	}

	// nearest-neighbour scaling by the given width and height factors
	private static Image scaleImage(final Image image, final double widthFactor, final double heightFactor) {
		System.out.println(widthFactor+" ~~~~~~~~~~~~~~~ "+heightFactor);
		final int width = image.getWidth();
		final int height = image.getHeight();
		// The target size truncates, e.g. factor 0.5 on a 9-pixel width gives 4.
		final int scaledWidth = (int)(widthFactor * width);
		final int scaledHeight = (int)(heightFactor * height);
		final int[] srcPixels = new int[height * width];
		image.getRGB(srcPixels, 0, width, 0, 0, width, height);
		final int[] dstPixels = new int[scaledWidth * scaledHeight];
		// After a row, the source index has already moved forward one full source row. This extra
		// skip adds the remaining whole rows per output row, e.g. height 10 to 5 skips one more
		// row.
		final int rowSkip = height / scaledHeight * width - width;
		// The remainders feed a Bresenham-style error term, so leftover rows and columns are
		// spread evenly.
		final int rowRemainder = height % scaledHeight;
		final int colStep = width / scaledWidth;
		final int colRemainder = width % scaledWidth;
		int dstIndex = 0;
		int srcIndex = 0;
		int rowError = 0;
		for (int i = scaledHeight; i > 0; --i) {
			int colError = 0;
			// Example: width 10 to 4 gives step 2 and remainder 2, so columns 0, 2, 5 and 7 are
			// sampled and the index ends at 10, the next row.
			for (int j = scaledWidth; j > 0; --j) {
				dstPixels[dstIndex++] = srcPixels[srcIndex];
				srcIndex += colStep;
				if ((colError += colRemainder) >= scaledWidth) {
					colError -= scaledWidth;
					++srcIndex;
				}
			}
			srcIndex += rowSkip;
			if ((rowError += rowRemainder) >= scaledHeight) {
				rowError -= scaledHeight;
				srcIndex += width;
			}
		}
		// The alpha channel is kept, so transparent pixels stay transparent.
		return Image.createRGBImage(dstPixels, scaledWidth, scaledHeight, true);
	}
        
    public final void openUrl(final String s) {
        try {
            this.midlet.platformRequest(s);
        }
        catch (Exception ex) {}
    }       


	private boolean handleMainMenuInput(int eventType, final int xOrAction, final int yOrKeyCode) {
		// Pointer events hit-test the buttons; key events are handled further down.
		if (eventType != 4) {
			if (eventType == 0) {
				// A press clears the selection, so a press that hits nothing leaves 0 and the
				// later release matches no menu case.
				this.selectedItem = 0;
			}
			// Four buttons stacked down the screen at 0.29 steps in renderer coordinates; a drag
			// can move the selection onto another button.
			for (int i = 0; i < 4; ++i) {
				if (GameScreen.hitTest(this.renderer.toScreenX(0.45f), this.renderer.toScreenY(0.33f - i * 0.29f), this.buttonDefault.getWidth()/3 , this.buttonDefault.getHeight()/3 , xOrAction, yOrKeyCode, 4.0f)) {
					switch (i) {
					case 0:{
						this.selectedItem = 1;
						this.playClick();
						continue;
					}
					case 1: {
						this.selectedItem = 2;
						this.playClick();
						continue;
					}
					case 2: {
						this.selectedItem = 3;
						this.playClick();
						continue;
					}
					case 3: {
						this.selectedItem = 4;
						this.playClick();
						continue;
					}
					}
				}
			}
			if (GameScreen.hitTest(this.renderer.toScreenX(0.88f), this.renderer.toScreenY(-0.9f), this.smallButton.getWidth()/2, this.smallButton.getHeight()/2, xOrAction, yOrKeyCode, 4.0f)) {
				this.selectedItem = 5;
				this.playClick();
			}
			// The sound toggle sits in the bottom-left corner; a press only marks it as held, and
			// the release toggles mute.
			if(GameScreen.hitTest(0.0f, this.screenHeight-this.onOffImages[0][0].getHeight(), this.onOffImages[0][0].getWidth(), this.onOffImages[0][0].getHeight(), xOrAction, yOrKeyCode, 4.0f)){
				renderer.soundButtonDown =1;
				this.playClick();
			}
		}
		if (eventType == 4) {
			// Down wraps from item 4 back to 1, and up wraps from 1 to 4; the click plays only on
			// moves that do not wrap.
			if (xOrAction == Canvas.DOWN || xOrAction == Canvas.KEY_NUM8) {
				if (selectedItem < 4) {
					selectedItem++;
					this.playClick();
				}
				else {
					selectedItem = 1;
				}
			}
			if (xOrAction == Canvas.UP || xOrAction == Canvas.KEY_NUM2) {
				if (selectedItem > 1) {
					selectedItem--;
					this.playClick();
				}
				else {
					selectedItem = 4;
				}
			}
			// The -7 key starts the end sequence: state goes to loading and the static
			// configuration is built for the end screen.
			if (yOrKeyCode == -7) {
				this.renderer.frameCounter = 0;
				GameState.state = GameState.STATE_LOADING;
				vservMidlet = midlet;
				// The static flag lets this sequence start only once; later attempts return false.
				if (isEndInstanceRunning) {
					return false;
				}
				isEndInstanceRunning = true;
				configHashTable = new Hashtable();
				configHashTable.put("cache", "YOUR_ZONE_ID");
				configHashTable.put("staticAdOnlyOnFailure", "false");
				configHashTable.put("viewMandatory", "true");
				configHashTable.put("zoneId", "YOUR_ZONE_ID");
				configHashTable.put("showAt", "both");
				configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
				configHashTable.put("staticAdPosition", "0");
				configHashTable.put("showAds", "true");
				new VservManager(vservMidlet, configHashTable).showAtEnd();
			}
		}
		// A touch release, or FIRE/5 on a key, activates whichever item is currently selected.
		if (eventType == 2 || (eventType == 4 && (xOrAction == Canvas.FIRE || xOrAction == Canvas.KEY_NUM5))) {
			if(eventType==2){
				// Mute toggles only if the release is still inside the sound button; the held mark
				// is cleared on every release.
				if(GameScreen.hitTest(0.0f, this.screenHeight-this.onOffImages[0][0].getHeight(), this.onOffImages[0][0].getWidth(), this.onOffImages[0][0].getHeight(), xOrAction, yOrKeyCode, 4.0f)){
					if(this.soundMuted==0){
						this.soundMuted = 1;
					}
					else{
						this.soundMuted=0;
					}
				}
				renderer.soundButtonDown =0;
			}
			switch (this.selectedItem) {
				case 1: {
					GameState.state = GameState.STATE_LEVEL_SELECT;
					// After key activation the selection resets to the first item; touch
					// activation leaves it as it is.
					if (eventType == 4) {
						this.selectedItem = 1;
					}
					break;
				}
				case 2: {
					GameState.state = GameState.STATE_ABOUT;
					if (eventType == 4) {
						this.selectedItem = 1;
					}
					break;
				}
				case 3: {
					GameState.state = GameState.STATE_HELP;
					if (eventType == 4) {
						this.selectedItem = 1;
					}
					break;
				}
				case 4: {
					GameState.state = GameState.STATE_SCORES;
					if (eventType == 4) {
						this.selectedItem = 1;
					}
					break;
				}
				case 5: {
					// The small button runs the same end sequence as the -7 key above.
					this.renderer.frameCounter = 0;
					GameState.state = GameState.STATE_LOADING;
					vservMidlet = midlet;
					if (isEndInstanceRunning) {
						return false;
					}
					isEndInstanceRunning = true;
					configHashTable = new Hashtable();
					configHashTable.put("cache", "YOUR_ZONE_ID");
					configHashTable.put("staticAdOnlyOnFailure", "false");
					configHashTable.put("viewMandatory", "true");
					configHashTable.put("zoneId", "YOUR_ZONE_ID");
					configHashTable.put("showAt", "both");
					configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
					configHashTable.put("staticAdPosition", "0");
					configHashTable.put("showAds", "true");
					new VservManager(vservMidlet, configHashTable).showAtEnd();
					break;
				}
			}
		}		
		// True on every path except a repeated end sequence.
		return true;
	}
}
