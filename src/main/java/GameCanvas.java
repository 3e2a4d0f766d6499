import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: shared game state, key tables and the show/hide handlers.
final class GameCanvas extends Canvas implements Balance, Runnable
{
	 private static TextFont font;

	 private static TextFont audioPlayer;

	 private static TextFont foreLayer;

	 public static TextFont[] sprites;

	 public static int pendingStatus = -1;

	 public static int coins = 0;

	 private static int savedCoins = 0;

	 private static Graphics graphics;

	 private long startTime2;

	 private static int frameDelay = 100;

	 public static int gameState2;

	 private static int pendingKey;

	 public static int frameTick;

	 private static long frameStart;

	 public static long frameDelta;

	 public static boolean paused;

	 public static int cameraX;
	 public static int cameraY;

	 public static int pageIndex;

	 public static int cursor2;

	 private static int scrollDX;

	 private static int scrollDY;

	 public static int frameCounter2;

	 public static int cursorX2;
	 public static int cursorY2;
	 public static int maxY;

	 private static int scrollSpeed;

	 private static int lastGroup;

	 private static boolean cameraReset;

	 public static int[] keyStack = new int[4];
	 public static int[] pressedCount = new int[4];

	 private static int pendingCommand = 1;

	 public static int entityId = 2;

	 public static int flags = 4;

	 public static Actor primaryActor;

	 public static Actor secondaryActor;

	 private static int[] fillStack = new int[500];

	 private static int fillTop = -1;

	 private static boolean hasTitle;

	 private static boolean confirmPending = false;

	 private static TextFont menuFont;

	 private static boolean menuDirty;

	 private static int[] touchArea = new int[3];

	 private static long lastInputTime = 0L;

	 private static TextFont helpImage;

	 private static boolean soundOn = false;

	 private static long lastTickTime = 0L;

	 static int[] levelTypes = new int[]{5, 0, 5, 5, 0, 0, 1, 1, 1};

	 public static int currentLevel;

	 private static int[] lockDigits = new int[3];

	 public static boolean activeFlag;

	 private static boolean backgroundDrawn = false;

	 static int lastCode = -1;

	 private static int hintTimer = 0;

	 private static String currentText = null;

	 public static int[][] animationTable;

	 public static int counter;

	 private static int bitsValue = 0;

	 private static byte flagBits = 0;

	 public static int[] counters = new int[6];

	 private static int[] labelIds = new int[]{94, 95, 93};

	 private static int[][] rowTypes = new int[][]{{98, 100, 96}, {98, 100, 96}, {98, 100, 96}, {98, 100, 96}, {98, 100, 96}, {98, 100, 96}};

	 private static int[][] rowTargets = new int[][]{{240, 5, 7}, {135, 7, 1}, {270, 7, 56}, {330, 5, 448}, {300, 6, 3584}, {350, 13, 28672}};

	 private static final int[] thresholds = new int[]{200, 300, 500};

	 public static boolean timerActive;

	 public static long startTime;

	 public static long countdownMs = -1L;

	 private static boolean initialized = false;

	 private static int menuCount = 0;

	 private static int tickCount = 0;

	 private static int[] musicTracks = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

	 private static Actor[] panels = new Actor[4];

	 public static int floor = 1;

	 private static int fadeTimer = 0;

	 public static int cursor = 0;

	 private static int[][] menuTableMain = new int[][]{{68, 92, 4, 28, 5}, {111, 11, 4, 112, 104, 5, 0, 7}, {9}, {2, 92, 4, 28, 5}, {29, 30, 31}, {14, 15}, {68, 92, 4, 28, 65, 5}, {2, 92, 4, 28, 65, 5}, {63, 62, 64, 6}, {1, 3, 104}, {113, 114, 115}, {63, 62}};

	 // shares the same table instance as menuTableMain
	 private static int[][] actionTable = menuTableMain;

	 private static int[][] menuTableAlt = new int[][]{{68, 92, 4, 5}, {111, 4, 112, 104, 5, 11, 0, 7}, {9}, {2, 92, 4, 5}, {29, 30, 31}, {14, 15}, new int[0], new int[0], {63, 62, 64, 6}, {1, 3, 104}, {113, 114, 115}, {63, 62}};

	 private static int pressedAction = -1;

	 private static boolean pendingLoad = false;

	 public static boolean canContinue = false;

	 public static boolean checkpointReached = false;

	 private static int savedCursor = 1;

	 private static int savedCursor2 = 0;

	 public static boolean pauseRequested;

	 public static int animTick;

	 public static int scrollOffset = 0;

	 private static Actor buttonLeft;
	 private static Actor buttonMid;
	 private static Actor buttonRight;

	 public static byte facingX = 60;

	 public static byte effectsLevel = 44;

	 private static byte cursorX = 60;
	 private static byte cursorY = 44;

	 public static boolean bonusActive;

	 public static int hover;

	 public static String banner;

	 public static int bannerTimer;

	 public static boolean bannerDone;

	 public static int bestScore;

	 private static int cursorStep = 0;

	 private static byte[] bankA = new byte[]{0, 3, 1, 5, 1, 4, 1, 3, 2, 5, 2, 5, 2, 3};
	 private static byte[] bankB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	 private static Image offscreenImage;

	 private static Graphics offscreenGraphics;

	 private static boolean bufferReady = false;

	 private static int lastTileX1;
	 private static int lastTileY1;

	 private static int lastTileX2;
	 private static int lastTileY2;

	 private static boolean offscreenReady = true;

	 public static Actor cursorSprite;

	 public static Actor focusEntity;

	 public static Actor hoverEntity;

	 public static Actor dialogEntity;

	 public static boolean tutorialMode = false;

	 public static Actor deadEntity;

	 public static Actor goalEntity;

	 public static int entityLimit = 300;

	 public static Actor[] entities = new Actor[300];

	 public static int entityCount;

	 public static Actor[] drawList = new Actor[entityLimit];

	 public static int drawCount;

	 private static int[] freeSlots = new int[entityLimit];

	 private static int entityReadIndex = 0;

	 private static int maxSpriteCount = 10;

	 private static Actor[] extraEntities = new Actor[10];

	 private static int extraCount = 0;

	 public static byte[] saveSlots = new byte[entityLimit * 14];

	 public static byte[] saveFlags = new byte[entityLimit];

	 private static short[] tileIds;

	 private static byte[] scriptData;

	 private static String[] levelNames = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};

	 private static int[] levelUnlocked = new int[30];

	 private static int mapCols;

	 private static int mapRows;

	 private static int mapPixelW;

	 private static int mapHeight;

	 private static byte[] tileIdsB;

	 private static byte[] tileFlagsB;

	 private static byte[] tileGrid;

	 private static byte[] collisionA;

	 private static byte[] collisionB;

	 private static int gridCols;

	 private static int gridRows;

	 private static int gridBase;

	 public static int gridOffset;

	 private static final String[] stringTable = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};

	 private static int[] levelOffsets;

	 private static String[][] strings = new String[9][];

	 private static byte[][] assetData = new byte[9][];

	 private static short[][] assetOffsets = new short[9][];

	 private static int groupStart = 4;

	 private static int cameraPos = 0;

	 private static int groupEnd = 6;

	 private static boolean groupsLoaded = false;

	 private static byte[][][] frameData;

	 private static short[] tileIndices;

	 private static short[] spriteIds;

	 private static int[][] offsetMatrix;

	 private static boolean initMatrixEnabled;

	 private static boolean flip;

	 private static boolean levelComplete;

	 private static int[] frameOffsets;

	 private static int[] stepTable = new int[]{6, 2, 2, 0, 2, 2, 4, 4};

	 private static int[] frameStarts = new int[]{39, 42, 45, 48, 51, 54, 57, 60, 63, 66};

	 public static Actor activeEntity;

	 static byte[] saveData = new byte[512];

	 private static int saveFlags2;

	 private static int heldKeys;

	 private static int pressedKeys;

	 private static int keyDownMask;

	 static int keyBuffer;

	 static int frameCounterB;

	 private static int releaseMask;

	 private static int keyUpMask;

	 private static int lastKeyBits;

	 private static int repeatCount;

	 private static boolean keyLocked = false;

	 public static boolean fireReady = false;

	 public static boolean fireHeld = false;

	 private static int[] levelOffsets2 = new int[]{0, 6, 8, 13};

	 private static int textX;

	 private static int textY;

	 private static String displayText;

	 private static int textColorIndex = -1;

	 private static int textGap = 2;

	 private static int lineWidth;

	 private static int lineHeight;

	 private static Image textImage;

	 private static Graphics textGraphics;

	 private static boolean textImageReady;

	 private static int[] lineStarts = new int[400];

	 private static int lineCount;

	 private static final boolean[] flagTable = new boolean[]{false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};

	 private static int[] trackIds = new int[]{0, 14, 8, 9, 10, 18, 11, 12, 13, 15, 16, 17, 19, 20, 21, 22};

	 private static int[] queuedIds = new int[]{0, 3, 4, 5, 6, 7, 1, 2};

	 private static boolean audioEnabled = false;

	 private static boolean audioQueued = true;

	 private static boolean audioFiltered = true;

	 private static int currentMenu;

	 private static int volume = 80;

	 private static final byte[] randomTable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 5, 2, 2, 4, 3, 2, 2, 3, 2, 5, 3, 2, 2, 2, 2};

	 private static byte[] tmpTable = new byte[]{5, 6, 7};

	 private static Actor introSprite;

	 private static boolean restorePending = true;

	 private static boolean musicLoop = false;

	 private static boolean sfxPending = false;

	 public static int subState;

	 private static int messageIndex;

	 private static int menuCount2;

	 private static String[] menuLabels = new String[15];

	 private static int[] menuTypes = new int[15];

	 public static int pendingMenu;

	 static int lockedKey = -1;

	 private static int textScrollX = 0;

	 private static int lastScrollX;

	 private static Graphics cachedGraphics = null;

	 static int alphaLevel = 128;

	 private static Display display;

	 static MIDlet midlet;

	 private static GameCanvas instance;

	 private static Hashtable keyCodeToAction;

	 private static Hashtable softKeyToAction;

	 private static Random random;

	 private static String appText;

	 private static InputStream resourceStream;

	 private static int resourceMode;

	 private static int loadOffset;

	 private static short headerSize;

	 private static int[] offsets;

	 private static short chunkCount;

	 private static short[] chunkStarts;

	 private static int chunkIndex;

	 static int lastByte;

	 private static byte[] skipBuffer;

	 private static byte[][] strings2;

	 private static int bytesRead = 0;

	 private static int cacheIndex;

	 private static int[] cacheKeys;

	 private static int[][] cacheData;

	 GameCanvas(Object app, Object screen)
	 {
		  super();
		  instance = this;
		  midlet = (MIDlet) app;
		  display = (Display) screen;
		  this.setFullScreenMode(true);

		  if (display != null && display.getCurrent() != this)
		  {
				display.setCurrent(this);
		  }

		  softKeyToAction = new Hashtable();
		  // device key codes mapped to game actions
		  keyCodeToAction = new Hashtable();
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
		  if (random == null)
		  {
				random = new Random(seed);
		  }
		  else
		  {
				random.setSeed(seed);
		  }

		  gameState2 = 0;
		  pendingKey = -1;
		  frameTick = 0;
		  this.startTime2 = System.currentTimeMillis();
	 }

	 public final void hideNotify()
	 {
		  waitForAudio();
	 }

	 // Restores state when the canvas becomes visible again.
	 public final void showNotify()
	 {
		  if (gameState2 != 1 && gameState2 != 9 && gameState2 != 15 && gameState2 != 26 && gameState2 != 32)
		  {
				if (gameState2 == 8 || gameState2 == 17 || gameState2 == 21)
				{
					 cursor = 0;
					 setScreen(14);
					 bannerDone = true;
				}
		  }

		  if (gameState2 == 14 || gameState2 == 12)
		  {
				cursor = 0;
				String appProperty;
				if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty.equals("0"))
				{
					 cursor = 0;
				}

				cameraPos = 0;
		  }

		  if ((pressedAction == 7 || pressedAction == 11 || pressedAction == 0 || pressedAction == 64) && hasTitle)
		  {
				cursor = 1;
		  }

		  if (gameState2 == 34 || gameState2 == 11 || pressedAction == 7)
		  {
				cursor = 1;
		  }

		  frameStart = System.currentTimeMillis();

		  if (gameState2 == 6)
		  {
				if (audioQueued)
				{
					 setFlag((byte) 0, false);
				}
		  }

		  keyLocked = false;
		  clearInput();

		  if (gameState2 != 41)
		  {
				menuDirty = true;
		  }
		  else
		  {
				menuDirty = false;
		  }
	 }
}
