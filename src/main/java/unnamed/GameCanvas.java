/*
 * Sets up and holds the state for one full-screen game canvas that runs its own loop thread and
 * receives game events. Nearly all state is static, so it is shared by every piece of code that
 * reads it and it outlives any one canvas. The constructor does the setup in a fixed order. It
 * loads language strings, fixes a 320x240 layout and allocates every list, pool and grid. It then
 * shows a loading logo, builds the bitmap font and derives the HUD rows from its line height.
 * Images and menus load next, then the game resets, the loop thread starts and the first round
 * begins.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static and a new instance only overwrites the ones its constructor touches.
 * Anything not reset below keeps its value from an earlier canvas.
 */
public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {
    public int cursorX;
    public int retries;
    public static int missionIndex;
    public static int playerCount2;
    public static boolean buyMode = false;
    public static int phase;
    public static int screenHeight2;
    public static String[][] menuLabels;
    public static byte gameMode;
    public static byte actionCode;
    public static byte levelIndex;
    public static byte moveLimit;
    public static byte prevScreenArg;
    public static byte cellSize;
    public static byte difficulty2;
    public static byte lastKey;
    public static byte lastCommand;
    public static boolean paused = false;
    public static byte animStep = 0;
    private static int listX;
    private static int listY;
    private static int listHeight;
    private static int listWidth;
    private static int cameraStep;
    private static int bonusPoints;
    private static int pendingCount;
    private static int menuPadding;
    private static byte lastState;
    public static byte gameMode3;
    public static byte gameState;
    public static boolean paused2 = false;
    public static Font font;
    public static int fontHeight;
    /**
     * Starts at 8 and is replaced by the bitmap font's line height in initFont. The 8 only holds
     * until the font loads, or if loading fails.
     */
    public static int bannerHeight = 8;
    public static int lineHeight;
    public static TorriVex midlet;
    public static long currentTime;
    public static long frameEnd;
    public static long startTime;
    public static long frameTime;
    public static long clockTicks;
    public static int attackRoll;
    public static int debugCounter;
    public static int fpsCounter;
    /**
     * The constructor seeds the first frame deadline with a literal 20 ms rather than reading this
     * field.
     */
    public static int frameBudget = 20;
    public static int autoSelectTimer = 0;
    public static boolean autoSelectEnabled = true;
    public static int accruedCost = 0;
    public static byte currentPlayer;
    public static String separator = " ";
    public static boolean autoPlay = false;
    public static boolean paused3 = false;
    public static byte actionState = 0;
    public static byte dialogMode = 1;
    public static int readyCount = 0;
    public String[] currentLabels;
    public static DialogItem audioMixer;
    public static int pendingAttacks;
    public static int itemTotal;
    public static int contentWidth;
    public static int score;
    public static int contentX;
    public static int contentY;
    public static int dialogIndex = 0;
    public static int gridCols;
    public static int turnDelay;
    public static int messageHeight;
    public static int coinCount;
    public Vector messages3;
    public static int brightness;
    public static int brightVelocity;
    public boolean autoAlpha = true;
    public static String lastMessage;
    public static boolean brightRising = true;
    public static boolean gameOver = false;
    public Vector dialogQueue;
    public int frameDelay = 50;
    public long lastFrameTime;
    public int lastMenuCode;
    public static boolean soundOn;
    public static boolean isDefending;
    public static boolean downHeld;
    public static boolean isDone;
    public static boolean fireHeld;
    public static boolean actionHeld;
    public static boolean isPendingLobbyUpdate;
    public static boolean isPaused;
    public static boolean isInputLocked;
    public static boolean hasPendingCommand;
    public static boolean downPressed;
    public static boolean isCursorVisible;
    public static boolean running = true;
    public static boolean quitting = false;
    public PhotonClient connector;
    public Connection connection;
    public String[] playerNames;
    public static boolean needsRedraw;
    public static boolean connected = false;
    public static boolean gameOver2;
    public static long lastPingMs;
    public static long elapsedTicks;
    public String playerName2 = "Rookie";
    public String opponentName = "Rookie";
    public String serverUrl = "cns2://a=YOUR_APP_ID;b=None-DE";
    public String playerName = "";
    public String password = "";
    public String linkText = null;
    public static boolean cursorMode = true;
    public static byte aiLevel = 0;
    public static byte activeSlots = 0;
    public static byte playerCount = 4;
    public static boolean isHost;
    public static boolean isLoggedIn = false;
    public static boolean isSessionActive = false;
    public static Vector debugLines;
    public byte turnState = 0;
    /**
     * These are three colour tables indexed by player slot 0 to 3, matching the four-slot player
     * arrays. highlightColors differs from activeColors only for slot 0. borderColors holds darker
     * variants of the same hues.
     */
    public static final int[] activeColors = { 0x55bbff, 0x00ff00, 0xff0000, 0xffff00 };
    public static final int[] highlightColors = { 0x0055ff, 0x00ff00, 0xff0000, 0xffff00 };
    public static final int[] borderColors = { 0x0000bb, 0x00aa00, 0xaa0000, 0xaaaa00 };
    /**
     * Four offset pairs stored flat, so pair k sits at indices 2k and 2k+1: (-1,-1), (-1,0),
     * (1,1), (1,0). The first and third pairs negate each other, and so do the second and fourth.
     */
    public static final byte[] neighborDeltas = {
    -1, -1,
    -1, 0,
    1, 1,
    1, 0
    };
    public byte startDirX = 0;
    public byte localState = 0;
    public int cursorX2;
    public int contentHeight;
    public byte[][] tileMap;
    public boolean[][] blockedGrid;
    public static byte[] commandQueue;
    public static int bufferSize;
    public static int bufferPos;
    public static boolean[] alive;
    public static boolean[] playerEliminated;
    /**
     * This allocation holds only until the constructor replaces it with a fresh four-slot array.
     */
    public static byte[] playerStatus = new byte[4];
    public static boolean[] playerReady;
    /**
     * frozen, gold and playerTimer are sized once per class load and are not reallocated by the
     * constructor, so their values carry over between canvases.
     */
    public static boolean[] frozen = new boolean[4];
    public static int[] gold = new int[4];
    public static int[] playerTimer = new int[4];
    public static byte currentMap = 1;
    public static boolean[][] occupied;
    public static int completedRounds;
    public static boolean hasStarted = false;
    public static int bonusCount = 0;
    public static int mapNumber = 1;
    public static int attackCount = 0;
    public static int difficulty3 = 0;
    public static int cycleCount = 0;
    public boolean isLoaded = false;
    public boolean firstTick = true;
    public static Player player;
    public static Vector levels;
    public static Vector cannonList;
    public static Vector unitList;
    public static Vector[] cannonsPerPlayer;
    public static Cannon[] cannons;
    public static Vector effectList2;
    public static Vector armies;
    public static Army[] armyArray;
    public static Vector activeArmies;
    public static Vector messages;
    public static Vector messages2;
    public static Vector newWallIds;
    public static Vector attackList;
    public static City[] cityArray;
    public static Vector allPieces;
    public static Vector[] cityQueues;
    public static long lastCommandTime;
    public static byte activeState;
    public static byte deadUnits;
    public static byte builtCount;
    public static byte level;
    public static byte lastWave;
    public static byte focusState;
    public static int scrollX;
    public static int scrollY;
    public static int screenWidth;
    public static int screenHeight;
    public static int tileWidth;
    public static int tileHeight;
    private static int lastEventId;
    private static int cacheCounter;
    private static int speedX = 100;
    private static int speedY = 100;
    private static int remainderX = 0;
    private static int remainderY = 0;
    private static int maxTicks = 500;
    public static int mapCols;
    public static int mapRows;
    public static boolean hintShown;
    public static boolean gcPending = false;
    public static boolean hasSave = false;
    private static boolean[][] reachableMask;
    public static byte localPlayer = 0;
    public static byte difficulty = 0;
    public static byte localPlayerNo;
    public static byte lastDirectionFlag;
    public static byte minRow;
    public static byte maxCol;
    public static byte maxRow;
    public static byte[] areaMinXs;
    public static byte[] areaMaxXs;
    public static byte[] areaMinYs;
    public static byte[] areaMaxYs;
    public static int areaMinPx;
    public static int areaMaxPx;
    public static int areaMinYPx;
    public static int areaMaxYPx;
    public static int pendingCount2;
    public static byte emptyCell;
    public static int money;
    public static int credits = 0;
    public static int captureBase = 0;
    public static int capturesSoFar = 0;
    public static int pointsGained = 0;
    public static int pendingAction;
    public static Camera camera;
    public static boolean boardDirty;
    public static int bitmapIndex;
    public static int turnIndex;
    public static int messageIndex;
    public static int buildStep = 0;
    public static byte wallOffsetX;
    public static byte wallOffsetY;
    public static boolean isWaiting = false;
	public static Image backgroundImage3;
	public static Image backBuffer;
	public static Image heartImage;
    public static Image bulletImage;
	public static Image tileImage;
	public static Image spriteSheet;
	public static Image frameImageB;
	public static Image frameImageC;
	public static Image iconSheet;
	public static Image iconImage3;
    public static Image highlightImage;
	public static Image[] tileImages = new Image[4];
	public static Image defaultTile;
	public static Image[] images = new Image[4];
	public static Image castleImage;
    public static Image hudImage;
    public static Image statusIcon;
    public static Image doorImage;
    public static Image iconImage2;
	public static Image backgroundImage;
    public static Image currentBackground;
    public static Image bannerImage;
	public static Image bannerImage2;
	public static Image fireImage;
    public static Image smokeImage;
	public static Image[] playerImages = new Image[4];
    public static Image waterImage;
    public static Image cannonImage;
	public static Image markerImage;
    public static Image hitImage;
    public static Image backgroundImage2;
	public static Image soldierImage;
    public static Image gridImage;
    public static Image iconImage;
	public static Graphics graphics;
	public static boolean hitFlash = false;
	public static boolean dealing = false;
	public static boolean isSpawning = false;
    public static int fadeValue = 0;
    public static int divisor = 2;
    public static int accumulator;
    public static int animMode;
    public static int overlayInset;
    public static int overlaySize;
	public static boolean fading = false;
	public static boolean fadeIn = false;
    public static int alpha = 0;
	public static int alphaRemainder2;
    public static boolean bonusActive = false;
    public static boolean allowInput = true;
    public Vector markers;
	public Vector removeQueue;
    public boolean isAltStatusShown;
    public Screen dialog;
    public Screen alertScreen;
    public GameScreen backdrop;
	public static int[] unitCosts = new int[6];
    public Image[] frameImages;
    public byte costIndex;
    public static byte endPhase;
    public boolean dirty = false;
    public String hudText = "";
    public String statusText;
    public String backLabel;
    public static boolean isConnecting = true;
    public static boolean isTickRunning = true;
    public int savedCursorX;
    public int savedCursorY;
    public static byte[][] mapGrid;
    public static byte activeUnitId;
    public static boolean introActive = false;
    public static Vector effectList;
    /**
     * The entry at index d is (d + 4) % 8: index 6 gives 2 and index 1 gives 5. Looking up the
     * result again returns the starting index.
     */
    public static final byte[] directionOrder = {
    4, 5, 6, 7, 0, 1, 2, 3
    };
    public int attackCooldown = 0;
    public boolean lastDirectionFlagLocal = false;
    public byte[] slotLevels;
    public boolean pulseUp = true;
    public int pulseLevel = 50;
    public int pulseRemainder = 0;
    public boolean isStatusShown = false;
    public boolean isAltStatusShown2 = false;
    public boolean cooldownActive = false;
    public byte[] cooldowns;
    public int alphaLevel;
    public int alphaRemainder;
    public boolean alphaUp = false;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerFrame;
    private static byte markerCount = 0;
	public static byte gameMode2 = 0;
	public static int maxScore;
	public static int bonusKind;
	public static int stageIndex = 1;
    public static boolean fadeOut = false;
    public static Vector baseSpawns;
	public static Vector exitPoints;
	public static Vector itemPoints;
	public static byte[][] collisionGrid;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public int[] scores;
    public int[] bonuses;
    /**
     * Index 0 is empty and indices 1 to 3 start as "0".
     */
    public String[] difficultyLabels = {"", "0", "0", "0"};
	public String blankText = " ";
	public static boolean flagSet = false;
	public static boolean gameFinished = false;
	public static byte delay = 0;
	/**
	 * Ten descending values from 1000 to 100 in steps of 100. They run parallel to
	 * defaultScoreNames and match the ten-slot highScores and scoreNames arrays the constructor
	 * allocates.
	 */
	public static final int[] defaultScoreValues = { 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100 };
	public static final String[] defaultScoreNames = { "Amber", "Basil", "Clover", "Dusk", "Ember", "Fennel", "Garnet", "Hazel", "Indigo", "Juniper" };
	public static int[] highScores;
	public static String[] scoreNames;
	public static boolean bonusRound = false;
    public boolean needRepaint = false;
    public boolean gotWarning1 = false;
	public boolean gotWarning2 = false;
    public boolean gotWarning3 = false;
	public boolean hasShownWarning = false;
	public boolean hasShownHint = false;
	public boolean hasShownTip = false;
	public boolean hasShownNotice = false;
	public Cannon intro;
    public static String[] profileNames;
    public static String[] profileDescriptions;
	public static byte currentMap2 = -1;
	public static boolean cheatEnabled = false;
	public static boolean awaitingScores = false;

	/**
	 * Twelve templates, each with two rows of four bytes. In every template the second row sums to
	 * 100, for example 70+30 or 40+20+10+30, so it can be read as a percentage split over four
	 * categories. First-row entries stay between 0 and 2.
	 */
	public static final byte[][][] waveTemplates = {
		        { { 1, 0, 0, 0 },        { 100, 0, 0, 0 } },
		        { { 1, 0, 0, 1 },        { 100, 0, 0, 0 } },
		        { { 1, 1, 0, 1 },        { 70, 0, 0, 30 } },
		        { { 1, 0, 1, 0 },        { 100, 0, 0, 0 } },
		        { { 2, 0, 0, 0 },        { 90, 0, 0, 10 } },
		        { { 1, 0, 0, 1 },        { 60, 10, 0, 30 } },
		        { { 1, 1, 0, 1 },        { 40, 20, 10, 30 } },
		        { { 1, 1, 1, 0 },        { 50, 20, 0, 30 } },
		        { { 2, 0, 0, 1 },        { 0, 80, 0, 20 } },
		        { { 2, 0, 0, 1 },        { 0, 60, 10, 30 } },
		        { { 2, 1, 0, 1 },        { 25, 25, 25, 25 } },
		        { { 2, 1, 1, 0 },        { 20, 10, 0, 70 } }
		    };

	public static final byte[] baseUnitTable = { 1, 2, 5, 4 };
	public static final int[] baseTroopTable = { 3, 2000, 2, 2 };

	public static byte alarmCounter = 0;
    public static byte alliesCount = 0;
    public static byte pendingEvent = 0;
    public static byte[] cannonCounts;
    public byte[] gateCharges;
    public static boolean lockedOut = false;
	public boolean eventFlag = false;
	public static int[][] bonusTable;
	public boolean bonusAwarded = false;
	public boolean wantsResume = false;
	public static byte difficulty4 = 0;
    public byte buddyCount;
    public String[] buddyNames;
    public byte[] buddyFlags;
    public byte buddySlot;
    public String[] messageTexts;
    /**
     * Ten is only the starting capacity; the Vector grows as lines are added.
     */
    public Vector chatLines2 = new Vector(10);
    /**
     * There is one chat buffer per player slot. The constructor fills all four, so appending never
     * meets a null slot.
     */
    public StringBuffer[] chatLines = new StringBuffer[4];
	public boolean chatPending = false;
    public int[] chatTimers = new int[4];
    public int selectedEntry = 0;
    public int cursorIndex = 0;
    public static Vector invitationList = new Vector(4);
	public static int[] selectedUnits = new int[3];
    public static boolean[] enabledTeams = new boolean[4];
    public String[][] scoreRows;
    public String[] menuLabels2;
    public boolean hasLink = false;
    public byte selectedEntry2;
    public static boolean allowJoin = false;
    public static boolean isAborted = false;
    public int abortCount;
    public int bestScore;
    public int bestKills;
	public static boolean cleared = false;
	public static boolean hasPendingEnd = false;
	public static boolean abortMatchmaking = false;
    public static boolean matchmakingAborted = true;
    public static String pendingAsid;
    /**
     * These monitor objects are static, so a single set is shared by every instance and thread.
     */
    public static final Object lock3 = new Object();
    public static final Object lock2 = new Object();
    public static boolean buddyListRequested = false;
    public static boolean invitePending = false;
    public static boolean hasSentGlobalWar = false;
    public static boolean busy = false;
    public static int abortsCount = 0;
    public static int linkRetries = 0;
    public static Object lock = new Object();
    public static int bottomBarY;
    public static int statusIconY;
	public static boolean eventBusy = false;
	public static int[] battleTimers = new int[4];
    public boolean isNameVisible = true;
    public int actionCount = 0;
	public boolean autoStart = true;
	public static int cursorFrame = 0;
	public static boolean needsClose = true;
	public static byte errorState = 0;
	public String bannerText;
	public static boolean noSleep = false;
	public static int countdown;
	public static int defaultAiState;
	public static byte fillMarker;
	public static Graphics currentGraphics;
    public static LanguageLoader strings;
    public static boolean inviteMode = false;
    public static boolean isQuitting = false;
    public static Action audio;
    public static boolean bonusPending = false;
    public static boolean chatFlash = false;
    public static int hudY;
    public static int startDelay = 0;
    /**
     * A single generator is shared by all code that needs random values.
     */
    public static final Random random = new Random();
	public static final long[] powerTable = { 16777216L, 45605201L, 123967790L, 336979391L, 916004956L };
	public static int[] valueTable;

  static {
    byte[] reversedOrder = { 4, 3, 2, 1, 0, 7, 6, 5 };
  }

	/**
	 * The order below matters. The midlet and strings must exist before the font and text tables
	 * are built, and the font must exist before the HUD rows are derived. Everything must be
	 * allocated before the loop thread starts.
	 */
	public GameCanvas(TorriVex midlet) {
		System.out.println("Game created");
		// These flags are static, so they are reset here instead of relying on their initialisers,
		// which run only once per class load.
		buyMode = true;
		noSleep = false;
		errorState = 0;

		// Stored before initFont, which passes the midlet to the factory and later sets this
		// canvas as the current display.
		GameCanvas.midlet = midlet;
		// Must be loaded before messageTexts is built, because every entry comes from translate.
		strings = new LanguageLoader();
		strings.loadLanguage2("APP_LANGUAGE");

		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		fontHeight = font.getHeight();

		// Fixed 320x240 layout
		screenWidth = 320;
		// The layout ignores the real display size and always uses 320x240.
		screenHeight = 240;

		// This gives tileHeight 120 and tileWidth 160, half of each screen side.
		tileHeight = screenHeight / 2;
		tileWidth = screenWidth / 2;

		System.out.println("DISPLAY_WIDTH="+screenWidth+"   DISPLAY_HEIGHT="+screenHeight);

		// Counters shared across instances restart at zero for the new canvas.
		lastEventId=0; cacheCounter=0;

		messages=new Vector(); messages2 = new Vector(); newWallIds = new Vector();
		cannonList=new Vector();
		unitList=new Vector();

		// The slots are filled with Cannon objects by the loop further down, so the pool holds no
		// nulls once construction ends.
		cannons=new Cannon[20];

		// The numbers given to these Vector constructors are initial capacities only; the lists
		// can still grow past them.
		effectList2=new Vector(85);

		baseSpawns=new Vector();

        exitPoints =new Vector();

        itemPoints=new Vector();

		cannonsPerPlayer=new Vector[4]; cityQueues=new Vector[4];

        // This creates one cannon list and one city queue per player slot 0 to 3, matching the
        // four colour tables.
        for (int i = 0; i < 4; i++) {
			cannonsPerPlayer[i] = new Vector();
			cityQueues     [i] = new Vector();
		}

		effectList=new Vector();

		levels=new Vector();

	armies=new Vector(15);

  attackList=new Vector(12);

  activeArmies=new Vector(27);

        // All twenty pooled cannons are created up front, each bound to this canvas. intro is a
        // separate Cannon outside the pool, with its kind set to 3.
        for (int i=0; i<20; i++) {
      	cannons[i] =new Cannon(this);
	  }
		intro=new Cannon(this);
		intro.kind=3;

		// (160,120) equals tileWidth and tileHeight, which is the centre of the fixed 320x240
		// screen.
		player=new Player(160,120,this);

    markers=new Vector();
		removeQueue=new Vector();

		// The first frame deadline is set 20 ms after now.
		currentTime=System.currentTimeMillis();
		frameEnd =System.currentTimeMillis()+20L;
		frameTime=0;
		lastMenuCode=101;

		// Empty strings instead of nulls, so names can be measured or concatenated before any
		// player joins.
		playerNames = new String[4];
		playerNames[0] = "";
		playerNames[1] = "";
		playerNames[2] = "";
		playerNames[3] = "";

    scores=new int[4]; bonuses=new int[4];

		playerStatus=new byte[4]; cooldowns=new byte[4];

		playerReady=new boolean[4];
		alive=new boolean[4]; playerEliminated=new boolean[4];

		debugLines = new Vector();
		dialogQueue = new Vector(); messages3 = new Vector();

    // Ten texts: index 0 is the TYP entry and indices 1 to 9 are CC1 to CC9, so the index matches
    // the key's digit.
    messageTexts=new String[]{
			strings.translate("TYP"),
			strings.translate("CC1"), strings.translate("CC2"), strings.translate("CC3"), strings.translate("CC4"), strings.translate("CC5"),
			strings.translate("CC6"), strings.translate("CC7"), strings.translate("CC8"), strings.translate("CC9")
    };

		chatLines[0]=new StringBuffer(); chatLines[1]=new StringBuffer(); chatLines[2]=new StringBuffer(); chatLines[3]=new StringBuffer();

		// Each marker array holds at most three entries.
		markerX=new int[3]; markerY=new int[3]; markerFrame=new int[3];
		scoreNames=new String[10]; highScores=new int[10];
		bonusTable=new int[4][2];
		profileNames=new String[4]; profileDescriptions=new String[4];
		// All five 50x50 grids are allocated fresh on every construction, so no map state carries
		// over from an earlier canvas.
		tileMap=new byte[50][50]; mapGrid=new byte[50][50]; collisionGrid=new byte[50][50];
		blockedGrid=new boolean[50][50]; occupied=new boolean[50][50];
		reachableMask=new boolean[5][5];

		// The canvas becomes the current display before the first forced paint, so the loading
		// logo actually appears on screen.
		midlet.display.setCurrent(this);

	  // logo screen shown while loading
	  backgroundImage3=loadImageFromPack(60);

		// Must run before the lines below, which read lineHeight and call dialog.stringWidth on
		// the font it creates.
		initFont();

		loadSound();
		phase=lineHeight;
		screenHeight2=screenHeight-lineHeight;
		// bonusPoints takes the pixel width of one space in the bitmap font.
		bonusPoints=dialog.stringWidth(" ");
		// Rows are counted up from the bottom in whole lines. With lineHeight 10, bottomBarY is
		// 210, statusIconY and missionIndex are 220, playerCount2 is 200 and screenHeight2 is 230.
		bottomBarY=screenHeight-lineHeight*3; statusIconY=screenHeight-lineHeight*2;
		missionIndex=screenHeight-lineHeight*2;
		playerCount2=screenHeight-lineHeight*4;

		// This centres one text line inside a top band offsetY pixels tall. With offsetY 20 and
		// lineHeight 10, hudY = 10 - 5 = 5. With no band, hudY stays 0.
		if (offsetY > 0) hudY = (offsetY >> 1) - (lineHeight >> 1);
		else hudY = 0;

		// serviceRepaints blocks until the queued paint is done, so the logo is drawn before the
		// slow image loading starts.
		repaint();
		serviceRepaints();

		// Images load before menus and the game reset, which come after them in this sequence.
		loadImages();

		initMenus();

		resetGame();

		// Releases the logo so its memory can be reclaimed once the real images are in place.
		backgroundImage3=null;

		// The loop thread starts only after every list, pool, grid and image is set up, because it
		// runs this canvas's run method against them.
		new Thread(this).start();

		// gameState, delay and errorState are reset after the thread starts, and only then is a
		// round begun or restarted.
		gameState=0; delay=0; errorState=0;

		// autoStart starts as true, so unless something else clears it this takes the beginRound
		// path rather than restartGame.
		if (autoStart) beginRound(1500,1, (byte)0);
		else restartGame(true);
		paused2=true;

	}

	/**
	 * Loads numbered pack entries into the static image fields. Between groups it calls
	 * advanceProgress(5), eleven times in all, for 55 progress units. It then fills gaps and
	 * groups the three frame images.
	 */
	private final void loadImages() {
		// One try covers every load. The first failure skips all later loads and leaves their
		// fields as they were, while images already loaded are kept.
		try {
			advanceProgress(5);

			spriteSheet=loadImageFromPack(4);
			frameImageB=loadImageFromPack(5);
			frameImageC=loadImageFromPack(6);
			iconSheet=loadImageFromPack(2);
			heartImage=loadImageFromPack(7);

			// Two progress steps in a row here, with no load between them.
			advanceProgress(5);
			advanceProgress(5);

			defaultTile=loadImageFromPack(12);
			images[0]=loadImageFromPack(45);

			advanceProgress(5);

			castleImage=loadImageFromPack(49);
			iconImage=loadImageFromPack(61);

			advanceProgress(5);

			highlightImage=loadImageFromPack(11);
			iconImage3=loadImageFromPack(3);

			advanceProgress(5);

			waterImage = loadImageFromPack(20);
			bannerImage2 = loadImageFromPack(15);

			advanceProgress(5);

			cannonImage = loadImageFromPack(21);

			advanceProgress(5);

			hitImage = loadImageFromPack(10);

			advanceProgress(5);

			markerImage=loadImageFromPack(28);
			soldierImage =loadImageFromPack(32);
			tileImage = loadImageFromPack(14);
			gridImage = loadImageFromPack(33);

			advanceProgress(5);

			smokeImage=loadImageFromPack(16);
			bulletImage=loadImageFromPack(19);
			fireImage =loadImageFromPack(8);
    backgroundImage2 = loadImageFromPack(31);

	advanceProgress(5);
        } catch (Exception err) {
			System.out.println("Error creating image: "+err);
		}
		// bannerImage is not loaded in this method, so unless set elsewhere it takes
		// backgroundImage. backgroundImage is not loaded here either.
		if (bannerImage==null) bannerImage=backgroundImage;
		// This groups the three frame images so index 0 to 2 can select one. An entry is null if
		// its load failed or was skipped.
		frameImages=new Image[3];
		frameImages[0]=spriteSheet;
		frameImages[1]=frameImageB;
		frameImages[2]=frameImageC;
	}

  /**
   * Builds the bitmap font through the asset factory and derives lineHeight, and with it
   * bannerHeight, from the font. The same font object also serves as alertScreen, and the factory
   * creates the backdrop screen.
   */
  private final void initFont() {
    AssetFactory factory = GameFactory.create(midlet);
    try {
      dialog = factory.createFont();
      // The numeric font arguments are passed to loadFont as they stand.
      dialog.loadFont("/img/font.dat", 17,    4,   -1);

      // Every row position the constructor computes after this is a multiple of this value.
      lineHeight = dialog.getLineHeight();

      // alertScreen is the same object as dialog, not a second font.
      alertScreen = dialog;
      bannerHeight = lineHeight;
      backdrop = factory.createScreen(midlet);

    } catch (Exception e) {
      System.out.println("ERROR in RampartGame initialize()!");
    }
  }
}
