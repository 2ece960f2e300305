// Job 7: practice: a table solved with the solution shown, then failed when aimed away; its pause menu: resume, retry with hint, quit.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
	@Test
	public void solveFailPauseRetryQuit() throws Exception {
		Emu.toMainMenu();
		Emu.press(16);
		Play.menu(58, 16);
		Play.menu(9, 16);
		Play.ready();
		Play.waitState(27, 1);
		int[] solution = PoolMIDlet.trickshot_solutions;
		assertEquals(1, GameCanvas.trickshotIndex);
		assertEquals("the cue starts aimed with the solution", solution[0], GameCanvas.state[3]);
		assertEquals(solution[1], GameCanvas.state[4]);
		Play.shoot();
		assertEquals(1, GameCanvas.state[51]);
		assertEquals(Emu.text("en", 271), Play.popup());
		Play.closePopups();
		Emu.waitFor(9);

		Play.menu(9, 16);
		Play.ready();
		Play.waitState(27, 1);
		Play.hold(4, 2000);
		assertTrue(Math.abs(GameCanvas.state[3] - solution[0]) > 20);
		Play.shoot();
		assertEquals(2, GameCanvas.state[51]);
		assertEquals(Emu.text("en", 272), Play.popup());
		Play.closePopups();

		// pause while the balls roll: resume goes on, retry with hint puts the table back
		Play.menu(9, 16);
		Play.ready();
		Play.waitState(27, 1);
		Play.hold(6, 800);
		Emu.press(5, 19);
		Play.menu(57, 16);
		Emu.waitFor(19);
		assertEquals("still rolling", 1, GameCanvas.state[8]);
		Emu.press(19);
		Play.menu(57, 13, 16);
		Emu.waitFor(19);
		assertEquals(Emu.text("en", 244), Play.popup());
		assertEquals(0, GameCanvas.state[8]);
		assertEquals(PoolMIDlet.trickshot_tables[72 + 1], GameCanvas.ballX2[0]);
		assertEquals(PoolMIDlet.trickshot_tables[72 + 5], GameCanvas.ballX2[1]);
		Play.closePopups();
		Play.waitState(27, 1);
		assertEquals(solution[0], GameCanvas.state[3]);

		// quit: No returns to the pause menu, Yes leaves for the play menu
		Emu.press(19);
		Play.menu(57, 13, 13, 16);
		Play.menu(77, 16);
		Play.menu(57, 13, 13, 16);
		Play.menu(77, 12, 16);
		Emu.waitFor(58);
		assertEquals(null, GameCanvas.popupDialog);
	}
}
