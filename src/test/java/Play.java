// Steps the game tests share: menu choices, popups over the table, shots, balls; through Emu.get so they work after a restart.
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

final class Play {
	static int[] state() {
		return (int[]) Emu.get("GameCanvas", "state");
	}

	static int[] ints(String cls, String field) {
		return (int[]) Emu.get(cls, field);
	}

	static int num(String cls, String field) {
		return ((Number) Emu.get(cls, field)).intValue();
	}

	/** Closes the message box a menu screen opened (a hint), if any. */
	static void closeMessage() throws Exception {
		if (Emu.get("PoolMIDlet", "messageBox") != null) {
			Emu.press(16);
		}
	}

	/**
	 * Waits for menu state s and its first tick, as an eye waits for the screen (the stake screen
	 * counts ticks with input from its first tick on), closes a hint it opened, then presses the keys.
	 */
	static void menu(int s, int... keys) throws Exception {
		Emu.waitFor(s);
		for (long end = System.currentTimeMillis() + Emu.TIMEOUT; num("GameLoop", "frameCount") == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
		}
		closeMessage();
		Emu.press(keys);
	}

	/** In play, closes the messages over the table, once each may be closed, until none is up or pending. */
	static void closePopups() throws Exception {
		while (Emu.status() == 19 && (Emu.get("GameCanvas", "popupDialog") != null || num("GameCanvas", "pendingPopup") != -1)) {
			closeOne();
		}
	}

	/** Waits until the message over the table may be closed, then closes it with 5. */
	static void closeOne() throws Exception {
		long end = System.currentTimeMillis() + Emu.TIMEOUT;
		while (Emu.status() == 19) {
			Object p = Emu.get("GameCanvas", "popupDialog");
			if (p != null && p.getClass().getField("timer").getInt(p) <= 0) {
				Emu.press(5);
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no message to close");
			}
			Thread.sleep(10);
		}
	}

	/** Waits for play, closes its messages and waits until the balls are still and the shot is to be aimed. */
	static void ready() throws Exception {
		Emu.waitFor(19);
		closePopups();
		waitState(8, 0);
	}

	static void waitState(int i, int v) throws InterruptedException {
		long end = System.currentTimeMillis() + Emu.TIMEOUT;
		while (state()[i] != v) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state[" + i + "] is " + state()[i] + ", not " + v + "; GameStatus " + Emu.status());
			}
			Thread.sleep(5);
		}
	}

	/** Shoots with 5 and waits until the balls have stopped. */
	static void shoot() throws Exception {
		Emu.press(5);
		long end = System.currentTimeMillis() + Emu.TIMEOUT;
		while (Emu.status() == 19 && state()[8] == 1 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Emu.ticksDone(null); // the tick that stopped the balls has put up its message
	}

	/** Sets the aim, power and spin of the loaded trickshot's solution, then shoots. */
	static void solve() throws Exception {
		int[] s = ints("PoolMIDlet", "trickshot_solutions");
		int n = (num("GameCanvas", "trickshotIndex") - 1) * 5;
		synchronized (Emu.get("PoolMIDlet", "task")) {
			state()[3] = s[n];
			state()[4] = s[n + 1];
			state()[6] = s[n + 2];
			state()[7] = s[n + 3];
		}
		shoot();
	}

	/** Leaves only the listed balls (slot, x, y in table units, ...) on the table, at rest. */
	static void balls(int... slotXY) {
		synchronized (Emu.get("PoolMIDlet", "task")) {
			int[] ids = ints("GameCanvas", "ballIds");
			for (int i = 0; i < 16; i++) {
				ids[i] = -1;
			}
			for (int k = 0; k < slotXY.length; k += 3) {
				int i = slotXY[k];
				ids[i] = i;
				ints("GameCanvas", "ballX2")[i] = slotXY[k + 1] << 8;
				ints("GameCanvas", "ballY2")[i] = slotXY[k + 2] << 8;
			}
		}
	}

	/** The slot that holds ball id, or -1. */
	static int slotOf(int id) {
		int[] ids = ints("GameCanvas", "ballIds");
		for (int i = 0; i < 16; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Holds key index k down for ms milliseconds. */
	static void hold(int k, int ms) throws Exception {
		Canvas c = (Canvas) Emu.get("PoolMIDlet", "game");
		Method down = c.getClass().getDeclaredMethod("keyPressed", int.class);
		Method up = c.getClass().getDeclaredMethod("keyReleased", int.class);
		down.setAccessible(true);
		up.setAccessible(true);
		down.invoke(c, Emu.keyCode(c, k));
		Thread.sleep(ms);
		up.invoke(c, Emu.keyCode(c, k));
		Thread.sleep(150);
	}

	/** Text of the message over the table. */
	static String popup() throws Exception {
		return Emu.str(Emu.get("GameCanvas", "popupDialog"));
	}
}
