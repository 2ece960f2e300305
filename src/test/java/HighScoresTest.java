// Job 5: the high-score tier list and one tier's table, and back to the main menu.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
	@Test
	public void tierListToTable() throws Exception {
		Emu.toMainMenu();
		Emu.press(12, 12);
		assertEquals("up wraps to the last rows", 6, PoolMIDlet.menu_highlight);
		Emu.press(16);
		Emu.waitFor(7);
		// The heading is string 186 in capitals.
		assertEquals(Emu.text("en", 186).toUpperCase(), Emu.str(PoolMIDlet.text_entries[0]));
		Emu.shot("target/shots/7-tiers.png");

		Emu.press(13);
		// The second row's text is kept so the table screen's heading can be checked against it.
		String tier = Emu.str(PoolMIDlet.text_entries[2]);
		assertEquals(Emu.text("en", 198), tier);
		Emu.press(16);
		Emu.waitFor(70);
		assertEquals(1, PoolMIDlet.tierIndex);
		assertEquals("the chosen tier's table", tier.toUpperCase(), Emu.str(PoolMIDlet.text_entries[0]));
		// Rows read "rank. name : score", with the name taken from a string id. The scores fall
		// from 1250000 at rank 1 to 250000 at rank 5.
		assertEquals("1. " + Emu.text("en", 233) + " : 1250000", Emu.str(PoolMIDlet.text_entries[1]));
		assertEquals("5. " + Emu.text("en", 229) + " : 250000", Emu.str(PoolMIDlet.text_entries[5]));
		Emu.shot("target/shots/70-table.png");

		// Fire returns from the table to the tier list, and key 19 (code -7) goes back to the main
		// menu.
		Emu.press(16);
		Emu.waitFor(7);
		Emu.press(19);
		Emu.waitFor(1);
	}
}
