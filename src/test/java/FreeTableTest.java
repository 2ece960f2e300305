// Job 11: the free table: place, move and remove balls, play a shot, save a layout, continue after a restart, load it back, overwrite it, quit, keep it as table 0 over a restart.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The test sets and reads fields such as GameCanvas.state directly only while the first MIDlet
 * runs, because Emu.loader starts as the test's own class loader; after each Emu.restart the
 * running classes come from a new loader and are read only through Emu.get and Play.ints.
 */
public class FreeTableTest {
	@Test
	public void placePlaySaveLoad() throws Exception {
		Emu.toMainMenu();
		PoolMIDlet.tier_states[4] = 2; // as winning the last tier leaves it
		Emu.press(16);
		Play.menu(58, 13, 13, 13, 16);
		Play.ready();
		assertEquals(2, GameCanvas.state[10]);
		assertTrue("place balls", GameCanvas.flags[19] && GameCanvas.flags[20]);

		Emu.press(3);
		assertEquals(1, GameCanvas.state[20]);
		int x = GameCanvas.ballX2[1];
		int y = GameCanvas.ballY2[1];
		// Emu.press returns the ticks the keys were down, and each tick moves the ball 10 << 8
		// units. For example, two presses of 6 that were down for 3 ticks in all move x by 3 ×
		// 2560 = 7680.
		assertEquals(x + Emu.press(6, 6) * (10 << 8), GameCanvas.ballX2[1]);
		assertEquals(y + Emu.press(8) * (10 << 8), GameCanvas.ballY2[1]);
		Emu.press(5);
		assertEquals("taken off", -1, GameCanvas.ballIds[1]);
		Emu.press(5);
		assertEquals("put on at the centre", 1, GameCanvas.ballIds[1]);
		// 1901 << 7 is half of 1901 << 8, in the same << 8 fixed point that Play.balls uses.
		assertEquals(1901 << 7, GameCanvas.ballY2[1]);
		int t = Emu.press(2);
		y = GameCanvas.ballY2[1];
		// y is taken after this move, so the check after the shot compares against where the ball
		// was placed.
		assertEquals((1901 << 7) - t * (10 << 8), y);

		Emu.press(19);
		Play.menu(49, 13, 13, 16);
		Play.ready();
		assertFalse(GameCanvas.flags[19]);
		Play.shoot();
		assertTrue("the cue ball hit the 1", GameCanvas.ballY2[1] != y);

		Emu.press(19);
		Play.menu(49, 13, 13, 13, 16);
		Emu.waitFor(71);
		assertEquals(Emu.text("en", 314), Emu.str(PoolMIDlet.text_entries[1]));
		Emu.press(16);
		Play.ready();
		assertEquals(1, PoolMIDlet.savedTableFlags & 1);
		// The arrays are cloned before the shot because Play.shoot moves the balls in these same
		// arrays.
		int[] ids = GameCanvas.ballIds.clone();
		int[] xs = GameCanvas.ballX2.clone();
		int[] ys = GameCanvas.ballY2.clone();
		Play.shoot();
		int[] moved = GameCanvas.ballY2.clone();
		assertFalse(Arrays.equals(ys, moved));

		Emu.restart();
		Play.menu(96, 16);
		Play.menu(26, 16);
		Emu.waitFor(19);
		// Read through Play.ints: the name GameCanvas.ballY2 would now reach the ended MIDlet's
		// copy of the class.
		assertArrayEquals("continued as left", moved, Play.ints("GameCanvas", "ballY2"));
		Emu.press(19);
		Play.menu(49, 13, 13, 13, 13, 16);
		Emu.waitFor(72);
		assertEquals(Emu.text("en", 315), Emu.str(((Object[]) Emu.get("PoolMIDlet", "text_entries"))[1]));
		Emu.press(16);
		Play.ready();
		assertArrayEquals(ids, Play.ints("GameCanvas", "ballIds"));
		assertArrayEquals(xs, Play.ints("GameCanvas", "ballX2"));
		assertArrayEquals(ys, Play.ints("GameCanvas", "ballY2"));

		Play.shoot();
		Emu.press(19);
		Play.menu(49, 13, 13, 13, 16);
		Play.menu(71, 16);
		Play.menu(74, 12, 16);
		Play.ready();
		// Checks that the save just made replaced the first layout: the saved data now holds the
		// cue ball's y from after the latest shot.
		assertEquals("overwritten", Play.ints("GameCanvas", "ballY2")[0], Play.ints("PoolMIDlet", "savedTables")[2]);

		Emu.press(19);
		Play.menu(49, 13, 13, 13, 13, 13, 13, 16);
		Emu.waitFor(58);
		assertEquals(0, Play.num("PoolMIDlet", "options") & 0x40);
		// Only the first 72 ints are compared, and they are copied so the check after the restart
		// compares against this snapshot.
		int[] table0 = Arrays.copyOf(Play.ints("PoolMIDlet", "trickshot_tables"), 72);
		Emu.restart();
		Play.menu(96, 16);
		Emu.waitFor(26);
		assertArrayEquals("the loaded layout kept as table 0", table0, Arrays.copyOf(Play.ints("PoolMIDlet", "trickshot_tables"), 72));
	}
}
