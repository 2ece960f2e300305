// Job 4: the options menu: its three toggles (saved at once) and the language change.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
	/**
	 * Builds one option row from a template. For example, row("en", 11, 13) is text 11 with its %N
	 * replaced by text 13.
	 */
	static String row(String lang, int text, int word) throws Exception {
		return Emu.text(lang, text).replace("%N", Emu.text(lang, word));
	}

	@Test
	public void togglesAndLanguage() throws Exception {
		Emu.toMainMenu();
		Emu.press(13, 13, 16);
		Emu.waitFor(13);
		assertEquals(row("en", 11, 13), Emu.str(PoolMIDlet.text_entries[1]));
		assertEquals(row("en", 239, 13), Emu.str(PoolMIDlet.text_entries[2]));
		assertEquals(row("en", 293, 14), Emu.str(PoolMIDlet.text_entries[3]));

		// Each fire flips the highlighted option and rewrites its row at once. The three rows set
		// bits 1, 0x10 and 0x20, and the third row's word changes from 14 to 13.
		Emu.press(16);
		assertEquals(1, PoolMIDlet.options & 1);
		assertEquals(row("en", 11, 14), Emu.str(PoolMIDlet.text_entries[1]));
		Emu.press(13, 16);
		assertEquals(0x10, PoolMIDlet.options & 0x10);
		assertEquals(row("en", 239, 14), Emu.str(PoolMIDlet.text_entries[2]));
		Emu.press(13, 16);
		assertEquals(0x20, PoolMIDlet.options & 0x20);
		assertEquals(row("en", 293, 13), Emu.str(PoolMIDlet.text_entries[3]));
		assertEquals(3, PoolMIDlet.menu_highlight);
		Emu.shot("target/shots/13-options.png");
		// Reading the in-memory RMS record here, still inside the menu, shows that the toggles
		// were written at once. After the leading byte, a short carries the option bits, and the
		// 0x31 mask checks only the three toggled.
		java.io.DataInputStream settings = Emu.record("Settings");
		assertEquals(19, settings.readByte());
		assertEquals("saved", 0x31, settings.readShort() & 0x31);

		Emu.press(13, 16);
		Emu.waitFor(99);
		Emu.shot("target/shots/99-language.png");
		Emu.press(13, 13, 16);
		Emu.waitFor(13);
		assertEquals(2, PoolMIDlet.langSelect);
		assertEquals(Emu.text("de", 332), PoolMIDlet.getString(332));
		assertEquals(row("de", 11, 14), Emu.str(PoolMIDlet.text_entries[1]));
		Emu.shot("target/shots/13-options-de.png");

		Emu.press(19);
		Emu.waitFor(1);
		// The main menu heading is text 1 in capitals, in the new language.
		assertEquals(Emu.text("de", 1).toUpperCase(), Emu.str(PoolMIDlet.text_entries[0]));
	}
}
