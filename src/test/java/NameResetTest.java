// Job 2: typing a name on the name entry screen; the continue menu's full progress reset (No, then Yes).
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameResetTest {
	static int num(String cls, String field) {
		return ((Number) Emu.get(cls, field)).intValue();
	}

	@Test
	public void nameEntryAndReset() throws Exception {
		Emu.start();
		Emu.waitFor(97);
		Emu.press(16);
		Emu.waitFor(96);
		Emu.press(16);
		Emu.waitFor(76);
		// A, right, C (up three times), right, E (up five times), right, '*' (down wraps), delete it
		Emu.press(12, 6, 2, 2, 2, 15, 12, 12, 12, 12, 12, 15, 13);
		assertEquals("ACE*____", GameLoop.playerName.toString());
		assertEquals(Emu.text("en", 324), Emu.str(PoolMIDlet.softKeyRight));
		Emu.press(19);
		assertEquals("ACE_____", GameLoop.playerName.toString());
		Emu.press(16, 16);
		Emu.waitFor(1);
		assertEquals("Ace", new String(PoolMIDlet.nameStrings[0]));

		// progress as a won competition would leave it, then the phone closes the game
		PoolMIDlet.stake = 12345;
		PoolMIDlet.tier_states[1] = 0;
		Constants.maxStakeLimits[0] = 1;
		Emu.restart();
		Emu.waitFor(96);
		Emu.press(16);
		Emu.waitFor(26);
		assertEquals("Ace", new String((char[]) ((Object[]) Emu.get("PoolMIDlet", "nameStrings"))[0]));
		assertEquals(12345, num("PoolMIDlet", "stake"));

		Emu.press(13, 16);
		Emu.waitFor(65);
		assertEquals("No is preselected", 3, num("PoolMIDlet", "menu_highlight"));
		Emu.press(16);
		Emu.waitFor(26);
		assertEquals(12345, num("PoolMIDlet", "stake"));

		Emu.press(13, 16);
		Emu.waitFor(65);
		Emu.press(12, 16);
		Emu.waitFor(76);
		assertEquals(2500, num("PoolMIDlet", "stake"));
		assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, (byte[]) Emu.get("PoolMIDlet", "tier_states"));
		assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, (byte[]) Emu.get("PoolMIDlet", "opponent_states"));
		assertEquals(0, num("PoolMIDlet", "options") & 0xc0);
		assertArrayEquals((int[]) Emu.get("PoolMIDlet", "initial_max_stake_limits"), (int[]) Emu.get("Constants", "maxStakeLimits"));
		assertArrayEquals((int[]) Emu.get("PoolMIDlet", "competition_prize_money_max"), (int[]) Emu.get("Constants", "competitionPrizes"));
	}
}
