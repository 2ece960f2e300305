/*
 * Runs a MIDP pool game from static state that it shares with GameCanvas and GameLoop: startup,
 * resource loading, a screen state machine, menu and loading-screen drawing, record-store
 * persistence, PNG building and MIDI playback. Packed resources form one offset space that is
 * split over several files, whose cumulative ends sit in fileEnds. readResourceFile puts one file
 * in a resident buffer, and getData, getDataI and makeImage map an absolute offset into that
 * buffer, so each lookup must run while its file is loaded. changeTo fills menu_data with four-int
 * rows and lays out text_entries, and render then draws the screen named by GameStatus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PoolMIDlet extends MIDlet implements Constants {

    public static long precedent = 0L;
    public static int stateCounter = 0;

    public static Player[] soundPlayers;
    public static byte[][] soundData;
    public static byte currentSound = -1;

    /**
     * Cumulative end offsets of the packed resource files in one shared offset space. File k
     * covers fileEnds[k - 1] up to fileEnds[k], so its byte length is the difference, which every
     * readResourceFile call here passes; for example, the second file is 14724 - 11012 = 3712
     * bytes.
     */
    public static final int[] fileEnds = {11012, 14724, 16802, 22635, 28145, 30269, 33252, 37741, 41285, 53849, 81165,
            107525, 137349};

    public static int resFileStartOffset;

    /**
     * Index 0 holds the player's name, which loadGame restores and saveGame writes. Index 1 holds
     * the opposing name, which changeTo resets either to string 177 or to an opponent name from
     * entry 229 onward.
     */
    public static char[][] nameStrings = new char[2][];
    public static GameCanvas game;
    public static GameLoop task;
    public static Timer timer;
    public static Display display;
    public static Font font;
    public static Font menufont;
    /**
     * Sprite slots filled by the loaders. Slot 0 is the cached menu background that makeMenuScreen
     * paints into. Slot 1 holds the splash image of the current start-up screen and is dropped
     * when leaving state 29.
     */
    public static Image[] images = new Image[39];

    /**
     * Ten reusable text blocks, one per menu row, with row 0 used as the title; a menu may
     * therefore have at most ten rows.
     */
    public static TextBlock[] text_entries = new TextBlock[10];
    public static TextBlock softKeyLeft;
    public static TextBlock softKeyRight;
    public static TextBlock menuFooter;
    public static TextBlock messageText;
    /**
     * Per-row horizontal positions for menu text. changeTo resets every entry to the screen centre
     * and then, for list menus, replaces them with staggered negative starts.
     */
    public static int[] menuitemoffsets = new int[PoolMIDlet.text_entries.length];
    /**
     * Per-row counter assigned by makeMenu: rows of kind 1 or 2 get 0, 1, 2 and so on in order,
     * and all other rows get -1.
     */
    public static int[] menuitemballnos = new int[PoolMIDlet.text_entries.length];
    /**
     * Menu description, four ints per row: a text entry id (or -1 to keep the row's existing
     * layout), a second field that makeMenu does not read, the alignment passed to layout (4 swaps
     * the two colours), and a kind, where 1 is selectable, 2 is greyed and 3 is neither. Row 0 is
     * the title.
     */
    public static int[] menu_data;
    public static int menu_highlight;
    public static int menu_height;

    public static int menuScrollOffset = 0;
    public static int[] tableMaxScores;
    public static int ballFlashTimer = 0;
    public static int bgX = 47;
    public static int menuTop = 12;
    public static int sliderFrame = -1;
    public static boolean displayhourglass = false;
    public static boolean hourglassdisplayed = false;

    /**
     * Pairs that makePNGImage reads as width then height, indexed by its table argument. The 328
     * bytes give 82 ints, so tables 0 to 40.
     */
    private static int[] imageSizes;

    public static short options;
    public static byte savedTableFlags;
    /**
     * Six saved layouts of 72 ints each: 16 balls of four ints plus eight extra values. saveTable
     * writes slots 0 to 4. Slot 5, starting at int 360, mirrors table 0 of trickshot_tables
     * through saveSettings and loadSettings.
     */
    public static int[] savedTables = new int[432];
    /**
     * Bit (s - 294) records that hint string s has been shown, so showMessage can suppress
     * repeats; the value is persisted in the settings record.
     */
    public static int hintShownFlags;

    public static boolean paused = true;
    public static boolean[] pressed_buttons;
    /**
     * Current screen state that drives render. changeTo holds it at -1 while a screen is being
     * built.
     */
    public static byte GameStatus = -1;

    public static boolean rendered = false;

    public static int nextstate;
    public static int stateOnQuitReject;
    public static int stateOnAbort;

    public static boolean ticking;
    public static boolean rendering;

    public static int tierIndex = 0;
    public static int opponentIndex = 0;
    /**
     * Resized by changeTo in states 9 and 28 to the number of tables in the tier; ballHits holds
     * one row per player.
     */
    public static int[] ballStates = new int[0];
    public static int[] ballScores = new int[0];
    public static int[][] ballHits = new int[0][0];
    public static int[] shotsTaken = new int[2];
    public static int[] shotsMade = new int[2];
    public static int shotIndex;

    public static int[] playerScores = new int[2];

    public static int stake = 2500;
    public static int stakeRemainder;
    public static int stakeSpent = 0;

    public static int totalShots = 0;
    public static int wonShots = 0;

    public static int game_mode;

    public static int gametype;

    public static int lastBgType = -2;
    public static int lastPageType = -2;

    public static int highlightColor;
    public static int menuItemColor;
    public static int bgColor;

    public static PoolMIDlet instance;
    /**
     * One byte per tier and per opponent, where -1 marks a locked entry. For a locked entry the
     * list menus draw the padlock sprite images[11], and changeTo greys the matching competition
     * row. A value of 2 in the final tier enables row 4 of the menu built for state 59.
     */
    public static byte[] tier_states = {0, -1, -1, -1, -1};
    public static byte[] opponent_states = {0, -1, -1, -1, -1};

    public static String[][] high_scores_names = new String[5][5];
    public static int[][] high_scores = new int[5][5];

    public static boolean option_unlocked = false;
    public static boolean free_table_justunlocked = false;

    public static int overwritetable = 0;

    /**
     * Resident resource buffers. The three-argument readResourceFile always fills slot 0, as every
     * call here does, so reading a file discards the one read before it.
     */
    public static byte[][] resourceData = new byte[5][];

    /**
     * Characters of every string in the selected language, stored back to back.
     */
    public static char[] stringdata;

    /**
     * Start positions into stringdata: string n spans stringindex[n] up to stringindex[n + 1], so
     * the array has one more slot than the 333 strings.
     */
    public static short[] stringindex;

    public static boolean firstShotSuccessful = true;

    public static String version;
    public static TextBlock messageBox;

    /**
     * Recomputed by rendermenu on every frame.
     */
    public static int menuRowHeight;
    public static int visibleRows;
    public static int lastRow;

    public static int[] free_table = null;
    public static int[] trickshot_tables = null;
    public static int[] trickshot_solutions = null;
    public static int[] trickshot_table_max_times = null;
    public static int[] trickshot_table_max_scores = null;
    public static int[] trickshot_criteria = null;
    public static int[] tier_offsets = null;
    public static int[] competition_entry_fees = null;
    public static int[] min_stake_limits = null;
    public static int[] initial_max_stake_limits = null;
    public static int[] competition_prize_money_max = null;
    public static int[] competition_high_scores_median = null;
    public static int[] competition_prize_money_min = null;
    public static int[] competition_high_score_offsets = null;
    public static byte[] tempresarr;

    public static final String[] langStr = {"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};
    public static final int[] textSizes = {8430, 9686, 9602, 9635, 9490};
    /**
     * Byte offset of each language block in /text, equal to the running total of textSizes: 0 +
     * 8430 = 8430 for the second block and 8430 + 9686 = 18116 for the third.
     */
    public static final int[] textOffsets = {0, 8430, 18116, 27718, 37353};
    /**
     * Stays -1 until settings supply a language; the constructor uses it to choose between the
     * confirmation screen and the language picker.
     */
    public static int langSelect = -1;
    /**
     * Set once a settings record has been read, so loadOtherStuff keeps the restored high scores
     * instead of writing defaults.
     */
    public static boolean settingsLoaded = false;

    // palette override used while building a recoloured image
    private static byte[] pngPalette = null;

    /**
     * Copied as the first 29 bytes of every generated PNG. pngmake_create patches width, height
     * and bit depth into its own copy, so this array itself never changes.
     */
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0,
            0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Appended unchanged as the last 12 bytes of every generated PNG.
     */
    public static final byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * A complete 13-byte chunk, CRC included, inserted after the palette when usealpha is set.
     */
    public static final byte[] pngTransparencyChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};

    /**
     * Loading bar settings in this order: width, height, frame colour, fill colour, top y, and
     * percent filled.
     */
    public static final int[] loadingBar = new int[6];

    /**
     * Builds the whole shared state once, in this order: canvas, loop task, timer, fonts, first
     * resource file, settings, and then the first screen.
     */
    public PoolMIDlet() {
        instance = this;
        System.gc();
        System.gc();
        game = new GameCanvas(this);
        task = new GameLoop(instance);
        timer = new Timer();
        // One flag per key index 0 to 20; other code sets them, and pressedAnyKey and
        // pressedAnyOtherKey drain them.
        pressed_buttons = new boolean[21];
        for (int i = 0; i < PoolMIDlet.text_entries.length; i++) {
            PoolMIDlet.text_entries[i] = new TextBlock(instance);
        }
        // Font.getFont(64, 0, 8) and Font.getFont(64, 1, 8) request the proportional face in plain
        // and bold style at small size.
        PoolMIDlet.font = Font.getFont(64, 0, 8);
        PoolMIDlet.menufont = Font.getFont(64, 1, 8);
        // Loads the first resource file into slot 0. Every lookup up to the changeTo call below
        // uses offsets under fileEnds[0], which resolve only while this file stays resident.
        readResourceFile("/rd1", PoolMIDlet.fileEnds[0], 0);
        // Kept as an int array so the dimensions survive when later files replace the resident
        // buffer.
        PoolMIDlet.imageSizes = getDataI(7488, 328);
        // The table 40 sprite in four orientations: src_rot 0 to 3 turns it by 0, 90, 180 and 270
        // degrees into slots 27, 28, 30 and 29.
        PoolMIDlet.images[27] = makePNGImage(7816, 36, 7852, 768, 40, true, 0, 0);
        PoolMIDlet.images[28] = makePNGImage(7816, 36, 7852, 768, 40, true, 1, 0);
        PoolMIDlet.images[30] = makePNGImage(7816, 36, 7852, 768, 40, true, 2, 0);
        PoolMIDlet.images[29] = makePNGImage(7816, 36, 7852, 768, 40, true, 3, 0);
        // The loop task runs every 50 ms (20 ticks a second) from here on; render draws nothing
        // until startApp clears paused.
        PoolMIDlet.timer.schedule(PoolMIDlet.task, 0L, 50L);
        PoolMIDlet.display = Display.getDisplay(PoolMIDlet.instance);
        // Reads settings while the first file is still resident, because loadSettings may fetch
        // trickshot_tables from offset 0.
        loadSettings();
        // A stored language means an earlier run, so the yes/no screen 96 opens. Otherwise
        // language 0 is preselected on the picker screen 97.
        if (PoolMIDlet.langSelect != -1) {
            changeTo(96);
        } else {
            PoolMIDlet.langSelect = 0;
            changeTo(97);
        }
        // Falls back to a fixed version string when the application descriptor has none.
        PoolMIDlet.version = getAppProperty("MIDlet-Version");
        if (PoolMIDlet.version == null) {
            PoolMIDlet.version = "0.0.1";
        }
    }

    /**
     * Fills stringdata and stringindex with the 333 strings of the current language from /text. It
     * skips to the language's block, reads each modified-UTF-8 string in turn, appends it, and
     * stores the running end as the next index; for example, a first string of 5 chars sets
     * stringindex[1] to 5. A read failure is printed and leaves the strings read so far in place.
     */
    public static void loadLanguage() {
        DataInputStream input;
        try {
            // The char buffer is sized by textSizes, the same figure that separates the blocks in
            // the stream.
            stringdata = new char[textSizes[langSelect]];
            stringindex = new short[334];
            InputStream st = instance.getClass().getResourceAsStream("/text");
            input = new DataInputStream(st);
            input.skipBytes(textOffsets[langSelect]);
            for (int i = 0; i < 333; i++) {
                char[] temp = input.readUTF().toCharArray();
                System.arraycopy(temp, 0, stringdata, stringindex[i], temp.length);
                stringindex[i + 1] = (short) (stringindex[i] + temp.length);
            }
            st.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * Second load stage: decodes the second to fifth resource files, in order, into data tables
     * and HUD sprites, then switches to state 29. Each getDataI or makeImage call must come after
     * the readResourceFile of the file that holds its offset and before the next read, because
     * only one file is resident at a time.
     */
    public static void loadMainStuff() {
        // Runs before the next read, while the first file is still resident. The 7488 bytes become
        // 1872 ints, which is 26 layouts of 72 ints. Skipped when loadSettings has already fetched
        // them, so the table 0 it restored from saved slot 5 stays.
        if (PoolMIDlet.trickshot_tables == null) {
            PoolMIDlet.trickshot_tables = getDataI(0, 7488);
        }

        // Each read passes the file's byte length and its starting offset, both taken from
        // fileEnds.
        readResourceFile("/rd2", fileEnds[1] - fileEnds[0], fileEnds[0]);
        PoolMIDlet.free_table = getDataI(11588, 288);
        PoolMIDlet.trickshot_solutions = getDataI(11876, 500);
        PoolMIDlet.trickshot_table_max_times = getDataI(12376, 100);
        PoolMIDlet.trickshot_table_max_scores = getDataI(12476, 100);
        PoolMIDlet.trickshot_criteria = getDataI(12576, 600);
        PoolMIDlet.tier_offsets = getDataI(13176, 20);
        PoolMIDlet.competition_entry_fees = getDataI(13196, 20);
        PoolMIDlet.min_stake_limits = getDataI(13216, 20);
        PoolMIDlet.initial_max_stake_limits = getDataI(13236, 20);
        PoolMIDlet.competition_prize_money_max = getDataI(13256, 100);
        PoolMIDlet.competition_high_scores_median = getDataI(13356, 100);
        PoolMIDlet.competition_prize_money_min = getDataI(13456, 100);
        PoolMIDlet.competition_high_score_offsets = getDataI(13556, 100);
        GameCanvas.pocketXs = getDataI(13728, 96);
        GameCanvas.pocketYs = getDataI(13824, 128);
        GameCanvas.aimPresets = getDataI(13952, 32);
        // Offset 11012 equals fileEnds[0], so this table starts at byte 0 of the second file.
        GameCanvas.matchRacks = getDataI(11012, 576);
        GameCanvas.spots = getDataI(13656, 72);
        GameCanvas.opponentSkills = getDataI(13984, 128);
        GameCanvas.ballGroups = getDataI(14196, 68);
        GameCanvas.spriteOffsetY = getDataI(14264, 68);
        GameCanvas.sineTable = getDataI(14112, 84);
        GameCanvas.spinFactors = getDataI(14468, 64);
        GameCanvas.matchRules = getDataI(14532, 64);
        GameCanvas.tablePhysics = getDataI(14332, 68);
        GameCanvas.ballAnimFrames = getDataI(14400, 68);
        GameCanvas.ballAnimTimers = getDataI(14596, 64);
        GameCanvas.ballTints = getDataI(14660, 64);

        readResourceFile("/rd3", fileEnds[2] - fileEnds[1], fileEnds[1]);
        GameCanvas.hudImages[9] = makeImage(14724, 161);
        GameCanvas.hudImages[10] = makeImage(14885, 194);
        GameCanvas.hudImages[21] = makeImage(15079, 185);
        GameCanvas.hudImages[22] = makeImage(15264, 192);
        GameCanvas.hudImages[17] = makeImage(15456, 936);
        GameCanvas.hudImages[15] = makeImage(16610, 192);
        GameCanvas.hudImages[16] = makeImage(16392, 218);

        readResourceFile("/rd4", fileEnds[3] - fileEnds[2], fileEnds[2]);
        GameCanvas.hudImages[0] = makeImage(18546, 3788);
        GameCanvas.hudImages[4] = makeImage(17548, 998);
        GameCanvas.hudImages[7] = makeImage(16802, 746);
        GameCanvas.hudImages[8] = makeImage(22334, 301);

        // The box size comes from hudImages[15], which must be loaded before layoutHud uses it.
        GameCanvas.boxWidth = GameCanvas.hudImages[15].getWidth();
        GameCanvas.boxHeight = GameCanvas.hudImages[15].getHeight();

        GameCanvas.layoutHud();

        readResourceFile("/rd5", fileEnds[4] - fileEnds[3], fileEnds[3]);
        // Screen-sized offscreen image that makeMenuScreen paints menu backgrounds into.
        PoolMIDlet.images[0] = createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Switching to state 29 starts the splash screen with a fresh loading bar.
        changeTo(29);
    }

    public static void readResourceFile(String filename, int size, int startPos) {
        readResourceFile(filename, size, startPos, 0);
    }

    /**
     * Reads size bytes of a bundled resource into resourceData[slot], replacing the old
     * buffer. The old reference is dropped and memory is collected before the new allocation, so
     * two large buffers are not held at once. InputStream.read may return fewer bytes than asked
     * for, so the loop repeats until size bytes arrive or the stream ends. Any exception is
     * swallowed, which leaves the rest of the buffer zero.
     */
    public static void readResourceFile(String filename, int size, int startPos, int slot) {
        resourceData[slot] = null;
        System.gc();
        resourceData[slot] = new byte[size];
        // Records the absolute offset at which this file begins.
        resFileStartOffset = startPos;
        try {
            System.gc();
            InputStream st = instance.getClass().getResourceAsStream(filename);
            int bytesRead = 0;
            int prevBytesRead = 0;
            // A read result of -1 marks the end of the stream; it is still added to bytesRead, but
            // the loop stops on it.
            while ((bytesRead != size) && (prevBytesRead != -1)) {
                prevBytesRead = st.read(resourceData[slot], bytesRead, size - bytesRead);
                bytesRead += prevBytesRead;
            }
            st.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates images[start..end] from (offset, size) pairs in offsets, where the pair for image i
     * begins at index base + 2 * (i - start); a -1 offset leaves the slot untouched. The calls in
     * loadOtherStuff chain their bases: ten images from base 0 use 20 ints, so the next run starts
     * at 20, and seven more bring it to 34.
     */
    public static void loadImages(int start, int end, int[] offsets, int base) {
        for (int i = start; i <= end; i++) {
            if (offsets[base + (i - start << 1)] != -1) {
                PoolMIDlet.images[i] = makeImage(offsets[base + (i - start << 1)], offsets[base + (i - start << 1) + 1]);
            }
        }
    }

    /**
     * Third load stage: builds the remaining sprites from the fifth to tenth resource files, loads
     * the sound data, and seeds the competition tables and default high scores. As in
     * loadMainStuff, each lookup must fall between the read of its file and the next read.
     */
    public static void loadOtherStuff() {
        // These offsets lie in the fifth file, which loadMainStuff left resident.
        PoolMIDlet.images[38] = makePNGImage(24327, 240, 24567, 768, 35, true, 1, 0);
        PoolMIDlet.images[37] = makePNGImage(23439, 120, 23559, 768, 12, true, 0, 0);
        GameCanvas.hudImages[2] = makePNGImage(23439, 120, 23559, 768, 12, true, 3, 0);
        GameCanvas.hudImages[3] = makePNGImage(24327, 240, 24567, 768, 35, true, 0, 0);
        GameCanvas.hudImages[23] = makePNGImage(25335, 56, 25391, 768, 36, true, 0, 0);
        GameCanvas.hudImages[24] = makePNGImage(22635, 36, 22671, 768, 37, true, 0, 0);
        // fliph_flag 2 makes mirrored copies of the same sprites.
        GameCanvas.hudImages[25] = makePNGImage(22635, 36, 22671, 768, 37, true, 0, 2);
        GameCanvas.hudImages[26] = makePNGImage(25335, 56, 25391, 768, 36, true, 0, 2);
        GameCanvas.hudImages[27] = makePNGImage(26159, 225, 26384, 768, 39, true, 0, 0);
        GameCanvas.hudImages[28] = makePNGImage(27152, 225, 27377, 768, 38, true, 0, 0);
        GameCanvas.hudImages[29] = makePNGImage(27152, 225, 27377, 768, 38, true, 0, 2);
        GameCanvas.hudImages[30] = makePNGImage(26159, 225, 26384, 768, 39, true, 0, 2);

        readResourceFile("/rd6", fileEnds[5] - fileEnds[4], fileEnds[4]);
        // Called right after the sixth file is read, because the sound table and sound data lie in
        // that file.
        loadSounds();
        GameCanvas.hudImages[13] = makePNGImage(28145, 153, 28298, 768, 11, true, 0, 0);
        GameCanvas.hudImages[14] = makePNGImage(29066, 153, 29219, 768, 11, true, 0, 0);
        // Replacement colours for palette indices 1, 2, 3, 4 and 6, giving recoloured copies of
        // the two sprites above.
        int[] palette = {5395026, 8684676, 8684676, 10263708, 10263708};
        int[] palIndices = {1, 2, 3, 4, 6};
        GameCanvas.hudImages[11] = makePNGImage(28145, 153, 28298, 768, 11, true, 0, 0, palIndices, palette);
        GameCanvas.hudImages[12] = makePNGImage(29066, 153, 29219, 768, 11, true, 0, 0, palIndices, palette);

        readResourceFile("/rd7", fileEnds[6] - fileEnds[5], fileEnds[5]);

        // The sprite table is copied into ints while the seventh file is resident, so its pairs
        // stay usable after the eighth and ninth files replace the buffer.
        int[] imagedata = getDataI(30269, 200);
        loadImages(2, 11, imagedata, 0);

        readResourceFile("/rd8", fileEnds[7] - fileEnds[6], fileEnds[6]);
        loadImages(12, 18, imagedata, 20);

        readResourceFile("/rd9", fileEnds[8] - fileEnds[7], fileEnds[7]);
        loadImages(19, 26, imagedata, 34);

        readResourceFile("/rd10", fileEnds[9] - fileEnds[8], fileEnds[8]);

        PoolMIDlet.images[31] = makePNGImage(41285, 176, 41461, 768, 33, true, 0, 0);
        PoolMIDlet.images[32] = makePNGImage(41285, 176, 41461, 768, 33, true, 0, 1);
        PoolMIDlet.images[33] = makePNGImage(49989, 84, 50073, 768, 34, true, 0, 0);
        PoolMIDlet.images[35] = makePNGImage(49989, 84, 50073, 768, 34, true, 1, 0);
        PoolMIDlet.images[34] = makePNGImage(49989, 84, 50073, 768, 34, true, 2, 0);
        PoolMIDlet.images[36] = makePNGImage(49989, 84, 50073, 768, 34, true, 3, 0);

        PoolMIDlet.nameStrings[1] = getString(177).toCharArray();
        // Seeds the two arrays that saveGame persists with their defaults; loadGame later
        // overwrites them with saved values.
        System.arraycopy(PoolMIDlet.competition_prize_money_max, 0, Constants.competitionPrizes, 0, PoolMIDlet.competition_prize_money_max.length);
        System.arraycopy(PoolMIDlet.initial_max_stake_limits, 0, Constants.maxStakeLimits, 0, PoolMIDlet.initial_max_stake_limits.length);
        // Writes default tables only when no settings were read. For each tier, row j gets name
        // string 229 + (4 - j) and score (5 - j) * 250000, so scores run from 1250000 down to
        // 250000.
        if (!PoolMIDlet.settingsLoaded) {
            for (int i = 0; i < PoolMIDlet.high_scores_names.length; i++) {
                for (int j = 0; j < PoolMIDlet.high_scores_names[i].length; j++) {
                    PoolMIDlet.high_scores_names[i][j] = getString(229 + (4 - j));
                    PoolMIDlet.high_scores[i][j] = (5 - j) * 250000;
                }
            }
        }
    }

    /**
     * Returns the highest-numbered pressed key index, or -1, and clears all 21 flags in either
     * case, so each press is consumed once.
     */
    public static int pressedAnyKey() {
        int key = -1;
        for (int i = 0; i < pressed_buttons.length; i++) {
            if (pressed_buttons[i]) {
                key = i;
            }
            pressed_buttons[i] = false;
        }
        return key;
    }

    /**
     * Works like pressedAnyKey but ignores keys 2, 8, 12 and 13. Those keys are neither reported
     * nor cleared, so their flags stay set for other readers.
     */
    public static int pressedAnyOtherKey() {
        int key = -1;
        for (int i = 0; i < pressed_buttons.length; i++) {
            if ((i != 12) && (i != 13) && (i != 2) && (i != 8)) {
                if (pressed_buttons[i]) {
                    key = i;
                }
                pressed_buttons[i] = false;
            }
        }
        return key;
    }

    /**
     * Shows the canvas and lets render draw.
     */
    public final void startApp() {
        PoolMIDlet.display.setCurrent(PoolMIDlet.game);
        PoolMIDlet.paused = false;
    }

    /**
     * Stops drawing and drops all key state, so nothing pressed before the pause fires afterwards.
     * During play (state 19) it switches to the pause menu 18. While GameLoop.inHourglass is set,
     * it raises pendingMenuChange instead of changing state at once.
     */
    public final void pauseApp() {
        PoolMIDlet.paused = true;

        GameCanvas.clearKeys();
        for (int i = 0; i < PoolMIDlet.pressed_buttons.length; i++) {
            PoolMIDlet.pressed_buttons[i] = false;
        }
        if (PoolMIDlet.GameStatus == 19) {
            if (!GameLoop.inHourglass) {
                changeTo(18);
            } else {
                GameLoop.pendingMenuChange = true;
            }
        }
        GameLoop.lastTickTime = 0;
    }

    /**
     * Persists canvas state, progress and settings before pausing. Cancelling the timer stops
     * further GameLoop ticks before notifyDestroyed is called.
     */
    public final void destroyApp(boolean unconditional) {
        GameCanvas.saveState();
        saveGame();
        pauseApp();
        PoolMIDlet.timer.cancel();
        notifyDestroyed();
    }

    /**
     * Synchronized on the MIDlet instance, like the three accessors below.
     */
    public final synchronized void setRendering(boolean r) {
        PoolMIDlet.rendering = r;
    }

    public final synchronized void setTicking(boolean t) {
        PoolMIDlet.ticking = t;
    }

    public final synchronized boolean getRendering() {
        return PoolMIDlet.rendering;
    }

    public final synchronized boolean getTicking() {
        return PoolMIDlet.ticking;
    }

    /**
     * Builds the screen for state ns and then publishes it in GameStatus. Most cases choose a
     * background with makeMenuScreen, fill menu_data and call makeMenu, and many set nextstate for
     * other code to read. Several lay out extra text_entries after makeMenu, because makeMenu
     * overwrites every row that has a text id. Cases 42, 43, 44, 50 and 52 set up play through
     * GameCanvas and return early, so GameStatus stays -1 and the offset pass at the end is
     * skipped.
     */
    public static void changeTo(int ns) {
        int oldState = GameStatus;

        // Leaving the first splash state frees its image before the next screen may load another.
        if (oldState == 29) {
            PoolMIDlet.images[1] = null;
            System.gc();
        }

        // Only a real state change drains pending presses and restarts the frame counter;
        // re-entering the same state keeps both.
        if (ns != GameStatus) {
            pressedAnyKey();
            GameLoop.frameCount = 0;
        }
        GameLoop.lastTickTime = 0;
        // render draws nothing for state -1, so a frame taken while this method is still building
        // shows no half-built menu.
        GameStatus = -1;

        // Every row starts centred; for some states the list-menu pass at the end replaces these
        // values.
        for (int i = 0; i < PoolMIDlet.menuitemoffsets.length; i++) {
            PoolMIDlet.menuitemoffsets[i] = GameCanvas.screenWidth >> 1;
        }

        switch (ns) {
            case 2:
                PoolMIDlet.makeMenuScreen(0, 0);
                // Menu layouts come from offsets between fileEnds[9] and fileEnds[10]; for
                // example, 53875 is byte 26 of that file in slot 0. That file must therefore be
                // resident when these cases run.
                PoolMIDlet.menu_data = getDataI(53875, 128);
                makeMenu();
                // makeMenu has just set both soft keys; this replaces the right one with string 3.
                PoolMIDlet.softKeyRight = new TextBlock(PoolMIDlet.instance);
                PoolMIDlet.softKeyRight.layout(getString(3), 1, 0, 0, 0xffffff, GameCanvas.screenWidth / 2);
                PoolMIDlet.nextstate = 1;
                break;

            case 4:
                PoolMIDlet.makeMenuScreen(1, 0);
                PoolMIDlet.menu_data = getDataI(54099, 80);
                PoolMIDlet.nameStrings[1] = getString(177).toCharArray();
                makeMenu();
                PoolMIDlet.nextstate = 3;
                break;

            case 5:
                PoolMIDlet.showMessage(306);
                PoolMIDlet.sliderFrame = -1;
                break;

            case 6:
                PoolMIDlet.sliderFrame = 0;
                PoolMIDlet.makeMenuScreen(2, 1);
                PoolMIDlet.menu_data = getDataI(54179, 64);
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 5;
                break;

            case 8:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = getDataI(55523, 112);
                // Overrides the title string of the loaded layout.
                PoolMIDlet.menu_data[0] = 186;
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 7;
                break;

            case 9:
            case 28: {
                // Trickshot list for the current tier: one row per table, plus a title and a
                // closing row. The tier size is the gap to the next tier's start. The last tier
                // runs to the end of trickshot_tables, whose 72-int layouts give 26 tables.
                // ballStates, ballScores, ballHits and tableMaxScores are all sized to this count.
                GameCanvas.state[24] = 0;
                if (PoolMIDlet.tierIndex != PoolMIDlet.tier_offsets.length - 1) {
                    PoolMIDlet.ballStates = new int[PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex + 1] - PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex]];
                } else {
                    PoolMIDlet.ballStates = new int[PoolMIDlet.trickshot_tables.length / 72 - PoolMIDlet.tier_offsets[PoolMIDlet.tier_offsets.length - 1]];
                }
                PoolMIDlet.ballScores = new int[PoolMIDlet.ballStates.length];
                PoolMIDlet.ballHits = new int[2][PoolMIDlet.ballStates.length];
                PoolMIDlet.shotsTaken = new int[2];
                PoolMIDlet.shotsMade = new int[2];
                PoolMIDlet.tableMaxScores = new int[PoolMIDlet.ballStates.length];
                for (int i = 0; i < PoolMIDlet.ballStates.length; i++) {
                    // -1 marks a table not yet attempted; renderballrack draws only the empty
                    // frame for it.
                    PoolMIDlet.ballStates[i] = -1;
                    // tier_offsets are read 1-based here, so the first table of a tier uses
                    // max-score index tier_offsets[tierIndex] - 1.
                    PoolMIDlet.tableMaxScores[i] = PoolMIDlet.trickshot_table_max_scores[PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] - 1 + i];
                }
                GameCanvas.state[50] = 1;
                PoolMIDlet.makeMenuScreen(3, -1);
                PoolMIDlet.menuScrollOffset = 0;
                int[] ballBoxes = getDataI(54371, 480);
                // A tier of n tables gives (n + 1) rows of four ints copied from ballBoxes,
                // followed by the closing row written here. For n = 5 that is 28 ints, with the
                // closing row at 24 to 27.
                PoolMIDlet.menu_data = new int[(PoolMIDlet.ballStates.length + 1 << 2) + 4];
                PoolMIDlet.menu_data[(PoolMIDlet.ballStates.length + 1 << 2)] = 6;
                PoolMIDlet.menu_data[(PoolMIDlet.ballStates.length + 1 << 2) + 1] = -1;
                PoolMIDlet.menu_data[(PoolMIDlet.ballStates.length + 1 << 2) + 2] = 6;
                PoolMIDlet.menu_data[(PoolMIDlet.ballStates.length + 1 << 2) + 3] = 1;
                // ballBoxes stores each tier as its title row followed by its tables, so tier t
                // begins at row tier_offsets[t] + t - 1. For example, t = 1 with tier_offsets[1] =
                // 6 starts at row 6, which is int 24.
                System.arraycopy(ballBoxes, (PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] + PoolMIDlet.tierIndex - 1 << 2), PoolMIDlet.menu_data, 0, PoolMIDlet.menu_data.length - 4);
                PoolMIDlet.makeMenu();
                // State 28 always shows hint 305; state 9 shows hint 304 only when coming from
                // state 37.
                if (ns == 28) {
                    PoolMIDlet.showMessage(305);
                } else if (oldState == 37) {
                    PoolMIDlet.showMessage(304);
                }
                break;
            }

            case 13:
            case 14: {
                PoolMIDlet.menu_data = getDataI(54883, 80);
                // This literal layout replaces the table just read. Rows 1 to 4 have text id -1,
                // so makeMenu keeps the entries laid out below.
                PoolMIDlet.menu_data = new int[]{2, -1, 6, 3, -1, -1, 6, 1, -1, -1, 6, 1, -1, -1, 6, 1, -1, 99, 6, 1, 6, 2, 6, 1};
                // Options bit 1, the same bit that mutes playSound, picks entry 14 when set and
                // entry 13 when clear for the inserted word.
                int insertEntry = (PoolMIDlet.options & 1) != 0 ? 14 : 13;
                PoolMIDlet.text_entries[1].layout(new String(insertString(11, insertEntry)), 1, 6, 0xffffff, 0, GameCanvas.screenWidth);
                insertEntry = (PoolMIDlet.options & 0x10) != 0 ? 14 : 13;
                PoolMIDlet.text_entries[2].layout(new String(insertString(239, insertEntry)), 1, 6, 0xffffff, 0, GameCanvas.screenWidth);
                // For bit 0x20, which makes showMessage repeat hints, the mapping is reversed: a
                // set bit gives entry 13.
                insertEntry = (PoolMIDlet.options & 0x20) != 0 ? 13 : 14;
                PoolMIDlet.text_entries[3].layout(new String(insertString(293, insertEntry)), 1, 6, 0xffffff, 0, GameCanvas.screenWidth);
                PoolMIDlet.text_entries[4].layout(getString(332), 1, 6, 0xffffff, 0, GameCanvas.screenWidth);
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 13;
                break;
            }
            case 18:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = getDataI(54963, 64);
                // Row 2's kind field (index 11) becomes 2, greying that row, when state[19] is 15
                // or 16, or when state[10] is 0 and ballIds[8] is -1.
                if ((GameCanvas.state[19] == 15) || (GameCanvas.state[19] == 16) || ((GameCanvas.state[10] == 0) && (GameCanvas.ballIds[8] == -1))) {
                    PoolMIDlet.menu_data[11] = 2;
                }
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 16;
                break;
            case 20:
                // Hint 294 for game type 43, otherwise hint 295.
                PoolMIDlet.showMessage(PoolMIDlet.gametype == 43 ? 294 : 295);
                break;
            case 21:
                PoolMIDlet.menu_data = getDataI(55091, 80);
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 20;
                break;
            case 24:
                PoolMIDlet.makeMenuScreen(2, -1);
                PoolMIDlet.menu_data = getDataI(55171, 112);
                PoolMIDlet.makeMenu();
                break;
            case 27:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = getDataI(55283, 48);
                PoolMIDlet.makeMenu();
                PoolMIDlet.softKeyRight = new TextBlock(PoolMIDlet.instance);
                PoolMIDlet.softKeyRight.layout(getString(3), 1, 0, 0, 0xffffff, GameCanvas.screenWidth / 2);
                PoolMIDlet.nextstate = 26;
                break;
            case 29:
                // A bar of 60 by 10 pixels, with black frame and fill, placed 15 pixels above the
                // bottom.
                newLoadingBar(60, 10, 0, 0, GameCanvas.screenHeight - 15);
                break;
            case 30:
                newLoadingBar(60, 10, 0, 0, GameCanvas.screenHeight - 15);
                // Reloads the tenth file, because the splash at offset 42229 lies in it, 42229 -
                // fileEnds[8] = 944 bytes in.
                readResourceFile("/rd10", fileEnds[9] - fileEnds[8], fileEnds[8]);
                System.gc();
                PoolMIDlet.images[1] = null;
                PoolMIDlet.images[1] = makeImage(42229, 7760);
                new StringBuffer().append("End splash2 Free mem = ").append(Runtime.getRuntime().freeMemory()).toString();
                break;
            case 32:
                PoolMIDlet.showMessage(PoolMIDlet.game_mode == 3 ? 303 : 307);
                break;
            case 33:
                PoolMIDlet.makeMenuScreen(3, 0);
                PoolMIDlet.menu_data = getDataI(55523, 112);
                if (PoolMIDlet.game_mode != 3) {
                    // Outside mode 3, each locked tier greys its row i + 1 through the kind field
                    // at (i + 1) * 4 + 3. Mode 3 only swaps the title to string 170.
                    for (int i = 0; i < PoolMIDlet.tier_states.length; i++) {
                        if ((PoolMIDlet.tier_states[i] == -1) && (PoolMIDlet.game_mode != 3)) {
                            PoolMIDlet.menu_data[(i + 1 << 2) + 3] = 2;
                        }
                    }
                } else {
                    PoolMIDlet.menu_data[0] = 170;
                }
                PoolMIDlet.firstShotSuccessful = true;
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 32;
                break;
            case 37:
            case 51:
            case 53:
                // The highlighted row is pushed 24 pixels right of centre.
                if (PoolMIDlet.menu_highlight != -1) {
                    PoolMIDlet.menuitemoffsets[PoolMIDlet.menu_highlight] = (GameCanvas.screenWidth >> 1) + 24;
                }
                break;
            case 41:
                PoolMIDlet.instance.destroyApp(true);
                break;
            case 42:
                GameCanvas.state[10] = 2;
                // The free-table layout overwrites table 0 of trickshot_tables, which is then
                // loaded as table 0.
                System.arraycopy(PoolMIDlet.free_table, 0, PoolMIDlet.trickshot_tables, 0, PoolMIDlet.free_table.length);
                GameCanvas.state[24] = 0;
                GameCanvas.loadTrickshot(0);
                GameCanvas.openPopup(302, -1);
                GameCanvas.resetState();
                GameCanvas.showLoading(false);
                GameCanvas.flags[19] = true;
                GameCanvas.flags[20] = true;
                return;
            case 43:
            case 44:
                GameCanvas.state[10] = 0;
                GameCanvas.state[24] = 0;
                // State 43 loads table -1 and state 44 loads table -2.
                GameCanvas.loadTrickshot(ns == 43 ? -1 : -2);
                GameCanvas.showMessageBox();
                GameCanvas.resetState();
                GameCanvas.showLoading(false);
                // In mode 1 the remaining stake becomes the stake, and the opponent name is taken
                // from entry 229 + opponentIndex; other modes use string 177.
                if (PoolMIDlet.game_mode == 1) {
                    PoolMIDlet.stake = PoolMIDlet.stakeRemainder;
                    PoolMIDlet.nameStrings[1] = getString(229 + PoolMIDlet.opponentIndex).toCharArray();
                } else {
                    PoolMIDlet.nameStrings[1] = getString(177).toCharArray();
                }
                return;
            case 45:
                PoolMIDlet.text_entries[0].layout(new StringBuffer().append(getString(236)).append(PoolMIDlet.stakeSpent).toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
            // State 45 has no break, so it falls through to the 61 and 67 cases; its slider is
            // also reset to -1, and renderBG then shows digits.
            case 61:
            case 67:
                PoolMIDlet.sliderFrame = -1;
                break;
            case 46:
                // Only the first opponent tops the stake up to its minimum; for other opponents
                // the current stake is kept.
                if ((PoolMIDlet.opponentIndex == 0) && (PoolMIDlet.stake < PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex])) {
                    PoolMIDlet.stake = PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex];
                }
                PoolMIDlet.stakeRemainder = PoolMIDlet.stake;
                PoolMIDlet.sliderFrame = 0;
                // A stake that covers the minimum pays it up front: for example, 2500 with a
                // minimum of 1000 leaves 1500 in stakeRemainder and 1000 in stakeSpent. Otherwise
                // a three-row notice showing string 285 and the minimum is built, and nothing is
                // spent.
                if (PoolMIDlet.stakeRemainder >= PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex]) {
                    PoolMIDlet.stakeSpent = PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex];
                    PoolMIDlet.stakeRemainder -= PoolMIDlet.stakeSpent;
                    PoolMIDlet.menu_data = getDataI(54291, 80);
                } else {
                    PoolMIDlet.menu_data = new int[12];
                    PoolMIDlet.menu_data[0] = -1;
                    PoolMIDlet.menu_data[1] = -1;
                    PoolMIDlet.menu_data[2] = 6;
                    PoolMIDlet.menu_data[3] = 3;
                    PoolMIDlet.menu_data[4] = 279;
                    PoolMIDlet.menu_data[5] = -1;
                    PoolMIDlet.menu_data[6] = 6;
                    PoolMIDlet.menu_data[7] = 3;
                    PoolMIDlet.menu_data[8] = 6;
                    PoolMIDlet.menu_data[9] = -1;
                    PoolMIDlet.menu_data[10] = 6;
                    PoolMIDlet.menu_data[11] = 1;
                    PoolMIDlet.text_entries[0].layout(new StringBuffer().append(getString(285)).append(PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex]).toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
                    PoolMIDlet.stakeSpent = 0;
                }
                PoolMIDlet.makeMenuScreen(2, 1);
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 45;
                break;
            case 48:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = getDataI(55395, 128);
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 49;
                break;
            case 50: {
                GameCanvas.state[10] = 1;
                // The table slot is the tier start plus either ballStates[shotIndex], when
                // ballStates[0] is set, or the highlighted row minus 1. The intro popup then uses
                // string 244 + slot - 1.
                int slot = PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex];
                if (PoolMIDlet.ballStates[0] != -1) {
                    slot += PoolMIDlet.ballStates[PoolMIDlet.shotIndex];
                } else {
                    slot += PoolMIDlet.menu_highlight - 1;
                }
                GameCanvas.loadTrickshot(slot);
                // Mode 0 with an unlocked tier sets flags[21].
                if ((PoolMIDlet.game_mode == 0) && (PoolMIDlet.tier_states[PoolMIDlet.tierIndex] != -1)) {
                    GameCanvas.flags[21] = true;
                }
                GameCanvas.openPopup(298, -1);
                GameCanvas.resetState();
                GameCanvas.state[51] = 0;

                // Modes 2 and 3 clear this shot's hit marker for the current player before play.
                if ((PoolMIDlet.game_mode == 2) || (PoolMIDlet.game_mode == 3)) {
                    PoolMIDlet.ballHits[GameCanvas.state[24]][PoolMIDlet.shotIndex] = 0;
                }

                GameCanvas.popupDialog = new TextBlock(PoolMIDlet.instance);
                GameCanvas.popupDialog.showDialogString(244 + (slot - 1), GameCanvas.screenWidth, 3, 10);
                GameCanvas.showLoading(false);
                return;
            }
            case 52:
                // State 52 only toggles the loading indicator, which is turned on when state[19]
                // is 14.
                if (GameCanvas.state[19] == 14) {
                    GameCanvas.showLoading(true);
                    return;
                }
                GameCanvas.showLoading(false);
                return;
            case 54: {
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = new int[12];
                // Result screen: title 240, a text row filled in below, and a selectable row 125;
                // the right soft key is then removed.
                PoolMIDlet.menu_data[0] = 240;
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                PoolMIDlet.menu_data[4] = -1;
                PoolMIDlet.menu_data[5] = -1;
                PoolMIDlet.menu_data[6] = 6;
                PoolMIDlet.menu_data[7] = 3;
                PoolMIDlet.menu_data[8] = 125;
                PoolMIDlet.menu_data[9] = -1;
                PoolMIDlet.menu_data[10] = 6;
                PoolMIDlet.menu_data[11] = 1;
                PoolMIDlet.makeMenu();
                PoolMIDlet.softKeyRight = null;
                GameCanvas.flags[25] = true;
                // Shows won/total and lost/total, where lost is shotIndex - wonShots. For example,
                // 3 won after 5 of 5 shots reads 3/5 and 2/5.
                PoolMIDlet.text_entries[1].layout(new StringBuffer().append(getString(241)).append(" ").append(PoolMIDlet.wonShots).append("/").append(PoolMIDlet.totalShots).append(" ").append(getString(242)).append(" ").append(PoolMIDlet.shotIndex - PoolMIDlet.wonShots).append("/").append(PoolMIDlet.totalShots).toString(), 1, 6, 0xffffff, 0xffffff, GameCanvas.screenWidth);
                PoolMIDlet.nextstate = 55;
                break;
            }
            case 56:
                PoolMIDlet.makeMenuScreen(3, 0);
                PoolMIDlet.menu_data = getDataI(55027, 64);
                if ((GameCanvas.state[19] == 15) || (GameCanvas.state[19] == 16) || ((GameCanvas.state[10] == 0) && (GameCanvas.ballIds[8] == -1))) {
                    PoolMIDlet.menu_data[11] = 2;
                }
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 57;
                break;
            case 59:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = getDataI(54003, 96);
                // Row 4 (kind field at index 19) becomes selectable once the last tier's state is
                // 2.
                if (PoolMIDlet.tier_states[PoolMIDlet.tier_states.length - 1] == 2) {
                    PoolMIDlet.menu_data[19] = 1;
                }
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 58;
                break;
            case 60:
                PoolMIDlet.makeMenuScreen(3, 1);
                PoolMIDlet.sliderFrame = 0;
                PoolMIDlet.menu_data = new int[12];
                PoolMIDlet.menu_data[0] = -1;
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                // The entry fee shows as 0 once the tier's state is no longer 0. The prize comes
                // from competitionPrizes, which is seeded from competition_prize_money_max and saved
                // with progress.
                PoolMIDlet.text_entries[0].layout(new StringBuffer().append(getString(278)).append(PoolMIDlet.tier_states[PoolMIDlet.tierIndex] == 0 ? PoolMIDlet.competition_entry_fees[PoolMIDlet.tierIndex] : 0).append(" / ").append(getString(280)).append(Constants.competitionPrizes[PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] - 1]).toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);

                // With enough stake, row 1 is the selectable entry 125; otherwise it is the
                // non-selectable string 279.
                if (PoolMIDlet.stake >= PoolMIDlet.competition_entry_fees[PoolMIDlet.tierIndex]) {
                    PoolMIDlet.menu_data[4] = 125;
                    PoolMIDlet.menu_data[5] = -1;
                    PoolMIDlet.menu_data[6] = 6;
                    PoolMIDlet.menu_data[7] = 1;
                } else {
                    PoolMIDlet.menu_data[4] = 279;
                    PoolMIDlet.menu_data[5] = -1;
                    PoolMIDlet.menu_data[6] = 6;
                    PoolMIDlet.menu_data[7] = 3;
                }

                PoolMIDlet.menu_data[8] = 6;
                PoolMIDlet.menu_data[9] = -1;
                PoolMIDlet.menu_data[10] = 6;
                PoolMIDlet.menu_data[11] = 1;
                PoolMIDlet.makeMenu();
                PoolMIDlet.nextstate = 61;
                break;
            case 62: {
                PoolMIDlet.makeMenuScreen(3, 0);
                PoolMIDlet.menu_data = new int[32];
                PoolMIDlet.menu_data[0] = 281;
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                // Leaderboard of six rows with the player's score inserted. Rows before the
                // insertion show competitionScores[i - 1]. The player's row goes at the first i
                // whose score the player reaches, or at row 6. Later rows shift down to
                // competitionScores[i - 2]. Names count down from entry 233, so beating only the
                // second score gives scores[0], the player, then scores[1] to scores[4].
                boolean fSetHighScore = false;
                int nameIndex = 4;
                for (int i = 1; i <= 6; i++) {
                    PoolMIDlet.menu_data[i << 2] = -1;
                    PoolMIDlet.menu_data[(i << 2) + 1] = -1;
                    PoolMIDlet.menu_data[(i << 2) + 2] = 6;
                    PoolMIDlet.menu_data[(i << 2) + 3] = 3;
                    if (!fSetHighScore) {
                        if ((i != 6) && (PoolMIDlet.playerScores[0] < Constants.competitionScores[i - 1])) {
                            PoolMIDlet.text_entries[i].layout(new StringBuffer().append(i).append(". ").append(getString(229 + nameIndex--)).append(" : ").append(Constants.competitionScores[i - 1]).toString(), 1, 6, 10066329, 0xffffff, GameCanvas.screenWidth);
                        } else {
                            PoolMIDlet.text_entries[i].layout(new StringBuffer().append(i).append(". ").append(new String(PoolMIDlet.nameStrings[0])).append(" : ").append(PoolMIDlet.playerScores[0]).toString(), 1, 6, 0xffff40, 0xffffff, GameCanvas.screenWidth);
                            fSetHighScore = true;
                        }
                    } else {
                        PoolMIDlet.text_entries[i].layout(new StringBuffer().append(i).append(". ").append(getString(229 + nameIndex--)).append(" : ").append(Constants.competitionScores[i - 2]).toString(), 1, 6, 10066329, 0xffffff, GameCanvas.screenWidth);
                    }
                }
                PoolMIDlet.menu_data[28] = 125;
                PoolMIDlet.menu_data[29] = -1;
                PoolMIDlet.menu_data[30] = 6;
                PoolMIDlet.menu_data[31] = 1;
                PoolMIDlet.makeMenu();
                PoolMIDlet.softKeyRight = null;
                // The highlight starts on the last row, index 7.
                PoolMIDlet.menu_highlight = (PoolMIDlet.menu_data.length >> 2) - 1;
                break;
            }
            case 63:
            case 64: {
                PoolMIDlet.makeMenuScreen(ns == 63 ? 3 : 2, 1);
                PoolMIDlet.sliderFrame = 0;
                // Two fixed rows, plus one row for each flag that is set, at four ints per row.
                PoolMIDlet.menu_data = new int[8 + (PoolMIDlet.free_table_justunlocked ? 4 : 0) + (PoolMIDlet.option_unlocked ? 4 : 0)];
                int l = 0;
                PoolMIDlet.menu_data[0] = 283;
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                l += 4;
                if (PoolMIDlet.option_unlocked) {
                    PoolMIDlet.menu_data[4] = ns == 63 ? 284 : 287;
                    PoolMIDlet.menu_data[5] = -1;
                    PoolMIDlet.menu_data[6] = 6;
                    PoolMIDlet.menu_data[7] = 3;
                    l += 4;
                }
                if (PoolMIDlet.free_table_justunlocked) {
                    PoolMIDlet.menu_data[l] = 321;
                    PoolMIDlet.menu_data[l + 1] = -1;
                    PoolMIDlet.menu_data[l + 2] = 6;
                    PoolMIDlet.menu_data[l + 3] = 3;
                    // The unlock notice is shown once and then cleared.
                    PoolMIDlet.free_table_justunlocked = false;
                    l += 4;
                }
                PoolMIDlet.menu_data[l] = 125;
                PoolMIDlet.menu_data[l + 1] = -1;
                PoolMIDlet.menu_data[l + 2] = 6;
                PoolMIDlet.menu_data[l + 3] = 1;
                PoolMIDlet.makeMenu();
                PoolMIDlet.softKeyRight = null;
                break;
            }
            case 66:
            case 73:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = getDataI(55331, 64);
                PoolMIDlet.makeMenu();
                // The highlight is preset to row 3; states 66 and 73 share the layout and differ
                // only in nextstate.
                PoolMIDlet.menu_highlight = 3;
                PoolMIDlet.nextstate = ns == 66 ? 65 : 74;
                break;
            case 68:
                PoolMIDlet.sliderFrame = 0;
                PoolMIDlet.makeMenuScreen(2, 1);
                PoolMIDlet.menu_data = getDataI(54243, 48);
                PoolMIDlet.makeMenu();
                PoolMIDlet.softKeyRight = null;
                PoolMIDlet.nextstate = 67;
                GameCanvas.state[52] = 1;
                break;
            case 69:
                // One title row, one row per high-score entry, and one closing row.
                PoolMIDlet.menu_data = new int[(PoolMIDlet.high_scores[PoolMIDlet.tierIndex].length << 2) + 8];
                // The title string follows the same tier-row numbering as ballBoxes: 192 +
                // tier_offsets[t] + t - 1.
                PoolMIDlet.menu_data[0] = 192 + (PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] + PoolMIDlet.tierIndex - 1);
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                for (int i = 0; i < PoolMIDlet.high_scores[PoolMIDlet.tierIndex].length; i++) {
                    PoolMIDlet.menu_data[i + 1 << 2] = 125;
                    PoolMIDlet.menu_data[(i + 1 << 2) + 1] = -1;
                    PoolMIDlet.menu_data[(i + 1 << 2) + 2] = 6;
                    PoolMIDlet.menu_data[(i + 1 << 2) + 3] = 3;
                }
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 4] = 6;
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 3] = 8;
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 2] = 6;
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 1] = 1;
                // makeMenu lays out the placeholder string 125 in each score row. The loop below
                // replaces that text, so it must run after makeMenu.
                PoolMIDlet.makeMenu();
                for (int i = 0; i < PoolMIDlet.high_scores[PoolMIDlet.tierIndex].length; i++) {
                    // Positive scores are shown after a colon in yellow; zero or negative scores
                    // show the name only, in grey.
                    PoolMIDlet.text_entries[i + 1].layout(new StringBuffer().append(i + 1).append(". ").append(PoolMIDlet.high_scores_names[PoolMIDlet.tierIndex][i]).append(PoolMIDlet.high_scores[PoolMIDlet.tierIndex][i] > 0 ? new StringBuffer().append(" : ").append(PoolMIDlet.high_scores[PoolMIDlet.tierIndex][i]).toString() : "").toString(), 1, 6, PoolMIDlet.high_scores[PoolMIDlet.tierIndex][i] > 0 ? 0xffff40 : 10066329, 0xffffff, GameCanvas.screenWidth);
                }
                PoolMIDlet.menu_highlight = -1;
                PoolMIDlet.menuScrollOffset = 0;
                PoolMIDlet.nextstate = 70;
                break;
            case 71:
            case 72:
                PoolMIDlet.makeMenuScreen(0, -1);
                PoolMIDlet.menu_data = new int[28];
                PoolMIDlet.menu_data[0] = ns == 71 ? 29 : 28;
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                for (int i = 0; i < 5; i++) {
                    // Bit i of savedTableFlags selects string 315 for saved slot i, and
                    // string 314 when the slot is empty.
                    PoolMIDlet.menu_data[i + 1 << 2] = (PoolMIDlet.savedTableFlags & 1 << i) == 0 ? 314 : 315;
                    PoolMIDlet.menu_data[(i + 1 << 2) + 1] = -1;
                    PoolMIDlet.menu_data[(i + 1 << 2) + 2] = 6;
                    PoolMIDlet.menu_data[(i + 1 << 2) + 3] = 1;
                }
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 4] = 6;
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 3] = -1;
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 2] = 6;
                PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 1] = 1;
                PoolMIDlet.makeMenu();
                // State 72 lays out the empty slots again in grey.
                if (ns == 72) {
                    for (int i = 0; i < 5; i++) {
                        if ((PoolMIDlet.savedTableFlags & 1 << i) == 0) {
                            PoolMIDlet.text_entries[i + 1].layout(getString(314), 1, 6, 10066329, 0xffffff, GameCanvas.screenWidth);
                        }
                    }
                }
                PoolMIDlet.nextstate = ns == 71 ? 71 : 72;
                break;
            case 76:
                PoolMIDlet.makeMenuScreen(0, 0);
                PoolMIDlet.menu_data = new int[12];
                PoolMIDlet.menu_data[0] = 318;
                PoolMIDlet.menu_data[1] = -1;
                PoolMIDlet.menu_data[2] = 6;
                PoolMIDlet.menu_data[3] = 3;
                PoolMIDlet.menu_data[4] = -1;
                PoolMIDlet.menu_data[5] = -1;
                PoolMIDlet.menu_data[6] = 6;
                PoolMIDlet.menu_data[7] = 1;
                PoolMIDlet.menu_data[8] = 125;
                PoolMIDlet.menu_data[9] = -1;
                PoolMIDlet.menu_data[10] = 6;
                PoolMIDlet.menu_data[11] = 1;
                PoolMIDlet.makeMenu();
                // Row 1 shows the name being typed, and nameEditing lets rendermenuitem draw the
                // cursor under it.
                PoolMIDlet.text_entries[1].layout(GameLoop.playerName.toString(), 1, 6, 0xffffff, 0xffffff, GameCanvas.screenWidth);
                GameLoop.nameEditing = true;
                break;
            case 78:
                PoolMIDlet.makeMenuScreen(3, 0);
                PoolMIDlet.menu_data = getDataI(55699, 64);
                PoolMIDlet.makeMenu();
                PoolMIDlet.menu_highlight = 3;
                PoolMIDlet.nextstate = 77;
                break;
            case 81:
                PoolMIDlet.makeMenuScreen(3, 0);
                PoolMIDlet.menu_data = getDataI(55635, 64);
                PoolMIDlet.makeMenu();
                PoolMIDlet.menu_highlight = 3;
                PoolMIDlet.nextstate = 82;
                break;
            case 96: {
                GameCanvas.promptText = new TextBlock(instance);
                GameCanvas.promptText.layout(getString(331), 1, 4, 0, 16777215, GameCanvas.screenWidth - 32);
                GameCanvas.yesButton.showDialogString(69, ((GameCanvas.screenWidth - 48) >> 1), -1, -1);
                GameCanvas.noButton.showDialogString(70, ((GameCanvas.screenWidth - 48) >> 1), -1, -1);
                GameCanvas.flags[11] = true;
                PoolMIDlet.softKeyRight = new TextBlock(PoolMIDlet.instance);
                PoolMIDlet.softKeyRight.layout(getString(3), 1, 0, 0, 16777215, GameCanvas.screenWidth / 2);
                PoolMIDlet.softKeyLeft = new TextBlock(PoolMIDlet.instance);
                PoolMIDlet.softKeyLeft.layout(getString(323), 1, 0, 0, 16777215, GameCanvas.screenWidth / 2);

                // Offset 8620 lies in the first file, so this state must be built while that file
                // is resident, as the constructor does.
                PoolMIDlet.images[1] = makeImage(8620, 2392);
                System.out.println("8620 2392");
                break;
            }

            case 98:
            case 99: {
                // Language picker: a title, five language rows laid out from langStr below, and
                // closing row 6. The language rows have text id -1, so makeMenu leaves them as
                // laid out here.
                PoolMIDlet.menu_data = new int[]{2, -1, 6, 3, -1, -1, 6, 1, -1, -1, 6, 1, -1, -1, 6, 1, -1, -1, 6, 1, -1, -1, 6, 1, 6, 14, 6, 1};

                for (int i = 0; i < langStr.length; i++) {
                    PoolMIDlet.text_entries[i + 1].layout(langStr[i], 1, 6, 0xffffff, 0, GameCanvas.screenWidth);
                }

                PoolMIDlet.makeMenu();
                // The title is laid out after makeMenu, in upper case, and replaces entry 2.
                PoolMIDlet.text_entries[0].layout(getString(332).toUpperCase(), 1, 6, 0xffffff, 0, GameCanvas.screenWidth);
                PoolMIDlet.nextstate = 13;
                break;
            }
            default:
                break;
        }
        // For list menus, this resets scrolling and gives each row a staggered start 30 pixels
        // apart, with the last row at minus half its width. With four rows, row 0 starts at -90
        // minus half its text width.
        switch (ns) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 18:
            case 21:
            case 27:
            case 33:
            case 46:
            case 48:
            case 54:
            case 56:
            case 59:
            case 60:
            case 66:
            case 68:
            case 69:
            case 73:
            case 81:
                PoolMIDlet.menuScrollOffset = 0;
                for (int i = 0; i < PoolMIDlet.menu_data.length >> 2; i++) {
                    PoolMIDlet.menuitemoffsets[i] = 30 * (i + 1 - (PoolMIDlet.menu_data.length >> 2)) - (PoolMIDlet.text_entries[i].getLineWidth(0) >> 1);
                }
                break;
            default:
                break;
        }
        GameStatus = (byte) ns;
    }

    /**
     * Lays out each menu_data row into text_entries and sets its alignment. It greys kind-2 rows,
     * picks the first kind-1 row as menu_highlight, and numbers kind-1 and kind-2 rows in
     * menuitemballnos. Rows with text id -1 keep whatever was laid out before. The soft keys are
     * rebuilt with strings 323 and 6 on each pass of the loop, so callers that want other keys
     * change them after this call.
     */
    public static void makeMenu() {
        PoolMIDlet.menu_highlight = -1;
        PoolMIDlet.menu_height = 1;
        int ballno = 0;
        for (int i = 0; i < PoolMIDlet.menu_data.length >> 2; i++) {
            if (PoolMIDlet.menu_data[i << 2] != -1) {
                // Alignment 4 lays out the row with its two colour arguments swapped.
                if (PoolMIDlet.menu_data[(i << 2) + 2] != 4) {
                    // Only the title is upper-cased.
                    if (i == 0) {
                        PoolMIDlet.text_entries[i].layout(getString(PoolMIDlet.menu_data[i << 2]).toUpperCase(), 1, PoolMIDlet.menu_data[(i << 2) + 2], 0xffffff, 0, GameCanvas.screenWidth);
                    } else {
                        PoolMIDlet.text_entries[i].layoutString(PoolMIDlet.menu_data[i << 2], 1, PoolMIDlet.menu_data[(i << 2) + 2], 0xffffff, 0, GameCanvas.screenWidth);
                    }
                } else {
                    PoolMIDlet.text_entries[i].layoutString(PoolMIDlet.menu_data[i << 2], 1, PoolMIDlet.menu_data[(i << 2) + 2], 0, 0xffffff, GameCanvas.screenWidth);
                }
            }

            if (PoolMIDlet.menu_data[(i << 2) + 3] == 2) {
                // Greyed rows override the text colour after layout.
                PoolMIDlet.text_entries[i].textColor = 10000536;
            }

            PoolMIDlet.text_entries[i].alignment = (byte) PoolMIDlet.menu_data[(i << 2) + 2];
            if ((PoolMIDlet.menu_highlight == -1) && (PoolMIDlet.menu_data[(i << 2) + 3] == 1)) {
                PoolMIDlet.menu_highlight = i;
            }

            if ((PoolMIDlet.menu_data[(i << 2) + 3] == 1) || (PoolMIDlet.menu_data[(i << 2) + 3] == 2)) {
                PoolMIDlet.menuitemballnos[i] = ballno;
                ballno++;
            } else {
                PoolMIDlet.menuitemballnos[i] = -1;
            }

            PoolMIDlet.softKeyLeft = new TextBlock(PoolMIDlet.instance);
            PoolMIDlet.softKeyRight = new TextBlock(PoolMIDlet.instance);

            PoolMIDlet.softKeyLeft.layout(getString(323), 1, 0, 0, 16777215, GameCanvas.screenWidth / 2);
            PoolMIDlet.softKeyRight.layout(getString(6), 1, 0, 0, 16777215, GameCanvas.screenWidth / 2);
        }
    }

    /**
     * Paints menu background bgType into images[0] and records bgType and pageType for renderBG.
     * The painting runs only when bgType differs from the previous call, so images[0] acts as a
     * cache, while pageType is stored every time. The layout lists are read from the resident
     * file, which must be the one holding offsets 56867 onward.
     */
    public static void makeMenuScreen(int bgType, int pageType) {
        if (PoolMIDlet.lastBgType != bgType) {
            // With no background image yet, this takes over the canvas back buffer.
            if (PoolMIDlet.images[0] == null) {
                PoolMIDlet.images[0] = GameCanvas.backBuffer;
                GameCanvas.backBuffer = null;
            }

            int[] plainSprites = null;
            int[] palettedSprites = null;

            // Each bgType chooses two record lists: palette-swapped sprites at four ints each and
            // plain sprites at three ints each. Type 3 has no plain sprites.
            switch (bgType) {
                case 0:
                    plainSprites = getDataI(57027, 24);
                    palettedSprites = getDataI(57051, 48);
                    break;

                case 1:
                    plainSprites = getDataI(57099, 24);
                    palettedSprites = getDataI(57123, 16);
                    break;

                case 2:
                    plainSprites = getDataI(57139, 48);
                    palettedSprites = getDataI(57187, 16);
                    break;

                case 3:
                    plainSprites = getDataI(57203, 0);
                    palettedSprites = getDataI(57203, 48);
                    break;

                default:
                    break;
            }

            int[] palette = null;
            int[] colors = null;
            // Lookup tables indexed by sprite number. plainOffsets and plainSizes give offset and
            // size for plain sprites. For paletted sprites, palettedOffsets and palettedSizes hold
            // (pixel offset, palette offset) and (pixel size, palette size) pairs, and palettedDims
            // gives the dimension table.
            int[] plainOffsets = getDataI(56867, 40);
            int[] plainSizes = getDataI(56907, 40);
            int[] palettedOffsets = getDataI(56947, 32);
            int[] palettedSizes = getDataI(56979, 32);
            int[] palettedDims = getDataI(57011, 16);

            Graphics g = PoolMIDlet.images[0].getGraphics();

            for (int i = 0; i < palettedSprites.length >> 2; i++) {
                // Record fields are sprite number, x, y and colour set. The sprite number also
                // picks the palette index list and the colour table.
                switch (palettedSprites[i << 2]) {
                    case 0:
                        palette = getDataI(57251, 20);
                        colors = getDataI(57295, 80);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // Sprite 0 also floods the screen and takes the menu colours from its
                        // colour set: entry 2 is the background, 4 the item colour and 0 the
                        // highlight. Each set is palette.length colours long.
                        PoolMIDlet.bgColor = colors[palettedSprites[3] * palette.length + 2];
                        g.setColor(PoolMIDlet.bgColor);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        PoolMIDlet.menuItemColor = colors[palettedSprites[3] * palette.length + 4];
                        PoolMIDlet.highlightColor = colors[palettedSprites[3] * palette.length];
                        break;

                    case 1:
                        palette = getDataI(57271, 8);
                        colors = getDataI(57375, 32);
                        break;

                    case 2:
                        palette = getDataI(57279, 12);
                        colors = getDataI(57407, 48);
                        break;

                    case 3:
                        palette = getDataI(57291, 4);
                        colors = getDataI(57455, 16);
                        break;

                    default:
                        break;
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // A -1 pixel offset marks a sprite with nothing to draw. The colour-set offset is
                // the set number times palette.length.
                if (palettedOffsets[palettedSprites[i << 2] << 1] != -1) {
                    g.drawImage(makePNGImage(palettedOffsets[palettedSprites[i << 2] << 1], palettedSizes[palettedSprites[i << 2] << 1], palettedOffsets[(palettedSprites[i << 2] << 1) + 1], palettedSizes[(palettedSprites[i << 2] << 1) + 1], palettedDims[palettedSprites[i << 2]], true, 0, 0, palette, colors, palettedSprites[(i << 2) + 3] * palette.length), palettedSprites[(i << 2) + 1], palettedSprites[(i << 2) + 2], 20);
                }
            }

            for (int i = 0; i < plainSprites.length / 3; i++) {
                // Plain sprite records are sprite number (into plainOffsets and plainSizes), x and y.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(makeImage(plainOffsets[plainSprites[i * 3]], plainSizes[plainSprites[i * 3]]), plainSprites[i * 3 + 1], plainSprites[i * 3 + 2], 20);
            }

        }

        PoolMIDlet.lastBgType = bgType;
        PoolMIDlet.lastPageType = pageType;
    }

    /**
     * Draws one frame for GameStatus. Menu states go through rendermenu, the table and opponent
     * lists through their own renderers, and play states through GameCanvas. Splash, loading and
     * language screens are drawn inline, and any other state falls to rendermenu with mode 1.
     * Overlays follow in order: hourglass, then message box, then the clip is reset. Nothing is
     * drawn while paused.
     */
    public static void render(Graphics g) {
        if (PoolMIDlet.paused) {
            return;
        }
        // Set for the length of the frame and readable through getRendering.
        PoolMIDlet.rendering = true;
        GameCanvas.randomInt(2);

        switch (GameStatus) {
            case -1:
                break;

            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 18:
            case 21:
            case 27:
            case 33:
            case 46:
            case 48:
            case 54:
            case 56:
            case 59:
            case 60:
            case 66:
            case 68:
            case 69:
            case 73:
            case 78:
            case 81:
                rendermenu(g, 0);
                rendered = true;
                break;

            case 9:
            case 28:
            case 71:
            case 72:
                rendertrickshotmenu(g, 0);
                break;

            case 19:
            case 50:
                GameCanvas.drawScreen(g);
                break;

            case 24:
                renderopponentmenu(g, 0);
                break;

            case 29:
                g.setColor(0xffffff);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Anchor 3 is HCENTER | VCENTER, which centres the splash.
                g.drawImage(PoolMIDlet.images[1], (GameCanvas.screenWidth >> 1), (GameCanvas.screenHeight >> 1), 3);
                drawLoadingBar(g);
                break;

            case 30:
                g.drawImage(PoolMIDlet.images[1], (GameCanvas.screenWidth >> 1), (GameCanvas.screenHeight >> 1), 3);
                drawLoadingBar(g);
                break;

            case 37:
                rendermenu(g, 2);
                rendered = true;
                break;

            case 51:
                rendertrickshotmenu(g, 1);
                rendered = true;
                break;

            case 53:
                renderopponentmenu(g, 1);
                rendered = true;
                break;

            case 75:
                g.setColor(0);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xffffff);
                g.setFont(PoolMIDlet.font);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawString(getString(317), (GameCanvas.screenWidth >> 1), (GameCanvas.screenHeight >> 1) + 15, 0x11);
                // loadStep fills the bar in 17 steps: 100 * loadStep / 17, so a counter of 8 gives
                // 47 percent.
                loadingBar[5] = (100 * GameCanvas.loadStep / 17);
                drawLoadingBar(g);
                break;

            case 96: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // pulse the selected button colour up and down over 32 frames
                int fade;
                // fade climbs from 0 to 16 over the first 17 frames of each 32 and falls from 14
                // back to 0 over the rest.
                if ((GameLoop.frameCount & 31) <= 16) {
                    fade = GameLoop.frameCount & 31;
                } else {
                    fade = 31 - (GameLoop.frameCount & 31);
                }
                if (GameCanvas.flags[11]) {
                    // Keeping each channel's top nibble and multiplying by fade (at most 16)
                    // scales all three channels without carries. At the peak, 0xffffff becomes
                    // 0x0f0f0f times 16, which is 0xf0f0f0.
                    GameCanvas.yesButton.textColor = ((Constants.colorValues[GameCanvas.state[50]] & 0xf0f0f0) >> 4) * fade;
                    GameCanvas.noButton.textColor = 11184810;
                } else {
                    GameCanvas.noButton.textColor = ((Constants.colorValues[GameCanvas.state[50]] & 0xf0f0f0) >> 4) * fade;
                    GameCanvas.yesButton.textColor = 11184810;
                }
                GameCanvas.promptText.paint(g, (GameCanvas.screenWidth - GameCanvas.promptText.getWidth()) / 2, GameCanvas.screenHeight >> 2);
                // Both buttons take the larger width and height of the pair, so they are drawn at
                // the same size.
                if (GameCanvas.yesButton.textWidth >= GameCanvas.noButton.textWidth) {
                    GameCanvas.noButton.textWidth = GameCanvas.yesButton.textWidth;
                } else {
                    GameCanvas.yesButton.textWidth = GameCanvas.noButton.textWidth;
                }
                if (GameCanvas.yesButton.textHeight >= GameCanvas.noButton.textHeight) {
                    GameCanvas.noButton.textHeight = GameCanvas.yesButton.textHeight;
                } else {
                    GameCanvas.yesButton.textHeight = GameCanvas.noButton.textHeight;
                }
                // The buttons are centred in the left and right halves of the screen.
                GameCanvas.yesButton.paint(g, (GameCanvas.screenWidth / 2 - GameCanvas.yesButton.textWidth) / 2, (GameCanvas.screenHeight >> 1) + GameCanvas.promptText.textHeight);
                GameCanvas.noButton.paint(g, (GameCanvas.screenWidth * 3 / 2 - GameCanvas.noButton.textWidth) / 2, (GameCanvas.screenHeight >> 1) + GameCanvas.promptText.textHeight);
                drawSoftKeys(g);
                break;
            }

            case 97: {
                // Five language rows 2 pixels apart, centred vertically; the selected row is drawn
                // in black on a white bar.
                int lineheight = g.getFont().getHeight();
                int blockHeight = lineheight * 5 + 10;
                int y = (GameCanvas.screenHeight - blockHeight) / 2;
                g.setColor(0);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (int lang = 0; lang < langStr.length; lang++) {
                    if (langSelect == lang) {
                        g.setColor(255, 255, 255);
                        g.fillRect(0, y - 1, GameCanvas.screenWidth, lineheight + 1);
                        g.setColor(0);
                        g.drawString(langStr[lang], GameCanvas.screenWidth / 2, y, 17);
                    } else {
                        g.setColor(255, 255, 255);
                        g.drawString(langStr[lang], GameCanvas.screenWidth / 2, y, 17);
                    }
                    y += lineheight + 2;
                }
                break;
            }

            default:
                rendermenu(g, 1);
                break;
        }

        if (displayhourglass) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(PoolMIDlet.images[21], (GameCanvas.screenWidth >> 1) - (PoolMIDlet.images[21].getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (PoolMIDlet.images[21].getHeight() >> 1), 20);
            hourglassdisplayed = true;
        }

        if (PoolMIDlet.messageBox != null) {
            // Narrow screens change the offset. A width above 160 gives 0, a width below 120 gives
            // -15, and anything else gives -((160 - width) * 3 >> 3), for example -12 at width
            // 128.
            int offsety = GameCanvas.screenWidth > 160 ? 0 : -(GameCanvas.screenWidth < 120 ? 15 : ((160 - GameCanvas.screenWidth) * 3) >> 3);
            PoolMIDlet.messageBox.paint(g, 8, GameCanvas.screenHeight - offsety - 1);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        PoolMIDlet.rendering = false;
    }

    /**
     * Requests or clears the hourglass overlay. hourglassdisplayed is reset here and set by render
     * only after a frame has drawn the overlay.
     */
    public static void displayhourglass(boolean flag) {
        hourglassdisplayed = false;
        if (flag) {
            displayhourglass = true;
        } else {
            displayhourglass = false;
        }
    }

    // shows a hint message once, unless hints are set to always show
    public static void showMessage(int stringId) {
        // Hint stringId maps to bit stringId - 294, for example 306 to bit 12, so hint ids must stay
        // below 326 to fit in the int.
        if (((options & 0x20) != 0) || ((hintShownFlags & (1 << stringId - 294)) == 0)) {
            PoolMIDlet.messageBox = new TextBlock(PoolMIDlet.instance);
            PoolMIDlet.messageBox.showDialogString(stringId, GameCanvas.screenWidth, 3, -1);
            hintShownFlags |= 1 << stringId - 294;
        }
    }

    /**
     * Draws ballStates from index offset as a grid of 16-pixel cells, perRow cells per row and at
     * most maxCells cells in total. Each cell gets a frame. A used entry adds a ball from the
     * eight-frame strip images[8], or a yellow disc while flashing without targets. With targets
     * shown, it adds a hit or miss marker on shots up to shotIndex. The flash timer drops by one
     * per call until it reaches -1.
     */
    public static void renderballrack(Graphics g, int x, int y, int perRow, int maxCells, int offset, boolean fShowTarget, boolean fInTourney) {
        int x2 = x;
        int y2 = y;
        int ballwidth = PoolMIDlet.images[8].getWidth() >> 3;
        int limit = maxCells;
        for (int i = offset; i < PoolMIDlet.ballStates.length; i++) {
            if ((i - offset) < maxCells) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(PoolMIDlet.images[2], x2, y2, 20);
                if (PoolMIDlet.ballStates[i] != -1) {
                    g.setClip(x2 + 2, y2 + 2, ballwidth, ballwidth);
                    if ((!fShowTarget) && (PoolMIDlet.ballFlashTimer > 0)) {
                        g.setColor(0xffff40);
                        g.fillArc(x2 + 2, y2 + 2, ballwidth, ballwidth, 0, 360);
                    } else {
                        g.drawImage(PoolMIDlet.images[8], x2 - ballwidth * PoolMIDlet.ballStates[i] + 2, y2 + 2, 20);
                        // The marker for the current shot is drawn only on frames with bit 3 of
                        // frameCount set, unless the flash timer is exactly 0.
                        if ((fShowTarget) && (i <= PoolMIDlet.shotIndex) && ((PoolMIDlet.ballFlashTimer == 0) || (i != PoolMIDlet.shotIndex) || ((GameLoop.frameCount & 8) == 8))) {
                            // In a tournament the marker reads the other player's hits.
                            int player = fInTourney ? 1 - GameCanvas.state[24] : GameCanvas.state[24];
                            g.drawImage(PoolMIDlet.ballHits[player][i] == 0 ? PoolMIDlet.images[4] : PoolMIDlet.images[3], x2, y2, 20);
                        }
                    }
                }
                x2 += 16;
                // The row wraps after perRow cells. When fewer than perRow cells remain, the next
                // row is indented by half the gap: perRow 3 and maxCells 5 leave 2, so the indent is
                // (48 - 32) >> 1 = 8 pixels.
                if (x2 > (x + ((perRow - 1) << 4))) {
                    x2 = x;
                    y2 += 16;
                    limit -= perRow;
                    if (limit < perRow) {
                        x2 += (perRow << 4) - (limit << 4) >> 1;
                    }
                }
            }
        }
        if (PoolMIDlet.ballFlashTimer >= 0) {
            PoolMIDlet.ballFlashTimer--;
        }
    }

    /**
     * Draws a cue ending at startx, centred on centerY: the tip sprite images[37] just left of
     * startx, then images[38] tiled leftward until x reaches 0. fWithHead additionally draws
     * images[16] at startx.
     */
    public static void rendercue(Graphics g, int startx, int centerY, boolean fWithHead) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (fWithHead) {
            int y2 = centerY - (PoolMIDlet.images[16].getHeight() >> 1);
            g.drawImage(PoolMIDlet.images[16], startx, y2, 20);
        }
        int y2 = centerY - (PoolMIDlet.images[38].getHeight() >> 1);
        int x2 = startx - PoolMIDlet.images[37].getWidth();
        g.drawImage(PoolMIDlet.images[37], x2, y2, 20);

        while (x2 > 0) {
            x2 -= PoolMIDlet.images[38].getWidth();
            g.drawImage(PoolMIDlet.images[38], x2, y2, 20);
        }
    }

    /**
     * Draws text entry item around (x, y). An optional full-width bar in highlightColor, skipped
     * when it is -1, is framed by black lines and raised by highlightBoxYInset. The ball and
     * atStartOfLine parameters are not read. On the name-entry screen a cursor is added under
     * playerName's character at cursorPos, measured with menufont, so cursorPos must be below the
     * name's length.
     */
    public static void rendermenuitem(Graphics g, int item, int x, int y, int ball, boolean atStartOfLine, int highlightColor, int highlightBoxYInset) {
        if (highlightColor != -1) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(highlightColor);
            // The bar is line height + 6 pixels tall and starts half a line plus the inset above
            // y.
            g.fillRect(0, y - (highlightBoxYInset + (PoolMIDlet.text_entries[0].getLineHeight() >> 1)), GameCanvas.screenWidth, PoolMIDlet.text_entries[0].getLineHeight() + 6);
            g.setColor(0);
            g.drawLine(0, y - (highlightBoxYInset + 1 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1)), GameCanvas.screenWidth, y - (highlightBoxYInset + 1 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1)));
            g.drawLine(0, y + 6 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1) - highlightBoxYInset, GameCanvas.screenWidth, y + 6 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1) - highlightBoxYInset);
        }
        // x2 is the left edge of the first line; it is used only to place the cursor.
        int x2 = x - (PoolMIDlet.text_entries[item].getLineWidth(0) >> 1);
        int y2 = y - (PoolMIDlet.text_entries[item].textHeight >> 1);
        PoolMIDlet.text_entries[item].paint(g, x, y2);
        if ((GameStatus == 76) && (GameLoop.nameEditing) && (item == 1)) {
            // place the cursor under the character being edited
            int cursorX = 0;
            // The cursor x is the sum of the widths of the characters before cursorPos, plus half
            // the width of the character at cursorPos.
            for (int j = 0; j < GameLoop.cursorPos; j++) {
                cursorX += PoolMIDlet.menufont.charWidth(GameLoop.playerName.charAt(j));
            }

            g.drawImage(PoolMIDlet.images[19], x2 + cursorX + (PoolMIDlet.menufont.charWidth(GameLoop.playerName.charAt(GameLoop.cursorPos)) >> 1), y2 + PoolMIDlet.text_entries[item].textHeight, 17);
        }
    }

    /**
     * Draws the cached background, then the page decoration chosen by lastPageType. Value 0
     * centres the header images[18] at the top, value 1 draws the stake panel, and other values
     * draw nothing more.
     */
    public static void renderBG(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(PoolMIDlet.images[0], 0, 0, 20);
        if (lastPageType == 0) {
            g.drawImage(PoolMIDlet.images[18], (GameCanvas.screenWidth >> 1), 5, 17);
        } else if (lastPageType == 1) {
            // Mode 1 shows what is left of the stake; other modes show the full stake.
            int bet = game_mode != 1 ? stake : stakeRemainder;
            bgX = (GameCanvas.screenWidth - PoolMIDlet.images[17].getWidth()) / 2;
            int digitX = bgX + 64;
            int y = menuTop + 15;
            g.drawImage(PoolMIDlet.images[17], bgX, menuTop, 20);
            int slotWidth = PoolMIDlet.images[15].getWidth() / 3;
            int digitwidth = PoolMIDlet.images[14].getWidth() / 10;
            int digitCount = 0;
            // Digits are drawn right to left from bgX + 64, one per slot of width images[15] / 3,
            // with an extra 3-pixel gap after the third and sixth digits. For 12500 the first
            // three slots get 0, 0 and 5, and 2 and 1 follow the gap. The do-while loop draws one
            // digit for a value of 0.
            do {
                // While sliderFrame is not -1, each slot shows frame sliderFrame of the
                // three-frame slider instead of a digit.
                if (sliderFrame != -1) {
                    g.setClip(digitX, y, slotWidth, PoolMIDlet.images[15].getHeight());
                    g.drawImage(PoolMIDlet.images[15], digitX - slotWidth * sliderFrame, y, 20);
                } else {
                    int digit = bet - bet / 10 * 10;
                    g.setClip(digitX + 2, y + 2, digitwidth, PoolMIDlet.images[14].getHeight());
                    GameCanvas.drawClippedImage(g, PoolMIDlet.images[14], digit, digitX + 2, y + 2);
                }
                digitX -= slotWidth;
                digitCount++;
                if ((digitCount == 3) || (digitCount == 6)) {
                    // gap between groups of thousands
                    digitX -= 3;
                }
                bet /= 10;
            } while (bet != 0);
            // The slider frame advances once per drawn frame, cycling through 0, 1 and 2.
            if (sliderFrame != -1) {
                sliderFrame++;
                sliderFrame = sliderFrame == 3 ? 0 : sliderFrame;
            }
        }
    }

    /**
     * Draws the table list: title, tier arrows, an optional ball rack and score meter, one preview
     * row per visible table with its label, and scroll arrows. Mode 1 draws the highlighted label
     * at its offset and adds a cue. Rows skip menu_data's title and closing row, so lastItem is
     * the index of the last table row.
     */
    public static void rendertrickshotmenu(Graphics g, int mode) {
        int lineHeight = PoolMIDlet.text_entries[0].getLineHeight();
        int halfLine = lineHeight >> 1;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        renderBG(g);
        int top = 12 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 3;
        int areaHeight = GameCanvas.screenHeight - top - GameCanvas.footerImage.getHeight();
        // Each row is a 63-pixel preview, plus one and a half lines for the label, plus 4 pixels.
        int rowHeight = 63 + (lineHeight + halfLine) + 4;

        int lastItem = (PoolMIDlet.menu_data.length >> 2) - 1 - 1;
        // The number of rows that fit between the title and the footer, capped at the table count.
        int rows = (areaHeight + ((halfLine >> 1) + 2)) / rowHeight;
        if (rows > lastItem) {
            rows = lastItem;
        }
        int center = GameCanvas.screenWidth >> 1;
        rendermenuitem(g, 0, center, 12, -1, false, PoolMIDlet.menuItemColor, 4);

        // The left and right tier arrows bob with frameCount % 8 and are hidden at the first and
        // last tier.
        if (GameStatus == 9) {
            if (PoolMIDlet.tierIndex > 0) {
                g.drawImage(PoolMIDlet.images[33], center - (GameLoop.frameCount % 8 + (PoolMIDlet.text_entries[0].getLineWidth(0) >> 1) + PoolMIDlet.images[33].getWidth() + (PoolMIDlet.images[33].getWidth() >> 1)), 12 - ((PoolMIDlet.images[33].getHeight() >> 1) + 1), 20);
            }
            if (PoolMIDlet.tierIndex < PoolMIDlet.tier_states.length - 1) {
                g.drawImage(PoolMIDlet.images[34], center + GameLoop.frameCount % 8 + ((PoolMIDlet.text_entries[0].getLineWidth(0) >> 1) + (PoolMIDlet.images[34].getWidth() >> 1)), 12 - ((PoolMIDlet.images[33].getHeight() >> 1) + 1), 20);
            }
        }
        int y = top + (areaHeight - rowHeight * rows >> 1);
        if (PoolMIDlet.game_mode == 2) {
            int rackCenter = center - 22;
            renderballrack(g, rackCenter - 48 >> 1, y, 3, 5, 0, false, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int meterX = center + (PoolMIDlet.images[12].getWidth() >> 1) + (rackCenter >> 1) - (PoolMIDlet.images[6].getWidth() >> 1);
            int meterY = y - 7;
            g.drawImage(PoolMIDlet.images[6], meterX, meterY, 20);

            int maxTotal = 0;
            int scoreTotal = 0;
            for (int table = 0; table < PoolMIDlet.ballStates.length; table++) {
                maxTotal += PoolMIDlet.trickshot_table_max_scores[PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] - 1 + table];
                scoreTotal += PoolMIDlet.ballScores[table];
            }
            // fill height of the 70 pixel score meter
            int fill = 70 * ((int) (((long) scoreTotal << 16) / maxTotal) >> 8) >> 8;
            // scoreTotal / maxTotal becomes an 8-bit fraction that scales the meter. For 300 of
            // 1200: (300 << 16) / 1200 = 16384, >> 8 gives 64, and 70 * 64 >> 8 = 17 pixels.
            // Clipping from the bottom reveals only that part of the meter image.
            g.setClip(meterX + 3, meterY + 3 + (70 - fill), 14, fill);
            g.drawImage(PoolMIDlet.images[7], meterX + 3, meterY + 3, 20);
        }
        int ballWidth = PoolMIDlet.images[8].getWidth() / 8;

        // Scrolling keeps the highlight in view. The first row resets to the top and the last row
        // jumps to the end; otherwise the view steps one row whenever the highlight leaves the
        // window.
        if (PoolMIDlet.menu_highlight == 1) {
            PoolMIDlet.menuScrollOffset = 0;
        } else if (PoolMIDlet.menu_highlight == lastItem) {
            PoolMIDlet.menuScrollOffset = lastItem - rows;
        }
        if (PoolMIDlet.menu_highlight > PoolMIDlet.menuScrollOffset + rows) {
            PoolMIDlet.menuScrollOffset++;
        } else if ((PoolMIDlet.menu_highlight >= 0) && (PoolMIDlet.menu_highlight <= PoolMIDlet.menuScrollOffset)) {
            PoolMIDlet.menuScrollOffset--;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        g.drawImage(PoolMIDlet.images[35], GameCanvas.screenWidth - (PoolMIDlet.images[35].getWidth() + (PoolMIDlet.images[35].getWidth() >> 1)), y + 6 - GameLoop.frameCount % 8, 20);

        for (int row = 0; row < rows; row++) {
            if (PoolMIDlet.menuScrollOffset + row != lastItem) {
                if (PoolMIDlet.game_mode == 4) {
                    // In mode 4 the list shows saved slots: solved slots preview savedTables, and
                    // the others show an empty table with a padlock.
                    if ((PoolMIDlet.savedTableFlags & 1 << row + PoolMIDlet.menuScrollOffset) != 0) {
                        renderTrickshotPreview(g, center - (PoolMIDlet.images[12].getWidth() >> 1), y, PoolMIDlet.savedTables, row + PoolMIDlet.menuScrollOffset);
                    } else {
                        renderTrickshotPreview(g, center - (PoolMIDlet.images[12].getWidth() >> 1), y, PoolMIDlet.savedTables, -1);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(PoolMIDlet.images[11], center - 8, y + (63 - PoolMIDlet.images[11].getHeight() >> 1), 20);
                    }
                } else {
                    // Other modes preview tier tables by absolute table number tier_offsets[t] +
                    // row.
                    renderTrickshotPreview(g, center - 22, y, PoolMIDlet.trickshot_tables, PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] + row + PoolMIDlet.menuScrollOffset);
                    if ((PoolMIDlet.tier_states[PoolMIDlet.tierIndex] == -1) && (PoolMIDlet.game_mode != 0)) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(PoolMIDlet.images[11], center - 8, y + (63 - PoolMIDlet.images[11].getHeight() >> 1), 20);
                    }
                }
                if (PoolMIDlet.game_mode == 2) {
                    // Best-score bar: the stored best over the table maximum as an 8-bit fraction.
                    // For example, 600 of 1200 gives 128, so the bar is half the width of its
                    // image.
                    int ratio = (int) (((long) PoolMIDlet.tableMaxScores[row + PoolMIDlet.menuScrollOffset] << 16) / PoolMIDlet.trickshot_table_max_scores[PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] - 1 + row + PoolMIDlet.menuScrollOffset]) >> 8;

                    int barWidth = PoolMIDlet.images[5].getWidth() * ratio >> 8;
                    int barX = center - 22 + 6;

                    g.setColor(0);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawLine(barX - 1, y + 1, barX - 1, y + PoolMIDlet.images[5].getHeight());
                    g.drawLine(barX + barWidth, y + 1, barX + barWidth, y + PoolMIDlet.images[5].getHeight());
                    g.drawLine(barX, y, barX + barWidth, y);
                    g.drawLine(barX, y + PoolMIDlet.images[5].getHeight() + 1, barX + barWidth - 1, y + PoolMIDlet.images[5].getHeight() + 1);
                    g.setClip(barX, y + 1, barWidth, PoolMIDlet.images[5].getHeight());
                    g.drawImage(PoolMIDlet.images[5], barX, y + 1, 20);
                }
            }
            // The label entry is the table row + 1, because entry 0 of text_entries is the title.
            if (PoolMIDlet.menuScrollOffset + row + 1 == PoolMIDlet.menu_highlight) {
                if (mode == 0) {
                    rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, center, y + 63 + (halfLine + (halfLine >> 1)) + 2, row + PoolMIDlet.menuScrollOffset, true, PoolMIDlet.highlightColor, 3);
                } else {
                    rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, PoolMIDlet.menuitemoffsets[PoolMIDlet.menu_highlight], y + 63 + (halfLine + (halfLine >> 1)) + 2, row + PoolMIDlet.menuScrollOffset, false, PoolMIDlet.highlightColor, 3);
                    rendercue(g, (GameCanvas.screenWidth >> 1) - ((PoolMIDlet.text_entries[PoolMIDlet.menu_highlight].getLineWidth(0) >> 1) + (ballWidth >> 1)), y + 63 + (halfLine + (halfLine >> 1)), true);
                }
            } else {
                rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, center, y + 63 + (halfLine + (halfLine >> 1)) + 2, row + PoolMIDlet.menuScrollOffset, false, -1, 0);
            }
            y += rowHeight;
        }
        // The down arrow appears only when there are more tables than fit.
        if (lastItem > rows) {
            int arrowY = y - (rowHeight + 8 + PoolMIDlet.images[36].getHeight()) + 63;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(PoolMIDlet.images[36], GameCanvas.screenWidth - (PoolMIDlet.images[36].getWidth() + (PoolMIDlet.images[36].getWidth() >> 1)), arrowY + GameLoop.frameCount % 8, 20);
        }
        drawSoftKeys(g);
    }

    /**
     * Draws the opponent list: a title, then for each visible row a portrait from images[22] on, a
     * frame from images[20], a padlock for locked opponents, and the label. Mode 1 adds the cue at
     * the label's offset. Unlike the table list, scrolling jumps straight to highlight - rows when
     * the highlight passes the window, and steps back one row at a time.
     */
    public static void renderopponentmenu(Graphics g, int mode) {
        int lineHeight = PoolMIDlet.text_entries[0].getLineHeight();
        int halfLine = lineHeight >> 1;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        renderBG(g);
        int top = 12 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 3;
        int areaHeight = GameCanvas.screenHeight - top;
        int frameHeight = PoolMIDlet.images[20].getHeight();
        int rowHeight = frameHeight + (lineHeight + halfLine) + 4;
        int lastItem = (PoolMIDlet.menu_data.length >> 2) - 1;
        int rows = (areaHeight + (halfLine >> 1) + 2) / rowHeight;
        if (rows > lastItem) {
            rows = lastItem;
        }
        int center = GameCanvas.screenWidth >> 1;
        rendermenuitem(g, 0, center, 12, -1, false, PoolMIDlet.menuItemColor, 4);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = top + (areaHeight - rowHeight * rows >> 1);
        if (PoolMIDlet.menu_highlight == 1) {
            PoolMIDlet.menuScrollOffset = 0;
        } else if (PoolMIDlet.menu_highlight == lastItem) {
            PoolMIDlet.menuScrollOffset = lastItem - rows;
        }
        if (PoolMIDlet.menu_highlight > PoolMIDlet.menuScrollOffset + rows) {
            PoolMIDlet.menuScrollOffset = PoolMIDlet.menu_highlight - rows;
        } else if (PoolMIDlet.menu_highlight <= PoolMIDlet.menuScrollOffset && PoolMIDlet.menuScrollOffset >= 1) {
            PoolMIDlet.menuScrollOffset--;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(PoolMIDlet.images[35], GameCanvas.screenWidth - (PoolMIDlet.images[35].getWidth() + (PoolMIDlet.images[35].getWidth() >> 1)), y + 6 - GameLoop.frameCount % 8, 20);

        int ballWidth = PoolMIDlet.images[8].getWidth() / 8;
        for (int row = 0; row < rows; row++) {
            // The row before lastItem is the closing row and is drawn as a label only.
            if (PoolMIDlet.menuScrollOffset + row != lastItem - 1) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(PoolMIDlet.images[22 + PoolMIDlet.menuScrollOffset + row], center - (PoolMIDlet.images[22 + row].getWidth() >> 1), y + (PoolMIDlet.images[20].getHeight() - PoolMIDlet.images[22 + row].getHeight() >> 1), 20);
                g.drawImage(PoolMIDlet.images[20], center - (PoolMIDlet.images[20].getWidth() >> 1), y, 20);

                if (PoolMIDlet.opponent_states[PoolMIDlet.menuScrollOffset + row] == -1) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(PoolMIDlet.images[11], center - (PoolMIDlet.images[11].getWidth() >> 1), y + (frameHeight - PoolMIDlet.images[11].getHeight() >> 1), 20);
                }
            }
            if (PoolMIDlet.menuScrollOffset + row + 1 == PoolMIDlet.menu_highlight) {
                if (mode == 0) {
                    rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, center, y + frameHeight + (halfLine + (halfLine >> 1)) + 2, row + PoolMIDlet.menuScrollOffset, true, PoolMIDlet.highlightColor, 3);
                } else {
                    rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, PoolMIDlet.menuitemoffsets[PoolMIDlet.menu_highlight], y + frameHeight + (halfLine + (halfLine >> 1)) + 2, row + PoolMIDlet.menuScrollOffset, false, PoolMIDlet.highlightColor, 3);
                    rendercue(g, (GameCanvas.screenWidth >> 1) - ((PoolMIDlet.text_entries[PoolMIDlet.menu_highlight].getLineWidth(0) >> 1) + (ballWidth >> 1)), y + frameHeight + (halfLine + (halfLine >> 1)), true);
                }
            } else {
                rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, center, y + frameHeight + (halfLine + (halfLine >> 1)) + 2, row + PoolMIDlet.menuScrollOffset, false, -1, 0);
            }
            y += rowHeight;
        }
        int arrowY = y - (rowHeight + 8 + PoolMIDlet.images[36].getHeight()) + PoolMIDlet.images[20].getHeight();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(PoolMIDlet.images[36], GameCanvas.screenWidth - (PoolMIDlet.images[36].getWidth() + (PoolMIDlet.images[36].getWidth() >> 1)), arrowY + GameLoop.frameCount % 8, 20);
        drawSoftKeys(g);
    }

    /**
     * Draws a plain list menu: background, title at y 63, up to three scrolling rows centred in
     * the space above the soft keys, scroll arrows in mode 1, and a cue beside the highlight in
     * mode 2. Mode 1 also centres the title instead of using its offset.
     */
    public static void rendermenu(Graphics g, int mode) {
        renderBG(g);
        // The row pitch is one and a half lines plus 2 pixels.
        PoolMIDlet.menuRowHeight = PoolMIDlet.text_entries[0].getLineHeight() + (PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 2;
        PoolMIDlet.visibleRows = 3;
        PoolMIDlet.lastRow = (PoolMIDlet.menu_data.length >> 2) - 1;
        // A last row whose text id is 6, the same entry used for the right soft key label, is left
        // out of the scrolled rows.
        if (PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 4] == 6) {
            PoolMIDlet.lastRow--;
        }
        if (PoolMIDlet.visibleRows > PoolMIDlet.lastRow) {
            PoolMIDlet.visibleRows = PoolMIDlet.lastRow;
        }
        int listHeight = (PoolMIDlet.visibleRows * PoolMIDlet.menuRowHeight) - ((PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 2);
        // States 70 and 62 skip the automatic scroll adjustment.
        if ((GameStatus == 70) || (GameStatus == 62)) {
        } else if (PoolMIDlet.menu_highlight == 1) {
            PoolMIDlet.menuScrollOffset = 0;
        } else if (PoolMIDlet.menu_highlight == PoolMIDlet.lastRow) {
            PoolMIDlet.menuScrollOffset = PoolMIDlet.lastRow - PoolMIDlet.visibleRows;
        } else {
            if (PoolMIDlet.menu_highlight > PoolMIDlet.menuScrollOffset + PoolMIDlet.visibleRows) {
                PoolMIDlet.menuScrollOffset++;
            } else {
                if ((PoolMIDlet.menu_highlight != -1) && (PoolMIDlet.menu_highlight <= PoolMIDlet.menuScrollOffset)) {
                    PoolMIDlet.menuScrollOffset--;
                }
            }
        }
        int center = GameCanvas.screenWidth >> 1;
        rendermenuitem(g, 0, mode == 1 ? center : PoolMIDlet.menuitemoffsets[0], 63, -1, false, PoolMIDlet.menuItemColor, 4);

        int listTop = 63 + (PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 3;
        int rowY;
        // Start y of the first row: the block of visibleRows rows is centred between the title and
        // the left soft key, then shifted down by half a line.
        int firstRowY = rowY = listTop + (GameCanvas.screenHeight - listTop - (PoolMIDlet.softKeyLeft != null ? PoolMIDlet.softKeyLeft.textHeight : 0) - listHeight >> 1) + (PoolMIDlet.text_entries[0].getLineHeight() >> 1);
        for (int row = 0; row < PoolMIDlet.visibleRows; row++) {
            if (row + PoolMIDlet.menuScrollOffset < PoolMIDlet.lastRow) {
                if (PoolMIDlet.menu_highlight == row + 1 + PoolMIDlet.menuScrollOffset) {
                    rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, PoolMIDlet.menuitemoffsets[row + 1 + PoolMIDlet.menuScrollOffset], rowY, PoolMIDlet.menuitemballnos[row + 1 + PoolMIDlet.menuScrollOffset], mode == 1, PoolMIDlet.highlightColor, 3);
                } else {
                    rendermenuitem(g, row + 1 + PoolMIDlet.menuScrollOffset, PoolMIDlet.menuitemoffsets[row + 1 + PoolMIDlet.menuScrollOffset], rowY, PoolMIDlet.menuitemballnos[row + 1 + PoolMIDlet.menuScrollOffset], mode == 1 && (PoolMIDlet.menu_highlight == (row + 1 + PoolMIDlet.menuScrollOffset)), -1, 0);
                }

                if ((mode == 2) && (PoolMIDlet.menu_highlight == row + 1 + PoolMIDlet.menuScrollOffset)) {
                    int ballWidth = PoolMIDlet.images[8].getWidth() / 8;
                    rendercue(g, (GameCanvas.screenWidth >> 1) - ((PoolMIDlet.text_entries[PoolMIDlet.menu_highlight].getLineWidth(0) >> 1) + (ballWidth >> 1)), rowY, true);
                }

                rowY += PoolMIDlet.menuRowHeight;
            }
        }
        // The up arrow shows when the list is longer than the window; in states 70 and 62 it shows
        // only once the view has scrolled away from the top.
        if ((PoolMIDlet.lastRow > PoolMIDlet.visibleRows) && (mode == 1) && ((GameStatus != 70) && (GameStatus != 62) || (PoolMIDlet.menuScrollOffset != 0))) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(PoolMIDlet.images[35], GameCanvas.screenWidth - (PoolMIDlet.images[35].getWidth() + (PoolMIDlet.images[35].getWidth() >> 1)), firstRowY - (((PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 6 + PoolMIDlet.images[35].getHeight() + GameLoop.frameCount % 8)), 20);
        }
        if (PoolMIDlet.lastRow > PoolMIDlet.visibleRows) {
            // The down arrow follows the same rule; in states 70 and 62 it shows only while rows
            // remain below the view.
            if ((mode == 1) && ((GameStatus != 70) && (GameStatus != 62) || (PoolMIDlet.menuScrollOffset + PoolMIDlet.visibleRows < PoolMIDlet.lastRow))) {
                int lastY = rowY - PoolMIDlet.menuRowHeight;
                int arrowY = lastY + ((PoolMIDlet.text_entries[0].getLineHeight() >> 1) + 6);
                arrowY -= PoolMIDlet.softKeyRight != null ? PoolMIDlet.softKeyRight.getLineHeight() : 0;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(PoolMIDlet.images[36], GameCanvas.screenWidth - (PoolMIDlet.images[36].getWidth() + (PoolMIDlet.images[36].getWidth() >> 1)), (arrowY + 17) + GameLoop.frameCount % 8, 20);
            }
        }

        drawSoftKeys(g);
    }

    /**
     * Paints the left and right soft key labels along the bottom, each over half the width, with a
     * black line above each and a divider between the halves. When both labels exist, the line
     * position comes from the right label's height.
     */
    public static void drawSoftKeys(Graphics g) {
        int keyHeight = 0;
        if (PoolMIDlet.softKeyLeft != null) {
            keyHeight = PoolMIDlet.softKeyLeft.textHeight;
        }
        if (PoolMIDlet.softKeyRight != null) {
            keyHeight = PoolMIDlet.softKeyRight.textHeight;
        }
        int rightX = GameCanvas.screenWidth / 2;
        if (PoolMIDlet.softKeyLeft != null) {
            PoolMIDlet.softKeyLeft.paint(g, 0, GameCanvas.screenHeight - PoolMIDlet.softKeyLeft.getLineHeight());
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawLine(0, (GameCanvas.screenHeight - keyHeight) - 1, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - keyHeight) - 1);
        }
        if (PoolMIDlet.softKeyRight != null) {
            PoolMIDlet.softKeyRight.paint(g, rightX, GameCanvas.screenHeight - PoolMIDlet.softKeyRight.getLineHeight());
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawLine(rightX, (GameCanvas.screenHeight - keyHeight) - 1, rightX + GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - keyHeight) - 1);
        }
        if ((PoolMIDlet.softKeyLeft != null) || (PoolMIDlet.softKeyRight != null)) {
            g.drawLine(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - keyHeight, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws a miniature of layout table_no from table_source, which has 72 ints per layout. It
     * draws a frame, the cloth, two optional markers from the extra values at 64 and 68, and each
     * present ball. Ball positions scale by 7 >> 16 and marker positions by 7 >> 8, so a ball x of
     * 655360 lands 70 pixels from x. A table_no of -1 draws the empty table only.
     */
    public static void renderTrickshotPreview(Graphics g, int x, int y, int[] table_source, int table_no) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(PoolMIDlet.images[31], x, y, 20);
        y += 4;
        g.drawImage(PoolMIDlet.images[12], x, y, 20);
        if (table_no != -1) {
            int i2;
            // Extra value 64 gates marker images[13] at positions (65, 66); value 68 gates
            // images[10] at positions (69, 70).
            if (table_source[table_no * 72 + 64] != -1) {
                g.drawImage(PoolMIDlet.images[13], x + ((table_source[table_no * 72 + 64 + 1] * 7) >> 8) - (PoolMIDlet.images[13].getWidth() >> 1), y + ((table_source[table_no * 72 + 64 + 2] * 7) >> 8) - (PoolMIDlet.images[13].getHeight() >> 1), 20);
            }
            if (table_source[table_no * 72 + 64 + 4] != -1) {
                g.drawImage(PoolMIDlet.images[10], x + ((table_source[table_no * 72 + 64 + 5] * 7) >> 8) - (PoolMIDlet.images[10].getWidth() >> 1), y + ((table_source[table_no * 72 + 64 + 6] * 7) >> 8) - (PoolMIDlet.images[10].getHeight() >> 1), 20);
            }
            // Ball sprites come from a 16-frame strip; frame l is picked by ball slot and cut out
            // by clipping to one cell.
            i2 = PoolMIDlet.images[9].getWidth() >> 4;
            for (int l = 0; l < 16; l++) {
                if (table_source[table_no * 72 + (l << 2)] != -1) {
                    int j2 = x + (((table_source[table_no * 72 + (l << 2) + 1]) * 7) >> 16) - (i2 >> 1);
                    int k2 = y + (((table_source[table_no * 72 + (l << 2) + 2]) * 7) >> 16) - (i2 >> 1);
                    g.setClip(j2, k2, i2, PoolMIDlet.images[9].getHeight());
                    g.drawImage(PoolMIDlet.images[9], j2 - i2 * l, k2, 20);
                }
            }
        }
        g.setClip(x, y, GameCanvas.screenWidth, GameCanvas.screenHeight);
        y += 55;
        g.drawImage(PoolMIDlet.images[32], x, y, 20);
    }

    /**
     * Restores progress from record 1 of store Game in the order saveGame writes it: tier and
     * opponent states, the two int arrays kept in Constants, the player name, the stake and the
     * remainder. The leading byte must be 19, otherwise nothing is read and false is returned. Any
     * exception, including a missing record, gives false and keeps whatever was read so far; the
     * store is closed in finally.
     */
    public boolean loadGame() {
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = RecordStore.openRecordStore("Game", true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bais);
            if (is.readByte() == 19) {
                for (int i = 0; i < PoolMIDlet.tier_states.length; i++) {
                    PoolMIDlet.tier_states[i] = is.readByte();
                }
                for (int i = 0; i < PoolMIDlet.opponent_states.length; i++) {
                    PoolMIDlet.opponent_states[i] = is.readByte();
                }

                for (int i = 0; i < Constants.maxStakeLimits.length; i++) {
                    Constants.maxStakeLimits[i] = is.readInt();
                }

                for (int i = 0; i < Constants.competitionPrizes.length; i++) {
                    Constants.competitionPrizes[i] = is.readInt();
                }

                PoolMIDlet.nameStrings[0] = is.readUTF().toCharArray();
                PoolMIDlet.stake = is.readInt();
                PoolMIDlet.stakeRemainder = is.readInt();
                success = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (PoolMIDlet.task != null) {
            GameLoop.lastTickTime = 0;
        }

        return success;
    }

    /**
     * Writes settings first, then progress in the layout loadGame reads, starting with marker 19.
     * The store is deleted and recreated so the single new record receives id 1, the id loadGame
     * reads. Failures are ignored.
     */
    public static void saveGame() {
        PoolMIDlet.saveSettings();
        System.gc();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.write(19);
            for (int i = 0; i < PoolMIDlet.tier_states.length; i++) {
                os.writeByte(PoolMIDlet.tier_states[i]);
            }
            for (int i = 0; i < PoolMIDlet.opponent_states.length; i++) {
                os.writeByte(PoolMIDlet.opponent_states[i]);
            }

            for (int i = 0; i < Constants.maxStakeLimits.length; i++) {
                os.writeInt(Constants.maxStakeLimits[i]);
            }

            for (int i = 0; i < Constants.competitionPrizes.length; i++) {
                os.writeInt(Constants.competitionPrizes[i]);
            }

            os.writeUTF(new String(PoolMIDlet.nameStrings[0]));
            os.writeInt(PoolMIDlet.stake);
            os.writeInt(PoolMIDlet.stakeRemainder);
            baos.close();

            byte[] buf = baos.toByteArray();
            try {
                RecordStore.deleteRecordStore("Game");
            } catch (Exception e) {
                e.printStackTrace();
            }

            RecordStore rs = RecordStore.openRecordStore("Game", true);

            try {
                rs.addRecord(buf, 0, buf.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        GameLoop.lastTickTime = 0;
    }

    /**
     * Restores options, solved flags, saved layouts, hint bits, high scores and language from
     * record 1 of store Settings, in the order saveSettings writes them, after checking the
     * leading 19. An empty store returns false without touching any state; the finally block still
     * closes the store. On success settingsLoaded is set.
     */
    public static boolean loadSettings() {
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = RecordStore.openRecordStore("Settings", true);
            if (rs.getNumRecords() == 0) {
                return false;
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bais);
            if (is.readByte() == 19) {

                PoolMIDlet.options = is.readShort();
                PoolMIDlet.savedTableFlags = is.readByte();
                for (int i = 0; i < PoolMIDlet.savedTables.length; i++) {
                    PoolMIDlet.savedTables[i] = is.readInt();
                }

                // Before loadMainStuff has run, trickshot_tables is fetched here from offset 0,
                // which needs the first file to be resident.
                if (PoolMIDlet.trickshot_tables == null) {
                    PoolMIDlet.trickshot_tables = getDataI(0, 7488);
                }
                // Slot 5 of the saved layouts is copied back into table 0.
                System.arraycopy(PoolMIDlet.savedTables, 360, PoolMIDlet.trickshot_tables, 0, 72);
                PoolMIDlet.hintShownFlags = is.readInt();

                for (int i = 0; i < PoolMIDlet.high_scores.length; i++) {
                    for (int j = 0; j < PoolMIDlet.high_scores[i].length; j++) {
                        PoolMIDlet.high_scores_names[i][j] = is.readUTF();
                        PoolMIDlet.high_scores[i][j] = is.readInt();
                    }
                }

                PoolMIDlet.langSelect = is.readInt();
                success = true;
                PoolMIDlet.settingsLoaded = true;
            }

        } catch (Exception e) {
            System.out.println("Some kind of exception in loadSettings!");
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (PoolMIDlet.task != null) {
            GameLoop.lastTickTime = 0;
        }

        return success;
    }

    /**
     * Serialises settings in the order loadSettings reads them, first mirroring table 0 into saved
     * slot 5, then replaces the Settings store with a single record.
     */
    public static void saveSettings() {
        System.gc();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeByte(19);
            os.writeShort(PoolMIDlet.options);
            os.writeByte(PoolMIDlet.savedTableFlags);
            System.arraycopy(PoolMIDlet.trickshot_tables, 0, PoolMIDlet.savedTables, 360, 72);
            for (int i = 0; i < PoolMIDlet.savedTables.length; i++) {
                os.writeInt(PoolMIDlet.savedTables[i]);
            }
            os.writeInt(PoolMIDlet.hintShownFlags);
            for (int i = 0; i < PoolMIDlet.high_scores.length; i++) {
                for (int j = 0; j < PoolMIDlet.high_scores[i].length; j++) {
                    os.writeUTF(PoolMIDlet.high_scores_names[i][j]);
                    os.writeInt(PoolMIDlet.high_scores[i][j]);
                }
            }

            os.writeInt(PoolMIDlet.langSelect);
            baos.close();

            byte[] buf = baos.toByteArray();
            try {
                RecordStore.deleteRecordStore("Settings");
            } catch (Exception e) {
                e.printStackTrace();
            }

            RecordStore rs = RecordStore.openRecordStore("Settings", true);

            try {
                rs.addRecord(buf, 0, buf.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameLoop.lastTickTime = 0;
    }

    /**
     * Saves the current ball layout to slot table_no (0 to 4). For each of the 16 balls it stores
     * the id, then the second position pair, then a zero fourth int, and after them the eight
     * extra values of table 0. It then sets the slot's solved bit and persists settings.
     */
    public static void saveTable(int table_no) {
        for (int i = 0; i < 16; i++) {
            PoolMIDlet.savedTables[table_no * 72 + (i << 2)] = GameCanvas.ballIds[i];

            PoolMIDlet.savedTables[table_no * 72 + (i << 2) + 1] = GameCanvas.ballX2[i];

            PoolMIDlet.savedTables[table_no * 72 + (i << 2) + 2] = GameCanvas.ballY2[i];

            PoolMIDlet.savedTables[table_no * 72 + (i << 2) + 3] = 0;
        }
        for (int i = 0; i < 8; i++) {
            PoolMIDlet.savedTables[table_no * 72 + 64 + i] = PoolMIDlet.trickshot_tables[64 + i];
        }

        PoolMIDlet.savedTableFlags |= 1 << table_no;
        PoolMIDlet.saveSettings();
    }

    // maps a global resource offset to the loaded buffer that holds it
    public static Image makeImage(int start, int size) {
        // The first file whose end exceeds start gives the local offset start - fileEnds[k - 1].
        // Files 10 to 12 map to slots 0 to 2, earlier files to slot 0, and offsets past the end go
        // to slot 2. For example, 42229 falls in file 9 (41285 to 53849), at local offset 944 in
        // slot 0. Decoding failures, including running out of memory, return null.
        int slot = 0;
        int localOffset = -1;
        for (int file = 0; file < PoolMIDlet.fileEnds.length; file++) {
            if (start >= PoolMIDlet.fileEnds[file]) {
                continue;
            }
            if (file == 0) {
                localOffset = start;
            } else {
                localOffset = start - PoolMIDlet.fileEnds[file - 1];
                if (file > PoolMIDlet.fileEnds.length - 4) {
                    slot = file - (PoolMIDlet.fileEnds.length - 3);
                }
            }
            break;
        }

        if (localOffset == -1) {
            localOffset = start - PoolMIDlet.fileEnds[PoolMIDlet.fileEnds.length - 1];
            slot = 2;
        }
        Image image = null;
        try {
            image = Image.createImage(PoolMIDlet.resourceData[slot], localOffset, size);
        } catch (Exception ex) {
        } catch (OutOfMemoryError err) {
        }
        return image;
    }

    /**
     * Copies an image into a new mutable image of the same size, which can then be drawn on.
     */
    public static Image makeMutableImage(Image image) {
        Image newimage = Image.createImage(image.getWidth(), image.getHeight());
        Graphics g = newimage.getGraphics();

        g.drawImage(image, 0, 0, 20);

        return newimage;
    }

    public static Image makePNGImage(int src_offset, int src_size, int pal_offset, int pal_size, int table, boolean usealpha, int src_rot, int fliph_flag, int[] palette_includes, int[] palette_includes2, int palette_includes2_offset) {
        // Takes palette_includes.length colours from palette_includes2, starting at
        // palette_includes2_offset, as one colour set, and builds the recoloured image from them.
        int[] newpal_includes2 = new int[palette_includes.length];
        System.arraycopy(palette_includes2, palette_includes2_offset, newpal_includes2, 0, palette_includes.length);
        return makePNGImage(src_offset, src_size, pal_offset, pal_size, table, usealpha, src_rot, fliph_flag, palette_includes, newpal_includes2);
    }

    public static Image makePNGImage(int src_offset, int src_size, int pal_offset, int pal_size, int table, boolean usealpha, int src_rot, int fliph_flag, int[] palette_includes, int[] palette_includes2) {
        // Loads the stored palette into a 768-byte (256-colour) buffer and replaces the RGB triple
        // of each listed index; for example, index 2 with 0x848484 sets bytes 6 to 8. The buffer
        // reaches the eight-argument form through pngPalette, which is cleared afterwards so later
        // calls use their own stored palette.
        byte[] palette_temp = getData(pal_offset, pal_size);
        pngPalette = new byte[768];
        System.arraycopy(palette_temp, 0, pngPalette, 0, pal_size);
        for (int i = 0; i < palette_includes.length; i++) {
            pngPalette[palette_includes[i] * 3] = (byte) (palette_includes2[i] >> 16);
            pngPalette[palette_includes[i] * 3 + 1] = (byte) (palette_includes2[i] >> 8);
            pngPalette[palette_includes[i] * 3 + 2] = (byte) palette_includes2[i];
        }
        Image image = makePNGImage(src_offset, src_size, pal_offset, pal_size, table, usealpha, src_rot, fliph_flag);
        pngPalette = null;
        return image;
    }

    public static Image makePNGImage(int src_offset, int src_size, int pal_offset, int pal_size, int table, boolean usealpha, int src_rot, int fliph_flag) {
        // Builds an image from raw one-byte-per-pixel data at src_offset, using the palette at
        // pal_offset. The dimensions come from the imageSizes pair for table, or are 19 by 25
        // when table is -1. The pixels are rotated by src_rot, then flipped by fliph_flag using
        // the possibly swapped dimensions, then wrapped as a PNG; failures are printed and return
        // null.
        byte[] pngimage = getData(src_offset, src_size);
        byte[] palette;
        if (pngPalette == null) {
            byte[] palette_temp = getData(pal_offset, pal_size);
            palette = new byte[768];
            System.arraycopy(palette_temp, 0, palette, 0, pal_size);
        } else {
            palette = pngPalette;
        }
        int width;
        int height;
        if (table != -1) {
            width = imageSizes[table << 1];
            height = imageSizes[(table << 1) + 1];
        } else {
            width = 19;
            height = 25;
        }

        // Rotation writes each source pixel at row i, column j to its turned place. For 90 degrees
        // with width 3 and height 2, pixel (0, 0) goes to index 0 * 2 + 1 = 1 of the two-wide
        // result.
        if (src_rot != 0) {
            byte[] newpngimage = new byte[pngimage.length];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    byte b = pngimage[i * width + j];
                    switch (src_rot) {
                        case 1: // rotate 90
                            newpngimage[j * height + (height - 1 - i)] = b;
                            break;

                        case 2: // rotate 180
                            newpngimage[(height - 1 - i) * width + (width - 1 - j)] = b;
                            break;

                        case 3: // rotate 270
                            newpngimage[(width - 1 - j) * height + i] = b;
                            break;

                        default:
                            break;
                    }
                }
            }
            // Quarter turns swap width and height, so the flip and the PNG header use the new row
            // length.
            if ((src_rot == 1) || (src_rot == 3)) {
                int temp = width;
                width = height;
                height = temp;
            }

            pngimage = newpngimage;
        }

        if (fliph_flag != 0) {
            byte[] newpngimage = new byte[pngimage.length];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    switch (fliph_flag) {
                        case 1: // flip vertical
                            newpngimage[(height - 1 - i) * width + j] = pngimage[i * width + j];
                            break;

                        case 2: // flip horizontal
                            newpngimage[i * width + (width - 1 - j)] = pngimage[i * width + j];
                            break;

                        default:
                            break;
                    }
                }
            }

            pngimage = newpngimage;
        }

        try {
            // Bit depth 8 is one byte per pixel.
            byte[] png = PoolMIDlet.pngmake_create(width, height, 8, pngimage, palette, usealpha);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies size bytes at absolute offset start out of the resident buffer, using the same
     * file-to-slot mapping as makeImage. If the range is not in the buffer, the copy throws, the
     * exception is ignored, and an all-zero array is returned.
     */
    public static byte[] getData(int start, int size) {
        int slot = 0;
        int localOffset = -1;
        for (int file = 0; file < PoolMIDlet.fileEnds.length; file++) {
            if (start >= PoolMIDlet.fileEnds[file]) {
                continue;
            }
            if (file == 0) {
                localOffset = start;
            } else {
                localOffset = start - PoolMIDlet.fileEnds[file - 1];
                if (file > PoolMIDlet.fileEnds.length - 4) {
                    slot = file - (PoolMIDlet.fileEnds.length - 3);
                }
            }
            break;
        }
        if (localOffset == -1) {
            localOffset = start - PoolMIDlet.fileEnds[PoolMIDlet.fileEnds.length - 1];
            slot = 2;
        }
        byte[] data = new byte[size];
        try {
            System.arraycopy(PoolMIDlet.resourceData[slot], localOffset, data, 0, size);
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Reads big-endian 16-bit values; j is a byte count and should be even.
     */
    public static short[] getDataS(int start, int size) {
        byte[] adata = PoolMIDlet.getData(start, size);
        short[] as = new short[size >> 1];
        for (int k = 0; k < size; k += 2) {
            as[k >> 1] = (short) (((adata[k] & 0xff) << 8) + (adata[k + 1] & 0xff));
        }

        return as;
    }

    /**
     * Reads size bytes as big-endian 32-bit ints, so size must be a multiple of 4. For example,
     * 7488 bytes give 1872 ints, and 0 bytes give an empty array.
     */
    public static int[] getDataI(int start, int size) {
        byte[] adata = PoolMIDlet.getData(start, size);
        int[] ai = new int[size >> 2];
        for (int k = 0; k < size; k += 4) {
            ai[k >> 2] = ((adata[k] & 0xff) << 24) + ((adata[k + 1] & 0xff) << 16) + ((adata[k + 2] & 0xff) << 8) + (adata[k + 3] & 0xff);
        }

        return ai;
    }

    /**
     * Allocates a blank mutable image of the given width and height.
     */
    public static Image createImage(int width, int height) {
        Image image = Image.createImage(width, height);
        System.gc();
        return image;
    }

    // replaces each "%N" in text[offset..end) with insert_text
    public static char[] insertString(char[] text, int offset, int end, char[] insert_text) {
        // The output is sized for exactly one %N, so the text must contain exactly one. The span
        // is end - offset chars. A 10-char text with a 3-char insert becomes 10 - 2 + 3 = 11
        // chars.
        char[] newtext = new char[(end - offset) - 2 + insert_text.length];
        int cnt = 0;
        for (int i = 0; i < end - offset; i++) {
            // A % in the last position is copied as is.
            if (i != end - offset - 1 && (text[offset + i] == '%') && (text[offset + i + 1] == 'N')) {
                System.arraycopy(insert_text, 0, newtext, cnt, insert_text.length);
                cnt += insert_text.length;
                i++;
            } else {
                newtext[cnt++] = text[offset + i];
            }
        }
        return newtext;
    }

    public static char[] insertString(char[] text, int offset, int end, int insert_number) {
        // Inserts the decimal form of a number.
        return insertString(text, offset, end, String.valueOf(insert_number).toCharArray());
    }

    public static char[] insertString(int entry, char[] text) {
        char[] c = getString(entry).toCharArray();
        return insertString(c, 0, c.length, text);
    }

    public static char[] insertString(int entry, int insert_entry) {
        // Inserts string insert_entry into string entry.
        return insertString(entry, getString(insert_entry).toCharArray());
    }

    public static String getString(int entry) {
        // Loads the current language on first use. entry must be 0 to 332 and gives the chars
        // between stringindex[entry] and stringindex[entry + 1].
        if (stringdata == null) {
            loadLanguage();
        }
        return new String(stringdata, stringindex[entry], stringindex[entry + 1] - stringindex[entry]);
    }

    public static void debug_method_entry(String method_name) {
    }

    // builds an 8-bit palette PNG with an uncompressed deflate stream
    public static byte[] pngmake_create(int width, int height, int bitDepth, byte[] pixeldata, byte[] paletteData, boolean usealpha) {
        // Builds a PNG file in memory for width by height pixels of one byte each: header, palette
        // chunk, optional transparency chunk, one image-data chunk holding a single stored deflate
        // block, and the fixed footer. Each row is prefixed with filter byte 0, so the data is j =
        // (rowBytes + 1) * height bytes. The array size is 80 + j + palette, plus 13 with alpha:
        // 33 for header and CRC, 12 around the palette, 8 before the data, 7 of stream and block
        // header, 4 Adler, 4 CRC and 12 footer.
        int rowBytes = (width * bitDepth + 7) >> 3;

        int j = (rowBytes + 1) * height;
        byte[] newpng = new byte[80 + j + paletteData.length + (usealpha ? 13 : 0)];
        System.arraycopy(pngHeader, 0, newpng, 0, pngHeader.length);
        // Only the low two bytes of the width and height fields are written, so both must stay
        // below 65536.
        newpng[18] = (byte) (width >> 8);
        newpng[19] = (byte) width;
        newpng[22] = (byte) (height >> 8);
        newpng[23] = (byte) height;
        newpng[24] = (byte) bitDepth;
        int curpos = pngHeader.length;

        // The CRCs here cover the bytes just before the write position; these 17 bytes are the
        // header chunk's 4-byte type and its 13-byte body.
        int lengthcrc32 = 17;
        int crc32 = pngmake_crc32(newpng, curpos, lengthcrc32);
        curpos = pngmake_putint32(newpng, curpos, crc32);

        // Palette chunk: length, a four-byte type word, the palette, and a CRC over the type plus
        // the palette.
        lengthcrc32 = paletteData.length;
        curpos = pngmake_putint32(newpng, curpos, lengthcrc32);

        int chunkType = 1347179589;
        curpos = pngmake_putint32(newpng, curpos, chunkType);

        System.arraycopy(paletteData, 0, newpng, curpos, paletteData.length);

        curpos += paletteData.length;
        lengthcrc32 = paletteData.length + 4;
        crc32 = pngmake_crc32(newpng, curpos, lengthcrc32);

        curpos = pngmake_putint32(newpng, curpos, crc32);

        if (usealpha) {
            System.arraycopy(PoolMIDlet.pngTransparencyChunk, 0, newpng, curpos, PoolMIDlet.pngTransparencyChunk.length);
            curpos += PoolMIDlet.pngTransparencyChunk.length;
        }

        // The data chunk's length is the row data plus 11 bytes: 2 of stream header, 5 of block
        // header and 4 of Adler checksum.
        curpos = pngmake_putint32(newpng, curpos, j + 11);

        chunkType = 1229209940;
        curpos = pngmake_putint32(newpng, curpos, chunkType);

        newpng[curpos++] = 120;
        newpng[curpos++] = -38;
        // Block header 1 marks a final stored block. It is followed by its length j and the
        // complement of j, low byte first. A stored block holds at most 65535 bytes, so j must
        // stay within that.
        newpng[curpos++] = 1;
        newpng[curpos++] = (byte) j;
        newpng[curpos++] = (byte) (j >> 8);
        newpng[curpos++] = (byte) ~j;
        newpng[curpos++] = (byte) (~j >> 8);
        for (int y = 0; y < height; y++) {
            newpng[curpos++] = 0;
            System.arraycopy(pixeldata, y * rowBytes, newpng, curpos, rowBytes);
            curpos += rowBytes;
        }
        // The Adler-32 covers the j row bytes just written and is stored big-endian.
        int adler32 = pngmake_adler32(newpng, curpos, j);
        curpos = pngmake_putint32(newpng, curpos, adler32);

        // The chunk CRC spans type (4) + stream header (2) + block header (5) + rows (j) + Adler
        // (4), which is 15 + j bytes.
        int crc32_1 = pngmake_crc32(newpng, curpos, 15 + j);
        curpos = pngmake_putint32(newpng, curpos, crc32_1);

        System.arraycopy(PoolMIDlet.pngFooter, 0, newpng, curpos, PoolMIDlet.pngFooter.length);

        return newpng;
    }

    /**
     * Writes value big-endian at offset and returns the next free offset.
     */
    private static int pngmake_putint32(byte[] newpng, int offset, int value) {
        newpng[offset++] = (byte) (value >> 24);
        newpng[offset++] = (byte) (value >> 16);
        newpng[offset++] = (byte) (value >> 8);
        newpng[offset++] = (byte) value;
        return offset;
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xedb88320 over the lengthcrc32 bytes ending
     * at offset. Each table step is computed bit by bit instead of being looked up. The register
     * starts at all ones, and the complement is returned.
     */
    private static int pngmake_crc32(byte[] newpng, int offset, int lengthcrc32) {
        int crc32 = -1;
        for (int i = offset - lengthcrc32; i < offset; i++) {
            int c = (crc32 ^ newpng[i]) & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }

            crc32 = c ^ (crc32 >>> 8);
        }

        return ~crc32;
    }

    /**
     * Adler-32 over the bytes ending at offset. s1 starts at 1 and adds each byte, s2 adds s1,
     * both modulo 65521, and the result is s2 << 16 plus s1.
     */
    private static int pngmake_adler32(byte[] newpng, int offset, int lengthadler32) {
        int s1 = 1;
        int s2 = 0;
        for (int k = offset - lengthadler32; k < offset; k++) {
            s1 = (s1 + (newpng[k] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
        }

        return (s2 << 16) + s1;
    }

    /**
     * Reads up to two sound blobs, once. The table at 29987 lies in the sixth file, so this must
     * run while that file is resident. The table holds (offset, size) pairs, and a zero size
     * leaves that sound null.
     */
    public static void loadSounds() {
        if (PoolMIDlet.soundData != null) {
            return;
        }
        PoolMIDlet.soundData = new byte[2][];
        int[] soundDimensions = PoolMIDlet.getDataI(29987, 16);

        for (int i = 0; i < 2; i++) {
            if (soundDimensions[(i << 1) + 1] != 0) {
                PoolMIDlet.soundData[i] = getData(soundDimensions[(i << 1)], soundDimensions[(i << 1) + 1]);
            }
        }
    }

    /**
     * Plays sound 0 or 1 through a single reused MIDI Player unless options bit 1 is set.
     * Repeating the current sound restarts the existing player. A different sound stops and closes
     * it and prefetches a new player from the stored bytes. Any failure resets currentSound, so
     * the next call builds a fresh player.
     */
    public static void playSound(byte sound) {
        if ((PoolMIDlet.options & 1) != 0) {
            return;
        }
        try {
            if ((sound != 0) && (sound != 1)) {
                return;
            }
            if (PoolMIDlet.soundPlayers == null) {
                PoolMIDlet.soundPlayers = new Player[2];
            }
            if ((sound == PoolMIDlet.currentSound) && (PoolMIDlet.soundPlayers[0] != null)) {
                PoolMIDlet.soundPlayers[0].start();
            } else {
                if (PoolMIDlet.soundData[sound] != null) {
                    if (PoolMIDlet.soundPlayers[0] != null) {
                        PoolMIDlet.soundPlayers[0].stop();
                        PoolMIDlet.soundPlayers[0].close();
                        PoolMIDlet.soundPlayers[0] = null;
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(PoolMIDlet.soundData[sound]);
                    PoolMIDlet.soundPlayers[0] = Manager.createPlayer(bais, "audio/midi");
                    PoolMIDlet.soundPlayers[0].prefetch();
                    PoolMIDlet.soundPlayers[0].start();
                    PoolMIDlet.currentSound = sound;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PoolMIDlet.currentSound = -1;
        }
    }

    /**
     * Stores a bar's geometry and colours and resets progress to 0 percent.
     */
    public static void newLoadingBar(int width, int height, int frameColour, int fillColour, int y) {
        PoolMIDlet.loadingBar[0] = width;
        PoolMIDlet.loadingBar[1] = height;
        PoolMIDlet.loadingBar[2] = frameColour;
        PoolMIDlet.loadingBar[3] = fillColour;
        PoolMIDlet.loadingBar[4] = y;
        PoolMIDlet.loadingBar[5] = 0;
    }

    /**
     * Draws the frame centred horizontally and fills it 2 pixels inside, percent * (width - 4) /
     * 100 wide, so 50 percent of a 60-pixel bar fills 28 pixels.
     */
    public static void drawLoadingBar(Graphics g) {
        g.setColor(PoolMIDlet.loadingBar[2]);
        g.drawRect(((GameCanvas.screenWidth - PoolMIDlet.loadingBar[0]) >> 1), (PoolMIDlet.loadingBar[4]), PoolMIDlet.loadingBar[0], PoolMIDlet.loadingBar[1]);
        g.setColor(PoolMIDlet.loadingBar[3]);
        g.fillRect((((GameCanvas.screenWidth - PoolMIDlet.loadingBar[0]) >> 1) + 2), (PoolMIDlet.loadingBar[4]) + 2, (PoolMIDlet.loadingBar[5] * (PoolMIDlet.loadingBar[0] - 4)) / 100, PoolMIDlet.loadingBar[1] - 3);
    }
}
