import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	public static TextBlock leftState;
	public static TextBlock popupDialog;
	public static Image footerImage;
	public static Image[] hudImages = new Image[31];
	public static int boxWidth;
	public static int boxHeight;
	public static int counter2 = 0;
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
	public static int[] ballX;
	public static int[] ballY;
	public static int[] stageParamsA;
	public static int[] pocketTargets;
	public static int[] spriteOffsetY;
	public static int[] angles;
	public static int[] ballSpinX;
	public static int[] gameFlags;
	public static int[] pocketRadii;
	public static int[] ballAnimFrames;
	public static int[] ballAnimTimers;
	public static int[] ballTints;

	/** Keys held down, by pressed_buttons index; updateKeys sets their flags again each run. */
	public static boolean[] heldKeys = new boolean[21];

	public GameCanvas(PoolMIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		backBuffer = Image.createImage(screenWidth, screenHeight);
		yesButton = new TextBlock(owner);
		noButton = new TextBlock(owner);
		leftState = new TextBlock(owner);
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
			heldKeys[i] = true;
			PoolMIDlet.pressed_buttons[i] = true;
		}
	}

	protected void keyReleased(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) {
			heldKeys[i] = false;
		}
	}

	public static void updateKeys() {
		for (int i = 0; i < heldKeys.length; i++) {
			if (heldKeys[i]) {
				PoolMIDlet.pressed_buttons[i] = true;
			}
		}
		PoolMIDlet.game.repaint();
	}

	public static void clearKeys() {
		for (int i = 0; i < heldKeys.length; i++) {
			heldKeys[i] = false;
		}
	}

	public static int randomInt(int n) {
		return 0;
	}

	public static void layoutHud() {
	}

	public static void drawClippedImage(Graphics g, Image strip, int frame, int x, int y) {
	}

	public static void loadImageStage() {
		counter2++;
	}

	public static void loadGameImages() {
	}

	public static void loadZoomedOutImages() {
	}

	public static void showLoading(boolean zoomedIn) {
	}

	public static int scaleToScreen(int v) {
		return v;
	}

	public static void loadTrickshot(int n) {
	}

	public static void resetState() {
	}

	public static void openPopup(int stringId, int frame) {
	}

	public static void showMessageBox() {
	}

	public static void update() {
	}

	public static void drawScreen(Graphics g) {
	}

	public static void saveState() {
	}

	public static void loadState() {
	}
}
