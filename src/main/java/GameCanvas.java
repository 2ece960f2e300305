import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The table game: a full-screen canvas whose static state GameLoop drives tick by tick and
 * PoolMIDlet.render draws. Positions are fixed point, table units << 8, on a table of 1620 by 1901
 * units.
 */
public class GameCanvas extends Canvas implements Constants {
	public static PoolMIDlet midlet;
	public static int screenWidth;
	public static int screenHeight;
	public static Image backBuffer;
	public static TextBlock yesButton;
	public static TextBlock noButton;
	public static TextBlock promptText;
	public static TextBlock popupDialog;
	public static Image footerImage;
	public static Image[] hudImages = new Image[31];
	public static int boxWidth;
	public static int boxHeight;
	public static int loadStep = 0;
	public static int trickshotIndex;

	public static int[] state = new int[64];
	public static boolean[] flags = new boolean[32];

	public static int[] ballIds = new int[16];
	public static int[] ballX2 = new int[16];
	public static int[] ballY2 = new int[16];

	// Tables that loadMainStuff reads from the second resource file.
	public static int[] pocketXs;
	public static int[] pocketYs;
	public static int[] aimPresets;
	public static int[] matchRacks;
	public static int[] spots;
	public static int[] opponentSkills;
	public static int[] ballGroups;
	public static int[] spriteOffsetY;
	public static int[] sineTable;
	public static int[] spinFactors;
	public static int[] matchRules;
	public static int[] tablePhysics;
	public static int[] ballAnimFrames;
	public static int[] ballAnimTimers;
	public static int[] ballTints;

	/**
	 * Keys by pressed_buttons index: 0 up, 1 down and not yet seen by a timer run, 2 down and seen.
	 * A flag that nothing consumes stays set while its key is down, and drops once the key is up
	 * and a run has seen it.
	 */
	public static int[] heldKeys = new int[21];

	public static final int TABLE_W = 1620;
	public static final int TABLE_H = 1901;
	/** Width of the rails around the cloth, in table units. */
	public static final int RAIL = 60;
	/** Angle units to the turn; the aim angle state[3] counts them. */
	public static final int ANGLES = 1280;
	public static final int SUBSTEPS = 8;

	/**
	 * Shot phases in state[8]: aiming (the computer too), balls rolling, cue ball in hand, and the
	 * closing message of a table or frame.
	 */
	public static final int PHASE_AIM = 0;
	public static final int PHASE_ROLL = 1;
	public static final int PHASE_PLACE = 2;
	public static final int PHASE_DONE = 3;

	/*
	 * Other play state: state[3] aim angle, [4] power, [6] side spin, [7] top (+) or back (-)
	 * spin, [9] ticks of the computer's turn, [12] player 0's group in eight-ball (0 open, 1
	 * solids, 2 stripes), [13] first ball the cue ball hit, [14] cushions it hit before that,
	 * [15] ids potted in the shot (bits), [16] ticks left on the clock, [17] ticks the aim has
	 * turned, [20] ball picked on the free table, [21] and [22] the computer's angle and power,
	 * [25] lowest ball at the shot, [27] solution shown, [28] score of the table, [29] menu after
	 * the closing message, [30] winner of the frame, [51] trickshot result (1 made, 2 failed).
	 */
	public static int[] ballVX = new int[16];
	public static int[] ballVY = new int[16];
	/** The loaded table's two markers: radius (-1 none), x and y, then a fourth int unused. */
	public static int[] markers = new int[8];
	public static int sinkCount;
	public static int[] sinkIds = new int[16];
	public static int[] sinkXs = new int[16];
	public static int[] sinkYs = new int[16];
	public static int[] sinkSteps = new int[16];
	public static Image[] ballIcons = new Image[16];
	/** The pocket and the rail tile of the view loaded last. */
	public static Image[] tableImages = new Image[2];
	public static boolean zoomedIn;
	public static int pendingPopup = -1;
	public static int pendingFrame;
	public static int hudTop;
	public static int gaugeX;
	public static int gaugeY;
	public static int boxX;
	public static int boxY;
	private static Random random = new Random();

	public GameCanvas(PoolMIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		backBuffer = Image.createImage(screenWidth, screenHeight);
		yesButton = new TextBlock(owner);
		noButton = new TextBlock(owner);
		promptText = new TextBlock(owner);
	}

	protected void paint(Graphics g) {
		PoolMIDlet.render(g);
	}

	/** Number keys give 0 to 9, '*' 10, '#' 11, the soft keys 18 and 19, game actions 12 to 16. */
	public final int keyIndex(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return 10;
		}
		if (keyCode == KEY_POUND) {
			return 11;
		}
		if (keyCode == -6) {
			return 18;
		}
		if (keyCode == -7) {
			return 19;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 12;
		case DOWN:
			return 13;
		case LEFT:
			return 14;
		case RIGHT:
			return 15;
		case FIRE:
			return 16;
		default:
			return -1;
		}
	}

	protected void keyPressed(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) {
			synchronized (heldKeys) {
				heldKeys[i] = 1;
				PoolMIDlet.pressed_buttons[i] = true;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) {
			synchronized (heldKeys) {
				if (heldKeys[i] == 2) {
					PoolMIDlet.pressed_buttons[i] = false;
				}
				heldKeys[i] = 0;
			}
		}
	}

	/** After the ticks of a timer run: held keys are seen, the flags of keys up are dropped. */
	public static void updateKeys() {
		synchronized (heldKeys) {
			for (int i = 0; i < heldKeys.length; i++) {
				if (heldKeys[i] != 0) {
					heldKeys[i] = 2;
				} else {
					PoolMIDlet.pressed_buttons[i] = false;
				}
			}
		}
		PoolMIDlet.game.repaint();
	}

	public static void clearKeys() {
		for (int i = 0; i < heldKeys.length; i++) {
			heldKeys[i] = 0;
		}
	}

	// ---- Helpers the menus and loaders call ----

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * Places the HUD from the image sizes: a strip along the bottom of the screen, the footer image
	 * under it, the score box (boxWidth by boxHeight) at its right and the power gauge down the
	 * right edge above it.
	 */
	public static void layoutHud() {
		hudTop = screenHeight - hudImages[4].getHeight();
		gaugeX = screenWidth - hudImages[7].getWidth() - 2;
		gaugeY = hudTop - hudImages[7].getHeight() - hudImages[16].getHeight() - 4;
		boxX = screenWidth - boxWidth - 2;
		boxY = hudTop + (hudImages[4].getHeight() - boxHeight >> 1);
	}

	/** Draws frame number frame of a strip of square frames (each as wide as the strip is high). */
	public static void drawClippedImage(Graphics g, Image strip, int frame, int x, int y) {
		int w = strip.getHeight();
		g.clipRect(x, y, w, w);
		g.drawImage(strip, x - frame * w, y, 20);
	}

	/**
	 * One of the 17 loading steps of state 75, while the tenth resource file is resident: step 0
	 * makes footerImage, steps 1 to 16 the ball icons of the HUD, from the (offset, size) pairs at
	 * 50841.
	 */
	public static void loadImageStage() {
		int[] pair = PoolMIDlet.getDataI(50841 + (loadStep << 3), 8);
		Image image = PoolMIDlet.makeImage(pair[0], pair[1]);
		if (loadStep == 0) {
			footerImage = image;
		} else {
			ballIcons[loadStep - 1] = image;
		}
		loadStep++;
	}

	/** Pocket and rail images for the zoomed-in view, from /r1 (resident in slot 1). */
	public static void loadGameImages() {
		loadTableImages(81165);
		zoomedIn = true;
	}

	/** Pocket and rail images for the zoomed-out view, from /r2 (resident in slot 2). */
	public static void loadZoomedOutImages() {
		loadTableImages(107525);
		zoomedIn = false;
	}

	private static void loadTableImages(int table) {
		tableImages[0] = null;
		tableImages[1] = null;
		System.gc();
		int[] pairs = PoolMIDlet.getDataI(table, 16);
		tableImages[0] = PoolMIDlet.makeImage(pairs[0], pairs[1]);
		tableImages[1] = PoolMIDlet.makeImage(pairs[2], pairs[3]);
	}

	/**
	 * Asks for the hourglass; GameLoop then loads the images of the view (flags 17 zoomed in, 18
	 * zoomed out) and puts GameStatus to 19.
	 */
	public static void showLoading(boolean zoomIn) {
		PoolMIDlet.displayhourglass(true);
		flags[17] = zoomIn;
		flags[18] = !zoomIn;
	}

	/** Table units to zoomed-in pixels. */
	public static int scaleToScreen(int v) {
		return v * 3 / 10;
	}

	/** Table units to zoomed-out pixels. */
	private static int scaleOut(int v) {
		return v * 48 >> 9;
	}

	private static int toScreen(int v) {
		return zoomedIn ? scaleToScreen(v) : scaleOut(v);
	}

	// ---- Tables and state ----

	/**
	 * Loads layout n of trickshot_tables into the balls (-1 and -2: the racks of games 43 and 44
	 * from matchRacks) and readies the table for its first shot.
	 */
	public static void loadTrickshot(int n) {
		trickshotIndex = n;
		int[] source = n >= 0 ? PoolMIDlet.trickshot_tables : matchRacks;
		int base = n >= 0 ? n * 72 : (-1 - n) * 72;
		for (int i = 0; i < 16; i++) {
			ballIds[i] = source[base + (i << 2)];
			ballX2[i] = source[base + (i << 2) + 1];
			ballY2[i] = source[base + (i << 2) + 2];
			ballVX[i] = 0;
			ballVY[i] = 0;
		}
		System.arraycopy(source, base + 64, markers, 0, 8);
		flags[21] = false;
		if (n != 0) {
			flags[19] = false;
			flags[20] = false;
		}
		sinkCount = 0;
		state[8] = PHASE_AIM;
		state[9] = 0;
		state[27] = 0;
		state[28] = 0;
		state[6] = 0;
		state[7] = 0;
		state[4] = aimPresets[4] >> 1;
		state[3] = 960;
		state[16] = 0;
		if (n > 0) {
			state[19] = 0;
			if (PoolMIDlet.game_mode == 2 || PoolMIDlet.game_mode == 3) {
				state[16] = PoolMIDlet.trickshot_table_max_times[n - 1] * 20;
			}
		} else if (n < 0) {
			// Breaks alternate between the players, frame by frame.
			state[24] = PoolMIDlet.shotIndex & 1;
			state[12] = 0;
			state[19] = 0;
		}
	}

	/** Fresh play state for the loaded table: view, turn state and messages. */
	public static void resetState() {
		state[5] = 0;
		state[17] = 0;
		state[51] = 0;
		flags[3] = false;
		centreView(ballX2[0] >> 8, ballY2[0] >> 8);
	}

	/**
	 * Shows hint or message stringId over the table once the current popup is closed. Hints
	 * 294-307 show once (bit id - 294 of hintShownFlags) unless options bit 0x20 is set.
	 */
	public static void openPopup(int stringId, int frame) {
		if (stringId >= 294 && stringId <= 307) {
			if ((PoolMIDlet.options & 0x20) == 0 && (PoolMIDlet.hintShownFlags & 1 << stringId - 294) != 0) {
				return;
			}
			PoolMIDlet.hintShownFlags |= 1 << stringId - 294;
		}
		pendingPopup = stringId;
		pendingFrame = frame;
	}

	private static void showPopup(String text, int frame) {
		popupDialog = new TextBlock(midlet);
		popupDialog.showDialog(text, screenWidth, frame);
	}

	/** The message that opens a frame of a match: who breaks. */
	public static void showMessageBox() {
		showPopup(new String(PoolMIDlet.insertString(276, PoolMIDlet.nameStrings[state[24]])), 10);
	}

	// ---- The tick of state 19 ----

	/** Input, physics, rules and scores, once a tick while GameStatus is 19. */
	public static void update() {
		boolean[] keys = PoolMIDlet.pressed_buttons;
		if (keys[19]) {
			PoolMIDlet.pressedAnyKey();
			flags[3] = false;
			PoolMIDlet.changeTo(state[10] == 2 ? 48 : state[10] == 1 ? 56 : 18);
			return;
		}
		if (state[8] == PHASE_ROLL) {
			moveBalls();
		}
		for (int i = sinkCount - 1; i >= 0; i--) {
			if (++sinkSteps[i] >= ballAnimFrames[0] * ballAnimTimers[0]) {
				sinkCount--;
				sinkIds[i] = sinkIds[sinkCount];
				sinkXs[i] = sinkXs[sinkCount];
				sinkYs[i] = sinkYs[sinkCount];
				sinkSteps[i] = sinkSteps[sinkCount];
			}
		}
		if (popupDialog == null && pendingPopup != -1) {
			popupDialog = new TextBlock(midlet);
			popupDialog.showDialogString(pendingPopup, screenWidth, 3, pendingFrame);
			pendingPopup = -1;
		}
		if (popupDialog != null) {
			if (popupDialog.timer > 0) {
				popupDialog.timer--;
			} else if (keys[5] || keys[16] || keys[18]) {
				// A key still held after closing the message does not act on the table.
				popupDialog = null;
				clearKeys();
				if (state[8] == PHASE_DONE && pendingPopup == -1) {
					PoolMIDlet.pressedAnyKey();
					finish();
					return;
				}
			} else if (keys[8] || keys[13]) {
				popupDialog.increaseScroll();
			} else if (keys[2] || keys[12]) {
				popupDialog.decreaseScroll();
			}
		} else if (state[8] == PHASE_AIM) {
			aim(keys);
		} else if (state[8] == PHASE_PLACE) {
			if (isComputer()) {
				computerPlace();
			} else {
				place(keys);
			}
		} else if (state[8] == PHASE_DONE) {
			finish();
			return;
		}
		followView(keys);
		// Up and Down stay set while held: power, scrolling and the ball in hand keep moving.
		PoolMIDlet.pressedAnyOtherKey();
	}

	/** -1 while Left (4 or 14) is pressed or held, 1 for Right (6 or 15), else 0. */
	private static int leftRight(boolean[] keys) {
		return keys[4] || keys[14] || heldKeys[4] + heldKeys[14] > 0 ? -1
				: keys[6] || keys[15] || heldKeys[6] + heldKeys[15] > 0 ? 1 : 0;
	}

	private static boolean isComputer() {
		return state[10] == 0 && state[11] > 0 && state[24] == 1;
	}

	/** Aiming: turn, power, spin, zoom and look around, then the shot; the computer plays its own. */
	private static void aim(boolean[] keys) {
		if (state[16] > 0 && --state[16] == 0) {
			// Out of time: the trickshot fails.
			state[51] = 2;
			endWith(273, 0);
			return;
		}
		if (flags[21] && state[27] == 0) {
			int s = (trickshotIndex - 1) * 5;
			state[3] = PoolMIDlet.trickshot_solutions[s];
			state[4] = PoolMIDlet.trickshot_solutions[s + 1];
			state[6] = PoolMIDlet.trickshot_solutions[s + 2];
			state[7] = PoolMIDlet.trickshot_solutions[s + 3];
			state[27] = 1;
		}
		if (isComputer()) {
			computerTurn();
			return;
		}
		if (keys[10] && zoomedIn) {
			flags[3] = !flags[3];
			return;
		}
		if (flags[3]) {
			return;
		}
		if (flags[19] && flags[20]) {
			place(keys);
			return;
		}
		if (keys[0]) {
			PoolMIDlet.pressedAnyKey();
			showLoading(!zoomedIn);
			return;
		}
		int turn = leftRight(keys);
		if (turn != 0) {
			state[17]++;
			state[3] = wrap(state[3] + turn * (state[17] > aimPresets[2] ? aimPresets[1] : aimPresets[0]));
		} else {
			state[17] = 0;
		}
		if (keys[2] || keys[12]) {
			state[4] = Math.min(aimPresets[4], state[4] + aimPresets[3]);
		} else if (keys[8] || keys[13]) {
			state[4] = Math.max(aimPresets[3], state[4] - aimPresets[3]);
		}
		if (keys[1] || keys[3]) {
			state[6] = clamp(state[6] + (keys[1] ? -1 : 1), -aimPresets[5], aimPresets[5]);
			openPopup(300, -1);
		}
		if (keys[7] || keys[9]) {
			state[7] = clamp(state[7] + (keys[7] ? -1 : 1), -aimPresets[5], aimPresets[5]);
			openPopup(300, -1);
		}
		if (keys[5] || keys[16] || keys[18]) {
			shoot();
		}
	}

	/** Starts the shot: the cue ball gets the speed of the power in the aimed direction. */
	private static void shoot() {
		int speed = state[4] * aimPresets[6] << 8;
		ballVX[0] = (int) ((long) speed * cos(state[3]) / 100 >> 12);
		ballVY[0] = (int) ((long) speed * sin(state[3]) / 100 >> 12);
		state[13] = -1;
		state[14] = 0;
		state[15] = 0;
		state[25] = lowestBall();
		state[8] = PHASE_ROLL;
		flags[3] = false;
		PoolMIDlet.playSound((byte) 0);
	}

	/**
	 * Ball in hand, and placing balls on the free table: 1 and 3 pick a ball (free table only),
	 * the arrows move it and 5 puts it down, or on the free table puts it on or takes it off.
	 */
	private static void place(boolean[] keys) {
		int slot = state[10] == 2 ? state[20] : 0;
		if (state[10] == 2 && (keys[1] || keys[3])) {
			state[20] = slot + (keys[1] ? 15 : 1) & 15;
			PoolMIDlet.pressedAnyKey();
			return;
		}
		int step = aimPresets[7] << 8;
		int dx = leftRight(keys) * step;
		int dy = keys[2] || keys[12] ? -step : keys[8] || keys[13] ? step : 0;
		if (ballIds[slot] != -1) {
			int r = ballRadius();
			ballX2[slot] = clamp(ballX2[slot] + dx, r << 8, TABLE_W - r << 8);
			ballY2[slot] = clamp(ballY2[slot] + dy, r << 8, TABLE_H - r << 8);
			state[5] = slot;
		}
		if (keys[5] || keys[16] || keys[18]) {
			if (state[10] == 2 && slot != 0) {
				if (ballIds[slot] == -1) {
					ballIds[slot] = slot;
					ballX2[slot] = TABLE_W << 7;
					ballY2[slot] = TABLE_H << 7;
				} else {
					ballIds[slot] = -1;
				}
			} else if (!overlaps(slot)) {
				state[8] = PHASE_AIM;
			}
			PoolMIDlet.pressedAnyKey();
		}
	}

	/** The zoomed-in view follows the cue ball, or the ball in hand; in look mode the arrows scroll. */
	private static void followView(boolean[] keys) {
		if (!zoomedIn) {
			return;
		}
		if (flags[3]) {
			int dx = leftRight(keys) * -8;
			int dy = keys[2] || keys[12] ? 8 : keys[8] || keys[13] ? -8 : 0;
			state[1] += dx;
			state[2] += dy;
		} else {
			int slot = state[5] >= 0 && ballIds[state[5]] != -1 ? state[5] : 0;
			state[1] += (screenWidth >> 1) - scaleToScreen(ballX2[slot] >> 8) - state[1] >> 2;
			state[2] += (screenHeight >> 1) - scaleToScreen(ballY2[slot] >> 8) - state[2] >> 2;
		}
		clampView();
	}

	private static void centreView(int x, int y) {
		state[1] = (screenWidth >> 1) - scaleToScreen(x);
		state[2] = (screenHeight >> 1) - scaleToScreen(y);
		clampView();
	}

	private static void clampView() {
		int rail = scaleToScreen(RAIL);
		state[1] = clamp(state[1], screenWidth - scaleToScreen(TABLE_W) - rail, rail);
		state[2] = clamp(state[2], hudTop - scaleToScreen(TABLE_H) - rail, rail);
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	// ---- Physics ----

	/**
	 * One tick of rolling in SUBSTEPS steps: the balls move, slow down, collide with one another,
	 * drop into the pockets and rebound from the cushions. When all have stopped the shot ends.
	 */
	private static void moveBalls() {
		int r = ballRadius();
		long touch = (long) (r << 9) * (r << 9);
		boolean sounded = false;
		for (int step = 0; step < SUBSTEPS; step++) {
			for (int i = 0; i < 16; i++) {
				if (ballIds[i] == -1) {
					continue;
				}
				ballX2[i] += ballVX[i] / SUBSTEPS;
				ballY2[i] += ballVY[i] / SUBSTEPS;
				if (pocket(i)) {
					continue;
				}
				cushion(i, r);
			}
			for (int i = 0; i < 16; i++) {
				if (ballIds[i] == -1) {
					continue;
				}
				for (int j = i + 1; j < 16; j++) {
					if (ballIds[j] == -1) {
						continue;
					}
					long dx = ballX2[j] - ballX2[i];
					long dy = ballY2[j] - ballY2[i];
					long d2 = dx * dx + dy * dy;
					if (d2 >= touch) {
						continue;
					}
					// Steps both balls back to the moment they touched (back, in 4096ths of a step),
					// so that they rebound along the true line between their centres.
					long rvx = (ballVX[j] - ballVX[i]) / SUBSTEPS;
					long rvy = (ballVY[j] - ballVY[i]) / SUBSTEPS;
					long dv = dx * rvx + dy * rvy;
					long v2 = rvx * rvx + rvy * rvy;
					long back = 0;
					if (dv < 0) {
						back = Math.min(4096, (dv + isqrt(dv * dv - v2 * (d2 - touch))) * 4096 / v2);
						moveBy(i, -back);
						moveBy(j, -back);
						dx = ballX2[j] - ballX2[i];
						dy = ballY2[j] - ballY2[i];
					}
					int d = Math.max(1, (int) isqrt(dx * dx + dy * dy));
					int nx = (int) ((dx << 12) / d);
					int ny = (int) ((dy << 12) / d);
					int vn = (int) ((long) (ballVX[i] - ballVX[j]) * nx + (long) (ballVY[i] - ballVY[j]) * ny >> 12);
					// Pushes the two apart where they still overlap.
					int push = Math.max(0, (r << 9) - d + 1 >> 1);
					ballX2[i] -= push * nx >> 12;
					ballY2[i] -= push * ny >> 12;
					ballX2[j] += push * nx >> 12;
					ballY2[j] += push * ny >> 12;
					if (vn > 0) {
						int impulse = vn * (256 + tablePhysics[9]) >> 9;
						ballVX[i] -= impulse * nx >> 12;
						ballVY[i] -= impulse * ny >> 12;
						ballVX[j] += impulse * nx >> 12;
						ballVY[j] += impulse * ny >> 12;
					}
					moveBy(i, back);
					moveBy(j, back);
					if (vn <= 0) {
						continue;
					}
					if (i == 0 && state[13] == -1) {
						state[13] = ballIds[j];
						// Top spin follows the object ball, back spin draws the cue ball back.
						int follow = spinFactors[8 + state[7] + aimPresets[5]];
						ballVX[0] += (int) ((long) vn * cos(state[3]) * follow >> 20);
						ballVY[0] += (int) ((long) vn * sin(state[3]) * follow >> 20);
					}
					if (!sounded) {
						sounded = true;
						PoolMIDlet.playSound((byte) 0);
					}
				}
			}
		}
		boolean moving = false;
		for (int i = 0; i < 16; i++) {
			if (ballIds[i] == -1) {
				continue;
			}
			// Rolling resistance: a share of the speed, then a constant deceleration.
			ballVX[i] -= ballVX[i] * tablePhysics[10] >> 8;
			ballVY[i] -= ballVY[i] * tablePhysics[10] >> 8;
			int speed = (int) isqrt((long) ballVX[i] * ballVX[i] + (long) ballVY[i] * ballVY[i]);
			if (speed <= tablePhysics[11]) {
				ballVX[i] = 0;
				ballVY[i] = 0;
			} else {
				ballVX[i] -= (int) ((long) ballVX[i] * tablePhysics[11] / speed);
				ballVY[i] -= (int) ((long) ballVY[i] * tablePhysics[11] / speed);
				moving = true;
			}
		}
		if (!moving) {
			endShot();
		}
	}

	/** Moves ball i along its speed by part (in 4096ths) of one step. */
	private static void moveBy(int i, long part) {
		ballX2[i] += (int) (ballVX[i] / SUBSTEPS * part >> 12);
		ballY2[i] += (int) (ballVY[i] / SUBSTEPS * part >> 12);
	}

	/** Drops ball i into a pocket whose mouth it has reached. */
	private static boolean pocket(int i) {
		int p = pocketAt(i);
		if (p != -1) {
			state[15] |= 1 << ballIds[i];
			if (sinkCount < 16) {
				sinkIds[sinkCount] = ballIds[i];
				sinkXs[sinkCount] = pocketXs[p];
				sinkYs[sinkCount] = pocketYs[p];
				sinkSteps[sinkCount++] = 0;
			}
			ballIds[i] = -1;
			ballVX[i] = 0;
			ballVY[i] = 0;
			PoolMIDlet.playSound((byte) 1);
			if ((PoolMIDlet.options & 0x10) == 0) {
				PoolMIDlet.display.vibrate(tablePhysics[12]);
			}
			return true;
		}
		return false;
	}

	/** The pocket whose mouth ball slot lies in, or -1. */
	private static int pocketAt(int slot) {
		for (int p = 0; p < 6; p++) {
			long dx = (ballX2[slot] >> 8) - pocketXs[p];
			long dy = (ballY2[slot] >> 8) - pocketYs[p];
			if (dx * dx + dy * dy < tablePhysics[p] * tablePhysics[p]) {
				return p;
			}
		}
		return -1;
	}

	/** Rebounds ball i from the cushions; side spin bends the cue ball's rebound. */
	private static void cushion(int i, int r) {
		int e = tablePhysics[8];
		boolean hit = false;
		if (ballX2[i] < r << 8 || ballX2[i] > TABLE_W - r << 8) {
			int edge = ballX2[i] < r << 8 ? r << 8 : TABLE_W - r << 8;
			ballX2[i] = 2 * edge - ballX2[i];
			ballVX[i] = -ballVX[i] * e >> 8;
			if (i == 0) {
				ballVY[i] += Math.abs(ballVX[i]) * spinFactors[state[6] + aimPresets[5]] * (ballX2[i] < TABLE_W << 7 ? -1 : 1) >> 8;
			}
			hit = true;
		}
		if (ballY2[i] < r << 8 || ballY2[i] > TABLE_H - r << 8) {
			int edge = ballY2[i] < r << 8 ? r << 8 : TABLE_H - r << 8;
			ballY2[i] = 2 * edge - ballY2[i];
			ballVY[i] = -ballVY[i] * e >> 8;
			if (i == 0) {
				ballVX[i] += Math.abs(ballVY[i]) * spinFactors[state[6] + aimPresets[5]] * (ballY2[i] < TABLE_H << 7 ? 1 : -1) >> 8;
			}
			hit = true;
		}
		if (hit && i == 0 && state[13] == -1) {
			state[14]++;
		}
	}

	private static int ballRadius() {
		return tablePhysics[6];
	}

	/** Whether ball slot lies on another ball or in a pocket mouth. */
	private static boolean overlaps(int slot) {
		long touch = (long) (ballRadius() << 9) * (ballRadius() << 9);
		for (int j = 0; j < 16; j++) {
			if (j != slot && ballIds[j] != -1) {
				long dx = ballX2[j] - ballX2[slot];
				long dy = ballY2[j] - ballY2[slot];
				if (dx * dx + dy * dy < touch) {
					return true;
				}
			}
		}
		return pocketAt(slot) != -1;
	}

	private static long isqrt(long v) {
		if (v <= 0) {
			return 0;
		}
		long x = (long) Math.sqrt(v);
		while (x * x > v) {
			x--;
		}
		while ((x + 1) * (x + 1) <= v) {
			x++;
		}
		return x;
	}

	/** Sine of angle a (ANGLES to the turn) << 12, from the quarter-wave table sineTable. */
	public static int sin(int a) {
		a = wrap(a);
		int q = a / (ANGLES >> 2);
		int r = a % (ANGLES >> 2);
		if ((q & 1) == 1) {
			r = (ANGLES >> 2) - r;
		}
		int i = r >> 4;
		int v = i >= 20 ? sineTable[20] : sineTable[i] + ((sineTable[i + 1] - sineTable[i]) * (r & 15) >> 4);
		return q >= 2 ? -v : v;
	}

	private static int wrap(int a) {
		return (a % ANGLES + ANGLES) % ANGLES;
	}

	public static int cos(int a) {
		return sin(a + (ANGLES >> 2));
	}

	/**
	 * The angle pointing along (dx, dy): the nearest of a coarse search, then the one whose
	 * direction lies closest to the line (the sine table's chords are a little short, so the
	 * largest dot product alone would lean towards its entries).
	 */
	private static int angleTo(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < ANGLES; a += 64) {
			long dot = (long) dx * cos(a) + (long) dy * sin(a);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		long bestCross = Long.MAX_VALUE;
		int coarse = best;
		for (int a = coarse - 64; a <= coarse + 64; a++) {
			long cross = Math.abs((long) dx * sin(a) - (long) dy * cos(a));
			if (cross < bestCross && (long) dx * cos(a) + (long) dy * sin(a) > 0) {
				bestCross = cross;
				best = a;
			}
		}
		return wrap(best);
	}

	// ---- Rules ----

	/** Judges the shot once the balls have stopped, by the rules of the table's kind. */
	private static void endShot() {
		int potted = state[15];
		if (state[10] == 2) {
			if (ballIds[0] == -1) {
				respot(0, spots[0], spots[1]);
			}
			state[8] = PHASE_AIM;
			return;
		}
		if (state[10] == 1) {
			int[] k = PoolMIDlet.trickshot_criteria;
			int c = (trickshotIndex - 1) * 6;
			boolean ok = (potted & k[c]) == k[c] && (potted & k[c + 1]) == 0 && state[14] >= k[c + 3]
					&& (k[c + 4] < 0 || state[13] == k[c + 4])
					&& (k[c + 2] < 0 || inRing(slotOf(k[c + 2]), 4))
					&& (k[c + 5] == 0 || inRing(0, 0));
			state[51] = ok ? 1 : 2;
			if (ok && PoolMIDlet.game_mode != 0) {
				int max = PoolMIDlet.trickshot_table_max_times[trickshotIndex - 1] * 20;
				int worth = PoolMIDlet.ballScores[PoolMIDlet.shotIndex];
				state[28] = (worth >> 1) + (int) ((long) (worth >> 1) * state[16] / max);
			} else {
				state[28] = 0;
			}
			endWith(ok ? 271 : 272, 0);
			return;
		}
		int p = state[24];
		int g = (-1 - trickshotIndex) << 3;
		int winBall = matchRules[g];
		boolean foul = (potted & 1) != 0 || state[13] == -1;
		boolean keep = false;
		int winner = -1;
		if (matchRules[g + 1] != 0) {
			// Groups: solids against stripes, then the winning ball.
			int own = groupOf(p);
			boolean cleared = own != 0 && (groupMask(own) & (onTable() | potted)) == 0;
			if (state[13] != -1 && (own == 0 ? state[13] == winBall : cleared ? state[13] != winBall : ballGroups[state[13]] != own)) {
				foul = true;
			}
			if ((potted & 1 << winBall) != 0) {
				winner = !foul && cleared ? p : 1 - p;
			} else if (!foul && own == 0 && (potted & (groupMask(1) | groupMask(2))) != 0) {
				int first = lowestOf(potted & (groupMask(1) | groupMask(2)));
				state[12] = p == 0 ? ballGroups[first] : 3 - ballGroups[first];
				showPopup(new String(PoolMIDlet.insertString(state[12] == 1 ? 274 : 275, PoolMIDlet.nameStrings[0])), 10);
				keep = true;
			} else {
				keep = !foul && own != 0 && (potted & groupMask(own)) != 0;
			}
		} else {
			// The lowest ball first; the winning ball potted in a legal shot wins.
			if (state[13] != state[25]) {
				foul = true;
			}
			if ((potted & 1 << winBall) != 0) {
				if (!foul) {
					winner = p;
				} else {
					respot(winBall, spots[2], spots[3]);
				}
			}
			keep = !foul && potted != 0;
		}
		if (winner >= 0) {
			state[30] = winner;
			state[19] = 16;
			endWith(-1, 0);
			showPopup(new String(PoolMIDlet.insertString(270, PoolMIDlet.nameStrings[winner])), 10);
			return;
		}
		state[9] = 0;
		state[8] = PHASE_AIM;
		if (foul) {
			state[24] = 1 - p;
			if (ballIds[0] == -1) {
				respot(0, spots[0], spots[1]);
			}
			state[8] = PHASE_PLACE;
			showPopup(PoolMIDlet.getString(269) + " " + new String(PoolMIDlet.insertString(276, PoolMIDlet.nameStrings[1 - p])), 10);
			openPopup(isComputer() ? 297 : 296, -1);
		} else if (!keep) {
			state[24] = 1 - p;
			showPopup(new String(PoolMIDlet.insertString(276, PoolMIDlet.nameStrings[1 - p])), 10);
		}
	}

	/** Shows message stringId (none for -1) and waits for it to close before going on to menu ns. */
	private static void endWith(int stringId, int ns) {
		state[8] = PHASE_DONE;
		state[29] = ns;
		if (state[19] != 16) {
			state[19] = 15;
		}
		if (stringId != -1) {
			String text = PoolMIDlet.getString(stringId);
			if (state[10] == 1 && PoolMIDlet.game_mode != 0) {
				text += " " + new String(PoolMIDlet.insertString(289, String.valueOf(state[28]).toCharArray()));
			}
			showPopup(text, 10);
		}
	}

	/** After the closing message: the next table, frame or screen. */
	private static void finish() {
		if (state[29] != 0) {
			PoolMIDlet.nextstate = state[29];
			PoolMIDlet.menu_highlight = -1;
			PoolMIDlet.changeTo(37);
		} else if (state[10] == 1) {
			finishTrickshot();
		} else {
			finishFrame();
		}
	}

	private static void finishTrickshot() {
		int mode = PoolMIDlet.game_mode;
		if (mode == 0) {
			state[29] = 9;
			finish();
			return;
		}
		int p = state[24];
		PoolMIDlet.ballHits[p][PoolMIDlet.shotIndex] = state[51] == 1 ? 1 : 0;
		PoolMIDlet.playerScores[p] += state[28];
		if (mode == 2) {
			PoolMIDlet.ballScores[PoolMIDlet.shotIndex] = state[28];
		} else if (p == 0) {
			// Two players: the second takes the same table.
			state[24] = 1;
			PoolMIDlet.changeTo(50);
			return;
		}
		state[24] = 0;
		if (++PoolMIDlet.shotIndex < PoolMIDlet.totalShots) {
			PoolMIDlet.changeTo(50);
		} else if (mode == 2) {
			endCompetition();
		} else {
			int[] s = PoolMIDlet.playerScores;
			endWith(-1, 33);
			showPopup(s[0] == s[1] ? PoolMIDlet.getString(288) : new String(PoolMIDlet.insertString(277, PoolMIDlet.nameStrings[s[0] > s[1] ? 0 : 1])), 10);
		}
	}

	/**
	 * The leaderboard of the tier from the tables played, the high-score table, and on a win the
	 * prize, the tier won and the next tier (or after the last, the free table) opened.
	 */
	private static void endCompetition() {
		int tier = PoolMIDlet.tierIndex;
		int first = PoolMIDlet.tier_offsets[tier] - 1;
		int n = PoolMIDlet.ballStates.length;
		int median = 0;
		int spread = 0;
		for (int i = 0; i < n; i++) {
			median += PoolMIDlet.competition_high_scores_median[first + i];
			spread += PoolMIDlet.competition_high_score_offsets[first + i];
		}
		for (int i = 0; i < 5; i++) {
			competitionScores[i] = median + (2 - i) * spread;
		}
		winningScores[0] = competitionScores[0];
		int score = PoolMIDlet.playerScores[0];
		int[] scores = PoolMIDlet.high_scores[tier];
		String[] names = PoolMIDlet.high_scores_names[tier];
		for (int i = 0; i < scores.length; i++) {
			if (score > scores[i]) {
				System.arraycopy(scores, i, scores, i + 1, scores.length - 1 - i);
				System.arraycopy(names, i, names, i + 1, names.length - 1 - i);
				scores[i] = score;
				names[i] = new String(PoolMIDlet.nameStrings[0]);
				break;
			}
		}
		if (score >= winningScores[0]) {
			PoolMIDlet.stake += competitionPrizes[first];
			for (int i = 0; i < n; i++) {
				competitionPrizes[first + i] = Math.max(PoolMIDlet.competition_prize_money_min[first + i], competitionPrizes[first + i] >> 1);
			}
			if (PoolMIDlet.tier_states[tier] != 2) {
				if (tier < PoolMIDlet.tier_states.length - 1) {
					PoolMIDlet.tier_states[tier + 1] = 0;
					PoolMIDlet.option_unlocked = true;
				} else {
					PoolMIDlet.free_table_justunlocked = true;
				}
			}
			PoolMIDlet.tier_states[tier] = 2;
		}
		PoolMIDlet.options &= ~0x40;
		PoolMIDlet.saveGame();
		PoolMIDlet.changeTo(62);
	}

	/**
	 * After a frame: the next frame by way of the tally (54) until one side has most of the
	 * frames; then the series is settled, with the stake in a money match.
	 */
	private static void finishFrame() {
		PoolMIDlet.shotIndex++;
		if (state[30] == 0) {
			PoolMIDlet.wonShots++;
		}
		int need = (PoolMIDlet.totalShots >> 1) + 1;
		if (PoolMIDlet.wonShots < need && PoolMIDlet.shotIndex - PoolMIDlet.wonShots < need) {
			PoolMIDlet.changeTo(54);
			return;
		}
		boolean won = PoolMIDlet.wonShots >= need;
		if (PoolMIDlet.game_mode == 1 && won) {
			PoolMIDlet.stakeRemainder += PoolMIDlet.stakeSpent << 1;
			PoolMIDlet.stake = PoolMIDlet.stakeRemainder;
			if (!flags[22]) {
				PoolMIDlet.saveGame();
				PoolMIDlet.changeTo(68);
				return;
			}
			// Double or quits won: a higher stake cap and the next opponent.
			int o = PoolMIDlet.opponentIndex;
			maxStakeLimits[o] += maxStakeLimits[o] >> 1;
			if (o < PoolMIDlet.opponent_states.length - 1 && PoolMIDlet.opponent_states[o + 1] == -1) {
				PoolMIDlet.opponent_states[o + 1] = 0;
				PoolMIDlet.option_unlocked = true;
			}
		}
		flags[22] = false;
		PoolMIDlet.options &= ~0x40;
		PoolMIDlet.saveGame();
		if (PoolMIDlet.game_mode == 1) {
			if (won) {
				PoolMIDlet.changeTo(64);
			} else {
				endWith(292, 59);
			}
		} else {
			endWith(-1, 4);
			showPopup(new String(PoolMIDlet.insertString(277, PoolMIDlet.nameStrings[won ? 0 : 1])), 10);
		}
	}

	private static int groupOf(int player) {
		return state[12] == 0 ? 0 : player == 0 ? state[12] : 3 - state[12];
	}

	private static int groupMask(int group) {
		int mask = 0;
		for (int id = 1; id < 16; id++) {
			if (ballGroups[id] == group) {
				mask |= 1 << id;
			}
		}
		return mask;
	}

	private static int onTable() {
		int mask = 0;
		for (int i = 0; i < 16; i++) {
			if (ballIds[i] != -1) {
				mask |= 1 << ballIds[i];
			}
		}
		return mask;
	}

	private static int lowestOf(int mask) {
		for (int id = 1; id < 16; id++) {
			if ((mask & 1 << id) != 0) {
				return id;
			}
		}
		return -1;
	}

	private static int lowestBall() {
		return lowestOf(onTable());
	}

	private static int slotOf(int id) {
		for (int i = 0; i < 16; i++) {
			if (ballIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Whether ball slot rests inside marker ring m (0 or 4 of markers: radius, x, y). */
	private static boolean inRing(int slot, int m) {
		if (slot < 0 || markers[m] == -1) {
			return false;
		}
		long dx = (ballX2[slot] >> 8) - markers[m + 1];
		long dy = (ballY2[slot] >> 8) - markers[m + 2];
		return dx * dx + dy * dy <= (long) markers[m] * markers[m];
	}

	/** Puts ball id back at (x, y), or the first free place below it. */
	private static void respot(int id, int x, int y) {
		int slot = id == 0 ? 0 : slotOf(-1);
		ballIds[slot] = id;
		ballX2[slot] = x << 8;
		ballY2[slot] = y << 8;
		while (overlaps(slot) && ballY2[slot] < TABLE_H - ballRadius() << 8) {
			ballY2[slot] += ballRadius() << 8;
		}
	}

	// ---- The computer opponent ----

	/** Plans the shot, turns the cue towards it and shoots once its thinking time is over. */
	private static void computerTurn() {
		int o = (state[11] - 1) * 6;
		if (state[9]++ == 0) {
			planShot(o);
			openPopup(301, -1);
		}
		int diff = wrap(state[21] - state[3] + (ANGLES >> 1)) - (ANGLES >> 1);
		state[3] = wrap(state[3] + clamp(diff, -aimPresets[1], aimPresets[1]));
		if (state[3] == state[21] && state[9] > opponentSkills[o + 2]) {
			state[4] = state[22];
			state[6] = 0;
			state[7] = 0;
			shoot();
		}
	}

	/**
	 * Picks the ball and pocket with the straightest clear pot, aiming the cue ball at the ghost
	 * ball position; with none clear, plays at the nearest legal ball. Then adds the opponent's
	 * error to the angle and power.
	 */
	private static void planShot(int o) {
		int d = ballRadius() << 1;
		int cx = ballX2[0] >> 8;
		int cy = ballY2[0] >> 8;
		long best = Long.MIN_VALUE;
		int angle = 0;
		int power = aimPresets[4] >> 1;
		for (int j = 1; j < 16; j++) {
			if (ballIds[j] == -1 || !legalTarget(ballIds[j])) {
				continue;
			}
			int tx = ballX2[j] >> 8;
			int ty = ballY2[j] >> 8;
			int far = (int) isqrt((long) (tx - cx) * (tx - cx) + (long) (ty - cy) * (ty - cy));
			if (best == Long.MIN_VALUE || -far > best && best < 0) {
				best = -far;
				angle = angleTo(tx - cx, ty - cy);
				power = clamp(aimPresets[3] * 4 + far / 30, aimPresets[3], aimPresets[4]);
			}
			for (int p = 0; p < 6; p++) {
				int px = pocketXs[6 + p];
				int py = pocketYs[6 + p];
				int len = Math.max(1, (int) isqrt((long) (px - tx) * (px - tx) + (long) (py - ty) * (py - ty)));
				int gx = tx - (px - tx) * d / len;
				int gy = ty - (py - ty) * d / len;
				int alen = Math.max(1, (int) isqrt((long) (gx - cx) * (gx - cx) + (long) (gy - cy) * (gy - cy)));
				long cut = ((long) (gx - cx) * (px - tx) + (long) (gy - cy) * (py - ty)) * 4096 / ((long) alen * len);
				if (cut < 1024 || !clear(cx, cy, gx, gy, j) || !clear(tx, ty, px, py, j)) {
					continue;
				}
				long quality = (cut << 16) - ((long) alen + len) * 64;
				if (quality > best) {
					best = quality;
					angle = angleTo(gx - cx, gy - cy);
					power = clamp(aimPresets[3] * 3 + (int) ((alen + (len << 1)) * 4096L / cut / 40), aimPresets[3], aimPresets[4]);
				}
			}
		}
		int err = opponentSkills[o];
		state[21] = wrap(angle + randomInt((err << 1) + 1) - err);
		state[22] = clamp(power * (100 + randomInt((opponentSkills[o + 1] << 1) + 1) - opponentSkills[o + 1]) / 100, aimPresets[3], aimPresets[4]);
	}

	private static boolean legalTarget(int id) {
		int g = (-1 - trickshotIndex) << 3;
		if (matchRules[g + 1] == 0) {
			return id == lowestBall();
		}
		int own = groupOf(state[24]);
		if (own == 0) {
			return id != matchRules[g];
		}
		return (groupMask(own) & onTable()) == 0 ? id == matchRules[g] : ballGroups[id] == own;
	}

	/** Whether a ball rolls from (x1, y1) to (x2, y2) without touching any ball but the cue ball and skip. */
	private static boolean clear(int x1, int y1, int x2, int y2, int skip) {
		long d = ballRadius() << 1;
		long lx = x2 - x1;
		long ly = y2 - y1;
		long l2 = Math.max(1, lx * lx + ly * ly);
		for (int k = 1; k < 16; k++) {
			if (k == skip || ballIds[k] == -1) {
				continue;
			}
			long bx = (ballX2[k] >> 8) - x1;
			long by = (ballY2[k] >> 8) - y1;
			long t = Math.max(0, Math.min(l2, bx * lx + by * ly));
			long ex = bx - lx * t / l2;
			long ey = by - ly * t / l2;
			if (ex * ex + ey * ey < d * d) {
				return false;
			}
		}
		return true;
	}

	/** The computer takes the ball in hand at the head spot, or the first free place below it. */
	private static void computerPlace() {
		respot(0, spots[0], spots[1]);
		state[8] = PHASE_AIM;
	}

	// ---- Drawing ----

	/** Draws play (states 19 and 50): the table, the balls, the cue and aim, the HUD and popups. */
	public static void drawScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int rail = toScreen(RAIL);
		int ox = zoomedIn ? state[1] : rail + 2;
		int oy = zoomedIn ? state[2] : rail + 2;
		int w = toScreen(TABLE_W);
		int h = toScreen(TABLE_H);
		if (tableImages[1] != null) {
			g.setClip(ox - rail, oy - rail, w + (rail << 1), h + (rail << 1));
			for (int y = oy - rail; y < oy + h + rail; y += tableImages[1].getHeight()) {
				for (int x = ox - rail; x < ox + w + rail; x += tableImages[1].getWidth()) {
					g.drawImage(tableImages[1], x, y, 20);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		g.setColor(Constants.colorValues[state[50]]);
		g.fillRect(ox, oy, w, h);
		for (int p = 0; p < 6; p++) {
			if (tableImages[0] != null) {
				g.drawImage(tableImages[0], ox + toScreen(pocketXs[p]), oy + toScreen(pocketYs[p]), 3);
			}
		}
		g.setColor(0xffffff);
		for (int m = 0; m < 8; m += 4) {
			if (markers[m] != -1) {
				int r = toScreen(markers[m]);
				g.drawArc(ox + toScreen(markers[m + 1]) - r, oy + toScreen(markers[m + 2]) - r, r << 1, r << 1, 0, 360);
			}
		}
		int r = Math.max(2, toScreen(ballRadius()));
		for (int i = 0; i < sinkCount; i++) {
			int frame = Math.min(ballAnimFrames[0], 1 + sinkSteps[i] / ballAnimTimers[0]);
			drawBall(g, sinkIds[i], ox + toScreen(sinkXs[i]), oy + toScreen(sinkYs[i] + spriteOffsetY[frame]), r * ballAnimFrames[frame] / 100);
		}
		for (int i = 0; i < 16; i++) {
			if (ballIds[i] != -1) {
				drawBall(g, ballIds[i], ox + toScreen(ballX2[i] >> 8), oy + toScreen(ballY2[i] >> 8), r);
			}
		}
		int cx = ox + toScreen(ballX2[0] >> 8);
		int cy = oy + toScreen(ballY2[0] >> 8);
		if (state[8] == PHASE_PLACE || flags[19] && flags[20]) {
			int slot = state[8] == PHASE_PLACE ? 0 : state[20];
			if ((GameLoop.frameCount & 4) == 0 && ballIds[slot] != -1) {
				g.setColor(0xffff40);
				g.drawArc(ox + toScreen(ballX2[slot] >> 8) - r - 2, oy + toScreen(ballY2[slot] >> 8) - r - 2, (r << 1) + 4, (r << 1) + 4, 0, 360);
			}
		} else if (state[8] == PHASE_AIM && ballIds[0] != -1) {
			if (flags[21]) {
				int a = PoolMIDlet.trickshot_solutions[(trickshotIndex - 1) * 5];
				g.setColor(0xffff40);
				g.drawLine(cx, cy, cx + (toScreen(600) * cos(a) >> 12), cy + (toScreen(600) * sin(a) >> 12));
			}
			drawAim(g, ox, oy, cx, cy);
			int c = cos(state[3]);
			int s = sin(state[3]);
			int back = r + 2 + toScreen(state[4] * 2);
			int len = toScreen(1200);
			for (int k = -1; k <= 1; k++) {
				g.setColor(k == 0 ? 0xe0c080 : 0x805020);
				int kx = k * s >> 12;
				int ky = -k * c >> 12;
				g.drawLine(cx - (back * c >> 12) + kx, cy - (back * s >> 12) + ky, cx - ((back + len) * c >> 12) + kx, cy - ((back + len) * s >> 12) + ky);
			}
		}
		drawHud(g);
		if (popupDialog != null) {
			popupDialog.paint(g, 8, screenHeight >> 1);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** A ball of id's colour; stripes (group 2) are white with a band of it. */
	private static void drawBall(Graphics g, int id, int x, int y, int r) {
		if (r <= 0) {
			return;
		}
		g.setColor(ballGroups[id] == 2 ? 0xffffff : ballTints[id]);
		g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
		if (ballGroups[id] == 2) {
			g.setClip(x - r, y - (r >> 1), r << 1, r);
			g.setColor(ballTints[id]);
			g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		g.setColor(0);
		g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
	}

	/** The aim line from the cue ball to the first ball or cushion in its way, with the ghost ball. */
	private static void drawAim(Graphics g, int ox, int oy, int cx, int cy) {
		int c = cos(state[3]);
		int s = sin(state[3]);
		int r = ballRadius();
		long x0 = ballX2[0] >> 8;
		long y0 = ballY2[0] >> 8;
		long t = Long.MAX_VALUE;
		// Distance to the cushions along the line, in table units.
		if (c != 0) {
			t = Math.min(t, ((c > 0 ? TABLE_W - r : r) - x0 << 12) / c);
		}
		if (s != 0) {
			t = Math.min(t, ((s > 0 ? TABLE_H - r : r) - y0 << 12) / s);
		}
		boolean ghost = false;
		for (int j = 1; j < 16; j++) {
			if (ballIds[j] == -1) {
				continue;
			}
			long bx = (ballX2[j] >> 8) - x0;
			long by = (ballY2[j] >> 8) - y0;
			long along = bx * c + by * s >> 12;
			long side2 = bx * bx + by * by - along * along;
			long reach = 4L * r * r - side2;
			if (along > 0 && reach >= 0) {
				long hit = along - isqrt(reach);
				if (hit < t) {
					t = hit;
					ghost = true;
				}
			}
		}
		t = Math.max(0, t);
		int gx = ox + toScreen((int) (x0 + (t * c >> 12)));
		int gy = oy + toScreen((int) (y0 + (t * s >> 12)));
		g.setColor(0xffffff);
		g.drawLine(cx, cy, gx, gy);
		if (ghost) {
			int gr = Math.max(2, toScreen(r));
			g.drawArc(gx - gr, gy - gr, gr << 1, gr << 1, 0, 360);
		}
	}

	/**
	 * The HUD: the power gauge and spin spot at the right, and along the bottom the players, frames
	 * or score, the time left and the shots of a series.
	 */
	private static void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(hudImages[7], gaugeX, gaugeY, 20);
		int fill = hudImages[8].getHeight() * state[4] / aimPresets[4];
		int fx = gaugeX + (hudImages[7].getWidth() - hudImages[8].getWidth() >> 1);
		int fy = gaugeY + (hudImages[7].getHeight() - hudImages[8].getHeight() >> 1);
		g.setClip(fx, fy + hudImages[8].getHeight() - fill, hudImages[8].getWidth(), fill);
		g.drawImage(hudImages[8], fx, fy, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		int sy = gaugeY + hudImages[7].getHeight() + 2;
		g.drawImage(hudImages[16], gaugeX, sy, 20);
		int half = hudImages[16].getWidth() >> 1;
		g.setColor(0xff0000);
		g.fillRect(gaugeX + half + state[6] * (half - 2) / aimPresets[5] - 1, sy + half - state[7] * (half - 2) / aimPresets[5] - 1, 3, 3);

		if (footerImage != null) {
			g.drawImage(footerImage, 0, screenHeight - footerImage.getHeight(), 20);
		}
		g.drawImage(hudImages[4], 0, hudTop, 20);
		g.setFont(PoolMIDlet.font);
		int ty = hudTop + 1;
		if (state[10] == 0) {
			// Match: both players, the one to shoot on the lit plate, with frames won and group.
			for (int p = 0; p < 2; p++) {
				int x = p * (screenWidth >> 1);
				g.drawImage(hudImages[p == state[24] ? 9 : 10], x + 1, ty, 20);
				int won = p == 0 ? PoolMIDlet.wonShots : PoolMIDlet.shotIndex - PoolMIDlet.wonShots;
				g.setColor(0xffffff);
				g.drawString(new String(PoolMIDlet.nameStrings[p]) + " " + won, x + 3, ty, 20);
				if (groupOf(p) != 0) {
					g.drawImage(hudImages[groupOf(p) == 1 ? 21 : 22], x + (screenWidth >> 1) - hudImages[21].getWidth() - 2, ty, 20);
				}
			}
			int x = 2;
			for (int id = 1; id < 16; id++) {
				if ((onTable() & 1 << id) != 0 && ballIcons[id] != null) {
					g.drawImage(ballIcons[id], x, hudTop + 14, 20);
					x += ballIcons[id].getWidth() + 1;
				}
			}
		} else if (state[10] == 1) {
			int p = state[24];
			g.setColor(0xffffff);
			g.drawString(new String(PoolMIDlet.nameStrings[p]), 3, ty, 20);
			if (PoolMIDlet.game_mode != 0) {
				g.drawImage(hudImages[15], boxX, boxY, 20);
				g.drawString(String.valueOf(PoolMIDlet.playerScores[p]), boxX + boxWidth - 2, boxY, 24);
				g.drawImage(hudImages[17], 2, hudTop + 12, 20);
				g.drawString(String.valueOf((state[16] + 19) / 20), 2 + hudImages[17].getWidth() - 2, hudTop + 12, 24);
				PoolMIDlet.renderballrack(g, 4 + hudImages[17].getWidth(), hudTop + 12, 5, PoolMIDlet.ballStates.length, 0, true, false);
			}
		} else if (flags[19] && flags[20] && ballIcons[state[20]] != null) {
			g.drawImage(ballIcons[state[20]], 3, ty + 2, 20);
		}
	}

	// ---- Saving a game in progress ----

	/** Writes the play state of the game in progress to the record store "State". */
	public static void saveState() {
		if (PoolMIDlet.nameStrings[1] == null) {
			return;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			for (int i = 0; i < state.length; i++) {
				os.writeInt(state[i]);
			}
			for (int i = 0; i < flags.length; i++) {
				os.writeBoolean(flags[i]);
			}
			for (int i = 0; i < 16; i++) {
				os.writeInt(ballIds[i]);
				os.writeInt(ballX2[i]);
				os.writeInt(ballY2[i]);
			}
			for (int i = 0; i < 8; i++) {
				os.writeInt(markers[i]);
			}
			os.writeInt(trickshotIndex);
			os.writeInt(PoolMIDlet.game_mode);
			os.writeInt(PoolMIDlet.gametype);
			os.writeInt(PoolMIDlet.tierIndex);
			os.writeInt(PoolMIDlet.opponentIndex);
			os.writeInt(PoolMIDlet.shotIndex);
			os.writeInt(PoolMIDlet.totalShots);
			os.writeInt(PoolMIDlet.wonShots);
			os.writeInt(PoolMIDlet.stakeSpent);
			os.writeInt(PoolMIDlet.playerScores[0]);
			os.writeInt(PoolMIDlet.playerScores[1]);
			os.writeUTF(new String(PoolMIDlet.nameStrings[1]));
			int n = PoolMIDlet.ballStates.length;
			os.writeInt(n);
			for (int i = 0; i < n; i++) {
				os.writeInt(PoolMIDlet.ballStates[i]);
				os.writeInt(PoolMIDlet.ballScores[i]);
				os.writeInt(PoolMIDlet.ballHits[0][i]);
				os.writeInt(PoolMIDlet.ballHits[1][i]);
				os.writeInt(PoolMIDlet.tableMaxScores == null ? 0 : PoolMIDlet.tableMaxScores[i]);
			}
			byte[] buf = baos.toByteArray();
			try {
				RecordStore.deleteRecordStore("State");
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore("State", true);
			rs.addRecord(buf, 0, buf.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads back what saveState wrote; a missing record leaves the state as it is. */
	public static void loadState() {
		try {
			RecordStore rs = RecordStore.openRecordStore("State", true);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			for (int i = 0; i < state.length; i++) {
				state[i] = is.readInt();
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = is.readBoolean();
			}
			for (int i = 0; i < 16; i++) {
				ballIds[i] = is.readInt();
				ballX2[i] = is.readInt();
				ballY2[i] = is.readInt();
				ballVX[i] = 0;
				ballVY[i] = 0;
			}
			for (int i = 0; i < 8; i++) {
				markers[i] = is.readInt();
			}
			trickshotIndex = is.readInt();
			PoolMIDlet.game_mode = is.readInt();
			PoolMIDlet.gametype = is.readInt();
			PoolMIDlet.tierIndex = is.readInt();
			PoolMIDlet.opponentIndex = is.readInt();
			PoolMIDlet.shotIndex = is.readInt();
			PoolMIDlet.totalShots = is.readInt();
			PoolMIDlet.wonShots = is.readInt();
			PoolMIDlet.stakeSpent = is.readInt();
			PoolMIDlet.playerScores[0] = is.readInt();
			PoolMIDlet.playerScores[1] = is.readInt();
			PoolMIDlet.nameStrings[1] = is.readUTF().toCharArray();
			int n = is.readInt();
			PoolMIDlet.ballStates = new int[n];
			PoolMIDlet.ballScores = new int[n];
			PoolMIDlet.ballHits = new int[2][n];
			PoolMIDlet.tableMaxScores = new int[n];
			for (int i = 0; i < n; i++) {
				PoolMIDlet.ballStates[i] = is.readInt();
				PoolMIDlet.ballScores[i] = is.readInt();
				PoolMIDlet.ballHits[0][i] = is.readInt();
				PoolMIDlet.ballHits[1][i] = is.readInt();
				PoolMIDlet.tableMaxScores[i] = is.readInt();
			}
			// A shot cut short by the stop is played again from where the balls lie.
			if (state[8] == PHASE_ROLL) {
				state[8] = PHASE_AIM;
			}
			popupDialog = null;
			pendingPopup = -1;
			sinkCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
