/*
 * Stand-in for the Vserv ad SDK's VservManager, which can't be had here. It shows no ads: showAtStart
 * lets the MIDlet's main app start at once, and showAtEnd ends the MIDlet, as the SDK does after its ads.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
	public static boolean startMainApp = false;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((MysteriousBabes)this.midlet).startMainApp();
	}

	public void showAtEnd() {
		this.midlet.notifyDestroyed();
	}
}
