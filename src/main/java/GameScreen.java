/*
 * Draws each screen of a sliding-tile puzzle and turns touches and keys into moves and screen
 * changes; the static GameState.state decides which screen applies. handleInput passes each event
 * to the handler for the current state, and draw paints that state. The timed splash screens in
 * draw and the win check in paintBoard also change the state. Positions are written in a -1..1
 * space that toScreenX and toScreenY map to pixels, and most handlers hit-test the same positions
 * the painters draw at. An event of type 4 is a key, carrying a game action and a key code. Types
 * 0 and 2 carry a touch point: 0 at most sets selectedItem, and 2 acts on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The game class */
public final class GameScreen {
	/**
	 * Holds the images, board, score, selectedItem and sound controls that the methods here read
	 * and write.
	 */
	PuzzleCanvas canvas;
	
	GameScreen(PuzzleCanvas canvas)
	{
		this.canvas = canvas;
	}
	/**
	 * Returns true for every event, whichever handler ran, and drops the handlers' own results;
	 * states with no case, such as STATE_LOADING, STATE_LOGO and STATE_MAIN_MENU, ignore the event
	 * here.
	 */
	public final boolean handleInput(int type, int xOrAction, int yOrKeyCode) {
		// process touches and keys
		switch(GameState.state)
		{
			
			case GameState.STATE_PAUSE_MENU:
				handlePauseMenuInput(type, xOrAction,yOrKeyCode);
				break;
			case GameState.STATE_PLAY:
				handlePuzzleInput(type, xOrAction,yOrKeyCode);
				break;
			// These four screens show only a back button, so one handler serves them all.
			case GameState.STATE_WIN:
			case GameState.STATE_HELP:
			case GameState.STATE_SCORES:
			case GameState.STATE_ABOUT:
				handleBackInput(type, xOrAction,yOrKeyCode);
			break;
			case GameState.STATE_LEVEL_SELECT:
				handleLevelSelectInput(type, xOrAction,yOrKeyCode);
			break;
			case GameState.STATE_PICTURE_SELECT:
				handlePictureSelectInput(type, xOrAction,yOrKeyCode);
			break;
			case GameState.STATE_START:
				handleStartInput(type, xOrAction,yOrKeyCode);
			break;
			case GameState.STATE_PREVIEW:
				handlePreviewInput(type, xOrAction,yOrKeyCode);
			break;
		}
		return true;
	}
	

	

	/**
	 * Four stacked buttons sit 0.29 apart, from y 0.33 down to -0.54, the same boxes
	 * handlePauseMenuInput hit-tests. selectedItem is 1-based, so row i gets buttonSelected drawn
	 * over it when selectedItem is i+1.
	 */
	final void paintPauseMenu(Graphics g) {
		g.drawImage(canvas.uiBackground,
				toScreenX(0), toScreenY(0),
				Graphics.HCENTER | Graphics.VCENTER);
		for(int i=0; i<4; i++) {	
			g.drawImage(canvas.buttonDefault,
					toScreenX(0.45f), toScreenY(0.33f-i*0.29f),
					Graphics.HCENTER | Graphics.VCENTER);
			switch(i) {
				case 0:
					if(canvas.selectedItem == 1){
						g.drawImage(canvas.buttonSelected,
								toScreenX(0.45f), toScreenY(0.33f),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(canvas.playIcon,
							toScreenX(0.1f), toScreenY(0.33f),
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(canvas.continueImage,
							toScreenX(0.6f), toScreenY(0.33f),
							Graphics.HCENTER | Graphics.VCENTER);
				break;
				
				case 1:
					if(canvas.selectedItem == 2){
						g.drawImage(canvas.buttonSelected,
								toScreenX(0.45f), toScreenY(0.33f-0.29f),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(canvas.resetIcon,
							toScreenX(0.1f), toScreenY(0.33f-0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(canvas.resetImage,
							toScreenX(0.6f), toScreenY(0.33f-0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
				break;
				case 2:
					if(canvas.selectedItem == 3){
						g.drawImage(canvas.buttonSelected,
								toScreenX(0.45f), toScreenY(0.33f-0.29f*2),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(canvas.previewIcon,
							toScreenX(0.1f), toScreenY(0.33f-0.29f*2),
							Graphics.HCENTER | Graphics.VCENTER);
							g.drawImage(canvas.previewImage,
							toScreenX(0.6f), toScreenY(0.33f-0.29f*2),
							Graphics.HCENTER | Graphics.VCENTER);
				break;
				default:
					if(canvas.selectedItem == 4){
						g.drawImage(canvas.buttonSelected,
								toScreenX(0.45f), toScreenY(0.33f-0.29f*3),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(canvas.menuIcon,
							toScreenX(0.1f), toScreenY(0.33f-0.29f*3),
							Graphics.HCENTER | Graphics.VCENTER);
							g.drawImage(canvas.menuImage,
							toScreenX(0.6f), toScreenY(0.33f-0.29f*3),
							Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
		}
		
	}

	final boolean handlePauseMenuInput(int type, int xOrAction,int yOrKeyCode) {
		if(type != 4)
		{
			if(type == 0)
			{
				// A press clears the highlight first, so a press outside every button leaves
				// nothing to activate. The half sizes are a third of the image, making each hit
				// box two thirds of the button plus 8 pixels.
				canvas.selectedItem = 0;
				for(int i=0; i<4 ; i++) 
				{
					float h = 0.33f-i*0.29f;
					if(hitTest(toScreenX(0.45f), toScreenY(h), 
									 canvas.buttonDefault.getWidth()/3, canvas.buttonDefault.getHeight()/3,
									 xOrAction, yOrKeyCode, 4) )
					{
						canvas.selectedItem = i+1;
					}
				}
			}
		}
		if(type == 4)
		{
			// DOWN or 8 moves the highlight down and wraps from item 4 back to 1; UP or 2
			// moves it up and wraps from 1 back to 4.
			if((xOrAction == Canvas.DOWN) || (xOrAction == Canvas.KEY_NUM8))
			{
				if(canvas.selectedItem <4)
				{
					canvas.selectedItem++;
				}else
				{
					canvas.selectedItem = 1;
				}
			}
			
			if((xOrAction == Canvas.UP)|| (xOrAction == Canvas.KEY_NUM2))
			{
				if(canvas.selectedItem >1)
				{
					canvas.selectedItem--;
				}else
				{
					canvas.selectedItem = 4;
				}
			}
		}
		
		// A release, FIRE or 5 activates the item; afterwards the highlight resets to item
		// 1, so the next visit to the menu starts at the top.
		if(type == 2 || (type == 4 && (xOrAction == Canvas.FIRE || xOrAction == Canvas.KEY_NUM5)))
		{
			
		// A release acts on the item the preceding press highlighted and does not test the release
		// point again; with selectedItem 0 no case matches.
		switch(canvas.selectedItem)
		{
			
			case 1://play
				GameState.state = GameState.STATE_PLAY;
				canvas.startMusic();
			break;
			case 2://reset
				// Reset zeroes the move count and reshuffles the current tiles before play
				// resumes.
				canvas.score = 0;
				canvas.shuffleTiles();
				GameState.state = GameState.STATE_PLAY;
				canvas.startMusic();
			break;
			case 3://preview
				GameState.state = GameState.STATE_PREVIEW;
			break;
			case 4://menu
			    GameState.state = GameState.STATE_MAIN_MENU;
			    canvas.stopMusic();
			break;
		}
		canvas.selectedItem = 1;
		}
		return true;
	}

	final void paintLevelSelect(Graphics g) {
		g.drawImage(canvas.uiBackground,
				toScreenX(0), toScreenY(0),
				Graphics.HCENTER | Graphics.VCENTER);
		for(int i=0; i<3; i++) 
		{
			// Reloads highScores from scoreStore on every frame; paintBoard compares a finished
			// game against these cached values.
			canvas.highScores[i] = canvas.scoreStore.getScore(i);
			g.drawImage(canvas.buttonDefault,
						toScreenX(0.45f), toScreenY(0.33f-i*0.29f),
						Graphics.HCENTER | Graphics.VCENTER);
			switch(i) 
			{
				case 0:
					//3x3
					g.drawImage(canvas.scoreBox,
							toScreenX(0.18f), toScreenY(0.33f-i*0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(canvas.easyImage,
							toScreenX(0.7f), toScreenY(0.33f-i*0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					// A stored 0 means no score yet, so the box is left empty.
					if(canvas.highScores[0] != 0){
					String digits = canvas.highScores[0]+"";
					// Shifts the number left by a quarter of its width: for 123 with a 100-pixel
					// font strip, w = 3*10/2 = 15, and the first digit is centred 7 pixels left of
					// toScreenX(0.1).
					int w = digits.length()*(canvas.fontStrip.getWidth()/10)/2;
					drawNumber(g, canvas.highScores[0],
							toScreenX(0.1f)-w/2, toScreenY(0.33f-i*0.29f));
					}				
				break;
				
				case 1:
					//4x4
					
					g.drawImage(canvas.scoreBox,
							toScreenX(0.18f), toScreenY(0.33f-i*0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(canvas.mediumImage,
							toScreenX(0.73f), toScreenY(0.33f-i*0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					if(canvas.highScores[1] != 0){
					String digits = canvas.highScores[1]+"";
					int w = digits.length()*(canvas.fontStrip.getWidth()/10)/2;
					drawNumber(g, canvas.highScores[1],
								toScreenX(0.1f)-w/2, toScreenY(0.33f-i*0.29f));	
					}				
				break;
				case 2:
					//5x5
					g.drawImage(canvas.scoreBox,
							toScreenX(0.18f), toScreenY(0.33f-i*0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(canvas.hardImage,
							toScreenX(0.7f), toScreenY(0.33f-i*0.29f),
							Graphics.HCENTER | Graphics.VCENTER);
					if(canvas.highScores[2] != 0){
					String digits = canvas.highScores[2]+"";
					int w = digits.length()*(canvas.fontStrip.getWidth()/10)/2;
					drawNumber(g, canvas.highScores[2],
								toScreenX(0.1f)-w/2, toScreenY(0.33f-i*0.29f));	
					}				
				break;
			}
		}
		
		// This is the box that handleLevelSelectInput hit-tests as item 5.
		paintSmallButton(g, 0.75f, canvas.backIcon, canvas.backButton);
	}

	/** A small button at (x, -0.9) with its icon a quarter to the left and its label just right of centre. */
	final void paintSmallButton(Graphics g, float x, Image icon, Image label) {
		g.drawImage(canvas.smallButton,
				toScreenX(x), toScreenY(-0.9f),
				Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(icon,
				toScreenX(x-0.25f), toScreenY(-0.9f),
				Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(label,
				toScreenX(x+0.05f), toScreenY(-0.9f),
				Graphics.HCENTER | Graphics.VCENTER);
	}
	
	final boolean handlePreviewInput(int type, int xOrAction,int yOrKeyCode) {
		if(type == 0)
		{
			if(hitTest(toScreenX(0.75f), toScreenY(-0.9f), 
							 canvas.buttonDefault.getWidth()/2, canvas.smallButton.getHeight()/2, 
							 xOrAction, yOrKeyCode,4))
			{
				canvas.selectedItem = 1;
			}
		}
		// Returns to the pause menu only while selectedItem is 1 and the release lands on the back
		// button; the pause menu leaves selectedItem at 1 after it opens the preview.
		if(type == 2 && canvas.selectedItem == 1)
		{
			if(hitTest(toScreenX(0.75f), toScreenY(-0.9f), 
					 canvas.buttonDefault.getWidth()/2, canvas.smallButton.getHeight()/2, 
					 xOrAction, yOrKeyCode, 4))
			{
				GameState.state = GameState.STATE_PAUSE_MENU;
				canvas.selectedItem = 1;
			}
		}
		else if(type == 4)
		{
			// Key code -7 has the same effect as the back button.
			if(-7 == yOrKeyCode)
			{
				GameState.state = GameState.STATE_PAUSE_MENU;
				canvas.selectedItem = 1;
			}
		}
		return true;
	}
	
	final boolean handleLevelSelectInput(int type, int xOrAction,int yOrKeyCode) {
		if(type != 4)
		{
			if(type == 0)
			{
				canvas.selectedItem = 0;
				for(int i=0; i<3; i++) 
				{
					float h = 0.33f-i*0.29f;
					if(hitTest(toScreenX(0.45f), toScreenY(h), 
							 canvas.buttonDefault.getWidth()/3, canvas.buttonDefault.getHeight()/3, 
							 xOrAction, yOrKeyCode,4) )
					{
						canvas.selectedItem = i+1;
						canvas.playClick();
					}
				}
			}
			
			// This runs on press and release alike. A release over the back button therefore sets
			// item 5, and the activation below returns to the main menu even without a matching
			// press.
			if(hitTest(toScreenX(0.75f), toScreenY(-0.9f), 
					 canvas.smallButton.getWidth()/2, canvas.smallButton.getHeight()/2, 
					 xOrAction, yOrKeyCode,4) )
			
			{
				canvas.selectedItem = 5;
				canvas.playClick();
			}
		}
		
		if(type == 4)
		{
			// Keys cycle only through the three levels, wrapping from 3 to 1 and from 1 to 3, so
			// item 5 can be reached by touch only.
			if((xOrAction == Canvas.DOWN) || (xOrAction == Canvas.KEY_NUM8))
			{
				if(canvas.selectedItem <3)
				{
					canvas.selectedItem++;
					canvas.playClick();
				}
				else
				{
					canvas.selectedItem = 1;
				}
			}
			
			if((xOrAction == Canvas.UP)|| (xOrAction == Canvas.KEY_NUM2))
			{
				if(canvas.selectedItem >1)
				{
					canvas.selectedItem--;
					canvas.playClick();
				}
				else
				{
					canvas.selectedItem = 3;
				}
			}
			
			if(-7 == yOrKeyCode)
			{
				GameState.state = GameState.STATE_MAIN_MENU;
				canvas.selectedItem = 1;
				
			}
		}
		
		if(type == 2 || (type == 4 && (xOrAction == Canvas.FIRE || xOrAction == Canvas.KEY_NUM5)))
		{
		
			// Each level sets gridSize to 3, 4 or 5; items 0 and 4 do nothing.
			switch(canvas.selectedItem)
			{
				case 1://3x3
					// The thumbnails are loaded before the state changes, so handlePictureSelectInput and
					// its painting can read wallImages[0] right away.
					canvas.loadWallImages();
					GameState.state = GameState.STATE_PICTURE_SELECT;
					canvas.gridSize = 3;
					
				break;
				case 2://4x4
				    canvas.loadWallImages();
					GameState.state = GameState.STATE_PICTURE_SELECT;
					canvas.gridSize = 4;
				break;
				case 3://5x5
				    canvas.loadWallImages();
					GameState.state = GameState.STATE_PICTURE_SELECT;
					canvas.gridSize = 5;
				break;
				case 5://back
				    GameState.state = GameState.STATE_MAIN_MENU;
				break;
			}
		
		}
		return true;
	}

	final boolean handlePictureSelectInput(int type, int xOrAction,int yOrKeyCode) {
		int selected = -1;
		if(type == 4)
		{
			// Here selectedItem is a 0-based index into the 3 by 3 grid of pictures, with row
			// selectedItem/3 and column selectedItem%3, and moves stop at the edges instead of
			// wrapping. For example, from 4 (the centre) LEFT gives 3, and from 3 LEFT is refused
			// because 3%3 is 0.
			switch(xOrAction)
			{
				case Canvas.UP: case Canvas.KEY_NUM2:
					if(canvas.selectedItem / 3 > 0)
					{
						canvas.selectedItem -= 3;
						canvas.playClick();
					}
				break;
				
				case Canvas.LEFT: case Canvas.KEY_NUM4:
					if(canvas.selectedItem % 3 > 0)
					{
						canvas.selectedItem--;
						canvas.playClick();
					}
				break;
				
				case Canvas.RIGHT: case Canvas.KEY_NUM6:
					if(canvas.selectedItem % 3 < 2)
					{
						canvas.selectedItem++;
						canvas.playClick();
					}
				break;
				
				case Canvas.DOWN: case Canvas.KEY_NUM8:	
					if(canvas.selectedItem / 3 < 2)
					{
						canvas.selectedItem += 3;
						canvas.playClick();
					}
				break;
				
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
				// Picture i loads the tiles from wall<i>.jpg, and the game then starts with score
				// 0 on a shuffled board.
				if(canvas.selectedItem >= 0 && canvas.selectedItem < 9)
				{
										
					canvas.loadTiles("wall"+canvas.selectedItem+".jpg");
					canvas.score = 0;
						canvas.shuffleTiles();
						GameState.state = GameState.STATE_PLAY;
						canvas.startMusic();
						canvas.playClick();
					
				}	
				break;
			}
		}
		else if(type == 2)
		{
			   if (hitTest(toScreenX(0.8f), toScreenY(-0.9f), 
						canvas.backButton.getWidth()/2, canvas.backButton.getHeight()/2, 
						xOrAction, yOrKeyCode,4)) 
   			   {
					GameState.state = GameState.STATE_LEVEL_SELECT;
					// selectedItem 0 enters level select with no row highlighted.
					canvas.selectedItem = 0;
					canvas.playClick();
				} 
				else
				{	
					// Thumbnail centres lie at x = -1 + w/W + (2w/W + 0.02)*j, where w is the
					// width of wallImages[0]. Column 0 therefore touches the left edge, and
					// columns sit one thumbnail plus a 0.02 gap apart. With W 240 and w 72 the
					// centres fall at pixels 36, 110 and 184. Rows follow the same rule down from
					// the top with a 0.015 gap, and i counts row-major, so i equals row*3+j.
					int i=0;
					int row = 0;
					for(row=0; row<3 && selected == -1; row++) 
					{
						for(int j=0; j<3 && selected == -1; j++) 
						{
							if (hitTest(
											toScreenX(-1f+canvas.wallImages[0].getWidth()/canvas.screenWidth+(canvas.wallImages[0].getWidth()/(0.5f*canvas.screenWidth) + 2e-2f)*j), 
											toScreenY(1f-canvas.wallImages[0].getHeight()/canvas.screenHeight-(canvas.wallImages[0].getHeight()/(0.5f*canvas.screenHeight) + 1.5e-2f)*row), 
											
											canvas.wallImages[0].getWidth()/2,
											canvas.wallImages[0].getHeight()/2,
											xOrAction, yOrKeyCode, 4)) 
							{
								// A tap starts the game at once, without the highlight step the
								// keys use, and the loop conditions then stop at this first hit.
								selected = i;
								canvas.loadTiles("wall"+i+".jpg");
								canvas.score = 0;

								canvas.shuffleTiles();
								GameState.state = GameState.STATE_PLAY;
								canvas.startMusic();
							} 
							
							i++;
						}
					}
				}
		}
		
		return false;
	}
	
	/**
	 * A release on the back button counts only while selectedItem is 1, which a press on the
	 * button sets.
	 */
	final boolean handleBackInput(int type, int xOrAction,int yOrKeyCode) {
		if(type == 0)
		{
			if(hitTest(toScreenX(0.75f), toScreenY(-0.9f), 
					 canvas.smallButton.getWidth()/2, canvas.smallButton.getHeight()/2, 
					 xOrAction, yOrKeyCode,4) )
			
			{
				canvas.selectedItem = 1;
				canvas.playClick();
			} 
		}
		else if(type == 2 && canvas.selectedItem ==1)
		{
			if(hitTest(toScreenX(0.75f), toScreenY(-0.9f), 
					 canvas.smallButton.getWidth()/2, canvas.smallButton.getHeight()/2, 
					 xOrAction, yOrKeyCode,4) )
			
			{
				GameState.state = GameState.STATE_MAIN_MENU;
				canvas.selectedItem = 1;
				
			} 
		}
		else if(type == 4)
		{
			if(-7 == yOrKeyCode)
			{
				GameState.state = GameState.STATE_MAIN_MENU;
				canvas.selectedItem = 1;
				canvas.playClick();
			}
		}
		return false;
	}

	/**
	 * board[idx] holds the number of the tile in cell idx, in row-major order, and blankTile marks
	 * the hole. The puzzle is solved when each drawn tile sits in the cell equal to its number.
	 * This is checked while painting, so a win is detected by the paint after the last move, and
	 * the hole's cell is left out of the check.
	 */
	final void paintBoard(Graphics g) {
		int idx = 0;
		boolean hasWon = true;
		for(int row=0; row<canvas.gridSize; ++row) {
			for(int col=0; col<canvas.gridSize; ++col) {
				if(canvas.board[idx] != canvas.blankTile && canvas.tileImages[canvas.board[idx]] != null)
				{
					g.drawImage(canvas.tileImages[canvas.board[idx]],
							toScreenX(-1+canvas.tileImages[0].getWidth()/canvas.screenWidth + 
							(canvas.tileImages[0].getWidth()/(0.5f*canvas.screenWidth)+2e-2f)*col), 
							toScreenY(1f-canvas.tileImages[0].getHeight()/canvas.screenHeight - 
							(canvas.tileImages[0].getHeight()/(0.5f*canvas.screenHeight)+1.5e-2f)*row),
							Graphics.HCENTER | Graphics.VCENTER);
					if(canvas.board[idx] != idx) hasWon = false; // not in the right position
				}
				idx++;
			}
		}
		
		// Because the state becomes STATE_WIN, this block runs once per win. Fewer moves is
		// better, and the level index is gridSize-3. Example: with a stored 40, a win in 35 moves
		// replaces it and is saved, while a win in 50 leaves it unchanged.
		if(hasWon) {	
			canvas.stopMusic();

			GameState.state = GameState.STATE_WIN;
			if(canvas.gridSize == 3)
			{
				if( canvas.highScores[0] == 0 || canvas.highScores[0]>canvas.score)
				{
					canvas.highScores[0] = canvas.score;
					canvas.scoreStore.addScore(canvas.score,0 );
				}
			}
			if(canvas.gridSize == 4)
			{
				if( canvas.highScores[1] == 0 || canvas.highScores[1]>canvas.score)
				{
					canvas.highScores[1] = canvas.score;
					canvas.scoreStore.addScore(canvas.score,1 );
				}
			}
			if(canvas.gridSize == 5)
			{
				if( canvas.highScores[2] == 0 || canvas.highScores[2]>canvas.score)
				{
					canvas.highScores[2] = canvas.score;
					canvas.scoreStore.addScore(canvas.score,2 );
				}
			}
		}

		// The pause image sits at (0.9, -0.9), where handlePuzzleInput hit-tests a pause tap.
		g.drawImage(canvas.pauseImage,
				toScreenX(0.9f), toScreenY(-0.9f),
				Graphics.HCENTER | Graphics.VCENTER);
		
		drawNumber(g, canvas.score, toScreenX(-0.9f), toScreenY(0.9f));
	}

	final boolean handlePuzzleInput(int type, int xOrAction,int yOrKeyCode) {
		if(type != 4) {
			int touchTile = -1;
			// Presses (type 0) are ignored on the board, so only releases and keys act.
			if(type == 2) 
			{
				// pause button
				if(hitTest(toScreenX(0.9f), toScreenY(-0.9f),
						canvas.backButton.getWidth()/2, canvas.backButton.getHeight()/2,
						xOrAction, yOrKeyCode, 4))
				{
					// Returns at once, so the same tap is not also tested against the tiles; the
					// pause menu's Play and Reset start the music again.
					GameState.state = GameState.STATE_PAUSE_MENU;
					canvas.stopMusic();
					return false;
				}
				int idx=0;
				// Uses the same layout as paintBoard, so touchTile stays -1 when the tap misses
				// every tile.
				for(int row=0; row<canvas.gridSize && touchTile==-1; ++row) {
					for(int col=0; col<canvas.gridSize && touchTile==-1; ++col) 
					{
						if(hitTest(toScreenX(-1+canvas.tileImages[0].getWidth()/canvas.screenWidth+(canvas.tileImages[0].getWidth()/(0.5f*canvas.screenWidth)+2e-2f)*col), 
								toScreenY(1f-canvas.tileImages[0].getHeight()/canvas.screenHeight-(canvas.tileImages[0].getHeight()/(0.5f*canvas.screenHeight)+1.5e-2f)*row), 
								canvas.tileImages[0].getWidth()/2, 
								canvas.tileImages[0].getHeight()/2, 
								xOrAction,yOrKeyCode,4))
						{
							touchTile = idx;
						}	
						idx++;
						
					}
				}
				
				// A tap counts as a move only when its tile slides into the hole.
				if(touchTile!=-1 && canvas.board[touchTile]!=canvas.blankTile)

				{
					// move the touched tile into an adjacent hole
					
					if(touchTile > 0 && (touchTile%canvas.gridSize)!=0 && canvas.board[touchTile-1] == canvas.blankTile) {
						// The check touchTile%gridSize != 0 keeps a tile in column 0 from sliding
						// into the last cell of the row above; with gridSize 4, cell 4 is not
						// beside cell 3. The checks run left, right, up, then down, and only the
						// first empty neighbour is used.
						canvas.board[touchTile-1] = canvas.board[touchTile];
						canvas.board[touchTile] = canvas.blankTile;
					}
					else if(touchTile <= canvas.gridSize*canvas.gridSize-2 && (touchTile%canvas.gridSize)!=canvas.gridSize-1 && canvas.board[touchTile+1] == canvas.blankTile) {
						// touchTile <= n*n-2 keeps touchTile+1 on the board, and the column test
						// stops a tile in the last column from wrapping into the next row.
						canvas.board[touchTile+1] = canvas.board[touchTile];
						canvas.board[touchTile] = canvas.blankTile;
					}
					else if(touchTile >= canvas.gridSize && canvas.board[touchTile-canvas.gridSize] == canvas.blankTile) {
						canvas.board[touchTile-canvas.gridSize] = canvas.board[touchTile];
						canvas.board[touchTile] = canvas.blankTile;
					}
					else if(touchTile <= canvas.gridSize*canvas.gridSize-canvas.gridSize-1 && canvas.board[touchTile+canvas.gridSize] == canvas.blankTile) {
						// touchTile <= n*n-n-1 means a row exists below; with gridSize 3 that is
						// cells 0 to 5.
						canvas.board[touchTile+canvas.gridSize] = canvas.board[touchTile];
						canvas.board[touchTile] = canvas.blankTile;
					}
					if(canvas.board[touchTile] == canvas.blankTile) canvas.score++; // move++!
				}
				
			}
		} 
		else 
		{
			// A key moves the hole's neighbour into the hole, so the key names the way a tile
			// slides. With gridSize 3 and the hole at 4, UP moves the tile at 7 into 4, and the
			// hole goes to 7.
			int holeIdx;
			for(holeIdx=0; holeIdx<canvas.gridSize*canvas.gridSize; ++holeIdx) 
			{
				if(canvas.board[holeIdx] == canvas.blankTile) break;
			}
			switch(xOrAction) {
				case Canvas.UP: case Canvas.KEY_NUM2:
					// move tile holeIdx+gridSize -> holeIdx
					if(holeIdx < canvas.gridSize*canvas.gridSize-canvas.gridSize) {
						canvas.board[holeIdx] = canvas.board[holeIdx+canvas.gridSize];
						canvas.board[holeIdx+canvas.gridSize] = canvas.blankTile;
						canvas.score++;
					}
				break;
				case Canvas.LEFT: case Canvas.KEY_NUM4:
					// (holeIdx+1)%gridSize != 0 means the hole is not in the last column, so a
					// tile exists to its right.
					if((holeIdx+1)%canvas.gridSize!=0) {
						canvas.board[holeIdx] = canvas.board[holeIdx+1];
						canvas.board[holeIdx+1] = canvas.blankTile;
						canvas.score++;
					}
				break;
				case Canvas.RIGHT: case Canvas.KEY_NUM6:
					// A hole outside column 0 has a tile to its left that can slide right.
					if(holeIdx%canvas.gridSize!=0) {
						canvas.board[holeIdx] = canvas.board[holeIdx-1];
						canvas.board[holeIdx-1] = canvas.blankTile;
						canvas.score++;
					}
				break;
				case Canvas.DOWN: case Canvas.KEY_NUM8:
					if(holeIdx >= canvas.gridSize) {
						canvas.board[holeIdx] = canvas.board[holeIdx-canvas.gridSize];
						canvas.board[holeIdx-canvas.gridSize] = canvas.blankTile;
						canvas.score++;
					}
				break;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Counts frames for moveOnAfterDelay, which resets it to 0 only when it changes the state.
	 */
	int frameCounter = 0;
	int tickCounter = 0;
	// 1 while the sound button is held down, which paints its pressed image
	int soundButtonDown = 0;

	/** Paints the screen of the current state; the timed screens move on by themselves. */
	final void draw(Graphics g) {
		// States whose painters draw their own background are handled first and return early;
		// every other state gets uiBackground before its content.
		switch(GameState.state)
		{
			case GameState.STATE_LOADING:
				g.drawImage(canvas.splashImage,
						toScreenX(0), toScreenY(0),
						Graphics.HCENTER | Graphics.VCENTER);
				moveOnAfterDelay(GameState.STATE_START);
				return;
			case GameState.STATE_START:
				g.drawImage(canvas.splashImage,
						toScreenX(0), toScreenY(0),
						Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(canvas.skipImage,
						(int)canvas.screenWidth, (int)canvas.screenHeight,
						Graphics.RIGHT | Graphics.BOTTOM);
				moveOnAfterDelay(GameState.STATE_LOGO);
				return;
			case GameState.STATE_LEVEL_SELECT:
				paintLevelSelect(g);
				return;
			case GameState.STATE_PAUSE_MENU:
				paintPauseMenu(g);
				return;
			case GameState.STATE_PLAY:
				paintBoard(g);
				return;
		}
		g.drawImage(canvas.uiBackground,
				toScreenX(0), toScreenY(0),
				Graphics.HCENTER | Graphics.VCENTER);
		switch(GameState.state)
		{
			case GameState.STATE_LOGO:
				g.drawImage(canvas.puzzleImage,
						toScreenX(0), toScreenY(0),
						Graphics.HCENTER | Graphics.VCENTER);
				moveOnAfterDelay(GameState.STATE_MAIN_MENU);
				return;
			case GameState.STATE_MAIN_MENU:
				paintMainMenu(g);
				return;
			case GameState.STATE_PICTURE_SELECT:
				paintPictureSelect(g);
				break;
			case GameState.STATE_WIN:
				// The win and preview screens draw sourceImage from the top-left corner over the
				// background.
				g.drawImage(canvas.sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(canvas.movesImage,
						toScreenX(-0.3f), toScreenY(-0.65f),
						Graphics.HCENTER | Graphics.VCENTER);
				drawNumber(g, canvas.score, toScreenX(0.3f), toScreenY(-0.65f));
				break;
			case GameState.STATE_PREVIEW:
				g.drawImage(canvas.sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case GameState.STATE_ABOUT:
				g.drawImage(canvas.aboutText,
						toScreenX(0), toScreenY(0.1f),
						Graphics.HCENTER | Graphics.VCENTER);
				break;
			case GameState.STATE_HELP:
				g.drawImage(canvas.helpText,
						toScreenX(0), toScreenY(0.1f),
						Graphics.HCENTER | Graphics.VCENTER);
				break;
			case GameState.STATE_SCORES:
				paintScores(g);
				break;
		}
		// Each state that breaks out of the second switch ends with the back button that
		// handleBackInput and handlePreviewInput hit-test at x 0.75.
		paintSmallButton(g, 0.75f, canvas.backIcon, canvas.backButton);
	}

	/** Counts the frames of a timed screen and goes to nextState after about two seconds. */
	private void moveOnAfterDelay(int nextState) {
		// The pre-increment makes the switch happen on the 40th call, after which the count
		// restarts at 0.
		if(++frameCounter >= 40)
		{
			frameCounter = 0;
			GameState.state = nextState;
		}
	}

	/** The main menu: Play, About, Help and Scores as PuzzleCanvas.handleMainMenuInput opens them, exit and sound. */
	private void paintMainMenu(Graphics g) {
		// Row i is highlighted when selectedItem is i+1, the same 1-based scheme as the pause
		// menu.
		Image[] icons = {canvas.puzzleIcon, canvas.aboutIcon, canvas.helpIcon, canvas.scoreIcon};
		// The About row has a null label, so only its icon is drawn.
		Image[] labels = {canvas.puzzleImage, null, canvas.helpImage, canvas.scoreImage};
		for(int i=0; i<4; i++)
		{
			g.drawImage(canvas.selectedItem == i+1 ? canvas.buttonSelected : canvas.buttonDefault,
					toScreenX(0.45f), toScreenY(0.33f-i*0.29f),
					Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(icons[i],
					toScreenX(0.1f), toScreenY(0.33f-i*0.29f),
					Graphics.HCENTER | Graphics.VCENTER);
			if(labels[i] != null)
			{
				g.drawImage(labels[i],
						toScreenX(0.6f), toScreenY(0.33f-i*0.29f),
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		paintSmallButton(g, 0.88f, canvas.exitIcon, canvas.exitImage);
		// onOffImages is indexed first by soundMuted and then by soundButtonDown, and the image is
		// anchored to the bottom-left corner.
		g.drawImage(canvas.onOffImages[canvas.soundMuted][soundButtonDown],
				0, (int)canvas.screenHeight,
				Graphics.LEFT | Graphics.BOTTOM);
	}

	/** The nine thumbnails where handlePictureSelectInput hit-tests them, the frame on the selected one. */
	private void paintPictureSelect(Graphics g) {
		// Uses the same layout as handlePictureSelectInput, with i%3 as the column and i/3 as the
		// row. The frame is drawn first, so the thumbnail covers it wherever they overlap.
		for(int i=0; i<9; i++)
		{
			int x = toScreenX(-1f+canvas.wallImages[0].getWidth()/canvas.screenWidth+(canvas.wallImages[0].getWidth()/(0.5f*canvas.screenWidth) + 2e-2f)*(i%3));
			int y = toScreenY(1f-canvas.wallImages[0].getHeight()/canvas.screenHeight-(canvas.wallImages[0].getHeight()/(0.5f*canvas.screenHeight) + 1.5e-2f)*(i/3));
			if(canvas.selectedItem == i)
			{
				g.drawImage(canvas.frameImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.drawImage(canvas.wallImages[i], x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** The best score of each level in its score box, beside the level's name. */
	private void paintScores(Graphics g) {
		Image[] levels = {canvas.easyImage, canvas.mediumImage, canvas.hardImage};
		int digitWidth = canvas.fontStrip.getWidth()/10;
		for(int i=0; i<3; i++)
		{
			int score = canvas.scoreStore.getScore(i);
			g.drawImage(levels[i],
					toScreenX(-0.4f), toScreenY(0.33f-i*0.29f),
					Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(canvas.scoreBox,
					toScreenX(0.4f), toScreenY(0.33f-i*0.29f),
					Graphics.HCENTER | Graphics.VCENTER);
			if(score != 0)
			{
				// Shifting left by (digits-1)*digitWidth/2 centres the digits on the box; for 123
				// with digitWidth 10, the digits are centred at x-10, x and x+10.
				drawNumber(g, score,
						toScreenX(0.4f)-((""+score).length()-1)*digitWidth/2, toScreenY(0.33f-i*0.29f));
			}
		}
	}
	/**
	 * Each character c picks glyph c-'0' from a strip of ten equal cells; with a 100-pixel strip,
	 * '7' copies the region starting at x 70, 10 pixels wide. x is the centre of the first digit,
	 * and each further digit sits one cell to the right.
	 */
	final void drawNumber(Graphics g, int number, int x, int y) {
		String digits = ""+number;
		
		for(int i=0; i<digits.length(); ++i) {
			char c = digits.charAt(i);
			g.drawRegion(canvas.fontStrip,
					(c-'0')*canvas.fontStrip.getWidth()/10, 0,
					canvas.fontStrip.getWidth()/10, canvas.fontStrip.getHeight(),
					Sprite.TRANS_NONE, x+i*canvas.fontStrip.getWidth()/10, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** Tests whether a point lies within a box centred on (x, y), with a fixed margin of 4. */
	static boolean hitTest(float x, float y, float halfWidth, float halfHeight, float pointX, float pointY, float scaler) 
	{
		// The margin of 4 is added on both axes, so a hit box is 2*halfWidth+8 wide and 2*halfHeight+8 high.
		return Math.abs(pointX - x) <= halfWidth + 4f 
			&& Math.abs(pointY - y) <= halfHeight + 4f;
	}
	
	/**
	 * Maps -1..1 onto 0..screenWidth; with a width of 240, 0.45 gives 1.45*240/2 = 174.
	 */
	final int toScreenX(float x) {
		return (int) ((x+1f)*canvas.screenWidth/2f);
	}
	/**
	 * y grows upward, so 1 is the top edge and -1 the bottom; with a height of 320, 0.33 gives
	 * 0.67*160, truncated to 107.
	 */
	final int toScreenY(float y) {
		return (int) ((1f-y)*canvas.screenHeight/2f);
	}
	
	final boolean handleStartInput(int type, int xOrAction,int yOrKeyCode) {
		// A release runs this block too, so the release point decides: inside the skip box
		// selectedItem becomes 1, and anywhere else 2.
		if(type != 4)
		{
				canvas.selectedItem = 0;
					if(hitTest(canvas.screenWidth-canvas.skipImage.getWidth()/2, 
							 canvas.screenHeight-canvas.skipImage.getHeight(), 
							 canvas.skipImage.getWidth(), 
							 canvas.skipImage.getHeight(), 
							 xOrAction, yOrKeyCode,4))
					{
						canvas.selectedItem = 1;
					}
					else
					{
						canvas.selectedItem = 2;
					}
			
		}
		
		if(type == 2 || type == 4)
		{
			if(hitTest(canvas.screenWidth-canvas.skipImage.getWidth()/2, 
					 canvas.screenHeight-canvas.skipImage.getHeight(), 
					 canvas.skipImage.getWidth(), 
					 canvas.skipImage.getHeight(), 
					 xOrAction, yOrKeyCode,4) && type == 2)
			{
				GameState.state = GameState.STATE_LOGO;
			}
			
			// Key -7 also skips to the logo. A release outside the box, or key -6, opens the fixed
			// web address through canvas.openUrl.
			if((canvas.selectedItem == 1 && type == 2) || (-7 == yOrKeyCode && type == 4))
			{
				GameState.state = GameState.STATE_LOGO;	
			}
			
			if((canvas.selectedItem == 2 && type == 2) || (-6 == yOrKeyCode && type == 4))
			{
				canvas.openUrl("http://store.ovi.com/publisher/Sample%20Studio/");
			}
			// selectedItem goes back to 1 after every release or key, whichever branch ran.
			canvas.selectedItem = 1;
		}
		return true;
	}

}
