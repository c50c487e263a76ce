/*
 * Runs the game as a MIDP canvas: startGame launches a thread whose run loop executes one step of
 * the current state per frame of at least 50 ms, then applies any pending nextState. loadLevel
 * copies a level's rooms and script into the "level" and "code" record stores. restoreLevel reads
 * one room back, runs its scripts and places the camera over the tile buffer that paintTiles
 * keeps. Splashes, loading bars, lists and the inventory appear through a transition queue that
 * startTransition fills and updateTransition drains. Key and command callbacks hand input to the
 * loop through static fields such as lastKey and nextState.
 */
package unnamed;

import emulator.BoidsMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static so that the key handlers on the UI thread, the run loop and the script
 * opcodes all see the same values. isSpriteHidden, getCollision and levelUp extend the GameEngine
 * versions by calling them through super.
 */
public class GameScreen extends GameEngine implements Runnable, CommandListener {
    /**
     * Read from the REPAIRSAVEONEXIT config key. When set, stopGame recreates the "game" store
     * holding just its first record.
     */
    public static boolean repairSaveOnExit = false;
    /**
     * Index of the level entry in resource section 2. advanceLevel raises it, and saveGame stores
     * its low byte.
     */
    public static int levelIndex = 0;
    /**
     * loadLevelResources keeps the cut tile images only when the level being loaded equals this
     * value. Any other level drops them so that loadSheet reloads them.
     */
    public static int lastLevel = -1;
    public static int marginLeft;
    public static int marginRight;
    public static int marginTop;
    public static int marginBottom;
    /**
     * Snapshot of inputDelay taken by openList. While it exceeds 200 ms, paintListScreen draws a
     * line that grows as inputDelay runs down; for example, 500 with 250 left gives half the
     * width.
     */
    public static int messageDuration;
    public static boolean listDirty;
    /**
     * Current screen or mode. It changes through nextState at the end of a loop frame, or directly
     * in startTransition and a few handlers. It is volatile, so writes by the game thread are seen
     * by key and command callbacks running on the UI thread.
     */
    public static volatile int state = 13;
    /**
     * State of the previous frame. Each case compares state with it so that its set-up code runs
     * only on the first frame after a switch.
     */
    public static int prevState = -1;
    /**
     * Requested next state, or -1 for none. The loop copies it into state after the current case
     * has run.
     */
    public static int nextState = -1;
    public static int initialState = state;
    /**
     * Seconds of unpaused loop time, counted from the accumulated frame times in run and stored in
     * the "prefs" record.
     */
    public static int playTime = 0;
    /**
     * loadPrefs resets this to true before reading the stored flag. Together with registered it
     * decides the DEMO title suffix and whether the menu may offer to continue. On its own it
     * decides whether starting a new game over a save asks first.
     */
    public static boolean demoMode = true;
    public static boolean registered = true;
    public static String title;
    public static boolean fullScreen = true;
    public static boolean freeMemoryOnLevelLoad = false;
    /**
     * Position and facing (x, y, direction) where the player entered room 0; an x of -1 means
     * unset. Re-entering room 0 places the player here, turned round.
     */
    public static short[] levelEntry = {-1, -1, 0};
    public static int levelCount;
    /**
     * Images loaded from section 1 by loadHud: index 2 is drawn while busy, 3 and 4 are the filled
     * and empty health bars, and 5 is a digit strip eleven glyphs wide whose height holds two
     * rows.
     */
    public static Image[] hudImages;
    public static int hpBarHeight;
    public static int hpBarWidth;
    /**
     * Pixel width of the filled health bar, recomputed from shownHp each time that value moves.
     */
    public static int hpBarFill;
    public static int invMoneyX;
    public static int invMoneyY;
    public static int invSlotX;
    public static int invSlotY;
    public static int invSlotSize;
    /**
     * Number of inventory slots per row. paintInventory and the inventory cursor both use it to
     * turn a slot index into a row and a column.
     */
    public static int invSlotCols;
    public static int invLevelX;
    public static int invLevelY;
    public static int invAttackX;
    public static int invAttackY;
    public static int invDefenceX;
    public static int invDefenceY;
    /**
     * Player data index (55 to 60) of the highlighted inventory slot, or -1 when none is chosen
     * yet.
     */
    public static short selectedSlot = -1;
    /**
     * When set by HUDHIDE, the experience bar and score show only while hudTimer runs, and the
     * star key toggles that timer.
     */
    public static boolean hudHide = true;
    public static int hudPosY = 6;
    /**
     * Camera position requested by updateView, already clamped to the map by clampView. paintTiles
     * moves the real camera towards it two pixels per step.
     */
    public static int targetViewX;
    public static int targetViewY;
    /**
     * Set from the SCROLL config key. When true, updateView recomputes the target every frame
     * instead of only when the player reaches the edge zone.
     */
    public static boolean centerView = true;
    /**
     * Milliseconds banked for camera movement. paintTiles spends 10 per step and carries any
     * shortfall into the next frame.
     */
    public static int scrollTimer = 10;
    /**
     * Forces paintTiles to clear and redraw the whole tile buffer instead of scrolling it.
     */
    public static boolean mapDirty;
    /**
     * Makes the next clipped paintMap fill the screen black before drawing the buffer, which
     * removes leftovers outside the map area.
     */
    public static boolean clearScreen;
    /**
     * From the BACKBUFFERCOPY config key. It selects scrolling by drawing one buffer shifted into
     * a second one and swapping them, instead of copyArea within one image.
     */
    public static boolean backBufferCopy = false;
    public static int[] tileCache;
    public static int[] tileCacheAge;
    /**
     * Milliseconds during which key events are ignored. The run loop and showMessage count it down
     * by elapsed time, and it goes negative once spent.
     */
    public static int inputDelay = -1;
    /**
     * Row of keyBindings being edited, set from the key list selection.
     */
    public static int editedKey;
    /**
     * Which binding of the edited row is captured next: 1 or 2, used as an index into
     * editedBinding.
     */
    public static int editedKeySlot;
    /**
     * Selects the column pair that mapKey reads: 0 and 1 when false, 2 and 3 when true. Only
     * columns 2 and 3 are edited and written to the prefs record.
     */
    public static boolean useAltKeys = false;
    /**
     * Text indices naming each keyBindings row, in the same order. The key list and the edit form
     * title use them.
     */
    public static int[] keyNameIds = {40, 41, 42, 43, 44, 45, 46, 47, 48, 50};
    /**
     * Working copy while one row is edited. Element 0 is -1 until a key is captured, then 1;
     * elements 1 and 2 hold the two bindings.
     */
    public static int[] editedBinding = new int[3];
    /**
     * Ten rows of four bindings each. mapKey returns the index of the row whose entries equal
     * either a game action ORed with 0x10000000 or a raw key code ORed with 0x20000000. keyPressed
     * treats row 8 as the action key and row 9 as the inventory toggle.
     */
    public static int[][] keyBindings = {{268435458, 268435458, 268435458, 268435458},
            {268435461, 268435461, 268435461, 268435461}, {268435457, 268435457, 268435457, 268435457},
            {268435462, 268435462, 268435462, 268435462}, {536870961, 536870961, 536870961, 536870961},
            {536870963, 536870963, 536870963, 536870963}, {536870967, 536870967, 536870967, 536870967},
            {536870969, 536870969, 536870969, 536870969}, {268435464, 536870954, 268435464, 536870954},
            {536870947, 536870947, 536870947, 536870947}};
    /**
     * Index of the first list line drawn. Negative values leave blank rows above the text, which
     * openList uses for auto-scrolling text.
     */
    public static int scrollOffset = 0;
    /**
     * Milliseconds per automatic one-line scroll, or 0 for none. Any manual scroll sets it to 0.
     */
    public static int autoScrollDelay = 0;
    public static int scrollCountdown = 0;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    /**
     * State to enter when a list is dismissed; 1 resumes the game.
     */
    public static byte listResult;
    /**
     * Rows that fit in the list area. Every paintListScreen call recounts it, and updateScroll
     * uses it to find where the last page starts.
     */
    public static int visibleRows;
    public static int listColor;
    public static String[] listLines;
    public static String listTitle;
    public static String listFooter;
    public static Font listFont;
    /**
     * When true, paintListScreen draws the map and HUD under a framed list instead of over an
     * overlay image.
     */
    public static boolean listOverMap;
    /**
     * Game action of the last key press in the list or inventory states. It is reset once acted
     * on.
     */
    public static int lastGameAction = 0;
    /**
     * Index in listLines of the current help page's title line; the body is the next line. -2
     * means no page has been shown yet.
     */
    public static int helpPage;
    public static String[] helpTitleLines;
    public static String[] helpBodyLines;
    public static Image overlayImage;
    /**
     * Identifier of the image in overlayImage, so that makeOverlay can reuse it when the same id
     * is requested again.
     */
    public static int overlayId = -1;
    /**
     * Up to five transitions can wait. The parallel queue arrays below hold one entry per index,
     * and index 0 is the one showing.
     */
    public static int queueCapacity = 5;
    public static int queueCount = 0;
    public static int[] queueImages = new int[queueCapacity];
    public static int[] queueDurations = new int[queueCapacity];
    public static int[] queueEffects = new int[queueCapacity];
    public static int[] queueColors = new int[queueCapacity];
    public static int[] queueSounds = new int[queueCapacity];
    public static int[] queueSoundModes = new int[queueCapacity];
    /**
     * State entered once the transition queue empties. Each startTransition call overwrites it.
     */
    public static int transitionNextState;
    /**
     * Frame counter of the current reveal effect; 0 means no effect is running. paint advances it
     * one step per frame until the effect completes.
     */
    public static int effectStep = 0;
    public static int overlayX;
    public static int overlayY;
    public static int overlayW;
    public static int overlayH;
    /**
     * Kind of screen being shown, taken from the first queued transition only. paintState chooses
     * what to draw by it and updateTransition chooses what to release; -1 means none.
     */
    public static int transitionType;
    /**
     * Milliseconds left before the showing transition advances on its own.
     */
    public static int transitionTimer;
    public static int titleShiftY = 0;
    /**
     * Frame graphic loaded once from imagePaths[0] and kept for all later fillBackground calls.
     */
    public static Image frameImage;
    public static String levelLabel;
    public static String hintText;
    public static boolean introSeen = false;
    public static boolean transitionStarted;
    public static String[] menuLabels;
    /**
     * Target state for each menu label, at the same indices as menuLabels.
     */
    public static byte[] menuItems;
    /**
     * Menu index to preselect the next time the menu list is shown. It is used once and then reset
     * to -1.
     */
    public static int menuSelection = -1;
    public static List menuList;
    /**
     * Set by showAlert so that state 19 discards the form and menu list after the dialog closes.
     */
    public static boolean disposeForms;
    /**
     * True while the options form is current, so that state 18 polls its key-set choice.
     */
    public static boolean optionsActive;
    public static byte keySetChoice;
    public static boolean helpShown = false;
    /**
     * Commands built in state 13. commandAction dispatches on priority, and each command created
     * there takes its array index as its priority; index 0 is List.SELECT_COMMAND.
     */
    public static Command[] commands;
    /**
     * True while a game is in memory and unfinished. buildMenu offers to continue while it is set.
     */
    public static boolean inGame = false;
    /**
     * True once the game has ended or a finished save exists. It stops the menu from offering to
     * continue.
     */
    public static boolean saveFinished = false;
    public static boolean hasSave = false;
    /**
     * State at the moment a type 2 or type 6 transition finished.
     */
    public static int returnState;
    /**
     * Outcome of the current dialog: 1 for OK, 0 for cancel, -1 while waiting.
     */
    public static int dialogResult;
    /**
     * States to enter on OK and on cancel when a dialog closes through state 19. In the menu
     * state, okState instead holds the picked list index, and is -1 until a choice is made.
     */
    public static byte okState;
    public static byte cancelState;
    public static Form form;
    public static boolean showHints;
    public static boolean vibrate;
    public static int score;
    public static String playerName;
    /**
     * Level-up message template. levelUp replaces its :l:, :a:, :d: and :z: placeholders.
     */
    public static String levelUpText;
    /**
     * Key codes from the SOFTKEYS config key. Pressing one returns to the menu, and when any are
     * set in full-screen mode no menu command is added to the canvas.
     */
    public static int[] softKeys = new int[0];
    public static boolean freeMemoryInventory = false;
    public static short displayWidth;
    public static short displayHeight;
    public static short mapWidth;
    public static short mapHeight;
    public static short halfViewWidth;
    public static short halfViewHeight;
    /**
     * Size of the visible view in tiles, taken from viewWidth and viewHeight, which restoreLevel
     * limits to the map size.
     */
    public static short viewTilesX;
    public static short viewTilesY;
    /**
     * Screen size in whole tiles, computed in state 8 from tiledWidth and tiledHeight.
     */
    public static short screenCols;
    public static short screenRows;
    /**
     * Translation applied before the map buffer is drawn. It is positive to centre a map smaller
     * than the buffer, and negative to centre a buffer wider than the display.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Tile-aligned camera position that the buffer contents were drawn for. When the camera
     * crosses into another tile, paintTiles shifts the buffer and draws the exposed edge.
     */
    public static int bufferOriginX;
    public static int bufferOriginY;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Number of rooms in the loaded level, from the first byte of its header. The "level" store
     * holds one record per room.
     */
    public static int roomCount;
    /**
     * Section 2 entry index of the loaded level's header.
     */
    public static int levelOffset;
    public static int startMode;
    public static int lastHitValue;
    public static int lastHitSprite;
    /**
     * Health value shown by the bar, moving one point per frame towards the real value in
     * playerData[17].
     */
    public static int shownHp;
    /**
     * While true, paint draws only the centred busy image from the HUD set.
     */
    public static boolean busy;
    /**
     * Makes the next paint fill the whole display black once before drawing the state.
     */
    public static boolean fullRedraw;
    public static short[] savedSlots;
    public static short[][] savedSlotData;

    public GameScreen(BoidsMIDlet midlet, Display display) {
        super(midlet, display);
    }

    /**
     * Starts the game thread once; repeated calls while a thread exists do nothing. setCurrent may
     * take effect later, so the loop repeats it until the display reports this canvas as current,
     * and only then starts the thread.
     */
    public final synchronized void startGame() {
        game = BoidsMIDlet.game;
        if (thread == null) {
            while (display.getCurrent() != this) {
                display.setCurrent(this);
            }
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the game. Clearing thread makes run leave its loop, because the loop continues only
     * while its own thread is the one stored. Buffers, texts and cached images are released, and
     * the per-level "level" and "code" stores are deleted because loadLevel rebuilds them.
     */
    public final synchronized void stopGame() {
        stopSound();
        thread = null;
        backBuffer = null;
        mapImage = null;
        overlayImage = null;
        mainGraphics = null;
        drawGraphics = null;
        texts = null;
        levelTexts = null;
        tileImages = null;
        if (imageCache != null) {
            for (int i = imageCache.length - 1; i >= 0; i--) {
                imageCache[i] = null;
            }
            imageCount = 0;
        }
        inGame = false;
        try {
            RecordStore.deleteRecordStore("level");
        } catch (Exception e1) {
        }
        try {
            RecordStore.deleteRecordStore("code");
        } catch (Exception e1) {
        }
        if (repairSaveOnExit) {
            // rewrite the save store so that it holds only the first record
            try {
                // If the store or its first record is missing, the exception is swallowed and the
                // exit continues.
                RecordStore store = RecordStore.openRecordStore("game", false);
                byte[] stored = store.getRecord(1);
                closeStore(store);
                RecordStore.deleteRecordStore("game");
                RecordStore store2 = RecordStore.openRecordStore("game", true);
                store2.addRecord(stored, 0, stored.length);
                closeStore(store2);
            } catch (Exception e1) {
            }
        }
        collectGarbage();
        collectGarbage();
        collectGarbage();
        collectGarbage();
        animData = null;
        frameRects = null;
        spriteTemplates = null;
        sprites = null;
        playerData = null;
        curSpriteData = null;
    }

    /**
     * Main loop of the game thread. Each pass checks that this canvas is in front, runs the case
     * for the current state, applies nextState, and sleeps so that one pass takes at least 50 ms.
     * elapsedMs passes the measured time to the timers of the next pass. The loop ends when thread
     * is replaced or cleared, or when an exception escapes a state.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        // A thread that was started earlier and has since been replaced returns at once, so only
        // one loop runs.
        if (thisThread == thread) {
            try {
                Thread.sleep(100L);
                while (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                // secondMs collects frame time for playTime. elapsedMs starts at the 50 ms frame
                // minimum.
                int secondMs = 0;
                int elapsedMs = 50;
                // State 13, the first state, has no entry check, so marking it as already entered
                // skips nothing.
                prevState = state;
                while (thisThread == thread) {
                    Displayable shown = display.getCurrent();
                    // Pauses when the shown displayable is not this canvas, the dialog form or the
                    // menu list, or when the shown one is hidden. In that case play in state 1 is
                    // sent to the menu, and states 2, 3 and 5 get a 200 ms input delay. A menu
                    // that still holds a map buffer asks releaseMemory to free space.
                    if (shown != this && shown != form && shown != menuList || !shown.isShown()) {
                        // another screen is in front: pause the game
                        if (state == 1) {
                            nextState = 4;
                            flushFrame();
                        } else if (state != 2 && state != 3 && state != 5) {
                            if (state == 4 && mapImage != null) {
                                releaseMemory(5);
                            }
                        } else {
                            inputDelay = 200;
                        }
                        // The paused loop runs at minimum priority and polls twice a second,
                        // skipping both the state step and the frame timing.
                        setThreadPriority(Thread.MIN_PRIORITY);
                        sleepMillis(500L);
                        continue;
                    }
                    setThreadPriority(Thread.NORM_PRIORITY);
                    // Start time of this frame. After the switch it is used to measure how long
                    // the step took.
                    clockMillis = System.currentTimeMillis();
                    switch (state) {
                        // States 0 and 10 load the level at levelIndex; state 10 restores it from
                        // the save. Buffers are dropped first, and FREEMEMORYLEVELLOAD also drops
                        // cached images and scripts to make room.
                        case 0:
                        case 10:
                            backBuffer = null;
                            mapImage = null;
                            if (freeMemoryOnLevelLoad) {
                                imageCache = null;
                                hudImages = null;
                                animData = null;
                                tileImages = null;
                                scripts = null;
                            }
                            collectGarbage();
                            // On failure loadLevel has already shown an alert whose OK leads to
                            // the menu, so nothing more is queued here.
                            if (loadLevel(levelIndex, 0, state == 10)) {
                                showGameScreen();
                            }
                            break;
                        // Playing: the order is update sprites, bars and effects, retarget the
                        // camera, then scroll and redraw the tile buffer. The HUD counters and
                        // timers advance after that.
                        case 1: {
                            // Entering play shows the full HUD for 5000 ms and forces a full
                            // clear.
                            if (state != prevState) {
                                overlayImage = null;
                                collectGarbage();
                                clearScreen = true;
                                hudTimer = 5000;
                                setBoolVariable(2047, demoMode && !registered);
                                playSound(100);
                            }
                            updateSprites(elapsedMs);
                            if (healthBarCount > 0) {
                                tickHealthBars(elapsedMs);
                            }
                            if (effectCount > 0) {
                                updateEffects();
                            }
                            updateView(false);
                            paintTiles(elapsedMs);
                            // Example: with hpBarWidth 40, playerData[18] 30 and shownHp reaching
                            // 15, the filled width becomes 40 * 15 / 30 = 20 pixels.
                            if (shownHp != playerData[17]) {
                                if (shownHp < playerData[17]) {
                                    shownHp++;
                                } else {
                                    shownHp--;
                                }
                                hpBarFill = hpBarWidth * shownHp / playerData[18];
                            }
                            // Experience in playerData[46] is read as an unsigned 16-bit value, so
                            // values above 32767 keep counting upwards instead of turning
                            // negative.
                            if (shownExp != (playerData[46] & 0xffff)) {
                                if (shownExp < (playerData[46] & 0xffff)) {
                                    shownExp++;
                                } else {
                                    shownExp--;
                                }
                            }
                            // Message timers count down by frame time. After removeMessage, the
                            // same slot index is examined again instead of moving on.
                            for (short slot = 0; messageCount > 0 && slot < 5; slot++) {
                                if (messageIds[slot] != -1 && messageTimers[slot] > 0) {
                                    messageTimers[slot] -= elapsedMs;
                                    if (messageTimers[slot] <= 0) {
                                        removeMessage(slot);
                                        slot--;
                                        clearScreen = true;
                                    }
                                }
                            }
                            // When the score display time runs out, shownScore 0 hides the score
                            // in paintHud.
                            if (scoreTimer > 0) {
                                scoreTimer -= elapsedMs;
                                if (scoreTimer <= 0) {
                                    shownScore = 0;
                                }
                            }
                            if (hudTimer > 0 && hudHide) {
                                hudTimer -= elapsedMs;
                                if (hudTimer <= 0) {
                                    clearScreen = true;
                                }
                            }
                            // Game over frees the map buffers and queues a 5 s type 2 transition
                            // with image 3 that leads to the menu. saveFinished true and inGame
                            // false keep the menu from offering to continue.
                            if (gameOver) {
                                backBuffer = null;
                                mapImage = null;
                                mainGraphics = null;
                                drawGraphics = null;
                                collectGarbage();
                                if (texts == null) {
                                    texts = loadStrings(-1, null);
                                }
                                startTransition(3, 5000, 1, 2, 4, 0, -1, -1);
                                saveFinished = true;
                                inGame = false;
                                gameOver = false;
                                break;
                            }
                            requestRepaint();
                            break;
                        }
                        // Inventory: slots 55 to 60 of playerData hold item sprite indices, or -1
                        // when empty.
                        case 2: {
                            if (state != prevState) {
                                if (freeMemoryInventory) {
                                    backBuffer = null;
                                    mapImage = null;
                                    overlayImage = null;
                                    mainGraphics = null;
                                    drawGraphics = null;
                                    tileImages = null;
                                    collectGarbage();
                                }
                                overlayImage = makeOverlay(4);
                            }
                            // Counts the occupied slots. When nothing is highlighted, it selects
                            // the first occupied slot.
                            int itemCount = 0;
                            for (short slot = 55; slot <= 60; slot++) {
                                if (playerData[slot] != -1) {
                                    itemCount++;
                                    if (selectedSlot == -1) {
                                        selectedSlot = slot;
                                    }
                                }
                            }
                            if (selectedSlot != -1) {
                                // Moves the cursor within slot indices 0 to 5, wrapping by the
                                // item count. With four items and three columns, index 1 moved up
                                // gives -2, wrapped to 2; index 3 moved down gives 6, wrapped to
                                // 2. If the result falls outside the occupied range, the cursor
                                // stays where it was.
                                short index = (short) (selectedSlot - 55);
                                switch (lastGameAction) {
                                    case UP:
                                        index -= invSlotCols;
                                        break;
                                    case LEFT:
                                        index--;
                                        break;
                                    case RIGHT:
                                        index++;
                                        break;
                                    case DOWN:
                                        index += invSlotCols;
                                        break;
                                    default:
                                        break;
                                }
                                lastGameAction = -1;
                                if (index < 0) {
                                    index += itemCount;
                                }
                                if (index > 5) {
                                    index -= itemCount;
                                }
                                if (inRange(index, 0, itemCount - 1) && playerData[55 + index] != -1) {
                                    selectedSlot = (short) (55 + index);
                                }
                                // The action key uses the selected item. When useItem succeeds and
                                // the item's attribute 42 is not -1, the map overlay is queued and
                                // play resumes.
                                if (actionPressed) {
                                    actionPressed = false;
                                    if (selectedSlot == -1) {
                                        nextState = 1;
                                    } else if (playerData[selectedSlot] != -1 && useItem(playerData[selectedSlot], false)
                                            && sprites[playerData[selectedSlot]][42] != -1) {
                                        startTransition(-1, 1, 0, 3, 1, 0, -1, 0);
                                        nextState = 1;
                                    }
                                }
                            }
                            requestRepaint();
                            break;
                        }
                        // Menu: on entry it frees the game buffers, rebuilds the labels, updates
                        // or creates the menu list and makes it current. Later frames wait for
                        // commandAction to set okState.
                        case 4:
                            if (prevState != state) {
                                stopSound();
                                loadProgress = 0;
                                busy = true;
                                requestRepaint();
                                backBuffer = null;
                                mapImage = null;
                                overlayImage = null;
                                mainGraphics = null;
                                drawGraphics = null;
                                collectGarbage();
                                if (texts == null) {
                                    texts = loadStrings(-1, null);
                                }
                                hintText = texts[37];
                                levelLabel = texts[26];
                                buildMenu();
                                // An existing list is updated in place: changed labels are
                                // replaced, missing ones appended and surplus rows deleted from
                                // the end.
                                if (menuList != null) {
                                    menuList.setTitle(title);
                                    for (int item = 0; item < menuLabels.length; item++) {
                                        if (item < menuList.size()) {
                                            if (!menuLabels[item].equals(menuList.getString(item))) {
                                                menuList.set(item, menuLabels[item], null);
                                            }
                                        } else {
                                            menuList.append(menuLabels[item], null);
                                        }
                                    }
                                    for (int extra = menuList.size() - 1; extra >= menuLabels.length; extra--) {
                                        menuList.delete(extra);
                                    }
                                } else {
                                    menuList = new List(title, List.IMPLICIT, menuLabels, null);
                                }
                                menuList.removeCommand(commands[2]);
                                menuList.addCommand(commands[0]);
                                menuList.setCommandListener(this);
                                if (menuSelection != -1) {
                                    menuList.setSelectedIndex(menuSelection, true);
                                }
                                menuSelection = -1;
                                display.setCurrent(menuList);
                                busy = false;
                                repaint();
                                okState = -1;
                                break;
                            }
                            // okState holds the chosen row, which menuItems maps to the state to
                            // enter.
                            if (okState > -1) {
                                flushFrame();
                                nextState = menuItems[okState];
                                if (prevState != 4) {
                                    if (display.getCurrent() != this) {
                                        display.setCurrent(this);
                                    }
                                    flushFrame();
                                    menuLabels = null;
                                    menuItems = null;
                                    menuList = null;
                                    collectGarbage();
                                    inputDelay = 200;
                                }
                                // Starting a new game over an existing save in the full version
                                // asks first. OK goes on to state 7; cancel returns to the menu.
                                if (nextState == 7) {
                                    if (hasSave && !demoMode) {
                                        showAlert(texts[2], texts[1], nextState, 4);
                                        break;
                                    }
                                    if (display.getCurrent() != this) {
                                        display.setCurrent(this);
                                    }
                                }
                                break;
                            }
                            // While waiting for a choice, the menu polls four times a second.
                            sleepMillis(250L);
                            break;
                        // Shown list: scrolled by keys and by its timer.
                        case 5:
                            updateScroll(elapsedMs);
                            break;
                        // List dismissed: result 1 resumes play. A list drawn over the map returns
                        // directly; otherwise play resumes through the map-reveal transition. Any
                        // other result is used as the next state.
                        case 6:
                            if (listResult == 1) {
                                if (listOverMap) {
                                    nextState = 1;
                                    break;
                                }
                                showGameScreen();
                                break;
                            }
                            nextState = listResult;
                            break;
                        // New game: resets flags, creates fresh 256-entry variable tables and
                        // clears player data, so loadLevel spawns a new player. The loading
                        // transition leads to state 0, and saveGame(3) empties the save store.
                        case 7:
                            inGame = true;
                            gameOver = false;
                            saveFinished = false;
                            levelIndex = 0;
                            resourceMode = 0;
                            currentRoom = 0;
                            startMode = -1;
                            variables = new short[256];
                            boolVariables = new byte[256];
                            curSpriteData = null;
                            playerData = null;
                            showLoadingScreen();
                            saveGame(3);
                            break;
                        // After the splash: reads preferences, measures the screen in tiles, sets
                        // the list margins and continues to the menu.
                        case 8:
                            gameOver = false;
                            saveFinished = false;
                            inGame = false;
                            loadPrefs();
                            messageCount = 0;
                            spriteTemplates = null;
                            loadedResourceMode = -1;
                            listColor = -1;
                            for (int slot = 0; messageCount > 0 && slot < 5; slot++) {
                                messageIds[slot] = -1;
                            }
                            screenCols = (short) tileFromPixel(tiledWidth);
                            screenRows = (short) tileFromPixel(tiledHeight);
                            marginLeft = 10;
                            marginRight = 10;
                            marginTop = 20;
                            marginBottom = 20;
                            nextState = 4;
                            curSpriteData = null;
                            playerData = null;
                            helpPage = -2;
                            // With soft keys configured in full-screen mode, the canvas gets no
                            // menu command, since keyPressed already sends those keys to the menu.
                            if (softKeys != null && softKeys.length != 0 && fullScreen) {
                                break;
                            }
                            addCommand(commands[1]);
                            setCommandListener(this);
                            break;
                        case 9:
                            updateTransition(elapsedMs);
                            break;
                        // Quit: clears thread so that the loop ends, then asks the MIDlet to exit.
                        case 11:
                            thread = null;
                            midlet.quit();
                            break;
                        // Continue: a game still in memory simply shows the map again; otherwise
                        // state 10 loads the save.
                        case 12:
                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            flushFrame();
                            if (inGame && !saveFinished) {
                                effectStep = 1;
                                queueCount = 0;
                                rebuildVisible(true);
                                showGameScreen();
                                break;
                            }
                            inGame = true;
                            saveFinished = false;
                            nextState = 10;
                            break;
                        // Start-up: adjusts keys for landscape, reads the tile size and config,
                        // fits the screen to whole tiles, queues the 4 s splash that leads to
                        // state 8, and builds texts and commands.
                        case 13: {
                            startMode = -1;
                            String orientation = System.getProperty("MIDletOrientation");
                            // In landscape, rows 4 to 7 are rotated: row 4 takes row 6's bindings,
                            // 6 takes 7's, 7 takes 5's, and 5 takes the old row 4.
                            if (orientation != null && orientation.toUpperCase().equals("HORIZONTAL")) {
                                int[] binding = keyBindings[4];
                                keyBindings[4] = keyBindings[6];
                                keyBindings[6] = keyBindings[7];
                                keyBindings[7] = keyBindings[5];
                                keyBindings[5] = binding;
                            }
                            // Variant -2 makes loadSheet read only the tile size, without images
                            // or flags.
                            loadSheet(levelIndex, -2);
                            loadConfig();
                            setFullScreenMode(fullScreen);
                            // A width or height of 0 means the config did not set it, so the
                            // canvas size is used.
                            if (displayWidth == 0) {
                                displayWidth = (short) getWidth();
                            }
                            // tiledWidth is displayWidth on the tile grid, made one tile larger
                            // when alignToTile leaves pixels over. For example, if alignToTile
                            // gives 176 for 180 with 16-pixel tiles, 4 pixels remain and the
                            // result is 192.
                            tiledWidth = (short) alignToTile(displayWidth);
                            if (displayWidth - tiledWidth > 0) {
                                tiledWidth += tileSize;
                            }
                            if (displayHeight == 0) {
                                displayHeight = (short) getHeight();
                            }
                            tiledHeight = (short) alignToTile(displayHeight);
                            if (displayHeight - tiledHeight > 0) {
                                tiledHeight += tileSize;
                            }
                            startTransition(1, 4000, 1, 6, 8, -1, -1, 0);
                            texts = loadStrings(-1, null);
                            levelUpText = texts[79];
                            commands = new Command[]{List.SELECT_COMMAND, new Command(texts[64], Command.SCREEN, 1),
                                    new Command(texts[66], Command.OK, 2), new Command(texts[67], Command.CANCEL, 3),
                                    new Command(texts[71], Command.SCREEN, 4), new Command(texts[72], Command.SCREEN, 5),
                                    new Command(texts[68], Command.BACK, 6), new Command(texts[68], Command.SCREEN, 7),
                                    new Command(texts[60], Command.EXIT, 8)};
                            break;
                        }
                        // Opens a text list built from texts 15 to 17 once, on entry. Dismissing
                        // it returns to the menu.
                        case 15:
                            if (state != prevState) {
                                openList(marginLeft, marginTop, marginRight, marginBottom, 0, texts[16], texts[15], texts[17], 0,
                                        4, null, 0, false);
                            }
                            break;
                        // Help pages: on first entry, texts[30] has :v: replaced by the
                        // MIDlet-Version property and :n: by the title. It is then wrapped at '|'
                        // into alternating title and body lines. Coming back from a page's
                        // transition (prevState 9) skips this set-up.
                        case 17:
                            if (state != prevState && (prevState != 9 || helpPage == -2)) {
                                listDirty = true;
                                listWidth = tiledWidth - (marginLeft << 1);
                                listX = marginLeft;
                                listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                listColor = 0;
                                String template = texts[30];
                                int versionAt = template.indexOf(":v:");
                                String withVersion = template.substring(0, versionAt) + midlet.getAppProperty("MIDlet-Version")
                                        + template.substring(versionAt + 3, template.length());
                                int nameAt = withVersion.indexOf(":n:");
                                String helpText = withVersion.substring(0, nameAt) + title
                                        + withVersion.substring(nameAt + 3, withVersion.length());
                                System.gc();
                                listLines = wrapText(helpText, '|', listWidth, listFont);
                                helpPage = -2;
                                queueCount = 0;
                            }
                            if (listLines.length > helpPage + 3) {
                                fullRedraw = false;
                                helpPage += 2;
                                startTransition(0, 3000, 1, 4, 17, 0, -1, 0);
                                effectStep = 1;
                                if (listLines.length > helpPage) {
                                    helpTitleLines = wrapText(listLines[helpPage], '\0', displayWidth - marginLeft - marginRight,
                                            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                                }
                                if (listLines.length > helpPage + 1) {
                                    helpBodyLines = wrapText(listLines[helpPage + 1], '\0', displayWidth - marginLeft - marginRight,
                                            listFont);
                                }
                                break;
                            }
                            helpPage = -2;
                            helpBodyLines = null;
                            helpTitleLines = null;
                            nextState = 4;
                            break;
                        // Dialog wait: picking the second key set on the options form jumps
                        // straight to the key list.
                        case 18:
                            if (optionsActive) {
                                if (((ChoiceGroup) form.get(2)).getSelectedIndex() == 1 && keySetChoice == 0) {
                                    nextState = 20;
                                }
                                keySetChoice = (byte) ((ChoiceGroup) form.get(2)).getSelectedIndex();
                            }
                            sleepMillis(250L);
                            break;
                        // Dialog closed: goes to okState or cancelState and brings the canvas
                        // back. For alerts it also drops the form and menu.
                        case 19:
                            nextState = dialogResult == 1 ? okState : cancelState;
                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            flushFrame();
                            if (disposeForms) {
                                form = null;
                                menuList = null;
                            }
                            optionsActive = false;
                            collectGarbage();
                            if (state == 1) {
                                showGameScreen();
                            }
                            break;
                        // Key list: arriving from the options form applies its settings first.
                        case 20:
                            if (form != null && form.getTitle().equals(texts[65])) {
                                applyOptions();
                            }
                            showKeyList();
                            break;
                        // OK on the key list goes to the options form, whose own OK then leads to
                        // state 25 and cancel to the menu.
                        case 21:
                            nextState = 24;
                            okState = 25;
                            cancelState = 4;
                            break;
                        // Key capture: the first frame shows the edit form, and later frames wait
                        // for a key pressed on the canvas.
                        case 22:
                            if (prevState != state) {
                                showKeyEdit();
                                prevState = -1;
                                break;
                            }
                            // A captured key is stored as its game action with flag 0x10000000
                            // when it has one, and otherwise as its raw code with flag 0x20000000,
                            // matching what mapKey compares.
                            if (lastKey != -1) {
                                int gameAction;
                                try {
                                    gameAction = getGameAction(lastKey);
                                } catch (Exception e1) {
                                    gameAction = 0;
                                }
                                if (gameAction != 0) {
                                    lastKey = 0x10000000 | gameAction;
                                } else {
                                    lastKey |= 0x20000000;
                                }
                                editedBinding[editedKeySlot] = lastKey;
                                editedBinding[0] = 1;
                                lastKey = -1;
                                // Setting state and prevState to -1 with nextState 22 makes the
                                // next frame count as a fresh entry, so the form is shown again
                                // with the new key name.
                                state = -1;
                                prevState = -1;
                                nextState = 22;
                                break;
                            }
                            sleepMillis(100L);
                            break;
                        // Edit confirmed: copies the two bindings into keyBindings and returns to
                        // the key list.
                        case 23:
                            saveKeyBinding();
                            nextState = 20;
                            break;
                        case 24:
                            menuList = null;
                            showOptions();
                            break;
                        case 25:
                            applyOptions();
                            break;
                        // Unknown states return to the previous one.
                        default:
                            nextState = prevState;
                            break;
                    }
                    prevState = state;
                    if (nextState != -1) {
                        state = nextState;
                        nextState = -1;
                        setFullScreenMode(fullScreen);
                    }
                    // When free heap falls below 5000 bytes, a collection runs at the end of the
                    // frame.
                    if (Runtime.getRuntime().freeMemory() < 5000L) {
                        collectGarbage();
                    }
                    // Pads the frame to 50 ms; a longer frame still sleeps 10 ms. elapsedMs is the
                    // measured work time, with a minimum of 50. So 30 ms of work sleeps 20 and
                    // reports 50, while 80 ms sleeps 10 and reports 80.
                    int frameMs = (int) (System.currentTimeMillis() - clockMillis);
                    if (frameMs < 50) {
                        sleepMillis(50 - frameMs);
                    } else {
                        sleepMillis(10L);
                    }
                    elapsedMs = Math.max(50, frameMs);
                    if (inputDelay > 0) {
                        inputDelay -= elapsedMs;
                    }
                    secondMs += elapsedMs;
                    if (secondMs >= 1000) {
                        secondMs -= 1000;
                        playTime++;
                    }
                }
            } catch (Exception e1) {
            }
            // If the loop ends while play is showing, the next start goes to the menu.
            thread = null;
            if (state == 1) {
                nextState = 4;
            }
        }
    }

    /**
     * Advances a shown list. Auto-scroll moves one line per autoScrollDelay ms until the last
     * page. Up and down move one line per key press, at most every 50 ms, and the fire action
     * jumps a page. The list stays marked for repaint until requestRepaint reports success.
     */
    public static final void updateScroll(int ms) {
        if (effectStep == 0 || state == 5) {
            if (autoScrollDelay > 0 && scrollOffset < listLines.length - visibleRows) {
                scrollCountdown -= ms;
                if (scrollCountdown < 0) {
                    scrollOffset++;
                    scrollCountdown = autoScrollDelay;
                    listDirty = true;
                }
            }
            // A manual step cancels auto-scroll and consumes the key, so each press moves one line
            // once scrollCountdown has gone below zero.
            if (lastGameAction == UP && scrollOffset > 0 || lastGameAction == DOWN && scrollOffset < listLines.length - visibleRows) {
                scrollCountdown -= ms;
                if (scrollCountdown < 0) {
                    if (lastGameAction == UP) {
                        scrollOffset--;
                    } else {
                        scrollOffset++;
                    }
                    scrollCountdown = 50;
                    autoScrollDelay = 0;
                    lastGameAction = 0;
                    listDirty = true;
                }
            } else if (lastGameAction == FIRE && scrollOffset < listLines.length - visibleRows) {
                // Fire skips visibleRows + 1 lines forward while more text remains below.
                actionPressed = false;
                scrollOffset += visibleRows + 1;
                lastGameAction = 0;
                listDirty = true;
            }
        }
        if (listDirty && requestRepaint()) {
            listDirty = false;
        }
    }

    /**
     * Drives the queued transition in state 9. While a reveal effect runs and no key is pressed,
     * it only repaints. Otherwise the timer or the action key finishes the showing entry, which is
     * dropped from the queue. The next entry, if any, gets its overlay, duration and sound. When
     * none remain, type-specific clean-up runs and nextState becomes transitionNextState.
     */
    public static final void updateTransition(int ms) {
        if (effectStep != 0 && !actionPressed) {
            requestRepaint();
        } else {
            boolean advance = false;
            transitionTimer -= ms;
            // An expired timer is parked at 30000 ms; the next entry's duration replaces it.
            if (transitionTimer < 0) {
                transitionTimer = 30000;
                advance = true;
            }
            if (actionPressed) {
                advance = true;
                actionPressed = false;
            }
            if (advance) {
                effectStep = 0;
                requestRepaint();
                // Types 1, 4 and 7 keep the overlay for the next screen, and type 4 also restarts
                // the reveal effect. Any other type releases the overlay.
                switch (transitionType) {
                    case 4:
                        effectStep = 1;
                        // falls through
                    case 1:
                    case 7:
                        fullRedraw = false;
                        break;
                    default:
                        overlayImage = null;
                        collectGarbage();
                        break;
                }
                // drop the finished entry from the queue
                for (int k = 0; k < queueCount - 1; k++) {
                    queueImages[k] = queueImages[k + 1];
                    queueEffects[k] = queueEffects[k + 1];
                    queueDurations[k] = queueDurations[k + 1];
                    queueColors[k] = queueColors[k + 1];
                    queueSounds[k] = queueSounds[k + 1];
                    queueSoundModes[k] = queueSoundModes[k + 1];
                }
                queueCount--;
                // The next entry keeps the transitionType of the first one, because only the first
                // queued call sets it.
                if (queueCount > 0) {
                    overlayImage = makeOverlay(queueImages[0]);
                    transitionTimer = queueDurations[0];
                    if (queueSounds[0] != -1 && queueSoundModes[0] == 0) {
                        playSound(queueSounds[0], 9);
                    }
                    if (queueSounds[0] != -1 && queueSoundModes[0] == 2) {
                        playSound(queueSounds[0], 9, 100);
                    }
                    effectStep = 1;
                }
                if (queueCount == 0) {
                    effectStep = 0;
                    queueCount = 0;
                    switch (transitionType) {
                        case 4:
                            effectStep = 1;
                            // falls through
                        case 1:
                        case 7:
                            fullRedraw = false;
                            break;
                        case 2:
                        case 6:
                            returnState = state;
                            break;
                        default:
                            overlayImage = null;
                            collectGarbage();
                            break;
                    }
                    nextState = transitionNextState;
                    transitionType = -1;
                }
                return;
            }
            requestRepaint();
            sleepMillis(50L);
        }
    }

    /**
     * Besides the base rule, a sprite whose attribute 42 is 0 or more is not hidden by room.
     * Otherwise it is hidden when its room in attribute 2 is set (not -1) and differs from
     * currentRoom.
     */
    public final boolean isSpriteHidden(int sprite) {
        if (super.isSpriteHidden(sprite)) {
            return true;
        }
        short[] data = sprites[sprite];
        if (data[42] >= 0) {
            return false;
        }
        if (data[2] != -1 && data[2] != currentRoom) {
            return true;
        }
        return false;
    }

    /**
     * Counts levels in section 2 by hopping over entries. Each level takes its header, one entry
     * per room and one for its script, so a header whose first byte is 3 moves the offset on by 5.
     */
    public static final int countLevels(int variant) {
        int sectionSize = loadSectionCount(2);
        int count = 0;
        for (int offset = 0; offset < sectionSize; offset += (readSectionBytes(2, offset, variant)[0] & 0xff) + 2) {
            count++;
        }
        return count;
    }

    /**
     * Loads a level for level and variant, or from the save when fromSave is set. It copies rooms
     * into the "level" store and the script into "code", loads templates, graphics and texts, runs
     * the level script, restores the inventory and enters a room. Returns false after showing an
     * alert when the header is missing or copying fails.
     */
    public static final boolean loadLevel(int level, int variant, boolean fromSave) {
        try {
            short[][] savedItems = null;
            // Overlay 0 is the framed background shown behind the loading bar.
            overlayImage = makeOverlay(0);
            if (fromSave) {
                // loadGame fills savedItems with the stored inventory sprite data and sets
                // levelIndex, resourceMode, currentRoom and the player, whose values then replace
                // the arguments.
                loadGame(savedItems = new short[6][]);
                level = levelIndex;
                variant = resourceMode;
                collectGarbage();
            }
            savedSlots = new short[5];
            savedSlotData = new short[5][];
            short[] keptItems = null;
            spriteCount = 0;
            // Without player data, a new player is spawned from freshly loaded templates and its
            // index goes to variables[234] for scripts. playerData[49], shown plus one in the
            // inventory, starts at -1 before the silent level-up.
            if (playerData == null) {
                for (int idx = 0; idx < sprites.length; idx++) {
                    sprites[idx] = null;
                }
                loadTemplates(variant);
                loadAnimations(variant);
                playerData = sprites[playerSprite = spawnSprite(256, 0, 0, 0)];
                spriteTemplates = null;
                animData = null;
                frameRects = null;
                collectGarbage();
                variables[234] = (short) playerSprite;
                playerData[49] = -1;
                game.levelUp(true);
            } else {
                sprites[playerSprite] = playerData;
                registerSpriteGroup(playerSprite);
                spriteCount++;
                if (savedItems == null) {
                    keptItems = new short[6];
                    for (int slot = 55; slot <= 60; slot++) {
                        keptItems[slot - 55] = playerData[slot];
                        playerData[slot] = -1;
                    }
                    for (int idx = 1; idx < sprites.length; idx++) {
                        sprites[idx] = null;
                    }
                }
            }
            collectGarbage();
            int offset = 0;
            // Showing state 9 with transitionType 8 makes paint draw the loading bar while the
            // level loads. The previous state is restored on success.
            int savedState = state;
            state = 9;
            transitionType = 8;
            openSection(2);
            levelCount = countLevels(variant);
            // Skips the earlier levels entry by entry, in the same way as countLevels.
            for (int skip = 0; skip < level; skip++) {
                offset += (readSectionBytes(2, offset, variant)[0] & 0xff) + 2;
            }
            loadProgress = 0;
            requestRepaint();
            levelOffset = offset;
            byte[] header = readSectionBytes(2, offset, variant);
            if (header == null) {
                if (texts == null) {
                    texts = loadStrings(-1, null);
                }
                showAlert(texts[22], texts[23], 4, -1);
                return false;
            }
            // The header's first byte gives the room count. The entries after the header are the
            // rooms and then the level script.
            roomCount = header[0];
            RecordStore store = null;
            try {
                // copy the rooms and the level script into record stores
                store = openOrResetStore("level");
                closeStore(store);
                store = openOrResetStore("code");
                closeStore(store);
                for (int record = 1; record <= roomCount + 1; record++) {
                    byte[] data = readSectionBytes(2, levelOffset + record, variant);
                    store = RecordStore.openRecordStore(record <= roomCount ? "level" : "code", true);
                    store.addRecord(data, 0, data.length);
                    closeStore(store);
                    Thread.yield();
                    collectGarbage();
                    /**
                     * Copying fills the first 75% of the bar; record 2 of 4 shows 37%.
                     */
                    loadProgress = 75 * record / (roomCount + 1);
                    requestRepaint();
                }
                closeSection();
                collectGarbage();
                loadLevelResources(level, variant);
            } catch (Exception e1) {
                closeStore(store);
                if (texts == null) {
                    texts = loadStrings(-1, null);
                }
                showAlert(texts[24], texts[25], 4, -1);
                return false;
            }
            loadProgress = 100;
            requestRepaint();
            collectGarbage();
            // The record just added to "code" is the level script. Its level-wide part runs from
            // offset 0 before any room is entered.
            RecordStore codeStore = RecordStore.openRecordStore("code", false);
            runBytecodeAt(codeStore.getRecord(codeStore.getNextRecordID() - 1), 0);
            closeStore(codeStore);
            // Set-aside inventory is spawned again into consecutive slots from 55, so gaps close
            // up: values from slots 55 and 57 end up in 55 and 56.
            if (keptItems != null) {
                int next = 0;
                for (int k = 0; k < keptItems.length; k++) {
                    if (keptItems[k] != -1) {
                        playerData[next++ + 55] = spawnSprite(keptItems[k], -1, 0, 0);
                    }
                }
            } else {
                // After loading a save, each occupied slot points at a sprite index. If the level
                // script left a sprite of the saved type there, its data is replaced by the saved
                // copy; otherwise a new sprite is spawned for the item. Any exception, such as an
                // empty index, counts as a mismatch.
                for (int slot = 55; slot <= 60; slot++) {
                    if (playerData[slot] != -1) {
                        boolean reused = true;
                        try {
                            if (sprites[playerData[slot]][0] == savedItems[slot - 55][0]) {
                                sprites[playerData[slot]] = savedItems[slot - 55];
                            } else {
                                reused = false;
                            }
                        } catch (Exception e1) {
                            reused = false;
                        }
                        if (!reused) {
                            playerData[slot] = spawnSprite(savedItems[slot - 55][0], -2, 0, 0);
                            sprites[playerData[slot]] = savedItems[slot - 55];
                        }
                    }
                }
            }
            // Room 0 starts at the room's own start point with a fresh entry record (mode -1). Any
            // other room keeps the saved position (mode -2).
            if (roomCount > 0) {
                int entryMode;
                if (currentRoom == 0) {
                    levelEntry[0] = -1;
                    entryMode = -1;
                } else {
                    entryMode = -2;
                }
                restoreLevel(currentRoom, entryMode, false);
            }
            state = savedState;
            return true;
        } catch (Exception e1) {
            if (texts == null) {
                texts = loadStrings(-1, null);
            }
            showAlert(texts[22], texts[23] + " " + e1, 4, -1);
            return false;
        }
    }

    /**
     * Queues the loading screen: background image 0 with the loading-bar type 1 for one second,
     * then state 0, which loads levelIndex.
     */
    public static final void showLoadingScreen() {
        queueCount = 0;
        effectStep = 0;
        loadProgress = 0;
        startTransition(0, 1000, 1, 1, 0, 0, -1, 0);
    }

    /**
     * Switches to room, an index into the "level" store. It runs the leave script of currentRoom,
     * reads the room header, sizes the view and places the player. Then it resets the camera and
     * dirty lists, queues the map reveal and runs the new room's enter script. target -1 uses the
     * room's start point, -2 keeps the player's position, and 0 or more places the player at that
     * sprite. Rooms outside 0 to roomCount - 1 are ignored.
     */
    public static final void restoreLevel(int room, int target, boolean animate) {
        closeSection();
        if (room >= 0 && room < roomCount) {
            clearEffects();
            if (animate) {
                busy = true;
                requestRepaint();
            }
            levelData = null;
            // An animated switch saves progress first, while still in the room being left.
            if (animate) {
                saveGame(0);
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("level", true);
                levelData = store.getRecord(room + 1);
            } catch (Exception e1) {
            }
            closeStore(store);
            collectGarbage();
            // variables[235] is -1 while the leave script runs, and gets its value back before the
            // enter script.
            short savedScript = variables[235];
            variables[235] = -1;
            try {
                store = RecordStore.openRecordStore("code", true);
                // Both room scripts live in code record 1. Room r is left through offset ((r << 1)
                // + 2) * 5 and entered through ((r << 1) + 1) * 5, so room 0 uses 10 and 5, and
                // room 1 uses 20 and 15.
                runBytecodeAt(store.getRecord(1), ((currentRoom << 1) + 2) * 5);
            } catch (Exception e1) {
            }
            closeStore(store);
            for (int idx = sprites.length - 1; idx >= 0; idx--) {
                checkSpriteRemoved(idx);
            }
            collectGarbage();
            int pos = 0;
            // The header holds width and height in tiles and start x and y, each as little-endian
            // 16-bit values, followed by a start direction byte. For example, bytes 0x28, 0x00
            // give 40 tiles.
            mapTilesX = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            mapTilesY = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            short startX = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            short startY = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            byte startDir = levelData[pos++];
            mapWidth = (short) pixelFromTile(mapTilesX);
            mapHeight = (short) pixelFromTile(mapTilesY);
            viewWidth = tiledWidth;
            viewHeight = tiledHeight;
            // A map smaller than the screen limits the view, so clampView never needs a negative
            // origin.
            if (viewWidth > mapWidth) {
                viewWidth = mapWidth;
            }
            if (viewHeight > mapHeight) {
                viewHeight = mapHeight;
            }
            halfViewWidth = (short) (viewWidth >> 1);
            halfViewHeight = (short) (viewHeight >> 1);
            viewTilesX = (short) tileFromPixel(viewWidth);
            viewTilesY = (short) tileFromPixel(viewHeight);
            mapDirty = true;
            if (target < 0) {
                // Coming back into room 0 with a stored entry puts the player there, turned
                // halfway round: facing 2 becomes 6.
                if (room == 0 && levelEntry[0] != -1) {
                    playerData[3] = levelEntry[0];
                    playerData[4] = levelEntry[1];
                    setDirection(playerSprite, (levelEntry[2] + 4) % 8);
                } else {
                    if (room == -1) {
                        room = 0;
                    }
                    // Mode -1 records the current spawnPoint as the entry for room 0 and uses the
                    // room's start point. Mode -2 leaves the player where it is.
                    if (target == -1) {
                        levelEntry[0] = spawnPoint[0];
                        levelEntry[1] = spawnPoint[1];
                        levelEntry[2] = spawnPoint[2];
                        playerData[3] = startX;
                        playerData[4] = startY;
                        setDirection(playerSprite, startDir);
                    }
                }
            } else {
                // curSprite and curSpriteData are switched to the target so that the spawnSprite
                // overload acts on it, then restored.
                int savedSprite = curSprite;
                curSprite = target;
                curSpriteData = sprites[target];
                spawnSprite(playerSprite, true, true);
                curSprite = savedSprite;
                curSpriteData = sprites[savedSprite];
            }
            currentRoom = (byte) room;
            playerData[2] = currentRoom;
            variables[233] = currentRoom;
            variables[232] = (short) levelIndex;
            // The camera jumps to the new target instead of scrolling there.
            updateView(true);
            cameraX = targetViewX;
            cameraY = targetViewY;
            bufferOriginX = cameraX - tileSize;
            bufferOriginY = cameraY - tileSize;
            for (int k = 0; k < dirtyRects.length; k++) {
                dirtyRects[k] = -1;
            }
            for (int k = 0; k < dirtyList.length; k++) {
                dirtyList[k] = -1;
            }
            dirtyCount = 0;
            rebuildVisible(false);
            lastHitValue = -32768;
            lastHitSprite = -1;
            showGameScreen();
            variables[235] = savedScript;
            // The enter script runs after the map transition is queued and the view is ready.
            try {
                store = RecordStore.openRecordStore("code", true);
                runBytecodeAt(store.getRecord(1), ((room << 1) + 1) * 5);
            } catch (Exception e1) {
            }
            closeStore(store);
            collectGarbage();
            // Resetting the frame clock keeps the load time out of the current frame's measured
            // duration.
            clockMillis = System.currentTimeMillis();
            busy = false;
        }
    }

    /**
     * Moves to the next level (next -1) or to level next. Past the last level the game ends: a
     * finished save is written and a 10 s type 0 summary screen is queued, leading to state 17.
     * Otherwise the inventory slots are emptied, room 0 is saved and the loading screen is queued.
     */
    public static final void advanceLevel(int next) {
        if (next == -1) {
            levelIndex++;
        } else {
            levelIndex = next;
        }
        if (levelIndex >= levelCount) {
            inGame = false;
            saveGame(2);
            if (texts == null) {
                texts = loadStrings(-1, null);
            }
            queueCount = 0;
            startTransition(2, 10000, 1, 0, 17, -1, -1, 0);
            return;
        }
        try {
            for (int slot = 55; slot <= 60; slot++) {
                playerData[slot] = -1;
            }
            collectGarbage();
        } catch (Exception e1) {
        }
        currentRoom = 0;
        saveGame(0);
        showLoadingScreen();
    }

    /**
     * Collision test for curSprite moving to x, y. Returns 131 when its centre box would leave the
     * map, 132 when its box overlaps another solid visible sprite, and 130 when a type 1 or 8
     * sprite would leave the camera view. Otherwise it returns a tile result from
     * checkTileCollision, or the base result. A position equal to the current one goes straight to
     * the base test.
     */
    public final int getCollision(int x, int y) {
        short[] data = curSpriteData;
        if (x == data[3] && y == data[4]) {
            return super.getCollision(x, y);
        }
        // Boxes are two less than the sprite's size in attributes 9 and 10. The map test uses a
        // quarter of that size on each side of the centre.
        int width = coord(data[9] - 2);
        int height = coord(data[10] - 2);
        int px = coord(x);
        int py = coord(y);
        int quarterW = width >> 2;
        int quarterH = height >> 2;
        if (px - quarterW >= 0 && px + quarterW <= mapWidth && py - quarterH >= 0 && py + quarterH <= mapHeight) {
            short facing = directionTo(curSprite, x, y, false);
            int boxX = x;
            int boxY = y;
            int boxW = width;
            int boxH = height;
            short inset = curSprite == playerSprite ? (short) -1 : data[8];
            int shift = 0;
            // Example for facing 2 (data[11]) with a 16-pixel box at x 100: half is 8 and inset is
            // -1, so the box starts at 109 and is 7 wide.
            if (curSprite == playerSprite) {
                // the player only collides with the half of its box in front of it
                shift = 1;
                switch (data[11]) {
                    case 0:
                        boxH = (boxH >> 1) + inset;
                        break;
                    case 2: {
                        int half = boxW >> 1;
                        boxX += half - inset;
                        boxW = half + inset;
                        break;
                    }
                    case 4: {
                        int half = boxH >> 1;
                        boxY += half - inset;
                        boxH = half + inset;
                        break;
                    }
                    case 6:
                        boxW = (boxW >> 1) + inset;
                        break;
                    default:
                        break;
                }
            }
            // Sprites with attribute 23 equal to zero are tested against visible sprites that also
            // have it zero. The test skips the sprite itself, the sprite in attribute 21, sprites
            // whose attribute 13 is -1, and those with attribute 20 equal to 1001.
            if (data[23] == 0) {
                for (int idx = 0; idx < visibleSprites.length; idx++) {
                    short other = visibleSprites[idx];
                    short[] otherData = sprites[other];
                    if (other != curSprite && other != data[21] && otherData != null && otherData[23] == 0
                            && otherData[13] != -1 && otherData[20] != 1001) {
                        int otherX = otherData[3] + 1;
                        int otherY = otherData[4] + 1;
                        int otherW = otherData[9] - 2;
                        int otherH = otherData[10] - 2;
                        // For the player, type 10 sprites count as half again as tall and reach a
                        // quarter of their height higher: height 20 gives 27 pixels starting 5
                        // higher.
                        if (curSprite == playerSprite && otherData[1] == 10) {
                            otherH += otherH >> 1;
                            otherY -= otherData[10] >> 2;
                        }
                        // The shift halves both heights for the player, so only the upper half of
                        // each box is compared.
                        if (rectsOverlap(boxX, boxY, boxW, boxH >> shift, otherX, otherY, otherW, otherH >> shift)) {
                            return 132;
                        }
                    }
                }
            }
            switch (data[1]) {
                // Types 1 and 8 must stay inside the camera view. Any non-zero tile result is
                // returned, with 0x80 set only for tile type 2. Type 1 also remembers the last
                // free position in lastValidPos.
                case 1:
                case 8:
                    if (px - quarterW - cameraX >= 0 && px + quarterW - cameraX <= viewWidth && py - quarterH - cameraY >= 0
                            && py + quarterH - cameraY <= viewHeight) {
                        int hit = checkTileCollision(px, py, 2, 2, facing);
                        if (hit == 0) {
                            if (data[1] == 1) {
                                lastValidPos[0] = x;
                                lastValidPos[1] = y;
                            }
                            break;
                        }
                        return hit;
                    }
                    return 130;
                // Other sprites return any non-zero tile result, with 0x80 set for tile types 1
                // and 2.
                default: {
                    int hit = checkTileCollision(px, py, 1, 2, facing);
                    if (hit != 0) {
                        return hit;
                    }
                    break;
                }
            }
            return super.getCollision(x, y);
        }
        return 131;
    }

    /**
     * Scans the tiles ahead of curSprite at pixel px, py for the given facing; odd facings combine
     * two sides. Returns the tile type ORed with 0x80 for the first tile whose type lies from
     * minType to maxType. Otherwise it returns the type of the last tile scanned, or 0.
     */
    public static final int checkTileCollision(int px, int py, int minType, int maxType, int facing) {
        int probeWidth = 15;
        short spriteHeight = curSpriteData[10];
        int quarterH = spriteHeight >> 2;
        switch (facing) {
            case 0:
            case 4: {
                // Facing 0 probes the row at py plus an eighth of the sprite height, and facing 4
                // the row at py plus half. Columns span px - 6 to px + 6 for the 15-pixel probe;
                // with 16-pixel tiles and px 40 that is column 2 only.
                int row = tileFromPixel(py + ((facing == 0 ? quarterH : spriteHeight) >> 1));
                if (row < 0) {
                    row = 0;
                } else if (row >= mapTilesY) {
                    row = mapTilesY - 1;
                }
                int firstCol = tileFromPixel(px - (probeWidth >> 1) + 1);
                if (firstCol < 0) {
                    firstCol = 0;
                } else if (firstCol >= mapTilesX) {
                    firstCol = mapTilesX - 1;
                }
                int lastCol = tileFromPixel(px + (probeWidth >> 1) - 1);
                if (lastCol < 0) {
                    lastCol = 0;
                } else if (lastCol >= mapTilesX) {
                    lastCol = mapTilesX - 1;
                }
                int tile = firstCol + mapTilesX * row;
                int type = 0;
                int col = firstCol;
                // Only a tile in range stops the scan; otherwise type keeps the last tile's value.
                while (col <= lastCol) {
                    if (inRange(type = tileType(tile), minType, maxType)) {
                        return type | 0x80;
                    }
                    col++;
                    tile++;
                }
                if (type != 0) {
                    return type;
                }
                break;
            }
            case 1:
                // Diagonals take the larger of the two side results, so a 0x80 hit on either side
                // wins.
                return Math.max(checkTileCollision(px, py, minType, maxType, 2), checkTileCollision(px, py, minType, maxType, 0));
            case 2:
            case 6: {
                // Facing 2 probes the column at px + 8 and facing 6 the column at px - 9. Rows run
                // from py plus a quarter height to py plus half the height minus 1.
                int col = tileFromPixel(px + ((facing == 6 ? -probeWidth - 2 : probeWidth + 2) >> 1));
                if (col < 0) {
                    col = 0;
                } else if (col >= mapTilesX) {
                    col = mapTilesX - 1;
                }
                int firstRow = tileFromPixel(py + quarterH);
                if (firstRow < 0) {
                    firstRow = 0;
                } else if (firstRow >= mapTilesY) {
                    firstRow = mapTilesY - 1;
                }
                int lastRow = tileFromPixel(py + (spriteHeight >> 1) - 1);
                if (lastRow < 0) {
                    lastRow = 0;
                } else if (lastRow >= mapTilesY) {
                    lastRow = mapTilesY - 1;
                }
                int tile = col + mapTilesX * firstRow;
                int type = 0;
                int row = firstRow;
                while (row <= lastRow) {
                    if (inRange(type = tileType(tile), minType, maxType)) {
                        return type | 0x80;
                    }
                    row++;
                    tile += mapTilesX;
                }
                if (type != 0) {
                    return type;
                }
                break;
            }
            case 3:
                return Math.max(checkTileCollision(px, py, minType, maxType, 2), checkTileCollision(px, py, minType, maxType, 4));
            case 5:
                return Math.max(checkTileCollision(px, py, minType, maxType, 6), checkTileCollision(px, py, minType, maxType, 4));
            case 7:
                return Math.max(checkTileCollision(px, py, minType, maxType, 6), checkTileCollision(px, py, minType, maxType, 0));
            default:
                break;
        }
        return 0;
    }

    /**
     * Classifies a map tile by its flag byte. A clear top bit gives 2, a set top bit with other
     * bits set gives 1, and 0x80 alone gives 0. When no flags are loaded the result is 0.
     */
    public static final int tileType(int tile) {
        if (tileFlags == null) {
            return 0;
        }
        int index = readMapByte(tile);
        byte flags = tileFlags[index];
        if ((flags & 0x80) == 0) {
            return 2;
        }
        if ((flags & 0x7f) > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Loads the templates, animations, HUD, level texts, sprite images and section 7 script for
     * the level. loadProgress moves from 80 to 100, with a repaint after each step.
     */
    public static final void loadLevelResources(int level, int variant) {
        int savedState = state;
        loadedResourceMode = resourceMode;
        loadTemplates(variant);
        loadAnimations(variant);
        loadProgress = 80;
        requestRepaint();
        loadHud();
        loadProgress = 85;
        requestRepaint();
        levelTexts = loadStrings(resourceMode, null);
        loadSprites(variant, 85, 95);
        // Tile images are kept only when reloading lastLevel. Otherwise paintTiles reloads the
        // sheet on demand.
        if (level != lastLevel) {
            tileImages = null;
        }
        loadScript(readSectionBytes(7, 0, variant), false);
        loadProgress = 100;
        requestRepaint();
        if (variant == 0) {
            closeSection();
        }
        state = savedState;
    }

    /**
     * Each section 4 entry becomes one template of little-endian 16-bit values. An odd trailing
     * byte is dropped.
     */
    public static final void loadTemplates(int variant) {
        openSection(4);
        int count = loadSectionCount(4);
        spriteTemplates = new short[count][];
        for (int template = 0; template < count; template++) {
            byte[] data = readSectionBytes(4, template, variant);
            int idx = 0;
            short[] shorts = new short[data.length >> 1];
            for (int shortIndex = 0; shortIndex < shorts.length; shortIndex++) {
                shorts[shortIndex] = (short) ((data[idx++] & 0xff) + ((data[idx++] & 0xff) << 8));
            }
            spriteTemplates[template] = shorts;
        }
        closeSection();
    }

    /**
     * Entry 0 of section 0 lists animations as nested counts: the animation count, then per
     * animation a layer count, per layer a frame count, and per frame a length byte followed by
     * that many bytes. Entry i + 1 holds the frame rectangles of animation i, four bytes (x, y,
     * width, height) per frame.
     */
    public static final void loadAnimations(int variant) {
        openSection(0);
        byte[] raw = readSectionBytes(0, 0, variant);
        int offset = 0;
        byte animCount = raw[offset++];
        byte[][][][] anims = new byte[animCount][][][];
        for (int anim = 0; anim < animCount; anim++) {
            byte layerCount = raw[offset++];
            anims[anim] = new byte[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                byte frameCount = raw[offset++];
                anims[anim][layer] = new byte[frameCount][];
                for (int frame = 0; frame < frameCount; frame++) {
                    byte length = raw[offset++];
                    anims[anim][layer][frame] = new byte[length];
                    System.arraycopy(raw, offset, anims[anim][layer][frame], 0, length);
                    offset += length;
                }
            }
        }
        animData = anims;
        frameRects = new byte[animData.length][];
        for (int i = 0; i < frameRects.length; i++) {
            frameRects[i] = readSectionBytes(0, i + 1, variant);
        }
        closeSection();
    }

    /**
     * Section 6 holds two entries per level: 2 * level is the tile sheet image, and 2 * level + 1
     * is the tile size byte followed by one flag byte per tile. Variant -2 reads only the tile
     * size, from variant 0. Returns false when the image cannot be built.
     */
    public static final boolean loadSheet(int level, int variant) {
        openSection(6);
        if (variant != -2) {
            Image whole;
            try {
                whole = createImageFromBytes(readSectionBytes(6, level << 1, variant));
            } catch (Exception e1) {
                return false;
            }
            int width = whole.getWidth();
            int height = whole.getHeight();
            tilesPerRow = tileFromPixel(width);
            // A 128 by 64 sheet with 16-pixel tiles gives 8 tiles per row and 4 row images.
            tileImages = new Image[tileFromPixel(height)];
            int y = 0;
            // cut the sheet into one image per tile row
            for (int i = 0; i < tileImages.length; i++) {
                Image row = Image.createImage(width, tileSize);
                row.getGraphics().drawImage(whole, 0, -y, anchor);
                tileImages[i] = row;
                y += tileSize;
            }
        }
        byte[] data = readSectionBytes(6, (level << 1) + 1, Math.max(variant, 0));
        tileSize = data[0];
        if (variant != -2) {
            tileFlags = new byte[data.length - 1];
            System.arraycopy(data, 1, tileFlags, 0, tileFlags.length);
        }
        closeSection();
        return true;
    }

    /**
     * Loads every section 1 image and derives the digit and health bar sizes; images 3 and 5 must
     * exist.
     */
    public static final void loadHud() {
        openSection(1);
        hudImages = new Image[loadSectionCount(1)];
        for (int i = 0; i < hudImages.length; i++) {
            hudImages[i] = createImageFromBytes(readSectionBytes(1, i, 0));
        }
        closeSection();
        // The digit strip holds ten digits and one icon side by side, with two rows stacked.
        digitWidth = hudImages[5].getWidth() / 11;
        digitHeight = hudImages[5].getHeight() >> 1;
        hpBarHeight = hudImages[3].getHeight();
        hpBarWidth = hudImages[3].getWidth();
    }

    /**
     * Returns the lines of a text resource. With sectionId -1 it reads the bytes of assetPath
     * (default /SystemText.bin) from the JAR; otherwise it reads entry 0 of section 8 for that
     * variant. Lines end at a carriage return, whose following byte is skipped, and the final byte
     * closes the last line. "ab\r\ncd" yields ab and cd.
     */
    public static final String[] loadStrings(int sectionId, String assetPath) {
        byte[] data;
        if (sectionId == -1) {
            if (assetPath == null) {
                assetPath = "/SystemText.bin";
            }
            StringBuffer sb = new StringBuffer();
            try {
                // getResourceAsStream returns null for a missing resource. The resulting exception
                // is swallowed, leaving no data and an empty array.
                InputStream in = midlet.getClass().getResourceAsStream(assetPath);
                int ch;
                while ((ch = in.read()) != -1) {
                    sb.append((char) ch);
                }
                in.close();
            } catch (Exception e1) {
            }
            data = new byte[sb.length()];
            for (int k = sb.length() - 1; k >= 0; k--) {
                data[k] = (byte) sb.charAt(k);
            }
        } else {
            data = readSectionBytes(8, 0, sectionId);
        }
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 13 || i == data.length - 1) {
                count++;
                // the line feed after the carriage return starts no line
                i++;
            }
        }
        String[] result = new String[count];
        int start = 0;
        int idx = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 13 || i == data.length - 1) {
                try {
                    result[idx++] = decodeUtf8(new String(data, start, (data[i] == 13 ? i : i + 1) - start));
                } catch (Exception e1) {
                }
                // skip the line feed after the carriage return
                i++;
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * Decodes UTF-8 sequences of one to three bytes held one per char. Lead bytes 0x80 to 0xBF,
     * and 0xF0 and above, are skipped on their own. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 =
     * 0xE9.
     */
    public static final String decodeUtf8(String encoded) {
        int len = encoded.length();
        StringBuffer out = new StringBuffer(len);
        int p = 0;
        byte[] bytes = encoded.getBytes();
        while (p < len) {
            int c = bytes[p] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    p++;
                    out.append((char) c);
                    break;
                case 12:
                case 13:
                    p += 2;
                    out.append((char) ((c & 0x1f) << 6 | (bytes[p - 1] & 0x3f)));
                    break;
                case 14:
                    p += 3;
                    out.append((char) ((c & 0xf) << 12 | (bytes[p - 2] & 0x3f) << 6 | (bytes[p - 1] & 0x3f)));
                    break;
                default:
                    p++;
                    break;
            }
        }
        return new String(out);
    }

    /**
     * Paints the current state. repaintBlocked stops a nested call from drawing during a paint in
     * progress, and showMessage checks it before serviceRepaints. When busy, only a centred image
     * is drawn, and fullRedraw clears the screen once. Play draws the map, bars, effects and HUD;
     * states 2, 3 and 5 draw through paintState; state 9 adds the reveal effect; and state 22
     * shows the key prompt.
     */
    public final void paint(Graphics g) {
        if (repaintBlocked) {
            return;
        }
        repaintBlocked = true;
        if (busy && hudImages != null && hudImages[2] != null) {
            g.drawImage(hudImages[2], displayWidth - hudImages[2].getWidth() >> 1, displayHeight - hudImages[2].getHeight() >> 1,
                    anchor);
            repaintBlocked = false;
            return;
        }
        int offX = 0;
        int offY = 0;
        // offX and offY centre the overlay on the display.
        if (overlayImage != null) {
            offX = displayWidth - overlayW >> 1;
            offY = displayHeight - overlayH >> 1;
        }
        if (fullRedraw && state != 5) {
            int[] prevClip = saveClip(g);
            setClipSafe(g, 0, 0, displayWidth, displayHeight);
            g.setColor(0);
            g.fillRect(0, 0, displayWidth, displayHeight);
            restoreClip(g, prevClip);
            fullRedraw = false;
        }
        switch (state) {
            case 1:
                if (prevState != state) {
                    fullRedraw = true;
                }
                if (fullRedraw) {
                    setClipSafe(g, 0, 0, displayWidth, displayHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, displayWidth, displayHeight);
                }
                // The map layer is drawn with the origin at mapOffsetX, mapOffsetY, and the HUD
                // afterwards in plain screen coordinates.
                g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY());
                paintMap(g, true);
                if (healthBarCount > 0) {
                    drawHealthBars(g);
                }
                if (effectCount > 0) {
                    paintEffects(g);
                }
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                paintHud(g);
                break;
            case 2:
            case 3:
            case 5:
                paintState(g, offX, offY);
                break;
            case 9: {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                setClipAndSave(g, 0, 0, displayWidth, displayHeight);
                if (effectStep == 0) {
                    setClipSafe(g, overlayX, overlayY, overlayW, overlayH);
                    if (overlayImage != null) {
                        g.setColor(queueColors[0]);
                        g.fillRect(overlayX, overlayY, overlayW, overlayH);
                    }
                }
                int xOff = 0;
                int yOff = 0;
                if (effectStep != 0) {
                    // Effect -1 means random: randInt(9) + 1 is picked and stored. Values other
                    // than 1 and 2 end at once.
                    if (queueEffects[0] == -1) {
                        queueEffects[0] = randInt(9) + 1;
                    }
                    switch (queueEffects[0]) {
                        case 1: {
                            // opening box from the centre
                            int steps = Math.min(overlayW >> 1, overlayH >> 1) >> 2;
                            // Example 176 by 208: steps = 88 >> 2 = 22, stepX = 88 / 22 = 4 and
                            // stepY = 104 / 22 = 4, so the clip grows 8 pixels each way per frame
                            // until step 22.
                            int stepX = (overlayW >> 1) / steps;
                            int stepY = (overlayH >> 1) / steps;
                            setClipSafe(g, overlayX + (overlayW >> 1) - stepX * effectStep - xOff,
                                    overlayY + (overlayH >> 1) - stepY * effectStep - yOff, stepX * effectStep << 1,
                                    stepY * effectStep << 1);
                            if (++effectStep >= steps) {
                                effectStep = 0;
                            }
                            break;
                        }
                        case 2: {
                            // bars growing in from the four edges
                            int steps = Math.min(overlayW >> 1, overlayH >> 1) >> 2;
                            int stepX = (overlayW >> 1) / steps;
                            int stepY = (overlayH >> 1) / steps;
                            // The four edge bands are filled with the entry's colour and painted
                            // through paintState. The last band's clip is left set for the
                            // paintState call after the switch.
                            if (overlayImage != null) {
                                setClipSafe(g, overlayX - xOff, overlayY - yOff, overlayW, stepY * effectStep);
                                g.setColor(queueColors[0]);
                                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), clipHeightOf(g));
                                paintState(g, offX, offY);
                                setClipSafe(g, overlayX - xOff, overlayY + overlayH - stepY * effectStep - yOff, overlayW,
                                        stepY * effectStep);
                                g.setColor(queueColors[0]);
                                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), clipHeightOf(g));
                                paintState(g, offX, offY);
                                setClipSafe(g, overlayX - xOff, overlayY - yOff, stepX * effectStep, overlayH);
                                g.setColor(queueColors[0]);
                                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), clipHeightOf(g));
                                paintState(g, offX, offY);
                                setClipSafe(g, overlayX + overlayW - stepX * effectStep - xOff, overlayY - yOff,
                                        stepX * effectStep, overlayH);
                            }
                            if (++effectStep >= steps) {
                                effectStep = 0;
                            }
                            break;
                        }
                        default:
                            effectStep = 0;
                            break;
                    }
                }
                paintState(g, offX, offY);
                break;
            }
            case 22: {
                g.setClip(0, 0, displayWidth, displayHeight);
                g.setColor(0);
                g.fillRect(0, 0, displayWidth, displayHeight);
                // Prompt for the binding slot being captured, from texts 58 or 59.
                String text = texts[editedKeySlot == 1 ? 58 : 59];
                drawWrapped(g, 0, 30, tiledWidth, 2, text, -1, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                break;
            }
            default:
                break;
        }
        repaintBlocked = false;
    }

    /**
     * Draws the six inventory slots in a grid of invSlotCols columns, each item by its current
     * animation frame. Every slot gets a white frame and the selected one a black frame; money,
     * level, attack and defence follow. With three columns and 20-pixel slots, index 4 sits at
     * invSlotX + 20, invSlotY + 20.
     */
    public static final void paintInventory(Graphics g, int x, int y) {
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        int selectedX = 0;
        int selectedY = 0;
        int slotIndex = 0;
        for (int slot = 55; slot <= 60; slot++) {
            int slotX = invSlotX + slotIndex % invSlotCols * invSlotSize;
            int slotY = invSlotY + slotIndex / invSlotCols * invSlotSize;
            if (playerData[slot] != -1) {
                short[] item = sprites[playerData[slot]];
                try {
                    short imageId = item[13];
                    short frameId = item[16];
                    // Frame rectangles take four bytes per frame, so frame f starts at f << 2. A
                    // missing image or rectangle skips that item.
                    byte frameX = frameRects[imageId][frameId << 2];
                    byte frameY = frameRects[imageId][(frameId << 2) + 1];
                    byte frameW = frameRects[imageId][(frameId << 2) + 2];
                    byte frameH = frameRects[imageId][(frameId << 2) + 3];
                    g.drawRegion(imageCache[imageId], frameX, frameY, frameW, frameH, 0, slotX, slotY, anchor);
                } catch (Exception e1) {
                }
            }
            if (slotIndex == selectedSlot - 55) {
                selectedX = slotX;
                selectedY = slotY;
            }
            g.setColor(-1);
            g.drawRect(slotX - 1, slotY - 1, invSlotSize, invSlotSize);
            slotIndex++;
        }
        if (selectedX > 0) {
            g.setColor(0);
            g.drawRect(selectedX - 1, selectedY - 1, invSlotSize, invSlotSize);
        }
        drawNumber(g, invMoneyX, invMoneyY, playerData[50], 4, 0, false);
        drawNumber(g, invLevelX, invLevelY, playerData[49] + 1, 2, 0, false);
        drawNumber(g, invAttackX, invAttackY, playerData[44], 2, 0, false);
        drawNumber(g, invDefenceX, invDefenceY, playerData[45], 2, 0, false);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Draws the HUD over the map in screen coordinates: message icons along the bottom left and
     * the health bar at the top left. While hudTimer runs or hiding is off, it also draws the
     * experience bar and the score at the bottom. The caller's translation is restored at the end.
     */
    public static final void paintHud(Graphics g) {
        if (playerData == null) {
            return;
        }
        int iconX = 0;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        for (int slot = 0; messageCount > 0 && slot < 5; slot++) {
            if (messageIds[slot] != -1 && messageTimers[slot] > 0) {
                boolean flipped = false;
                byte frameX = 0;
                byte frameY = 0;
                Image image;
                int width;
                int height;
                // Ids below -1 select HUD image -id - 2, so -3 gives image 1. Other ids pack a
                // sheet in the high byte and a frame in the low byte; a negative low byte f means
                // mirrored frame -f - 1. Example 0x02FE: sheet 2, low byte -2, mirrored frame 1.
                if (messageIds[slot] < -1) {
                    image = hudImages[-messageIds[slot] - 2];
                    width = image.getWidth();
                    height = image.getHeight();
                } else {
                    int sheet = messageIds[slot] >> 8;
                    image = imageCache[sheet];
                    int frame = messageIds[slot] & 0xff;
                    flipped = (byte) frame < 0;
                    if (flipped) {
                        frame = -(byte) frame - 1;
                    }
                    int rect = frame << 2;
                    frameX = frameRects[sheet][rect];
                    frameY = frameRects[sheet][rect + 1];
                    width = frameRects[sheet][rect + 2];
                    height = frameRects[sheet][rect + 3];
                }
                if (image != null) {
                    g.setClip(2 + iconX - g.getTranslateX(), displayHeight - 17 - (height >> 1) - g.getTranslateY(), width,
                            height);
                    g.drawRegion(image, frameX, frameY, width, height, flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                            2 + iconX - g.getTranslateX(), displayHeight - 17 - (height >> 1) - g.getTranslateY(), anchor);
                    iconX += width;
                }
            }
        }
        // The empty bar is clipped to its full size and the filled bar to hpBarFill, so the fill
        // shows as the left part of the same shape.
        g.setClip(2, 2, hpBarWidth, hpBarHeight);
        g.drawImage(hudImages[4], 2, 2, anchor);
        g.setClip(2, 2, hpBarFill, hpBarHeight);
        g.drawImage(hudImages[3], 2, 2, anchor);
        g.setClip(0, 0, 1000, 1000);
        if (hudTimer > 0 || !hudHide) {
            int barX = 3;
            int barWidth = displayWidth - 6;
            int barY = displayHeight - 6;
            g.setColor(0);
            g.fillRect(barX, barY, barWidth, 6);
            g.setColor(-1);
            // The fill is (shownExp - xpForLevel(level, false)) * barWidth / xpForLevel(level,
            // true), with the level taken from playerData[49].
            g.fillRect(barX, barY, barWidth * (shownExp - xpForLevel(playerData[49], false))
                    / xpForLevel(playerData[49], true), 6);
            g.setColor(-1);
            g.drawRect(barX, barY, barWidth, 6);
            if (shownScore > 0) {
                drawNumber(g, displayWidth - (scoreDigits + 1) * digitWidth, displayHeight - 17, shownScore, scoreDigits, 0,
                        true);
            }
        }
        g.translate(translateX, translateY);
    }

    /**
     * Stores x, y as the camera target, pulled back inside the map. With mapWidth 320 and
     * viewWidth 176, x 200 becomes 144 and x -5 becomes 0.
     */
    public static final void clampView(int x, int y) {
        targetViewX = x;
        targetViewY = y;
        if (targetViewX < 0) {
            targetViewX = 0;
        } else if (targetViewX + viewWidth > mapWidth) {
            targetViewX = mapWidth - viewWidth;
        }
        if (targetViewY < 0) {
            targetViewY = 0;
        } else if (targetViewY + viewHeight > mapHeight) {
            targetViewY = mapHeight - viewHeight;
        }
    }

    /**
     * Picks a camera target around the player, shifted a quarter view in the walking direction
     * (playerData[12]) so that more map shows ahead. The target changes only when forced, when
     * centerView is set, when the player enters the edge zone on that side, when it is off screen,
     * or when playerData[20] is not 1000. With viewWidth 176 facing 2, the zone is the rightmost
     * 44 pixels and the player ends up 44 pixels from the left edge.
     */
    public static final void updateView(boolean force) {
        if (playerData == null) {
            return;
        }
        if (centerView) {
            force = true;
        }
        int px = coord(playerData[3]);
        int py = coord(playerData[4]);
        int zoneX = 0;
        int zoneY = 0;
        int zoneW = 0;
        int zoneH = 0;
        int screenX = px - cameraX - 2;
        int screenY = py - cameraY - 2;
        int viewX = px - halfViewWidth;
        int viewY = py - halfViewHeight;
        // the edge zone in the player's walking direction
        switch (playerData[12]) {
            case 0:
                zoneX = 0;
                zoneY = 0;
                zoneW = tiledWidth;
                zoneH = halfViewHeight >> 1;
                break;
            // Diagonal directions use the whole screen as the zone, so they retarget every frame,
            // centred on the player.
            case 1:
            case 3:
            case 5:
            case 7:
                zoneX = 0;
                zoneY = 0;
                zoneW = tiledWidth;
                zoneH = tiledHeight;
                break;
            case 2:
                zoneX = tiledWidth - (halfViewWidth >> 1);
                zoneY = 0;
                zoneW = halfViewWidth >> 1;
                zoneH = tiledHeight;
                break;
            case 4:
                zoneX = 0;
                zoneY = tiledHeight - (halfViewHeight >> 1);
                zoneW = tiledWidth;
                zoneH = halfViewHeight >> 1;
                break;
            case 6:
                zoneX = 0;
                zoneY = 0;
                zoneW = halfViewWidth >> 1;
                zoneH = tiledHeight;
                break;
            default:
                break;
        }
        if (force || rectsOverlap(zoneX, zoneY, zoneW, zoneH, screenX, screenY, 4, 4)
                || !rectsOverlap(0, 0, tiledWidth, tiledHeight, screenX + 2, screenY + 2, 1, 1) || playerData[20] != 1000) {
            switch (playerData[12]) {
                case 0:
                    viewY -= halfViewHeight >> 1;
                    break;
                case 2:
                    viewX += halfViewWidth >> 1;
                    break;
                case 4:
                    viewY += halfViewHeight >> 1;
                    break;
                case 6:
                    viewX -= halfViewWidth >> 1;
                    break;
                default:
                    break;
            }
            clampView(viewX, viewY);
        }
    }

    /**
     * Keeps the tile buffer in step with the camera. It rebuilds the whole buffer when missing or
     * dirty, and moves the camera up to three 2-pixel steps toward its target, skipped when ms is
     * -1. When the camera crosses a tile edge, it shifts the buffer and draws the uncovered row or
     * column. Finally it redraws dirty tile rectangles and draws the visible sprites.
     */
    public static final void paintTiles(int ms) {
        if (overlayImage != mapImage && nextState == 1) {
            overlayImage = null;
        }
        if (mapImage == null || mapDirty || tileImages == null) {
            if (tileImages == null) {
                loadSheet(levelIndex, resourceMode);
            }
            clearScreen = true;
            if (mapImage == null) {
                // The buffer has a one-tile border on each side: 176 by 208 with 16-pixel tiles
                // gives 208 by 240.
                mapImage = Image.createImage(tiledWidth + (tileSize << 1), tiledHeight + (tileSize << 1));
                drawGraphics = mapImage.getGraphics();
                bufferWidth = mapImage.getWidth();
                bufferHeight = mapImage.getHeight();
                if (backBufferCopy) {
                    backBuffer = Image.createImage(bufferWidth, bufferHeight);
                    mainGraphics = backBuffer.getGraphics();
                    tileCache = new int[mapImage.getWidth() / backBuffer.getWidth() * mapImage.getHeight()
                            / backBuffer.getHeight()];
                    tileCacheAge = new int[tileCache.length];
                }
            }
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            mapDirty = false;
            bufferOriginX = alignToTile(cameraX);
            bufferOriginY = alignToTile(cameraY);
            // Centres a map narrower than the buffer, less one tile: buffer 208 and map 128 give
            // 40, then 24. A map at least as wide leaves 0. In that case, a buffer more than two
            // tiles wider than the display is centred with a negative offset: 208 on 160 gives -8.
            mapOffsetX = Math.max(0, bufferWidth - mapWidth >> 1);
            mapOffsetY = Math.max(0, bufferHeight - mapHeight >> 1);
            if (mapOffsetX > tileSize) {
                mapOffsetX -= tileSize;
            } else {
                mapOffsetX = 0;
            }
            if (mapOffsetY > tileSize) {
                mapOffsetY -= tileSize;
            } else {
                mapOffsetY = 0;
            }
            if (mapOffsetX == 0 && mapImage.getWidth() - displayWidth > tileSize << 1) {
                mapOffsetX = -(mapImage.getWidth() - displayWidth - (tileSize << 1)) >> 1;
            }
            if (mapOffsetY == 0 && mapImage.getHeight() - displayHeight > tileSize << 1) {
                mapOffsetY = -(mapImage.getHeight() - displayHeight - (tileSize << 1)) >> 1;
            }
            // A map no larger than the screen is drawn from tile -1. A larger one is drawn from
            // one tile before the camera's tile, covering the screen plus the border.
            drawTiles(drawGraphics, mapTilesX > screenCols ? tileFromPixel(cameraX) - 1 : -1,
                    mapTilesY > screenRows ? tileFromPixel(cameraY) - 1 : -1, screenCols + 2, screenRows + 2, 0, 0);
            if (backBufferCopy) {
                mainGraphics.drawImage(mapImage, 0, 0, anchor);
            }
        }
        viewX = bufferOriginX - tileSize;
        viewY = bufferOriginY - tileSize;
        if (ms != -1) {
            // move the camera towards the target, at most three steps per frame
            scrollTimer -= ms;
            byte steps = 3;
            // Each step costs 10 ms of scrollTimer and moves each axis up to 2 pixels without
            // passing the target. At most three steps run per frame, and any remaining debt
            // carries over.
            while (scrollTimer < 0 && steps-- > 0) {
                scrollTimer += 10;
                if (cameraX < targetViewX) {
                    cameraX += 2;
                    while (cameraX > targetViewX) {
                        cameraX--;
                    }
                } else if (cameraX > targetViewX) {
                    cameraX -= 2;
                    while (cameraX < targetViewX) {
                        cameraX++;
                    }
                }
                if (cameraY < targetViewY) {
                    cameraY += 2;
                    while (cameraY > targetViewY) {
                        cameraY--;
                    }
                } else if (cameraY > targetViewY) {
                    cameraY -= 2;
                    while (cameraY < targetViewY) {
                        cameraY++;
                    }
                }
            }
            // dx and dy are how far the buffer contents must move. The camera moving down one
            // tile, from origin 32 to 48, gives dy -16, and a new bottom row is drawn at
            // viewHeight + tileSize.
            int dx = bufferOriginX - alignToTile(cameraX);
            int dy = bufferOriginY - alignToTile(cameraY);
            if (dx != 0 || dy != 0) {
                // With two buffers the roles swap and the old one is drawn shifted into the new
                // one; otherwise copyArea shifts within one image.
                if (backBufferCopy) {
                    Image image = mapImage;
                    Graphics graphics = drawGraphics;
                    mapImage = backBuffer;
                    drawGraphics = mainGraphics;
                    backBuffer = image;
                    mainGraphics = graphics;
                    setClipSafe(drawGraphics, 0, 0, bufferWidth, bufferHeight);
                    drawGraphics.translate(mainGraphics.getTranslateX() - drawGraphics.getTranslateX(),
                            mainGraphics.getTranslateY() - drawGraphics.getTranslateY());
                    drawGraphics.drawImage(backBuffer, dx - drawGraphics.getTranslateX(), dy - drawGraphics.getTranslateY(),
                            anchor);
                } else {
                    drawGraphics.copyArea(0, 0, bufferWidth, bufferHeight, dx - drawGraphics.getTranslateX(),
                            dy - drawGraphics.getTranslateY(), anchor);
                }
                int firstCol = tileFromPixel(cameraX) - 1;
                int fracX = cameraX - alignToTile(cameraX);
                int fracY = cameraY - alignToTile(cameraY);
                int cols = screenCols + 2;
                // A camera between tile edges needs one more column or row to cover the screen.
                if (fracX > 0) {
                    cols++;
                }
                int rows = screenRows + 2;
                if (fracY > 0) {
                    rows++;
                }
                int drawX = 0;
                int drawY = 0;
                if (dy != 0) {
                    int row;
                    if (dy < 0) {
                        drawY = viewHeight + tileSize;
                        row = tileFromPixel(alignToTile(cameraY) + viewHeight);
                    } else {
                        row = tileFromPixel(cameraY - tileSize);
                    }
                    drawTiles(drawGraphics, firstCol, row, cols, 1, drawX, drawY);
                }
                if (dx != 0) {
                    int firstRow = tileFromPixel(cameraY) - 1;
                    int columnY = 0;
                    int columnX;
                    int col;
                    if (dx < 0) {
                        columnX = viewWidth + tileSize;
                        col = tileFromPixel(alignToTile(cameraX) + viewWidth);
                    } else {
                        columnX = 0;
                        col = tileFromPixel(cameraX - tileSize);
                    }
                    drawTiles(drawGraphics, col, firstRow, 1, rows, columnX, columnY);
                }
                bufferOriginX = alignToTile(cameraX);
                bufferOriginY = alignToTile(cameraY);
                viewX = bufferOriginX - tileSize;
                viewY = bufferOriginY - tileSize;
            }
        }
        // redraw the tiles that were marked as changed
        for (int k = 0; k < dirtyCount; k++) {
            int slot = dirtyList[k];
            if (slot >= 0) {
                int packed = dirtyRects[slot];
                dirtyRects[slot] = -1;
                // Each entry packs column, row, width and height into one byte each, highest
                // first: 0x03040201 is 2 by 1 tiles at column 3, row 4.
                byte col = (byte) ((packed & ~0xffffff) >> 24);
                byte row = (byte) ((packed & 0xff0000) >> 16);
                drawTiles(drawGraphics, col, row, (byte) ((packed & 0xff00) >> 8), (byte) (packed & 0xff),
                        pixelFromTile(col) - viewX, pixelFromTile(row) - viewY);
                dirtyList[k] = -1;
            }
        }
        dirtyCount = 0;
        int length = visibleSprites.length;
        for (int k = 0; k < length; k++) {
            short sprite = visibleSprites[k];
            if (dirtyRects[sprite] == -1) {
                drawSprite(sprite);
            }
        }
    }

    /**
     * Draws the tile buffer so that the camera position lands at the current origin: buffer origin
     * 96, camera 100 and 16-pixel tiles draw it at x -20. A pending clear counts as done only when
     * clip is true, so an unclipped call from paintState leaves it for the next play frame.
     */
    public static final void paintMap(Graphics g, boolean clip) {
        if (mapImage != null) {
            int offX = -g.getTranslateX();
            int offY = -g.getTranslateY();
            if (clearScreen) {
                if (clip) {
                    clearScreen = false;
                    g.setClip(-100, -100, 1000, 1000);
                }
                g.setColor(0);
                g.fillRect(offX, offY, displayWidth, displayHeight);
            }
            if (clip) {
                g.setClip(offX, offY, tiledWidth, tiledHeight);
            }
            g.drawImage(mapImage, bufferOriginX - cameraX - tileSize, bufferOriginY - cameraY - tileSize, anchor);
        }
    }

    /**
     * Executes one script opcode, using the low byte of code. Operands are popped in reverse of
     * the order they were pushed, so the first value popped is the last argument. Opcodes that
     * produce a value push it back; unknown codes do nothing.
     */
    public final void handleOpcode(int code) throws Exception {
        switch (code & 0xff) {
            // Spawn with type, room, x and y, and push the new sprite index.
            case 0: {
                short y = popShort();
                short x = popShort();
                short room = popShort();
                pushShort(spawnSprite(popShort(), room, x, y));
                break;
            }
            case 1: {
                short value = popShort();
                short attribute = popShort();
                setSpriteAttribute(popShort(), attribute, value);
                break;
            }
            // Read an attribute; a missing or out-of-range sprite pushes -1.
            case 2: {
                short attribute = popShort();
                short sprite = popShort();
                if (sprite != -1 && sprite < sprites.length && sprites[sprite] != null) {
                    pushShort(sprites[sprite][attribute]);
                    break;
                }
                pushShort(-1);
                break;
            }
            // Setting attribute 42 to 1000 stops isSpriteHidden from hiding the sprite by room.
            case 4: {
                short sprite = popShort();
                if (sprite != -1 && sprite < sprites.length && sprites[sprite] != null) {
                    sprites[sprite][42] = 1000;
                }
                break;
            }
            // Change room; -1 means room 0 with the stored entry point cleared, so the player uses
            // the start point.
            case 5: {
                short room = popShort();
                if (room == -1) {
                    levelEntry[0] = -1;
                    room = 0;
                }
                restoreLevel(room, -1, true);
                break;
            }
            case 6:
                advanceLevel(-1);
                break;
            // Show level text tagIndex as a modal message. A negative index shows nothing.
            case 7: {
                short tagIndex = popShort();
                String tag = null;
                busy = true;
                requestRepaint();
                busy = false;
                if (tagIndex >= 0) {
                    tag = levelTexts[tagIndex];
                }
                if (tag != null) {
                    inputDelay = 200;
                    rebuildVisible(true);
                    queueCount = 0;
                    showMessage(tag);
                    clearScreen = true;
                    requestRepaint();
                }
                break;
            }
            // An index from 0 to 256 is passed to dropItem first. A negative index pushes -1
            // without spawning.
            case 8: {
                short index = popShort();
                if (index >= 0 && index <= 256) {
                    dropItem(index, false);
                }
                pushShort(index < 0 ? -1 : spawnSprite(index, true, false));
                break;
            }
            case 9:
                queueMessage(popShort());
                break;
            case 10: {
                short source = popShort();
                short sprite = popShort();
                setDirection(sprite, directionTo(sprite, sprites[source][3], sprites[source][4], true));
                break;
            }
            case 11: {
                short delta = popShort();
                short attribute = popShort();
                short sprite = popShort();
                setSpriteAttribute(sprite, attribute, delta + sprites[sprite][attribute]);
                break;
            }
            // Find an inventory slot holding this sprite index or an item of this type, and push
            // the sprite index or -1.
            case 12: {
                short itemType = popShort();
                for (int slot = 55; slot <= 60; slot++) {
                    if (playerData[slot] == itemType || playerData[slot] != -1 && sprites[playerData[slot]][0] == itemType) {
                        pushShort(playerData[slot]);
                        return;
                    }
                }
                pushShort(-1);
                break;
            }
            case 13: {
                short spriteType = popShort();
                short sprite = popShort();
                pushBool(sprite >= 0 && sprites.length > sprite && sprites[sprite] != null && sprites[sprite][0] == spriteType);
                break;
            }
            case 14:
                addScore(popShort());
                break;
            case 15:
                advanceLevel(popShort());
                break;
            // Move target (popped second) to sprite. If the target is the player and the sprite is
            // in another room, the room changes. A current sprite of type 6 allows this only when
            // the player's facing plus 3, 4 or 5, taken mod 8, equals that sprite's facing; for
            // example, player 2 with sprite 6. Otherwise the target is placed through spawnSprite
            // with curSprite temporarily set to sprite, and the camera retargets.
            case 16: {
                short sprite = popShort();
                short target = popShort();
                if (sprite < 0) {
                    break;
                }
                if (target == playerSprite && sprites[sprite][2] != currentRoom) {
                    if (sprites[curSprite][1] == 6) {
                        for (int turn = 3; turn <= 5; turn++) {
                            if ((playerData[11] + turn) % 8 == sprites[curSprite][11]) {
                                restoreLevel(sprites[sprite][2], sprite, true);
                            }
                        }
                        break;
                    }
                    restoreLevel(sprites[sprite][2], sprite, true);
                    break;
                }
                int savedSprite = curSprite;
                curSprite = sprite;
                curSpriteData = sprites[sprite];
                spawnSprite(target, true, true);
                curSprite = savedSprite;
                curSpriteData = sprites[savedSprite];
                updateView(false);
                break;
            }
            case 17:
                levelUp(true);
                break;
            case 100: {
                // shake the screen
                int duration = popShort();
                // Every 10 ms of duration, the camera is offset by randInt(5) - 2 on each axis and
                // the buffer is repainted. vibrate is called with half the duration, and the
                // camera returns to its place at the end.
                rebuildVisible(true);
                vibrate(80, duration >> 1);
                int savedX = cameraX;
                int savedY = cameraY;
                for (; duration > 0; duration -= 10) {
                    cameraX = savedX + randInt(5) - 2;
                    cameraY = savedY + randInt(5) - 2;
                    paintTiles(-1);
                    requestRepaint();
                    sleepMillis(10L);
                }
                cameraX = savedX;
                cameraY = savedY;
                paintTiles(-1);
                break;
            }
            case 101:
                popShort();
                break;
            case 102:
                popShort();
                break;
            // Set an attribute on every sprite in room (-1 for any) whose type in attribute 1 or
            // template in attribute 0 equals spriteType (-1 for any).
            case 111: {
                short value = popShort();
                short attribute = popShort();
                short room = popShort();
                short spriteType = popShort();
                int length = sprites.length;
                for (int sprite = 0; sprite < length; sprite++) {
                    if (sprites[sprite] != null && (room == -1 || sprites[sprite][2] == room)
                            && (spriteType == -1 || sprites[sprite][1] == spriteType || sprites[sprite][0] == spriteType)) {
                        setSpriteAttribute(sprite, attribute, value);
                    }
                }
                break;
            }
            case 120:
                pushShort(randInt(popShort()));
                break;
            // Pause for duration ms in 10 ms steps, repainting the map meanwhile.
            case 121: {
                int duration = popShort();
                rebuildVisible(true);
                for (; duration > 0; duration -= 10) {
                    paintTiles(-1);
                    requestRepaint();
                    sleepMillis(10L);
                }
                break;
            }
            case 123:
                saveGame(0);
                break;
            // Spawn a group from section 3. Each sprite has a template byte (plus 256), a signed
            // room byte, little-endian 16-bit x and y, an attribute count, then pairs of an index
            // byte and a 16-bit value. Arguments are evaluated left to right, so pos advances in
            // that order. Example 05 00 10 00 20 00 01 03 07 00: template 261 in room 0 at 16, 32,
            // with attribute 3 set to 7.
            case 155: {
                byte[] data = readSectionBytes(3, popShort(), resourceMode);
                int pos = 0;
                int length = data.length;
                while (pos < length) {
                    short sprite = spawnSprite((data[pos++] & 0xff) + 256, data[pos++],
                            (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8), (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    int attributeCount = data[pos++] & 0xff;
                    for (int k = 0; k < attributeCount; k++) {
                        setSpriteAttribute(sprite, data[pos++] & 0xff, (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows text over the map and returns only once it is dismissed. The local loop scrolls the
     * list and calls serviceRepaints itself while its caller, such as opcode 7 or levelUp, waits.
     * A menu request (state 4) is sent back to the previous state, and dismissal (state 6) returns
     * straight to play, which ends the loop.
     */
    public static final void showMessage(String text) {
        clearScreen = true;
        paintTiles(-1);
        try {
            showListMessage(text);
            nextState = 5;
            state = 5;
            // run a local loop until the message is dismissed
            while (state == 5 || state == 6 || state == 9 || state == 4) {
                clockMillis = System.currentTimeMillis();
                switch (state) {
                    case 1:
                    case 5:
                        updateScroll(50);
                        if (!repaintBlocked) {
                            game.serviceRepaints();
                        }
                        break;
                    case 4:
                        nextState = prevState;
                        break;
                    case 6:
                        nextState = 1;
                        state = 1;
                        break;
                    default:
                        break;
                }
                sleepMillis(50L);
                // inputDelay counts down by wall-clock time here, since run's elapsedMs does not
                // advance meanwhile.
                if (inputDelay > 0) {
                    inputDelay = (int) (inputDelay - (System.currentTimeMillis() - clockMillis));
                }
                prevState = state;
                if (nextState != -1) {
                    state = nextState;
                    nextState = -1;
                }
                // The reveal effect set by openList is cancelled on each pass, so the list appears
                // at once.
                if (effectStep == 1) {
                    effectStep = 0;
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Maps a key to a keyBindings row, or -1. When hiding is on, the star key toggles the HUD
     * timer instead. The key's game action with flag 0x10000000 and its code with flag 0x20000000
     * are compared against both columns of the active pair, and the first matching row wins.
     */
    public static final int mapKey(int keyCode) {
        if (keyCode == KEY_STAR && hudHide) {
            hudTimer = hudTimer > 0 ? 0 : 5000;
            return -1;
        }
        int gameAction;
        try {
            gameAction = 0x10000000 | game.getGameAction(keyCode);
        } catch (Exception e1) {
            gameAction = 0x10000000;
        }
        int keyCodeFlag = keyCode | 0x20000000;
        for (int i = 0; i < keyBindings.length; i++) {
            int column = useAltKeys ? 2 : 0;
            if (gameAction == keyBindings[i][column] || keyCodeFlag == keyBindings[i][column]
                    || gameAction == keyBindings[i][column + 1] || keyCodeFlag == keyBindings[i][column + 1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the options form and waits in state 18. The key-set choice must stay at form index 2,
     * where state 18 and applyOptions read it. OK leads through state 19 to state 25, which
     * applies the settings; the other two commands lead to the menu.
     */
    public void showOptions() {
        dialogResult = -1;
        okState = 25;
        cancelState = 4;
        form = new Form(texts[65]);
        ChoiceGroup group = new ChoiceGroup(texts[51], ChoiceGroup.MULTIPLE);
        form.append(group);
        form.append(" ");
        String[] choices = {texts[56], texts[57]};
        ChoiceGroup keySet = new ChoiceGroup(texts[55], ChoiceGroup.EXCLUSIVE, choices, null);
        keySet.setSelectedIndex(useAltKeys ? 1 : 0, true);
        form.append(keySet);
        keySetChoice = (byte) keySet.getSelectedIndex();
        form.setCommandListener(this);
        form.addCommand(commands[2]);
        form.addCommand(commands[6]);
        form.addCommand(commands[7]);
        display.setCurrent(form);
        disposeForms = false;
        optionsActive = true;
        nextState = 18;
    }

    /**
     * Stores the key-set choice, saves preferences and requests cancelState. A caller that sets
     * its own next state afterwards overrides it, as showKeyList does in state 20.
     */
    public void applyOptions() {
        useAltKeys = ((ChoiceGroup) form.get(2)).getSelectedIndex() == 1;
        savePrefs();
        nextState = cancelState;
    }

    /**
     * Lists each action with the key names from columns 2 and 3, showing the second in parentheses
     * only when it differs. Game-action bindings are turned into a key code with getKeyCode before
     * naming, and a lookup that throws leaves the name out. Selecting a row (priority 0 in state
     * 18) opens the editor. OK and cancel both lead back to the options form.
     */
    public void showKeyList() {
        dialogResult = -1;
        okState = 21;
        cancelState = 24;
        menuList = new List(texts[55], List.IMPLICIT);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < keyNameIds.length; i++) {
            buffer.setLength(0);
            buffer.append(texts[keyNameIds[i]]);
            buffer.append(": ");
            try {
                if ((keyBindings[i][2] & 0x10000000) == 0x10000000) {
                    buffer.append(getKeyName(getKeyCode(keyBindings[i][2] & 0xffff)));
                } else {
                    buffer.append(getKeyName(keyBindings[i][2] & 0xffff));
                }
            } catch (Exception e1) {
            }
            if (keyBindings[i][2] != keyBindings[i][3]) {
                buffer.append(" (");
                try {
                    if ((keyBindings[i][3] & 0x10000000) == 0x10000000) {
                        buffer.append(getKeyName(getKeyCode(keyBindings[i][3] & 0xffff)));
                    } else {
                        buffer.append(getKeyName(keyBindings[i][3] & 0xffff));
                    }
                } catch (Exception e1) {
                }
                buffer.append(")");
            }
            menuList.append(buffer.toString(), null);
        }
        form = null;
        menuList.setCommandListener(this);
        menuList.addCommand(commands[0]);
        menuList.addCommand(commands[2]);
        menuList.addCommand(commands[6]);
        menuList.addCommand(commands[7]);
        display.setCurrent(menuList);
        disposeForms = false;
        optionsActive = false;
        nextState = 18;
    }

    /**
     * Shows the two bindings of row editedKey. When editedBinding[0] is -1 they are loaded from
     * keyBindings; after a capture it is 1 and the edited values are kept. Commands 4 and 5 pick
     * the slot to capture, OK saves through state 23, and the other commands discard through state
     * 20.
     */
    public void showKeyEdit() {
        dialogResult = -1;
        form = new Form(texts[keyNameIds[editedKey]]);
        String keyName = "?";
        if (editedBinding[0] == -1) {
            editedBinding[1] = keyBindings[editedKey][2];
            editedBinding[2] = keyBindings[editedKey][3];
        }
        try {
            if ((editedBinding[1] & 0x10000000) == 0x10000000) {
                keyName = getKeyName(getKeyCode(editedBinding[1] & 0xffff));
            } else {
                keyName = getKeyName(editedBinding[1] & 0xffff);
            }
        } catch (Exception e1) {
        }
        form.append(new StringItem(texts[71] + ": ", keyName));
        form.append(" ");
        try {
            if ((editedBinding[2] & 0x10000000) == 0x10000000) {
                keyName = getKeyName(getKeyCode(editedBinding[2] & 0xffff));
            } else {
                keyName = getKeyName(editedBinding[2] & 0xffff);
            }
        } catch (Exception e1) {
        }
        form.append(new StringItem(texts[72] + ": ", keyName));
        form.setCommandListener(this);
        form.addCommand(commands[2]);
        form.addCommand(commands[4]);
        form.addCommand(commands[5]);
        form.addCommand(commands[6]);
        form.addCommand(commands[7]);
        display.setCurrent(form);
        disposeForms = false;
        optionsActive = false;
        inputDelay = 200;
    }

    /**
     * Only the edited pair in columns 2 and 3 changes. It reaches the prefs record at the next
     * savePrefs.
     */
    public void saveKeyBinding() {
        keyBindings[editedKey][2] = editedBinding[1];
        keyBindings[editedKey][3] = editedBinding[2];
    }

    /**
     * The steps run in order: the input delay drops the key, and a soft key opens the menu except
     * during capture. Capture mode keeps the raw code, while the list and inventory record the
     * game action. The mapped row is then handled: the action row closes a list on its last page,
     * or sets actionPressed outside the menu and dialogs. The inventory row toggles between play
     * and inventory. lastKey ends up as the row index, or -1.
     */
    public final void keyPressed(int keyCode) {
        if (state == 1) {
            playSound(100);
        }
        if (inputDelay > 0) {
            return;
        }
        for (int k = 0; k < softKeys.length; k++) {
            if (keyCode == softKeys[k]) {
                if (state == 22) {
                    return;
                }
                nextState = 4;
                return;
            }
        }
        if (state != 5 && state != 2) {
            if (state == 22) {
                lastKey = keyCode;
                return;
            }
        } else {
            lastGameAction = getGameAction(keyCode);
        }
        int action = mapKey(keyCode);
        if (action == 8 && state == 5 && scrollOffset + visibleRows >= listLines.length) {
            nextState = 6;
            return;
        }
        if (action == 8) {
            actionPressed = false;
            if (state != 4 && state != 18) {
                actionPressed = true;
                return;
            }
        } else if (action == 9 && (state == 1 || state == 2 || state == 3)) {
            action = -1;
            if (state == 1) {
                nextState = 2;
            } else {
                nextState = 1;
            }
        }
        lastKey = action;
    }

    /**
     * Held keys repeat scrolling in a list, and are captured during key editing unless they are
     * soft keys.
     */
    public final void keyRepeated(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        if (state == 5) {
            lastGameAction = getGameAction(keyCode);
        } else if (state == 22) {
            for (int k = 0; k < softKeys.length; k++) {
                if (keyCode == softKeys[k]) {
                    return;
                }
            }
            lastKey = keyCode;
        }
    }

    /**
     * During capture the released key is also taken, unless it is a soft key; otherwise lastKey is
     * cleared.
     */
    public final void keyReleased(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        if (state == 22) {
            for (int k = 0; k < softKeys.length; k++) {
                if (keyCode == softKeys[k]) {
                    return;
                }
            }
            lastKey = keyCode;
            return;
        }
        lastKey = -1;
    }

    /**
     * Dispatches on command priority, which matches the indices in commands. 0 selects: a key row
     * in state 18, otherwise the menu item into okState. 1 opens the menu, 2 is OK, and 3, 6 and 7
     * cancel. 4 and 5 start capturing slot 1 or 2, and 8 quits.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getPriority()) {
            case 0:
                if (state == 18) {
                    nextState = 22;
                    editedBinding[0] = -1;
                    editedKey = menuList.getSelectedIndex();
                    break;
                }
                if (menuList != null) {
                    okState = (byte) menuList.getSelectedIndex();
                }
                break;
            case 1:
                nextState = 4;
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                if (state == 18) {
                    nextState = 19;
                    dialogResult = command.getPriority() == 2 ? 1 : 0;
                    break;
                }
                if (state == 22) {
                    dialogResult = command.getPriority() == 2 ? 1 : 0;
                    nextState = dialogResult == 1 ? 23 : 20;
                }
                break;
            case 4:
            case 5:
                // Capture happens on the canvas, which becomes current again. The 200 ms delay
                // drops key events that arrive right after the command.
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                lastKey = -1;
                editedKeySlot = command.getPriority() == 4 ? 1 : 2;
                inputDelay = 200;
                break;
            case 8:
                nextState = 11;
                break;
            default:
                break;
        }
    }

    public static final void setThreadPriority(int priority) {
        thread.setPriority(priority);
    }

    /**
     * Discards any queued transitions and queues a 1 ms reveal of the map image (id -1) with the
     * edge-bar effect, type 3, leading to play.
     */
    public static final void showGameScreen() {
        queueCount = 0;
        startTransition(-1, 1, 2, 3, 1, 0, -1, 0);
        effectStep = 1;
        transitionStarted = true;
        clearScreen = true;
        actionPressed = false;
    }

    /**
     * Queues a transition with an image id, duration in ms, reveal effect, screen type, next
     * state, fill colour, sound, and sound mode (0 or 2 play the sound). The first entry starts at
     * once; later entries wait, and their type is not used. When the queue is full the call does
     * nothing. Otherwise state becomes 9 immediately and next overwrites transitionNextState.
     */
    public static final void startTransition(int image, int duration, int effect, int type, int next, int color, int sound,
            int soundMode) {
        overlayY = 0;
        overlayX = 0;
        overlayW = displayWidth;
        overlayH = displayHeight;
        if (queueCount < queueCapacity) {
            queueImages[queueCount] = image;
            queueEffects[queueCount] = effect;
            queueDurations[queueCount] = duration;
            queueColors[queueCount] = color;
            queueSounds[queueCount] = sound;
            queueSoundModes[queueCount] = soundMode;
            queueCount++;
            if (queueCount == 1) {
                try {
                    overlayImage = makeOverlay(image);
                } catch (Exception e1) {
                }
                if (sound != -1 && soundMode == 0) {
                    playSound(sound, 9);
                }
                if (sound != -1 && soundMode == 2) {
                    playSound(sound, 9, 100);
                }
                transitionType = type;
                transitionTimer = duration;
                actionPressed = false;
                onTransitionStart();
                if (display.getCurrent() != game) {
                    display.setCurrent(game);
                }
                effectStep = 1;
                // Effect 0 has no reveal steps, so the screen is cleared in full instead.
                if (effect == 0) {
                    fullRedraw = true;
                }
            }
            nextState = 9;
            state = 9;
            transitionNextState = next;
        }
    }

    /**
     * Records where image sits when centred on the display, or the full display for null. A 120 by
     * 100 image on a 176 by 208 display sits at 28, 54.
     */
    public static final Image fitOverlay(Image image) {
        if (image == null) {
            overlayY = 0;
            overlayX = 0;
            overlayW = displayWidth;
            overlayH = displayHeight;
        } else {
            overlayW = image.getWidth();
            overlayH = image.getHeight();
            overlayX = displayWidth - overlayW >> 1;
            overlayY = displayHeight - overlayH >> 1;
        }
        return image;
    }

    /**
     * Returns the overlay for id and sets the overlay rectangle. -2 is the current overlay, a
     * repeat of the loaded id is reused, 0 draws the framed background, and -1 is the map buffer,
     * painted first if missing or dirty. Other ids load imagePaths[id]. A null path gives null; a
     * failed load falls back to imagePaths[1] and then to a 1 by 1 image.
     */
    public static final Image makeOverlay(int id) {
        if (id == -2) {
            return overlayImage;
        }
        if (overlayImage != null && id == overlayId && id != -1) {
            overlayId = id;
            return fitOverlay(overlayImage);
        }
        overlayImage = null;
        collectGarbage();
        overlayId = id;
        if (id == 0) {
            Image image = Image.createImage(displayWidth, displayHeight);
            fillBackground(image.getGraphics(), displayHeight);
            return fitOverlay(image);
        }
        if (id == -1) {
            if (mapImage == null || mapDirty) {
                try {
                    paintTiles(-1);
                } catch (Exception e1) {
                    return fitOverlay(Image.createImage(1, 1));
                }
            }
            return fitOverlay(mapImage);
        }
        Image image;
        try {
            collectGarbage();
            if (imagePaths[id] == null) {
                return fitOverlay(null);
            }
            image = Image.createImage(imagePaths[id]);
        } catch (Exception e1) {
            try {
                image = Image.createImage(imagePaths[1]);
            } catch (Exception e2) {
                image = Image.createImage(1, 1);
            }
        }
        collectGarbage();
        return fitOverlay(image);
    }

    /**
     * reason is not used; every call just collects garbage.
     */
    public static final void releaseMemory(int reason) {
        collectGarbage();
    }

    /**
     * Shows a message form and waits in state 18. The OK and cancel commands appear only for
     * states other than -1. The result leads through state 19 to ok or cancel, and the form is
     * disposed afterwards.
     */
    public static final void showAlert(String heading, String message, int ok, int cancel) {
        dialogResult = -1;
        okState = (byte) ok;
        cancelState = (byte) cancel;
        disposeForms = true;
        form = new Form(heading);
        form.append(message);
        form.setCommandListener(game);
        if (ok != -1) {
            form.addCommand(commands[2]);
        }
        if (cancel != -1) {
            form.addCommand(commands[3]);
        }
        display.setCurrent(form);
        nextState = 18;
    }

    /**
     * Requests a full black clear and a repaint, then yields so that the UI thread can paint.
     */
    public static final void flushFrame() {
        fullRedraw = true;
        requestRepaint();
        Thread.yield();
    }

    /**
     * Draws text with a 1-pixel shadow in color XOR 0xffc0c0c0. Black text gets a light grey
     * shadow (0xc0c0c0) and white text a dark one (0x3f3f3f). The previous colour is restored.
     */
    public static final void drawShadowText(Graphics g, int x, int y, String text, int color, Font font) {
        int prevColor = g.getColor();
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);
        g.setColor(color ^ 0xffc0c0c0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setColor(prevColor);
    }

    /**
     * Draws lines one font height plus one pixel apart, aligned left (0), right (1) or centred (2)
     * within width.
     */
    public static final void drawLines(Graphics g, int x, int y, int width, int align, String[] lines, int color, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int shift = 0;
            switch (align) {
                case 1:
                    shift = width - font.stringWidth(lines[i]);
                    break;
                case 2:
                    shift = width - font.stringWidth(lines[i]) >> 1;
                    break;
                default:
                    break;
            }
            drawShadowText(g, x + shift, y + i * (font.getHeight() + 1), lines[i], color, font);
        }
    }

    /**
     * Wraps text only when it is wider than width, then draws it the same way as drawLines.
     */
    public static final void drawWrapped(Graphics g, int x, int y, int width, int align, String text, int color, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);
        String[] lines;
        if (font.stringWidth(text) > width) {
            lines = wrapText(text, '\0', width, font);
        } else {
            lines = new String[1];
            lines[0] = text;
        }
        drawLines(g, x, y, width, align, lines, color, font);
    }

    /**
     * Draws the list screen. Over the map, it repaints the map and HUD and frames a panel sized to
     * the text, up to the display height. It then draws the title with an underline, as many lines
     * from scrollOffset as fit in listHeight, the scroll arrows, the footer and the input-delay
     * progress line. visibleRows is recounted here for updateScroll.
     */
    public static final void paintListScreen(Graphics g, int x, int y) {
        if (listOverMap) {
            if (state == 5) {
                g.setClip(0, 0, 1000, 1000);
            }
            g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY());
            paintMap(g, true);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            paintHud(g);
            clearScreen = true;
            if (state == 5) {
                g.setClip(0, 0, 1000, 1000);
            }
            if (mapOffsetX < 0) {
                x -= mapOffsetX;
            }
            if (mapOffsetY < 0) {
                y -= mapOffsetY;
            }
            listColor = 0;
        }
        int line = scrollOffset;
        int used = listFont.getHeight() + 1;
        int lineHeight = used;
        // Without a title, lines start one row higher.
        int lineY = listY - (listTitle.equals("") ? used : 0);
        int width = overlayImage != null && !listOverMap ? overlayImage.getWidth() : displayWidth;
        int height = listOverMap ? (listLines.length + 1) * used + (listTitle.equals("") ? used >> 1 : used) : displayHeight;
        if (height > displayHeight) {
            height = displayHeight;
        }
        listHeight = height - (listTitle.equals("") ? 0 : marginTop + marginBottom);
        if (listOverMap) {
            fillBackground(g, height);
        }
        g.setFont(listFont);
        Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        visibleRows = 0;
        if (!listTitle.equals("")) {
            drawShadowText(g, x + (width - (marginRight + marginLeft) - headerFont.stringWidth(listTitle) >> 1), listY + y - 10,
                    listTitle, listColor, headerFont);
        }
        if (scrollOffset > 0) {
            // arrow showing that the text continues upwards
            g.setColor(-4194304);
            for (int k = 0; k < 6; k++) {
                g.drawLine(listX + listWidth + x - k, lineY + y + k, listX + listWidth + x + k, lineY + y + k);
            }
        }
        g.setColor(listColor);
        if (!listTitle.equals("")) {
            g.drawLine(x + (width - (marginRight + marginLeft) - headerFont.stringWidth(listTitle) >> 1), listY + y,
                    x + (width - (marginRight + marginLeft) - headerFont.stringWidth(listTitle) >> 1)
                            + headerFont.stringWidth(listTitle), listY + y);
        }
        // Negative line indices from auto-scroll take up a row but draw nothing.
        while (used < listHeight && line < listLines.length) {
            if (line >= 0 && line < listLines.length) {
                drawShadowText(g, listX + x, lineY + y + 5, listLines[line], listColor, listFont);
            }
            line++;
            lineY += lineHeight;
            used += lineHeight;
            if (used < listHeight || line >= listLines.length) {
                visibleRows++;
            }
        }
        if (scrollOffset + visibleRows < listLines.length) {
            // arrow showing that the text continues downwards
            g.setColor(-4194304);
            for (int k = 0; k < 6; k++) {
                g.drawLine(listX + listWidth + x - k, listY + listHeight + y - k - 6, listX + listWidth + x + k,
                        listY + listHeight + y - k - 6);
            }
        }
        drawShadowText(g, x + (width - (marginRight + marginLeft) - headerFont.stringWidth(listFooter) >> 1),
                listY + listHeight + y + 2, listFooter, listColor, headerFont);
        if (messageDuration > 200 && inputDelay >= 0) {
            g.setColor(0);
            g.drawLine(listX + x, height - 5,
                    listX + x + Math.max(0, (messageDuration - inputDelay) * (displayWidth - 10) / messageDuration), height - 5);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Opens a list with the text, no title or footer, and result 4. listOverMap is set after
     * openList because openList clears it.
     */
    public static final void showListMessage(String text) {
        openList(18, 28, 0, 0, -1, text, "", "", 0, 4, null, 0, false);
        listOverMap = true;
    }

    /**
     * Fills width by height, with height capped at the display height, using 8 by 8 pieces of
     * frameImage: corners, edges and centre come from the matching 8-pixel cells. The last row and
     * column snap to the edge, so width 100 draws pieces at 0, 8 and so on up to 88, then 92.
     * Returns the height used, or 0 when the image cannot be loaded. The overlay rectangle becomes
     * the full display.
     */
    public static final int fillBackground(Graphics g, int height) {
        overlayW = displayWidth;
        overlayH = displayHeight;
        overlayY = 0;
        overlayX = 0;
        if (height > displayHeight) {
            height = displayHeight;
        }
        int width = displayWidth;
        try {
            if (frameImage == null) {
                frameImage = Image.createImage(imagePaths[0]);
            }
        } catch (Exception e1) {
            return 0;
        }
        // tile the 24x24 frame image, using its corners and edges at the borders
        for (int cx = 0; cx < width; cx += 8) {
            for (int cy = 0; cy < height; cy += 8) {
                if (cx + 8 > width) {
                    cx = width - 8;
                }
                if (cy + 8 > height) {
                    cy = height - 8;
                }
                int sx = 8;
                int sy = 8;
                if (cx == 0) {
                    sx = 0;
                } else if (cx == width - 8) {
                    sx = 16;
                }
                if (cy == 0) {
                    sy = 0;
                } else if (cy == height - 8) {
                    sy = 16;
                }
                g.drawRegion(frameImage, sx, sy, 8, 8, 0, cx, cy, anchor);
            }
        }
        return height;
    }

    /**
     * Sets up a scrolling text list and queues a type 7 transition with the reveal effect, leading
     * to state 5. Text wraps to the area inside the margins of the overlay image. When that area
     * is wider than tiledWidth, it is narrowed and moved in. An autoScroll above 0 starts ten rows
     * above the text and scrolls one line per autoScroll ms. result becomes listResult.
     */
    public static final void openList(int left, int top, int right, int bottom, int image, String text, String heading,
            String footer, int autoScroll, int result, Font font, int color, boolean overMap) {
        listDirty = true;
        lastGameAction = 0;
        messageDuration = inputDelay;
        listOverMap = overMap;
        releaseMemory(33);
        if (display.getCurrent() != game) {
            display.setCurrent(game);
        }
        overlayImage = makeOverlay(image);
        int width;
        int height;
        if (overlayImage != null && overlayImage != mapImage) {
            width = overlayImage.getWidth() - left - right;
            height = overlayImage.getHeight() - top - bottom;
        } else {
            width = displayWidth - left - right;
            height = displayWidth - top - bottom;
        }
        if (tiledWidth < width) {
            left = Math.max(left, (width - tiledWidth >> 1) + 3);
            width = Math.min(width, tiledWidth - 10);
            top = Math.max(top, (height - tiledHeight >> 1) + 9);
            height = Math.min(height, tiledHeight - 17);
        }
        listResult = (byte) result;
        listX = left;
        listY = top;
        listWidth = width;
        listHeight = height;
        scrollOffset = 0;
        autoScrollDelay = autoScroll;
        listTitle = heading;
        listFooter = footer;
        if (autoScroll > 0) {
            scrollCountdown = autoScroll;
            scrollOffset = -10;
        }
        listColor = color;
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        listFont = font;
        listLines = wrapText(text, '\0', listWidth, listFont);
        effectStep = 1;
        queueCount = 0;
        listOverMap = false;
        startTransition(image, 1, 1, 7, 5, 0, -1, 0);
    }

    /**
     * Draws the overlay and then the screen for transitionType: 0 is a summary of experience,
     * level and playerData[54]; 4 the help page; 1 and 8 the loading bar. States 2 and 3 draw the
     * inventory, and type 7 or state 5 draws the list. Outside state 9, transitionType is reset to
     * -1.
     */
    public static final void paintState(Graphics g, int offX, int offY) {
        int width = overlayW;
        int height = overlayH;
        if (state != 9) {
            transitionType = -1;
        }
        if (overlayImage != null) {
            // The map overlay is drawn live with the HUD, and the caller's clip is restored
            // afterwards.
            if (overlayImage == mapImage) {
                int[] prevClip = saveClip(g);
                g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY());
                paintMap(g, false);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                paintHud(g);
                restoreClip(g, prevClip);
            } else {
                g.drawImage(overlayImage, offX, offY, anchor);
            }
        }
        if (transitionType == 0) {
            fillBackground(g, displayHeight);
            drawWrapped(g, offX, offY + (height >> 1) - 32, width, 2, texts[33], 0, null);
            drawWrapped(g, offX, offY + (height >> 1) - 10, width, 2, texts[14] + " " + (playerData[46] & 0xffff), 0,
                    null);
            drawWrapped(g, offX, offY + (height >> 1) + 3, width, 2, texts[78] + " " + (playerData[49] + 1), 0, null);
            drawWrapped(g, offX, offY + (height >> 1) + 18, width, 2, texts[38] + " " + playerData[54], 0, null);
        } else if (transitionType != 7 && state != 5) {
            if (state != 2 && state != 3) {
                if (transitionType == 4) {
                    // Title lines sit above the centre and body lines below it, moved up 7 pixels
                    // per line so that each block stays near the middle.
                    if (listLines != null && helpPage > -1) {
                        if (helpTitleLines != null) {
                            drawLines(g, offX, Math.max(offY + (height >> 1) - 7 - 7 * helpTitleLines.length, 8), width, 2,
                                    helpTitleLines, listColor, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        }
                        if (helpBodyLines != null) {
                            drawLines(g, offX, offY + (height >> 1) + 22 - 7 * helpBodyLines.length, width, 2, helpBodyLines,
                                    listColor, listFont);
                        }
                    }
                } else if (transitionType == 1 || transitionType == 8) {
                    // loading screen with a progress bar
                    drawWrapped(g, offX, offY + (height >> 1) - 10, width, 2, texts[26] + " " + (levelIndex + 1), 0,
                            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // The percentage is drawn white over the whole bar, then again in black,
                    // clipped to the unfilled part. At 50% on a 176-wide overlay, the fill is 78
                    // pixels and the black text starts at x 88.
                    g.setColor(0);
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.drawRect(10, offY + (height >> 1) + 10, width - 20, font.getHeight() + 3);
                    g.fillRect(10, offY + (height >> 1) + 10, (width - 20) * loadProgress / 100, font.getHeight() + 3);
                    String percent = loadProgress + "%";
                    drawWrapped(g, offX, offY + (height >> 1) + 12, width, 2, percent, -1, font);
                    int[] prevClip = saveClip(g);
                    setClipAndSave(g, prevClip[0], prevClip[1], prevClip[2], prevClip[3]);
                    intersectClip(g, 10 + (width - 20) * loadProgress / 100, 11, displayWidth, displayHeight);
                    drawWrapped(g, offX, offY + (height >> 1) + 12, width, 2, percent, 0, font);
                    restoreClip(g, prevClip);
                }
            } else {
                paintInventory(g, offX, offY);
            }
        } else {
            paintListScreen(g, offX, offY);
        }
    }

    /**
     * Each of the 15 effects uses four values: a packed value plus one (above 0 when active), a
     * lifetime counter, x and y. Active effects rise 3 pixels per frame and end when they reach
     * the top of the camera view or when the counter runs out.
     */
    public static final void updateEffects() {
        for (int k = 0; k < 15; k++) {
            if (effectData[k << 2] > 0) {
                effectData[(k << 2) + 3] -= 3;
                if (effectData[(k << 2) + 3] - cameraY > 0 && --effectData[(k << 2) + 1] >= 0) {
                    continue;
                }
                effectData[k << 2] = -1;
                effectCount--;
            }
        }
    }

    public static final void clearEffects() {
        for (int k = 0; effectCount > 0 && k < 15; k++) {
            effectData[k << 2] = -1;
        }
        effectCount = 0;
    }

    /**
     * Draws each active effect as a number. The packed value minus one gives the number in its low
     * byte and the strip row from packed >> 10; the number uses one digit below 10 and two
     * otherwise.
     */
    public static final void paintEffects(Graphics g) {
        for (int k = 0; k < 15; k++) {
            if (effectData[k << 2] > 0) {
                int packed = effectData[k << 2] - 1;
                int row = packed >> 10;
                int value = packed & 0xff;
                int digits = value < 10 ? 1 : 2;
                drawNumber(g, effectData[(k << 2) + 2] - cameraX, effectData[(k << 2) + 3] - cameraY, value, digits, row, false);
            }
        }
    }

    /**
     * Draws value right-aligned in exactly digits glyphs from hudImages[5], each clipped to one
     * cell and spaced one pixel apart. Higher digits are dropped and negatives show as 0, so 1234
     * with 2 digits shows 34. row picks the strip row, and withIcon puts the icon glyph before the
     * digits.
     */
    public static final void drawNumber(Graphics g, int x, int y, int value, int digits, int row, boolean withIcon) {
        if (value < 0) {
            value = 0;
        }
        int rest = value;
        int[] prevClip = saveClip(g);
        setClipAndSave(g, 0, -g.getTranslateY(), displayWidth, displayHeight);
        int rowOffset = row * digitHeight;
        if (withIcon) {
            // the eleventh glyph in the digit strip is the icon
            intersectClip(g, x, y, digitWidth, digitHeight);
            g.drawImage(hudImages[5], x - 10 * digitWidth, y - rowOffset, anchor);
            x += digitWidth + 1;
        }
        // Digits are drawn from the rightmost position leftwards, each time taking glyph rest %
        // 10.
        int digitX = x + (digits - 1) * (digitWidth + 1);
        for (int i = 0; i < digits; i++) {
            int glyphX = rest % 10 * digitWidth;
            rest /= 10;
            intersectClip(g, digitX, y, digitWidth, digitHeight);
            g.drawImage(hudImages[5], digitX - glyphX, y - rowOffset, anchor);
            digitX -= digitWidth + 1;
        }
        restoreClip(g, prevClip);
    }

    /**
     * Has no body, so this overload and the three-argument one ignore every request.
     */
    public static final void playSound(int id, int channel) {
    }

    public static final void playSound(int id, int channel, int volume) {
    }

    /**
     * Has no body; startTransition calls it when the first queued transition starts.
     */
    public static final void onTransitionStart() {
    }

    /**
     * Builds the menu labels and target states. Continue (12) appears when an unfinished save
     * exists in the full version, or when a game is in memory. New game (7), options (24), state
     * 15, help (17) and exit (11) follow, and the arrays are trimmed to the used count.
     */
    public static final void buildMenu() {
        title = texts[0] + (demoMode && !registered ? " DEMO" : "");
        String[] labels = new String[11];
        byte[] targets = new byte[11];
        int count = 0;
        if (!saveFinished && hasSave && (!demoMode || registered) || inGame) {
            labels[count] = texts[62];
            targets[count] = 12;
            count++;
        }
        labels[count] = texts[61];
        targets[count] = 7;
        count++;
        labels[count] = texts[65];
        targets[count] = 24;
        count++;
        labels[count] = texts[15];
        targets[count] = 15;
        count++;
        labels[count] = texts[29];
        targets[count] = 17;
        count++;
        labels[count] = texts[60];
        targets[count] = 11;
        count++;
        menuLabels = (String[]) resizeArray(labels, count);
        menuItems = (byte[]) resizeArray(targets, count);
    }

    /**
     * Writes the save record, replacing the whole "game" store so that the save is record 1. Mode
     * 3 only empties the store. Other modes write the game state, and any mode except 0 marks the
     * game finished. Preferences are saved afterwards, even when writing fails.
     */
    public static final void saveGame(int mode) {
        RecordStore store = null;
        byte[] buffer = new byte[2000];
        int pos = 0;
        try {
            if (mode != 3) {
                // Layout: mode, level, room and resource-mode bytes, then 0 and 1, which loadGame
                // reads as the little-endian count 256. Then come 256 variables as 16-bit values,
                // 256 flag bytes, the player, and its inventory item records.
                buffer[pos++] = (byte) (mode & 0xff);
                buffer[pos++] = (byte) (levelIndex & 0xff);
                buffer[pos++] = (byte) (currentRoom & 0xff);
                buffer[pos++] = (byte) (resourceMode & 0xff);
                buffer[pos++] = 0;
                buffer[pos++] = 1;
                for (int k = 0; k < 256; k++) {
                    buffer[pos++] = (byte) (variables[k] & 0xff);
                    buffer[pos++] = (byte) (variables[k] >> 8 & 0xff);
                }
                for (int k = 0; k < 256; k++) {
                    buffer[pos++] = boolVariables[k];
                }
                // the player is stored at the point where it entered the room
                short savedX = playerData[3];
                short savedY = playerData[4];
                short savedDir = playerData[11];
                // spawnPoint replaces position and facing only while the player is written; the
                // live values are put back right after.
                playerData[3] = spawnPoint[0];
                playerData[4] = spawnPoint[1];
                playerData[11] = spawnPoint[2];
                buffer[pos++] = (byte) (playerData.length & 0xff);
                for (int k = 0; k < playerData.length; k++) {
                    buffer[pos++] = (byte) (playerData[k] & 0xff);
                    buffer[pos++] = (byte) (playerData[k] >> 8 & 0xff);
                }
                playerData[3] = savedX;
                playerData[4] = savedY;
                playerData[11] = savedDir;
                // Only slots holding an index below 256 are written, each as a length byte
                // followed by 16-bit values.
                for (int slot = 55; slot <= 60; slot++) {
                    if (playerData[slot] != -1 && playerData[slot] < 256) {
                        short[] item = sprites[playerData[slot]];
                        buffer[pos++] = (byte) (item.length & 0xff);
                        for (int k = 0; k < item.length; k++) {
                            buffer[pos++] = (byte) (item[k] & 0xff);
                            buffer[pos++] = (byte) (item[k] >> 8 & 0xff);
                        }
                    }
                }
            }
            store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                closeStore(store);
                RecordStore.deleteRecordStore("game");
                store = RecordStore.openRecordStore("game", true);
            }
            if (mode == 3) {
                hasSave = false;
                store.closeRecordStore();
                return;
            }
            store.addRecord(buffer, 0, pos);
            closeStore(store);
            hasSave = true;
            if (mode != 0) {
                saveFinished = true;
                inGame = false;
            }
        } catch (Exception e1) {
            closeStore(store);
            showAlert(texts[20], texts[21], 4, -1);
        }
        savePrefs();
    }

    /**
     * Returns record 1 of "game", or null on failure; quiet suppresses the alert.
     */
    public static final byte[] loadSave(boolean quiet) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            byte[] record = store.getRecord(1);
            closeStore(store);
            return record;
        } catch (Exception e1) {
            closeStore(store);
            if (!quiet) {
                showAlert(texts[22], texts[23], 4, -1);
            }
            return null;
        }
    }

    /**
     * Parses the save. With items null, errors are silent and nothing is installed; only the mode
     * is returned. Otherwise the inventory item records fill items, and the variables, flags,
     * player, level, room and resource mode are installed. Returns the mode, or -1 when anything
     * fails.
     */
    public static final int loadGame(short[][] items) {
        int mode;
        try {
            byte[] buffer = loadSave(items == null);
            int pos = 0;
            mode = buffer[pos++] & 0xff;
            int savedLevel = buffer[pos++] & 0xff;
            int savedRoom = buffer[pos++] & 0xff;
            int savedResourceMode = buffer[pos++] & 0xff;
            // The variable count comes from the two header bytes, and the flag table has the same
            // size.
            short[] savedVariables = new short[(buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8)];
            for (int k = 0; k < savedVariables.length; k++) {
                savedVariables[k] = (short) (buffer[pos++] & 0xff);
                savedVariables[k] += (buffer[pos++] & 0xff) << 8;
            }
            byte[] savedBools = new byte[savedVariables.length];
            for (int k = 0; k < savedBools.length; k++) {
                savedBools[k] = buffer[pos++];
            }
            short[] savedPlayer = new short[buffer[pos++] & 0xff];
            for (int k = 0; k < savedPlayer.length; k++) {
                savedPlayer[k] = (short) (buffer[pos++] & 0xff);
                savedPlayer[k] += (buffer[pos++] & 0xff) << 8;
            }
            if (items != null) {
                for (int slot = 55; slot <= 60; slot++) {
                    if (savedPlayer[slot] != -1) {
                        int length = buffer[pos++] & 0xff;
                        items[slot - 55] = new short[length];
                        for (int k = 0; k < length; k++) {
                            items[slot - 55][k] = (short) (buffer[pos++] & 0xff);
                            items[slot - 55][k] += (buffer[pos++] & 0xff) << 8;
                        }
                    }
                }
                playerSprite = 0;
                variables = savedVariables;
                boolVariables = savedBools;
                sprites[playerSprite] = savedPlayer;
                playerData = savedPlayer;
                registerSpriteGroup(playerSprite);
                shownExp = playerData[46] & 0xffff;
                levelIndex = savedLevel;
                currentRoom = (byte) savedRoom;
                resourceMode = savedResourceMode;
                return mode;
            }
            return mode;
        } catch (Exception e1) {
            if (items != null) {
                showAlert(texts[22], texts[23], 4, -1);
            }
            mode = -1;
        }
        return mode;
    }

    /**
     * Rewrites the "prefs" store as two records. Record 1 holds four flag bytes, columns 2 and 3
     * of each key row as 32-bit little-endian values, then score and playTime; its last byte stays
     * zero. Record 2 holds the name bytes or is empty. Failures are ignored.
     */
    public static final void savePrefs() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("prefs", true);
            if (store.getNumRecords() > 0) {
                closeStore(store);
                RecordStore.deleteRecordStore("prefs");
                store = RecordStore.openRecordStore("prefs", true);
            }
            byte[] data = new byte[13 + (keyBindings.length << 3)];
            int pos = 0;
            data[pos++] = demoMode ? (byte) 1 : (byte) 0;
            data[pos++] = vibrate ? (byte) 1 : (byte) 0;
            data[pos++] = showHints ? (byte) 1 : (byte) 0;
            data[pos++] = useAltKeys ? (byte) 1 : (byte) 0;
            for (int i = 0; i < keyBindings.length; i++) {
                for (int column = 2; column <= 3; column++) {
                    int binding = keyBindings[i][column];
                    data[pos++] = (byte) (binding & 0xff);
                    data[pos++] = (byte) (binding >> 8 & 0xff);
                    data[pos++] = (byte) (binding >> 16 & 0xff);
                    data[pos++] = (byte) (binding >> 24 & 0xff);
                }
            }
            data[pos++] = (byte) (score & 0xff);
            data[pos++] = (byte) (score >> 8 & 0xff);
            data[pos++] = (byte) (score >> 16 & 0xff);
            data[pos++] = (byte) (score >> 24 & 0xff);
            data[pos++] = (byte) (playTime & 0xff);
            data[pos++] = (byte) (playTime >> 8 & 0xff);
            data[pos++] = (byte) (playTime >> 16 & 0xff);
            data[pos++] = (byte) (playTime >> 24 & 0xff);
            store.addRecord(data, 0, data.length);
            if (playerName != null) {
                store.addRecord(playerName.getBytes(), 0, playerName.length());
            } else {
                store.addRecord(null, 0, 0);
            }
            closeStore(store);
        } catch (Exception e1) {
            closeStore(store);
        }
    }

    /**
     * Reads preferences back in the order savePrefs wrote them, stopping silently at the first
     * failure. It then probes the save: any readable save sets hasSave, and a mode other than 0
     * marks it finished.
     */
    public static final void loadPrefs() {
        demoMode = true;
        try {
            RecordStore store = RecordStore.openRecordStore("prefs", false);
            if (store.getNumRecords() >= 1) {
                try {
                    byte[] record = store.getRecord(1);
                    int pos = 0;
                    demoMode = record[pos++] == 1;
                    vibrate = record[pos++] == 1;
                    showHints = record[pos++] == 1;
                    useAltKeys = record[pos++] == 1;
                    for (int i = 0; i < keyBindings.length; i++) {
                        for (int column = 2; column <= 3; column++) {
                            int binding = readLittleEndianInt(record, pos);
                            pos += 4;
                            keyBindings[i][column] = binding;
                        }
                    }
                    score = readLittleEndianInt(record, pos);
                    pos += 4;
                    playTime = readLittleEndianInt(record, pos);
                    byte[] nameRecord = store.getRecord(2);
                    playerName = nameRecord == null ? null : new String(nameRecord);
                    store.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        } catch (Exception e1) {
        }
        int savedMode = loadGame(null);
        hasSave = savedMode != -1;
        saveFinished = hasSave && savedMode != 0;
    }

    /**
     * Shows the level-up message unless silent is set or the level in playerData[49] is negative,
     * then runs the base level-up. :l: becomes the new level as displayed (playerData[49] + 2),
     * and :a:, :d: and :z: become the gains in attack, defence and maximum health from this level
     * to the next. At playerData[49] 2, :l: reads 4.
     */
    public final void levelUp(boolean silent) {
        if (playerData[49] >= 0 && !silent) {
            // fill in the level-up message placeholders
            String text = levelUpText;
            int index = text.indexOf(":l:");
            if (index >= 0) {
                text = text.substring(0, index) + (playerData[49] + 2) + text.substring(index + 3, text.length());
            }
            int attackIndex = text.indexOf(":a:");
            if (attackIndex >= 0) {
                text = text.substring(0, attackIndex) + (attackForLevel(playerData[49] + 1) - attackForLevel(playerData[49]))
                        + text.substring(attackIndex + 3, text.length());
            }
            int defenceIndex = text.indexOf(":d:");
            if (defenceIndex >= 0) {
                text = text.substring(0, defenceIndex) + (defenseForLevel(playerData[49] + 1) - defenseForLevel(playerData[49]))
                        + text.substring(defenceIndex + 3, text.length());
            }
            int lifeIndex = text.indexOf(":z:");
            if (lifeIndex >= 0) {
                text = text.substring(0, lifeIndex) + (maxHealthForLevel(playerData[49] + 1) - maxHealthForLevel(playerData[49]))
                        + text.substring(lifeIndex + 3, text.length());
            }
            inputDelay = 500;
            showMessage(text);
            overlayImage = null;
            collectGarbage();
            collectGarbage();
        }
        super.levelUp(silent);
    }

    /**
     * Parses /config.cfg lines of the form KEY: value // comment. Keys are case-insensitive, text
     * after // is dropped, and a line that fails to parse is skipped. For example, INVSLOT: 10,
     * 20, 16, 3 sets slot x 10, y 20, size 16 and three columns.
     */
    public static final void loadConfig() {
        String[] lines = loadStrings(-1, "/config.cfg");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf(":") < 0) {
                continue;
            }
            String key = lines[i].toUpperCase().substring(0, lines[i].indexOf(":"));
            String rest = lines[i].substring(lines[i].indexOf(":") + 1) + "//";
            String value = rest.substring(0, rest.indexOf("//")).trim();
            try {
                if (key.equals("INVSLOT")) {
                    invSlotX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                    String second = value.substring(value.indexOf(",") + 1).trim() + ",";
                    invSlotY = Integer.parseInt(second.substring(0, second.indexOf(",")).trim());
                    String third = second.substring(second.indexOf(",") + 1).trim() + ",";
                    invSlotSize = Integer.parseInt(third.substring(0, third.indexOf(",")).trim());
                    String fourth = third.substring(third.indexOf(",") + 1).trim() + ",";
                    invSlotCols = Integer.parseInt(fourth.substring(0, fourth.indexOf(",")).trim());
                } else if (key.equals("INVMONEY")) {
                    invMoneyX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                    invMoneyY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                } else if (key.equals("INVLEVEL")) {
                    invLevelX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                    invLevelY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                } else if (key.equals("INVATTACK")) {
                    invAttackX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                    invAttackY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                } else if (key.equals("INVDEFENCE")) {
                    invDefenceX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                    invDefenceY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                } else if (key.equals("SCROLL")) {
                    centerView = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("HUDHIDE")) {
                    hudHide = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("HUDPOSY")) {
                    hudPosY = Integer.parseInt(value.trim());
                } else if (key.equals("SCREENWIDTH")) {
                    displayWidth = (short) Integer.parseInt(value.trim());
                } else if (key.equals("SCREENHEIGHT")) {
                    displayHeight = (short) Integer.parseInt(value.trim());
                } else if (key.equals("HUDPOSY")) {
                    hudPosY = Integer.parseInt(value.trim());
                } else if (key.equals("REPAIRSAVEONEXIT")) {
                    repairSaveOnExit = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FREEMEMORYLEVELLOAD")) {
                    freeMemoryOnLevelLoad = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FREEMEMORYINVENTORY")) {
                    freeMemoryInventory = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FULLSCREEN")) {
                    fullScreen = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("TITLESSHIFTY")) {
                    titleShiftY = Integer.parseInt(value.trim());
                } else if (key.equals("BACKBUFFERCOPY")) {
                    backBufferCopy = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("SPRITECACHE")) {
                    maxImages = Integer.parseInt(value.trim());
                } else if (key.equals("SOFTKEYS")) {
                    int[] codes = new int[3];
                    int found = 0;
                    try {
                        for (found = 0; found < 3; found++) {
                            codes[found] = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                            value = value.substring(value.indexOf(",") + 1).trim() + ",";
                        }
                    } catch (Exception e1) {
                    }
                    softKeys = new int[found];
                    System.arraycopy(codes, 0, softKeys, 0, found);
                }
            } catch (Exception e1) {
            }
        }
    }
}
