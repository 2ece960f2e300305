// Test harness: runs PoolMIDlet inside MicroEmulator with no window (as org.microemu.app.Headless),
// presses keys by pressed_buttons index, waits for GameStatus values and writes screenshots.
//
// Screenshots from the command line (two calls: exec.args given to the first would also replace
// the packer's arguments), a script of tokens run in order after a start on an empty RMS:
//   mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=Emu \
//       -Dexec.args="lang.png 16 =96 sound.png 16 =76 16 16 =1 main.png"
// N (a number) presses key index N for one timer run, then lets it up for one; =N waits for GameStatus N; +N sleeps N ms;
// NAME.png writes the screen to NAME.png; restart ends the MIDlet and starts it again (RMS kept).
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public final class Emu {
	public static final int TIMEOUT = 30000;
	/** Loader of the running MIDlet's classes: the test's own first, a fresh one after restart(). */
	static ClassLoader loader = Emu.class.getClassLoader();

	/** Starts PoolMIDlet as Headless does: --rms memory --appclassloader system, no window. */
	public static void start() throws InterruptedException {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "PoolMIDlet"});
		awaitShown();
	}

	/** Waits until the MIDlet's canvas is shown and it is not paused, so no pauseApp drops keys. */
	static void awaitShown() throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (get("PoolMIDlet", "instance") == null || !Boolean.FALSE.equals(get("PoolMIDlet", "paused"))
				|| !((Canvas) get("PoolMIDlet", "game")).isShown()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("PoolMIDlet is not running and shown");
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Ends the running MIDlet through the platform's destroyApp(true) (skipped if it already
	 * ended itself), then starts a new one from a fresh class loader, so every static begins anew
	 * while the in-memory RMS is kept. Read the new MIDlet's state with get().
	 */
	public static void restart() throws Exception {
		MIDletContext running = MIDletBridge.getMIDletContext((MIDlet) get("PoolMIDlet", "instance"));
		if (running != null) {
			running.getMIDletAccess().destroyApp(true);
		}
		final URL classes = loader.loadClass("PoolMIDlet").getProtectionDomain().getCodeSource().getLocation();
		loader = new URLClassLoader(new URL[] {classes}, Emu.class.getClassLoader()) {
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> c = findLoadedClass(name);
				if (c == null && name.indexOf('.') < 0 && findResource(name + ".class") != null) {
					c = findClass(name);
				}
				return c != null ? c : super.loadClass(name, resolve);
			}
		};
		java.lang.reflect.Field f = Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		m.setAccessible(true);
		m.invoke(f.get(null), loader.loadClass("PoolMIDlet"), null);
		awaitShown();
	}

	/** start(), then English, sound on and the default name: ends on the main menu (state 1). */
	public static void toMainMenu() throws Exception {
		start();
		waitFor(97);
		press(16);
		waitFor(96);
		press(16);
		waitFor(76);
		press(16, 16);
		waitFor(1);
	}

	/** Text of string id in src/main/text/LANG.txt ("" if the file has no line for it). */
	public static String text(String lang, int id) throws Exception {
		for (String l : Files.readAllLines(Paths.get("src/main/text", lang + ".txt"), StandardCharsets.UTF_8)) {
			if (l.startsWith(id + "\t")) {
				return l.substring(l.indexOf('\t') + 1);
			}
		}
		return "";
	}

	/** The text of a TextBlock of the running MIDlet, or null. */
	public static String str(Object textBlock) throws Exception {
		return textBlock == null ? null : new String((char[]) textBlock.getClass().getField("chars").get(textBlock));
	}

	/** Record 1 of an RMS record store, as the MIDlet saved it. */
	public static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A public static field of a class of the running MIDlet. */
	public static Object get(String cls, String field) {
		try {
			return loader.loadClass(cls).getField(field).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int status() {
		return ((Number) get("PoolMIDlet", "GameStatus")).intValue();
	}

	/** Key code that GameCanvas.keyIndex maps to pressed_buttons index i. */
	static int keyCode(Canvas c, int i) {
		if (i >= 0 && i <= 9) {
			return Canvas.KEY_NUM0 + i;
		}
		switch (i) {
		case 10: return Canvas.KEY_STAR;
		case 11: return Canvas.KEY_POUND;
		case 12: return c.getKeyCode(Canvas.UP);
		case 13: return c.getKeyCode(Canvas.DOWN);
		case 14: return c.getKeyCode(Canvas.LEFT);
		case 15: return c.getKeyCode(Canvas.RIGHT);
		case 16: return c.getKeyCode(Canvas.FIRE);
		case 18: return -6;
		case 19: return -7;
		default: throw new IllegalArgumentException("no key for index " + i);
		}
	}

	/**
	 * Presses each key in turn as a hand does: down for one timer run with its ticks, then up for
	 * one. Returns the ticks the keys were down for (by GameLoop.frameCount, so within one state).
	 */
	public static int press(int... keys) throws Exception {
		Canvas c = (Canvas) get("PoolMIDlet", "game");
		Method down = c.getClass().getDeclaredMethod("keyPressed", int.class);
		Method up = c.getClass().getDeclaredMethod("keyReleased", int.class);
		down.setAccessible(true);
		up.setAccessible(true);
		int ticks = 0;
		for (int k : keys) {
			ticks -= run(down, c, keyCode(c, k));
			ticks += run(up, c, keyCode(c, k));
		}
		return ticks;
	}

	/**
	 * Calls key method m while no tick runs, then waits until a timer run has ticked and its ticks
	 * are done; returns frameCount at the call. It takes no lock: the timer starts each run as the
	 * last one ends, and a thread waiting for the lock can lose it for seconds, the key down all the
	 * while. PoolMIDlet.ticking is false from the end of a run's ticks through its 70 ms sleep.
	 */
	static int run(Method m, Canvas c, int code) throws Exception {
		ticksDone(null);
		Object t0 = get("GameLoop", "lastTickTime");
		int frame = ((Number) get("GameLoop", "frameCount")).intValue();
		m.invoke(c, code);
		ticksDone(t0);
		return frame;
	}

	/** Waits up to 2 s until GameLoop.lastTickTime is not t0 and no tick is running. */
	static void ticksDone(Object t0) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while ((get("GameLoop", "lastTickTime").equals(t0) || Boolean.TRUE.equals(get("PoolMIDlet", "ticking")))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
	}

	/** Waits until GameStatus is s; fails after TIMEOUT ms naming the state it is in. */
	public static void waitFor(int s) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (status() != s) {
			if (System.currentTimeMillis() > end) {
				Object t = get("GameLoop", "lastTickTime");
				Thread.sleep(500);
				throw new AssertionError("waiting for state " + s + ", GameStatus is " + status()
						+ (t.equals(get("GameLoop", "lastTickTime")) ? " and the game loop has stopped" : ""));
			}
			Thread.sleep(5);
		}
	}

	/** Renders the current screen with PoolMIDlet.render into a PNG file. */
	public static void shot(String file) throws Exception {
		int w = ((Number) get("GameCanvas", "screenWidth")).intValue();
		int h = ((Number) get("GameCanvas", "screenHeight")).intValue();
		Image img = Image.createImage(w, h);
		Method render = loader.loadClass("PoolMIDlet").getMethod("render", javax.microedition.lcdui.Graphics.class);
		synchronized (get("PoolMIDlet", "task")) {
			render.invoke(null, img.getGraphics());
		}
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, w, h, px, 0, w);
		File f = new File(file);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		ImageIO.write(bi, "png", f);
	}

	public static void main(String[] args) throws Exception {
		start();
		for (String a : args) {
			if (a.endsWith(".png")) {
				shot(a);
			} else if (a.startsWith("=")) {
				waitFor(Integer.parseInt(a.substring(1)));
			} else if (a.equals("restart")) {
				restart();
			} else if (a.startsWith("+")) {
				Thread.sleep(Integer.parseInt(a.substring(1)));
			} else {
				press(Integer.parseInt(a));
			}
		}
		System.exit(0);
	}
}
