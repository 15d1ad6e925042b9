/*
 * Runs the whole game as one MIDP canvas. run() reschedules itself through callSerially about
 * every 66 ms, paint() turns held keys into per-frame pressed and released masks, and runFrame()
 * steps a state machine kept in the static state field, drawing into a 128x160 back buffer that
 * paint() then copies to the screen. Resources come from .pak files on the classpath: loadPak
 * reads an entry table, seekEntry opens a fresh stream at one entry, and each loader reads the
 * shared resourceStream and closes it. A level is built over several frames by loadStep, and play
 * then runs collectSprites, think, drawWorld and act every frame, with runScript executing level
 * scripts and built-in commands 1000 to 1005. Nearly all state is static and shared, so the order
 * in which methods set and read fields matters, and progress and settings persist in one record
 * through syncRecord.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Resources extends Canvas implements Runnable {
    public static  Random random;
    /**
     * Target that the drawing helpers and runScript use; runFrame sets it to the back buffer's
     * Graphics each frame, and renderTextImage switches Sprite's target away and back around its
     * own drawing.
     */
    public static  Graphics graphics;
    /**
     * Shared by every loader: seekEntry opens it at one .pak entry, the caller reads from it, then
     * closes it and sets it to null so the next seekEntry starts clean.
     */
    public static  InputStream resourceStream;
    /**
     * Counts frames since the current state began. Code that changes state usually resets it to 0,
     * so the new state's first frame sees 1, which most states use for one-time drawing or
     * loading.
     */
    public static  int frameTick = 0;
    /**
     * Camera position in 1/256 pixel, the same scale as player.posX and posY; drawWorld shifts it
     * right by 8 to get whole pixels for the level.
     */
    public static  int cameraX;
    public static  int cameraY;
    /**
     * Sprite the camera, HUD and alerts follow; loadScripts sets it for record type 1, and script
     * op 3 can switch it to another sprite found by id.
     */
    public static  Sprite2 player;
    /**
     * Eleven shades filled by initGame, running from black at index 0 to the ink colour at index
     * 10; menus use index 10 for highlighted text and 6 or 5 for dimmer text.
     */
    public static  int[] fadeColors;
    public static  Level level;
    /**
     * Zero-based current level; it indexes the seven-column per-level tables, the per-level .pak
     * entries and, times three, levelTable.
     */
    public static  int levelIndex;
    /**
     * Sub-step of the current state. In play it also holds 1000 or 1001, set by runScript, which
     * end the level into state 13 (next level) or state 14 (fail wipe).
     */
    public static  int subState;
    /**
     * Path through the title menu, one entry per depth. An entry holds the parent's entry times 16
     * plus the chosen item's 1-based position, so the second item under main item 1 is 0x12 = 18.
     */
    public static  int[] menuPath;
    public static  int menuDepth;
    public static  int menuCursor;
    public static  boolean vibrateOn = true;
    /**
     * Describes the two-option bar of state 23: [0] picks the text pair, [1] and [2] the actions
     * for the two soft keys, [3] the colour, and [4] the state that opened it, which showNotify
     * checks to redraw that screen.
     */
    public static  int[] statusArgs;
    /**
     * Checkpoint set by script op 2; while it is non-null the next loadScripts builds the hero
     * from these values, taking only the first from the level's own record.
     */
    public static  int[] scriptArgs;
    /**
     * Copy of levelStats taken at a checkpoint by script op 2 and copied back by softReset and by
     * resetLevel(false).
     */
    public static  int[] savedStats;
    /**
     * Eight 16-bit values kept in the saved record, all 65535 until something fills them;
     * syncRecord leaves 65535 slots out of the last slot's total.
     */
    public static  int[] recordSlots;
    /**
     * Nine counters for the current level: [0] steps every 16 frames and the HUD shows it as
     * minutes and seconds, [4] counts how often overdrive started, [5] counts retries after
     * failing.
     */
    public static  int[] levelStats;
    /**
     * Five values saved as bytes: [0] levels reached, [1] set once the key sequence unlocks all
     * levels (cleared on every load), [2] level to continue from, [3] set while replaying one
     * level chosen in the menu, [4] a count raised each time the game starts.
     */
    public static  int[] progress;
    /**
     * One byte per character of the unlock sequence; cheatIndex is how many have been matched so
     * far.
     */
    public static  byte[] cheatBuffer = new byte["19371".length()];
    public static  byte cheatIndex;
    /**
     * Meter from 0 to 1000. Outside overdrive it settles to a floor of bank + pendingEnergy, and
     * raiseAlert pushing it past 1000 starts overdrive.
     */
    public static  int energy;
    /**
     * Part of the meter's floor that persists across frames; softReset halves it and
     * resetLevel(false) keeps seven eighths of it.
     */
    public static  int bank;
    /**
     * Part of the floor that collectSprites recomputes from scratch every frame.
     */
    public static  int pendingEnergy;
    public static  boolean overdrive = false;
    public static  boolean alarm = false;
    /**
     * Sprite banks: 0 to 19 come from sprites.pak and 20 is the font from sprites_fonts.pak.
     * runMenuCommand(0) reloads 16 when it is missing and fadeTransition sets 19 to null when it
     * ends.
     */
    public static  Sprite[] spriteBanks;
    /**
     * Four lists of 64 sprites for the current level, created on the first addSpriteToSlot and
     * dropped by resetLevel and softReset; every search walks all four lists in order.
     */
    public static  Sprite2[][] spriteSlots;
    /**
     * Sprites chosen by collectSprites this frame; only the first activeCount entries are
     * meaningful.
     */
    public static  Sprite2[] activeSprites;
    public static  Sprite[] tilesets;
    public static  int activeCount;
    /**
     * Maps a byte value to a frame of the font sprite; text bytes at or beyond the map's length
     * are skipped when measuring and drawing.
     */
    public static  short[][] fontGlyphs;
    /**
     * Per font: [0] spacing added after each glyph, [1] line height, [2] width of a space.
     */
    public static  short[][] fontMetrics;
    /**
     * Last colour drawText put into the font palette, so the palette is rebuilt only when the
     * colour changes; assigning a different value forces the rebuild on the next call.
     */
    public static  int textColor;
    /**
     * Strings of the text bank last loaded by loadTexts, as raw bytes; each loadTexts replaces the
     * whole array, so an index means different text in different banks.
     */
    public static  byte[][] texts;
    /**
     * Image drawn over the menu or the play area. In the menu, setting it to null makes
     * runMenuCommand(10) rebuild the list; in play it is removed once overlayTtl reaches 0.
     */
    public static  Image overlayImage = null;
    public static  Image cacheImage = null;
    /**
     * Frames the in-play overlay has left; drawWorld counts it down by one per frame.
     */
    public static  int overlayTtl;
    public static  int overlayAnchor;
    public static  int overlayX;
    public static  int overlayY;
    /**
     * One more than the highest script id loaded for this level; runScript treats any lower number
     * as a level script.
     */
    public static  int scriptCount;
    /**
     * Each movement and action mask ORs the bits keyToMask gives two keys: 513 = 1 + 512 for key
     * code -1 and '2', 32770 for -2 and '8', 2052 for -3 and '4', 8200 for -4 and '6', 4112 for -5
     * and '5'.
     */
    public static  int keyUpMask = 513;
    public static  int keyDownMask = 32770;
    public static  int keyLeftMask = 2052;
    public static  int keyRightMask = 8200;
    public static  int keyFireMask = 4112;
    /**
     * The single-key masks match keyToMask: 131072 is '0', 256 is '1', 1024 is '3', 16384 is '7'
     * and 65536 is '9'.
     */
    public static  int keyMenuMask = 131072;
    public static  int keyBackMask = 256;
    public static  int keyAuxMask = 1024;
    public static  int keySoftMask = 16384;
    public static  int keyStartMask = 65536;
    /**
     * .pak entry and palette for the two tileset layers; -1 means no tileset and loadTilesets
     * skips the layer. loadStep sets all four to -1 before loadLevel.
     */
    public static  byte tilesetKeyA;
    public static  byte tilesetKeyB;
    public static  byte tilesetSlotA;
    public static  byte tilesetSlotB;
    /**
     * Rows of per-level values, one column per level, written into property 1 of mode-2 sprites:
     * raiseAlert uses row 2, applyOverdrive row 3 for active sprites and row 4 for the sprite it
     * is given.
     */
    public static  short[][] alertTimes = {{87,87,87,87,87,87,86},{89,91,90,89,90,92,89},{96,99,102,97,94,99,93},{98,102,107,98,95,103,94},{101,108,116,99,98,106,96}};
    public static  short[] delayTable = {13,13,13,13,13,13,13};
    public static  short[] cooldownTable = {8,8,8,8,8,8,8};
    public static  short[] speedTable = {5,5,5,5,5,5,5};
    public static  short[] rangeTable = {4,4,4,4,4,4,4};
    public static  short[] decayTable = {5,5,5,5,5,5,5};
    public static  boolean[] solidFlags = {false,false,true,false,false,false,false,true};
    public static  byte[] animLength = {1,2,2,1,1,2,2,2};
    public static  byte[] frameDelay = {5,5,5,5,5,5,5,5};
    /**
     * Per-level shift applied to baseIncome for each counted mode-2 sprite in collectSprites:
     * tierIndex when the sprite's 0x8 flag is clear, tierAlt when set. On level 0 that is 250 >> 2
     * = 62 or 250 >> 5 = 7.
     */
    public static  byte[] tierIndex = {2,3,3,2,2,3,3,3};
    public static  byte[] tierAlt = {5,5,5,5,5,5,5,5};
    /**
     * Per-level base amount for the meter: raiseAlert adds half of it for case 1, all of it for
     * case 2 and a quarter for case 3.
     */
    public static  short[] baseIncome = {250,250,250,300,400,300,300,250};
    /**
     * Per-level change applied to energy each frame while it is above its floor or in overdrive;
     * at -10 a full meter of 1000 drains to 0 in 100 frames.
     */
    public static  byte[] drainRate = {-10,-10,-10,-7,-7,-10,-10,-10};
    /**
     * Text indices of the menu shown now, always one of the menu arrays below; the cursor position
     * plus 1 becomes the menuPath value when an item is chosen.
     */
    public static  byte[] menuItems = null;
    public static  byte[] menuMain = {6,7,8,9,10,5};
    public static  byte[] menuPlay = {12,13,11};
    public static  byte[] menuLevel = {14,11};
    public static  byte[] menuOptions = {23,25,11};
    public static  boolean[] stackableFlags = {false,false,false,false,false,false,true,true,true,false,false,false,false,true};
    /**
     * Three bytes per level: [i*3] is the levels.pak entry and [i*3+2] the second argument to
     * level.load; level 1, for example, reads entry 2 and passes 2.
     */
    public static  byte[] levelTable = {0,1,2,2,1,2,4,1,2,6,1,1,7,1,1,8,1,2,10,1,2};
    /**
     * Five pages as pairs of first text index and line count, e.g. the second page starts at text
     * 10 and has 10 lines.
     */
    public static  byte[] creditPages = {0,10,10,10,20,9,29,9,38,5};
    public static  byte[] creditHeadings = {0,1,4,8,10,13,18,20,24,27,29,32,36,39};
    private Command cmdBlank1 = new Command(" ", Command.SCREEN, 1);
    private Command cmdBlank2 = new Command(" ", Command.SCREEN, 1);
    private Command cmdBlank3 = new Command(" ", Command.SCREEN, 1);
    private Command cmdMenu = new Command("Menu", Command.SCREEN, 1);
    private Command cmdSelect = new Command("Select", Command.SCREEN, 1);
    private static  int savedState;
    private static  int savedSubState;
    private static  int prevState;
    private static  int prevSubState;
    /**
     * Path whose table entryOffsets and entrySizes currently describe; seekEntry always reopens
     * this path.
     */
    public static  String loadedPath;
    public static  int entryCount;
    public static  int[] entryOffsets;
    /**
     * Byte where entry data begins: two bytes of count plus four per offset.
     */
    public static  int dataStart;
    /**
     * Size of each entry as the difference of consecutive offsets; the last entry has no following
     * offset and keeps 0.
     */
    public static  int[] entrySizes;
    private static final Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * When false, drawHud only blanks the two bar areas; script op 4 with id 0 sets or toggles it,
     * and states 13 and 14 clear it while a level ends.
     */
    public static  boolean worldVisible = true;
    public Image hudTopImage;
    public Image hudBottomImage;
    public Sprite2 hudSprite;
    /**
     * Last values drawn into the cached bars: [0] player.timeLeft, [1] the player's 0x8 flag as 0
     * or 1, [2] player.props[5], [3] bank, [4] pendingEnergy, [5] overdrive as 0 or 1, [7]
     * levelStats[0]. -1 in every entry forces both bars to be rebuilt.
     */
    public int[] hudCache = {-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Cursor drawPauseMenu drew on its previous call; -1 makes the next call treat the cursor as
     * moved.
     */
    public int lastMenuCursor;
    /**
     * One pre-rendered image per credit line, as many as the longest page needs.
     */
    public Image[] lineImages;
    public int pageStart;
    public int pageIndex;
    public static  boolean musicOn = true;
    public static  boolean soundOn = true;
    /**
     * Level scripts by id, filled by record type 100 in loadScripts; each holds an opcode at [0]
     * followed by its arguments.
     */
    public static  short[][] scripts = new short[200][];
    /**
     * Makes saveOnExit write the record only once.
     */
    public boolean exited = false;
    /**
     * Key masks: heldKeys is built by the key callbacks, prevKeys is its value at the last paint,
     * pressedKeys and releasedKeys are the bits that appeared or went away since then, and
     * releasePending holds releases of keys not yet seen in prevKeys, applied after one frame.
     */
    public static  int prevKeys;
    public static  int pressedKeys;
    public static  int releasedKeys;
    private static  int heldKeys;
    private static  int releasePending;
    /**
     * Current screen of the state machine in runFrame; -1 makes run() save and end the MIDlet.
     */
    public static  int state;
    public static  int phase;
    public static  long frameStart;
    public static  boolean paused = false;
    /**
     * Every frame is drawn here through backGraphics and paint copies it to the screen in one
     * call. Screens that draw only on their first frame rely on this image keeping its contents
     * between frames.
     */
    public Image backBuffer = Image.createImage(128, 160);
    public Graphics backGraphics = backBuffer.getGraphics();

    /**
     * Runs when the canvas is hidden: it marks the game paused so paint skips frames, folds state
     * 17 into play, and moves play to the pause menu (state 16) unless a level is ending. In other
     * states subState is cleared so the current screen starts over when it comes back.
     */
    public void hideNotify() {
        savedState = state;
        savedSubState = phase;
        paused = true;
        if(state == 17) {
            state = 12;
            level.dirty = true;
        }
        if(state == 12) {
            if(subState == 0) {
                state = 16;
            }
        } else {
            subState = 0;
        }
        pauseMusic();
    }

    /**
     * Runs when the canvas returns: it clears the pause, forces the level to redraw, and clears
     * all key masks so a key held across the switch is not read as a new press.
     */
    public void showNotify() {
        if(paused) {
            paused = false;
            Display.getDisplay(cMIDlet.midlet).setCurrent(this);
            resumeMusic();
        }
        prevState = state;
        prevSubState = phase;
        Sprite.setGraphics(graphics);
        if(level != null) {
            level.dirty = true;
        }
        // For the two-option bar, statusArgs[4] redraws the screen that opened it: the title menu
        // for 11, the pause box for 16, and for 14 it restarts the fail wipe, which opens the bar
        // again.
        if(state == 23) {
            if(statusArgs[4] == 11) {
                runMenuCommand(2);
                runMenuCommand(10);
            }
            if(statusArgs[4] == 16) {
                drawPauseMenu(2);
            }
            if(statusArgs[4] == 14) {
                state = 14;
            }
        }
        frameTick = 0;
        overlayImage = null;
        releasePending = 0;
        heldKeys = 0;
        releasedKeys = 0;
        pressedKeys = 0;
        prevKeys = 0;
        repaint();
    }

    // Reads the entry table of a .pak file; the same path object is not read twice.
    public static  boolean loadPak(final String s) {
        // Compares references, so only a call with the same String object skips the read; string
        // literals of the same text are the same object.
        if(s == loadedPath) {
            return true;
        }
        loadedPath = s;
        try {
            // Called on the String's class, so a path starting with '/' is resolved from the root
            // of the classpath.
            resourceStream = loadedPath.getClass().getResourceAsStream(s);
            // Header: 16-bit little-endian entry count, then one 32-bit little-endian offset per
            // entry, relative to dataStart. Three entries, for example, give dataStart = 2 + 12 =
            // 14.
            entryCount = ((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
            dataStart = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for(int i = 0; i < entryCount; ++i) {
                entryOffsets[i] = ((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8 | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24);
                // Each offset fixes the size of the entry before it, e.g. offsets 0, 40 and 100
                // give sizes 40 and 60.
                if(i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Opens a new stream on loadedPath and skips to entry n; the caller must close it. An index
     * outside the table, or a failing open, leaves resourceStream as it was.
     */
    public static  void seekEntry(final int n) {
        if(n < 0 || n >= entryCount) {
            return;
        }
        try {
            resourceStream = loadedPath.getClass().getResourceAsStream(loadedPath);
            resourceStream.skip(entryOffsets[n] + dataStart);
        } catch(Exception ex) {
        }
    }

    /**
     * Sets up a new session after the sound question: it builds the fade shades and per-session
     * arrays, loads action set 0, sound and font, and reads the saved record.
     */
    public  void initGame(final Graphics graphics) {
        fadeColors = new int[11];
        // Share of black falls from 100 percent at i = 0 to 0 at i = 10, e.g. i = 5 is halfway
        // between the ink colour and black.
        for(int i = 0; i <= 10; ++i) {
            fadeColors[i] = blendColor(-8063348, -16777216, 100 * (10 - i) / 10);
        }
        statusArgs = new int[5];
        random = new Random();
        menuPath = new int[10];
        levelStats = new int[9];
        savedStats = new int[9];
        // recordSlots and progress may already hold values read in state 0, so they are created
        // only when missing.
        if(recordSlots == null) {
            recordSlots = new int[8];
            for(int j = 0; j < 8; ++j) {
                recordSlots[j] = 65535;
            }
        }
        if(progress == null) {
            progress = new int[5];
        }
        levelIndex = 0;
        menuItems = menuMain;
        // One level reached by default; syncRecord(false) below overwrites it when a record
        // exists.
        progress[0] = 1;
        Sprite.setGraphics(graphics);
        // 43 action sets: set 0 loaded here, plus six per level at 1, 8, 15, 22, 29 and 36 +
        // levelIndex for the seven levels, loaded by loadStep and dropped by resetLevel.
        Sprite2.actionData = new byte[43][][];
        loadPak("/actions.pak");
        seekEntry(0);
        Sprite2.loadActions(resourceStream, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {
        }
        initSound();
        loadFont();
        loadFontBanks();
        // the choice made on the title screen wins over the saved settings
        final boolean savedMusic = musicOn;
        final boolean savedSound = soundOn;
        syncRecord(false);
        musicOn = savedMusic;
        soundOn = savedSound;
        // Counts sessions; syncRecord saves it with the other progress bytes.
        ++progress[4];
    }

    /**
     * Steps one frame of the state machine. Each case draws into the back buffer and moves on by
     * setting state and usually resetting frameTick and subState. Every 16th frame it collects
     * garbage and, if free memory is below 50 bytes, releases cached sprite images through command
     * 1003.
     */
    public  void runFrame(final Graphics g) {
        graphics = g;
        ++frameTick;
        Sprite.setGraphics(g);
        if((frameTick & 0xF) == 0x0) {
            System.gc();
            if(Runtime.getRuntime().freeMemory() < 50L) {
                runScript(1003, null);
            }
        }
        switch(state) {
            case 0: {
                // First frame of state 0: reset the saved values, read the record, load the font
                // and boot texts and draw texts[0] centred (anchor 3 is HCENTER plus VCENTER);
                // then wait until frame 16.
                if(frameTick == 1) {
                    recordSlots = new int[8];
                    for(int i = 0; i < 8; ++i) {
                        recordSlots[i] = 65535;
                    }
                    progress = new int[5];
                    progress[0] = 1;
                    syncRecord(false);
                    ++progress[4];
                    Sprite.setGraphics(graphics);
                    loadFont();
                    loadFontBanks();
                    loadTexts(7);
                    graphics.setColor(-16777216);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.fillRect(0, 0, 128, 160);
                    drawText(texts[0], 0, 64, 80, -8063348, 3);
                    break;
                }
                if(frameTick >= 16) {
                    frameTick = 0;
                    state = 1;
                }
                break;
            }
            case 1: {
                // Frame 1 draws texts[1]; the next frame loads all sprite banks and opens the
                // sound question (state 25).
                if(frameTick == 1) {
                    Sprite.setGraphics(graphics);
                    graphics.setColor(-16777216);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.fillRect(0, 0, 128, 160);
                    drawText(texts[1], 0, 64, 80, -8063348, 3);
                    break;
                }
                loadSprites();
                startTitle();
                break;
            }
            // State 5 runs once: initGame, then the intro of state 10, which hands over to the
            // title menu in state 11 when fadeTransition reports it has finished.
            case 5: {
                initGame(g);
                frameTick = 0;
                subState = 0;
                state = 10;
                break;
            }
            case 10: {
                if(fadeTransition(frameTick)) {
                    state = 11;
                    frameTick = 0;
                    subState = 0;
                }
                break;
            }
            case 11: {
                // subState -1, set when the option bar returns to the menu, reloads the menu texts
                // first and resets frameTick; the menu is drawn on the next frame.
                if(subState == -1) {
                    subState = 0;
                    runMenuCommand(-1);
                    break;
                }
                // Only runMenuCommand(0) returns true; it resets the menu and draws the logo, and
                // subState 2 keeps later frames from doing that again.
                if(runMenuCommand(subState)) {
                    subState = 2;
                }
                // On the menu's first frame any loaded level is dropped.
                if(frameTick == 1) {
                    resetLevel(true);
                }
                // Draws the three visible menu lines, rebuilding their image only after something
                // set overlayImage to null.
                runMenuCommand(10);
                // key sequence 1-9-3-7-1 unlocks all levels
                if(pressedKeys != 0 && progress[1] == 0) {
                    int digit;
                    // These bits are keys 1, 3, 7 and 9 in keyToMask, and digit holds the matching
                    // character code so it can be compared with the sequence string. Any other key
                    // gives 0, which never matches and resets the count.
                    if((pressedKeys & 0x100) != 0x0) { digit = 49; }
                    else if((pressedKeys & 0x400) != 0x0) { digit = 51; }
                    else if((pressedKeys & 0x4000) != 0x0) { digit = 55; }
                    else if((pressedKeys & 0x10000) != 0x0) { digit = 57; }
                    else { digit = 0; }
                    // A matching digit is stored and advances cheatIndex; after the fifth,
                    // progress[0] = 7 makes all seven levels choosable and progress[1] stops
                    // further checks.
                    if("19371".charAt(cheatIndex) == digit) {
                        cheatBuffer[cheatIndex++] = (byte)digit;
                        if(cheatIndex >= cheatBuffer.length) {
                            playSound(2, 1, 100, 0);
                            progress[1] = 1;
                            progress[0] = 7;
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }
                // Down and up move the cursor with wrap-around and clear overlayImage so the list
                // is redrawn.
                if((pressedKeys & keyDownMask) != 0x0) {
                    playSound(1, 1, 100, 0);
                    overlayImage = null;
                    if(++menuCursor >= menuItems.length) {
                        menuCursor = 0;
                    }
                }
                if((pressedKeys & keyUpMask) != 0x0) {
                    playSound(1, 1, 100, 0);
                    overlayImage = null;
                    if(--menuCursor < 0) {
                        menuCursor = menuItems.length - 1;
                    }
                }
                // Left and right change option values in place. The switch value is the menuPath
                // entry this item would get: 33 and 34 are the first two items under main item 2
                // (sound and vibration texts 23 and 25), and 289 = 18 * 16 + 1 is the level
                // chooser under item 18.
                if((pressedKeys & keyLeftMask) != 0x0) {
                    playSound(1, 1, 100, 0);
                    if(menuDepth > 0) {
                        overlayImage = null;
                        switch(menuCursor + 1 + menuPath[menuDepth - 1] * 16) {
                            case 33: {
                                soundOn = !soundOn;
                                break;
                            }
                            case 34: {
                                vibrateOn = !vibrateOn;
                                break;
                            }
                            case 97:
                            case 289: {
                                // The level choice wraps within the progress[0] levels reached,
                                // e.g. with 3 reached, left from 0 goes to 2.
                                if(--levelIndex < 0) {
                                    levelIndex = progress[0] - 1;
                                }
                                break;
                            }
                            case 544: {
                                musicOn = !musicOn;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                if((pressedKeys & keyRightMask) != 0x0) {
                    playSound(1, 1, 100, 0);
                    if(menuDepth > 0) {
                        overlayImage = null;
                        switch(menuCursor + 1 + menuPath[menuDepth - 1] * 16) {
                            case 33: {
                                soundOn = !soundOn;
                                break;
                            }
                            case 34: {
                                vibrateOn = !vibrateOn;
                                break;
                            }
                            case 97:
                            case 289: {
                                if(++levelIndex >= progress[0]) {
                                    levelIndex = 0;
                                }
                                break;
                            }
                            case 544: {
                                musicOn = !musicOn;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                // Fire or bit 0x200000 (key code -6 or '*') selects the item under the cursor.
                if((pressedKeys & (keyFireMask | 0x200000)) != 0x0) {
                    overlayImage = null;
                    // the menu path encodes each level of the menu as a hex digit
                    menuPath[menuDepth] = menuCursor + 1;
                    if(menuDepth > 0) {
                        menuPath[menuDepth] += menuPath[menuDepth - 1] * 16;
                    }
                    // Clearing the next entry makes a submenu opened here start with its cursor at
                    // 0, as the code after the switch shows.
                    menuPath[menuDepth + 1] = 0;
                    // Marks the title menu as the screen to redraw if the option bar opened below
                    // is hidden and shown again.
                    statusArgs[4] = 11;
                    // 1 to 6 are main-menu items, 17 and 18 the items under 1, 33 and 34 under 2,
                    // 289 the level chooser under 18. Any other value, such as the last item (text
                    // 11) of each submenu, reaches default and goes back one level.
                    switch(menuPath[menuDepth]) {
                        case 1: {
                            menuItems = menuPlay;
                            resetLevel(true);
                            break;
                        }
                        case 2: {
                            menuItems = menuOptions;
                            break;
                        }
                        case 3: {
                            state = 21;
                            frameTick = 0;
                            subState = 0;
                            break;
                        }
                        case 4: {
                            state = 20;
                            frameTick = 0;
                            subState = 0;
                            break;
                        }
                        // Main item 5 saves and opens the option bar with texts 0 and 1; one key
                        // runs action 1 (save and leave through state 24), the other action 2
                        // (back to the menu).
                        case 5: {
                            syncRecord(true);
                            state = 23;
                            frameTick = 0;
                            statusArgs[0] = 0;
                            statusArgs[1] = 1;
                            statusArgs[2] = 2;
                            statusArgs[3] = fadeColors[10];
                            break;
                        }
                        // Main item 6 resumes normal play at the level saved in progress[2].
                        case 6: {
                            subState = 0;
                            resetLevel(true);
                            progress[3] = 0;
                            levelIndex = progress[2];
                            runScript(1003, null);
                            state = 15;
                            frameTick = 0;
                            break;
                        }
                        // First item under 1 starts normal play from level 0.
                        case 17: {
                            runScript(1003, null);
                            progress[3] = 0;
                            state = 15;
                            frameTick = 0;
                            levelIndex = 0;
                            subState = 0;
                            break;
                        }
                        // Second item under 1 opens the level chooser and marks single-level play,
                        // so finishing a level does not advance levelIndex.
                        case 18: {
                            progress[3] = 1;
                            menuItems = menuLevel;
                            break;
                        }
                        // The toggles lower menuDepth so that the increment after the switch
                        // leaves the menu where it is.
                        case 33: {
                            --menuDepth;
                            soundOn = !soundOn;
                            stopMusic();
                            break;
                        }
                        case 34: {
                            --menuDepth;
                            vibrateOn = !vibrateOn;
                            break;
                        }
                        // Starting the chosen level; images are released before loading.
                        case 97:
                        case 289: {
                            runScript(1003, null);
                            state = 15;
                            frameTick = 0;
                            break;
                        }
                        // Saves, then state 18 returns straight to the title menu.
                        case 256: {
                            syncRecord(true);
                            state = 18;
                            frameTick = 0;
                            break;
                        }
                        case 544: {
                            --menuDepth;
                            musicOn = !musicOn;
                            break;
                        }
                        // Going back: at the top level depth becomes -1 so the increment below
                        // gives 0 and the main menu. Otherwise depth drops twice, so after the
                        // increment the parent's entry sits at menuDepth and its low hex digit
                        // puts the cursor back on the item that opened the submenu.
                        default: {
                            playSound(3, 1, 100, 1);
                            --menuDepth;
                            if(menuDepth <= 0) {
                                menuDepth = -1;
                                menuItems = menuMain;
                                break;
                            }
                            syncRecord(true);
                            switch(menuPath[--menuDepth]) {
                                case 1: {
                                    menuItems = menuPlay;
                                    break;
                                }
                                case 2: {
                                    menuItems = menuOptions;
                                    break;
                                }
                                default: {
                                    menuItems = menuMain;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // After any choice depth moves down one. An existing entry there gives the
                    // cursor from its low hex digit, e.g. 0x12 puts it on the second item; a fresh
                    // submenu starts at 0, except after main item 5, where the cursor stays.
                    playSound(2, 1, 100, 0);
                    ++menuDepth;
                    if(menuPath[menuDepth] != 0) {
                        menuCursor = (menuPath[menuDepth] & 0xF) - 1;
                    } else if(menuPath[menuDepth - 1] != 5) {
                        menuCursor = 0;
                    }
                }
                break;
            }
            case 12: {
                // At 66 ms a frame, 16 frames are about one second, which the HUD shows as minutes
                // and seconds.
                if((frameTick & 0xF) == 0x0) {
                    ++levelStats[0];
                }
                // While alarm is set, raiseAlert(3) runs every frame, re-checking the condition
                // and adding a quarter of baseIncome each time it still holds.
                if(alarm) {
                    raiseAlert(player, 3);
                }
                // In overdrive energy drains by drainRate until it reaches 0, ignoring the floor;
                // then overdrive ends and mode-2 sprites in states 3 or 4 are calmed. Outside
                // overdrive it drains toward the floor bank + pendingEnergy and is held there.
                if(overdrive) {
                    if(energy <= 0) {
                        overdrive = false;
                        calmGuards();
                    } else {
                        energy += drainRate[levelIndex];
                    }
                } else if(energy > bank + pendingEnergy) {
                    energy += drainRate[levelIndex];
                } else {
                    energy = bank + pendingEnergy;
                }
                // A floor above 1000 caps the meter by lowering bank and starts overdrive, e.g.
                // bank 900 with pending 200 leaves bank 800.
                if(bank + pendingEnergy > 1000) {
                    energy = 1000;
                    bank = 1000 - pendingEnergy;
                    overdrive = true;
                }
                // When the player leaves the view the camera moves one whole screen: 0x7000 is 112
                // px and 0x7800 is 120 px in 1/256 px.
                if(player.posX - cameraX < 0) {
                    cameraX -= 0x7000;
                }
                if(player.posX - cameraX > 0x7000) {
                    cameraX += 0x7000;
                }
                if(player.posY - cameraY < 0) {
                    cameraY -= 0x7800;
                }
                if(player.posY - cameraY > 0x7800) {
                    cameraY += 0x7800;
                }
                graphics = g;
                Sprite.setGraphics(g);
                // Must run before the loops below, since it rebuilds activeSprites and
                // pendingEnergy for this frame.
                collectSprites();
                // Non-zero level.pendingX or pendingY re-targets the active mode-2 sprites:
                // applyOverdrive in overdrive, calmGuards otherwise.
                if(level.pendingX != 0 || level.pendingY != 0) {
                    if(overdrive) {
                        applyOverdrive(player);
                    } else {
                        calmGuards();
                    }
                }
                // Every active sprite thinks before the world and sprites are drawn, and acts only
                // after drawing; sprites with flag 0x20 or in mode 9 skip act.
                for(int i = 0; i < activeCount; ++i) {
                    if(activeSprites[i] != null) {
                        activeSprites[i].think();
                    }
                }
                // The player's ability runs only in mode 1 with flag 0x200 set.
                if(player.mode == 1 && (player.flags & 0x200) != 0x0) {
                    player.useAbility();
                }
                drawWorld();
                for(int i = 0; i < activeCount; ++i) {
                    if(activeSprites[i] != null && (activeSprites[i].flags & 0x20) == 0x0 && activeSprites[i].mode != 9) {
                        activeSprites[i].act();
                    }
                }
                // Command 1000 ends the level at once; command 1001 waits, releasing images on
                // frames 8 and 10, then opens the fail wipe.
                if(subState == 1000) {
                    runScript(1003, null);
                    state = 13;
                    frameTick = 0;
                    worldVisible = false;
                    break;
                }
                if(subState == 1001) {
                    if(frameTick == 8) {
                        runScript(1003, null);
                    }
                    if(frameTick >= 10) {
                        runScript(1003, null);
                        state = 14;
                        frameTick = 0;
                        worldVisible = false;
                    }
                    break;
                }
                // Bit 0x400000 (key code -7 or '#') opens the pause menu.
                if((pressedKeys & 0x400000) != 0x0) {
                    runScript(1003, null);
                    subState = 0;
                    state = 16;
                }
                break;
            }
            case 13: {
                // When the wipe finishes the level is dropped; normal play advances levelIndex,
                // and after the seventh level the ending (state 19) follows instead of the next
                // level.
                if(drawStripeWipe(frameTick)) {
                    resetLevel(true);
                    if(progress[3] == 0) {
                        ++levelIndex;
                    }
                    if(levelIndex >= 7) {
                        state = 19;
                    } else {
                        state = 15;
                    }
                    frameTick = 0;
                    subState = 0;
                }
                break;
            }
            case 14: {
                // After the wipe the option bar offers action 3 (retry from the checkpoint) on one
                // key and action 2 (title menu) on the other; statusArgs[4] = 14 lets showNotify
                // restart the wipe.
                if(drawFailWipe(frameTick)) {
                    state = 23;
                    frameTick = 0;
                    statusArgs[0] = 2;
                    statusArgs[1] = 3;
                    statusArgs[2] = 2;
                    statusArgs[3] = -65536;
                    statusArgs[4] = 14;
                }
                break;
            }
            case 15: {
                // Frame 1 shows the level title and saves; frames 3 to 8 call loadStep(0) to
                // loadStep(5), one load step per frame, and the last step switches to play on a
                // cleared screen.
                if(frameTick == 1) {
                    showLevelIntro();
                    syncRecord(true);
                    break;
                }
                if(loadStep(frameTick - 3)) {
                    System.gc();
                    subState = 0;
                    state = 12;
                    graphics.setColor(-16777216);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.fillRect(0, 0, 128, 160);
                }
                if(frameTick == 2) {
                    syncRecord(true);
                }
                break;
            }
            case 16: {
                // drawPauseMenu's result advances subState: 0 loads texts and resets the cursor, 1
                // waits one frame, 2 draws and returns false so the menu stays there, and after a
                // choice sets 4 the bar area is cleared and play resumes with the level's texts.
                if(drawPauseMenu(subState)) {
                    if(subState == 4) {
                        subState = 0;
                        loadTexts(0 + levelIndex);
                        level.dirty = true;
                        state = 12;
                    } else {
                        ++subState;
                    }
                }
                // The pause menu has six lines, 0 to 5, with wrap-around.
                if((pressedKeys & keyUpMask) != 0x0 && --menuCursor < 0) {
                    menuCursor = 5;
                }
                if((pressedKeys & keyDownMask) != 0x0 && ++menuCursor >= 6) {
                    menuCursor = 0;
                }
                // Left or right toggles only the two on/off lines, 2 (sound) and 3 (vibration).
                if((pressedKeys & (keyLeftMask | keyRightMask)) != 0x0) {
                    switch(menuCursor) {
                        case 2: {
                            soundOn = !soundOn;
                            break;
                        }
                        case 3: {
                            vibrateOn = !vibrateOn;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if((pressedKeys & (keyFireMask | 0x200000)) != 0x0) {
                    textColor = -1;
                    statusArgs[0] = 0;
                    statusArgs[2] = 4;
                    statusArgs[3] = fadeColors[10];
                    switch(menuCursor) {
                        case 0: {
                            loadTexts(0 + levelIndex);
                            subState = 4;
                            break;
                        }
                        case 1: {
                            state = 23;
                            frameTick = 0;
                            statusArgs[1] = 0;
                            break;
                        }
                        case 2: {
                            soundOn = !soundOn;
                            if(!soundOn) {
                                stopMusic();
                            }
                            break;
                        }
                        case 3: {
                            vibrateOn = !vibrateOn;
                            break;
                        }
                        case 4: {
                            state = 23;
                            frameTick = 0;
                            statusArgs[1] = 2;
                            break;
                        }
                        case 5: {
                            state = 23;
                            frameTick = 0;
                            statusArgs[1] = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Clearing the key masks stops the same press from acting again on the next
                    // screen; the save keeps option changes.
                    releasePending = 0;
                    heldKeys = 0;
                    releasedKeys = 0;
                    pressedKeys = 0;
                    prevKeys = 0;
                    syncRecord(true);
                }
                break;
            }
            // waitTransition always returns true, so state 18 goes straight back to the title menu
            // at level 0.
            case 18: {
                if(waitTransition(frameTick)) {
                    state = 11;
                    subState = 0;
                    levelIndex = 0;
                    frameTick = 0;
                }
                break;
            }
            // The ending is followed by the credits, and credits and help both return to the title
            // menu with the cursor reset.
            case 19: {
                if(drawEnding(frameTick)) {
                    state = 20;
                    menuCursor = 0;
                    subState = 0;
                    levelIndex = 0;
                    frameTick = 0;
                }
                break;
            }
            case 20: {
                if(drawCredits(frameTick)) {
                    state = 11;
                    menuCursor = 0;
                    subState = 0;
                    levelIndex = 0;
                    frameTick = 0;
                }
                break;
            }
            case 21: {
                if(drawHelp(frameTick)) {
                    state = 11;
                    menuCursor = 0;
                    subState = 0;
                    levelIndex = 0;
                    frameTick = 0;
                }
                break;
            }
            case 22: {
                // Retry after failing: frame 1 shows the title and frame 2 rebuilds the whole
                // level at once with restartLevel, reusing the tilesets softReset kept.
                if(frameTick == 1) {
                    showLevelIntro();
                    break;
                }
                restartLevel();
                System.gc();
                subState = 0;
                state = 12;
                graphics.setColor(-16777216);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                break;
            }
            case 23: {
                // First frame draws the bar along the bottom edge: a fill 80 percent of the way to
                // black with a 40 percent line above it, texts[statusArgs[0] + 1] anchored
                // bottom-left (36) and texts[statusArgs[0]] bottom-right (40).
                if(frameTick == 1) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(blendColor(statusArgs[3], -16777216, 80));
                    graphics.fillRect(0, 160 - fontMetrics[0][1] - 5, 128, fontMetrics[0][1] + 5);
                    graphics.setColor(blendColor(statusArgs[3], -16777216, 40));
                    graphics.drawLine(0, 160 - fontMetrics[0][1] - 5, 128, 160 - fontMetrics[0][1] - 5);
                    Sprite.setGraphics(graphics);
                    drawOutlinedText(texts[statusArgs[0] + 1], 0, 1, 159, blendColor(statusArgs[3], -16777216, 80), statusArgs[3], 36);
                    drawOutlinedText(texts[statusArgs[0]], 0, 127, 159, blendColor(statusArgs[3], -16777216, 80), statusArgs[3], 40);
                }
                // 0x600000 is either soft-key bit; any other key leaves the bar waiting.
                if((pressedKeys & 0x600000) != 0x0) {
                    playSound(2, 1, 100, 1);
                    overlayImage = null;
                    frameTick = 0;
                    subState = 0;
                    statusArgs[4] = 0;
                    // Only 0x200000 or 0x400000 can be set here. The right soft key or '#' gives
                    // left = 0 and picks statusArgs[1], shown with texts[statusArgs[0]] on the
                    // right. The left soft key or '*' gives 1 and picks statusArgs[2], shown with
                    // texts[statusArgs[0] + 1] on the left.
                    final int left = ((pressedKeys & 0x480000) == 0x0) ? 1 : 0;
                    // The bar is cleared to black before the chosen action runs.
                    graphics.setColor(0);
                    graphics.fillRect(0, 160 - fontMetrics[0][1] - 6, 128, fontMetrics[0][1] + 6);
                    // 0 restarts the level, or with all levels unlocked moves to the next,
                    // wrapping to 0; 1 saves and leaves; 2 returns to the title menu; 3 retries
                    // from the checkpoint and counts it in levelStats[5]; 4 returns to the pause
                    // menu.
                    switch(statusArgs[1 + left]) {
                        case 0: {
                            resetLevel(true);
                            if(progress[1] != 0 && ++levelIndex >= progress[0]) {
                                levelIndex = 0;
                            }
                            state = 15;
                            break;
                        }
                        case 1: {
                            syncRecord(true);
                            state = 24;
                            break;
                        }
                        case 2: {
                            resetLevel(true);
                            state = 11;
                            subState = -1;
                            levelIndex = 0;
                            break;
                        }
                        case 3: {
                            softReset();
                            ++levelStats[5];
                            state = 22;
                            break;
                        }
                        case 4: {
                            level.dirty = true;
                            state = 16;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            case 24: {
                // Draws texts[42] of bank 8 on black; on frame 2 state -1 makes run() save and end
                // the MIDlet.
                if(frameTick == 1) {
                    loadTexts(8);
                }
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawText(texts[42], 0, 64, 53, fadeColors[10], 17);
                if(frameTick == 2) {
                    state = -1;
                }
                break;
            }
            case 25: {
                drawSoundQuestion(g);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens the sound question (state 25) with its texts from bank 9.
     */
    private  void startTitle() {
        menuCursor = 0;
        frameTick = 0;
        state = 25;
        initSound();
        loadTexts(9);
    }

    /**
     * Asks whether to play with sound. If the sound system reports muted the question is skipped
     * at once. Of the two masks only 0x200000 and 0x400000 come from keyToMask: key code -6 or '*'
     * turns music and sound off, -7 or '#' turns them on, and either goes to state 5.
     */
    private  void drawSoundQuestion(final Graphics graphics) {
        boolean chosen = false;
        if(isSoundMuted()) {
            chosen = true;
        } else if((pressedKeys & 0x240000) != 0x0) {
            chosen = true;
            musicOn = false;
            soundOn = false;
        } else if((pressedKeys & 0x480000) != 0x0) {
            chosen = true;
            musicOn = true;
            soundOn = true;
        }
        if(chosen) {
            pressedKeys = 0;
            menuCursor = 0;
            frameTick = 0;
            state = 5;
            // When muted nothing is drawn on the frame that leaves.
            if(isSoundMuted()) {
                return;
            }
        }
        // Layout: a 72 px wide box at (28, 25) holding texts 20 to 22, and two 32x22 key boxes in
        // the bottom corners labelled texts[24] on the left and texts[23] on the right.
        final int keyHeight = 22;
        final int keyWidth = 32;
        final int boxX = 28;
        final int boxY = 25;
        final int boxWidth = 128 - boxX * 2;
        final int boxHeight = 75;
        final int ink = -8063348;
        final int black = -16777216;
        graphics.setColor(black);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(black);
        graphics.fillRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
        graphics.fillRect(3, 157, keyWidth - 2, keyHeight - 2);
        graphics.fillRect(129 - keyWidth - 2, 157, keyWidth - 2, keyHeight - 2);
        graphics.setColor(ink);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        graphics.drawRect(2, 156 - keyHeight, keyWidth - 1, keyHeight - 1);
        graphics.drawRect(128 - keyWidth - 2, 156 - keyHeight, keyWidth - 1, keyHeight - 1);
        drawText(texts[20], 0, 64, 40, ink, 17);
        drawText(texts[21], 0, 64, 60, ink, 17);
        drawText(texts[22], 0, 64, 80, ink, 17);
        final int leftX = keyWidth / 2 + 2;
        final int rightX = 128 - keyWidth / 2 - 1;
        final int labelY = 160 - keyHeight + 4;
        drawText(texts[24], 0, leftX, labelY, ink, 17);
        drawText(texts[23], 0, rightX, labelY, ink, 17);
    }

    /**
     * Draws the play screen: the side margins (8 px on each side of the 112 px view), the level
     * scrolled to the camera, the sprites clipped to the view at (8, 10), the HUD, and any
     * overlay. The camera is read back from the level after scrolling, so the position the level
     * settled on replaces it.
     */
    public  void drawWorld() {
        graphics.fillRect(0, 0, 8, 120);
        graphics.fillRect(120, 0, 8, 120);
        level.scrollTo(cameraX >> 8, cameraY >> 8);
        level.render(graphics);
        cameraX = level.viewX << 8;
        cameraY = level.viewY << 8;
        Sprite.setGraphics(graphics);
        graphics.setClip(8, 10, 112, 120);
        for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] != null) {
                // The offset (viewX - 8) << 8 maps level positions in 1/256 px to the screen,
                // allowing for the 8 px left margin and the 10 px top bar.
                activeSprites[i].draw(level.viewX - 8 << 8, level.viewY - 10 << 8);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        drawHud();
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 160);
        if(overlayImage != null) {
            graphics.setClip(0, 10, 128, 120);
            graphics.drawImage(overlayImage, overlayX, overlayY, overlayAnchor);
            // overlayTtl counts frames; when it reaches 0 the overlay is dropped.
            --overlayTtl;
            if(overlayTtl <= 0) {
                overlayImage = null;
            }
        }
    }

    /**
     * Draws the two HUD bars. The top one shows a time bar, an icon for the player's 0x8 flag and,
     * outside overdrive, the meter; the bottom one shows props[6], seven pips for props[5] and the
     * play time. Parts that change every frame are drawn on top of the cached images afterwards.
     */
    public  void drawHud() {
        if(!worldVisible) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 10);
            graphics.fillRect(0, 130, 128, 10);
            return;
        }
        // the two bars are cached as images and rebuilt only when a shown value changes
        if(player.timeLeft != hudCache[0]) {
            hudCache[0] = player.timeLeft;
            hudTopImage = null;
        }
        // hudCache[1] holds 0 or 1, so multiplying by 8 compares it with the 0x8 flag bit.
        if((player.flags & 0x8) != hudCache[1] * 8) {
            hudCache[1] = ((player.flags & 0x8) != 0x0) ? 1 : 0;
            hudTopImage = null;
        }
        if(bank != hudCache[3]) {
            hudCache[3] = bank;
            hudTopImage = null;
        }
        if(pendingEnergy != hudCache[4]) {
            hudCache[4] = pendingEnergy;
            hudTopImage = null;
        }
        if(overdrive && hudCache[5] == 0 || !overdrive && hudCache[5] != 0) {
            hudCache[5] = (overdrive ? 1 : 0);
            hudTopImage = null;
        }
        if(player.props[5] != hudCache[2]) {
            hudCache[2] = player.props[5];
            hudBottomImage = null;
        }
        if(levelStats[0] != hudCache[7]) {
            hudCache[7] = levelStats[0];
            hudBottomImage = null;
        }
        if(hudTopImage == null) {
            hudSprite.setPos(0, 0);
            hudSprite.sprite.setPalette(0);
            hudTopImage = Image.createImage(112, 8);
            Graphics g = hudTopImage.getGraphics();
            g.setColor(-16777216);
            g.fillRect(0, 0, 112, 8);
            Sprite.setGraphics(g);
            hudSprite.setState(0);
            g.setColor(hudSprite.sprite.currentPalette[2]);
            int[] hpBar = hudSprite.getBounds();
            // Time bar width is timeLeft out of 60 of the bar's bounds, e.g. 30 fills half.
            g.fillRect(hpBar[0], hpBar[1], (hpBar[2] - hpBar[0]) * hudCache[0] / 60, hpBar[3] - hpBar[1]);
            hudSprite.paint(0, 0);
            hudSprite.setState((player.flags & 8) == 0x0 ? 2 : 3);
            // -28672 is -112 * 256, the bar width in 1/256 px, as the second icon's paint offset.
            hudSprite.paint(-28672, 0);
            // The meter goes into the cached image only outside overdrive: its length is the floor
            // out of 1000, blended from fadeColors[10] toward -33024 by the same share; a floor of
            // 250 fills a quarter and blends 25 percent.
            if(hudCache[5] == 0) {
                hudSprite.setState(4);
                hudSprite.setPos(14336, 0);
                int[] bar = hudSprite.getBounds();
                int charge = hudCache[3] + hudCache[4];
                g.setColor(blendColor(fadeColors[10], -33024, 100 * charge / 1000));
                g.fillRect(bar[0], bar[1], (bar[2] - bar[0]) * charge / 1000, bar[3] - bar[1]);
                hudSprite.paint(0, 0);
                hudSprite.setPos(0, 0);
            }
        }
        if(hudBottomImage == null) {
            hudSprite.setPos(0, 0);
            hudSprite.sprite.setPalette(0);
            hudBottomImage = Image.createImage(112, 8);
            Graphics g = hudBottomImage.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 112, hudBottomImage.getHeight());
            Sprite.setGraphics(g);
            hudSprite.setState(5);
            hudSprite.paint(-512, -hudBottomImage.getHeight() << 8);
            // props[6] is drawn as a number just below the icon, right-aligned at x 0 (anchor 36).
            drawString("" + player.props[6], 0, 0, Sprite.h + 1, fadeColors[10], 36);
            hudSprite.setState(6);
            // props[5] filled pips (state 6) then empty pips (state 7) up to seven, 3 px apart
            // from 8 px in; a props[5] above 7 draws more filled pips and no empty ones.
            for(int i = 0; i < hudCache[2]; i++) {
                hudSprite.paint(-(i * 3 + 8) << 8, -hudBottomImage.getHeight() << 8);
            }
            hudSprite.setState(7);
            for(int i = hudCache[2]; i < 7; i++) {
                hudSprite.paint(-(i * 3 + 8) << 8, -hudBottomImage.getHeight() << 8);
            }
            textColor = 0;
            // Drawn as "mm:" right-aligned at x 57 and ":ss" left-aligned at x 56, so the two
            // colons overlap; 75 shows "01:15".
            int minutes = hudCache[7] / 60;
            int seconds = hudCache[7] % 60;
            drawString((minutes < 10 ? "0" + minutes : "" + minutes) + ":", 0, 57, 1, fadeColors[10], 24);
            drawString(":" + (seconds < 10 ? "0" + seconds : "" + seconds), 0, 56, 1, fadeColors[10], 20);
            hudSprite.setState(8);
            hudSprite.paint(-28672, -hudBottomImage.getHeight() << 8);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(hudTopImage, 8, 0, 20);
        graphics.drawImage(hudBottomImage, 8, 160 - hudBottomImage.getHeight(), 20);
        // In overdrive the meter blinks between palettes 1 and 2 each frame and shows energy out
        // of 1000.
        if(overdrive) {
            hudSprite.sprite.setPalette(1 + (frameTick & 0x1));
            Sprite.setGraphics(graphics);
            hudSprite.setState(4);
            hudSprite.setPos(16384, 0);
            int[] bar = hudSprite.getBounds();
            graphics.setColor(-65536);
            graphics.fillRect(bar[0], bar[1], (bar[2] - bar[0]) * energy / 1000, bar[3] - bar[1]);
            hudSprite.paint(0, 0);
        } else if(energy > bank + pendingEnergy) {
            Sprite.setGraphics(graphics);
            hudSprite.sprite.setPalette(0);
            hudSprite.setState(4);
            hudSprite.setPos(16384, 0);
            int[] bar = hudSprite.getBounds();
            graphics.setColor(-65536);
            int target = bank + pendingEnergy;
            graphics.fillRect(bar[0] + (bar[2] - bar[0]) * target / 1000, bar[1], (bar[2] - bar[0]) * (energy - target) / 1000, bar[3] - bar[1]);
            hudSprite.paint(0, 0);
        }
        // Below 120, props[7] shows state 1 clipped to (props[7] + 1) / 120 of its width, e.g. 59
        // shows half; at 0 or below nothing is drawn.
        if(player.props[7] < 120) {
            Sprite.setGraphics(graphics);
            hudSprite.sprite.setPalette(3);
            hudSprite.setState(1);
            hudSprite.setPos(8 << 8, 0);
            int[] bar = hudSprite.getBounds();
            if(player.props[7] > 0) {
                int clipW = (bar[2] - bar[0]) * (player.props[7] + 1) / 120;
                graphics.setClip(bar[0], bar[1], clipW, bar[3] - bar[1]);
                hudSprite.paint(0, 0);
            }
        }
    }

    /**
     * Plays the intro for up to 105 frames: four frames of bank 19 side by side in the centre, a
     * 15-line gradient band that rises over frames 1 to 59 and falls over 60 to 104, and palette
     * entry 2 pulsing. Any key after frame 30 ends it early; on finishing it clears the screen and
     * frees bank 19.
     */
    public  boolean fadeTransition(final int n) {
        int line;
        int color = 0;
        final Sprite sprite = spriteBanks[19];
        if(n == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            sprite.selectFrame(0);
            // cameraX and cameraY are borrowed to hold the four-frame width and the height of the
            // image; resetLevel zeroes them before play.
            cameraX = Sprite.w << 2;
            cameraY = Sprite.h;
            Sprite.setGraphics(graphics);
            sprite.palettes[0][2] = -16777216;
            playSound(13, 1, 100, 2);
        }
        if(n < 60) {
            graphics.setClip(128 - cameraX >> 1, 160 - cameraY >> 1, cameraX, cameraY);
            for(line = 0; line < 15; ++line) {
                graphics.setColor(blendColor(0xFF00FF00, -16777216, 100 * line / 15));
                // The band starts at the bottom of the image and moves up one line per frame.
                final int y = (160 - cameraY >> 1) + cameraY - n + line;
                graphics.drawLine(0, y, 128, y);
            }
            graphics.setColor(-16777216);
            final int y = (160 - cameraY >> 1) + cameraY - n + line;
            graphics.drawLine(0, y, 128, y);
        }
        if(n >= 60 && n < 105) {
            graphics.setClip(128 - cameraX >> 1, 160 - cameraY >> 1, cameraX, cameraY);
            for(line = 0; line < 15; ++line) {
                graphics.setColor(blendColor(0xFF00FF00, -16777216, 100 * line / 15));
                final int y = (160 - cameraY >> 1) + (n - 60) - line;
                graphics.drawLine(0, y, 128, y);
            }
            graphics.setColor(-16777216);
            final int y = (160 - cameraY >> 1) + (n - 60) - line;
            graphics.drawLine(0, y, 128, y);
        }
        if(n <= 60) {
            color = -16777216;
        }
        // Colour share rises to 60 percent over 15 frames, odd frames at full and even at three
        // quarters, e.g. n = 70 gives 40 * 3 / 4 = 30 and n = 71 gives 44.
        if(n >= 60 && n < 75) {
            color = blendColor(-16777216, 0xFF00FF00, 60 * (n - 60) / 15 * (3 + (n & 0x1)) / 4);
        }
        // From 75 to 94 the share flickers between 50 and 60 percent.
        if(n >= 75 && n < 95) {
            color = blendColor(-16777216, 0xFF00FF00, 50 + 10 * (n & 0x1));
        }
        // From 95 to 104 the share falls back toward 0, with the same odd and even flicker.
        if(n >= 95 && n < 105) {
            color = blendColor(-16777216, 0xFF00FF00, 60 * (105 - n) / 10 * (3 + (n & 0x1)) / 4);
        }
        sprite.palettes[0][2] = color;
        for(int k = 0; k < 4; ++k) {
            sprite.paint(k, (128 - cameraX >> 1) + (cameraX >> 2) * k, 160 - cameraY >> 1, 0);
        }
        if(n > 30 && pressedKeys != 0 || n > 105) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            spriteBanks[19] = null;
            return true;
        }
        return false;
    }

    /**
     * Title-menu drawing steps: -1 reloads the menu texts, 0 resets the menu and draws the logo
     * from bank 16 (loaded on demand) with the MIDlet version below it, and 10 draws the menu
     * list; other values do nothing. Only 0 returns true.
     */
    public  boolean runMenuCommand(final int n) {
        switch(n) {
            case -1: {
                loadTexts(8);
                frameTick = 0;
                System.gc();
                break;
            }
            case 0: {
                playSound(13, 1, 100, 1);
                syncRecord(true);
                menuItems = menuMain;
                menuCursor = 0;
                menuDepth = 0;
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                loadTexts(8);
                Sprite.setGraphics(graphics);
                if(spriteBanks[16] == null) {
                    loadPak("/sprites.pak");
                    seekEntry(16);
                    spriteBanks[16] = new Sprite();
                    spriteBanks[16].load(resourceStream);
                    spriteBanks[16].reset();
                    try {
                        resourceStream.close();
                        resourceStream = null;
                    } catch(Exception ex) {
                    }
                }
                System.gc();
                spriteBanks[16].selectFrame(0);
                for(int j = 0; j < 4; ++j) {
                    spriteBanks[16].paint(j, 4 + Sprite.w * j, 16, 0);
                }
                // Version text right-aligned (anchor 24) under the right end of the four logo
                // frames.
                drawString("" + cMIDlet.midlet.getAppProperty("MIDlet-Version"), 0, 4 + (Sprite.w << 2), 16 + Sprite.h + 1, fadeColors[5], 24);
                return true;
            }
            case 10: {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(0, 0, 128, 160);
                if(overlayImage == null) {
                    // The list image is five lines tall and is drawn at the bottom centre of the
                    // screen (anchor 33): items take the top three lines and texts[2] sits just
                    // above the bottom.
                    overlayImage = Image.createImage(128, 5 * fontMetrics[0][1]);
                    final Graphics g = overlayImage.getGraphics();
                    Sprite.setGraphics(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    for(int i = 0; i < 3; ++i) {
                        // Previous, current and next items with wrap-around, the middle one
                        // bright; with three items and cursor 0 they are items 2, 0 and 1.
                        final byte item = menuItems[(menuCursor + i + menuItems.length - 1) % menuItems.length];
                        // Text 14 is the level chooser with a two-digit level number; texts 23, 24
                        // and 25 append texts 26 or 27 for the sound, music and vibration
                        // settings.
                        if(item == 14) {
                            drawString("< " + new String(texts[item]) + ((levelIndex + 1 < 10) ? ("0" + (levelIndex + 1)) : ("" + (levelIndex + 1))) + " >", 0, 64, overlayImage.getHeight() - (5 - i) * fontMetrics[0][1], (i == 1) ? fadeColors[10] : fadeColors[6], 1);
                        }
                        else if(item == 23) {
                            drawString(new String(texts[item]) + new String(soundOn ? texts[26] : texts[27]), 0, 64, overlayImage.getHeight() - (5 - i) * fontMetrics[0][1], (i == 1) ? fadeColors[10] : fadeColors[6], 1);
                        }
                        else if(item == 24) {
                            drawString(new String(texts[item]) + new String(musicOn ? texts[26] : texts[27]), 0, 64, overlayImage.getHeight() - (5 - i) * fontMetrics[0][1], (i == 1) ? fadeColors[10] : fadeColors[6], 1);
                        }
                        else if(item == 25) {
                            drawString(new String(texts[item]) + new String(vibrateOn ? texts[26] : texts[27]), 0, 64, overlayImage.getHeight() - (5 - i) * fontMetrics[0][1], (i == 1) ? fadeColors[10] : fadeColors[6], 1);
                        }
                        else {
                            drawText(texts[item], 0, 64, overlayImage.getHeight() - (5 - i) * fontMetrics[0][1], (i == 1) ? fadeColors[10] : fadeColors[6], 1);
                        }
                    }
                    drawText(texts[2], 0, 64, overlayImage.getHeight() - fontMetrics[0][1] - 3, fadeColors[6], 1);
                }
                graphics.drawImage(overlayImage, 64, 160, 33);
                Sprite.setGraphics(graphics);
                hudSprite.setPos(0, 0);
                // -40960 is -160 * 256, the screen height in 1/256 px.
                hudSprite.setState(9);
                hudSprite.paint(0, -40960);
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Pause menu steps: 0 loads bank 9 texts and resets the cursor, 1 waits a frame, 2 draws and
     * returns false so the caller stays on 2, and 4 clears the bottom strip before play resumes.
     * The box is ten lines tall and centred at y 70.
     */
    public  boolean drawPauseMenu(final int n) {
        final int halfHeight = 10 * fontMetrics[0][1] / 2;
        switch(n) {
            case 0: {
                loadTexts(9);
                menuCursor = 0;
                frameTick = 0;
                lastMenuCursor = -1;
                return true;
            }
            case 1: {
                return true;
            }
            case 2: {
                // The box and heading are redrawn whenever the cursor is where it was on the
                // previous call; on a frame where it moved only the new line's highlight is drawn,
                // and the full box follows on the next frame.
                if(lastMenuCursor == menuCursor) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(fadeColors[1]);
                    graphics.fillRect(8, 70 - halfHeight, 112, halfHeight << 1);
                    graphics.setColor(fadeColors[10]);
                    graphics.drawRect(7, 70 - halfHeight, 113, halfHeight << 1);
                    Sprite.setGraphics(graphics);
                    drawText(texts[8], 0, 64, 70 - (halfHeight >> 1), fadeColors[5], 1);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 152, 128, 8);
                    hudSprite.setState(9);
                    hudSprite.paint(0, -40960);
                }
                graphics.setColor(fadeColors[1]);
                // Line i sits at 70 - halfHeight / 2 + i line heights, inside the box.
                graphics.fillRect(8, 70 - (halfHeight >> 1) + menuCursor * fontMetrics[0][1], 112, fontMetrics[0][1] - 1);
                // The two on/off lines append texts 17 or 18 for sound or vibration and are drawn
                // on every call.
                if(menuCursor == 2 || menuCursor == 3) {
                    boolean on;
                    if(menuCursor == 2) {
                        on = soundOn;
                    } else {
                        on = vibrateOn;
                    }
                    drawString(new String(texts[10 + menuCursor]) + new String(on ? texts[17] : texts[18]), 0, 64, 70 - (halfHeight >> 1) + menuCursor * fontMetrics[0][1], fadeColors[10], 1);
                }
                else if(lastMenuCursor == menuCursor) {
                    int idx = menuCursor;
                    if(menuCursor == 1 && progress[1] != 0) {
                        idx = 6;
                    }
                    drawText(texts[10 + idx], 0, 64, 70 - (halfHeight >> 1) + menuCursor * fontMetrics[0][1], fadeColors[10], 1);
                }
                lastMenuCursor = menuCursor;
                return false;
            }
            case 4: {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 152, 128, 8);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Draws black lines one cell height apart, moving down half a pixel per frame, for 20 frames;
     * once n passes 5 plus two cell heights it draws texts 4 and 5 one above and one below y 80
     * and reports done. With 8 px cells that is frame 22.
     */
    public  boolean drawFailWipe(final int n) {
        if(n < 20) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            for(int i = 0; i < 160 / level.cellHeight; ++i) {
                graphics.drawLine(0, n / 2 + i * level.cellHeight, 128, n / 2 + i * level.cellHeight);
            }
        }
        if(n > 5 + level.cellHeight * 2) {
            loadTexts(9);
            Sprite.setGraphics(graphics);
            drawOutlinedText(texts[4], 0, 64, 78, -12648448, -65536, 33);
            drawOutlinedText(texts[5], 0, 64, 82, -12648448, -65536, 17);
            return true;
        }
        return false;
    }

    /**
     * Same as the fail wipe but with vertical lines one cell width apart and texts 6 and 7; it
     * keeps drawing the texts and reports done only after frame 32.
     */
    public  boolean drawStripeWipe(final int n) {
        if(n < 20) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            for(int i = 0; i < 128 / level.cellWidth; ++i) {
                graphics.drawLine(n / 2 + i * level.cellWidth, 0, n / 2 + i * level.cellWidth, 160);
            }
        }
        if(n > 5 + level.cellHeight * 2) {
            loadTexts(9);
            Sprite.setGraphics(graphics);
            drawOutlinedText(texts[6], 0, 64, 78, -16761088, -16711936, 33);
            drawOutlinedText(texts[7], 0, 64, 82, -16761088, -16711936, 17);
        }
        if(n > 32) {
            return true;
        }
        return false;
    }

    public  boolean waitTransition(final int n) {
        return true;
    }

    /**
     * Shows the credit pages one after another. Each page's lines are pre-rendered into lineImages
     * on the page's first frame, then every line slides in from alternating sides, holds, and
     * slides out. Any key after frame 15 ends the credits; after the fifth page it returns true.
     */
    public  boolean drawCredits(final int n) {
        int tick = n;
        if(tick > 15 && pressedKeys != 0) {
            return true;
        }
        if(tick == 1) {
            pageStart = 0;
            // creditPages holds pairs of first text index and line count. The largest count (10),
            // held in pageStart for now, sets how many line images are built.
            for(int i = 0; i < creditPages.length >> 1; ++i) {
                if(creditPages[(i << 1) + 1] > pageStart) {
                    pageStart = creditPages[(i << 1) + 1];
                }
            }
            // Images are created once for the longest page and reused; each page fills only as
            // many as it has lines.
            lineImages = new Image[pageStart];
            for(int j = 0; j < pageStart; ++j) {
                lineImages[j] = Image.createImage(128, fontMetrics[0][1]);
            }
            // From here on, pageStart is the frame on which the current page began.
            pageStart = 1;
            // Credit texts live in bank 10.
            pageIndex = 0;
            loadTexts(10);
            Sprite.setGraphics(graphics);
            graphics.setColor(-16777216);
            graphics.setClip(0, 0, 128, 160);
            graphics.clipRect(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
        }
        // Ten images make each phase 5 * 10 / 2 = 25 frames long, for sliding in, holding and
        // sliding out alike.
        final int length = lineImages.length;
        if(tick == pageStart) {
            final byte lines = creditPages[(pageIndex << 1) + 1];
            for(int k = 0; k < lines; ++k) {
                Sprite.setGraphics(lineImages[k].getGraphics());
                Sprite.g.setColor(-16777216);
                Sprite.g.fillRect(0, 0, 128, 160);
                int color = fadeColors[6];
                for(int l = 0; l < creditHeadings.length; ++l) {
                    // Lines whose text index appears in creditHeadings get the bright colour.
                    if(creditPages[pageIndex << 1] + k == creditHeadings[l]) {
                        color = fadeColors[10];
                        break;
                    }
                }
                // Text 2 gets the MIDlet version appended.
                if(creditPages[pageIndex << 1] + k == 2) {
                    drawString(new String(texts[creditPages[pageIndex << 1] + k]) + cMIDlet.midlet.getAppProperty("MIDlet-Version"), 0, 64, 0, color, 1);
                }
                else {
                    drawText(texts[creditPages[pageIndex << 1] + k], 0, 64, 0, color, 1);
                }
            }
        }
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 160);
        final byte lines = creditPages[(pageIndex << 1) + 1];
        // each line slides in, holds and slides out, one line five frames after the other
        for(int line = 0; line < lines; ++line) {
            if(tick >= pageStart && tick < pageStart + (0 + 5 * length / 2)) {
                // isqrt(128) is 11, so a line starts 25 * 11 = 275 units out and 275 squared over
                // 25 squared puts it 121 px from the centre, easing to 0; even lines come from the
                // left, odd ones from the right.
                final int offset = (pageStart + (0 + 5 * length / 2) - tick) * isqrt(128L);
                final int phase = 5 * length / 2;
                graphics.drawImage(lineImages[line], 64 + offset * offset / (phase * phase) * (((line & 0x1) == 0x0) ? -1 : 1), 80 + (line - (lines >> 1)) * fontMetrics[0][1], 17);
            }
            else if(tick >= pageStart + (0 + 5 * length / 2) && tick < pageStart + (0 + 5 * length / 2 + 5 * length / 2)) {
                graphics.drawImage(lineImages[line], 64, 80 + (line - (lines >> 1)) * fontMetrics[0][1], 17);
            }
            else if(tick >= pageStart + (0 + 5 * length / 2 + 5 * length / 2) && tick < pageStart + (0 + 5 * length / 2 + 5 * length / 2 + 5 * length / 2)) {
                // Leaving mirrors arriving: the offset grows with the square of the frames since
                // the hold ended.
                final int offset = (tick - (pageStart + (0 + 5 * length / 2 + 5 * length / 2))) * isqrt(128L);
                final int phase = 5 * length / 2;
                graphics.drawImage(lineImages[line], 64 - offset * offset / (phase * phase) * (((line & 0x1) == 0x0) ? -1 : 1), 80 + (line - (lines >> 1)) * fontMetrics[0][1], 17);
            }
            else if(line == lines - 1 && tick >= pageStart + (0 + 5 * length / 2 + 5 * length / 2 + 5 * length / 2)) {
                if(++pageIndex >= creditPages.length >> 1) {
                    return true;
                }
                pageStart = n + 1;
                return false;
            }
            tick -= 5;
        }
        Sprite.setGraphics(graphics);
        // Footer texts[43] in the bottom-right corner (anchor 40).
        drawText(texts[43], 0, 128, 160, -16773120, 40);
        return false;
    }

    /**
     * Marks all seven levels as reached, shows three lines of bank 11 centred around y 80, and
     * ends on any key or after 176 frames, about 11.6 seconds at 66 ms a frame.
     */
    public  boolean drawEnding(final int n) {
        if(n == 1) {
            progress[0] = 7;
            loadTexts(11);
            Sprite.setGraphics(graphics);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            for(int i = 0; i < 3; ++i) {
                drawText(texts[0 + i], 0, 64, 80 - fontMetrics[0][1] * (1 - i), fadeColors[10], 1);
            }
        }
        if(pressedKeys != 0) {
            return true;
        }
        if(n > 176) {
            return true;
        }
        return false;
    }

    /**
     * Nine help pages, 0 to 8, drawn on the first frame and on any key press. Right or 0x400000
     * and left or 0x200000 turn pages and stop at the ends, and fire returns true. Each page is
     * texts[33 + page] wrapped to 112 by 60 px and centred; texts 30 and 31 appear only where
     * there is a page in that direction.
     */
    public  boolean drawHelp(final int n) {
        if(n == 1 || pressedKeys != 0) {
            if((pressedKeys & keyRightMask) != 0x0 || (pressedKeys & 0x400000) != 0x0) {
                if(++menuCursor >= 9) {
                    menuCursor = 8;
                } else {
                    frameTick = 0;
                }
            }
            if((pressedKeys & keyLeftMask) != 0x0 || (pressedKeys & 0x200000) != 0x0) {
                if(--menuCursor < 0) {
                    menuCursor = 0;
                } else {
                    frameTick = 0;
                }
            }
            if((pressedKeys & keyFireMask) != 0x0) {
                return true;
            }
            graphics.setColor(-16777216);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            drawText(wrapText(texts[33 + menuCursor], 0, 112, 60), 0, 64, 80, fadeColors[10], 3);
            if(menuCursor != 0) {
                drawText(texts[30], 0, 2, 158, fadeColors[6], 32);
            }
            drawText(texts[32], 0, 64, 2, fadeColors[6], 17);
            if(menuCursor != 8) {
                drawText(texts[31], 0, 126, 158, fadeColors[6], 40);
            }
        }
        return false;
    }

    /**
     * Draws the level title screen: two bands at the top and bottom, texts[28] in the corner,
     * texts[14] with the two-digit level number above y 80 and texts[15 + levelIndex] below it.
     */
    public  void showLevelIntro() {
        playSound(15, 1, 100, 1);
        // In normal play progress[2] remembers the level for continuing. progress[0] counts the
        // levels reached, which bounds the left and right level choice.
        if(progress[3] == 0) {
            progress[2] = levelIndex;
        }
        if(progress[0] < levelIndex + 1) {
            progress[0] = levelIndex + 1;
        }
        // The title texts are in bank 8; the level's own bank is loaded at the end of loadStep.
        loadTexts(8);
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(fadeColors[1]);
        graphics.fillRect(0, 0, 128, 40);
        graphics.fillRect(0, 120, 128, 40);
        graphics.setColor(fadeColors[10]);
        graphics.drawLine(0, 40, 128, 40);
        graphics.drawLine(0, 120, 128, 120);
        spriteBanks[20].setPalette(0);
        drawText(texts[28], 0, 1, 1, fadeColors[5], 20);
        drawString(new String(texts[14]) + ((levelIndex + 1 < 10) ? ("0" + (levelIndex + 1)) : ("" + (levelIndex + 1))), 0, 64, 78, textColor, 33);
        drawText(texts[15 + levelIndex], 0, 66, 80, fadeColors[10], 17);
    }

    /**
     * Reads banks 0 to 19 back to back after one seek to entry 0, so the entries are taken in
     * stored order; the HUD sprite wraps bank 13.
     */
    public  void loadSprites() {
        if(spriteBanks == null) {
            spriteBanks = new Sprite[21];
        }
        if(activeSprites == null) {
            activeSprites = new Sprite2[64];
        }
        loadPak("/sprites.pak");
        seekEntry(0);
        for(int i = 0; i < 20; ++i) {
            spriteBanks[i] = new Sprite();
            spriteBanks[i].load(resourceStream);
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {
        }
        System.gc();
        hudSprite = new Sprite2(spriteBanks[13], -1, null, -1);
    }

    public  void loadFontBanks() {
        if(spriteBanks == null) {
            spriteBanks = new Sprite[21];
        }
        if(activeSprites == null) {
            activeSprites = new Sprite2[64];
        }
        // Only one font bank exists, so the loop runs once and fills slot 20.
        loadPak("/sprites_fonts.pak");
        seekEntry(0);
        for(int i = 0; i < 1; ++i) {
            spriteBanks[20 + i] = new Sprite();
            spriteBanks[20 + i].load(resourceStream);
            spriteBanks[20 + i].reset();
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {
        }
        System.gc();
    }

    /**
     * Loads layer n's tileset, 0 or 1, from tilesets.pak using the entry and palette kept for that
     * layer; it does nothing when the entry is -1 or the level has no layer n.
     */
    public  void loadTilesets(final int n) {
        byte key;
        if(n == 0) {
            key = tilesetKeyA;
        } else {
            key = tilesetKeyB;
        }
        if(tilesets == null) {
            tilesets = new Sprite[2];
        }
        if(key == -1 || n >= level.layers.length) {
            return;
        }
        loadPak("/tilesets.pak");
        seekEntry(key);
        tilesets[n] = new Sprite();
        tilesets[n].load(resourceStream);
        tilesets[n].reset();
        byte slot;
        if(n == 0) {
            slot = tilesetSlotA;
        }
        else {
            slot = tilesetSlotB;
        }
        tilesets[n].setPalette(slot);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {
        }
        resourceStream = null;
        System.gc();
    }

    /**
     * Builds the level's sprites and scripts from its scripts.pak entry, reading records until
     * entrySizes[levelIndex] bytes are used. Old scripts and sprite lists are cleared first, and a
     * read error ends loading with whatever was built so far.
     */
    public  void loadScripts() {
        int read = 0;
        final int[] args = new int[16];
        // Cell sizes are copied before any sprite is created, since sprites are built inside the
        // loop.
        Sprite2.cellWidth = level.cellWidth;
        Sprite2.cellHeight = level.cellHeight;
        scriptCount = 0;
        if(scripts == null) {
            scripts = new short[200][];
        } else {
            scriptCount = 0;
            for(int i = 0; i < 200; ++i) {
                scripts[i] = null;
            }
            System.gc();
        }
        if(spriteSlots != null) {
            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < 64; ++j) {
                    spriteSlots[i][j] = null;
                }
            }
            System.gc();
        }
        loadPak("/scripts.pak");
        seekEntry(levelIndex);
        try {
            // each record: word count, type, then signed 16-bit arguments
            while(read < entrySizes[levelIndex]) {
                // Arguments a record does not carry stay 0. args holds up to 16 of them.
                fillArray(args, 0, null);
                // The word count includes the type word, so a record takes 1 + 2 * count bytes,
                // e.g. count 3 is a type and two arguments in 7 bytes. Words are big-endian here,
                // unlike the little-endian .pak header.
                int count = resourceStream.read() & 0xFF;
                read += (count << 1) + 1;
                final int type = ((resourceStream.read() & 0xFF) << 8) + (resourceStream.read() & 0xFF);
                --count;
                for(int i = 0; i < count; ++i) {
                    args[i] = ((resourceStream.read() & 0xFF) << 8) + (resourceStream.read() & 0xFF);
                    // Sign extension by hand: 0xFFFF gives -(65535 - 65534) = -1 and 0x8000 gives
                    // -32768.
                    if((args[i] & 0x8000) != 0x0) {
                        args[i] = -(65535 - (args[i] - 1));
                    }
                }
                switch(type) {
                    // The hero goes into list 1 and its two params into lists 1 and 3. With a
                    // checkpoint set, the saved arguments replace the record's, except the first.
                    case 1: {
                        final Sprite2 hero = new Sprite2(spriteBanks[0], -1, null, -1);
                        if(scriptArgs == null) {
                            hero.init(type, args);
                        } else {
                            scriptArgs[0] = args[0];
                            hero.init(type, scriptArgs);
                        }
                        addSpriteToSlot(hero, 1);
                        addSpriteToSlot(hero.params[0], 1);
                        addSpriteToSlot(hero.params[1], 3);
                        player = hero;
                        break;
                    }
                    case 2: {
                        new Sprite2(spriteBanks[2], type, args, 2);
                        break;
                    }
                    case 5: {
                        new Sprite2(spriteBanks[5], type, args, 2);
                        break;
                    }
                    case 6: {
                        // Types 6 and 55 take their bank from args[4].
                        new Sprite2(spriteBanks[args[4]], type, args, args[3]);
                        break;
                    }
                    case 10: {
                        new Sprite2(null, type, args, 0);
                        break;
                    }
                    case 11: {
                        new Sprite2(null, type, args, 1);
                        break;
                    }
                    case 12: {
                        new Sprite2(null, type, args, 1);
                        break;
                    }
                    case 50: {
                        new Sprite2(null, type, args, 2);
                        break;
                    }
                    case 51: {
                        new Sprite2(spriteBanks[5], type, args, 2);
                        break;
                    }
                    case 52:
                    case 53:
                    case 54: {
                        new Sprite2(spriteBanks[5], type, args, 0);
                        break;
                    }
                    case 55: {
                        new Sprite2(spriteBanks[args[4]], type, args, 0);
                        break;
                    }
                    case 56: {
                        new Sprite2(spriteBanks[15], type, args, 2);
                        break;
                    }
                    // Type 99 runs a script as soon as it is read, so it sees only scripts loaded
                    // before it.
                    case 99: {
                        runScript(args[0], null);
                        break;
                    }
                    // Type 100 stores script args[0]; lowering count drops the id, leaving the
                    // opcode and its arguments.
                    case 100: {
                        --count;
                        scripts[args[0]] = new short[count];
                        if(scriptCount < args[0] + 1) {
                            scriptCount = args[0] + 1;
                        }
                        for(int i = 0; i < count; ++i) {
                            scripts[args[0]][i] = (short)args[i + 1];
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch(Exception ex) {
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {
        }
        System.gc();
    }

    /**
     * Creates a Level from the levels.pak entry named in levelTable. The 8 and 10 px margins match
     * the side bars and the top HUD the view sits between.
     */
    public  void loadLevel() {
        level = new Level();
        loadPak("/levels.pak");
        seekEntry(levelTable[levelIndex * 3]);
        level.load(resourceStream, levelTable[levelIndex * 3 + 2], 1L);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {
        }
        level.marginX = 8;
        level.marginY = 10;
    }

    /**
     * Drops the level and everything built from it, releases images and clears the HUD cache.
     * fresh clears energy, the checkpoint and all stats; otherwise bank keeps seven eighths (800
     * becomes 700) and stats return to the checkpoint. The level's six action sets are dropped so
     * loadStep reads them again.
     */
    public  void resetLevel(final boolean fresh) {
        cameraY = 0;
        cameraX = 0;
        energy = 0;
        overdrive = false;
        alarm = false;
        level = null;
        tilesets = null;
        overlayImage = null;
        worldVisible = true;
        spriteSlots = null;
        scripts = null;
        runScript(1003, null);
        for(int i = 0; i < hudCache.length; ++i) {
            hudCache[i] = -1;
        }
        if(fresh) {
            bank = 0;
            pendingEnergy = 0;
            scriptArgs = null;
            for(int j = 0; j < 9; ++j) {
                savedStats[j] = 0;
                levelStats[j] = 0;
            }
        }
        else {
            bank -= bank >> 3;
            for(int k = 0; k < 9; ++k) {
                levelStats[k] = savedStats[k];
            }
        }
        Sprite2.actionData[1 + levelIndex] = null;
        Sprite2.actionData[8 + levelIndex] = null;
        Sprite2.actionData[15 + levelIndex] = null;
        Sprite2.actionData[36 + levelIndex] = null;
        Sprite2.actionData[22 + levelIndex] = null;
        Sprite2.actionData[29 + levelIndex] = null;
        System.gc();
    }

    // Loads one part of a level per call; true once the level is ready.
    public  boolean loadStep(final int n) {
        // Step 0 reads the level's action sets: entry 1 + levelIndex always, and the entries at 8,
        // 15, 22, 29 and 36 + levelIndex only when larger than one byte. Steps 1 to 4 load the
        // level, both tilesets and the 112x120 viewport, and step 5 adds scripts, texts and the
        // camera.
        switch(n) {
            case 0: {
                loadPak("/actions.pak");
                seekEntry(1 + levelIndex);
                Sprite2.loadActions(resourceStream, 1 + levelIndex);
                try {
                    resourceStream.close();
                    resourceStream = null;
                } catch(Exception ex) {
                }
                if(entrySizes[8 + levelIndex] > 1) {
                    seekEntry(8 + levelIndex);
                    Sprite2.loadActions(resourceStream, 8 + levelIndex);
                    try {
                        resourceStream.close();
                        resourceStream = null;
                    } catch(Exception ex) {
                    }
                }
                if(entrySizes[15 + levelIndex] > 1) {
                    seekEntry(15 + levelIndex);
                    Sprite2.loadActions(resourceStream, 15 + levelIndex);
                    try {
                        resourceStream.close();
                        resourceStream = null;
                    } catch(Exception ex) {
                    }
                }
                if(entrySizes[22 + levelIndex] > 1) {
                    seekEntry(22 + levelIndex);
                    Sprite2.loadActions(resourceStream, 22 + levelIndex);
                    try {
                        resourceStream.close();
                        resourceStream = null;
                    } catch(Exception ex) {
                    }
                }
                if(entrySizes[29 + levelIndex] > 1) {
                    seekEntry(29 + levelIndex);
                    Sprite2.loadActions(resourceStream, 29 + levelIndex);
                    try {
                        resourceStream.close();
                        resourceStream = null;
                    } catch(Exception ex) {
                    }
                }
                if(entrySizes[36 + levelIndex] > 1) {
                    seekEntry(36 + levelIndex);
                    Sprite2.loadActions(resourceStream, 36 + levelIndex);
                    try {
                        resourceStream.close();
                        resourceStream = null;
                    } catch(Exception ex) {
                    }
                }
                break;
            }
            case 1: {
                tilesetKeyA = -1;
                tilesetKeyB = -1;
                tilesetSlotA = -1;
                tilesetSlotB = -1;
                loadLevel();
                break;
            }
            case 2: {
                loadTilesets(0);
                break;
            }
            case 3: {
                loadTilesets(1);
                break;
            }
            case 4: {
                level.setViewport(112, 120, tilesets);
                break;
            }
            case 5: {
                loadScripts();
                loadTexts(0 + levelIndex);
                clampCamera();
                return true;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Prepares a retry after failing: it drops the level but keeps tilesets and action sets,
     * halves bank and pendingEnergy (600 becomes 300), and restores the checkpoint stats except
     * [5], which counts the retries.
     */
    public  void softReset() {
        cameraY = 0;
        cameraX = 0;
        energy = 0;
        overdrive = false;
        alarm = false;
        level = null;
        overlayImage = null;
        worldVisible = true;
        spriteSlots = null;
        scripts = null;
        bank >>= 1;
        pendingEnergy >>= 1;
        runScript(1003, null);
        for(int i = 0; i < hudCache.length; ++i) {
            hudCache[i] = -1;
        }
        for(int j = 0; j < 9; ++j) {
            if(j != 5) {
                levelStats[j] = savedStats[j];
            }
        }
    }

    /**
     * Rebuilds the level in one frame with the tilesets already loaded; state 22 runs it after
     * softReset.
     */
    public  void restartLevel() {
        loadLevel();
        level.setViewport(112, 120, tilesets);
        loadScripts();
        loadTexts(0 + levelIndex);
        clampCamera();
        System.gc();
    }

    /**
     * Font entry, all 16-bit little-endian: glyph count, a value one less than the size of the
     * character map, three metrics, then for each glyph in turn the character code it draws. Codes
     * no glyph names keep glyph 0.
     */
    public  void loadFont() {
        fontGlyphs = new short[1][];
        fontMetrics = new short[1][3];
        loadPak("/fonts.pak");
        seekEntry(0);
        try {
            for(int i = 0; i < 1; ++i) {
                final short glyphCount = (short)((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
                fontGlyphs[i] = new short[((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8) + 1];
                for(short metric = 0; metric < 3; ++metric) {
                    fontMetrics[i][metric] = (short)((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
                }
                for(short glyph = 0; glyph < glyphCount; ++glyph) {
                    fontGlyphs[i][(resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8] = glyph;
                }
            }
        }
        catch(Exception ex) {
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex2) {
        }
        System.gc();
    }

    /**
     * Text entry, 16-bit little-endian: string count, each string's length, then the bytes of all
     * strings back to back. On a read error texts keeps the strings read so far and the rest stay
     * null.
     */
    public  void loadTexts(final int n) {
        loadPak("/texts.pak");
        seekEntry(n);
        try {
            short count = (short)((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
            texts = new byte[count][];
            short[] lengths = new short[count];
            for(int i = 0; i < count; ++i) {
                lengths[i] = (short)((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
            }
            for(int i = 0; i < count; ++i) {
                byte[] text = new byte[lengths[i]];
                new DataInputStream(resourceStream).readFully(text);
                texts[i] = text;
            }
        }
        catch(Exception ex) {
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex2) {
        }
        System.gc();
    }

    /**
     * Puts the sprite in the first free place of the given list; when all 64 are taken it is not
     * stored. Slot values above 4 are ignored.
     */
    public static  void addSpriteToSlot(final Sprite2 sprite2, final int slot) {
        if(slot > 4) {
            return;
        }
        if(spriteSlots == null) {
            spriteSlots = new Sprite2[4][];
            for(int i = 0; i < 4; ++i) {
                spriteSlots[i] = new Sprite2[64];
            }
        }
        for(int j = 0; j < 64; ++j) {
            if(spriteSlots[slot][j] == null) {
                spriteSlots[slot][j] = sprite2;
                return;
            }
        }
    }

    /**
     * Returns the first sprite with this id in list order, or null; the lists must already exist.
     */
    public static  Sprite2 findSpriteById(final int id) {
        for(int i = 0; i < 4; ++i) {
            final Sprite2[] list = spriteSlots[i];
            for(int j = 0; j < 64; ++j) {
                if(list[j] != null && list[j].id == id) {
                    return list[j];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active sprite, other than the given one, that has any bit of mask set and
     * overlaps its bounds.
     */
    public static  Sprite2 findCollidingSprite(final Sprite2 sprite2, final int mask) {
        final int[] box = sprite2.getBounds();
        for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] != null && (activeSprites[i].flags & mask) != 0x0 && activeSprites[i] != sprite2 && activeSprites[i].overlaps(box)) {
                return activeSprites[i];
            }
        }
        return null;
    }

    /**
     * Clears the sprite from every list that holds it, at most once per list.
     */
    public static  void removeSprite(final Sprite2 sprite2) {
        for(int i = 0; i < 4; ++i) {
            for(int j = 0; j < 64; ++j) {
                if(spriteSlots[i][j] == sprite2) {
                    spriteSlots[i][j] = null;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the active list each frame. Flag 0x4 marks sprites overlapping the 112x120 view,
     * and any sprite with 0x4 or 0x100 becomes active, so 0x100 keeps a sprite working off screen.
     * It also sums pendingEnergy from mode-2 sprites with flag 0x1.
     */
    public  void collectSprites() {
        final int[] view = {level.viewX, level.viewY, level.viewX + 112, level.viewY + 120};
        activeCount = 0;
        pendingEnergy = 0;
        for(int i = 0; i < 4; ++i) {
            final Sprite2[] list = spriteSlots[i];
            for(int j = 0; j < 64; ++j) {
                if(list[j] != null) {
                    if(list[j].overlaps(view)) {
                        list[j].flags |= 0x4;
                    }
                    else {
                        list[j].flags &= ~0x4;
                    }
                    if(list[j].mode == 2 && (list[j].flags & 0x1) != 0x0) {
                        pendingEnergy += baseIncome[levelIndex] >> ((list[j].flags & 0x8) == 0x0 ? tierIndex[levelIndex] : tierAlt[levelIndex]);
                    }
                    if((list[j].flags & 0x104) != 0x0) {
                        activeSprites[activeCount++] = list[j];
                    }
                }
            }
        }
    }

    // Numbers at or above scriptCount are built-in commands, lower ones are level scripts.
    public static  void runScript(int n, Sprite2 sprite) {
        if(n >= scriptCount) {
            switch(n) {
                // 1000 and 1001 do nothing while already in effect, so repeated triggers do not
                // restart the countdown.
                case 1000: {
                    if(subState == 1000) {
                        return;
                    }
                    subState = 1000;
                    frameTick = 0;
                    break;
                }
                case 1001: {
                    if(subState == 1001) {
                        return;
                    }
                    subState = 1001;
                    player.timeLeft = 0;
                    frameTick = 0;
                    break;
                }
                case 1004: {
                    // Falls through into 1002. After adding 1000 energy, the check at the end of
                    // raiseAlert enters overdrive once energy passes 1000.
                    energy += 1000;
                }
                case 1002: {
                    raiseAlert(player, 3);
                    break;
                }
                // Releases the images held by both tilesets and banks 0 to 19, collects garbage,
                // then calls reset on each; it is run before loading or switching screens.
                case 1003: {
                    Sprite.setGraphics(graphics);
                    idleHook();
                    if(tilesets != null) {
                        for(int i = 0; i < 2; ++i) {
                            if(tilesets[i] != null) {
                                tilesets[i].releaseImages();
                            }
                        }
                    }
                    for(int i = 0; i < 20; i++) {
                        if(spriteBanks[i] != null) {
                            spriteBanks[i].releaseImages();
                        }
                    }
                    System.gc();
                    if(tilesets != null) {
                        for(int i = 0; i < 2; ++i) {
                            if(tilesets[i] != null) {
                                tilesets[i].reset();
                            }
                        }
                    }
                    for(int i = 0; i < 20; i++) {
                        if(spriteBanks[i] != null) {
                            spriteBanks[i].reset();
                        }
                    }
                    break;
                }
                // Sets the player's timer to 60, the value that fills the HUD time bar.
                case 1005: {
                    player.setTimer(60, 0, 0);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        // Level scripts: op 0 runs args[1] other scripts listed after it, 1 copies a region of the
        // top layer, 2 sets the checkpoint, 3 switches the player, 4 sets visibility or flags, 5
        // sets a sprite's state, 6 and 7 set bounds and camera, 8 and 42 spawn sprites, 10 and 11
        // play music and sound, 20 shows text.
        short[] args = scripts[n];
        if(args == null) {
            return;
        }
        switch(args[0]) {
            case 0: {
                for(int i = 0; i < args[1]; ++i) {
                    runScript(args[2 + i], sprite);
                }
                break;
            }
            case 3: {
                final Sprite2 found = findSpriteById(args[1]);
                if(found != null) {
                    player = found;
                }
                break;
            }
            case 1: {
                level.layers[level.layers.length - 1].copyRegion(args[1], args[2], args[3], args[4], args[5], args[6]);
                level.dirty = true;
                break;
            }
            case 2: {
                if(scriptArgs == null) {
                    scriptArgs = new int[16];
                }
                // The whole script, opcode included, is copied into the 16-entry checkpoint along
                // with the current stats.
                for(int i = 0; i < args.length; ++i) {
                    scriptArgs[i] = args[i];
                }
                for(int k = 0; k < savedStats.length; ++k) {
                    savedStats[k] = levelStats[k];
                }
                break;
            }
            case 4: {
                // Id 0 means the world itself: 0 shows it, 1 hides it, 2 toggles it.
                if(args[1] == 0) {
                    switch(args[2]) {
                        case 0: {
                            worldVisible = true;
                            return;
                        }
                        case 1: {
                            worldVisible = false;
                            return;
                        }
                        case 2: {
                            worldVisible = !worldVisible;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Otherwise every sprite with that id gets bit 0 cleared (0), set (1) or flipped
                // (2), and any fourth argument is ORed into its flags.
                for(int i = 0; i < 4; ++i) {
                    final Sprite2[] list = spriteSlots[i];
                    for(int j = 0; j < 64; ++j) {
                        final Sprite2 sprite2 = list[j];
                        if(sprite2 != null && sprite2.id == args[1]) {
                            if(args[2] == 0) {
                                sprite2.flags &= ~1;
                            }
                            if(args[2] == 1) {
                                sprite2.flags |= 0x1;
                            }
                            if(args[2] == 2) {
                                sprite2.flags = sprite2.flags & ~1 | (sprite2.flags ^ 1) & 1;
                            }
                            if(args.length > 3) {
                                sprite2.flags |= args[3];
                            }
                        }
                    }
                }
                break;
            }
            case 5: {
                final Sprite2 target = findSpriteById(args[1]);
                if(target != null) {
                    target.pendingAction = -1;
                    target.setState(args[2]);
                }
                break;
            }
            case 6: {
                for(int i = 0; i < 2; ++i) {
                    // Snaps both corners down to whole cells, e.g. with 16 px cells 37 becomes 32.
                    // The stored script changes in place, and snapping again gives the same value.
                    args[1 + (i << 1)] = (short)(args[1 + (i << 1)] / level.cellWidth * level.cellWidth);
                    args[2 + (i << 1)] = (short)(args[2 + (i << 1)] / level.cellHeight * level.cellHeight);
                }
                level.setBounds(args[1], args[2], args[3], args[4]);
                break;
            }
            case 7: {
                args[1] = (short)(args[1] / level.cellWidth * level.cellWidth);
                args[2] = (short)(args[2] / level.cellHeight * level.cellHeight);
                // Snapped to whole cells and scaled to 1/256 px.
                cameraX = args[1] << 8;
                cameraY = args[2] << 8;
                break;
            }
            case 8: {
                final int[] copy = new int[args.length];
                for(int i = 0; i < args.length; ++i) {
                    copy[i] = args[i];
                }
                new Sprite2(spriteBanks[2], 2, copy, 2);
                break;
            }
            case 10: {
                runScript(1003, null);
                playMusic(args[1], args[2], args[3]);
                break;
            }
            case 11: {
                playSound(args[1], args[2], args[3], 4);
                break;
            }
            case 20: {
                // Overlay text is shown only while vibrateOn is set.
                if(!vibrateOn) {
                    break;
                }
                if(overlayImage != null) {
                    overlayImage = null;
                }
                overlayX = args[1];
                overlayY = args[2];
                overlayAnchor = args[6];
                overlayTtl = args[7];
                // 4-bit ARGB expanded to 8 bits per channel
                int color = ((args[4] & 0xF000) >>> 12) * 0x11000000 | ((args[4] & 0xF00) >>> 8) * 0x110000 | ((args[4] & 0xF0) >>> 4) * 0x1100 | (args[4] & 0xF) * 0x11;
                // The text is wrapped to 124 px wide and 80 px of lines, and overlayX is set to 64
                // once the image is built.
                renderTextImage(wrapText(texts[args[3]], 0, 124, 80), 0, color, 0, args[5]);
                overlayX = 64;
                break;
            }
            case 42: {
                Sprite2 sprite2 = new Sprite2(spriteBanks[args[4]], 42, null, args[3]);
                sprite2.setPos(args[1] << 8, args[2] << 8);
                sprite2.setState(args[5]);
                sprite2.timeLeft = args[6];
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Same screen-sized steps as in play, repeated until the player is inside the view, so a level
     * starting far from the origin opens on the right screen.
     */
    public  void clampCamera() {
        if(player == null) {
            return;
        }
        while(player.posX - cameraX < 0) {
            cameraX -= 0x7000;
        }
        while(player.posX - cameraX > 0x7000) {
            cameraX += 0x7000;
        }
        while(player.posY - cameraY < 0) {
            cameraY -= 0x7800;
        }
        while(player.posY - cameraY > 0x7800) {
            cameraY += 0x7800;
        }
    }

    /**
     * Raises the meter for an event at source and starts overdrive once energy passes 1000. Cases
     * 1 and 2 do nothing during overdrive; case 3 sets or clears alarm. levelStats[4] counts each
     * start of overdrive.
     */
    public static  void raiseAlert(final Sprite2 source, final int n) {
        int raised = 0;
        int px = source.posX;
        int py = source.posY;
        switch(n) {
            // Counts when source has flag 0x1000 or any active mode-2 sprite is clear of 0x10001;
            // such sprites with props[5] below 2 within 6 cells across and 2 cells up or down
            // return to their default action. Adds half of baseIncome.
            case 1: {
                if(overdrive) {
                    break;
                }
                if((source.flags & 0x1000) != 0x0) {
                    raised = 1;
                }
                for(int i = 0; i < activeCount; ++i) {
                    if(activeSprites[i] != null && activeSprites[i].mode == 2 && (activeSprites[i].flags & 0x10001) == 0x0) {
                        raised = 1;
                        if(activeSprites[i].getProp(5) < 2) {
                            // Distances in whole pixels; with 16 px cells the reach is 96 px
                            // across and 32 px vertically.
                            int dx = px - activeSprites[i].posX >> 8;
                            int dy = py - activeSprites[i].posY >> 8;
                            if(Math.abs(dx) <= level.cellWidth * 6 && Math.abs(dy) <= level.cellHeight * 2) {
                                activeSprites[i].path = null;
                                activeSprites[i].action = activeSprites[i].defaultAction;
                                activeSprites[i].setProp(1, alertTimes[2][levelIndex]);
                            }
                        }
                    }
                }
                if(raised != 0) {
                    energy += baseIncome[levelIndex] >> 1;
                }
                break;
            }
            // Like case 1 but triggered by flag 0x2000, with no distance limit, and adding all of
            // baseIncome.
            case 2: {
                if(overdrive) {
                    break;
                }
                if((source.flags & 0x2000) != 0x0) {
                    raised = 1;
                }
                for(int i = 0; i < activeCount; ++i) {
                    if(activeSprites[i] != null && activeSprites[i].mode == 2 && (activeSprites[i].flags & 0x10001) == 0x0) {
                        raised = 1;
                        if(activeSprites[i].props[5] < 2) {
                            activeSprites[i].path = null;
                            activeSprites[i].action = activeSprites[i].defaultAction;
                            activeSprites[i].setProp(1, alertTimes[2][levelIndex]);
                        }
                    }
                }
                if(raised != 0) {
                    energy += baseIncome[levelIndex];
                }
                break;
            }
            // Alarm holds while source has 0x2000 or any active sprite has 0x1000 and is clear of
            // 0x10001; each time it holds a quarter of baseIncome is added.
            case 3: {
                if((source.flags & 0x2000) != 0x0) {
                    raised = 1;
                }
                for(int i = 0; i < activeCount; ++i) {
                    if(activeSprites[i] != null && (activeSprites[i].flags & 0x1000) != 0x0 && (activeSprites[i].flags & 0x10001) == 0x0) {
                        raised = 1;
                        break;
                    }
                }
                if(raised != 0) {
                    alarm = true;
                    energy += baseIncome[levelIndex] >> 2;
                } else {
                    alarm = false;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Crossing 1000 clamps the meter, starts overdrive and clears alarm; the sprite in source
        // is set for overdrive first.
        if(energy > 1000) {
            if(!overdrive) {
                ++levelStats[4];
            }
            applyOverdrive(source);
            energy = 1000;
            overdrive = true;
            alarm = false;
        }
    }

    /**
     * In overdrive the given mode-2 sprite, unless in props[5] 4 or -1, returns to its default
     * action with alertTimes[4]; then every active mode-2 sprite clear of 0x10001 and not in
     * props[5] 3, 4 or -1 gets its default action, property 12 = 503 and alertTimes[3].
     */
    public static  void applyOverdrive(final Sprite2 sprite2) {
        if(overdrive && sprite2 != null && sprite2.mode == 2 && (sprite2.flags & 0x10001) == 0x0 && sprite2.props[5] != 4 && sprite2.props[5] != -1) {
            sprite2.path = null;
            sprite2.action = sprite2.defaultAction;
            sprite2.setProp(1, alertTimes[4][levelIndex]);
        }
        for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] != null && activeSprites[i].mode == 2 && (activeSprites[i].flags & 0x10001) == 0x0
                    && activeSprites[i].props[5] != 3 && activeSprites[i].props[5] != 4 && activeSprites[i].props[5] != -1) {
                activeSprites[i].path = null;
                activeSprites[i].action = activeSprites[i].defaultAction;
                activeSprites[i].setProp(12, 503);
                activeSprites[i].setProp(1, alertTimes[3][levelIndex]);
            }
        }
    }

    /**
     * Returns active mode-2 sprites that are in props[5] 3 or 4 and clear of 0x10001 to their
     * default action with property 1 set to 8.
     */
    public static  void calmGuards() {
        for(int i = 0; i < activeCount; i++) {
            if(activeSprites[i] != null && activeSprites[i].mode == 2 && activeSprites[i].props[5] != -1
                    && (activeSprites[i].flags & 0x10001) == 0x0
                    && (activeSprites[i].props[5] == 3 || activeSprites[i].props[5] == 4)) {
                activeSprites[i].path = null;
                activeSprites[i].action = activeSprites[i].defaultAction;
                activeSprites[i].setProp(1, 8);
            }
        }
    }

    /**
     * Sound goes through the single SoundManager.instance; playMusic only prints the track number.
     */
    public  void initSound() {
        SoundManager.instance.init();
    }

    public static  void playSound(int sound, int vol, int count, int interval) {
        SoundManager.instance.play(sound, vol, count, interval);
    }

    public static  void stopMusic() {
        SoundManager.instance.stop();
    }

    public static  void idleHook() {
    }

    public static  void pauseMusic() {
        SoundManager.instance.pause();
    }

    public static  void resumeMusic() {
        SoundManager.instance.resume();
    }

    public static  void runSoundQueue() {
        SoundManager.instance.runQueue();
    }

    public static  boolean isSoundMuted() {
        return SoundManager.instance.isMuted();
    }

    public static  void playMusic(int i, int i1, int i2) {
        System.out.println("playMusic(" + i + ")");
    }

    public static void vibrate(int i, int duration) {
        // Only the duration is used.
        Display.getDisplay(cMIDlet.midlet).vibrate(duration);
    }

    /**
     * Reads or writes the one record of the "SCPT" store: eight slots as 16-bit little-endian
     * pairs, the five progress values, then the sound, music and vibration flags, 24 bytes in all.
     * Errors are swallowed, leaving the fields as they were, and the store is always closed.
     */
    public  void syncRecord(boolean save) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("SCPT", true);
            re = rs.enumerateRecords(null, null, false);

            if(save)
            {
                // last slot holds the sum of the others
                recordSlots[recordSlots.length - 1] = 0;
                // A slot of 65535 adds nothing, e.g. slots 100, 65535 and 50 give 150.
                for(int i = 0; i < recordSlots.length - 1; ++i) {
                    if(recordSlots[i] != 65535) {
                        recordSlots[recordSlots.length - 1] += recordSlots[i];
                    }
                }
                byte[] record = new byte[(recordSlots.length * 2) + progress.length + 3];
                for(int i = 0; i < recordSlots.length; i++) {
                    record[i * 2] = (byte)(recordSlots[i] & 0xFF);
                    record[i * 2 + 1] = (byte)(recordSlots[i] >> 8);
                }
                // Only the low 8 bits of each progress value are kept, and they are read back as
                // signed bytes.
                for(int i = 0; i < progress.length; i++) {
                    record[recordSlots.length * 2 + i] = (byte)progress[i];
                }
                record[(recordSlots.length * 2) + progress.length] = (byte)(soundOn ? 1 : 0);
                record[(recordSlots.length * 2) + progress.length + 1] = (byte)(musicOn ? 1 : 0);
                record[(recordSlots.length * 2) + progress.length + 2] = (byte)(vibrateOn ? 1 : 0);
                // Overwrites the first record if there is one, otherwise adds it.
                if(re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), record, 0, record.length);
                } else {
                    rs.addRecord(record, 0, record.length);
                }
            }
            else {
                try {
                    // With no record, nextRecordId throws InvalidRecordIDException and every field
                    // keeps its default.
                    int id = re.nextRecordId();
                    byte[] data = rs.getRecord(id);
                    System.out.println("   GET " + id);
                    for(int i = 0; i < recordSlots.length; i++) {
                        recordSlots[i] = (data[i * 2] & 0xFF) | (data[i * 2 + 1] & 0xFF) << 8;
                    }
                    for(int i = 0; i < progress.length; i++) {
                        progress[i] = data[recordSlots.length * 2 + i];
                    }
                    soundOn = (data[recordSlots.length * 2 + progress.length] != 0);
                    musicOn = (data[recordSlots.length * 2 + progress.length + 1] != 0);
                    vibrateOn = (data[recordSlots.length * 2 + progress.length + 2] != 0);
                    // The unlock is not kept, so the key sequence must be entered again each
                    // session.
                    progress[1] = 0;
                }
                catch(InvalidRecordIDException x) {}
            }
        }
        catch(Exception x)
        {
        }
        finally
        {
            if(re != null) {
                re.destroy();
                re = null;
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception x2)
                {
                }
                rs = null;
            }
        }
        System.gc();
    }

    /**
     * Integer square root found one result bit at a time over 16 bits, so it is exact for inputs
     * below 2^32; isqrt(128) = 11 because 121 <= 128 < 144.
     */
    public static  final int isqrt(long value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long trial;
            // trial is (2 * root + bit) * bit, the growth of root squared if bit is added; shift
            // tracks log2 of bit.
            if(value >= (trial = ((root << 1) + bit << shift--))) {
                root += bit;
                value -= trial;
            }
        } while((bit >>= 1) > 0L);

        return (int)root;
    }

    // Breaks text into lines no wider than maxWidth, keeping at most maxHeight worth of lines.
    public static byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
        // Each step measures a run of spaces and the word after it. A word that fits is copied
        // into line; a word that does not, a newline or the end flushes line to out with a
        // newline, and the step restarts at the word that did not fit. Output stops after
        // maxHeight / line height lines, e.g. 60 / 10 = 6.
        if(font >= 1) {
            font = 0;
        }
        Sprite sprite = spriteBanks[20 + font];
        short[] glyphs = fontGlyphs[0 + font];
        short[] metrics = fontMetrics[0 + font];
        int lineWidth = 0;
        int lines = 0;
        int maxLines = maxHeight / metrics[1];
        byte[] line = new byte[256];
        // Leaves room for the newlines wrapping can add on top of the input bytes.
        byte[] out = new byte[text.length + text.length / (maxWidth / (metrics[1] - 1))];
        int outPos = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int linePos = 0;
        for(int i = 0; i < text.length; i++) {
            int end = i;
            if(end < text.length && text[end] == 32) {
                spaceWidth = 0;
                for(; end < text.length && text[end] == 32; end++) {
                    spaceWidth += metrics[2];
                }
            }
            if(end < text.length && text[end] != 32 && text[end] != 10) {
                wordWidth = 0;
                wordStart = end;
                for(; end < text.length && text[end] != 32 && text[end] != 10; end++) {
                    if((text[end] & 0xff) < glyphs.length) {
                        sprite.selectFrame(glyphs[text[end] & 0xff]);
                        wordWidth += Sprite.w + metrics[0];
                    }
                }
            }
            if(wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for(int j = i; j < end; j++) {
                    line[linePos++] = text[j];
                }
                if(end < text.length) {
                    i = end - 1;
                }
            }
            if(wordWidth + spaceWidth + lineWidth > maxWidth || end == text.length || text[end] == 10) {
                if(linePos != 0) {
                    // line is zero-filled after each flush, so its first 0 byte marks the end of
                    // the text in it.
                    for(int j = 0; line[j] != 0; j++) {
                        out[outPos++] = line[j];
                    }
                    for(int j = 0; j < 256; j++) {
                        line[j] = 0;
                    }
                    // A word that overflowed restarts the next line at its first byte, dropping
                    // the spaces before it; a newline is skipped by restarting after it.
                    i = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : end;
                    wordWidth = 0;
                    spaceWidth = 0;
                    linePos = 0;
                } else {
                    i = end;
                }
                if(i != text.length) {
                    out[outPos++] = 10;
                }
                lineWidth = 0;
                if(++lines == maxLines) {
                    break;
                }
            }
        }
        byte[] result = new byte[outPos];
        System.arraycopy(out, 0, result, 0, outPos);
        return result;
    }

    // Renders text into overlayImage, with magenta turned transparent.
    public static void renderTextImage(byte[] text, int font, int color, int outlineColor, int anchor) {
        // The image size is the widest line by the number of lines, found from the same glyph
        // widths drawText uses. The anchor places the text's origin inside the image, and an
        // outline adds one pixel on every side.
        if(font >= 1) {
            font = 0;
        }
        Sprite sprite = spriteBanks[20 + font];
        short[] glyphs = fontGlyphs[0 + font];
        short[] metrics = fontMetrics[0 + font];
        int height = metrics[1];
        int lineWidth = 0;
        int maxWidth = 0;
        for(int i = 0; i < text.length; i++) {
            int c = text[i] & 0xff;
            if(c < glyphs.length) {
                if(c == 10) {
                    height += metrics[1];
                    if(lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    lineWidth = 0;
                } else if(c == 32) {
                    lineWidth += metrics[2];
                } else {
                    sprite.selectFrame(glyphs[c]);
                    lineWidth += Sprite.w + metrics[0];
                }
            }
        }
        if(lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        int width = maxWidth;
        if(width <= 0) {
            return;
        }
        int x = 0;
        int y = 0;
        if((anchor & Graphics.RIGHT) != 0) {
            x = width;
        } else if((anchor & Graphics.HCENTER) != 0) {
            x = width >> 1;
        }
        if((anchor & Graphics.BOTTOM) != 0) {
            y = height;
        } else if((anchor & Graphics.VCENTER) != 0) {
            y = height >> 1;
        }
        if(outlineColor != 0) {
            x++;
            y++;
            width += 2;
            height += 2;
        }
        Graphics previous = graphics;
        overlayImage = Image.createImage(width, height);
        int[] pixels = new int[width * height];
        Graphics g = overlayImage.getGraphics();
        // The image starts filled with -65281 so that pixels no glyph touched can be found after
        // drawing.
        g.setColor(-65281);
        g.fillRect(0, 0, width, height);
        Sprite.setGraphics(g);
        if(outlineColor != 0) {
            drawOutlinedText(text, font, x, y, color, outlineColor, anchor);
        } else {
            drawText(text, font, x, y, color, anchor);
        }
        overlayImage.getRGB(pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < width * height; i++) {
            // The fill colour and -524040 become 16777215, which has alpha 0, and createRGBImage
            // with alpha processing keeps them see-through.
            if(pixels[i] == -65281 || pixels[i] == -524040) {
                pixels[i] = 16777215;
            }
        }
        overlayImage = null;
        Sprite.setGraphics(previous);
        overlayImage = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Each char becomes one byte by truncation, so only codes below 256 map to their own glyph.
     */
    public static void drawString(String s, int font, int x, int y, int color, int anchor) {
        byte[] bytes = new byte[s.length()];
        for(int i = 0; i < s.length(); i++) {
            bytes[i] = (byte)s.charAt(i);
        }
        drawText(bytes, font, x, y, color, anchor);
    }

    /**
     * Draws text eight times in outlineColor at the eight surrounding pixel offsets, then once in
     * color.
     */
    public static void drawOutlinedText(byte[] text, int font, int x, int y, int color, int outlineColor, int anchor) {
        // Palette entry 2 gets color squeezed to four bits per channel, e.g. 0xFF336699 becomes
        // 0xF369; it is set back to -16777216 at the end.
        spriteBanks[20 + font].palettes[0][2] = color >>> 16 & 0xf000 | color >>> 12 & 0xf00 | color >>> 8 & 0xf0 | color >>> 4 & 0xf;
        drawText(text, font, x - 1, y - 1, outlineColor, anchor);
        drawText(text, font, x - 1, y, outlineColor, anchor);
        drawText(text, font, x - 1, y + 1, outlineColor, anchor);
        drawText(text, font, x + 1, y - 1, outlineColor, anchor);
        drawText(text, font, x + 1, y, outlineColor, anchor);
        drawText(text, font, x + 1, y + 1, outlineColor, anchor);
        drawText(text, font, x, y - 1, outlineColor, anchor);
        drawText(text, font, x, y + 1, outlineColor, anchor);
        drawText(text, font, x, y, color, anchor);
        spriteBanks[20 + font].palettes[0][2] = -16777216;
    }

    /**
     * Draws byte text with the bitmap font at (x, y) using Graphics anchor bits. The first line's
     * width and the total height set the start, and each line after a newline (10) is aligned
     * again by its own width. Bytes at or past the glyph map are skipped, and 32 advances by the
     * space width.
     */
    public static void drawText(byte[] text, int font, int x, int y, int color, int anchor) {
        if(font >= 1) {
            font = 0;
        }
        Sprite sprite = spriteBanks[20 + font];
        short[] glyphs = fontGlyphs[0 + font];
        short[] metrics = fontMetrics[0 + font];
        int height = metrics[1];
        int firstLineWidth = 0;
        int drawX = x;
        int drawY = y;
        // Palette entry 1 takes the colour, and the cached palette and frame are dropped so the
        // glyphs are drawn in it.
        if(textColor != color) {
            textColor = color;
            sprite.currentPalette = null;
            sprite.frameCache[0] = null;
            sprite.palettes[0][1] = color;
            sprite.setPalette(0);
        }
        for(int i = 0; i < text.length; i++) {
            int c = text[i] & 0xff;
            if(c < glyphs.length) {
                if(c == 10) {
                    height += metrics[1];
                } else if(height == metrics[1]) {
                    if(c == 32) {
                        firstLineWidth += metrics[2];
                    } else {
                        sprite.selectFrame(glyphs[c]);
                        firstLineWidth += Sprite.w + metrics[0];
                    }
                }
            }
        }
        if((anchor & Graphics.RIGHT) != 0) {
            // RIGHT subtracts width - 1, so the line's last pixel column lands on x.
            drawX -= firstLineWidth - 1;
        } else if((anchor & Graphics.HCENTER) != 0) {
            drawX -= firstLineWidth >> 1;
        }
        if((anchor & Graphics.BOTTOM) != 0) {
            drawY -= height;
        } else if((anchor & Graphics.VCENTER) != 0) {
            drawY -= height >> 1;
        }
        for(int i = 0; i < text.length; i++) {
            int c = text[i] & 0xff;
            if(c < glyphs.length) {
                if(c == 32) {
                    drawX += metrics[2];
                } else if(c == 10) {
                    drawX = x;
                    int nextWidth = 0;
                    for(int j = i + 1; j < text.length; j++) {
                        int next = text[j] & 0xff;
                        if(next == 10) {
                            break;
                        }
                        if(next == 32) {
                            nextWidth += metrics[2];
                        } else {
                            sprite.selectFrame(glyphs[next]);
                            nextWidth += Sprite.w + metrics[0];
                        }
                    }
                    if((anchor & Graphics.RIGHT) != 0) {
                        drawX -= nextWidth - 1;
                    } else if((anchor & Graphics.HCENTER) != 0) {
                        drawX -= nextWidth >> 1;
                    }
                    drawY += metrics[1];
                } else {
                    sprite.paint(glyphs[c], drawX, drawY, 0);
                    drawX += Sprite.w + metrics[0];
                }
            }
        }
    }

    // Mixes two ARGB colours; percent is the share of the second.
    public static int blendColor(int from, int to, int percent) {
        // Each channel is mixed separately with integer division, e.g. 25 percent of 0 blended
        // into 200 gives (0 * 25 + 200 * 75) / 100 = 150.
        return (((to >> 24 & 0xff) * percent + (from >> 24 & 0xff) * (100 - percent)) / 100 << 24)
                + (((to >> 16 & 0xff) * percent + (from >> 16 & 0xff) * (100 - percent)) / 100 << 16)
                + (((to >> 8 & 0xff) * percent + (from >> 8 & 0xff) * (100 - percent)) / 100 << 8)
                + ((to & 0xff) * percent + (from & 0xff) * (100 - percent)) / 100;
    }

    /**
     * Sets every element to value, or copies source element by element when source is given;
     * source must be at least as long as target.
     */
    public static void fillArray(int[] target, int value, int[] source) {
        for(int i = 0; i < target.length; i++) {
            if(source == null) {
                target[i] = value;
            } else {
                target[i] = source[i];
            }
        }
    }

    public void saveOnExit() {
        if(!exited) {
            exited = true;
            syncRecord(true);
        }
    }

    /**
     * Repeats set the same bit again, so a held key appears in pressedKeys only on the frame it
     * first shows up.
     */
    public void keyPressed(int keyCode) {
        heldKeys |= keyToMask(keyCode);
    }

    public void keyRepeated(int keyCode) {
        heldKeys |= keyToMask(keyCode);
    }

    public void keyReleased(int keyCode) {
        // a key pressed and released within one frame is cleared after that frame
        if((prevKeys & keyToMask(keyCode)) != 0) {
            heldKeys &= ~keyToMask(keyCode);
        } else {
            releasePending |= keyToMask(keyCode);
        }
    }

    /**
     * Maps key codes to bits: -1 to -5 give 1, 2, 4, 8 and 16, -10 and -11 give 64 and 128, '1' to
     * '9' give 256 to 65536, '0' gives 131072, -6 and '*' give 0x200000, -7 and '#' give 0x400000,
     * and any other key 0.
     */
    private int keyToMask(int keyCode) {
        if(keyCode == -1) {
            return 1;
        }
        if(keyCode == -2) {
            return 2;
        }
        if(keyCode == -3) {
            return 4;
        }
        if(keyCode == -4) {
            return 8;
        }
        if(keyCode == -5) {
            return 16;
        }
        if(keyCode == -6) {
            return 2097152;
        }
        if(keyCode == -7) {
            return 4194304;
        }
        if(keyCode == -10) {
            return 64;
        }
        if(keyCode == -11) {
            return 128;
        }
        if(keyCode == 49) {
            return 256;
        }
        if(keyCode == 50) {
            return 512;
        }
        if(keyCode == 51) {
            return 1024;
        }
        if(keyCode == 52) {
            return 2048;
        }
        if(keyCode == 53) {
            return 4096;
        }
        if(keyCode == 54) {
            return 8192;
        }
        if(keyCode == 55) {
            return 16384;
        }
        if(keyCode == 56) {
            return 32768;
        }
        if(keyCode == 57) {
            return 65536;
        }
        if(keyCode == 48) {
            return 131072;
        }
        if(keyCode == 42) {
            return 2097152;
        }
        if(keyCode == 35) {
            return 4194304;
        }
        return 0;
    }

    public void onTick() {
    }

    /**
     * One frame per call: repaint and wait for the paint, then spin until 66 ms have passed since
     * the frame started, then queue itself again with callSerially. While paused no frame is drawn
     * but the loop keeps running.
     */
    public void run() {
        setFullScreenMode(true);
        if(state != -1) {
            frameStart = System.currentTimeMillis();
            if(!paused) {
                repaint();
                serviceRepaints();
            }
            // hold each frame for at least 66 ms
            try {
                while(System.currentTimeMillis() - frameStart < 66L) {
                    Thread.sleep(0L);
                }
            } catch(Exception e) {
            }
            Display.getDisplay(cMIDlet.midlet).callSerially(this);
            return;
        }
        // State -1 saves the record and ends the MIDlet instead of queuing another frame.
        if(state == -1) {
            saveOnExit();
            cMIDlet.midlet.destroyApp(true);
        }
    }

    /**
     * Runs one frame. Key edges come first: prev 0x10 and held 0x110 give pressed 0x100. They are
     * computed even while paused, so a press during the pause is not seen later.
     */
    public void paint(Graphics screen) {
        pressedKeys = ~prevKeys & heldKeys;
        releasedKeys = prevKeys & ~heldKeys;
        prevKeys = heldKeys;
        if(paused) {
            return;
        }
        runFrame(backGraphics);
        // Releases of keys pressed during this frame take effect only now, so the frame still saw
        // them pressed.
        heldKeys &= ~releasePending;
        releasePending = 0;
        runSoundQueue();
        // The finished back buffer is copied to the screen at the top-left corner (anchor 20).
        screen.drawImage(backBuffer, 0, 0, 20);
    }
}
