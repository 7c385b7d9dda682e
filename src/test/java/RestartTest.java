import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** A best score outlasts leaving the game by its right soft key and starting it again. */
public class RestartTest {
	@Test
	public void bestScoreIsStillThereAfterExitAndRestart() throws Exception {
		// the phone keeps its record stores in files under a home of this test's own
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		// With file stores, the best score outlasts the MIDlet in the temporary home.
		Phone.start("--rms", "file");
		// Level 1 is stored at index 0, and the winning move makes 12 into 13.
		Phone.win(1, 12);
		Phone.show(GameState.STATE_MAIN_MENU, 1);
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);

		Phone.start("--rms", "file");
		assertEquals(13, Phone.canvas.highScores[0]);
	}
}
