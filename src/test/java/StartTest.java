// Job 1: first start on an empty RMS: language picker, sound question, loading screens, name entry, main menu.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartReachesTheMainMenu() throws Exception {
		Emu.start();
		Emu.waitFor(97);
		Emu.shot("target/shots/97-language.png");
		assertEquals(0, PoolMIDlet.langSelect);
		// The three presses leave the selection one step on, moving it from 0 to 1.
		Emu.press(13, 13, 12);
		assertEquals(1, PoolMIDlet.langSelect);
		// Two steps up from 1 pass 0 and wrap to 4, so the list runs from 0 to 4.
		Emu.press(2, 2);
		assertEquals("up wraps to the last language", 4, PoolMIDlet.langSelect);
		// From the last entry, 4, this key wraps the selection round to 0.
		Emu.press(8);
		assertEquals(0, PoolMIDlet.langSelect);

		Emu.press(16);
		Emu.waitFor(96);
		Emu.shot("target/shots/96-sound.png");
		assertEquals(Emu.text("en", 331), PoolMIDlet.getString(331));
		assertTrue("yes is preselected", GameCanvas.flags[11]);
		Emu.press(15);
		assertTrue(!GameCanvas.flags[11]);
		// These keys leave the sound choice at no.
		Emu.press(4, 6);
		assertTrue(!GameCanvas.flags[11]);
		Emu.press(5);
		Emu.waitFor(29);
		Emu.shot("target/shots/29-splash.png");
		Emu.waitFor(30);
		Emu.shot("target/shots/30-splash.png");
		Emu.waitFor(75);
		Emu.waitFor(76);
		// By the name screen the loader has reached step 17.
		assertEquals(17, GameCanvas.loadStep);
		assertEquals("no: sound off", 1, PoolMIDlet.options & 1);
		Emu.shot("target/shots/76-name.png");

		Emu.press(16, 16);
		Emu.waitFor(1);
		Emu.shot("target/shots/1-main.png");
		assertEquals(Emu.text("en", 176), new String(PoolMIDlet.nameStrings[0]));
		// Bit 0x80 of the options marks a name as entered, apart from the sound bit checked
		// earlier.
		assertEquals("name entered", 0x80, PoolMIDlet.options & 0x80);
		// The first text entry holds string 1 in upper case.
		assertEquals(Emu.text("en", 1).toUpperCase(), Emu.str(PoolMIDlet.text_entries[0]));
		assertEquals(1, PoolMIDlet.menu_highlight);
	}
}
