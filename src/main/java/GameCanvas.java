/*
 * Runs a J2ME canvas game as one large state machine. The constructor builds key tables and
 * installs the canvas. run() repaints until currentScreen becomes 11, and paint() switches on
 * currentScreen to draw and handle the splash, boot loader, menus, scrolling text pages, level
 * loading, the in-game frame, dialogs and results. Most screen changes go through setScreen, which
 * resets frameTick, records previousScreen and clears input, so many screens use frameTick as a
 * step counter for loading spread over frames. Key events collect bit masks that paint latches
 * once per frame for isKeyDown. Strings, sprites, sounds and maps come from chunked resource files
 * read through openResource and seekTo, and progress lives in a 512-byte buffer mirrored to a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
// Main game canvas: shared game state, key tables and the show/hide handlers.
final class GameCanvas extends Canvas implements Balance, Runnable
{
	 /**
	  * Text font, loaded by loadFont from entry 0 of resource "/6". Nearly every screen draws its
	  * strings through it and sets its palette just before drawing.
	  */
	 private static TextFont font;

	 /**
	  * Foreground tile graphics, loaded as entry 1 of the level resource by loadLevelStep;
	  * drawTiles draws frontTiles with it.
	  */
	 private static TextFont frontTileset;

	 /**
	  * Background tile graphics, entry 2 of the level resource; drawTiles uses it only on levels
	  * whose levelTypes entry is not 5.
	  */
	 private static TextFont backTileset;

	 /**
	  * Sprite slots indexed by asset id. Thirty slots are allocated on the first frame of screen
	  * 1; slots 0 to 3 and 12 are reloaded for each level, while 16 and 25 hold the HUD and menu
	  * frames loaded at boot.
	  */
	 public static TextFont[] sprites;

	 /**
	  * HUD status chosen by a three-argument script command (first argument 5); -1 means none set,
	  * and 0 selects HUD panel state 19 on level 4 when the bonus list rescales life.
	  */
	 public static int pendingStatus = -1;

	 /**
	  * Bit set read from save offset 63. Medals of type 96 require all bits of their goal mask,
	  * and the star rows test three bits per level group.
	  */
	 public static int coins = 0;

	 /**
	  * Copy of coins taken when results are saved; drawExitToMenu restores coins from it, so bits
	  * gained during an abandoned attempt are dropped.
	  */
	 private static int savedCoins = 0;

	 private static Graphics graphics;

	 /**
	  * Time at which paint last woke from its end-of-frame sleep; the next sleep is shortened by
	  * the time spent since then.
	  */
	 private long lastWakeTime;

	 /**
	  * Target length of one paint in milliseconds, used by the sleep at the end of paint.
	  */
	 private static int frameDelay = 100;

	 /**
	  * Screen id that paint switches on; run stops looping when it becomes 11.
	  */
	 public static int currentScreen;

	 /**
	  * Screen shown before the last setScreen call. Back actions return to it, and setScreen uses
	  * it to redirect a return to play towards screens 17 or 21.
	  */
	 private static int previousScreen;

	 /**
	  * Per-screen frame counter. paint increments it before drawing and setScreen resets it to 0,
	  * so the first frame of a new screen sees 1 and staged loaders test exact values.
	  */
	 public static int frameTick;

	 private static long frameStart;

	 /**
	  * Length of the last in-game frame in milliseconds, measured by run; updateGame subtracts it
	  * from countdownMs.
	  */
	 public static long frameDelta;

	 /**
	  * Cleared at the end of every paint. While it is set, screens redraw everything and the
	  * splash screens shift their timing.
	  */
	 public static boolean paused;

	 /**
	  * Top-left corner of the view in map pixels. updateCamera clamps it to the map and to the
	  * optional limits below.
	  */
	 public static int cameraX;
	 public static int cameraY;

	 /**
	  * Point that updateCamera eases cameraX towards each frame.
	  */
	 public static int cameraTargetX;

	 /**
	  * Point that updateCamera eases cameraY towards; runScript zeroes both targets at the start
	  * of each scripted tick.
	  */
	 public static int cameraTargetY;

	 /**
	  * Horizontal step applied to the camera in the last frame, as returned by computeScrollStep.
	  */
	 private static int scrollDX;

	 private static int scrollDY;

	 /**
	  * Optional camera limits. A value of 0 disables each one, a snap resets all four to 0, and
	  * updateCamera ignores them while a script runs.
	  */
	 public static int cameraMinX;

	 public static int cameraMaxX;
	 public static int cameraMinY;
	 public static int cameraMaxY;

	 /**
	  * Cap on the horizontal camera step. It grows by one per frame while the tracked actor keeps
	  * changing tile column, up to 14, and returns to 7 once the column stays the same.
	  */
	 private static int scrollSpeed;

	 /**
	  * Tile column of the tracked actor in the previous updateCamera call.
	  */
	 private static int lastActorColumn;

	 /**
	  * True while an event script owns the camera; updateCamera then skips all target logic and
	  * only clamps the position.
	  */
	 private static boolean cameraScripted;

	 /**
	  * Visible world rectangle as left, top, right, bottom; the view is 128 pixels wide and 132
	  * high.
	  */
	 public static int[] viewBounds = new int[4];
	 public static int[] pressedCount = new int[4];

	 /**
	  * Mode bits for updateCamera: 1 follows, 2 snaps instantly to the player and 4 forces
	  * horizontal scrolling. They are separate bits so callers can combine them with OR.
	  */
	 private static int cameraFollow = 1;

	 public static int cameraSnap = 2;

	 public static int cameraForceScroll = 4;

	 /**
	  * Actor the camera tracks; a snap resets it to the player.
	  */
	 public static Actor cameraActor;

	 /**
	  * Region actor that shapes the camera. Its regionMode chooses a fixed offset (0), a clamp box
	  * (1) or a per-axis offset (2).
	  */
	 public static Actor cameraRegion;

	 /**
	  * Undo stack of pairs, old tile value then tile index, so 500 ints hold 250 marked cells;
	  * markedTop is the index of the last pushed int and -1 means empty.
	  */
	 private static int[] markedCells = new int[500];

	 private static int markedTop = -1;

	 /**
	  * True while a yes/no confirmation is drawn over a menu; confirmAction says what is being
	  * confirmed.
	  */
	 private static boolean confirmShown;

	 /**
	  * Set for confirmations 7, 0 and 64; while set, handleMenuKeys ignores the back key so those
	  * dialogs need an explicit answer.
	  */
	 private static boolean confirmPending = false;

	 private static TextFont splashSprite;

	 /**
	  * Screen needs its static parts redrawn. setScreen and showNotify set it, key presses set it
	  * on many screens, and each screen clears it after drawing.
	  */
	 private static boolean menuDirty;

	 /**
	  * Touch information for the menu entry with action 28: slot 0 holds its row y and slot 2 is 1
	  * when the cursor is on it. Main-menu redraws reset it.
	  */
	 private static int[] touchArea = new int[3];

	 /**
	  * Time the splash was last (re)started; the splash screens move on only after 3000 ms have
	  * passed since it.
	  */
	 private static long splashStart = 0L;

	 private static TextFont logoSprite;

	 /**
	  * Choice made on the restart menu. drawRestartConfirm shows string 89 when it is true and
	  * then restarts without the checkpoint; when false it shows string 88 and keeps the
	  * checkpoint.
	  */
	 private static boolean restartFromStart = false;

	 /**
	  * Time the screen 7 session ended; the main menu restarts title music once 1000 ms have
	  * passed and then resets this to 0.
	  */
	 private static long moreGamesExitTime = 0L;

	 /**
	  * Behaviour type per level index. Type 5 enables zone wake-up in updateGame and hides the
	  * back layer in drawTiles; type 3 lets drawGame use negative tile rows.
	  */
	 static int[] levelTypes = new int[]{5, 0, 5, 5, 0, 0, 1, 1, 1};

	 /**
	  * Zero-based index of the level being played or loaded; it also indexes levelTypes,
	  * levelNames, medalTypes and medalGoals.
	  */
	 public static int currentLevel;

	 /**
	  * Number of levels available per difficulty, computed as the low nibble of save bytes 19 to
	  * 21 plus one.
	  */
	 private static int[] unlockedLevels = new int[3];

	 public static boolean activeFlag;

	 private static boolean backgroundDrawn = false;

	 /**
	  * Checkpoint message blink counter: -1 is idle, drawGame counts it up, shows the text while
	  * count % 8 < 4 and stops it at 16.
	  */
	 static int checkpointBlink = -1;

	 /**
	  * Frames left for the script hint text; drawGame shows hintText while the timer is not
	  * negative and then drops it.
	  */
	 private static int hintTimer = 0;

	 private static String hintText = null;

	 /**
	  * Zone rectangles of the level. The first four ints are compared with bounds by
	  * Actor.overlaps and index 4 records whether the player is inside.
	  */
	 public static int[][] zones;

	 public static int zoneCount;

	 /**
	  * Medal bits, three per level at bit level*3+slot, stored at save offset 10.
	  */
	 private static int medalBits = 0;

	 /**
	  * One bit per bonus option toggled on screen 39, stored at save offset 14.
	  */
	 private static byte bonusSwitches = 0;

	 /**
	  * Per-attempt statistics cleared on entering screen 9. Index 2 is play time in milliseconds
	  * added by run; index 3 is compared against goals of medal type 100.
	  */
	 public static int[] counters = new int[6];

	 /**
	  * String ids of the labels of the three medal rows.
	  */
	 private static int[] labelIds = new int[]{94, 95, 93};

	 /**
	  * Medal kind for each level and slot: 98 is a time limit in seconds, 100 a count that must
	  * stay below the goal and 96 a mask of coins bits that must all be set.
	  */
	 private static int[][] medalTypes = new int[][]{{98, 100, 96}, {98, 100, 96}, {98, 100, 96}, {98, 100, 96}, {98, 100, 96}, {98, 100, 96}};

	 /**
	  * Goal for each level and slot. Level 0 slot 0 is 240 seconds, shown by formatTime as 4:00.
	  * Slot 2 of levels 2 to 5 holds masks 56, 448, 3584 and 28672, which are 7 shifted left by 3,
	  * 6, 9 and 12, so each level owns its own group of three coins bits.
	  */
	 private static int[][] medalGoals = new int[][]{{240, 5, 7}, {135, 7, 1}, {270, 7, 56}, {330, 5, 448}, {300, 6, 3584}, {350, 13, 28672}};

	 /**
	  * Value written per difficulty into the level's best-score save slot when larger than the
	  * stored one.
	  */
	 private static final int[] thresholds = new int[]{200, 300, 500};

	 /**
	  * Countdown state: while timerActive is true, updateGame subtracts frame time from
	  * countdownMs and shows game over once it is not positive.
	  */
	 public static boolean timerActive;

	 public static long startTime;

	 public static long countdownMs = -1L;

	 /**
	  * Makes updateResults write the save only on its first frame; setScreen(15) clears it.
	  */
	 private static boolean resultsSaved = false;

	 /**
	  * Number of completed medal groups not yet announced; screen 41 shows them one at a time and
	  * counts down.
	  */
	 private static int newBonusCount = 0;

	 private static int shownBonus = 0;

	 /**
	  * Counter mode per level index, passed to Actor.setCounterMode by initLevelCounters.
	  */
	 private static int[] counterModes = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

	 /**
	  * Four actors drawn with sprites[25]; panels[2] is the animation shown on the loading
	  * screens.
	  */
	 private static Actor[] panels = new Actor[4];

	 /**
	  * Difficulty index from 0 to 2. It selects unlockedLevels, thresholds and save byte 19 +
	  * difficulty, and is stored at save offset 8.
	  */
	 public static int difficulty = 1;

	 /**
	  * Row of actionTable shown on screen 2.
	  */
	 private static int menuId = 0;

	 /**
	  * Highlighted entry of whatever list the current screen shows; each screen reuses and resets
	  * it.
	  */
	 public static int cursor = 0;

	 /**
	  * Each row lists the entries of one menu. The same number is both the string id that
	  * getMenuLabel reads as the label and the action that handleMenuKeys switches on.
	  */
	 private static int[][] menuTableMain = new int[][]{{68, 92, 4, 28, 5}, {111, 11, 4, 112, 104, 5, 0, 7}, {9}, {2, 92, 4, 28, 5}, {29, 30, 31}, {14, 15}, {68, 92, 4, 28, 65, 5}, {2, 92, 4, 28, 65, 5}, {63, 62, 64, 6}, {1, 3, 104}, {113, 114, 115}, {63, 62}};

	 // shares the same table instance as menuTableMain
	 private static int[][] actionTable = menuTableMain;

	 /**
	  * Used instead of menuTableMain when Notifier is not ready at boot; it has no 28 or 65
	  * entries, rows 6 and 7 are empty and row 1 is reordered.
	  */
	 private static int[][] menuTableAlt = new int[][]{{68, 92, 4, 5}, {111, 4, 112, 104, 5, 11, 0, 7}, {9}, {2, 92, 4, 5}, {29, 30, 31}, {14, 15}, new int[0], new int[0], {63, 62, 64, 6}, {1, 3, 104}, {113, 114, 115}, {63, 62}};

	 /**
	  * Action awaiting confirmation, or -1 for none; value 10 also marks that play was resumed
	  * from the pause menu.
	  */
	 private static int confirmAction = -1;

	 /**
	  * Set by load entry 3 so that choosing a difficulty opens the level list instead of starting
	  * a new game.
	  */
	 private static boolean pendingLoad = false;

	 /**
	  * Set by entry 68 and cleared by entries 1 and 2; game over on level 0 with this set restarts
	  * without the checkpoint.
	  */
	 public static boolean canContinue = false;

	 public static boolean checkpointReached = false;

	 /**
	  * Cursor and scroll position saved when an entry is confirmed, restored when backing out of
	  * the screen it opened.
	  */
	 private static int savedCursor = 1;

	 private static int savedFirstVisibleItem = 0;

	 /**
	  * True only when the application property HAS-BLOOD equals "1"; read once at boot.
	  */
	 public static boolean hasBlood;

	 /**
	  * Height of the black bars at top and bottom. drawGame moves letterboxHeight towards
	  * letterboxTarget by 20 pixels per frame.
	  */
	 public static int letterboxTarget;

	 public static int letterboxHeight = 0;

	 /**
	  * Status bar actors built by setupStatusBar; their sprite frame bounds define the gauge clip
	  * areas.
	  */
	 private static Actor hudPanel;
	 private static Actor lifeGauge;
	 private static Actor ammoGauge;

	 /**
	  * Life maximum used to scale the life gauge; drawGame and setupStatusBar force it to 60.
	  */
	 public static byte maxLife = 60;

	 public static byte effectsLevel = 44;

	 /**
	  * Values restored into maxLife, effectsLevel and bestScore when a level starts; new games
	  * reset them to 60, 44 and 0.
	  */
	 private static byte savedMaxLife = 60;
	 private static byte savedEffectsLevel = 44;

	 public static boolean bonusActive;

	 /**
	  * Set to 60 when a script puts a kind 9 actor in state 14; setupStatusBar resets it to 0.
	  */
	 public static int hover;

	 /**
	  * Message drawn over the bottom of the game view. A positive bannerTimer counts down each
	  * frame and hides it at 0; a negative timer never counts down, so the banner stays until
	  * cleared elsewhere.
	  */
	 public static String banner;

	 public static int bannerTimer;

	 /**
	  * Status bar must be redrawn; drawGame clears it after drawing.
	  */
	 public static boolean hudDirty;

	 public static int bestScore;

	 private static int savedBestScore = 0;

	 private static byte[] bankA = new byte[]{0, 3, 1, 5, 1, 4, 1, 3, 2, 5, 2, 5, 2, 3};
	 private static byte[] bankB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	 /**
	  * 140 by 150 pixel ring buffer holding 14 by 15 tiles of 10 pixels; world tile (c, r) is
	  * drawn at buffer cell (c % 14, r % 15).
	  */
	 private static Image offscreenImage;

	 private static Graphics offscreenGraphics;

	 /**
	  * Forces drawGame to redraw every visible tile into the buffer on its next call.
	  */
	 private static boolean redrawAllTiles = false;

	 /**
	  * Tile range drawn into the buffer in the previous frame; drawGame compares against it to
	  * find newly exposed columns and rows.
	  */
	 private static int lastTileX1;
	 private static int lastTileY1;

	 private static int lastTileX2;
	 private static int lastTileY2;

	 private static boolean offscreenReady = true;

	 /**
	  * Player actor, created by loadLevelStep and dropped by resetLevel.
	  */
	 public static Actor player;

	 public static Actor focusEntity;

	 public static Actor hoverEntity;

	 public static Actor dialogEntity;

	 public static boolean tutorialMode = false;

	 /**
	  * Actor removed at the next frame in which a script runs.
	  */
	 public static Actor deadEntity;

	 public static Actor goalEntity;

	 /**
	  * Capacity of the entity, draw list, free slot and save flag arrays, and the number of
	  * 14-byte records levelRecords can hold.
	  */
	 public static int entityLimit = 300;

	 /**
	  * Level actors; slots may be null, and freed slots are reused through freeSlots before
	  * entityCount grows.
	  */
	 public static Actor[] entities = new Actor[entityLimit];

	 public static int entityCount;

	 /**
	  * Actors to draw this frame, kept sorted by z by addToDrawList and rebuilt every frame.
	  */
	 public static Actor[] drawList = new Actor[entityLimit];

	 public static int drawCount;

	 /**
	  * Stack of entity indices freed by removeEntity; addEntity pops from it first.
	  */
	 private static int[] freeSlots = new int[entityLimit];

	 private static int freeSlotCount = 0;

	 /**
	  * Actors spawned by script tracks of type 3; stopScript and resetLevel clear them.
	  */
	 private static int maxExtraEntities = 10;

	 private static Actor[] extraEntities = new Actor[maxExtraEntities];

	 private static int extraCount = 0;

	 /**
	  * 14 bytes per placed actor: kind, state, x and y as shorts, flags, param2, sprite slot (-1
	  * for none), param1, then width and height as shorts at offsets 10 and 12.
	  */
	 public static byte[] levelRecords = new byte[entityLimit * 14];

	 /**
	  * Per-record flag: -99 marks a removed actor that is skipped when the level reloads from a
	  * checkpoint. Loading without a checkpoint clears every flag.
	  */
	 public static byte[] saveFlags = new byte[entityLimit];

	 private static short[] tileIds;

	 private static byte[] scriptData;

	 /**
	  * Resource path of each level map, indexed by currentLevel in loadLevelStep.
	  */
	 private static String[] levelNames = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};

	 private static int[] levelUnlocked = new int[30];

	 /**
	  * Map width in 10-pixel tiles; markCell and drawTiles use it as the row stride of the cell
	  * arrays.
	  */
	 static int mapCols;

	 private static int mapRows;

	 /**
	  * Map width in pixels (tiles times 10); the camera is clamped to this minus the 128-pixel
	  * view width.
	  */
	 private static int mapPixelW;

	 /**
	  * Map height in pixels; the camera is clamped to this minus the 132-pixel view height.
	  */
	 private static int mapHeight;

	 /**
	  * Foreground tile index per cell, where 255 means empty.
	  */
	 private static byte[] frontTiles;

	 /**
	  * Foreground flip bits: two bits per cell, four cells per byte.
	  */
	 private static byte[] frontFlips;

	 /**
	  * Per-cell value read by other classes; markCell temporarily writes 20 into cells along a
	  * camera region's edges.
	  */
	 static byte[] tileGrid;

	 private static byte[] backTiles;

	 private static byte[] backFlips;

	 /**
	  * Tile grid size used for drawing; loadLevelStep sets these equal to mapCols and mapRows.
	  */
	 private static int gridCols;

	 private static int gridRows;

	 /**
	  * Row width of the back layer; drawTiles wraps columns modulo this value.
	  */
	 private static int backWidth;

	 public static int gridOffset;

	 private static final String[] stringTable = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};

	 /**
	  * 256 ints read from entry 0 of "/1" during boot.
	  */
	 private static int[] levelOffsets;

	 /**
	  * Lazily decoded string tables by table number: 0 is the shared table and 1 + level holds the
	  * level's text.
	  */
	 private static String[][] strings = new String[9][];

	 /**
	  * UTF-8 text of each table; string i occupies bytes assetOffsets[table][i] up to
	  * assetOffsets[table][i + 1].
	  */
	 private static byte[][] assetData = new byte[9][];

	 private static short[][] assetOffsets = new short[9][];

	 /**
	  * Number of rows the level list shows at once.
	  */
	 private static int levelListRows = 4;

	 /**
	  * Index of the first menu entry drawn when a list scrolls.
	  */
	 private static int firstVisibleItem = 0;

	 /**
	  * Maximum rows shown by a scrolling list, and the cap on main-menu rows.
	  */
	 private static int menuRows = 6;

	 private static boolean menuScrolls = false;

	 /**
	  * Event scripts: for each script, an array of tracks whose last two bytes hold the track's
	  * starting read position.
	  */
	 private static byte[][][] scripts;

	 /**
	  * External id of each script; indexOfScript maps an id to its array index.
	  */
	 private static short[] scriptIds;

	 /**
	  * Tick per script: -1 is idle after a reset, -2 finished and 0 or more running.
	  */
	 private static short[] scriptTicks;

	 /**
	  * Current read position inside each track's byte array.
	  */
	 private static int[][] trackPositions;

	 /**
	  * Set when a script opens a dialog; isScriptRunning reports false and runScript does nothing
	  * until resetScripts clears it.
	  */
	 private static boolean scriptsHalted;

	 /**
	  * While set, updateGame runs all scripts to their end in one frame and sound commands are
	  * skipped.
	  */
	 private static boolean skippingScripts;

	 /**
	  * Set and cleared by one-argument script commands 4 and 5; while set, the back key skips the
	  * script.
	  */
	 private static boolean scriptSkippable;

	 /**
	  * Key prompt state: [0] is the expected key mask, [1] is 0 while waiting, 1 after the right
	  * key and 2 after a wrong digit, [2] is the icon index into promptStates.
	  */
	 private static int[] keyPrompt;

	 /**
	  * Argument bytes of script commands 100 to 107, indexed by command - 100.
	  */
	 private static int[] opcodeArgSizes = new int[]{6, 2, 2, 0, 2, 2, 4, 4};

	 /**
	  * Base icon state for each prompt key index; +1 shows success and +2 failure.
	  */
	 private static int[] promptStates = new int[]{39, 42, 45, 48, 51, 54, 57, 60, 63, 66};

	 public static Actor promptIcon;

	 /**
	  * Save image. Offsets used here: 6 game-started flag, 8 difficulty, 10 medal bits, 14 bonus
	  * switches, 15 progress flags, 19 to 21 one byte per difficulty (high nibble level to
	  * continue, low nibble highest level reached), 22 checkpoint, 47 life, 49 effects, 51 best
	  * score, 55 plus difficulty*12 plus level*2 best values, 63 coins.
	  */
	 static byte[] saveData = new byte[512];

	 /**
	  * Progress bits saved at offset 15, such as bonuses already announced and one-time speech;
	  * wipes keep only bit 512.
	  */
	 private static int progressFlags;

	 /**
	  * Keys pressed since the previous latch; paint copies pressedKeys into it at the end of each
	  * frame and isKeyDown tests it.
	  */
	 private static int heldKeys;

	 /**
	  * Bits collected by keyPressed since the last latch.
	  */
	 private static int pressedKeys;

	 /**
	  * Bits of keys currently down; any release clears all of them.
	  */
	 private static int keyDownMask;

	 /**
	  * Keys held, tested by isKeyHeld; paint refreshes it from keyDownMask.
	  */
	 static int keyBuffer;

	 /**
	  * Frames the same held set has lasted: it drops to -1 when the set changes and counts up
	  * while any key is held.
	  */
	 static int holdFrames;

	 /**
	  * Released keys latched from keyUpMask each frame, tested by isKeyReleased.
	  */
	 private static int releaseMask;

	 private static int keyUpMask;

	 /**
	  * Last non-empty latched key set and frames since then; isKeyJustPressed accepts a press only
	  * within five frames of that latch.
	  */
	 private static int lastKeyBits;

	 private static int repeatCount;

	 /**
	  * Ignores further key presses until a release, so only the first of several overlapping keys
	  * registers.
	  */
	 private static boolean keyLocked = false;

	 /**
	  * Set by keyPressed when the 16388 bits are pressed while the player is in a standing state
	  * on screen 8.
	  */
	 public static boolean jumpRequested = false;

	 public static boolean upHeld = false;

	 /**
	  * First level index of each level group plus an end marker; group g covers levels
	  * groupFirstLevels[g] up to groupFirstLevels[g + 1] - 1, so group 1 is levels 6 and 7.
	  */
	 private static int[] groupFirstLevels = new int[]{0, 6, 8, 13};

	 private static int levelGroup;

	 /**
	  * Vertical position of the scrolling text; it decreases by textScrollSpeed each frame and
	  * resets to textImageHeight when the text has scrolled out.
	  */
	 private static int textY;

	 private static String displayText;

	 /**
	  * Palette for the scrolling text, taken from a leading backslash digit; -1 means not yet
	  * read.
	  */
	 private static int textColorIndex = -1;

	 private static int textScrollSpeed = 2;

	 /**
	  * Height of the text view (112) and of the strip image, 22 pixels taller.
	  */
	 private static int textViewHeight;

	 private static int textImageHeight;

	 /**
	  * Strip buffer for scrolling text; drawTextPage renders one 14-pixel row into it per frame.
	  */
	 private static Image textImage;

	 private static Graphics textGraphics;

	 /**
	  * Makes drawTextPage recompute line breaks on its next call.
	  */
	 private static boolean wrapPending;

	 /**
	  * Offsets of the breaks between wrapped lines: entry 0 is -1 and entry lineCount is the text
	  * length.
	  */
	 private static int[] lineStarts = new int[GameCanvas.LINE_BUFFER];

	 private static int lineCount;

	 /**
	  * Whether each sound id is loaded during boot; id 0 is not.
	  */
	 private static final boolean[] preloadedSounds = new boolean[]{false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};

	 /**
	  * Sound ids playable while effects are enabled.
	  */
	 private static int[] effectTrackIds = new int[]{0, 14, 8, 9, 10, 18, 11, 12, 13, 15, 16, 17, 19, 20, 21, 22};

	 /**
	  * Sound ids treated as music.
	  */
	 private static int[] musicTrackIds = new int[]{0, 3, 4, 5, 6, 7, 1, 2};

	 private static boolean audioEnabled = false;

	 private static boolean musicEnabled = true;

	 private static boolean effectsEnabled = true;

	 /**
	  * Id of the sound last started by playTrack.
	  */
	 private static int currentTrack;

	 private static int volume = 80;

	 /**
	  * Priority per sound id. A sound already playing with a smaller value blocks new sounds with
	  * a larger value, and a sound never restarts itself.
	  */
	 private static final byte[] trackPriorities = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 5, 2, 2, 4, 3, 2, 2, 3, 2, 5, 3, 2, 2, 2, 2};

	 /**
	  * Music ids picked by playRandomTrack.
	  */
	 private static byte[] randomMusicTracks = new byte[]{5, 6, 7};

	 /**
	  * Portrait actor drawn beside multi-message dialogs.
	  */
	 private static Actor dialogPortrait;

	 /**
	  * Makes the dialog screen draw the game view under the dialog once; the pause menu sets it
	  * again.
	  */
	 private static boolean restorePending = true;

	 /**
	  * Speech bubble state: playerSpeaking draws the bubble near the top with a marker over the
	  * player, and speechCancelled empties the timer on the next frame.
	  */
	 private static boolean playerSpeaking = false;

	 private static boolean speechCancelled = false;

	 /**
	  * Dialog layout: 0, 4 and 5 show one message in a bottom box, 1 to 3 a sequence with a
	  * portrait, and -1 none.
	  */
	 public static int dialogType;

	 /**
	  * Position in and length of the current message sequence; at most 15 messages.
	  */
	 private static int messageIndex;

	 private static int messageCount;

	 private static String[] messages = new String[15];

	 private static int[] messageSpeakers = new int[15];

	 /**
	  * Script started after a dialog closes, or -1 for none.
	  */
	 public static int pendingScript;

	 /**
	  * Key mask that closes the single-message box, or -1 to use the fire keys.
	  */
	 static int dismissKey = -1;

	 /**
	  * First wrapped line shown; pages advance three lines at a time.
	  */
	 private static int textTopLine = 0;

	 /**
	  * Frames left on the current speech page.
	  */
	 private static int speechTimer;

	 private static Graphics cachedGraphics = null;

	 /**
	  * Width reported by sizeChanged; drawing in this file uses fixed 128 by 160 coordinates.
	  */
	 static int screenWidth = 128;

	 private static Display display;

	 static MIDlet midlet;

	 private static GameCanvas instance;

	 /**
	  * Device key code to action tables filled by the constructor.
	  */
	 private static Hashtable keyCodeToAction;

	 private static Hashtable softKeyToAction;

	 private static Random random;

	 /**
	  * Resource currently open, its stream and the stream source; mode 1 reads class resources.
	  */
	 private static String resourcePath;

	 private static InputStream resourceStream;

	 private static int resourceMode;

	 /**
	  * Bytes read from the current stream so far; seekTo skips forward from it or reopens the file
	  * to go back.
	  */
	 private static int loadOffset;

	 /**
	  * Resource header values: total entry count and entry index at which each chunk file starts.
	  */
	 private static short entryCount;

	 /**
	  * Start offsets of the entries in the current chunk, one more than the entry count so each
	  * length is a difference.
	  */
	 private static int[] offsets;

	 private static short chunkCount;

	 private static short[] chunkStarts;

	 private static int chunkIndex;

	 /**
	  * First byte of the last entry located by seekTo.
	  */
	 static int entryType;

	 private static byte[] skipBuffer;

	 /**
	  * Byte strings read once from "/0"; getString decodes them as UTF-8.
	  */
	 private static byte[][] mimeTypes;

	 private static int bytesRead = 0;

	 /**
	  * One-slot colour cache used by fillTiled: cacheData[0] holds 256 pixels of the colour in
	  * cacheKeys[0].
	  */
	 private static int cacheIndex;

	 private static int[] cacheKeys;

	 private static int[][] cacheData;

	 /**
	  * Installs the canvas full screen on the given display, builds the key tables, seeds the
	  * shared Random and starts on screen 0.
	  */
	 GameCanvas(Object app, Object screen)
	 {
		  super();
		  instance = this;
		  midlet = (MIDlet) app;
		  display = (Display) screen;
		  this.setFullScreenMode(true);

		  // Shows this canvas unless it is already current.
		  if (display != null && display.getCurrent() != this)
		  {
				display.setCurrent(this);
		  }

		  softKeyToAction = new Hashtable();
		  // device key codes mapped to game actions
		  keyCodeToAction = new Hashtable();
		  // Keys 48 to 57 are the character codes of '0' to '9', 35 is '#' and 42 is '*'; each
		  // maps to an action number.
		  keyCodeToAction.put(new Integer(48), new Integer(6));
		  keyCodeToAction.put(new Integer(49), new Integer(7));
		  keyCodeToAction.put(new Integer(50), new Integer(1));
		  keyCodeToAction.put(new Integer(51), new Integer(9));
		  keyCodeToAction.put(new Integer(52), new Integer(3));
		  keyCodeToAction.put(new Integer(53), new Integer(5));
		  keyCodeToAction.put(new Integer(54), new Integer(4));
		  keyCodeToAction.put(new Integer(55), new Integer(13));
		  keyCodeToAction.put(new Integer(56), new Integer(2));
		  keyCodeToAction.put(new Integer(57), new Integer(15));
		  keyCodeToAction.put(new Integer(35), new Integer(17));
		  keyCodeToAction.put(new Integer(42), new Integer(16));
		  keyCodeToAction.put(new Integer(21), new Integer(18));
		  keyCodeToAction.put(new Integer(22), new Integer(19));
		  keyCodeToAction.put(new Integer(-8), new Integer(24));
		  softKeyToAction.put(new Integer(20), new Integer(5));
		  softKeyToAction.put(new Integer(1), new Integer(1));
		  softKeyToAction.put(new Integer(6), new Integer(2));
		  softKeyToAction.put(new Integer(2), new Integer(3));
		  softKeyToAction.put(new Integer(5), new Integer(4));

		  System.currentTimeMillis();
		  long seed = System.currentTimeMillis();
		  // A second instance keeps the same Random and only reseeds it.
		  if (random == null)
		  {
				random = new Random(seed);
		  }
		  else
		  {
				random.setSeed(seed);
		  }

		  // previousScreen -1 means no screen has been shown yet.
		  currentScreen = 0;
		  previousScreen = -1;
		  frameTick = 0;
		  // Starts the frame timer so the first sleep in paint is measured from construction.
		  this.lastWakeTime = System.currentTimeMillis();
	 }

	 /**
	  * Stops every sound while the canvas is hidden.
	  */
	 public final void hideNotify()
	 {
		  stopAudio();
	 }

	 // Restores state when the canvas becomes visible again.
	 public final void showNotify()
	 {
		  // Coming back while playing, on screen 17 or in a dialog lands on the pause menu, except
		  // on the boot, loading and results screens.
		  if (currentScreen != 1 && currentScreen != 9 && currentScreen != 15 && currentScreen != 26 && currentScreen != 32)
		  {
				if (currentScreen == 8 || currentScreen == 17 || currentScreen == 21)
				{
					 cursor = 0;
					 setScreen(14);
					 hudDirty = true;
				}
		  }

		  if (currentScreen == 14 || currentScreen == 12)
		  {
				cursor = 0;
				String appProperty;
				if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty.equals("0"))
				{
					 cursor = 0;
				}

				firstVisibleItem = 0;
		  }

		  // Quit, restart, exit and reset confirmations come back with the cursor on the second
		  // entry of the yes/no list.
		  if ((confirmAction == 7 || confirmAction == 11 || confirmAction == 0 || confirmAction == 64) && confirmShown)
		  {
				cursor = 1;
		  }

		  if (currentScreen == 34 || currentScreen == 11 || confirmAction == 7)
		  {
				cursor = 1;
		  }

		  // Restarts frame timing so time spent hidden is not counted by run.
		  frameStart = System.currentTimeMillis();

		  if (currentScreen == 6)
		  {
				if (musicEnabled)
				{
					 setFlag((byte) 0, false);
				}
		  }

		  // Unlocks key input and drops keys pressed or released while hidden.
		  keyLocked = false;
		  clearInput();

		  // Every screen but the bonus screen redraws fully after being shown again.
		  if (currentScreen != 41)
		  {
				menuDirty = true;
		  }
		  else
		  {
				menuDirty = false;
		  }
	 }


    /**
     * Draws one frame of the current screen and handles its keys, then latches this frame's key
     * masks and sleeps for the rest of frameDelay. Any exception inside the frame is swallowed so
     * the loop keeps running.
     */
    public final void paint(Graphics graphics) {
        try {
            // The Graphics object is shared with Actor for this frame only and cleared after the
            // switch.
            GameCanvas.graphics = graphics;
            Actor.graphics = graphics;
            // Incremented before the switch, so the first frame after setScreen sees 1.
            frameTick++;
            switch (currentScreen) {
            // Splash: loads frame set 29 of "/5", draws frame 0 on black, records the first show
            // time and moves to screen 1.
            case 0:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                try {
                    if (splashSprite == null) {
                        openResource("/5");
                    }
                    splashSprite = loadSprite(29);
                    splashSprite.buildModuleImages(0, -1, -1);
                    splashSprite.releasePixels();
                    closeAndCollect();
                } catch (Exception e) {
                }

                if (paused) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                }

                splashSprite.drawFrame(GameCanvas.graphics, 0, 64, 82, 0);
                if (splashStart == 0L) {
                    splashStart = System.currentTimeMillis();
                }

                setScreen(1);
                break;
            case 1:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                cursor = 0;
                if (paused) {
                    // When paused, back-dates splashStart by 2000 ms so the remaining wait is
                    // shorter.
                    splashStart = System.currentTimeMillis() - 2000L;
                    setScreen(1);
                }

                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                splashSprite.drawFrame(GameCanvas.graphics, 0, 64, 82, 0);
                if (menuDirty) {
                    menuDirty = false;
                }

                cachedGraphics = GameCanvas.graphics;
                // Does one load per frame: frame 1 allocates sprite slots and loads the font,
                // frame 2 loads string table 0, and from frame 4 the screen moves to 26 once 3000
                // ms have passed since splashStart.
                if (frameTick == 1) {
                    sprites = new TextFont[30];
                    loadFont();
                } else if (frameTick == 2) {
                    loadAssetTable(0);
                } else if (frameTick != 3 && frameTick >= 4 && !paused && System.currentTimeMillis() - splashStart > 3000L) {
                    setScreen(26);
                }

                System.gc();
                break;
            case 2:
                // Returning from screen 7 restarts title music once at least 1000 ms have passed
                // since that screen closed.
                if (currentScreen == 2 && previousScreen == 7 && System.currentTimeMillis() - moreGamesExitTime >= 1000L) {
                    if (musicEnabled) {
                        playTrack(0, false);
                    }

                    moreGamesExitTime = 0L;
                }

                if (paused) {
                    menuDirty = true;
                }

                if (!confirmShown) {
                    if (menuDirty) {
                        // Clears the touch row before drawItemList records it again.
                        touchArea[0] = -1;
                        touchArea[1] = 0;
                        touchArea[2] = 0;
                        if (previousScreen != 35) {
                            // drawBackground ignores its argument and fills the screen with the
                            // tiled menu colour.
                            drawBackground(1);
                        } else {
                            logoSprite.drawFrame(GameCanvas.graphics, 0, 64, 80, 0);
                        }

                        GameCanvas.font.setPalette(0);
                        // Vertical start of the list: 80 for menus 9, 8 and 4, 50 for the level
                        // list, 65 for menus 0, 3, 6 and 7, and 70 otherwise.
                        int posY;
                        if (menuId == 9 || menuId == 8) {
                            posY = 80;
                        } else {
                            if (menuId == 2) {
                                posY = 50;
                            } else if (menuId == 4) {
                                posY = 80;
                            } else if (menuId == 0 || menuId == 3 || menuId == 6 || menuId == 7) {
                                posY = 65;
                            } else if (menuId == 8) {
                                posY = 60;
                            } else {
                                posY = 70;
                            }
                        }

                        drawItemList(menuId, 64, posY);
                        GameCanvas.font.setPalette(0);
                        menuDirty = false;
                    }

                    // These masks cover every navigation and selection key, so any of them redraws
                    // the menu next frame.
                    if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                        menuDirty = true;
                    }
                }

                if (!confirmShown) {
                    // Levels in the chosen group that can be picked: the smaller of the unlocked
                    // count and the next group's first level, minus the group's first level. With
                    // 7 unlocked and group 1 (levels 6 and 7), min(7, 8) - 6 gives 1.
                    int levelEnd = unlockedLevels[difficulty] - 1 < groupFirstLevels[levelGroup + 1] ? unlockedLevels[difficulty] : groupFirstLevels[levelGroup + 1];
                    moveCursor(menuId == 2 ? levelEnd - groupFirstLevels[levelGroup] : actionTable[menuId].length);
                } else {
                    handleConfirmDialog();
                }

                // Runs every frame, whether or not a confirmation is shown.
                handleMenuKeys(menuId);
                break;
            // Help pages: 11 pages of text, strings 32 to 42, with cursor as the page index.
            case 5: {
                if (menuDirty) {
                    menuDirty = false;
                    drawBackground(previousScreen == 14 ? -1 : 1);
                    // Passing 999 turns list scrolling off.
                    updateMenuScroll(999);
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 5), 64, 15, 17);
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 32 + cursor), 64, 88, 3);
                    // Page counter such as "3 / 11".
                    GameCanvas.font.drawString(GameCanvas.graphics, (new StringBuffer()).append(cursor + 1).append(" / ").append(11).toString(), 64, 155, 33);
                    GameCanvas.font.setPalette(0);
                    drawSoftKeys(readAssetString(0, 17), null);
                }

                if (isKeyDown(8256) || isKeyDown(4112) || isKeyDown(131072)) {
                    menuDirty = true;
                }

                int index;
                if (isKeyDown(8256)) {
                    // Next page wraps from 10 to 0; the branch below wraps previous from 0 to 10.
                    index = ++cursor % 11;
                    cursor = index;
                    play(8);
                } else if (isKeyDown(4112)) {
                    if (cursor <= 0) {
                        index = 10;
                    } else {
                        index = cursor - 1;
                        cursor = index;
                    }

                    cursor = index;
                    play(8);
                }

                // Back returns to the caller and restores its saved cursor and scroll.
                if (isKeyDown(131072)) {
                    setScreen(previousScreen);
                    play(10);
                    cursor = savedCursor;
                    firstVisibleItem = savedFirstVisibleItem;
                }
                break;
            }
            case 6:
            case 20:
                drawTextScreen();
                break;
            case 7: {
                Notifier.draw(GameCanvas.graphics);
                // Translates the pressed key into the code Notifier.handleKey expects; when
                // handleKey returns true the menu is shown again and the exit time is stamped.
                int key = 0;
                if (isKeyDown(16388)) {
                    key = 21;
                } else if (isKeyDown(33024)) {
                    key = 32;
                } else if (isKeyDown(4112)) {
                    key = 23;
                } else if (isKeyDown(8256)) {
                    key = 24;
                } else if (isKeyDown(131072)) {
                    key = 26;
                } else if (isKeyDown(327712)) {
                    key = 25;
                }

                if (Notifier.handleKey(key)) {
                    if (moreGamesExitTime == 0L) {
                        moreGamesExitTime = System.currentTimeMillis();
                    }

                    setScreen(2);
                }
                break;
            }
            case 8:
                updateGame();
                break;
            // Level loading screen: title, spinning panel, a progress bar for the first 45 frames
            // and then a blinking prompt, with the level's intro text scrolling in a clipped band
            // while loadLevelStep does one step per frame.
            case 9: {
                setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.font.setPalette(3);
                GameCanvas.font.setPalette(3);
                if (frameTick <= 45) {
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 24), 64, 10, 17);
                }

                panels[2].posX = 64;
                panels[2].posY = 45;
                panels[2].setState(1);
                panels[2].draw(0, 0);
                panels[2].advanceFrame();
                if (frameTick <= 45) {
                    drawProgressBar(frameTick);
                } else if (frameTick % 10 < 5) {
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 8), 64, 140, 17);
                }

                setClipRect(GameCanvas.graphics, 0, 32, 128, textViewHeight - 10);
                if (displayText == null) {
                    // Intro text of each level is string 79 + currentLevel of table 0.
                    displayText = readAssetString(0, 79 + currentLevel);
                }

                boolean scrolledOut = drawTextPage(GameCanvas.graphics, displayText, textY, textViewHeight);
                // Scrolls two pixels per frame; once the text has scrolled out it restarts from
                // the bottom.
                textY -= textScrollSpeed;
                if (scrolledOut) {
                    textY = textImageHeight;
                }

                // Resets the range so later font draws render whole strings.
                Animation.textStart = -1;
                Animation.textEnd = -1;
                // The level starts only after loadLevelStep reports ready (more than 45 frames and
                // a player) and a fire key is pressed.
                if (loadLevelStep(frameTick) && isKeyDown(65568)) {
                    play(9);
                    // Marks a game as started and stores the level to continue in the high nibble,
                    // keeping the low nibble. Level 3 with byte 0x05 gives 0x35.
                    writeByte(saveData, 6, 1);
                    writeByte(saveData, 19 + difficulty, currentLevel << 4 | saveData[19 + difficulty] & 15);
                    syncSaveData(true);
                    writeShort(saveData, 22, (short) 0);
                    // Stats carried over from the previous level.
                    maxLife = savedMaxLife;
                    effectsLevel = savedEffectsLevel;
                    bestScore = savedBestScore;
                    Actor.stats[1] = maxLife;
                    resetCamera();
                    setupStatusBar();
                    // Bars start fully closed at 80 and open to 0.
                    letterboxHeight = 80;
                    letterboxTarget = 0;
                    speechTimer = 0;
                    setScreen(8);
                    initLevelCounters(currentLevel);
                    // Level 5 uses fixed spawn values; other levels take them from the difficulty
                    // tables.
                    if (currentLevel == 5) {
                        Actor.spawnRate = 3;
                        Actor.spawnCount = 3;
                    } else {
                        Actor.spawnRate = Actor.spawnRates[difficulty];
                        Actor.spawnCount = Actor.spawnCounts[difficulty];
                    }

                    releaseImages();
                    displayText = null;
                }

                System.gc();
                break;
            }
            case 12:
            case 13:
                drawGameOverScreen();
                break;
            // Pause menu, list 1.
            case 14:
                restorePending = true;
                if (!confirmShown) {
                    if (paused) {
                        menuDirty = true;
                    }

                    if (menuDirty) {
                        drawBackground(-1);
                        font.setPalette(0);
                        drawItemList(1, 64, 15);
                        menuDirty = false;
                    }

                    if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                        menuDirty = true;
                    }
                }

                if (confirmShown) {
                    handleConfirmDialog();
                }

                // Any key pressed this frame resets frameTick.
                if (heldKeys != 0) {
                    frameTick = 0;
                }

                if (!confirmShown) {
                    moveCursor(actionTable[1].length);
                }

                handleMenuKeys(1);
                break;
            // Results screen.
            case 15:
                updateResults();
                break;
            // Title screen: a full redraw when dirty, otherwise only the 10-pixel prompt band from
            // y 132 is repainted.
            case 18:
                if (paused) {
                    menuDirty = true;
                }

                if (menuDirty) {
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    menuDirty = false;
                } else {
                    GameCanvas.graphics.setClip(0, 132, 128, 10);
                }

                try {
                    if (logoSprite == null) {
                        openResource("/4");
                        logoSprite = loadSprite(0);
                        logoSprite.buildModuleImages(0, -1, -1);
                        logoSprite.releasePixels();
                        closeAndCollect();
                    }
                } catch (Exception e) {
                    e.toString();
                }

                logoSprite.drawFrame(GameCanvas.graphics, 2, 64, 80, 0);
                GameCanvas.font.drawText(GameCanvas.graphics, "\u00A9 2013 Acme Studio", 64, 149, 17);
                GameCanvas.font.setPalette(3);
                // The prompt shows on 4 of every 10 frames.
                if (frameTick % 10 > 5) {
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 8), 64, 132, 17);
                }

                // A fire key opens the main menu.
                if (isKeyDown(65568)) {
                    playTrack(9, false);
                    setScreen(2);
                }
                break;
            // Level group select: cursor is the group, 0 to 2. A group opens only if its first
            // level is below the unlocked count, and moving right needs the next group unlocked;
            // with 7 unlocked, group 1 (first level 6) opens but group 2 (first level 8) does not.
            case 19:
                GameCanvas.font.setPalette(0);
                if (frameTick % 10 < 5) {
                    GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 56), 64, 120, 17);
                }

                drawSoftKeys(readAssetString(0, 17), readAssetString(0, 16));
                if (isKeyDown(327712)) {
                    if (groupFirstLevels[cursor] < unlockedLevels[difficulty]) {
                        levelGroup = cursor;
                        cursor = 0;
                        setScreen(2);
                        menuId = 2;
                    }
                } else if (isKeyDown(131072)) {
                    setScreen(2);
                } else if (isKeyDown(4112) && cursor > 0) {
                    --cursor;
                } else if (isKeyDown(8256) && cursor < 2 && unlockedLevels[difficulty] > groupFirstLevels[cursor + 1]) {
                    ++cursor;
                }
                break;
            case 21:
                // Closing keys mark the dialog for redraw so its handling below runs.
                if (isKeyDown(131072) || isKeyDown(327712) || isKeyDown(dismissKey) && dismissKey != -1) {
                    menuDirty = true;
                }

                if (menuDirty) {
                    menuDirty = false;
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    // Draws the game once under the dialog, then only the dialog parts change.
                    if (restorePending) {
                        drawGame();
                        if (promptIcon != null) {
                            promptIcon.render();
                        }

                        restorePending = false;
                    }

                    // Single message in a box at the bottom of the screen.
                    switch (dialogType) {
                    case 0:
                    case 4:
                    case 5: {
                        GameCanvas.graphics.setColor(0);
                        fillRect(GameCanvas.graphics, 0, 0, 128, 30);
                        GameCanvas.graphics.setColor(5100522);
                        sprites[16].drawFrame(GameCanvas.graphics, 9, 64, 30, 0);
                        int textHeight = GameCanvas.font.measureHeight(messages[0]);
                        // Box top sits 18 pixels plus the text height above the bottom; a 20-pixel
                        // text gives 122.
                        int boxY = 160 - textHeight - 13 - 5;
                        GameCanvas.graphics.setColor(0);
                        fillRect(GameCanvas.graphics, 0, boxY - 3, 128, 160 - textHeight);
                        drawBar(boxY - 1, textHeight + 5);
                        GameCanvas.font.setPalette(3);
                        String message = messages[0];
                        // The first element of the wrap result is compared with textTopLine as the
                        // line count.
                        short[] lines = GameCanvas.font.wrapText(message, 124);
                        GameCanvas.font.drawWrapped(GameCanvas.graphics, message, lines, 64, boxY + (textHeight >> 1), textTopLine, 3, 3);
                        if (frameTick % 10 < 5 && dismissKey == -1) {
                            int palette = GameCanvas.font.getPalette();
                            GameCanvas.font.setPalette(0);
                            GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 8), 64, 145, 17);
                            GameCanvas.font.setPalette(palette);
                        }

                        if (isKeyDown(65568) && dismissKey == -1 || isKeyDown(dismissKey) && dismissKey != -1) {
                            if (isKeyDown(dismissKey) && dismissKey != -1 && promptIcon != null) {
                                promptIcon = null;
                            }

                            // Each key press shows the next three lines; on the last page it
                            // closes the dialog and resumes play.
                            if (textTopLine >= lines[0] - 3) {
                                textTopLine = 0;
                                dialogType = -1;
                                setScreen(8);
                            } else {
                                if (textTopLine < lines[0] - 3) {
                                    textTopLine += 3;
                                }

                                playTrack(8, false);
                            }

                            menuDirty = true;
                        }
                        break;
                    }
                    // Message sequence with a portrait: fire shows the next three lines, then the
                    // next message.
                    case 1:
                    case 2:
                    case 3: {
                        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                        int textHeight = GameCanvas.font.measureHeight(messages[messageIndex]);
                        dialogPortrait.setState(22);
                        GameCanvas.graphics.setColor(0);
                        fillRect(GameCanvas.graphics, 0, 160 - textHeight, 128, textHeight);
                        drawBar(0, textHeight + 5);
                        dialogPortrait.draw(0, 0);
                        GameCanvas.font.setPalette(3);
                        String message = messages[messageIndex];
                        short[] lines = GameCanvas.font.wrapText(message, 88);
                        GameCanvas.font.drawWrapped(GameCanvas.graphics, message, lines, 30, 0, textTopLine, 3, 20);
                        if (frameTick % 10 < 5) {
                            int palette = GameCanvas.font.getPalette();
                            GameCanvas.font.setPalette(0);
                            GameCanvas.font.setPalette(palette);
                        }

                        if (isKeyDown(65568)) {
                            playTrack(8, false);
                            if (messageIndex < messageCount && textTopLine >= lines[0] - 3) {
                                ++messageIndex;
                                textTopLine = 0;
                            } else {
                                if (textTopLine < lines[0] - 3) {
                                    textTopLine += 3;
                                }
                            }

                            menuDirty = true;
                        }

                        // Skipping jumps to the end of the sequence, stops sound and resumes play.
                        if (scriptSkippable && isKeyDown(131072)) {
                            skippingScripts = true;
                            messageIndex = messageCount;
                            scriptSkippable = false;
                            stopAudio();
                            setScreen(8);
                            playTrack(9, false);
                            break;
                        }

                        if (scriptSkippable) {
                            drawSoftKeys(readAssetString(0, 19), "");
                        }

                        // After the last message: type 1 resumes play (level 6 instead returns to
                        // the main menu), type 3 shows results, and other types start the pending
                        // script or reset a kind 21 target that is in state 0.
                        if (messageIndex == messageCount) {
                            if (dialogType == 1) {
                                if (currentLevel == 6) {
                                    currentLevel = 0;
                                    resetLevel();
                                    setScreen(2);
                                    break;
                                }

                                setScreen(8);
                                break;
                            }

                            if (dialogType == 3) {
                                setScreen(15);
                                break;
                            }

                            if (scriptSkippable) {
                                scriptSkippable = false;
                            } else if (pendingScript >= 0) {
                                startScript(pendingScript);
                            } else if (Actor.target != null && Actor.target.kind == 21 && Actor.target.state == 0) {
                                Actor.target.setState(0);
                            }

                            setScreen(8);
                        }
                        break;
                    }
                    default:
                        break;
                    }

                    hudDirty = true;
                }

                // A blinking icon in the top-right corner shows when the fire keys close the
                // dialog.
                if (dismissKey == -1) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 119, 2, 8, 8);
                    if (frameTick % 10 > 5) {
                        sprites[16].drawFrameEx(GameCanvas.graphics, 14, 0, 120, 3, 0, 0, 0);
                    }
                } else {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 119, 2, 8, 8);
                }

                // Right soft-key code opens the pause menu from a dialog.
                if (isKeyDown(262144)) {
                    cursor = 0;
                    setScreen(14);
                }

                GameCanvas.graphics.setClip(0, 153, 11, 7);
                sprites[16].drawFrame(GameCanvas.graphics, 13, 11, 158, 0);
                sprites[16].drawFrame(GameCanvas.graphics, 13, 11, 158, 0);
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                break;
            // Sound prompt on first start: entry 0 of list 5 enables music and effects, the other
            // disables all sound; both continue to boot screen 32.
            case 23:
                if (splashSprite != null) {
                    splashSprite = null;
                }

                if (isKeyDown(16388) || isKeyDown(33024)) {
                    menuDirty = true;
                }

                if (menuDirty) {
                    drawBackground(1);
                    moveCursor(actionTable[5].length);
                    drawItemList(5, 64, 90);
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 20), 64, 66, 3);
                    menuDirty = false;
                }

                if (isKeyDown(327712)) {
                    if (cursor == 0) {
                        audioEnabled = true;
                        musicEnabled = true;
                        effectsEnabled = true;
                        playTrack(9, false);
                    } else {
                        audioEnabled = false;
                        musicEnabled = false;
                        effectsEnabled = false;
                    }

                    setScreen(32);
                    frameTick = 0;
                }
                break;
            case 24:
            case 25:
                drawTextScreen();
                break;
            // Second splash: draws frame 1 with string 126 and loads shared data during frames 1
            // to 15, then moves to screen 23.
            case 26:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                font.setPalette(3);
                // Clears the screen on frames 1, 16 and 24 and restarts the three-second timer.
                if (frameTick == 1 || frameTick == 16 || frameTick == 24) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                    splashStart = System.currentTimeMillis();
                }

                if (paused) {
                    menuDirty = true;
                    GameCanvas.graphics.setColor(0);
                    splashStart = System.currentTimeMillis() - 1000L;
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                    // When paused on frame 1 or 16 the step is repeated.
                    if (frameTick == 1 || frameTick == 16) {
                        --frameTick;
                    }

                    if (frameTick < 16) {
                        splashSprite.drawFrame(GameCanvas.graphics, 1, 64, 80, 0);
                        font.setPalette(4);
                        font.drawString(GameCanvas.graphics, readAssetString(0, 126), 64, 115, 3);
                    }
                }

                if (frameTick < 16) {
                    if (frameTick == 1 || menuDirty) {
                        fillRect(GameCanvas.graphics, 0, 0, 128, 160);

                        try {
                            if (splashSprite == null) {
                                openResource("/5");
                                splashSprite = loadSprite(29);
                                splashSprite.buildModuleImages(0, -1, -1);
                                splashSprite.releasePixels();
                                closeAndCollect();
                            }
                        } catch (Exception e) {
                            e.toString();
                        }

                        splashSprite.drawFrame(GameCanvas.graphics, 1, 64, 80, 0);
                        font.setPalette(4);
                        font.drawString(GameCanvas.graphics, readAssetString(0, 126), 64, 115, 3);
                        menuDirty = false;
                        loadData();
                    }

                    // Frame 2 loads sound 9, sprite set 25, a sprite slot and the menu panels.
                    if (frameTick == 2) {
                        try {
                            loadAndReset(9);
                            openResource("/6");
                            sprites[25] = loadSprite(25);
                            sprites[25].initLayers(2);
                            closeAndCollect();
                            TextFont.allocateSlot(2, 10);
                            createPanels();
                        } catch (Exception e) {
                            e.toString();
                        }
                    }

                    // Hold the splash for at least three seconds
                    if (frameTick == 15 && System.currentTimeMillis() - splashStart < 3000L) {
                        --frameTick;
                    }
                } else {
                    setScreen(23);
                }
                break;
            // Prompt screen: the right soft key opens screen 7 when Notifier is ready, recording
            // bit 512 in the save; otherwise it returns to the menu.
            case 27:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                font.setPalette(3);
                font.drawString(GameCanvas.graphics, readAssetString(0, 55), 64, 80, 3);
                drawSoftKeys("", readAssetString(0, 16));
                if (isKeyDown(262144)) {
                    if (Notifier.isReady()) {
                        setFlag(512);
                        writeInt(saveData, 15, progressFlags);
                        syncSaveData(true);
                        setScreen(7);
                        Notifier.show((new StringBuffer()).append(readAssetString(0, 24)).append("...").toString());
                    } else {
                        setScreen(2);
                    }
                }
                break;
            case 30:
            case 301:
            case 302:
                drawMessageScreen();
                break;
            // Boot loader: each frame does one step, reading the save, granting group flags,
            // loading strings, offsets, sound data, HUD sprites and then one sound per frame.
            case 32:
                try {
                    if (frameTick == 2) {
                        // Difficulty 1 is written first; reading an existing record overwrites it,
                        // so the default only applies without a save.
                        saveData[8] = 1;
                        syncSaveData(false);
                        difficulty = saveData[8];
                        progressFlags = readInt(saveData, 15);
                        medalBits = readInt(saveData, 10);
                        coins = readInt(saveData, 63);
                        bonusSwitches = saveData[14];
                        // Each difficulty's available levels is its highest level plus one; byte
                        // 0x35 gives 6.
                        unlockedLevels[0] = (saveData[19] & 15) + 1;
                        unlockedLevels[1] = (saveData[20] & 15) + 1;
                        unlockedLevels[2] = (saveData[21] & 15) + 1;
                    } else if (frameTick == 3) {
                        if (unlockedLevels[1] >= 6 && isSaveFlagClear(256)) {
                            setFlag(256);
                        }

                        if (isGroupSolved(0) && isSaveFlagClear(64)) {
                            setFlag(64);
                        }

                        if (isGroupSolved(1) && isSaveFlagClear(128)) {
                            setFlag(128);
                        }

                        if (isGroupSolved(2) && isSaveFlagClear(32)) {
                            setFlag(32);
                        }

                        writeInt(saveData, 15, progressFlags);
                        // Table 8 of the string resource is loaded with the flags written back.
                        loadAssetTable(8);
                    } else if (frameTick == 4) {
                        // Entry 0 of "/1" holds 256 ints read into levelOffsets.
                        openResource("/1");
                        seekTo(0);
                        levelOffsets = new int[256];

                        for (int i = 0; i < 256; ++i) {
                            levelOffsets[i] = readInt();
                        }

                        closeAndCollect();
                        String bloodProperty;
                        hasBlood = (bloodProperty = GloftDIH5.instance.getAppProperty("HAS-BLOOD")) == null ? false
                                : bloodProperty.equals("1");

                        Notifier.init(GloftDIH5.instance, GloftDIH5.gameCanvas);
                        if (!Notifier.isReady()) {
                            actionTable = menuTableAlt;
                        } else {
                            actionTable = menuTableMain;
                        }

                        // Without URL support the main menu loses its first entry
                        String urlSupport;
                        // Without URL support, row 1 loses its first entry when it contains 111;
                        // in both tables 111 is row 1's first entry, so shifting every entry down
                        // by one removes it.
                        if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0")) {
                            boolean hasUrlItem = false;

                            for (int i = 0; i < actionTable[1].length; ++i) {
                                if (actionTable[1][i] == 111) {
                                    hasUrlItem = true;
                                }
                            }

                            if (hasUrlItem) {
                                int[] items = new int[actionTable[1].length - 1];

                                for (int i = 0; i < actionTable[1].length; ++i) {
                                    if (i < actionTable[1].length - 1) {
                                        items[i] = actionTable[1][i + 1];
                                    }
                                }

                                actionTable[1] = items;
                            }
                        }
                    } else if (frameTick == 6) {
                        loadData();
                    } else if (frameTick == 8) {
                        openResource("/6");
                        sprites[16] = loadSprite(16);
                        sprites[16].initLayers(2);
                        TextFont.allocateSlot(2, 10);
                        closeAndCollect();
                    } else if (frameTick == 10) {
                        dialogPortrait = new Actor();
                        dialogPortrait.sprite = sprites[16];
                        dialogPortrait.posX = 10;
                    } else if (frameTick > 10 && frameTick < 34) {
                        if (frameTick == 11) {
                            loadTrack(frameTick - 11, true, false);
                        } else if (frameTick == 33) {
                            loadTrack(frameTick - 11, false, true);
                        } else {
                            loadTrack(frameTick - 11, false, false);
                        }
                    } else if (frameTick > 34) {
                        frameTick = 0;
                        setScreen(18);
                        if (musicEnabled) {
                            playTrack(0, false);
                        }
                    }
                } catch (Exception e) {
                    e.toString();
                }

                // Progress bar width is 126 * frameTick / 34, so frame 17 draws 63 pixels.
                if (frameTick > 0) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                    GameCanvas.graphics.setColor(16777215);
                    drawRect(GameCanvas.graphics, 0, 138, 127, 6);
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 1, 139, 125, 5);
                    GameCanvas.graphics.setColor(16711680);
                    fillRect(GameCanvas.graphics, 1, 139, 126 * frameTick / 34, 5);
                    font.setPalette(3);
                    font.setPalette(3);
                    font.drawText(GameCanvas.graphics, readAssetString(0, 24), 64, 10, 17);
                }
                break;
            case 33:
                drawRestartMenu();
                break;
            case 34:
                drawRestartConfirm();
                break;
            case 35:
                drawExitToMenu();
                break;
            // Stats screens: 38 shows the current level's medals, 37 browses unlocked levels with
            // the cursor, capped at six levels.
            case 37:
            case 38:
                if (currentScreen == 38) {
                    if (menuDirty) {
                        menuDirty = false;
                        drawBackground(-1);
                        drawStatsTable(currentLevel);
                        drawSoftKeys(readAssetString(0, 17), null);
                    }

                    if (isKeyDown(131072)) {
                        setScreen(previousScreen);
                        playTrack(10, false);
                    }
                } else {
                    if (menuDirty) {
                        menuDirty = false;
                        drawBackground(-1);
                        drawStatsTable(cursor);
                        GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 105 + cursor), 64, 155, 33);
                        if (unlockedLevels[difficulty] > 1) {
                            sprites[25].drawFrameEx(GameCanvas.graphics, 2, 0, 24, 153, 0, 0, 0);
                            sprites[25].drawFrameEx(GameCanvas.graphics, 3, 0, 104, 153, 0, 0, 0);
                        }

                        drawSoftKeys(readAssetString(0, 17), null);
                    }

                    if (isKeyDown(8256) || isKeyDown(4112) || isKeyDown(131072)) {
                        menuDirty = true;
                    }

                    int index;
                    if (isKeyDown(8256) && unlockedLevels[difficulty] > 0) {
                        // Next wraps modulo the unlocked count and then to 0 past level 5; with 7
                        // unlocked, cursor 5 becomes 6 and then 0.
                        index = ++cursor % unlockedLevels[difficulty];
                        cursor = index;
                        index = cursor < 6 ? cursor : 0;
                        cursor = index;
                        playTrack(8, false);
                    } else if (isKeyDown(4112) && unlockedLevels[difficulty] > 0) {
                        // Previous wraps from 0 to the last unlocked level, capped at 5.
                        if (cursor <= 0) {
                            index = unlockedLevels[difficulty] - 1;
                        } else {
                            index = cursor - 1;
                            cursor = index;
                        }

                        cursor = index;
                        index = index < 6 ? cursor : 5;
                        cursor = index;
                        playTrack(8, false);
                    }

                    if (isKeyDown(131072)) {
                        setScreen(previousScreen);
                        playTrack(10, false);
                        cursor = 0;
                        firstVisibleItem = 0;
                        menuId = 9;
                    }
                }
                break;
            // Bonus list (screen 39) and one bonus description (screen 40). A bonus whose medal
            // group is not complete shows its description; a completed one toggles its switch.
            case 39:
            case 40:
                if (currentScreen == 40) {
                    if (menuDirty) {
                        menuDirty = false;
                        drawBackground(-1);
                        font.setPalette(3);
                        font.drawText(GameCanvas.graphics, readAssetString(0, 113 + cursor), 64, 20, 17);
                        short[] lines = font.wrapText(readAssetString(0, 117 + cursor), 112);
                        font.drawWrapped(GameCanvas.graphics, readAssetString(0, 117 + cursor), lines, 64, 80, 0, 999, 3);
                        drawSoftKeys(readAssetString(0, 17), null);
                    }

                    if (isKeyDown(131072)) {
                        setScreen(previousScreen);
                        playTrack(10, false);
                    }
                } else {
                    if (menuDirty) {
                        menuDirty = false;
                        drawBackground(-1);
                        font.setPalette(3);
                        font.drawText(GameCanvas.graphics, readAssetString(0, 112), 64, 20, 17);
                        drawItemList(10, 79, 55);
                        drawSoftKeys(readAssetString(0, 17), readAssetString(0, 16));
                    }

                    if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                        menuDirty = true;
                    }

                    moveCursor(actionTable[10].length);
                    if (isKeyDown(327712)) {
                        if (!isGroupSolved(cursor)) {
                            setScreen(40);
                        } else {
                            if (isFlagSet(cursor)) {
                                setFlag((byte) cursor, false);
                            } else {
                                setFlag((byte) cursor, true);
                            }

                            if (cursor == 2) {
                                // Bonus 2 resets the life maximum to 60, rescales current life and
                                // picks HUD states by level and switch.
                                byte oldMaxLife = maxLife;
                                maxLife = 60;
                                Actor.stats[1] = Actor.stats[1] * maxLife / oldMaxLife;
                                if (maxLife == 60) {
                                    if (pendingStatus == 0 && currentLevel == 4) {
                                        hudPanel.setState(19);
                                    } else if (currentLevel == 1) {
                                        hudPanel.setState(20);
                                    } else {
                                        hudPanel.setState(1);
                                    }

                                    if (isFlagSet(2)) {
                                        lifeGauge.setState(15);
                                    } else {
                                        lifeGauge.setState(17);
                                    }
                                } else {
                                    hudPanel.setState(3);
                                    if (isFlagSet(2)) {
                                        lifeGauge.setState(16);
                                    } else {
                                        lifeGauge.setState(10);
                                    }
                                }
                            }
                        }

                        playTrack(9, false);
                    } else if (isKeyDown(131072)) {
                        setScreen(14);
                        cursor = savedCursor;
                        firstVisibleItem = savedFirstVisibleItem;
                        play(10);
                    }
                }
                break;
            // Announces one newly completed medal group per visit and records it in progressFlags.
            case 41:
                font.setPalette(3);
                if (menuDirty) {
                    menuDirty = false;
                    drawBackground(-1);
                    shownBonus = 0;
                    if (isGroupSolved(0) && isSaveFlagClear(256)) {
                        setFlag(256);
                        shownBonus = 0;
                    } else if (isGroupSolved(2) && isSaveFlagClear(128)) {
                        setFlag(128);
                        shownBonus = 2;
                    } else if (isGroupSolved(1) && isSaveFlagClear(64)) {
                        setFlag(64);
                        shownBonus = 1;
                    }

                    writeInt(saveData, 15, progressFlags);
                    drawSoftKeys(null, readAssetString(0, 61));
                }

                // The text is redrawn every frame over a fresh background.
                drawBackground(-1);
                font.drawString(GameCanvas.graphics, readAssetString(0, 125), 64, 13, 3);
                font.drawString(GameCanvas.graphics, readAssetString(0, 121 + shownBonus), 64, 42, 3);
                font.drawString(GameCanvas.graphics, readAssetString(0, 117 + shownBonus), 64, 107, 3);
                drawSoftKeys(null, readAssetString(0, 61));
                if (isKeyDown(327712)) {
                    playTrack(9, false);

                    try {
                        // Waits 700 ms so the confirm sound plays before moving on.
                        Thread.sleep(700L);
                    } catch (Exception e) {
                    }

                    // More unannounced bonuses redraw this screen; otherwise loading continues
                    // with the next level, or the ending screen 24 after the last one.
                    if (newBonusCount > 1) {
                        menuDirty = true;
                        --newBonusCount;
                    } else {
                        newBonusCount = 0;
                        if (currentLevel < 6) {
                            setScreen(9);
                        } else {
                            currentLevel = 0;
                            cursor = 0;
                            setScreen(24);
                        }
                    }
                }
                break;
            // Sound options: list 11 with effects (63) and music (62) toggles.
            case 42:
                if (menuDirty) {
                    menuDirty = false;
                    drawBackground(-1);
                    font.drawText(GameCanvas.graphics, readAssetString(0, 4), 64, 20, 17);
                    drawItemList(11, 64, 90);
                    drawSoftKeys(readAssetString(0, 17), readAssetString(0, 16));
                }

                if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                    menuDirty = true;
                }

                moveCursor(actionTable[11].length);
                if (isKeyDown(131072)) {
                    setScreen(14);
                    cursor = savedCursor;
                    menuId = 3;
                    firstVisibleItem = savedFirstVisibleItem;
                    play(10);
                }

                if (isKeyDown(327712)) {
                    // Entry 0 toggles effects and plays a test sound when turning them on.
                    if (cursor == 0) {
                        if (effectsEnabled) {
                            effectsEnabled = false;
                        } else {
                            stopAudio();
                            effectsEnabled = true;
                            audioEnabled = true;
                            if (isPlaying()) {
                                stopAudio();
                            }

                            try {
                                Thread.sleep(700L);
                            } catch (Exception e) {
                            }

                            play(9);
                        }

                        frameTick = 0;
                        // Turning both music and effects off disables all sound.
                        if (!musicEnabled && !effectsEnabled) {
                            audioEnabled = false;
                            stopAudio();
                            currentTrack = 0;
                        }
                    } else {
                        if (musicEnabled) {
                            stopAudio();
                            musicEnabled = false;
                        } else {
                            musicEnabled = true;
                            audioEnabled = true;
                            playRandomTrack();
                        }

                        frameTick = 0;
                        if (!musicEnabled && !effectsEnabled) {
                            audioEnabled = false;
                            stopAudio();

                            try {
                                Thread.sleep(700L);
                            } catch (Exception e) {
                            }

                            currentTrack = 0;
                        }
                    }
                }
                break;
            default:
                break;
            }

            GameCanvas.graphics = null;
            paused = false;
            // Remembers the key set and restarts the five-frame window for isKeyJustPressed.
            if (heldKeys != 0) {
                lastKeyBits = heldKeys;
                repeatCount = 0;
            }

            ++repeatCount;
            // A change in the held set restarts the hold counter.
            if (keyBuffer != keyDownMask) {
                holdFrames = -1;
            }

            if (keyBuffer != 0) {
                ++holdFrames;
            }

            // Latches the masks collected since the last frame and clears the press and release
            // collectors.
            keyBuffer = keyDownMask;
            heldKeys = pressedKeys;
            releaseMask = keyUpMask;
            pressedKeys = 0;
            keyUpMask = 0;
        } catch (Exception e) {
            e.toString();
        }

        // Sleep for the rest of the frame
        try {
            // Sleeps for the rest of frameDelay measured from the last wake, at least 1 ms; 30 ms
            // of work gives a 70 ms sleep. Math.min keeps a backwards clock jump from sleeping
            // longer.
            long now = System.currentTimeMillis();
            lastWakeTime = Math.min(lastWakeTime, now);
            Thread.sleep(Math.max(1L, frameDelay - (now - lastWakeTime)));
            lastWakeTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

	/**
	 * Starts one of the three random music ids unless one of them is already playing; it loops
	 * only on the pause menu. Returns false when nothing was started.
	 */
	public static boolean playRandomTrack() {
		// randomInt(6) % 3 gives 0, 1 or 2, each from two of six values.
		int choice = randomInt(6) % 3;

		byte track = randomMusicTracks[choice];
		if (isPlaying() && (currentTrack == 5 || currentTrack == 6
				|| currentTrack == 7)) {
			return false;
		}

		if (currentScreen == 14) {
			playTrack(track, true);
		} else {
			playTrack(track, false);
		}

		return true;
	}

	/**
	 * Changes the screen, doing each screen's entry work first: sounds, redirects, text buffers
	 * and menu resets. The order at the end matters: frameTick is reset, previousScreen is
	 * recorded before currentScreen changes, and input is cleared so the key that caused the
	 * change does not act on the new screen.
	 */
	public static void setScreen(int nextScreen) {
		// Loading (9) and boot (32) wait one second and stop all sound.
		if (nextScreen != 9 && nextScreen != 32) {
			if (nextScreen != 12 && nextScreen != 13) {
				if (nextScreen == 15) {
					resultsSaved = false;
				} else if ((nextScreen == 8 || nextScreen == 21)
						&& currentScreen == 9) {
					timerActive = false;
					countdownMs = -1L;
				} else if (nextScreen == 8 && previousScreen == 17) {
					nextScreen = 17;
				} else if (nextScreen == 8
						&& (previousScreen == 21
								|| (previousScreen == 39 || previousScreen == 38
										|| previousScreen == 5
										|| previousScreen == 33
										|| previousScreen == 42)
										&& (messageIndex != messageCount || dialogType == 0))) {
					// Returning to play is sent to the dialog screen when the dialog was the
					// previous screen, or when coming from a menu with messages still unread or a
					// single-message box.
					nextScreen = 21;
				}
			} else {
				stopAudio();
				playTrack(2, false);
				cursor = 0;
			}
		} else {
			try {
				Thread.sleep(1000L);
			} catch (Exception ignored) {
			}

			stopAudio();
		}

		// Text screens get a new 128 by 134 strip image and restart scrolling from the bottom.
		if (nextScreen == 6 || nextScreen == 20 || nextScreen == 24
				|| nextScreen == 25 || nextScreen == 9) {
			textViewHeight = 112;
			textImageHeight = textViewHeight + 22;
			textImage = Image.createImage(128, textImageHeight);
			textGraphics = textImage.getGraphics();
			wrapPending = true;
			textY = textImageHeight;
		}

		if (nextScreen == 6) {
			String versionLine = readAssetString(0, 26);
			String version = GloftDIH5.instance
					.getAppProperty("MIDlet-Version");
			int idx;
			// Substitute the "X.X.X" placeholder with the real MIDlet version
			if ((idx = versionLine.indexOf("X.X.X")) != -1) {
				// The substituted text replaces the cached string, so the placeholder is gone on
				// later visits. With "v X.X.X" and version 1.2 the result is "v  1.2".
				strings[0][26] = (new StringBuffer()).append(versionLine.substring(0, idx)).append(" ").append(version).append(versionLine.substring(idx + 5)).toString();
			}
		}

		// The main menu starts on menu 3 when a game has been started, otherwise menu 0; music
		// restarts unless coming from a menu-family screen.
		if (nextScreen == 2) {
			difficulty = saveData[8];
			if (saveData[6] == 0) {
				menuId = 0;
			} else {
				menuId = 3;
			}

			cursor = 0;
			firstVisibleItem = 0;
			switch (currentScreen) {
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 25:
			case 30:
			case 37:
			case 38:
			case 39:
			case 301:
			case 302:
				break;
			default:
				stopAudio();
				if (musicEnabled) {
					playTrack(0, false);
				}
			}
		}

		// Pause and screen 7 stop sound; entering pause from play also resets the cursor and plays
		// sound 9.
		if (nextScreen == 14 || nextScreen == 7) {
			if (currentScreen == 8 || currentScreen == 21
					|| currentScreen == 17 && nextScreen != 7) {
				cursor = 0;

				firstVisibleItem = 0;
			}

			stopAudio();
			if (nextScreen == 14 && (currentScreen == 8 || currentScreen == 21
					|| currentScreen == 17)) {
				playTrack(9, false);
			}
		}

		// Screens 7, 18 and 9 drop the logo sprite.
		if (nextScreen == 7) {
			if (logoSprite != null) {
				logoSprite = null;
			}

			System.gc();
		}

		if (nextScreen == 18 && logoSprite != null) {
			logoSprite = null;
		}

		if (nextScreen == 9) {
			resetCounters();
			if (logoSprite != null) {
				logoSprite = null;
			}
		}

		// activeFlag is true only for screens 21, 13, 12, 17 and 16.
		activeFlag = false;
		if (nextScreen == 21 || nextScreen == 13 || nextScreen == 12
				|| nextScreen == 17 || nextScreen == 16) {
			activeFlag = true;
		}

		frameTick = 0;
		previousScreen = currentScreen;
		currentScreen = nextScreen;
		clearInput();
		menuDirty = true;
	}

	/**
	 * Repaints in a loop until currentScreen is 11, then destroys the application. serviceRepaints
	 * makes each paint finish before timing and play time are measured.
	 */
	public final void run() {
		while (currentScreen != 11) {
			frameStart = System.currentTimeMillis();
			this.repaint();
			this.serviceRepaints();
			if (currentScreen == 8) {
				// Busy-wait so an in-game frame lasts at least about 83 ms
				for (frameDelta = System.currentTimeMillis() - frameStart;
				frameDelta > 0L && frameDelta < 83L; frameDelta = System
						.currentTimeMillis() - frameStart) {
				}

			}
			// Accumulate the elapsed play time
			if (currentScreen == 8 && !isScriptRunning()
					&& System.currentTimeMillis() > frameStart) {
				counters[2] = (int) (counters[2] + (System
						.currentTimeMillis() - frameStart));
			}

		}

		// Destroys the application through the MIDlet instance.
		GloftDIH5.instance.destroyApp(true);
	}

	public static void doNothing() {
	}

	public static void stopAudioOnExit() {
		stopAudio();
	}

	/**
	 * Uses the frame's shared Graphics, which is only set during paint.
	 */
	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Zeroes camera position, targets and speed and snaps to the player.
	 */
	private static void resetCamera() {
		cameraY = 0;
		cameraX = 0;
		cameraTargetY = 0;
		cameraTargetX = 0;
		scrollDY = 0;
		scrollDX = 0;
		cameraScripted = false;
		scrollSpeed = 0;
		updateCamera(cameraSnap);
	}

	/**
	 * Computes the camera target from the tracked actor, a region and Actor.target, eases the
	 * camera towards it (or jumps when mode has the snap bit), clamps to the map and limits, and
	 * publishes viewBounds.
	 */
	public static void updateCamera(int mode) {
		// A snap tracks the player again and drops any target and region.
		if ((mode & cameraSnap) != 0) {
			player.getBounds();
			cameraActor = player;
			Actor.target = null;
			cameraRegion = null;
		}

		if (!cameraScripted) {
			boolean followX = false;
			// Kind 4 in state 6 is centred horizontally, since posX - 64 centres a 128-pixel view.
			if (cameraActor.kind == 4 && cameraActor.state == 6) {
				followX = true;
				cameraTargetX = cameraActor.posX - 64;
			} else {
				boolean fixedX = false;
				boolean fixedY = false;
				// These player states keep the camera scrolling horizontally even when the player
				// is not moving.
				if (cameraActor == player && (cameraActor.state == 72 || cameraActor.state == 89 || cameraActor.state == 88
						|| cameraActor.state == 45 || cameraActor.state == 46 || cameraActor.state == 47 || cameraActor.state == 55
						|| cameraActor.state == 41 || cameraActor.state == 44 || cameraActor.state == 141 || cameraActor.state == 23)) {
					followX = true;
				}

				// Region mode 0 fixes the actor at the region's offset on both axes. Mode 2 works
				// per axis: an offset of 1 freezes that axis and a larger offset places the actor
				// at that distance from the view edge.
				if (cameraRegion != null && cameraRegion.targetBounds != null) {
					switch (cameraRegion.regionMode) {
					case 0:
						cameraTargetX = cameraActor.posX - (cameraRegion.targetBounds[2]
								- cameraRegion.posX);
						cameraTargetY = cameraActor.posY - (cameraRegion.targetBounds[3]
								- cameraRegion.posY);
						fixedX = true;
						followX = true;
						fixedY = true;
						break;
					case 1:
					default:
						break;
					case 2:
						int offsetX = cameraRegion.targetBounds[2] - cameraRegion.posX;
						int offsetY = cameraRegion.targetBounds[3]
								- cameraRegion.posY;
						if (offsetX == 1) {
							fixedX = true;
						} else if (offsetX > 1) {
							fixedX = true;
							cameraTargetX = cameraActor.posX - offsetX;
						}

						if (offsetY == 1) {
							fixedY = true;
						} else if (offsetY > 1) {
							fixedY = true;
							cameraTargetY = cameraActor.posY - offsetY;
						}
					}
				}

				// Horizontally, a nearby target puts the midpoint of actor and target at view
				// centre; some player states centre the player; otherwise the view leads ahead,
				// placing the actor 96 pixels from the left when facing left and 32 when facing
				// right, so posX 500 facing right gives 468.
				if (!fixedX) {
					if (Actor.target != null && (Math.abs(Actor.target.posX
							- cameraActor.posX) < 64 || Actor.target == null
							&& Math.abs(Actor.target.posX
									- cameraActor.posX) < 128)) {
						cameraTargetX = (Actor.target.posX + cameraActor.posX) / 2 - 64;
						// Level 1 places the midpoint 32 pixels from the left.
						if (currentLevel == 1) {
							cameraTargetX = (Actor.target.posX + cameraActor.posX) / 2
									- 32;
						}
					} else if (cameraActor == player && (cameraActor.state == 89
							|| cameraActor.state == 88 || cameraActor.state == 72
							|| cameraActor.state == 45 || cameraActor.state == 46
							|| cameraActor.state == 47 || cameraActor.state == 24
							|| cameraActor.state == 55)) {
						cameraTargetX = cameraActor.posX - 64;
					} else if (cameraActor.facingLeft) {
						cameraTargetX = cameraActor.posX - 96;
					} else {
						cameraTargetX = cameraActor.posX - 32;
					}
				}

				if (!fixedY) {
					// Vertically, outside snaps and while Actor.active is false, only listed
					// states move the target (66 or 88 pixels above the actor); otherwise the
					// actor sits 105 pixels below the view top.
					if (!Actor.active && (mode & cameraSnap) == 0) {
						if (cameraActor.state == 37 || cameraActor.state == 72
								|| cameraActor.state == 32 || cameraActor.state == 33
								|| cameraActor.state == 41
								&& cameraActor.parent != null
								&& cameraActor.parent.kind == 17 || Actor.firstActor != null
								&& Actor.firstActor.kind == 4
								&& Actor.firstActor.state == 58) {
							cameraTargetY = cameraActor.posY - 66;
						} else if (cameraActor.state == 36) {
							cameraTargetY = cameraActor.posY - 88;
						}
					} else {
						cameraTargetY = cameraActor.posY - 105;
					}

					// Keeps the actor's altBounds at least 20 pixels inside the view's top and
					// bottom. A top of 300 with target 290 gives 280.
					if (cameraActor.altBounds[1] < cameraTargetY + 20) {
						cameraTargetY = cameraActor.altBounds[1] - 20;
					} else if (cameraActor.altBounds[3] > cameraTargetY + 132 - 20) {
						cameraTargetY = cameraActor.altBounds[3] + 20 - 132;
					}
				}

				// Region mode 1 keeps the whole 128 by 132 view inside the region bounds.
				if (cameraRegion != null && cameraRegion.bounds != null
						&& cameraRegion.regionMode == 1) {
					int left = cameraRegion.bounds[0];
					int top = cameraRegion.bounds[1];
					int right = cameraRegion.bounds[2];
					int bottom = cameraRegion.bounds[3];
					if (cameraTargetX < left) {
						cameraTargetX = left;
					} else if (cameraTargetX + 128 > right) {
						cameraTargetX = right - 128;
					}

					if (cameraTargetY < top) {
						cameraTargetY = top;
					} else if (cameraTargetY + 132 > bottom) {
						cameraTargetY = bottom - 132;
					}
				}

				// Speeds up while the actor crosses tile columns and drops back to 7 when it stays
				// in one.
				if (lastActorColumn != cameraActor.tileColumn) {
					if (scrollSpeed < 14) {
						scrollSpeed++;
					}
				} else {
					scrollSpeed = 7;
				}

				lastActorColumn = cameraActor.tileColumn;
			}

			// A snap jumps straight to the target and clears all optional limits.
			if ((mode & cameraSnap) != 0) {
				cameraX = cameraTargetX;
				cameraY = cameraTargetY;
				scrollDX = 0;
				scrollDY = 0;
				cameraMaxY = 0;
				cameraMaxX = 0;
				cameraMinY = 0;
				cameraMinX = 0;
			} else {
				// Horizontal scrolling only runs while the actor moves, scrolling is forced, a
				// target exists or a state requires it; vertical scrolling always runs, up to 14
				// pixels per frame.
				if (cameraActor.velocityX != 0 || (mode & cameraForceScroll) != 0
						|| Actor.target != null || followX) {
					scrollDX = computeScrollStep(cameraTargetX - cameraX, scrollSpeed);
				} else {
					scrollDX = 0;
				}

				scrollDY = computeScrollStep(cameraTargetY - cameraY, 14);
				cameraX += scrollDX;
				// Vertical movement is frozen while scripts run.
				if (!isScriptRunning()) {
					cameraY += scrollDY;
				}
			}
		}

		// Clamps to the map: with mapPixelW 1000 the camera x never exceeds 872.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > mapPixelW - 128) {
			cameraX = mapPixelW - 128;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > mapHeight - 132) {
			cameraY = mapHeight - 132;
		}

		// Optional limits apply only outside scripts, and a 0 limit is ignored.
		if (!isScriptRunning()) {
			if (cameraMinX > 0 && cameraX < cameraMinX) {
				cameraX = cameraMinX;
			} else if (cameraMaxX > 0 && cameraX > cameraMaxX - 128) {
				cameraX = cameraMaxX - 128;
			}

			if (cameraMinY > 0 && cameraY < cameraMinY) {
				cameraY = cameraMinY;
			} else if (cameraMaxY > 0 && cameraY > cameraMaxY - 132) {
				cameraY = cameraMaxY - 132;
			}
		}

		viewBounds[0] = cameraX;
		viewBounds[1] = cameraY;
		viewBounds[2] = cameraX + 128;
		viewBounds[3] = cameraY + 132;
	}

	/**
	 * Returns half the remaining distance, capped at maxStep either way. Distance 40 with cap 7
	 * gives 7, distance 9 gives 4 and distance 1 gives 0, so the camera can settle one pixel
	 * short.
	 */
	private static int computeScrollStep(int distance, int maxStep) {
		int step;
		if ((step = distance / 2) > maxStep) {
			step = maxStep;
		} else if (step < -maxStep) {
			step = -maxStep;
		}

		return step;
	}

	/**
	 * Makes the actor the camera region. In mode 1 its bounds are turned into 10-pixel cells and
	 * the cells along each edge, two deep, are marked in tileGrid. A zero left or right skips the
	 * side walls, and a zero top or bottom skips the top and bottom walls.
	 */
	public static void setCameraRegion(Actor region) {
		cameraRegion = region;
		if (region.regionMode == 1) {
			int left = cameraRegion.bounds[0] / 10;
			int top = cameraRegion.bounds[1] / 10;
			int right = cameraRegion.bounds[2] / 10;
			int bottom = cameraRegion.bounds[3] / 10;
			if (left != 0 && right != 0) {
				for (int row = top; row < bottom; ++row) {
					markCell(left, row);
					markCell(left - 1, row);
					markCell(right, row);
					markCell(right + 1, row);
				}
			}

			if (top != 0 && bottom != 0) {
				for (int col = left; col < right; ++col) {
					markCell(col, top);
					markCell(col, top - 1);
					markCell(col, bottom);
					markCell(col, bottom + 1);
				}
			}
		}

	}

	/**
	 * Undoes the cell marks of a mode 1 region and drops the region.
	 */
	public static void clearRegion() {
		if (cameraRegion.regionMode == 1) {
			restoreCells();
		}

		cameraRegion = null;
	}

	// Marks a tile with value 20 and saves its old value so restoreCells can undo it
	private static void markCell(int col, int row) {
		int index;
		// Indexes past the end of the grid are not marked.
		if ((index = col + row * mapCols) >= tileGrid.length) {
			return;
		} else {
			markedCells[++markedTop] = tileGrid[index];
			markedCells[++markedTop] = index;
			tileGrid[index] = 20;
		}
	}

	/**
	 * Pops pairs newest first, so a cell marked twice ends with the value it had before the first
	 * mark.
	 */
	private static void restoreCells() {
		while (markedTop > 0) {
			int index = markedCells[markedTop--];
			tileGrid[index] = (byte) markedCells[markedTop--];
		}

	}

	/**
	 * Draws soft-key icons from sprites[25] instead of text: right and left are labels chosen by
	 * callers, and only whether they are set and whether one equals string 19 decide the frames.
	 * On some screens and confirmations the right icon is left out.
	 */
	public static void drawSoftKeys(String right, String left) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		if (left != null && left != "") {
			// Frame 4 is used when either label is string 19; otherwise frame 5 is drawn for the
			// left key.
			if (left != null && left.equals(readAssetString(0, 19)) || right != null && right.equals(readAssetString(0, 19))) {
				sprites[25].drawAnchored(graphics, 4, 3, 147, 4);
			} else {
				sprites[25].drawAnchored(graphics, 5, 0, 147, 4);
			}
		}

		if (right != null && right != "") {
			if (left != null && left.equals(readAssetString(0, 19)) || right != null && right.equals(readAssetString(0, 19))) {
				sprites[25].drawAnchored(graphics, 4, 115, 147, 8);
			} else {
				// Frame 10 marks the right key on the main menus (0 and 3) when no listed screen
				// or confirmation is active; elsewhere frame 6 is used.
				if (menuId != 0 && menuId != 3 || 
				currentScreen == 14 || currentScreen == 38 || currentScreen == 5|| currentScreen == 33 ||
				currentScreen == 34 || currentScreen == 25 || currentScreen == 39 ||
				currentScreen == 40 || confirmShown) {
					if (currentScreen == 24 || currentScreen == 25 || confirmAction == 7 || confirmAction == 0
					|| currentScreen == 34 || confirmAction == 64) {
						return;
					}

					sprites[25].drawAnchored(graphics, 6, 128, 147, 8);
				} else {
					sprites[25].drawAnchored(graphics, 10, 128, 147, 8);
				}
			}
		}

	}

	/**
	 * Draws the yes/no list 5 with the message for confirmAction and acts on the answer; entry 0
	 * is yes.
	 */
	private static void handleConfirmDialog() {
		if (isKeyDown(16388) || isKeyDown(33024)) {
			menuDirty = true;
		}

		if (menuDirty) {
			drawBackground(1);
			moveCursor(actionTable[5].length);
			drawItemList(5, 64, 100);
			graphics.setClip(0, 0, 128, 160);
			String message = "";
			if (confirmAction == 7) {
				message = readAssetString(0, 13);
				confirmPending = true;
			} else if (confirmAction == 11) {
				message = readAssetString(0, 25);
			} else if (confirmAction == 0) {
				message = readAssetString(0, 70);
				confirmPending = true;
			} else if (confirmAction == 64) {
				message = readAssetString(0, 58);
			}

			font.setPalette(3);
			font.drawString(graphics, message, 64, 75, 3);
			menuDirty = false;
		}

		if (isKeyDown(327712)) {
			menuDirty = true;
			if (cursor == 0) {
				clearInput();
				// Quit saves and sets currentScreen to 11 directly, which ends run's loop.
				if (confirmAction == 7) {
					confirmShown = false;
					cursor = 0;
					currentScreen = 11;
					syncSaveData(true);
				} else if (confirmAction != 10) {
					if (confirmAction == 11) {
						confirmShown = false;
						cursor = 0;
						// Restart drops the checkpoint and reloads the level.
						restartLevel(false);
					} else if (confirmAction == 0) {
						confirmShown = false;
						cursor = 0;
						playTrack(9, false);
						setScreen(35);
						frameTick = 0;
					} else if (confirmAction == 64) {
						if ((progressFlags & 512) != 0) {
							progressFlags = 512;
						} else {
							progressFlags = 0;
						}

						currentLevel = 0;
						difficulty = 1;
						writeByte(saveData, 8, difficulty);
						unlockedLevels[0] = 0;
						unlockedLevels[1] = 0;
						unlockedLevels[2] = 0;
						writeByte(saveData, 19, unlockedLevels[0]);
						writeByte(saveData, 20, unlockedLevels[1]);
						writeByte(saveData, 21, unlockedLevels[2]);
						writeInt(saveData, 15, progressFlags);
						medalBits = 0;
						writeInt(saveData, 10, medalBits);
						bonusSwitches = 0;
						putByte(saveData, 14, bonusSwitches);
						writeByte(saveData, 6, 0);
						writeInt(saveData, 63, 0);
						coins = 0;
						syncSaveData(true);

						// Clears the 18 best-value shorts: 3 rows of 6 levels.
						for (int slot = 0; slot < 6; ++slot) {
							for (int row = 0; row < 3; ++row) {
								writeShort(saveData, 55 + row * 12
										+ (slot << 1), (short) 0);
							}
						}

						syncSaveData(true);
						savedMaxLife = 60;
						savedEffectsLevel = 44;
						savedBestScore = 0;
						menuDirty = true;
						confirmShown = false;
						cursor = 0;
						clearInput();
						playTrack(9, false);
						setScreen(302);
					}
				}
			} else {
				// No restores the cursor position, using the saved one on the pause menu.
				playTrack(10, false);
				confirmShown = false;
				if (currentScreen != 14) {
					cursor = 0;
				} else {
					cursor = savedCursor;
					firstVisibleItem = savedFirstVisibleItem;
				}

				clearInput();
			}

			confirmAction = -1;
		}

		// Back cancels only confirmations other than 0, 7, 64 and 11.
		if (isKeyDown(131072) && confirmAction != 0 && confirmAction != 7
				&& confirmAction != 64 && confirmAction != 11) {
			playTrack(10, false);
			menuDirty = true;
			confirmAction = -1;
			confirmShown = false;
			if (currentScreen != 14) {
				cursor = 0;
			} else {
				cursor = savedCursor;
				firstVisibleItem = savedFirstVisibleItem;
			}

			clearInput();
		}

	}

	/**
	 * Loads frame set 0 of "/4" once; later calls do nothing while it is loaded.
	 */
	private static void loadLogoSprite() {
		try {
			if (logoSprite == null) {
				openResource("/4");
				logoSprite = loadSprite(0);
				logoSprite.buildModuleImages(0, -1, -1);
				logoSprite.releasePixels();
				closeAndCollect();
			}
		} catch (Exception ex) {
			ex.toString();
		}
	}

	/**
	 * Message screens 30, 301 and 302 show strings 58, 71 and 72. On 30 the right soft key wipes
	 * progress and starts level 0; back on the others returns to menu 8 or 9.
	 */
	private static void drawMessageScreen() {
		drawBackground(-1);
		graphics.setClip(0, 0, 128, 160);
		int textId = 58;
		if (currentScreen == 301) {
			textId = 71;
		} else if (currentScreen == 302) {
			textId = 72;
		}

		font.setPalette(3);
		font.drawString(graphics, readAssetString(0, textId), 64, 80, 3);
		if (currentScreen == 30) {
			drawSoftKeys(readAssetString(0, 15), readAssetString(0, 14));
		} else {
			drawSoftKeys(readAssetString(0, 17), null);
		}

		if (isKeyDown(131072)) {
			if (currentScreen == 301) {
				setScreen(2);
				menuId = 8;
				clearInput();
				playTrack(10, false);
				return;
			}

			if (currentScreen != 302) {
				setScreen(2);
				cursor = 0;
				menuId = 9;
				playTrack(10, false);
				return;
			}

			if (currentScreen == 302) {
				setScreen(2);
				menuId = 8;
				clearInput();
				playTrack(10, false);
				return;
			}
		} else {
			if (isKeyDown(262144)) {
				if (currentScreen == 30) {
					setScreen(2);
					if ((progressFlags & 512) != 0) {
						progressFlags = 512;
					} else {
						progressFlags = 0;
					}

					currentLevel = 0;
					unlockedLevels[0] = 0;
					unlockedLevels[1] = 0;
					unlockedLevels[2] = 0;
					writeByte(saveData, 19, 0);
					writeByte(saveData, 20, 0);
					writeByte(saveData, 21, 0);
					writeInt(saveData, 15, progressFlags);
					medalBits = 0;
					writeInt(saveData, 10, medalBits);
					bonusSwitches = 0;
					putByte(saveData, 14, bonusSwitches);
					syncSaveData(true);
					savedMaxLife = 60;
					savedEffectsLevel = 44;
					savedBestScore = 0;
					playTrack(9, false);
					setScreen(9);
					cursor = 1;
					menuId = 1;
					difficulty = saveData[8];
				}
			}
		}

	}

	/**
	 * Game over: screen 12 offers retry or quit with list 5, and screen 13 shows a message with
	 * back to exit and the right soft key to retry from the checkpoint.
	 */
	private static void drawGameOverScreen() {
		drawBackground(1);
		font.setPalette(1);
		if (currentScreen == 12) {
			moveCursor(actionTable[5].length);
			updateMenuScroll(5);
			drawItemList(5, 64, 83);
			setClipRect(graphics, 0, 0, 128, 160);
		} else {
			font.drawString(graphics, readAssetString(0, 46 + cursor), 64, 80, 3);
		}

		if (currentScreen == 12) {
			cachedGraphics.setColor(16777215);
			font.setPalette(3);
			font.drawString(graphics, readAssetString(0, 12), 64, 66, 3);
			if (isKeyDown(327712)) {
				if (cursor == 0) {
					cursor = 0;
					clearInput();
					playTrack(9, false);
					// Level 0 started with canContinue and no checkpoint restarts without one;
					// other cases restart from the checkpoint.
					if (canContinue && currentLevel == 0 && !Actor.stageFlag) {
						restartLevel(false);
						return;
					}

					restartLevel(true);
					return;
				}

				clearInput();
				stopAudio();
				playTrack(10, false);
				setScreen(35);
				frameTick = 0;
				cursor = 0;
				firstVisibleItem = 0;
				return;
			}
			
		} else {
			font.setPalette(0);
			font.drawString(graphics, readAssetString(0, 25), 64, 120, 3);
			drawSoftKeys(readAssetString(0, 15), readAssetString(0, 14));
			if (isKeyDown(131072)) {
				setScreen(35);
				frameTick = 0;
				return;
			}

			if (isKeyDown(262144)) {
				restartLevel(true);
				return;
			}
		}

	}

	/**
	 * Draws the three medal rows of a level: label, earned or missing icon and the goal. Row 2 is
	 * skipped for level 1 and shows three star icons from coins bits instead of text.
	 */
	private static void drawStatsTable(int level) {
		font.setPalette(3);
		font.drawText(graphics, readAssetString(0, 104), 64, 10, 17);
		int line = 0;
		for (int row = 0; row < 3; ++row) {
			if (row != 2 || level != 1) {
				font.setPalette(1);
				font.drawText(graphics, readAssetString(0, labelIds[row]), 40, 35 + line *  11, 6);
				if (isCellSet(level, row)) {
					sprites[25].drawAnchored(graphics, row + 11, 5, 37 + line *  11, 6);
				} else {
					sprites[25].drawAnchored(graphics, row + 14, 5, 37 + line *  11, 6);
				}

				++line;
				font.setPalette(3);
				String text = "-";
				if (medalTypes[level][row] == 96) {
					// Type 96 shows 90% of the goal and that share as a percentage; a goal of 7
					// shows "6(85%)".
					int value = 90 * medalGoals[level][row] / 100;
					text = (new StringBuffer()).append(value).append("(").append(value * 100 / medalGoals[level][row]).append("%)").toString();
				} else if (medalTypes[level][row] == 98) {
					text = formatTime(medalGoals[level][row]);
				} else if (medalTypes[level][row] == 100) {
					int value = medalGoals[level][row];
					text = (new StringBuffer()).append("").append(value).toString();
				}

				if (row < 2) {
					font.drawString(graphics, (new StringBuffer()).append(readAssetString(0, medalTypes[level][row])).append(" ").append(text).toString(), 64, 35 + line *  11 + 5, 3);
				} else {
					for (int star = 1; star < 4; ++star) {
						// Stars use three coins bits per level, taking level - 1 above level 1;
						// level 3 tests bits 6 to 8.
						if ((coins & 1 << star - 1 + (level > 1 ? level - 1 : level) * 3) == 0) {
							sprites[25].drawAnchored(graphics, 17, star * 30, 126, 3);
						} else {
							sprites[25].drawAnchored(graphics, 18, star * 30, 126, 3);
						}
					}
				}

				++line;
				++line;
			}
		}

	}

	/**
	 * Restart menu: entry 0 is only selectable with a checkpoint or on level 6, otherwise the
	 * cursor stays on 1. Confirming opens screen 34.
	 */
	private static void drawRestartMenu() {
		if (paused) {
			menuDirty = true;
		}
		if (Actor.stageFlag || currentLevel == 6) {
			if (isKeyDown(16388)) {
				if (cursor != 0) {
					playTrack(8, false);
				}
				menuDirty = true;
				cursor = 0;
			} else if (isKeyDown(33024)) {
				if (cursor != 1) {
					playTrack(8, false);
				}
				menuDirty = true;
				cursor = 1;
			}
		} else {
			cursor = 1;
		}
		if (menuDirty) {
			setClipRect(graphics, 0, 0, 128, 160);
			graphics.setColor(15249480);
			fillRect(graphics, 0, 0, 128, 160);
			drawSoftKeys(readAssetString(0, 17), readAssetString(0, 16));
			font.setPalette(3);
			font.drawString(graphics, readAssetString(0, 85), 64, 32, 3);
			sprites[25].drawAnchored(graphics, 7, 64, 67 + cursor * 30 + 7, 3);
			// the first entry is greyed out when there is nothing to resume
			if (!Actor.stageFlag && currentLevel != 6) {
				font.setPalette(2);
			} else {
				font.setPalette(3);
			}
			font.drawText(graphics, readAssetString(0, 86), 64, 71, 3);
			font.setPalette(3);
			font.drawText(graphics, readAssetString(0, 87), 64, 101, 3);
			drawSoftKeys(readAssetString(0, 17), null);
			menuDirty = false;
		}
		if (isKeyDown(327712)) {
			menuDirty = true;
			if (cursor == 0) {
				restartFromStart = false;
			} else {
				restartFromStart = true;
			}
			cursor = 1;
			playTrack(9, false);
			setScreen(34);
		}
		if (isKeyDown(131072)) {
			menuDirty = true;
			cursor = savedCursor;
			firstVisibleItem = savedFirstVisibleItem;
			setScreen(14);
			playTrack(10, false);
			clearInput();
		}
	}

	/**
	 * Asks to confirm the restart: yes reloads from the checkpoint or from the start as chosen, no
	 * goes back to screen 33.
	 */
	private static void drawRestartConfirm() {
		if (paused) {
			menuDirty = true;
		}
		if (isKeyDown(16388)) {
			if (cursor != 0) {
				playTrack(8, false);
			}
			menuDirty = true;
			cursor = 0;
		} else if (isKeyDown(33024)) {
			if (cursor != 1) {
				playTrack(8, false);
			}
			menuDirty = true;
			cursor = 1;
		}
		if (menuDirty) {
			graphics.setColor(15249480);
			fillRect(graphics, 0, 0, 128, 160);
			if (paused) {
				graphics.setColor(15249480);
				fillRect(graphics, 0, 0, 128, 160);
				drawSoftKeys(readAssetString(0, 17), readAssetString(0, 16));
				cursor = 1;
			}
			drawItemList(5, 64, 88);
			setClipRect(graphics, 0, 0, 128, 160);
			font.setPalette(3);
			if (!restartFromStart) {
				font.drawString(graphics, readAssetString(0, 88), 64, 66, 3);
			} else {
				font.drawString(graphics, readAssetString(0, 89), 64, 66, 3);
			}
			menuDirty = false;
		}
		drawSoftKeys(readAssetString(0, 17), null);
		if (isKeyDown(327712)) {
			if (cursor == 0) {
				if (!restartFromStart) {
					cursor = 0;
					clearInput();
					playTrack(9, false);
					restartLevel(true);
					return;
				}
				playTrack(9, false);
				restartLevel(false);
				return;
			}
			menuDirty = true;
			cursor = 0;
			playTrack(10, false);
			setScreen(33);
			clearInput();
		}
	}

	// inserts the actor into the draw list, sorted by depth
	private static void addToDrawList(Actor actor) {
		int i = 0;
		while (i < drawCount && drawList[i].z < actor.z) {
			i++;
		}
		for (int j = drawCount; j > i; j--) {
			drawList[j] = drawList[j - 1];
		}
		drawList[i] = actor;
		drawCount++;
	}

	/**
	 * One play frame: counts down the timer, runs scripts or ticks the player and nearby actors,
	 * wakes and sleeps zone actors, draws the world and HUD, and then moves the camera for the
	 * next frame.
	 */
	private static void updateGame() {
		if (timerActive && countdownMs > 0L && currentScreen == 8) {
			countdownMs -= frameDelta;
		}
		if (timerActive && countdownMs <= 0L) {
			setScreen(12);
		}
		// The '*' key bit toggles Actor.cheatFlag.
		if (isKeyDown(2048)) {
			Actor.cheatFlag = !Actor.cheatFlag;
		}
		if (isScriptRunning()) {
			removeEntity(deadEntity);
			deadEntity = null;
			runScript();
			Actor.hideHealthBars = false;
		} else {
			// The player and its attached parent and mark actors tick first.
			player.tick();
			if (player.parent != null) {
				player.parent.tick();
			}
			if (player.mark != null) {
				player.mark.tick();
			}
			if (levelTypes[currentLevel] == 5) {
				// wake up or put to sleep the actors inside the zones the player enters or leaves
				for (int i = 0; i < zoneCount; i++) {
					int[] zone = zones[i];
					if (Actor.overlaps(zone, player.bounds)) {
						// Entering a zone sets bit 0x10 on waiting actors of certain kinds and
						// states inside it; leaving clears that bit and detaches any parent,
						// clearing its 0x100 bit.
						if (zones[i][4] == 0) {
							zones[i][4] = 1;
							for (int j = 0; j < entityCount; j++) {
								if (entities[j] != null
										&& (entities[j].flags & 0x100) == 0
										&& (
												(entities[j].kind == 17 && entities[j].state == 28)
														|| (entities[j].kind == 9 && entities[j].state == 38)
														|| (entities[j].kind == 4 && (entities[j].state == 47 || entities[j].state == 49)))
										&& Actor.overlaps(zone, entities[j].bounds)) {
									if ((entities[j].flags & 0x10) == 0) {
										entities[j].flags |= 0x10;
									}
								}
							}
						}
					} else if (zones[i][4] != 0) {
						zones[i][4] = 0;
						for (int j = 0; j < entityCount; j++) {
							if (entities[j] != null
									&& (entities[j].flags & 0x100) == 0
									&& entities[j].kind != 22 && Actor.overlaps(zone, entities[j].bounds)) {
								if ((entities[j].flags & 0x10) != 0) {
									entities[j].flags &= -17;
									if (entities[j].parent != null) {
										entities[j].parent.flags &= -257;
										entities[j].parent = null;
									}
								}
							}
						}
					}
				}
			}
			for (int i = 0; i < entityCount; i++) {
				if (entities[i] != null) {
					entities[i].computeDistance();
				}
				// An actor ticks when not null, without bit 0x100, and either within distance 2
				// without bit 0x20 or woken by bit 0x10.
				if (entities[i] == null
						|| (entities[i].flags & 0x100) != 0
						|| !(entities[i].distance < 2 && (entities[i].flags & 0x20) == 0 || (entities[i].flags & 0x10) != 0)) {
					continue;
				}
				entities[i].tick();
				if (entities[i] != null && entities[i].parent != null) {
					entities[i].parent.tick();
				}
				if (entities[i] != null && entities[i].mark != null) {
					entities[i].mark.tick();
				}
			}
		}
		// Skipping runs every remaining script tick in this frame.
		if (skippingScripts) {
			while (isScriptRunning()) {
				runScript();
			}
			skippingScripts = false;
		}
		if (!backgroundDrawn) {
			if (sprites[8] != null) {
				for (int i = 0; i < sprites[8].getFrameCount(89); i++) {
					sprites[8].drawFrameEx(graphics, 89, i, 64, 80, 0, 0, 0);
				}
			}
			backgroundDrawn = true;
		}
		drawGame();
		if (promptIcon != null) {
			promptIcon.render();
		}
		if (isKeyDown(262144)) {
			cursor = 0;
			setScreen(14);
		}
		// The camera moves after drawing, so this frame's view uses last frame's position.
		updateCamera(cameraFollow);
	}

	/**
	 * Draws the world through the 140 by 150 ring buffer, redrawing only tiles that scrolled into
	 * view, then the sorted actors, bars, HUD, banner, countdown, letterbox, hints and speech
	 * bubble.
	 */
	private static void drawGame() {
		int cx = cameraX;
		int cy = cameraY;
		// Tiles are 10 pixels. With cameraX 135 the view covers columns 13 to 26, 14 columns,
		// which fit the 14-column buffer; 132 rows of pixels span at most 15 tile rows.
		int tx1 = cx / 10;
		int fromX = tx1;
		// Shifting a negative y by one tile makes integer division round down, so y -5 gives row
		// -1; the shift is undone afterwards.
		if (cy < 0) {
			cy -= 10;
		}
		int tx2 = (cx + 128 - 1) / 10;
		int toX = tx2;
		int ty1 = cy / 10;
		int ty2 = (cy + 132 - 1) / 10;
		if (cy < 0) {
			cy += 10;
		}
		if (tx1 < 0) {
			tx1 = 0;
			fromX = 0;
		} else if (tx1 > gridCols - 1) {
			tx1 = gridCols - 1;
		}
		if (ty1 < 0 && levelTypes[currentLevel] != 3) {
			ty1 = 0;
		} else if (ty1 > gridRows - 1) {
			ty1 = gridRows - 1;
		}
		// redraw only the tile columns and rows that scrolled into view
		if (!redrawAllTiles && (tx1 != lastTileX1 || tx2 != lastTileX2)) {
			// Overlapping ranges redraw only the new column strip; a jump with no overlap redraws
			// everything.
			if (tx2 >= lastTileX1 && tx1 <= lastTileX2) {
				if (tx1 < lastTileX1) {
					fromX = lastTileX1;
					drawTiles(tx1, ty1, lastTileX1 - 1, ty2);
				} else if (tx2 > lastTileX2) {
					toX = lastTileX2;
					drawTiles(lastTileX2 + 1, ty1, tx2, ty2);
				}
			} else {
				redrawAllTiles = true;
			}
		}
		// New rows are drawn only across columns that were already on screen, since new columns
		// were drawn in full just above.
		if (!redrawAllTiles && (ty1 != lastTileY1 || ty2 != lastTileY2)) {
			if (ty2 >= lastTileY1 && ty1 <= lastTileY2) {
				if (ty1 < lastTileY1) {
					drawTiles(fromX, ty1, toX, lastTileY1 - 1);
				} else if (ty2 > lastTileY2) {
					drawTiles(fromX, lastTileY2 + 1, toX, ty2);
				}
			} else {
				redrawAllTiles = true;
			}
		}
		if (redrawAllTiles) {
			redrawAllTiles = false;
			drawTiles(tx1, ty1, tx2, ty2);
		}
		lastTileX1 = tx1;
		lastTileY1 = ty1;
		lastTileX2 = tx2;
		lastTileY2 = ty2;
		// copy the wrap-around tile buffer to the screen in up to four pieces
		int y0 = cy;
		int x0 = cx;
		if (y0 < 0) {
			// Negative y is wrapped into the 150-pixel buffer height.
			y0 = y0 % 150 + 150;
		}
		// Buffer positions of the view edges. When an edge wraps, the view is copied in two or
		// four pieces; cameraX 135 gives start 135 and end 123, so 5 pixels come from columns 135
		// to 139 and 123 from column 0. Screen y 28 is the top of the game view below the HUD.
		int srcX = x0 % 140;
		int srcY = y0 % 150;
		int srcEndX = (x0 + 128) % 140;
		int srcEndY = (y0 + 132) % 150;
		if (srcEndX > srcX) {
			if (srcEndY > srcY) {
				blitOffscreen(srcX, srcY, 128, 132, 0, 28);
			} else {
				blitOffscreen(srcX, srcY, 128, 132 - srcEndY, 0, 28);
				blitOffscreen(srcX, 0, 128, srcEndY, 0, 160 - srcEndY);
			}
		} else if (srcEndY > srcY) {
			blitOffscreen(srcX, srcY, 128 - srcEndX, 132, 0, 28);
			blitOffscreen(0, srcY, srcEndX, 132, 128 - srcEndX, 28);
		} else {
			blitOffscreen(srcX, srcY, 128 - srcEndX, 132 - srcEndY, 0, 28);
			blitOffscreen(srcX, 0, 128 - srcEndX, srcEndY, 0, 160 - srcEndY);
			blitOffscreen(0, srcY, srcEndX, 132 - srcEndY, 128 - srcEndX, 28);
			blitOffscreen(0, 0, srcEndX, srcEndY, 128 - srcEndX, 160 - srcEndY);
		}
		// Actors draw only in the game view below the HUD.
		setClipRect(0, 28, 128, 132);
		drawCount = 0;
		for (int i = 0; i < entityCount; i++) {
			Actor actor;
			if (entities[i] != null && ((actor = entities[i]).flags & 0x80) == 0) {
				if (!actor.isInView() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
					if (actor == null) {
						((Actor) null).releaseMark();
						Actor.lockedTarget = null;
						Actor.lives = 0;
						Actor.globalCount = 0;
					}
				} else if (actor.kind != 22 && actor.kind != 2 && (!isScriptRunning() || actor.kind != 12)) {
					addToDrawList(actor);
				}
			}
		}
		// Script-spawned actors are drawn only while scripts run.
		if (isScriptRunning()) {
			for (int i = 0; i < extraCount; i++) {
				Actor actor;
				if (extraEntities[i] != null && (actor = extraEntities[i]).isInView() && (actor.flags & 0x80) == 0) {
					addToDrawList(actor);
				}
			}
		}
		if ((player.flags & 0x80) == 0) {
			addToDrawList(player);
		}
		for (int i = 0; i < drawCount; i++) {
			Actor actor;
			(actor = drawList[i]).render();
			if (actor.mark != null && actor.mark.isInView() && (actor.mark.flags & 0x80) == 0) {
				actor.mark.render();
			}
			if (actor.kind == 21) {
				if (actor.state != 7 && actor.state != 0 && !isScriptRunning() && currentScreen == 8) {
					// Boss bar: width health * 83 / 1500, so 750 health gives 41 pixels; below 150
					// it flashes, below 750 it is yellow, otherwise green.
					sprites[16].drawFrame(graphics, 10, 66, 156, 0);
					if (actor.health < 150) {
						graphics.setColor(frameTick % 2 == 0 ? 16711680 : 16777215);
						fillRect(graphics, 25, 155, actor.health * 83 / 1500, 1);
					} else if (actor.health < 750) {
						graphics.setColor(16776960);
						fillRect(graphics, 25, 155, actor.health * 83 / 1500, 1);
					} else {
						graphics.setColor(65280);
						fillRect(graphics, 25, 155, actor.health * 83 / 1500, 1);
					}
				}
			} else if (actor.kind == 4 && actor.state == 24) {
				graphics.setColor(8355711);
				fillRect(graphics, 40, 40, 40, 4);
				graphics.setColor(16777215);
				drawRect(graphics, 39, 39, 41, 5);
				graphics.setColor(55296);
				// Gauge for kind 4 in state 24 fills cooldown / dashLevel of 40 pixels.
				fillRect(graphics, 40, 40, actor.cooldown * 40 / actor.dashLevel, 4);
				actor.sprite.drawFrame(graphics, 0, 40, 30, 0);
			} else if (actor.kind == 4 && actor.state == 40) {
				int[] bounds = actor.bounds;
				graphics.setColor(16777215);
				drawRect(graphics, bounds[0] - cameraX, bounds[1] - cameraY + 15, 35, 4);
				graphics.setColor(16711680);
				fillRect(graphics, bounds[0] - cameraX + 1, bounds[1] - cameraY + 16, 0, 3);
			} else {
				if (actor.kind == 9 && actor.mode == 1 && actor.state != 27 && actor.state != 24 && actor.state != 0
						&& actor.state != 92 && actor.state != 93 && actor.state != 100 && actor.state != 71) {
					if (!Actor.hideHealthBars) {
						int[] bounds = actor.bounds;
						// Health bar above kind 9 actors, scaled to Balance.MAX_HEALTH; green
						// above half, flashing below. continue skips the checks below for that
						// actor.
						int maxHealth = Balance.MAX_HEALTH[actor.strength > 2 ? 2 : 1];
						graphics.setColor(16777215);
						drawRect(graphics, actor.posX - 16 - cameraX, bounds[1] - cameraY - 10 + 28, 34, 4);
						graphics.setColor(actor.health > (maxHealth >> 1) ? 65280 : frameTick % 2 == 0 ? 16711680 : 16777215);
						fillRect(graphics, actor.posX - 16 - cameraX + 1, bounds[1] - cameraY - 10 + 28 + 1, actor.health * 33 / maxHealth, 3);
						continue;
					}
				}
				if (actor.kind == 17 && actor.state == 1 && actor.cooldown > 0) {
					graphics.setColor(8355711);
					fillRect(graphics, 56, 80, 56, 4);
					graphics.setColor(16777215);
					drawRect(graphics, 55, 79, 57, 5);
					graphics.setColor(55296);
					// Cooldown gauge for kind 17 fills cooldown / 60 of 56 pixels.
					fillRect(graphics, 56, 80, actor.cooldown * 56 / 60, 4);
					sprites[16].drawFrame(graphics, 8, 56, 80, 0);
				}
			}
		}
		if (!isScriptRunning()) {
			int color;
			if (currentLevel == 2) {
				color = 793876;
			} else {
				color = 989744;
			}
			// status bar with life and ammo gauges
			if (hudDirty || hudPanel.state == 5 || hudPanel.state == 6) {
				setClipRect(graphics, 0, 0, 128, 28);
				graphics.setColor(color);
				fillRect(graphics, 0, 0, 128, 28);
				fillRect(graphics, 0, 0, 128, 0);
				fillRect(graphics, 0, 28, 128, 0);
				graphics.setColor(2404825);
				if (maxLife == 0) {
					maxLife = 60;
				}
				maxLife = 60;
				if (Actor.stats[1] > maxLife) {
					Actor.stats[1] = maxLife;
				}
				setClipRect(graphics, 0, 0, 128, 160);
				hudPanel.draw(0, 0);
				hudPanel.clearRefs();
				int[] lifeBounds = lifeGauge.getBounds();
				int[] ammoBounds = ammoGauge.getBounds();
				// The life gauge is clipped to a width proportional to life over maxLife; nonzero
				// life that rounds to 1 pixel or less still shows 1 pixel.
				int lifeWidth = (lifeBounds[3] - lifeBounds[0]) * Actor.stats[1] / maxLife;
				int ammoWidth = (ammoBounds[2] - ammoBounds[0]) * Actor.ammo / 30;
				int fullAmmoWidth = ammoBounds[2] - ammoBounds[0];
				setClipRect(graphics, lifeBounds[0], lifeBounds[1], lifeBounds[3] - lifeBounds[1], Actor.stats[1] != 0 && lifeWidth <= 1 ? 1 : lifeWidth);
				lifeGauge.draw(0, 0);
				lifeGauge.clearRefs();
				// The ammo gauge is clipped from the right: with a 30-pixel gauge and 15 of 30
				// ammo, the clip starts 15 pixels in.
				setClipRect(
						graphics,
						Actor.ammo == 30 && ammoWidth == fullAmmoWidth ? ammoBounds[0] : ammoBounds[0] + (ammoBounds[2] - ammoBounds[0]) - ammoWidth,
						ammoBounds[1],
						ammoBounds[2] - ammoBounds[0],
						ammoBounds[3] - ammoBounds[1]);
				ammoGauge.draw(0, 0);
				ammoGauge.clearRefs();
				setClipRect(graphics, 0, 0, 128, 160);
				hudDirty = false;
				// Redraws the right half of the HUD with the counter; the counter mode chooses the
				// icon and the total shown after the slash.
				setClipRect(graphics, 63, 0, 65, 28);
				graphics.setColor(color);
				fillRect(graphics, 63, 0, 65, 28);
				font.setPalette(3);
				if (Actor.counterMode == 1) {
					sprites[16].drawFrame(graphics, 12, 83, 13, 0);
					font.drawText(graphics, " ".concat(String.valueOf(Actor.enemiesBeaten)).concat("/").concat(String.valueOf(6)), 94, 13, 6);
				} else if (Actor.counterMode == 4) {
					sprites[16].drawFrame(graphics, 19, 83, 13, 0);
					font.drawText(graphics, " ".concat(String.valueOf(Actor.enemiesBeaten)).concat("/").concat(String.valueOf(Actor.armLimit)), 94, 13, 6);
				} else {
					sprites[16].drawFrame(graphics, 18, 83, 13, 0);
					font.drawText(graphics, " ".concat(String.valueOf(Actor.enemiesBeaten)).concat("/").concat(String.valueOf(Actor.enemyTotal)), 94, 13, 6);
				}
				if (Actor.defaultState > 1) {
					if (Actor.counterMode == 1) {
						sprites[16].drawFrame(graphics, 26, 103, 3, 0);
						sprites[16].drawFrame(graphics, 25, 112, 3, 0);
					} else {
						sprites[16].drawFrame(graphics, 25, 103, 3, 0);
						sprites[16].drawFrame(graphics, 26, 112, 3, 0);
					}
				}
				if (!Actor.busy
						&& Actor.ammo <= 0 && currentLevel != 1) {
					sprites[16].drawFrame(graphics, 24, ammoBounds[2], 14, 0);
				}
			}
			if (banner != null && bannerTimer != 0) {
				graphics.setColor(0);
				fillRect(graphics, 0, 115, 128, 45);
				font.drawString(graphics, banner, 64, 122, 17);
				// Only a positive timer counts down; reaching 0 hides the banner and redraws the
				// HUD.
				if (bannerTimer > 0) {
					bannerTimer--;
				}
				if (bannerTimer == 0) {
					banner = null;
					hudDirty = true;
				}
			}
			if (timerActive && currentScreen != 14) {
				setClipRect(graphics, 0, 0, 128, 160);
				graphics.setColor(0);
				graphics.setColor(16776960);
				font.setPalette(1);
				int palette = font.getPalette();
				font.drawText(graphics, readAssetString(0, 60) + ":" + countdownMs / 1000L, 2, 42, 20);
				font.setPalette(palette);
			}
		}
		// Bars move 20 pixels per frame and snap when closer than 20, so 80 to 0 goes 60, 40, 20,
		// 0; opening from 0 to 28 jumps directly.
		if (letterboxTarget != letterboxHeight) {
			int delta = letterboxTarget - letterboxHeight;
			if (delta > -20 && delta < 20) {
				letterboxHeight = letterboxTarget;
			} else if (letterboxTarget == 28 && letterboxHeight == 0) {
				letterboxHeight = 28;
			} else {
				letterboxHeight += delta > 0 ? 20 : -20;
			}
		}
		graphics.setClip(0, 0, 128, 160);
		if (letterboxHeight > 0) {
			graphics.setColor(0);
			fillRect(graphics, 0, 0, 128, letterboxHeight);
			fillRect(graphics, 0, 160 - letterboxHeight, 128, letterboxHeight);
			// Bars 28 pixels high or less cover the HUD, so it is redrawn.
			if (letterboxHeight <= 28) {
				hudDirty = true;
			}
		}
		if (isScriptRunning() && scriptSkippable) {
			drawSoftKeys(readAssetString(0, 19), "");
		}
		if (checkpointBlink >= 0) {
			if (++checkpointBlink % 8 < 4) {
				int palette = font.getPalette();
				font.setPalette(0);
				font.drawText(graphics, readAssetString(0, 67), 120, 65, 24);
				font.setPalette(palette);
			}
			if (checkpointBlink >= 16) {
				checkpointBlink = -1;
			}
		}
		if (hintTimer >= 0 && hintText != null) {
			font.setPalette(0);
			int palette = font.getPalette();
			font.setPalette(1);
			font.drawText(graphics, hintText, 64, 147, 33);
			font.setPalette(palette);
			hintTimer--;
		} else {
			hintText = null;
		}
		// Speech bubble: other speakers use a box at the bottom, the player a bubble near the top
		// with a marker above the head. Each page lasts the timer, then the next three lines show
		// for 12 frames.
		if (speechTimer > 0 && messages[0] != null) {
			String text = messages[0];
			short[] lines = font.wrapText(text, 88);
			short len = lines[0];
			if (!playerSpeaking) {
				graphics.setColor(16777215);
				fillRect(graphics, 0, 130, 128, 30);
				graphics.setColor(0);
				fillRect(graphics, 1, 131, 126, 28);
				font.setPalette(3);
				font.drawWrapped(graphics, text, lines, 64, 130, textTopLine, 3, 1);
			} else {
				sprites[16].drawFrame(graphics, 14, 57, 28, 0);
				font.setPalette(4);
				font.drawWrapped(graphics, text, lines, 64, 31, textTopLine, 3, 1);
				if (!isScriptRunning()) {
					player.spawnChild(110, player.posX, player.bounds[1] - 22);
				}
			}
			if (player.mark != null && player.mark.state == 110) {
				player.mark.posX = player.posX;
				player.mark.posY = player.bounds[1] - 33;
				player.mark.walk = false;
			}
			if (speechCancelled) {
				speechTimer = 0;
			} else {
				speechTimer--;
			}
			if (textTopLine < len - 3 && speechTimer <= 0) {
				textTopLine += 3;
				speechTimer = 12;
			}
		}
		// The marker is removed once speech ends.
		if (speechTimer <= 0 && player.mark != null && player.mark.state == 110) {
			player.releaseMark();
			if (playerSpeaking) {
				if (speechTimer <= 0) {
					playerSpeaking = false;
				}
			}
		}
		graphics.setClip(0, 153, 11, 7);
		sprites[16].drawFrame(graphics, 13, 11, 158, 0);
		sprites[16].drawFrame(graphics, 13, 11, 158, 0);
		graphics.setClip(0, 0, 128, 160);
	}

    private static boolean isCellSet(int level, int slot)
    {
        // Tests bit level*3 + slot; level 2 slot 1 is bit 7.
        if ((medalBits & 1 << level * 3 + slot) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean isGroupSolved(int slot)
    {
        // A slot's group is complete only when all six levels earned it.
        for (int level = 0; level < 6; level++)
        {
            if (!isCellSet(level, slot))
            {
                return false;
            }
        }

        return true;
    }

    private static void setCell(int level, int slot)
    {
        // Sets bit level*3 + slot; the mask keeps the low 20 bits, which cover the 18 bits of six
        // levels.
        medalBits |= 1 << level * 3 + slot & 0xfffff;
    }

    private static void setFlag(byte flag, boolean on)
    {
        if (on)
        {
            // Sets or clears bit flag of the 8-bit switch set.
            bonusSwitches |= 1 << flag & 0xff;
        } else
        {
            bonusSwitches &= ~(1 << flag & 0xff);
        }
    }

    public static boolean isFlagSet(int flag)
    {
        if ((bonusSwitches & 1 << flag) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Adds one to a statistic; index 3 is checked by medals of type 100.
     */
    public static void incrementCounter(int index)
    {
        counters[index]++;
    }

    private static void resetCounters()
    {
        for (int index = 0; index < 6; index++)
        {
            counters[index] = 0;
        }

    }

    /**
     * Results: on the first frame it saves coins and best value, awards medals, advances
     * currentLevel, counts new bonuses and writes the save; it then draws the finished level's
     * rows and stars and waits for the right soft key to go on.
     */
    private static void updateResults()
    {
        int threshold = thresholds[difficulty];
        if (!resultsSaved)
        {
            resetLevel();
            stopAudio();
            resultsSaved = true;
            writeInt(saveData, 63, coins);
            savedCoins = coins;
            // Best-value slot at 55 + difficulty*12 + level*2, kept as the larger value.
            if (threshold > readShort(saveData, 55 + difficulty * 12 + (currentLevel << 1)))
            {
                writeShort(saveData, 55 + difficulty * 12 + (currentLevel << 1), (short)threshold);
            }
            for (int slot = 0; slot < 3; slot++)
            {
                // Type 96 needs every goal bit in coins, type 98 a time in seconds not above the
                // goal, and type 100 a count below the goal; level 0 slot 0 passes at 230 seconds
                // against 240.
                if (medalTypes[currentLevel][slot] == 96)
                {
                    int targetMasked = medalGoals[currentLevel][slot] & coins;
                    if (targetMasked == medalGoals[currentLevel][slot])
                    {
                        setCell(currentLevel, slot);
                    }
                } else
                if (medalTypes[currentLevel][slot] == 98)
                {
                    if (counters[2] / 1000 <= medalGoals[currentLevel][slot])
                    {
                        setCell(currentLevel, slot);
                    }
                } else
                if (medalTypes[currentLevel][slot] == 100 && counters[3] < medalGoals[currentLevel][slot])
                {
                    setCell(currentLevel, slot);
                }
            }

            // Incremented before drawing, so the rows below read currentLevel - 1 for the finished
            // level.
            currentLevel++;
            newBonusCount = 0;
            if (isGroupSolved(0) && isSaveFlagClear(64))
            {
                newBonusCount++;
            }
            if (isGroupSolved(2) && isSaveFlagClear(128))
            {
                newBonusCount++;
            }
            if (isGroupSolved(1) && isSaveFlagClear(256))
            {
                newBonusCount++;
            }
            savedMaxLife = maxLife;
            savedEffectsLevel = effectsLevel;
            savedBestScore = bestScore;
            writeByte(saveData, 8, difficulty);
            writeInt(saveData, 15, progressFlags);
            writeInt(saveData, 10, medalBits);
            putByte(saveData, 14, bonusSwitches);
            // The low nibble keeps the highest level reached and the high nibble the level to
            // continue; after the last level the high nibble keeps 5. Finishing level 2 with byte
            // 0x22 gives 0x33.
            if ((saveData[19 + difficulty] & 0xf) < currentLevel)
            {
                if (currentLevel != 6)
                {
                    writeByte(saveData, 19 + difficulty, currentLevel << 4 | currentLevel);
                } else
                {
                    writeByte(saveData, 19 + difficulty, currentLevel - 1 << 4 | currentLevel);
                }
            } else
            if (currentLevel != 6)
            {
                writeByte(saveData, 19 + difficulty, currentLevel << 4 | saveData[19 + difficulty] & 0xf);
            } else
            {
                writeByte(saveData, 19 + difficulty, currentLevel - 1 << 4 | saveData[19 + difficulty] & 0xf);
            }
            writeShort(saveData, 47, maxLife);
            writeShort(saveData, 49, effectsLevel);
            writeShort(saveData, 51, (short)bestScore);
            writeShort(saveData, 39, (short)0);
            syncSaveData(true);
            playTrack(1, false);
        }
        if (isKeyDown(327712))
        {
            menuDirty = true;
        }
        if (!confirmShown)
        {
            if (menuDirty)
            {
                menuDirty = false;
                // Frame 25 keeps this one-time block from running again.
                if (frameTick == 1)
                {
                    savedBestScore = bestScore;
                    writeShort(saveData, 51, (short)savedBestScore);
                    resetLevel();
                }
                frameTick = 25;
                graphics.setClip(0, 0, 128, 160);
                drawBackground(-1);
                font.setPalette(3);
                font.drawText(graphics, readAssetString(0, 51), 64, 2, 17);
                font.setPalette(4);
                int row = 0;
                int slot = 0;
                do
                {
                    if (slot >= 3)
                    {
                        break;
                    }
                    // Slot 2 is skipped when the finished level is index 1, matching
                    // drawStatsTable.
                    if (slot != 2 || currentLevel != 2)
                    {
                        font.setPalette(1);
                        font.drawText(graphics, readAssetString(0, labelIds[slot]), 40, 30 + row * 14, 6);
                        if (isCellSet(currentLevel - 1, slot))
                        {
                            sprites[25].drawAnchored(graphics, slot + 11, 10, 32 + row * 14, 6);
                        } else
                        {
                            sprites[25].drawAnchored(graphics, slot + 14, 10, 32 + row * 14, 6);
                        }
                        row++;
                        String rowText = " ";
                        if (medalTypes[currentLevel - 1][slot] == 98)
                        {
                            int elapsed = counters[2] / 1000;
                            int goal = medalGoals[currentLevel - 1][slot];
                            // Time rows read "elapsed ( goal )" in m:ss form.
                            rowText = (new StringBuffer()).append(formatTime(elapsed)).append(" ( ").append(formatTime(goal)).append(" )").toString();
                        } else
                        if (medalTypes[currentLevel - 1][slot] == 100)
                        {
                            int count = counters[3];
                            int goal = medalGoals[currentLevel - 1][slot];
                            rowText = (new StringBuffer()).append(count).append(" ( ").append(goal).append(" )").toString();
                        }
                        font.setPalette(3);
                        if (slot < 2)
                        {
                            font.drawString(graphics, readAssetString(0, medalTypes[currentLevel - 1][slot] + 1), 0, 30 + row * 14 + 7, 6);
                        }
                        font.setPalette(1);
                        font.drawString(graphics, rowText, 127, 38 + row * 14 + 7, 10);
                        row++;
                        row++;
                    }
                    slot++;
                } while (true);
                for (int step = 1; step < 4; step++)
                {
                    if (currentLevel != 2)
                    {
                        // Star group of the finished level: index 3 gives group 2 and bits 6 to 8.
                        int group = currentLevel > 2 ? currentLevel - 2 : currentLevel - 1;
                        int bitMask = coins & 1 << step - 1 + group * 3;
                        if (bitMask == 0)
                        {
                            sprites[25].drawAnchored(graphics, 17, step * 30, 134, 3);
                        } else
                        {
                            sprites[25].drawAnchored(graphics, 18, step * 30, 134, 3);
                        }
                    }
                }

                drawSoftKeys("", readAssetString(0, 16));
            }
        } else
        {
            stopAudio();
            menuDirty = true;
            handleConfirmDialog();
        }
        if (isKeyDown(0x40000))
        {
            if (isPlaying())
            {
                stopAudio();
            }
            playTrack(9, false);
            // New bonuses are announced first; otherwise the next level loads or, after the last
            // level, the ending plays.
            if (newBonusCount > 0)
            {
                setScreen(41);
                return;
            }
            if (currentLevel < 6)
            {
                setScreen(9);
                return;
            }
            currentLevel = 0;
            cursor = 0;
            setScreen(24);
        }
    }

    private static void drawProgressBar(int value)
    {
        graphics.setColor(0xffffff);
        fillRect(graphics, 0, 140, 127, 7);
        graphics.setColor(0);
        fillRect(graphics, 2, 141, 123, 5);
        if (value > 0)
        {
            graphics.setColor(0xff0000);
            // value 45 fills 125 pixels.
            fillRect(graphics, 1, 141, (value * 125) / 45, 5);
            font.setPalette(3);
        }
    }

    private static void initLevelCounters(int level)
    {
        Actor.flagI = 0;
        if (level >= 0)
        {
            Actor.countEnemies();
        }
        Actor.counterG = 0;
        Actor.bestScore = 0;
        // Sets the counter mode of this level from counterModes; bit 1 of Actor.bestScore is
        // always set, and level 8 also clears bits 0 and 2.
        for (int step = 0; step <= level; step++)
        {
            Actor.setCounterMode(counterModes[level]);
        }

        if (currentLevel == 8)
        {
            Actor.bestScore = (Actor.bestScore &= ~1) & ~4;
        }
        Actor.bestScore |= 2;
    }

    /**
     * Leaves a level for the menu: restores coins to the value at the last results, runs the
     * loading animation for 45 frames, releases level data on frame 2 and loads the logo on frame
     * 4.
     */
    private static void drawExitToMenu()
    {
        coins = savedCoins;
        writeInt(saveData, 63, coins);
        setClipRect(graphics, 0, 0, 128, 160);
        graphics.setColor(0xe8b048);
        fillRect(graphics, 0, 0, 128, 160);
        font.setPalette(3);
        font.drawText(graphics, readAssetString(0, 24), 64, 10, 17);
        graphics.setColor(0xff0000);
        if (frameTick <= 45)
        {
            panels[2].posX = 64;
            panels[2].posY = 45;
            panels[2].setState(1);
            panels[2].draw(0, 0);
            panels[2].advanceFrame();
            drawProgressBar(frameTick);
        } else
        {
            setScreen(2);
        }
        try
        {
            if (frameTick == 2)
            {
                resetLevel();
            }
            if (frameTick == 4 && logoSprite == null)
            {
                loadLogoSprite();
            }
        }
        catch (Exception ex)
        {
        }
        return;
    }

    /**
     * Creates four actors that use sprite set 25; panel 1 starts in state 0.
     */
    private static void createPanels()
    {
        try
        {
            for (int index = 0; index < 4; index++)
            {
                panels[index] = new Actor();
                panels[index].sprite = sprites[25];
                if (index == 1)
                {
                    panels[1].setState(0);
                }
            }

        }
        catch (Exception ex)
        {
            ex.toString();
        }
    }

    /**
     * Menu keys. With a confirmation shown, back cancels it unless confirmPending, and the right
     * soft key answers some actions. Otherwise back depends on the menu, and select (0x50020, the
     * code 6, code 5 and '5' bits) runs the highlighted entry's action.
     */
    private static void handleMenuKeys(int menu)
    {
        if (confirmShown)
        {
            if (isKeyDown(0x20000))
            {
                if (confirmPending)
                {
                    return;
                }
                confirmShown = false;
                frameTick = 0;
                cursor = savedCursor;
                firstVisibleItem = savedFirstVisibleItem;
                playTrack(10, false);
                return;
            }
            if (isKeyDown(0x40000))
            {
                confirmShown = false;
                if (confirmAction == 7)
                {
                    currentScreen = 11;
                    playTrack(9, false);
                    return;
                }
                if (actionTable[menu][cursor] == 11)
                {
                    playTrack(9, false);
                    restartLevel(false);
                    return;
                }
                if (actionTable[menu][cursor] == 0)
                {
                    resetLevel();
                    setScreen(2);
                    return;
                }
            }
        } else
        {
            if (isKeyDown(0x20000))
            {
                pendingLoad = false;
                if (menu == 0 || menu == 3)
                {
                    confirmShown = true;
                    cursor = 1;
                    confirmAction = 7;
                    playTrack(9, false);
                } else
                if (menu == 2)
                {
                    setScreen(2);
                    cursor = 0;
                    menuId = 9;
                } else
                if (menu == 4)
                {
                    setScreen(2);
                    cursor = 0;
                    menuId = 9;
                } else
                if (menu == 9)
                {
                    setScreen(2);
                } else
                if (menu == 1)
                {
                    // Back on the pause menu resumes play, stopping music first.
                    if (musicEnabled && isInList(currentTrack))
                    {
                        stopAudio();
                    }
                    playTrack(10, false);
                    clearInput();
                    setScreen(8);
                    hudDirty = true;
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 128, 30);
                    graphics.setColor(0x4dd3ea);
                    sprites[16].drawFrame(graphics, 9, 64, 30, 0);
                } else
                if (menu == 8)
                {
                    setScreen(2);
                }
                // Menus other than the main ones play the back sound.
                if (menu != 0 && menu != 3 && menu != 6 && menu != 7)
                {
                    playTrack(10, false);
                }
                return;
            }
            if (isKeyDown(0x50020))
            {
                // Saves the position so back can restore it.
                savedCursor = cursor;
                savedFirstVisibleItem = firstVisibleItem;
                if (menu == 2)
                {
                    System.gc();
                    // The chosen level is the group's first level plus the cursor; group 1 with
                    // cursor 1 gives level 7.
                    currentLevel = cursor + groupFirstLevels[levelGroup];
                    writeShort(saveData, 22, (short)0);
                    cursor = 0;
                    playTrack(9, false);
                    setScreen(9);
                    return;
                }
                if (menu == 4)
                {
                    difficulty = cursor;
                    putByte(saveData, 22, (byte)difficulty);
                    writeShort(saveData, 22, (short)0);
                    // After load entry 3 with levels unlocked, choosing a difficulty opens the
                    // level list; otherwise a new game starts on level 0.
                    if (pendingLoad && unlockedLevels[difficulty] != 0)
                    {
                        pendingLoad = false;
                        cursor = 0;
                        menuId = 2;
                        return;
                    }
                    pendingLoad = false;
                    currentLevel = 0;
                    savedMaxLife = 60;
                    savedEffectsLevel = 44;
                    savedBestScore = 0;
                    setScreen(9);
                    cursor = 1;
                    menuId = 1;
                    return;
                }
                // Sound toggles and resume play their own sounds.
                if (actionTable[menu][cursor] != 63 && actionTable[menu][cursor] != 62 && actionTable[menu][cursor] != 10)
                {
                    playTrack(9, false);
                }
                switch (actionTable[menu][cursor])
                {
                case 0:
                    confirmShown = true;
                    cursor = 1;
                    confirmAction = 0;
                    return;

                case 7:
                    confirmShown = true;
                    cursor = 1;
                    confirmAction = 7;
                    return;

                case 6:
                    setScreen(6);
                    return;

                case 5:
                    cursor = 0;
                    setScreen(5);
                    return;

                case 1:
                {
                    // With no progress on any difficulty and no game started, a new game starts at
                    // once; otherwise screen 30 asks first.
                    if ((saveData[19] & 0xf) <= 0 && (saveData[20] & 0xf) <= 0 && (saveData[21] & 0xf) <= 0 && saveData[6] == 0)
                    {
                        if ((progressFlags & 0x200) != 0)
                        {
                            progressFlags = 512;
                        } else
                        {
                            progressFlags = 0;
                        }
                        currentLevel = 0;
                        difficulty = saveData[8];
                        unlockedLevels[0] = 0;
                        unlockedLevels[1] = 0;
                        unlockedLevels[2] = 0;
                        writeByte(saveData, 19, unlockedLevels[0]);
                        // When byte 20 is 16 or more it is set to 16 rather than 0, which keeps
                        // the third difficulty enabled in moveCursor and drawItemList.
                        if (saveData[20] >= 16)
                        {
                            writeByte(saveData, 20, 16);
                        } else
                        {
                            writeByte(saveData, 20, unlockedLevels[1]);
                        }
                        writeByte(saveData, 21, unlockedLevels[2]);
                        writeInt(saveData, 15, progressFlags);
                        medalBits = 0;
                        writeInt(saveData, 10, medalBits);
                        bonusSwitches = 0;
                        putByte(saveData, 14, bonusSwitches);
                        syncSaveData(true);
                        savedMaxLife = 60;
                        savedEffectsLevel = 44;
                        savedBestScore = 0;
                        setScreen(9);
                        cursor = 1;
                        menuId = 1;
                    } else
                    {
                        setScreen(30);
                    }
                    canContinue = false;
                    checkpointReached = false;
                    return;
                }

                case 2:
                {
                    // Continue reads the level from the high nibble and stored stats, using 60 and
                    // 44 when those are 0.
                    currentLevel = (saveData[19 + difficulty] & 0xf0) >> 4;
                    if ((savedMaxLife = (byte)readShort(saveData, 47)) == 0)
                    {
                        savedMaxLife = 60;
                    }
                    if ((savedEffectsLevel = (byte)readShort(saveData, 49)) == 0)
                    {
                        savedEffectsLevel = 44;
                    }
                    savedBestScore = readShort(saveData, 51);
                    difficulty = saveData[8];
                    progressFlags = readInt(saveData, 15);
                    medalBits = readInt(saveData, 10);
                    cursor = 0;
                    setScreen(9);
                    canContinue = false;
                    checkpointReached = false;
                    return;
                }

                // Options: sound options from the pause menu, menu 8 otherwise.
                case 4:
                    if (currentScreen == 14)
                    {
                        menuDirty = true;
                        cursor = 0;
                        firstVisibleItem = 0;
                        setScreen(42);
                    } else
                    {
                        setScreen(2);
                    }
                    menuId = 8;
                    return;

                // Load refreshes the unlocked counts and shows the difficulty menu in load mode.
                case 3:
                {
                    savedBestScore = 0;
                    cursor = 0;
                    unlockedLevels[0] = (saveData[19] & 0xf) + 1;
                    unlockedLevels[1] = (saveData[20] & 0xf) + 1;
                    unlockedLevels[2] = (saveData[21] & 0xf) + 1;
                    pendingLoad = true;
                    menuId = 2;
                    return;
                }

                // Resume: clears the HUD strip and returns to play.
                case 10:
                {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 128, 30);
                    graphics.setColor(0x4dd3ea);
                    sprites[16].drawFrame(graphics, 9, 64, 30, 0);
                    clearInput();
                    if (musicEnabled && isInList(currentTrack))
                    {
                        stopAudio();
                    }
                    playTrack(10, false);
                    setScreen(8);
                    cursor = 0;
                    confirmAction = 10;
                    hudDirty = true;
                    return;
                }

                // Toggles music and restarts it when turned on; turning both music and effects off
                // disables all sound.
                case 62:
                    if (musicEnabled)
                    {
                        stopAudio();
                        musicEnabled = false;
                    } else
                    {
                        musicEnabled = true;
                        audioEnabled = true;
                        if (menu == 1)
                        {
                            playRandomTrack();
                        } else
                        {
                            playTrack(0, false);
                        }
                    }
                    frameTick = 0;
                    if (!musicEnabled && !effectsEnabled)
                    {
                        audioEnabled = false;
                        stopAudio();
                        try
                        {
                            Thread.sleep(700L);
                        }
                        catch (Exception ex) { }
                        currentTrack = 0;
                    }
                    return;

                // Toggles effects and plays a test sound when turned on.
                case 63:
                    if (effectsEnabled)
                    {
                        effectsEnabled = false;
                    } else
                    {
                        stopAudio();
                        effectsEnabled = true;
                        audioEnabled = true;
                        if (isPlaying())
                        {
                            stopAudio();
                        }
                        try
                        {
                            Thread.sleep(700L);
                        }
                        catch (Exception ex) { }
                        playTrack(9, false);
                    }
                    frameTick = 0;
                    if (!musicEnabled && !effectsEnabled)
                    {
                        audioEnabled = false;
                        stopAudio();
                        currentTrack = 0;
                    }
                    return;

                case 64:
                {
                    // With nothing saved, reset shows message 301 instead of asking.
                    if (saveData[19] == 0 && saveData[20] == 0 && saveData[21] == 0)
                    {
                        int sum = 0;
                        for (int idx = 0; idx < 3; idx++)
                        {
                            sum += readShort(saveData, 55 + idx * 12);
                        }

                        if ((sum != 0 ? 1 : 0) == 0 && saveData[6] == 0)
                        {
                            setScreen(301);
                            return;
                        }
                    }
                    confirmPending = true;
                    confirmAction = 64;
                    confirmShown = true;
                    cursor = 1;
                    return;
                }

                // Opens screen 7 when Notifier is ready and records bit 512.
                case 28:
                    if (Notifier.isReady())
                    {
                        setFlag(512);
                        writeInt(saveData, 15, progressFlags);
                        syncSaveData(true);
                        setScreen(7);
                        Notifier.show((new StringBuffer()).append(readAssetString(0, 24)).append("...").toString());
                    }
                    break;

                case 65:
                    if (Notifier.isAvailable())
                    {
                        setScreen(7);
                        stopAudio();
                        Notifier.dismiss();
                    }
                    break;

                case 92:
                    cursor = 0;
                    menuId = 9;
                    return;

                // Stats: the pause menu shows the current level; elsewhere the unlocked counts are
                // refreshed and the browser opens.
                case 104:
                {
                    if (menu == 1)
                    {
                        setScreen(38);
                        return;
                    }
                    unlockedLevels[0] = (saveData[19] & 0xf) + 1;
                    unlockedLevels[1] = (saveData[20] & 0xf) + 1;
                    unlockedLevels[2] = (saveData[21] & 0xf) + 1;
                    cursor = 0;
                    setScreen(37);
                    return;
                }

                case 11:
                    if (Actor.stageFlag || currentLevel == 6)
                    {
                        cursor = 0;
                    }
                    setScreen(33);
                    menuDirty = true;
                    return;

                // New game from the start, marked so that game over on level 0 restarts without a
                // checkpoint.
                case 68:
                    canContinue = true;
                    checkpointReached = true;
                    currentLevel = 0;
                    savedMaxLife = 60;
                    savedEffectsLevel = 44;
                    savedBestScore = 0;
                    setScreen(9);
                    cursor = 1;
                    menuId = 1;
                    return;

                case 112:
                    cursor = 0;
                    firstVisibleItem = 0;
                    setScreen(39);
                    return;

                // Starts a UrlChecker thread and waits one second.
                case 111:
                    Thread thread = new Thread(new UrlChecker());
                    thread.start();
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException exception) { }
                    return;

                default:
                    return;
                }
            }
        }
    }

    /**
     * Builds the HUD panel, life and ammo gauges on sprite set 16 and picks their states by level;
     * life is rescaled to maxLife, which is forced to 60, so 30 of an old 60 stays 30.
     */
    private static void setupStatusBar()
    {
        hudPanel = new Actor();
        hudPanel.sprite = sprites[16];
        lifeGauge = new Actor();
        lifeGauge.sprite = sprites[16];
        ammoGauge = new Actor();
        ammoGauge.sprite = sprites[16];
        byte oldMaxLife = maxLife;
        maxLife = 60;
        Actor.stats[1] = (Actor.stats[1] * maxLife) / oldMaxLife;
        if (maxLife == 60)
        {
            if (currentLevel == 4)
            {
                hudPanel.setState(19);
            } else
            if (currentLevel == 1)
            {
                hudPanel.setState(20);
            } else
            {
                hudPanel.setState(1);
            }
            lifeGauge.setState(17);
            if (currentLevel != 1)
            {
                ammoGauge.setState(18);
            } else
            {
                ammoGauge.setState(21);
            }
        } else
        {
            hudPanel.setState(3);
        }
        hudPanel.posX = 0;
        lifeGauge.posX = 0;
        hudPanel.posY = 0;
        lifeGauge.posY = 0;
        hover = 0;
    }

    public static void requestRepaint()
    {
        hudDirty = true;
    }

    /**
     * Draws a tile range into the ring buffer: each cell goes to buffer cell (col % 14, row % 15),
     * back layer first on levels whose type is not 5, then the foreground. A 255 entry is empty.
     */
    private static void drawTiles(int startCol, int startRow, int endCol, int endRow)
    {
        for (int row = startRow; row <= endRow; row++)
        {
            int rowPx = row % 15;
            for (int col = startCol; col <= endCol; col++)
            {
                int colPx = col % 14;
                if (levelTypes[currentLevel] != 5)
                {
                    Graphics offGraphics = offscreenGraphics;
                    // The back layer wraps columns modulo backWidth.
                    int idxA = col % backWidth + row * backWidth;
                    int yA = rowPx * 10;
                    int xA = colPx * 10;
                    Graphics graphicsA = offGraphics;
                    if ((backTiles[idxA] & 0xff) != 255)
                    {
                        int flipA = 0;
                        int tileA = backTiles[idxA] & 0xff;
                        int bitsA;
                        // Each flag byte packs four 2-bit flip values, highest bits first
                        if ((bitsA = (backFlips[idxA >> 2] & 0xff) >> (3 - (idxA & 3) << 1) & 3) != 0)
                        {
                            if ((bitsA & 1) != 0)
                            {
                                flipA = 1;
                            }
                            if ((bitsA & 2) != 0)
                            {
                                flipA |= 2;
                            }
                        }
                        if ((flipA & 1) != 0)
                        {
                            // Each flipped axis shifts the draw origin by one 10-pixel tile.
                            xA += 10;
                        }
                        if ((flipA & 2) != 0)
                        {
                            yA += 10;
                        }
                        backTileset.drawFrame(graphicsA, tileA, xA, yA, flipA);
                    }
                }
                Graphics offGraphics = offscreenGraphics;
                int idx = col + row * gridCols;
                int y = rowPx * 10;
                int x = colPx * 10;
                Graphics graphics = offGraphics;
                // Out-of-range and empty foreground cells are skipped.
                if (idx < 0 || idx >= frontTiles.length || (frontTiles[idx] & 0xff) == 255)
                {
                    continue;
                }
                int flip = 0;
                int tile = frontTiles[idx] & 0xff;
                int bits;
                // Cell 6 reads byte 1 shifted right by 2, so its two flip bits are bits 2 and 3.
                if ((bits = (frontFlips[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3) != 0)
                {
                    if ((bits & 1) != 0)
                    {
                        flip = 1;
                    }
                    if ((bits & 2) != 0)
                    {
                        flip |= 2;
                    }
                }
                if ((flip & 1) != 0)
                {
                    x += 10;
                }
                if ((flip & 2) != 0)
                {
                    y += 10;
                }
                frontTileset.drawFrame(graphics, tile, x, y, flip);
            }
        }
    }

    /**
     * Drawing the whole image offset by dest - src under a clip copies only that buffer area to
     * the destination.
     */
    private static void blitOffscreen(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        if (offscreenReady)
        {
            setClipRect(destX, destY, width, height);
            graphics.drawImage(offscreenImage, destX - srcX, destY - srcY, 0);
        }
    }

    /**
     * Adds an actor, reusing the most recently freed slot; -98 marks it as not loaded from a level
     * record. When full the actor is not stored.
     */
    public static void addEntity(Actor entity)
    {
        entity.recordIndex = -98;
        if (freeSlotCount > 0)
        {
            entities[freeSlots[--freeSlotCount]] = entity;
            return;
        }
        if (entityCount >= entityLimit)
        {
            return;
        } else
        {
            entities[entityCount++] = entity;
            return;
        }
    }

    /**
     * Removes an actor by identity. Record-based actors get -99 in saveFlags so a checkpoint
     * reload skips them; the slot is pushed for reuse.
     */
    public static void removeEntity(Actor entity)
    {
        if (entity == null)
        {
            return;
        }
        int index;
        for (index = 0; index < entityCount && entities[index] != entity; index++) { }
        if (index >= entityCount)
        {
            return;
        }
        if (entity.recordIndex != -98)
        {
            saveFlags[entity.recordIndex] = -99;
        }
        entities[index].clearRefs();
        entities[index] = null;
        freeSlots[freeSlotCount++] = index;
    }

    /**
     * Draws a menu list: the level list of the chosen group, or a row of actionTable with
     * scrolling, hidden Notifier entries, cursor icons, On/Off suffixes and greyed entries, then
     * its soft keys.
     */
    private static void drawItemList(int menu, int x, int y) {
        x -= 15;
        if (menu == 2) {
            y += 10;
            // count is the number of unlocked levels in the group, as in paint's level list.
            int count = unlockedLevels[difficulty] - 1 < groupFirstLevels[levelGroup + 1] ? unlockedLevels[difficulty] : groupFirstLevels[levelGroup + 1];
            int shown = 0;
            for (int index = 0; index < groupFirstLevels[levelGroup + 1]; index++) {
                // Rows above the window shift the list up 16 pixels each so the cursor stays
                // visible; cursor 5 with 4 rows hides rows 0 and 1 and shows 2 to 5.
                if (cursor - index > levelListRows - 1) {
                    y -= 16;
                } else {
                    shown++;
                    if (shown <= levelListRows) {
                        int itemY = y + (index << 4);
                        if (cursor == index) {
                            if (menu != 2) {
                                sprites[25].drawAnchored(graphics, 7, 64, itemY + 4 - 1, 3);
                            } else {
                                sprites[25].drawAnchored(graphics, 7, 64, itemY + 4 - 1 + 2, 3);
                            }
                        }
                        String label = new StringBuffer().append(getMenuLabel(2, 0)).append(" ").append(index + groupFirstLevels[levelGroup] + 1).toString();
                        // Locked levels use the grey palette 2.
                        if (index < count) {
                            font.setPalette(3);
                        } else {
                            font.setPalette(2);
                        }
                        font.drawString(graphics, label, 44, itemY + 4, 6);
                    }
                }
            }
            // Scroll arrows appear when the group has more unlocked levels than fit.
            if (count > levelListRows) {
                sprites[25].drawFrame(graphics, 0, 64, 48, 0);
                sprites[25].drawFrame(graphics, 1, 64, 128, 0);
            }
        } else {
            if (GameCanvas.currentScreen == 14 && menuScrolls && GameCanvas.actionTable[menu].length > menuRows) {
                sprites[25].drawFrame(graphics, 0, 64, 10, 0);
                sprites[25].drawFrame(graphics, 1, 64, 132, 0);
            }
            int drawn = 0;
            int end;
            // A scrolling list draws menuRows entries from firstVisibleItem; otherwise every entry
            // from the top.
            if (menuScrolls) {
                end = GameCanvas.firstVisibleItem + menuRows;
            } else {
                end = GameCanvas.actionTable[menu].length;
                GameCanvas.firstVisibleItem = 0;
            }
            for (int idx = GameCanvas.firstVisibleItem; idx < GameCanvas.actionTable[menu].length && idx < end; idx++) {
                // On main menus, entry 28 needs Notifier ready and entry 65 needs it available.
                if (menu != 0 && menu != 3 || (Notifier.isReady() || GameCanvas.actionTable[menu][idx] != 28) && (Notifier.isAvailable() || GameCanvas.actionTable[menu][idx] != 65)) {
                    int rowY = y + drawn * 19;
                    if (GameCanvas.currentScreen == 14) {
                        rowY = y + drawn * 18;
                    }
                    int iconId = menu != 0 && menu != 3 && menu != 9 && menu != 8 ? 7 : 8;
                    if (menu != 5 && cursor == idx) {
                        if (GameCanvas.currentScreen == 14) {
                            sprites[25].drawAnchored(graphics, iconId, 64, rowY + 5 + 7, 3);
                        } else if (menu != 0 && menu != 3 && menu != 9) {
                            if (menu == 10) {
                                sprites[25].drawAnchored(graphics, iconId, 64, rowY + 4 - 1, 3);
                            } else {
                                sprites[25].drawAnchored(graphics, iconId, 34, rowY - 4 - 1 + 2, 3);
                            }
                        } else if (GameCanvas.actionTable[menu][idx] != 28 && GameCanvas.actionTable[menu][idx] != 65) {
                            sprites[25].drawAnchored(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        } else if (!Notifier.isAvailable() && GameCanvas.actionTable[menu][idx] == 28) {
                            sprites[25].drawAnchored(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        } else if (Notifier.isAvailable() && GameCanvas.actionTable[menu][idx] == 65) {
                            sprites[25].drawAnchored(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        } else if (GameCanvas.actionTable[menu][idx] == 28) {
                            sprites[25].drawAnchored(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        }
                    }
                    String label = getMenuLabel(menu, idx);
                    if (menu != 0 && menu != 3 && menu != 9) {
                        font.setPalette(3);
                    } else {
                        font.setPalette(cursor == idx ? 4 : 3);
                    }
                    if (menu == 8 && GameCanvas.actionTable[menu][idx] == 64 && saveData[6] == 0) {
                        font.setPalette(2);
                    }
                    if ((menu == 0 || menu == 3) && (Notifier.isReady() && GameCanvas.actionTable[menu][idx] == 28 || Notifier.isAvailable() && GameCanvas.actionTable[menu][idx] == 65)) {
                        font.setPalette(1);
                    }
                    // Toggle entries append On or Off (strings 21 and 22).
                    if (GameCanvas.actionTable[menu][idx] == 63) {
                        if (GameCanvas.currentScreen == 42) {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, effectsEnabled ? 21 : 22)).toString(),
                                    64, rowY - 4, 3);
                        } else {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, effectsEnabled ? 21 : 22)).toString(),
                                    10, rowY - 4, 6);
                        }
                    } else if (GameCanvas.actionTable[menu][idx] == 62) {
                        if (GameCanvas.currentScreen == 42) {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, musicEnabled ? 21 : 22)).toString(),
                                    64, rowY - 4, 3);
                        } else {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, musicEnabled ? 21 : 22)).toString(),
                                    10, rowY - 4, 6);
                        }
                    } else if (menu == 4) {
                        int savedPalette = font.getPalette();
                        // The third difficulty is grey while save byte 20 is below 16.
                        if (idx == 2 && saveData[20] < 16 && menu == 4) {
                            font.setPalette(2);
                        }
                        if (GameCanvas.currentScreen == 14) {
                            font.drawString(graphics, label, 64, rowY + 4, 3);
                        } else if (menu == 4) {
                            font.drawString(graphics, label, 64, rowY + 4 - 4, 3);
                        } else {
                            font.drawString(graphics, label, 118, rowY + 4, 6);
                        }
                        font.setPalette(savedPalette);
                    } else {
                        if (menu != 5) {
                            if (GameCanvas.currentScreen == 14) {
                                font.drawString(graphics, label, 64, rowY + 4 + 5, 3);
                            } else if (menu != 0 && menu != 3 && menu != 9) {
                                if (menu == 10) {
                                    font.setPalette(3);
                                    if (isFlagSet(idx)) {
                                        font.setPalette(1);
                                    }
                                    if (currentLevel == 1 && idx == 1) {
                                        font.setPalette(2);
                                    }
                                    font.drawString(graphics, label, x, rowY, 3);
                                } else {
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                }
                            } else {
                                if (!Notifier.isAvailable() && GameCanvas.actionTable[menu][idx] == 28) {
                                    font.setPalette(1);
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                } else if (Notifier.isAvailable() && GameCanvas.actionTable[menu][idx] == 65) {
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                } else if (GameCanvas.actionTable[menu][idx] == 28) {
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                } else {
                                    font.setPalette(3);
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                }
                                if (menu == 0 || menu == 3 || menu == 6) {
                                    font.drawString(graphics, "\u00a9 2013 Example Games", 64, 149, 17);
                                }
                            }
                        } else {
                            if (cursor == idx) {
                                sprites[25].drawAnchored(graphics, 7, 64, rowY + 7, 3);
                            }
                            font.drawString(graphics, label, 64, rowY + 4, 3);
                        }
                        // Records the row of entry 28 and whether the cursor is on it.
                        if (Notifier.isReady() && GameCanvas.actionTable[menu][idx] == 28) {
                            touchArea[0] = rowY + 4;
                            if (cursor == idx) {
                                touchArea[2] = 1;
                            } else {
                                touchArea[2] = 0;
                            }
                        }
                    }
                    drawn++;
                    // Main menus stop after menuRows entries.
                    if ((menu == 0 || menu == 3) && drawn >= menuRows) {
                        break;
                    }
                    if (menuScrolls) {
                        drawn %= menuRows;
                    }
                }
            }
        }
        drawSoftKeys(menu != 1 && !confirmShown && menu != 8 && menu != 2 && menu != 9 && menu != 4 && menu != 0 && menu != 3 ? null : readAssetString(0, 17),
                menu != 1 && menu != 0 && menu != 8 && menu != 2 && menu != 4 && menu != 5 && menu != 3 ? readAssetString(0, 16) : readAssetString(0, 61));
    }

    /**
     * Moves the cursor up or down one entry with wrap-around, skipping entries unavailable in the
     * current context, and keeps the scroll window on the cursor.
     */
    private static void moveCursor(int count) {
        if (count <= 0) {
            return;
        }
        // previous item
        if (isKeyDown(16388)) {
            if (count > 1) {
                playTrack(8, false);
            }
            if (menuId == 4) {
                if (--cursor < 0) {
                    cursor = 0;
                }
                return;
            }
            // Skips reset entry 64 when no game has been saved.
            if (menuId == 8 && cursor > 0 && actionTable[menuId][cursor - 1] == 64 && saveData[6] == 0) {
                cursor--;
            }
            cursor--;
            // On level 1 the bonus list skips entry 1.
            if (currentLevel == 1 && cursor == 1 && currentScreen == 39) {
                cursor--;
            }
            // Moving up from 0 wraps to the last entry and rewinds the window.
            if (cursor < 0) {
                cursor = count - 1;
                firstVisibleItem = 0;
            } else {
                cursor %= count;
            }
            if (cursor < firstVisibleItem) {
                firstVisibleItem--;
            } else if (cursor > menuRows - 1 && cursor == count - 1) {
                firstVisibleItem += cursor - menuRows + 1;
            }
            // Unavailable Notifier entries are stepped over backwards: (cursor + count - 1) %
            // count.
            if (currentScreen == 2 && (menuId == 0 || menuId == 3) && (!Notifier.isReady() && actionTable[menuId][cursor] == 28 || !Notifier.isAvailable() && actionTable[menuId][cursor] == 65)) {
                cursor = (cursor += count - 1) % count;
                return;
            }
        // next item
        } else if (isKeyDown(33024)) {
            if (count > 1) {
                playTrack(8, false);
            }
            // Difficulty does not wrap, and 2 is reachable only when save byte 20 is 16 or more.
            if (menuId == 4) {
                if (++cursor > 1) {
                    if (saveData[20] < 16) {
                        cursor = 1;
                        return;
                    }
                    cursor = 2;
                }
                return;
            }
            if (menuId == 8 && cursor < actionTable[menuId].length - 1 && actionTable[menuId][cursor + 1] == 64 && saveData[6] == 0) {
                cursor++;
            }
            cursor++;
            if (currentLevel == 1 && cursor == 1 && currentScreen == 39) {
                cursor++;
            }
            if (cursor >= count) {
                cursor = 0;
            }
            // Moving past the window scrolls it by one, but never beyond the list end.
            if ((cursor %= count) >= menuRows && ++firstVisibleItem + menuRows > count) {
                firstVisibleItem--;
            }
            if (cursor == 0) {
                firstVisibleItem = 0;
            }
            if (currentScreen == 2 && (menuId == 0 || menuId == 3) && (!Notifier.isReady() && actionTable[menuId][cursor] == 28 || !Notifier.isAvailable() && actionTable[menuId][cursor] == 65)) {
                cursor = ++cursor % count;
            }
        }
    }

    /**
     * Stops every script and rewinds each track to the start position stored in its last two
     * bytes.
     */
    private static void resetScripts() {
        scriptsHalted = false;
        for (int index = 0; index < scriptTicks.length; index++) {
            scriptTicks[index] = -1;
        }
        for (int script = 0; script < scriptIds.length; script++) {
            byte[][] tracks = scripts[script];
            for (int track = 0; track < tracks.length; track++) {
                byte[] ops = tracks[track];
                // last two bytes hold a little-endian 16-bit value
                trackPositions[script][track] = (ops[ops.length - 2] & 0xff) + ((ops[ops.length - 1] & 0xff) << 8);
            }
        }
    }

    /**
     * Starts a script at tick 0, hands it the camera, opens the letterbox to 28, clears input and
     * resets the player's offsets and skippable state.
     */
    public static void startScript(int script) {
        GameCanvas.pendingScript = script;
        cameraScripted = true;
        scriptTicks[script] = 0;
        letterboxTarget = 28;
        clearInput();
        if (keyPrompt == null) {
            (keyPrompt = new int[4])[1] = -1;
        }
        scriptSkippable = false;
        player.offsetX = 0;
        player.offsetY = 0;
    }

    /**
     * Marks a script finished (-2), returns the camera and bars and drops script-spawned actors.
     */
    private static void stopScript(int script) {
        cameraScripted = false;
        scriptTicks[script] = -2;
        letterboxTarget = 0;
        for (int idx = 0; idx < extraCount; idx++) {
            extraEntities[idx] = null;
        }
        extraCount = 0;
    }

    /**
     * Returns -1 for an unknown id.
     */
    public static int indexOfScript(int id) {
        for (int idx = 0; idx < scriptIds.length; idx++) {
            if (scriptIds[idx] == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * True while any script has a tick of 0 or more, unless a dialog has halted scripts.
     */
    public static boolean isScriptRunning() {
        if (scriptsHalted) {
            return false;
        }
        if (scriptTicks != null) {
            for (int idx = 0; idx < scriptTicks.length; idx++) {
                if (scriptTicks[idx] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

	// Advances every active event script by one tick: camera and actor moves, actor states and script commands.
	private static void runScript() {
		// The camera target is cleared each scripted tick.
		cameraTargetX = 0;
		cameraTargetY = 0;
		if (scriptsHalted) {
			return;
		}
		Actor skippedEntity = null;
		if (isKeyDown(131072) && scriptSkippable) {
			skippingScripts = true;
			if (isPlaying() && currentTrack != 9) {
				stopAudio();
				playTrack(9, false);
			}
		}
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptTicks[i] >= 0) {
				boolean done = true;
				byte[][] script = scripts[i];
				// Each script's tick advances once per call.
				int tick = scriptTicks[i]++;
				for (int j = 0; j < script.length; j++) {
					Actor entity = null;
					byte[] ops = script[j];
					// A track still has commands while its position is before the final two bytes.
					if (trackPositions[i][j] < ops.length - 2) {
						byte op;
						// The first track byte is its type: 2 binds a level actor by the id in
						// bytes 2 and 3, 3 spawns a script actor once with an id built from the
						// template, script and track, and 1 drives the camera.
						switch (op = ops[0]) {
							case 2:
								entity = findEntityById((ops[2] & 255) + ((ops[3] & 255) << 8));
								break;
							case 3: {
								short t = (short) ((ops[2] & 255) + ((ops[3] & 255) << 8));
								int id = (t << 16) + (i << 8) + j;
								Actor found = null;
								for (int k = 0; k < extraCount; k++) {
									if (extraEntities[k] != null && extraEntities[k].scriptId == id) {
										found = extraEntities[k];
										break;
									}
								}
								entity = found;
								if (found == null) {
									player.spawnChild(0, t, 0, 200);
									entity = Actor.spawned;
									Actor.spawned = null;
									entity.scriptId = id;
									entity.facingLeft = false;
									if (extraCount < maxExtraEntities) {
										extraEntities[extraCount++] = entity;
									}
								}
								break;
							}
							default:
								break;
						}
						int pos = trackPositions[i][j];
						int nx = 0;
						int ny = 0;
						int duration = -1;
						// A block holds a 2-byte start tick, a command count and the commands.
						// Commands 100 and up have fixed argument sizes (100 takes 6 bytes, 107
						// takes 4) and run on the start tick, except 106, which runs every tick.
						int startTick = (short) ((ops[pos] & 255) + ((ops[pos + 1] & 255) << 8));
						pos += 2;
						int cmdCount = ops[pos++];
						for (int k = 0; k < cmdCount; k++) {
							byte cmd;
							if ((cmd = ops[pos++]) >= 100) {
								int argPos = pos;
								int argSize = getOpcodeArgSize(cmd);
								int skip;
								if (tick == startTick || cmd == 106) {
									switch (cmd) {
										case 100: {
											short target = (short) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8));
											argPos += 2;
											short prop = (short) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8));
											argPos += 2;
											short value = (short) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8));
											findEntityById(target).setProperty(prop, value);
											skip = argSize;
											break;
										}
										case 102:
											if (!skippingScripts) {
												playTrack((byte) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8)), false);
											}
											skip = argSize;
											break;
										case 103:
											stopAudio();
											skip = argSize;
											break;
										case 105: {
											int keyBit = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											keyPrompt[0] = keyBit;
											int keyIndex = 0;
											// keyIndex is the highest set bit, so key bit 64 gives
											// 6.
											while (keyBit >> keyIndex > 1) {
												keyIndex++;
											}
											// Digit bits are widened to include the matching
											// action-code bit, so '5' (32) also accepts 65536.
											if (keyPrompt[0] == 32) {
												keyPrompt[0] = 65568;
											} else if (keyPrompt[0] == 4) {
												keyPrompt[0] = 16388;
											} else if (keyPrompt[0] == 16) {
												keyPrompt[0] = 4112;
											} else if (keyPrompt[0] == 64) {
												keyPrompt[0] = 8256;
											} else if (256 == keyPrompt[0]) {
												keyPrompt[0] = 33024;
											}
											keyPrompt[2] = keyIndex;
											keyPrompt[1] = 0;
											if (promptIcon == null) {
												player.spawnChild(12, 12, promptStates[keyIndex], 302);
												promptIcon = Actor.spawned;
												promptIcon.posX = player.posX;
												promptIcon.posY = player.bounds[1] - 20;
												promptIcon.facingLeft = false;
											}
											skip = argSize;
											break;
										}
										case 106: {
											int passId = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											argPos += 2;
											int failId = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											// Before the deadline the first press decides: the
											// expected key passes, and any digit from '2' to '9'
											// (1020) fails.
											if (tick < startTick && promptIcon != null) {
												if (isKeyDown(keyPrompt[0]) && keyPrompt[1] == 0) {
													keyPrompt[1] = 1;
													promptIcon.setState(promptStates[keyPrompt[2]] + 1);
												} else if (isKeyDown(1020) && keyPrompt[1] == 0) {
													keyPrompt[1] = 2;
													promptIcon.setState(promptStates[keyPrompt[2]] + 2);
												}
											}
											// At the deadline every script is reset and the pass
											// or fail script starts; with neither set, a missing
											// press means game over.
											if (tick == startTick) {
												if (keyPrompt[1] == 1 && passId > 0) {
													resetScripts();
													startScript(indexOfScript(passId));
													keyPrompt[0] = 0;
													skip = -1;
													break;
												}
												if (keyPrompt[1] != 1 && failId > 0) {
													if (keyPrompt[1] == 0) {
														promptIcon.setState(promptStates[keyPrompt[2]] + 2);
													}
													resetScripts();
													startScript(indexOfScript(failId));
													keyPrompt[0] = 0;
													skip = -1;
													break;
												}
												promptIcon = null;
												if (passId <= 0 && failId <= 0) {
													if (keyPrompt[1] == 0) {
														setScreen(12);
													}
													promptIcon = null;
													skip = -1;
													break;
												}
											}
											skip = argSize;
											break;
										}
										case 107: {
											int hintTextId = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											argPos += 2;
											int dur = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											hintText = readAssetString(1 + currentLevel, hintTextId);
											hintTimer = dur;
											skip = argSize;
											break;
										}
										default:
											skip = argSize;
											break;
									}
								} else {
									skip = argSize;
								}
								// A negative skip means scripts were restarted, so the rest of
								// this tick is abandoned.
								if (skip < 0) {
									return;
								}
								pos += skip;
							} else {
								switch (cmd) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										int x = (short) ((ops[pos] & 255) + ((ops[pos + 1] & 255) << 8));
										pos += 2;
										int y = (short) ((ops[pos] & 255) + ((ops[pos + 1] & 255) << 8));
										pos += 2;
										// Moves: until the start tick the target is stored and
										// approached by interpolation below. Command 12 centres
										// the camera on the point, and 11 and 12 clamp to the map.
										if (tick <= startTick) {
											nx = x;
											ny = y;
											if (cmd == 12) {
												nx -= 64;
												ny -= 66;
											}
											if (cmd == 11 || cmd == 12) {
												if (nx < 0) {
													nx = 0;
												} else if (nx > mapPixelW - 128) {
													nx = mapPixelW - 128;
												}
												if (ny < 0) {
													ny = 0;
												} else if (ny > mapHeight - 132) {
													ny = mapHeight - 132;
												}
											}
											duration = startTick;
										}
										// A spawned actor starts at its first point at tick 0.
										if (op == 3 && tick == 0 && startTick == 0) {
											entity.posX = x;
											entity.posY = y;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
										if (startTick <= tick) {
											int newState;
											if ((newState = ops[pos]) < 0) {
												newState += 256;
											}
											entity.setState(newState);
											// A kind 9 actor set to state 14 becomes the target.
											if (entity.kind == 9 && newState == 14) {
												entity.mode = 1;
												Actor.target = entity;
												hover = 60;
											}
										}
										pos++;
										continue;
									case 23:
									case 43:
										if (startTick <= tick) {
											int flagsMask = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8) + (ops[pos + 2] & 255) << 16
													+ ((ops[pos + 3] & 255) << 24);
											entity.flags |= flagsMask >> 16;
											entity.facingLeft = (entity.flags & 1) != 0;
										}
										pos += 4;
										continue;
									case 24:
									case 44:
										if (startTick <= tick) {
											int flagsMask = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8) + (ops[pos + 2] & 255) << 16
													+ ((ops[pos + 3] & 255) << 24);
											entity.flags &= ~(flagsMask >> 16);
											entity.facingLeft = ((flagsMask >> 16) & 1) != 0 ? false : entity.facingLeft;
										}
										pos += 4;
										continue;
									// For 34 to 36 an actor id is read first; the command's effect
									// below runs only when that id finds no actor.
									case 34:
									case 35:
									case 36: {
										int tgtId = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
										pos += 2;
										skippedEntity = findEntityById(tgtId);
										break;
									}
									case 37:
									case 38:
									case 39:
										break;
									default:
										continue;
								}
								// Argument count is (cmd - 34) % 3 + 1, so 37 takes one, 38 two
								// and 39 three.
								int argCount = (cmd - 34) % 3 + 1;
								int p3 = -1;
								int p2 = -1;
								int p1 = -1;
								if (argCount > 0) {
									p1 = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
									pos += 2;
								}
								if (argCount >= 2) {
									p2 = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
									pos += 2;
								}
								if (argCount >= 3) {
									p3 = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
									pos += 2;
								}
								if (skippedEntity != null) {
									skippedEntity = null;
								} else if (startTick == tick) {
									switch (argCount) {
										case 1:
											switch (p1) {
												case 4:
													// One-argument commands 4 and 5 enable and disable
													// skipping.
													scriptSkippable = true;
													break;
												case 5:
													scriptSkippable = false;
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (p1) {
												// Two-argument commands set letterbox heights, show
												// results or game over, or swap the player's sprite
												// set.
												case 0:
													letterboxTarget = 80;
													break;
												case 1:
													letterboxTarget = 28;
													break;
												case 2:
													letterboxTarget = 0;
													break;
												case 3:
													setScreen(15);
													break;
												case 4:
													setScreen(12);
													break;
												case 5:
													try {
														openResource("/5");
														sprites[0] = loadSprite(p2);
														player.sprite = sprites[0];
														closeAndCollect();
													} catch (Exception e2) {
														new StringBuffer().append("").append(e2).toString();
													}
													break;
												case 6:
													if (p2 == 0) {
														letterboxHeight = 80;
														letterboxTarget = 80;
													} else {
														letterboxTarget = 80;
													}
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (p1) {
												case 0:
													if (!skippingScripts) {
														if (!speechCancelled || playerSpeaking) {
															speechCancelled = true;
															playerSpeaking = false;
														}
														// A dialog from the level table halts scripts until
														// it closes.
														if (setText(2, 1 + currentLevel, p2, p3)) {
															setScreen(21);
															scriptsHalted = true;
														}
													}
													break;
												case 1:
													skippingScripts = false;
													scriptSkippable = false;
													if (setText(0, 1, p2, -1)) {
														setScreen(21);
													}
													break;
												case 2:
													if (!skippingScripts) {
														frontTileset.setPalette(p3);
													}
													break;
												case 3:
													speechCancelled = true;
													break;
												case 4:
													if (!skippingScripts) {
														playerSpeaking = true;
														speechCancelled = false;
														int bit = 1 << p3;
														int textId = p2;
														// Speech with a one-time bit in progressFlags plays
														// once unless it is the player's own.
														if (isSaveFlagClear(bit) || playerSpeaking) {
															if (!playerSpeaking) {
																setFlag(bit);
																speechTimer = 12;
															} else {
																speechTimer = 24;
															}
															String str = readAssetString(1 + currentLevel, textId);
															// A leading speaker digit and its separator are
															// stripped.
															if (str.charAt(0) >= '0' && str.charAt(0) <= '9') {
																str = str.substring(2, str.length());
															}
															messages[0] = str;
															textTopLine = 0;
														}
													}
													break;
												case 5:
													pendingStatus = p2;
													if (p2 == 0) {
														hudPanel.setState(19);
													} else {
														hudPanel.setState(1);
													}
													hudDirty = true;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
								}
							}
						}
						// The position advances once the start tick is reached, so a block is read
						// again each tick until then.
						if (startTick == tick) {
							trackPositions[i][j] = pos;
						} else if (startTick < tick) {
							trackPositions[i][j] = pos;
						}
						// A finished track of type 3 removes its spawned actor.
						if (trackPositions[i][j] < ops.length - 2) {
							done = false;
						} else if (op == 3) {
							removeEntity(entity);
						}
						if (duration >= 0) {
							if (op == 1) {
								// Covers the remaining distance over the remaining ticks: 100
								// pixels at tick 0 with start 4 moves 20 per tick.
								cameraX += (nx - cameraX) / (duration - tick + 1);
								cameraY += (ny - cameraY) / (duration - tick + 1);
							} else {
								entity.posX += (nx - entity.posX) / (duration - tick + 1);
								entity.posY += (ny - entity.posY) / (duration - tick + 1);
								entity.isInView();
							}
						}
					}
				}
				if (done) {
					stopScript(i);
				}
			}
		}
	}

	/**
	 * Commands start at 100, so 105 reads entry 5.
	 */
	private static int getOpcodeArgSize(int cmd) {
		return opcodeArgSizes[cmd - 100];
	}

	/**
	 * Keeps the save buffer in record 1. dirty writes the buffer, adding the record if missing;
	 * otherwise it reads the record, and with no record the buffer stays as it is.
	 */
	public static void syncSaveData(boolean dirty) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("/DieHard5.sav", true);
			if (rs.getNumRecords() <= 0) {
				if (dirty) {
					rs.addRecord(saveData, 0, 512);
				} else {
					rs.closeRecordStore();
					return;
				}
			} else if (dirty) {
				rs.setRecord(1, saveData, 0, 512);
			} else {
				rs.getRecord(1, saveData, 0);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	private static boolean isSaveFlagClear(int mask) {
		return (progressFlags & mask) == 0;
	}

	private static void setFlag(int bit) {
		// Only the low 16 bits are set.
		progressFlags |= bit & 0xFFFF;
	}

	// Maps a key code (game action or digit, '#', '*') to its input bit.
	private static int keyToMask(int keyCode) {
		// Uses the absolute value, so negative codes map like positive ones: codes 1 to 7 give
		// high bits, '#' and '*' bits 10 and 11, and digits '0' to '9' bits 0 to 9. Composite
		// masks combine them: 16388 is code 1 plus '2'.
		switch (Math.abs(keyCode)) {
			case 1:
				return 16384;
			case 2:
				return 32768;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 65536;
			case 6:
				return 262144;
			case 7:
				return 131072;
			case '#':
				return 1024;
			case '*':
				return 2048;
			case '0':
				return 1;
			case '1':
				return 2;
			case '2':
				return 4;
			case '3':
				return 8;
			case '4':
				return 16;
			case '5':
				return 32;
			case '6':
				return 64;
			case '7':
				return 128;
			case '8':
				return 256;
			case '9':
				return 512;
			default:
				return 0;
		}
	}

	/**
	 * Records a key press. Only the first key counts until a release, and while scripts run in
	 * play only the two soft-key codes and the prompt key get through.
	 */
	protected final void keyPressed(int i) {
		if (keyLocked) {
			return;
		}
		keyLocked = true;
		keyDownMask |= keyToMask(i);
		if (isScriptRunning() && keyDownMask != 131072 && keyDownMask != 262144 && (keyPrompt[0] & keyDownMask) == 0) {
			if (currentScreen == 8) {
				clearInput();
				return;
			}
		}
		
		keyBuffer |= keyDownMask;
		if (((pressedKeys |= keyDownMask) & 8256) == 0) {
			i = pressedKeys;
		}
		// Requests a jump when those keys are pressed while the player stands in one of these
		// states.
		if ((pressedKeys & 16388) != 0 && player != null) {
			if ((player.state == 1 || player.state == 0 || player.state == 144 || player.state == 170 || player.state == 163 || player.state == 5) && currentScreen == 8) {
				jumpRequested = true;
			}
		}
				
		// Level 1 ignores these keys during normal play.
		if (currentLevel == 1 && ((pressedKeys & 4112) != 0 || (pressedKeys & 2) != 0)) {
			if (currentScreen == 8 && !isScriptRunning()) {
				clearInput();
				return;
			}
		}
		if ((pressedKeys & 16388) != 0) {
			upHeld = true;
		} else {
			upHeld = false;
		}
		if ((pressedKeys & 8) == 0) {
			i = pressedKeys;
		}
		if ((pressedKeys & 8256) == 0 && pressedKeys != 8) {
			i = pressedKeys;
		}
		if ((pressedKeys & 4112) == 0 && pressedKeys != 2) {
			i = pressedKeys;
		}
	}

	/**
	 * Any release clears every down mask and records the released key.
	 */
	protected final void keyReleased(int i) {
		keyLocked = false;
		pressedKeys = 0;
		keyBuffer = 0;
		keyDownMask = 0;
		keyUpMask |= keyToMask(i);
	}

	public static boolean isKeyHeld(int mask) {
		return (keyBuffer & mask) != 0;
	}

	public static boolean isKeyDown(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean isKeyReleased(int mask) {
		return (releaseMask & mask) != 0;
	}
	
	public static boolean isKeyJustPressed(int mask) {
		// True when the key is in this frame's set, the set equals the last latched one and fewer
		// than five frames have passed.
		return (heldKeys & mask) != 0 && heldKeys == lastKeyBits && repeatCount < 5;
	}

	public static void clearInput() {
		pressedKeys = 0;
		keyBuffer = 0;
		heldKeys = 0;
		releaseMask = 0;
		keyDownMask = 0;
		keyUpMask = 0;
	}

	/**
	 * Scrolling text screens 6, 20, 24 and 25: draws the title, scrolls the text and handles keys
	 * to speed up, leave or continue the ending sequence.
	 */
	private static void drawTextScreen() {
		if (musicEnabled && !isPlaying() && (currentScreen == 6 || currentScreen == 25)) {
			playTrack(0, false);
		}
		setClipRect(graphics, 0, 0, 128, 160);
		graphics.setColor(0);
		fillRect(graphics, 0, 0, 128, 160);
		if (currentScreen != 24) {
			font.drawText(graphics, readAssetString(0, 6), 64, 14, 17);
		}
		if ((currentScreen == 24 || currentScreen == 25)) {
			if (currentScreen != 24 && currentScreen != 25) {
				sprites[25].drawAnchored(graphics, 6, 1, 146, 4);
			}
		}
		setClipRect(graphics, 0, 0, 128, 147);
		setClipRect(graphics, 0, 42, 128, textViewHeight - 20);
		if (displayText == null) {
			displayText = readAssetString(0, 45);
			if (currentScreen == 6 || currentScreen == 25) {
				displayText = readAssetString(0, 26);
				// String 26 may contain "$VVV", replaced by the MIDlet version.
				int index = displayText.indexOf("$VVV");
				displayText = new StringBuffer().append(displayText.substring(0, index)).append(GloftDIH5.instance.getAppProperty("MIDlet-Version")).append(displayText.substring(index + 4)).toString();
			} else if (currentScreen == 24) {
				displayText = readAssetString(0, 45);
			}
		}
		boolean scrolledOut = drawTextPage(graphics, displayText, textY, textViewHeight);
		textY -= textScrollSpeed;
		if (scrolledOut) {
			textY = textImageHeight;
		}
	
		Animation.textStart = -1;
		Animation.textEnd = -1;
		font.setPalette(0);
		drawSoftKeys(currentScreen == 24 || currentScreen == 25 ? "" : readAssetString(0, 17), currentScreen == 6 ? "" : readAssetString(0, 16));
		textScrollSpeed = 2;
		if (isKeyDown(327712) && currentScreen == 20) {
			setScreen(9);
			releaseImages();
			displayText = null;
			textColorIndex = -1;
			return;
		} if (isKeyDown(262144) && currentScreen == 24) {
			playTrack(9, false);
			releaseImages();
			displayText = null;
			textColorIndex = -1;
			setScreen(25);
			return;
		} if (isKeyDown(262144) && currentScreen == 25) {
			playTrack(9, false);
			if(Notifier.isReady()) 
				setScreen(27);
			else 
			setScreen(2);
			releaseImages();
			displayText = null;
			textColorIndex = -1;
			return;
		}
		// Holding fire doubles the speed on screens 6 and 25.
		if (isKeyHeld(65568) && (currentScreen == 25 || currentScreen == 6)) {
			textScrollSpeed = 4;
			return;
		}
		if (isKeyDown(131072) && currentScreen != 24 && currentScreen != 25 && currentScreen != 20) {
			setScreen(2);
			menuId = 8;
			releaseImages();
			firstVisibleItem = 0;
			displayText = null;
			textScrollSpeed = 2;
			textColorIndex = -1;
			playTrack(10, false);
		}
	}

	private static void releaseImages() {
		textImage = null;
		textGraphics = null;
		System.gc();
	}
    private static final int LINE_BUFFER = 400;

    /**
     * Wraps the text once into lineStarts, then each call renders the line at the current scroll
     * position into the strip image and copies the strip, twice when it wraps. Returns true when
     * the text has scrolled past its end.
     */
    private static boolean drawTextPage(Graphics g, String str, int y, int clipBottom) {
        // Strip height in whole 14-pixel rows: 112 gives 9 rows, 126 pixels.
        int cellHeight = (textViewHeight / 14 + 1) * 14;
        // Word-wrap the text into line start offsets once after it changes
        if (wrapPending) {
            String source = str;
            int breakCount = 0;
            int widthOnLine = 0;
            int charsOnLine = 0;
            int length = source.length();
            int[] breaks = new int[LINE_BUFFER];
            for (int k = 0; k < lineStarts.length; k++) {
                lineStarts[k] = 0;
            }
            lineStarts[0] = -1;
            lineCount = 0;
            for (int k = 0; k < length; k++) {
                // A leading backslash and digit set the palette once.
                if (textColorIndex == -1 && source.charAt(k) == '\\' && source.charAt(k + 1) >= '0' && source.charAt(k + 1) <= '9') {
                    textColorIndex = source.charAt(k + 1) - 48;
                }
                // Newlines break lines; past 126 pixels it goes back to the last space, or breaks
                // after the characters counted when there is none.
                if (source.charAt(k) == '\n' && widthOnLine <= 126) {
                    breaks[breakCount++] = k;
                    lineStarts[breakCount] = k;
                    charsOnLine = 0;
                    widthOnLine = 0;
                } else if ((source.charAt(k) == '\n' || source.charAt(k) == ' ' || k == length - 1) && widthOnLine > 126) {
                    while (true) {
                        k--;
                        if (source.charAt(k) == ' ' || k <= (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                            break;
                        }
                    }
                    if (k == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                        k = (breakCount > 0 ? breaks[breakCount - 1] : 0) + charsOnLine;
                    }
                    breaks[breakCount++] = k;
                    lineStarts[breakCount] = k;
                    charsOnLine = 0;
                    widthOnLine = 0;
                } else {
                    widthOnLine += font.charWidth(source.charAt(k));
                    charsOnLine++;
                }
            }
            if (textColorIndex == -1) {
                textColorIndex = 0;
            }
            breaks[breakCount++] = length;
            lineStarts[breakCount] = source.length();
            lineCount = breakCount;
            wrapPending = false;
        }
        int firstVisibleLine;
        // The top line index is (134 - y) / 14; past lineCount plus 9 rows the text has fully
        // scrolled out.
        if ((firstVisibleLine = (textImageHeight - y) / 14) >= lineCount + textImageHeight / 14) {
            return true;
        }
        // Position of this line in the strip.
        int rowY = firstVisibleLine * 14 % cellHeight;
        textGraphics.setColor(0);
        fillRect(textGraphics, 0, rowY, 128, 14);
        if (currentScreen == 6 || currentScreen == 25) {
            font.setPalette(textColorIndex);
        } else {
            font.setPalette(3);
        }
        // Range of str that drawString renders
        if (lineStarts[firstVisibleLine] >= 0 && lineStarts[firstVisibleLine] < str.length() && str.charAt(lineStarts[firstVisibleLine]) == '\\') {
            // A line starting with a backslash skips two characters, otherwise one (the break
            // character); the first line skips none.
            Animation.textStart = lineStarts[firstVisibleLine] + ((firstVisibleLine > 0) ? 2 : 0);
            Animation.textEnd = lineStarts[firstVisibleLine + 1];
        } else {
            Animation.textStart = lineStarts[firstVisibleLine] + ((firstVisibleLine > 0) ? 1 : 0);
            Animation.textEnd = lineStarts[firstVisibleLine + 1];
        }
        font.drawString(textGraphics, str, 64, rowY + 2, 17, false);
        if (currentScreen == 6 || currentScreen == 25) {
            textColorIndex = font.getPalette();
        }
        // The strip is copied at the scroll offset and again one strip lower when room remains.
        int rowOffset = (y - 22) % cellHeight;
        g.drawImage(textImage, 0, rowOffset + 22, 20);
        if (rowOffset + cellHeight < clipBottom) {
            g.drawImage(textImage, 0, rowOffset + 22 + cellHeight, 20);
        }
        return false;
    }

    private static boolean isInList(int id) {
        for (int k = 0; k < musicTrackIds.length; k++) {
            if (id == musicTrackIds[k]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads one sound during boot. Ids not preloaded only open the stream on the first call and
     * close it on the last.
     */
    private static void loadTrack(int id, boolean reopen, boolean release) {
        try {
            if (!preloadedSounds[id]) {
                if (reopen) {
                    openResource("/3");
                }
                if (release) {
                    closeAndCollect();
                }
                return;
            }
            if (reopen && release) {
                loadAndReset(id);
                return;
            }
            if (!SoundPlayer.isLoaded(id)) {
                if (reopen) {
                    openResource("/3");
                    SoundPlayer.loadSound("/3", id);
                    return;
                } else if (release) {
                    SoundPlayer.loadSound("/3", id);
                    closeAndCollect();
                    return;
                } else {
                    SoundPlayer.loadSound("/3", id);
                }
            }
            return;
        } catch (Exception localException) {
            localException.toString();
        }
    }

    /**
     * Opens "/3", loads the sound if missing and closes the stream.
     */
    private static void loadAndReset(int id) {
        try {
            if (!SoundPlayer.isLoaded(id)) {
                openResource("/3");
                SoundPlayer.loadSound("/3", id);
                closeAndCollect();
            }
            return;
        } catch (Exception localException) {
            localException.toString();
        }
    }

    private static boolean isPlaying() {
        try {
            if (!audioEnabled) {
                return false;
            }
            return SoundPlayer.isStarted();
        } catch (Exception localException) {
        }
        return false;
    }

    public static void play(int trackId) {
        playTrack(trackId, false);
    }

    /**
     * Starts a sound when the enabled categories allow it and no higher-priority sound is playing.
     * With effects on, effect ids pass and music ids need music on; with effects off only music
     * passes. Looping passes 0 to startSound, otherwise 1.
     */
    private static void playTrack(int trackId, boolean loop) {
        if (trackId != -1 && (audioEnabled || musicEnabled)) {
            boolean bool;
            if (effectsEnabled) {
                bool = false;
                for (int k = 0; k < effectTrackIds.length; k++) {
                    if (trackId == effectTrackIds[k]) {
                        bool = true;
                        break;
                    }
                }
                if (!bool && (!musicEnabled || !isInList(trackId))) {
                    return;
                }
            } else if (!musicEnabled || !isInList(trackId)) {
                return;
            }
            // A playing sound with a smaller priority value blocks a new one with a larger value:
            // 9 (2) blocks 11 (4), but 11 does not block 9.
            if (isPlaying() && (trackPriorities[currentTrack] < trackPriorities[trackId] || trackId == currentTrack)) {
                return;
            }
            if (!preloadedSounds[trackId]) {
                loadAndReset(trackId);
            }
            try {
                SoundPlayer.startSound(trackId, loop ? 0 : 1, GameCanvas.volume, trackPriorities[trackId]);
                currentTrack = trackId;
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Waits 100 ms before stopping all sounds.
     */
    private static void stopAudio() {
        try {
            Thread.sleep(100L);
            SoundPlayer.stopAll();
            return;
        } catch (Exception localException) {
        }
    }

    /**
     * Reads the byte strings of "/0" once (a count byte, then length-prefixed strings), restoring
     * the open stream afterwards, then initialises the sound player.
     */
    private static void loadData() {
        try {
            if (mimeTypes == null) {
                InputStream savedStream = resourceStream;
                resourceStream = openStream("/0");
                mimeTypes = new byte[readByte()][];
                for (int k = 0; k < mimeTypes.length; k++) {
                    int len = readByte();
                    mimeTypes[k] = new byte[len];
                    readInto(mimeTypes[k], len);
                }
                try {
                    resourceStream.close();
                    resourceStream = savedStream;
                } catch (Exception localException1) {
                    resourceStream = savedStream;
                }
            }
            SoundPlayer.init();
            SoundPlayer.flushPlayers();
            return;
        } catch (Exception localException) {
        }
    }

    /**
     * Loads dialog text from a string table. Single-message types use messages[0]; sequence types
     * fill up to 15 messages with speaker digits (4 without a prefix). Returns false without
     * changes beyond textTopLine when firstLine is -1.
     */
    public static boolean setText(int viewType, int table, int firstLine, int lastLine) {
        textTopLine = 0;
        if (firstLine == -1) {
            return false;
        }
        dialogType = viewType;
        if (viewType == 0 || viewType == 4 || viewType == 5 || viewType == 7) {
            String line;
            if ((line = readAssetString(table, firstLine)).charAt(0) >= '0' && line.charAt(0) <= '9') {
                line = line.substring(2, line.length());
            }
            messages[0] = line;
            dismissKey = -1;
            if (viewType == 0 && table == 1 && firstLine == 24) {
                dismissKey = 1;
                if (promptIcon == null) {
                    player.spawnChild(12, 12, 39, 302);
                    Actor.spawned.posX -= 5;
                    Actor.spawned.posY -= 60;
                    (promptIcon = Actor.spawned).facingLeft = false;
                }
            }
        } else {
            if (lastLine < firstLine) {
                lastLine = firstLine;
            }
            messageCount = lastLine - firstLine + 1;
            for (int k = 0; k < messageCount; k++) {
                String line;
                if ((line = readAssetString(table, firstLine + k)).charAt(0) >= '0' && line.charAt(0) <= '9') {
                    messageSpeakers[k] = line.charAt(0) - 48;
                    messages[k] = line.substring(2, line.length());
                } else {
                    messageSpeakers[k] = 4;
                    messages[k] = line.substring(0, line.length());
                }
            }
            messageIndex = 0;
            dismissKey = -1;
        }
        return true;
    }

    /**
     * Black band with a frame of sprite set 16 above and below.
     */
    private static void drawBar(int y, int height) {
        graphics.setColor(0);
        fillRect(graphics, 0, y, 128, height);
        graphics.setColor(5100522);
        sprites[16].drawFrame(graphics, 9, 64, y - 2, 0);
        graphics.setColor(3306690);
        sprites[16].drawFrame(graphics, 9, 64, y + height, 0);
    }

    /**
     * Formats seconds as m:ss: 135 gives "2:15", 65 gives "1:05" and -65 gives "-1:05".
     */
    private static String formatTime(int totalSeconds) {
        String text;
        for (text = new StringBuffer().append(totalSeconds / 60).append(":").toString(),
                       totalSeconds %= 60; totalSeconds < 0; totalSeconds = -totalSeconds) {
        }
        if (totalSeconds < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        return text + "" + totalSeconds;
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
    }

    /**
     * Reads count + 1 entry offsets of the current chunk; with 30 entries and chunk starts 0, 10
     * and 20, chunk 2 has 10 entries and 11 offsets.
     */
    private static void readOffsets() {
        int count;
        if (chunkIndex == chunkCount - 1) {
            count = entryCount - chunkStarts[chunkIndex];
        } else {
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        offsets = new int[count + 1];
        for (int k = 0; k < count + 1; k++) {
            offsets[k] = readInt();
        }
    }

    /**
     * Opens a resource and reads its header, unless it is already the open path: entry count,
     * chunk count, chunk start indices and the first chunk's offsets.
     */
    static final void openResource(String path) {
        resourceMode = 1;
        if (resourcePath == null || path == null || path.compareTo(resourcePath) != 0) {
            closeAndCollect();
            resourcePath = path;
            resourceStream = openStream(path);
            entryCount = (short) readShort();
            chunkCount = (short) readShort();
            chunkStarts = new short[chunkCount];
            for (int k = 0; k < chunkStarts.length; k++) {
                chunkStarts[k] = (short) readShort();
            }
            chunkIndex = 0;
            readOffsets();
        }
    }

    /**
     * Mode 1 reads a class resource.
     */
    private static InputStream openStream(String path) {
        InputStream stream = null;
        if (resourceMode == 3) {
            stream = new ByteArrayInputStream(null, 0, ((byte[]) null).length);
        } else if (resourceMode != 2) {
            if (resourceMode == 1) {
                stream = GameCanvas.class.getResourceAsStream(path);
            }
        }

        return stream;
    }

    private static void closeAndCollect() {
        closeStream();
        System.gc();
    }

    /**
     * Closing also resets the read position.
     */
    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception localException) {
            }
            resourceStream = null;
        }
        loadOffset = 0;
    }

    /**
     * Positions the stream at an entry and returns its length after consuming the type byte. It
     * picks the last chunk starting at or before the index and opens that chunk's file ("path.N"
     * for N > 0), then skips forward or reopens to go back; at loadOffset 40 and offset 100 it
     * skips 60 bytes.
     */
    private static int seekTo(int resIndex) {
        int k;
        for (k = chunkCount - 1; k >= 0 && chunkStarts[k] > resIndex; k--) {
        }
        String fileName;
        if (chunkIndex != k) {
            chunkIndex = k;
            closeAndCollect();
            if (chunkIndex == 0) {
                fileName = resourcePath;
                resourcePath = null;
                openResource(fileName);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourcePath).append(".").append(chunkIndex).toString());
                readOffsets();
            }
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                fileName = resourcePath;
                resourcePath = null;
                openResource(fileName);

            } else {
                resourceStream = openStream(new StringBuffer().append(resourcePath).append(".").append(chunkIndex).toString());
            }

        }
        resIndex -= chunkStarts[chunkIndex];
        k = offsets[resIndex];
        int resLength = offsets[resIndex + 1] - offsets[resIndex];
        if (loadOffset != k) {
            if (loadOffset > k) {
                closeStream();
                if (chunkIndex == 0) {
                    resourceStream = openStream(resourcePath);

                } else {
                    resourceStream = openStream(new StringBuffer().append(resourcePath).append(".").append(chunkIndex).toString());
                }

            } else {
                k -= loadOffset;
            }

            skipBytes(k);
        }
        if (resLength > 0) {
            entryType = readByte() & 0xFF;
            resLength--;
        }

        return resLength;
    }

    static final byte[] readBytes(int resIndex) {
        byte[] b = new byte[seekTo(resIndex)];
        readInto(b, b.length);
        return b;
    }

    /**
     * Reads and discards bytes in blocks of 256.
     */
    private static void skipBytes(int numBytes) {
        if (numBytes == 0) {
            return;
        }

        if (resourceMode == 3) {
            loadOffset += numBytes;
            try {
                while (numBytes > 0) {
                    numBytes = (int) (numBytes - resourceStream.skip(numBytes));
                }
            } catch (Exception localException) {
            }
        } else {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }

            while (numBytes > 256) {
                readInto(skipBuffer, 256);
                numBytes -= 256;
            }

            if (numBytes > 0) {
                readInto(skipBuffer, numBytes);
            }

        }

    }

    /**
     * Counts a byte even at end of stream, where it returns -1.
     */
    private static int readByte() {
        int b = 0;
        try {
            b = resourceStream.read();
        } catch (Exception localException) {
        }

        loadOffset++;
        return b;

    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    private static int readInt() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
    }

    /**
     * Reads until the requested count is filled and adds that count to the read position.
     */
    private static int readInto(byte[] b, int numBytes) {
        int startOffset = 0;
        int bytesLeft = numBytes;
        int count = 0;
        try {
            while (bytesLeft > 0) {
                count = resourceStream.read(b, startOffset, bytesLeft);
                bytesLeft -= count;
                startOffset += count;
            }
        } catch (Exception localException) {
        }

        loadOffset += numBytes;
        return numBytes;
    }

    /**
     * Indexes past the end give an empty string.
     */
    static String getString(int stringIndex) {
        if (stringIndex >= mimeTypes.length) {
            return "";
        } else {
            try {
                return new String(mimeTypes[stringIndex], "UTF-8");
            } catch (Exception localException) {
                return "";
            }

        }
    }

    private static void setRgb(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    static final int clipLeft(Graphics g) {
        return g.getClipX();
    }

    static final int clipTop(Graphics g) {
        return g.getClipY();
    }

    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics g) {
        return g != null;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Draws pixels at absolute coordinates by removing the translation and adding it to x and y.
     * Transforms go through Animation.transformPixels, with bit 4 swapping width and height.
     */
    static final void drawRgb(Graphics g, int[] rgb, int scanLength, int x, int y, int width, int height, boolean processAlpha, int transform) {
        if (transform != 0) {
            int temp = 0;
            if ((transform & 4) != 0) {
                temp = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgb = Animation.transformPixels(rgb, width, height, transform);
            if ((transform & 4) != 0) {
                height = temp;
            }
        }
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        g.drawRGB(rgb, 0, scanLength, x + translateX, y + translateY, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    static final boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    static final Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Returns the position after the written byte.
     */
    private static int putByte(byte[] b, int pos, byte value) {
        b[pos++] = value;
        return pos;
    }

    private static Object readObject(InputStream s) {
        Object data = null;
        try {
            // Header: high nibble element size, bit 3 selects a 16-bit length, low kind the array kind
            int header = readByteFrom(s);
            // Kinds 0 to 2 are flat byte, short and int arrays whose element width the size code
            // gives (0 byte, 1 short, otherwise int, each sign-extended); other kinds read nested
            // arrays recursively, 2-D when the size code is 2 and 3-D otherwise.
            int type = header >> 4;
            int kind = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readShortFrom(s);
            } else {
                length = readByteFrom(s);
            }

            switch (kind) {
                case 0: {
                    data = new byte[length];
                    for (int k = 0; k < ((byte[]) data).length; k++) {
                        ((byte[]) data)[k] = (byte) readByteFrom(s);
                    }

                    break;
                }
                case 1: {
                    data = new short[length];
                    if (type == 0) {
                        for (int k = 0; k < ((short[]) data).length; k++) {
                            ((short[]) data)[k] = (byte) readByteFrom(s);
                        }

                    } else {
                        for (int k = 0; k < ((short[]) data).length; k++) {
                            ((short[]) data)[k] = (short) readShortFrom(s);
                        }

                    }
                    break;
                }
                case 2: {
                    data = new int[length];
                    if (type == 0) {
                        for (int k = 0; k < ((int[]) data).length; k++) {
                            ((int[]) data)[k] = (byte) readByteFrom(s);
                        }

                    } else if (type == 1) {
                        for (int k = 0; k < ((int[]) data).length; k++) {
                            ((int[]) data)[k] = (short) readShortFrom(s);
                        }

                    } else {
                        for (int k = 0; k < ((int[]) data).length; k++) {
                            ((int[]) data)[k] = readByteFrom(s) & 0xFF | (readByteFrom(s) & 0xFF) << 8 | (readByteFrom(s) & 0xFF) << 16 | (readByteFrom(s) & 0xFF) << 24;
                        }
                    }
                    break;
                }
                default: {
                    switch (kind & 3) {
                        case 0:
                            if (type == 2) {
                                data = new byte[length][];
                            } else {
                                data = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (type == 2) {
                                data = new short[length][];
                            } else {
                                data = new short[length][][];
                            }
                            break;
                        default:
                            if (type == 2) {
                                data = new int[length][];
                            } else {
                                data = new int[length][][];
                            }
                            break;
                    }
                    for (int k = 0; k < ((Object[]) data).length; k++) {
                        ((Object[]) data)[k] = readObject(s);
                    }
                }
            }
        } catch (Exception localException1) {
        }

        return data;

    }

    private static int readByteFrom(InputStream s) throws IOException {
        int b;
        if ((b = s.read()) >= 0) {
            bytesRead++;
        }

        return b;

    }

    private static int readShortFrom(InputStream s) throws IOException {
        return readByteFrom(s) & 0xFF | (readByteFrom(s) & 0xFF) << 8;

    }

    /**
     * Makes colour the active fill: the single slot is refilled with 256 pixels of it when a
     * different colour was cached.
     */
    static void selectCache(int color) {
        if (cacheKeys == null) {
            cacheKeys = new int[1];
            cacheData = new int[1][];
        }

        int i;
        for (i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == color) {
                break;
            }
        }
        if (i == cacheKeys.length) {
            i = -1;
        }

        if (i == -1 || cacheData == null) {
            cacheIndex++;
            i = 0;
            cacheKeys[0] = color;
            if (cacheData[0] == null) {
                cacheData[0] = new int[256];
            }

            for (int k = 256; k > 0;) {
                cacheData[0][--k] = color;
            }

        }

        cacheIndex = i;
    }

    /**
     * Fills the rectangle, clipped to the current clip, with the cached colour. Areas under 256
     * pixels are drawn in one call with the area width as scan length; larger ones in 16 by 16
     * tiles, so 128 by 160 takes 80 tiles.
     */
    static void fillTiled(Graphics g, int x, int y, int width, int height) {
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int left;
        int top;
        int areaWidth;
        int areaHeight;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        left = x > clipX ? x : clipX;
        top = y > clipY ? y : clipY;
        areaWidth = (x + width < clipX + clipW ? x + width : clipX + clipW) - left;
        areaHeight = (y + height < clipY + clipH ? y + height : clipY + clipH) - top;
        if (areaWidth > 0 && areaHeight > 0) {
            setClipRect(g, left, top, areaWidth, areaHeight);
            if (areaWidth * areaHeight < 256) {
                drawRgb(g, cacheData[cacheIndex], areaWidth, left, top, areaWidth, areaHeight, true, 0);
            } else {
                // Cover the area with 16x16 tiles
                areaWidth += left;
                areaHeight += top;

                for (x = left; x < areaWidth; x += 16) {
                    for (y = top; y < areaHeight; y += 16) {
                        drawRgb(g, cacheData[cacheIndex], 16, x, y, 16, 16, true, 0);
                    }
                }
            }

            setClipRect(g, clipX, clipY, clipW, clipH);
        }

    }

    // Fills the rectangle with a gradient from color1 to color2, one line at a time,
    // stepping the colour in 16.16 fixed point. The direction is one of
    // Graphics.LEFT, Graphics.RIGHT, Graphics.TOP or Graphics.BOTTOM.
    static void fillGradient( Graphics g, int x, int y, int w, int h, int color1, int color2, int direction )
    {
        int c1R = (color1 >> 16) & 0xff;
        int c1G = (color1 >> 8) & 0xff;
        int c1B = (color1 >> 0) & 0xff;

        int c2R = (color2 >> 16) & 0xff;
        int c2G = (color2 >> 8) & 0xff;
        int c2B = (color2 >> 0) & 0xff;

        int deltaR = c2R - c1R;
        int deltaG = c2G - c1G;
        int deltaB = c2B - c1B;

        int endX = x + w - 1;
        int endY = y + h - 1;

        int curR = c1R << 16;
        int curG = c1G << 16;
        int curB = c1B << 16;

        if ( direction == Graphics.LEFT ) {
            int line = endX - x;

            // Per-pixel step in 16.16 fixed point: red 0 to 255 over width 5 gives 63.75 per line,
            // so lines get 0, 63, 127, 191 and 255.
            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = endX; i >= x; i-- ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, i, y, i, endY );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
        else if ( direction == Graphics.RIGHT ) {
            int line = endX - x;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = x; i <= endX; i++ ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, i, y, i, endY );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
        else if ( direction == Graphics.TOP ) {
            int line = endY - y;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = endY; i >= y; i-- ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, x, i, endX, i );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
        else if ( direction == Graphics.BOTTOM ) {
            int line = endY - y;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = y; i <= endY; i++ ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, x, i, endX, i );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }

    public final void addCommand( Command cmd ) { super.addCommand( cmd ); }

    protected final void pointerReleased( int x, int y ) {}

    protected final void pointerDragged( int x, int y ) {}

    protected final void pointerPressed( int x, int y ) {}

    /**
     * Decodes string index of a table on first use and caches it; its bytes run from offset index
     * to offset index + 1.
     */
    static String readAssetString(int table, int index) {
        if (strings[table] == null) {
            strings[table] = new String[assetOffsets[table].length - 1];
        }
        if (strings[table][index] == null) {
            int start = assetOffsets[table][index];
            try {
                strings[table][index] = new String(assetData[table], start, assetOffsets[table][index + 1] - start, "UTF-8");
            } catch (Exception e) {
                strings[table][index] = "";
            }
        }
        return strings[table][index];
    }

    /**
     * Loads table entry table of "/2": a count short, count + 1 offset shorts and the text bytes;
     * with count 10 the text starts at byte 24.
     */
    private static void loadAssetTable(int table) {
        openResource("/2");
        byte[] data = readBytes(table);
        closeAndCollect();
        int count = readShort(data, 0);
        assetOffsets[table] = new short[count + 1];
        for (int k = 0; k <= count; k++) {
            assetOffsets[table][k] = (short) readShort(data, 2 + k * 2);
        }
        int start = 4 + count * 2;
        assetData[table] = new byte[data.length - start];
        System.arraycopy(data, start, assetData[table], 0, assetData[table].length);
        strings[table] = null;
    }

    static TextFont loadSprite(int index) {
        TextFont sprite = new TextFont();
        sprite.readData(readBytes(index));
        return sprite;
    }

    private static void loadFont() {
        openResource("/6");
        font = loadSprite(0);
        closeAndCollect();
    }

    /**
     * Ignores frame and fills the screen with the tiled colour 0xE8B048.
     */
    private static void drawBackground(int frame) {
        setClipRect(graphics, 0, 0, 128, 160);
        selectCache(0xFFE8B048);
        fillTiled(graphics, 0, 0, 128, 160);
    }

    private static void updateMenuScroll(int menu) {
        // Menu 999 turns scrolling off; other menus scroll when longer than menuRows.
        menuScrolls = menu != 999 && actionTable[menu].length > menuRows;
    }

    /**
     * One level-loading step per frame: 1 releases the old level and loads its strings, 2 loads
     * sprite sets, 3 reads the map and builds actors. Returns true after frame 45 once a player
     * exists.
     */
    private static boolean loadLevelStep(int tick) {
        if (tick == 1) {
            resetLevel();
            loadAssetTable(1 + currentLevel);
        } else if (tick == 2) {
            openResource("/5");
            for (int k = 0; k < 4; k++) {
                sprites[k] = loadSprite(k);
            }
            sprites[12] = loadSprite(12);
            closeAndCollect();
        } else if (tick == 3) {
            openResource(levelNames[currentLevel]);
            seekTo(0);
            // The map entries are read in a fixed order: header ints, front tiles and flips, back
            // tiles and flips, cell grid, zones, scripts, script ids and actor records.
            int[] header = (int[]) readObject(resourceStream);
            mapCols = gridCols = header[0];
            mapRows = gridRows = header[1];
            backWidth = header[2];
            mapPixelW = mapCols * 10;
            mapHeight = mapRows * 10;
            frontTiles = (byte[]) readObject(resourceStream);
            frontFlips = (byte[]) readObject(resourceStream);
            backTiles = (byte[]) readObject(resourceStream);
            backFlips = (byte[]) readObject(resourceStream);
            tileGrid = (byte[]) readObject(resourceStream);
            zones = (int[][]) readObject(resourceStream);
            zoneCount = zones.length;
            scripts = (byte[][][]) readObject(resourceStream);
            scriptIds = (short[]) readObject(resourceStream);
            scriptTicks = new short[scriptIds.length];
            trackPositions = new int[scriptIds.length][];
            for (int k = 0; k < trackPositions.length; k++) {
                trackPositions[k] = new int[scripts[k].length];
            }
            resetScripts();
            byte[] records = (byte[]) readObject(resourceStream);
            closeAndCollect();
            frontTileset = loadSprite(1);
            backTileset = loadSprite(2);
            closeAndCollect();
            System.arraycopy(records, 0, levelRecords, 0, records.length);
            int checkpoint = readShort(saveData, 22);
            Actor.stageFlag = checkpoint != 0;
            player = new Actor();
            player.kind = 4;
            player.sprite = sprites[0];
            player.posX = header[3];
            player.posY = header[4];
            player.setState(0);
            for (int k = 0; k < records.length / 14; k++) {
                int at = k * 14;
                if (checkpoint == 0) {
                    saveFlags[k] = 0;
                }
                // The checkpoint is a record number + 1; the player starts at that record's bottom
                // centre, so x 200, width 20, y 300, height 40 gives 210, 340.
                if (k == checkpoint - 1) {
                    player.posX = readShort(levelRecords, at + 2) + readShort(levelRecords, at + 10) / 2;
                    player.posY = readShort(levelRecords, at + 4) + readShort(levelRecords, at + 12);
                }
                if (saveFlags[k] != -99) {
                    int width = readShort(levelRecords, at + 10);
                    Actor actor = new Actor();
                    actor.kind = levelRecords[at];
                    actor.setState(levelRecords[at + 1]);
                    actor.posX = readShort(levelRecords, at + 2);
                    actor.posY = readShort(levelRecords, at + 4);
                    actor.flags = levelRecords[at + 6] & 0xFF;
                    actor.param2 = levelRecords[at + 7] & 0xFF;
                    actor.sprite = levelRecords[at + 8] == -1 ? null : sprites[levelRecords[at + 8]];
                    actor.param1 = levelRecords[at + 9] & 0xFF;
                    actor.strength = actor.param1;
                    actor.health = width;
                    actor.mode = actor.kind == 9 ? 1 : 0;
                    actor.bounds = new int[]{actor.posX, actor.posY, actor.posX + width, actor.posY + readShort(levelRecords, at + 12)};
                    addEntity(actor);
                    actor.recordIndex = k;
                }
            }
            Actor.ammo = 30;
            offscreenImage = Image.createImage(140, 150);
            offscreenGraphics = offscreenImage.getGraphics();
            redrawAllTiles = true;
        }
        return tick > 45 && player != null;
    }

    /**
     * Drops all level data, actors, scripts and camera links so the next level starts empty.
     */
    private static void resetLevel() {
        for (int k = 0; k < entityLimit; k++) {
            entities[k] = null;
        }
        entityCount = 0;
        freeSlotCount = 0;
        for (int k = 0; k < extraCount; k++) {
            extraEntities[k] = null;
        }
        extraCount = 0;
        cameraScripted = false;
        letterboxTarget = 0;
        scripts = null;
        scriptIds = null;
        scriptTicks = null;
        trackPositions = null;
        zones = null;
        zoneCount = 0;
        frontTiles = frontFlips = backTiles = backFlips = tileGrid = null;
        frontTileset = backTileset = null;
        offscreenImage = null;
        offscreenGraphics = null;
        player = deadEntity = promptIcon = cameraRegion = cameraActor = null;
        Actor.target = null;
        markedTop = -1;
        timerActive = false;
        dialogType = -1;
        pendingScript = -1;
        System.gc();
    }

    private static void restartLevel(boolean fromCheckpoint) {
        resetLevel();
        // Without fromCheckpoint the saved checkpoint is cleared first.
        if (!fromCheckpoint) {
            writeShort(saveData, 22, (short) 0);
        }
        setScreen(9);
    }

    private static String getMenuLabel(int menu, int index) {
        return readAssetString(0, actionTable[menu][index]);
    }

    static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Matches the record index set when the actor was loaded.
     */
    static Actor findEntityById(int id) {
        for (int k = 0; k < entityCount; k++) {
            if (entities[k] != null && entities[k].recordIndex == id) {
                return entities[k];
            }
        }
        return null;
    }

    private static void writeByte(byte[] b, int pos, int value) {
        b[pos] = (byte) value;
    }

    /**
     * Writes little-endian; writeInt of 0x00020001 stores 01 00 02 00.
     */
    static void writeShort(byte[] b, int pos, short value) {
        b[pos] = (byte) value;
        b[pos + 1] = (byte) (value >> 8);
    }

    private static void writeInt(byte[] b, int pos, int value) {
        writeShort(b, pos, (short) value);
        writeShort(b, pos + 2, (short) (value >> 16));
    }

    private static int readShort(byte[] b, int pos) {
        return b[pos] & 0xFF | (b[pos + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] b, int pos) {
        return readShort(b, pos) | readShort(b, pos + 2) << 16;
    }
}
