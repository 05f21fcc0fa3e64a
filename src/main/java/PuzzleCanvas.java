/*
 * Runs a full-screen crate puzzle on a MIDP canvas. A background thread in run calls update twice
 * per cycle and repaints in between, and paint draws whichever screen screenId selects. Menus,
 * message pages, notices and the splash share one slide animation (transState, animTimer,
 * easeTable) and one band wipe (wipeMode, wipeOffset). Dialogs and name entry instead run their
 * own modal loops on the calling thread. A level is read from a pack resource into levelGrid,
 * padded and wall-shaded, and its crates move between resting grid cells and the parallel obj
 * arrays while they are pushed, carried by platforms, fall, vanish or change type. Options and
 * four per-pack save records with high-score tables live in record stores, and all text comes from
 * a language file indexed by number.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game, menu and rendering state lives in fields shared across methods, and most methods read
 * and write those fields rather than passing values. Call order therefore matters: for example,
 * wrapText must run before any text screen is painted, and setViewport before createBuffer.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {

    // Audio
    public byte musicOn = 1;
    /**
     * Resource path of the track playMusic last started. A looping request for the same path is
     * ignored, and stopMusic sets it back to null.
     */
    public String currentTrack = null;
    /**
     * The single active Player. stopMusic closes it before playMusic creates the next one, so no
     * more than one exists at a time.
     */
    private Player player = null;

    /**
     * MIDI resources played as audio/midi by playMusic. The end-of-pack jingle plays once; the
     * title and game tracks loop.
     */
    private final static String MUSIC_ENDOFLEVEL = "/cleared.mid";
    private final static String MUSIC_TITLE = "/title.mid";
    private final static String MUSIC_GAME = "/ingame.mid";

    // Main
    private PuzzleMagic4 midlet;
    /**
     * Canvas size read once in the constructor. Every layout below is derived from these two
     * values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Top of the soft-key band: screenHeight minus 24, so 184 on a 208-pixel screen. Menus, text
     * areas and the loading bar are all laid out above it.
     */
    private int panelY;
    /**
     * Selects what update and paint run: 0 start-up init, 1 title, 2 menu, 3 message, 4 level, 5
     * pack cleared, 6 dialog, 7 loading, 8 name entry, 9 splash.
     */
    private int screenId;

    // Input
    public boolean exiting = false;
    /**
     * Set by showNotify and cleared by hideNotify. While it is false, run skips update and repaint
     * and only sleeps.
     */
    private boolean visible = false;
    /**
     * True while the in-game menu (buildMenu case 2) is drawn over the level. paint then draws
     * previousScreen first.
     */
    private boolean overlayOpen = false;
    /**
     * When false, Back closes the overlay and returns to previousScreen instead of popping the
     * menu stack.
     */
    private boolean canReturn = true;
    /**
     * Held-key flags, set by keyPressed and cleared by keyReleased. Many handlers also clear a
     * flag after acting on it, so one press acts once.
     */
    private boolean keyUp, keyDown, keyLeft, keyRight, keyFire, softLeft, softRight;
    /**
     * Set on every nonzero key press. updatePlayer consumes it to choose the slower 4-pixel step
     * for the first move after a press.
     */
    private boolean anyKeyPressed = false;

    // Graphics
    private int levelCols;
    /**
     * Level grid size in 32-pixel tiles, including any padding added by buildLevel.
     */
    private int levelRows;
    /**
     * Size of the repeating background map read by loadMapTiles. refreshTile wraps tile
     * coordinates by these values.
     */
    private int tileDataCols;
    private int tileDataRows;
    /**
     * Per-level shift into the background map, added before wrapping. Levels sharing one map can
     * therefore start at different places in it.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    /**
     * Viewport in pixels, together with its size in whole tiles rounded up, all set by
     * setViewport.
     */
    private int viewW;
    private int viewH;
    private int viewCols;
    private int viewRows;
    /**
     * Size of the off-screen ring buffer. It is one tile larger than the view when centered and
     * three tiles larger otherwise.
     */
    private int bufferW;
    private int bufferH;
    private int bufferCols;
    private int bufferRows;
    /**
     * Chooses the buffer margin in setViewport, and whether refreshBuffer also reads one tile
     * before the view's first tile.
     */
    private boolean centered;

    // Cache = background level drawing
    private byte[][] tileCache;

    // Level
    private byte[][] levelGrid, mapTiles;
    /**
     * Off-screen image holding background tile (x, y) in cell (x mod bufferCols, y mod
     * bufferRows).
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * First world tile column and row written by the last buffer refresh.
     */
    private int bufferOriginX, bufferOriginY;
    /**
     * Strings of the loaded language file, addressed by fixed indexes throughout the class. It is
     * null until loadTexts succeeds.
     */
    public String[] texts = null;

    // Options
    private Random random;
    /**
     * languageCode is the two-letter code stored in options. loadedLanguage is the code whose
     * texts are in memory, which lets setLanguage skip a reload.
     */
    private String languageCode, playerName, loadedLanguage;
    /**
     * Fields of the save record last read. Every loadSaveSlot call overwrites them together with
     * the three high-score arrays, so they always reflect the slot read most recently. A saveLevel
     * of 0 means that pack has no game to continue.
     */
    private byte saveLevel;
    private byte saveLives;
    private short saveScore;
    /**
     * High-score table of the loaded slot: ten entries kept in order by recordHighScore, with
     * higher level first and then lower score.
     */
    private byte[] highScoreLevels = new byte[10];
    private short[] highScoreScores = new short[10];
    private String[] highScoreNames = new String[10];
    /**
     * Set by readOptions when no options store exists. It sends initGame to the language menu and
     * forbids Back there until a language is picked.
     */
    private boolean firstStart = false;
    /**
     * The screen showMenu was entered from, restored when the overlay menu closes.
     */
    private int previousScreen;

    // Menu
    private int menuScreen, menuCount, menuSelection, menuScroll, menuVisible, menuWidth, menuTop;
    /**
     * Parallel arrays filled by buildMenu: a label, the action code activateItem dispatches on,
     * and whether the item toggles at once.
     */
    private String[] menuLabels = new String[15];
    private short[] menuActions = new short[15];
    private boolean[] menuToggles = new boolean[15];
    private boolean menuHasItems, menuAllowBack;
    /**
     * pushMenu stores three Integers per menu level (screen, scroll, selection), and popMenu takes
     * them back in reverse order.
     */
    private Stack screenStack = new Stack();
    /**
     * What the pack menu is for: 0 new game, 1 continue, 2 show high scores.
     */
    private short menuMode;
    /**
     * True when some pack has a saved level. buildMenu shows the continue entry only then.
     */
    private boolean hasSave;

    // Messages
    private int msgPreviousScreen, textStartY, textY, textMaxWidth, textAreaH, scrollPos, lineCount, visibleLines, messageIcon;
    /**
     * Text last passed to wrapText. drawMessageText reads characters from it using the offsets in
     * lineOffsets.
     */
    private String messageText;
    /**
     * When true, closing the message pops the menu stack and returns to the menu that opened it.
     */
    private boolean popMenuOnClose;

    // Wave effect
    private final short[] waveTable = { 0x0000, 0x0002, 0x0008, 0x0011, 0x001e, 0x002e,
            0x0040, 0x0054, 0x006a, 0x0080, 0x0096, 0x00ac, 0x00c0, 0x00d2,
            0x00e2, 0x00ef, 0x00f8, 0x00fe, 0x0100, 0x00fe, 0x00f8, 0x00ef,
            0x00e2, 0x00d2, 0x00c0, 0x00ac, 0x0096, 0x0080, 0x006a, 0x0054,
            0x0040, 0x002e, 0x001e, 0x0011, 0x0008, 0x0002 };

    // Dialogs and text input
    private int dialogType;
    /**
     * Name-entry state: the title, a fixed-size char buffer padded with spaces, its capacity and
     * the edit position.
     */
    private String promptTitle;
    private char[] inputChars;
    private int inputLength;
    private int inputCursor;
    /**
     * Selection in the character grid. Columns run 0..9; rows 0..3 index charSets and row 4 is the
     * delete row.
     */
    private int charCol, charRow;
    /**
     * Limits the grid to the digits row and the delete row.
     */
    private boolean compactInput;
    /**
     * Rows of the character grid. promptText fills row 2 according to the loaded language.
     */
    private String[] charSets = { "ABCDEFGHIJ", "KLMNOPQRST", null, "0123456789" };

    // Wrapped text lines
    private Vector lineOffsets = null;

    // Text wrapping state
    public int lineLen;
    /**
     * Scratch state for wrapText. Values left here after a call have no further meaning.
     */
    public int charsPerLine;
    public int wordLen;
    public int wrapLineCount;
    public int scanIndex;
    public int lineStart;
    public int textLen;
    public int breakIndex;
    public char curChar;

    // Transitions
    private final static int TRANS_NONE = 0;
    /**
     * Slide states. In plays the slide toward rest; out plays it away and then runs transAction.
     */
    private final static int TRANS_IN = 1;
    private final static int TRANS_OUT = 2;
    /**
     * Actions run when a menu slide out ends: run the selected item, or go back.
     */
    private final static int ACTION_MENU = 1;
    private final static int ACTION_BACK = 2;

    /**
     * Counts down from 18 during a slide and indexes easeTable through transitionScale.
     */
    private int animTimer;
    /**
     * Distance in pixels the wipe has advanced, raised by 2 per update in tickWipe.
     */
    private int wipeOffset;
    /**
     * wipeMode: 1 reveal wipe, 2 cover wipe, 0 or -1 none.
     */
    private byte wipeMode;
    /**
     * One of the TRANS states. Each update handler steps it only for its own screen.
     */
    private byte transState;
    /**
     * Stored as a byte. Values -1 and 0 mean nothing runs when the slide ends.
     */
    private byte transAction;

    // Animation
    private final short[] easeTable = { 0x0000, 0x0000, 0x0001, 0x0003, 0x0005, 0x0008, 0x000c, 0x0011, 0x0017, 0x001f, 0x0029, 0x0035, 0x0046, 0x005b, 0x0076, 0x0099, 0x00c6, 0x0100, 0x0100 };

    // Text drawing state
    public int lineIdx;
    /**
     * Scratch state for drawMessageText while it lays out one line after another.
     */
    public int firstLine;
    public int lineX;
    public int lineY;
    public int lineEntry;
    public int segStart;
    public int segEnd;
    public int charIdx;
    public int segLen;
    public int lineShift;
    public boolean needsScroll;

    // Level end and loading
    private int waveAnim;
    /**
     * Loading bar state: the total number of steps and the step reached, drawn by drawLoading.
     */
    private int loadingSteps;
    private int loadingStep;
    /**
     * Caption shown above the loading bar.
     */
    private String statusText;
    /**
     * Stored by loadLevel. While it is true, no intro notice is shown, a finished level does not
     * advance, and the in-game menu always offers Try Again.
     */
    private boolean newGame;

    // Camera
    private int cameraX;
    /**
     * Camera: top-left of the view in level pixels, clamped to 0..maxCam by updateCamera.
     */
    private int cameraY;
    private int maxCamX;
    private int maxCamY;
    /**
     * Added to parallaxX to give the background position. loadLevel resets both target values to
     * 0.
     */
    private int targetX;
    private int targetY;
    /**
     * Background scroll, half of the camera position, so the backdrop moves at half speed.
     */
    private int parallaxX;
    private int parallaxY;

    // Images
    private Image tileSheet;
    /**
     * Sheets are named by mapSet (bars, back) and tileSet (tiles). loadAssets nulls them when the
     * set changes, so loadImageIfNull reloads them.
     */
    private Image barSheet;
    private Image backSheet;
    private Image cursorSheet;
    private Image brandImage;
    private Image arrowImage;
    private Image fontSheet;

    // Game state
    private int levelPushes;
    /**
     * Pushes summed over cleared levels. It is saved as saveScore.
     */
    private int totalPushes;
    /**
     * Lives left. Try Again spends one, and every fifth cleared level adds one.
     */
    private int lives;
    /**
     * 1-based level number inside the pack.
     */
    private int level;
    /**
     * Asset set ids read from the level header.
     */
    private int tileSet;
    private int mapId;
    private int mapSet;
    /**
     * Sets whose assets are in memory. -1 means none yet, so the first level always loads them.
     */
    private int loadedTileSet = -1;
    private int loadedMap = -1;
    private int loadedMapSet = -1;
    /**
     * Inclusive range the cursor may move in. findLevelBounds finds it and buildLevel shifts it by
     * the padding.
     */
    private int minCol;
    private int maxCol;
    private int minRow;
    private int maxRow;
    /**
     * Read from a pack resource by loadPackInfo. packLevels marks the last level of the pack.
     */
    private String packTitle;
    private int packLevels;
    /**
     * Selected pack 0..3, which is also the save slot index.
     */
    private int packIndex;

    // Player
    private int playerX;
    /**
     * Cursor position in level pixels. It is a multiple of 32 whenever the cursor rests on a tile.
     */
    private int playerY;
    /**
     * Pixels left to travel in the current step. It is set to ±32 and stepped down by 4 or 8 per
     * update.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Updates left until the cursor blink flips.
     */
    private byte blinkCounter;
    /**
     * True while a crate is gripped. Left and right then push the crate instead of moving the
     * cursor.
     */
    private boolean holding;
    private boolean blinkOn;
    /**
     * True when a key was pressed anew before this step began. The step then moves 4 pixels per
     * update instead of 8.
     */
    private boolean fastMove;
    /**
     * Crates still on the board. The level ends when it reaches 0.
     */
    private int crateCount;
    /**
     * Number of live entries in the obj arrays. Live entries are packed at indexes
     * 0..objectCount-1.
     */
    private int objectCount;

    // Objects
    private byte[] objType;
    /**
     * Parallel per-object arrays; see addObject for the state codes. objSub is a per-state
     * counter: the push distance left, or the animation frame.
     */
    private byte[] objState;
    private byte[] objSub;
    private byte[] objNextType;
    /**
     * Object top-left in level pixels.
     */
    private int[] objX;
    private int[] objY;
    /**
     * When set, the object is skipped in the next pass of updateObjects or fallObjects, and the
     * flag is then cleared.
     */
    private boolean[] objPending;
    /**
     * Objects that never fall. The flag is set for fixed matching tiles.
     */
    private boolean[] objStatic;

    // Platforms
    private int platformCount;
    /**
     * Alternates between 1 and 0, so platforms move on every second update.
     */
    private byte moveCooldown = 0;
    /**
     * platformKind: 0 up, 1 down, 2 left, 3 right. While platformTimer is positive, the platform pauses.
     */
    private byte[] platformKind;
    /**
     * Reset to 30 on every reversal.
     */
    private byte[] platformTimer;
    /**
     * Platform top-left in level pixels.
     */
    private int[] platformX;
    private int[] platformY;

    /**
     * Forces the rescan in updateObjects on the next update. loadLevel sets it so a new level is
     * checked at once.
     */
    private boolean changed;
    /**
     * Crate type currently highlighted, or -1. hintTimer counts updates until the hint next
     * changes, and hintShown enables the highlight.
     */
    private int hintTile;
    private int hintTimer;
    private boolean hintShown;
    /**
     * Set by buildLevel on an axis where the whole level fits the screen. updateCamera then leaves
     * that axis at its centred value.
     */
    private boolean cameraFixX;
    private boolean cameraFixY;

    // Notice
    private boolean showingNotice;
    /**
     * A positive value is the number of updates left before the notice closes itself. -1 means the
     * notice waits for a key and shows soft keys.
     */
    private byte noticeKind;
    /**
     * Raised by the right soft key. updateLevelEnd acts only on 0.
     */
    private byte noticeChoice;
    /**
     * Optional right soft-key label for the notice. The right key only works when it is set.
     */
    private String noticeRightKey;

    /**
     * Starts a MIDI resource at volume × 25 on VolumeControl's 0..100 scale, so 2 gives 50. A
     * looping request for the track already playing returns early. A one-shot request first clears
     * currentTrack so it always restarts. Failures are swallowed and leave currentTrack null, so
     * the next request tries again.
     */
    private final void playMusic(String file, int volume, boolean loop) {
        if (loop) {
            // compareTo returns 0 when the paths are the same.
            if (this.currentTrack != null && this.currentTrack.compareTo(file) == 0)
                return;
        } else
            this.currentTrack = null;

        // Any previous player is closed first, so only one Player is active.
        stopMusic();

        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
            // A loop count of -1 makes the Player repeat without end.
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.realize();
            try {
                VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
                if (vc != null) {
                    // Volume 1 gives level 25, and volume 2 gives 50.
                    vc.setLevel(25 * volume);
                }

            }
            catch (Exception ignore) {

            }
            // prefetch acquires the player's resources before start begins playback.
            this.player.prefetch();
            this.player.start();

            // Recorded only after start succeeds, so a failed start does not block a later retry
            // of the same looping track.
            this.currentTrack = file;
            try {
                Thread.sleep(250L);
            }
            catch (Exception ignore) {
            }
        }
        catch (Exception e) {
        }

    }

    /**
     * Stops, deallocates and closes the current player, ignoring errors, then forgets it. When no
     * player exists it only clears currentTrack.
     */
    private final void stopMusic() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                try {
                    Thread.sleep(250L);
                }
                catch (Exception ignore) {
                }
            }
            catch (Exception ignore) {
            }
            // Cleared even when stopping threw, so the next playMusic always creates a fresh
            // player.
            this.player = null;

        }
        this.currentTrack = null;
    }

    /**
     * Prepares the splash: a slide-in is armed, the brand image is loaded, and screenId 9 is set
     * so the first update runs updateSplash.
     */
    public PuzzleCanvas(PuzzleMagic4 midlet) {
        this.midlet = midlet;
        setTransition(true, -1);
        brandImage = loadImageIfNull(brandImage, "/brand.png");
        screenId = 9;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // Reserves 24 pixels at the bottom: a 2-pixel gap followed by the 22-pixel soft-key band
        // drawn by drawSoftKeys.
        this.panelY = this.screenHeight - 2 - 16 - 6;

    }

    /**
     * Shows a modal error alert and polls keyFire every 50 ms until keyPressed sets it, then ends
     * the MIDlet through destroyApp. Every unrecoverable failure comes here, including any
     * Throwable caught in update.
     */
    private final void showError() {
        Alert errorDialog = new Alert("Error", "A program error occured. Close this dialog, quit the game with the Fire-Key and restart.", null, AlertType.ERROR);
        errorDialog.setTimeout(Alert.FOREVER);
        // The canvas is passed as the screen to show once the alert is dismissed.
        this.midlet.display.setCurrent(errorDialog, this);
        // Wait for the fire key
        while (!keyFire) {
            try {
                Thread.sleep(50L);
            }
            catch (Exception ignore) {

            }
        }
        this.midlet.destroyApp(true);
    }

    public void hideNotify() {
        this.visible = false;
    }

    public void showNotify() {
        // Clears every held key, so a key released while the canvas was hidden cannot stay
        // pressed.
        this.keyFire = this.keyLeft = this.keyRight = this.keyUp = this.keyDown = this.softLeft = this.softRight = false;
        this.visible = true;
    }

    /**
     * The game loop. While the canvas is visible it runs update, repaints if anything changed, and
     * runs update again, pacing each cycle to about 62 ms. Once exiting is set it stops the music
     * and tells the MIDlet it is destroyed.
     */
    public void run() {

        // Starts true so the first visible cycle paints.
        boolean redraw = true;
        while (!exiting) {
            long now = 0L;
            if (visible) {
                now = System.currentTimeMillis();
                // redraw accumulates with |=, so a change reported by the second update of one
                // cycle is painted in the next cycle.
                redraw |= update();
                if (redraw) {
                    redraw = false;
                    repaint();
                    // serviceRepaints returns only after paint has run, so painting finishes
                    // before the next update on this thread.
                    serviceRepaints();
                }
                // A second update per cycle doubles the game tick rate relative to painting.
                // Timers such as the notice countdown and the platform moveCooldown count these
                // updates.
                redraw |= update();
                // Elapsed time plus 10 ms of slack. For example, 30 ms of work gives 40 and a 22
                // ms sleep. While hidden, now stays 0 and the loop sleeps the full 62 ms.
                now = System.currentTimeMillis() - now + 10L;
            }
            if (now < 62L) {
                try {
                    Thread.sleep(62L - now);
                }
                catch (Exception ignore) {
                }
            }
        }
        stopMusic();
        midlet.notifyDestroyed();
    }

    // KEYS

    public final void keyPressed(int key) {

        // Key code 0 is ignored. The number keys 2, 4, 6, 8 and 5 and the navigation codes -1..-5
        // map to the same direction and fire flags.
        if (key == 0) {

        }
        else {
            // Set for any nonzero code, even one with no mapping below.
            anyKeyPressed = true;
            if (key == -6) // LEFT SOFT KEY
            {
                softLeft = true;
            }
            else if (key == -7) // RIGHT SOFT KEY
            {
                softRight = true;
            }
            else if (key == Canvas.KEY_NUM2) {
                keyUp = true;
            }
            else if (key == Canvas.KEY_NUM8) {
                keyDown = true;
            }
            else if (key == Canvas.KEY_NUM4) {
                keyLeft = true;
            }
            else if (key == Canvas.KEY_NUM6) {
                keyRight = true;
            }
            else if (key == Canvas.KEY_NUM5) {
                keyFire = true;
            }
            else if (key == -1) // UP
            {
                keyUp = true;
            }
            else if (key == -2) // DOWN
            {
                keyDown = true;
            }
            else if (key == -3) // LEFT
            {
                keyLeft = true;
            }
            else if (key == -4) // RIGHT
            {
                keyRight = true;
            }
            else if (key == -5) // SELECT
            {
                keyFire = true;
            }
        }
    }

    /**
     * Mirrors keyPressed, clearing the flag for each mapped key code.
     */
    public final void keyReleased(int key) {
        if (key == 0) {

        }
        else {
            if (key == -6) // LEFT SOFT KEY
            {
                softLeft = false;
            }
            else if (key == -7) // RIGHT SOFT KEY
            {
                softRight = false;
            }
            else if (key == Canvas.KEY_NUM2) {
                keyUp = false;
            }
            else if (key == Canvas.KEY_NUM8) {
                keyDown = false;
            }
            else if (key == Canvas.KEY_NUM4) {
                keyLeft = false;
            }
            else if (key == Canvas.KEY_NUM6) {
                keyRight = false;
            }
            else if (key == Canvas.KEY_NUM5) {
                keyFire = false;
            }
            else if (key == -1) // UP
            {
                keyUp = false;
            }
            else if (key == -2) // DOWN
            {
                keyDown = false;
            }
            else if (key == -3) // LEFT
            {
                keyLeft = false;
            }
            else if (key == -4) // RIGHT
            {
                keyRight = false;
            }
            else if (key == -5) // SELECT
            {
                keyFire = false;
            }

        }
    }

    // GRAPHICS LIBRARY
    public final void paint(Graphics g) {
        // Each screen draws itself in full. Screen 7 is only painted from inside showStep, and
        // screen 0 draws nothing.
        switch (this.screenId) {
            case 1:
                // Title screen: the brand image (title.png by this point), an optional wipe, and
                // the blinking arrow.
                g.drawImage(brandImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (this.wipeMode > 0)
                    drawTransition(g);

                // Draw blinking arrow at lower left
                if (this.blinkOn) {
                    // Arrow frame at (0, 0) of the arrow sheet, 17 by 9 pixels, placed 2 pixels
                    // from the lower-left corner.
                    drawClipped(g, arrowImage, 0, 0, 17, 9, 2, this.screenHeight - 9 - 2);
                }

                break;

            case 2:
                // With the in-game overlay open, the level is drawn first by painting
                // previousScreen with screenId swapped. screenId is then restored and the clip
                // reset, because the level drawing leaves a small clip behind.
                if (this.overlayOpen) {
                    this.screenId = this.previousScreen;
                    paint(g);
                    this.screenId = 2;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                else if (brandImage != null && !firstStart) {
                    g.drawImage(brandImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    if (this.wipeMode > 0)
                        drawTransition(g);
                }
                else
                    clearScreen(g);

                drawMenu(g);

                break;

            case 3:
                // Message screen: the panel, the wrapped text, and a single Back key on the right.
                clearScreen(g);
                drawMenuFrame(g);
                drawSoftKeys(g, null, this.texts[2]);
                break;

            case 4:
                // Draw buffer
                drawBuffer(g, this.targetX + this.parallaxX, this.parallaxY);

                // Draw level items
                drawLevel(g);

                // Draw player
                if (!this.overlayOpen && !this.showingNotice)
                    drawPlayer(g);

                // The notice is drawn after the board so it covers it, with the clip widened
                // first.
                if (this.showingNotice) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawNotice(g);
                }

                // Draw arrow at lower left
                if (!this.overlayOpen && !this.showingNotice) {
                    drawClipped(g, arrowImage, 0, 0, 17, 9, 2, this.screenHeight - 9 - 2);
                }

                break;

            case 5:
                clearScreen(g);
                drawClearedText(g);
                drawSoftKeys(g, this.texts[7], null);
                break;

            case 6:
                clearScreen(g);
                drawMessageScreen(g);
                break;

            case 7:
                drawLoading(g);
                break;

            case 8:
                clearScreen(g);
                drawTextEntry(g);
                break;

            case 9: // Splash screen
                drawSplash(g);
                break;
            case 0:
            default:
                break;
        }
    }

    /**
     * The clip is reset to the whole screen before filling, since other drawers leave small clips
     * behind.
     */
    private final void clearScreen(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws a w-by-h window of a sprite sheet. The clip limits output to the destination
     * rectangle, and the whole image is offset so that (srcX, srcY) lands at (destX, destY).
     */
    private final void drawClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY) {
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Example: 176 by 208 with center true gives viewCols 6 and viewRows 7, a buffer of 7 by 8
     * tiles, and a 224-by-256 image.
     */
    private final void setViewport(int w, int h, boolean center) {
        viewW = w;
        viewH = h;
        centered = center;
        // Division by 32 rounded up: 176 pixels need 6 tiles because 5 tiles cover only 160.
        viewCols = (w + 32 - 1) >> 5;
        viewRows = (h + 32 - 1) >> 5;
        // A centered view needs one spare tile for the partly shown tile at any scroll offset.
        // Otherwise three are kept so refreshBuffer can also fill a tile before and after the
        // view.
        bufferCols = viewCols + (center ? 1 : 3);
        bufferRows = viewRows + (center ? 1 : 3);
        bufferW = bufferCols << 5;
        bufferH = bufferRows << 5;
    }

    /**
     * Allocates the buffer at the size setViewport computed, so setViewport must run first. Every
     * cache cell starts at -1, which matches no tile, so the first refresh draws all of them.
     */
    private final void createBuffer() {
        releaseBuffer();
        bufferImage = Image.createImage(bufferW, bufferH);
        bufferGraphics = bufferImage.getGraphics();
        tileCache = new byte[bufferRows][bufferCols];

        for (int y = 0; y < bufferRows; y++) {
            for (int x = 0; x < bufferCols; x++) {
                tileCache[y][x] = -1;
            }
        }
    }

    private final void releaseBuffer() {
        bufferImage = null;
        bufferGraphics = null;
        tileCache = null;
    }

    /**
     * Blacks out the whole buffer and invalidates the cache, so the next refreshBuffer redraws
     * every tile, for example after a new backSheet is loaded.
     */
    private final void clearBuffer() {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferW, bufferH);
        bufferGraphics.fillRect(0, 0, bufferW, bufferH);
        for (int y = 0; y < bufferRows; y++) {
            for (int x = 0; x < bufferCols; x++) {
                tileCache[y][x] = -1;
            }
        }
    }

    /**
     * Fills every buffer cell for the tiles covering a view whose top-left is background pixel (x,
     * y). World tile (ix, iy) goes to ring cell (ix mod bufferCols, iy mod bufferRows), the same
     * mapping drawBuffer relies on when it wraps the image.
     */
    private final void refreshBuffer(int x, int y) {
        // Uncentered buffers also cover the tile before the view's first tile.
        int spanX = !centered ? 1 : 0;
        int spanY = !centered ? 1 : 0;
        int tx = (x >> 5) - spanX;
        int ty = (y >> 5) - spanY;
        // The range is inclusive. With centered true it spans viewCols + 1 tiles, exactly
        // bufferCols.
        int tx2 = tx + viewCols + spanX;
        int ty2 = ty + viewRows + spanY;

        // A negative start is clamped to 0. The far end is not clamped, because refreshTile wraps
        // any tile index into the map.
        if (tx < 0)
            tx = 0;
        if (ty < 0)
            ty = 0;
        bufferOriginX = tx;
        bufferOriginY = ty;

        // Ring position of the first refreshed tile. It steps along with the tile index and wraps
        // back to 0.
        int row = ty % bufferRows;
        int col = tx % bufferCols;
        for (int iy = ty; iy <= ty2; iy++) {
            int column = col;
            for (int ix = tx; ix <= tx2; ix++) {
                refreshTile(ix, iy, column, row);
                if (++column >= bufferCols)
                    column = 0;
            }
            if (++row >= bufferRows)
                row = 0;
        }
    }

    /**
     * Redraws only the first and last row and column of the range refreshBuffer would cover,
     * keeping the interior cells already drawn. This is enough while the background moves less
     * than a tile between calls, since at most one new row and one new column can appear.
     */
    private final void refreshBufferEdges(int x, int y) {
        int spanX = !centered ? 1 : 0;
        int spanY = !centered ? 1 : 0;
        int tx = (x >> 5) - spanX;
        int ty = (y >> 5) - spanY;
        int tx2 = tx + viewCols + spanX;
        int ty2 = ty + viewRows + spanY;

        // Top and bottom
        int startX = tx >= 0 ? tx : 0;
        // Top and bottom rows. The top row is skipped when it lies before tile 0; the bottom row
        // is always refreshed.
        int endX = tx2;
        bufferOriginX = startX;

        // topRow comes from ty before clamping, and is used only when ty is at least 0.
        int topRow = ty % bufferRows;
        int bottomRow = ty2 % bufferRows;
        int column = startX % bufferCols;
        for (int ix = startX; ix <= endX; ix++) {
            if (ty >= 0) {
                refreshTile(ix, ty, column, topRow);
            }

            refreshTile(ix, ty2, column, bottomRow);

            if (++column >= bufferCols) {
                column = 0;
            }
        }

        // Left and right
        int startY = ty >= 0 ? ty : 0;
        int endY = ty2;
        bufferOriginY = startY;

        // Left and right columns, handling a negative start the same way.
        int leftCol = tx % bufferCols;
        int rightCol = tx2 % bufferCols;
        int row = startY % bufferRows;

        for (int iy = startY; iy <= endY; iy++) {
            if (tx >= 0) {
                refreshTile(tx, iy, leftCol, row);
            }

            refreshTile(tx2, iy, rightCol, row);

            if (++row >= bufferRows) {
                row = 0;
            }
        }
    }

    /**
     * Draws background tile (x, y) into ring cell (dx, dy). The map repeats: x plus tileOffsetX is
     * taken modulo tileDataCols, so with 8 map columns and offset 3, tile 6 reads map column 1.
     */
    private final void refreshTile(int x, int y, int dx, int dy) {
        byte tile = mapTiles[(y + tileOffsetY) % tileDataRows][(x + tileOffsetX) % tileDataCols];

        // Check cache
        if (tileCache[dy][dx] == tile) {
            return;
        }
        // The cache holds the tile id in each ring cell. drawBackTile draws by id alone, so a
        // matching id means the pixels are already right and the draw is skipped.
        tileCache[dy][dx] = tile;

        // Update buffer
        drawBackTile(bufferGraphics, tile, x, y, dx << 5, dy << 5);
    }

    /**
     * Blits the ring buffer so that background pixel (x, y) lands at the screen's top-left.
     * Example: bufferW 224, viewW 176 and x 100 give offsetX 100. Since 100 + 176 exceeds 224, a
     * second copy drawn at 124 fills the right 52 pixels.
     */
    private final void drawBuffer(Graphics g, int x, int y) {
        if (bufferImage == null) {
            return;
        }

        boolean drawX = false;
        boolean drawY = false;

        // Draw buffer image with toroidal wrapping
        int offsetX = x % bufferW;
        int offsetY = y % bufferH;

        // A wrap copy is needed only when the view runs past the buffer's right or bottom edge.
        if (offsetX + viewW > bufferW) {
            drawX = true;
        }
        if (offsetY + viewH > bufferH) {
            drawY = true;
        }

        // Primary buffer image
        g.drawImage(bufferImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);

        // Additional buffer images for wrapping
        if (drawX) {
            g.drawImage(bufferImage, bufferW - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (drawY) {
            g.drawImage(bufferImage, -offsetX, bufferH - offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (drawX && drawY) {
            // The corner copy covers the area past both edges at once.
            g.drawImage(bufferImage, bufferW - offsetX, bufferH - offsetY, Graphics.TOP | Graphics.LEFT);
        }

    }

    // GAME LOOP
    public final boolean update() {
        // Runs one tick for the current screen and returns whether it must be repainted. Any
        // Throwable from a handler ends in showError.
        try {
            // The wipe advances on every tick whatever the screen; drawTransition ends it when it
            // paints the last band.
            if (this.wipeMode > 0) {
                tickWipe();
            }

            switch (this.screenId) {
                // Screen 0 is set by updateSplash when the splash ends. initGame then moves on to
                // the title or the language menu.
                case 0:
                    initGame();
                    return true;

                case 1:
                    return updateTitle();

                case 2:
                    // The non-short-circuit | keeps updateMenu running while a wipe forces
                    // repaints.
                    return updateMenu() | this.wipeMode > 0;

                case 3:
                    return updateMessage();

                case 4:
                    // While a notice is up the board freezes, and only updateLevelEnd runs.
                    if (!this.showingNotice) {
                        if (this.softLeft) {
                            this.softLeft = false;
                            // The left soft key opens the in-game menu over the level.
                            showMenu(2, 0, 0);
                            return true;
                        }
                        // The cursor moves first and then crates and platforms, so object moves
                        // see this tick's cursor position. Hint and blink follow.
                        updatePlayer();
                        updateObjects();
                        updateHint();
                        tickBlink();
                        return true;
                    }
                    return updateLevelEnd();

                case 5:
                    updateCleared();
                    return true;

                case 9:
                    return updateSplash();

                default:
                    return false;
            }
        }
        catch (Throwable ignore) {
            showError();
            return false;
        }
    }

    // INITIALIZE
    private final Image loadImageIfNull(Image image, String file) {
        // A non-null image is returned unchanged, so callers force a reload by nulling the field
        // first. A load failure calls showError.
        if (image != null)
            return image;
        try {
            image = Image.createImage(file);
        }
        catch (Exception ex) {
            showError();
        }
        return image;
    }

    /**
     * Reads a language file: a short count followed by that many strings in the modified UTF-8
     * format that readUTF expects. texts stays null during the load, and remains null if the load
     * fails before the array is allocated.
     */
    public final void loadTexts(String file) {
        DataInputStream in = null;
        this.texts = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(file));
            int count = in.readShort();
            this.texts = new String[count];

            for (int i = 0; i < count; i++) {
                this.texts[i] = in.readUTF();
            }
        }
        catch (Exception ex) {
            showError();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Runs once after the splash. It loads the font and arrows, reads options and save data while
     * showing a loading bar, and builds the background buffer. It then opens the title, or the
     * language menu on first start.
     */
    private final void initGame() {

        // Menu rows that fit above the soft keys at 31 pixels each: panelY 184 gives (184 - 26) /
        // 31 = 5.
        this.menuVisible = (this.panelY - 26) / 31;
        // Seeded from the clock and used only to pick hint crate types.
        this.random = new Random(System.currentTimeMillis());
        this.wipeOffset = 0;
        // -1 means no wipe, since the update tick only advances positive modes.
        this.wipeMode = -1;

        // Load font and arrows
        this.fontSheet = loadImageIfNull(this.fontSheet, "/font.png");
        this.arrowImage = loadImageIfNull(this.arrowImage, "/arrow.png");

        // Initialize properties
        setLanguage("en");
        // English texts are loaded first because the status line and any record-store error dialog
        // need texts before the stored language is known.
        setStatus(this.texts[29], 5);

        int step = 0;
        // Reads the options, creating default options and save data on first start.
        loadSettings();
        step++;
        showStep(step);

        // Switches to the stored language. setLanguage skips the reload if it is still English.
        setLanguage(this.languageCode);

        // Set status message
        this.statusText = this.texts[29];
        step++;
        showStep(step);

        // Set viewport and create buffer
        setViewport(this.screenWidth, this.screenHeight, true);
        // The background buffer is created once here and reused by every level.
        createBuffer();
        step++;
        showStep(step);

        // Check for saved game
        checkSaves();
        step++;
        showStep(step);

        // activateItem clears firstStart once a language has been chosen.
        if (this.firstStart) {
            // First start: choose language
            showMenu(8, 0, 0);
        }

        else {
            showTitle();
        }
    }

    /**
     * Sets hasSave if any of the four pack slots holds a level above 0. It stops at the first such
     * slot, so afterwards the save fields and score table hold that slot, or slot 3 if no slot has
     * a save.
     */
    private void checkSaves() {
        this.hasSave = false;
        for (int i = 0; i < 4; i++) {
            loadSaveSlot(i);
            if (this.saveLevel > 0) {
                this.hasSave = true;
                break;
            }
        }
    }

    /**
     * Loads /lang_<code>.dat only when the code differs from the loaded one; for example, de reads
     * /lang_de.dat.
     */
    private final void setLanguage(String lang) {
        // loadedLanguage is updated before loading, so a failed load is not retried for the same
        // code.
        if (this.loadedLanguage == null || lang.compareTo(this.loadedLanguage) != 0) {
            this.loadedLanguage = lang;
            loadTexts("/lang_" + lang + ".dat");
        }
    }

    /**
     * Options are read silently, because a missing store is expected on first start.
     */
    private final void loadSettings() {
        readOptions(true);

        if (this.firstStart) {
            // First start: create the default save data
            writeSaveData();
        }
    }

    /**
     * Recreates the save store with four identical records, one per pack, each holding no saved
     * game and a default score table. The records are added to a fresh store, so their IDs are 1
     * to 4, which is what loadSaveSlot and writeSaveSlot read as slot + 1.
     */
    private final void writeSaveData() {
        // Initialize empty
        deleteStore("PM4-Save", true);

        // Initialize high score table
        this.saveLevel = 0;
        this.saveScore = 0;
        this.saveLives = 0;
        // Default table: level 1 for every entry, scores 30 to 39 and the name AAA, so rank 1
        // starts with score 30.
        for (int slot = 0; slot < 10; slot++) {
            this.highScoreLevels[slot] = 0x0001;
            this.highScoreScores[slot] = (short) (30 + slot);
            this.highScoreNames[slot] = "AAA";
        }

        // Write four slots of the same data
        RecordStore store = null;
        ByteArrayOutputStream outByte = null;
        DataOutputStream outData = null;
        byte[] data = null;

        try {
            // Write game info
            outByte = new ByteArrayOutputStream();
            // Record layout: byte level, short score, byte lives, then ten entries of byte level,
            // short score and UTF name.
            outData = new DataOutputStream(outByte);

            // Write max reached level
            outData.writeByte(this.saveLevel);
            outData.writeShort(this.saveScore);
            outData.writeByte(this.saveLives);

            // Write score table
            for (int slot = 0; slot < 10; slot++) {
                outData.writeByte(this.highScoreLevels[slot]);
                outData.writeShort(this.highScoreScores[slot]);
                outData.writeUTF(this.highScoreNames[slot]);
            }

            // Get data
            data = outByte.toByteArray();

            // Create new store
            store = RecordStore.openRecordStore("PM4-Save", true);

            // Add records
            for (int i = 0; i < 4; i++)
                addRecordData(store, data);

        }
        catch (Exception ignore) {
            // Errors are ignored here. The store may then be missing or short, which the next load
            // detects and rebuilds.
            return;
        }
        finally {
            // Close and dispose
            data = null;
            // The store is closed in every case, even when the write failed.
            closeStore(store, true);
            store = null;

            if (outData != null) {
                try {
                    outData.close();
                }
                catch (Exception ignore) {
                }
                outData = null;
            }

            if (outByte != null) {
                try {
                    outByte.close();
                }
                catch (Exception ignore) {
                }
                outByte = null;
            }
        }
    }

    /**
     * Reads slot slot (0..3) from record slot + 1 into the save fields and score arrays. Any
     * failure, including a missing store or record, rebuilds the whole store with writeSaveData,
     * which resets every slot.
     */
    private final void loadSaveSlot(int slot) {
        boolean error = false;
        byte[] data = null;

        RecordStore store = openStore("PM4-Save", false);

        if (store != null) {
            data = readRecord(store, slot + 1);
            if (data != null) {
                // Read data
                ByteArrayInputStream inByte = null;
                DataInputStream inData = null;

                try {
                    inByte = new ByteArrayInputStream(data);
                    inData = new DataInputStream(inByte);

                    // Read game info
                    this.saveLevel = inData.readByte();
                    this.saveScore = inData.readShort();
                    this.saveLives = inData.readByte();

                    // Read score table
                    for (int i = 0; i < 10; i++) {
                        this.highScoreLevels[i] = inData.readByte();
                        this.highScoreScores[i] = inData.readShort();
                        this.highScoreNames[i] = inData.readUTF();
                    }

                }
                catch (IOException ignore) {
                    // A truncated record shows the read-error text. The partly read fields are
                    // then replaced by the rebuilt defaults.
                    showDialog(this.texts[41], 0, true, true);
                    error = true;
                }
                finally {
                    if (inData != null) {
                        try {
                            inData.close();
                        }
                        catch (Exception ignore) {
                        }
                        inData = null;
                    }
                    if (inByte != null) {
                        try {
                            inByte.close();
                        }
                        catch (Exception ignore) {
                        }
                        inByte = null;
                    }
                }
            }
            else {
                error = true;
            }
            closeStore(store, true);
            store = null;
        }
        else {
            error = true;
        }

        if (error) {
            writeSaveData();
        }
    }

    /**
     * Writes the current save fields and score table into record slot + 1, using the same layout
     * as writeSaveData. On failure the store is rebuilt with defaults, which also resets every
     * other slot.
     */
    private final void writeSaveSlot(int slot) {
        boolean error = false;
        RecordStore store = openStore("PM4-Save", false);
        if (store != null) {
            ByteArrayOutputStream outByte = null;
            DataOutputStream outData = null;
            try {
                outByte = new ByteArrayOutputStream();
                outData = new DataOutputStream(outByte);

                // Write info
                outData.writeByte(this.saveLevel);
                outData.writeShort(this.saveScore);
                outData.writeByte(this.saveLives);

                // Write scores
                for (int i = 0; i < 10; i++) {
                    outData.writeByte(this.highScoreLevels[i]);
                    outData.writeShort(this.highScoreScores[i]);
                    outData.writeUTF(this.highScoreNames[i]);
                }

                // Write record
                writeRecord(store, slot + 1, outByte.toByteArray());
            }
            catch (Exception ignore) {
                showDialog(this.texts[40], 0, true, true);
                error = true;
            }
            finally {
                // Close records
                if (outData != null) {
                    try {
                        outData.close();
                    }
                    catch (Exception ignore) {
                    }
                    outData = null;
                }
                if (outByte != null) {
                    try {
                        outByte.close();
                    }
                    catch (Exception ignore) {
                    }
                    outByte = null;
                }
                closeStore(store, true);
                store = null;

            }
        }
        else {
            error = true;
        }

        if (error) {
            writeSaveData();
        }
    }

    /**
     * Stores the language code, player name and music flag in record 1 of the options store. On
     * any failure resetOptions recreates the store with defaults, replacing the values just
     * chosen.
     */
    private final void writeOptions() {
        boolean error = false;
        RecordStore store = openStore("PM4-Options", false);
        if (store != null) {
            ByteArrayOutputStream outByte = null;
            DataOutputStream outData = null;
            try {
                outByte = new ByteArrayOutputStream();
                outData = new DataOutputStream(outByte);
                outData.writeUTF(this.languageCode);
                outData.writeUTF(this.playerName);
                outData.writeByte(this.musicOn);

                writeRecord(store, 1, outByte.toByteArray());

            }
            catch (Exception ignore) {
                showDialog(this.texts[40], 0, true, true);
                error = true;
            }
            finally {
                closeStore(store, true);
                store = null;

                if (outData != null) {
                    try {
                        outData.close();
                    }
                    catch (Exception ignore) {
                    }
                    outData = null;
                }
                if (outByte != null) {
                    try {
                        outByte.close();
                    }
                    catch (Exception ignore) {
                    }
                    outByte = null;
                }
            }
        }
        else {
            error = true;
        }

        if (error) {
            resetOptions();
        }

    }

    /**
     * Deletes the options store and writes a single record with English, the name AAA and music
     * on. The first record of a new store gets ID 1, matching what readOptions and writeOptions
     * use.
     */
    private final void resetOptions() {
        // deleteStore is silent, so a store that does not exist yet raises no dialog.
        deleteStore("PM4-Options", true);

        // Initialize defaults
        this.languageCode = "en";
        this.playerName = "AAA";
        this.musicOn = 1; // 1=ON, 0=OFF

        // Write default options
        RecordStore store = null;
        ByteArrayOutputStream outByte = null;
        DataOutputStream outData = null;

        try {
            outByte = new ByteArrayOutputStream();
            outData = new DataOutputStream(outByte);
            outData.writeUTF(this.languageCode);
            outData.writeUTF(this.playerName);
            outData.writeByte(this.musicOn);

            store = RecordStore.openRecordStore("PM4-Options", true);
            addRecordData(store, outByte.toByteArray());

        }
        catch (Exception ignore) {
            return;
        }
        finally {
            closeStore(store, true);
            store = null;

            if (outData != null) {
                try {
                    outData.close();
                }
                catch (Exception ignore) {
                }
                outData = null;
            }
            if (outByte != null) {
                try {
                    outByte.close();
                }
                catch (Exception ignore) {
                }
                outByte = null;
            }
        }
    }

    /**
     * silent is passed on to openStore, so true suppresses the dialog when the
     * store is missing. A missing store marks the first start (firstStart). Any failure resets the
     * options.
     */
    private final void readOptions(boolean silent) {
        boolean error = false;
        RecordStore store = openStore("PM4-Options", silent);
        if (store != null) {
            byte[] data = readRecord(store, 1);
            if (data != null) {
                // Read data
                ByteArrayInputStream inByte = null;
                DataInputStream inData = null;

                try {
                    inByte = new ByteArrayInputStream(data);
                    inData = new DataInputStream(inByte);
                    // Fields are read in the order writeOptions writes them.
                    this.languageCode = inData.readUTF();
                    this.playerName = inData.readUTF();
                    this.musicOn = inData.readByte();
                    inData.close();
                }
                catch (Exception ignore) {
                    showDialog(this.texts[41], 0, true, true);
                    error = true;
                }
                finally {
                    if (inData != null) {
                        try {
                            inData.close();
                        }
                        catch (Exception ignore) {
                        }
                        inData = null;
                    }
                    if (inByte != null) {
                        try {
                            inByte.close();
                        }
                        catch (Exception ignore) {
                        }
                        inByte = null;
                    }
                }
            }
            else {
                error = true;
            }
            closeStore(store, true);
            store = null;
        }
        else {
            // No options stored yet: first start
            this.firstStart = true;
            error = true;
        }
        if (error) {
            resetOptions();
        }
    }

    /**
     * Switches to the title screen. It drops any grip, resets the blink, starts the looping title
     * track if music is on, and begins a reveal wipe over the title image.
     */
    private final void showTitle() {
        this.blinkOn = false;
        this.holding = false;
        if (this.musicOn == 1)
            playMusic(MUSIC_TITLE, 2, true);
        startWipe(true);

        // brandImage is reloaded only when null. The splash nulled it, so title.png is loaded at
        // this point.
        this.brandImage = loadImageIfNull(this.brandImage, "/title.png");
        this.screenId = 1;
    }

    /**
     * Fire or either soft key opens the main menu. Otherwise it only reports whether the blink or
     * a wipe needs a repaint.
     */
    private final boolean updateTitle() {
        boolean redraw = false;
        redraw |= this.wipeMode > 0;
        redraw |= tickBlink();

        if (this.keyFire || this.softLeft || this.softRight) {
            this.softRight = this.softLeft = this.keyFire = false;
            showMenu(0, 0, 0);
            redraw = true;
        }
        return redraw;
    }

    /**
     * Enters menu screen menuScreen at the given scroll and selection, arming a slide in and
     * rebuilding the item arrays. It switches screenId to 2, remembering the screen it came from
     * only on the first entry.
     */
    private final void showMenu(int menuScreen, int menuScroll, int menuSelection) {
        this.menuScreen = menuScreen;
        setTransition(true, -1);
        this.menuSelection = menuSelection;
        this.menuScroll = menuScroll;
        buildMenu(menuScreen);

        // Outside the game, the title image is the menu backdrop.
        if (!this.overlayOpen)
            this.brandImage = loadImageIfNull(this.brandImage, "/title.png");

        // On first start the title track waits until a language has been chosen.
        if (!this.overlayOpen && !this.firstStart && this.musicOn == 1)
            playMusic(MUSIC_TITLE, 2, true);

        if (this.screenId != 2) {
            this.previousScreen = this.screenId;
            this.screenId = 2;
        }
    }

    /**
     * Fills the parallel label and action arrays for menuScreen, at most 15 entries. menuToggles
     * marks toggles that act at once without a transition. It also sets whether Fire and Back
     * work, clamps selection and scroll, and sizes the panel.
     */
    private final void buildMenu(int menuScreen) {
        short[] items = this.menuActions;
        String[] labels = this.menuLabels;
        boolean[] toggles = this.menuToggles;
        // Toggle flags are reset on every rebuild; only the music entries set one.
        for (int i = 0; i < 15; i++) {
            toggles[i] = false;
        }
        int count = 0;

        // canReturn is true for every menu except the in-game one.
        this.canReturn = true;
        switch (menuScreen) {
            default:
                break;

            case 0:
                // Main menu. Continue appears only when a save exists, so items are identified by
                // action code rather than by position.
                if (this.hasSave) {
                    items[count] = 10;
                    labels[count++] = this.texts[12];
                }
                items[count] = 11;
                labels[count++] = this.texts[13];
                items[count] = 12;
                labels[count++] = this.texts[14];
                items[count] = 3;
                labels[count++] = this.texts[9];
                items[count] = 13;
                labels[count++] = this.texts[15];
                items[count] = 4;
                labels[count++] = this.texts[10];
                items[count] = 2;
                labels[count++] = this.texts[11];
                this.menuHasItems = true;
                this.menuAllowBack = false;
                break;

            case 6:
                items[count] = 60;
                labels[count++] = this.texts[19];
                // The flag is set at index count before the item is added, so it marks the music
                // item that takes this index.
                toggles[count] = true;
                items[count] = 61;
                labels[count++] = this.texts[this.musicOn == 1 ? 20 : 21];
                this.menuHasItems = true;
                this.menuAllowBack = true;
                break;

            case 7:
                for (int pack = 0; pack < 4; pack++) {
                    // In continue mode, packs without a saved level are left out. loadSaveSlot
                    // overwrites the save fields for each pack checked.
                    if (this.menuMode == 1) {
                        loadSaveSlot(pack);
                        if (this.saveLevel == 0)
                            continue;
                    }
                    loadPackInfo(pack);
                    // A pack entry's action code is the pack index itself.
                    labels[count] = this.packTitle;
                    items[count++] = (short) pack;
                }

                this.menuHasItems = true;
                this.menuAllowBack = true;
                break;

            case 8:
                // Entries have the form NAME=code; and each one ends with a semicolon.
                String langs = "ENGLISH=en;DEUTSCH=de;FRAN\u00c7AIS=fr;ITALIANO=it;ESPA\u00d1OL=es;PORTUGU\u00caS=pt;";
                int numLangs = 0;
                int idx = 0;
                // Counts semicolons to get the number of languages, six here.
                while ((idx = langs.indexOf(';', idx)) != -1) {
                    numLangs++;
                    idx++;
                }

                idx = 0;
                for (int i = 0; i < numLangs; i++) {

                    int idxEq = langs.indexOf('=', idx);
                    labels[count] = langs.substring(idx, idxEq);
                    // The action code is the offset of the language code inside langs. ENGLISH=en;
                    // gives offset 8, so setLanguageIndex(8) reads en up to the semicolon at 10.
                    items[count++] = (short) (idx = idxEq + 1);

                    int idxDot = langs.indexOf(';', idx);
                    String lang = langs.substring(idx, idxDot);
                    // This sets the field menuSelection, so the current language is preselected.
                    // The bounds checks below still apply to it.
                    if (this.languageCode.compareTo(lang) == 0)
                        menuSelection = i;

                    idx = idxDot + 1;
                }
                this.menuHasItems = true;
                // No Back on first start, so a language must be chosen.
                this.menuAllowBack = !this.firstStart;
                break;

            case 9:
                items[count] = 70;
                labels[count++] = this.texts[22];
                items[count] = 75;
                labels[count++] = this.texts[27];
                items[count] = 76;
                labels[count++] = this.texts[28];

                this.menuHasItems = true;
                this.menuAllowBack = true;
                break;

            case 10:
                items[count] = 70;
                labels[count++] = this.texts[22];
                items[count] = 71;
                labels[count++] = this.texts[23];
                items[count] = 72;
                labels[count++] = this.texts[24];
                items[count] = 73;
                labels[count++] = this.texts[25];
                items[count] = 74;
                labels[count++] = this.texts[26];
                items[count] = 75;
                labels[count++] = this.texts[27];
                items[count] = 76;
                labels[count++] = this.texts[28];

                this.menuHasItems = true;
                this.menuAllowBack = true;
                break;

            case 2:
                // In-game menu. With no lives left outside a new game, Game Over replaces Try
                // Again.
                if (!this.newGame && this.lives <= 0) {
                    items[count] = 22;
                    labels[count++] = this.texts[17];
                }
                else {
                    items[count] = 21;
                    labels[count++] = this.texts[16];
                }
                // Marks the music item, which takes this index next.
                toggles[count] = true;
                items[count] = 62;
                labels[count++] = this.texts[this.musicOn == 1 ? 20 : 21];
                items[count] = 25;
                labels[count++] = this.texts[15];
                items[count] = 20;
                labels[count++] = this.texts[18];

                this.menuHasItems = true;
                this.menuAllowBack = true;
                // This menu is drawn over the level, and Back closes it rather than popping the
                // stack.
                this.overlayOpen = true;
                this.canReturn = false;
                break;
        }

        // menuTop on the next line centres the visible rows, with the shift applied to the whole
        // difference. panelY 184 with 5 visible rows gives (184 - 155) >> 1 = 14.
        this.menuCount = count;

        // Center the visible items vertically
        this.menuTop = this.panelY - (Math.min(this.menuVisible, this.menuCount) * 31) >> 1;

        // Check bounds
        if (this.menuSelection >= count)
            this.menuSelection = count - 1;
        // The selection is clamped to the last item and then kept inside the scroll window.
        if (this.menuScroll > this.menuSelection)
            this.menuScroll = this.menuSelection;
        // Scrolls so the selection becomes the last visible row: selection 6 with 5 visible rows
        // gives scroll 2.
        if (this.menuSelection >= this.menuScroll + this.menuVisible)
            this.menuScroll = this.menuSelection - this.menuVisible + 1;

        // Determine menu width
        this.menuWidth = 0;
        // The longest label sets the panel width.
        for (int i = 0; i < count; i++) {
            int len = this.menuLabels[i].length();
            if (len > this.menuWidth)
                this.menuWidth = len;
        }

        // Each character takes 12 pixels, plus padding: a 9-letter label gives (9 + 1) × 12 + 10 =
        // 130.
        this.menuWidth = (this.menuWidth + 1) * 12 + 10;
        // The panel is never narrower than two thirds of the screen, which is 117 on a 176-pixel
        // screen.
        this.menuWidth = Math.max((this.screenWidth << 1) / 3, this.menuWidth);
    }

    /**
     * Saves the current menu so popMenu can restore it. Every popMenu needs a matching earlier
     * push.
     */
    private final void pushMenu() {
        this.screenStack.push(new Integer(this.menuScreen));
        this.screenStack.push(new Integer(this.menuScroll));
        this.screenStack.push(new Integer(this.menuSelection));
    }

    private final void popMenu() {
        // Popped in reverse push order: selection, then scroll, then screen.
        int menuSelection = ((Integer) this.screenStack.pop()).intValue();
        int menuScroll = ((Integer) this.screenStack.pop()).intValue();
        int menuScreen = ((Integer) this.screenStack.pop()).intValue();
        showMenu(menuScreen, menuScroll, menuSelection);
    }

    /**
     * Handles menu input while no slide runs, and otherwise steps the slide. A chosen item does
     * not act at once: a slide out starts, and activateItem runs the item when it ends. Toggles
     * are the exception and act immediately.
     */
    private final boolean updateMenu() {
        if (this.transState == TRANS_NONE) {
            if (this.keyDown) {
                this.keyDown = false;
                // Down past the last item wraps to the top and resets the scroll.
                if (this.menuSelection < this.menuCount - 1) {
                    this.menuSelection++;
                    if (this.menuSelection >= this.menuScroll + this.menuVisible) {
                        this.menuScroll++;
                    }
                }
                else {
                    this.menuSelection = 0;
                    this.menuScroll = 0;
                }
                return true;
            }
            if (this.keyUp) {
                this.keyUp = false;
                if (this.menuSelection > 0) {
                    this.menuSelection--;
                    if (this.menuSelection < this.menuScroll) {
                        this.menuScroll--;
                    }
                }
                else {
                    // Up past the first item wraps to the last one and scrolls so it is the bottom
                    // visible row.
                    this.menuSelection = this.menuCount - 1;
                    this.menuScroll = this.menuCount - this.menuVisible;
                    if (this.menuScroll < 0)
                        this.menuScroll = 0;
                }
                return true;
            }
            if (this.menuHasItems && (this.softLeft || this.keyFire)) {
                this.keyFire = false;
                this.softLeft = false;
                if (this.menuToggles[this.menuSelection]) {
                    // Toggle items act at once, without a transition
                    return activateItem((short) -1);
                }
                // A cover wipe starts along with the slide for pack choices and for exit, about
                // and help, but not in the overlay or the language menu.
                if (!this.overlayOpen && this.menuScreen != 8 /* Language menu */) {
                    short action = this.menuActions[this.menuSelection];
                    if (this.menuScreen == 7 /* Level packs menu */ || action == 2 /* Exit game */ || action == 4 /* Show about */ || (action >= 70 && action <= 79) /* Help pages */) {
                        startWipe(false);
                    }
                }
                // The action waits for the slide out; see the ACTION_MENU branch below.
                setTransition(false, ACTION_MENU);
            }
            else if (this.menuAllowBack && this.softRight) {
                this.softRight = false;
                // Go back to previous menu
                setTransition(false, ACTION_BACK);
                return true;
            }
            return false;
        }

        this.animTimer--;
        if (this.animTimer < 0) {
            this.animTimer = 0;
            // While a wipe is still running, the action waits at animTimer 0, returning true on
            // each tick until drawTransition ends the wipe.
            if (this.wipeMode > 0) {
                return true;
            }
            // Only a slide out carries an action. A finished slide in just returns to idle input.
            if (this.transState == TRANS_OUT) {
                this.transState = TRANS_NONE;
                switch (this.transAction) {
                    case ACTION_MENU:
                        activateItem((short) -1);
                        break;
                    case ACTION_BACK:
                        returnToPrevious();
                        break;
                    default:
                        break;
                }
            }
            else {
                this.transState = TRANS_NONE;
            }
        }
        return true;
    }

    /**
     * offset is the action code from buildMenu case 8, the index just after '='. The code is read
     * up to the next ';', applied, and stored in options.
     */
    private final void setLanguageIndex(short offset) {
        String langs = "ENGLISH=en;DEUTSCH=de;FRAN\u00c7AIS=fr;ITALIANO=it;ESPA\u00d1OL=es;PORTUGU\u00caS=pt;";

        this.languageCode = langs.substring(offset, langs.indexOf(';', offset));
        setLanguage(this.languageCode);

        writeOptions();
    }

    /**
     * Runs a menu action, where -1 means the selected item's code. The language and pack menus use
     * their own codes, so they are handled by screen before the shared switch. Returns true when
     * the action was handled.
     */
    private final boolean activateItem(short action) {
        if (action == -1) {
            action = this.menuActions[this.menuSelection];
        }

        // Language menu
        if (this.menuScreen == 8) {
            setLanguageIndex(action);
            // Outside first start, the language menu returns to the menu that opened it. On first
            // start it goes on to the title.
            if (!this.firstStart) {
                popMenu();
            }
            else {
                this.firstStart = false;
                showTitle();
            }
            return true;
        }

        // Level packs menu
        if (this.menuScreen == 7) {
            this.packIndex = action;
            // Modes 0 and 1 start play. The pack header and slot are loaded before setup because
            // setupContinue reads the save fields.
            if (this.menuMode != 2) {
                loadPackInfo(action);
                loadSaveSlot(this.packIndex);
                if (this.menuMode == 0) {
                    setupNewGame();
                }
                else {
                    setupContinue();
                }

                // The game track replaces the title track. stopMusic clears currentTrack, so
                // playMusic starts the new track afresh.
                if (this.musicOn == 1) {
                    stopMusic();
                    playMusic(MUSIC_GAME, 1, true);
                }

            }

            else {
                // High-score mode loads the pack's slot for its table. The push lets the score
                // page pop back to this menu.
                pushMenu();
                loadSaveSlot(this.packIndex);
                showHighScores();
            }

            return true;
        }

        switch (action) {
            case 2: // Exit Game
                // Modal confirmation. showDialog returns true for the left key.
                if (showDialog(this.texts[37], 1 /* Yes/No */, false, true)) {
                    this.midlet.destroyApp(true);
                }
                return true;

            case 3: // Settings
                pushMenu();
                showMenu(6, 0, 0);
                return true;

            case 4: // About
                pushMenu();
                // The about text is three strings joined together.
                showMessage(this.texts[49] + this.texts[50] + this.texts[51], true, -1);
                return true;

            case 10: // Continue
                pushMenu();
                // menuMode tells the pack menu and activateItem which of continue, new game or
                // high scores follows.
                this.menuMode = 1;
                showMenu(7, 0, 0);
                return true;

            case 11: // New game
                pushMenu();
                this.menuMode = 0;
                showMenu(7, 0, 0);
                return true;

            case 12: // High score
                pushMenu();
                this.menuMode = 2;
                showMenu(7, 0, 0);
                return true;

            case 13: // Help
                pushMenu();
                showMenu(9, 0, 0);
                return true;

            case 14:
                return returnToPrevious();

            case 20: // End level
                // Ends the level from the overlay after confirmation. The overlay is closed, lives
                // and the slot are saved, the level is freed, and the menu that started the game
                // is restored behind a reveal wipe.
                if (showDialog(this.texts[38], 1 /* Yes/No */, false, true)) {
                    returnToPrevious();

                    // Store progress
                    this.saveLives = (byte) this.lives;
                    // saveLevel and saveScore still hold the values set when the current level
                    // started, so progress is kept up to this level.
                    writeSaveSlot(this.packIndex);
                    if (this.saveLevel > 0)
                        this.hasSave = true;

                    // Clean it up
                    unloadLevel();
                    startWipe(true);
                    popMenu();
                }
                return true;

            case 21: // Try Again
                returnToPrevious();
                // Each retry costs a life and reloads the same level.
                this.lives--;
                loadLevel(this.newGame);
                return true;

            case 22: // Game Over
                returnToPrevious();
                // Game over keeps the number of levels finished, one below the level that was
                // lost.
                this.saveLevel = (byte) (this.level - 1);
                // Enters the result in the score table and clears the pack's save; the table is
                // shown next.
                recordHighScore();
                unloadLevel();
                showHighScores();
                return true;

            case 25: // Help
                pushMenu();
                showMenu(10, 0, 0);
                return true;

            case 60: // Language selection
                pushMenu();
                showMenu(8, 0, 0);
                return true;

            case 61: // Music On/Off
            case 62: // Music On/Off
                // Flips musicOn between 1 and 0.
                if (this.musicOn == 1)
                    this.musicOn = 0;
                else
                    this.musicOn = 1;

                // 61 comes from the settings menu and restarts the title track at volume 2. 62
                // comes from the in-game menu and restarts the game track at volume 1.
                if (this.musicOn == 1)
                    playMusic(action == 61 ? MUSIC_TITLE : MUSIC_GAME, action == 61 ? 2 : 1, true);
                else
                    stopMusic();

                // Options are saved at once, and the label is swapped in place because the menu is
                // not rebuilt.
                writeOptions();
                this.menuLabels[this.menuSelection] = this.texts[this.musicOn == 1 ? 20 : 21];
                return true;

            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                pushMenu();
                // icon selects the icon row shown above the text in drawMenuFrame; -1 shows none.
                int icon = -1;
                String msg;
                // Help pages. 71 to 74 also show a row of sample tiles chosen by icon; 70, 75 and
                // 76 show text only.
                if (action == 70)
                    msg = this.texts[42];
                else if (action == 71) {
                    msg = this.texts[43];
                    icon = 0;
                }
                else if (action == 72) {
                    msg = this.texts[44];
                    icon = 1;
                }
                else if (action == 73) {
                    msg = this.texts[45];
                    icon = 2;
                }
                else if (action == 74) {
                    msg = this.texts[46];
                    icon = 3;
                }
                else if (action == 75) {
                    msg = this.texts[48];
                }
                else {
                    msg = this.texts[47];
                }

                // When closed, the message pops the menu pushed above.
                showMessage(msg, true, icon);
                return true;
        }
        return false;
    }

    /**
     * slideIn true slides in (state 1) and false slides out (state 2); the action runs when the
     * 18-tick slide out ends. animTimer indexes easeTable, so it must stay within 0..18.
     */
    private final void setTransition(boolean slideIn, int action) {
        this.transState = (byte) (slideIn ? TRANS_IN : TRANS_OUT);
        this.transAction = (byte) action;
        this.animTimer = 18;
    }

    /**
     * Goes back one menu level, or closes the in-game overlay when canReturn is false. Always
     * returns true so the caller repaints.
     */
    private final boolean returnToPrevious() {
        if (this.canReturn) {
            popMenu();
        }
        else {
            this.overlayOpen = false;
            this.screenId = this.previousScreen;
        }
        return true;
    }

    /**
     * Inserts saveLevel and saveScore into the loaded slot's table if they rank, asking for a name
     * first, then clears the pack's saved game and writes the slot. Example: levels 5, 3, 3 with
     * scores 40 and 50 at the two 3s. A result of level 3 with score 45 ranks third, because the
     * first entry it beats is the 50.
     */
    private final void recordHighScore() {
        if (this.saveLevel > 0) {
            // Find place in high score table
            int index = -1;
            // Stops at the first entry the result beats: a higher level, or the same level with
            // fewer pushes.
            for (int i = 0; index == -1 && i < 10; i++) {
                if (this.saveLevel > this.highScoreLevels[i]) {
                    index = i;
                }
                else if (this.saveLevel == this.highScoreLevels[i] && this.saveScore < this.highScoreScores[i]) {
                    index = i;
                }
            }
            if (index != -1) {
                // Get name
                this.playerName = promptText(this.texts[55], 6, false, -1, -1, this.playerName, false);
                // The entered name is saved as the default for the next prompt.
                writeOptions();

                // Add to score table
                for (int i = 8; i >= index; i--) {
                    // Entries index..8 move down one place, and entry 9 drops off the table.
                    this.highScoreLevels[i + 1] = this.highScoreLevels[i];
                    this.highScoreScores[i + 1] = this.highScoreScores[i];
                    this.highScoreNames[i + 1] = this.highScoreNames[i];
                }
                this.highScoreLevels[index] = this.saveLevel;
                this.highScoreScores[index] = this.saveScore;
                this.highScoreNames[index] = this.playerName;
            }
        }

        // Store high score
        this.saveLevel = 0;
        // saveLevel 0 marks the slot as having no game to continue.
        writeSaveSlot(this.packIndex);

        // Check if there is a saved game available
        checkSaves();
        // checkSaves may leave another slot loaded, so this pack's slot is read back for the score
        // page.
        loadSaveSlot(this.packIndex);
    }

    /**
     * Builds the score page as one string, with '#' as the line break, and shows it as a message
     * that pops back to the previous menu. Each entry takes three lines (rank and name, then
     * level, then score), with a blank line between entries.
     */
    private final void showHighScores() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.texts[52]);
        // Two breaks leave an empty line under the heading.
        buf.append("##");

        for (int i = 0; i < 10; i++) {
            // Align number
            if (i < 9)
                buf.append('0');
            // Ranks 1 to 9 get a leading 0, so every rank has two digits, 01 to 10.
            buf.append(i + 1);
            buf.append(". ");

            // Add name and stats
            buf.append(this.highScoreNames[i]);
            buf.append("#");
            buf.append(this.texts[53]);
            // Levels below 10 also get a leading 0.
            if (this.highScoreLevels[i] < 10)
                buf.append('0');
            buf.append(this.highScoreLevels[i]);
            buf.append('#');
            buf.append(this.texts[54]);
            buf.append(this.highScoreScores[i]);
            if (i < 9)
                buf.append("##");
        }

        showMessage(buf.toString(), true, -1);
    }

    // '#' in the text starts a new line
    private final void showMessage(String message, boolean popMenuOnClose, int icon) {
        // icon -1 means text only. With an icon, the text area starts 48 pixels lower and is 48
        // pixels shorter.
        this.messageIcon = icon;
        // Text area: top at 4 (or 52), width screenWidth - 8, height panelY - 8 (48 less with an
        // icon).
        wrapText(message, 4 + (icon != -1 ? 48 : 0), this.screenWidth - 8, this.panelY - 8 - (icon != -1 ? 48 : 0));
        this.popMenuOnClose = popMenuOnClose;
        setTransition(true, -1);
        // The return screen is recorded only when coming from another screen, so a message shown
        // over a message keeps the first origin.
        if (this.screenId != 3) {
            this.msgPreviousScreen = this.screenId;
            this.screenId = 3;
        }
    }

    /**
     * Steps the message slide, scrolls one line per tick while Up or Down is held, or closes on
     * the right soft key. When the slide out ends, msgPreviousScreen is restored; with
     * popMenuOnClose the menu is also popped behind a reveal wipe.
     */
    private final boolean updateMessage() {
        if (this.transState != TRANS_NONE) {
            this.animTimer--;
            if (this.animTimer < 0) {
                this.animTimer = 0;
                if (this.transState == TRANS_OUT) {
                    // Clean up
                    this.transState = TRANS_NONE;
                    // The wrapped lines are dropped once the message is gone.
                    this.lineOffsets.removeAllElements();

                    this.screenId = this.msgPreviousScreen;
                    if (this.popMenuOnClose) {
                        if (!this.overlayOpen) {
                            startWipe(true);
                        }
                        popMenu();
                    }
                }
                else {
                    this.transState = TRANS_NONE;
                }
            }
            return true;
        }
        else if (this.keyDown) {
            // Down stops once the last line is visible. The key flag is left set, so a held key
            // keeps scrolling.
            if (this.scrollPos + this.visibleLines < this.lineCount) {
                this.scrollPos++;
                return true;
            }
        }
        else if (this.keyUp) {
            if (this.scrollPos > 0) {
                this.scrollPos--;
                return true;
            }
        }
        else if (this.softRight) {
            this.softRight = false;
            setTransition(false, -1);
            return true;
        }
        return false;
    }

    /**
     * Shows the pack-cleared screen and plays the end jingle once.
     */
    private final void showLevelCleared() {
        if (this.musicOn == 1)
            playMusic(MUSIC_ENDOFLEVEL, 2, false);
        setTransition(true, -1);
        this.screenId = 5;
    }

    /**
     * Once the slide in ends, the splash holds by sleeping 1.5 s on the game thread, then slides
     * out. When that ends, the last frame is painted, screen 0 is set so the next update runs
     * initGame, and the splash image is released.
     */
    private final boolean updateSplash() {

        if (this.transState == TRANS_NONE) {
            try {
                Thread.sleep(1500L);
            }
            catch (Exception ignore) {

            }

            setTransition(false, -1);
            return true;

        }
        else {
            this.animTimer--;
            if (this.animTimer < 0) {
                this.animTimer = 0;
                if (this.transState == TRANS_OUT) {
                    repaint();
                    serviceRepaints();
                    this.screenId = 0;
                    brandImage = null;
                    return false;
                }
                else {
                    this.transState = TRANS_NONE;
                }
            }
            return true;

        }
    }

    /**
     * Waits for Fire or the left key on the cleared screen, then slides out and records the score
     * with the whole pack counted as cleared. waveAnim advances on every tick and wraps at 36, the
     * length of waveTable.
     */
    private final void updateCleared() {
        if (this.transState == TRANS_NONE) {
            if (this.softLeft || this.keyFire) {
                this.keyFire = false;
                this.softLeft = false;
                setTransition(false, -1);
            }
        }
        else {
            this.animTimer--;
            if (this.animTimer < 0) {
                this.animTimer = 0;
                if (this.transState == TRANS_OUT) {
                    // Return to menu
                    this.saveLevel = (byte) this.level;

                    // saveLevel is the full level number here, one more than game over records for
                    // the same level.
                    recordHighScore();
                    unloadLevel();
                    showHighScores();
                }
                else {
                    this.transState = TRANS_NONE;
                }
            }
        }
        this.waveAnim = (this.waveAnim + 1) % 36;
    }

    // Confirm dialog; runs its own loop until closed
    private final boolean showDialog(String message, int type, boolean refreshOnAccept, boolean refreshOnCancel) {
        // Runs its own loop on the calling thread, so the caller blocks until the dialog closes.
        // Returns true only when the left key closed it.
        int status;
        // The caller's screen is restored after the dialog.
        int previousScreen = this.screenId;
        int pendingUpdate = 0;
        byte frame = 0;
        boolean useLeft = false;
        boolean useRight = false;

        status = -1;
        this.messageIcon = -1;
        // Screen 6 makes paint draw the dialog frame and its soft keys.
        this.screenId = 6;

        // Determine soft buttons and wrap text
        this.dialogType = type;
        wrapText(message, 4, this.screenWidth - 8, this.panelY - 8);
        // Type 0 has one key on the left. Type 1 has a left key that accepts and a right key that
        // cancels.
        switch (type) {
            case 0:
                useLeft = true;
                break;

            case 1:
                useRight = true;
                useLeft = true;
                break;
        }

        // Painted once now, so the dialog appears before the first pass of the loop.
        setTransition(true, -1);
        repaint();
        serviceRepaints();

        // Loop while dialog is with us
        do {
            long timer = System.currentTimeMillis();
            // Keys are read only while no slide runs, and a held Up or Down keeps scrolling.
            if (this.transState == TRANS_NONE) {
                if (this.keyDown) {
                    if (this.scrollPos + this.visibleLines < this.lineCount) {
                        this.scrollPos++;
                        pendingUpdate = 1; // repaint
                    }
                }
                else if (this.keyUp) {
                    if (this.scrollPos > 0) {
                        this.scrollPos--;
                        pendingUpdate = 1; // repaint
                    }
                }
                else if (useLeft && (this.softLeft || this.keyFire)) {
                    this.keyFire = false;
                    this.softLeft = false;
                    // status 0 means accept. The loop ends once the slide out has also finished.
                    status = 0;
                    setTransition(false, -1);
                }
                else if (useRight && this.softRight) {
                    this.softRight = false;
                    // status 1 means cancel.
                    status = 1;
                    setTransition(false, -1);
                }
            }
            else {
                // run's loop is blocked while this loop has control, so slides are stepped here
                // instead.
                this.animTimer--;
                if (this.animTimer < 0) {
                    this.animTimer = 0;
                    this.transState = TRANS_NONE;
                }
                pendingUpdate = 1; // repaint
            }

            // Repaint every second frame
            if (pendingUpdate == 1) {
                // Only every second pending frame is painted, so a running slide repaints on about
                // half of its steps.
                if (frame % 2 == 0) {
                    repaint();
                    serviceRepaints();
                    pendingUpdate = 0;
                }
                frame++;
            }

            // Wait a bit
            timer = System.currentTimeMillis() - timer + 10L;
            // Each pass is paced to about 31 ms, including 10 ms of slack.
            if (timer < 31L) {
                try {
                    Thread.sleep(31L - timer);
                }
                catch (Exception ignore) {
                }
            }
        }
        while (!this.exiting && (status == -1 || this.transState != TRANS_NONE));

        // Clean up
        this.lineOffsets.removeAllElements();

        this.screenId = previousScreen;
        // The chosen outcome decides whether the caller's screen is refreshed. For a menu, the
        // slide in is restarted, with a reveal wipe unless the overlay is open.
        if (status == 0 && refreshOnAccept || status == 1 && refreshOnCancel) {
            if (this.screenId == 2) {
                if (!this.overlayOpen) {
                    startWipe(true);
                }
                // Action 0 means nothing runs when the slide ends.
                setTransition(true, 0);
            }
            refreshScreen();
        }
        return status == 0;
    }

    private final void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    // Text input; runs its own loop until a name is entered
    private final String promptText(String title, int maxLength, boolean compact, int addIcon, int index, String defaultValue, boolean refresh) {
        // Runs a modal name entry on the calling thread. Returns the trimmed text, or null when
        // the loop ends because exiting was set.
        int screenId;
        boolean pendingUpdate = false;
        boolean cleanUp = false;
        String name = null;

        screenId = this.screenId;

        // Any slide state left by the caller is cancelled, so the entry screen is drawn at rest.
        this.transState = TRANS_NONE;
        this.animTimer = 0;

        // Row 2 of the grid depends on the language: German gets three accented capitals, other
        // languages get space, '.', '-' and '*'.
        if (this.loadedLanguage.compareTo("de") == 0) {
            this.charSets[2] = "UVWXYZ \u00c4\u00d6\u00dc";
        }
        else {
            this.charSets[2] = "UVWXYZ .-*";
        }

        this.promptTitle = title;
        this.inputLength = maxLength;

        this.compactInput = compact;

        // The buffer always holds maxLength characters. Unused places are spaces, which trim
        // removes at the end.
        this.inputChars = new char[maxLength];

        // Only the first maxLength characters of the default are kept.
        int oldLength = defaultValue.length();
        for (int i = 0; i < maxLength; i++) {
            this.inputChars[i] = i < oldLength ? defaultValue.charAt(i) : ' ';
        }
        // The cursor starts after the default text, or on the last place when the text fills the
        // field: AAA in a 6-place field puts it at 3.
        this.inputCursor = oldLength;
        if (this.inputCursor >= maxLength) {
            this.inputCursor = maxLength - 1;
        }

        // Compact entry starts on the digits row; full entry starts on the first letters row.
        if (this.compactInput)
            this.charRow = 3;
        else
            this.charRow = 0;

        this.charCol = 0;

        // Show screen
        this.screenId = 8;
        repaint();
        serviceRepaints();

        // Loop while screen is with us
        for (;;) {

            if (this.keyLeft) {
                this.keyLeft = false;
                // In a character row, Left steps back and wraps to the end of the previous row;
                // from the first row it wraps to the delete row. On the delete row it goes to the
                // last character of row 3.
                if (this.charRow <= 3) {
                    this.charCol--;
                    if (this.charCol < 0) {
                        this.charCol = 9;
                        this.charRow--;

                        if (this.charRow < (this.compactInput ? 3 : 0))
                            this.charRow = 4;
                    }
                }
                else {
                    this.charRow--;
                    if (this.charRow <= 3)
                        this.charCol = 9;
                }

                pendingUpdate = true;

            }
            else if (this.keyRight) {
                this.keyRight = false;
                // Right steps forward, running from the end of a row into the next one and from
                // row 3 into the delete row. From the delete row it wraps to column 0 of the first
                // row.
                if (this.charRow <= 3) {
                    this.charCol++;
                    if (this.charCol > 9) {
                        this.charCol = 0;
                        this.charRow++;
                    }
                }
                else {
                    this.charRow++;
                    if (this.charRow > 4) {
                        this.charCol = 0;

                        if (this.compactInput)
                            this.charRow = 3;
                        else
                            this.charRow = 0;
                    }
                }
                pendingUpdate = true;

            }
            else if (this.keyUp) {
                this.keyUp = false;
                // Up and Down change row while keeping the column, wrapping between the first row
                // and the delete row.
                this.charRow--;
                if (this.charRow < (this.compactInput ? 3 : 0)) {
                    this.charRow = 4;
                }
                pendingUpdate = true;

            }
            else if (this.keyDown) {
                this.keyDown = false;
                this.charRow++;
                if (this.charRow > 4) {
                    if (this.compactInput)
                        this.charRow = 3;
                    else
                        this.charRow = 0;
                }
                pendingUpdate = true;

            }
            else if (this.keyFire || this.softLeft) {
                this.softLeft = false;
                this.keyFire = false;
                char c = currentCharacter();
                // A character is written at the cursor, which then advances but stops on the last
                // place, so further characters overwrite that place.
                if (c > '\000') {
                    this.inputChars[this.inputCursor] = c;
                    if (this.inputCursor < this.inputLength - 1) {
                        this.inputCursor++;
                    }
                    pendingUpdate = true;
                }
                else {
                    // Delete
                    if (this.inputChars[this.inputCursor] == ' ' && this.inputCursor > 0) {
                        // Deleting on an empty place first steps back, so repeated deletes erase
                        // backwards. With AB and the cursor at 2, one delete clears B and leaves
                        // the cursor at 1.
                        this.inputCursor--;
                    }
                    this.inputChars[this.inputCursor] = ' ';
                    pendingUpdate = true;
                }
            }
            else if (this.softRight) {
                this.softRight = false;

                // Check name
                for (int i = 0; i < this.inputLength; i++) {
                    if (this.inputChars[i] != ' ') {
                        cleanUp = true;
                        break;
                    }
                }
                // An all-space name is refused with a dialog, and the loop continues.
                if (!cleanUp) {
                    showDialog(this.texts[39], 0, true, true);
                }
                else {
                    name = new String(this.inputChars).trim();
                }
            }

            // Repaint?
            if (pendingUpdate) {
                repaint();
                serviceRepaints();
                pendingUpdate = false;
            }
            else {
                try {
                    // Sleeps about 62 ms only on passes where nothing was repainted.
                    Thread.sleep(62L);
                }
                catch (Exception ignore) {
                }
            }

            // Attempt to close?
            if (this.exiting || cleanUp) {
                break;
            }
        }

        // Clean up
        this.screenId = screenId;
        // The buffer is released; the returned String holds its own copy of the characters.
        this.inputChars = null;

        // With refresh, the caller's screen is repainted, and a menu restarts its slide.
        if (refresh) {
            if (this.screenId == 2) {
                setTransition(true, 0);
            }
            refreshScreen();
        }
        return name;
    }

    // Returns 0 for the delete row
    private final char currentCharacter() {
        // Rows 0..3 return charSets[charRow] at charCol. Row 4 returns (char) 0, the delete marker
        // that callers test with c > 0.
        if (this.charRow <= 3) {
            return this.charSets[this.charRow].charAt(this.charCol);
        }
        else {
            return (char) (this.charRow - 4);
        }
    }

    /**
     * Splits string into lines of at most charsPerLine characters for a text area at y of the
     * given size, storing each line in lineOffsets as start << 16 | length << 8. A line ends at
     * '#', at the end of the text, or at the limit. At the limit it breaks after the last space or
     * punctuation seen in the line, or mid-word if there is none. Example: limit 5 with AB CDEFG
     * gives AB and CDEFG.
     */
    private final void wrapText(String string, int y, int width, int height) {
        this.textMaxWidth = 0;
        this.scrollPos = 0;
        this.messageText = string;

        // The Vector is reused across calls and emptied first.
        if (this.lineOffsets == null)
            this.lineOffsets = new Vector(30, 15);
        else
            this.lineOffsets.removeAllElements();

        // Glyphs advance 12 pixels, and 10 pixels are kept back for margin and scroll bar: width
        // 168 gives 13 characters.
        this.charsPerLine = (width - 4 - 6) / 12;
        // Lines are 20 pixels apart: height 176 gives (176 - 1) / 20 = 8 visible lines.
        this.visibleLines = (height - 1) / 20;

        this.textLen = this.messageText.length();
        this.wordLen = 0;
        this.wrapLineCount = 0;
        this.lineStart = 0;
        this.scanIndex = 0;
        this.breakIndex = -1;

        // Scan for line breaks
        while (this.scanIndex < this.textLen) {
            this.curChar = this.messageText.charAt(this.scanIndex);

            // wordLen counts characters since the start of the line, not of the current word.
            this.wordLen++;

            // Break candidates: a line may end after any of these characters.
            if (this.curChar == ' ' || this.curChar == '.' || this.curChar == ',' || this.curChar == '-' || this.curChar == ':' || this.curChar == '!' || this.curChar == '?' || this.curChar == '&') {
                this.breakIndex = this.scanIndex;
            }
            else if (this.curChar == '#') {
                // '#' is not counted, and it forces the line to end here.
                this.wordLen--;
                this.breakIndex = this.scanIndex;
            }

            // Scanning continues while the line is under the limit, the character is not '#', and
            // it is not the last character.
            if (this.wordLen < this.charsPerLine && this.curChar != '#' && this.scanIndex < this.textLen - 1) {
                this.scanIndex++;

            }
            else {
                // With no break candidate, or at the end of the text, the line breaks at the
                // current character.
                if (this.breakIndex == -1 || this.scanIndex >= this.textLen - 1) {
                    this.breakIndex = this.scanIndex;
                }

                // A trailing space or '#' is not part of the line; other break characters stay at
                // its end.
                this.lineLen = this.breakIndex - this.lineStart + 1;
                this.curChar = this.messageText.charAt(this.breakIndex);
                if (this.curChar == ' ' || this.curChar == '#') {
                    this.lineLen--;
                }
                // Line entry: start << 16 | length << 8
                this.lineOffsets.addElement(new Integer(this.lineLen << 8 | this.lineStart << 16));

                if (this.lineLen > this.textMaxWidth) {
                    this.textMaxWidth = this.lineLen;
                }

                // The next line starts after the break, skipping one leading space.
                this.scanIndex = this.breakIndex + 1;
                if (this.scanIndex < this.textLen && this.messageText.charAt(this.scanIndex) == ' ') {
                    this.scanIndex++;
                }
                this.lineStart = this.scanIndex;
                this.breakIndex = -1;
                this.wordLen = 0;
                this.wrapLineCount++;
            }
        }

        // Initial top position
        this.textStartY = y + 1 + (height - ((this.visibleLines <= this.wrapLineCount ? this.visibleLines : this.wrapLineCount) * 20) >> 1);
        // textStartY, set just before, is (y + 1 + height - shown × 20) >> 1, since the shift
        // applies to the whole sum. Example: y 4, height 176 and 3 lines give (4 + 1 + 116) >> 1 =
        // 60.
        this.textY = y;
        this.textAreaH = height;
        // lineCount is the line total used for scrolling and the scroll bar.
        this.lineCount = this.wrapLineCount;

        // Calculate text width
        if (this.textMaxWidth > 0) {
            // Converted to pixels: n characters span 12 × (n - 1) + 10, so 5 characters are 58
            // pixels wide.
            this.textMaxWidth = (12 * (this.textMaxWidth - 1)) + 10;
        }
    }

    /**
     * Returns value scaled by the easeTable entry for the current slide step, as (entry × value)
     * >> 8. A slide in reads the table from index 18 down to 0 as animTimer falls, and a slide out
     * reads it from 0 up to 18, so both play the same curve in opposite directions. At rest it
     * returns 0.
     */
    private final int transitionScale(int value) {
        switch (this.transState) {
            case TRANS_NONE:
                return 0;

            case TRANS_IN:
                return (this.easeTable[this.animTimer] * value) >> 8;

            default:
            case TRANS_OUT:
                return (this.easeTable[18 - this.animTimer] * value) >> 8;
        }
    }

    // DRAWING

    private final int drawText(String string, Graphics g, int x, int y, boolean center) {
        // Draws string in 12-pixel steps. With center, x is the centre and is moved left by half
        // the width, 12 × (len - 1) + 10. Returns the left x actually used.
        int len = string.length();
        int width = (len - 1) * 12 + 10;
        if (center) {
            x -= width >> 1;
        }
        // width now holds the starting x, which is the return value.
        width = x;
        for (int i = 0; i < len; i++) {
            drawGlyph(g, x, y, string.charAt(i));
            x += 12;
        }
        return width;
    }

    private final void drawGlyph(Graphics g, int x, int y, char c) {
        // Draws one 10-by-16 font cell at (x, y), and skips characters with no glyph. An accented
        // letter draws its base letter and then a 10-by-3 accent cell.
        int accent = -1;
        g.setClip(x, y, 10, 16);
        int src = -1;

        // Digits
        if (c >= '0' && c <= '9') {
            // Sheet index: digits are 0..9, letters 10..35, and punctuation and extra letters
            // start at 36.
            src = 0 + (c - '0');
        }
        // Uppercase text
        else if (c >= 'A' && c <= 'Z') {
            src = 10 + (c - 'A');
        }
        else {
            switch (c) {
                case '@':
                    src = 45;
                    break;

                case '.':
                    src = 36;
                    break;

                case ',':
                    src = 37;
                    break;

                case '-':
                    src = 38;
                    break;

                case ':':
                    src = 39;
                    break;

                case '!':
                    src = 40;
                    break;

                case '?':
                    src = 41;
                    break;

                case '*':
                    src = 42;
                    break;

                case '\'':
                    src = 43;
                    break;

                case '\u00a9':
                    src = 44;
                    break;

                // accents
                case '\u00dc':
                    src = 50;
                    accent = 1;
                    break;

                case '\u00d6':
                    src = 49;
                    accent = 1;
                    break;

                case '\u00c4':
                    src = 46;
                    accent = 1;
                    break;

                case '\u00d1':
                    src = 51;
                    accent = 3;
                    break;

                case '\u00c7':
                    // The cedilla letter reuses C (index 12) and draws accent 5 below it.
                    src = 12;
                    accent = 5;
                    break;

                case '\u00c0':
                    src = 46;
                    accent = 0;
                    break;

                case '\u00c1':
                    src = 46;
                    accent = 4;
                    break;

                case '\u00c2':
                    src = 46;
                    accent = 2;
                    break;

                case '\u00c3':
                    src = 46;
                    accent = 3;
                    break;

                case '\u00c8':
                    src = 47;
                    accent = 0;
                    break;

                case '\u00c9':
                    src = 47;
                    accent = 4;
                    break;

                case '\u00ca':
                    src = 47;
                    accent = 2;
                    break;

                case '\u00cb':
                    src = 47;
                    accent = 1;
                    break;

                case '\u00cc':
                    src = 48;
                    accent = 0;
                    break;

                case '\u00cd':
                    src = 48;
                    accent = 4;
                    break;

                case '\u00ce':
                    src = 48;
                    accent = 2;
                    break;

                case '\u00cf':
                    src = 48;
                    accent = 1;
                    break;

                case '\u00d2':
                    src = 49;
                    accent = 0;
                    break;

                case '\u00d3':
                    src = 49;
                    accent = 4;
                    break;

                case '\u00d4':
                    src = 49;
                    accent = 2;
                    break;

                case '\u00d9':
                    src = 50;
                    accent = 0;
                    break;

                case '\u00da':
                    src = 50;
                    accent = 4;
                    break;

                case '\u00db':
                    src = 50;
                    accent = 2;
                    break;

                default:
                    // Unknown characters, including lower case and space, draw nothing but still
                    // take a 12-pixel step in drawText.
                    return;
            }
        }

        // 10x16 glyphs, 18 glyphs per row
        int glyphRow = src / 18;
        // Example: Z is index 35, which is row 1, column 17, so the sheet is drawn offset by
        // (-170, -16).
        int glyphIndex = src % 18;

        g.drawImage(this.fontSheet, x - glyphIndex * 10, y - glyphRow * 16, Graphics.TOP | Graphics.LEFT);

        // Accent mark above the glyph, cedilla (5) below it
        if (accent != -1) {
            // Accent cells sit at x 160 and 170, with y starting at 32 in steps of 3. Accent 5 is
            // row 2, column 1, read from (170, 38) and drawn 16 pixels down; every other accent is
            // drawn 3 pixels above the glyph.
            g.setClip(x, y + (accent != 5 ? -3 : 16), 10, 3);
            int accentRow = accent / 2;
            int accentCol = accent % 2;
            g.drawImage(this.fontSheet, x - (160 + accentCol * 10), y + (accent != 5 ? -3 : 16) - (32 + accentRow * 3), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the visible menu rows as panels with centred labels, scroll arrows when rows are
     * hidden above or below, and the soft keys. During a slide the list is raised by
     * transitionScale(screenHeight), and row spacing shrinks by transitionScale(31).
     */
    private final void drawMenu(Graphics g) {
        int i = 0;
        int index = this.menuScroll;
        int y = this.menuTop - transitionScale(this.screenHeight);

        // Draw menu
        int step = 31 - transitionScale(31);
        // The up arrow, the frame at x 17 of the arrow sheet, appears when rows are scrolled off
        // the top.
        if (this.menuScroll > 0) {
            drawClipped(g, this.arrowImage, 17, 0, 17, 9, (this.screenWidth - 17) >> 1, y - 9 - 2);
        }

        for (; i < this.menuVisible && index < this.menuCount; index++, i++) {
            // The selected row gets a different fill colour.
            drawPanel(g, this.screenWidth - this.menuWidth >> 1, y, this.menuWidth, 26, index == this.menuSelection ? 0x7c5cc : 0x874c0, 0x81ba7);

            // Labels are centred using the same width formula as drawText.
            drawText(this.menuLabels[index], g, this.screenWidth - ((this.menuLabels[index].length() - 1) * 12 + 10) >> 1, y + 3 + 2, false);
            y += step;
        }

        // The down arrow appears when rows remain below the last visible one.
        if (this.menuScroll + this.menuVisible < this.menuCount) {
            drawClipped(g, this.arrowImage, 0, 0, 17, 9, (this.screenWidth - 17) >> 1, y + 2);
        }

        // Draw soft keys
        drawSoftKeys(g, this.menuHasItems ? this.texts[1] : null, this.menuAllowBack ? this.texts[2] : null);
    }

    /**
     * Draws the soft-key band at panelY + 2, 22 pixels high. The left label is 3 pixels from the
     * left edge and the right label is right-aligned 3 pixels from the right edge. A null label
     * leaves that side empty, and during a slide the band drops by transitionScale(22).
     */
    private final void drawSoftKeys(Graphics g, String left, String right) {
        int y = transitionScale(22);

        // Fill panel and draw items
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x874c0);
        g.fillRect(0, this.panelY + 2 + y, this.screenWidth, 22);

        if (left != null) {
            drawText(left, g, 3, this.panelY + 2 + 3 + y, false);
        }

        if (right != null) {
            drawText(right, g, this.screenWidth - ((right.length() - 1) * 12 + 10) - 3, this.panelY + 2 + 3 + y, false);
        }
    }

    /**
     * Scroll bar in 16.16 fixed point: unit is pixels per item, and thumb is rounded up. With
     * vertical true the track is w wide and h high and the thumb moves down; with false the
     * track is h wide and w high and the thumb moves right. total must be above 0. Example: h 100,
     * total 10, visible 4 gives unit 9.8 and thumb 40, and value 3 gives offset 29. From value 6
     * onwards the thumb is pinned at offset 58, so it ends flush.
     */
    private final void drawBar(Graphics g, boolean vertical, int x, int y, int w, int h, int total, int value, int visible) {
        int unit = ((h - 2) << 16) / total;
        int thumb = (unit * visible + 65535) >> 16;
        int offset;

        if (value < total - visible) {
            offset = (unit * value) >> 16;
        }
        else {
            offset = h - 2 - thumb;
        }

        g.setColor(0x81ba7);
        if (vertical) {
            g.fillRect(x, y, w, h);
            g.setColor(0x7148c);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0x7c5cc);
            g.fillRect(x + 1, y + 1 + offset, w - 2, thumb);
        }
        else {
            g.fillRect(x, y, h, w);
            g.setColor(0x7148c);
            g.drawRect(x, y, h - 1, w - 1);
            g.setColor(0x7c5cc);
            g.fillRect(x + 1 + offset, y + 1, thumb, w - 2);
        }
    }

    /**
     * noScrollBar suppresses the scroll bar, and boxed draws a box sized to the text. During
     * transitions, even lines slide one way and odd lines the other.
     */
    private final void drawMessageText(Graphics g, boolean noScrollBar, boolean boxed) {
        // Lines start at textStartY, computed by wrapText.
        this.lineY = this.textStartY;
        this.needsScroll = noScrollBar ? false : this.lineCount > this.visibleLines;

        // Draw box
        if (boxed) {
            // The box fits the widest line plus 4 pixels on each side, and all lines rather than
            // only the visible ones.
            int boxWidth = this.textMaxWidth + 8;
            int boxHeight = this.lineCount * 20 + 8;

            drawPanel(g, this.screenWidth - boxWidth >> 1, (this.panelY - boxHeight >> 1) - transitionScale(this.screenHeight), boxWidth, boxHeight, 0x874c0, 0x81ba7);
        }

        // Draw scroll bar
        if (this.needsScroll) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The bar sits at the right margin, 6 pixels wide and spanning the visible lines less
            // 4 pixels, and slides right with the transition.
            drawBar(g, true, (this.screenWidth - 4 - 6) + transitionScale(7), this.lineY, 6, this.visibleLines * 20 - 4, this.lineCount, this.scrollPos, this.visibleLines);
        }

        // Draw lines, sliding alternately left and right during transitions
        this.lineIdx = 0;
        this.firstLine = this.scrollPos;
        this.lineShift = transitionScale(this.screenWidth);
        for (; this.lineIdx < this.visibleLines && this.firstLine < this.lineCount; this.lineIdx++, this.firstLine++) {
            this.lineEntry = ((Integer) this.lineOffsets.elementAt(this.firstLine)).intValue();
            // Decodes the entry written by wrapText: bits 16..31 are the start and bits 8..15 the
            // length, so lines fit up to 255 characters and starts up to 65535.
            this.segStart = this.lineEntry >>> 16 & 65535;

            this.segEnd = this.segStart + (this.lineEntry >>> 8 & 255);

            this.segLen = this.segEnd - this.segStart;
            // Each line is centred in the width left of the scroll bar, with the whole sum halved.
            // Width 176, no bar and 5 characters give (1 + 176 - 2 - 58) >> 1 = 58.
            this.lineX = (1 + (this.screenWidth - 2 - (this.needsScroll ? 7 : 0) - ((12 * (this.segLen - 1)) + 10) >> 1)) - (this.lineIdx % 2 == 0 ? this.lineShift : -this.lineShift);

            for (this.charIdx = this.segStart; this.charIdx < this.segEnd; this.charIdx++) {
                drawGlyph(g, this.lineX, this.lineY, this.messageText.charAt(this.charIdx));
                this.lineX += 12;
            }
            this.lineY += 20;
        }
    }

    /**
     * The panel grows from the centre during the slide. messageIcon picks the icon row: 0 takes
     * four tiles across the tile sheet's top row; 1 and 2 take four tiles down the columns at 352
     * and 320; any other value takes two tiles down column 384.
     */
    private final void drawMenuFrame(Graphics g) {
        // The panel shrinks by the scaled amount during a slide and is centred in the area above
        // the soft keys.
        int width = this.screenWidth - transitionScale(this.screenWidth);
        int height = this.panelY - transitionScale(this.panelY);
        drawPanel(g, this.screenWidth - width >> 1, this.panelY - height >> 1, width, height, 0x874c0, 0x81ba7);
        if (this.messageIcon != -1) {
            // Row of example tiles above the text
            int iconSpacing = 4;
            int srcX = 0;
            int srcY = 0;
            int strideX = 0;
            int strideY = 32;
            int iconCount = 4;
            switch (this.messageIcon) {
                case 0:
                    strideX = 32;
                    strideY = 0;
                    break;

                case 1:
                    srcX = 352;
                    break;

                case 2:
                    srcX = 320;
                    break;

                default:
                    srcX = 384;
                    iconCount = 2;
                    break;
            }

            // Icons are 32 pixels wide and placed 40 apart, centred. Four icons on a 176-pixel
            // screen start at 4 + (176 - 8 - 128 - 24) / 2 = 12.
            int destX = 4 + (this.screenWidth - 8 - 32 * iconCount - 8 * (iconCount - 1)) / 2;
            // Icons sit at y 12 and rise by transitionScale(44) during a slide.
            int destY = 12 - transitionScale(64 - 20);

            for (int i = 0; i < iconCount; i++) {
                g.setClip(destX, destY, 32, 32);
                g.drawImage(this.tileSheet, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                srcX += strideX;
                srcY += strideY;
                destX += (32 + iconSpacing * 2);
            }

        }
        drawMessageText(g, false, false);

    }

    /**
     * White background with the brand image centred on it; during the slide the image moves up by
     * transitionScale(screenHeight).
     */
    private final void drawSplash(Graphics g) {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.brandImage, this.screenWidth >> 1, (this.screenHeight >> 1) - transitionScale(this.screenHeight), Graphics.VCENTER | Graphics.HCENTER);
    }

    private final void drawClearedText(Graphics g) {
        int lineSpacing = 40;
        int y = this.panelY - lineSpacing - 20 >> 1;
        drawWavyText(g, this.texts[35], y, this.waveAnim);
        y += lineSpacing;
        drawWavyText(g, this.texts[36], y, this.waveAnim);
    }

    /**
     * Draws string centred, with each glyph shifted vertically by a waveTable entry. The index is
     * (character code × position + waveAnim) mod 36, the entry is scaled by 8 >> 8, and 8 is
     * subtracted. Letters therefore move out of step as waveAnim advances.
     */
    private final void drawWavyText(Graphics g, String string, int y, int waveAnim) {
        int scale = 8;
        int shift = transitionScale(this.screenHeight);
        int len = string.length();
        int x = this.screenWidth - (12 * (len - 1) + 10) >> 1;

        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            drawGlyph(g, x, y - shift + ((this.waveTable[(c * i + waveAnim) % 36] * 8) >> 8) - scale, c);
            x += 12;
        }
    }

    /**
     * Draws the notice as boxed text with no scroll bar. Soft keys appear only for a notice that
     * waits for a key (kind -1).
     */
    private final void drawNotice(Graphics g) {
        drawMessageText(g, true, true);
        if (this.noticeKind == -1) {
            drawSoftKeys(g, this.texts[7], this.noticeRightKey);
        }
    }

    /**
     * Screen wipe in 32-px bands. Each band lags the one before it by 2 px while wipeOffset grows
     * 2 px per update. Mode 1 shrinks black bands from the bottom up; mode 2 grows them from the
     * top. When the last band is done the mode drops to 0, so paint itself ends the wipe; with 7
     * bands that happens at wipeOffset 32 + 2 × 7 = 46.
     */
    private final void drawTransition(Graphics g) {

        int offset = this.wipeOffset;
        // Band count is the screen height in 32-pixel bands, rounded up: 208 gives 7.
        int rows = (this.screenHeight + 32 - 1) >> 5;

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x000000);

        int y;
        switch (this.wipeMode) {
            // Open from the bottom
            case 1: {
                y = (rows - 1) << 5;
                for (int i = 0; i < rows; i++) {
                    // Band k counted from the bottom is 32 minus the offset wipeOffset - 2k
                    // (clamped at 0) high, so each band above lags the one below.
                    g.fillRect(0, y, this.screenWidth, 32 - offset);
                    offset -= 2;
                    if (offset < 0) {
                        offset = 0;
                    }
                    y -= 32;
                }
                if (offset >= 32) {
                    this.wipeMode = 0;
                }
                break;
            }

            // Close from the top
            case 2: {
                y = 0;
                for (int i = 0; i < rows; i++) {
                    // Band k counted from the top is wipeOffset - 2k high, clamped at 0, so bands
                    // fill in order from the top.
                    g.fillRect(0, y, this.screenWidth, offset);
                    offset -= 2;
                    if (offset < 0) {
                        offset = 0;
                    }
                    y += 32;
                }
                if (offset >= 32) {
                    this.wipeMode = 0;
                }
                break;
            }
        }

    }

    /**
     * Called on every update while a wipe runs, so a 7-band wipe lasts about 23 updates.
     */
    private final void tickWipe() {
        this.wipeOffset += 2;
    }

    /**
     * true starts the reveal (mode 1) and false the cover (mode 2), both from offset 0.
     */
    private final void startWipe(boolean reveal) {
        this.wipeOffset = 0;
        this.wipeMode = (byte) (reveal ? 1 : 2);
    }

    /**
     * Draws a panel with cut corners. Two border rectangles, each inset by one pixel on one axis,
     * leave the four corner pixels empty. The fill is inset 3 pixels at the sides and 2 at top and
     * bottom, and one more fill column on each side, inset 3 vertically, rounds the inner corners.
     */
    private final void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setClip(x, y, width, height);
        g.setColor(borderColor);

        g.fillRect(x, y + 1, width, height - 2);
        g.fillRect(x + 1, y, width - 2, height);

        g.setColor(fillColor);
        g.fillRect(x + 3, y + 2, width - 6, height - 4);

        g.drawLine(x + 2, y + 3, x + 2, y + height - 4);
        g.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 4);
    }

    /**
     * Dialog screen: the message frame plus soft keys chosen by dialogType, a single left label
     * for type 0 and left and right labels for type 1.
     */
    private final void drawMessageScreen(Graphics g) {
        drawMenuFrame(g);

        String left = null;
        String right = null;
        switch (this.dialogType) {
            case 0:
                left = this.texts[5];
                break;

            case 1:
                left = this.texts[3];
                right = this.texts[4];
                break;
        }

        drawSoftKeys(g, left, right);
    }

    /**
     * steps is the total number of steps for the loading bar.
     */
    private final void setStatus(String text, int steps) {
        this.loadingSteps = steps;
        this.statusText = text;
        showStep(0);
    }

    /**
     * Paints the loading screen immediately by switching screenId to 7, forcing a synchronous
     * paint with serviceRepaints, and switching back. This lets long set-up code report progress
     * without returning to run.
     */
    private final void showStep(int step) {
        int saveId = this.screenId;
        this.screenId = 7;
        this.loadingStep = step;
        repaint();
        serviceRepaints();
        this.screenId = saveId;
    }

    private final void drawLoading(Graphics g) {
        clearScreen(g);

        // Status text is centred 20 pixels above the middle of the screen.
        drawText(this.statusText, g, this.screenWidth >> 1, (this.screenHeight >> 1) - 20, true);

        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        // Reuses the bar with value 0, so the thumb grows from the left as loadingStep rises to
        // loadingSteps.
        drawBar(g, false, 5, (this.screenHeight >> 1) + 1, 8, this.screenWidth - 10, this.loadingSteps, 0, this.loadingStep);
    }

    // GAME SETUP

    private final void setupNewGame() {
        // Starts the pack at level 1 with 10 lives and no pushes. saveLevel 1 makes the slot count
        // as a save once it is written.
        this.brandImage = null;
        this.saveLevel = 1;
        this.saveScore = 0;
        this.totalPushes = 0;
        this.level = 1;
        this.lives = 10;
        loadLevel(false);
    }

    /**
     * Resumes from the loaded slot: level, lives and total pushes come from saveLevel, saveLives
     * and saveScore.
     */
    private final void setupContinue() {
        this.brandImage = null;

        this.totalPushes = this.saveScore;
        this.level = this.saveLevel;
        this.lives = this.saveLives;
        loadLevel(false);
    }

    /**
     * Pads a level that is smaller than the screen on an axis with empty cells so it fills the
     * view, then recomputes wall shapes. Example: 4 columns (128 pixels) on a 176-pixel screen
     * leave 48 free, which is 2 tiles rounded up. (2 + 1) >> 1 = 1 column is added on each side,
     * giving 6 columns (192 pixels) and a camera x of (192 - 176) >> 1 = 8.
     */
    private final void buildLevel() {
        // Has any free space?
        int freeX = this.screenWidth - (this.levelCols << 5);
        int freeY = this.screenHeight - (this.levelRows << 5);
        // A level at least as large as the screen on both axes keeps its size, and only its wall
        // shapes are updated.
        if (freeX <= 0 && freeY <= 0) {
            updateGridTiles();
            return;
        }
        // An axis on which the level fits is fixed; updateCamera leaves it at the centred value
        // set below.
        this.cameraFixX = freeX >= 0;
        this.cameraFixY = freeY >= 0;
        if (freeX < 0) {
            freeX = 0;
        }
        if (freeY < 0) {
            freeY = 0;
        }

        int borderX = (freeX + 32 - 1 >> 5) + 1 >> 1;
        int borderY = (freeY + 32 - 1 >> 5) + 1 >> 1;

        // Extend size of level and add border
        int cols = this.levelCols + (borderX << 1);
        int rows = this.levelRows + (borderY << 1);

        byte[][] grid = new byte[rows][cols];

        // isWall is false outside the grid, so the padding is 0, meaning empty cells.
        byte f = (byte) (isWall(-1, -1) ? 1 : 0);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                grid[y][x] = f;
            }
        }

        // Copy current level to centre
        for (int y = 0; y < this.levelRows; y++) {
            for (int x = 0; x < this.levelCols; x++) {
                grid[y + borderY][x + borderX] = this.levelGrid[y][x];
            }
        }

        // Store updated data
        this.levelCols = cols;
        this.levelRows = rows;
        this.levelGrid = grid;
        // The cursor bounds move with the level into the padded grid.
        this.minCol += borderX;
        this.maxCol += borderX;
        this.minRow += borderY;
        this.maxRow += borderY;

        // Wall shapes are computed after padding, so walls at the edge see the new empty cells.
        updateGridTiles();

        // Centre view
        this.cameraX = ((this.levelCols << 5) - this.screenWidth) >> 1;
        // Both axes are centred here; an axis that is not fixed is then overwritten by
        // updateCamera.
        this.cameraY = ((this.levelRows << 5) - this.screenHeight) >> 1;
    }

    /**
     * Loads level this.level of the selected pack and starts play, showing a 9-step loading bar.
     * The order matters: the level header sets tileSet and mapId before loadAssets, loadMapTiles
     * sets mapSet before the bar and back sheets load, and the grid is padded before objects are
     * counted and the camera is clamped.
     */
    private final void loadLevel(boolean newGame) {
        int step = 0;
        // Store new game flag
        this.newGame = newGame;
        this.brandImage = null;
        // The previous level's object arrays are dropped first.
        clearObjects();
        // Set status message
        setStatus(this.texts[29], 9);

        // Load cursor
        this.cursorSheet = loadImageIfNull(this.cursorSheet, "/cursor.png");
        step++;
        showStep(step);

        // Open level pack
        DataInputStream pack = openPackLevel(this.level);
        step++;
        showStep(step);

        // Load level
        readLevelSafe(pack, false);
        step++;
        showStep(step);

        // Prepare level
        this.cameraFixX = false;
        // Reset here because buildLevel sets them only when it pads.
        this.cameraFixY = false;
        // Bounds are found on the unpadded grid, and buildLevel then shifts them.
        findLevelBounds();
        buildLevel();
        step++;
        showStep(step);

        // Load assets
        loadAssets();
        step++;
        showStep(step);

        this.tileSheet = loadImageIfNull(this.tileSheet, "/tiles" + this.tileSet + ".png");
        step++;
        showStep(step);

        this.barSheet = loadImageIfNull(this.barSheet, "/bars" + this.mapSet + ".png");
        step++;
        showStep(step);

        this.backSheet = loadImageIfNull(this.backSheet, "/back" + this.mapSet + ".png");
        step++;
        showStep(step);

        // Spawn items
        countObjects();
        // The camera range uses the padded size.
        clampCamera();

        this.holding = false;
        // The cursor starts on the centre tile: 9 columns give (9 >> 1) << 5 = 128.
        this.playerX = this.levelCols >> 1 << 5;
        this.playerY = this.levelRows >> 1 << 5;
        this.moveDx = 0;
        this.moveDy = 0;
        this.levelPushes = 0;
        // Forces a full rescan on the first update, so crates with nothing beneath them start
        // falling at once.
        this.changed = true;
        this.targetY = 0;
        this.targetX = 0;
        this.hintTile = -1;

        updateCamera();
        // The cache is cleared because backSheet may have changed, and then the whole buffer is
        // drawn.
        clearBuffer();
        refreshBuffer(this.targetX + this.parallaxX, this.parallaxY);
        step++;
        showStep(step);

        // Start playing area
        this.screenId = 4;
        // The intro notice shows the level and lives, and closes itself 32 updates after its slide
        // in ends.
        if (!this.newGame) {
            showNotice(this.texts[30] + this.level + this.texts[31] + this.lives, (byte) 32, -1, null);
        }
        else {
            this.showingNotice = false;
        }
    }

    /**
     * Drops cached assets whose set changed so the callers reload them, and reloads the background
     * map when its id changed. System.gc runs before the new images are created.
     */
    private final void loadAssets() {
        if (loadedTileSet != tileSet) {
            loadedTileSet = tileSet;
            this.tileSheet = null;
        }

        if (loadedMap != mapId) {
            loadedMap = mapId;
            mapTiles = null;
        }

        // The map is loaded here because loadMapTiles also sets mapSet, which the next check
        // compares.
        if (mapTiles == null) {
            loadMapTiles();
        }

        if (loadedMapSet != mapSet) {
            loadedMapSet = mapSet;
            this.barSheet = null;
            this.backSheet = null;
        }

        System.gc();
    }

    /**
     * Largest camera position that keeps the view inside the level, or 0 when the level is smaller
     * than the view.
     */
    private final void clampCamera() {
        this.maxCamX = (this.levelCols << 5) - this.viewW;
        this.maxCamY = (this.levelRows << 5) - this.viewH;
        if (this.maxCamX < 0) {
            this.maxCamX = 0;
        }
        if (this.maxCamY < 0) {
            this.maxCamY = 0;
        }
    }

    /**
     * Finds the first and last interior rows and columns that hold anything other than a wall
     * (codes 1..16), skipping the outer border. Each loop runs until it finds one, so a level
     * needs at least one non-wall interior cell.
     */
    private final void findLevelBounds() {
        this.maxRow = -1;
        this.minRow = -1;
        this.maxCol = -1;
        this.minCol = -1;

        // Find min and max row
        for (int row = 1; this.minRow == -1; row++) {
            for (int col = 1; this.minRow == -1 && col < this.levelCols - 1; col++) {
                byte tile = this.levelGrid[row][col];
                if (tile < 1 || tile > 16) {
                    this.minRow = row;
                }
            }
        }
        for (int row = this.levelRows - 2; this.maxRow == -1; row--) {
            for (int col = 1; this.maxRow == -1 && col < this.levelCols - 1; col++) {
                byte tile = this.levelGrid[row][col];
                if (tile < 1 || tile > 16) {
                    this.maxRow = row;
                }
            }
        }

        // Find min and max column
        for (int col = 1; this.minCol == -1; col++) {
            for (int row = 1; this.minCol == -1 && row < this.levelRows - 1; row++) {
                byte tile = this.levelGrid[row][col];
                if (tile < 1 || tile > 16) {
                    this.minCol = col;
                }
            }
        }
        for (int col = this.levelCols - 2; this.maxCol == -1; col--) {
            for (int row = 1; this.maxCol == -1 && row < this.levelRows - 1; row++) {
                byte tile = this.levelGrid[row][col];
                if (tile < 1 || tile > 16) {
                    this.maxCol = col;
                }
            }
        }

    }

    /**
     * Tile codes in levelGrid: 0 empty, 1..16 walls, 17..20 fixed matching tiles, 21..24
     * converters, 25..34 crates (0x19..0x22), 35 and 36 platforms. The object arrays get one slot
     * per crate and per 17..20 tile, and addObject never grows them. Platforms leave the grid (the
     * cell is set to 0) and move in their own arrays. A 35 starts as kind 2 (left) and a 36 as
     * kind 0 (up), each first pausing 30 ticks.
     */
    private final void countObjects() {
        // Count objects
        int count = 0;
        this.crateCount = 0;
        this.objectCount = 0;
        this.platformCount = 0;
        for (int y = 0; y < this.levelRows; y++) {
            for (int x = 0; x < this.levelCols; x++) {
                byte tile = this.levelGrid[y][x];
                // 0x19..0x22 is 25..34, the crate codes.
                if (tile >= 0x19 && tile <= 0x22) {
                    count++;
                    this.crateCount++;
                }
                else if (tile >= 17 && tile <= 20) {
                    count++;
                }
                else if (tile == 35 || tile == 36) {
                    this.platformCount++;
                }
            }
        }

        // Initialize data
        this.objType = new byte[count];
        this.objState = new byte[count];
        this.objSub = new byte[count];
        this.objX = new int[count];
        this.objY = new int[count];
        this.objPending = new boolean[count];
        this.objNextType = new byte[count];
        this.objStatic = new boolean[count];
        this.platformX = new int[this.platformCount];
        this.platformY = new int[this.platformCount];
        this.platformKind = new byte[this.platformCount];
        this.platformTimer = new byte[this.platformCount];

        // count is reused as the platform index for the fill pass.
        count = 0;
        for (int y = 0; y < this.levelRows; y++) {
            for (int x = 0; x < this.levelCols; x++) {
                byte tile = this.levelGrid[y][x];

                if (tile == 35 || tile == 36) {
                    this.platformX[count] = x << 5;
                    this.platformY[count] = y << 5;
                    this.platformKind[count] = (byte) (tile == 35 ? 2 : 0);
                    this.platformTimer[count] = 30;
                    // The platform leaves the grid, so its cell reads as empty.
                    this.levelGrid[y][x] = 0;
                    count++;
                }
            }
        }
    }

    /**
     * Releases the level grid, the background map, the level images and all object arrays, then
     * asks for garbage collection.
     */
    private final void unloadLevel() {
        this.levelGrid = null;
        this.mapTiles = null;
        this.tileSheet = null;
        this.cursorSheet = null;
        this.barSheet = null;
        this.backSheet = null;
        clearObjects();
        System.gc();
    }

    /**
     * Nulls every object and platform array. countObjects allocates them again for the next level.
     */
    private final void clearObjects() {
        this.objType = null;
        this.objState = null;
        this.objSub = null;
        this.objX = null;
        this.objY = null;
        this.objPending = null;
        this.objNextType = null;
        this.objStatic = null;
        this.platformX = null;
        this.platformY = null;
        this.platformKind = null;
        this.platformTimer = null;
    }

    /**
     * Reads the header of /pack<index>.dat: the pack title as UTF, then the level count as one
     * byte.
     */
    private final void loadPackInfo(int index) {
        InputStream resource = getClass().getResourceAsStream("/pack" + index + ".dat");
        if (resource == null) {
            showError();
        }
        DataInputStream in = new DataInputStream(resource);
        try {
            this.packTitle = in.readUTF();
            this.packLevels = in.readByte();
        }
        catch (Exception e) {
            showError();
        }
        try {
            in.close();
        }
        catch (IOException ignore) {
        }
    }

    /**
     * Opens the selected pack and reads past the header and levels 1..level-1, returning the
     * stream positioned at the wanted level's data. The caller owns the stream; readLevelSafe
     * closes it.
     */
    private final DataInputStream openPackLevel(int level) {
        // Skip to requested level data
        DataInputStream in = null;
        try {
            InputStream resource = getClass().getResourceAsStream("/pack" + this.packIndex + ".dat");
            if (resource == null) {
                showError();
            }
            in = new DataInputStream(resource);

            in.readUTF(); // packTitle
            in.readByte(); // packLevels
            // Levels before the wanted one are skipped by calling readLevel with store false.
            for (int i = 1; i < level; i++) {
                readLevel(in, false);
            }
        }
        catch (Exception ex) {
            showError();
        }
        return in;
    }

    /**
     * Reads /map<mapId>.dat: a byte giving mapSet, the column and row counts, then one byte per
     * tile, row by row.
     */
    private final void loadMapTiles() {
        try {
            InputStream resource = getClass().getResourceAsStream("/map" + this.mapId + ".dat");
            if (resource == null) {
                showError();
            }
            DataInputStream in = new DataInputStream(resource);

            this.mapSet = in.readByte();

            this.tileDataCols = in.readByte();
            this.tileDataRows = in.readByte();
            this.mapTiles = new byte[this.tileDataRows][this.tileDataCols];

            // Read map data
            for (int y = 0; y < this.tileDataRows; y++) {
                in.readFully(this.mapTiles[y]);
            }

            in.close();
        }
        catch (Exception ex) {
            showError();
        }
    }

    /**
     * Reads one level record: six header bytes (tile set, map id, map offset x and y, columns,
     * rows), then columns × rows grid bytes row by row. With store false the grid is skipped, and
     * a short skip throws.
     */
    private final void readLevel(DataInputStream in, boolean store) throws Exception {
        byte tileSet = in.readByte();
        byte mapId = in.readByte();
        byte tileOffsetX = in.readByte();
        byte tileOffsetY = in.readByte();
        byte levelCols = in.readByte();
        byte levelRows = in.readByte();

        if (store) {
            this.tileSet = tileSet;
            this.mapId = mapId;
            this.tileOffsetX = tileOffsetX;
            this.tileOffsetY = tileOffsetY;
            this.levelCols = levelCols;
            this.levelRows = levelRows;

            this.levelGrid = null;
            this.levelGrid = new byte[this.levelRows][this.levelCols];
            for (int y = 0; y < levelRows; y++) {
                in.readFully(this.levelGrid[y]);
            }
        }
        else {
            int size = levelCols * levelRows;
            if (in.skipBytes(size) != size) {
                throw new Exception("Error skipping in level pack.");
            }
        }
    }

    /**
     * Reads one level into the fields and closes the stream in every case. A failure calls
     * showError.
     */
    private final boolean readLevelSafe(DataInputStream in, boolean errorOutside) {
        boolean success = true;
        try {
            readLevel(in, true);
        }
        catch (Exception ex) {
            success = false;
            if (errorOutside) {
                showError();
            }
            else {
                showError();
            }
        }
        finally {
            try {
                in.close();
            }
            catch (Exception ignore) {
            }
        }
        return success;
    }

    // Graphics

    private final void drawBackTile(Graphics g, byte index, int x, int y, int dx, int dy) {
        // The background sheet has 4 tiles of 32 pixels per row. Index 6 is row 1, column 2, so
        // the sheet is drawn offset by (-64, -32).
        int row;

        g.setClip(dx, dy, 32, 32);
        row = index >> 2;
        g.drawImage(this.backSheet, dx - (((index) - (row << 2)) << 5), dy - (row << 5), Graphics.TOP | Graphics.LEFT);
    }

    // GAME LOOP

    private final void updatePlayer() {

        // Camera position before this tick, compared at the end to decide whether the buffer edges
        // need redrawing.
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;
        if (!this.holding) {
            // A new step starts only when the previous one is complete.
            if (this.moveDx == 0 && this.moveDy == 0) {
                int tx = this.playerX >> 5;
                int ty = this.playerY >> 5;
                if (this.keyLeft) {
                    // Moves are allowed only inside the bounds from findLevelBounds.
                    if (tx > this.minCol) {
                        this.moveDx = -32;
                    }
                }
                else if (this.keyRight) {
                    if (tx < this.maxCol) {
                        this.moveDx = 32;
                    }
                }
                else if (this.keyUp) {
                    if (ty > this.minRow) {
                        this.moveDy = -32;
                    }
                }
                else if (this.keyDown) {
                    if (ty < this.maxRow) {
                        this.moveDy = 32;
                    }
                }
                else if (this.keyFire) {

                    // Fire is consumed, so one press grabs once.
                    this.keyFire = false;
                    byte tile = this.levelGrid[ty][tx];
                    // A resting crate under the cursor is gripped. Grabbing clears any hint and
                    // delays the next one by 48 updates.
                    if (tile >= 25 && tile <= 34) {
                        // Grab the crate under the cursor
                        this.blinkOn = false;
                        this.holding = true;
                        if (this.hintTile != -1) {
                            this.hintShown = false;
                            this.hintTile = -1;
                        }
                        this.hintTimer = 48;
                    }
                    else {
                        // Grab a resting object under the cursor
                        for (int i = 0; i < this.objectCount; i++) {
                            // Otherwise, a resting object within 16 pixels of the cursor is
                            // gripped and the cursor snaps onto it.
                            if (this.objState[i] == 0 && overlaps(this.playerX, this.playerY, 16, 16, this.objX[i], this.objY[i], 16, 16)) {
                                this.playerX = this.objX[i];
                                this.playerY = this.objY[i];
                                this.blinkOn = false;
                                this.holding = true;
                                if (this.hintTile != -1) {
                                    this.hintShown = false;
                                    this.hintTile = -1;
                                }
                                this.hintTimer = 48;

                                break;
                            }
                        }
                    }
                }

                // A key newly pressed since the last idle tick makes this step slow (4 pixels per
                // update). While keys stay held, the following steps run at 8.
                if (this.anyKeyPressed) {
                    this.fastMove = true;
                    this.anyKeyPressed = false;
                }
                else {
                    this.fastMove = false;
                }
            }
        }
        else {
            // Pushes start only from grid-aligned positions, so a held left or right key pushes
            // again each time the crate arrives on a tile. Each push adds one to levelPushes, which
            // becomes the score; at equal level, a lower score ranks higher.
            if (this.keyLeft || this.keyRight) {
                if ((this.playerX % 32 == 0) && (this.playerY % 32 == 0)) {
                    int pushX = this.playerX >> 5;
                    int pushY = this.playerY >> 5;
                    // A nonzero cell under the cursor is the held crate, still resting in the
                    // grid.
                    if (this.levelGrid[pushY][pushX] != 0) {
                        boolean moveX = this.keyLeft;
                        if (canMoveSideways(pushX, pushY, moveX)) {
                            // The crate becomes a pushed object with sub 28 and the pending flag
                            // set, and it moves its first 4 pixels here. The pending flag skips it
                            // in the first loop of this tick's updateObjects, so the remaining 28
                            // pixels take the next 7 ticks.
                            int objIndex = addObject(pushX, pushY, (byte) (moveX ? 1 : 2), (byte) 28, (byte) 0, true, true, false);
                            this.objX[objIndex] += moveX ? -4 : 4;
                            this.playerX = this.objX[objIndex];
                            this.levelPushes++;
                        }
                    }
                }
            }
            else {
                // Let go of the crate when Fire or Up is pressed
                if (this.keyFire || this.keyUp) {
                    this.keyFire = false;
                    this.holding = false;
                    // Releasing snaps the cursor to the tile it is on.
                    this.playerX = (this.playerX / 32) * 32;
                    this.playerY = (this.playerY / 32) * 32;
                }
            }
        }

        // Move cursor
        if (this.moveDx != 0) {
            // 8 pixels per update for a step started by a held key, otherwise 4; while holding it
            // is always 4.
            int sp = !this.holding && !this.fastMove ? 8 : 4;
            if (this.moveDx > 0) {
                this.moveDx -= sp;
                this.playerX += sp;
            }
            else {
                this.moveDx += sp;
                this.playerX -= sp;
            }
        }

        if (this.moveDy != 0) {
            int sp = !this.holding && !this.fastMove ? 8 : 4;
            if (this.moveDy > 0) {
                this.moveDy -= sp;
                this.playerY += sp;
            }
            else {
                this.moveDy += sp;
                this.playerY -= sp;
            }
        }

        updateCamera();

        // Update buffer edges
        if (this.cameraX != cameraX || this.cameraY != cameraY) {
            // Only the buffer edges are refreshed here.
            refreshBufferEdges(this.targetX + this.parallaxX, this.parallaxY);
        }
    }

    /**
     * Keeps the cursor on the held crate whenever something else moves that crate. It applies only
     * while a crate is held, and only when the moved piece sits exactly at the cursor.
     */
    private final void offsetPlayer(int x, int y, int dx, int dy) {
        if (this.holding && x == this.playerX && y == this.playerY) {
            this.playerX += dx;
            this.playerY += dy;
        }
    }

    /**
     * Advances crates by one tick. A crate lives either in levelGrid while at rest or in the obj
     * arrays while it moves or animates, and it goes back into the grid when it lands. The order
     * is: animate objects, move platforms, drop objects, then rescan the grid for unsupported
     * crates, matches and converters. The rescan runs only if something settled or changed.
     * Matching reads only crates resting in the grid.
     */
    private final void updateObjects() {
        int i = 0;
        // The changed flag from the previous tick is folded in, so a rescan requested then is not
        // lost.
        boolean update = this.changed;
        this.changed = false;
        while (i < this.objectCount) {
            // Objects flagged this frame wait until the next one
            if (this.objPending[i]) {
                this.objPending[i] = false;
                i++;
                continue;
            }

            boolean removed = false;
            byte state = this.objState[i];
            byte sub = this.objSub[i];

            int offsetX = this.objX[i];
            int offsetY = this.objY[i];

            switch (state) {
                case 1:
                case 2: {
                    // Pushed objects move 4 pixels per tick and take the cursor along when it is
                    // on them.
                    int dx = state == 1 /* Pushing left */ ? -4 : 4;
                    offsetPlayer(offsetX, offsetY, dx, 0);
                    offsetX += dx;

                    // sub counts the push distance left: 28 takes 7 ticks.
                    sub -= 4;
                    if (sub <= 0) {
                        state = 0;
                        update = true;
                    }
                    break;
                }

                case 4: // Vanishing
                    sub++;
                    // Vanishing lasts 12 ticks. Only crates reduce crateCount, not fixed matching
                    // tiles.
                    if (sub >= 12) {
                        if (this.objType[i] >= 25 && this.objType[i] <= 34) {
                            this.crateCount--;
                        }
                        // removeObject shifts the arrays down, so i is not advanced.
                        removeObject(i, false);
                        removed = true;
                        update = true;
                    }
                    break;

                case 5: // Changing type
                    sub++;
                    // Changing type: after 12 ticks the object takes its new type and then
                    // reappears over 11 ticks.
                    if (sub >= 12) {
                        this.objType[i] = this.objNextType[i];
                        state = 6;
                        sub = 11;
                    }
                    break;

                case 6: // Reappearing
                    sub--;
                    if (sub <= 0) {
                        state = 0;
                        update = true;
                    }
                    break;

            }

            if (!removed) {
                // Store updated data
                this.objX[i] = offsetX;
                this.objSub[i] = sub;
                this.objState[i] = state;
                i++;
            }
        }

        boolean changed = update;

        // Update platforms
        update = updatePlatforms();
        if (update) {
            changed = true;
        }

        // Fall objects
        update = fallObjects();
        if (update) {
            changed = true;
        }

        // The rescan first starts unsupported grid crates falling, then marks matches, starts
        // their vanish, and applies converters.
        if (changed) {

            // Drop unsupported crates
            stackObjects();

            // Mark matching neighbours for removal
            for (int y = 1; y < this.levelRows - 1; y++) {
                for (int x = 1; x < this.levelCols - 1; x++) {

                    // Only crates resting in the grid start a match.
                    byte tile = this.levelGrid[y][x];
                    if (tile < 25 || tile > 34)
                        continue;

                    // A crate whose column rests on a moving platform (isStuck) matches only above
                    // and below, and those two neighbours are taken without the stuck test.
                    boolean turned = false;
                    if (!isStuck(x, y)) {
                        turned |= turnTile(tile, x - 1, y, true);
                        turned |= turnTile(tile, x + 1, y, true);
                        turned |= turnTile(tile, x, y - 1, true);
                        turned |= turnTile(tile, x, y + 1, true);
                    }
                    else {
                        turned |= turnTile(tile, x, y - 1, false);
                        turned |= turnTile(tile, x, y + 1, false);
                    }

                    // Convert self if at least one neighbour matched
                    if (turned) {
                        // Marking leaves the grid cell set, so later cells in this scan still
                        // match against this crate. Pieces leave the grid only in the loop below.
                        turnTile(tile, x, y, false);
                    }
                }
            }

            // Start removing marked objects
            for (int j = 0; j < this.objectCount; j++) {
                // Marked pieces now leave the grid and begin the 12-tick vanish.
                if (this.objState[j] == 3) {
                    this.levelGrid[this.objY[j] >> 5][this.objX[j] >> 5] = 0;
                    this.objState[j] = 4;
                    this.objSub[j] = 0;
                }
            }

            // Change crates next to converter tiles; neighborTile does the conversion
            for (int y = 1; y < this.levelRows - 1; y++) {
                for (int x = 1; x < this.levelCols - 1; x++) {
                    byte tile = this.levelGrid[y][x];
                    if (tile >= 25 && tile <= 34) {
                        // The first converter that changes the crate wins; a converter that
                        // already matches the crate is passed over.
                        boolean aligned = neighborTile(tile, x, y, -1, 0, true) != -1;
                        if (!aligned) {
                            aligned = neighborTile(tile, x, y, 1, 0, true) != -1;
                        }
                        if (!aligned) {
                            aligned = neighborTile(tile, x, y, 0, -1, true) != -1;
                        }
                        if (!aligned) {
                            neighborTile(tile, x, y, 0, 1, true);
                        }
                    }
                }
            }
        }
        // All crates gone: level done
        if (this.crateCount <= 0) {

            // The level-end notice waits for a key (kind -1) and carries choice 0, which
            // updateLevelEnd treats as advancing.
            showNotice(this.texts[32] + this.level + this.texts[33] + this.levelPushes + this.texts[34] + (this.totalPushes + this.levelPushes), (byte) -1, 0, null);

        }
    }

    /**
     * Returns true when the crates below (x, y) lead down to an empty cell holding a platform whose
     * timer is 0 or below. That is the phase in which updatePlatforms moves the platform. A non-crate
     * tile, or a platform whose timer is still positive, ends the search with false.
     */
    private final boolean isStuck(int x, int y) {
        // Check if column below ends on a moving platform
        for (int py = y + 1; py < this.levelRows; py++) {
            byte tile = this.levelGrid[py][x];
            // The first empty cell below the crate column is where a platform can be.
            if (tile == 0) {
                // Find platform
                int ox = x << 5;
                int oy = py << 5;
                for (int i = 0; i < this.platformCount; i++) {
                    if (ox == this.platformX[i] && oy == this.platformY[i]) {
                        if (this.platformTimer[i] <= 0) {
                            return true;
                        }
                        break;
                    }
                }
                break;
            }
            if (tile < 25 || tile > 34) {
                break;
            }
        }
        return false;
    }

    /**
     * Runs the platforms only on every second call, because moveCooldown alternates between 1 and 0.
     * A platform with a positive timer pauses and counts down. At 0 it moves 4 px in its kind's
     * direction (0 up, 1 down, 2 left, 3 right) and carries the crates and objects stacked on it.
     * When blocked it pauses 30 ticks and reverses: up swaps with down, left with right. Returns
     * true when a platform reversed, or when a sideways platform reached a tile boundary.
     */
    private final boolean updatePlatforms() {
        boolean changed = false;
        if (this.moveCooldown <= 0) {
            // Move platforms and what they carry
            for (int i = 0; i < this.platformCount; i++) {
                boolean found = false;
                // The timer is written back after the switch, so a reversal's 30 applies from the
                // next active call.
                byte timer = this.platformTimer[i];
                if (timer <= 0) {
                    byte kind = this.platformKind[i];
                    int tx = this.platformX[i];
                    int ty = this.platformY[i];

                    switch (kind) {

                        // Moving upwards
                        case 0: {
                            // blocked here means the platform cannot move. blockedByObject
                            // means a piece above is offset sideways; in that case the platform
                            // keeps its direction and tries again on its next active tick.
                            boolean blocked = false;
                            boolean blockedByObject = false;
                            // py walks up the stack on the platform one tile at a time, starting
                            // at the platform's top edge.
                            int py = ty;
                            int col = tx >> 5;
                            do {
                                found = false;

                                // Check map tile above
                                if (py % 32 == 0) {
                                    // This reads the row above the platform, so the platform must sit
                                    // below row 0.
                                    byte t = this.levelGrid[(py >> 5) - 1][col];
                                    if (t != 0) {
                                        if (t >= 25 && t <= 34) {
                                            found = true;
                                        }
                                        else {
                                            blocked = true;
                                        }
                                    }
                                }

                                // Check objects above
                                if (!found && !blocked) {
                                    for (int j = 0; j < this.objectCount; j++) {
                                        // An object within 4 pixels above counts as load when it
                                        // sits squarely in the column.
                                        if (overlaps(tx, py - 4, 32, 4, this.objX[j], this.objY[j], 32, 32)) {
                                            if (this.objX[j] != tx) {
                                                blocked = true;
                                                blockedByObject = true;
                                                break;
                                            }
                                            found = true;
                                        }
                                    }
                                }

                                // Check other platforms above
                                if (!found && !blocked) {
                                    for (int j = 0; j < this.platformCount; j++) {
                                        // Another platform overlapping the 4-pixel strip above
                                        // blocks the lift.
                                        if (j != i && overlaps(tx, py - 4, 32, 4, this.platformX[j], this.platformY[j], 32, 32)) {
                                            blocked = true;
                                            break;
                                        }
                                    }
                                }

                                if (found) {
                                    py -= 32;
                                }
                            }
                            while (found && !blocked);

                            // The platform and everything on it move 4 px up together. Grid crates
                            // in the column are lifted into objects first.
                            if (!blocked) {
                                // Lift the column above the platform
                                for (; py < ty; py += 32) {
                                    boolean moved = false;
                                    if (py % 32 == 0) {
                                        int row = py >> 5;
                                        if (this.levelGrid[row][col] != 0) {
                                            // Grid crates in the stack become objects so they can
                                            // move by pixels; each is lifted 4 pixels.
                                            int objIndex = addObject(col, row, (byte) 0, (byte) 0, (byte) 1, true, false, false);
                                            offsetPlayer(this.objX[objIndex], this.objY[objIndex], 0, -4);
                                            this.objY[objIndex] -= 4;
                                            moved = true;
                                        }
                                    }
                                    if (!moved) {
                                        for (int j = 0; j < this.objectCount; j++) {
                                            if (this.objX[j] == tx && this.objY[j] == py) {
                                                offsetPlayer(this.objX[j], this.objY[j], 0, -4);
                                                this.objY[j] -= 4;
                                                break;
                                            }
                                        }
                                    }
                                }
                                ty -= 4;
                                break;
                            }
                            // Blocked by a wall, another platform or a non-crate tile: pause 30
                            // ticks, then go down.
                            if (!blockedByObject) {
                                // Blocked: pause, then reverse
                                timer = 30;
                                kind = 1;
                                changed = true;
                            }
                            break;
                        }

                        // Moving downwards
                        case 1: {
                            boolean blocked = false;
                            int col = tx >> 5;
                            // When aligned, the platform needs an empty grid cell below it. Objects
                            // and other platforms within 4 px below also block it.
                            if (ty % 32 == 0 && this.levelGrid[(ty >> 5) + 1][col] != 0) {
                                blocked = true;
                            }
                            if (!blocked) {
                                // Check objects
                                for (int j = 0; j < this.objectCount; j++) {
                                    if (overlaps(tx, ty + 4, 32, 32, this.objX[j], this.objY[j], 32, 32)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!blocked) {
                                // Check platforms
                                for (int j = 0; j < this.platformCount; j++) {
                                    if (j != i && overlaps(tx, ty + 4, 32, 32, this.platformX[j], this.platformY[j], 32, 32)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                            if (!blocked) {

                                // Lower the column above the platform
                                int py = ty - 32;
                                do {
                                    found = false;
                                    if (py % 32 == 0) {
                                        int row = py >> 5;
                                        byte t = this.levelGrid[row][col];

                                        if (t >= 25 && t <= 34) {
                                            // Crates above are lowered with the platform in the
                                            // same tick.
                                            int objIndex = addObject(col, row, (byte) 0, (byte) 0, (byte) 1, true, false, false);
                                            offsetPlayer(this.objX[objIndex], this.objY[objIndex], 0, 4);
                                            this.objY[objIndex] += 4;
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        for (int j = 0; j < this.objectCount; j++) {
                                            if (this.objX[j] == tx && this.objY[j] == py) {
                                                offsetPlayer(this.objX[j], this.objY[j], 0, 4);
                                                this.objY[j] += 4;
                                                found = true;
                                                break;
                                            }
                                        }
                                    }

                                    py -= 32;
                                }
                                while (found);

                                ty += 4;
                                break;
                            }
                            // Blocked: pause, then reverse
                            timer = 30;
                            kind = 0;
                            changed = true;
                            break;
                        }

                        // Moving left
                        case 2: {
                            boolean blocked = false;
                            int nextCol = tx >> 5;
                            // When aligned, the column to the left is tested. Between tiles, the
                            // platform's own column is tested.
                            if (tx % 32 == 0) {
                                nextCol--;
                                if (this.levelGrid[ty >> 5][nextCol] != 0) {
                                    blocked = true;
                                }
                            }

                            if (!blocked) {
                                // Check objects
                                for (int j = 0; j < this.objectCount; j++) {
                                    if (overlaps(nextCol * 32, ty, 32, 32, this.objX[j], this.objY[j], 32, 32)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!blocked) {
                                // Check platforms
                                for (int j = 0; j < this.platformCount; j++) {
                                    if (j != i && overlaps(nextCol * 32, ty, 32, 32, this.platformX[j], this.platformY[j], 32, 32)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!blocked) {

                                // Carry the column above the platform along
                                int py = ty;
                                int col = tx >> 5;
                                do {
                                    found = false;
                                    int side = 0;
                                    py -= 32;
                                    int row = py >> 5;
                                    if (tx % 32 == 0) {
                                        byte t = this.levelGrid[row][col];
                                        // A grid crate above moves along only if the cell beside
                                        // it is free; otherwise the carried stack stops there.
                                        if (t >= 25 && t <= 34 && canMoveSideways(col, row, true)) {
                                            int objIndex = addObject(col, row, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                                            offsetPlayer(this.objX[objIndex], this.objY[objIndex], -4, 0);
                                            this.objX[objIndex] -= 4;
                                            found = true;
                                        }
                                        side = -1;
                                    }
                                    if (!found) {
                                        for (int j = 0; !found && j < this.objectCount; j++) {
                                            if (this.objX[j] == tx && this.objY[j] == py) {
                                                byte state = this.objState[j];
                                                // An object above moves along unless it is being
                                                // pushed or its destination is taken.
                                                if (state != 1 /* Pushing left */ && state != 2 /* Pushing right */ && this.levelGrid[row][col + side] == 0 && isFreeAt(j, tx - 4, py)) {
                                                    offsetPlayer(this.objX[j], this.objY[j], -4, 0);
                                                    this.objX[j] -= 4;
                                                    found = true;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                while (found);
                                tx -= 4;

                                // Reaching a tile boundary reports a change, so matches at the new
                                // position are checked.
                                if (tx % 32 == 0) {
                                    changed = true;
                                }
                                break;
                            }
                            // Blocked: pause, then reverse
                            timer = 30;
                            kind = 3;
                            changed = true;
                            break;
                        }

                        // Moving right
                        case 3: {
                            boolean blocked = false;
                            int nextCol = (tx >> 5) + 1;
                            // The column to the right is the platform's column + 1, whether or not
                            // the platform is aligned.
                            if (tx % 32 == 0 && this.levelGrid[ty >> 5][nextCol] != 0) {
                                blocked = true;
                            }
                            if (!blocked) {
                                // Check objects
                                for (int j = 0; j < this.objectCount; j++) {
                                    if (overlaps(nextCol * 32, ty, 32, 32, this.objX[j], this.objY[j], 32, 32)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                            if (!blocked) {
                                // Check platforms
                                for (int j = 0; j < this.platformCount; j++) {
                                    if (j != i && overlaps(nextCol * 32, ty, 32, 32, this.platformX[j], this.platformY[j], 32, 32)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                            if (!blocked) {
                                // Carry the column above the platform along
                                int py = ty;
                                int col = tx >> 5;
                                do {
                                    found = false;
                                    py -= 32;
                                    int row = py >> 5;
                                    if (tx % 32 == 0) {
                                        byte t = this.levelGrid[row][col];
                                        if (t >= 25 && t <= 34 && canMoveSideways(col, row, false)) {
                                            int objIndex = addObject(col, row, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                                            offsetPlayer(this.objX[objIndex], this.objY[objIndex], 4, 0);
                                            this.objX[objIndex] += 4;
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        for (int j = 0; !found && j < this.objectCount; j++) {
                                            if (this.objX[j] == tx && this.objY[j] == py) {
                                                byte state = this.objState[j];
                                                if (state != 1 /* Pushing left */ && state != 2 /* Pushing right */ && this.levelGrid[row][col + 1] == 0 && isFreeAt(j, tx + 4, py)) {
                                                    offsetPlayer(this.objX[j], this.objY[j], 4, 0);
                                                    this.objX[j] += 4;
                                                    found = true;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                while (found);

                                tx += 4;

                                if (tx % 32 == 0) {
                                    changed = true;
                                }
                                break;
                            }
                            // Blocked: pause, then reverse
                            timer = 30;
                            kind = 2;
                            changed = true;
                            break;
                        }

                    }

                    // Update platform
                    this.platformX[i] = tx;
                    this.platformY[i] = ty;
                    this.platformKind[i] = kind;

                }
                else {
                    timer--;
                }
                // A positive timer counts down by one per active call; at 0 the platform moves.
                this.platformTimer[i] = timer;

            }
            // run() calls update twice per frame, so platforms make one 4-px step per painted frame.
            this.moveCooldown = 1;
        }
        else {
            this.moveCooldown--;
        }
        return changed;
    }

    // Animate drop

    private final boolean fallObjects() {
        // Drops free objects 4 pixels per tick and puts an object that lands back into the grid.
        // Returns true when any object landed.
        boolean changed = false;
        int i = 0;
        while (i < this.objectCount) {
            // Static objects, the fixed matching tiles, never fall.
            if (this.objStatic[i]) {
                i++;
                continue;
            }
            if (!this.objPending[i]) {
                boolean found = false;
                int row;
                int col;
                int px = this.objX[i];
                int py = this.objY[i];
                if (py % 32 == 0) {
                    row = py >> 5;
                    col = (px >> 5);
                    // When vertically aligned, a nonzero cell below supports the object.
                    if (this.levelGrid[row + 1][col] == 0) {
                        // Between columns the object straddles col and col + 1, so either cell below
                        // can hold it.
                        if (px % 32 != 0 && this.levelGrid[row + 1][col + 1] != 0) {
                            found = true;
                        }
                    }
                    else {
                        found = true;
                    }
                }
                if (!found) {
                    // Collide objects
                    for (int j = 0; j < this.objectCount; j++) {
                        // Any other object within 4 pixels below also supports it.
                        if (i != j && overlaps(px, py + 4, 32, 32, this.objX[j], this.objY[j], 32, 32)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // Collide platforms
                    for (int j = 0; j < this.platformCount; j++) {
                        if (overlaps(px, py + 4, 32, 32, this.platformX[j], this.platformY[j], 32, 32)) {
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    // Only a resting, fully aligned object settles; a pushed or animating object
                    // stays an object this tick.
                    if (this.objState[i] == 0 && px % 32 == 0 && py % 32 == 0) {
                        // Landed: put back into the level grid
                        removeObject(i, true);
                        // The arrays shifted, so i stays where it is.
                        changed = true;
                        continue;
                    }
                }
                else {
                    // Drop
                    offsetPlayer(px, py, 0, 4);
                    // The object falls 4 pixels, taking the cursor along if it is on the object.
                    py += 4;
                }

                this.objY[i] = py;
                i++;
            }
            else {
                // Pending objects wait one tick.
                this.objPending[i] = false;
                i++;
            }
        }
        return changed;
    }

    /**
     * Starts crates falling when the cell below is empty and free of objects and platforms. Rows are
     * scanned bottom-up, so a stack is lifted by its lowest crate and the inner loop takes every
     * crate directly above it. Returns true when any crate was lifted.
     */
    private final boolean stackObjects() {
        boolean stacked = false;

        // The bottom row and the outer columns are excluded, so the cells below and beside always
        // exist.
        for (int y = this.levelRows - 2; y > 0; y--) {
            int py = y << 5;
            for (int x = 1; x < this.levelCols - 1; x++) {
                byte tile = this.levelGrid[y][x];
                // A crate with an empty cell below may fall, unless a moving object or a platform
                // occupies that space.
                if (tile >= 25 && tile <= 34 && this.levelGrid[y + 1][x] == 0) {
                    int px = x << 5;
                    // Check if space below is free
                    boolean empty = true;
                    for (int i = 0; empty && i < this.objectCount; i++) {
                        if (overlaps(px, py + 4, 32, 32, this.objX[i], this.objY[i], 32, 32)) {
                            empty = false;
                        }
                    }
                    if (empty) {
                        for (int i = 0; empty && i < this.platformCount; i++) {
                            if (overlaps(px, py + 4, 32, 32, this.platformX[i], this.platformY[i], 32, 32)) {
                                empty = false;
                            }
                        }
                    }
                    // If empty, fall down
                    if (empty) {
                        // Lifted and moved 4 pixels at once, cursor included, so it already counts
                        // as falling.
                        int objIndex = addObject(x, y, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                        offsetPlayer(this.objX[objIndex], this.objY[objIndex], 0, 4);
                        this.objY[objIndex] += 4;
                        // Crates stacked above fall too
                        for (int py2 = y - 1;; py2--) {
                            // Climbs the column until a cell that is not a crate, so every crate
                            // above falls with the lowest.
                            tile = this.levelGrid[py2][x];
                            if (tile >= 25 && tile <= 34) {
                                objIndex = addObject(x, py2, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                                offsetPlayer(this.objX[objIndex], this.objY[objIndex], 0, 4);
                                this.objY[objIndex] += 4;
                                continue;
                            }
                            break;
                        }
                        stacked = true;
                    }
                }
            }
        }
        return stacked;
    }

    // Update hints
    private final void updateHint() {
        // Cycles a highlight over one crate type while the player is not holding a crate. After a
        // quiet period a random type 25..34 is picked. If a crate of that type is in view it is
        // highlighted for 4 ticks; otherwise another pick follows after 12.
        if (this.holding)
            return;
        if (this.hintTimer > 0) {
            this.hintTimer--;

        }
        else {

            // Check if hint is shown
            if (this.hintTile != -1) {
                // The hint ends, and 48 ticks pass before the next pick.
                this.hintShown = false;
                this.hintTile = -1;
                this.hintTimer = 48;

            }
            else {
                // Highlight a random crate type
                boolean found = false;
                this.hintTile = 25 + (Math.abs(this.random.nextInt()) % 10);
                this.hintShown = true;

                // Check if hint is visible
                int sx1 = this.cameraX >> 5;
                int sy1 = this.cameraY >> 5;
                // Visible tiles, clamped to the grid: the same range drawLevel draws.
                int sx2 = sx1 + this.viewCols;
                int sy2 = sy1 + this.viewRows;

                // Clamp
                if (sx1 < 0) {
                    sx1 = 0;
                }
                if (sx2 >= this.levelCols) {
                    sx2 = this.levelCols - 1;
                }
                if (sy1 < 0) {
                    sy1 = 0;
                }
                if (sy2 >= this.levelRows)
                    sy2 = this.levelRows - 1;

                // Check tiles
                for (int y = sy1; !found && y <= sy2; y++) {
                    for (int x = sx1; !found && x <= sx2; x++) {
                        if (this.levelGrid[y][x] == this.hintTile) {
                            found = true;
                        }
                    }
                }

                // Update timer
                if (found) {
                    this.hintTimer = 4;
                }
                else {
                    this.hintShown = false;
                    this.hintTile = -1;
                    this.hintTimer = 12;
                }
            }
        }
    }

    /**
     * Handles the notice over the level. A positive noticeKind counts down and closes by itself.
     * Otherwise Fire or the left key closes it, and the right key (only with noticeRightKey) closes it
     * with noticeChoice raised by one. After the slide out, choice 0 in a normal game moves on.
     */
    private final boolean updateLevelEnd() {
        if (this.transState == TRANS_NONE) {
            // Check notice timeout
            if (this.noticeKind > 0) {
                // A self-closing notice counts down and slides out at 0.
                if (--this.noticeKind <= 0) {
                    setTransition(false, -1);
                    return true;
                }
            }
            else {
                if (this.softLeft || this.keyFire) {
                    this.keyFire = false;
                    this.softLeft = false;
                    setTransition(false, -1);
                    return true;
                }
                else {
                    if (this.noticeRightKey != null && this.softRight) {
                        this.noticeChoice++;
                        this.softRight = false;
                        setTransition(false, -1);
                        return true;
                    }
                }
            }
        }
        else {
            this.animTimer--;
            if (this.animTimer < 0) {
                this.animTimer = 0;
                if (this.transState == TRANS_OUT) {
                    this.transState = TRANS_NONE;
                    this.showingNotice = false;
                    // The notice's wrapped lines are dropped.
                    this.lineOffsets.removeAllElements();

                    switch (this.screenId) {
                        case 4:
                            switch (this.noticeChoice) {
                                case 0:
                                    // Only the level-end notice (choice 0) advances. The intro
                                    // notice carries -1 and falls through to default.
                                    if (!this.newGame) {
                                        // Extra life every fifth level
                                        if (this.level % 5 == 0) {
                                            this.lives++;
                                        }
                                        // This level's pushes join the total, which becomes the
                                        // saved score.
                                        this.totalPushes += this.levelPushes;
                                        this.saveScore = (short) this.totalPushes;
                                        this.saveLives = (byte) this.lives;
                                        // With more levels left, the slot is saved at the new
                                        // level before it loads, so continue resumes there.
                                        if (this.level < this.packLevels) {
                                            // Next level
                                            this.level++;
                                            this.saveLevel = (byte) this.level;
                                            writeSaveSlot(this.packIndex);
                                            loadLevel(false);
                                        }
                                        else {
                                            // Pack cleared
                                            showLevelCleared();
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;

                    }
                }
                else {
                    this.transState = TRANS_NONE;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Wraps text for the notice, arms a slide in and paints once. kind selects auto-close or key
     * wait, choice is the value updateLevelEnd checks, and rightKey is an optional right soft-key
     * label.
     */
    private final void showNotice(String text, byte kind, int choice, String rightKey) {
        wrapText(text, 4, this.screenWidth - 8, this.panelY - 8);
        this.noticeKind = kind;
        this.noticeChoice = (byte) choice;
        this.noticeRightKey = rightKey;
        this.showingNotice = true;
        // Action 0 means nothing runs when the slide ends.
        setTransition(true, 0);
        refreshScreen();
    }

    private final void updateCamera() {
        if (!this.cameraFixX) {
            // Centres the 32-pixel cursor: playerX 256 with viewW 176 gives 256 + 16 - 88 = 184,
            // which is then clamped to 0..maxCamX.
            this.cameraX = this.playerX + 16 - (this.viewW >> 1);
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
            else if (this.cameraX > this.maxCamX) {
                this.cameraX = this.maxCamX;
            }
            this.parallaxX = this.cameraX >> 1;
        }

        if (!this.cameraFixY) {
            this.cameraY = this.playerY + 16 - (this.viewH >> 1);
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
            else if (this.cameraY > this.maxCamY) {
                this.cameraY = this.maxCamY;
            }
            this.parallaxY = this.cameraY >> 1;
        }
    }

    private final boolean tickBlink() {
        // Flips blinkOn every 16 ticks while not holding and reports each flip for repaint.
        // blinkCounter starts at 0, so the first call flips at once.
        if (!this.holding) {
            this.blinkCounter--;
            if (this.blinkCounter <= 0) {
                this.blinkOn = !this.blinkOn;
                this.blinkCounter = 16;
                return true;
            }
        }
        return false;
    }

    // DRAW GAME

    private final void drawPlayer(Graphics g) {
        // The cursor sheet has two 32-pixel frames side by side; blinkOn selects the one at x 32.
        drawClipped(g, this.cursorSheet, this.blinkOn ? 32 : 0, 0, 32, 32, this.playerX - this.cameraX, this.playerY - this.cameraY);
    }

    private final void drawLevel(Graphics g) {
        // Draw visible part of the level
        int startX = this.cameraX >> 5;
        // Only tiles in view are drawn: the camera position in tiles plus viewCols and viewRows,
        // clamped to the grid.
        int startY = this.cameraY >> 5;
        int endX = startX + this.viewCols;
        int endY = startY + this.viewRows;

        if (startX < 0) {
            startX = 0;
        }
        if (endX >= this.levelCols) {
            endX = this.levelCols - 1;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endY >= this.levelRows) {
            endY = this.levelRows - 1;
        }

        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                byte tile = this.levelGrid[y][x];

                if (tile != 0) {

                    // Codes 1..16 are walls from barSheet, 17..20 fixed tiles from column 320,
                    // 21..24 converters from column 352, and the rest crates in row 0 by type.
                    if (tile <= 16) {
                        // Walls: 8 tiles per row in the bar sheet
                        byte srcTile = (byte) (tile - 1);
                        // Example: code 11 is srcTile 10, which is row 1, column 2, read from (64,
                        // 32).
                        int srcRow = srcTile >> 3;
                        drawClipped(g, this.barSheet, (srcTile - (srcRow << 3)) << 5, srcRow << 5, 32, 32, (x << 5) - this.cameraX, (y << 5) - this.cameraY);
                    }
                    else if (tile <= 20) {
                        drawClipped(g, this.tileSheet, 320, (tile - 17) << 5, 32, 32, (x << 5) - this.cameraX, (y << 5) - this.cameraY);
                    }
                    else if (tile <= 24) {
                        drawClipped(g, this.tileSheet, 352, (tile - 21) << 5, 32, 32, (x << 5) - this.cameraX, (y << 5) - this.cameraY);
                    }

                    else {
                        // Crate, highlighted when it is the hint
                        int srcY = tile == this.hintTile && this.hintShown ? 1 : 0;
                        // The hinted type is drawn from row 1 of the tile sheet.
                        drawClipped(g, this.tileSheet, (tile - 25) << 5, srcY << 5, 32, 32, (x << 5) - this.cameraX, (y << 5) - this.cameraY);
                    }

                }
            }
        }

        // Draw platforms
        for (int i = 0; i < this.platformCount; i++) {
            // Platforms use column 384, with row 1 for up and down movers.
            byte type = this.platformKind[i];
            int srcY = (type == 0 || type == 1 /* up or down */) ? 32 : 0;
            drawClipped(g, this.tileSheet, 384, srcY, 32, 32, this.platformX[i] - this.cameraX, this.platformY[i] - this.cameraY);
        }

        // Draw objects
        for (int i = 0; i < this.objectCount; i++) {
            byte type = this.objType[i];
            byte state = this.objState[i];

            // Objects made from fixed tiles 17..20 use crate art 0..3.
            byte srcX = type >= 25 && type <= 34 ? (byte) (type - 25) : (byte) (type + 8 - 25);
            // Vanishing, changing and reappearing objects take rows 1..3 by sub >> 2; sub 7 gives
            // row 2.
            int srcY = state == 4 || state == 5 || state == 6 ? (1 + (this.objSub[i] >> 2)) : 0;
            drawClipped(g, this.tileSheet, srcX << 5, srcY << 5, 32, 32, this.objX[i] - this.cameraX, this.objY[i] - this.cameraY);
        }
    }

    private final void drawTextEntry(Graphics g) {

        // Lays out the title, input field, character table, delete-row label and soft keys,
        // centred vertically above the soft keys.
        int space = 3;
        int gap = 3;
        int y = ((this.panelY - (60 + (this.compactInput ? 2 : 5) * 16 + (this.compactInput ? 4 : 7) * gap + 7)) >> 1);

        drawText(this.promptTitle, g, this.screenWidth >> 1, y, true);
        y += 30;

        // Input field
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The field fits inputLength characters plus 4 pixels on each side: 6 characters give 78.
        int length = 12 * (this.inputLength - 1) + 10 + 4 + 4;
        int x = (this.screenWidth - length) >> 1;

        g.setColor(0x874c0);
        g.fillRect(x + 1, y + 1, length - 2, 18);
        g.setColor(0x81ba7);
        g.drawRect(x, y, length - 1, 19);

        g.setColor(0x7c5cc);
        // Highlight behind the character at the cursor.
        g.fillRect((x + 2) + this.inputCursor * 12, y + 1, 12 + 2, 18);
        drawText(new String(this.inputChars), g, x + 2 + 2, y + 2, false);
        y += 30;

        // Character table
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x874c0);
        // Table width: ten 10-pixel cells with 3-pixel gaps and margins, 133 in all.
        length = 10 * 10 + (10 - 1) * space + space * 2;
        int height = (this.compactInput ? 2 : 5) * 16 + (this.compactInput ? 4 : 7) * gap + 3;
        x = (this.screenWidth - length) >> 1;
        int boxY = y;
        g.fillRect(x, y, length, height);

        // Draw border
        g.setColor(0x81ba7);
        g.drawRect(x, y, length - 1, height - 1);

        // Separator above the delete row
        int lineY = y + (this.compactInput ? 1 : 4) * 16 + (this.compactInput ? 2 : 5) * gap + 1;
        g.drawLine(x, lineY, x + length - 1, lineY);

        // Draw characters
        y = boxY + 1 + gap;
        // Compact entry shows only row 3.
        for (int j = this.compactInput ? 3 : 0; j < 4; j++) {
            int x1 = x + space;
            for (int i = 0; i < 10; i++) {
                drawGlyph(g, x1, y, this.charSets[j].charAt(i));
                x1 += (10 + space);
            }
            y += (16 + gap);
        }

        // Draw cursor
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x7c5cc);
        char c = currentCharacter();
        if (c > '\000') {
            int px = x + (space + this.charCol * (10 + space));
            // Compact rows are drawn from the top of the table, so row 3 moves to the first slot.
            int py = boxY + 1 + gap + (this.compactInput ? this.charRow - 3 : this.charRow) * (16 + gap);
            g.fillRect(px - 2, py - 2, 12 + 2, 16 + 4);
            g.setColor(0x7c5cc);
            g.drawRect(px - 2, py - 2, 12 + 1, 16 + 3);
            drawGlyph(g, px, py, c);
        }

        // Delete row selected
        else {
            g.fillRect(x + 1, lineY + 1, length - 2, 16 + (gap << 1));
            g.setColor(0x7c5cc);
            g.drawRect(x + 1, lineY + 1, length - 3, 16 + (gap << 1) - 1);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The delete-row label is centred inside the delete row.
        drawText(this.texts[8], g, this.screenWidth >> 1, lineY + 1 + gap, true);

        // Draw soft keys
        drawSoftKeys(g, this.texts[1], this.texts[6]);
    }

    /**
     * Opens an existing store without creating it. Returns null when the store is missing or fails
     * to open, showing the read-error dialog unless silent.
     */
    private final RecordStore openStore(String store, boolean silent) {
        RecordStore result = null;
        try {
            result = RecordStore.openRecordStore(store, false);
        }
        catch (Exception ignored) {
            if (!silent) {
                showDialog(this.texts[41], 0, true, true);
            }
        }
        return result;
    }

    /**
     * Closes store and ignores null. A failure shows the write-error dialog unless silent.
     */
    private final void closeStore(RecordStore store, boolean silent) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        }
        catch (Exception ignored) {
            if (!silent) {
                showDialog(this.texts[40], 0, true, true);
            }
        }
    }

    /**
     * Returns true when the store was deleted; a missing store counts as a failure.
     */
    private final boolean deleteStore(String store, boolean silent) {
        try {
            RecordStore.deleteRecordStore(store);
            return true;
        }
        catch (Exception ignored) {
            if (!silent) {
                showDialog(this.texts[40], 0, true, true);
            }
        }
        return false;
    }

    /**
     * Appends a record and returns its ID. A null store or a failure returns -1, and a failure
     * also shows the write-error dialog.
     */
    private final int addRecordData(RecordStore store, byte[] data) {
        if (store == null) {
            return -1;
        }
        try {
            return store.addRecord(data, 0, data.length);
        }
        catch (Exception ignored) {
            showDialog(this.texts[40], 0, true, true);
        }
        return -1;
    }

    /**
     * Returns the record's bytes, or null for a null store or a missing record, with a read-error
     * dialog in the latter case.
     */
    private final byte[] readRecord(RecordStore store, int index) {
        if (store == null) {
            return null;
        }
        byte[] data = null;
        try {
            data = store.getRecord(index);
        }
        catch (Exception ignored) {
            showDialog(this.texts[41], 0, true, true);
        }
        return data;
    }

    /**
     * Replaces an existing record. It cannot create one, so the record ID must already exist.
     */
    private final boolean writeRecord(RecordStore store, int index, byte[] data) {
        if (store == null) {
            return false;
        }
        try {
            store.setRecord(index, data, 0, data.length);
        }
        catch (Exception ignored) {
            showDialog(this.texts[40], 0, true, true);
            return false;
        }
        return true;
    }

    // LEVEL RELATED

    private final boolean isWall(int x, int y) {
        // Cells outside the grid count as not walls.
        if (x < 0 || x >= this.levelCols || y < 0 || y >= this.levelRows) {
            return false;
        }

        byte tile = this.levelGrid[y][x];
        return tile >= 1 && tile <= 16;
    }

    /**
     * Builds a wall code 1..16 from the open sides: left 1, up 2, right 4, down 8, plus 1.
     * Example: open on the left and right gives 1 + 1 + 4 = 6, and a wall enclosed on all sides
     * gives 1.
     */
    private final int tileMask(boolean left, boolean up, boolean right, boolean down) {
        return 1 + ((left ? 1 : 0) * 1 + (up ? 1 : 0) * 2 + (right ? 1 : 0) * 4 + (down ? 1 : 0) * 8);
    }

    // Pick the wall tiles around a cell by their open sides
    private final void updateTileAround(int x, int y) {
        // Recomputes the codes of every wall in the 3-by-3 block around (x, y). A wall code stays
        // in 1..16, so isWall gives the same answer after the update and the result does not
        // depend on visiting order.
        int startY = y - 1;
        for (int py = 0; py < 3; py++) {
            if (startY >= 0 && startY < this.levelRows) {
                int startX = x - 1;
                for (int px = 0; px < 3; px++) {
                    if (startX >= 0 && startX < this.levelCols && isWall(startX, startY)) {
                        this.levelGrid[startY][startX] = (byte) tileMask(!isWall(startX - 1, startY), !isWall(startX, startY - 1), !isWall(startX + 1, startY), !isWall(startX, startY + 1));
                    }
                    startX++;
                }
            }
            startY++;
        }
    }

    /**
     * Visits every cell, so each wall is recomputed up to nine times with the same result.
     */
    private final void updateGridTiles() {
        for (int y = 0; y < this.levelRows; y++) {
            for (int x = 0; x < this.levelCols; x++) {
                updateTileAround(x, y);
            }
        }
    }

    private final boolean turnTile(byte tile, int x, int y, boolean stuckTest) {
        // Marks the piece at (x, y) for removal when it matches tile, either the same crate or a
        // fixed tile 17..20 whose code plus 8 equals the crate (17 matches 25). Returns true if it
        // marked the piece.
        byte t = this.levelGrid[y][x];
        if (t != tile && (t < 17 || t > 20 || (t + 8) != tile)) {
            return false;
        }

        // stuckTest skips neighbours whose own column rides a moving platform.
        if (stuckTest && isStuck(x, y)) {
            return false;
        }

        // A marked piece under the cursor releases the grip and clears left and right, so no push
        // continues.
        if (this.holding && this.playerX == x * 32 && this.playerY == y * 32) {
            this.holding = false;
            this.keyRight = false;
            this.keyLeft = false;
        }

        // State 3 in place, with the grid cell left set. Fixed tiles are flagged static so they do
        // not fall while vanishing.
        addObject(x, y, (byte) 3, (byte) 0, (byte) 0, false, false, t != tile);
        return true;
    }

    /**
     * Converter tiles 21..24 turn an adjacent crate into type tile + 8 (29..32), unless it already
     * has that type. With convert the crate is lifted into a state-5 object that swaps its
     * type. Returns the new type, or -1 when the neighbour is not a converter or already matches.
     */
    private final byte neighborTile(byte type, int x, int y, int dx, int dy, boolean convert) {
        byte tile = this.levelGrid[y + dy][x + dx];
        if (tile >= 21 && tile <= 24 && tile + 8 != type) {
            tile = (byte) (tile + 8);
            if (convert) {
                addObject(x, y, (byte) 5, (byte) 0, tile, true, false, false);
            }
            return tile;
        }

        return -1;
    }

    /**
     * True when the cell beside (x, y) is free of grid tiles, objects and platforms. A cell outside
     * the grid passes the grid test, but objects and platforms are still checked there.
     */
    private final boolean canMoveSideways(int x, int y, boolean left) {
        // Check map
        x += left ? -1 : 1;
        if (x >= 0 && x < this.levelCols && this.levelGrid[y][x] != 0) {
            return false;
        }

        // Check objects
        int px = x << 5;
        int py = y << 5;
        for (int i = 0; i < this.objectCount; i++) {
            if (overlaps(px, py, 32, 32, this.objX[i], this.objY[i], 32, 32)) {
                return false;
            }
        }
        // Check platforms
        for (int i = 0; i < this.platformCount; i++) {
            if (overlaps(px, py, 32, 32, this.platformX[i], this.platformY[i], 32, 32)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a 32-pixel box at (x, y) overlaps no object other than except and no platform.
     * Grid cells are not checked.
     */
    private final boolean isFreeAt(int except, int x, int y) {
        // Check level objects
        for (int i = 0; i < this.objectCount; i++) {
            if (i != except && overlaps(x, y, 32, 32, this.objX[i], this.objY[i], 32, 32)) {
                return false;
            }
        }
        // Check platforms
        for (int i = 0; i < this.platformCount; i++) {
            if (overlaps(x, y, 32, 32, this.platformX[i], this.platformY[i], 32, 32)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rectangle test with inclusive right and bottom edges, so boxes that only touch do not
     * overlap. (0, 0, 32, 32) against (32, 0, 32, 32) gives r1 31 < 32, so false.
     */
    private final boolean overlaps(int x, int y, int w, int h, int ix, int iy, int iw, int ih) {
        int r1 = x + w - 1;
        int r2 = ix + iw - 1;
        int b1 = y + h - 1;
        int b2 = iy + ih - 1;
        if (b1 < iy) {
            return false;
        }
        if (y > b2) {
            return false;
        }
        if (r1 < ix) {
            return false;
        }
        if (x > r2) {
            return false;
        }
        return true;
    }

    /**
     * Lifts grid cell (col, row) into the object arrays, or re-tags the object already lifted from
     * it, and returns the object's index. state is the new state (0 resting or falling, 1 and
     * 2 pushed left or right, 3 marked, 4 vanishing, 5 changing, 6 reappearing). pending is stored
     * as the pending flag and noFall as the static flag. The arrays are sized once by
     * countObjects, so objectCount must stay below their length.
     */
    private final int addObject(int col, int row, byte state, byte sub, byte nextType, boolean updateTile, boolean pending, boolean noFall) {

        byte tile = this.levelGrid[row][col];
        // Check for existing object
        for (int i = 0; i < this.objectCount; i++) {
            // An object already lifted from this cell with the same type is updated instead of
            // duplicated, and the caller's position changes then apply to it.
            if (this.objType[i] == tile && (this.objX[i] >> 5) == col && (this.objY[i] >> 5) == row) {
                // Replace data
                this.objState[i] = state;
                this.objSub[i] = sub;
                this.objPending[i] = pending;
                this.objNextType[i] = nextType;
                this.objStatic[i] = noFall;
                return i;
            }
        }

        // Remove tile
        if (updateTile) {
            // Without updateTile the grid cell keeps the piece, as for marked matches.
            this.levelGrid[row][col] = 0;
        }

        // Insert before objects above it in the same column
        int px = col << 5;
        int py = row << 5;
        int insertIndex = 0;
        for (; insertIndex < this.objectCount; insertIndex++) {
            // The new object is inserted before the first object above it in the same column, so
            // in each pass a column's lower pieces are handled first.
            if (col == (this.objX[insertIndex] >> 5) && py > this.objY[insertIndex]) {
                break;
            }
        }

        // Shift objects
        for (int i = this.objectCount; i > insertIndex; i--) {
            this.objType[i] = this.objType[i - 1];
            this.objState[i] = this.objState[i - 1];
            this.objSub[i] = this.objSub[i - 1];
            this.objPending[i] = this.objPending[i - 1];
            this.objNextType[i] = this.objNextType[i - 1];
            this.objStatic[i] = this.objStatic[i - 1];

            this.objX[i] = this.objX[i - 1];
            this.objY[i] = this.objY[i - 1];
        }
        // Insert object
        this.objType[insertIndex] = tile;
        this.objState[insertIndex] = state;
        this.objSub[insertIndex] = sub;
        this.objPending[insertIndex] = pending;
        this.objNextType[insertIndex] = nextType;
        this.objStatic[insertIndex] = noFall;

        this.objX[insertIndex] = px;
        this.objY[insertIndex] = py;

        this.objectCount++;
        return insertIndex;

    }

    private final void removeObject(int removeIndex, boolean updateLevel) {

        int col = this.objX[removeIndex] >> 5;
        int row = this.objY[removeIndex] >> 5;
        if (updateLevel) {
            // Update level
            this.levelGrid[row][col] = this.objType[removeIndex];
        }
        // Shift objects
        for (int i = removeIndex; i < this.objectCount - 1; i++) {
            this.objType[i] = this.objType[i + 1];
            this.objState[i] = this.objState[i + 1];
            this.objSub[i] = this.objSub[i + 1];
            this.objPending[i] = this.objPending[i + 1];
            this.objNextType[i] = this.objNextType[i + 1];
            this.objStatic[i] = this.objStatic[i + 1];

            this.objX[i] = this.objX[i + 1];
            this.objY[i] = this.objY[i + 1];
        }

        this.objectCount--;

    }
}
