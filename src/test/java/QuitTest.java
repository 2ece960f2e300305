// Job 6: the quit prompt: No returns to the menu, Yes ends the MIDlet through destroyApp, which saves.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class QuitTest {
	@Test
	public void noThenYes() throws Exception {
		Emu.toMainMenu();
		// Up and fire open the quit prompt, state 82.
		Emu.press(12, 16);
		Emu.waitFor(82);
		assertEquals("No is preselected", 3, PoolMIDlet.menu_highlight);
		Emu.shot("target/shots/82-quit.png");
		Emu.press(16);
		Emu.waitFor(1);

		// The stake is set on the static just before quitting, so the saved Game record must carry
		// 777.
		PoolMIDlet.stake = 777;
		Emu.press(19);
		Emu.waitFor(82);
		Emu.press(12, 16);
		// Only after destroyApp has run does the test reach state 41 with paused true.
		Emu.waitFor(41);
		assertTrue(PoolMIDlet.paused);
		DataInputStream game = Emu.record("Game");
		assertEquals(19, game.readByte());
		// The skip passes 10 bytes and 30 ints after the leading byte to reach the name (read as
		// UTF) and then the stake.
		game.skipBytes(10 + 30 * 4);
		assertEquals(Emu.text("en", 176), game.readUTF());
		assertEquals(777, game.readInt());
		DataInputStream settings = Emu.record("Settings");
		assertEquals(19, settings.readByte());
		// Bit 0x80 of the settings short is set once the quit has saved.
		assertEquals(0x80, settings.readShort() & 0x80);
	}
}
