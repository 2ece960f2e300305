// Job 3: the Help and About message boxes of the main menu.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpAboutTest {
	@Test
	public void helpAndAbout() throws Exception {
		Emu.toMainMenu();
		// Help opens as a message box over the main menu, and GameStatus stays 1 throughout.
		Emu.press(13, 13, 13, 16);
		assertEquals(Emu.text("en", 309), Emu.str(PoolMIDlet.messageBox));
		assertEquals(Emu.text("en", 323), Emu.str(PoolMIDlet.softKeyLeft));
		assertNull(PoolMIDlet.softKeyRight);
		Emu.shot("target/shots/1-help.png");
		Emu.press(16);
		assertNull(PoolMIDlet.messageBox);
		assertEquals(Emu.text("en", 3), Emu.str(PoolMIDlet.softKeyRight));
		assertEquals(1, PoolMIDlet.GameStatus);

		// About is reached with number keys 8 and 5 rather than the arrows. The highlight check
		// after closing shows that the row stays selected.
		Emu.press(8, 5);
		assertEquals("Trickshot Pool v" + PoolMIDlet.version + " - " + Emu.text("en", 319), Emu.str(PoolMIDlet.messageBox));
		Emu.shot("target/shots/1-about.png");
		// Index 18 sends key code -6 through Emu.keyCode.
		Emu.press(18);
		assertNull(PoolMIDlet.messageBox);
		assertEquals(5, PoolMIDlet.menu_highlight);
		assertEquals(1, PoolMIDlet.GameStatus);
	}
}
