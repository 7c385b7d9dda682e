import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The exit button ends the game; it runs in a JVM of its own, as the game ends only once in one. */
public class ExitTest {
	@Test
	public void exitButtonEndsTheGameThroughTheAdStandIn() throws Exception {
		Phone.start();
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		// x(0.88f) and y(-0.9f) are pixel 165, 209, near the bottom right.
		Phone.tap(Phone.x(0.88f), Phone.y(-0.9f));
		// Once the MIDlet ends, the launcher is the current MIDlet.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
