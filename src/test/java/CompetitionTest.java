// Jobs 8 and 13: a competition tier won (leaderboard, prize, next tier, high scores); the next one, a table picked twice, left half-way and continued, lost on time.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompetitionTest {
	/** On the running order (28): picks the rows, each after moving down the given number of rows. */
	static void pick(int... downs) throws Exception {
		for (int i = 0; i < downs.length; i++) {
			Play.menu(28);
			for (int d = 0; d < downs[i]; d++) {
				Emu.press(13);
			}
			Emu.press(16);
			while (Play.ints("PoolMIDlet", "ballStates")[i] == -1) {
				Thread.sleep(5);
			}
		}
	}

	/** Plays tables from..to-1 of the running order, each shot with the table's solution. */
	static void playTables(int from, int to) throws Exception {
		for (int t = from; t < to; t++) {
			Play.ready();
			assertEquals(t, Play.num("PoolMIDlet", "shotIndex"));
			Play.solve();
			assertEquals(1, Play.state()[51]);
			int worth = Play.ints("PoolMIDlet", "ballScores")[t];
			assertTrue(Play.state()[28] > worth / 2 && Play.state()[28] <= worth);
			Play.closePopups();
		}
	}

	@Test
	public void tierWonThenContinued() throws Exception {
		Emu.toMainMenu();
		Emu.press(16);
		Play.menu(58, 13, 16);
		Play.menu(32, 16);
		Play.menu(61, 16);
		pick(0, 1, 1, 1, 1);
		Play.ready();
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, PoolMIDlet.ballStates);
		assertEquals("entry fee paid", 2000, PoolMIDlet.stake);
		playTables(0, 5);
		Emu.waitFor(62);
		int score = PoolMIDlet.playerScores[0];
		int sum = 0;
		for (int i = 0; i < 5; i++) {
			sum += PoolMIDlet.ballScores[i];
			assertEquals(1, PoolMIDlet.ballHits[0][i]);
		}
		assertEquals(sum, score);
		assertTrue(score >= Constants.winningScores[0]);
		assertEquals(Constants.competitionScores[0], Constants.winningScores[0]);
		assertEquals("1. Player : " + score, Emu.str(PoolMIDlet.text_entries[1]));
		assertEquals("prize paid", 3500, PoolMIDlet.stake);
		assertEquals("prize halved", 750, Constants.competitionPrizes[0]);
		assertArrayEquals(new byte[] {2, 0, -1, -1, -1}, PoolMIDlet.tier_states);
		Emu.press(16);
		Emu.waitFor(63);
		assertEquals(Emu.text("en", 284), Emu.str(PoolMIDlet.text_entries[1]));
		Emu.press(16);

		// tier 2 with its first table twice: worth half the second time
		Play.menu(58, 13, 16);
		Play.menu(32, 13, 16);
		Play.menu(61, 16);
		pick(0, 0, 1, 1, 1);
		assertArrayEquals(new int[] {0, 0, 1, 2, 3}, PoolMIDlet.ballStates);
		assertEquals(PoolMIDlet.ballScores[0] / 2, PoolMIDlet.ballScores[1]);
		playTables(0, 1);
		Play.ready();
		assertEquals(2500, PoolMIDlet.stake);
		Emu.press(19);
		Emu.waitFor(57);
		int clock = GameCanvas.state[16];
		int[] table = {GameCanvas.trickshotIndex, PoolMIDlet.playerScores[0]};
		int[] x = GameCanvas.ballX2.clone();
		int[] scores = PoolMIDlet.ballScores.clone();
		Emu.restart();
		Play.menu(96, 16);
		Play.menu(26, 16);
		Emu.waitFor(19);
		assertArrayEquals(table, new int[] {Play.num("GameCanvas", "trickshotIndex"), Play.ints("PoolMIDlet", "playerScores")[0]});
		int ticks = clock - Play.state()[16];
		assertTrue("the clock goes on from where it stopped: " + ticks, ticks >= 0 && ticks < 10);
		assertArrayEquals(x, Play.ints("GameCanvas", "ballX2"));
		assertArrayEquals(scores, Play.ints("PoolMIDlet", "ballScores"));
		assertEquals(1, Play.num("PoolMIDlet", "tierIndex"));
		playTables(1, 4);

		// the first tier's high-score table took the score, and kept it over the restart
		String high = "";
		for (int i = 0; i < 5; i++) {
			high += ((String[][]) Emu.get("PoolMIDlet", "high_scores_names"))[0][i] + " " + ((int[][]) Emu.get("PoolMIDlet", "high_scores"))[0][i] + ", ";
		}
		assertTrue(high, high.contains("Player " + score + ","));

		// the last table's time runs out (its clock set near its end: waiting out 45 s is too slow):
		// no points, the leaderboard, the tier lost
		Play.ready();
		Play.state()[16] = 10;
		Play.waitState(51, 2);
		assertEquals(Emu.text("en", 273) + " " + Emu.text("en", 289).replace("%N", "0"), Play.popup());
		Play.closePopups();
		Emu.waitFor(62);
		assertEquals(0, Play.ints("PoolMIDlet", "ballScores")[4]);
		assertEquals(0, ((int[][]) Emu.get("PoolMIDlet", "ballHits"))[0][4]);
		Emu.press(16);
		Emu.waitFor(58);
		assertEquals(1, ((byte[]) Emu.get("PoolMIDlet", "tier_states"))[1]);
	}
}
