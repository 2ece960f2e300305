// Job 10: two players on one phone: the trickshot contest to its end (back on the tier list); eight-ball and nine-ball frames with the rules they rest on.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest {
	static String named(int id, String name) throws Exception {
		return Emu.text("en", id).replace("%N", name);
	}

	/** Places the balls (slot, x, y, ...), shoots up the table, checks who plays next and how (0 aim, 2 ball in hand). */
	static void shot(int next, int phase, int... balls) throws Exception {
		Play.balls(balls);
		Play.shoot();
		assertEquals(next, GameCanvas.state[24]);
		assertEquals(phase, GameCanvas.state[8]);
	}

	@Test
	public void contestAndFrames() throws Exception {
		Emu.toMainMenu();
		Emu.press(13, 16);
		Play.menu(3, 16);
		Play.menu(32, 16);
		// each table: player 1 plays the solution, player 2 shoots as the cue lies and misses
		for (int t = 0; t < 5; t++) {
			Play.ready();
			assertEquals(0, GameCanvas.state[24]);
			assertEquals(t, PoolMIDlet.shotIndex);
			assertTrue("the clock runs", GameCanvas.state[16] > 0);
			Play.solve();
			assertEquals(1, GameCanvas.state[51]);
			Play.closePopups();
			Play.ready();
			assertEquals(1, GameCanvas.state[24]);
			assertEquals(t + 1, GameCanvas.trickshotIndex);
			Play.shoot();
			assertEquals(2, GameCanvas.state[51]);
			Play.closeOne();
		}
		assertEquals(named(277, "Player"), Play.popup());
		assertTrue(PoolMIDlet.playerScores[0] > 0);
		assertEquals(0, PoolMIDlet.playerScores[1]);
		Play.closePopups();
		Play.menu(32, 19);
		Emu.waitFor(3);

		// Eight-ball, then nine-ball. Each shot below starts from a few balls placed for it (most in
		// front of the top left pocket: cue ball at 60,700, object ball at 60,300) and goes straight
		// up the table, so that what it tests does not hang on how a break spreads the rack.
		Emu.press(13, 16);
		Play.menu(20, 16);
		Play.ready();
		assertEquals(-1, GameCanvas.state[11]);
		assertEquals(0, GameCanvas.state[24]);
		// a legal hit that pots nothing: the other player's turn
		shot(1, 0, 0, 810, 1400, 1, 810, 1000, 8, 1200, 300, 9, 400, 300);
		assertEquals(1, GameCanvas.state[13]);
		assertEquals(named(276, "Player 2"), Play.popup());
		Play.closePopups();
		// the black hit first on an open table: a foul, ball in hand to the other player
		shot(0, 2, 0, 810, 1400, 8, 810, 1000, 1, 400, 300, 9, 1200, 300);
		assertTrue(Play.popup().startsWith(Emu.text("en", 269)));
		Play.closePopups();
		int x = GameCanvas.ballX2[0];
		assertEquals(x - Emu.press(4, 4) * 10 * 256, GameCanvas.ballX2[0]);
		Emu.press(5);
		assertEquals(0, GameCanvas.state[8]);
		// a stripe potted on the open table: stripes for that player, who plays on
		shot(0, 0, 0, 60, 700, 9, 60, 300, 1, 800, 1000, 8, 1200, 300);
		assertEquals(2, GameCanvas.state[12]);
		assertEquals(named(275, "Player"), Play.popup());
		Play.closePopups();
		// a ball of the other group hit first: a foul
		shot(1, 2, 0, 60, 700, 1, 60, 300, 9, 800, 1000, 8, 1200, 300);
		Play.closePopups();
		Emu.press(5);
		// an own ball (player 2 has the solids) potted: plays on
		shot(1, 0, 0, 60, 700, 2, 60, 300, 9, 800, 1000, 8, 1200, 300);
		// the cue ball potted: a foul, the cue ball back on the head spot, in hand
		shot(0, 2, 0, 60, 700, 9, 800, 1000, 8, 1200, 300, 1, 400, 1000);
		assertEquals(0, GameCanvas.ballIds[0]);
		assertEquals(810 << 8, GameCanvas.ballX2[0]);
		assertEquals(1425 << 8, GameCanvas.ballY2[0]);
		Play.closePopups();
		Emu.press(5);
		// the black potted while the player's stripes are still up: the frame is lost
		Play.balls(0, 60, 700, 8, 60, 300, 9, 800, 1000);
		Play.shoot();
		assertEquals(-1, GameCanvas.ballIds[8]);
		assertEquals(1, GameCanvas.state[30]);
		assertEquals(named(270, "Player 2"), Play.popup());
		Play.closeOne();
		assertEquals(named(277, "Player 2"), Play.popup());
		Play.closePopups();

		Play.menu(3, 13, 13, 16);
		Play.menu(20, 16);
		Play.ready();
		// the lowest ball hit first and potted: plays on
		shot(0, 0, 0, 60, 700, 1, 60, 300, 2, 800, 1000, 9, 1200, 300);
		// the 3 hit before the 2, the lowest: a foul
		shot(1, 2, 0, 810, 1400, 3, 810, 1000, 2, 300, 300, 9, 1200, 300);
		assertEquals(3, GameCanvas.state[13]);
		Play.closePopups();
		Emu.press(5);
		// the 9 potted by a foul comes back to the foot spot and wins nothing
		shot(0, 2, 0, 60, 700, 9, 60, 300, 2, 800, 1000);
		int nine = Play.slotOf(9);
		assertTrue("the 9 is back on the table", nine >= 0);
		assertEquals(810 << 8, GameCanvas.ballX2[nine]);
		Play.closePopups();
		Emu.press(5);
		// the 9 potted in a legal shot wins the frame
		Play.balls(0, 60, 700, 9, 60, 300);
		Play.shoot();
		assertEquals(0, GameCanvas.state[30]);
		assertEquals(named(270, "Player"), Play.popup());
		Play.closeOne();
		assertEquals(named(277, "Player"), Play.popup());
		Play.closePopups();
		Emu.waitFor(3);
	}
}
