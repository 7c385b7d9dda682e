/*
 * Starts the puzzle. startApp launches it directly when the manager's startMainApp flag is set;
 * otherwise it builds a table of settings once and asks the manager to show the start ad.
 * Launching creates a PuzzleCanvas, makes it the current display and runs it on its own thread,
 * and gamestart makes this happen a single time. Pausing sends a running game to the pause menu.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The actual MIDlet that gets installed
* and executed as an application.
*/
public class MysteriousBabes extends MIDlet {
	private PuzzleCanvas canvas;

	public boolean gamestart = false;

	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Set by the first startApp that shows the start ad, so further startApp calls before the flag
	 * changes do nothing.
	 */
	static boolean isStartInstanceRunning = false;

	public void startMainApp() 
	{
		try {
			if(!gamestart){ 
				canvas = new PuzzleCanvas(this);
				Display.getDisplay(this).setCurrent(canvas);
				Thread runThread = new Thread(canvas);
		 	  	runThread.start();
		 	  	gamestart = true;
			}
		}catch(Exception e){
			
		}
	}
	  
	protected void pauseMainApp()
	{
		try{
		if(GameState.state == GameState.STATE_PLAY)
		GameState.state = GameState.STATE_PAUSE_MENU;
		}catch(Exception e){
		
		}
		
		try{
		canvas.midiPlayers[1].stop();
		}catch(Exception e){
		
		}
		
	}

	/** Puzzle MIDlet behavior constructor. */
	public MysteriousBabes() 
	{
		
	}
	
	protected void destroyApp(boolean unconditional)
	{
		
	}

	protected void pauseApp()
	{		
		// Until the main application has been allowed to start there is no game to pause.
		if(!VservManager.startMainApp){
			return;
		}
		
		pauseMainApp(); 
	}
	
	public void constructorMainApp()
	{
	}

	/**
	* Called when MIDlet is started.
	* Starts the application if the ad manager allows it, otherwise shows the start ad once.
	*/
	protected void startApp()
	{
		if(VservManager.startMainApp){
			// start the application
			startMainApp();
			return;
		}
		
		if(isStartInstanceRunning){
			return;
		}
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();

		configHashTable.put("cache", "ZONE_ID_PLACEHOLDER");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "ZONE_ID_PLACEHOLDER");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAt", "both");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");

		new VservManager( this, configHashTable ).showAtStart();		
	}
	
}
