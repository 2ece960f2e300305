// Jobs 12 and 14: aim, power and spin keys, zoom and look-around, the match pause menu, shots that rebound and pot; sounds only with sound on.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {
	static int[] s = GameCanvas.state;

	/** From the main menu: two players, eight-ball, one frame. */
	static void eightBall() throws Exception {
		Emu.press(13, 16);
		Play.menu(3, 13, 16);
		Play.menu(20, 16);
		Play.ready();
	}

	@Test
	public void playingAShot() throws Exception {
		Emu.start();
		Emu.waitFor(97);
		Emu.press(16);
		Emu.waitFor(96);
		Emu.press(15, 5);
		Emu.waitFor(76);
		Emu.press(16, 16);
		Emu.waitFor(1);
		eightBall();

		// a key acts on each tick it is down
		int t = Emu.press(6);
		assertEquals(960 + t, s[3]);
		int aim = s[3] - Emu.press(4, 14);
		assertEquals(aim, s[3]);
		t = Emu.press(2);
		assertEquals(50 + 2 * t, s[4]);
		int power = s[4] - 2 * Emu.press(13, 13);
		assertEquals(power, s[4]);
		Emu.press(3);
		Play.closePopups();
		assertEquals(1, s[6]);
		Emu.press(1, 1, 1, 1);
		assertEquals(-2, s[6]);
		Emu.press(9);
		assertEquals(1, s[7]);
		Emu.press(7, 7);
		assertEquals(-1, s[7]);

		Emu.press(0);
		Play.waitState(19, 14);
		assertTrue("close-up images loaded behind the hourglass", GameCanvas.zoomedIn);
		Play.closePopups();
		int x = s[1];
		int y = s[2];
		Emu.press(10);
		assertTrue("look around", GameCanvas.flags[3]);
		assertEquals(x + 8 * Emu.press(4), s[1]);
		assertEquals(y + 8 * Emu.press(2), s[2]);
		assertEquals("the arrows do not aim", aim, s[3]);
		Emu.press(10);
		assertFalse(GameCanvas.flags[3]);
		Emu.press(0);
		Play.waitState(19, 0);
		assertFalse(GameCanvas.zoomedIn);

		Emu.press(19);
		Play.menu(16, 16);
		Play.ready();
		Emu.press(19);
		Play.menu(16, 13, 16);
		Emu.waitFor(19);
		assertEquals(Emu.text("en", 294), Play.popup());
		Play.closePopups();

		// the cue ball alone, aimed straight up (one more ball kept out of its way), runs up the
		// table and comes back
		s[3] = 960;
		Play.balls(0, 810, 1000, 15, 100, 1800);
		Play.hold(2, 3000);
		assertEquals(100, s[4]);
		Emu.press(5);
		int top = Integer.MAX_VALUE;
		while (s[8] == 1) {
			top = Math.min(top, GameCanvas.ballY2[0]);
			Thread.sleep(2);
		}
		Emu.ticksDone(null); // the tick that stopped the ball has put up its message
		assertTrue("stays on the table", top >= 44 << 8);
		assertTrue("rebounds", top < 300 << 8 && GameCanvas.ballY2[0] > top + (300 << 8));
		Play.closePopups();
		// a pot: ball 1 straight into the top left pocket
		Play.balls(0, 60, 700, 1, 60, 300, 8, 1400, 1700);
		Play.shoot();
		assertEquals(2, s[15] & 2);
		assertEquals(1, s[13]);
		assertEquals(-1, GameCanvas.ballIds[1]);
		assertNull("sound off: nothing played", PoolMIDlet.soundPlayers);

		// quit the frame, sound on in the options, a new frame
		Play.closePopups();
		Emu.press(19);
		Play.menu(16, 13, 13, 16);
		Play.menu(77, 12, 16);
		Play.menu(3, 19);
		Play.menu(1, 13, 13, 16);
		Play.menu(13, 16);
		assertEquals(0, PoolMIDlet.options & 1);
		Emu.press(19);
		Emu.waitFor(1);
		eightBall();
		Play.shoot();
		assertNotNull(PoolMIDlet.soundPlayers);
		assertEquals("hit", 0, PoolMIDlet.currentSound);
		Play.ready();
		Play.balls(0, 60, 700, 1, 60, 300, 8, 1400, 1700);
		Play.shoot();
		assertEquals(-1, GameCanvas.ballIds[1]);
		assertEquals("pot", 1, PoolMIDlet.currentSound);

		Play.ready();
		int a = s[3];
		Play.hold(6, 2000);
		assertTrue("holding a key speeds up the turn: " + (s[3] - a), s[3] - a > 50);
	}
}
