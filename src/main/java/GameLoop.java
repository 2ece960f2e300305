/*
 * Drives the game logic at a fixed 50 ms step from a Timer. Each call to run works off elapsed
 * time in at most two ticks, and each tick syncs pause state with canvas visibility, lets an open
 * message box take all input, finishes hourglass loads, then runs the handler for the current
 * PoolMIDlet.GameStatus. Menu handlers read input through getMenuSelection, which walks the
 * highlight over PoolMIDlet.menu_data rows and returns the picked row. Many handlers leave a
 * screen by setting PoolMIDlet.nextstate and calling changeTo with 37, 51 or 53, whose shared case
 * slides the highlighted item away before entering nextstate. All fields here are static and work
 * alongside the statics of PoolMIDlet and GameCanvas, and the constructor must run before the
 * first tick because tick uses the fields it sets.
 */
import java.util.TimerTask;

/**
 * Implements Constants, which supplies the unqualified maxStakeLimits, winningScores and
 * competitionPrizes used below, since neither this class nor TimerTask declares them.
 */
public final class GameLoop
    extends TimerTask
    implements Constants
{
    /**
     * Owning MIDlet, used by tick to resume or pause the app, to build TextBlock dialogs and to
     * call loadGame during startup loading.
     */
    public static PoolMIDlet midlet;
    /**
     * Canvas whose isShown result is checked at the start of each tick to decide between resuming
     * and pausing.
     */
    public static GameCanvas gameDisplay;
    /**
     * Counts unpaused ticks. It is bumped before the message-box check, so it also advances while
     * a dialog is open, and the loading cases 29 and 30 and the result cases 63 and 64 compare it
     * with fixed tick counts.
     */
    public static int frameCount;
    /**
     * Time of the last tick boundary as a truncated millisecond int, where 0 means no tick has run
     * yet. Only differences are used, and int subtraction wraps, so the truncation does not upset
     * the 50 ms test while ticks stay close together.
     */
    public static int lastTickTime;
    /**
     * Ticks since the stake slider in case 45 last changed a value; once it passes 5 the slider
     * animation frame is set to -1.
     */
    public static int idleTicks = 0;
    /**
     * Consecutive ticks with a choice in case 45; its value picks the stake step size.
     */
    public static int holdTicks = 0;
    /**
     * True while case 76 edits characters of playerName; false while the name screen behaves as a
     * normal menu.
     */
    public static boolean nameEditing = false;
    /**
     * Index of the character being edited in playerName, kept between 0 and 7 by case 76.
     */
    public static int cursorPos = 0;
    /**
     * Eight-slot name buffer where '_' marks an empty slot; the deletion in case 76 appends one
     * '_' for each character it removes, so the length stays 8.
     */
    public static StringBuffer playerName = new StringBuffer("________");
    /**
     * Set for the hourglass block and cleared right after it on the same tick.
     */
    public static boolean inHourglass = false;
    /**
     * Requests a switch to state 18, which tick carries out on the next unpaused tick with no
     * message box open, before the state switch runs.
     */
    public static boolean pendingMenuChange = false;

    /**
     * Stores the owner in the static midlet field and copies PoolMIDlet.game into gameDisplay.
     * PoolMIDlet.game must already be set, because tick calls gameDisplay.isShown on its first
     * run.
     */
    public GameLoop(PoolMIDlet owner)
    {
        midlet = owner;
        gameDisplay = PoolMIDlet.game;
    }

    /**
     * Runs up to two logic ticks per timer call to hold a 50 ms step, then refreshes key state and
     * sleeps. The method is synchronized on this instance, so overlapping calls on the same task
     * cannot tick at the same time.
     */
    public final synchronized void run()
    {
        // Read once, so time spent inside tick does not count toward extra ticks in this call.
        int now = (int)System.currentTimeMillis();
        // ticking is true only while this call's ticks run.
        PoolMIDlet.ticking = true;
        int tickCount = 0;
        // Catch up with at most two 50 ms ticks per timer call
        while ((lastTickTime == 0 || (now - lastTickTime) >= 50) && tickCount < 2)
        {
            tick();
            // On the first call the boundary is set to the clock instead of being advanced by 50,
            // and the loop then stops because now was read before it.
            if (lastTickTime == 0) lastTickTime = (int)System.currentTimeMillis();
            else lastTickTime+=50;
            tickCount++;
            // After the second tick the boundary jumps to the clock, dropping any further backlog.
            // Example: when 130 ms behind, the first tick moves the boundary 50 ms ahead and
            // leaves 80 ms, the second tick runs, and the remaining 30 ms are discarded instead of
            // being worked off later.
            if (tickCount == 2) lastTickTime = (int)System.currentTimeMillis();
        }
        PoolMIDlet.ticking = false;
        // Key state is refreshed once per timer call, after the ticks and not between them.
        GameCanvas.updateKeys();
        // Sleeping inside run holds the Timer thread for 70 ms, so no scheduled run on that Timer
        // can start during it; any exception, such as an interrupt, is ignored.
        try { Thread.sleep(70); } catch (Exception ex) { }
    }

    /**
     * Order matters here: pause sync first, then the modal message box, the hourglass loads, the
     * pending menu change and finally the state handler. Each early return skips everything after
     * it.
     */
    private static void tick()
    {
        // Calls startApp when the app is paused but the canvas is shown, and pauseApp when it is
        // running but the canvas is hidden.
        if (PoolMIDlet.paused) {
            if (gameDisplay.isShown()) midlet.startApp();
        } else {
            if (!gameDisplay.isShown())
                midlet.pauseApp();
        }
        // paused is read again because startApp or pauseApp may have just changed it.
        if (PoolMIDlet.paused) return;
        frameCount++;

        int choice;
        int limit;
        String debugText;

        // An open message box is modal: this block handles only its scrolling and dismissal and
        // then returns, so neither the hourglass work nor the state handler runs while it is open.
        if (PoolMIDlet.messageBox != null)
        {
            // Advanced on every tick, whether or not a key is held.
            PoolMIDlet.messageBox.scrollOffset++;
            // Buttons 8 or 13 scroll one way and 2 or 12 the other; because of the else, the first
            // pair wins if both are held.
            if (PoolMIDlet.pressed_buttons[8] || PoolMIDlet.pressed_buttons[13])
            {
                PoolMIDlet.messageBox.increaseScroll();
            }
            else
            {
                if (PoolMIDlet.pressed_buttons[2] || PoolMIDlet.pressed_buttons[12])
                {
                    PoolMIDlet.messageBox.decreaseScroll();
                }
            }

            if (PoolMIDlet.pressed_buttons[16] || PoolMIDlet.pressed_buttons[5] || PoolMIDlet.pressed_buttons[18])
            {
                // The soft keys are restored from menuFooter and messageText before the box is
                // dropped, so the screen underneath gets its footer labels back.
                PoolMIDlet.pressedAnyKey();
                PoolMIDlet.softKeyLeft = PoolMIDlet.menuFooter;
                PoolMIDlet.softKeyRight = PoolMIDlet.messageText;
                PoolMIDlet.messageBox = null;
            }
            return;
        }
            
        // flags[17] and flags[18] each request one load done under the hourglass. Each flag is
        // cleared before its work so the request runs once, and both paths end by hiding the
        // hourglass.
        if (PoolMIDlet.hourglassdisplayed)
        {
            inHourglass = true;
            
            if (GameCanvas.flags[17])
            {
                GameCanvas.flags[17] = false;
                GameCanvas.loadGameImages();

                // When the game is already in state 19, the view is recentred on the ball indexed
                // by state[5], or on ball 0 if that index is negative.
                if (PoolMIDlet.GameStatus == 19)
                {
                    // Ball coordinates are shifted right by 8, dividing them by 256, before
                    // scaleToScreen, and the offset is minus that position plus half the screen.
                    // Example: a scaled x of 300 on a 240 px screen gives state[1] = -300 + 120 =
                    // -180.
                    GameCanvas.state[1] = -GameCanvas.scaleToScreen(GameCanvas.ballX2[GameCanvas.state[5] >= 0 ? GameCanvas.state[5] : 0] >> 8) + (GameCanvas.screenWidth >> 1);
                    GameCanvas.state[2] = -GameCanvas.scaleToScreen(GameCanvas.ballY2[GameCanvas.state[5] >= 0 ? GameCanvas.state[5] : 0] >> 8) + (GameCanvas.screenHeight >> 1);
                    // Only the far edge is clamped: a negative offset may not pass screen size
                    // minus the scaled table size. If scaleToScreen(TABLE_H) were 400 on a 320 px
                    // screen, the lowest allowed value would be -80.
                    if (GameCanvas.state[2] <= 0)
                    {
                        limit = -GameCanvas.scaleToScreen(GameCanvas.TABLE_H) + GameCanvas.screenHeight;
                        if (GameCanvas.state[2] < limit)GameCanvas.state[2] = limit;
                    }
                    if (GameCanvas.state[1] <= 0)
                    {
                        limit = -GameCanvas.scaleToScreen(GameCanvas.TABLE_W) + GameCanvas.screenWidth;
                        if (GameCanvas.state[1] < limit)GameCanvas.state[1] = limit;
                    }
                    // state[19] becomes 14, the value case 49 tests before it resets state[19].
                    GameCanvas.state[19] = 14;
                }
                else
                {
                    // Entering play from another state: with a non-zero game_mode, bit 0x40 is set
                    // and both state and game are saved. Case 26 reloads state only when that bit
                    // is set.
                    if (PoolMIDlet.game_mode != 0)
                    {
                        PoolMIDlet.options |= 0x40;
                        GameCanvas.saveState();
                        PoolMIDlet.saveGame();
                    }
                    PoolMIDlet.GameStatus = 19;
                    PoolMIDlet.pressedAnyKey();
                }
                PoolMIDlet.displayhourglass(false);

                // The popup opens after the hourglass is hidden, and is skipped when state[10] is
                // 2.
                if (GameCanvas.state[10] != 2) GameCanvas.openPopup(299, -1);
            }
            // Same pattern as flags[17], but for the zoomed-out images. Inside play it clears
            // flags[3] and resets state[19] to 0 instead of recentring; outside play it saves and
            // enters play as the flags[17] path does.
            if (GameCanvas.flags[18])
            {
                GameCanvas.flags[18] = false;
                GameCanvas.loadZoomedOutImages();

                if (PoolMIDlet.GameStatus == 19)
                {
                    GameCanvas.flags[3] = false;
                    GameCanvas.loadZoomedOutImages();
                    GameCanvas.state[19] = 0;
                }
                else
                {
                    if (PoolMIDlet.game_mode != 0)
                    {
                        PoolMIDlet.options |= 0x40;
                        GameCanvas.saveState();
                        PoolMIDlet.saveGame();
                    }
                    PoolMIDlet.GameStatus = 19;
                    PoolMIDlet.pressedAnyKey();
                }
                PoolMIDlet.displayhourglass(false);
            }

        }
        // Cleared on every tick that gets past the message box, whether or not the hourglass block
        // ran.
        inHourglass = false;

        // The pending change runs before the switch reads GameStatus.
        if (pendingMenuChange)
        {
            PoolMIDlet.changeTo(18);
            pendingMenuChange = false;
        }
        // Each case is one screen's handler. States without a case fall to default, which still
        // runs getMenuSelection so the highlight moves and the marquees scroll.
        switch (PoolMIDlet.GameStatus)
        {
            // Main menu. Choices 4 and 5 open a message box in place; every other result,
            // including choices outside 1 to 7, leaves through changeTo(37) toward nextstate.
            case 1:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1)
                        PoolMIDlet.nextstate = 59;
                    if (choice == 2)
                    {
                        // Choice 2 sets game_mode 3, clears flags[10] and sets state[11] to -1
                        // before heading to state 4.
                        PoolMIDlet.game_mode = 3;
                        GameCanvas.flags[10] = false;
                        GameCanvas.state[11] = -1;
                        PoolMIDlet.nextstate = 4;
                    }
                    if (choice == 3)
                        PoolMIDlet.nextstate = 14;
                    if (choice == 4)
                    {
                        PoolMIDlet.pressedAnyKey();
                        PoolMIDlet.messageBox = new TextBlock(midlet);
                        PoolMIDlet.messageBox.showDialogString(309, GameCanvas.screenWidth, 3, -1);
                    }
                    if (choice == 5)
                    {
                        PoolMIDlet.pressedAnyKey();
                        PoolMIDlet.messageBox = new TextBlock(midlet);
                        PoolMIDlet.messageBox.showDialog("Trickshot Pool v" + PoolMIDlet.version + " - " + PoolMIDlet.getString(319), GameCanvas.screenWidth, -1);
                    }
                    if (choice == 6) PoolMIDlet.nextstate = 8;
                    if (choice == 7)
                    {
                        PoolMIDlet.stateOnQuitReject = 2;
                        PoolMIDlet.nextstate = 81;
                    }
                    // Choices 4 and 5 are left out because their message box is now modal and the
                    // screen must stay in place beneath it.
                    if (choice != 5 && choice != 4)PoolMIDlet.changeTo(37);
                }
                break;

            // Slide-in animation shared by these states. Once the screen has been rendered, each
            // item offset grows by 20 per tick up to half the screen width, and the screen
            // switches to nextstate when item 0 reaches that cap.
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
                if (PoolMIDlet.rendered)
                {
                    for (int i = 0; i < PoolMIDlet.menuitemoffsets.length; i++)
                    {
                        PoolMIDlet.menuitemoffsets[i] += 20;
                        // Example: on a 240 px screen the cap is 120, so an offset of 110 becomes
                        // 130 and is clamped to 120.
                        if (PoolMIDlet.menuitemoffsets[i] > GameCanvas.screenWidth >> 1)PoolMIDlet.menuitemoffsets[i] = GameCanvas.screenWidth >> 1;
                    }
                    // Only item 0 is tested, so other items may still be short of the cap when the
                    // switch happens.
                    if (PoolMIDlet.menuitemoffsets[0] == GameCanvas.screenWidth >> 1) PoolMIDlet.changeTo(PoolMIDlet.nextstate);
                    break;
                }
                break;

            // Game-type menu. Choice 1 picks type 50 and goes to 33; choices 2 and 3 clear
            // state[50] and pick type 43 or 44 for state 21. Any other choice still leaves through
            // changeTo(37) with nextstate unchanged.
            case 3:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1)
                    {
                        PoolMIDlet.gametype = 50;
                        PoolMIDlet.nextstate = 33;
                    }
                    else
                    {
                        if (choice == 2)
                        {
                            GameCanvas.state[50] = 0;
                            PoolMIDlet.gametype = 43;
                            PoolMIDlet.nextstate = 21;
                        }
                        else
                        {
                            if (choice == 3)
                            {
                                GameCanvas.state[50] = 0;
                                PoolMIDlet.gametype = 44;
                                PoolMIDlet.nextstate = 21;
                            }
                        }
                    }
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Choices 1 and 2 pick types 43 and 44; any other choice returns to state 59.
            case 5:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1)
                    {
                        PoolMIDlet.gametype = 43;
                        PoolMIDlet.nextstate = 21;
                    }
                    else
                    {
                        if (choice == 2)
                        {
                            PoolMIDlet.gametype = 44;
                            PoolMIDlet.nextstate = 21;
                        }
                        else
                        {
                            PoolMIDlet.nextstate = 59;
                        }
                    }
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Tier menu. menu_data holds four ints per row, so length >> 2 is the row count and
            // one less is the last row, the back item. With 24 ints there are 6 rows, and choice 5
            // goes back to state 2. Other choices select tier choice - 1 and go to 69.
            case 7:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == (PoolMIDlet.menu_data.length >> 2) - 1)
                    {
                        PoolMIDlet.nextstate = 2;
                    }
                    else
                    {
                        PoolMIDlet.tierIndex = choice - 1;
                        PoolMIDlet.nextstate = 69;
                    }
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Tier browser. When none of buttons 15, 6, 14 or 4 is held it acts as a menu; when
            // one is held it steps tierIndex and rebuilds the screen through changeTo(9).
            case 9:
                if (!PoolMIDlet.pressed_buttons[15] && !PoolMIDlet.pressed_buttons[6] && !PoolMIDlet.pressed_buttons[14] && !PoolMIDlet.pressed_buttons[4])
                {
                    if ((choice = getMenuSelection()) >= 1)
                    {
                        debugText = "tm = " + choice + " line: " + 0;
                        if (choice == (PoolMIDlet.menu_data.length >> 2) - 1)
                        {
                            debugText = "Glark! - " + PoolMIDlet.menu_highlight;
                            PoolMIDlet.nextstate = 59;
                            PoolMIDlet.changeTo(51);
                        }
                        else
                        {
                            // A tier marked -1 cannot be entered unless game_mode is 0, and the
                            // break leaves the screen as it is.
                            if (PoolMIDlet.tier_states[PoolMIDlet.tierIndex] == -1 && PoolMIDlet.game_mode != 0)break;
                            PoolMIDlet.nextstate = 50;
                            PoolMIDlet.changeTo(51);
                        }
                    }
                    break;
                }
                // Buttons 14 and 4 step back and 15 and 6 step forward; the list scroll is reset
                // for the new tier.
                PoolMIDlet.menuScrollOffset = 0;
                if (!PoolMIDlet.pressed_buttons[14] && !PoolMIDlet.pressed_buttons[4])
                {
                    PoolMIDlet.tierIndex++;
                    // Clamped, not wrapped: with 5 tiers, index 4 plus 1 becomes 5 and is put back
                    // to 4.
                    PoolMIDlet.tierIndex = PoolMIDlet.tierIndex == PoolMIDlet.tier_states.length ? PoolMIDlet.tier_states.length - 1 : PoolMIDlet.tierIndex;
                } else
                {
                    PoolMIDlet.tierIndex--;
                    PoolMIDlet.tierIndex = PoolMIDlet.tierIndex < 0 ? 0 : PoolMIDlet.tierIndex;
                }
                PoolMIDlet.changeTo(9);
                PoolMIDlet.pressedAnyKey();
                break;

            // Settings menu. Choices 1, 2 and 3 flip bits 1, 0x10 and 0x20 of options (set when
            // clear, cleared when set), rebuild the screen, put the highlight back on the toggled
            // row and save the settings.
            case 13:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1)
                    {
                        if ((PoolMIDlet.options & 1) == 0) PoolMIDlet.options |= 1;
                        else PoolMIDlet.options &= ~1;
                        PoolMIDlet.changeTo(13);
                        // Set after changeTo(13), so the cursor stays on the toggled row whatever
                        // the rebuild left there.
                        PoolMIDlet.menu_highlight = choice;
                        PoolMIDlet.saveSettings();
                        PoolMIDlet.pressedAnyKey();
                    }
                    if (choice == 2)
                    {
                        if ((PoolMIDlet.options & 0x10) == 0) PoolMIDlet.options |= 0x10;
                        else PoolMIDlet.options &= ~0x10;
                        PoolMIDlet.changeTo(13);
                        PoolMIDlet.menu_highlight = choice;
                        PoolMIDlet.saveSettings();
                        PoolMIDlet.pressedAnyKey();
                    }
                    if (choice == 3)
                    {
                        if ((PoolMIDlet.options & 0x20) == 0) PoolMIDlet.options |= 0x20;
                        else PoolMIDlet.options &= ~0x20;
                        PoolMIDlet.changeTo(13);
                        PoolMIDlet.menu_highlight = choice;
                        PoolMIDlet.saveSettings();
                        PoolMIDlet.pressedAnyKey();
                    }
                }
                break;

            // In-game menu. Choice 1 returns to state 52. Choice 2 also opens a popup, text 295
            // when trickshotIndex is -2 and 294 otherwise. Choice 3 asks to quit through 78, with
            // 18 as the reject target and 80 as the abort target, the two values case 77 reads.
            case 16:
                if ((choice = getMenuSelection()) != -1)
                {   
                    if (choice == 1)
                    {
                        PoolMIDlet.nextstate = 52;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 2)
                    {
                        GameCanvas.popupDialog = new TextBlock(midlet);
                        GameCanvas.popupDialog.showDialogString(GameCanvas.trickshotIndex == -2 ? 295 : 294, GameCanvas.screenWidth, 3, -1);
                        PoolMIDlet.nextstate = 52;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 3)
                    {
                        PoolMIDlet.nextstate = 78;
                        PoolMIDlet.stateOnQuitReject = 18;
                        PoolMIDlet.stateOnAbort = 80;
                        PoolMIDlet.changeTo(37);
                    }
                }
                break;

            // During play all logic runs in GameCanvas.update.
            case 19:
                GameCanvas.update();
                break;

            // Shot-count menu. Choice 4 goes back, to 6 in game_mode 1 and to 4 otherwise. Other
            // positive choices set an odd shot count of choice * 2 - 1, so choice 1 gives 1, 2
            // gives 3 and 3 gives 5.
            case 20:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 4)
                    {
                        if (PoolMIDlet.game_mode == 1)
                            PoolMIDlet.nextstate = 6;
                        else
                        {
                            PoolMIDlet.nextstate = 4;
                        }
                        PoolMIDlet.changeTo(37);
                    }
                    else
                    {
                        if (choice > 0)
                        {
                            PoolMIDlet.shotIndex = 0;
                            PoolMIDlet.totalShots = (choice << 1) - 1;
                            // shotIndex and wonShots start from zero. game_mode 1 continues to
                            // opponent selection in 24, and other modes go straight to gametype.
                            if (PoolMIDlet.game_mode == 1)
                                PoolMIDlet.nextstate = 24;
                            else
                            {
                                PoolMIDlet.nextstate = PoolMIDlet.gametype;
                            }
                            PoolMIDlet.wonShots = 0;
                            PoolMIDlet.changeTo(37);
                        }
                    }
                }
                break;

            // Opponent menu. The last row returns to 21 through 53, and a row whose
            // opponent_states entry is -1 is ignored. Otherwise opponentIndex is set and state[11]
            // gets the 1-based index, so opponent 0 is stored as 1.
            case 24:
                if ((choice = getMenuSelection()) >= 1)
                {
                    if (choice == (PoolMIDlet.menu_data.length >> 2) - 1)
                    {
                        PoolMIDlet.nextstate = 21;
                        PoolMIDlet.changeTo(53);
                    }
                    else if (PoolMIDlet.opponent_states[choice - 1] != -1)
                    {
                        PoolMIDlet.opponentIndex = choice - 1;
                        GameCanvas.state[11] = PoolMIDlet.opponentIndex + 1;
                        PoolMIDlet.nextstate = 46;
                        PoolMIDlet.changeTo(53);
                    }
                }
                break;

            // Continue menu. A choice made while button 19 is held is not acted on here; the block
            // below sends it to the quit prompt at 81, which returns to 27 on reject.
            case 26:
                if ((choice = getMenuSelection()) != -1 && !PoolMIDlet.pressed_buttons[19])
                {
                    debugText = "Continue menu choice = " + choice;
                    if (choice == 1)
                    {
                        debugText = "Continue - midlet.option_flags & Option_SavedState = " + (PoolMIDlet.options & 0x40);
                        // A saved state is loaded only when bit 0x40 is set, and state[52] then
                        // picks where play resumes. A value of 1 means 68, another positive value
                        // is used as the state itself (case 67 stores its target there), and
                        // otherwise flags[25] means 54 and a clear flag means 52.
                        if ((PoolMIDlet.options & 0x40) != 0)
                        {
                            GameCanvas.loadState();
                            if (GameCanvas.state[52] == 1)
                                PoolMIDlet.nextstate = 68;
                            else if (GameCanvas.state[52] > 0)
                            {
                                PoolMIDlet.nextstate = GameCanvas.state[52];
                                debugText = "midlet.game.gsints[GSINT_in_double_or_quits_menu] = " + GameCanvas.state[52];
                            }
                            else if (GameCanvas.flags[25])
                                PoolMIDlet.nextstate = 54;
                            else
                                PoolMIDlet.nextstate = 52;
                        }
                        else
                            PoolMIDlet.nextstate = 2;
                        debugText = "nextstate (having loaded state)  = " + PoolMIDlet.nextstate;
                    }
                    else if (choice == 2)
                        PoolMIDlet.nextstate = 66;
                    PoolMIDlet.changeTo(37);
                }
                if (PoolMIDlet.pressed_buttons[19])
                {
                    PoolMIDlet.stateOnQuitReject = 27;
                    PoolMIDlet.changeTo(81);
                }
                break;

            // Competition setup. When the last entry of ballStates is not -1, the match starts as
            // soon as ballFlashTimer is -1; until then the tick only waits.
            case 28:
                if (PoolMIDlet.ballStates[PoolMIDlet.ballStates.length - 1] != -1)
                {
                    debugText = "GS_TrickshotMenuComp - pre-change = " + PoolMIDlet.opponent_states[0];
                    if (PoolMIDlet.ballFlashTimer == -1)
                    {
                        debugText = "GS_TrickshotMenuComp - 0 = " + PoolMIDlet.opponent_states[0];
                        PoolMIDlet.totalShots = PoolMIDlet.ballStates.length;
                        debugText = "GS_TrickshotMenuComp - 1 = " + PoolMIDlet.opponent_states[0];
                        PoolMIDlet.shotIndex = 0;
                        debugText = "GS_TrickshotMenuComp - 2 = " + PoolMIDlet.opponent_states[0];
                        PoolMIDlet.playerScores[0] = 0;
                        debugText = "GS_TrickshotMenuComp - 3 = " + PoolMIDlet.opponent_states[0];
                        PoolMIDlet.option_unlocked = false;

                        // The entry fee is taken from stake only while the tier is 0, and marking
                        // it 1 means a later entry into the same tier is not charged again.
                        if (PoolMIDlet.tier_states[PoolMIDlet.tierIndex] == 0)
                        {
                            PoolMIDlet.stake -= PoolMIDlet.competition_entry_fees[PoolMIDlet.tierIndex];
                            PoolMIDlet.tier_states[PoolMIDlet.tierIndex] = 1;
                        }
                        debugText = "GS_TrickshotMenuComp - almost-change = " + PoolMIDlet.opponent_states[0];
                        PoolMIDlet.changeTo(50);
                        break;
                    }
                    break;
                }
                // While the last slot is -1, a menu pick goes to 51, whose exit code places the
                // picked table in the first free slot.
                if ((choice = getMenuSelection()) >= 1)
                    PoolMIDlet.changeTo(51);
                break;

            // Startup loading. The bar shows progress as a percentage of 40 ticks, so frameCount
            // 20 gives 100 * 20 / 40 = 50. The remaining resources load once, at tick 4, and the
            // next stage starts after tick 40.
            case 29:
                PoolMIDlet.loadingBar[5] = 100 * frameCount / 40;
                if (frameCount == 4)
                {
                    PoolMIDlet.loadOtherStuff();
                } else
                {
                    if (frameCount > 40)
                    {
                        PoolMIDlet.changeTo(30);
                    }
                }
                break;

            // Second stage, over 60 ticks. At the end a new loading bar is set up and state 75
            // loads the images.
            case 30:
                PoolMIDlet.loadingBar[5] = 100 * frameCount / 60;
                if (frameCount > 60)
                {
                    PoolMIDlet.newLoadingBar(60, 10, 16777215, 16777215, (GameCanvas.screenHeight >> 1) - 3);
                    PoolMIDlet.changeTo(75);
                }
                break;

            // Tier selection for several modes. A choice up to the tier count selects that tier;
            // any higher row is the back item, which goes to 59 in game_mode 2 and to 4 otherwise.
            case 32:
                if ((choice = getMenuSelection()) >= 1)
                {
                    if (choice <= PoolMIDlet.tier_states.length)
                    {
                        PoolMIDlet.tierIndex = choice - 1;
                        if (PoolMIDlet.game_mode != 3)
                            PoolMIDlet.nextstate = 60;
                        else
                        {
                            // The table count for a tier is the gap between its offset and the
                            // next tier's. The last tier uses the total table count,
                            // trickshot_tables.length / 72 since each table takes 72 entries,
                            // minus its own offset. Example: offsets 1 and 5 for tiers 0 and 1
                            // give tier 0 four tables.
                            PoolMIDlet.ballStates = new int[PoolMIDlet.tierIndex == PoolMIDlet.tier_offsets.length - 1 ? (PoolMIDlet.trickshot_tables.length / 72) - PoolMIDlet.tier_offsets[PoolMIDlet.tier_offsets.length - 1] : PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex + 1] - PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex]];
                            PoolMIDlet.ballScores = new int[PoolMIDlet.ballStates.length];
                            // Hit counts get two rows of one entry per table, and the shot totals
                            // get two entries each.
                            PoolMIDlet.ballHits = new int[2][PoolMIDlet.ballStates.length];
                            PoolMIDlet.shotsTaken = new int[2];
                            PoolMIDlet.shotsMade = new int[2];
                            for (int i = 0; i < PoolMIDlet.ballStates.length; i++)
                            {
                                PoolMIDlet.ballStates[i] = i;
                                // tier_offsets is read as 1-based here: a tier at offset 1 with
                                // four tables takes its scores from entries 0 to 3.
                                PoolMIDlet.ballScores[i] = PoolMIDlet.trickshot_table_max_scores[PoolMIDlet.tier_offsets[PoolMIDlet.tierIndex] - 1 + i];
                            }
                            PoolMIDlet.totalShots = PoolMIDlet.ballStates.length;
                            PoolMIDlet.shotIndex = 0;
                            PoolMIDlet.playerScores[0] = 0;
                            PoolMIDlet.playerScores[1] = 0;
                            PoolMIDlet.option_unlocked = false;
                            GameCanvas.state[50] = 1;
                            GameCanvas.state[24] = 0;
                            PoolMIDlet.nextstate = 50;
                        }
                    }
                    else
                    {
                        if (PoolMIDlet.game_mode == 2)
                            PoolMIDlet.nextstate = 59;
                        else
                            PoolMIDlet.nextstate = 4;
                    }

                    PoolMIDlet.changeTo(37);
                }
                break;

            // Exit animation shared by these states. The highlighted item slides 40 per tick, and
            // once it passes the screen width plus half its first line width plus 150, or if
            // nothing is highlighted, the screen acts. Example: width 240 and a 100 px line need
            // an offset of at least 440.
            case 37:
            case 51:
            case 53:
                if (PoolMIDlet.menu_highlight != -1)
                    PoolMIDlet.menuitemoffsets[PoolMIDlet.menu_highlight] += 40;

                if (PoolMIDlet.menu_highlight == -1 || (PoolMIDlet.menuitemoffsets[PoolMIDlet.menu_highlight] >= GameCanvas.screenWidth + (PoolMIDlet.text_entries[PoolMIDlet.menu_highlight].getLineWidth(0) >> 1) + 150))
                {
                    if (PoolMIDlet.GameStatus == 51)
                    {
                        // In game_mode 2, leaving through 51 fills or empties competition slots
                        // starting from the first -1 slot. Picking the back row, or having no
                        // highlight, undoes the slot before it, or goes back to 33 when the first
                        // slot is still empty. If no slot is -1, nothing changes.
                        if (PoolMIDlet.game_mode == 2)
                        {
                            for (int i = 0; i < PoolMIDlet.ballStates.length; i++)
                            {
                                if (PoolMIDlet.ballStates[i] == -1)
                                {
                                    if (PoolMIDlet.menu_highlight == (PoolMIDlet.menu_data.length >> 2) - 1 || PoolMIDlet.menu_highlight < 0)
                                    {
                                        if (i == 0)
                                        {
                                            PoolMIDlet.changeTo(33);
                                        } else
                                        {
                                            // The undo doubles the max score that the pick halved,
                                            // clears the slot, then sets GameStatus to 28
                                            // directly, so the screen is not rebuilt.
                                            PoolMIDlet.tableMaxScores[PoolMIDlet.ballStates[i - 1]] <<= 1;
                                            PoolMIDlet.ballScores[i - 1] = 0;
                                            PoolMIDlet.ballStates[i - 1] = -1;
                                            PoolMIDlet.ballFlashTimer = 2;
                                            PoolMIDlet.GameStatus = 28;
                                            if (PoolMIDlet.menu_highlight < 0) PoolMIDlet.menu_highlight = 1;
                                        }
                                        break;
                                    }
                                    debugText = "Bootch! " + PoolMIDlet.menu_highlight;
                                    // Menu row r stores table r - 1 in the slot at its current max
                                    // score and halves that max. Example: max 800 gives the slot
                                    // 800 and leaves 400; picking it again scores 400 and leaves
                                    // 200; undoing that pick doubles 200 back to 400.
                                    PoolMIDlet.ballStates[i] = PoolMIDlet.menu_highlight - 1;
                                    PoolMIDlet.ballScores[i] = PoolMIDlet.tableMaxScores[PoolMIDlet.ballStates[i]];
                                    PoolMIDlet.tableMaxScores[PoolMIDlet.ballStates[i]] >>= 1;
                                    PoolMIDlet.ballFlashTimer = 2;
                                    PoolMIDlet.GameStatus = 28;
                                    break;
                                }
                            }
                        } else
                        {
                            PoolMIDlet.changeTo(PoolMIDlet.nextstate);
                        }
                    }
                    else if (PoolMIDlet.GameStatus == 53)
                    {
                        // Before state 21 is entered through 53, its menu screen is built with
                        // makeMenuScreen(2, 1).
                        if (PoolMIDlet.nextstate == 21)
                            PoolMIDlet.makeMenuScreen(2, 1);
                        PoolMIDlet.changeTo(PoolMIDlet.nextstate);
                    }
                    else
                    {
                        // State 37 clears state[52] and returns, ending the tick right after the
                        // change.
                        GameCanvas.state[52] = 0;
                        PoolMIDlet.changeTo(PoolMIDlet.nextstate);
                        return;
                    }
                }
                break;

            // Stake slider. Choices 1 and 2 move stake between stakeRemainder and stakeSpent, with
            // the highlight deciding the direction; 3 starts play and 4 returns to opponent
            // selection. While stakeSpent is below this opponent's minimum, only choice 2 acts,
            // returning to 24.
            case 45:
            	// holdTicks counts consecutive ticks with input. It resets to 0 on a tick with no
            	// choice, so holding a key speeds up the stake change.
            	idleTicks++;
            	holdTicks++;	
            	if (idleTicks>5) {
            		PoolMIDlet.sliderFrame = -1;
            	}
            	choice = getMenuSelection();
                if (PoolMIDlet.stakeSpent >= PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex])
                {
                    if (choice != -1)
                    {
                        if (choice == 1 || choice == 2)
                        {
                            int step;
                            // Step by hold length: holdTicks 1 gives 1, 2 to 9 give 0, 10 to 49
                            // give 10, and 50 or more give 50.
                            if (holdTicks==1) step=1;
                            else if (holdTicks>1 && holdTicks<10) step=0;
                            else if (holdTicks>=10 && holdTicks<50)step=10;
                            else step = 50;
                            if (PoolMIDlet.menu_highlight == 1) {  // Increase
                                // Raising is capped both by the money left and by maxStakeLimits for
                                // this opponent. Any overshoot goes back to the other side, so
                                // stakeSpent + stakeRemainder stays constant. For example,
                                // remainder 30, spent 100 and step 50 end as spent 130 and
                                // remainder 0.
                                if (PoolMIDlet.stakeRemainder > 0 && PoolMIDlet.stakeSpent < maxStakeLimits[PoolMIDlet.opponentIndex])
                                {
                                    PoolMIDlet.stakeRemainder -= step;
                                    PoolMIDlet.stakeSpent += step;
                                    if (PoolMIDlet.stakeRemainder < 0)
                                    {
                                        PoolMIDlet.stakeSpent += PoolMIDlet.stakeRemainder;
                                        PoolMIDlet.stakeRemainder = 0;
                                    }
                                    if (PoolMIDlet.stakeSpent > maxStakeLimits[PoolMIDlet.opponentIndex])
                                    {
                                        PoolMIDlet.stakeRemainder += PoolMIDlet.stakeSpent - maxStakeLimits[PoolMIDlet.opponentIndex];
                                        PoolMIDlet.stakeSpent = maxStakeLimits[PoolMIDlet.opponentIndex];
                                    }
                                    PoolMIDlet.sliderFrame = 0;
                                    idleTicks = 0;
                                }
                            }
                            else if (PoolMIDlet.stakeSpent > PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex])
                            {
                                // Lowering stops at min_stake_limits for this opponent, and the
                                // overshoot is taken back from stakeRemainder. Example: minimum
                                // 100, spent 105, step 10: spent drops to 95, is set back to 100,
                                // and the remainder gains only 5.
                                PoolMIDlet.stakeRemainder += step;
                                PoolMIDlet.stakeSpent -= step;
                                if (PoolMIDlet.stakeSpent < PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex])
                                {
                                    PoolMIDlet.stakeRemainder -= PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex] - PoolMIDlet.stakeSpent;
                                    PoolMIDlet.stakeSpent = PoolMIDlet.min_stake_limits[PoolMIDlet.opponentIndex];
                                }
                                PoolMIDlet.sliderFrame = 0;
                                idleTicks = 0;
                            }
                            // The stake label is rebuilt from string 236 and the current
                            // stakeSpent.
                            PoolMIDlet.text_entries[0].layout(PoolMIDlet.getString(236) + PoolMIDlet.stakeSpent, 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
                        }
                        else if (choice == 3)
                        {
                            // Starting play clears flags[22], which case 67 sets when the stake is
                            // doubled.
                            GameCanvas.flags[22] = false;
                            PoolMIDlet.option_unlocked = false;
                            PoolMIDlet.nextstate = PoolMIDlet.gametype;
                            PoolMIDlet.changeTo(37);
                        }
                        else if (choice == 4)
                        {
                            PoolMIDlet.nextstate = 24;
                            PoolMIDlet.changeTo(37);
                        }
                        else
                        {
                        	holdTicks=0;
                        }
                    }
                    else {
                    	holdTicks=0;
                    }
                }
                else if (choice == 2)
                {
                    PoolMIDlet.nextstate = 24;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Menu shown from play. Choices 2 and 3 set or clear flags[19] and reset state[19]
            // unless it is 14, in which case choice 2 clears flags[3] instead. Choices 4 and 5 go
            // to the table save and load screens and return before the shared exit to 52. Choice 7
            // clears bit 0x40, saves and leaves to 59.
            case 49:
                if ((choice = getMenuSelection()) > 0 && choice < 7)
                {
                    switch (choice)
                    {
                        case 2:
                            if (GameCanvas.state[19] != 14)
                                GameCanvas.state[19] = 0;
                            else
                                GameCanvas.flags[3] = false;
                            GameCanvas.flags[19] = true;
                            break;
                        case 3:
                            if (GameCanvas.state[19] != 14)
                                GameCanvas.state[19] = 0;
                            GameCanvas.flags[19] = false;
                            break;
                        case 4:
                            PoolMIDlet.nextstate = 71;
                            PoolMIDlet.changeTo(37);
                            return;
                        case 5:
                            PoolMIDlet.nextstate = 72;
                            PoolMIDlet.changeTo(37);
                            return;
                        case 6:
                            // Choice 6 opens popup text 302, then falls through to the shared exit
                            // back to play.
                            GameCanvas.popupDialog = new TextBlock(midlet);
                            GameCanvas.popupDialog.showDialogString(302, GameCanvas.screenWidth, 3, -1);
                            break;
                        default:
                            break;
                    }
                    PoolMIDlet.nextstate = 52;
                    PoolMIDlet.changeTo(37);
                }
                else if (choice == 7)
                {
                    PoolMIDlet.options &= ~0x40;
                    PoolMIDlet.saveGame();
                    PoolMIDlet.nextstate = 59;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Only choice 2 acts: it clears flags[25], the flag case 26 uses to resume at 54, and
            // replays gametype through 51.
            case 55:
                if (getMenuSelection() == 2)
                {
                    GameCanvas.flags[25] = false;
                    PoolMIDlet.nextstate = PoolMIDlet.gametype;
                    PoolMIDlet.changeTo(51);
                }
                break;

            // Menu like case 16. Choice 2 first reloads the current trickshot when game_mode is 0
            // and the tier is not -1, then shows popup text 244 + trickshotIndex - 1, so index 1
            // shows 244. Choice 3 quits through 78 with reject target 56 and abort target 79.
            case 57:
                if ((choice = getMenuSelection()) != -1)
                {   
                    if (choice == 1)
                    {
                    	PoolMIDlet.nextstate = 52;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 2)
                    {
                        if (PoolMIDlet.game_mode == 0 && PoolMIDlet.tier_states[PoolMIDlet.tierIndex] != -1)
                        {
                            GameCanvas.loadTrickshot(GameCanvas.trickshotIndex);
                            GameCanvas.flags[21] = true;
                        }
                        GameCanvas.popupDialog = new TextBlock(midlet);
                        GameCanvas.popupDialog.showDialogString(244 + (GameCanvas.trickshotIndex - 1), GameCanvas.screenWidth, 3, 10);
                        PoolMIDlet.nextstate = 52;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 3)
                    {
                        PoolMIDlet.nextstate = 78;
                        PoolMIDlet.stateOnQuitReject = 56;
                        PoolMIDlet.stateOnAbort = 79;
                        PoolMIDlet.changeTo(37);
                    }
                }
                break;

            // Mode menu. Choice 1 sets game_mode 0 with one shot at tier 0 of type 50. Choice 2
            // sets game_mode 2 and goes to 33. Choice 3 sets game_mode 1 and makes the whole stake
            // available as stakeRemainder. Choice 4 sets game_mode 4 with one shot. state[50]
            // becomes 2 for choice 3 and 1 for choice 4.
            case 58:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1)
                    {
                        PoolMIDlet.totalShots = 1;
                        PoolMIDlet.game_mode = 0;
                        PoolMIDlet.gametype = 50;
                        PoolMIDlet.tierIndex = 0;
                        PoolMIDlet.nextstate = 9;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 2)
                    {
                        PoolMIDlet.game_mode = 2;
                        PoolMIDlet.gametype = 50;
                        PoolMIDlet.nextstate = 33;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 3)
                    {
                        PoolMIDlet.game_mode = 1;
                        PoolMIDlet.stakeRemainder = PoolMIDlet.stake;
                        GameCanvas.flags[10] = true;
                        GameCanvas.state[50] = 2;
                        PoolMIDlet.nextstate = 6;
                        PoolMIDlet.changeTo(37);
                    }
                    else if (choice == 4)
                    {
                        PoolMIDlet.totalShots = 1;
                        PoolMIDlet.game_mode = 4;
                        GameCanvas.state[50] = 1;
                        GameCanvas.flags[10] = false;
                        GameCanvas.state[11] = -1;
                        PoolMIDlet.nextstate = 42;
                        PoolMIDlet.changeTo(37);
                    }
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Button 19 turns choice 1 into choice 2, so the soft key leads to 33 and never to 28.
            case 61:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1 && PoolMIDlet.pressed_buttons[19]) choice = 2;
                    if (choice == 1)
                        PoolMIDlet.nextstate = 28;
                    else
                        PoolMIDlet.nextstate = 33;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Scrolling text screens. While no select key and no usable right soft key is pressed,
            // up and down move menuScrollOffset within 0 to lastRow - visibleRows; with lastRow 12
            // and visibleRows 5 the top stops at 7. A select key or the soft key leaves, 62 to 63
            // or 59 and 70 to 8.
            case 62:
            case 70:
                if (!PoolMIDlet.pressed_buttons[16] && !PoolMIDlet.pressed_buttons[5] && !PoolMIDlet.pressed_buttons[18] && (!PoolMIDlet.pressed_buttons[19] || PoolMIDlet.softKeyRight == null))
                {
                    if (PoolMIDlet.pressed_buttons[12] || PoolMIDlet.pressed_buttons[2])
                    {
                        PoolMIDlet.menuScrollOffset--;
                        if (PoolMIDlet.menuScrollOffset < 0)
                            PoolMIDlet.menuScrollOffset = 0;

                        // getMenuSelection runs in each branch, which keeps the marquees ticking.
                        getMenuSelection();
                        PoolMIDlet.pressedAnyKey();
                    }
                    else if (PoolMIDlet.pressed_buttons[13] || PoolMIDlet.pressed_buttons[8])
                    {
                        PoolMIDlet.menuScrollOffset++;
                        if (PoolMIDlet.menuScrollOffset > PoolMIDlet.lastRow - PoolMIDlet.visibleRows)
                        {
                            PoolMIDlet.menuScrollOffset = PoolMIDlet.lastRow - PoolMIDlet.visibleRows;
                        }
                        getMenuSelection();
                        PoolMIDlet.pressedAnyKey();
                    }
                    else {
                        getMenuSelection();
                    }
                    break;
                }
                if (PoolMIDlet.GameStatus == 62)
                {
                    // The exit target depends on whether the score reached winningScores[0].
                    if (PoolMIDlet.playerScores[0] >= winningScores[0])
                        PoolMIDlet.nextstate = 63;
                    else
                        PoolMIDlet.nextstate = 59;
                }
                else PoolMIDlet.nextstate = 8;
                PoolMIDlet.changeTo(37);
                break;

            // Result screen: after 20 ticks the slider frame is set to -1, and any selection
            // returns to 59.
            case 63:
                if (frameCount > 20)
                {
                    PoolMIDlet.sliderFrame = -1;
                }
                if (getMenuSelection() != -1)
                {
                    PoolMIDlet.nextstate = 59;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Same handling as case 63.
            case 64:
                if (frameCount > 20)
                {
                    PoolMIDlet.sliderFrame = -1;
                }

                if (getMenuSelection() != -1)
                {
                    PoolMIDlet.nextstate = 59;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Reset prompt. Choice 2 restores first-start progress: only tier and opponent 0 open,
            // stake 2500, bits 0x80 and 0x40 cleared, and stake limits and prize money copied back
            // from their initial tables. It then saves and goes to name entry at 76, which case 75
            // also picks when bit 0x80 is clear. Choice 3 returns to 27.
            case 65:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 2)
                    {
                        PoolMIDlet.tier_states = new byte[]{0, -1, -1, -1, -1};
                        PoolMIDlet.opponent_states = new byte[]{0, -1, -1, -1, -1};
                        PoolMIDlet.stake = 2500;
                        PoolMIDlet.nextstate = 2;
                        PoolMIDlet.options &= ~0x80;
                        PoolMIDlet.options &= ~0x40;
                        PoolMIDlet.nextstate = 76;
                        System.arraycopy(PoolMIDlet.initial_max_stake_limits, 0, maxStakeLimits, 0, PoolMIDlet.initial_max_stake_limits.length);
                        System.arraycopy(PoolMIDlet.competition_prize_money_max, 0, competitionPrizes, 0, PoolMIDlet.competition_prize_money_max.length);
                        PoolMIDlet.saveGame();
                    }
                    else if (choice == 3)
                        PoolMIDlet.nextstate = 27;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Choice 1 doubles the stake: the current stake is taken from stakeRemainder once more
            // and stakeSpent doubles, so remainder 500 and spent 100 become 400 and 200. Any other
            // choice clears bit 0x40, saves and ends at 59.
            case 67:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 1)
                    {
                        GameCanvas.flags[22] = true;
                        PoolMIDlet.stakeRemainder -= PoolMIDlet.stakeSpent;
                        PoolMIDlet.stakeSpent <<= 1;
                        PoolMIDlet.wonShots = 0;
                        PoolMIDlet.shotIndex = 0;
                        PoolMIDlet.option_unlocked = false;
                        PoolMIDlet.nextstate = PoolMIDlet.gametype;
                    }
                    else
                    {
                        PoolMIDlet.nextstate = 59;
                        PoolMIDlet.options &= ~0x40;
                        PoolMIDlet.saveGame();
                    }
                    // The target is kept in state[52], which case 26 uses to resume here after a
                    // reload.
                    GameCanvas.state[52] = PoolMIDlet.nextstate;
                    PoolMIDlet.changeTo(37);
                }
                break;

            // Table save slots 1 to 5; choice 3, for instance, tests 1 << 2, the value 4. An empty
            // slot is saved at once and play resumes at 52, while a used one goes to the overwrite
            // prompt at 73. Choice 6 goes to 48.
            case 71:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice > 0 && choice < 6)
                    {
                        // Bit (choice - 1) of savedTableFlags marks a used slot; the shift
                        // binds after the subtraction. A used slot goes through the overwrite
                        // prompt before anything is saved.
                        if ((PoolMIDlet.savedTableFlags & 1 << choice - 1) == 0)
                        {
                            PoolMIDlet.saveTable(choice - 1);
                            PoolMIDlet.nextstate = 52;
                        }
                        else
                        {
                            PoolMIDlet.overwritetable = choice - 1;
                            PoolMIDlet.nextstate = 73;
                        }
                    }
                    else if (choice == 6)
                    {
                        PoolMIDlet.nextstate = 48;
                    }
                    // Every choice, including one outside 1 to 6, leaves through 51.
                    PoolMIDlet.changeTo(51);
                }
                break;
                
            // Table load slots. A used slot copies its 72 entries, starting at (choice - 1) * 72,
            // over the first table in trickshot_tables, so slot 2 starts at 72. The trickshot is
            // then loaded and the state reset. Picking an empty slot does nothing.
            case 72:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice > 0 && choice < 6)
                    {
                        if ((PoolMIDlet.savedTableFlags & 1 << choice - 1) != 0)
                        {
                            System.arraycopy(PoolMIDlet.savedTables, (choice - 1) * 72, PoolMIDlet.trickshot_tables, 0, 72);
                            GameCanvas.loadTrickshot(0);
                            GameCanvas.resetState();
                            PoolMIDlet.nextstate = 52;
                            PoolMIDlet.changeTo(51);
                            break;
                        }
                        break;
                    }
                    else
                    {
                        if (choice == 6)
                        {
                            PoolMIDlet.nextstate = 48;
                            PoolMIDlet.changeTo(51);
                        }
                    }
                }
                break;

            // Overwrite prompt. Choice 2 saves into the slot case 71 stored in overwritetable; any
            // other choice returns to the slot list.
            case 74:
                if ((choice = getMenuSelection()) != -1)
                {
                    if (choice == 2)
                    {
                        PoolMIDlet.saveTable(PoolMIDlet.overwritetable);
                        PoolMIDlet.nextstate = 52;
                    }
                    else  PoolMIDlet.nextstate = 71;
                    PoolMIDlet.changeTo(37);
                }
                break;

            case 75:
                // Images load in stages, one per tick, until loadStep reaches 17. The tick returns
                // early so nothing else runs meanwhile.
                if (GameCanvas.loadStep < 17)
                {
                    GameCanvas.loadImageStage();
                    return;
                }
                // After the stages, resourceData[0] is dropped and a collection is requested
                // before three more resource files load. Each call gets the span between two
                // consecutive fileEnds entries, starting at the lower one, and a last argument of
                // 0, 1 or 2.
                PoolMIDlet.resourceData[0] = null;
                System.gc();
                debugText = "Glerb! Free mem = " + Runtime.getRuntime().freeMemory();
                PoolMIDlet.readResourceFile("/r0", PoolMIDlet.fileEnds[10] - PoolMIDlet.fileEnds[9], PoolMIDlet.fileEnds[9], 0);
                PoolMIDlet.readResourceFile("/r1", PoolMIDlet.fileEnds[11] - PoolMIDlet.fileEnds[10], PoolMIDlet.fileEnds[10], 1);
                PoolMIDlet.readResourceFile("/r2", PoolMIDlet.fileEnds[12] - PoolMIDlet.fileEnds[11], PoolMIDlet.fileEnds[11], 2);
                // A loaded game with bit 0x80 set goes to 27; otherwise startup goes to name entry
                // at 76.
                if (midlet.loadGame())
                {
                    if ((PoolMIDlet.options & 0x80) != 0)
                        PoolMIDlet.changeTo(27);
                    else PoolMIDlet.changeTo(76);
                }
                else PoolMIDlet.changeTo(76);
                break;
                
            // Name entry. As a menu, select on row 1 starts editing, row 2 confirms the name and
            // button 19 asks to quit. While editing, keys move the cursor, cycle the character
            // under it, delete with button 19, or finish with select.
            case 76:
                if ((PoolMIDlet.pressed_buttons[5] || PoolMIDlet.pressed_buttons[16] || PoolMIDlet.pressed_buttons[18]) && PoolMIDlet.menu_highlight == 1 && !nameEditing)
                {
                    nameEditing = true;
                    PoolMIDlet.text_entries[1].layout(playerName.toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
                    PoolMIDlet.pressedAnyKey();
                }
                if (!nameEditing)
                {
                    if (getMenuSelection() == 2 && !PoolMIDlet.pressed_buttons[19])
                    {
                        // An untouched name uses string 176. Otherwise the first character is
                        // kept, the rest are lowercased, underscores become spaces and the ends
                        // are trimmed, so AB_CD___ becomes Ab cd.
                        if (playerName.toString().equals("________"))
                            PoolMIDlet.nameStrings[0] = PoolMIDlet.getString(176).toCharArray();
                        else
                        {
                            String name = playerName.toString();
                            playerName = new StringBuffer(name.substring(0, 1) + name.toLowerCase().substring(1, name.length()));
                            for (int i = 0; i < playerName.length(); i++)
                            {
                                if (playerName.charAt(i) == '_')
                                    playerName.setCharAt(i, ' ');
                            }
                            PoolMIDlet.nameStrings[0] = playerName.toString().trim().toCharArray();
                        }
                        // Bit 0x80 is set once a name is confirmed, and case 75 checks it to skip
                        // this screen.
                        PoolMIDlet.options |= 0x80;
                        PoolMIDlet.saveGame();
                        PoolMIDlet.nextstate = 2;
                        PoolMIDlet.changeTo(37);
                    }
                    if (PoolMIDlet.pressed_buttons[19])
                    {
                        PoolMIDlet.stateOnQuitReject = 76;
                        PoolMIDlet.changeTo(81);
                    }
                    break;
                }
                // Cycle order for characters, starting with '_' as the empty slot.
                String nameChars = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.'!?-*";
                if (PoolMIDlet.pressed_buttons[5] || PoolMIDlet.pressed_buttons[16] || PoolMIDlet.pressed_buttons[18])
                {
                    PoolMIDlet.text_entries[1].layout(playerName.toString(), 1, 6, 10066329, 16777215, GameCanvas.screenWidth);
                    nameEditing = false;
                    PoolMIDlet.menu_highlight = 2;
                }
                else if (PoolMIDlet.pressed_buttons[6] || PoolMIDlet.pressed_buttons[15])
                {
                    cursorPos++;
                    if (cursorPos > 7)
                        cursorPos = 7;
                }
                else
                {
                    if (PoolMIDlet.pressed_buttons[4] || PoolMIDlet.pressed_buttons[14])
                    {
                        cursorPos--;
                        if (cursorPos < 0)
                            cursorPos = 0;
                    }
                    else
                    {
                        if (PoolMIDlet.pressed_buttons[2] || PoolMIDlet.pressed_buttons[12])
                        {
                            // Up takes the next character and wraps to '_', so Z becomes 0. A
                            // character not in nameChars gives indexOf -1, so up turns it into
                            // '_'.
                            int charIndex = nameChars.indexOf(playerName.charAt(cursorPos));
                            charIndex++;
                            if (charIndex == nameChars.length())
                                charIndex = 0;
                            playerName.setCharAt(cursorPos, nameChars.charAt(charIndex));
                            PoolMIDlet.text_entries[1].layout(playerName.toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
                        }
                        else
                        {
                            if (PoolMIDlet.pressed_buttons[8] || PoolMIDlet.pressed_buttons[13])
                            {
                                // Down takes the previous character and wraps to the end, so '_'
                                // becomes '*'. A character outside the list also goes to the last
                                // one.
                                int charIndex = nameChars.indexOf(playerName.charAt(cursorPos));
                                charIndex--;
                                if (charIndex < 0)
                                    charIndex = nameChars.length() - 1;
                                playerName.setCharAt(cursorPos, nameChars.charAt(charIndex));
                                PoolMIDlet.text_entries[1].layout(playerName.toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
                            }
                        }
                    }
                }
                // Length of the name up to its last real character
                int nameLength = 0;
                // Example: AB_C____ has its last real character at index 3, which gives a length
                // of 4.
                for (int pos = playerName.length() - 1; pos >= 0; pos--)
                {
                    if (playerName.charAt(pos) != '_' && playerName.charAt(pos) != ' ')
                    {
                        nameLength = pos + 1;
                        break;
                    }
                }
                // The right soft key is rebuilt on each editing tick, showing string 324 while a
                // name with text is being edited and string 3 otherwise.
                PoolMIDlet.softKeyRight = new TextBlock(PoolMIDlet.instance);
                PoolMIDlet.softKeyRight.layout(PoolMIDlet.getString(nameLength != 0 && nameEditing ? 324 : 3), 1, 0, 0, 16777215, GameCanvas.screenWidth / 2);
                if (PoolMIDlet.pressed_buttons[19]) {
                    // With an empty name, button 19 asks to quit and returns here on reject.
                    if (nameLength == 0) {
                        PoolMIDlet.stateOnQuitReject = 76;
                        PoolMIDlet.changeTo(81);
                    }
                    else {
                        // With the cursor at or past the end, the character before it is removed
                        // and the cursor moves back; otherwise the character under it is removed.
                        // Example: ABC_____ with cursor 3 becomes AB______ with cursor 2. Here
                        // nameLength is at least 1, so cursorPos - 1 is not negative in that
                        // branch.
                        if (cursorPos >= nameLength) {
                            playerName.deleteCharAt(cursorPos - 1);
                            cursorPos--;
                        }
                        else
                            playerName.deleteCharAt(cursorPos);
                        // The appended '_' keeps the buffer at eight characters.
                        playerName.append("_");
                        PoolMIDlet.text_entries[1].layout(playerName.toString(), 1, 6, 16777215, 16777215, GameCanvas.screenWidth);
                    }
                }
                PoolMIDlet.pressedAnyKey();
                break;
 
            // The targets come from stateOnAbort and stateOnQuitReject, which cases 16 and 57 set.
            case 77:  // Prompt to save before quitting
                choice = getMenuSelection();
                if (choice == 2)
                {
                    PoolMIDlet.changeTo(PoolMIDlet.stateOnAbort);
                }
                else if (choice == 3)
                {
                    PoolMIDlet.changeTo(PoolMIDlet.stateOnQuitReject);
                }
                break;
                
            // Abort from case 57. The popup is dropped, and outside game_mode 0 bit 0x40 is
            // cleared and the game saved. game_mode 3 returns to 4 and other modes to 59.
            case 79:
                GameCanvas.popupDialog = null;
                if (PoolMIDlet.game_mode != 0)
                {
                    PoolMIDlet.options &= ~0x40;
                    PoolMIDlet.saveGame();
                }

                if (PoolMIDlet.game_mode != 3)
                    PoolMIDlet.nextstate = 59;
                else
                    PoolMIDlet.nextstate = 4;
                PoolMIDlet.changeTo(37);
                break;

            // Abort from case 16. Same as 79, except the bit is cleared and the game saved in
            // every mode.
            case 80:
                GameCanvas.popupDialog = null;
                PoolMIDlet.options &= ~0x40;
                PoolMIDlet.saveGame();
                if (PoolMIDlet.game_mode != 3)
                    PoolMIDlet.nextstate = 59;
                else
                    PoolMIDlet.nextstate = 4;
                PoolMIDlet.changeTo(37);
                break;

    		// Only choice 3 acts, going back to stateOnQuitReject.
    		case 82:
                if (getMenuSelection() == 3)
                {
                    PoolMIDlet.changeTo(PoolMIDlet.stateOnQuitReject);
                }
                break;                
                
            // Startup prompt. Buttons 4, 14, 6 or 15 flip flags[11]. A select key sets bit 1 of
            // options when flags[11] is false and clears it when true, then loads the main
            // resources. Button 19 goes to 41.
            case 96:
                if (PoolMIDlet.pressed_buttons[4] || PoolMIDlet.pressed_buttons[14] || PoolMIDlet.pressed_buttons[6] || PoolMIDlet.pressed_buttons[15])
                {
                    GameCanvas.flags[11] = !GameCanvas.flags[11];
                    PoolMIDlet.pressedAnyKey();
                }
                else if (PoolMIDlet.pressed_buttons[16] || PoolMIDlet.pressed_buttons[18] || PoolMIDlet.pressed_buttons[5])
                {
                    if (GameCanvas.flags[11])
                    {
                        PoolMIDlet.options &= ~1;
                    }
                    else
                    {
                        PoolMIDlet.options |= 1;
                    }
                    PoolMIDlet.loadMainStuff();
                }
                if (PoolMIDlet.pressed_buttons[19])
                {
                    PoolMIDlet.changeTo(41);
                }
                break;
                
            // Language picker. Up steps back with wraparound and down steps forward modulo the
            // list length, so with 3 languages index 2 goes to 0. Select loads the language and
            // goes to 96.
            case 97:
                if (!PoolMIDlet.pressed_buttons[13] && !PoolMIDlet.pressed_buttons[8])
                {
                    if (PoolMIDlet.pressed_buttons[12] || PoolMIDlet.pressed_buttons[2])
                    {
                        PoolMIDlet.langSelect--;
                        if (PoolMIDlet.langSelect < 0)PoolMIDlet.langSelect = PoolMIDlet.langStr.length - 1;
                        PoolMIDlet.pressedAnyKey();
                    }
                    else if (PoolMIDlet.pressed_buttons[16] || PoolMIDlet.pressed_buttons[18] || PoolMIDlet.pressed_buttons[5])
                    {
                        PoolMIDlet.loadLanguage();
                        PoolMIDlet.changeTo(96);
                    }
                    break;
                } else
                {
                    PoolMIDlet.langSelect = ++PoolMIDlet.langSelect % PoolMIDlet.langStr.length;
                    PoolMIDlet.pressedAnyKey();
                }
                break;
                
            case 99:
                if ((choice = getMenuSelection()) != -1)
                {
                    // Menu rows start at 1, so row 1 selects language 0.
                    PoolMIDlet.langSelect = choice - 1;
                    PoolMIDlet.loadLanguage();
                    PoolMIDlet.changeTo(13);
                }
                break;

            default:
                // Unlisted states still run getMenuSelection, which moves the highlight and ticks
                // the marquees; its result is dropped.
                getMenuSelection();
                break;
        }
    }

    /**
     * Reads menu input against menu_data, where each row has four ints: index 1 holds a target
     * state or -1, and index 3 is 1 for a selectable row. It returns the chosen row when a select
     * key hits a row whose target is -1, and -1 otherwise; a row with a target is entered directly
     * through changeTo(37).
     */
    private static int getMenuSelection()
    {
        // With no highlight no key is read, so a screen whose highlight is -1 ignores input here.
        if (PoolMIDlet.menu_highlight < 0) return -1;
        int count = PoolMIDlet.menu_data.length >> 2;
        // A last row whose first int is 6 is left out of the count used for navigation and
        // marquees.
        if (PoolMIDlet.menu_data[PoolMIDlet.menu_data.length - 4] == 6) count--;
        int highlightBeforeJump = -1;
        int jumpedRow = -1;
        if (PoolMIDlet.pressed_buttons[19] && PoolMIDlet.softKeyRight != null)  // Handle menu jumping here first
        {
            highlightBeforeJump = PoolMIDlet.menu_highlight;
            // The scan starts at row 1, takes the first row whose first int is 6, 70, 125 or 3,
            // and fakes button 16 so the select branch below handles it. If no row matches, the
            // highlight stays and no select is faked.
            for (int offset = 4; offset < PoolMIDlet.menu_data.length; offset += 4)
            {
                if (PoolMIDlet.menu_data[offset] == 6 ||
                	PoolMIDlet.menu_data[offset] == 70 ||
                	PoolMIDlet.menu_data[offset] == 125 ||
                	PoolMIDlet.menu_data[offset] == 3)
                {
                	PoolMIDlet.pressed_buttons[16] = true;
                    PoolMIDlet.menu_highlight = offset >> 2;
                    jumpedRow = PoolMIDlet.menu_highlight;
                    break;
                }
            }
        }
        if (PoolMIDlet.pressed_buttons[5] || PoolMIDlet.pressed_buttons[16] || PoolMIDlet.pressed_buttons[18])
        {
            // The target state is read from the highlighted row, which after a jump is the
            // jumped-to row.
            int state = PoolMIDlet.menu_data[1 + (PoolMIDlet.menu_highlight << 2)];
            // After a soft-key jump the highlight is cleared, so the caller gets the jumped-to row
            // only through jumpedRow.
            if (highlightBeforeJump != -1) PoolMIDlet.menu_highlight = -1;
            // A row with its own target bypasses the caller. After a jump, menu_highlight has just
            // been cleared to -1, and case 37 skips its slide when the highlight is -1.
            if (state != -1)
            {
                PoolMIDlet.nextstate = state;
                PoolMIDlet.changeTo(37);
            }
            else 
            {
            	if (jumpedRow != -1) return jumpedRow;
            	
            	return PoolMIDlet.menu_highlight;
            }
        } 
        else {  // key up / down pressed
            int direction = 0;
            // Up is buttons 12 or 2 and down is 13 or 8; holding both cancels out.
            if (PoolMIDlet.pressed_buttons[12] || PoolMIDlet.pressed_buttons[2])
            {
                direction--;
            }
            if (PoolMIDlet.pressed_buttons[13] || PoolMIDlet.pressed_buttons[8])
            {
                direction++;
            }
            if (direction != 0) {
            	// Marquees restart from the beginning whenever the highlight moves.
            	for (int row = 0; row < count; row++)  {
            		PoolMIDlet.text_entries[row].marqueeOffset = 0;
            		PoolMIDlet.text_entries[row].marqueeTicks = 0;
            	}
            	// Move to the next selectable item, or clear the highlight if none is found
            	for (int row = PoolMIDlet.menu_highlight;; ) {
	                // Wraps at both ends, so with 5 rows, up from row 0 tests row 4. Unselectable
	                // rows are skipped. Coming back to the start row clears the highlight if that
	                // row is unselectable, and picks it again if it is selectable.
	                row += direction;
	                if (row < 0) row = count - 1;
	                else if (row > count - 1) row = 0;
	                if (PoolMIDlet.menu_data[3 + (row << 2)] == 1) {
	                	PoolMIDlet.menu_highlight = row;
	                	PoolMIDlet.pressedAnyKey();
	                	break;
	                }
	                else if (row == PoolMIDlet.menu_highlight) {
	                	PoolMIDlet.menu_highlight = -1;
	                	PoolMIDlet.pressedAnyKey();
	                	break;
	                }
            	}
            }
            // Marquees tick on the highlighted row, on row 0 and on every unselectable row, so
            // selectable rows without the highlight stay still.
            for (int row = 0; row < count; row++)
            {
            	if (row == PoolMIDlet.menu_highlight || row == 0 || PoolMIDlet.menu_data[3 + (row << 2)] != 1) {
            		PoolMIDlet.text_entries[row].tickMarquee();
            	}
            }
            return -1;
        }
        return -1;
    }
}
