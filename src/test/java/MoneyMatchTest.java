// Jobs 9 and 13: money matches against the computer lost and won, double or quits declined and taken; a match left half-way continues.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoneyMatchTest {
	/**
	 * From the play menu: money match, eight-ball, one frame (three with best3), the first
	 * opponent, the minimum stake after a tap on raise and one on lower, a step each.
	 */
	static void match(boolean best3) throws Exception {
		Play.menu(58, 13, 13, 16);
		Play.menu(5, 16);
		Play.menu(20, best3 ? new int[] {13, 16} : new int[] {16});
		Play.menu(24, 16);
		Play.menu(45, 16);
		assertEquals(251, PoolMIDlet.stakeSpent);
		Emu.press(13, 16);
		assertEquals(250, PoolMIDlet.stakeSpent);
		Emu.press(13, 16);
		Play.ready();
	}

	/**
	 * Ends a frame in one shot (a whole frame of real play is long and random): player 1 on solids,
	 * all gone, the cue ball and the black in front of the top left pocket; the shot up pots it.
	 */
	static void winFrame() throws Exception {
		GameCanvas.state[12] = 1;
		Play.balls(0, 60, 700, 8, 60, 300);
		Play.shoot();
	}

	@Test
	public void stakesAndDoubleOrQuits() throws Exception {
		Emu.toMainMenu();
		Emu.press(16);
		match(false);
		assertEquals(1, GameCanvas.state[11]);
		assertEquals(Emu.text("en", 229), new String(PoolMIDlet.nameStrings[1]));
		assertEquals(250, PoolMIDlet.stakeSpent);
		assertEquals(2250, PoolMIDlet.stake);
		// lost in one shot too: the black goes down while a solid is still up
		GameCanvas.state[12] = 1;
		Play.balls(0, 60, 700, 8, 60, 300, 1, 800, 1000);
		Play.shoot();
		assertEquals(Emu.text("en", 270).replace("%N", Emu.text("en", 229)), Play.popup());
		Play.closeOne();
		assertEquals(Emu.text("en", 292), Play.popup());
		Play.closePopups();
		Emu.waitFor(58);
		assertEquals(2250, PoolMIDlet.stake);

		match(false);
		winFrame();
		assertEquals(0, GameCanvas.state[30]);
		Play.closePopups();
		Play.menu(67, 13, 16);
		Emu.waitFor(58);
		assertEquals("won 2 x 250", 2500, PoolMIDlet.stake);

		match(false);
		winFrame();
		Play.closePopups();
		assertEquals(2750, PoolMIDlet.stake);
		Play.menu(67, 16);
		Play.ready();
		assertTrue(GameCanvas.flags[22]);
		assertEquals(500, PoolMIDlet.stakeSpent);
		assertEquals(2500, PoolMIDlet.stake);
		winFrame();
		Play.closePopups();
		Emu.waitFor(64);
		assertEquals(3500, PoolMIDlet.stake);
		assertEquals(1500, Constants.maxStakeLimits[0]);
		assertEquals(0, PoolMIDlet.opponent_states[1]);
		assertEquals(Emu.text("en", 287), Emu.str(PoolMIDlet.text_entries[1]));
		Emu.press(16);

		// best of three: the first frame won, the tally, the computer breaks the second; the phone
		// closes the game before its shot; continue
		match(true);
		winFrame();
		Play.closePopups();
		Emu.waitFor(55);
		assertEquals(Emu.text("en", 241) + " 1/3 " + Emu.text("en", 242) + " 0/3", Emu.str(PoolMIDlet.text_entries[1]));
		Emu.press(16);
		Emu.waitFor(19);
		assertEquals(1, GameCanvas.state[24]);
		int[] x = GameCanvas.ballX2.clone();
		int[] y = GameCanvas.ballY2.clone();
		int[] ids = GameCanvas.ballIds.clone();
		Emu.restart();
		Play.menu(96, 16);
		Play.menu(26, 16);
		Emu.waitFor(19);
		assertArrayEquals(ids, Play.ints("GameCanvas", "ballIds"));
		assertArrayEquals(x, Play.ints("GameCanvas", "ballX2"));
		assertArrayEquals(y, Play.ints("GameCanvas", "ballY2"));
		assertEquals(1, Play.state()[11]);
		assertEquals(1, Play.num("PoolMIDlet", "shotIndex"));
		assertEquals(1, Play.num("PoolMIDlet", "wonShots"));
		assertEquals(3250, Play.num("PoolMIDlet", "stake"));
		assertEquals(250, Play.num("PoolMIDlet", "stakeSpent"));
		assertEquals(Emu.text("en", 229), new String(((char[][]) Emu.get("PoolMIDlet", "nameStrings"))[1]));
		// the computer plays its break by itself
		Play.closePopups();
		assertEquals(1, Play.state()[24]);
		Play.waitState(8, 1);
	}
}
