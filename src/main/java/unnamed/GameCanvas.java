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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Most fields are static and a new instance only overwrites the ones its constructor touches.
 * Anything not reset below keeps its value from an earlier canvas.
 */
public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {
    public int ownHighlightColor;
    public int ownBorderColor;
    public static int bottomMessageY;
    public static int raisedMessageY;
    public static boolean buyMode = false;
    public static int dialogTop;
    public static int dialogBottom;
    public static String[][] menuLabels;
    public static byte gameMode;
    public static byte highlightedEntry;
    public static byte previousPage;
    public static byte previousAlign;
    public static byte previousPlacement;
    public static byte previousSpacing;
    public static byte pageAlign;
    public static byte pagePlacement;
    public static byte pageSpacing;
    public static boolean paused = false;
    public static byte animStep = 0;
    private static int listX;
    private static int listY;
    private static int listHeight;
    private static int listWidth;
    private static int listBoxX;
    private static int listMargin;
    private static int rowGap;
    private static int listAnchor;
    private static byte demoWalkDirection;
    public static byte pendingRequest;
    public static byte gameState;
    public static boolean setupDone = false;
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
    public static long secondStart;
    public static long frameTime;
    public static long sleepTime;
    public static int frameDelta;
    public static int fps;
    public static int framesThisSecond;
    /**
     * The constructor seeds the first frame deadline with a literal 20 ms rather than reading this
     * field.
     */
    public static int frameBudget = 20;
    public static int autoSelectTimer = 0;
    public static boolean autoSelectEnabled = true;
    public static int clockSeconds = 0;
    public static byte transitionTarget;
    public static String clockText = " ";
    public static boolean autoPlay = false;
    public static boolean worldPaused = false;
    public static byte selectedLine = 0;
    public static byte dialogMode = 1;
    public static int firstVisibleLine = 0;
    public String[] currentLabels;
    public static DialogItem currentDialog;
    public static int visibleLineCount;
    public static int lineCount;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogX;
    public static int dialogY;
    public static int messageTimer = 0;
    public static int messageX;
    public static int messageWidth;
    public static int messageHeight;
    public static int messageY;
    public Vector messageLines;
    public static int brightness;
    public static int brightVelocity;
    public boolean autoAlpha = true;
    public static String lastMessage;
    public static boolean brightRising = true;
    public static boolean gameOver = false;
    public Vector dialogQueue;
    public int repeatInterval = 50;
    public long lastRepeatTime;
    public int repeatDelay;
    public static boolean leftHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static boolean actionHeld;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean downPressed;
    public static boolean upPressed;
    // volatile: run() spins on it while the canvas is hidden, and another thread sets it again
    public static volatile boolean running = true;
    public static boolean quitting = false;
    public PhotonClient connector;
    public Connection connection;
    public String[] playerNames;
    public static boolean networkActive;
    public static boolean connected = false;
    public static boolean pingPending;
    public static long lastPingMs;
    public static long elapsedTicks;
    public String defaultUserName = "Rookie";
    public String defaultPassword = "Rookie";
    public String serverUrl = "cns2://a=YOUR_APP_ID;b=None-DE";
    public String playerName = "";
    public String password = "";
    public String linkText = null;
    public static boolean cursorMode = true;
    public static byte connectedPlayers = 0;
    public static byte activeSlots = 0;
    public static byte playerCount = 4;
    public static boolean isMultiplayer;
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
    public int mapPixelWidth;
    public int mapPixelHeight;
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
     * frozen, idleSeconds and playerTimer are sized once per class load and are not reallocated by the
     * constructor, so their values carry over between canvases.
     */
    public static boolean[] frozen = new boolean[4];
    public static int[] idleSeconds = new int[4];
    public static int[] playerTimer = new int[4];
    public static byte currentMap = 1;
    public static boolean[][] occupied;
    public static int completedRounds;
    public static boolean hasStarted = false;
    public static int bonusCount = 0;
    public static int mapNumber = 1;
    public static int attackCount = 0;
    public static int startDifficulty = 0;
    public static int cycleCount = 0;
    public boolean isLoaded = false;
    public boolean firstTick = true;
    public static Marker cursor;
    public static Vector castles;
    public static Vector cannonList;
    public static Vector unitList;
    public static Vector[] cannonsPerPlayer;
    public static Cannon[] cannons;
    public static Vector fireSprites;
    public static Vector armies;
    public static Bomb[] armyArray;
    public static Vector activeArmies;
    public static Vector newCannons;
    public static Vector usedCannonIds;
    public static Vector newWallIds;
    public static Vector attackList;
    public static Walker[] cityArray;
    public static Vector allPieces;
    public static Vector[] cityQueues;
    public static long lastCommandTime;
    public static byte activeTowerCount;
    public static byte inactiveTowerCount;
    public static byte enclosedCastles;
    public static byte openCastles;
    public static byte capturedCastles;
    public static byte ownCastles;
    public static int scrollX;
    public static int scrollY;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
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
    public static byte minCol;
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
    public static int localTileCount;
    public static byte ownTerritoryCode;
    public static int money;
    public static int credits = 0;
    public static int captureBase = 0;
    public static int capturesSoFar = 0;
    public static int pointsGained = 0;
    public static int castleIndex;
    public static Castle selectedCastle;
    public static boolean boardDirty;
    public static int nextTowerIndex;
    public static int queuedShots;
    public static int nextCannonSlot;
    public static int buildStep = 0;
    public static byte wallOffsetX;
    public static byte wallOffsetY;
    public static boolean isWaiting = false;
	public static Image logoImage;
	public static Image backBuffer;
	public static Image heartImage;
    public static Image bulletImage;
	public static Image tileImage;
	public static Image spriteSheet;
	public static Image heavyCannonImage;
	public static Image mortarImage;
	public static Image iconSheet;
	public static Image shellImage;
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
    public static Image graveImage;
	public static Image soldierImage;
    public static Image gridImage;
    public static Image iconImage;
	public static Graphics graphics;
	public static boolean hitFlash = false;
	public static boolean transitionRunning = false;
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
	public static int fadeRemainder;
    public static boolean clockShown = false;
    public static boolean allowInput = true;
    public Vector markers;
	public Vector removeQueue;
    public boolean roundOver;
    public TextRenderer dialog;
    public TextRenderer alertScreen;
    public Renderer backdrop;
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
    public static boolean settingUpDemo = false;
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
    public boolean isScoreTableShown = false;
    public boolean isStatsPanelShown = false;
    public boolean cooldownActive = false;
    public byte[] cooldowns;
    public int alphaLevel;
    public int alphaRemainder;
    public boolean alphaUp = false;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerFrame;
    private static byte markerCount = 0;
	public static byte missionType = 0;
	public static int missionTarget;
	public static int missionUnitKind;
	public static int stageIndex = 1;
    public static boolean clearScreenPending = false;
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
    public boolean heavyCannonTipShown = false;
	public boolean mortarTipShown = false;
    public boolean counterattackTipShown = false;
	public boolean hasShownWarning = false;
	public boolean hasShownHint = false;
	public boolean hasShownTip = false;
	public boolean hasShownNotice = false;
	public Cannon intro;
    public static String[] profileNames;
    public static String[] profilePasswords;
	public static byte profileIndex = -1;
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
    public static byte[] fireCounts;
    public byte[] gateCharges;
    public static boolean noMissionCheck = false;
	public boolean eventFlag = false;
	public static int[][] bonusTable;
	public boolean countdownRunning = false;
	public boolean wantsResume = false;
	public static byte soundMode = 0;
    public byte buddyCount;
    public String[] buddyNames;
    public byte[] buddyFlags;
    public byte buddySlot;
    public String[] messageTexts;
    /**
     * Ten is only the starting capacity; the Vector grows as lines are added.
     */
    public Vector chatHistory = new Vector(10);
    /**
     * There is one chat buffer per player slot. The constructor fills all four, so appending never
     * meets a null slot.
     */
    public StringBuffer[] chatLines = new StringBuffer[4];
	public boolean chatPending = false;
    public int[] chatTimers = new int[4];
    public int maxLabelX = 0;
    public int cursorIndex = 0;
    public static Vector invitationList = new Vector(4);
	public static int[] selectedUnits = new int[3];
    public static boolean[] enabledTeams = new boolean[4];
    public String[][] scoreRows;
    public String[] gameListLabels;
    public boolean hasLink = false;
    public byte selectedGameRow;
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
    public static final Object sessionLock = new Object();
    public static final Object playerLock = new Object();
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
	public static int[] slotActors = new int[4];
    public boolean isNameVisible = true;
    public int actionCount = 0;
	public boolean autoStart = true;
	public static int cursorFrame = 0;
	public static boolean redrawScenePending = true;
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
    public static AudioManager audio;
    public static boolean clearTopStrip = false;
    public static boolean clearBottomStrip = false;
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
		strings.loadLanguage("APP_LANGUAGE");

		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		fontHeight = font.getHeight();

		// Fixed 320x240 layout
		screenWidth = 320;
		// The layout ignores the real display size and always uses 320x240.
		screenHeight = 240;

		// This gives halfScreenHeight 120 and halfScreenWidth 160, half of each screen side.
		halfScreenHeight = screenHeight / 2;
		halfScreenWidth = screenWidth / 2;

		System.out.println("DISPLAY_WIDTH="+screenWidth+"   DISPLAY_HEIGHT="+screenHeight);

		// Counters shared across instances restart at zero for the new canvas.
		lastEventId=0; cacheCounter=0;

		newCannons=new Vector(); usedCannonIds = new Vector(); newWallIds = new Vector();
		cannonList=new Vector();
		unitList=new Vector();

		// The slots are filled with Cannon objects by the loop further down, so the pool holds no
		// nulls once construction ends.
		cannons=new Cannon[20];

		// The numbers given to these Vector constructors are initial capacities only; the lists
		// can still grow past them.
		fireSprites=new Vector(85);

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

		castles=new Vector();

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

		// (160,120) equals halfScreenWidth and halfScreenHeight, which is the centre of the fixed 320x240
		// screen.
		cursor=new Marker(160,120,this);

    markers=new Vector();
		removeQueue=new Vector();

		// The first frame deadline is set 20 ms after now.
		currentTime=System.currentTimeMillis();
		frameEnd =System.currentTimeMillis()+20L;
		frameTime=0;
		repeatDelay=101;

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
		dialogQueue = new Vector(); messageLines = new Vector();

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
		profileNames=new String[4]; profilePasswords=new String[4];
		// All five 50x50 grids are allocated fresh on every construction, so no map state carries
		// over from an earlier canvas.
		tileMap=new byte[50][50]; mapGrid=new byte[50][50]; collisionGrid=new byte[50][50];
		blockedGrid=new boolean[50][50]; occupied=new boolean[50][50];
		reachableMask=new boolean[5][5];

		// The canvas becomes the current display before the first forced paint, so the loading
		// logo actually appears on screen.
		midlet.display.setCurrent(this);

	  // logo screen shown while loading
	  logoImage=loadImageFromPack(60);

		// Must run before the lines below, which read lineHeight and call dialog.stringWidth on
		// the font it creates.
		initFont();

		loadSound();
		dialogTop=lineHeight;
		dialogBottom=screenHeight-lineHeight;
		// listMargin takes the pixel width of one space in the bitmap font.
		listMargin=dialog.measureWidth(" ");
		// Rows are counted up from the bottom in whole lines. With lineHeight 10, bottomBarY is
		// 210, statusIconY and bottomMessageY are 220, raisedMessageY is 200 and dialogBottom is 230.
		bottomBarY=screenHeight-lineHeight*3; statusIconY=screenHeight-lineHeight*2;
		bottomMessageY=screenHeight-lineHeight*2;
		raisedMessageY=screenHeight-lineHeight*4;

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

		resetMatch();

		// Releases the logo so its memory can be reclaimed once the real images are in place.
		logoImage=null;

		// The loop thread starts only after every list, pool, grid and image is set up, because it
		// runs this canvas's run method against them.
		new Thread(this).start();

		// gameState, delay and errorState are reset after the thread starts, and only then is a
		// round begun or restarted.
		gameState=0; delay=0; errorState=0;

		// autoStart starts as true, so unless something else clears it this takes the beginRound
		// path rather than restartGame.
		if (autoStart) beginRound(1500,1, (byte)0);
		else returnToMenu(true);
		setupDone=true;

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
			heavyCannonImage=loadImageFromPack(5);
			mortarImage=loadImageFromPack(6);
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
			shellImage=loadImageFromPack(3);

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
    graveImage = loadImageFromPack(31);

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
		frameImages[1]=heavyCannonImage;
		frameImages[2]=mortarImage;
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
      dialog.load("/img/font.dat", 17,    4,   -1);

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

    /**
     * A load failure is only reported: the dialog is shown, loadState becomes 0 and the menus are
     * still built, so the rest of init runs either way.
     */
    public final void initMenus() {
        try {
            loadAssets();
            loadSettings();
        } catch (Exception ex) {
            queueDialog(new StringBuffer().append(strings.translate("ERR")).append("\n").append(strings.translate("ELD")).toString(), dialog, 0, true,
                    false);
            errorState = 0;
        }
        // The 35 slots are indexed by menu id. Ids without an assignment below stay null.
        menuLabels = new String[35][];
        if (buyMode) {
            menuLabels[0] = new String[]{strings.translate("MM"), strings.translate("MPG"), strings.translate("SPG"), strings.translate("STX"), strings.translate("BUY"),
                    strings.translate("QT")};
        } else {
            menuLabels[0] = new String[]{strings.translate("MM"), strings.translate("MPG"), strings.translate("SPG"), strings.translate("STX"), strings.translate("ABT"),
                    strings.translate("QT")};
        }
        menuLabels[1] = new String[]{strings.translate("MPG"), strings.translate("SEP"), strings.translate("HLP")};
        menuLabels[2] = new String[]{strings.translate("LGD"), strings.translate("GRM"), strings.translate("GRD"), strings.translate("INB"), strings.translate("BUL"),
                strings.translate("HSS")};
        menuLabels[3] = new String[]{strings.translate("LOB"), strings.translate("CHT")};
        menuLabels[4] = new String[]{strings.translate("SPG"), strings.translate("STG"), strings.translate("PFS"), strings.translate("HSS"), strings.translate("HLP")};
        // Slot 0 is the title. Slots 1 and 2 are filled by updateOptionLabels, which must run
        // after this array exists.
        menuLabels[6] = new String[3];
        menuLabels[6][0] = strings.translate("STX");
        menuLabels[7] = new String[]{strings.translate("HSS")};
        menuLabels[8] = new String[]{strings.translate("HSS"), strings.translate("SCS"), strings.translate("LEA")};
        menuLabels[9] = new String[]{strings.translate("SCS")};
        menuLabels[10] = new String[]{strings.translate("LEA")};
        menuLabels[14] = new String[]{strings.translate("SEL"), strings.translate("LE1"), strings.translate("LE2"), strings.translate("LE3"), strings.translate("LE4")};
        menuLabels[17] = new String[]{strings.translate(" ")};
        menuLabels[18] = new String[]{strings.translate(" ")};
        menuLabels[32] = new String[]{strings.translate(" ")};
        // Menus 15 and 16 hold a title and four player slots. updatePlayerMenus fills the slots,
        // so playerNames must be set first.
        menuLabels[15] = new String[5];
        menuLabels[16] = new String[5];
        menuLabels[15][0] = strings.translate("SEP");
        menuLabels[16][0] = strings.translate("SEP");
        updatePlayerMenus();
        updateGameMenus();
        // These entries are literal strings, not texts lookups, unlike the other menus.
        menuLabels[12] = new String[]{" ", "END_ROUND", "MONEY", "TIME_BONUS", "SPAWN_TANKS", "NO_MISSION_CHECK",
                "HIGH_SPEED_CANNONS", "POINTS BONUS", "MISSION ACCOMPLISHED", "TANKSPEED"};
        menuLabels[13] = new String[]{" "};
        menuLabels[19] = new String[]{strings.translate("BUL")};
        menuLabels[20] = new String[]{" ", strings.translate("SCS"), strings.translate("LEA"), strings.translate("RMV")};
        menuLabels[21] = new String[]{strings.translate("SCS")};
        menuLabels[22] = new String[]{strings.translate("LEA")};
        menuLabels[23] = new String[]{" "};
        menuLabels[24] = new String[]{strings.translate("SLB")};
        menuLabels[29] = new String[]{strings.translate("SPA")};
        menuLabels[28] = new String[]{strings.translate("GRD")};
        menuLabels[30] = new String[]{" "};
        menuLabels[25] = new String[]{" "};
        menuLabels[33] = new String[]{" "};
        menuLabels[34] = new String[]{" "};
        // updateOptionLabels writes into menus[6], so it has to come after that array is created
        // above.
        initTables();
        updateOptionLabels();
        gameMode = 0;
        highlightedEntry = 1;
        previousAlign = 0;
        previousPlacement = 0;
        resetMessageY();
        demoWalkDirection = 6;
        // The demo is set up before the first screen change, so the start screen opens with the
        // demo's game, players and cursor already in place.
        if (autoStart) {
            startDemo();
        }
        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
        finishInit();
        updateBackLabel();
    }

    /**
     * Rebuilds menus 11 and 31 from the current language and cheat flag. With cheatsEnabled, menu
     * 11 gets a third entry, so call this again after toggling cheats.
     */
    public final void updateGameMenus() {
        if (!cheatEnabled) {
            menuLabels[11] = new String[]{" ", strings.translate("QT")};
        } else {
            menuLabels[11] = new String[]{" ", strings.translate("QT"), "-=[CHEAT]=-"};
        }
        menuLabels[31] = new String[]{" ", strings.translate("CHT"), strings.translate("QT")};
    }

    private final void loadSound() {
        AssetFactory loader;
        // Keeps the loaded sound in a static field, so it lasts beyond this call.
        audio = (loader = GameFactory.create(midlet)).createSound("/snd/enclosed.wav", "audio/x-wav");
    }

    /**
     * Rewrites entries 1 and 2 of menus[6] from soundMode and letterControls. Call it after either
     * changes, or the options menu shows stale text.
     */
    public final void updateOptionLabels() {
        if (soundMode == 1) {
            menuLabels[6][1] = new StringBuffer().append(strings.translate("SND")).append(": ").append(strings.translate("ON")).toString();
        } else {
            menuLabels[6][1] = new StringBuffer().append(strings.translate("SND")).append(": ").append(strings.translate("OFF")).toString();
        }
        // With letterControls the label lists the letter keys "O,Q". Otherwise it lists
        // "Cursor,F".
        if (cursorMode) {
            menuLabels[6][2] = new StringBuffer().append(strings.translate("TBR")).append(": ").append("O").append(",").append("Q")
                    .toString();
            return;
        }
        menuLabels[6][2] = new StringBuffer().append(strings.translate("TBR")).append(": ").append("Cursor").append(",").append("F")
                .toString();
    }

    public final void resetMessageY() {
        messageY = bottomMessageY;
    }

    public final void updateBackLabel() {
        backLabel = strings.translate("BCK");
    }

    /**
     * Menu slot index shows player index - 1. For example, slot 2 becomes "2: " followed by
     * playerNames[1]. playerNames needs at least four entries.
     */
    public final void updatePlayerMenus() {
        for (int index = 1; index < 5; index++) {
            menuLabels[15][index] = new StringBuffer().append(index).append(": ").append(profileNames[index - 1]).toString();
            menuLabels[16][index] = new StringBuffer().append(index).append(": ").append(profileNames[index - 1]).toString();
        }
    }

    /**
     * Forces a four-player multiplayer setup with local player 1 for setupGame, then restores the
     * previous multiplayer flag and clears demoMode. demoActive stays true afterwards.
     */
    public final void startDemo() {
        boolean wasMultiplayer = isMultiplayer;
        hintShown = true;
        localPlayerNo = 1;
        playerCount = 4;
        isMultiplayer = true;
        settingUpDemo = true;
        resetLevel(4, 1);
        isMultiplayer = wasMultiplayer;
        settingUpDemo = false;
        // The demo cursor starts at the top-left margin with speed 50.
        cursor.tickDivisor = 50;
        demoWalkDirection = 6;
        cursor.posX = halfScreenWidth;
        cursor.posY = halfScreenHeight;
    }

    /**
     * One frame per pass: measure the delta, run the per-second work, handle input, update,
     * repaint, then sleep out the rest of frameTime.
     */
    public final void run() {
        System.out.println("gameloop DEMO_ON");
        try {
            while (!quitting) {
                if (running) {
                    // The delta spans from the previous frame's start to its end, including its
                    // sleep. With no sleep interrupted it is close to frameTime.
                    frameDelta = (int) (frameEnd - currentTime);
                    if (dirty) {
                        frameDelta = frameBudget;
                        dirty = false;
                    }
                    currentTime = System.currentTimeMillis();
                    // once per second
                    if (currentTime - secondStart > 1000L) {
                        secondStart = System.currentTimeMillis();
                        fps = framesThisSecond;
                        framesThisSecond = 0;
                        // While paused, the countdown, selection timeout and delay timer stop, but
                        // the automatic selection check below still runs.
                        if (!worldPaused) {
                            if (autoSelectTimer > 0) {
                                autoSelectTimer--;
                            }
                            if (countdownRunning) {
                                clockSeconds--;
                                // At zero the text is set to "0" first. countdownOver then sets
                                // countdown to -1, so the refresh below is skipped and "0" stays
                                // shown.
                                if (clockSeconds <= 0) {
                                    countdownRunning = false;
                                    clockSeconds = 0;
                                    clockText = new Integer(clockSeconds).toString();
                                    countdownOver();
                                }
                                // The bonus time only drops while a countdown is running during
                                // gameState 4.
                                if (flagSet && gameState == 4 && startDelay > 0) {
                                    startDelay--;
                                }
                            } else if (isMultiplayer) {
                                clockSeconds++;
                            }
                            if (clockShown && offsetY > 0) {
                                clearTopStrip = true;
                            }
                            if (clockSeconds >= 0) {
                                clockText = new Integer(clockSeconds).toString();
                            }
                            // When the delay runs out, delayedAction fires exactly once, because
                            // messageTimer stays at 0 afterwards.
                            if (messageTimer > 0) {
                                messageTimer--;
                                if (messageTimer <= 0) {
                                    clearMessages();
                                    if (gameMode == 24) {
                                        clearScreenPending = true;
                                    }
                                }
                            }
                        }
                        if (autoPlay && !paused && !bonusRound && autoSelectEnabled && autoSelectTimer <= 0) {
                            System.out.println("AUTOMATISCHE AUSWAHL, ZEIT UM!");
                            handleFireKey();
                        }
                        // All multiplayer bookkeeping below runs while holding lock.
                        if (isMultiplayer) {
                            synchronized (lock) {
                                if (cooldownActive) {
                                    for (int player = 0; player < playerCount; player++) {
                                        if (cooldowns[player] > 0) {
                                            cooldowns[player]--;
                                        }
                                    }
                                    // cooldownActive is cleared only once all four slots are zero,
                                    // whatever playerCount is.
                                    if (cooldowns[0] == 0 && cooldowns[1] == 0 && cooldowns[2] == 0 && cooldowns[3] == 0) {
                                        cooldownActive = false;
                                    }
                                }
                                // An expired message is emptied, and messagesActive stays true
                                // while any player still has time left.
                                if (chatPending) {
                                    boolean anyShown = false;
                                    for (int player = 0; player < playerCount; player++) {
                                        if (chatTimers[player] > 0) {
                                            chatTimers[player]--;
                                            anyShown = true;
                                        } else {
                                            chatLines[player].delete(0, chatLines[player].length());
                                            if (offsetY > 0) {
                                                clearBottomStrip = true;
                                            }
                                        }
                                    }
                                    chatPending = anyShown;
                                }
                                // count down the idle time of the other players
                                if (connected && connection.state != 1 && connectedPlayers > 1 && !eventBusy) {
                                    for (int player = 0; player < playerCount; player++) {
                                        if (enabledTeams[player] && !frozen[player] && player != localPlayerNo - 1 && playerStatus[player] != 8) {
                                            idleSeconds[player]++;
                                            playerTimer[player]--;
                                            // At zero, a player active in a running game is
                                            // dropped and removed. Otherwise the player is warned
                                            // and given another 30 seconds.
                                            if (playerTimer[player] <= 0) {
                                                if (gameState != 0 && playerReady[player]) {
                                                    dropPlayer(player + 1);
                                                    sendResult(player + 1);
                                                } else {
                                                    queueTimeoutWarning(player + 1);
                                                    playerTimer[player] = 30;
                                                }
                                            }
                                        }
                                    }
                                    // The local player's own timer triggers at below zero, one
                                    // second later than the others. From 1 it goes to 0 with no
                                    // action, then to -1 and localTimeout.
                                    playerTimer[localPlayerNo - 1]--;
                                    if (playerTimer[localPlayerNo - 1] < 0) {
                                        sendPass();
                                    }
                                }
                            }
                        }
                    } else {
                        framesThisSecond++;
                    }
                    if (networkActive) {
                        ClientState.update();
                    }
                    if (needRepaint) {
                        refresh();
                        needRepaint = false;
                    }
                    if (paused || gameState == 0 || autoPlay) {
                        updateBrightness();
                    }
                    // Input states 0 and 16 skip input handling and the game update, and run
                    // updateIdle instead.
                    if (delay != 0 && delay != 16) {
                        // The fire, select and soft-key flags are not cleared in this loop.
                        if (fireHeld) {
                            handleFireKey();
                        }
                        if (actionHeld) {
                            showBuyMenu();
                        }
                        if (leftSoftPressed) {
                            handleLeftSoftKey();
                        }
                        if (rightSoftPressed) {
                            handleRightSoftKey();
                        }
                        // Each tapped direction moves once right away. The move method clears the
                        // tap flag and sets repeatDelay, and lastRepeatTime restarts the repeat
                        // interval.
                        if (leftPressed) {
                            updateMenu();
                            lastRepeatTime = currentTime;
                        }
                        if (rightPressed) {
                            processTurnState();
                            lastRepeatTime = currentTime;
                        }
                        if (upPressed) {
                            moveUp();
                            lastRepeatTime = currentTime;
                        }
                        if (downPressed) {
                            moveDown();
                            lastRepeatTime = currentTime;
                        }
                        // key repeat while a direction is held
                        if (currentTime - lastRepeatTime > repeatInterval) {
                            lastRepeatTime = System.currentTimeMillis();
                            if (gameState == 10 && !worldPaused) {
                                runBuildStep();
                            }
                            // In menus the first repeat waits out repeatDelay. With repeatDelay
                            // 101 and a delta of 20, it takes six passes (81, 61, 41, 21, 1, -19)
                            // before held keys move. From gameState 4 on, with no menu open, held
                            // keys move on every pass.
                            if (repeatDelay > 0 && (gameState < 4 || paused)) {
                                repeatDelay -= frameDelta;
                            } else {
                                if (leftHeld) {
                                    updateMenu();
                                }
                                if (rightHeld) {
                                    processTurnState();
                                }
                                if (upHeld) {
                                    moveUp();
                                }
                                if (downHeld) {
                                    moveDown();
                                }
                            }
                        }
                        update(frameDelta);
                    } else {
                        updateIdle(frameDelta);
                    }
                    if (transitionRunning && !worldPaused) {
                        updateAnimation(frameDelta);
                    }
                    if (fading && !worldPaused) {
                        stepFade(frameDelta);
                    }
                    repaint();
                    serviceRepaints();
                    // Sleeps for whatever is left of frameTime. A 7 ms frame at frameTime 20
                    // sleeps 13 ms.
                    frameTime = System.currentTimeMillis() - currentTime;
                    sleepTime = frameBudget - frameTime;
                    // Throttled mode always sleeps at least 20 ms. Otherwise the sleep is at least
                    // 1 ms, and fastMode forces exactly 1 ms.
                    if (isLoggedIn && !noSleep) {
                        if (sleepTime < 20L) {
                            sleepTime = 20L;
                        }
                    } else if (sleepTime < 1L || noSleep) {
                        sleepTime = 1L;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {
                        running = false;
                    }
                    frameEnd = System.currentTimeMillis();
                }
            }
            midlet.notifyDestroyed();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clears animating, then opens the screen chosen by transitionTarget. Values not listed do
     * nothing more.
     */
    public final void performPendingAction() {
        transitionRunning = false;
        switch (transitionTarget) {
            case 0: {
                returnToMenu(false);
                break;
            }
            case 1: {
                prepareTurn();
                return;
            }
            case 2: {
                runMatchLogic();
                return;
            }
            case 3: {
                evaluateRound();
                return;
            }
            case 12: {
                openFire();
                return;
            }
            case 18: {
                // Only local player 1 starts the round with true. Every other player passes false.
                if (localPlayerNo == 1) {
                    beginRepairPhase(true);
                    return;
                }
                beginRepairPhase(false);
                return;
            }
            case 21: {
                // Multiplayer: every player is done placing; the battle starts with the shot
                // buffer sized for the own cannons, as startAttack does it in single player.
                resetMenuView();
                startAttack();
                return;
            }
            case 22: {
                beginBattle();
                return;
            }
            case 26: {
                advanceTurn();
                finishRound();
                return;
            }
            case 27: {
                setupRound();
                return;
            }
            case 28: {
                returnToMenu(true);
                return;
            }
            case 30: {
                resetMenuView();
                beginFirePhase();
                return;
            }
            case 31: {
                showVictory();
                return;
            }
            case 32: {
                showGameOver();
                return;
            }
            case 33: {
                showTimedOkNotice();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets inputState to 4 and shows the points message. In single player a completed game shows a
     * two-line text for 3000 ms, and other cases use 1500 ms.
     */
    private final void showPoints() {
        delay = 4;
        allowInput = true;
        if (!isMultiplayer) {
            if (eventFlag) {
                setMessageLines(new StringBuffer().append(strings.translate("WN5")).append("\n").append(strings.translate("ACT")).toString(), 0);
                beginSession(3000, 1, (byte) 12);
                return;
            }
            setMessageLines(strings.translate("PTS"), 0);
            beginSession(1500, 1, (byte) 12);
            return;
        }
        setMessageLines(strings.translate("PTS"), 0);
        // inputState was set to 4 above, so the close is scheduled unless showMessage has set it
        // to 16.
        if (delay != 16) {
            beginSession(1500, 1, (byte) 12);
        }
    }

    public final void countdownOver() {
        new StringBuffer().append("countDownOver() , gameState=").append(gameState).toString();
        // -1 marks the countdown as finished, so the per-second loop stops refreshing
        // countdownText.
        clockSeconds = -1;
        switch (gameState) {
            case 0: {
                countdownRunning = false;
                updateStartState();
                return;
            }
            case 1: {
                countdownRunning = false;
                clockShown = false;
                loadNextLevel();
                return;
            }
            case 2:
            case 5: {
                endTurn();
                return;
            }
            case 3: {
                startTurnPhase();
                return;
            }
            case 4: {
                // In multiplayer each expiry passes the turn and counts it. roundOver is set only
                // when turnsTaken reaches turnsPerRound, so with 8 turns per round only the eighth
                // expiry ends the round.
                if (isMultiplayer) {
                    endBattle();
                    sendEndTurn();
                    completedRounds++;
                    playerStatus[localPlayerNo - 1] = 4;
                    if (completedRounds == activeSlots) {
                        roundOver = true;
                        return;
                    }
                    break;
                }
                // In single player every expiry ends the turn and the round.
                endBattle();
                roundOver = true;
                return;
            }
            case 6: {
                showBuyMenu();
                endTurn();
                return;
            }
            case 11: {
                // In gameState 11, transitionTarget 4 starts the battle and 29 starts the spawn. Any
                // other value does nothing.
                switch (transitionTarget) {
                    case 4:
                        startBattle();
                        return;
                    case 29:
                        loadingFinished();
                        return;
                    default:
                        return;
                }
            }
            case 12: {
                startAttack();
                return;
            }
            case 18: {
                prepareTurn();
                return;
            }
            case 24: {
                beginNextWave();
                return;
            }
            case 30:
            case 31:
            case 32: {
                countdownRunning = false;
                clockShown = false;
                startFadeOut();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only sets flags for run() to act on. Codes -6 and -7 are checked before mapping to game
     * actions, and set the left and right soft-key flags.
     */
    public final void keyPressed(int keyCode) {
        // soft keys
        if (keyCode == -6) {
            leftSoftPressed = true;
            return;
        }
        if (keyCode == -7) {
            rightSoftPressed = true;
            return;
        }
        switch (getGameAction(keyCode)) {
            // Directions set both the held flag, for repeat, and the tapped flag, for one
            // immediate move.
            case 1: {
                upHeld = true;
                upPressed = true;
                return;
            }
            case 2: {
                leftHeld = true;
                leftPressed = true;
                return;
            }
            case 5: {
                rightHeld = true;
                rightPressed = true;
                return;
            }
            case 6: {
                downHeld = true;
                downPressed = true;
                return;
            }
            case 8: {
                fireHeld = true;
                return;
            }
            // Game actions 9 to 12 all set selectPressed.
            case 9:
            case 10: {
                actionHeld = true;
                return;
            }
            case 11: {
                actionHeld = true;
                return;
            }
            case 12: {
                actionHeld = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears only the held flags. Tapped flags are cleared by the move methods, and soft-key
     * releases are ignored.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case 1: {
                upHeld = false;
                return;
            }
            case 2: {
                leftHeld = false;
                return;
            }
            case 5: {
                rightHeld = false;
                return;
            }
            case 6: {
                downHeld = false;
                return;
            }
            case 8: {
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12: {
                // In gameState 4, releasing a select key sets the cursor speed to 12 and clears
                // selectPressed. In other states selectPressed stays set after release.
                if (gameState == 4) {
                    cursor.tickDivisor = 12;
                    actionHeld = false;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A tap sets repeatDelay to 101 ms before the first repeat. The movement then depends on
     * gameState, or the call goes to the open menu or the selection.
     */
    private final void moveUp() {
        if (upPressed) {
            repeatDelay = 101;
            upPressed = false;
        }
        if (!paused && !autoPlay && !worldPaused) {
            switch (gameState) {
                // In gameState 1, upHeld is cleared so a held key changes the selection only once
                // per press.
                case 1: {
                    selectLevel(true);
                    syncPlayerToLevel();
                    upHeld = false;
                    break;
                }
                // Moves up 8 pixels while above minY and menuDepth is below 3. A low-priority
                // RefreshThread is then started so the refresh runs in the background.
                case 2: {
                    if (costIndex < 3) {
                        if (cursor.posY > areaMinYPx) {
                            cursor.posY -= 8;
                            Thread thread;
                            (thread = new RefreshThread(this)).setPriority(1);
                            thread.start();
                        }
                        break;
                    }
                    if (costIndex == 3) {}
                    break;
                }
                case 3: {
                    if (cursor.posY > areaMinYPx) {
                        cursor.posY -= 8;
                        new RefreshThread(this).start();
                    }
                    break;
                }
                // These states refuse to move when the cursor is already above marginY. Otherwise
                // they fall through to the free movement of state 4.
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                case 20:
                case 23: {
                    if (cursor.posY < halfScreenHeight) {
                        return;
                    }
                }
                // falls through to move the cursor
                case 4: {
                    // The step comes from cursor.step(frameDelta). If it would reach 0 or less, y
                    // clamps to 1. For example, y 5 with step 12 becomes 1.
                    int step = cursor.takeTicks(frameDelta);
                    if (cursor.posY - step > 0) {
                        cursor.posY -= step;
                    } else {
                        cursor.posY = 1;
                    }
                    break;
                }
                // In gameState 5, up acts as left and stops repeating.
                case 5: {
                    upHeld = false;
                    updateMenu();
                    break;
                }
                // In gameState 6, up acts as left only when no other direction is held.
                case 6: {
                    if (!rightHeld && !downHeld && !leftHeld) {
                        updateMenu();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        // With a menu open and no selection running, up goes to the menu. In selection mode it
        // goes to the selection. When paused with neither, nothing moves.
        if (paused && !autoPlay) {
            selectPrevious();
            return;
        }
        if (autoPlay) {
            scrollUp();
        }
    }

    /**
     * Does the same as moveUp downward: the 101 ms repeat delay on a tap, then movement by
     * gameState or routing to the menu or selection.
     */
    private final void moveDown() {
        if (downPressed) {
            repeatDelay = 101;
            downPressed = false;
        }
        if (!paused && !autoPlay && !worldPaused) {
            switch (gameState) {
                case 1: {
                    selectLevel(false);
                    syncPlayerToLevel();
                    downHeld = false;
                    break;
                }
                case 2: {
                    // Moves down 8 pixels only while y is below maxY - 8, so with maxY 100 it
                    // stops at y 92 or below.
                    if (costIndex < 3 && cursor.posY < areaMaxYPx - 8) {
                        cursor.posY += 8;
                        Thread thread;
                        (thread = new RefreshThread(this)).setPriority(1);
                        thread.start();
                    }
                    break;
                }
                case 3: {
                    // Unlike gameState 2, this allows y equal to maxY - 8. With maxY 100, y 92
                    // moves to 100.
                    if (cursor.posY <= areaMaxYPx - 8) {
                        cursor.posY += 8;
                        new RefreshThread(this).start();
                    }
                    break;
                }
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                case 20:
                // These states stop when the cursor is already below screenHeight - marginY.
                // Otherwise they fall through to state 4.
                case 23: {
                    if (cursor.posY > mapPixelHeight - halfScreenHeight) {
                        return;
                    }
                }
                // falls through to move the cursor
                case 4: {
                    // A step that would reach screenHeight clamps y to screenHeight - 1, the last
                    // visible row.
                    int step = cursor.takeTicks(frameDelta);
                    if (cursor.posY + step < mapPixelHeight) {
                        cursor.posY += step;
                    } else {
                        cursor.posY = mapPixelHeight - 1;
                    }
                    break;
                }
                // In gameState 5, down acts as right and stops repeating.
                case 5: {
                    downHeld = false;
                    processTurnState();
                    break;
                }
                case 6: {
                    if (!upHeld && !downHeld && !leftHeld) {
                        processTurnState();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (paused && !autoPlay) {
            selectNext();
            return;
        }
        if (autoPlay) {
            scrollDown();
        }
    }

	/** Runs the automatic action of the current game state. */
    private final void updateMenu() {
		// A pending input lock is consumed once: cursorRow is set to 101 and the flag cleared, so
		// the next call does not repeat it.
		if (leftPressed) {
			repeatDelay = 101;
			leftPressed = false;
		}
		// While any pause flag or autoPlay is set, no state action runs; only autoPlay flips the
		// dialog selection on each call.
		if (paused || autoPlay || worldPaused) {
			if (autoPlay) {
				toggleMenuStateReset();
			}
		} else {
			switch (gameState) {
				case 1:
					leftHeld = false;
					selectPreviousCastle();
					break;
				case 2:
					// Only costIndex below 3 moves the marker; 3 and above leave it unchanged.
					if (costIndex < 3) {
						// Moves one cell (8 pixels) left, but never once posX is at or left of
						// areaMinPx: with areaMinPx 32, posX 40 becomes 32 and then stops.
						if (cursor.posX > areaMinPx) {
							cursor.posX -= 8;
							// The redraw runs on its own thread at minimum priority so the game
							// loop keeps its share of time.
							RefreshThread thread = new RefreshThread(this);
							thread.setPriority(1);
							thread.start();
						}
					} else if (costIndex == 3) {
					}
					break;
				case 3:
					if (cursor.posX > areaMinPx) {
						cursor.posX -= 8;
						new RefreshThread(this).start();
					}
					break;
				case 11:
				case 12:
				case 13:
				case 18:
				case 19:
				case 20:
				case 23:
						// These states fall through into case 4 only when the marker is at least
						// halfScreenWidth from the left edge; otherwise nothing happens.
						if (cursor.posX < halfScreenWidth) {
							return;
						}
				case 4:
						// Moves left by the amount takeTicks returns for frameDelta, clamped so
						// posX stays at least 1. For example, posX 10 with a result of 12 gives 1,
						// since 10 - 12 is not positive.
						int step = cursor.takeTicks(frameDelta);
						if (cursor.posX - step > 0) {
							cursor.posX -= step;
						} else {
							cursor.posX = 1;
						}
						break;
				case 5:
						// Steps to the previous player, wrapping 1 to playerCount: with four
						// players, 1 becomes 4.
						activeUnitId--;
						if (activeUnitId == 0) {
							activeUnitId = playerCount;
						}
						// The local player and ready players are skipped by recursing, which
						// decrements again; after the recursion returns, this call continues with
						// the updated activeUnitId.
						if (activeUnitId == localPlayerNo || playerReady[activeUnitId - 1]) {
							updateMenu();
						}
						moveCursorToTargetPlayerArea();
						// A player whose count has reached 3 gets an extra fourth line in the
						// message.
						if (gateCharges[activeUnitId - 1] == 3) {
							setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3 + "\n" + strings.translate("MTR"), 0);
						} else {
							setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3, 0);
						}
						leftHeld = false;
						break;
				case 6:
						// The backward step is taken only when none of the three blocking flags is
						// set, but the redraw is started either way.
						if (!rightHeld && !downHeld && !upHeld) {
							moveUnitStep(false);
						}
						new RefreshThread(this).start();
						break;
				default:
						break;
			}
		}
	}

	public final void showUploadHighscoreInfo() {
		System.out.println("infoScreenUplaodHighscore()");
		// Built as a two-button dialog with actionId 12, so case 12 of handleDialogAction handles
		// the answer: yes sets awaitingScores, no sets wantsResume, and both lead to the same
		// screen change.
		DialogItem dialogItem = new DialogItem();
		dialogItem.leftLabel = strings.translate("Y");
		dialogItem.rightLabel = strings.translate("N");
		dialogItem.text = strings.translate("ULH");
		dialogItem.renderer = dialog;
		dialogItem.selectedButton = 2;
		dialogItem.timeout = 0;
		dialogItem.kind = 12;
		enqueueDialog(dialogItem);
	}

    /**
	 * Dispatches the action of the current dialog or menu after a choice
	 * or selection; {@code dialogMode == 1} means "yes".
	 */
	public final void handleDialogAction() {
		// Most branches call clearMenuPending; those that do not, such as the case 3 group, case 6
		// and case 42, leave the dialog pending.
		switch (currentDialog.kind) {
		case 0:
			clearMenuPending();
			if (gameState != 0 && delay != 16) {
				redrawScenePending = true;
			}
			return;
		case 1:
			if (dialogMode == 1) {
				// Before the host requests the next stage or a client switches screen, queued
				// dialogs, view, selection and messages are all cleared.
				dialogQueue.removeAllElements();
				resetMenuView();
				clearSelection();
				clearMessages();
				if (isMultiplayer) {
					closeSession();
				} else {
					dirty = true;
					delay = 23;
					beginSession(500, 1, (byte) 28);
				}
				break;
			}
			resetMenuView();
			break;
		case 2:
		case 47:
			clearMenuPending();
			if (!isMultiplayer) {
				if (!cheatEnabled) {
					showDefeat();
					break;
				}
				beginSession(500, 1, (byte) 28);
				break;
			}
			if (connectedPlayers == 2 && delay != 16) {
				setMessageLines(strings.translate("PWT"), 0);
				break;
			}
			break;
		case 3:
		case 8:
		case 9:
		case 37:
		case 38:
		case 39:
		case 40:
		case 43:
			return;
		case 4:
			if (gameMode == 16 && dialogMode == 1) {
				profilePasswords[profileIndex] = "......";
				midlet.showLoginForm();
			} else if (gameMode == 15 && dialogMode == 1) {
				profilePasswords[profileIndex] = "......";
				midlet.showNameForm();
			}
			isConnecting = true;
			isTickRunning = true;
			clearMenuPending();
			break;
		case 5:
			dirty = true;
			clearMenuPending();
			if (!buyMode) {
				showUploadHighscoreInfo();
			} else {
				wantsResume = true;
				beginSession(500, 1, (byte) 28);
			}
			break;
		case 6:
			switch (gameMode) {
			case 19:
				if (buddyCount > 0) {
					buddySlot = selectedLine;
					menuLabels[20][0] = buddyNames[buddySlot];
					changeScreen((byte) 20, (byte) 0, (byte) 0, (byte) 10);
					autoPlay = false;
				}
				break;
			case 24:
				// Toggle buddy for invite list
				if (buddyCount > 0) {
					byte slot;
					// A buddy not already in selectedUnits is added, and one already present is
					// removed, so each confirm toggles membership.
					if ((slot = findSlot((int) selectedLine)) < 0) {
						System.out.println("MENU_PAGE_MAIN_BUDDY_INVITE Buddy: " + buddyNames[selectedLine] + " ingame: " + ((buddyFlags[selectedLine] & 8) > 0));
						// Adding needs fewer than three invites, flag bit 8 clear (logged as
						// in-game) and flag bit 2 set; each failed test shows its own message
						// instead.
						if (invitationList.size() < 3) {
								if ((buddyFlags[selectedLine] & 8) <= 0) {
								if ((buddyFlags[selectedLine] & 2) > 0) {
									addLogLine(buddyNames[selectedLine]);
									int i;
									// Finds the first free (-1) slot in selectedUnits for the new
									// buddy index.
									for (i = 0; i < selectedUnits.length && selectedUnits[i] != -1; ++i) {
									}
									selectedUnits[i] = selectedLine;
									setMessageLines(inviteCountText(), 2);
									// The first invite sets isConnecting and the status text;
									// removing the last one clears isConnecting.
									if (invitationList.size() == 1) {
										isConnecting = true;
										statusText = strings.translate("STG");
									}
								} else {
									setMessageLines(buddyNames[selectedLine] + " " + strings.translate("BOF"), 3);
								}
							} else {
								setMessageLines(buddyNames[selectedLine] + " " + strings.translate("BIG"), 3);
							}
						} else {
							setMessageLines(strings.translate("PMR"), 3);
						}
					} else {
						selectedUnits[slot] = -1;
						removeInvite(buddyNames[selectedLine]);
						if (invitationList.size() == 0) {
							isConnecting = false;
						}
						setMessageLines(inviteCountText(), 3);
					}
					if (offsetY > 0) {
						clearBottomStrip = true;
					}
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			if (dialogMode == 1) {
				connector.sendSetBuddy(buddyNames[buddySlot], ClientState.buddyRemoved);
				clearMenuPending();
				clearMenuPending();
				changeScreen((byte) 19, (byte) 0, (byte) 0, (byte) 10);
				pendingRequest = 4;
			} else {
				clearMenuPending();
				autoPlay = false;
				changeScreen((byte) 20, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 10:
			clearMenuPending();
			queueSendNotice();
			break;
		case 24:
		case 25:
		case 46:
			clearMenuPending();
			changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			break;
		case 13:
			if (dialogMode == 1) {
				String roomName = currentDialog.extraText;
				// Every queued dialog after index 0 that carries a name is sent before the queue
				// is emptied. All of this happens under the queue's lock so other threads cannot
				// change the queue mid-loop.
				synchronized(dialogQueue) {
					for (int i = 1; i < dialogQueue.size(); ++i) {
						DialogItem dialogItem = (DialogItem) dialogQueue.elementAt(i);
						if (dialogItem.extraText != null) {
							connector.sendDecline(dialogItem.extraText);
						}
					}
					dialogQueue.removeAllElements();
					clearMenuPending();
				}
				// roomName was read before the queue was cleared, so it is still available here.
				connector.sendJoin(roomName);
				allowJoin = true;
				changeScreen((byte)32, (byte) 0, (byte) 0, (byte) 10);
				pendingRequest = 4;
				inviteMode = true;
			} else {
				connector.sendDecline(currentDialog.extraText);
				clearMenuPending();
			}
			updateSoftKeys();
			break;
		case 11:
			switch (selectedLine) {
			case 0:
				midlet.showMessageForm();
				resetMenuView();
				break;
			default:
				sendOption(selectedLine);
				byte target = selectedLine;
				resetMenuView();
				handleChatMessage(localPlayerNo, messageTexts[target]);
			}
			break;
		case 14:
			if (dialogMode == 1) {
				synchronized(sessionLock) {
					// The previous bestScore is kept in abortCount so the amount sent is the
					// increase: a bestScore of 500 recomputed to 650 sends 150.
					bestScore = abortCount;
					abortCount = computeRating(abortCount, bestKills, 0);
					connector.scoreTable = "hts://TorriVex-multi";
					connector.sendSubmitScore(abortCount - bestScore, (byte) 0, new String[0], "");
					sendEndTurn();
					prepareTurn();
				}
			} else {
				// The declining side sends a one-byte request with value 7, resets the round, then
				// flushes the connection.
				byte[] request = new byte[1];
				request[0] = 7;
				connection.send(request);
				resetRematch();
				clearScreenPending = true;
				connection.end();
			}
			clearMenuPending();
			break;
		case 15:
			clearMenuPending();
			beginSession(1000, 1, (byte) 22);
			break;
		case 12:
			clearMenuPending();
			if (dialogMode == 1) {
				awaitingScores = true;
				beginSession(500, 1, (byte) 28);
			} else {
				wantsResume = true;
				beginSession(500, 1, (byte) 28);
			}
			break;
		case 16:
			if (dialogMode == 1) {
				if (hasLink) {
					changeScreen((byte) 29, (byte) 0, (byte) 0, (byte) 10);
					clearMenuPending();
					queueSaveNotice();
				} else {
					clearMenuPending();
					connector.onCreateFailed("{i}${b}${t}${p:0.00}${c}", linkText);
					changeScreen((byte) 29, (byte) 0, (byte) 0, (byte) 10);
					pendingRequest = 4;
				}
			} else {
				clearMenuPending();
				changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 17:
			selectedGameRow = selectedLine;
			clearMenuPending();
			queueSaveRetry();
			break;
		case 18:
			if (dialogMode == 1) {
				clearMenuPending();
				connector.onJoinFailed(scoreRows[selectedGameRow][0], scoreRows[selectedGameRow][1]);
				pendingRequest = 4;
			} else {
				clearMenuPending();
				changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 19:
			clearMenuPending();
			logIn();
			break;
		case 20:
			clearMenuPending();
			break;
		case 21:
			clearMenuPending();
			changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			break;
		case 22:
			clearMenuPending();
			changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			break;
		case 23:
			clearMenuPending();
			if (dialogMode == 1) {
				// An open connection is closed and dropped; without one, abortsCount is
				// incremented under its lock instead.
				if (connected) {
					connection.disconnect();
					connected = false;
					connection = null;
				} else {
					synchronized(lock) {
						abortsCount++;
					}
				}
				dirty = true;
				startDemo();
				gameState = 0;
				delay = 0;
				changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
				resetMatch();
			}
			break;
		case 26:
			if (dialogMode == 1) {
				clearMenuPending();
				openOptions();
			} else {
				clearMenuPending();
				changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 27:
			if (dialogMode == 1) {
				clearMenuPending();
				pendingRequest = (byte) 1;
				resetGameState();
				connector.sendRegister(playerName, password, linkText);
			} else {
				clearMenuPending();
				changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 28:
			if (dialogMode == 1) {
				logIn();
			} else {
				changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			}
			clearMenuPending();
			break;
		case 29:
			advanceUnit();
			clearMenuPending();
			break;
		case 30:
			int unitIndex = opponentPlayerNo();
			// opponentPlayerNo is one-based, hence the subtraction. A frozen unit, or one with
			// status 8, ends the session and resets the game before advancing.
			if (frozen[unitIndex - 1] || playerStatus[unitIndex - 1] == 8) {
				connection.disconnect();
				dirty = true;
				beginSession(1000, 1, (byte) 28);
				changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
				resetMatch();
				advanceUnit();
				clearMenuPending();
				break;
			}

			advanceUnit();
			clearMenuPending();
			break;
		case 31:
			// This branch acts on dialogMode 2, the second button, rather than the usual value 1.
			if (dialogMode == 2) {
				sendResult(currentDialog.slot);
				dropPlayer(currentDialog.slot);
				clearMenuPending();
				if (connectedPlayers == 1) {
					checkMatchOver();
				}
			} else {
				clearMenuPending();
			}
			break;
		case 32:
			clearMenuPending();
			midlet.showLoginForm();
			break;
		case 34:
			if (dialogMode == 1) {
				flagSet = true;
				startDelay = 10;
				// Moves 120 from money into captureBase, so their sum is unchanged: money 300 and
				// captureBase 0 become 180 and 120.
				money -= 120;
				captureBase += 120;
				updateStatusText();
				showBuyMenu();
			}
			clearMenuPending();
			break;
		case 35:
			clearMenuPending();
			showHelp();
			break;
		case 36:
			switch (selectedLine) {
			case 0:
				midlet.showMessageForm();
				clearMenuPending();
				break;
			default:
				sendOption(selectedLine);
				byte target = selectedLine;
				clearMenuPending();
				goBack();
				handleChatMessage(localPlayerNo, messageTexts[target]);
			}
			break;
		case 41:
			if (dialogMode == 1) {
				endGame();
			} else {
				isTickRunning = true;
			}
			clearMenuPending();
			break;
		case 42:
			if (dialogMode == 1) {
				// Yes navigates with 1 unless actionCount is exactly 1; every other path uses 666.
				if (actionCount != 1) {
					navigateLeaderboard(1);
					break;
				}
				navigateLeaderboard(666);
				break;
			}
			navigateLeaderboard(666);
			break;
		case 45:
			clearMenuPending();
			// leaves the game: disconnects and drops the connection
			leaveSession(true);
			dirty = true;
			startDemo();
			clearMessages();
			clearSelection();
			delay = 0;
			beginSession(500, 1, (byte) 28);
			break;
		case 48:
			clearMenuPending();
			if (dialogMode == 1) {
				resetGameState();
				logIn();
			} else {
				// Declining drops host, score-waiting and login state, deactivates the canvas and
				// leaves the session for the main menu, as a lost connection does.
				gameMode = 0;
				isMultiplayer = false;
				awaitingScores = false;
				isSessionActive = false;
				isLoggedIn = false;
				ClientState.setActive(false);
				leaveSession(false);
			}
			break;
		default:
			// Unlisted action ids just close the dialog and refresh the soft keys.
			clearMenuPending();
			updateSoftKeys();
		}
	}

	/**
	 * Compares each entry with equals and removes only the first match, returning whether one was
	 * found; any later duplicates remain.
	 */
	public final boolean removeInvite(String inviteName) {
		for (int i = 0; i < invitationList.size(); i++) {
			String entry = (String) invitationList.elementAt(i);
			if (entry.equals(inviteName)) {
				invitationList.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search that returns the slot holding the given unit index, or -1 when it is absent;
	 * the byte result covers at most 127 slots.
	 */
	public final byte findSlot(int unit) {
		for (byte slot = 0; slot < selectedUnits.length; slot++) {
			if (selectedUnits[slot] == unit) {
				return slot;
			}
		}
		return -1;
	}

	public final void sendInvites() {
		// Copies the invite names into an array in list order. The player count passed is the
		// invite count plus one, so two invites give 3.
		String[] names = new String[invitationList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) invitationList.elementAt(i);
		}
		connector.sendInvite(names, invitationList.size() + 1, 2, playerName);
		// Records that invitations went out and puts the flow into invite mode.
		hasSentGlobalWar = true;
		pendingRequest = 4;
		inviteMode = true;
	}

	/** Builds the "Players invited: N" text for the multiplayer invite feed. */
	public final String inviteCountText() {
		// Reads the list size at call time, so callers must update invitationList before building
		// the text.
		return strings.translate("NPI") + " " + invitationList.size();
	}

	/** Scroll up one line; adjust scroll flags if at edges. */
	public final void scrollUp() {
		// The window and the selection move up independently, and each stops at 0. The up arrow
		// hides when the window reaches the top, and any upward window move shows the down arrow
		// again.
		if (firstVisibleLine > 0) {
			firstVisibleLine--;
			if (currentDialog.scrollable) {
				currentDialog.downArrowVisible = true;
			}
		}
		if (currentDialog.scrollable && firstVisibleLine == 0) {
			currentDialog.upArrowVisible = false;
		}
		if (selectedLine > 0) {
			selectedLine--;
		}
	}

	/** Scroll down one line; adjust scroll flags if at edges. */
	public final void scrollDown() {
		// The window moves only while its last line is before the end. With lineCount 10 and
		// visibleLineCount 4, firstVisibleLine stops at 6, where the down arrow hides.
		if (firstVisibleLine + visibleLineCount < lineCount) {
			firstVisibleLine++;
			if (currentDialog.scrollable) {
				currentDialog.upArrowVisible = true;
			}
		}
		if (currentDialog.scrollable && firstVisibleLine + visibleLineCount == lineCount) {
			currentDialog.downArrowVisible = false;
		}
		// The selection stops at the last item, lineCount - 1.
		if (selectedLine < lineCount - 1) {
			selectedLine++;
		}
	}

	/** Switches the dialog selection between its two buttons. */
	public final void toggleMenuState() {
		// Differs from toggleMenuStateReset only in clearing rightHeld instead of leftHeld; both reset
		// brightness to 255.
		rightHeld = false;

		if (dialogMode == 1) {
			dialogMode = 2;
		} else {
			dialogMode = 1;
		}

		brightness = 255;
	}

	/** Switches the dialog selection between its two buttons. */
	public final void toggleMenuStateReset() {
		leftHeld = false;

		if (dialogMode == 1) {
			dialogMode = 2;
		} else {
			dialogMode = 1;
		}

		brightness = 255;
	}

	/**
	 * Moves the marker to a neighbouring 8-pixel cell. When forward differs from the last
	 * direction, it turns exactly around and moves without checking the cell. Otherwise it rotates
	 * from a start offset, testing neighbours until one is accepted. The chosen index and
	 * direction are stored for the next call.
	 */
	private final void moveUnitStep(boolean forward) {
		int step = 0;
		if (forward == !lastDirectionFlagLocal) {
			step = 1;
		}
		int column = cursor.posX / 8;
		int row = cursor.posY / 8;
		int newRow = row;
		int newColumn = column;
		int spare = 0;
		int dirIndex = attackCooldown;
		if (step != 0) {
			// Four steps around the eight-entry ring give the opposite direction: index 1 (code 5,
			// up-right) becomes 5 (code 1, down-left).
			for (int i = 0; i < 4; i++) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			}
			byte dirCode;
			switch (dirCode = directionOrder[dirIndex]) {
			case 0:
				newRow = row + 1;
				newColumn = column;
				break;
			case 1:
				newRow = row + 1;
				newColumn = column - 1;
				break;
			case 2:
				newRow = row;
				newColumn = column - 1;
				break;
			case 3:
				newRow = row - 1;
				newColumn = column - 1;
				break;
			case 4:
				newRow = row - 1;
				newColumn = column;
				break;
			case 5:
				newRow = row - 1;
				newColumn = column + 1;
				break;
			case 6:
				newRow = row;
				newColumn = column + 1;
				break;
			case 7:
				newRow = row + 1;
				newColumn = column + 1;
				break;
			default:
				break;
			}

			cursor.posX = newColumn * 8;
			cursor.posY = newRow * 8;
			attackCooldown = dirIndex;
			lastDirectionFlagLocal = forward;
			return;
		}
		// Forward adds 5 and then steps up, so its first try is two indices behind the previous
		// one. Backward adds 3 and then steps down, so its first try is two ahead. From index 0,
		// forward first tries 6 and backward first tries 2.
		if (forward) {
			for (int i = 0; i < 5; i++) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			}
		}
		// Turn around the current cell until a suitable neighbour cell is found
		while (true) {
			if (forward) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			} else if (--dirIndex < 0) {
				dirIndex = 7;
			}
			byte dirCode;
			switch (dirCode = directionOrder[dirIndex]) {
			case 0:
				newRow = row + 1;
				newColumn = column;
				break;
			case 1:
				newRow = row + 1;
				newColumn = column - 1;
				break;
			case 2:
				newRow = row;
				newColumn = column - 1;
				break;
			case 3:
				newRow = row - 1;
				newColumn = column - 1;
				break;
			case 4:
				newRow = row - 1;
				newColumn = column;
				break;
			case 5:
				newRow = row - 1;
				newColumn = column + 1;
				break;
			case 6:
				newRow = row;
				newColumn = column + 1;
				break;
			case 7:
				newRow = row + 1;
				newColumn = column + 1;
				break;
			default:
				break;
			}
			byte cellType;
			// A cell value of 127 is never accepted.
			if ((cellType = getCellTypeSafe(newColumn, newRow)) == 127) {
				continue;
			}
			// Cell types 51 to 62 are accepted when they touch a cell owned by the active player.
			if (cellType >= 51 && cellType <= 62 && isAdjacentOwned(activeUnitId, newColumn, newRow)) {
				break;
			}
			// Otherwise a cell is accepted when it lies on the last row, or when it has type 1 and
			// lies in column 0, row 0 or the last column.
			if ((cellType != 1 || newColumn != 0 && newRow != 0 && newColumn != mapCols - 1) && newRow != mapRows - 1) {
				continue;
			}
			break;
		}
		cursor.posX = newColumn * 8;
		cursor.posY = newRow * 8;
		attackCooldown = dirIndex;
		lastDirectionFlagLocal = forward;
	}

	/** Whether one of the cells around (x, y) belongs to the given owner. */
	private final boolean isAdjacentOwned(int owner, int x, int y) {
		// mapGrid is indexed row first. The guards use > 1 and < size - 2, so neighbours in row 0,
		// column 0, the last row and the last column are never examined; for y = 1, for example,
		// the row above is skipped.
		if (y > 1 && mapGrid[y - 1][x] == owner || y > 1 && x < mapCols - 2 && mapGrid[y - 1][x + 1] == owner
				|| x < mapCols - 2 && mapGrid[y][x + 1] == owner
				|| x < mapCols - 2 && y < mapRows - 2 && mapGrid[y + 1][x + 1] == owner
				|| y < mapRows - 2 && mapGrid[y + 1][x] == owner
				|| x > 1 && y < mapRows - 2 && mapGrid[y + 1][x - 1] == owner || x > 1 && mapGrid[y][x - 1] == owner
				|| x > 1 && y > 1 && mapGrid[y - 1][x - 1] == owner) {
			return true;
		}
		return false;
	}

	private final void processTurnState() {
		if (rightPressed) {
			repeatDelay = 101;
			rightPressed = false;
		}
		if (paused || autoPlay || worldPaused) {
			if (autoPlay) {
				toggleMenuState();
			}
			return;
		}
		switch (gameState) {
			case 1:
				rightHeld = false;
				selectNextCastle();
				return;
			case 2:
				if (costIndex < 3) {
					if (cursor.posX < areaMaxPx - 8) {
						cursor.posX += 8;
						Thread thread;
						(thread = new RefreshThread(this)).setPriority(1);
						thread.start();
					}
				} else if (costIndex == 3) {
				}
				return;
			case 3:
				if (cursor.posX <= areaMaxPx - 8) {
					cursor.posX += 8;
					new RefreshThread(this).start();
					break;
				}
				break;
			case 6:
				if (!leftHeld && !downHeld && !upHeld) {
					moveUnitStep(true);
				}
				new RefreshThread(this).start();
				break;
			case 11:
			case 12:
			case 13:
			case 18:
			case 19:
			case 20:
			case 23:
				if (cursor.posX > mapPixelWidth - halfScreenWidth) break;
			case 4:
				int step = cursor.takeTicks(frameDelta);
				if (cursor.posX + step < mapPixelWidth) {
					cursor.posX += step;
					break;
				}
				cursor.posX = mapPixelWidth - 1;
				break;
			case 5:
				if (++activeUnitId > playerCount) {
					activeUnitId = 1;
				}
				if (activeUnitId == localPlayerNo || playerReady[activeUnitId - 1]) {
					processTurnState();
				}
				moveCursorToTargetPlayerArea();
				if (gateCharges[activeUnitId - 1] == 3) {
					setMessageLines(strings.translate("STV") + "\n"
							+ playerNames[activeUnitId - 1] + "\n"
							+ strings.translate("TRA") + " "
							+ gateCharges[activeUnitId - 1] + " "
							+ strings.translate("OF") + " "
							+ 3 + "\n"
							+ strings.translate("MTR"), 0);
				} else {
					setMessageLines(strings.translate("STV") + "\n"
							+ playerNames[activeUnitId - 1] + "\n"
							+ strings.translate("TRA") + " "
							+ gateCharges[activeUnitId - 1] + " "
							+ strings.translate("OF") + " "
							+ 3, 0);
				}
				rightHeld = false;
				break;
		}
	}

	private final void handleFireKey() {
		if (paused || autoPlay || worldPaused) {
			if (paused && !autoPlay) {
				handleSelect();
			} else if (autoPlay) {
				handleDialogAction();
			}
		} else {
			switch (gameState) {
				case 1:
					loadNextLevel();
					break;
				case 2:
					switch (costIndex) {
						case 0:
						case 1:
						case 2:
							if (buyMode && costIndex != 0) {
								if (!isMultiplayer) {
									showNoAccountNotice();
								}
								break;
							} else if (placeCannon(cursor.posX, cursor.posY, costIndex)) {
								updateStatusText();
								if (bonusRound && stageIndex == 1) {
									if (!isLoaded && unitList.size() == 1) {
										queueDialog(strings.translate("T15"), alertScreen, 0, false, false);
										queueDialog(strings.translate("T16"), alertScreen, 0, false, false);
										break;
									}
								}
							}
							break;
						case 3:
							if (!buyMode) {
								clockSeconds += 10;
								if (activeSlots == 2) {
									findNextFreeSlot();
									launchAttack();
								} else {
									showStatus();
								}
								updateStatusText();
							}
							break;
						case 4:
							if (buyMode) {
								showNoAccountNotice();
								break;
							}
							showRestartPrompt();
							break;
						case 5:
							if (bonusRound) {
								if (unitList.size() == 0) {
									queueDialog(strings.translate("T17"), alertScreen, 0, false, true);
									showBuyMenu();
									break;
								}
							}
							endTurn();
							break;
					}
					break;
				case 3:
					actionHeld = false;
					if (!cursorMode) {
						nextPlayerSide();
						break;
					}
					if (!tryLaunch()) {
					}
					break;
				case 4:
					if (boardDirty) {
						Tower tower = (Tower) unitList.elementAt(nextTowerIndex);
						cursor.showTapAnimation = true;
						tower.aimAt(cursor.posX, cursor.posY);
						if (isMultiplayer) {
							// pack the unit index and its target tiles and pixel offsets for sending
							queuedShots++;
							commandQueue[bufferPos] = (byte) nextTowerIndex;
							bufferPos++;
							commandQueue[bufferPos] = tower.shot.leader.targetTileX;
							bufferPos++;
							commandQueue[bufferPos] = (byte) (tower.shot.leader.targetX - tower.shot.leader.targetTileX * 8);
							bufferPos++;
							commandQueue[bufferPos] = tower.shot.leader.targetTileY;
							bufferPos++;
							commandQueue[bufferPos] = (byte) (tower.shot.leader.targetY - tower.shot.leader.targetTileY * 8);
							bufferPos++;
							if (tower.type == 1) {
								for (int i = 0; i < 5; i++) {
									Follower follower = tower.shot.followers[i];
									commandQueue[bufferPos] = follower.targetTileX;
									bufferPos++;
									commandQueue[bufferPos] = (byte) (follower.targetX - (follower.targetTileX << 3));
									bufferPos++;
									commandQueue[bufferPos] = follower.targetTileY;
									bufferPos++;
									commandQueue[bufferPos] = (byte) (follower.targetY - (follower.targetTileY << 3));
									bufferPos++;
								}
							}
							if (queuedShots == activeTowerCount) {
								flushSendBuffer();
								queuedShots = 0;
							}
						}
						if (++nextTowerIndex == unitList.size()) {
							nextTowerIndex = 0;
						}
						selectNextTarget();
					}
					break;
				case 5:
					if (gateCharges[activeUnitId - 1] < 3) {
						launchAttack();
					}
					break;
				case 6:
					placeUnit();
					break;
				case 18:
					if (!isMultiplayer) {
						countdownOver();
					}
					break;
				case 20:
					setMessageLines(strings.translate("SPE"), 2);
					break;

				case 30:
				case 31:
				case 32:
					if (!fading) {
						countdownOver();
					}
					break;
			}
		}
		fireHeld = false;
	}

	public final void placeUnit() {
		if (!cursor.fits) return;

		Walker walker = new Walker(cursor.posX, cursor.posY, this, activeUnitId);
		Mover mover = walker;
		walker.playerNo = localPlayerNo;
		attackList.addElement(mover);
		allPieces.addElement(mover);
		effectList.addElement(mover);
		gateCharges[activeUnitId - 1]++;
		graphics.setClip(mover.left, mover.top, mover.width, mover.height);
		graphics.setColor(255, 0, 0);
		graphics.fillRect(mover.left, mover.top, 7, 7);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(mover.left, mover.top, 7, 7);
		money -= unitCosts[costIndex];
		updateStatusText();
		gameState = 2;
		cursor.posX = savedCursorX;
		cursor.posY = savedCursorY;
		if (money >= 50) {
			costIndex = 2;
			showBuyMenu();
			return;
		}
		if (money >= unitCosts[0]) {
			costIndex = 0;
			setMessageLines(strings.translate("WN1") + "\n" + unitCosts[0] + " $", 0);
			new RefreshThread(this).start();
			return;
		}
		endTurn();
	}

	private final void showBuyMenu() {
		switch (gameState) {
			case 2:
				actionHeld = false;
				do {
					costIndex++;
					if (!isMultiplayer && costIndex == 3) {
						costIndex++;
					}
					if (isMultiplayer && costIndex == 3 && activeSlots == 2) {
						findNextFreeSlot();
						if (gateCharges[activeUnitId - 1] == 3) {
							costIndex++;
						}
					}
					if (costIndex == 4 && (flagSet || isMultiplayer)) {
						costIndex++;
					}
					if (costIndex > endPhase) {
						costIndex = 0;
					}
				} while (money - unitCosts[costIndex] < 0);
				switch (costIndex) {
					case 0:
						setMessageLines(strings.translate("WN1") + "\n" + unitCosts[0] + " $", 0);
						Thread thread;
						(thread = new RefreshThread(this)).setPriority(1);
						thread.start();
						break;
					case 1:
						if (buyMode) {
							setMessageLines(strings.translate("WN2") + "\n" + strings.translate("FVO"), 0);
						} else {
							setMessageLines(strings.translate("WN2") + "\n" + unitCosts[1] + " $", 0);
							Thread thread2;
							(thread2 = new RefreshThread(this)).setPriority(1);
							thread2.start();
						}
						break;
					case 2:
						if (buyMode) {
							setMessageLines(strings.translate("WN3") + "\n" + strings.translate("FVO"), 0);
						} else {
							setMessageLines(strings.translate("WN3") + "\n" + unitCosts[2] + " $", 0);
							Thread thread3;
							(thread3 = new RefreshThread(this)).setPriority(1);
							thread3.start();
						}
						break;
					case 3:
						if (!isMultiplayer) {
							showBuyMenu();
						} else if (buyMode) {
							setMessageLines(strings.translate("WN4") + "\n" + strings.translate("FVO"), 0);
						} else {
							savedCursorX = cursor.posX;
							savedCursorY = cursor.posY;
							setMessageLines(strings.translate("WN4") + "\n" + 50 + " $", 0);
						}
						break;
					case 4:
						if (buyMode) {
							setMessageLines(strings.translate("WN5") + "\n" + strings.translate("FVO"), 0);
						} else {
							setMessageLines(strings.translate("WN5") + "\n" + 120 + " $", 0);
						}
						break;
					case 5:
						setMessageLines(strings.translate("QPP"), 0);
						break;
				}
				return;
			case 3:
				actionHeld = false;
				if (cursorMode) {
					nextPlayerSide();
					return;
				} else if (!tryLaunch()) {
					return;
				}
				break;
			case 4:
				cursor.tickDivisor = 3;
				return;
			case 5:
			case 6:
				gameState = 2;
				cursor.posX = savedCursorX;
				cursor.posY = savedCursorY;
				costIndex = 0;
				setMessageLines(strings.translate("WN1") + " " + unitCosts[0], 0);
				new RefreshThread(this).start();
				break;
		}
	}

	private final void moveCursorToTargetPlayerArea() {
		System.out.println("moveCursorToTargetPlayerArea() targetPlayerNo=" + activeUnitId);
		cursor.posX = (areaMinXs[activeUnitId - 1] + (areaMaxXs[activeUnitId - 1] - areaMinXs[activeUnitId - 1]) / 2) * 8;
		cursor.posY = (areaMinYs[activeUnitId - 1] + (areaMaxYs[activeUnitId - 1] - areaMinYs[activeUnitId - 1]) / 2) * 8;
	}

	private final void handleLeftSoftKey() {
		leftSoftPressed = false;
		if (isConnecting) {
			switch (gameMode) {
				case 3:
					synchronized (sessionLock) {
						if (isAborted) {
							if (gameState == 0) {
								submitRatingLoss();
								sendEndTurn();
								startMultiplayerGame();
							}
						} else {
							clearScreenPending = true;
							isConnecting = false;
							isQuitting = true;
						}
						connection.start();
					}
					break;
				case 9:
				case 10:
					if (gameMode == 9) {
						connector.scoreTable = "hts://TorriVex-single";
						if (isNameVisible) {
							connector.sendScoresFromRank(1, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
						} else {
							connector.sendScoresNearUser(playerName, -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
						}
					} else {
						connector.scoreTable = "hts://TorriVex-multi";
						if (isNameVisible) {
							connector.sendScoresFromRank(1, 10, "{p}. {un} - {s}", "", 0);
						} else {
							connector.sendScoresNearUser(playerName, -5, 10, "{p}. {un} - {s}", "", 0);
						}
					}
					isNameVisible = !isNameVisible;
					busy = true;
					clearMenuPending();
					pendingRequest = 4;
					updateSoftKeys();
					break;
				case 11:
				case 12:
				case 13:
				case 31:
					if (paused) {
						resetMenuView();
					}
					break;
				case 15:
				case 16:
					if (!autoPlay) {
						profileIndex = (byte) (highlightedEntry - 1);

						System.out.println("profileSelected=" + profileIndex);
						System.out.println("profileNames[profileSelected]=" + profileNames[profileIndex]);
						if (profilePasswords[profileIndex].equals("......")) {
							if (bonusTable[profileIndex][0] <= 0) {
								if (gameMode == 15) {
									midlet.showNameForm();
									break;
								}
								midlet.showLoginForm();
								break;
							}
						}
						showReplayPrompt();
					}
					break;
				case 19:
					if (buddyNames.length <= 30) {
						midlet.showAddBuddyForm();
						break;
					}
					queueOkDialog();
					break;
				case 24:
					clearMenuPending();
					sendInvites();
					break;
				case 33:
					if (!paused) {
						if (isMultiplayer && gameMode != 31) {
							changeScreen((byte) 31, (byte) 0, (byte) 0, (byte) 10);
						} else if (!isMultiplayer && gameMode != 11) {
							changeScreen((byte) 11, (byte) 0, (byte) 0, (byte) 10);
						}
						if (!isMultiplayer) {
							worldPaused = true;
						}
						paused = true;
						if (gameState == 30 || gameState == 31 || gameState == 32) {
							clearScreenPending = true;
						}
						if (offsetY > 0) {
							clearBottomStrip = true;
							break;
						}
					}
					break;
			}
		}
	}

	private final void handleRightSoftKey() {
		rightSoftPressed = false;
		if (isTickRunning) {
			goBack();
		}
	}

	public final void handleMessage(Object data, byte playerNo) {
		if (data instanceof byte[]) {
			byte[] bytes = (byte[]) data;
			if (bytes.length == 0) {
				return;
			}
			switch (bytes[0]) {
				case 0:
					if (delay == 16) {
						return;
					}
					loadGameState((byte[]) data, playerNo);
					synchronized (sessionLock) {
						alive[playerNo - 1] = true;
						if (playerReady[playerNo - 1]) {
							playerStatus[playerNo - 1] = 1;
							markPlayerDefeated(playerNo, false);
						} else {
							checkMatchOver();
						}
						if (delay != 16) {
							if (delay == 13 && activeSlots > 2) {
								renderMap();
							}
							if (!playerReady[playerNo - 1]) {
								playerStatus[playerNo - 1] = 2;
								markPlayerFinished(playerNo);
							}
							if (!playerReady[localPlayerNo - 1]) {
								markPlayerDone(playerNo);
								return;
							}
							renderMap();
						}
						return;
					}
				case 1:
					showWinners(bytes);
					resetTimer();
					return;
				case 2:
					int i = 1;
					while (i < bytes.length) {
						if (i + 4 >= bytes.length || bytes[i] < 0 || bytes[i] >= cannonsPerPlayer[playerNo - 1].size()) {
							return;
						}
						boolean hasMembers = ((Tower) cannonsPerPlayer[playerNo - 1].elementAt(bytes[i])).type == 1;
						if (hasMembers && i + 24 >= bytes.length) {
							return;
						}
						cityQueues[playerNo - 1].addElement(new Integer(bytes[i]));
						cityQueues[playerNo - 1].addElement(new Integer(bytes[i + 1] * 8 + bytes[i + 2]));
						cityQueues[playerNo - 1].addElement(new Integer(bytes[i + 3] * 8 + bytes[i + 4]));
						if (hasMembers) {
							i += 5;
							synchronized (playerLock) {
								for (int j = 0; j < 5; j++) {
									cityQueues[playerNo - 1].addElement(new Integer(bytes[i] * 8 + bytes[i + 1]));
									cityQueues[playerNo - 1].addElement(new Integer(bytes[i + 2] * 8 + bytes[i + 3]));
									i += 4;
								}
							}
						} else {
							i += 5;
						}
					}
					if (!playerReady[localPlayerNo - 1] || playerStatus[playerNo - 1] == 7) {
						return;
					}
					playerStatus[playerNo - 1] = 7;
					markPlayerFinished(playerNo);
					return;
				case 3:
					playerStatus[playerNo - 1] = 3;
					if (playerReady[localPlayerNo - 1]) {
						markPlayerFinished(playerNo);
						return;
					}
					playerEliminated[playerNo - 1] = true;
					checkReadyToStart();
					return;
				case 4:
					playerStatus[playerNo - 1] = 5;
					if (isLoaded) {
						markPlayerFinished(playerNo);
						return;
					}
					return;
				case 6:
					playerStatus[playerNo - 1] = 4;
					if (!playerReady[localPlayerNo - 1]) {
						completedRounds++;
						if (completedRounds == activeSlots) {
							roundOver = true;
							return;
						}
						return;
					}
					renderMap();
					markPlayerFinished(playerNo);
					return;
				case 7:
					connector.sendSkill(bestScore);
					connector.scoreTable = "hts://TorriVex-multi";
					connector.sendSubmitScore(bestScore - abortCount, (byte) 0, new String[0], "");
					abortCount = bestScore;
					queueDialog(playerNames[opponentPlayerNo() - 1] + " " + strings.translate("RE3"), dialog, 5, true, false);
					connection.end();
					resetTimer();
					return;
				case 8:
					playerStatus[playerNo - 1] = 10;
					markPlayerFinished(playerNo);
					if (!isAborted) {
						return;
					}

					hasPendingEnd = true;
					return;
				case 9:
					if (bytes.length < 2 || bytes[1] < 1 || bytes[1] > frozen.length) {
						return;
					}
					if (!frozen[bytes[1] - 1]) {
						dropPlayer(bytes[1]);
						return;
					}
					return;
				case 10:
					return;
				case 11:
					if (bytes.length < 2 || bytes[1] < 0 || bytes[1] >= messageTexts.length) {
						return;
					}
					handleChatMessage(playerNo, messageTexts[bytes[1]]);
					return;
				case 12:
					if (bytes.length > 1 && bytes[1] == localPlayerNo) {
						handleChatMessage(playerNo, strings.translate("TDB"));
						return;
					}
					return;
			}
			return;
		}
		return;
	}

	public final void clearMessages() {
		messageLines.removeAllElements();
		gameOver = false;
	}

	public final void dropPlayer(int playerNo) {
		synchronized (sessionLock) {
			frozen[playerNo - 1] = true;
			playerStatus[playerNo - 1] = 11;
			if (gameState != 0) {
				markPlayerFinished(playerNo);
				if (!playerReady[playerNo - 1]) {
					markPlayerDefeated(playerNo, true);
				}
				if (gameState == 19 && completedRounds == activeSlots) {
					roundOver = true;
				}
			} else if ((gameState == 0 && (gameMode == 3)) || gameMode == 30) {
				processRecords();
			}
			if (playerNo == localPlayerNo) {
				leaveSession(true);
			}
		}
	}

	public final void splitLines(String text, Vector lines) {
		String rest = text;
		int index = text.indexOf("\n");
		while (index != -1) {
			lines.addElement(rest.substring(0, index));
			index = (rest = rest.substring(index + 1)).indexOf("\n");
		}
		lines.addElement(rest);
	}

	public final void checkReadyToStart() {
		synchronized (sessionLock) {
			if (delay == 13) {
				boolean ready = true;
				for (int i = 0; i < playerCount; i++) {
					if (!playerEliminated[i] && !playerReady[i] && enabledTeams[i]) {
						ready = false;
					}
				}
				if (ready) {
					clearMessages();
					fadeValue = 0;
					gameState = 11;
					cursor.tickDivisor = 2;
					beginSession(1000, 1, (byte) 21);
				}
			}
		}
	}

	public final void startGlobalWar() {
		pendingRequest = 3;
		allowJoin = false;
		playerCount = 1;
		try {
			connector.sendPublicGame(4, 2, "GLOBAL_WAR");
			hasSentGlobalWar = true;
		} catch (IllegalStateException ex) {
			changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			return;
		}
		changeScreen((byte) 3, (byte) 0, (byte) 0, (byte) 10);
	}

    /**
     * Moves brightness at half the tick rate and bounces it between 0 and 255. For example, with
     * frameDelta 5 and a remainder of 0 it adds 2 and keeps 1, and the next 5-tick frame adds 3
     * and leaves 0.
     */
    public final void updateBrightness() {
        int ticks = (frameDelta + brightVelocity) / 2;
        brightVelocity += frameDelta - ticks * 2;
        if (brightRising) {
            brightness += ticks;
            // Hitting the top clamps to 255 and turns the direction round, so the next call starts
            // counting down.
            if (brightness > 254) {
                brightness = 255;
                brightRising = false;
                return;
            }
        } else {
            brightness -= ticks;
            if (brightness < 1) {
                brightness = 0;
                brightRising = true;
            }
        }
    }

    /**
     * Advances the screen fade at half the tick rate, as updateBrightness does, and calls
     * advanceStage once alpha reaches 0 on a fade-in or 255 on a fade-out.
     */
    public final void stepFade(int ticks) {
        int i = (ticks + fadeRemainder) / 2;
        fadeRemainder += ticks - i * 2;
        if (fadeIn) {
            alpha -= i;
            if (alpha <= 0) {
                alpha = 0;
                advanceStage();
                return;
            }
        } else {
            alpha += i;
            if (alpha >= 255) {
                alpha = 255;
                advanceStage();
            }
        }
    }

    /**
     * A fade-in starts fully covered (255) and counts down to 0.
     */
    private void startFadeIn() {
        fading = true;
        fadeIn = true;
        alpha = 255;
    }

    /**
     * A fade-out starts clear (0) and counts up to 255.
     */
    private void startFadeOut() {
        fading = true;
        fadeIn = false;
        alpha = 0;
    }

    /**
     * Builds the status line from missionType (1 to 5): a translated prefix, missionTarget, then a
     * translated suffix. Any other missionType gives an empty string, and in case 4 a missionUnitKind outside 0
     * to 2 leaves the suffix empty.
     */
    private String getMissionGoalText() {
        String goalText = "";
        switch (missionType) {
            case 1: {
                goalText = new StringBuffer().append(strings.translate("MI1")).append(" ").append(missionTarget).append(" ").append(strings.translate("MRO")).toString();
                break;
            }
            case 2: {
                goalText = new StringBuffer().append(strings.translate("MI5")).append(" ").append(missionTarget).append(" ").append(strings.translate("MI9")).toString();
                break;
            }
            case 3: {
                goalText = new StringBuffer().append(strings.translate("MI6")).append(" ").append(missionTarget).append(" ").append(strings.translate("CRE")).toString();
                break;
            }
            case 4: {
                String unitName = "";
                switch (missionUnitKind) {
                    case 0: {
                        unitName = strings.translate("WN1");
                        break;
                    }
                    case 1: {
                        unitName = strings.translate("WN2P");
                        break;
                    }
                    case 2: {
                        unitName = strings.translate("WN3P");
                        break;
                    }
                }
                goalText = new StringBuffer().append(strings.translate("MI7")).append(" ").append(missionTarget).append(" ").append(unitName).toString();
                break;
            }
            case 5: {
                goalText = new StringBuffer().append(strings.translate("MI2")).append(" ").append(missionTarget).append(" ").append(strings.translate("MI4")).toString();
                break;
            }
        }
        return goalText;
    }

    public final void queueCheatWarning() {
        DialogItem msg;
        (msg = new DialogItem()).text = strings.translate("\nOnline cheating is evil !\n\n");
        msg.leftLabel = strings.translate("Sir, yes, Sir!");
        msg.kind = 0;
        msg.renderer = dialog;
        dialogQueue.addElement(msg);
        // showCurrentDialog is called only when this entry is the sole one, that is when the queue
        // was empty before it was added.
        if (dialogQueue.size() == 1) {
            showCurrentDialog();
        }
    }

    // message[1] holds the number of winners, message[2..5] the rank of each of the four players
    public final void showWinners(byte[] message) {
        // Ranks are 1-based, and localPlayerNo is the local player's 1-based slot, so it is compared with
        // index + 1.
        byte noOfWinners = message[1];
        byte[] ranks = new byte[4];
        ranks[0] = message[2];
        ranks[1] = message[3];
        ranks[2] = message[4];
        ranks[3] = message[5];
        System.out.println(new StringBuffer().append("noOfWinners=").append(noOfWinners).toString());
        StringBuffer text;
        (text = new StringBuffer()).append(strings.translate("GAO"));
        text.append("\n");
        if (noOfWinners == 1) {
            int winnerId;
            // Scans for the player with rank 1; with one winner, that index names the winner.
            for (winnerId = 0; ranks[winnerId] != 1; winnerId++) {}
            if (winnerId + 1 == localPlayerNo) {
                text.append(strings.translate("YWI"));
            } else {
                text.append(new StringBuffer().append(playerNames[winnerId]).append(" ").append(strings.translate("ITW")).toString());
            }
        } else {
            text.append(strings.translate("DRW"));
        }
        System.out.println(text.toString());
        text.append("\n\n");
        // The outer loop walks ranks 1 to 4 and the inner loop walks players, so lines come out in
        // rank order and tied players share a number. For ranks {2,1,4,3} the order is player 1,
        // player 0, player 3, player 2, and a rank outside 1 to 4 is never listed.
        int rank = 1;
        while (rank <= 4) {
            int j = 0;
            while (j < 4) {
                if (rank == ranks[j]) {
                    text.append(new StringBuffer().append(rank).append(". ").append(playerNames[j]).append("  ").append(scores[j]).toString());
                    text.append("\n");
                }
                ++j;
            }
            ++rank;
        }
        DialogItem msg;
        // The other button label is used only when the local player is the single rank-1 winner;
        // on a draw everyone gets the plain label.
        if (ranks[localPlayerNo - 1] == 1 && noOfWinners == 1) {
            (msg = new DialogItem()).leftLabel = strings.translate("CC6");
        } else {
            (msg = new DialogItem()).leftLabel = strings.translate("OK");
        }
        msg.extraText = null;
        msg.text = strings.translate(text.toString());
        msg.renderer = dialog;
        msg.selectedButton = 0;
        msg.kind = 29;
        msg.centered = true;
        msg.alignTop = true;
        enqueueDialog(msg);

    }

    /**
     * winnerNo 1 or 2 names the winning slot, and any other value is treated as a draw.
     * computeRating gets mode 2 when the winner is the current unit, 0 when the winner is
     * another slot, and 1 on a draw.
     */
    public final void showOutcome(int winnerNo, boolean b) {
        delay = 16;
        StringBuffer text;
        // The old bestKills is saved before it is overwritten, so the summary can show it as "old
        // => new".
        int opponentOldRating  = this.bestKills;
        (text = new StringBuffer()).append(strings.translate("GAO"));
        text.append("\n");
        if (winnerNo == 1 || winnerNo == 2) {
            if (winnerNo == localPlayerNo) {
                text.append(strings.translate("YWI"));
            } else {
                text.append(new StringBuffer().append(playerNames[winnerNo - 1]).append(" ").append(strings.translate("ITW")).toString());
            }
            if (opponentPlayerNo() == winnerNo) {
                this.bestKills = computeRating(this.bestKills, bestScore, 2);
            } else {
                this.bestKills = computeRating(this.bestKills, bestScore, 0);
            }
        } else {
            text.append("DRAW!");
            this.bestKills = computeRating(this.bestKills, bestScore, 1);
        }
        text.append("\n\n");
            text.append(strings.translate("LEA"));
            text.append("\n\n");
            // The local line shows bestScore => abortCount, while the opponent line below uses
            // opponentPlayerNo() - 1 as its index into playerNames.
            text.append(new StringBuffer().append(playerName).append(": ").append(bestScore).append(" => ").append(abortCount).toString());
            text.append("\n");
            text.append(new StringBuffer().append(playerNames[opponentPlayerNo() - 1]).append(": ").append(opponentOldRating).append(" => ").append(this.bestKills).toString());
        DialogItem msg;
        if (localPlayerNo == winnerNo) {
            (msg = new DialogItem()).leftLabel = strings.translate("CC6");
        } else {
            (msg = new DialogItem()).leftLabel = strings.translate("OK");
        }

        msg.extraText = null;
        msg.text = strings.translate(text.toString());
        msg.renderer = dialog;
        msg.selectedButton = 0;
        msg.kind = 30;
        msg.centered = true;
        msg.alignTop = true;
        enqueueDialog(msg);
    }

    /**
     * Dispatch table keyed on gameState and fade direction. In state 30 a fade-in starts round
     * mode 3 and a fade-out shows the score. In state 31 a fade-in starts round mode 5, and a
     * fade-out either ends the game or advances the turn and then finishes the round. In state 32
     * a fade-in starts round mode 5 and a fade-out starts the battle. In any other state the only
     * effect is that fading is cleared.
     */
    private void advanceStage() {
        // Cleared before dispatching, so the fade counts as finished even if a handler below
        // starts something new.
        fading = false;
        if (gameState == 30 && fadeIn) {
            startCountdown(3, false);
            return;
        }
        if (gameState == 30 && !fadeIn) {
            clearMessages();
            clearScreenPending = true;
            checkHighscore();
            return;
        }
        if (gameState == 31 && fadeIn) {
            startCountdown(5, false);
            // The extra dialog appears only in a bonus round, on stage 1, while bonusCount is
            // exactly 1.
            if (bonusRound && stageIndex == 1 && bonusCount == 1) {
                queueDialog(strings.translate("T32"), alertScreen, 0, false, false);
            }
            return;
        }
        if (gameState == 31 && !fadeIn) {
            clearMessages();
            clearScreenPending = true;
            // The win check comes first, so advanceTurn and finishRound run only when the game
            // continues.
            if (isGoalReached()) {
                showGameOver();
                return;
            }
            advanceTurn();
            finishRound();
            return;
        }
        if (gameState == 32 && fadeIn) {
            startCountdown(5, false);
            if (bonusRound && !hasShownHint) {
                queueDialog(new StringBuffer().append(strings.translate("MAC")).append("\n").append(strings.translate("T26")).toString(), alertScreen, 0, false, true);
            }
        } else if (gameState == 32 && !fadeIn) {
            advanceRound();
            startBattle();
        }
    }

    /**
     * Converts ticks to animation steps at 1 per divisor ticks, carrying the remainder; for
     * example, divisor 2, ticks 7 and accumulator 0 give 3 steps and leave 1. Nothing changes on a
     * call that yields 0 steps.
     */
    public final void updateAnimation(int ticks) {
        int i = (ticks + accumulator) / divisor;
        accumulator += ticks - i * divisor;
        if (i > 0) {
            if (animMode == 2) {
                // isSpawning picks the direction: a fade toward 0 when it is true, toward 255 when
                // it is false. performPendingAction fires once when the end is reached.
                if (isSpawning) {
                    fadeValue -= i;
                    if (fadeValue <= 0) {
                        fadeValue = 0;
                        performPendingAction();
                    }
                } else {
                    fadeValue += i;
                    if (fadeValue >= 255) {
                        fadeValue = 255;
                        performPendingAction();
                    }
                }
                return;
            } else if (animMode == 1) {
                if (isSpawning) {
                    overlayInset += i;
                    overlaySize += i;
                    // Width and height are clamped on their own, because they may reach their
                    // limits on different frames; dispatch waits until both have reached the full
                    // tile size.
                    if (overlayInset >= halfScreenWidth) {
                        overlayInset = halfScreenWidth;
                    }
                    if (overlaySize >= halfScreenHeight) {
                        overlaySize = halfScreenHeight;
                    }
                    if (overlayInset == halfScreenWidth && overlaySize == halfScreenHeight) {
                        transitionRunning = false;
                        performPendingAction();
                    }
                } else {
                    overlayInset -= i;
                    overlaySize -= i;
                    if (overlayInset <= 0) {
                        overlayInset = 0;
                    }
                    if (overlaySize <= 0) {
                        overlaySize = 0;
                    }
                    // In the shrinking case both values must reach 0 before transitionRunning is cleared and
                    // the next state is dispatched.
                    if (overlayInset == 0 && overlaySize == 0) {
                        transitionRunning = false;
                        performPendingAction();
                    }
                }
            }
        }
    }

    /**
     * Steps back through the entries of menuLabels[gameMode] and wraps from 1 to the last index, so
     * index 0 is never selected; with 4 entries, going back from 1 gives 3.
     */
    public final void selectPrevious() {
        highlightedEntry--;
        if (highlightedEntry < 1) {
            highlightedEntry = (byte) (menuLabels[gameMode].length - 1);
        }
        // Resets the pulse to full so the newly chosen entry starts fully lit.
        brightness = 255;
        applyPhaseRules();
        if (isLoggedIn) {
            clearScreenPending = true;
        }
    }

    /**
     * Steps forward and wraps from the last index back to 1, mirroring selectPrevious.
     */
    public final void selectNext() {
        highlightedEntry++;
        if (highlightedEntry > menuLabels[gameMode].length - 1) {
            highlightedEntry = 1;
        }
        brightness = 255;
        applyPhaseRules();
        if (isLoggedIn) {
            clearScreenPending = true;
        }
    }

    public final void updateIdle(int ticks) {
        // Each one-shot key flag is cleared before it is handled, so each press acts only once.
        // autoPlay decides whether a key moves the menu selection or scrolls.
        if (upPressed) {
            upPressed = false;
            if (!autoPlay) {
                selectPrevious();
            } else {
                scrollUp();
            }
        }
        if (downPressed) {
            downPressed = false;
            if (!autoPlay) {
                selectNext();
            } else {
                scrollDown();
            }
        }
        if (leftPressed) {
            leftPressed = false;
            if (autoPlay) {
                toggleMenuStateReset();
            }
        }

        if (rightPressed) {
            rightPressed = false;
            if (autoPlay) {
                toggleMenuState();
            }
        }
        if (fireHeld) {
            fireHeld = false;
            if (!autoPlay) {
                handleSelect();
            } else {
                handleDialogAction();
            }
        }
        // These two flags are not cleared here, so their handlers run on every frame for as long
        // as they stay set.
        if (leftSoftPressed) {
            handleLeftSoftKey();
        }

        if (rightSoftPressed) {
            handleRightSoftKey();
        }
        // Once more than three default delays (150 ms at the default of 50) have passed since
        // lastRepeatTime, animStep moves on and cycles 0 to 7.
        if (currentTime - lastRepeatTime > repeatInterval * 3) {
            lastRepeatTime = System.currentTimeMillis();
            if (++animStep == 8) {
                animStep = 0;
            }
        }
        if (autoStart && !worldPaused) {
            moveScroller(ticks);
            // walk the marker around the edges of the content area
            switch (demoWalkDirection) {
                case 0: {
                    if (cursor.posY < mapPixelHeight - halfScreenHeight) {
                        cursor.posY += cursor.takeTicks(ticks);
                    } else {
                        cursor.posY = mapPixelHeight - halfScreenHeight;
                        demoWalkDirection = 2;
                    }
                    break;
                }
                case 2: {
                    if (cursor.posX > halfScreenWidth) {
                        cursor.posX -= cursor.takeTicks(ticks);
                    } else {
                        cursor.posX = halfScreenWidth;
                        demoWalkDirection = 4;
                    }
                    break;
                }
                case 4: {
                    if (cursor.posY > halfScreenHeight) {
                        cursor.posY -= cursor.takeTicks(ticks);
                    } else {
                        cursor.posY = halfScreenHeight;
                        demoWalkDirection = 6;
                    }
                    break;
                }
                case 6: {
                    if (cursor.posX < mapPixelWidth - halfScreenWidth) {
                        cursor.posX += cursor.takeTicks(ticks);
                    } else {
                        cursor.posX = mapPixelWidth - halfScreenWidth;
                        demoWalkDirection = 0;
                    }
                    break;
                }
            }
        }
    }

    // Moves the view toward the marker, faster the closer it is, clamped to the content bounds
    public final void moveScroller(int ticks) {
        // The view aims to keep the marker one tile in from its left and top edges. Ticks per
        // pixel are maxTicks divided by the distance, with a floor of 4, so a distant marker is
        // followed faster: a distance of 10 gives 50 ticks per pixel, while 250 gives 2, raised to
        // 4.
        int deltaX = cursor.posX - scrollX - halfScreenWidth;
        int deltaY = cursor.posY - scrollY - halfScreenHeight;
        try {
            if (deltaX != 0) {
                speedX = maxTicks / Math.abs(deltaX);
                if (speedX != 0) {
                    if (speedX < 4) {
                        speedX = 4;
                    }
                    // Same carry scheme as the other timers: with 40 ticks and speed 50, the first
                    // frame moves 0 pixels and keeps 40, and the next moves 1 and keeps 30.
                    lastEventId = (ticks + remainderX) / speedX;
                    remainderX += ticks - lastEventId * speedX;
                }
            } else {
                speedX = 100;
            }
            if (deltaY != 0) {
                speedY = maxTicks / Math.abs(deltaY);
                if (speedY != 0) {
                    if (speedY < 4) {
                        speedY = 4;
                    }
                    cacheCounter = (ticks + remainderY) / speedY;
                    remainderY += ticks - cacheCounter * speedY;
                }
            } else {
                speedY = 100;
            }
        } catch (RuntimeException ex) {
        }
        if (deltaX > 0) {
            scrollX += lastEventId;
            // mapPixelWidth acts as the content width here, so scrollX stays between 0 and mapPixelWidth -
            // screenWidth.
            if (scrollX > mapPixelWidth - screenWidth) {
                scrollX = mapPixelWidth - screenWidth;
            }
        }
        if (deltaX < 0) {
            scrollX -= lastEventId;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
        if (deltaY > 0) {
            scrollY += cacheCounter;
            // scrollY is held between 0 and mapPixelHeight - screenHeight, so the view never shows
            // space below the content.
            if (scrollY > mapPixelHeight - screenHeight) {
                scrollY = mapPixelHeight - screenHeight;
            }
        }
        if (deltaY < 0) {
            scrollY -= cacheCounter;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
    }

    /**
     * Runs the action for the highlighted entry (highlightedEntry) on the current page (gameMode). A
     * pending lastMessage takes priority on every page except 3 when autoAlpha is off: the message
     * is shown instead of the menu action, and highlightedEntry is left unchanged.
     */
    public final void handleSelect() {
        if (!autoAlpha && lastMessage != null && gameMode != 3) {
            // On page 14 in buyMode the pending message is replaced by the no-account notice.
            if (buyMode && (gameMode == 14)) {
                showNoAccountNotice();
            } else {
                queueDialog(lastMessage, alertScreen, 0, true, false);
            }
        } else {
            // Each case is a page number, and the inner switch picks the entry; unhandled pages or
            // entries do nothing apart from resetting highlightedEntry.
            switch (gameMode) {
                case 0:
                    switch (highlightedEntry) {
                        case 1:
                            // The reset runs after changeScreen, so page 1 is already current when
                            // the game state is cleared.
                            changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
                            resetGameState();
                            break;
                        case 2:
                            changeScreen((byte) 4, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 3:
                            changeScreen((byte) 6, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 4:
                            // In buyMode this entry asks the platform to open an external page and
                            // only logs a failure; otherwise it shows the translated "HAB" text.
                            if (buyMode) {
                                try {
                                    midlet.platformRequest("http://mobile-portal.example/wap/index.wml");
                                } catch (Exception ex) {
                                    System.out.println("Wap link exception: " + ex.toString());
                                }
                            } else {
                                queueDialog(strings.translate("HAB"), alertScreen, 0, true, false);
                            }
                            break;
                        case 5:
                            // the game loop ends this pass, then ends the MIDlet
                            quitting = true;
                            break;
                    }
                    break;
                case 1:
                    switch (highlightedEntry) {
                        case 1:
                            changeScreen((byte) 16, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 2:
                            changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
                            // Queues five help dialogs in order over page 1; each later one pairs
                            // a heading key with its help text.
                            queueDialog(strings.translate("HM1"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("GRM") + "\n" + strings.translate("HM2"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("GRD") + "\n" + strings.translate("HM3"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("INB") + "\n" + strings.translate("HM4"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("HM5"), alertScreen, 0, false, false);
                            break;
                    }
                    break;
                case 2:
                    switch (highlightedEntry) {
                        case 1:
                            startGlobalWar();
                            break;
                        case 2:
                            startRankedDuel();
                            break;
                        case 3:
                            // Inviting a buddy first resets the game and enables joining, so the
                            // invite starts from a clean state.
                            resetMatch();
                            allowJoin = true;
                            inviteBuddy();
                            break;
                        case 4:
                            changeScreen((byte) 19, (byte) 0, (byte) 0, (byte) 10);
                            // buddyListRequested stays true until the reply, so reopening page 19
                            // meanwhile does not send the request again.
                            if (!buddyListRequested) {
                                connector.sendGetBuddyList();
                                buddyListRequested = true;
                            }
                            pendingRequest = 4;
                            break;
                        case 5:
                            changeScreen((byte) 8, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
                case 3:
                    switch (highlightedEntry) {
                        case 1:
                            // Entry 1 on page 3 acts only when autoAlpha is on; the opening check
                            // already skips the message path for page 3, so nothing else happens
                            // here.
                            if (autoAlpha) {
                                changeScreen((byte) 30, (byte) 0, (byte) 0, (byte) 10);
                                queueSendConfirm();
                            }
                    }
                    break;
                case 4:
                    switch (highlightedEntry) {
                        case 1:
                            // Continuing with a profile chooses the current slot again as page 15
                            // does, only when a slot is selected and not the "......" marker;
                            // otherwise it goes to profile selection on page 15.
                            if (profileIndex >= 0 && !profileNames[profileIndex].equals("......")) {
                                chooseSinglePlayerProfile();
                            } else {
                                changeScreen((byte) 15, (byte) 0, (byte) 0, (byte) 10);
                            }
                            break;
                        case 2:
                            changeScreen((byte) 15, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 3:
                            changeScreen((byte) 7, (byte) 0, (byte) 0, (byte) 10);
                            showHighscoreTable(formatScoreboard(), 3);
                            break;
                        case 4:
                            // The key help text is built from translated labels joined with fixed
                            // key names, each line giving one key pair joined by the translated
                            // "OR".
                            queueDialog(strings.translate("HSP") + "\n" + strings.translate("KF1") + " - " + "Cursor" + " " + strings.translate("OR") + " " + "F" + "\n" + strings.translate("KF2") + " - " + "O" + " " + strings.translate("OR") + " " + "Q", alertScreen, 0, false, false);
                            break;
                    }
                    break;
                case 6:
                    switch (highlightedEntry) {
                        case 1:
                            // Toggles between 0 and 1; updateOptionLabels then refreshes the option
                            // texts to match the new value.
                            if (soundMode == 1) {
                                soundMode = 0;
                            } else {
                                soundMode = 1;
                                audio.play(1);
                            }
                            updateOptionLabels();
                            break;
                        case 2:
                            cursorMode = !cursorMode;
                            updateOptionLabels();
                            // Reopening page 6 rebuilds its layout with the changed option labels;
                            // the sound toggle above does not reopen the page.
                            changeScreen((byte) 6, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 3:
                            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
                case 8:
                    switch (highlightedEntry) {
                        case 1:
                            startSingle();
                            break;
                        case 2:
                            changeScreen((byte) 10, (byte) 0, (byte) 0, (byte) 10);
                            pendingRequest = 4;
                            // The session string is set before sendScoresNearUser so the request goes to
                            // the multiplayer session, and busy marks the request as pending for
                            // goBack.
                            connector.scoreTable = "hts://TorriVex-multi";
                            connector.sendScoresNearUser(playerName, -5, 10, "{p}. {un} - {s}", "", 0);
                            busy = true;
                            break;
                    }
                    break;
                case 11:
                    switch (highlightedEntry) {
                        case 1:
                            // The confirmation is shown whenever there is no dialog entry (currentDialog) or its
                            // state is anything other than 1; in state 1 nothing happens.
                            if (currentDialog == null) {
                                showYesNoConfirm();
                            } else if (currentDialog.kind != 1) {
                                showYesNoConfirm();
                            }
                            break;
                        case 2:
                            changeScreen((byte) 12, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
                // Page 12 holds test actions that change score, money, troop states and speed
                // directly; most return to the menu view with resetMenuView.
                case 12:
                    switch (highlightedEntry) {
                        case 1:
                            startCountdown(0, true);
                            resetMenuView();
                            break;
                        case 2:
                            addBounty(500, false);
                            resetMenuView();
                            break;
                        case 3:
                            clockSeconds += 50;
                            // Stores the new total as text in clockText, e.g. 60 + 50 gives "110".
                            clockText = (new Integer(clockSeconds)).toString();
                            break;
                        case 4:
                            spawnTanks();
                            break;
                        case 5:
                            noMissionCheck = !noMissionCheck;
                            setMessageLines("cheatNoMissionCheck " + noMissionCheck, 3);
                            break;
                        case 6:
                            gameFinished = !gameFinished;
                            // The toggle flips gameFinished and then applies either markTroopsDone
                            // or assignDefaultStates, showing a status line for each.
                            if (gameFinished) {
                                markTroopsDone();
                                setMessageLines("ALL CANNONS HIGH SPEED", 2);
                            } else {
                                assignDefaultStates();
                                setMessageLines("ALL CANNONS NORMAL SPEED", 2);
                            }
                            break;
                        case 7:
                            addScore(5000);
                            break;
                        case 8:
                            showGameOver();
                            resetMenuView();
                            break;
                        case 9:
                            Bomb bomb;
                            // Sets state 3 on every element of armies, each read as a Bomb.
                            for (int i = 0; i < GameCanvas.armies.size(); i++) {
                                bomb = (Bomb) GameCanvas.armies.elementAt(i);
                                bomb.state = 3;
                            }
                            break;
                    }
                    break;
                case 14:
                    switch (highlightedEntry) {
                        // Each entry pairs a starting mission with a difficulty; the last two are
                        // blocked by the no-account notice in buyMode.
                        case 1:
                            startDifficulty = 0;
                            startMission(0);
                            break;
                        case 2:
                            startDifficulty = 0;
                            startMission(1);
                            break;
                        case 3:
                            if (buyMode) {
                                showNoAccountNotice();
                            } else {
                                startDifficulty = 1;
                                startMission(5);
                            }
                            break;
                        case 4:
                            if (buyMode) {
                                showNoAccountNotice();
                            } else {
                                startDifficulty = 2;
                                startMission(9);
                            }
                            break;
                    }
                    break;
                case 15:
                    // highlightedEntry is counted from 1, so entry 1 selects profile slot 0.
                    profileIndex = (byte) (highlightedEntry - 1);
                    if (!profileNames[profileIndex].equals("......")) {
                        chooseSinglePlayerProfile();
                    } else {
                        midlet.showNameForm();
                    }
                    break;
                case 16:
                    profileIndex = (byte) (highlightedEntry - 1);
                    // On the multiplayer profile page the fixed cheat name is not logged in;
                    // queueCheatWarning is shown instead, and every other slot goes through
                    // selectProfile with cheats switched off.
                    if (profileNames[profileIndex].equals("[Ch3AT0R!]")) {
                        queueCheatWarning();
                    } else {
                        selectProfile();
                        cheatEnabled = false;
                    }
                    break;
                case 20:
                    switch (highlightedEntry) {
                        case 1:
                            pendingRequest = 4;
                            changeScreen((byte) 21, (byte) 0, (byte) 0, (byte) 10);
                            connector.scoreTable = "hts://TorriVex-single";
                            // Same join request as startSingle, but for the selected buddy slot;
                            // the format string includes the level field only for the single
                            // session.
                            connector.sendScoresNearUser(buddyNames[buddySlot], -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
                            busy = true;
                            break;
                        case 2:
                            pendingRequest = 4;
                            changeScreen((byte) 22, (byte) 0, (byte) 0, (byte) 10);
                            connector.scoreTable = "hts://TorriVex-multi";
                            connector.sendScoresNearUser(buddyNames[buddySlot], -5, 10, "{p}. {un} - {s}", "", 0);
                            busy = true;
                            break;
                        case 3:
                            changeScreen((byte) 23, (byte) 0, (byte) 0, (byte) 10);
                            queueDeleteConfirm();
                            break;
                    }
                    break;
                case 31:
                    switch (highlightedEntry) {
                        case 1:
                            System.out.println("Game.menuSelection() ingameOptions item 1 infoqueuesize before: " + dialogQueue.size());
                            changeScreen((byte) 13, (byte) 0, (byte) 0, (byte) 10);
                            queueSendPrompt();
                            break;
                        case 2:
                            autoPlay = true;
                            if (currentDialog == null) {
                                showYesNoConfirm();
                            } else if (currentDialog.kind != 1) {
                                showYesNoConfirm();
                            }
                            break;
                        case 3:
                            changeScreen((byte) 12, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
            }
            // Resets the highlight to the first entry after any menu action, including actions
            // that did not change the page.
            highlightedEntry = (byte) 1;
        }
    }

    /**
     * Plays under the filled single-player slot profileIndex: its name, password and cheat flag,
     * then the mission page 14. Page 15 calls it for the chosen slot, Start game for the current
     * one.
     */
    private final void chooseSinglePlayerProfile() {
        playerName = profileNames[profileIndex];
        password = profilePasswords[profileIndex];
        // Cheat menus are enabled only when the stored name equals this exact
        // fixed string; updateGameMenus runs for every non-empty slot with the flag
        // already set.
        cheatEnabled = playerName.equals("[Ch3AT0R!]");
        updateGameMenus();
        changeScreen((byte) 14, (byte) 0, (byte) 0, (byte) 10);
    }

    /**
     * Logs in with the selected multiplayer profile when both its name and password are set and
     * the connector accepts them. An empty slot opens the login form, and any other failure queues
     * the load dialog. resetGameState runs first in all three cases.
     */
    private final void selectProfile() {
        System.out.println("mpProfileSelected()");
        resetGameState();
        if ((!profileNames[profileIndex].equals("......")) && (!profilePasswords[profileIndex].equals("......")) && (connector.isPasswordValid(profileNames[profileIndex], profilePasswords[profileIndex]))) {
            playerName = profileNames[profileIndex];
            password = profilePasswords[profileIndex];
            logIn();
        } else if (profileNames[profileIndex].equals("......")) {
            midlet.showLoginForm();
        } else {
            queueLoadDialog();
        }
    }

    /**
     * Opens waiting page 9 and sends a join request for the single-player session under the
     * current player name, marking it busy until answered.
     */
    private final void startSingle() {
        changeScreen((byte) 9, (byte) 0, (byte) 0, (byte) 10);
        pendingRequest = 4;
        connector.scoreTable = "hts://TorriVex-single";
        connector.sendScoresNearUser(playerName, -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
        busy = true;
    }

    /**
     * Returns to in-game page 33 with both pause flags cleared. clearBottomStrip is set only while offsetY
     * is positive.
     */
    public final void resetMenuView() {
        paused = false;
        worldPaused = false;
        changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);
        clearMenuPending();
        if (offsetY > 0) {
            clearBottomStrip = true;
        }
    }

    /**
     * Leaves the current page. Each case may set previousPage to a fixed parent page, run side effects,
     * or turn off the page change (showPrevious) or the pending-state clear (clearPending). Pages
     * without a case, or cases that leave previousPage alone, return to the page saved by the last
     * changeScreen. applyPhaseRules always runs last.
     */
    public final void goBack() {
        pendingRequest = 0;
        boolean showPrevious = true;
        boolean clearPending = true;
        switch (gameMode) {
            case 0:
                previousPage = 0;
                break;
            case 1:
                previousPage = 0;
                break;
            case 2:
                // Backing out of page 2 asks for confirmation instead of leaving, so no page
                // change or pending clear happens here.
                queueRelogConfirm();
                clearPending = showPrevious = false;
                break;
            case 3:
                clearPending = showPrevious = false;
                showConfirmLeave();
                break;
            case 4:
                previousPage = 0;
                break;
            case 6:
                previousPage = 0;
                // Leaving the options page saves the settings; a failure shows the error dialog
                // but still returns to page 0.
                try {
                    saveSettings();
                } catch (Exception ex) {
                    queueDialog(strings.translate("ERR") + "\n" + strings.translate("ESD"), dialog, 0, true, false);
                }
                break;
            case 7:
                previousPage = 4;
                break;
            case 8:
                previousPage = 2;
                break;
            case 9:
                pendingRequest = 0;
                previousPage = 8;
                // Backing out of a waiting page while a join is still busy counts one more retry
                // under the lock; the page change happens whatever the busy state.
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                }
                break;
            case 10:
                pendingRequest = 0;
                previousPage = 8;
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                }
                break;
            case 14:
                previousPage = 4;
                break;
            case 15:
                previousPage = 4;
                break;
            case 16:
                previousPage = 1;
                break;
            case 17:
                synchronized (lock) {
                    // Acts only while no session is active; it turns the client state off and goes
                    // back to 16, or, if scores were being awaited, to page 0 as logged out. With
                    // an active session, previousPage keeps the page saved by changeScreen.
                    if (!isSessionActive) {
                        ClientState.setActive(false);
                        System.out.println("menuback() MENU_PAGE_MAIN_LOGGING_IN");
                        if (!awaitingScores) {
                            previousPage = 16;
                        } else {
                            awaitingScores = false;
                            previousPage = 0;
                            isLoggedIn = false;
                        }
                    }
                }
                break;
            case 19:
                previousPage = 2;
                pendingRequest = 0;
                break;
            case 20:
                previousPage = 19;
                // Page 20 turns autoPlay on but turns off clearPending, so the pending state is
                // kept on the way back to 19.
                autoPlay = true;
                clearPending = false;
                break;
            case 21:
                previousPage = 20;
                pendingRequest = 0;
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                    // For the listed currentDialog kinds, backing out also clears the pending menu
                    // state and turns autoPlay off.
                    switch (currentDialog.kind) {
                        case 8:
                        case 9:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 43:
                            clearMenuPending();
                            autoPlay = false;
                            break;
                    }
                }
                break;
            case 22:
                previousPage = 20;
                pendingRequest = 0;
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                    switch (currentDialog.kind) {
                        case 8:
                        case 9:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 43:
                            clearMenuPending();
                            autoPlay = false;
                            break;
                    }
                }
                break;
            case 24:
                synchronized (lock) {
                    previousPage = 2;
                    // The abort is counted only if the global war request was already sent.
                    if (hasSentGlobalWar) {
                        abortsCount++;
                    }
                }
                break;
            case 25:
                previousPage = 19;
                clearMenuPending();
                showNoBagNotice();
                clearPending = false;
                break;
            case 28:
                synchronized (lock) {
                    clearPending = false;
                    isAborted = false;
                    previousPage = 2;
                    pendingRequest = 0;
                    resetMatch();
                    // The abort path depends on progress: with no earlier abort only a retry is
                    // counted, with an invite pending the room is left, after the global war
                    // request an abort is counted, and otherwise the client quits. The game is
                    // reset first in every case.
                    if (abortCount == 0) {
                        linkRetries++;
                    } else if (invitePending) {
                        connector.sendAbortMatchmaking();
                        abortMatchmaking = true;
                        System.out.println("menuBack() MENU_PAGE_MAIN_RANKED_GAME Game Abortion über abortMatchmaking()");
                    } else if (hasSentGlobalWar) {
                        abortsCount++;
                        System.out.println("menuBack() MENU_PAGE_MAIN_RANKED_GAME Game Abortion noOfGameAborts: " + abortsCount);
                    } else {
                        connection.disconnect();
                        System.out.println("menuBack() MENU_PAGE_MAIN_RANKED_GAME Game Abortion per quit()");
                    }
                }
                break;
            case 29:
                previousPage = 0;
                break;
            case 30:
                System.out.println("menuback() MENU_PAGE_MAIN_LOBBY_CHAT");
                previousPage = 3;
                break;
            case 32:
                previousPage = 2;
                break;
            case 33:
                previousPage = 34;
                break;
            case 34:
                previousPage = 33;
                break;
        }
        // Pending state is cleared only when autoPlay is on and the case did not turn off
        // clearPending.
        if (autoPlay && clearPending) {
            clearMenuPending();
        }
        if (showPrevious) {
            // return to the page stored by the last changeScreen call
            changeScreen(previousPage, previousAlign, previousPlacement, previousSpacing);
        }
        applyPhaseRules();
    }

    /**
     * Appends one line to the shared log, without any length limit.
     */
    public final  void addLogLine(String text) {
        invitationList.addElement(text);
    }

    /**
     * Switches to menu page page with alignment align, vertical placement placement and row
     * spacing spacingPercent (a percentage). The outgoing values are saved first for goBack. It
     * then lays out the entries and applies per-page flags. Any exception stops the remaining
     * steps without being reported.
     */
    public final void changeScreen(byte page, byte align, byte placement, byte spacingPercent) {
        try {
            // remember the current page so goBack can return to it
            previousPage = gameMode;
            previousAlign = pageAlign;
            previousPlacement = pagePlacement;
            previousSpacing = pageSpacing;
            gameMode = page;
            pageAlign = align;
            pagePlacement = placement;
            pageSpacing = spacingPercent;
            // A new page always starts with its first entry highlighted and no messages.
            highlightedEntry = (byte) 1;
            clearMessages();
            applyPhaseRules();

            // lay out the menu entries on the 240 pixel high screen
            int dY;
            // Spare height is split evenly per entry and scaled by pageSpacing percent. With
            // lineHeight 20, five labels and pageSpacing 10: spacing 240 - 100 = 140, dY 28, gap 28 *
            // 10 / 100 = 2, listHeight 4 * (2 + 20) = 88.
            int spacing = 240 - menuLabels[gameMode].length * lineHeight;
            dY = spacing / menuLabels[gameMode].length;
            rowGap = dY * pageSpacing / 100;
            listWidth = 0;
            listHeight = (menuLabels[gameMode].length - 1) * (rowGap + lineHeight);
            for (int i = 1; i < menuLabels[gameMode].length; i++) {
                int w = dialog.measureWidth(menuLabels[gameMode][i]);
                if (w > listWidth) {
                    listWidth = w;
                }
            }
            // Alignment 1 places the list at the left margin. Alignment 0 centres it on x 160, so
            // a list 100 wide with a margin of 0 gives listBoxX 160 - 50 - 0 = 110. Other values
            // keep the previous listX.
            if (align == (byte) 1) {
                listX = listMargin;
                listBoxX = 0;
                listAnchor = 20;
            } else {
                if (align == (byte) 0) {
                    int centerX = 160;
                    listX = centerX;
                    listBoxX = listX - (listWidth >> 1) - listMargin;
                    listAnchor = 17;
                }
                // Placement 0 centres vertically on y 120 (88 high gives listY 76), 4 puts it one
                // line above the bottom margin, 3 puts it at the top margin. Other values keep the
                // previous listY.
                switch (placement) {
                    case 0:
                        listY = 120 - (listHeight >> 1);
                        break;
                    case 4:
                        listY = 240 - lineHeight - listMargin;
                        break;
                    case 3:
                        listY = listMargin;
                        break;
                }
            }
            updateSoftKeys();
            // An active session locks input before the per-page rules run. Pages 11, 12, 13, 31
            // and 34, and page 33 for most info types, then unlock it again.
            if (isSessionActive) {
                clearScreenPending = true;
            }
            if (offsetY > 0) {
                clearTopStrip = true;
            }
            switch (gameMode) {
                case 0:
                case 1:
                case 7:
                case 16:
                    isNameVisible = true;
                    break;
                case 3:
                    // applyPhaseRules runs a second time here, after the layout, for the lobby
                    // page, which also locks input and sets clockSeconds to 60.
                    applyPhaseRules();
                    clearScreenPending = true;
                    clockSeconds = 60;
                    countdownRunning = true;
                    break;
                case 11:
                case 12:
                case 13:
                case 31:
                    clearScreenPending = false;
                    break;
                case 17:
                    clearScreenPending = true;
                    break;
                case 19:
                case 24:
                    selectedUnits[0] = -1;
                    selectedUnits[1] = -1;
                    selectedUnits[2] = -1;
                    break;
                case 33:
                    // Opening page 33 hides the status view of the local side (host or guest),
                    // while page 34 below shows it.
                    if (isMultiplayer) {
                        isScoreTableShown = false;
                    } else {
                        isStatsPanelShown = false;
                    }
                    if (offsetY > 0) {
                        clearBottomStrip = true;
                    }
                    switch (gameState) {
                        case 2:
                            switch (costIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // costIndex picks both the label key and the cost; costIndex 2
                                    // shows the "WN3" text and unitCosts[2] followed by " $".
                                    setMessageLines(strings.translate("WN" + (costIndex + 1)) + "\n" + unitCosts[costIndex] + " $", 0);
                                    break;
                                case 5:
                                    setMessageLines(strings.translate("QPP"), 0);
                                    break;
                            }
                            break;
                        case 5:
                            // activeUnitId is counted from 1, so it indexes gateCharges and
                            // playerNames at activeUnitId - 1; a value of 3 adds the "MTR" line.
                            if (gateCharges[activeUnitId - 1] == 3) {
                                setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3 + "\n" + strings.translate("MTR"), 0);
                            } else {
                                setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3, 0);
                            }
                            break;
                        case 6:
                            setMessageLines(strings.translate("DTR"), 0);
                            break;
                    }
                    // Input stays locked on page 33 only for info types 30, 31 and 32; every other
                    // type unlocks it.
                    if (gameState != 30 && gameState != 31 && gameState != 32) {
                        clearScreenPending = false;
                    } else {
                        clearScreenPending = true;
                    }
                    break;
                case 34:
                    if (isMultiplayer) {
                        isScoreTableShown = true;
                    } else {
                        isStatsPanelShown = true;
                    }
                    if (offsetY > 0) {
                        clearBottomStrip = true;
                    }
                    clearScreenPending = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Header parts are drawn only when gameState is 0. After that, if autoPlay is false, the menu
     * entries of menuLabels[gameMode] are drawn as a list.
     */
    public final void drawPlayerMenu(Graphics g) {   // draw in game player-menu (per demand) , also draws popup menus

        if (gameState == 0) {
            // if connected, draw connection status
            if (((isLoggedIn && playerName != null) && (gameMode != 3 || (gameMode == 3 && !autoPlay)))
                    ||  (gameMode == 14 && !autoPlay && playerName != null))
            {
                dialog.drawString(g, playerName, 320, lineHeight, 24);
            }

            if (gameMode == 3 && !autoPlay) {
                // iconImage is a strip of square frames as tall as the image. Offset 0 shows the
                // first frame and offset -avatarSize shows the second. With a height of 16, player
                // 2's row starts at y = 16 + lineHeight.
                int avatarSize = (iconImage.getHeight());
                int yBase = lineHeight;
                try {
                    for (byte i = 1; i <= playerCount; i++) {
                        String myFields = "P" + i + ": " + playerNames[i - 1];

                        // Black text drawn one pixel right and down serves as a shadow under the
                        // colored name drawn after it.
                        g.setColor(0);
                        g.drawString(myFields, (avatarSize ) + 4, (avatarSize * (i - 1)) + yBase + 1,
                                20);

                        // The clip is limited to one avatar square so only the chosen frame of the
                        // strip appears.
                        g.setClip(0, (avatarSize * (i - 1)) + yBase, avatarSize, avatarSize);
                        // A player counts as live when the slot has an actor number, the team is
                        // enabled and the player is not frozen. Live players get the first frame
                        // and the bright color; others get the second frame and the border color.
                        if (slotActors[i - 1] != 0 && enabledTeams[i - 1]&& !frozen[i-1]) {
                            g.drawImage(iconImage, 0, (avatarSize * (i - 1)) + yBase,
                                    20);
                            g.setColor(activeColors[i - 1]);
                        } else {
                            g.drawImage(iconImage, 0 - avatarSize, (avatarSize * (i - 1)) + yBase,
                                    20);
                            g.setColor(borderColors[i - 1]);
                        }
                        // The full-screen clip is restored before the colored name is drawn to the
                        // right of the avatar.
                        g.setClip(0, 0, 320, 240);
                        g.drawString(myFields, avatarSize + 3, (avatarSize * (i - 1)) + yBase,
                                20);
                    }

                } catch (RuntimeException ex) {
                }

                // Bottom panel two lines tall (128 is 0x000080), with centered yellow status text
                // (anchor 17 = TOP|HCENTER).
                g.setColor(128);
                g.fillRect(0, bottomBarY, 320, lineHeight * 2);

                g.setColor(255, 255, 0);
                if (isQuitting) {
                    dialog.drawString(g, strings.translate("PWT"), 160, bottomBarY,
                            17);
                } else if (connected && connection.state == 1) {
                    if (activeSlots == 1) {
                        dialog.drawString(g, strings.translate("WAI"), 160, bottomBarY,
                                17);
                    } else if (activeSlots >= 2 && activeSlots < 4
                            && localPlayerNo == currentMap) {
                        dialog.drawString(g, strings.translate("SOW") + "...", 160, bottomBarY,
                                17);
                    } else if (localPlayerNo != 1) {
                        dialog.drawString(g, strings.translate("WT4") + " " + playerNames[currentMap - 1],
                                160, bottomBarY, 17);
                    } else if (localPlayerNo == 1 && connectedPlayers == 4) {
                        dialog.drawString(g, strings.translate("STG") + "...", 160,
                                bottomBarY, 17);
                    }
                } else if (connected && connection.state != 1) {
                    if (isConnecting)
                        dialog.drawString(g, strings.translate("STG") + "...", 160,
                                bottomBarY, 17);
                    else
                        dialog.drawString(g, strings.translate("PWT"), 160, bottomBarY,
                                17);

                } else if (!connected) {
                    dialog.drawString(g, strings.translate("PWT"), 160, bottomBarY,
                            17);
                }

                // The animated status icon appears only while offline or while the session is in
                // state 1.
                if ((!connected)
                        || (connected && connection.state == 1)) {
                    drawStatusIcon(g);
                }
            }

            // In modes other than 3, pendingRequest values 1 to 4 each choose a status key for the
            // bottom panel. Other values leave text null.
            if ((gameMode != 3) && (pendingRequest != 0)) {
                String text = null;
                switch (pendingRequest) {
                case 1:
                    text = strings.translate("LGI");
                    break;
                case 2:
                    text = strings.translate("LGO");
                    break;
                case 3:
                    text = strings.translate("WAI");
                    break;
                case 4:
                    text = strings.translate("PWT");
                    break;
                default:
                    break;
                }
                g.setColor(128);
                g.fillRect(0, bottomBarY, 320, lineHeight << 1);
                g.setColor(255, 255, 0);
                dialog.drawString(g, text, 160, bottomBarY,
                        17);

                drawStatusIcon(g);
            }

            // The title is element 0 of the mode's label row.
            if (gameMode != 3 || autoPlay == true)
            {
                dialog.drawString(g, menuLabels[gameMode][0], 160, hudY,
                        17);
            }

        }

        // During autoPlay the menu list is never drawn, even when drawPlayerMenu is called because
        // paused is set.
        if (autoPlay == true)
            return;

        int t;

        int x = listX;
        int y = listY;

        // The box is drawn only when the mode has entries besides its title. Its width is
        // listWidth plus twice listMargin, so 100 and 8 give 116.
        if (menuLabels[gameMode].length > 1) {
            backdrop.fillPentagon(g, listBoxX, listY, listWidth + (listMargin * 2), listHeight, 0,
                    120);

            g.setColor(16777215);

            g.drawRect(listBoxX, listY, listWidth + (listMargin * 2), listHeight);
        }
        switch (pagePlacement) {
        case 0:
        case 3:
            // entries listed top down
            for (t = 1; t < menuLabels[gameMode].length; t++)
            {
                String label = strings.translate(menuLabels[gameMode][t]);

                // The highlight is always centered on x 160, whatever listX is. A 60-pixel entry
                // gets a backdrop at x 130 that is 61 wide.
                if (t == highlightedEntry)
                {
                   drawBackdrop(g, 160 - (dialog.measureWidth(label) >> 1), y, dialog
                            .measureWidth(label) + 1, lineHeight);
                }

                dialog.drawString(g, label, x, y, listAnchor);
                // Each row steps down by rowGap + lineHeight.
                y += rowGap + lineHeight;
            }
            break;
        case 4:
            // entries listed bottom up
            for (t = menuLabels[gameMode].length - 1; t >= 1; t--)
            {
                String label = strings.translate(menuLabels[gameMode][t]);

                if (t == highlightedEntry)
                {
                    drawBackdrop(g, 160 - (dialog.measureWidth(label) >> 1), y, dialog
                            .measureWidth(label) + 1, lineHeight);
                }

                dialog.drawString(g, strings.translate(menuLabels[gameMode][t]), x, y, 20);
                y -= rowGap + lineHeight;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Draws one 16x16 frame centered on x 160. Each animStep shifts the strip 16 pixels left, so
     * step 2 draws it at x 120 and its third frame shows through the clip.
     */
    public final void drawStatusIcon(Graphics g) {
        g.setClip(152, statusIconY, 16, 16);

        g.drawImage(cannonImage, 152 - (animStep * 16), statusIconY, 20);
        g.setClip(0, 0, 320, 240);

    }

    /**
     * playerNo is 1-based, from 1 to 4. The idle counter is cleared and the timer reloaded to 60.
     */
    public final void resetPlayerTimer(int playerNo) {
        idleSeconds[playerNo - 1] = 0;
        playerTimer[playerNo - 1] = 60;
    }

    /** Handle player events */
    public final void handleEvent(int eventType, java.util.Hashtable data) {
        // Any incoming event clears eventBusy.
        eventBusy = false;
        switch (eventType) {

        // Activate is handled only while the session is in state 1. Player records are refreshed,
        // and an aborted session restarts once exactly two slots are active.
        case 0: {
            synchronized (playerLock) {
                if (connection != null && connection.state == 1) {
                    ((Integer) data.get("ActorNr")).intValue();

                    processRecords();

                    if (isAborted && activeSlots == 2) {
                        System.out.println("EV_ACTIVATE noOfActivePlayers == 2 neutronGame.start()");
                        connection.start();
                    }
                }
            }
            return;
        }

        case 1:
            return;

        case 2: {
            synchronized (playerLock) {
                // The actor number is mapped to a slot. -1 means the actor is in no slot, and the
                // quit is then ignored.
                byte playerNo = findPlayerNumber((byte) ((Integer) data.get("ActorNr")).intValue());

                System.out.println("eventAction - EV_QUIT from Player " + playerNo);

                if (playerNo != -1)
                {
                    // A quit during a running match (state 2, delay not 16) sets the player's
                    // status to 8 and the score to 0. The player is then marked defeated if not
                    // yet ready, or finished otherwise.
                    if (connection != null && connection.state == 2 && delay != 16) {
                    	playerStatus[playerNo - 1] = 8;
                        setScore(playerNo, 0);
                        if (playerReady[playerNo - 1] == false)
                            markPlayerDefeated(playerNo, true);
                        else {
                            if (playerStatus[playerNo - 1] != 11)
                                markPlayerFinished(playerNo);
                        }
                    } else if (connection != null
                            && (connection.state == 3
                                    || connection.state == 1 ||
                            delay == 16)) {
                        // Outside a running match the quit is only announced, with a different key
                        // for a disabled team when the local player is player 1.
                        if (isAborted) {
                            queueDialog(playerNames[playerNo - 1] + " "
                                    + strings.translate("LTG"), dialog,
                                    4, true, false);
                        } else if (enabledTeams[playerNo - 1] == false && localPlayerNo == 1) {
                            queueDialog(playerNames[playerNo - 1] + " "
                                    + strings.translate("IN3"), dialog,
                                    4, true, false);
                        } else if (enabledTeams[playerNo - 1])
                            queueDialog(playerNames[playerNo - 1] + " "
                                    + strings.translate("LTG"), dialog,
                                    4, true, false);
                        // In modes 3 and 30 the slot's name becomes the "......" placeholder
                        // before records are reprocessed, and invitations close when connectedPlayers is 1
                        // and nothing more is awaited.
                        if (gameMode == 3
                                || gameMode == 30) {
                            if (inviteMode == true) {
                                System.out.println("player: " + playerNames[playerNo - 1]
                                        + " removed from Invitation List: "
                                        + removeInvite(playerNames[playerNo - 1])
                                        + " List size: " + invitationList.size());
                                playerNames[playerNo - 1] = "......";
                                processRecords();

                                if (invitationList.size() == 0 && connectedPlayers == 1) {
                                    closeSession();
                                }
                            } else {
                                playerNames[playerNo - 1] = "......";      // EV_QUIT
                                processRecords();
                                if (connectedPlayers == 1 && connection.state == 3)
                                    closeSession();
                            }

                        }

						// The next paint() clears the screen to black and resets the pending
						// redraw flags.
						clearScreenPending = true;
                    }
                }
            }
            return;
        }

        case 3: {
            ((Integer) data.get("ActorNr")).intValue();
            return;
        }

        case 4: {
            synchronized (playerLock) {
                byte actorNo = (byte) ((Integer) data.get("ActorNr")).intValue();
                byte playerNo = findPlayerNumber(actorNo);

                // Without an abort, the game starts unless delay is 18. After an abort it starts
                // only if not yet cleared, or if cleared and the event came from another player
                // while on the menu layer.
                if (!(isAborted)) {
                    if (delay != 18) {
                        isQuitting = false;
                        startMultiplayerGame();
                    }
                } else if (!cleared || (cleared && playerNo != localPlayerNo && gameState == 0))
                {
                    startMultiplayerGame();
                    hasPendingEnd = true;
                    if (!cleared) {
                        // The cost of the current unit's actor sets bestKills. submitRatingLoss() then
                        // sends the change in resources before the result dialog is queued.
                        bestKills = connection.ratingAt(slotActors[opponentPlayerNo() - 1]);
                        submitRatingLoss();
                        queueDialog(strings.translate("MFO") + "\n"
                                + playerNames[opponentPlayerNo() - 1] + " - "
                                + bestKills, dialog,
                                8, true, false);
                        alertPlayer();
                    } else {
                        queueReconnectPrompt();
                    }
                }
            }
            return;
        }

        case 5: {
            synchronized (playerLock) {
                byte actorNo = (byte) ((Integer) data.get("ActorNr")).intValue();

                // On join, playerCount grows only while allowJoin is false.
                if (!allowJoin)
                    playerCount++;

                processRecords();

                // The slot is looked up after processRecords(), then its idle timer is reset and
                // the local side is marked active.
                byte playerNo = findPlayerNumber(actorNo);
                resetPlayerTimer(playerNo);  // EV_JOIN
                resetLocalTimer(); // EV_JOIN

                if (connectedPlayers == 2) {
                    alertPlayer();
                }
            }
            return;
        }

        // chat message from a player
        case 7: {
            byte fromPlayerNo = findPlayerNumber((byte) ((Integer) data.get("ActorNr")).intValue());
            resetPlayerTimer(fromPlayerNo);
            String msgText = (String) data.get("Data");

            handleChatMessage(fromPlayerNo, msgText);
            return;
        }

        case 8: {
            byte fromPlayerNo = findPlayerNumber((byte) ((Integer) data.get("ActorNr")).intValue());
            resetPlayerTimer(fromPlayerNo);

            Object payload = data.get("Data");

            handleMessage(payload, fromPlayerNo);
            return;
        }

        // The casts fix the payload types: NumOnline is an Integer, NumBudOn is a Byte, and Skill
        // is an Integer.
        case 50: {

            if (gameMode == 2) {
                queueDialog(strings.translate("LGD") + "\n" + "\n"
                        + strings.translate("POL")
                        + " "
                        + ((Integer) data.get("NumOnline")).intValue()
                        + "\n"
                        + strings.translate("BOL")
                        + " "
                        + ((Byte) data.get("NumBudOn")).byteValue(), dialog,
                        0, true, false);
            }

            // A Skill of zero or below sends room state 600 and a start request with value 600 and
            // no names.
            if (((Integer) data.get("Skill")).intValue() <= 0) {
                connector.sendSkill(600);
                connector.scoreTable = "hts://TorriVex-multi";
                connector.sendSubmitScore(600L, (byte) 0, new String[0], "");
            }

            break;
        }

        case 51: {
            String currIrcId = (String) data.get("ASID");
            // With delay 0 and no session, a prompt for the inviting user is queued. Otherwise the
            // ASID is answered straight away through sendDecline.
            boolean noActiveGame = delay == 0 & connection == null;
            if (noActiveGame) {
                queueInfoPrompt((String) data.get("Username"), currIrcId);
                alertPlayer();
                return;
            }
            connector.sendDecline(currIrcId);
            return;
        }

        case 52: {
                            synchronized (lock) {
                                invitePending = false;

                                // While matchmaking is being aborted, only the first match is
                                // answered and flags the abort as done; later ASIDs are kept in
                                // pendingAsid. Without an abort, the room name is sent instead.
                                if (abortMatchmaking) {
                                    System.out.println("EV_MATCH abortMatchmaking = true");
                                    if (matchmakingAborted)
                                        pendingAsid = (String) data.get("ASID");
                                    else {
                                        connector.sendDecline((String) data.get("ASID"));
                                        abortMatchmaking = false;
                                        matchmakingAborted = true;
                                        pendingAsid = null;
                                    }
                                } else {
                                    connector.sendJoin((String) data.get("ASID"));
                                    hasSentGlobalWar = true;
                                }
                            }

            return;
        }

        // Event codes not listed are ignored.
        default:
            break;
        }
    }

    /**
     * Every message is first added to the chat log under the sender's name. fromPlayerNo is
     * 1-based.
     */
    public final void handleChatMessage(byte fromPlayerNo, String msgText) {
        addChatMessage(playerNames[fromPlayerNo - 1], msgText);

        // During autoPlay, an info screen of type 10 or 35 is closed by the message and replaced
        // by screen 13 or 30. Other types leave the screen as it is.
        if (autoPlay == true) {

            System.out.println("Game.eventaction() txtmsg infoSActive: " + autoPlay + "iFtype: " + currentDialog.kind  );

            if (currentDialog.kind == 10) {
                paused = false;
                changeScreen((byte) 13, (byte) 0, (byte) 0, (byte) 10);
                clearMenuPending();
                return;
            }
            if (currentDialog.kind == 35) {
                changeScreen((byte) 30, (byte) 0, (byte) 0, (byte) 10);
                queueSendConfirm();
                clearMenuPending();
                return;
            }

        } else {
            // In mode 3 the message shows as message lines with argument 5. Elsewhere it becomes a
            // notification for the 0-based slot.
            if (gameMode == 3) {
                setMessageLines(playerNames[fromPlayerNo - 1] + ": "
                        + msgText, 5);
                return;
            }
            showNotification(fromPlayerNo - 1, msgText);
        }
    }

    /**
     * Vibrates through the backdrop for 2000 ms and plays sound 1 only when soundMode is 1.
     */
    public final void alertPlayer() {
        backdrop.vibrate(2000);
        if (soundMode == 1) {
            audio.play(1);
        }
    }

    /**
     * The old total is kept in bestScore and only the change is sent. A total of 100 that
     * computeRating raises to 130 sends 30.
     */
    public final void submitRatingLoss() {
        bestScore = abortCount;
        abortCount = computeRating(abortCount, bestKills, 0);

        connector.scoreTable = "hts://TorriVex-multi";
        connector.sendSubmitScore(abortCount - bestScore, (byte) 0, new String[0], "");
    }

    public final void paint(Graphics g) {

        // Until setupDone is set, only a black screen with the centered background (anchor 3 =
        // HCENTER|VCENTER) and any error banner is drawn.
        if (!(setupDone)) {
            if (logoImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setClip(0, 0, 320, 240);
                g.drawImage(logoImage, 160, 120, 3);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
            }
            if (errorState != 0) {
                drawBanner(g);
            }
            return;
        }

        currentGraphics = g;

        // A fade wipes the whole screen and cancels the strip clears and the one-shot scene
        // redraw.
        if (clearScreenPending) {
            currentGraphics.setColor(0);
            currentGraphics.setClip(0, 0, 320, 240);
            currentGraphics.fillRect(0, 0, 320, 240);
            clearScreenPending = redrawScenePending = clearTopStrip = clearBottomStrip = false;
        } else {
            // These clear black strips offsetY tall at the top or bottom edge. With offsetY 20
            // that is rows 0 to 19 or rows 220 to 239. Each flag lasts one frame.
            if (clearTopStrip) {
                clearTopStrip = false;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 320, offsetY);
            }

            if (clearBottomStrip) {
                clearBottomStrip = false;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 240 - offsetY, 320, offsetY);
            }
        }

        // With delay neither 0 nor 16, the scene is redrawn every frame while input is allowed and
        // autoPlay is off. Otherwise it is redrawn once when redrawScenePending is set.
        if ((delay != 0) && (delay != 16)) {
            try {
                if (autoPlay == false && allowInput == true) {
                    drawScene(currentGraphics);
                } else if (redrawScenePending == true) {
                    redrawScenePending = false;

                    drawScene(currentGraphics);
                }
            } catch (RuntimeException ex) {
            }
            currentGraphics.setClip(0, 0, 320, 240);
            // HUD line: clockText centered, the local player's difficulty label at the right for
            // non-hosts, hudText at the left.
            if (clockShown)
                dialog.drawString(currentGraphics, clockText, 160, hudY,
                        17);
            if (!isMultiplayer)
                dialog.drawString(currentGraphics, difficultyLabels[localPlayerNo - 1],
                        320, hudY,  24);
            dialog.drawString(currentGraphics, hudText, 0, hudY,
                    20);
        } else {
            // With delay 0 or 16, the scene is drawn unless in mode 3, autoPlay, scene disabled or
            // worldPaused.
            if (gameMode != 3 && autoPlay != true
                    && isNameVisible == true
                    && worldPaused == false) {
                drawScene(currentGraphics);
            }
        }

        if (transitionRunning) {
            switch (animMode) {
            // Four black rectangles leave an open window centered on the screen. overlayInset
            // 40 and overlaySize 30 leave x 120 to 199 and y 90 to 149 visible.
            case 1:
                // black frame around a centered open window
                currentGraphics.setColor(0);
                currentGraphics.setClip(0, 0, 320, 240);
                currentGraphics.fillRect(0, 0, 320, 120 - overlaySize);
                currentGraphics.fillRect(0, 120 - overlaySize, 160 - overlayInset, overlaySize << 1);
                currentGraphics.fillRect(160 + overlayInset, 120 - overlaySize, 320 - (160 - overlayInset),
                        overlaySize << 1);
                currentGraphics.fillRect(0, 120 + overlaySize, 320, 120 - overlaySize);
                break;
            case 2:
                // Mode 2 covers the whole screen with one backdrop overlay whose strength comes
                // from fadeValue.
                backdrop.fillPentagon(currentGraphics, 0, 0, 320, 240, 0, fadeValue);
                break;
            default:
                break;
            }
        }

        // The menu layer is drawn on the menu screen, or in game while paused.
        if (gameState == 0 || paused) {

            drawPlayerMenu(currentGraphics);
        }

        // During autoPlay, the dialog is always drawn but the message list only on the menu
        // layer.
        if (autoPlay == true) {

            paintInfoScreen(currentGraphics);
            if (gameState == 0 && gameOver)
                paintMessageList(currentGraphics);
        } else if (gameOver) {
            paintMessageList(currentGraphics);
        }

        if (chatPending) {
            drawNotifications(currentGraphics);
        }

        // Score panels appear only in game and not paused: host panels by isScoreTableShown or
        // cooldownActive, the others' panel by isStatsPanelShown.
        if (gameState != 0 && !paused) {
            if (isMultiplayer) {

                if (isScoreTableShown)
                    paintScoreTable(currentGraphics);
                else if (cooldownActive)
                    paintPlayerStats(currentGraphics);
            } else if (isStatsPanelShown)
                drawStatsPanel(currentGraphics);
        }

        currentGraphics.setClip(0, 0, 320, 240);
        currentGraphics.setFont(font);

        // Shadowed text: black one pixel up, then white one pixel right, at the bottom-left
        // corner. backLabel uses the same scheme at the bottom-right corner.
        if (isConnecting) {
            currentGraphics.setColor(0);
            currentGraphics.drawString(statusText, 0, 240 - fontHeight - 1,
                    20);

            currentGraphics.setColor(16777215);
            currentGraphics.drawString(statusText, 0 + 1, 240 - fontHeight,
                    20);
        }

        if (isTickRunning) {
            currentGraphics.setColor(0);
            currentGraphics.drawString(backLabel, 319, 240 - fontHeight - 1,
                    24);
            currentGraphics.setColor(16777215);
            currentGraphics.drawString(backLabel, 320, 240 - fontHeight, 24);
        }

        // The banner is drawn after everything else, so it stays on top.
        if (errorState != 0) {
            drawBanner(currentGraphics);
        }

        // Debug view 1 dims the screen, lists debugLines bannerHeight apart, and shows free memory
        // at the top right and fps at the top left. View 2 shows only sleepTime,
        // centered on a black box.
        if (turnState == 1) {
            currentGraphics.setClip(0, 0, 320, 240);
            backdrop.fillPentagon(currentGraphics, 0, 0, 320, 240 , 0, 100);
            currentGraphics.setColor(255, 255, 255);
            for (int i = 0; i < debugLines.size(); i++) {
                currentGraphics.drawString((String) debugLines
                        .elementAt(i), 0,
                        i * bannerHeight, 20);
            }
            currentGraphics.setColor(255, 0, 0);
            currentGraphics.setFont(font);

            currentGraphics.drawString(new Long(midlet.runtime.freeMemory())
                    .toString(), 320, 0, 24);
            currentGraphics.drawString(new Integer(fps)
                    .toString(), 0, 0, 20);
        } else if (turnState == 2) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(150, 0, 20, fontHeight);

            currentGraphics.setColor(65280);
            currentGraphics.drawString(new Long(sleepTime).toString(), 160, 0,
                    17);
        }
    }

        /**
         * Linear search over the first playerCount slots of slotActors. With {5, 9, 0, 0}, actor
         * 9 gives player 2. An unknown actor gives -1.
         */
        public final byte findPlayerNumber(int actorNo) {
            for (byte i = 0; i < playerCount; i++)
                if (slotActors[i] == actorNo)
                    return (byte) (i + 1);

            return -1;
        }

    /**
     * Panel at x 1, y 120, screenWidth - 2 wide and five font lines tall, with a black border one
     * pixel outside it. The rows are level and stage count, status text, balance and captures.
     */
    public final void drawStatsPanel(Graphics g) {
        int w = screenWidth - 2;
        int h = 5 * fontHeight;

        backdrop.fillPentagon(g, 1, 120, w, h, 0, 120);
        g.setColor(0);
        g.drawRect(0, 119, w + 1, h + 1);

        g.setColor(16777215);
        g.drawString(strings.translate("LVL") + " " + stageIndex + " , "
                + strings.translate("SIE") + " " + bonusCount, 160, 120,
                17);
        int y = 120 + fontHeight;

        g.drawString(getMissionGoalText(), 160, y, 17);
        y += fontHeight;

        // The balance is credits minus captureBase. A non-negative value gets an explicit plus: 50
        // and 30 show "+20". A negative value carries its own sign: 20 and 30 show "-10".
        if ((credits - captureBase) >= 0) {
            g.drawString(strings.translate("BAL")
                    + " : +" + (credits - captureBase), 160, y, 17);
        } else {
            g.drawString(strings.translate("BAL") + " : "
                    + (credits - captureBase), 160, y, 17);
        }
        y += fontHeight;

        g.drawString(
                strings.translate("MI9") + " : "
                        + capturesSoFar, 160, y, 17);
    }

    // -- GUI methods --
    // animated score panel
    public final void paintScoreTable(Graphics g) {
        // Works in two passes over the enabled players. The first finds the widest status label,
        // name and value text, so every row lines up in fixed columns. The second draws each row.
        // Columns run name, value, label from left to right, ending flush at 320 - offsetX.
        String label;
        int factor,maxNameWidth=0,maxLabelWidth=0,maxValueWidth=0;
        int i;
        
        int points = font.stringWidth(blankText);

        g.setFont(font);

        for (i = 0; i < playerCount; i++) {
            // players not playing are not shown
            if (enabledTeams[i]) {

                label = getLabelForKey(playerStatus[i]);

                // compute maximum label width, seconds count or difficulty and player name width.
                factor = font.stringWidth(label);
                int c = font.stringWidth(playerNames[i]);
                int valueWidth;

                if (idleSeconds[i] < 30) {
                    valueWidth = font.stringWidth(difficultyLabels[i]);
                } else {
                    valueWidth = font.stringWidth(Integer.toString(playerTimer[i]));
                }

                if (maxValueWidth<valueWidth)
                    maxValueWidth=valueWidth;

                if (maxNameWidth<c)
                    maxNameWidth= c ;

                if (maxLabelWidth<factor)
                    maxLabelWidth= factor ;
            }
        }

        // left edge of the panel
        int labelx = 320 - offsetX -maxLabelWidth - maxNameWidth-points*2 -maxValueWidth -1;

        // top edge of the panel
        int labely = 240 - offsetY - (connectedPlayers+1) * fontHeight;

        // Example: offsetX 10, widest label 40, name 50, value 20, padding 4. Then labelx =
        // 320-10-40-50-8-20-1 = 191, panelWidth = 118, labelsX = 270 and valuesX = 246.
        // Names end at 242, values start at 246, and labels start at 270 and end by 310.
        int panelWidth = maxLabelWidth + maxNameWidth + maxValueWidth + points*2;

        int labelsX = (320 - offsetX - maxLabelWidth);
        int valuesX = (labelsX-points-maxValueWidth);

        // cursorIndex only grows, so it keeps the largest such edge seen across frames.
        if (labelx-points > cursorIndex)
            cursorIndex = labelx-points;

        // translucent panel background
        backdrop.fillPentagon(g, labelx,labely, panelWidth, connectedPlayers * fontHeight, 0, 120);


        // frame the background
        g.setColor(0);
        // The outline sits one pixel outside the panel on every side; the panel spans connectedPlayers
        // rows ending one fontHeight above 240 - offsetY.
        g.drawRect(labelx-1, labely-1, panelWidth+1, connectedPlayers * fontHeight + 1);

        int rowOffset = 0;

        for (i = 0; i < playerCount; i++) {
            if (enabledTeams[i]) {

                // Rows stack upward from the bottom: y = 240 - offsetY - (i + 2 - rowOffset) *
                // fontHeight, where rowOffset counts the disabled players already passed. Example
                // with fontHeight 12, offsetY 0 and player 1 disabled: player 0 lands at 216 and
                // player 2 at 240 - 3*12 = 204, taking player 1's row.
                label = getLabelForKey(playerStatus[i]);

                // skipped players do not take a row
                int visualHeight = (240 - offsetY - (i+2 - rowOffset) * fontHeight);

                // draw the player name with a shadow
                g.setColor(0);
                // Each text is drawn twice, black at the target point and then in colour one pixel
                // up and left, which gives a drop shadow.
                g.drawString(playerNames[i], valuesX-points, visualHeight, Graphics.TOP | Graphics.RIGHT);
                g.setColor(activeColors[i]);
                g.drawString(playerNames[i], valuesX-points-1, visualHeight-1, Graphics.TOP | Graphics.RIGHT);


                // Below 30 idleSeconds, the white difficulty label fills the value column. Otherwise a
                // red timer is shown only for other players who are not ready, and the column
                // stays empty for the local player.
                if (idleSeconds[i] < 30) { 

                    g.setColor(0);
                    g.drawString(difficultyLabels[i], valuesX, visualHeight, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x00ffffff);
                    g.drawString(difficultyLabels[i], valuesX-1, visualHeight-1, Graphics.TOP | Graphics.LEFT);
                } else if (i+1 != localPlayerNo && !playerReady[i]) {				

                    String p = new Integer(playerTimer[i]).toString();

                    g.setColor(0);
                    g.drawString(p, valuesX, visualHeight, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x00ff0000);
                    g.drawString(p, valuesX-1, visualHeight-1, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(0);
                g.drawString(blankText, valuesX, visualHeight, Graphics.TOP | Graphics.RIGHT);

                g.drawString(blankText, labelsX, visualHeight, Graphics.TOP | Graphics.RIGHT);

                // draw the player label	
                g.setColor(0);
                
                g.drawString(label, labelsX, visualHeight, Graphics.TOP | Graphics.LEFT);
                g.setColor(activeColors[i]);
                g.drawString(label, labelsX-1, visualHeight-1, Graphics.TOP | Graphics.LEFT);
                
            } else {
                // Counting skipped players keeps the enabled rows contiguous.
                ++rowOffset;
            }
        }
    }

    // static score panel
    public final void paintPlayerStats(Graphics g) {
        String state;
        // Lists each player with a positive cooldowns entry, right-aligned at 320 - offsetX: the
        // status label sits at the edge with the name and " : " just to its left. Rows use the
        // score panel's bottom-up formula but do not close gaps for skipped players.
        int factor, sI=0;

        g.setFont(font);
        
        for (sI = 0; sI < playerCount; sI++) {
            if(cooldowns[sI]>0){
                state = getLabelForKey(playerStatus[sI]);

                // compute label width
                factor = font.stringWidth(state);

                // draw the player name
                g.setColor(0);
                g.drawString(playerNames[sI]+" : ", (320-offsetX)-factor, (240-offsetY)-(sI+2)*fontHeight, Graphics.TOP | Graphics.RIGHT);

                g.setColor(activeColors[sI]);
                g.drawString(playerNames[sI]+" : ",(320-offsetX)-factor-1, (240-offsetY)-(sI+2)*fontHeight-1, Graphics.TOP | Graphics.RIGHT);

                // draw the player label
                g.setColor(0);
                g.drawString(state, (320-offsetX), (240-offsetY)-(sI+2)*fontHeight, Graphics.TOP | Graphics.RIGHT);

                g.setColor(alphaLevel, alphaLevel, alphaLevel);
                g.drawString(state, (320-offsetX)-1, (240-offsetY)-(sI+2)*fontHeight-1, Graphics.TOP | Graphics.RIGHT);

                // check if score panel's background should be extended
                factor = font.stringWidth(playerNames[sI]+" :  ") + factor;
                // The left edge is measured with two trailing spaces, one more than is drawn;
                // maxLabelX keeps the largest value seen.
                if ((320-offsetX)-factor > maxLabelX)
                    maxLabelX = (320-offsetX)-factor;

            }
        }
    }

    // translates a status ID to a string label
    public final String getLabelForKey(int status) {
        // Maps a status code to text through the language table. Codes 2, 3 and 4 share one entry,
        // and 6 or anything outside 0..11 yields "???".
        String label;

        switch (status) {
            case 0:
                label = strings.translate("PS8");
                break;
            case 1:
                label = strings.translate("PS4");
                break;
            case 2:
            case 3:
            case 4:
                label = strings.translate("PS9");
                break;
            case 5:
                label = strings.translate("PS3");
                break;	
            case 7:
                label = strings.translate("PS7");
                break;
            case 8:
                label = strings.translate("PS5");
                break;
            case 9:
                label = strings.translate("PS6");
                break;
            case 10:
                label = strings.translate("PS2");
                break;
            case 11:
                label = strings.translate("PS1");
                break;
            default:
                label = "???";
                break;
        }

        return label;
    }

    // -- auxiliary methods for GUI updates --

    public final void drawBackdrop(Graphics g, int x, int y, int w, int h) {

        //clip and fill the selection bar
        g.setClip(x, y, w, h);

        // autoAlpha picks between the variable brightness and a fixed opacity of 100. The clip set
        // above stays in effect for whatever the caller draws next.
        if (autoAlpha) {
            backdrop.fillPentagon(g, x, y, w, h, 0x00ffffff, brightness);
            return;
        }
        backdrop.fillPentagon(g, x, y, w, h, 0x00ffffff, 100);
    }

    // component overriding

    public final void showNotify() {
        // Called when the canvas becomes visible; sets running and requests a fade through
        // clearScreenPending.
        System.out.println("--Game showNotify()--");
        running = true;
        clearScreenPending = true;
    }


    /**
     * Called when the canvas is hidden. Offline games stop running, flags are always reset, and
     * during play (gameState non-zero) outside menus and pause handleLeftSoftKey is invoked.
     */
    public final void hideNotify() {
        System.out.println("--Game hideNotify()--");

        // check if we are disconnected from network
        if (connection == null) {
            running = false;
        }

        resetFlags();

        if (gameState != 0 && !isMultiplayer && !paused) {
            handleLeftSoftKey();
        }
    }

    // dialogs

    public final void setMessageLines(String text, int messageIndex) {

        // The list is cleared, refilled from text by splitLines, then measured. gameOver is set to
        // true on every call.
        synchronized (messageLines) {
            messageLines.removeAllElements();

            // split parameter "text" to lines
            splitLines(text, messageLines);

            messageTimer = messageIndex;

            gameOver = true;
            int oldWidth = messageWidth;
            messageWidth = 0;        

            for (int i = 0; i < messageLines.size(); i++) {
                int width = dialog.measureWidth((String) messageLines.elementAt(i));

                if (width > messageWidth) {
                    messageWidth = width;
                }
            }

            // calculate dialog position on canvas
            messageX = 160 - (messageWidth >> 1);

            // compensate spaces
            messageX -= dialog.measureWidth(" ");
            messageWidth += dialog.measureWidth("  ");

            // Box height is one lineHeight per line, empty lines included.
            messageHeight = lineHeight * messageLines.size();

            // oldWidth is compared with the new padded width.
            if ((oldWidth > messageWidth) && (offsetY > 0)) {
                clearTopStrip = true;
            }
        }
    }

    // backdrop with dialog messages
    public final void paintMessageList(Graphics g) {

        synchronized (messageLines) {
            // Non-zero gameState draws the boxed dialog style with the dialog renderer; zero draws
            // the plain full-width style with font.
            if (gameState != 0) {
                if (!fading) {
                    // paint backdrop
                    backdrop.fillPentagon(g, messageX, messageY, messageWidth, messageHeight,  0, 120);

                    g.setColor(0x00000000);
                    g.drawRect(messageX-1, messageY-1, messageWidth+1, messageHeight+1);
                }

                int messageLineCount = messageLines.size();

                // paint messages
                for (int i = 0; i < messageLineCount; i++) {
                    dialog.drawString(g, (String) messageLines.elementAt(i), 160, messageY + i*lineHeight,
                                Graphics.TOP | Graphics.HCENTER);

                    // During a fade, the overlay is drawn after the text, so alpha controls how
                    // much of each non-empty line shows through; empty lines get no overlay.
                    if (fading && ((String) messageLines.elementAt(i)).length() != 0) {

                        backdrop.fillPentagon(g,  messageX, messageY + (lineHeight * i), messageWidth, lineHeight,  0, alpha);
                    }
                }
            } else {
                int messageLineCount = messageLines.size();

                g.setFont(font);

                g.setColor(0);
                // Resetting the clip to the whole area lets the black strip span the full width
                // whatever clip earlier drawing left.
                g.setClip(0,0,320,240);
                g.fillRect(0, messageY, 320, messageLineCount*fontHeight);

                for (int i = 0; i < messageLineCount; i++) {

                    // The white copy is drawn first, one pixel up (and one pixel left when
                    // left-aligned), then the grey copy over it at the base position.
                    if (gameMode == 3) {
                        g.setColor(0x00ffffff);

                        g.drawString((String) messageLines.elementAt(i), 
                                        0, 
                                        messageY - 1 + i * fontHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                                        
                        g.setColor(0x00888888);

                        g.drawString((String) messageLines.elementAt(i), 
                                        1, 
                                        messageY  + i * fontHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0x00ffffff);

                        g.drawString((String) messageLines.elementAt(i), 
                                        159, 
                                        messageY - 1 + i * fontHeight, 
                                        Graphics.TOP | Graphics.HCENTER);

                        g.setColor(0x00888888);

                        g.drawString((String) messageLines.elementAt(i), 
                                        160, 
                                        messageY + i * fontHeight, 
                                        Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    public final void paintInfoFrame(Graphics g) {
        // clipRect only narrows the current clip, so a smaller clip left by earlier drawing still
        // applies. Colour 170 is the RGB value 0x0000AA. The fill reaches one pixel beyond the
        // content on every side, and the outline one pixel further.
        g.clipRect(0, 0, 320, 240);
        g.setColor(170);
        g.fillRect(dialogX-1, dialogY-1, dialogWidth+2, dialogHeight+2);
        g.setColor(0x00000000);
        g.drawRect(dialogX-2, dialogY-2, dialogWidth+3, dialogHeight+3);
    }


    // info screen
    public final void paintInfoScreen(Graphics g) {
        // All drawing sits in one try block, so an exception from any step ends this frame's
        // drawing and is only logged, never passed on. The layout is chosen by the static
        // currentDialog's kind.
        try {
            switch (currentDialog.kind) {
                // With no buddies, only the first label is shown, centred. Otherwise each visible
                // row gets an icon and its label.
                case 6: {

                    paintInfoFrame(g);

                    if (buddyCount == 0) {
                        currentDialog.renderer.drawString(g, currentLabels[0], 
                                160, dialogY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }

                    int fontHeightOffset = iconImage.getHeight();

                    for (int i = 0; i < visibleLineCount; i++) {
                        int it = firstVisibleLine + i;

                        if (it == selectedLine && buddyNames.length > 0) {
                            drawBackdrop(g, dialogX, dialogY + i * lineHeight, dialogWidth, lineHeight);
                        }

                        // buddyFlags is indexed under the bound of currentLabels, so it must be at
                        // least as long.
                        if (it < currentLabels.length) {
           
                            // the icon image is a strip; the clip selects one frame
                            g.setClip(dialogX, dialogY + i * lineHeight, fontHeightOffset, fontHeightOffset);

                            // Shifting the strip left by k times its height shows frame k. Bit 2
                            // with bit 8 gives frame 3, bit 2 alone gives frame 0, and bit 2 clear
                            // gives frame 1.
                            if ((buddyFlags[it] & 2) > 0) {
                                if ((buddyFlags[it] & 8) > 0) {
                                    g.drawImage(iconImage, dialogX-(fontHeightOffset*3), dialogY + i * lineHeight,
                                                Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(iconImage, dialogX, dialogY + i * lineHeight,
                                                Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                g.drawImage(iconImage, dialogX-fontHeightOffset, dialogY + i * lineHeight,
                                            Graphics.TOP | Graphics.LEFT);
                            }

                            // Selected rows get frame 2 drawn over the same square.
                            if (selectedUnits[0] == it || selectedUnits[1] == it || selectedUnits[2] == it) {
               
                                g.setClip(dialogX, dialogY + i * lineHeight, fontHeightOffset, fontHeightOffset);
                                g.drawImage(iconImage, dialogX - (fontHeightOffset<<1), dialogY + i * lineHeight,
                                                Graphics.TOP | Graphics.LEFT);
                            }

                            // Example: icons 10 pixels high and a lineHeight of 12 put the text 17
                            // pixels right of dialogX.
                            currentDialog.renderer.drawString(g, currentLabels[it], 
                                    dialogX + (fontHeightOffset >> 1) + lineHeight, dialogY + i * lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    break;
                }
                // Chat view: lines from chatHistory, then a dark strip holding the left label as a
                // single button that is always highlighted.
                case 10:
                case 35: {

                    paintInfoFrame(g);

                    // draw list contents
                    for (int i = 0; i < visibleLineCount; i++) {
                        int it = firstVisibleLine + i;

                        if (it < chatHistory.size()) {
                            currentDialog.renderer.drawString(g, (String) chatHistory.elementAt(it), dialogX, dialogY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // The strip spans the full 320-pixel width, not just the frame.
                    g.setColor(0, 0, 30);
                    g.fillRect(0, dialogY + dialogHeight, 320, lineHeight);

                    drawBackdrop(g, 160 - (dialog.measureWidth(currentDialog.leftLabel) >> 1), dialogY + dialogHeight, 
                                    dialog.measureWidth(currentDialog.leftLabel)+2, lineHeight);

                    dialog.drawString(g, currentDialog.leftLabel, 160, dialogY + dialogHeight,
                                Graphics.TOP | Graphics.HCENTER);

                    break;
                }
                // Selection lists in which the selectedLine row is highlighted; case 17 below draws
                // the same way.
                case 11:
                case 36:
                    // draw selection contents
                    paintInfoFrame(g);

                    for (int i = 0; i < visibleLineCount; i++) {
                        int it = firstVisibleLine + i;

                        if (it == selectedLine) {
                            drawBackdrop(g, dialogX, dialogY + i * lineHeight, dialogWidth, lineHeight);
                        }

                        if (it < currentLabels.length) {
                            currentDialog.renderer.drawString(g, currentLabels[it], dialogX, dialogY + i * lineHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    break;
                case 17:

                    paintInfoFrame(g);

                    for (int i = 0 ; i < visibleLineCount; i++) {
                        int j = firstVisibleLine + i;

                        if (j == selectedLine)

                            drawBackdrop(g, dialogX, dialogY + i*lineHeight, dialogWidth, lineHeight);

                        if (j < currentLabels.length)

                            currentDialog.renderer.drawString(g, currentLabels[j], dialogX, dialogY + i*lineHeight, 

                                            Graphics.TOP | Graphics.LEFT);
                    }

                    break;
                // Plain list text, centred or left-aligned as currentDialog.centered says, followed
                // by zero, one or two buttons.
                default:
                    // draw list contents
                    paintInfoFrame(g);

                    for (int i = 0; i < visibleLineCount; i++) {
                        int it = firstVisibleLine + i;

                        if (it < currentLabels.length) {
                            if (currentDialog.centered) 
                                currentDialog.renderer.drawString(g, currentLabels[it], 160, dialogY + (i*lineHeight), Graphics.TOP | Graphics.HCENTER);
                            else currentDialog.renderer.drawString(g, currentLabels[it], dialogX, dialogY + i*lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (currentDialog.leftLabel != null && currentDialog.rightLabel == null) { // single centered button

                        g.setColor(80);
                        g.fillRect(dialogX, dialogY + dialogHeight, dialogWidth, lineHeight);

                        // The highlight is 2 pixels wider than the label and centred on x 160.
                        drawBackdrop(g, 160 - (dialog.measureWidth(currentDialog.leftLabel) >> 1), dialogY + dialogHeight, dialog.measureWidth(currentDialog.leftLabel)+2, lineHeight);

                        dialog.drawString(g, currentDialog.leftLabel, 
                                        160, dialogY + dialogHeight, 
                                        Graphics.TOP | Graphics.HCENTER);

                    } else if (currentDialog.rightLabel != null) {
                        // two buttons, centered in the left and right halves

                        g.setColor(80);
                        g.fillRect(dialogX, dialogY + dialogHeight, dialogWidth, lineHeight);

                        int leftLabelHalfWidth = dialog.measureWidth(currentDialog.leftLabel) >> 1;	// center in the left half
                        int rightLabelHalfWidth = dialog.measureWidth(currentDialog.rightLabel) >> 1;	// center in the right half

                        if (dialogMode == 1) // left half selected				
                            drawBackdrop(g, 80 - leftLabelHalfWidth,  dialogY + dialogHeight, dialog.measureWidth(currentDialog.leftLabel)+2, lineHeight);
                        else drawBackdrop(g, 240 - rightLabelHalfWidth, dialogY + dialogHeight, dialog.measureWidth(currentDialog.rightLabel)+2, lineHeight);

                        // Buttons are centred on x 80 and x 240. Example: a 30-pixel left label
                        // gives leftLabelHalfWidth = 15, so it is drawn from x 65 and its highlight
                        // spans 65 to 97.
                        dialog.drawString(g, currentDialog.leftLabel, 
                                        80 - leftLabelHalfWidth, dialogY + dialogHeight, 
                                        Graphics.TOP | Graphics.LEFT);

                        dialog.drawString(g, currentDialog.rightLabel,
                                        240 - rightLabelHalfWidth, dialogY + dialogHeight,
                                        Graphics.TOP | Graphics.LEFT);
                    }

                    // paint the count-down
                    if (currentDialog.timeout > 0 && currentDialog.leftLabel != null) {

                        // With two buttons, the count sits centred between them. With one, it
                        // starts at 160 plus the label width, half a label width past the button's
                        // right edge; a 30-pixel label puts it at x 190, while the button ends at
                        // 175.
                        if (currentDialog.rightLabel != null) {
                            dialog.drawString(g, new Integer(autoSelectTimer).toString(), 160, dialogY + dialogHeight, Graphics.TOP | Graphics.HCENTER);
                        } else dialog.drawString(g, new Integer(autoSelectTimer).toString(), 160 + dialog.measureWidth(currentDialog.leftLabel) , dialogY + dialogHeight, Graphics.TOP | Graphics.LEFT);

                    }

                    break;
            }

            // Corner markers: clipping to a 10 by 10 square picks one frame of markerImage. The
            // top-right marker shows the frame 40 pixels into the strip, and the bottom-right
            // marker shows the first frame.
            if (currentDialog.scrollable) {
                if (currentDialog.upArrowVisible) {
                    g.setClip(dialogX + dialogWidth -10, dialogY, 10, 10);
                    g.drawImage(markerImage, dialogX+dialogWidth - 10-40, dialogY, Graphics.TOP | Graphics.LEFT);
                }

                if (currentDialog.downArrowVisible) {
                    g.setClip(dialogX + dialogWidth - 10, dialogY + dialogHeight - 10, 10, 10);
                    g.drawImage(markerImage, dialogX + dialogWidth - 10, dialogY + dialogHeight - 10, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception ex) {
            System.out.println("Game.renderInfoScreen exception: " + ex);
            ex.printStackTrace();
        }
    }

    // info screen without buttons
    public final void showHighscoreTable(String text, int messageIndex) {

        System.out.println("infoScreenHighscoreTable()");

        // Builds a button-less, left-aligned dialog whose kind is the caller's messageIndex, and
        // queues it through enqueueDialog without calling showCurrentDialog.
        DialogItem mixer = new DialogItem();

        // nothing can be selected here
        mixer.leftLabel = null;
        mixer.rightLabel = null;

        mixer.renderer = dialog;
        mixer.text = text;	
        mixer.timeout = 0;
        mixer.kind = messageIndex;
        mixer.centered = false;
        enqueueDialog(mixer);
    }

    // customize up/down arrow dialogs
    public final void showUpDownPrompt(String text) {
        System.out.println("infoScreenHighscoreTable()");

        DialogItem mixer = new DialogItem();

        // only offer the steps that stay inside the range
        if (actionCount == 1) {
            // The looked-up text has the digits 10 appended. Example: with actionCount 995, 995 +
            // 10 = 1005 is at least 1000, so only the up label is set and the dialog has one
            // button.
            mixer.leftLabel = strings.translate("DWN") + 10;
        } else if (actionCount + 10 >= 1000) {
            mixer.leftLabel = strings.translate("UP") + 10;
        } else {
            mixer.leftLabel = strings.translate("UP") + 10;
            mixer.rightLabel = strings.translate("DWN") + 10;
        }

        // Unlike the other builders, this one queues the dialog and then shows the current dialog
        // at once.
        mixer.selectedButton = 1;

        mixer.renderer = dialog;

        mixer.text = text;
        mixer.timeout = 0;
        mixer.centered = false;
        mixer.kind = 42;

        enqueueDialog(mixer);

        showCurrentDialog();
    }

    // appends a notice to the dialog queue, shown at once if it is the only one
    public final void queueDialog(String text, TextRenderer renderer, int timeOut, boolean center, boolean disable) {
        // text is a key looked up in strings, not literal text. disable drops the OK button, and
        // timeOut becomes the countdown timeout.
        DialogItem mixer = new DialogItem();
        if (disable) {
            mixer.leftLabel = null;
        } else {
            mixer.leftLabel = strings.translate("OK");
        }
        mixer.rightLabel = null;
        mixer.text = strings.translate(text);
        mixer.renderer = renderer;
        mixer.timeout = timeOut;
        mixer.kind = 0;
        mixer.centered = center;
        dialogQueue.addElement(mixer);
        // A size of 1 means the queue was empty before this call, so nothing else is showing;
        // otherwise the notice waits its turn.
        if (dialogQueue.size() == 1) {
            showCurrentDialog();
        }
    }

    // yes/no question placed in front of the dialog queue
    public final void showYesNoConfirm() {

        // Inserting at index 0 puts the question ahead of everything already queued, and
        // showCurrentDialog is called at once.
        DialogItem mixer = new DialogItem();

        mixer.leftLabel = strings.translate("Y");
        mixer.rightLabel = strings.translate("N");

        mixer.text = strings.translate("RQG");
        mixer.renderer = dialog;
        mixer.selectedButton = 2;
        mixer.timeout = 0;
        mixer.kind = 1;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    // yes/no question
    public final void showConfirmLeave() {

        // Appended after any queued dialogs, yet showCurrentDialog is called right away.
        DialogItem mixer = new DialogItem();
        mixer.leftLabel = strings.translate("Y");
        mixer.rightLabel = strings.translate("N");
        mixer.text = strings.translate("RLL");
        mixer.renderer = dialog;
        mixer.selectedButton = 2;
        mixer.timeout = 0;
        mixer.kind = 23;
        enqueueDialog(mixer);
        showCurrentDialog();
    }

    // notice with an OK button and a count-down
    public final void showTimedOkNotice() {

        // A timeout of 5 starts a countdown that paintInfoScreen prints beside the OK button.
        DialogItem mixer = new DialogItem();
        mixer.leftLabel = strings.translate("OK");
        mixer.text = strings.translate("RTM");
        mixer.renderer = dialog;
        mixer.timeout = 5;
        mixer.kind = 45;
        enqueueDialog(mixer);
        showCurrentDialog();
    }

    /**
     * Two-button question appended through enqueueDialog and shown at once.
     */
    public final void showRestartPrompt() {

        DialogItem mixer = new DialogItem();
        mixer.leftLabel = strings.translate("Y");
        mixer.rightLabel = strings.translate("N");
        mixer.text = strings.translate("RBH");
        mixer.renderer = dialog;
        mixer.selectedButton = 2;
        mixer.timeout = 0;
        mixer.kind = 34;
        enqueueDialog(mixer);
        showCurrentDialog();
    }


    public final void showNoAccountNotice(){
        // The looked-up text goes to queueDialog with no timeout, centred, and with an OK button.
        queueDialog(strings.translate("NAID"), dialog, 0, true, false);
    }

    /**
     *Two-button dialog drawn with the alert renderer.
     */
    public final void showReplayPrompt() {
        // Queued only; unlike the yes/no prompts above, it does not call showCurrentDialog.
        DialogItem mixer = new DialogItem();
        mixer.leftLabel = strings.translate("Y");
        mixer.rightLabel = strings.translate("CAN");
        mixer.text = strings.translate("REP");
        mixer.renderer = alertScreen;
        mixer.selectedButton = 2;
        mixer.timeout = 0;
        mixer.kind = 4;
        enqueueDialog(mixer);
    }


    public final void showDefeatDialog() {

        // Single-button dialog queued without being shown at once.
        DialogItem mixer = new DialogItem();
        mixer.text = strings.translate("DEF");
        mixer.leftLabel = strings.translate("OJE");
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.selectedButton = 1;
        mixer.timeout = 0;
        mixer.kind = 2;
        enqueueDialog(mixer);
    }

    /**
     *Shows the given text with an OK button.
     */
    public final void showOkMessage(String s) {

        // s is shown as given and is not looked up as a key, unlike queueDialog's text.
        DialogItem mixer = new DialogItem();
        mixer.text = s;
        mixer.leftLabel = strings.translate("OK");
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.selectedButton = 1;
        mixer.timeout = 0;
        mixer.kind = 5;
        enqueueDialog(mixer);
    }

    /**
     * Button-less notice with the name placed in front of the looked-up text, pushed to the front
     * of the queue and shown at once.
     */
    public final void showNotOwnedNotice(String name) {

        DialogItem mixer = new DialogItem();
        mixer.leftLabel = null;
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.text = name + " " + strings.translate("NOS");
        mixer.timeout = 0;
        mixer.kind = 9;
        mixer.centered = false;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    /**
     * Two labels with selectedButton 1, queued without being shown at once.
     */
    public final void showRetryPrompt() {

        DialogItem mixer = new DialogItem();
        mixer.leftLabel = strings.translate("Y");
        mixer.rightLabel = strings.translate("N");
        mixer.text = strings.translate("TRY");
        mixer.renderer = dialog;
        mixer.selectedButton = 1;
        mixer.timeout = 0;
        mixer.kind = 48;
        enqueueDialog(mixer);
    }


    /**
     * Same pattern as showNotOwnedNotice, under kind 43.
     */
    public final void showNoRoomNotice(String name) {

        DialogItem mixer = new DialogItem();
        mixer.leftLabel = null;
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.text = name + " " + strings.translate("NOR");
        mixer.timeout = 0;
        mixer.kind = 43;
        mixer.centered = false;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    /**
     * Kind 6 is the value paintInfoScreen lays out as the buddy list. The message text is set here
     * only when buddyCount is 0, and the notice goes to the front of the queue.
     */
    public final void showNoBagNotice() {

        DialogItem mixer = new DialogItem();
        mixer.renderer = dialog;
        if (buddyCount == 0) {
            mixer.text = strings.translate("NOB");
        } 
        mixer.selectedButton = 1;
        mixer.timeout = 0;

        mixer.kind = 6;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    /**
     * Shows text as a kind 8 notice with no soft key labels, no timeout and modal false. It goes
     * to the head, so it covers any entry already shown.
     */
    public final void queueNotice(String text) {
        DialogItem item = new DialogItem();
        item.leftLabel = null;
        item.rightLabel = null;
        item.renderer = dialog;
        item.text = text;
        item.timeout = 0;
        item.kind = 8;
        item.centered = false;
        // Inserting at index 0 pushes the entry that was showing back to index 1; it shows again
        // only after clearMenuPending removes this one.
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Builds text as the quoted name plus the LI1 message, for example "'name' " followed by the
     * translation, and shows it at once as kind 37.
     */
    public final void queueContactError(String name) {
        DialogItem item;
        (item = new DialogItem()).renderer = dialog;
        item.text = new StringBuffer().append("'").append(name).append("' ").append(strings.translate("LI1"))
                .toString();
        item.timeout = 0;
        item.kind = 37;
        item.centered = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Same layout as queueContactError, with the BU2 message and kind 38.
     */
    public final void queueContactBlocked(String name) {
        DialogItem item;
        (item = new DialogItem()).renderer = dialog;
        item.text = new StringBuffer().append("'").append(name).append("' ").append(strings.translate("BU2"))
                .toString();
        item.timeout = 0;
        item.kind = 38;
        item.centered = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Modal BME message with one OK key. Kind is left at the entry's default, so the final switch
     * in updateSoftKeys decides selection from that default.
     */
    public final void queueOkDialog() {
        DialogItem item;
        (item = new DialogItem()).text = strings.translate("BME");
        item.leftLabel = strings.translate("OK");
        item.renderer = dialog;
        item.timeout = 0;
        item.centered = true;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quoted name plus the BU3 message, shown at once as kind 39.
     */
    public final void queueContactDenied(String name) {
        DialogItem item;
        (item = new DialogItem()).renderer = dialog;
        item.text = new StringBuffer().append("'").append(name).append("' ").append(strings.translate("BU3"))
                .toString();
        item.timeout = 0;
        item.kind = 39;
        item.centered = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quoted name, the BU4 message, a space and the TRY message, shown as kind 40.
     */
    public final void queueContactRetry(String name) {
        DialogItem item;
        (item = new DialogItem()).renderer = dialog;
        item.text = (new StringBuffer()).append("'").append(name).append("' ").append(strings.translate("BU4"))
                .append(" ").append(strings.translate("TRY")).toString();
        item.timeout = 0;
        item.kind = 40;
        item.centered = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * player is 1-based; the text includes playerNames[player - 1] and idleSeconds[player - 1], and slot
     * keeps the number for the frozen check in showCurrentDialog.
     */
    public final void queueTimeoutWarning(int player) {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("WAIT");
        item.rightLabel = strings.translate("KCK");
        item.text = (new StringBuffer()).append(strings.translate("TO1")).append(" ").append(this.playerNames[player - 1])
                .append("\n").append(strings.translate("TO2")).append(" ").append(idleSeconds[player - 1]).append(" ")
                .append(strings.translate("SEC")).append("!\n").append(strings.translate("TO4")).toString();
        item.renderer = this.dialog;
        item.centered = true;
        // Mode 1 is copied into dialogMode when the entry is shown.
        item.selectedButton = 1;
        // A timeout of 10 turns on auto selection with autoSelectTimer set to 10 when this entry
        // reaches the head.
        item.timeout = 10;
        // Not displaceable, so a later queueInfoPrompt is placed behind it instead of in front.
        item.displaceable = false;
        item.kind = 31;
        item.slot = (byte) player;
        // Appended rather than inserted, so the warning waits behind entries already queued and is
        // shown at once only on an empty queue.
        this.enqueueDialog(item);
    }

    /**
     * Y/N prompt naming name, with extra stored on the entry. It is inserted ahead of every
     * displaceable entry but behind the run of non-displaceable entries at the head.
     */
    public final void queueInfoPrompt(String name, String extra) {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("IN1")).append("\n").append(name).append(" !").append("\n")
                .append(strings.translate("IN2")).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.displaceable = false;
        item.kind = 13;
        item.extraText = extra;
        // Locked so the scan and the insert see the same queue contents.
        synchronized (this.dialogQueue) {
            // Insert behind any entries at the head of the queue that must not be displaced
            int index;
            // The loop stops at the first displaceable entry. With queue [warning (not
            // displaceable), notice], index ends at 1 and the prompt goes between them.
            for (index = 0; index < this.dialogQueue.size()
                    && !((DialogItem) this.dialogQueue.elementAt(index)).displaceable; ++index) {
                DialogItem other;
                System.out.println((new StringBuffer()).append("undisplacable ism found in queue at index=").append(index)
                        .append(" , type=").append((other = (DialogItem) this.dialogQueue.elementAt(index)).kind).toString());
            }
            // Diagnostic output of the queue size and the chosen index.
            System.out.println((new StringBuffer()).append("vecInfoScreenQueue=").append(this.dialogQueue.size())
                    .append("   inserting Infoscreen at index=").append(index).toString());
            this.dialogQueue.insertElementAt(item, index);
            // Only when the prompt became the head does the screen change; otherwise the current
            // head stays visible.
            if (index == 0) {
                this.showCurrentDialog();
            }

        }
    }

    /**
     * Y/N prompt naming the player from opponentPlayerNo, which is 1-based like the other player
     * indexes. The 20-second timeout turns on auto selection.
     */
    public final void queueReconnectPrompt() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("RE1")).append("\n")
                .append(this.playerNames[this.opponentPlayerNo() - 1]).append("\n").append(strings.translate("RE2")).toString();
        item.renderer = this.dialog;
        item.selectedButton = 2;
        item.timeout = 20;
        item.kind = 14;
        // Appended, and shown at once only on an empty queue.
        this.enqueueDialog(item);
    }

    /**
     * Kind 10 uses alertScreen and takes its lines from chatHistory rather than from text, so no
     * text is set.
     */
    public final void queueSendPrompt() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("SEN");
        item.renderer = this.alertScreen;
        item.timeout = 0;
        item.kind = 10;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Kind 11 notice whose lines come from messageTexts; it has no labels and no timeout.
     */
    public final void queueSendNotice() {
        DialogItem item;
        (item = new DialogItem()).renderer = this.alertScreen;
        item.timeout = 0;
        item.kind = 11;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Same as queueSendPrompt but kind 35 and mode 1; both share the chatHistory layout.
     */
    public final void queueSendConfirm() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("SEN");
        item.renderer = this.alertScreen;
        item.selectedButton = 1;
        item.timeout = 0;
        item.kind = 35;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Kind 36 shares the messageTexts layout with kind 11.
     */
    public final void showHelp() {
        DialogItem item;
        (item = new DialogItem()).renderer = this.alertScreen;
        item.timeout = 0;
        item.kind = 36;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Appended through enqueueDialog, so the LDI message waits for any dialog already showing.
     */
    public final void queueLoadDialog() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.rightLabel = null;
        item.text = strings.translate("LDI");
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 32;
        this.enqueueDialog(item);
    }

    /**
     * Text is the RRB message followed by buddyNames[buddySlot]; buddySlot must index a valid name
     * when this is called.
     */
    public final void queueDeleteConfirm() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("RRB")).append("\n")
                .append(this.buddyNames[this.buddySlot]).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 7;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Text is built once from countdown, for example the SUD message, "\n", then "30 " and the SEC
     * label for a countdown of 30. The 5-second timeout enables auto selection.
     */
    public final void queueSuddenTimeout() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.rightLabel = null;
        item.text = (new StringBuffer()).append(strings.translate("SUD")).append("\n")
                .append(Integer.toString(countdown)).append(" ").append(strings.translate("SEC")).append("\n").toString();
        item.renderer = this.dialog;
        item.timeout = 5;
        item.kind = 15;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the SU2 message, kind 16.
     */
    public final void queueSaveConfirm() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = strings.translate("SU2");
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 16;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Kind 17 has no text; showCurrentDialog lays it out from gameListLabels and sizes the box to
     * the widest label.
     */
    public final void queueSaveNotice() {
        DialogItem item;
        (item = new DialogItem()).renderer = this.dialog;
        item.timeout = 0;
        item.kind = 17;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the SU1 message and mode 1, kind 18.
     */
    public final void queueSaveRetry() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = strings.translate("SU1");
        item.renderer = this.dialog;
        item.selectedButton = 1;
        item.timeout = 0;
        item.kind = 18;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * OK-only message with SU3, kind 19.
     */
    public final void queueSaveFailed() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = strings.translate("SU3");
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 19;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * OK-only message, the SU4 message followed by the TRY message, kind 20.
     */
    public final void queueSaveError() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append(strings.translate("SU4")).append(" ").append(strings.translate("TRY")).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 20;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Shows PhotonClient.appId and PhotonClient.region under translated labels, with one OK key,
     * as kind 21.
     */
    public final void queueUserInfo() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer())
                .append(strings.translate("SU6")).append(":\n")
                .append(": ").append(PhotonClient.appId).append("\n")
                .append(strings.translate("SU8")).append(": ").append(PhotonClient.region).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 21;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * OK-only message with DCO, kind 47.
     */
    public final void queueDcoNotice() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = strings.translate("DCO");
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 47;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quotes the stored playerName between the USN and LI1 messages, then adds TRY, kind 24.
     */
    public final void queueUserNameError() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append(strings.translate("USN")).append(" '")
                .append(this.playerName).append("' ").append(strings.translate("LI1")).append(" ")
                .append(strings.translate("TRY")).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 24;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Same pattern as queueUserNameError but quotes password under the PWD label, kind 46.
     */
    public final void queuePasswordError() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append(strings.translate("PWD")).append(" '")
                .append(this.password).append("' ").append(strings.translate("LI1")).append(" ")
                .append(strings.translate("TRY")).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 46;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quoted playerName followed by the LI2 and TRY messages, kind 25.
     */
    public final void queueLoginError() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append("'").append(this.playerName).append("' ")
                .append(strings.translate("LI2")).append(" ").append(strings.translate("TRY")).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 25;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the quoted playerName and the LI3 message, kind 26.
     */
    public final void queueLoginConfirm() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append("'").append(this.playerName).append("' ")
                .append(strings.translate("LI3")).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 26;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question listing the LI4 message and the current playerName and password on separate
     * lines, kind 27.
     */
    public final void openOptions() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("LI4")).append("\n")
                .append(strings.translate("USN")).append(": ")
                .append(this.playerName).append("\n").append(strings.translate("PWD")).append(": ")
                .append(this.password).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 27;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Like openOptions with the LI2 message as an extra first line, kind 28.
     */
    public final void queueLoginFullDetails() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("LI2")).append("\n")
                .append(strings.translate("LI4")).append("\n")
                .append(strings.translate("USN")).append(": ")
                .append(this.playerName).append("\n").append(strings.translate("PWD")).append(": ")
                .append(this.password).toString();
        item.renderer = this.dialog;
        item.timeout = 0;
        item.kind = 28;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the RLO message; mode is set to 0 explicitly, kind 41.
     */
    public final void queueRelogConfirm() {
        DialogItem item;
        (item = new DialogItem()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = strings.translate("RLO");
        item.renderer = this.dialog;
        item.selectedButton = 0;
        item.timeout = 0;
        item.kind = 41;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Appends item and shows it at once only if it is now the sole entry. Otherwise it appears
     * after the entries ahead of it are removed by clearMenuPending.
     */
    public final void enqueueDialog(DialogItem item) {
        this.dialogQueue.addElement(item);
        if (this.dialogQueue.size() == 1) {
            this.showCurrentDialog();
        }

    }

    /**
     * Closes the shown entry. It removes index 0, resets firstVisibleLine and selectedLine, and then
     * either shows the next entry or, on an empty queue, resets the dialog flags and soft keys.
     * Calling it on an empty queue skips the removal and takes the reset path.
     */
    public final void clearMenuPending() {
        synchronized (this.dialogQueue) {
            if (this.dialogQueue.size() > 0) {
                this.dialogQueue.removeElementAt(0);
            }

            firstVisibleLine = 0;
            selectedLine = 0;
            // Another queued entry becomes the head, so showing it replaces the dialog without
            // closing the screen.
            if (this.dialogQueue.size() > 0) {
                this.showCurrentDialog();
            } else {
                worldPaused = false;
                autoPlay = false;
                autoSelectEnabled = true;
                // Cleared before updateSoftKeys so that method skips its per-entry checks and
                // selection clearing.
                currentDialog = null;
                this.updateSoftKeys();
                // Same rule as in showCurrentDialog: delay 0 or 16 sets clearScreenPending, anything else
                // sets redrawScenePending.
                if (delay == 0) {
                    clearScreenPending = true;
                } else if (delay == 16) {
                    clearScreenPending = true;
                } else {
                    redrawScenePending = true;
                }
            }
        }
    }

    /**
     * Sets soft key state from gameMode, then looks at the shown entry's kind. For the listed
     * kinds it returns and keeps the selection; for any other kind, and only when an entry is
     * shown, it calls clearSelection. Modes 0, 18, 23 and 32 change only the two flags, so the
     * earlier labels stay.
     */
    public final void updateSoftKeys() {
        switch (gameMode) {
            case 0:
                isConnecting = false;
                isTickRunning = false;
                break;
            case 1:
            case 4:
            case 6:
            case 8:
            case 28:
                statusText = " ";
                isConnecting = false;
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 2:
                isConnecting = false;
                backLabel = strings.translate("LOT");
                isTickRunning = true;
                break;
            // In mode 3 the selection is cleared while a dialog is visible. Otherwise
            // updateStartState runs; the final switch may still clear the selection for the shown
            // entry's kind.
            case 3:
                messageY = raisedMessageY;
                this.statusText = strings.translate("STG");
                backLabel = strings.translate("BCK");
                if (autoPlay) {
                    this.clearSelection();
                    break;
                }
                this.updateStartState();
                break;
            case 9:
            case 10:
                // Only a kind 42 entry turns on isConnecting in these modes, with TOP or YUR
                // chosen by isNameVisible.
                if (currentDialog != null && currentDialog.kind == 42) {
                    isConnecting = true;
                    if (this.isNameVisible) {
                        this.statusText = strings.translate("TOP");
                    } else {
                        this.statusText = strings.translate("YUR");
                    }
                } else {
                    isConnecting = false;
                }
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 11:
            case 12:
            case 13:
            case 31:
                isConnecting = true;
                isTickRunning = false;
                statusText = strings.translate("CAN");
                break;
            case 15:
                statusText = strings.translate("EDT");
                isConnecting = true;
                isTickRunning = true;
                break;
            case 16:
                statusText = strings.translate("EDT");
                isConnecting = true;
                isTickRunning = true;
                break;
            case 18:
            case 32:
                isConnecting = false;
                isTickRunning = false;
                break;
            case 19: // MENU_PAGE_MAIN_BUDDY_LIST
                // The ADB label and isConnecting are set only while a kind 6 entry is shown.
                // Otherwise isConnecting keeps its previous value.
                if (currentDialog != null && currentDialog.kind == 6) {
                    System.out.println("menuChange()MENU_PAGE_MAIN_BUDDY_LIST softKeyleft enabled");
                    statusText = strings.translate("ADB");
                    isConnecting = true;
                }
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 23:
                isConnecting = false;
                isTickRunning = false;
                break;
            case 24:
                // invitationList must be non-null here; with no invitations the STG label is not
                // set.
                if (invitationList.size() > 0) {
                    isConnecting = true;
                    statusText = strings.translate("STG");
                } else {
                    isConnecting = false;
                }
                isTickRunning = true;
                backLabel = strings.translate("BCK");
                break;
            case 25:
                isConnecting = false;
                isTickRunning = true;
                break;
            case 30:
                isConnecting = false;
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 33:
                isConnecting = true;
                isTickRunning = true;
                statusText = strings.translate("MEN");
                backLabel = strings.translate("STS");
                break;
            case 34:
                isConnecting = false;
                isTickRunning = true;
                backLabel = strings.translate("CAN");
                break;
            default:
                isConnecting = false;
                isTickRunning = true;
                break;
        }
        // Runs after the mode switch, so in mode 3 clearSelection can run twice for the same
        // dialog.
        if (currentDialog != null) {
            switch (currentDialog.kind) {
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 42:
                case 43:
                    return;
                default:
                    this.clearSelection();
                    break;
            }
        }
    }

    /**
     * Lays out the head entry. It copies the mode, resets firstVisibleLine, updates soft keys, wraps or
     * assigns the lines, then sizes and places the box. It also sets the auto-select timer and the
     * closing flag. On an empty queue it clears currentDialog and autoPlay instead.
     */
    public final void showCurrentDialog() {
        synchronized (this.dialogQueue) {
            if (this.dialogQueue.size() > 0) {
                if (!isMultiplayer && gameState != 0) {
                    worldPaused = true;
                }

                // The head stays in the queue; only clearMenuPending removes it.
                currentDialog = (DialogItem) this.dialogQueue.firstElement();
                dialogMode = currentDialog.selectedButton;
                firstVisibleLine = 0;
                int maxWidth = 0;
                // Called after currentDialog is set, because its last switch reads the new entry's
                // kind.
                this.updateSoftKeys();
                switch (currentDialog.kind) {
                    case 2:
                    case 29:
                    case 30:
                        this.clearMessages();
                        break;
                    case 31:
                        // slot is 1-based, so slot 2 checks frozen[1]. A warning for a frozen
                        // player is removed at once through clearMenuPending, which shows the next
                        // entry or resets the dialog state, so nothing is left to lay out here.
                        if (frozen[currentDialog.slot - 1]) {
                            this.clearMenuPending();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Lay out the dialog's lines and box size for the current entry
                switch (currentDialog.kind) {
                    case 6:
                        // With buddyCount 0 the box is as wide as the widest wrapped line.
                        if (this.buddyCount == 0) {
                            this.currentLabels = wrapText(currentDialog.text, 310, currentDialog.renderer);
                            dialogWidth = 0;
                            for (int index = 0; index < this.currentLabels.length; index++) {
                                dialogWidth = Math.max(dialogWidth, currentDialog.renderer.measureWidth(this.currentLabels[index]));
                            }
                        } else {
                            this.currentLabels = this.buddyNames;
                            lineCount = this.currentLabels.length;
                            for (int index = 0; index < lineCount; index++) {
                                int width;
                                if ((width = currentDialog.renderer.measureWidth(this.currentLabels[index])) > maxWidth) {
                                    maxWidth = width;
                                }
                            }
                            // Example: icon width 16, lineHeight 20, widest name 100 gives 8 + 20
                            // + 100 = 128, so dialogX = 160 - 64 = 96.
                            dialogWidth = (iconImage.getWidth() >> 1) + lineHeight + maxWidth;
                        }
                        lineCount = this.currentLabels.length;
                        visibleLineCount = (dialogBottom - dialogTop) / lineHeight;
                        dialogX = 160 - (dialogWidth >> 1);
                        break;
                    case 10:
                    case 35:
                        lineCount = this.chatHistory.size();
                        // One row is kept free below the chat lines. With dialogTop 20,
                        // dialogBottom 220 and lineHeight 20 this gives 10 - 1 = 9 visible lines.
                        visibleLineCount = (dialogBottom - dialogTop) / lineHeight - 1;
                        dialogWidth = 310;
                        dialogX = 5;
                        break;
                    case 11:
                    case 36:
                        this.currentLabels = this.messageTexts;
                        lineCount = this.currentLabels.length;
                        visibleLineCount = (dialogBottom - dialogTop) / lineHeight;
                        // At 320 wide the centring gives dialogX = 0, the full width.
                        dialogWidth = 320;
                        dialogX = 160 - (dialogWidth >> 1);
                        break;
                    case 17:
                        this.currentLabels = this.gameListLabels;
                        lineCount = this.currentLabels.length;
                        visibleLineCount = (dialogBottom - dialogTop) / lineHeight;
                        for (int index = 0; index < lineCount; index++) {
                            int width;
                            // Measured with the dialog renderer, whatever screen the entry names.
                            if ((width = this.dialog.measureWidth(this.currentLabels[index])) > maxWidth) {
                                maxWidth = width;
                            }
                        }
                        dialogWidth = maxWidth;
                        dialogX = 160 - (dialogWidth >> 1);
                        break;
                    default:
                        // Wrapped to 310 pixels and placed at x 5, which leaves a 5-pixel margin
                        // on each side of a 320-wide area.
                        this.currentLabels = wrapText(currentDialog.text, 310, currentDialog.renderer);
                        lineCount = this.currentLabels.length;
                        // One line is reserved for the left soft key label
                        if (currentDialog.leftLabel != null) {
                            visibleLineCount = (dialogBottom - dialogTop) / lineHeight - 1;
                        } else {
                            visibleLineCount = (dialogBottom - dialogTop) / lineHeight;
                        }
                        dialogWidth = 310;
                        dialogX = 5;
                        break;
                }
                // Center the box vertically when all lines fit, otherwise fill the content area
                if (visibleLineCount >= lineCount && !currentDialog.alignTop) {
                    if (currentDialog.leftLabel != null) {
                        // Multiplication binds tighter than the shift. Three lines of 20 pixels
                        // with a left label give 120 - (80 >> 1) = 80, and a height of 60.
                        dialogY = 120 - ((lineCount + 1) * lineHeight >> 1);
                    } else {
                        dialogY = 120 - (lineCount * lineHeight >> 1);
                    }
                    dialogHeight = lineCount * lineHeight;
                } else {
                    // When lines overflow, the box starts at dialogTop and is only as tall as the
                    // visible rows.
                    dialogY = dialogTop;
                    dialogHeight = visibleLineCount * lineHeight;
                }
                // These flags are only ever set true here; an entry keeps them once it has
                // overflowed.
                if (lineCount > visibleLineCount) {
                    currentDialog.scrollable = true;
                    currentDialog.downArrowVisible = true;
                }
                // A timeout of 0 means the entry waits for the user; any other value starts the
                // countdown from that value, such as 10 for a timeout warning.
                if (currentDialog.timeout == 0) {
                    autoSelectEnabled = false;
                } else {
                    autoSelectEnabled = true;
                    autoSelectTimer = currentDialog.timeout;
                }
                // With a non-zero delay and either status view shown, the menu is switched before
                // the dialog becomes visible.
                if (delay != 0 && (this.isStatsPanelShown || this.isScoreTableShown)) {
                    this.changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);
                }
                autoPlay = true;
                // Mirrors the closing rule in clearMenuPending, so opening and closing use the
                // same flag for a given delay.
                if (delay != 0 && delay != 16) {
                    redrawScenePending = true;
                } else {
                    clearScreenPending = true;
                }
            } else {
                // Reached only on an empty queue; updateSoftKeys then sees no entry and skips
                // clearSelection.
                currentDialog = null;
                autoPlay = false;
                this.updateSoftKeys();
            }
        }
    }

    /**
     * Checks the name first and then the password, both through the connector. A failure reports
     * code 119 or 120 through handleReturnCode and changes no login state.
     */
    public final void logIn() {
        System.out.println("logIn()");

        // pruefen, dass Name und Passwort ok sind...
        if (!this.connector.isNameValid(this.playerName)) {
            this.handleReturnCode(119, (byte) 0);
            return;
        }
        if (!this.connector.isPasswordValid(this.playerName, this.password)) {
            this.handleReturnCode(120, (byte) 0);
            return;
        }

        this.connector.sendLogin(this.playerName, this.password, this.linkText);
        // Marked logged in as soon as the join is sent, without waiting for a reply.
        // onLogoutReturn code 0, connection state 200 and return code 202 clear it again.
        isLoggedIn = true;
        // With autoStart off, startMultiplayerGame calls setupRound directly instead of showing
        // the P4W message and the timed session.
        this.autoStart = false;
        changeScreen((byte) 17, (byte) 0, (byte) 0, (byte) 10);
        this.pendingRequest = 1;

        System.out.println("// -- logIn ende");
    }

    /**
     * Sends the leave message, switches to screen 18, resets the game and zeroes the abort and
     * best-result counters. isLoggedIn stays set until onLogoutReturn gets code 0.
     */
    public final void endGame() {
        System.out.println("logOut() gameState=" + gameState);

        this.connector.sendLogout();

        changeScreen((byte) 18, (byte) 0, (byte) 0, (byte) 10);
        this.pendingRequest = 2;

        resetMatch();

        this.abortCount = 0;
        this.bestScore = this.bestKills = 0;

    }

    /**
     * Switches to screen 24 and marks the request kind as 4.
     */
    public final void inviteBuddy() {
        System.out.println("inviteBuddySelected()");

        changeScreen((byte) 24, (byte) 0, (byte) 0, (byte) 10);

        // Liste nur einmal abrufen
        if (!buddyListRequested) {
            this.connector.sendGetBuddyList();
            buddyListRequested = true;
        }

        this.pendingRequest = 4;
    }

    /**
     * Decides under sessionLock whether the client must wait for a start signal (isConnecting true, with
     * the STG text) or may go on.
     */
    public final void updateStartState() {
        synchronized (sessionLock) {
            isTickRunning = true;
            // Because && binds tighter than ||, this reads A || (B1 && B2). A is the first
            // parenthesis, B1 is the connection/connectedPlayers/allowJoin group and B2 is the final group.
            // Example: with a connection present, connectedPlayers 3 and allowJoin false, B1 is false, so
            // only A can end the wait.
            if ((localPlayerNo != currentMap && !isAborted && clockSeconds > 0 && ((!connected) || (this.connection.state == 1)))
                    || (this.connection == null || connectedPlayers <= 1 || allowJoin)
                            && (!allowJoin || activeSlots <= 1 || this.connection == null)) {
                this.isConnecting = false;
            } else {
                // Auf startGame warten
                this.statusText = strings.translate("STG");
                this.isConnecting = true;
            }
        }
    }

    /**
     * Clears both the waiting flag and the tick flag. startMultiplayerGame calls this before it
     * resets a match.
     */
    public final void clearSelection() {
        this.isConnecting = false;
        this.isTickRunning = false;
    }

    /**
     * Maps the Connection's records onto player slots 1..playerCount under sessionLock, then locates the
     * local player. With no connection it returns and leaves every array as it was.
     */
    public final void processRecords(){
        if(this.connection == null){
            return;
        }

        synchronized(sessionLock){
            // The walk starts at the record after id 0 and follows nextActor. It remembers the
            // first id so that it can tell when the list has come back round.
            int firstSlot = this.connection.nextActor(0);
            int slot = firstSlot;
            int slotNo = 1;
            int fillIndex = 0;

            try{
                // Starts as the total record count. Every frozen slot met lowers it by one.
                connectedPlayers = (byte)this.connection.count();
                activeSlots = 0x00;

                if(isAborted){
                    playerCount = 2;
                } else if(allowJoin){
                    playerCount = (byte)this.connection.maxSlots;
                } else {
                    playerCount = 4;
                }

                // Stops at -1, when all slots are used, or when the walk returns to firstSlot. The
                // slotNo == 1 term lets the first step pass even though slot equals firstSlot at
                // that point.
                while((slot != -1) && (slotNo <= playerCount) && (((slotNo > 1) && (slot != firstSlot)) || (slotNo == 1))){
                    int type = this.connection.typeAt(slot);

                    slotActors[slotNo-1] = 0;
                    // Example with four slots and records A (type 1, local), B (type 2) and C
                    // (type 1): slot 1 holds A, slot 2 holds B with its team disabled, and slot 3
                    // holds C and gets resetPlayerTimer(3). The fill loop blanks slot 4, leaving
                    // activeSlots at 2.
                    switch(type){
                        case 1:
                            if(!frozen[-1 + slotNo]){
                                enabledTeams[slotNo-1] = true;
                                playerStatus[slotNo-1] = 0;
                                playerNames[slotNo-1] = this.connection.nameAt(slot);
                                slotActors[slotNo-1] = slot;

                                // The local record, connection.localActor, is the only active one whose
                                // timer is not reset.
                                if(slot != this.connection.localActor){
                                    resetPlayerTimer(slotNo);
                                }
                                activeSlots++;
                                slotNo++;
                            } else {
                                enabledTeams[slotNo-1] = false;
                                playerStatus[slotNo-1] = 11;
                                playerNames[slotNo-1] = "......";
                                slotActors[slotNo-1] = 0;
                                connectedPlayers--;
                                slotNo++;
                            }
                            break;

                        // A type-2 record keeps its name and record id but gets no team. It is not
                        // counted in activeSlots.
                        case 2:
                            playerNames[slotNo-1] = this.connection.nameAt(slot);
                            enabledTeams[slotNo - 1] = false;
                            slotActors[slotNo-1] = slot;
                            slotNo++;
                            break;

                        // slotNo does not advance here, so the next record overwrites this slot.
                        default:
                            System.out.println("UNKNOWN RC");
                            playerNames[slotNo-1] = new String();
                            enabledTeams[slotNo-1] = false;
                            slotActors[slotNo-1] = 0;
                            break;
                    }
                    slot = this.connection.nextActor(slot);
                }

                // Blanks every slot after the last filled one, so names and ids left from an
                // earlier pass do not survive.
                for(fillIndex = slotNo; fillIndex <= playerCount;
                        fillIndex++){
                    playerNames[fillIndex-1] = new String();
                    enabledTeams[fillIndex-1] = false;
                    slotActors[fillIndex-1] = 0;
                }

                localPlayerNo = findPlayerNumber(this.connection.localActor);
                if(localPlayerNo == -1){
                    // The local record is not in any slot, so the client leaves the session.
                    // Otherwise only the soft keys are refreshed.
                    this.leaveSession(true);
                } else {
                    updateSoftKeys();
                }
            } catch(RuntimeException e){
            }
        }
    }

    /**
     * Logout-Vorgang bestaetigt
     * 
     * @param returnCode
     */
    public final void onLogoutReturn(int returnCode) {
        // Code 0 clears login and session state, ends the LGO wait, marks the canvas dirty, drops
        // host status, deactivates ClientState and leaves the session. Every other code changes
        // no state.
        switch (returnCode) {
        case 0:
            System.out.println("logoutReturn.RC_OK");

            isLoggedIn = false;
            isSessionActive = false;
            pendingRequest = 0;

            this.dirty = true;

            gameMode = 0;
            isMultiplayer = false;

            ClientState.setActive(false);
            leaveSession(false);
            break;

        default:
            new StringBuffer().append("logoutReturn.unknown RC: ")
                    .append(returnCode).toString();
        }
    }

    /**
     * Fuer Leaderbord...
     * 
     * @param returnCode
     * @param scores
     */
    public final void onScoresReturn(int returnCode, String[] scores) {
        // Runs under lock. While linkRetries is positive, each reply only decrements it and is
        // otherwise dropped.
        System.out.println("getScoresByreturn() ReturnCode=" + returnCode);
        synchronized (lock) {
            if (linkRetries == 0) {
                busy = false;

                switch (returnCode) {
                case 0:
                    // Joins all entries with a trailing newline each, for the list prompts below.
                    StringBuffer scoreBuffer = new StringBuffer();
                    for (int i = 0; i < scores.length; i++) {
                        scoreBuffer.append(scores[i]);
                        scoreBuffer.append("\n");
                    }

                    switch (gameMode) {
                    case 28:
                        // In mode 28 the first entry must be a plain integer. It becomes both
                        // abortCount and bestScore and is then sent with the player name in the
                        // room properties.
                        this.abortCount = Integer.valueOf(scores[0])
                                .intValue();

                        this.bestScore = abortCount;

                        this.invitePending = true;
                        this.connector.sendMatchmaking(2, 2,
                                this.playerName, this.abortCount);
                        break;

                    default:
                        // Keeps only the part of the first entry before its first '.'. For example
                        // "42.5" gives 42.
                        this.actionCount = Integer.valueOf(
                                scores[0].substring(0, scores[0].indexOf(".")))
                                .intValue();

                        switch (gameMode) {
                        case 9:
                        case 10:
                            pendingRequest = 0;

                            if (this.awaitingScores) {
                                String peerName = "";
                                // Entries are read as "<prefix> <name> - <score> Lvl...". For "3.
                                // Bob - 1200 Lvl 4", the name runs from just after the first space
                                // to " - " and gives "Bob". The score runs from three characters
                                // past that up to " Lvl" and gives "1200". The loop ends once the
                                // player's own name has been read.
                                for (int i = 0; i < scores.length
                                        && !this.playerName.equals(peerName); i++) {
                                    String score = scores[i];
                                    int dashPos = score.indexOf(" - ");
                                    peerName = score.substring(
                                            score.indexOf(" ") + 1, dashPos);
                                    String otherScore = score.substring(
                                            dashPos + 3, score.indexOf(" Lvl"));

                                    // nur der eigene Eintrag zaehlt
                                    if (this.playerName.equals(peerName)) {
                                        // Equal to the local result: ISC is shown with the stored
                                        // record. Different: the local score (YSC) is shown next
                                        // to the stored record (YRE).
                                        if (this.scores[this.localPlayerNo - 1] == Integer
                                                .parseInt(otherScore)) {
                                            queueDialog(
                                                    strings.translate("ISC")
                                                            + "\n\n"
                                                            + strings
                                                                    .translate("YRE")
                                                            + ": " + otherScore,
                                                    this.alertScreen, 0, false,
                                                    false);
                                        } else {
                                            queueDialog(
                                                    strings.translate("YSC")
                                                            + ": "
                                                            + String.valueOf(this.scores[this.localPlayerNo - 1])
                                                            + "\n"
                                                            + strings
                                                                    .translate("YRE")
                                                            + ": " + otherScore,
                                                    this.alertScreen, 0, false,
                                                    false);
                                        }
                                    }
                                }
                                // Cleared after one comparison, so later score replies only show
                                // the list.
                                this.awaitingScores = false;
                            }

                            showUpDownPrompt(scoreBuffer.toString());
                            break;

                        case 21:
                        case 22:
                            queueNotice(scoreBuffer.toString());
                            break;

                        default:
                            break;
                        }
                        updateSoftKeys();

                        this.pendingRequest = 0;
                        break;
                    }
                    break;

                // Codes 60, 68 and 118 only end the pending request. No message is shown.
                case 60:
                    this.pendingRequest = 0;
                    break;

                case 68:
                    this.pendingRequest = 0;
                    break;

                case 111:
                    switch (gameMode) {
                    case 21:
                    case 22:
                        // In the buddy modes, code 111 names the buddy chosen by buddySlot.
                        queueContactBlocked(this.buddyNames[this.buddySlot]);
                        break;

                    default:
                        break;
                    }

                    this.pendingRequest = 0;
                    break;

                case 114:

                    // Code 114 shows the notice for the player's own name in modes 9 and 10, and
                    // for the selected buddy in modes 21 and 22.
                    switch (gameMode) {
                    case 9:
                        showNotOwnedNotice(this.playerName);
                        break;

                    case 10:
                        showNoRoomNotice(this.playerName);
                        break;

                    case 21:
                        showNotOwnedNotice(this.buddyNames[this.buddySlot]);
                        break;

                    case 22:
                        showNoRoomNotice(this.buddyNames[this.buddySlot]);
                        break;

                    default:
                        break;
                    }
                    this.pendingRequest = 0;

                    break;

                case 118:
                    this.pendingRequest = 0;
                    break;

                default:
                    break;
                }
            } else {
                linkRetries--;
            }
        }
    }

    /**
     * pingPending marks a ping in flight, so a second call before the reply sends nothing. The send
     * time is kept in elapsedTicks for onPingReturn.
     */
    public final void startPing() {
        if (!this.pingPending) {
            this.pingPending = true;

            elapsedTicks = System.currentTimeMillis();
            connector.sendPing();
        }
    }

    /**
     * Only a successful reply while scores are awaited starts single-player play. Every other case
     * is ignored.
     */
    public final void onSubmitScoreReturn(int returnCode, String score) {
        switch (returnCode) {
        case 0:
            if (this.awaitingScores) {
                startSingle();
            }
            break;

        default:
            break;
        }
    }

    /**
     * @param returnCode
     *            : Der Rueckgabewert
     * @param gameList
     *            : Enthaelt die Daten, durch "$" getrennt
     */
    public final void onGameListReturn(int returnCode, String[] gameList) {
        // Code 0 parses every entry. The listed error codes return to screen 0, and any other code
        // does nothing.
        switch (returnCode) {
        case 0:
            this.scoreRows = new String[gameList.length][2];
            this.gameListLabels = new String[gameList.length];

            this.hasLink = true;

            // Each entry is split on '$'. Field 0 and field 1 fill scoreRows, and fields 2, 3 and
            // the rest form the menu label. For example "a$b$c$d$e" gives {"a","b"} and "c <DFO>
            // de". There is no separator between field 3 and the remainder.
            for (int i = 0; i < gameList.length; i++) {
                int ofDollar = 0;
                int scoreKeeper = 0;

                ofDollar = gameList[i].indexOf("$");
                scoreRows[i][0] = gameList[i].substring(0, ofDollar);

                scoreKeeper = 1 + ofDollar;
                ofDollar = gameList[i].indexOf("$", scoreKeeper);
                scoreRows[i][1] = gameList[i].substring(scoreKeeper, ofDollar);

                scoreKeeper = 1 + ofDollar;
                ofDollar = gameList[i].indexOf("$", scoreKeeper);
                gameListLabels[i] = gameList[i].substring(scoreKeeper, ofDollar);
                gameListLabels[i] = new StringBuffer().append(gameListLabels[i])
                        .append(" ").append(strings.translate("DFO"))
                        .append(" ").toString();

                scoreKeeper = 1 + ofDollar;
                ofDollar = gameList[i].indexOf("$", scoreKeeper);

                gameListLabels[i] = new StringBuffer()
                        .append(gameListLabels[i]).append(gameList[i].substring(scoreKeeper,ofDollar)).toString();

                scoreKeeper = 1 + ofDollar;
                gameListLabels[i] = new StringBuffer()
                        .append(gameListLabels[i]).append(gameList[i].substring(scoreKeeper,gameList[i].length()))
                        .toString();
            }

            queueSaveNotice();
            this.pendingRequest = 0;
            break;

        case 101:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 105:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 116:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 403:
            this.pendingRequest = 0;
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        default:
            break;
        }
    }

    /**
     * @param returnCode
     */
    public final void onResubscribeReturn(int returnCode) {
        // pendingRequest is reset before the code is examined, so the pending request ends whatever the
        // result. Code 0 queues queueSaveFailed and 404 queues queueUserInfo.
        this.pendingRequest = 0;
        System.out.println("resubscribeReturn()");
        switch (returnCode) {
        case 0:
            queueSaveFailed();
            break;

        case 67:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 300:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 301:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 401:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 403:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 404:
            queueUserInfo();
            break;

        case 409:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 412:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        default:
            break;
        }
    }

    /**
     * @param connectorState
     * @param causes
     */
    public final void onGameStateChange(int connectorState, int causes) {
        // State 0 shows COP, sets eventBusy and sends a ping. onPingReturn clears eventBusy again,
        // but elapsedTicks is not updated by this path.
        switch (connectorState) {
        case 0:
            this.queueDialog(strings.translate("COP"), this.dialog,
                    3, true, false);
            eventBusy = true;

            if (this.connector != null) {
                this.connector.sendPing();
            }
            break;

        // State 200 drops the connection: connected and connection are cleared, ClientState goes
        // inactive, score waiting stops, login and session flags are reset and the session is
        // left.
        case 200:

            this.queueDialog(strings.translate("COL"), this.dialog, 0,
                    true, false);
            this.connected = false;
            this.connection = null;

            ClientState.setActive(false);
            this.networkActive = false;

            this.awaitingScores = false;
            isSessionActive = false;
            isLoggedIn = false;
            gameMode = 0;
            isMultiplayer = false;
            this.leaveSession(false);
            break;

        // State 202 shows COF and a retry prompt, then falls into the empty default.
        case 202:
            this.pendingRequest = 0;
            this.queueDialog(strings.translate("COF"), this.dialog, 0,
                    true, false);
            showRetryPrompt();

        default:
            break;
        }
    }

    // "MI8" "MI3"
    private final String getMissionProgressText() {
        // Builds "<remaining> MI8" for missionType 1 to 4 and "<enclosedCastles> MI3" for 5. Any other
        // mode gives an empty string. Example for mode 3: missionTarget 10, credits 7 and captureBase 2
        // give 10 - (7 - 2) = 5.
        String progressText = "";
        switch (this.missionType) {
        case 1:
            progressText = new StringBuffer().append(this.missionTarget + 1 - bonusCount).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 2:
            progressText = new StringBuffer().append(this.missionTarget - capturesSoFar).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 3:
            progressText = new StringBuffer().append(this.missionTarget - (credits - captureBase)).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 4:
            progressText = new StringBuffer().append(this.missionTarget - countActiveGoalTowers()).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 5:
            progressText = new StringBuffer().append(enclosedCastles).append(" ")
                    .append(strings.translate("MI3")).toString();
            break;
        }

        return progressText;
    }

    /**
     * @param pingTime
     */
    public final void onPingReturn(int pingTime) {
        // The round trip is measured locally from the time startPing stored, and the pingTime
        // argument is not used. Example: sent at 1000 ms and answered at 1180 ms gives 180.
        lastPingMs = System.currentTimeMillis() - elapsedTicks;
        new StringBuffer().append("pingReturn() pingTime=")
                .append(lastPingMs).toString();
        // Clearing the in-flight flag allows the next startPing call to send again.
        this.pingPending = false;

        eventBusy = false;

    }

    public final void showSecondsWait(int code, short seconds) {

        // Only mode 28 shows the wait. Zero seconds shows the SEM text and other values show "<n>
        // SEC". The same seconds value is also passed on to queueDialog.
        if (GameCanvas.gameMode == 28) {
            String dialogText;
            if (seconds == 0) {
                dialogText = strings.translate("SEM");
            } else {
                dialogText = new StringBuffer().append(Integer.toString(seconds)).append(" ")
                        .append(strings.translate("SEC")).toString();
            }

            this.queueDialog(new StringBuffer().append(strings.translate("AWT")).append("\n")
                    .append(dialogText).toString(), this.dialog, seconds, true,
                    false);
        }
    }

    /**
     * @param requestType
     */
    public final void onAbortMatchmakingReturn(int requestType, boolean status) {
        // Only request type 0 is handled. A failure with no invite pending sends pendingAsid as a
        // chat message and then clears it along with abortMatchmaking. A failure with an invite
        // pending clears only matchmakingAborted, and a success clears abortMatchmaking.
        synchronized (lock) {

            switch (requestType) {
            case 0:

                if (!status) {
                    if (!invitePending) {
                        this.connector.sendDecline(pendingAsid);
                        abortMatchmaking = false;
                        pendingAsid = null;
                    } else {
                        matchmakingAborted = false;
                    }
                } else {
                    abortMatchmaking = false;
                }
                break;
            }
        }
    }

    /**
     * Neues Spiel initialisieren...fuer Multiplayer Spiele...
     */
    public final void startMultiplayerGame() {
        // The whole match setup runs under sessionLock, so processRecords and updateStartState wait
        // until it finishes, including the mixer wait below.
        synchronized (sessionLock) {
            try {
                clearSelection();
                changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);
                GameCanvas.paused = false;
                this.pendingRequest = 0;
                // gameState 18 and delay 18 mark the setup phase. finishRound later starts the
                // next round for any delay other than 16.
                gameState = 18;

                delay = 0x12;

                clearScreenPending = true;

                allowInput = false;
                this.intro.ready = false;

                // Warten, bis der Mixer freigegeben ist
                while (currentDialog != null) {
                    clearMenuPending();
                }

                isMultiplayer = true;

                bonusRound = false;
                gameFinished = false;

                cheatEnabled = false;

                messageY = 20;
                inviteMode = false;

                resetCounters();

                money = 0;

                this.attackCount = 0;

                defaultAiState = 60;
                countdown = 30;
                // Active teams must report ready and have their bonuses cleared. Disabled slots
                // count as ready from the start, so only real players are waited on.
                for (int i = 0; i < playerCount; i++) {
                    if (this.enabledTeams[i]) {
                        playerReady[i] = false;
                        this.bonuses[i] = 0;
                    } else {
                        playerReady[i] = true;
                    }
                }

                firstTick = true;

                endPhase = 5;

                // Unit prices for indices 0 to 4. runMatchLogic compares money against entries 0,
                // 1 and 2.
                unitCosts[0] = 20;
                unitCosts[1] = 30;
                unitCosts[2] = 60;
                unitCosts[3] = 50;
                unitCosts[4] = 120;

                // The GAS line is appended only while the message form is the screen on display.
                if (midlet.display.getCurrent() == TorriVex.messageForm) {
                    TorriVex.messageForm.append(new javax.microedition.lcdui.StringItem(" ", strings
                            .translate("GAS")));
                }

                // With autoStart off, as left by logIn, the game starts at once. Otherwise the
                // P4W message shows during an 800 ms session of animation mode 1.
                if (!autoStart) {
                    setupRound();
                } else {
                    setMessageLines(strings.translate("P4W"), 0);
                    beginSession(800, 1, (byte) 27);
                }
            } catch (Exception e) {
                new StringBuffer().append("startMultiplayerGame() exception: ")
                        .append(e).toString();
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an opening transition: gameState 23 with isSpawning set. Mode 2 fades from 255 and
     * mode 1 grows an overlay from 0. divisor is timeSpan per step with integer division, so 500
     * ms over 255 levels gives 1, and 500 over halfScreenWidth 16 gives 31.
     */
    public final void beginRound(int timeSpan, int animationEffect,
            byte animationDelay) {
        animMode = animationEffect;
        gameState = 23;
        isSpawning = true;
        clockShown = false;

        transitionTarget = animationDelay;

        if (animMode == 2) {
            fadeValue = 0xFF;
            divisor = timeSpan / 255;
        } else if (animMode == 1) {
            overlayInset = 0;
            overlaySize = 0;
            divisor = timeSpan / halfScreenWidth;
        }

        transitionRunning = true;
    }

    /**
     * Same transition as beginRound, but isSpawning is false and countdownRunning is cleared. Mode 1
     * starts with the overlay at full tile size, and mode 2 keeps the current fadeValue instead of
     * setting it to 255.
     */
    public final void beginSession(int timeSpan, int animationEffect,
            byte animationDelay) {
        gameState = 23;
        animMode = animationEffect;
        isSpawning = false;
        countdownRunning = false;
        clockShown = false;
        transitionTarget = animationDelay;

        if (animMode == 2) {
            divisor = timeSpan / 255;
        } else if (animMode == 1) {
            overlayInset = halfScreenWidth;
            overlaySize = halfScreenHeight;
            divisor = timeSpan / halfScreenWidth;
        }

        transitionRunning = true;
    }

    /**
     * Ends a round: it snaps to the grid, marks the canvas dirty and realigns the attackers. It
     * then filters the local player's walls, renders the map on first use, re-enables input and
     * starts the next transition unless delay is 16.
     */
    public final void finishRound() {

        snapToGrid();
        
        this.dirty = true;
        for (int i = 0; i < attackList.size(); i++) {
            // Every element of attackList must be a Walker, since it is cast. Pixel positions
            // are tile positions times 8, so tile 3 becomes 24.
            Mover mover = (Walker) attackList.elementAt(i);
            mover.left = mover.tileX * 8;
            mover.top = mover.tileY * 8;
        }

        filterSingleWalls(localPlayerNo);

        if (!hintShown) {
            // hintShown is static, so renderMap runs only on the first finished round after it was
            // last cleared.
            hintShown = true;
            renderMap();
        }

        allowInput = true;
        if (delay != 16) {
            beginRound(500, 1, (byte) 2);
        }
    }

    /**
     * Puts the player marker 16 pixels left of and 8 above the selectedCastle and snaps it. posX is then
     * set again after the snap, so only the snapped y value is kept.
     */
    public final void runMatchLogic() {
        cursor.posX = selectedCastle.x - 16;
        cursor.posY = selectedCastle.y - 8;
        snapToGrid();

        gameState = 2;
        playerStatus[localPlayerNo - 1] = 2;

        cursor.posX = selectedCastle.x - 16;
        cursor.mode = 2;

        // Only the host starts the 25-tick round. The other clients clear the bonus flags.
        new RefreshThread(this).start();
        if (isMultiplayer) {
            startCountdown(25, true);
        } else {
            clockShown = false;
            countdownRunning = false;
        }

        costIndex = 5;
        showBuyMenu();
        // In bonus rounds, stage 1 shows T4 and T5 at bonusCount 1, and T6 at bonusCount 3.
        if (bonusRound) {
            if (stageIndex == 1) {
                switch (bonusCount) {
                case 1:
                    queueDialog(strings.translate("T4"), this.alertScreen, 0,
                            false, false);
                    queueDialog(strings.translate("T5"), this.alertScreen, 0,
                            false, false);
                    break;

                case 3:
                    queueDialog(strings.translate("T6"), this.alertScreen, 0,
                            false, false);
                    break;
                }
            }
            // Each warning flag makes its message appear once, when money first reaches 30
            // (unitCosts[1]), 60 (unitCosts[2]) or 120.
            if (!heavyCannonTipShown
                    && money >= unitCosts[1]) {
                heavyCannonTipShown = true;
                queueDialog(strings.translate("T18"), this.alertScreen, 0,
                        false, false);
            }
            if (!this.mortarTipShown
                    && money >= unitCosts[2]) {
                this.mortarTipShown = true;
                queueDialog(strings.translate("T19"), this.alertScreen, 0,
                        false, false);
            }

            if (!this.counterattackTipShown
                    && money >= 120) {
                this.counterattackTipShown = true;
                queueDialog(strings.translate("T20"), this.alertScreen, 0,
                        false, false);
            }
        }

        // Reads as (money below unitCosts[0]) or (no open square and money below 50). Money 15
        // ends the turn because 15 - 20 < 0. Money 40 with no open square also ends it.
        if (money
                - unitCosts[0] < 0
                || !hasOpenSquare()
                && money < 50) {
            // The host ends the turn directly. A non-host shows NWA, moves to gameState 11 and
            // runs a 1500 ms overlay session instead.
            if (isMultiplayer) {
                endTurn();
            } else {
                setMessageLines(strings.translate("NWA"), 0);
                fadeValue = 0;

                gameState = 11;

                cursor.tickDivisor = 2;
                beginSession(1500, 1, (byte) 30);
            }
        }
    }

	/**
	 * Base layout width and height; resetLevel centers a smaller playfield inside them and
	 * restores them when the playfield fills the screen.
	 */
	private static final int SCALE3_X = 320;
	private static final int SCALE3_Y = 240;

	/**
	 * Passed to beginRound at the end of setupRound.
	 */
	private static final int REPLAY_DELAY = 500;

	private static final byte PLAY_MODE = 1;

	/**
	 * Size of the ring of cannons slots that queueMessage cycles through; nextCannonSlot wraps to 0
	 * on reaching it.
	 */
	private static final byte MAX_MSG = 20;

	/**
	 * Polls isWaiting every 100 ms, so the calling thread blocks until another thread clears it.
	 * The send buffer is then sized by countActiveUnits and gets its header byte 2, with bufferPos
	 * left at 1 so frame events follow it. On the host in state 0 the buffer is flushed at once.
	 * Each unit's footprint is read as (x, y) byte pairs, so a footprint of length 6 redraws three
	 * tiles.
	 */
	public final void startLevel()
	{
		delay = 4;
		dirty = true;
		nextTowerIndex = 0;
		queuedShots = 0;
		effectList.removeAllElements();

		while (isWaiting)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
				// ignore
			}
		}

		// The board is marked dirty unless this is state 0 of a normal round.
		if (activeTowerCount == 0 && !eventFlag)
			boardDirty = false;
		else
			boardDirty = true;

		bufferSize = countActiveUnits();

		commandQueue = new byte[bufferSize];
		commandQueue[0] = 2;
		bufferPos = 1;

		if (isMultiplayer && activeTowerCount == 0)
			flushSendBuffer();

		if (hintShown == false)
		{
			hintShown = true;
			renderMap();
		}

		// Client only: armies still in play join activeArmies. Kind 3 armies that reached the end
		// are set to state 2 before dead units are removed.
		if (!isMultiplayer)
		{
			Bomb army = null;
			for (int i = 0; i < armies.size(); i++)
			{
				army = (Bomb) armies.elementAt(i);
				if (army.enabled)
				{
					activeArmies.addElement(army);

					if (army.kind == 3 && army.reachedExit)
					{
						army.state = 2;
					}
				}
			}

			removeDeadUnits();
			pendingEvent = 0;
		}
		else
		{
			countCastles();
			renderMap();
		}

		Tower unit = null;

		// Once the flag is set or the game is finished, every unit's action state becomes 5;
		// otherwise it becomes defaultAiState.
		if (flagSet || gameFinished)
		{
			markTroopsDone();
		}
		else
		{
			assignDefaultStates();
		}

		// redraw every tile covered by a unit
		for (int i = 0; i < unitList.size(); i++)
		{
			unit = (Tower) unitList.elementAt(i);
			byte[] footprint = unit.cells;
			for (int k = 0; k < footprint.length; k += 2)
			{
				drawTile(footprint[k], footprint[k + 1]);
			}
		}
	}

	private final void markTroopsDone()
	{
		for (int i = 0; i < unitList.size(); i++)
		{
			Tower unit = (Tower) unitList.elementAt(i);
			unit.shot.leader.speedDivisor = 5;
		}
	}

	private final void assignDefaultStates()
	{
		for (int i = 0; i < unitList.size(); i++)
		{
			Tower unit = (Tower) unitList.elementAt(i);
			unit.shot.leader.speedDivisor = defaultAiState;
		}
	}

	private final void showVictory()
	{
		gameState = 31;
		delay = 31;
		allowInput = false;
		// The credit line shows enclosedCastles times 20, for example 3 built gives "+ 60"; this method
		// only displays that amount.
		setMessageLines(strings.translate("YSS") + " "
						+ bonusCount + "\n\n"
			+ strings.translate("POI") + " "
			+ "+ " + pointsGained + "\n" + strings.translate("CRE") + " " + "+ " + (enclosedCastles * 20), 0);
		clearScreenPending = true;
		startFadeIn();
		clockShown = false;
	}

	private final void showDefeat()
	{
		clearMessages();
		gameState = 30;
		delay = 30;
		allowInput = false;

		// The detailed defeat text appears only outside bonus rounds and after stage 1; otherwise
		// the message area stays cleared.
		if (!bonusRound && stageIndex > 1)
		{
			setMessageLines(strings.translate("SIE") + " " + bonusCount + "\n\n" + getMissionGoalText() + "\n\n" + getMissionProgressText(), 0);
		}

		clearScreenPending = true;
		startFadeIn();
		clockShown = false;
	}

	/**
	 * Computes the send-buffer size as one header byte plus 5 bytes per active unit, with 20 more
	 * for type 1. Example: two active units, one of type 1, gives 1 + 5 + 5 + 20 = 31. With no
	 * active units the buffer holds only the header.
	 */
	private final int countActiveUnits()
	{
		int count = 0;
		Tower unit = null;

		count++;

		for (int j = 0; j < unitList.size(); j++)
		{
			unit = (Tower) unitList.elementAt(j);

			if (unit.active)
			{
				count += 5;

				if (unit.type == 1)
				{
					count += 20;
				}
			}
		}
		return count;
	}

	public final void openFire()
	{
		centerCamera();
		nextTowerIndex = 0;

		selectNextTarget();

		if (bonusRound && stageIndex == 1)
		{
			switch (bonusCount)
			{
				case 1:
					queueDialog(strings.translate("T8"), alertScreen, 0, false, false);
					queueDialog(strings.translate("T9"), alertScreen, 0, false, false);
					break;

				case 2:
					queueDialog(strings.translate("T10"), alertScreen, 0, false, false);
					break;

				default:
					break;
			}
		}
		clearMessages();

		if (!flagSet)
		{
			setMessageLines(strings.translate("F1"),2);
		}
		else
		{
			// A different message is shown only when randomInRange returns 1.
			int rand = randomInRange(1, 20);
			if (rand != 1)
			{
				setMessageLines(strings.translate("F2"),2);
			}
			else
			{
				setMessageLines("BODY TUMULTO !!!", 2);
			}
		}

		// Host: under the lock it counts the attack, restarts a 30-tick round, and drops enabled
		// teams that are not ready by setting status 7 and clearing their alive flag.
		if (isMultiplayer)
		{
			synchronized (lock)
			{
				attackCount++;
				hasStarted = false;
				startCountdown(30, true);
				for (int i = 0; i < playerCount; i++)
				{
					if (enabledTeams[i] && !playerReady[i])
					{
						playerStatus[i] = (byte) 7;
						alive[i] = false;
						playerEliminated[i] = false;
					}
				}
			}
		}
		else
		{
			// Client countdown: 20 in an event round past state 0, 5 in an event round at state 0,
			// otherwise 30.
			if (eventFlag)
			{
				if (activeTowerCount > 0)
				{
					startCountdown(20, true);
				}
				else
				{
					startCountdown(5, true);
				}
			}
			else
			{
				startCountdown(30, true);
			}
		}
		gameState = 4;
		delay = 4;
		cursor.tickDivisor = 12;
		cursor.animPeriod = 3;
	}

	public final void beginBattle()
	{
		resetFlags();
		snapToGrid();
		transitionRunning = false;
		if (bonusRound && stageIndex == 1)
		{
			switch (bonusCount)
			{
				case 1:
					queueDialog(strings.translate("T11"), alertScreen, 0, false, false);
					queueDialog(strings.translate("T12"), alertScreen, 0, false, false);
					break;

				case 3:
					queueDialog(strings.translate("T25"), alertScreen, 0, false, false);
					break;

				default:
					break;
			}
		}
		if (bonusRound && alliesCount > 0 && !hasShownWarning)
		{
			hasShownWarning = true;
			queueDialog(strings.translate("T21"), alertScreen, 0, false, false);
			queueDialog(strings.translate("T22"), alertScreen, 0, false, false);
		}
		setMessageLines(strings.translate("GO"),2);

		try
		{
			// Only the client derives countdown from difficulty (0 gives 40, 1 gives 35, higher
			// gives 30). The host reuses whatever countdown already holds.
			if (!isMultiplayer)
			{
				switch (cycleCount)
				{
					case 0:
						countdown = 40;
						break;
					case 1:
						countdown = 35;
						break;
					default:
						countdown = 30;
						break;
				}
			}

			startCountdown(countdown, true);

			gameState = 3;
			delay = 3;

			// The host marks enabled teams that are not ready as status 9, except those already at
			// status 5. It then resets completedRounds and plays the intro only if something was
			// built.
			if (isMultiplayer)
			{
				for (int i = 0; i < playerCount; i++)
				{
					if (enabledTeams[i] && !playerReady[i] && playerStatus[i] != 5)
					{
						playerStatus[i] = 9;
					}
				}

				completedRounds = 0;
				if (enclosedCastles > 0)
				{
					playIntro();
				}
			}

			startTimerThread();

			difficulty = 0;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	private final void resetFlags()
	{
		downHeld = false;
		downPressed = false;
		fireHeld = false;
		upHeld = false;
		upPressed = false;
		leftHeld = false;
		leftPressed = false;
		rightHeld = false;
		rightPressed = false;
	}

	/**
	 * Requests a collection before loading images so that memory released by earlier screens can
	 * be reclaimed first.
	 */
	public final void cleanup()
	{
		System.gc();
		if (!gcPending)
		{
			loadSinglePlayerImages();
		}
		applyHighlight();
	}

	public final void setupRound()
	{
		dirty = true;
		delay = 18;

		eventFlag = false;

		// Host path: the player count is read from the connection only when the session was
		// neither aborted nor open to joining. The level is then reset for that many players on
		// map 1 with 50 starting money.
		if (isMultiplayer)
		{
			processRecords();
			applyHighlight();

			if (isAborted == false && allowJoin == false)
				playerCount = (byte)connection.getPlayerCount();

			if (!hintShown)
			{
				hintShown = true;
			}

			resetLevel(playerCount, 1);
			addBounty(50, false);
			gateCharges = new byte[playerCount];

			frameBudget = 20;

			setMessageLines(strings.translate("P4W"), 0);
		}
		else
		{
			if (hasSave)
			{
				unloadMultiplayerImages();
			}

			if (firstTick)
			{
				cleanup();
			}

			new StringBuffer().append("currentDifficulty=").append(cycleCount).append("  difficulty=").append(startDifficulty).append("  mapNo=").append(mapNumber).append("  paybackRound=").append(eventFlag).toString();

			// With buyMode on, a return to map 1 after the first tick shows a notice and leaves
			// early. That skips the level reset and the list clearing below.
			if (buyMode && mapNumber == 1 && !firstTick)
			{
				queueDcoNotice();
				clearMessages();
				return;
			}

			if (!hintShown)
			{
				hintShown = true;
				renderMap();
			}

			resetLevel(1, mapNumber);

			// Difficulty raised on map 1: money resets to 50 and 25 more is given with credits.
			// For difficulties up to 2 the score is compared with
			// bonusTable[profileIndex][cycleCount - 1], so difficulty 2 reads column 1. A
			// better score replaces it and is saved, and a failed save only shows an error dialog.
			if (!eventFlag && mapNumber == 1 && cycleCount > startDifficulty)
			{
				if (cycleCount <= 2)
				{
					// best score stored for this difficulty
					int best = bonusTable[profileIndex][cycleCount - 1];
					queueDialog(strings.translate("CAS") + "\n\n" + strings.translate("YSC") + " "
									+ scores[localPlayerNo - 1] + "\n" + strings.translate("YRE") + " " + best,
								alertScreen, 0, true, false);
					money = 0;
					addBounty(50, false);
					addBounty(25, true);
					if (best < scores[localPlayerNo - 1])
					{
						if (best == 0)
						{
							queueDialog(strings.translate("NLU") + "\n" + strings.translate("PBS"), alertScreen, 0, true, false);
						}
						else
						{
							queueDialog(strings.translate("ISC") + "\n" + strings.translate("PBS"), alertScreen, 0, true, false);
						}
						bonusTable[profileIndex][cycleCount - 1] = scores[localPlayerNo - 1];
						try
						{
							saveSavegames();
						}
						catch (Exception e)
						{
							queueDialog(strings.translate("ERR") + "\n" + strings.translate("ESD"), dialog, 0, true,
										false);
							errorState = 0;
						}
					}
				}
				else
				{
					// Above difficulty 2 money is topped up to 50 only when it is below 50, then
					// 25 is added with credits.
					if (money < 50)
					{
						money = 0;
						addBounty(50, false);
					}
					addBounty(25, true);
				}
			}
			else if (!eventFlag && mapNumber == 1 && cycleCount == startDifficulty)
			{
				money = 0;
				addBounty(50, false);
				if (cycleCount > 0)
					addBounty(25, true);
			}
			else if (!eventFlag && mapNumber != 1)
			{
				addBounty(25, true);
			}

			frameBudget = 20;

			castleIndex = 0;
			selectLevel(false);
			syncPlayerToLevel();
			if (!bonusRound || stageIndex != 1)
			{
				setMessageLines(strings.translate("LVL") + " " + stageIndex + "\n\n" + strings.translate("MO") + "\n"
									+ getMissionGoalText(), 0);
			}
		}

		usedCannonIds.removeAllElements();
		newWallIds.removeAllElements();

		effectList.removeAllElements();
		newCannons.removeAllElements();
		enclosedCastles = 0;
		openCastles = 0;

		// Sized playerCount + 1 so the array can be indexed directly by 1-based player number.
		fireCounts = new byte[playerCount + 1];

		cursor.mode = PLAY_MODE;
		cursor.onPhase = 50;
		cursor.offPhase = 150;

		resetScrollSpeed();
		centerCamera();

		allowInput = true;
		beginRound(REPLAY_DELAY, 1, (byte) 18);
	}

	public final void prepareTurn()
	{
		// Host starts a 10-tick round. The client clears its bonus flags and re-raises
		// clearTopStrip when the playfield is vertically offset.
		castleIndex = 0;
		selectLevel(false);
		syncPlayerToLevel();
		clearMessages();
		gameState = 1;

		if (isMultiplayer)
		{
			startCountdown(10, true);
		}
		else
		{
			clockShown = false;
			countdownRunning = false;
			if (offsetY > 0)
				clearTopStrip = true;
		}

		if (bonusRound && stageIndex == 1)
		{
			queueDialog(strings.translate("T3"), alertScreen, 0, false, false);
		}
		setMessageLines(strings.translate("SYC"),3);
		resetFlags();
	}

	public final void launchAttack()
	{
		synchronized (lock)
		{
			// activeUnitId is 1-based. The attack starts only while that slot's level is below 3.
			if (gateCharges[activeUnitId - 1] < 3)
			{
				locateSelection();

				attackCooldown = 0;
				gameState = 6;
				lastDirectionFlagLocal = true;
				processTurnState();
				cursor.mode = 2;
				cursor.animPeriod = 3;
				setMessageLines(strings.translate("DTR"), 0);
			}
		}
	}

	/**
	 * Scans mapGrid for the first cell holding activeUnitId, treating the first index as the row.
	 * It then steps left within that row until the tile value lies in 51..62; on the first or last
	 * row it stops at once. Positions are in pixels at 8 per tile, so row 3, column 5 gives posX
	 * 40 and posY 24.
	 */
	public final void locateSelection()
	{
		moveCursorToTargetPlayerArea();

		for (int row = 0; row < mapGrid.length; row++)
		{
			for (int col = 0; col < mapGrid[row].length; col++)
			{
				if (mapGrid[row][col] == activeUnitId)
				{
					// Holds the tileMap monitor so the scan does not interleave with other code
					// locking the same array.
					synchronized (tileMap)
					{
						byte tile = tileMap[row][col];

						// step left until a tile in the range 51..62 is reached
						while ((tile < 51 || tile > 62) && (row != 0 && row != mapRows - 1))
						{
							col--;
							tile = tileMap[row][col];
						}
					}
					cursor.posX = col * 8;
					cursor.posY = row * 8;

					return;
				}
			}
		}
	}

	public final void showStatus()
	{
		synchronized (lock)
		{
			// Chooses the next slot first, so the text below describes that slot.
			findNextFreeSlot();
			moveCursorToTargetPlayerArea();
			if (gateCharges[activeUnitId - 1] == 3)
			{
				setMessageLines(strings.translate("STV")
						+ "\n" + playerNames[activeUnitId - 1]
						+ "\n" + strings.translate("TRA")
						+ " " + gateCharges[activeUnitId - 1]
						+ " " + strings.translate("OF")
						+ " " + 3
						+ "\n" + strings.translate("MTR"), 0);
			}
			else
			{
				setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n"
									+ strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " "
									+ strings.translate("OF") + " " + 3, 0);
			}
			gameState = 5;
		}
	}

	/**
	 * Picks the lowest 1-based slot that is neither ready nor the local player. Example: local
	 * player 1 and slot 2 ready gives slot 3. At least one such slot must exist within
	 * playerReady.
	 */
	private final void findNextFreeSlot()
	{
		byte slot = 1;

		while (playerReady[slot - 1] || slot == localPlayerNo)
		{
			slot++;
		}

		activeUnitId = slot;
	}

	/**
	 * Sets up a single-player client session with fixed unit costs and end phase 5. When
	 * difficulty is above 0, the stored best score for this map and difficulty is added to the
	 * local score. Mission 0 runs as stage 1 with bonusRound on and every hint flag cleared.
	 * autoStart decides between an immediate setupRound and a delayed session start into state 27.
	 */
	public final void startMission(int missionNo)
	{
		delay = 18;
		messageY = 20;
		firstTick = true;
		clearSelection();
		isMultiplayer = false;
		localPlayerNo = 1;
		connectedPlayers = 1;
		playerCount = 1;
		money = 0;
		enabledTeams[0] = true;
		cycleCount = startDifficulty;
		countdown = 30;
		defaultAiState = 50;
		resetCounters();
		gameFinished = false;
		if (startDifficulty > 0)
		{
			addScore(bonusTable[profileIndex][startDifficulty - 1]);
		}

		endPhase = 5;
		unitCosts[0] = 25;
		unitCosts[1] = 60;
		unitCosts[2] = 60;
		unitCosts[3] = 50;
		unitCosts[4] = 120;
		unitCosts[5] = 0;
		stageIndex = missionNo;

		if (missionNo == 0)
		{
			bonusRound = true;
			heavyCannonTipShown = false;
			mortarTipShown = false;
			counterattackTipShown = false;
			hasShownWarning = false;
			hasShownHint = false;
			stageIndex = 1;
		}
		else
		{
			bonusRound = false;
		}

		mapNumber = 1;
		changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);

		if (!autoStart)
		{
			setupRound();
		}
		else
		{
			beginSession(1000, 1, (byte) 27);
		}
	}

	/**
	 * Clears round counters, lists and grids, then reloads the map. The host empties all four
	 * per-player queues. The client clears its armies and picks the mission type and target.
	 */
	public final void resetLevel(int numPlayers, int mapNumber)
	{
		// the local player's territory code (10..13), as countCastles reads it
		ownTerritoryCode = (byte) (localPlayerNo + 9);
		// its checker colours, which repaintMarkedCells fills new territory with (drawTile's for that code)
		ownHighlightColor = highlightColors[localPlayerNo - 1];
		ownBorderColor = borderColors[localPlayerNo - 1];
		bonusCount = 0;
		capturesSoFar = 0;
		credits = 0;
		captureBase = 0;
		hasStarted = false;
		isLoaded = false;
		loadMap(numPlayers, mapNumber);

		unitList.removeAllElements();
		cannonList.removeAllElements();
		attackList.removeAllElements();
		activeArmies.removeAllElements();

		slotLevels = new byte[8];

		fireSprites.removeAllElements();
		if (allPieces == null)
			allPieces = new Vector(3);
		else
			allPieces.removeAllElements();

		costIndex = 0;
		clearBooleanGrid(occupied);
		clearBooleanGrid(blockedGrid);
		clearGrid(collisionGrid);
		collectSpawns();

		if (!settingUpDemo)
		{
			buildGrid();
		}

		if (isMultiplayer)
		{
			newCannons.removeAllElements();
			for (int i = 0; i < 4; i++)
			{
				cityQueues[i].removeAllElements();
				cannonsPerPlayer[i].removeAllElements();
			}
		}
		else
		{
			removeQueue.removeAllElements();
			armies.removeAllElements();
			chooseMapType();
			collectMarkers();
			alarmCounter = 0;
			alliesCount = 0;
		}

		cityArray = new Walker[0];
		armyArray = new Bomb[0];

		if (connectedPlayers != 0)
			castles.size();
		activeTowerCount = 0;
		System.gc();
		renderMap();

		// center the playfield when it is smaller than the screen
		if (SCALE3_X > mapPixelWidth)
		{
			offsetX = (SCALE3_X - mapPixelWidth) / 2;
			screenWidth = mapPixelWidth;
			halfScreenWidth = screenWidth / 2;
		}
		else
		{
			offsetX = 0;
			screenWidth = SCALE3_X - offsetX * 2;
			halfScreenWidth = screenWidth / 2;
		}
		// Both are measured from the full screen, as an earlier map may have shrunk screenHeight.
		// Example: mapPixelHeight 200 gives offsetY 20, screenHeight 200 and halfScreenHeight 100.
		if (SCALE3_Y > mapPixelHeight)
		{
			offsetY = (SCALE3_Y - mapPixelHeight) / 2;
			screenHeight = mapPixelHeight;
			halfScreenHeight = screenHeight / 2;
		}
		else
		{
			offsetY = 0;
			screenHeight = SCALE3_Y - offsetY * 2;
			halfScreenHeight = screenHeight / 2;
		}
	}

	/**
	 * Difficulty 0 reads type and target from the mission tables by stageIndex - 1, so stageIndex
	 * must be at least 1. In buyMode, stage 4 is forced to type 3 with target 60.
	 */
	private final void chooseMapType()
	{
		if (cycleCount == 0)
		{
			missionType = baseUnitTable[stageIndex - 1];
			missionTarget = baseTroopTable[stageIndex - 1];
			missionUnitKind = 2;
			if (buyMode && stageIndex == 4)
			{
				missionType = 3;
				missionTarget = 60;
			}
		}
		else
		{
			// Higher difficulties choose a random type, except that difficulty 1 on map 1 always
			// uses type 4. Only type 4 rewrites missionUnitKind; the other types keep its previous
			// value.
			missionType = (byte) randomInRange(1, 5);
			if (cycleCount == 1 && mapNumber == 1)
			{
				missionType = 4;
			}
			switch (missionType)
			{
				case 1:
					switch (cycleCount)
					{
						case 1:
							missionTarget = 4;
							break;
						case 2:
							missionTarget = 5;
							break;
						default:
							missionTarget = 6;
							break;
					}
					break;
				case 2:
					// Example: stage 3 gives 3300 for type 2 and 75 for type 3.
					missionTarget = 3000 + stageIndex * 100;
					break;
				case 3:
					missionTarget = 60 + stageIndex * 5;
					break;
				case 4:
					missionUnitKind = randomInRange(1, 2);
					switch (missionUnitKind)
					{
						case 1:
						case 2:
							switch (cycleCount)
							{
							case 0:
								missionTarget = 2;
								break;
							case 1:
								missionTarget = 3;
								break;
							default:
								missionTarget = 4;
								break;
							}
							break;
					}
					break;
				case 5:
					switch (cycleCount)
					{
						case 1:
						case 2:
							// Difficulties 1 and 2 need one level fewer than the number loaded.
							missionTarget = castles.size() - 1;
							break;
						default:
							missionTarget = castles.size();
							break;
					}
					break;
			}
		}
	}

	/**
	 * Player numbers are 1-based; the label string is rebuilt so it matches the stored score.
	 */
	public final void setScore(int playerNo, int counter)
	{
		scores[playerNo - 1] = counter;
		difficultyLabels[playerNo - 1] = new Integer(scores[playerNo - 1]).toString();
	}

	/**
	 * Money always grows by amount, and credits grow too only when addScore is true. The HUD text
	 * is rebuilt after each change.
	 */
	public final void addBounty(int amount, boolean addScore)
	{
		money += amount;
		if (addScore)
		{
			credits += amount;
		}

		updateStatusText();
	}

	public final void addScore(int score)
	{
		scores[localPlayerNo - 1] += score;
		capturesSoFar += score;
		difficultyLabels[localPlayerNo - 1] = new Integer(scores[localPlayerNo - 1]).toString();
	}

	public final void addToCounter(int playerNo, int val)
	{
		scores[playerNo - 1] += val;
		difficultyLabels[playerNo - 1] = new Integer(scores[playerNo - 1]).toString();
	}

	public final void updateStatusText()
	{
		hudText = "$ " + new Integer(money).toString();
		// A vertically offset playfield also raises clearTopStrip whenever the money text changes.
		if (offsetY > 0)
			clearTopStrip = true;
	}

	public final void resetCounters()
	{
		for (int i = 0; i < 4; i++)
		{
			scores[i] = 0;
			difficultyLabels[i] = "0";
		}
	}

	public final void resetGameState()
	{
		ClientState.connectionTimeout = 10000;

		// The network client is created once; later calls only clear its outgoing queue.
		if (this.connector == null) {
			this.connector = new PhotonClient(midlet, serverUrl, null, defaultUserName, defaultPassword, this);
			// the JAD names the server to use
			if (midlet.getAppProperty("Server-URL") != null)
				this.connector.setServerUrl(midlet.getAppProperty("Server-URL"));
		} else
			this.connector.clearOutgoing(true);

		networkActive = true;
	}

	/**
	 * Reuses cannons as a ring of 20 slots, so cannons must hold at least MAX_MSG entries and the
	 * 21st message overwrites the first.
	 */
	public final void queueMessage(int x, int y, int kind, String msg)
	{
		Cannon cannon = cannons[nextCannonSlot];

		// kind 4 carries a text message
		if (kind == 4)
		{
			cannon.message = msg;
		}

		cannon.enqueue(x, y, kind);

		nextCannonSlot++;

		if (nextCannonSlot == MAX_MSG)
		{
			nextCannonSlot = 0;
		}
	}

  
  /**
   * Builds the path from both arguments; for example (2, 5) reads "/maps/2_5.map". The bytes after
   * the two-byte header fill tileMap row by row. On any exception the message is printed and the
   * method returns, leaving whatever has been read so far.
   */
  public final void loadMap(int players, int map)
  {
    InputStream in = null;
    String path = "/maps/" + players + "_" + map + ".map";
    try
    {
      if ((in = getClass().getResourceAsStream(path)) == null) {
        throw new Exception("File '" + path + "' does not exist");
      }
      // The grid is cleared before reading, so cells outside the new width and height do not keep
      // values from the previous map.
      clearGrid(tileMap);
      // the map file starts with its width and height in tiles
      mapCols = in.read();
      mapRows = in.read();
      // Tiles are 8 pixels square, so a 40-column map is 320 pixels wide. These two sizes become
      // the clip rectangle for drawing.
      mapPixelWidth = (mapCols * 8);
      mapPixelHeight = (mapRows * 8);
      for (int i = 0; i < mapRows; i++) {
        for (int j = 0; j < mapCols; j++)
        {
          byte b = (byte)in.read();
          tileMap[i][j] = b;
        }
      }
      if (in != null) {
        in.close();
      }
      in = null;
    }
    catch (Exception e)
    {
      System.out.println("Error reading tilemap file: " + e);
      in = null;
    }
  }
  
  /**
   * Rebuilds castles from the castle tiles in tileMap, holding the tileMap lock so scanTiles cannot
   * run at the same time.
   */
  public final void collectSpawns()
  {
    castles.removeAllElements();
    int i = 0;
    // Counts every castle tile of the local player, even when that team is disabled.
    ownCastles = 0;
    synchronized (tileMap)
    {
      for (int j = 0; j < mapRows; j++) {
        for (int k = 0; k < mapCols; k++) {
          // tiles 20..23 are the castle spots of teams 1..4
          if ((tileMap[j][k] >= 20) && (tileMap[j][k] <= 23))
          {
            switch (tileMap[j][k])
            {
            case 20: 
              i = 1;
              break;
            case 21: 
              i = 2;
              break;
            case 22: 
              i = 3;
              break;
            case 23: 
              i = 4;
            }
            if (i == localPlayerNo) {
              ownCastles = ((byte)(ownCastles + 1));
            }
            // Tiles of disabled teams stay at 20..23; drawTile still paints them as ground.
            if (enabledTeams[(i - 1)])
            {
              // Rewritten to plain ground so the castle is not created a second time on a later
              // scan, while drawTile paints the same ground colour.
              tileMap[j][k] = 1;
              // Tile to pixel is a shift by 3; for example column 5, row 3 becomes (40, 24).
              Castle castle = new Castle(this, k << 3, j << 3);
              castle.playerNo = ((byte)i);
              // Reserves the castle's 2x2 tiles through markRegion.
              markRegion((byte)k, (byte)j, (byte)2, (byte)2);
              castles.addElement(castle);
            }
          }
        }
      }
    }
  }
  
  /**
   * createWaveTemplate gives four counts, one per unit kind 0..3. Kinds are handled in order.
   * Points come from baseSpawns first; when that list runs out, exitPoints and then itemPoints are
   * added. The loop ends when every count is zero, 15 units exist, or all three lists are used up.
   */
  public final void placeUnits()
  {
    if (alarmCounter == 15) {
      return;
    }
    byte[] counts = createWaveTemplate();
    Vector points = new Vector();
    // which spawn list has been added last: 0 base spawns, 1 exit points, 2 item points
    int i = 0;
    for (int k = 0; k < baseSpawns.size(); k++) {
      points.addElement(baseSpawns.elementAt(k));
    }
    byte kind = 0;
    int k = 0;
    while (((counts[0] > 0) || (counts[1] > 0) || (counts[2] > 0) || (counts[3] > 0)) && (alarmCounter < 15) && (k == 0))
    {
      // The kind moves on by at most one step per pass; the next pass moves again if this count is
      // also zero.
      if (counts[kind] == 0) {
        kind = (byte)(kind + 1);
      }
      if ((kind <= 3) && (points.isEmpty())) {
        if (i == 0)
        {
          for (int m = 0; m < exitPoints.size(); m++) {
            points.addElement(exitPoints.elementAt(m));
          }
          i = 1;
        }
        else if (i == 1)
        {
          for (int n = 0; n < itemPoints.size(); n++) {
            points.addElement(itemPoints.elementAt(n));
          }
          i = 2;
        }
        else
        {
          // All three point lists have been added and used, so placement stops even if counts
          // remain.
          k = 1;
        }
      }
      if ((!points.isEmpty()) && (counts[kind] > 0) && (kind <= 3))
      {
        // the list holds x,y pairs, so pick an even index
        int m = randomInRange(0, points.size() - 1);
        if (m % 2 != 0) {
          m--;
        }
        int x = ((Integer)points.elementAt(m)).intValue();
        // Both values are removed before the blocked check, so a blocked spot is dropped for this
        // wave rather than retried.
        points.removeElementAt(m);
        int y = ((Integer)points.elementAt(m)).intValue();
        points.removeElementAt(m);
        // The pixel position is turned into a tile (divide by 8) and checked against the footprint
        // of this kind.
        if (!isBlocked((byte)(x / 8), (byte)(y / 8), Bomb.getWidth(kind), Bomb.getHeight(kind)))
        {
          Mover unit = new Bomb(x, y, kind, this);
          // After cycle 3, each extra cycle adds 1 to the speed; for example, cycleCount 5 adds 2.
          if (cycleCount > 3) {
            unit.health += cycleCount - 3;
          }
          armies.addElement(unit);
          alarmCounter = ((byte)(alarmCounter + 1));
          counts[kind] = ((byte)(counts[kind] - 1));
          if ((kind == 2) && (!hasShownHint)) {
            hasShownTip = true;
          }
        }
      }
    }
    // The copy is rebuilt even when no unit was added.
    armyArray = new Bomb[armies.size()];
    armies.copyInto(armyArray);
  }
  
  /**
   * Repaints the whole map into backBuffer: the grid background (until the first round starts),
   * then each cell's highlight, base tile, wall frame and icon frame, and finally castles and
   * towers on top.
   */
  public final void renderMap()
  {
    boolean hints = hintShown;
    if (backBuffer == null) {
      backBuffer = Image.createImage(400, 400);
    }
    synchronized (backBuffer)
    {
      graphics = backBuffer.getGraphics();
      graphics.setClip(0, 0, mapPixelWidth, mapPixelHeight);
      int highlightY = 0;
      int highlightX = 0;
      int frameX = 0;
      int x = 0;
      int y = 0;
      // isLoaded is set by openNextWave, so the 64-pixel grid image appears only before the first
      // round.
      if (!isLoaded) {
        for (int gridY = 0; gridY < mapPixelHeight; gridY += 64) {
          for (int gridX = 0; gridX < mapPixelWidth; gridX += 64) {
            graphics.drawImage(gridImage, gridX, gridY, 20);
          }
        }
      }
      for (int row = 0; row < mapRows; row++)
      {
        highlightX = 0;
        for (int col = 0; col < mapCols; col++)
        {
          byte b = tileMap[row][col];
          x = col << 3;y = row << 3;
          // The highlight image is placed at the top-left of the cell's 32x32 block, and the clip
          // shows only this cell. For example, cell column 5, row 2 places the image at (32, 0)
          // clipped to (40, 16, 8, 8).
          if ((hints == true) && (b >= 1) && (b <= 45))
          {
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(highlightImage, highlightX, highlightY, 20);
          }
          drawTile(col, row);
          if ((b >= 30) && (b <= 45))
          {
            frameX = tileOffsetX(b);
            if (hintShown)
            {
              if (mapGrid[row][col] > 0) {
                drawSprite(tileImages[(mapGrid[row][col] - 1)], frameX, x, y, 8, 8);
              }
            }
            else {
              drawSprite(defaultTile, frameX, x, y, 8, 8);
            }
          }
          if ((b >= 51) && (b <= 62))
          {
            // Maps codes 51..62 to frames 0..11; for example, 55 gives frame 4, which is drawn
            // from x 32 of iconSheet.
            switch (b)
            {
            case 51: 
              frameX = 0;
              break;
            case 52: 
              frameX = 1;
              break;
            case 53: 
              frameX = 2;
              break;
            case 54: 
              frameX = 3;
              break;
            case 55: 
              frameX = 4;
              break;
            case 56: 
              frameX = 5;
              break;
            case 57: 
              frameX = 6;
              break;
            case 58: 
              frameX = 7;
              break;
            case 59: 
              frameX = 8;
              break;
            case 60: 
              frameX = 9;
              break;
            case 61: 
              frameX = 10;
              break;
            case 62: 
              frameX = 11;
            }
            drawSprite(iconSheet, frameX << 3, x, y, 8, 8);
          }
          // the highlight image covers blocks of 4x4 tiles
          if ((col + 1) % 4 == 0) {
            highlightX += 32;
          }
        }
        if ((row + 1) % 4 == 0) {
          highlightY += 32;
        }
      }
      // Drawn after all tiles so castles and towers sit on top of the terrain.
      for (int i = 0; i < castles.size(); i++)
      {
        Castle castle = (Castle)castles.elementAt(i);
        castle.render(graphics, 0, 0);
      }
      for (int i = 0; i < cannonList.size(); i++)
      {
        Tower tower = (Tower)cannonList.elementAt(i);
        tower.render(graphics, 0, 0);
      }
    }
  }
  
  /**
   * Paints one cell into backBuffer through the static graphics, so renderMap must have set
   * graphics first. Codes it does not handle leave the cell as it is.
   */
  public final void drawTile(int col, int row)
  {
    byte b = tileMap[row][col];
    int x = col << 3;
    int y = row << 3;
    synchronized (backBuffer)
    {
      // In hint mode only territory tiles 10..13 change; they show icon frame 12 (x 96). The clip
      // is left to drawSprite.
      if (hintShown)
      {
        if ((b >= 10) && (b <= 13)) {
          drawSprite(iconSheet, 96, x, y, 8, 8);
        }
      }
      else
      {
        // The clip is reset because an earlier drawSprite call may have narrowed it to one cell.
        graphics.setClip(0, 0, mapPixelWidth, mapPixelHeight);
        switch (b)
        {
        case 10: 
          // Equal column and row parity picks the highlight colour, so neighbouring cells
          // alternate.
          if (col % 2 == row % 2) {
            graphics.setColor(highlightColors[0]);
          } else {
            graphics.setColor(borderColors[0]);
          }
          graphics.fillRect(x, y, 8, 8);
          break;
        case 11: 
          if (col % 2 == row % 2) {
            graphics.setColor(highlightColors[1]);
          } else {
            graphics.setColor(borderColors[1]);
          }
          graphics.fillRect(x, y, 8, 8);
          break;
        case 12: 
          if (col % 2 == row % 2) {
            graphics.setColor(highlightColors[2]);
          } else {
            graphics.setColor(borderColors[2]);
          }
          graphics.fillRect(x, y, 8, 8);
          break;
        case 13: 
          if (col % 2 == row % 2) {
            graphics.setColor(highlightColors[3]);
          } else {
            graphics.setColor(borderColors[3]);
          }
          graphics.fillRect(x, y, 8, 8);
          break;
        // Ground and castle spots share one two-tone checker, whichever team the castle belongs
        // to.
        case 1: 
        case 20: 
        case 21: 
        case 22: 
        case 23: 
          if (col % 2 == row % 2) {
            graphics.setColor(5066061);
          } else {
            graphics.setColor(5921370);
          }
          graphics.fillRect(x, y, 8, 8);
        }
      }
    }
  }
  
  /**
   * Gives the x offset of a wall frame in an 8-pixel-wide strip. Codes outside 30..45 return 0,
   * the same as 31.
   */
  public final int tileOffsetX(byte code)
  {
    int offset = 0;
    switch (code)
    {
    case 31: 
      offset = 0;
      break;
    case 32: 
      offset = 8;
      break;
    case 33: 
      offset = 16;
      break;
    case 34: 
      offset = 24;
      break;
    case 35: 
      offset = 32;
      break;
    case 36: 
      offset = 40;
      break;
    case 37: 
      offset = 48;
      break;
    case 38: 
      offset = 56;
      break;
    // 39 and 40 take their frames in swapped order (72, then 64).
    case 39: 
      offset = 72;
      break;
    case 40: 
      offset = 64;
      break;
    case 41: 
      offset = 80;
      break;
    case 42: 
      offset = 88;
      break;
    case 43: 
      offset = 96;
      break;
    case 44: 
      offset = 104;
      break;
    case 45: 
      offset = 112;
      break;
    case 30: 
      offset = 120;
    }
    return offset;
  }
  
  /**
   * Copies one frame of a strip: the first int is the source x, the next four are the destination
   * rectangle.
   */
  public final void drawSprite(Image image, int srcX, int x, int y, int width, int height)
  {
    graphics.setClip(x, y, width, height);
    // The image is moved left by the source offset and clipped to the destination, so only that
    // frame shows. Anchor 20 is TOP|LEFT.
    graphics.drawImage(image, x - srcX, y, 20);
  }
  
  /**
   * Over the inclusive bounds rectangle, repaints every cell equal to ownTerritoryCode and adds its
   * column and row to markers as a Byte pair. markers is not cleared here, so pairs build up until
   * the next use.
   */
  public final void scanTiles()
  {
    byte b = minCol;
    int i = minRow;
    synchronized (tileMap)
    {
      for (int j = i; j <= maxRow; j++)
      {
        for (int k = b; k <= maxCol; k++) {
          if (tileMap[j][k] == ownTerritoryCode)
          {
            fillMarker = ownTerritoryCode;
            drawTile(k, j);
            markers.addElement(new Byte((byte)k));
            markers.addElement(new Byte((byte)j));
          }
        }
        b = minCol;
      }
      // cells marked with -1 are reset to the empty cell value
      for (int m = (int)minRow; m <= maxRow; m++) {
        for (int n = (int)minCol; n <= maxCol; n++) {
          if (tileMap[m][n] == -1) {
            tileMap[m][n] = ownTerritoryCode;
          }
        }
      }
    }
  }
  
  /**
   * Reads markers two entries at a time (column, then row), so it needs an even number of entries.
   */
  public final void processMarks()
  {
    // Cleared before the claims so each pass starts from a clean set.
    clearMarkedCells();
    int j = 0;
    for (j = 0; j < markers.size(); j += 2) {
      tryClaimCell(((Byte)markers.elementAt(j)).byteValue(), ((Byte)markers.elementAt(j + 1)).byteValue());
    }
  }
  
  /**
   * Per-frame step. The argument is the time since the last frame, and nothing at all runs while
   * worldPaused is set.
   */
  public final void update(int ticks)
  {
    if (!worldPaused)
    {
      moveScroller(ticks);
      if (gameState != 4) {
        cursor.update(ticks);
      }
      int i;
      // Bounces between 0 and 254 at one level per time unit; for example, at 240 rising with a
      // step of 30 it clamps at 254 and then starts to fall.
      if (cooldownActive)
      {
        i = (ticks + this.alphaRemainder) / 1;
        this.alphaRemainder += ticks - i * 1;
        if (alphaUp)
        {
          this.alphaLevel += i;
          if (this.alphaLevel >= 254)
          {
            this.alphaLevel = 254;
            alphaUp = false;
          }
        }
        else
        {
          this.alphaLevel -= i;
          if (this.alphaLevel <= 0)
          {
            this.alphaLevel = 0;
            alphaUp = true;
          }
        }
      }
      i = fireSprites.size();
      for (int j = 0; j < i; j++)
      {
        AnimatedSprite sprite = (AnimatedSprite)fireSprites.elementAt(j);
        sprite.advanceFrame(ticks);
      }
      // Castles are redrawn into the buffer only on frames where stepCount reports at least one
      // step, and only those enclosed and not captured.
      i = Castle.updateOffset(ticks);
      if (i > 0)
      {
        int k = castles.size();
        for (int m = 0; m < k; m++)
        {
          Castle castle = (Castle)castles.elementAt(m);
          if ((castle.enclosed) && (!castle.captured)) {
            // Takes the buffer lock because renderMap may be drawing into the same graphics.
            synchronized (backBuffer)
            {
              castle.render(graphics, 0, 0);
            }
          }
        }
      }
      if (gameState == 3)
      {
        int n = cityArray.length;
        for (int j = 0; j < n; j++)
        {
          Walker walker = cityArray[j];
          if (walker.enabled) {
            walker.update(ticks);
          }
        }
      }
      // delay 3 also plays the intro Cannon. When it stops in state 34, the translated message is
      // queued; a non-host resets turn input, and the host calls onLocalDefeat.
      if (delay == 4) {
        countEdges();
      } else if (delay == 3)
      {
        countEdges();
        if (intro.playing)
        {
          intro.tick(ticks);
          if ((!intro.playing) && (gameState == 34))
          {
            queueDialog(strings.translate("VIT"), this.dialog, 0, true, false);
            if (!isMultiplayer)
            {
              if (capturedCastles == ownCastles) {
                queueDialog("ALL YOUR BASE ARE BELONG TO US!", this.dialog, 0, true, false);
              }
              loseRound();
            }
            else
            {
              onLocalDefeat();
            }
          }
        }
      }
      // Runs only while armies are active in states 3, 4 or 12. The pulse rises twice as fast as
      // it falls; for example, a step of 20 adds 40 going up and takes 20 going down, within
      // 50..255.
      if ((activeArmies.size() > 0) && ((gameState == 4) || (gameState == 3) || (gameState == 12)))
      {
        i = (ticks + this.pulseRemainder) / 1;
        this.pulseRemainder += ticks - i * 1;
        if (pulseUp)
        {
          this.pulseLevel += i << 1;
          if (this.pulseLevel >= 255)
          {
            this.pulseLevel = 255;
            pulseUp = false;
          }
        }
        else
        {
          this.pulseLevel -= i;
          if (this.pulseLevel <= 50)
          {
            this.pulseLevel = 50;
            pulseUp = true;
          }
        }
      }
      // Movement and command replay run in delay 4 or state 20.
      if ((delay == 4) || (gameState == 20))
      {
        if (isMultiplayer) {
          try
          {
            // each queue holds: tower index, x, y and, for type 1, five more x,y pairs
            for (int playerSlot = 0; playerSlot < playerCount; playerSlot++) {
              // lastCommandTime is shared by all players, so at most one command is replayed every
              // 200 ms across the whole queue set.
              if ((cityQueues[playerSlot].size() > 2) && (System.currentTimeMillis() - lastCommandTime > 200L))
              {
                lastCommandTime = System.currentTimeMillis();
                int towerIndex = ((Integer)cityQueues[playerSlot].elementAt(0)).intValue();
                Tower tower = (Tower)cannonsPerPlayer[playerSlot].elementAt(towerIndex);
                // A command is taken only when the tower's view is idle; otherwise it stays at the
                // head and is tried again next frame.
                switch (tower.type)
                {
                case 0: 
                case 2: 
                  if (tower.shot.idle)
                  {
                    tower.aimAt(((Integer)cityQueues[playerSlot].elementAt(1)).intValue(), ((Integer)cityQueues[playerSlot].elementAt(2)).intValue());
                    cityQueues[playerSlot].removeElementAt(0);
                    cityQueues[playerSlot].removeElementAt(0);
                    cityQueues[playerSlot].removeElementAt(0);
                  }
                  break;
                // The five followers start at the tower's new tile and head to their own targets,
                // read from values 3..12.
                case 1: 
                  if (tower.shot.idle)
                  {
                    int tileX = ((Integer)cityQueues[playerSlot].elementAt(1)).intValue();
                    int tileY = ((Integer)cityQueues[playerSlot].elementAt(2)).intValue();
                    int valueIndex = 3;
                    synchronized (playerLock)
                    {
                      for (int j = 0; j < 5; j++)
                      {
                        Follower follower = tower.shot.followers[j];
                        follower.x = tileX;
                        follower.y = tileY;
                        follower.setTarget(((Integer)cityQueues[playerSlot].elementAt(valueIndex)).intValue(), ((Integer)cityQueues[playerSlot].elementAt(valueIndex + 1)).intValue());
                        follower.visible = false;
                        valueIndex += 2;
                      }
                      tower.aimAt(tileX, tileY);
                      // Removes the 13 values of the type-1 command: index, x, y and five x,y
                      // pairs.
                      for (int j = 0; j < 13; j++) {
                        cityQueues[playerSlot].removeElementAt(0);
                      }
                    }
                  }
                  break;
                }
              }
            }
          }
          catch (Exception ignored) {}
        } else {
          // Non-host path. Active bombs update only in state 4; otherwise only their flames
          // advance. Leaders, and for kind 1 all five members, move while visible.
          int bombCount = armyArray.length;
          for (int j = 0; j < bombCount; j++)
          {
            Bomb bomb = armyArray[j];
            if ((bomb.enabled) && (gameState == 4)) {
              bomb.update(ticks);
            } else if (bomb.burning) {
              bomb.flames.advanceFrame(ticks);
            }
            Follower leader = bomb.shot.leader;
            if (leader.visible) {
              leader.move(ticks);
            }
            if (bomb.kind == 1) {
              for (int k = 0; k < 5; k++)
              {
                Follower member = bomb.shot.followers[k];
                if (member.visible) {
                  member.move(ticks);
                }
              }
            }
          }
        }
        // Every tower aims and moves its visible followers on both host and non-host. An exception
        // here is printed, and the loop goes on with the next tower.
        int towerCount = cannonList.size();
        for (int j = 0; j < towerCount; j++)
        {
          Tower tower = (Tower)cannonList.elementAt(j);
          tower.tick();
          Follower leader = ((Tower)cannonList.elementAt(j)).shot.leader;
          if (leader.visible) {
            leader.move(ticks);
          }
          try
          {
            if (tower.type == 1) {
              for (int k = 0; k < 5; k++)
              {
                Follower follower = tower.shot.followers[k];
                if (follower.visible) {
                  follower.move(ticks);
                }
              }
            }
          }
          catch (Exception e)
          {
            System.out.println("RampartGameCanvas.cycle() Exception: " + e);
            e.printStackTrace();
          }
        }
        // Any cannon still playing keeps hasActiveGate true, which delays openNextWave below.
        int cannonCount = cannons.length;
        for (int j = 0; j < cannonCount; j++)
        {
          Cannon cannon = cannons[j];
          if (cannon.playing) {
            cannon.tick(ticks);
          }
        }
        // The round closes once no unit or follower is moving, no command is queued and no cannon
        // is playing.
        if ((this.roundOver) && (!hasPendingEvents()) && (!hasActiveGate()))
        {
          // The flag is cleared first, so openNextWave fires only once per finished game.
          this.roundOver = false;
          openNextWave();
        }
      }
    }
  }
  
  /**
   * Marks the map as loaded, which ends the grid background in renderMap. Then it either shows the
   * purchase prompt, when eventFlag is set, or begins the next wave.
   */
  private final void openNextWave()
  {
    this.isLoaded = true;
    this.firstTick = false;
    flagSet = false;
    if (this.eventFlag)
    {
      showPurchasePrompt();
      return;
    }
    beginNextWave();
  }
  
  /**
   * On the host, each stored Walker plays as its own attack step, one per call. When none remain,
   * the round moves to repair.
   */
  private final void beginNextWave()
  {
    if ((isMultiplayer) && (allPieces.size() > 0))
    {
      gameState = 24;
      delay = 24;
      startCountdown(3, true);
      Walker walker = (Walker)allPieces.firstElement();
      // playerNo and group are player numbers starting at 1, so they index playerNames after
      // subtracting 1.
      setMessageLines(playerNames[(walker.playerNo - 1)] + " " + strings.translate("ATX") + " " + playerNames[(walker.group - 1)], 0);
      cursor.posX = walker.left;
      cursor.posY = ((Mover)walker).top;
      walker.enabled = true;
      cursor.mode = 1;
      cursor.onPhase = 200;
      cursor.offPhase = 200;
      // Removed so the next call takes the next stored attack.
      allPieces.removeElement(walker);
    }
    else
    {
      setMessageLines(strings.translate("RPR"), 0);
      // After four attacks, each repair phase shortens countdown by 5 but never below 5; for
      // example, 12 becomes 7, then 5, then stays 5.
      if (attackCount >= 4)
      {
        countdown -= 5;
        if (countdown < 5) {
          countdown = 5;
        }
        queueSuddenTimeout();
      }
      else
      {
        beginSession(500, 1, (byte)22);
      }
    }
  }
  
  /**
   * True while any entry of cannons is still playing.
   */
  private final boolean hasActiveGate()
  {
    for (int i = 0; i < cannons.length; i++) {
      if (cannons[i].playing) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The host checks its own towers and queued commands; other clients check unitList and the
   * copied armies. In both cases anything visible, not idle or still queued counts as pending.
   */
  private final boolean hasPendingEvents()
  {
    Tower tower;
    int i;
    if (isMultiplayer)
    {
      for (i = 0; i < cannonList.size(); i++)
      {
        tower = (Tower)cannonList.elementAt(i);
        if (tower.shot.leader.visible) {
          return true;
        }
        if ((tower.type == 1) && (tower.shot.state != 0)) {
          return true;
        }
      }
      for (i = 0; i < cityQueues.length; i++) {
        if (cityQueues[i].size() > 0) {
          return true;
        }
      }
      return false;
    }
    // Non-host path: a visible leader or a non-zero group state in towers or armies keeps the
    // round open.
    for (i = 0; i < unitList.size(); i++)
    {
      tower = (Tower)unitList.elementAt(i);
      if (tower.shot.leader.visible) {
        return true;
      }
      if ((tower.type == 1) && (tower.shot.state != 0)) {
        return true;
      }
    }
    for (i = 0; i < armyArray.length; i++)
    {
      if (armyArray[i].shot.leader.visible) {
        return true;
      }
      if (armyArray[i].shot.state != 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Draws the banner strip at the bottom of a 320x240 area.
   */
  public final void drawBanner(Graphics g)
  {
    // The black strip, bannerHeight pixels tall, is filled only while setupDone is set; the text is
    // drawn either way.
    if (setupDone)
    {
      g.setColor(0);
      g.fillRect(0, 240 - bannerHeight, 320, bannerHeight);
    }
    // Anchor 17 is TOP|HCENTER, so the text is centred at x 160 just above the bottom edge.
    this.alertScreen.drawString(g, this.bannerText, 160, 240 - bannerHeight, 17);
  }

	/*
	 * Runs one player's view of a grid-based siege game: it draws the scrolled map and every unit
	 * layer each frame, resolves where shots land, places wall pieces, and works out the territory
	 * each player has enclosed. Almost all state is static and shared: the tile grid `tileMap`, the
	 * ownership grid `mapGrid`, unit lists and arrays, and scroll and screen geometry. `drawScene`
	 * reads that state and `updateUnit` changes it as projectiles finish. Piece placement
	 * (`tryLaunch`, `runBuildStep`) writes wall tiles and redraws regions. `buildGrid` then uses the
	 * two flood fills to recompute each player's owned area and grid bounds. Access to `tileMap` by the
	 * grid-walking methods is guarded by synchronizing on the array itself, because path-finding and
	 * refresh threads are started from here.
	 */

	
	
	/**
	 * Paints one frame in back-to-front order: background, early walkers, effects, soldiers or
	 * bombs, walker formations, bomb formations, cannons and markers, `intro`, the status overlay
	 * and finally the placement piece. Each layer is culled against a view rectangle that reaches
	 * 36 pixels above and left of the screen.
	 */
	public final void drawScene(Graphics g) {
		
		//### SHOULD WE SHOW ANY ANIMATION ON START?
		if(!transitionRunning) {
			
			// setting clip for canvas
			g.setClip(offsetX, offsetY, screenWidth, screenHeight);
			
		} else if(transitionRunning && animMode == 1) {
			
			// clip to the overlay around the screen centre
			g.setClip(160 - overlayInset, 120 - overlaySize, 2 * overlayInset, 2 * overlaySize);
			
		}
		
		//### BACKGROUND RELATED
		if(hitFlash) {
			
			// A hit flash replaces the background with a white fill for exactly one frame. It also
			// nudges `scrollY` by 3 pixels, down while more than 5 pixels of content remain below,
			// otherwise up, which gives a shake effect.
			g.setColor(0xff, 0xff, 0xff);
			g.fillRect(offsetX, offsetY, screenWidth, screenHeight);
			
			hitFlash = false;
			
			if(mapPixelHeight - scrollY - screenHeight > 5) {
				
				scrollY += 3;
				
			} else {
				
				scrollY -= 3;
				
			}
			
		} else {
			
			//### UPDATE THE BACKGROUND AS NEEDED AND DRAW THE IMAGE
			if(scrollY + screenHeight > mapPixelHeight) {
				
				scrollY = mapPixelHeight - screenHeight;
				
			}
			
			if(scrollY < 0) {
				
				scrollY = 0;
				
			}
			
			// The background is drawn at negative scroll offsets, so the screen origin shows map
			// pixel (`scrollX`, `scrollY`).
			g.drawImage(backBuffer, offsetX - scrollX, offsetY - scrollY, Graphics.TOP | Graphics.LEFT);
			
		}
		
		{
			
			int i;
			Tower auxWalker;
			// Culling window in map pixels. Extending it 36 pixels up and left lets sprites
			// anchored just off-screen, whose bodies still overlap the view, be drawn.
			final int viewX = scrollX - 36;
			final int viewY = scrollY - 36;
			final int viewWidth = screenWidth + 36;
			final int viewHeight = screenHeight + 36;
			
			{
				int walkerCount = cannonList.size();
				
				for(int walkerIndex = 0; walkerIndex < walkerCount; ++walkerIndex) {
					
					auxWalker = (Tower)cannonList.elementAt(walkerIndex);
					// Only the local player's walkers are drawn here, and only when `delay` is 4,
					// 24 or 3 (startLevel clears them from backBuffer), so they sit beneath the
					// soldier layers. The loop further down draws the heads and formations of
					// every walker.
					if((delay == 4 || delay == 24 || delay == 3) && auxWalker.playerNo == localPlayerNo && isPointInRect(auxWalker.posX, auxWalker.posY, viewX, viewY, viewWidth, viewHeight)) {
						
						// The paint offset `scrollX - offsetX` turns map coordinates into screen
						// coordinates: screen = map - scroll + offset.
						auxWalker.render(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
			}
			
			{
				
				final int pm_size = fireSprites.size();
				for(i = 0; i < pm_size; i++) {
					
					AnimatedSprite aux_w;
					if(isPointInRect((aux_w = (AnimatedSprite)fireSprites.elementAt(i)).x, aux_w.y, viewX, viewY, viewWidth, viewHeight))
						
						((AnimatedSprite)fireSprites.elementAt(i)).render(g, scrollX - offsetX, scrollY - offsetY);
					
				}
				
			}
			
			//### DRAW THE FOOT SOLDIERS IF NOT THE HOST!
			if(!isMultiplayer) {
				
				// On a non-host view, the fixed bomb array is drawn as a ground layer; `enabled`
				// decides which slots are live.
				final int bombCount = armyArray.length;
				for(i = 0; i < bombCount; ++i) {
					
					Bomb bomb;
					if((bomb = armyArray[i]).enabled && isPointInRect(bomb.left, ((Mover)bomb).top, viewX, viewY, viewWidth, viewHeight)) {
						
						// The clip is reset before each bomb because a bomb draw may leave a
						// narrower clip in place.
						g.setClip(offsetX, offsetY, screenWidth, screenHeight);
						bomb.draw(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
			}
			
			//### DRAW THE ATTACKING SOLDIERS
			if(isMultiplayer) {
				
				// The host draws soldiers from the dynamic `attackList`, and other views draw the
				// fixed `cityArray`. Only one of the two collections is ever painted in a frame.
				int attackCount = attackList.size();
				
				for(i = 0; i < attackCount; ++i) {
					
					Walker soldier;
					if((soldier = (Walker)attackList.elementAt(i)).enabled && isPointInRect(soldier.left, ((Mover)soldier).top, viewX, viewY, viewWidth, viewHeight)) {
						
						soldier.paint(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
			} else {
				
				for(int cityCount = cityArray.length, cityIndex = 0; cityIndex < cityCount; ++cityIndex) {
					
					Walker soldier;
					if((soldier = cityArray[cityIndex]).enabled && isPointInRect(soldier.left, ((Mover)soldier).top, viewX, viewY, viewWidth, viewHeight)) {
					
						soldier.paint(g, scrollX - offsetX, scrollY - offsetY);
					
					}
				
				}
			
			}
			
			//### DRAW THE CANNONS AND FORMATIONS
			for(int walkerCount = cannonList.size(), walkerIndex = 0; walkerIndex < walkerCount; ++walkerIndex) {
				
				Tower walker;
				if((walker = (Tower)cannonList.elementAt(walkerIndex)).shot.leader.visible && isPointInRect(walker.shot.leader.x, walker.shot.leader.y, viewX, viewY, viewWidth, viewHeight)) {
					
					walker.shot.leader.paint(g, scrollX - offsetX, scrollY - offsetY);
					
				}
				
				// Walkers of type 1 carry a five-member formation that is drawn after the head.
				// Each member is culled and checked for visibility on its own.
				if(walker.type == 1)
				
					for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
						
						Follower member;
						if((member = walker.shot.followers[memberIndex]).visible && isPointInRect(member.x, member.y, viewX, viewY, viewWidth, viewHeight)) {
							
							member.paint(g, scrollX - offsetX, scrollY - offsetY);
							
						}
						
					}
				
			}
			
			if(!isMultiplayer) {
				
				int bombCount = armyArray.length;
				
				// Bomb formations are drawn only when `delay` is 4. Type 1 bombs add their five
				// members before the head, so the head ends up on top.
				if(delay == 4) {
					
					for(int bombIndex = 0; bombIndex < bombCount; ++bombIndex) {
						
						Bomb bomb;
						if((bomb = armyArray[bombIndex]).kind == 1)
						
							for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
								
								Follower member;
								if((member = bomb.shot.followers[memberIndex]).visible && isPointInRect(member.x, member.y, viewX, viewY, viewWidth, viewHeight)) {
									
									member.paint(g, scrollX - offsetX, scrollY - offsetY);
									
								}
								
							}
						
						Follower head;
						if((head = bomb.shot.leader).visible && isPointInRect(head.x, head.y, viewX, viewY, viewWidth, viewHeight)) {
							
							head.paint(g, scrollX - offsetX, scrollY - offsetY);
							
						}
						
					}
					
				}
				
			}
			
			//### DRAW THE CANNONS
			if(delay == 4 || delay == 20) {
				
				int cannonCount = cannons.length;
				
				for(int cannonIndex = 0; cannonIndex < cannonCount; ++cannonIndex) {
					
					Cannon cannon;
					if((cannon = cannons[cannonIndex]).active && isPointInRect(cannon.x, cannon.y, viewX, viewY, viewWidth, viewHeight)) {
						
						cannon.render(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
				// Each marker is clipped to a 16x16 cell and the strip image is shifted left by
				// `frame * 16`. For example, frame 2 draws the image 32 pixels left so that its
				// third cell fills the clip. `clipRect` then limits the result to the screen area.
				if(markerCount > 0) {
					
					for(int markerIndex = 0; markerIndex < markerCount; ++markerIndex) {
						
						if(isPointInRect(markerX[markerIndex], markerY[markerIndex], viewX, viewY, viewWidth, viewHeight)) {
							
							g.setClip(markerX[markerIndex] - scrollX + offsetX, markerY[markerIndex] - scrollY + offsetY, 16, 16);
							g.clipRect(offsetX, offsetY, screenWidth, screenHeight);
							g.drawImage(cannonImage, markerX[markerIndex] - scrollX + offsetX - markerFrame[markerIndex] * 16, markerY[markerIndex] - scrollY + offsetY, Graphics.TOP | Graphics.LEFT);
							
						}
						
					}
					
					// Markers are consumed once they are drawn, so callers must queue them again
					// for each frame they should stay visible.
					markerCount = 0;
				}
				
			}
			
			if(intro.active && isPointInRect(intro.x, intro.y, viewX, viewY, viewWidth, viewHeight)) {
				
				intro.render(g, scrollX - offsetX, scrollY - offsetY);
				
			}
			
			//### DRAW THE STATUS OVERLAY IN STATES 4, 12 AND 3
			if(gameState == 4 || gameState == 12 || gameState == 3) {
				
				// The status overlay is drawn after units but before the placement piece, so the
				// piece stays visible over it.
				paintStatus(g);
				
			}
			
			//### DRAW THE PLACEMENT PIECE
			if(isPointInRect(cursor.posX, cursor.posY, viewX, viewY, viewWidth, viewHeight)) {
				
				cursor.paint(g, scrollX - offsetX, scrollY - offsetY);
				
			}
			
		}
		
	}
	
	/**
	 * Registers a new walker in both the update list and the draw list and increments
	 * `activeTowerCount`. Removing a walker must undo all three steps to keep them in step.
	 */
	public final void addWall(Tower wall) {

		activeTowerCount++;

		unitList.addElement(wall);

		cannonList.addElement(wall);

	}
	
	/**
	 * Recomputes every wall tile (types 30 to 34) inside one player's bounding box from its
	 * same-owner neighbours. A neighbouring wall (30 or more) counts as connected. A wall with
	 * no such neighbour turns back into plain ground (1); otherwise it stays as it is (the
	 * player's territory code `playerNo + 9` would open the ring). Each changed tile is redrawn, then
	 * the whole map region is re-rendered.
	 */
	public final void filterSingleWalls(int playerNo) {

		new StringBuffer("filterSingleWalls() ").append(playerNo).toString();

		byte tyCrnt, txCrnt;

		synchronized(this.tileMap) {
			
			// Bounds come from `buildGrid`, so that method must have run for this player first.
			// Player numbers are 1-based while the bounds arrays are 0-based.
			for(tyCrnt = areaMinYs[playerNo - 1]; tyCrnt <= areaMaxYs[playerNo - 1]; ++tyCrnt) {
				
				for(txCrnt = areaMinXs[playerNo - 1]; txCrnt <= areaMaxXs[playerNo - 1]; ++txCrnt) {
					
					byte cellType;
					
					// The outer check limits the work to cells this player owns that currently
					// hold a wall-piece type.
					if(mapGrid[tyCrnt][txCrnt] == playerNo && (cellType = this.getCellType(txCrnt, tyCrnt)) >= 30 && cellType <= 34) {
						
						// -1 means "no same-owner neighbour", which is never a wall.
						byte left = -1;
						byte right = -1;
						byte up = -1;
						byte down = -1;
						
						if(txCrnt > 0 && mapGrid[tyCrnt][txCrnt - 1] == playerNo) 
						{
						
							left = this.tileMap[tyCrnt][txCrnt - 1];
						
						}
						
						if(txCrnt < mapCols - 2 && mapGrid[tyCrnt][txCrnt + 1] == playerNo) 
						{
						
							right = this.tileMap[tyCrnt][txCrnt + 1];
						
						}
						
						if(tyCrnt > 0 && mapGrid[tyCrnt - 1][txCrnt] == playerNo) 
						{
						
							up = this.tileMap[tyCrnt - 1][txCrnt];
						
						}
						
						if(tyCrnt < mapRows - 2 && mapGrid[tyCrnt + 1][txCrnt] == playerNo) 
						{
						
							down = this.tileMap[tyCrnt + 1][txCrnt];
						
						}
						
						// a wall tile with no neighbouring wall of the same player is cleared
						if(up < 30 && down < 30 && left < 30 && right < 30) 
						{
					
							this.tileMap[tyCrnt][txCrnt] = 1;
							
					
						} 
						
						else 
						{
							
							this.tileMap[tyCrnt][txCrnt] = cellType;
							
						}
						
						this.drawTile(txCrnt, tyCrnt);
					
					}
					
				}
				
			}
			
		}

		this.renderRegion(0, 0, mapCols, mapRows);

	}
	
	/**
	 * Resolves a unit that has finished its flight at pixel (`x`, `y`). The first part works out,
	 * from `kind`, what happens to the unit's owner formation, including choosing the next target.
	 * The second part runs hit tests against soldiers and bombs and applies tile damage. The unit
	 * is hidden first, so it never draws again after it is resolved.
	 */
	public final void updateUnit(Follower unit) {
		
		// The tile under the impact is read before anything changes, so later damage is based on
		// the original cell. A value of 127 skips all hit handling.
		byte castleType = this.getTileType(unit.targetX, unit.targetY);
		int hitType = 0;
		
		unit.visible = false;
		
		// Under these conditions, a non-host view moves frame 5 on to frame 50.
		if(unit.speedDivisor == 5 && !isMultiplayer && !eventFlag && !gameFinished && startDelay == 0) {
			
			unit.speedDivisor = 50;
			
		}
		
		switch(unit.kind) {
			
			case 0 :
			
				unit.owner.idle = true;
				
				if(unit.owner.playerNo == localPlayerNo && !boardDirty) {
					
					this.selectNextTarget();
				
				}
				
				break;
			
			case 1 :
			
				// Formation 4 is refilled rather than marked changed: all five members become
				// visible again and the count goes back to 5. Owner -1 differs from real players
				// only in that it never triggers target selection.
				if(unit.owner.playerNo == -1) {
					
					if(unit.owner.lastMember != 4) {
						
						unit.owner.idle = true;
					
					} else {
					
						for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
							
							unit.owner.followers[memberIndex].visible = true;
							
						}
					
					unit.owner.state = 5;
					
					}
				
				} else {
					
					if(unit.owner.lastMember != 4) {
						
						unit.owner.idle = true;
					
						if(!boardDirty) {
						
							this.selectNextTarget();
						
						}
					
					} else {
					
					for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
						
						unit.owner.followers[memberIndex].visible = true;
						
					}

					unit.owner.state = 5;
				
					}
				
				}
				
				break;
			
			case 2 :
			
				unit.owner.idle = true;
				if(unit.owner.playerNo == localPlayerNo && !boardDirty) {
				
				this.selectNextTarget();
				
				}
				
				// Kind 2 spreads fire only onto unblocked tiles. The radius is 20 on a non-host
				// view and 15 on the host, and owner -1 always uses 20 with owner 0.
				if(!this.isBlocked(unit.targetTileX, unit.targetTileY)) {
				
					if(unit.owner.playerNo == -1) {
					
						addFire(unit.targetX, unit.targetY, unit.targetTileX, unit.targetTileY, (byte)0, (byte)20);
					
					} else {
					
					int bombRadius;
					
					if(!isMultiplayer) {
					
						bombRadius = 20;
					
					} else {
					
						bombRadius = 15;
					
					}
					
					addFire(unit.targetX, unit.targetY, unit.targetTileX, unit.targetTileY, unit.owner.playerNo, (byte)bombRadius);
					}
					
				}
				break;
				
			case 4 : {
			
				// Kind 4 removes one member from its formation. When the count reaches zero, the
				// whole formation is marked changed.
				for(int memberIndex = 0; memberIndex < 5; ++memberIndex) 
					
				{
					
					Follower thisFollower;
					
					if((thisFollower = unit.owner.followers[memberIndex]) == unit) 
						{
					
							thisFollower.visible = false;
					
						}
					
				}

			--unit.owner.state;
			
				if(unit.owner.state == 0) 
					{

					unit.owner.idle = true;
				
					if(unit.owner.playerNo == localPlayerNo && !boardDirty) 
						{
					
						this.selectNextTarget();
				
						}
				}
			
			}
			break;
				
			default :
			
			break;
			
		}
		
		{
			
			if(castleType != 127) 
				{
			
					Walker soldier;
				
					// Type 50 under the impact makes hitType 3, which later draws a crater and
					// queues message 3 without any wall damage.
					if(castleType == 50) 
					{
				
						hitType = 3;
						hitFlash = false;
				
					}
					
					for(int attackIndex = 0; attackIndex < attackList.size(); ++attackIndex) 
						{
					
							// A soldier hit overrides type 3 with hitType 2 and starts a flash. If
							// the soldier was `killed`, the counters, score and collision cell
							// are updated as well.
							if((soldier = (Walker)attackList.elementAt(attackIndex)).enabled && soldier.hitTest(unit.targetX, unit.targetY)) 
							{
								
								hitType = 2;
								hitFlash = true;
						
								if(soldier.killed) 
								{
									
									--alliesCount;
							
									this.addScore(100);
									
									if(isMultiplayer && soldier.playerNo == localPlayerNo) 
										{
								
										--this.gateCharges[soldier.group - 1];
							
										}
									
									// Collision value 81 is left unchanged; any other value under
									// the soldier is cleared to 0.
									if(collisionGrid[((Mover)soldier).tileY][soldier.tileX] != 81) 
									{
								
									collisionGrid[((Mover)soldier).tileY][soldier.tileX] = 0;
									
									}
								
								}
								
								if(!isMultiplayer) 
									{
								
									// Non-host views check after each soldier hit whether the
									// level-end condition now holds.
									this.checkLevelEnd();
							
									}
								
							}
							
						}
					
					if(!isMultiplayer) 
					{
							
						for(int bombIndex = 0; bombIndex < armyArray.length; ++bombIndex) 
							{
							
							Bomb auxiliary;
						
							// A bomb hit sets hitType 1, which skips the tile-damage branch below.
							// Kind 2 units deal 3 damage, and a killed bomb that has not reached
							// its end has a patch stamped over it.
							if((auxiliary = armyArray[bombIndex]).enabled && auxiliary.hitTest(unit.targetX, unit.targetY)) 
								{
								
								hitType = 1;
								hitFlash = true;
						
								this.queueMessage(unit.targetX, unit.targetY, 0, null);
						
								if(unit.kind == 2) 
									{
							
									auxiliary.takeDamage(3);
						
									}
								
								if(auxiliary.killed && !auxiliary.reachedExit) 
										{
							
											this.drawSprite(graveImage, 0, auxiliary.left, ((Mover)auxiliary).top, 40, 36);
									
										}
								
							}
							
						}
					
					}
					
					if(hitType == 3) 
					{
				
						this.queueMessage(unit.targetX, unit.targetY, 3, null);
				
					}
					
					if(hitType == 3) 
					{
				
						this.drawSprite(hitImage, randomInRange(0, 2) * 17, unit.targetX - 8, unit.targetY - 5, 17, 10);
				
					} 
					
					else if(hitType == 0 || hitType == 2) {
					
						if(!this.isBlocked(unit.targetTileX, unit.targetTileY)) 
							{
					
								this.drawSprite(hitImage, randomInRange(0, 2) * 17, unit.targetX - 8, unit.targetY - 5, 17, 10);
					
							}
						
						// Tile types 30 to 45 are damageable. The tile is redrawn by stamping the
						// icon-sheet patch at offset 96 and then the tile's sprite at its 8x8
						// cell, after which the cell becomes ground (1).
						if(castleType >= 30 && castleType <= 45) 
							{
						
								this.queueMessage(unit.targetX, unit.targetY, 5, null);
						
								byte tileX = unit.targetTileX;
								byte tileY = unit.targetTileY;
					
								int frameX = this.tileOffsetX(castleType);
					
								this.drawSprite(iconSheet, 96, tileX * 8, tileY * 8, 8, 8);
								this.drawSprite(spriteSheet, frameX, tileX * 8, tileY * 8, 8, 8);
							
								this.setCellType(tileX, tileY, (byte)1);
								
								if(unit.owner.playerNo == localPlayerNo) 
									{
							
										hitFlash = true;
									}
							
								if(isMultiplayer) 
									{
							
										// On the host, destroying a tile adds 5 to the firing
										// player's counter.
										this.addToCounter(unit.owner.playerNo, 5);
							
									}
						
								// The early return means a tile hit never also queues the generic
								// message 0.
								return;
							} 
							
						this.queueMessage(unit.targetX, unit.targetY, 0, null);
				
				}
			
			}
		
		}
	
	}
	
	public final void checkLevelEnd() {
		
		// The level ends only when `alarmCounter` is zero and `alliesCount` has reached exactly
		// `pendingEvent`, and it then starts the second round.
		if(alarmCounter == 0 && alliesCount == pendingEvent) {
			
			roundOver = true;
			
            ceaseFire();
			
		}
		
	}
	
	// select the current level and restart the build animation
	public final void loadNextLevel() {
		
		this.clearMessages();
		
		selectedCastle = (Castle)castles.elementAt(castleIndex);
		buildStep = 0;
		// Setting `buildStep` to 0 with state 10 makes the next `runBuildStep` call start its
		// outline from the beginning around the selected marker.
		gameState = 10;
		
	}
	
	// place the current piece on the map if it fits
	public final boolean tryLaunch() {
		
		// Nothing is written unless the piece's `fits` flag is set, so the caller must update that
		// flag before launching.
		if(!cursor.fits) {
			
			return false;
		}
		
		// Subtraction binds tighter than the shift, so this is `(x - 8) / 8`, the tile under the
		// top-left of the 3x3 shape. For example, `cursor.posX` 40 gives tile 4.
		int tx = cursor.posX - 8 >> 3;
		int ty = cursor.posY - 8 >> 3;
		
		for(byte row = 0; row < 3; row++) {
			
			for(byte col = 0; col < 3; col++) {
				
				// The shape is chosen by `localPlayer` and by `difficulty`, which `nextPlayerSide`
				// uses as a rotation index. Only set cells become wall type 30.
				if(Marker.shapes[localPlayer][difficulty][row][col]) {
					
					this.setCellType(tx + col, ty + row, (byte)30);
					
					if(!isMultiplayer) {
						
						this.addPoint(tx + col, ty + row);
						
					}
					
				}
				
			}
			
		}
		
		//### MARK THE MAP DIRTY
		this.renderRegion(tx - 1, ty - 1, 5, 5);
		
		// Path-finding runs on its own minimum-priority thread and reads the map while play goes
		// on. This is why the grid methods lock on `tileMap`.
		Thread pathFinder;
		(pathFinder = new PathFinder(this, cursor.posX, cursor.posY, localPlayer, difficulty)).setPriority(Thread.MIN_PRIORITY);
		pathFinder.start();
		
		this.startTimerThread();
		
		return true;
	}
	
	public final void nextPlayerSide() {
		
		// Cycles 0 to 3 and wraps, so 3 becomes 0, then refreshes on a separate thread.
		difficulty++;
		
		if(difficulty == 4) {
			
			difficulty = 0;
			
		}
		
		RefreshThread refreshThread = new RefreshThread(this);
		refreshThread.start();
		
	}
	
	public final byte getTileType(int x, int y) {
		
		// Pixel coordinates map to 8-pixel tiles, so x 37 becomes column 4.
		return this.getCellTypeSafe((byte)(x >> 3), (byte)(y >> 3));
		
	}
	
	// move the piece to the currently selected level marker
	public final void syncPlayerToLevel() {
		
		Castle leveldata = (Castle)castles.elementAt(castleIndex);
		
		cursor.posX = leveldata.x;
		cursor.posY = leveldata.y;
		
	}
	
	public final void moveToSpawn(Castle level) {
		
		cursor.posX = level.x;
		cursor.posY = level.y;
		
	}
	
	// change the level to be displayed
	public final void selectLevel(boolean previous) {
		
		// Steps through the markers in the chosen direction, wrapping at both ends, until it
		// reaches one whose `playerNo` equals `localPlayerNo`. At least one such marker must
		// exist, or the loop never ends.
		do {
			
			if(previous) {
				
				castleIndex--;
				
				if(castleIndex == -1) {
					
					castleIndex = castles.size() - 1;
					
				}
				
			} else {
				
				castleIndex++;
				
				if(castleIndex == castles.size()) {
					
					castleIndex = 0;
					
				}
				
			}
			
		} while(((Castle)castles.elementAt(castleIndex)).playerNo != localPlayerNo);
		
	}
	
	/**
	 * Each call advances one step of a wall outline drawn around the selected marker and places
	 * two tiles that mirror each other about `tileX + 0.5`. The offsets start at (1,-3); steps 1
	 * to 3 move x to 4, steps 4 to 10 move y to 4, and steps 11 to 13 bring x back to 1. This
	 * traces the right half of a rectangle that is mirrored to the left.
	 */
	public final void runBuildStep() {
		
		if(buildStep == 0) {
			
			wallOffsetX = 1;
			wallOffsetY = -3;
			
		}
		
		if(buildStep >= 1 && buildStep < 4) {
			
			wallOffsetX++;
			
		}
		
		if(buildStep >= 4 && buildStep < 11) {
			
			wallOffsetY++;
			
		}
		
		if(buildStep >= 11 && buildStep < 14) {
			
			wallOffsetX--;
			
		}
		
		// At step 14 the outline closes with offsets (1,4). The cell left of the marker is claimed
		// and recorded, and control passes on through `advanceTurn` and `runMatchLogic`.
		if(buildStep == 14) {
			
			this.tryClaimCell((byte)(selectedCastle.tileX - 1), selectedCastle.tileY);
			
			this.markers.addElement(new Byte((byte)(selectedCastle.tileX - 1)));
			this.markers.addElement(new Byte(selectedCastle.tileY));
			this.dirty = true;
			
			this.advanceTurn();
			this.runMatchLogic();
			
		}
		
	//### SET THE MAP
	this.setCellType(selectedCastle.tileX + wallOffsetX, selectedCastle.tileY + wallOffsetY, (byte)30);
	// Mirror cell: for offset x 3 this is `tileX - 2`, paired with `tileX + 3`.
	this.setCellType(selectedCastle.tileX - wallOffsetX + 1, selectedCastle.tileY + wallOffsetY, (byte)30);
	
	//### RENDER THE BACKGROUND
	this.renderRegion(selectedCastle.tileX - 6, selectedCastle.tileY - 6, 12, 12);
	
	if(!isMultiplayer) {
			
		this.addPoint(selectedCastle.tileX + wallOffsetX, selectedCastle.tileY + wallOffsetY);
		this.addPoint(selectedCastle.tileX - wallOffsetX + 1, selectedCastle.tileY + wallOffsetY);
		
	}
	
	buildStep++;
	
}
	
	/**
	 * Coordinates are queued as consecutive x, y Integer pairs, so readers must always take two
	 * elements at a time.
	 */
	public final void addPoint(int x, int y) {
		
		this.removeQueue.addElement(new Integer(x));
		this.removeQueue.addElement(new Integer(y));
		
	}
	
	/**
	 * Recursive four-way fill that turns each connected cell equal to `fillMarker` into -1.
	 * Out-of-range cells and types 51 to 62 stop the spread, and recursion depth can reach the
	 * size of the region. Re-entering the `tileMap` monitor on the same thread is allowed because Java
	 * locks are reentrant.
	 */
	public final void floodFillClear(byte x, byte y) {
		
		synchronized(this.tileMap) {
			
			//### IF THE CELL HAS REACHED THE EDGE OF THE MAP OR THERE IS AN OBSTACLE IN THE PATH, RETURN FROM THE CALL!
			if(x < 0 || x > mapCols - 1 || y < 0 || y > mapRows - 1 || (this.tileMap[y][x] >= 51 && this.tileMap[y][x] <= 62)) {
				
				return;
				
			}
			
			if(this.tileMap[y][x] == fillMarker) {
				
				this.tileMap[y][x] = -1;
				
				this.floodFillClear((byte)(x - 1), y);
				this.floodFillClear((byte)(x + 1), y);
				this.floodFillClear(x, (byte)(y - 1));
				this.floodFillClear(x, (byte)(y + 1));
				
			}
			
		}
		
	}
	
	/**
	 * Inverse of `floodFillClear`: it turns the connected -1 cells back into `fillMarker`, with
	 * the same barriers.
	 */
	public final void floodFillMark(byte x, byte y) {
		
		synchronized(this.tileMap) {
			
			//### IF THE CELL HAS REACHED THE EDGE OF THE MAP OR THERE IS AN OBSTACLE IN THE PATH, RETURN FROM THE CALL!
			if(x < 0 || x > mapCols - 1 || y < 0 || y > mapRows - 1 || (this.tileMap[y][x] >= 51 && this.tileMap[y][x] <= 62)) {
				
				return;
				
			}
			
			if(this.tileMap[y][x] == -1) {
				
				this.tileMap[y][x] = fillMarker;
				
				this.floodFillMark((byte)(x - 1), y);
				this.floodFillMark((byte)(x + 1), y);
				this.floodFillMark(x, (byte)(y - 1));
				this.floodFillMark(x, (byte)(y + 1));
				
			}
			
		}
		
	}
	
	/**
	 * Computes the area and grid bounds of each player still in the game
	 */
	public final void buildGrid() 
		{
		
			// For each player not knocked out, the area reachable from that player's marker is
			// found by turning it to -1. The map is scanned to record ownership and bounds, and
			// the cells are then restored.
			this.clearGrid(mapGrid);
		
			areaMinXs = new byte[playerCount];
			areaMaxXs = new byte[playerCount];
			areaMinYs = new byte[playerCount];
			areaMaxYs = new byte[playerCount];
		
			byte playerNo;
		
			for(playerNo = 1; playerNo <= playerCount; ++playerNo) 
				{
			
				if(!frozen[playerNo - 1]) 
					{
					
						Castle castle = this.findLevel(playerNo);
			
						byte castleTileX = castle.tileX;
						byte castleTileY = castle.tileY;
					
						fillMarker = 1;
					
						this.floodFillClear(castleTileX, castleTileY);
					
						// The bounds start at the marker's own tile and grow as each -1 cell is
						// found.
						areaMinXs[playerNo - 1] = castleTileX;
						areaMinYs[playerNo - 1] = castleTileY;
						areaMaxXs[playerNo - 1] = castleTileX;
						areaMaxYs[playerNo - 1] = castleTileY;
					
						if(playerNo == localPlayerNo) 
							{
			
							// The local player's tile count starts at 1 and adds one for each cell
							// found in the scan.
							localTileCount = 1;
				
							}
					
					    synchronized(this.tileMap) 
					    {
						
						    for(byte i = 0; i < mapRows; ++i) 
							{
						
							    for(byte j = 0; j < mapCols; ++j) 
								{
					    
									if(this.tileMap[i][j] == -1) 
									{
							
										mapGrid[i][j] = playerNo;
								
										areaMinXs[playerNo - 1] = (byte)Math.min(j, areaMinXs[playerNo - 1]);
										areaMinYs[playerNo - 1] = (byte)Math.min(i, areaMinYs[playerNo - 1]);
										areaMaxXs[playerNo - 1] = (byte)Math.max(j, areaMaxXs[playerNo - 1]);
										areaMaxYs[playerNo - 1] = (byte)Math.max(i, areaMaxYs[playerNo - 1]);
							
										if(playerNo == localPlayerNo) 
											{
								
											localTileCount++;
								
											}
								
									}
							
								}
						    
							}
					    
					    }
					
					if(playerNo == localPlayerNo) {
						
						minCol = areaMinXs[playerNo - 1];
						maxCol = areaMaxXs[playerNo - 1];
						minRow = areaMinYs[playerNo - 1];
						maxRow = areaMaxYs[playerNo - 1];
					
						// Grid bounds become pixels at 8 per tile. Columns 3 to 10 give
						// `areaMinPx` 24 and `areaMaxPx` 80, which is the left edge of the last
						// tile.
						areaMaxPx = maxCol * 8;
						areaMinPx = minCol * 8;
						areaMaxYPx = maxRow * 8;
						areaMinYPx = minRow * 8;
					
					}
					
				fillMarker = 1;
					
				this.floodFillMark(castleTileX, castleTileY);
				
			}
			
		}
		
		System.out.println(new StringBuffer().append("playerAreaNoOfTiles=").append(localTileCount).toString());
		
	}
	
	/**
	 * Linear search for the first marker whose `playerNo` equals the player number. If no marker
	 * matches, `elementAt` throws once the index passes the end of the vector.
	 */
	private final Castle findLevel(int playerNo) {
		
		Castle level;
		int index = 0;
		
		do {
			
			level = (Castle)castles.elementAt(index);
			++index;
			
		} while(level.playerNo != playerNo);
		
		return level;
		
	}

	/*
	 * Runs a multiplayer grid game drawn with the MIDP lcdui Graphics: players claim cells of a map,
	 * place towers and castle markers, and exchange their state as byte messages. Almost all state is
	 * static and shared. The tileMap grid is guarded by synchronizing on tileMap, and the rectangle
	 * minCol..maxCol, minRow..maxRow bounds every scan of the local player's area. highlightReachable
	 * seeds tryClaimCell, which runs the recursive isConnectedTo and then repaintMarkedCells. endTurn
	 * sends the local state through sendGameState, loadGameState applies each received message, and
	 * checkAllDone moves on once every enabled player is finished.
	 */


    /**
     * Sends the local player's state to the others.
     * Sections are closed by -101; -111 flags a player that is already done.
     */
    public final void sendGameState() {
        hasStarted = true;
        System.gc();
        // The buffer is sized for the largest possible message: three bytes per owned cell, new
        // tower, castle marker and unused marker, one byte per used cannon and captured castle,
        // plus the score and section ends. The copy at the end trims it to the bytes actually
        // written.
        int size = 3 * localTileCount
                + 3 * newCannons.size()
                + 3 * effectList.size()
                + usedCannonIds.size()
                + newWallIds.size()
                + 3 * attackList.size()
                + 4
                + 6;
        byte message[] = new byte[size];

        int index = 0;

        // Byte 0 stays 0; loadGameState starts reading at index 1.
        message[index] = 0;
        index++;
        // The score goes out big-endian in four bytes, so 300 is sent as 0, 0, 1, 44.
        message[index] = (byte) ((scores[localPlayerNo - 1] & 0xff000000) >> 24);
        index++;
        message[index] = (byte) ((scores[localPlayerNo - 1] & 0x00ff0000) >> 16);
        index++;
        message[index] = (byte) ((scores[localPlayerNo - 1] & 0x0000ff00) >> 8);
        index++;
        message[index] = (byte) (scores[localPlayerNo - 1] & 0x000000ff);
        index++;
        message[index] = -101; // score - done
        index++;

        // owned cells that are empty or built on
        synchronized (tileMap) {
            // Each owned cell that is ownTerritoryCode or has a type from 30 to 45 is sent as row, column
            // and type.
            for (int i = minRow; i <= maxRow; i++) {
                for (int p = minCol; p <= maxCol; p++) {
                    byte cell = tileMap[i][p];
                    if (mapGrid[i][p] == localPlayerNo && (cell == ownTerritoryCode || cell >= 30 && cell <= 45)) {
                        message[index] = (byte) i;
                        message[index + 1] = (byte) p;
                        message[index + 2] = cell;
                        index += 3;
                    }
                }
            }
        }

        message[index] = -101; // cells - done
        index++;
        // A ready player sends only the score and cells followed by -111, so the receiver sets its
        // ready flag and reads no further.
        if (playerReady[localPlayerNo - 1]) {
            message[index] = -111; // done-flag
            index++;
        } else {
            // The level is sent plus one, and the same value is stored for the local player.
            message[index] = (byte) (attackCount + 1);
            bonuses[localPlayerNo - 1] = (byte) (attackCount + 1);
            index++;

            // Messages: newly placed cannons
            for (int i = 0; i < newCannons.size(); i++) {
                Tower c = (Tower) newCannons.elementAt(i);
                message[index] = c.type;
                // Pixel positions are sent as tile numbers (divided by 8); loadGameState shifts
                // them back.
                message[index + 1] = (byte) (c.posX >> 3);
                message[index + 2] = (byte) (c.posY >> 3);
                index += 3;
            }
            newCannons.removeAllElements();

            message[index] = -101; // Messages - done
            index++;

            // Castle marker
            for (int i = 0; i < effectList.size(); i++) {
                Walker c = (Walker) effectList.elementAt(i);
                message[index] = c.tileX;
                message[index + 1] = ((Mover) c).tileY;
                message[index + 2] = c.group;
                index += 3;
            }

            message[index] = -101; // Castle-Marker - done
            index++;

            // used cannons
            for (int i = 0; i < usedCannonIds.size(); i++) {
                message[index] = ((Integer) usedCannonIds.elementAt(i)).byteValue();
                index++;
            }
            usedCannonIds.removeAllElements();

            message[index] = -101; // used cannons - done
            index++;

            // captured castles
            for (int i = 0; i < newWallIds.size(); i++) {
                message[index] = ((Integer) newWallIds.elementAt(i)).byteValue();
                index++;
            }

            newWallIds.removeAllElements();

            message[index] = -101; // captured castles - done
            index++;

            // Castle markers of this player that weren't used.
            for (int i = 0; i < attackList.size(); i++) {
                Walker c;
                if (!(c = (Walker) attackList.elementAt(i)).killed && c.group == localPlayerNo) {
                    message[index] = c.tileX;
                    message[index + 1] = ((Mover) c).tileY;
                    message[index + 2] = c.playerNo;
                    index += 3;
                }
            }

            message[index] = -101; // unused castle markers - done
            index++;

        }

        byte[] trimmed = new byte[index];
        trimmed[0] = 0;
        for (int i = 1; i < index; i++) {
            trimmed[i] = message[i];
        }

        // The trimmed copy holds exactly index bytes, so the receiver sees the array end right
        // after the last section.
        connection.send(trimmed);

        resetLocalTimer();

    }

    /**
     * Applies one message from player group (1-based) in the order sendGameState writes it. Every
     * section ends at a -101 byte or at the array end. A truncated triple, an out-of-range index
     * or a missing section makes it return early, keeping whatever was already applied. For
     * example, a ready player's message of score, cells and -111 updates the cells and sets
     * playerReady, but leaves the tower lists untouched.
     */
    public final void loadGameState(byte gameState[], byte group) {

        if (gameState.length < 6) {
            return;
        }

        filterSingleWalls(group);

        int index = 1;

        // score
        setScore(group, ((gameState[1] & 255) << 24) + ((gameState[2] & 255) << 16) + ((gameState[3] & 255) << 8) + (gameState[4] & 255));
        index += 4;

        // score - done
        index++;

        // cells
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            // Bytes are signed, so any negative row or column is rejected by the range check
            // below.
            int row = gameState[index];
            int col = gameState[index + 1];
            if (row < 0 || row >= tileMap.length || col < 0 || col >= tileMap[row].length) {
                return;
            }
            setCellType(col, row, gameState[index + 2]);
        }
        if (index >= gameState.length) {
            return;
        }

        // cells - done
        index++;

        if (index < gameState.length && gameState[index] == -111) {
            // done - flag
            playerReady[group - 1] = true;
            return;
        }

        if (index >= gameState.length) {
            return;
        }
        // The raw value is stored, that is, the sender's attackCount plus one.
        bonuses[group - 1] = gameState[index];
        index++;

        // new cannons
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            Tower c;
            byte cType = gameState[index];
            if (cType < 0 || cType >= unitCosts.length) {
                return;
            }
            // Tile numbers back to pixels: tile 5 becomes x = 40.
            int x = gameState[index + 1] << 3;
            int y = gameState[index + 2] << 3;

            // Received towers start inactive and go into cannonList and the sender's per-player
            // list. The order of that list defines the indices the used-cannon section refers to.
            c = new Tower(this, x, y, cType, group);

            c.playerNo = group;
            c.active = false;

            cannonList.addElement(c);
            new StringBuffer().append("cannon added at x=").append(x).append("  y=").append(y).toString();
            cannonsPerPlayer[group - 1].addElement(c);
        }
        if (index >= gameState.length) {
            return;
        }

        index++;

        // Castle - Marker.
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            // The sent third byte goes to the Walker constructor, while playerNo records the sending
            // player's number.
            Walker c = new Walker(gameState[index] * 8, gameState[index + 1] * 8, this, gameState[index + 2]);
            c.playerNo = group;
            attackList.addElement(c);
            allPieces.addElement(c);
        }
        if (index >= gameState.length) {
            return;
        }
        index++;

        // used cannons
        for (; hasEntry(gameState, index); index++) {
            int cannon = gameState[index];
            if (cannon < 0 || cannon >= cannonsPerPlayer[group - 1].size()) {
                return;
            }
            // Each index picks a tower of the sender added by earlier messages and sets its placed
            // flag.
            Tower c = (Tower) cannonsPerPlayer[group - 1].elementAt(cannon);
            c.destroyed = true;
        }
        if (index >= gameState.length) {
            return;
        }

        index++;

        // captured castles
        for (; hasEntry(gameState, index); index++) {
            int castle = gameState[index];
            if (castle < 0 || castle >= castles.size()) {
                return;
            }
            Castle c = (Castle) castles.elementAt(castle);
            c.captured = true;
        }
        if (index >= gameState.length) {
            return;
        }

        index++;

        // unused castle markers
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            // Unused markers get the sender as group and the sent playerNo. A marker is skipped if
            // effectList already holds one on the same tile.
            Walker c = new Walker(gameState[index] * 8, gameState[index + 1] * 8, this, group);
            c.playerNo = gameState[index + 2];
            // only add it if it isn't on effectList yet.
            boolean addable = true;
            for (int i = 0; i < effectList.size(); i++) {
                Mover b;
                if ((b = (Walker) effectList.elementAt(i)).tileX == c.tileX && b.tileY == ((Mover) c).tileY) {
                    addable = false;
                }
            }
            if (addable) {
                attackList.addElement(c);
            }
        }
    }

    /**
     * True while index is inside data and not on a -101 section end; every section loop of
     * loadGameState stops on this test.
     */
    private static boolean hasEntry(byte[] data, int index) {
        return index < data.length && data[index] != -101;
    }

    /**
     * Starts the 3-step countdown for player p (1-based) and requests a repaint.
     */
    public final void markPlayerFinished(int p) {
        cooldownActive = true;
        cooldowns[p - 1] = 3;
    }

    public final void clearMarkedCells() {
        for (int y = minRow; y <= maxRow; y++) {
            for (int x = minCol; x <= maxCol; x++) {
                blockedGrid[y][x] = false;
            }
        }
    }

    /**
     * Marks the 5x5 neighbourhood of the given cell around the given shape
     * and tries to claim the marked cells.
     */
    public final void highlightReachable(int col, int row, byte shape, byte orientation) {
        synchronized (blockedGrid) {
            // The window spans columns col-2..col+2 and rows row-2..row+2, so window index hx maps
            // to column col - 2 + hx.
            int colMin = 0;
            int rowMin = 0;
            int colMax = 4;
            int rowMax = 4;
            int hx;
            int hy;
            clearBooleanGrid(reachableMask);

            // narrow the window at the borders of the area
            if (col == minCol) {
                colMin = 2;
            }
            if (col == minCol + 1) {
                colMin = 1;
                System.out.println("colMin = 1");
            }
            if (col == maxCol) {
                colMax = 2;
            }
            if (col == maxCol - 1) {
                colMax = 3;
            }
            if (row == minRow) {
                rowMin = 2;
            }
            if (row == minRow + 1) {
                rowMin = 1;
            }
            if (row == maxRow) {
                rowMax = 2;
            }
            if (row == maxRow - 1) {
                rowMax = 3;
            }
            // mark cells next to the shape
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    if (hy >= 2 && hx >= 2 && Marker.shapes[shape][orientation][hy - 2][hx - 2]) {
                        reachableMask[hy][hx] = true;
                    } else if (hy >= 2 && hx != 0 && hx != 4 && Marker.shapes[shape][orientation][hy - 2][hx - 1]) {
                        reachableMask[hy][hx] = true;
                    } else if (hy >= 2 && hx <= 2 && Marker.shapes[shape][orientation][hy - 2][hx]) {
                        reachableMask[hy][hx] = true;
                    } else if (hx >= 2 && hy != 4 && hy != 0 && Marker.shapes[shape][orientation][hy - 1][hx - 2]) {
                        reachableMask[hy][hx] = true;
                    } else if (hx < 3 && hy != 0 && hy != 4 && Marker.shapes[shape][orientation][hy - 1][hx]) {
                        reachableMask[hy][hx] = true;
                    } else if (hy <= 2 && hx >= 2 && Marker.shapes[shape][orientation][hy][hx - 2]) {
                        reachableMask[hy][hx] = true;
                    } else if (hy <= 2 && hx != 0 && hx != 4 && Marker.shapes[shape][orientation][hy][hx - 1]) {
                        reachableMask[hy][hx] = true;
                    } else if (hy <= 2 && hx <= 2 && Marker.shapes[shape][orientation][hy][hx]) {
                        reachableMask[hy][hx] = true;
                    }
                }
            }
            // drop cells whose type is 30 or above
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    // Window cell (hx, hy) stands for map cell (col - 2 + hx, row - 2 + hy).
                    if (getCellType(col - 2 + hx, row - 2 + hy) >= 30) {
                        reachableMask[hy][hx] = false;
                    }
                }
            }
            boolean cont;

            // thin out connected runs of marked cells, keeping only their last cell
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    int lastX = hx;
                    int lastY = hy;
                    cont = false;
                    // The walk clears each cell it leaves, preferring right, down, left, then up.
                    // Three marked cells in a row keep only the rightmost, so tryClaimCell runs
                    // once per run rather than once per cell.
                    while (cont == false && reachableMask[lastY][lastX]) {
                        if (lastX < colMax && reachableMask[lastY][lastX + 1]) { // Move to right neighbour.
                            reachableMask[lastY][lastX] = false;
                            lastX++;
                        } else if (lastY < rowMax && reachableMask[lastY + 1][lastX]) { // Move to bottom neighbour.
                            reachableMask[lastY][lastX] = false;
                            lastY++;
                        } else if (lastX > colMin && reachableMask[lastY][lastX - 1]) { // Move to left neighbour.
                            reachableMask[lastY][lastX] = false;
                            lastX--;
                        } else if (lastY > rowMin && reachableMask[lastY - 1][lastX]) { // Move to top neighbour.
                            reachableMask[lastY][lastX] = false;
                            lastY--;
                        } else {
                            cont = true;
                        }
                    }
                }
            }

            // apply
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    // Each surviving cell seeds one claim attempt at its map position.
                    if (reachableMask[hy][hx]) {
                        tryClaimCell((byte) (col - 2 + hx), (byte) (row - 2 + hy));

                    }
                }
            }
        }
    }

    /**
     * Only a cell owned by the local player with type 1 or ownTerritoryCode qualifies. On success the
     * flood's marks become ownTerritoryCode through repaintMarkedCells. On failure the partial marks are
     * cleared so they cannot leak into the next attempt.
     */
    public final boolean tryClaimCell(byte col, byte row) {
        byte old = getCellType(col, row);
        if (mapGrid[row][col] == localPlayerNo && (old == 1 || old == ownTerritoryCode)) {
            // start the search from the nearer edge
            if (col - minCol <= maxCol - col) {
                startDirX = 0;
            } else {
                startDirX = 4;
            }

            if (row - minRow <= maxRow - row) {
                localState = 0;
            } else {
                localState = 4;
            }
            if (isConnectedTo(col, row)) {
                repaintMarkedCells();
                return true;

            }
            clearMarkedCells();
        }
        return false;

    }

    /**
     * Takes (col, row) while the array is indexed [row][col].
     */
    public final void setCellType(int col, int row, byte type) {
        synchronized (tileMap) {
            tileMap[row][col] = type;
        }
    }

    /**
     * Returns 127 for any position outside the whole map; isConnectedTo treats that value as
     * leaving the area.
     */
    public final byte getCellTypeSafe(int x, int y) {

        if (x >= mapCols || x < 0 || y >= mapRows || y < 0) {
            return 127;
        }
        synchronized (tileMap) {
            return tileMap[y][x];
        }

    }

    /**
     * Has no bounds check, so callers must pass coordinates inside the map.
     */
    public final byte getCellType(int x, int y) {
        synchronized (tileMap) {
            return tileMap[y][x];
        }
    }

    /**
     * Converts every marked cell of the area to ownTerritoryCode and redraws it, moving paintX and paintY
     * 8 pixels per cell in step with the loops.
     */
    public final void repaintMarkedCells() {
        int paintX = minCol << 3;   // screen x of cell at col minCol
        int paintY = minRow << 3;
        synchronized (tileMap) {

            Graphics gc = graphics;

            for (byte row = minRow; row <= maxRow; row++) {
                for (byte col = minCol; col <= maxCol; col++) {


                    if (blockedGrid[row][col]) {

                        blockedGrid[row][col] = false;   // clear temporary mark.
                        tileMap[row][col] = ownTerritoryCode;

                        if (gameState != 10) {
                            // Cells alternate between the colours held in ownHighlightColor and ownBorderColor in
                            // a checkerboard; (0,0) and (1,1) take the first.
                            if (col % 2 == row % 2) {
                                gc.setColor(ownHighlightColor);
                            } else {
                                gc.setColor(ownBorderColor);
                            }

                            synchronized (backBuffer) {
                                gc.setClip(paintX, paintY, 8, 8);
                                graphics.fillRect(paintX, paintY, 8, 8);
                            }

                        } else {
                            // In gameState 10 the cell is drawn from iconSheet instead of being
                            // filled.
                            drawSprite(iconSheet, 96, paintX, paintY, 8, 8);
                        }

                        // Towers covering the cell and local castles at it are drawn again over
                        // the fresh fill.
                        if (isBlocked(col, row)) {
                            int towerCount = unitList.size();
                            for (int i = 0; i < towerCount; i++) {
                                Tower tower;
                                if ((tower = (Tower) unitList.elementAt(i)).hasCell(col, row)) {
                                    synchronized (backBuffer) {
                                        tower.render(graphics, 0, 0);
                                    }
                                }
                            }
                            int castleCount = castles.size();
                            for (int i = 0; i < castleCount; i++) {
                                Castle castle;

                                if ((castle = (Castle) castles.elementAt(i)).playerNo == localPlayerNo && castle.isAt(col, row)) {
                                    synchronized (backBuffer) {
                                        graphics.setClip(castle.x, castle.y, 16, 16);
                                        castle.render(graphics, 0, 0);
                                    }
                                    // The first time a castle is reached while not captured, it is
                                    // enclosed and counted in enclosedCastles. hasShownNotice is set
                                    // only when this is the first such castle and isLoaded is set.
                                    if (!castle.enclosed && !castle.captured) {
                                        if (enclosedCastles == 0 && isLoaded) {
                                            hasShownNotice = true;
                                        }
                                        castle.enclosed = true;
                                        enclosedCastles++;
                                        if (soundMode == 1) {
                                            audio.play(1);
                                        }
                                    }
                                }
                            }
                        }


                    }
                    paintX += 8;

                }
                paintX = minCol << 3;
                paintY += 8;
            }
        }

    }

    /**
     * When isMultiplayer is set, sends the single byte 4 and returns, first giving the local player
     * status 5 if loaded. Otherwise it queues two dialogs on the first bonus stage.
     */
    public final void playIntro() {
        if (isMultiplayer) {
            if (isLoaded) {
                playerStatus[localPlayerNo - 1] = 5;
            }
            byte blockstart[] = new byte[1];
            blockstart[0] = 4;
            connection.send(blockstart);
            return;
        }
        if (bonusRound && stageIndex == 1 && bonusCount == 1) {
            queueDialog(strings.translate("T13"), alertScreen, 0, false, false);
            queueDialog(strings.translate("T14"), alertScreen, 0, false, false);
        }
    }

    /**
     * Picks a random localPlayer value, then starts a RefreshThread on this canvas.
     */
    public final void startTimerThread() {
        localPlayer = (byte) randomInRange(0, 8);
        new RefreshThread(this).start();
    }

    /**
     * Follows the surrounding cells of the given one and marks it;
     * fails when the search reaches an empty cell or leaves the player's area.
     */
    public final boolean isConnectedTo(byte x, byte y) {
        byte cellID;

        // A position outside the map (127) or a cell owned by another player ends the search with
        // false.
        if ((cellID = getCellTypeSafe(x, y)) != 127 && mapGrid[y][x] == localPlayerNo) {
            // Already-marked cells count as reached, which keeps the recursion from revisiting
            // cells.
            if (blockedGrid[y][x]) {
                return true;
            }
            if (cellID == ownTerritoryCode) {
                return false;
            }
            // Any owned type other than 1 and ownTerritoryCode stops the walk and counts as a border,
            // returning true.
            if (cellID == 1) {
                int outerX = startDirX;
                int outerY = localState;
                blockedGrid[y][x] = true;

                // Nine steps visit the eight neighbours clockwise and then the first one again.
                // With both indices at 0 the offsets are (-1,-1), (0,-1), (1,-1), (1,0), (1,1),
                // (0,1), (-1,1), (-1,0), (-1,-1). One failing neighbour fails the whole search and
                // leaves the earlier marks for the caller to clear.
                for (int i = 0; i <= 8; i++) {
                    if (!isConnectedTo((byte) (x + neighborDeltas[outerX]), (byte) (y + neighborDeltas[outerY]))) {
                        return false;
                    }
                    if (--outerX == -1) {
                        outerX = 7;
                    }
                    if (++outerY == 8) {
                        outerY = 0;
                    }

                }
            }
            return true;
        }
        return false;
    }

    /**
     * places a cannon on player's board.
     */
    public final boolean placeCannon(int mouseX, int mouseY, byte type) {
        // cursor.fits must be set beforehand. It is reset at the end unless the placement ends the
        // turn.
        if (!cursor.fits) {
            return false;
        }
        Tower c;

        c = new Tower(this, mouseX, mouseY, type, localPlayerNo);

        addWall(c);

        // The tower's pixel rectangle is converted to tiles, so a 16x16 tower at (24, 40) covers
        // 2x2 tiles starting at column 3, row 5.
        markRegion((byte) (c.posX >> 3), (byte) (c.posY >> 3),
                (byte) (c.width >> 3), (byte) (c.height >> 3));

        c.render(graphics, 0, 0);

        // only the host collects new cannons for the next state message
        if (isMultiplayer) {
            newCannons.addElement(c);
        }

        money -= unitCosts[type];
        captureBase += unitCosts[type];

        updateStatusText();

        boardDirty = true;

        if (!isMultiplayer && missionType == 4 && missionUnitKind == c.type && isGoalReached()) {

            beginSession(500, 1, (byte) 32); // game has been won.

        } else {
            // Beyond lacking money for the cheapest type, the turn also ends when hasOpenSquare
            // fails and money is under 120 without isMultiplayer or under 50 with it. For example, 100
            // money with no open square ends a turn when isMultiplayer is clear.
            if (money - unitCosts[0] < 0 || (!hasOpenSquare() && ((!isMultiplayer && money - 120 < 0) || (isMultiplayer && money - 50 < 0)))) // not enough money or no free space to occupy
            {
                endTurn();
                return true;
            }
            if (money - unitCosts[costIndex] < 0) {
                // current type is no longer affordable, fall back to the default one
                costIndex = 0;
                setMessageLines(strings.translate("WN1") + "  " + unitCosts[0], 0);
                Thread thread = new RefreshThread(this);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }

        cursor.fits = false;
        return true;
    }

    /**
     * With isMultiplayer set, the state change, the send and the done-marking all run under sessionLock.
     * Otherwise the canvas moves to state 11 and starts a session.
     */
    public final void endTurn() {
        clearMessages();
        if (isMultiplayer) {
            synchronized (sessionLock) {
                gameState = 13;
                delay = 13;
                startCountdown(0, true);

                setMessageLines(strings.translate("WAI"), 0);

                cursor.tickDivisor = 2;
                sendGameState();
                playerStatus[localPlayerNo - 1] = 2;
                markPlayerDone(localPlayerNo);
            }
            return;
        }
        fadeValue = 0;
        gameState = 11;
        cursor.tickDivisor = 2;
        beginSession(500, 1, (byte) 30);
    }

    /**
     * Sets the done flag (alive) of the 1-based player and rechecks whether everyone is finished.
     */
    public final void markPlayerDone(int player) {
        alive[player - 1] = true;
        checkAllDone();
    }

    /**
     * A player counts as done if its alive flag is set, it is ready, or its team is disabled. Only
     * when all playerCount players are done does it call sendAllFinished and checkReadyToStart.
     */
    public final void checkAllDone() {
        boolean allDone = true;
        for (int i = 0; i < playerCount; i++) {
            if (!alive[i] && !playerReady[i] && enabledTeams[i]) {
                allDone = false;
            }
        }
        if (allDone) {
            sendAllFinished();
            checkReadyToStart();
        }
    }

    public static final Image loadImageFromPack(int index) {
        byte buffer[] = null;
        int length = 0;
        int len = 0;
        int next = index + 1;
        try {

            // retrieve the image data as byte array from the resources

            java.io.InputStream is = new LanguageLoader().getClass().getResourceAsStream("/img/img.dat");
            java.io.DataInputStream dis = new java.io.DataInputStream(is);

            // The header holds an entry count, an index count, and then for each entry one index
            // byte followed by a four-byte offset.
            if (valueTable == null) {
                byte numEntries = dis.readByte();
                byte numIndices = dis.readByte();
                valueTable = new int[numIndices + 1];
                for (int i = 0; i < numEntries; i++) {
                    byte entry = dis.readByte();
                    valueTable[entry] = dis.readInt();
                }

                // On the first call the stream has already consumed 2 + 5 bytes per entry (17 for
                // three entries), which skipBytes subtracts. On later calls len is 0, so the full
                // offset is skipped on the freshly opened stream.
                len = 2 + (numEntries * 5);
            }

            dis.skipBytes(valueTable[index] - len);

            // the image ends where the next present entry begins
            while ((length = valueTable[next]) == 0) {
                next++;
            }

            length -= valueTable[index];

            buffer = new byte[length];
            len = dis.read(buffer, 0, length);
            dis.close();

        } catch (Exception e) {
            try {
                // On any failure the image is loaded instead from a separate PNG named by its
                // index.
                return Image.createImage("/img/" + index + ".png");
            } catch (Exception et) {
                e.printStackTrace();
            }

        }
        try {

            // A short read also yields null, because read reports fewer bytes than length.
            if (len != length || buffer == null) {
                // no data on loading, return null
                return null;
            }
            return Image.createImage(buffer, 0, length);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void advanceTurn() {
        dirty = true;
        bonusCount++;

        // fireLifetime is how many turns the fireSprites sprites last: 1 when isMultiplayer is set
        // or during cycles 0 and 1, and 2 from cycle 2 on.
        int fireLifetime;
        if (isMultiplayer) {
            fireLifetime = 1;
        } else {
            switch (cycleCount) {
                case 0:
                    fireLifetime = 1;
                    break;
                case 1:
                    fireLifetime = 1;
                    break;
                default:
                    fireLifetime = 2;
                    break;
            }
        }

        int i = 0;
        // After a removal, i is not advanced, so the element shifted into slot i is not skipped.
        // Each expiring sprite frees its collisionGrid cell and lowers fireCounts at its
        // owner value.
        while (i < fireSprites.size()) {
            AnimatedSprite c = (AnimatedSprite) fireSprites.elementAt(i);
            c.turnsAlive++;
            if (c.turnsAlive >= fireLifetime) {
                fireCounts[c.owner]--;
                collisionGrid[c.tileY][c.tileX] = 0;
                fireSprites.removeElementAt(i);
                continue;
            }
            i++;
        }

        for (int j = 0; j < attackList.size(); j++) {
            Walker c;
            c = (Walker) attackList.elementAt(j);
            c.reset();
        }

        if (!isMultiplayer) {
            placeUnits();
        }
    }

    /**
     * mapNumber runs from 1 to 4 and then wraps to 1 while cycleCount rises. For example, from 4
     * it becomes 1, and once cycleCount reaches 2, sprites last longer in advanceTurn when isMultiplayer
     * is clear.
     */
    public final void advanceRound() {
        stageIndex++;
        if (mapNumber + 1 > 4) {
            mapNumber = 1;
            cycleCount++;
            return;
        }
        mapNumber++;
    }


	public final void beginFirePhase()
	{
		// The host waits 3 seconds before the fire phase and the other players wait 5. The message
		// line below also differs by role.
		isWaiting = false;
		gameState = 12;
		if (isMultiplayer)
		{
			startCountdown(3, true);
		} else
		{
			startCountdown(5, true);
		}
		// Tutorial hints for the current stage
		if (bonusRound)
		{
			switch (stageIndex)
			{
				case 1:
					switch (bonusCount)
					{
						case 1:
							queueDialog(strings.translate("T7"), alertScreen, 0, false, false);
							break;
						case 2:
							queueDialog(strings.translate("T23"), alertScreen, 0, false, false);
							queueDialog(strings.translate("T24"), alertScreen, 0, false, false);
							break;
						default:
							break;
					}
					break;
				case 2:
					if (bonusCount == 1 && !eventFlag)
					{
						queueDialog(strings.translate("T29"), alertScreen, 0, false, false);
					}
					break;
				case 3:
					if (bonusCount == 1 && !eventFlag)
					{
						queueDialog(strings.translate("T31"), alertScreen, 0, false, false);
					}
					break;
				case 4:
					if (hasShownTip)
					{
						queueDialog(strings.translate("T30"), alertScreen, 0, false, false);
						hasShownHint = true;
						hasShownTip = false;
					}
					break;
				case 5:
					if (bonusCount == 1 && !eventFlag)
					{
						queueDialog(strings.translate("T36"), alertScreen, 0, false, false);
						queueDialog(strings.translate("T37"), alertScreen, 0, false, false);
					}
					break;
				default:
					break;
			}
			// This runs after the per-stage switch, so when eventFlag is set the capture hint is
			// queued after any stage hint, and only once per canvas because needRepaint stays
			// true.
			if (eventFlag && !needRepaint)
			{
				queueDialog(strings.translate("T27"), alertScreen, 0, false, false);
				needRepaint = true;
			}
		}
		if (isMultiplayer)
		{
			setMessageLines(strings.translate("PTS"), 3);
		} else
		{
			setMessageLines(strings.translate("GTR"), 3);
		}
		// messageTimer restarts at zero on every fire phase, whatever value the previous phase
		// left behind.
		messageTimer = 0;
	}

	public final void beginRepairPhase(boolean useRemainingTime)
	{
		// A negative lastPingMs shortens the timer, for example -1000 ms gives 5 + (-2) = 3
		// seconds. A positive value is clamped back to 5, for example 1500 ms gives 8, which
		// becomes 5.
		int seconds = 5;
		if (useRemainingTime)
		{
			seconds = 5 + (int) (2L * lastPingMs / 1000L);
		}
		if (seconds > 5)
		{
			seconds = 5;
		}
		if (isMultiplayer)
		{
			startCountdown(seconds, true);
			setMessageLines(strings.translate("P4W"), 0);
		} else
		{
			startCountdown(5, true);
			// The stage 1 tutorial replaces the 5-second timer just started with a 10-second one,
			// so the player has time to read the two dialogs.
			if (bonusRound && stageIndex == 1)
			{
				queueDialog(strings.translate("T1"), alertScreen, 0, false, false);
				queueDialog(strings.translate("T2"), alertScreen, 0, false, false);
				startCountdown(10, true);
			}
			if (bonusRound && bonusCount == 0)
			{
				switch (stageIndex)
				{
					case 2:
						queueDialog(strings.translate("T33"), alertScreen, 0, false, false);
						break;
					case 3:
						queueDialog(strings.translate("T35"), alertScreen, 0, false, false);
						break;
					case 4:
						queueDialog(strings.translate("T34"), alertScreen, 0, false, false);
						break;
					default:
						break;
				}
			}
		}
		gameState = 18;
		cursor.tickDivisor = 2;
	}

	public final void ceaseFire()
	{
		gameState = 19;
		cursor.tickDivisor = 2;

		setMessageLines(strings.translate("CFI"), 2);

		countMarkers();

		// The send buffer is flushed only by a host with more than one player. A single-player
		// host keeps whatever is buffered.
		if (isMultiplayer && bufferPos > 1)
			flushSendBuffer();
	}

	public final void countCastles()
	{
		// The lock is held on blockedGrid while getCellType reads territory, so ownership changes
		// guarded by the same object cannot interleave with the counts.
		synchronized (blockedGrid)
		{
			enclosedCastles = 0;
			openCastles = 0;
			capturedCastles = 0;
			// Every castle gets its enclosed flag refreshed. Only castles owned by localPlayerNo
			// feed the three counters, and an eliminated castle counts as eliminated whether or
			// not it is enclosed.
			for (int i = 0; i < castles.size(); i++)
			{
				Castle castle = (Castle) castles.elementAt(i);
				// A castle counts as enclosed when its area carries its owner's territory code
				if (getCellType(castle.tileX, castle.tileY) == castle.playerNo + 9)
				{
					castle.enclosed = true;
					if (localPlayerNo == castle.playerNo)
					{
						if (!castle.captured)
						{
							enclosedCastles++;
						} else
						{
							capturedCastles++;
						}
					}
				} else
				{
					castle.enclosed = false;
					if (localPlayerNo == castle.playerNo)
					{
						if (!castle.captured)
						{
							openCastles++;
						} else
						{
							capturedCastles++;
						}
					}
				}
			}
		}
	}

	public final void startBattle()
	{
		// countMarkers runs first so the tower active flags are current before placeUnits and
		// startLevel use them.
		countMarkers();
		eventFlag = true;
		flagSet = true;
		placeUnits();
		startLevel();
		showPoints();
	}

	/**
	 * Ends the fire phase (countdownOver, gameState 12) of an ordinary siege: startBattle without
	 * the bonus round's flags and extra wave, so the battle goes on to the repair.
	 */
	public final void startAttack()
	{
		countMarkers();
		startLevel();
		showPoints();
	}

	public final void showPurchasePrompt()
	{
		// The 1000 score and 20 bounty are granted only when neither alarmCounter nor
		// alliesCount is positive. In that case the session step waits 3000 ms instead of 2000
		// ms.
		if (alarmCounter <= 0 && alliesCount <= 0)
		{
			// The condition reduces to !buyMode || stageIndex < 5. In buy mode from stage 5 on,
			// the text and the reward are skipped, but the session step still starts.
			if (!buyMode || buyMode && stageIndex < 5)
			{
				setMessageLines(strings.translate("PRO") + "\n\n" + strings.translate("FLA") + "\n"
						+ strings.translate("BO") + " " + Integer.toString(1000) + "\n" + "$ "
						+ Integer.toString(20), 0);
				addScore(1000);
				addBounty(20, false);
			}
			fadeValue = 0;
			beginSession(3000, 1, (byte) 27);
			return;
		}
		if (!buyMode || buyMode && stageIndex < 5)
		{
			setMessageLines(strings.translate("PRO") + "\n\n", 0);
		}
		fadeValue = 0;
		beginSession(2000, 1, (byte) 27);
	}

	/**
	 * Synchronized on the canvas. A tower is active when its cell equals ownTerritoryCode. Towers flagged
	 * placed, which clearOwnership sets for removed players, are left out of both activeTowerCount and
	 * inactiveTowerCount.
	 */
	public final synchronized void countMarkers()
	{
		int size = unitList.size();
		activeTowerCount = 0;
		inactiveTowerCount = 0;
		for (int i = 0; i < size; i++)
		{
			Tower tower = (Tower) unitList.elementAt(i);
			if (getTileType(tower.posX, tower.posY) == ownTerritoryCode)
			{
				tower.active = true;
				if (!tower.destroyed)
				{
					activeTowerCount++;
				}
			} else
			{
				tower.active = false;
				if (!tower.destroyed)
				{
					inactiveTowerCount++;
				}
			}
		}
	}

	public final boolean hasEnclosedCastles()
	{
		// Both recounts run as a side effect, so callers also get fresh castle and tower counters,
		// not just the boolean.
		countCastles();
		countMarkers();
		if (enclosedCastles > 0)
		{
			return true;
		}
		return false;
	}

	public final boolean isGoalReached()
	{
		// noMissionCheck overrides every goal type. An unknown missionType never reports the goal as
		// reached.
		if (noMissionCheck)
		{
			return false;
		}
		switch (missionType)
		{
			case 1:
				if (bonusCount >= missionTarget)
				{
					return true;
				}
				break;
			case 2:
				if (capturesSoFar >= missionTarget)
				{
					return true;
				}
				break;
			case 3:
				// Only kills made since captureBase count. For example, credits 12 and a
				// start value of 9 give 3 toward missionTarget.
				if (credits - captureBase >= missionTarget)
				{
					return true;
				}
				break;
			case 4:
				// This relies on tower active flags from the last countMarkers call, which this
				// method does not refresh. Case 5, by contrast, recounts castles itself.
				if (countActiveGoalTowers() >= missionTarget)
				{
					return true;
				}
				break;
			case 5:
				countCastles();
				if (enclosedCastles >= missionTarget)
				{
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	public final int countActiveGoalTowers()
	{
		int count = 0;
		for (int i = 0; i < unitList.size(); i++)
		{
			Tower tower = (Tower) unitList.elementAt(i);
			if (tower.active && tower.type == missionUnitKind)
			{
				count++;
			}
		}
		return count;
	}

	public final void closeSession()
	{
		// The game is left before the session step 28 is scheduled 1500 ms later.
		leaveSession(true);
		beginSession(1500, 1, (byte) 28);
	}

	public final void localPlayerDefeated()
	{
		synchronized (lock)
		{
			System.out.println("localPlayerDefeated()");

			// The status is set to 1, the player is marked ready and activeSlots drops by one
			// before sendGameState and the defeat dialog. onLocalDefeat then runs only if
			// checkMatchOver returns false.
			delay = 20;

			gameState = 20;

			startCountdown(-1, true);

			// localPlayerNo is 1-based. A value of 0 would index -1 here and throw.
			playerReady[localPlayerNo - 1] = true;

			playerStatus[localPlayerNo - 1] = 1;

			activeSlots--;

			sendGameState();
			showDefeatDialog();

			if (!checkMatchOver())
			{
				onLocalDefeat();
			}
		}
	}

	public final void applyPhaseRules()
	{
		switch (gameMode)
		{
			case 3:
				// In gameMode 3 the phase can finish only once connected is true.
				autoAlpha = connected;
				return;

			case 14:

				// Action codes 3 and above map to bonusTable column highlightedEntry - 3. In buy mode,
				// or when that bonus is 0, the phase is blocked (autoAlpha = false) with an
				// explanatory message.
				if (highlightedEntry > 2 && (buyMode || bonusTable[profileIndex][highlightedEntry - 3] == 0))
				{
					if (buyMode)
					{
						autoAlpha = false;
						lastMessage = strings.translate("FVO");
						setMessageLines(lastMessage, 0);
					} else if (bonusTable[profileIndex][highlightedEntry - 3] == 0)
					{
						autoAlpha = false;
						lastMessage = strings.translate("LNU");
						setMessageLines(lastMessage, 0);
					}
				} else
				{
					autoAlpha = true;
					switch (highlightedEntry)
					{
						case 0:
						case 1:
							setMessageLines(strings.translate("SFL") + "\n" + strings.translate("IGH"), 2);
							break;
						case 2:
							setMessageLines(strings.translate("SFL"), 2);
							break;
						default:
							// The number shown is (highlightedEntry - 2) * 4 + 1, for example 5 for code
							// 3 and 9 for code 4. The bonus from the table follows it.
							setMessageLines(strings.translate("CFL") + " " + ((highlightedEntry - 2) * 4 + 1) + "\n"
									+ strings.translate("SWI") + " " + bonusTable[profileIndex][highlightedEntry - 3] + " "
									+ strings.translate("POI"), 0);
							break;
					}
				}
				// With a banner showing, clearBottomStrip is set and the method returns at once. autoAlpha
				// keeps whatever value the branch above assigned.
				if (offsetY > 0)
				{
					clearBottomStrip = true;
					return;
				}
				break;
			default:
				autoAlpha = true;
				break;
		}
	}

	public final void localPlayerWon()
	{
		synchronized (lock)
		{
			System.out.println("localPlayerWon()");
			delay = 16;
			if (isAborted)
			{
				if (hasPendingEnd)
				{
					System.out.println("opponentConfirmedRematch=" + hasPendingEnd
							+ "  --> lokaler Spieler bekommt Punkte f\u00fcr Sieg");
					// skillChange undoes any deduction already applied to abortCount, so
					// pointsToAdd equals new skill minus current skill. For example, start 1000,
					// current 990 and a new 1015 give 10 + 15 = 25.
					int skillChange = bestScore - abortCount;
					abortCount = computeRating(bestScore, bestKills, 2);
					connector.scoreTable = "hts://TorriVex-multi";
					int pointsToAdd = skillChange + (abortCount - bestScore);
					connector.sendSubmitScore(pointsToAdd, (byte) 0, new String[0], "");
					System.out.println("pointsToAdd: " + pointsToAdd);
					queueDialog(strings.translate("YWI"), dialog, 0, true, false);
					showOutcome(localPlayerNo, false);
				} else
				{
					System.out.println("opponentConfirmedRematch=" + hasPendingEnd
							+ "  --> Skill des lokalen Spielers auf Ursprungsstand zur\u00fccksetzen");
					queueDialog(playerNames[opponentPlayerNo() - 1] + " " + strings.translate("RE3"), dialog,
							0, true, false);
					connector.scoreTable = "hts://TorriVex-multi";
					// When the opponent has not confirmed, the sent amount restores the skill to
					// bestScore. For example, start 1000 and current 990 send +10.
					connector.sendSubmitScore(bestScore - abortCount, (byte) 0, new String[0], "");
					System.out.println("pointsToAdd: " + (bestScore - abortCount));
					abortCount = bestScore;
					reportRestoredRating();
					connection.end();
					resetTimer();
				}
			} else
			{
				queueDialog(strings.translate("YWI"), dialog, 0, true, false);
				finishGame(true);
			}
			// clearSelection, connection.reset and resetTimer run after either branch, so in the
			// unconfirmed online case the reset and the rematch offer happen a second time.
			clearSelection();
			connection.end();
			resetTimer();
		}
	}

	public final void markPlayerDefeated(int playerNo, boolean announce)
	{
		synchronized (lock)
		{
			// The defeated player's castles and towers are flagged through clearOwnership, and
			// activeSlots drops, before deciding who to notify.
			sendResult(playerNo);
			playerReady[playerNo - 1] = true;
			activeSlots--;
			clearOwnership(playerNo);
			// If the local player is still in play, only one slot remains and announce is set, the
			// local player is treated as the winner. Online, this happens only once the opponent
			// has confirmed the rematch. Otherwise a rematch is offered.
			if (!playerReady[localPlayerNo - 1] && activeSlots == 1 && announce)
			{
				queueDialog(playerNames[playerNo - 1] + " " + strings.translate("LTG"), dialog, 4, true, false);
				if (isAborted)
				{
					if (hasPendingEnd)
					{
						localPlayerWon();
					} else
					{
						resetTimer();
					}
				} else
				{
					localPlayerWon();
				}
			} else if (playerReady[localPlayerNo - 1])
			{
				if (playerStatus[playerNo - 1] == 1)
				{
					queueDialog(playerNames[playerNo - 1] + " " + strings.translate("WDF"), dialog, 0, true, false);
				} else if (playerStatus[playerNo - 1] == 8)
				{
					queueDialog(playerNames[playerNo - 1] + " " + strings.translate("LTG"), dialog, 0, true, false);
				}
				checkMatchOver();
			} else
			{
				if (playerStatus[playerNo - 1] == 1)
				{
					setMessageLines(playerNames[playerNo - 1] + " " + strings.translate("WDF"), 3);
				} else if (playerStatus[playerNo - 1] == 8)
				{
					setMessageLines(playerNames[playerNo - 1] + " " + strings.translate("LTG"), 3);
				}
				if (!checkMatchOver())
				{
					checkAllDone();
				}
			}
		}
	}

	private final void clearOwnership(int playerNo)
	{
		for (int i = 0; i < castles.size(); i++)
		{
			Castle castle = (Castle) castles.elementAt(i);
			// Castles are flagged eliminated and towers flagged placed rather than removed from
			// their lists, so later counts skip them while the objects stay on the map.
			if (castle.playerNo == playerNo)
			{
				castle.captured = true;
			}
		}
		for (int i = 0; i < cannonList.size(); i++)
		{
			Tower tower = (Tower) cannonList.elementAt(i);
			if (tower.playerNo == playerNo)
			{
				tower.destroyed = true;
			}
		}
	}

	public final void startTurnPhase()
	{
		// In the first tutorial stage, a player who reaches round 1 without an enclosed castle
		// gets a 20-second retry. gameState is left unchanged.
		if (bonusRound && stageIndex == 1 && bonusCount == 1 && enclosedCastles == 0)
		{
			queueDialog(strings.translate("T28"), alertScreen, 0, false, false);
			cancelTimer();
			startCountdown(20, true);
			return;
		}
		setMessageLines(strings.translate("TUP"), 0);
		// The timer started here is 2 seconds with false as its second argument, unlike the other
		// phase starters. transitionTarget 29 records the state to follow.
		startCountdown(2, false);
		gameState = 11;
		cursor.tickDivisor = 2;
		transitionTarget = 29;
	}

	public final void evaluateRound()
	{
		dirty = true;
		// Pending shots are discarded before capture and territory are recomputed, so no shot
		// lands after scoring.
		markers.removeAllElements();
		scanTiles();
		processMarks();
		scoreTerritory();
		if (isMultiplayer)
		{
			// A host without an enclosed castle is defeated at once. Otherwise the host waits for
			// opponents only while checkMatchOver reports false.
			if (!hasEnclosedCastles())
			{
				localPlayerDefeated();
				return;
			}
			if (!checkMatchOver())
			{
				beginSession(500, 1, (byte) 26);
				waitForOpponents();
				return;
			}
		} else
		{
			// In round 0 a non-host always goes on to session step 26. Afterwards, having no
			// enclosed castle loses the round.
			if (bonusCount > 0)
			{
				if (hasEnclosedCastles())
				{
					beginSession(500, 1, (byte) 31);
					return;
				}
				loseRound();
				return;
			}
			beginSession(500, 1, (byte) 26);
		}
	}

	private void showGameOver()
	{
		gameState = 32;

		allowInput = false;

		stopAndHideCountdown();

		setMessageLines(strings.translate("MAC") + "\n\n" + strings.translate("FS"), 0);

		startFadeIn();
	}

	/**
	 * Counts the tiles of the local player within the current map bounds.
	 */
	public final int countOwnTiles()
	{
		// Only cells equal to ownTerritoryCode inside minCol..maxCol by minRow..maxRow are counted, both
		// bounds inclusive.
		int currentOwnCount = 0;

		int x = minCol;
		int y = minRow;

		synchronized (tileMap)
		{
			for (; y <= maxRow; y++)
			{
				for (; x <= maxCol; x++)
				{
					if (tileMap[y][x] == ownTerritoryCode)
					{
						currentOwnCount++;
					}
				}
				// x is reset after each row because the inner loop leaves it past maxCol.
				x = minCol;
			}
		}
		return currentOwnCount;
	}

	public final void scoreTerritory()
	{
		// Each counted tile is worth 5 points, for example 40 tiles give 200, while enclosed
		// castles add nothing to the score. Castles pay a bounty of 20 each instead, so 2 castles
		// give 40.
		pointsGained = countOwnTiles() * 5 + enclosedCastles * 0;
		addScore(pointsGained);
		addBounty(enclosedCastles * 20, true);
	}

	public final void onLocalDefeat()
	{
		cancelTimer();
		cursor.tickDivisor = 2;
		gameState = 20;
		clearOwnership(localPlayerNo);
		// hintShown is only ever raised here. loadingFinished lowers it again.
		if (!hintShown)
		{
			hintShown = true;
		}
		clearEdgeWarnings();
	}

	public final void loseRound()
	{
		countdownRunning = false;
		clockShown = false;
		cancelTimer();
		showDefeatDialog();
	}

	public final void checkHighscore()
	{
		// highScores is kept in descending order, so the last entry is the lowest. A tie with the
		// lowest score does not qualify.
		int points = scores[localPlayerNo - 1];
		if (highScores[highScores.length - 1] < points)
		{
			int index = highScores.length - 1;
			int rank;
			if (highScores[0] < points)
			{
				rank = 0;
			} else
			{
				// The search walks up from the bottom while entries are lower. For example, with
				// [100,80,60,40] and 70 it stops at index 1, giving rank 2, shown to the player as
				// 3.
				for (; highScores[index] < points && index > 0; index--)
				{
				}
				rank = index + 1;
			}
			redrawScenePending = true;
			showOkMessage(points + " " + strings.translate("POI") + " !\n" + strings.translate("ENT") + " "
					+ (rank + 1));
			// Shift lower entries down to make room for the new one
			int slot = highScores.length - 1;
			int shiftedScore = 0;
			String shiftedName = null;
			// Entries from rank down are moved one slot lower and the last one drops off. The
			// example above becomes [100,80,70,60].
			for (; slot > rank; slot--)
			{
				if (slot > 0)
				{
					shiftedScore = highScores[slot - 1];
					shiftedName = scoreNames[slot - 1];
				}
				highScores[slot] = shiftedScore;
				scoreNames[slot] = shiftedName;
			}
			highScores[rank] = points;
			scoreNames[rank] = playerName;
			saveHighscores();
			return;
		}
		showOkMessage(points + " " + strings.translate("POI") + " !\n" + strings.translate("FTE"));
	}

	public final void resetMatch()
	{
		connectedPlayers = 0;
		activeSlots = 0;
		attackCount = 0;
		currentMap = 1;
		selectedUnits[0] = -1;
		selectedUnits[1] = -1;
		selectedUnits[2] = -1;
		invitationList.removeAllElements();
		isAborted = false;
		cleared = false;
		for (int i = 0; i < 4; i++)
		{
			playerNames[i] = "";
			playerReady[i] = false;
			scores[i] = 0;
			difficultyLabels[i] = "0";
			bonuses[i] = 0;
			enabledTeams[i] = false;
			alive[i] = false;
			playerEliminated[i] = false;
			idleSeconds[i] = 0;
			playerTimer[i] = 60;
			frozen[i] = false;
			slotActors[i] = 0;
			playerStatus[i] = 0;
		}
		chatHistory.removeAllElements();
		inviteMode = false;
		// isAborted was just cleared, so resetRematch leaves bestScore unchanged here and only
		// clears the rematch flags.
		resetRematch();
	}

	public final void resetRematch()
	{
		if (isAborted)
		{
			bestScore = abortCount;
		}
		hasPendingEnd = false;
		hasStarted = false;
	}

	public final void loadingFinished()
	{
		dirty = true;
		delay = 3;
		roundOver = false;

		// Every effect sprite is snapped before the next loop reads its x and y.
		for (int i = 0; i < fireSprites.size(); i++)
		{
			((AnimatedSprite) fireSprites.elementAt(i)).snap();
		}

		for (int i = 0; i < fireSprites.size(); i++)
		{
			AnimatedSprite fire = (AnimatedSprite) fireSprites.elementAt(i);

			// Pixel positions are divided by 8 into tile indices, and the cell is stamped 81. This
			// stamp protects the cell from the zeroing in the next loop.
			collisionGrid[(byte) (fire.y / 8)][(byte) (fire.x / 8)] = 81;
		}

		// Keep only the local player's attackers that are still in play
		for (int i = 0; i < attackList.size(); i++)
		{
			Walker attackPoint = (Walker) attackList.elementAt(i);
			if (attackPoint.killed || attackPoint.group != localPlayerNo)
			{
				attackList.removeElement(attackPoint);
				activeArmies.removeElement(attackPoint);
				if (collisionGrid[((Mover) attackPoint).tileY][attackPoint.tileX] != 81)
				{
					collisionGrid[((Mover) attackPoint).tileY][attackPoint.tileX] = 0;
				}
				// After a removal the next element shifts into slot i, so the index steps back to
				// avoid skipping it.
				i--;
			}
		}

		for (int i = 0; i < armies.size(); i++)
		{
			Bomb army = (Bomb) armies.elementAt(i);
			if (army.state == 2 && army.kind == 3 && !army.killed)
			{
				army.reachExit();
			}
		}

		// cityArray is rebuilt only after filtering, so it holds just the local player's
		// remaining attackers in list order.
		cityArray = new Walker[attackList.size()];
		attackList.copyInto(cityArray);

		if (isMultiplayer)
		{
			// The host clears every acquire list. Other players instead drop finished walkers and
			// make all remaining attackers visible again.
			for (int i = 0; i < cityQueues.length; i++)
			{
				cityQueues[i].removeAllElements();
			}
		} else
		{
			for (int i = 0; i < armies.size(); i++)
			{
				Bomb army = (Bomb) armies.elementAt(i);
				if (army.killed)
				{
					armies.removeElement(army);
					army = null;
					i--;
				}
				activeArmies.removeElement(army);
			}
			for (int i = 0; i < attackList.size(); i++)
			{
				Mover object = (Walker) attackList.elementAt(i);
				if (!object.enabled)
				{
					object.enabled = true;
				}
			}
		}

		resetAttackers();
		// Territory is rebuilt before the counts, because countMarkers and countCastles read the
		// new cells.
		rebuildTerritory();
		countMarkers();
		countCastles();
		if (hintShown)
		{
			hintShown = false;
		}
		clearForeignTerritory();
		clearEdgeWarnings();
		renderRegion(0, 0, mapCols, mapRows);
		renderMap();
		beginRound(2000, 1, (byte) 3);
	}

	/**
	 * After the repair the own territory turns back into ground and each area still closed by
	 * walls is claimed again from its cells (tryClaimCell), so an area opened by a breach and the
	 * castles in it are lost. buildGrid cannot do this: it floods only plain ground (1).
	 */
	public final void rebuildTerritory()
	{
		markers.removeAllElements();
		scanTiles();
		for (int i = 0; i < markers.size(); i += 2)
		{
			setCellType(((Byte) markers.elementAt(i)).byteValue(), ((Byte) markers.elementAt(i + 1)).byteValue(), (byte) 1);
		}
		processMarks();
	}

	public final void clearForeignTerritory()
	{
		synchronized (tileMap)
		{
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					byte cell = tileMap[y][x];
					// Territory codes 10..13 that are not the local player's become plain ground
					if (cell >= 10 && cell <= 13 && cell != ownTerritoryCode)
					{
						tileMap[y][x] = 1;
					}
				}
			}
		}
	}

	public final void resetLocalTimer()
	{
		synchronized (lock)
		{
			// The write holds the shared lock, so it cannot interleave with the defeat and victory
			// paths that also hold it.
			playerTimer[localPlayerNo - 1] = 30;
		}
	}

	public final void sendEndTurn()
	{
		// A single-byte message with code 6. Like sendPass and sendResult, it resets the local
		// timer after sending, while sendOption does not.
		byte[] message = new byte[1];
		message[0] = 6;
		connection.send(message);
		resetLocalTimer();
	}

	public final void sendPass()
	{
		byte[] message = new byte[1];
		message[0] = 10;
		connection.send(message);
		resetLocalTimer();
	}

	public final void sendOption(byte option)
	{
		byte[] message = new byte[2];
		message[0] = 11;
		message[1] = option;
		connection.send(message);
	}

	public final void sendResult(int value)
	{
		byte[] message = new byte[2];
		message[0] = 9;
		// The value is cast to a byte, so anything outside -128..127 wraps, for example 200 is
		// sent as -56.
		message[1] = (byte) value;
		connection.send(message);
		resetLocalTimer();
	}


	/**
	 * Draws each slot's level as up to three markers along the border of a 320 by 240 screen, with
	 * the edges inset by offsetX and offsetY.
	 */
	public final void paintStatus(Graphics aGraphics) {

		if (pulseLevel < 100) {
			return;
		}
		else {
			int x = 0, y = 0;
			int vSize = slotLevels.length;

			// calculate alpha
			int alpha = pulseLevel << 16;

			// Here pulseLevel is at least 100, so the triangle branch only runs at exactly 100,
			// where alpha is 100 << 16 = 6553600.
			for (int i = 0; i < vSize; i++) { // slots

				// at most three markers per slot
				int blocks = slotLevels[i];
				if (blocks > 3) {
					blocks = 3;
				}

				switch (i) {

					// Bottom row: the start x centres the row, e.g. three markers at 144, 155 and
					// 166 span 144 to 176 around x = 160.
					case 0:
						//set starting point
						y = 240 - offsetY - 10 - 20;
						if (slotLevels[i] == 1) {
							x = 155;
						}
						else
							if (slotLevels[i] == 2) {
								x = 150;
							}
							else
								if (slotLevels[i] >= 3) {
									x = 144;
								}
						//draw triangles
						for (int j = 0; j < blocks; j++) {

							if (pulseLevel > 100) {

								// The 10 by 10 clip, with the image shifted left by i * 10, shows
								// only the i-th 10-pixel column of markerImage, so each slot gets
								// its own cell.
								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);

							}
							else {

								backdrop.fillTriangle(aGraphics, x, y, x + 9, y - 0 + 0, x + 9 - 4, (y - 0 + 0) + 10, alpha);

							}

							x += 11;

						}

						break;

					// Bottom-left diagonal: each marker steps 7 right and 7 up.
					case 1:
						x = offsetX + 7;
						y = 231 - offsetY - 20;

						for (int j = 0; j < blocks; j++) {
							if (pulseLevel > 100) {

								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);
							}
							else {
								backdrop.fillTriangle(aGraphics, x, y, x + 9, y + 9, x + 0, y + 9, alpha);
							}

							x += 7;
							y -= 7;

						}

						break;

					// Left edge: a column stepping 11 down, started higher for more markers so it
					// stays centred near y = 120, e.g. three markers span 104 to 136.
					case 2:

						x = offsetX + 7;

						if (slotLevels[i] == 1) {
							y = 115;
						}
						else
							if (slotLevels[i] == 2) {
								y = 110;
							}
							else
								if (slotLevels[i] >= 3) {
									y = 104;
								}

						for (int j = 0; j < blocks; j++) {
							if (pulseLevel > 100) {

								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);
							}
							else {

								backdrop.fillTriangle(aGraphics, x + 10, y, x + 0, y + 5, (x + 10), y + 9, alpha);
							}
							y += 11;

						}

						break;

					// Top-left diagonal, stepping 7 right and 7 down.
					case 3:

						x = offsetX + 7;
						y = 20 + offsetY;

						for (int j = 0; j < blocks; j++) {

							if (pulseLevel > 100) {
								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);
							}
							else {

								backdrop.fillTriangle(aGraphics, x, y, x + 9, y + 0, x + 0, y + 9, alpha);
							}

							x += 7;
							y += 7;

						}

						break;

					// Top row, using the same centring x values as slot 0.
					case 4:

						y = offsetY + 20;

						if (slotLevels[i] == 1) {
							x = 155;
						}
						else
							if (slotLevels[i] == 2) {
								x = 150;
							}
							else
								if (slotLevels[i] >= 3) {
									x = 144;
								}

						for (int j = 0; j < blocks; j++) {
							if (pulseLevel > 100) {

								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);
							}
							else {
								backdrop.fillTriangle(aGraphics, x, y, x + 9, y + 0, x + 9 - 4, (y + 0) - 10, alpha);
							}

							x += 11;

						}

						break;

					// Top-right diagonal stepping 7 left and 7 down; this case draws image cells
					// in both pulse states.
					case 5:
						x = 311 - offsetX - 7;
						y = 20 + offsetY;

						for (int j = 0; j < blocks; j++) {
							aGraphics.setClip(x, y, 10, 10);

							aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);

							x -= 7;
							y += 7;

						}

						break;

					// Right edge column at x = 303 - offsetX, with the same vertical centring as
					// slot 2.
					case 6:

						x = 320 - offsetX - 10 - 7;
						if (slotLevels[i] == 1) {
							y = 115;
						}
						else
							if (slotLevels[i] == 2) {
								y = 110;
							}
							else
								if (slotLevels[i] >= 3) {
									y = 104;
								}

						for (int j = 0; j < blocks; j++) {
							if (pulseLevel > 100) {

								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);
							}
							else {
								backdrop.fillTriangle(aGraphics, x, y, x + 10 - 0, y + 5, x + 0, y + 9, alpha);
							}
							y += 11;

						}

						break;

					// Bottom-right diagonal stepping 7 left and 7 up.
					case 7:

						x = 311 - offsetX - 7;
						y = 231 - offsetY - 20;

						for (int j = 0; j < blocks; j++) {
							if (pulseLevel > 100) {

								aGraphics.setClip(x, y, 10, 10);

								aGraphics.drawImage(markerImage, x - i * 10, y, Graphics.TOP | Graphics.LEFT);
							}
							else {
								backdrop.fillTriangle(aGraphics, x + 9 - 0, y + 0, x + 9 - 0, y + 9, x, y + 9, alpha);
							}
							x -= 7;
							y -= 7;

						}

						break;

				}

			}

		}

	}

	/**
	 * Scans every cell of tileMap and records cells holding 70, 71 or 72 as pixel positions (tile
	 * index times 8) in baseSpawns, exitPoints or itemPoints. Each found cell is replaced with 50.
	 * For example, a 71 at column 3, row 5 appends 24 and 40 to exitPoints.
	 */
	public final void collectMarkers() {

		// collect markers from tilemap

		baseSpawns.removeAllElements();
		exitPoints.removeAllElements();
		itemPoints.removeAllElements();

		// The lists are emptied first, so a repeat call lists only markers still in the map, and
		// the first call has already erased those it found.
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {

				if (tileMap[row][col] == 70) {
					baseSpawns.addElement(new Integer(col * 8));
					baseSpawns.addElement(new Integer(row * 8));

					tileMap[row][col] = 50; // erase from tilemap

				}
				else
					if (tileMap[row][col] == 71) {
						exitPoints.addElement(new Integer(col * 8));
						exitPoints.addElement(new Integer(row * 8));

						tileMap[row][col] = 50; // erase from tilemap

					}
					else
						if (tileMap[row][col] == 72) {
							itemPoints.addElement(new Integer(col * 8));
							itemPoints.addElement(new Integer(row * 8));

							tileMap[row][col] = 50; // erase from tilemap

						}
			}
		}

	}

	/**
	 * Loads the single-player image set by pack index; playerImages 1 to 3 share the image in slot
	 * 0. A failing load is only logged, leaving the remaining fields as they were, and gcPending
	 * is set either way.
	 */
	public final void loadSinglePlayerImages() {

		// load images.
		try {

			backgroundImage = loadImageFromPack(23);
			bannerImage = loadImageFromPack(27);

			currentBackground = backgroundImage;
			statusIcon = loadImageFromPack(22);
			iconImage2 = loadImageFromPack(26);
			hudImage = loadImageFromPack(30);
			doorImage = loadImageFromPack(24);
			for (int i = 0; i < tileImages.length; i++) {
				new StringBuffer().append("imgWallsHiRes[").append(i).append("] = ").append(tileImages[i]).toString();
			}
			tileImages[0] = loadImageFromPack(65);

			playerImages[0] = loadImageFromPack(43);

			playerImages[1] = playerImages[0];
			playerImages[2] = playerImages[0];
			playerImages[3] = playerImages[0];
		}
		
		catch (Exception e) {
			
			System.out.println("SINGLEPLAYER IMAGE NOT FOUND !");
			e.printStackTrace();

		}
		
		gcPending = true;

	}

	/**
	 * Drops the references to the single-player images and runs the collector; tileImages and
	 * playerImages are left in place.
	 */
	public final void unloadSinglePlayerImages() {

		System.out.println("unloadSinglePlayerGraphics()");

		
		bannerImage = null;
		currentBackground = null;
		iconImage2 = null;
		doorImage = null;
		hudImage = null;

		backgroundImage = null;
		statusIcon = null;

		System.gc();

		gcPending = false;

	}

	/**
	 * Fills images 1 to 3, all four tileImages and four distinct playerImages; hasSave becomes
	 * true even if a load throws.
	 */
	public final void loadMultiplayerImages() {
		// load images.
		try {

			images[1] = loadImageFromPack(46);
			images[2] = loadImageFromPack(47);
			images[3] = loadImageFromPack(48);
			tileImages[0] = loadImageFromPack(62);
			tileImages[1] = loadImageFromPack(63);
			tileImages[2] = loadImageFromPack(64);
			tileImages[3] = loadImageFromPack(65);

			playerImages[0] = loadImageFromPack(41);
			playerImages[1] = loadImageFromPack(42);
			playerImages[2] = loadImageFromPack(43);
			playerImages[3] = loadImageFromPack(44);

		}
		
		catch (Exception e) {
			
			e.printStackTrace();
		}
		
		hasSave = true;

	}

	/**
	 * Releases what loadMultiplayerImages loaded except playerImages[0], which
	 * loadSinglePlayerImages also assigns, then clears hasSave.
	 */
	public final void unloadMultiplayerImages() {

		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = null;
		}

		
		images[1] = null;
		images[2] = null;
		images[3] = null;
		playerImages[1] = null;
		playerImages[2] = null;
		playerImages[3] = null;

		System.gc();

		hasSave = false;
	}

	/**
	 * Reports whether any collisionGrid cell holding 80 lies in the box that starts at the given
	 * tile and spans width by height pixels. The sizes become tile counts by integer division:
	 * width = 20 covers two columns, and width below 8 covers none, giving false. Fire cells (81)
	 * do not count.
	 */
	public final boolean isBlocked(byte tileX, byte tileY, byte width, byte height) {

		// check for blocking points

		int xEnd = tileX + width / 8;
		int yEnd = tileY + height / 8;

		for (int row = tileY; row < yEnd; row++) {

			for (int col = tileX; col < xEnd; col++) {

				if (collisionGrid[row][col] == 80) {
					return true;

				}

			}

		}
		return false;

	}

	/**
	 * Builds a fresh per-wave count array from waveTemplates[index][0], then adds extra units to
	 * it.
	 */
	public final byte[] createWaveTemplate() {

		byte[] counts;

		int index = 0;

		// Up to cycle 2 each stage uses its own template. Later cycles use template 8 for odd
		// stages and 11 for even ones, e.g. stageIndex 3 gives offset 1 and index 8.
		if (cycleCount <= 2) {
			index = stageIndex - 1;

		}
		else {
			int offset = (stageIndex % 2 == 0) ? 4 : stageIndex % 2;

			index = 8 + offset - 1;
		}

		// dupe wavetemplate
		counts = new byte[waveTemplates[index][0].length];

		// Copied element by element, so the increments below change only this copy and never the
		// shared template.
		for (int j = 0; j < counts.length; j++) {
			counts[j] = waveTemplates[index][0][j];
		}

		// Modify with bonusCount

		if (bonusCount < 5) {

			// With bonusCount below 5 there are bonusCount - 1 weighted random increments, e.g.
			// two for bonusCount 3. waveTemplates[index][1] holds the weights, which the pick
			// needs to sum to at least 100.
			for (int j = 0; j < bonusCount - 1; j++) {

				int selection = randomInRange(1, 100);

				// Example: with weights 50, 30, 20 and selection 65, total becomes 50 and 65 > 50
				// gives count 1. Then total becomes 80, and 65 <= 80 stops the loop, so entry 1
				// grows.
				int total = 0;
				int count = 0;

				// pick the entry whose cumulative weight first reaches the selection
				while (selection <= total || selection > (total += waveTemplates[index][1][count])) {
					count++;
				}
				counts[count]++;

			}

		}
		else {

			// From bonusCount 5 upward only entry 2 grows, by bonusCount - 3, e.g. by 3 for
			// bonusCount 6.
			for (int j = 0; j < bonusCount - 5 + 2; j++) {
				counts[2]++;

			}

		}

		return counts;
	}

	/**
	 * Reads four name and description pairs from records 1 to 8 of the profiles store, name first.
	 * Any other record count resets all eight strings to placeholders. It then rewrites the
	 * savegames store from the current bonusTable and the profiles store.
	 */
	public final void loadProfiles() throws Exception {

		//load stored profiles
		ByteArrayInputStream bais;
		DataInputStream dis;

		// ...or create new profiles file
		RecordStore rs;

		rs = RecordStore.openRecordStore("profiles", true);

		// The store is closed before saving because saveProfiles deletes it, which RMS refuses
		// while it is open.
		if (rs.getNumRecords() != 8) {

			// no previous store
			rs.closeRecordStore();

			for (int i = 0; i < 4; i++) {
				profileNames[i] = "......";
				profilePasswords[i] = "......";
			}

			saveSavegames();
			saveProfiles();

		}
		else {
			

			int rsi = 1;

			for (int i = 0; i < 4; i++) {
				bais = new ByteArrayInputStream(rs.getRecord(rsi));
				dis = new DataInputStream(bais);

				profileNames[i] = dis.readUTF();

				// release resources
				bais.close();
				dis.close();

				rsi++;

				bais = new ByteArrayInputStream(rs.getRecord(rsi));
				dis = new DataInputStream(bais);

				profilePasswords[i] = dis.readUTF();

				// release resources
				bais.close();
				dis.close();

				rsi++;

			}

			rs.closeRecordStore();
		}
	}

	/**
	 * Replaces the profiles store with eight records, alternating each profile's UTF name and
	 * description, the layout loadProfiles reads.
	 */
	public static final void saveProfiles() throws Exception {

		ByteArrayOutputStream baos;
		DataOutputStream dos;

		// A missing store is not an error; the delete only makes sure the new records start again
		// at ID 1.
		try {
			RecordStore.deleteRecordStore("profiles");

		}
		catch (RecordStoreNotFoundException rse) {
		}
		// create new profiles file
		RecordStore rs;
		rs = RecordStore.openRecordStore("profiles", true);

		byte[] allTemp;

		for (int i = 0; i < 4; i++) {

			// save data
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeUTF(profileNames[i]);
			dos.flush();

			allTemp = baos.toByteArray();
			rs.addRecord(allTemp, 0, allTemp.length);

			// release resources
			dos.close();
			baos.close();

			// save data
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeUTF(profilePasswords[i]);
			dos.flush();

			allTemp = baos.toByteArray();
			rs.addRecord(allTemp, 0, allTemp.length);

		}

		rs.closeRecordStore();


	}

	/**
	 * Reads bonusTable from the eight one-int records of the savegames store in row order, raising
	 * progress by 12 per record from 1 to 97. Any other record count zeroes the table and writes
	 * it back.
	 */
	public final void loadSavegames() throws Exception {
		//load stored savegames
		ByteArrayInputStream bais;
		DataInputStream dis;

		// ...or create new savegames file
		RecordStore rs;

		rs = RecordStore.openRecordStore("savegames", true);
		int rsi = 1;

		errorState = 0;
		advanceProgress(1);

		if (rs.getNumRecords() != 8) {
			System.out.println("recordstore number passt nicht -> neu initialisieren");
			// no previous store, or deprecated record store. Overwrite...
			rs.closeRecordStore();

			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 2; j++) {

					bonusTable[i][j] = 0;

				}
			}

			saveSavegames();

		}
		else {

			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 2; j++) {

					bais = new ByteArrayInputStream(rs.getRecord(rsi));
					dis = new DataInputStream(bais);

					bonusTable[i][j] = dis.readInt();

					// release resources
					bais.close();
					dis.close();

					rsi++;

					advanceProgress(12);

				}
			}

			rs.closeRecordStore();
			errorState = 0;
		}
	}

	/**
	 * Writes bonusTable as eight records, each a single writeInt, with progress going from 1 to 97
	 * before errorState returns to 0.
	 */
	public final void saveSavegames() throws Exception {

		errorState = 1;


		ByteArrayOutputStream baos;
		DataOutputStream dos;

		try {
			RecordStore.deleteRecordStore("savegames");

		}
		catch (RecordStoreNotFoundException rse) {
		}

		// create new savegames file
		RecordStore rs;
		rs = RecordStore.openRecordStore("savegames", true);

		byte[] allTemp;

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 2; j++) {

				// save data
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeInt(bonusTable[i][j]);
				dos.flush();

				allTemp = baos.toByteArray();
				rs.addRecord(allTemp, 0, allTemp.length);

				// release resources
				dos.close();
				baos.close();

				advanceProgress(12);

			}
		}

		rs.closeRecordStore();

		errorState = 0;

	}

	/**
	 * Rewrites highscores_sp as 20 records, each entry's UTF name followed by its int score.
	 * Progress starts at 1 and stops at 99 after ten steps of 10 because of the cap. Any exception
	 * queues an error dialog built from the ERR and ESD strings.
	 */
	public final void saveHighscores() {

		errorState = 1;

		try {
			try {
				RecordStore.deleteRecordStore("highscores_sp");

			}
			catch (RecordStoreNotFoundException rse) {
			}



			ByteArrayOutputStream baos;
			DataOutputStream dos;

			int rsi = 1;

			// create new highscores file
			RecordStore rs;
			rs = RecordStore.openRecordStore("highscores_sp", true);

			byte[] firstTemp;

			for (int i = 0; i < 10; i++) {

				// save data
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeUTF(scoreNames[i]);
				dos.flush();

				firstTemp = baos.toByteArray();

				// Adds a record while the store holds fewer than rsi records, otherwise overwrites
				// record rsi.
				if (rs.getNumRecords() < rsi) {

					rs.addRecord(firstTemp, 0, firstTemp.length);
				}
				else {
					rs.setRecord(rsi, firstTemp, 0, firstTemp.length);

				}

				rsi++;

				// release resources
				dos.close();
				baos.close();

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeInt(highScores[i]);
				dos.flush();

				firstTemp = baos.toByteArray();

				if (rs.getNumRecords() < rsi) {

					rs.addRecord(firstTemp, 0, firstTemp.length);

				}
				else {
					rs.setRecord(rsi, firstTemp, 0, firstTemp.length);

				}

				rsi++;

				// release resources
				dos.close();
				baos.close();

				advanceProgress(10);

			}

			rs.closeRecordStore();


		}
		catch (Exception e) {

			this.queueDialog(strings.translate("ERR") + "\n" + strings.translate("ESD"), dialog, 0, true, false);
			errorState = 0;


		}
		errorState = 0;
	}

	/**
	 * Adds aPercent to the progress value, caps it at 99 so the text never shows 100, and rebuilds
	 * bannerText from the PWT string.
	 */
	public final void advanceProgress(int aPercent) {

		errorState += aPercent;
		if (errorState > 99) {
			errorState = 99;
		}

		bannerText = strings.translate("PWT") + " " + Integer.toString(errorState) + " %";

		// draw banner here
		repaint(0, 240 - bannerHeight, 320, bannerHeight);
		// serviceRepaints blocks until the bottom bannerHeight rows are painted, so progress shows
		// while the caller is still busy with record store work.
		serviceRepaints();
	}

	/**
	 * Stores settings as one two-byte record: soundMode, then 1 or 0 for cursorMode.
	 */
	public static final void saveSettings() throws Exception {

		try {
			RecordStore.deleteRecordStore("settings");

		}
		catch (RecordStoreNotFoundException rse) {
		}

		// create new settings file
		RecordStore rs;
		rs = RecordStore.openRecordStore("settings", true);

		byte[] allTemp = new byte[2];

		allTemp[0] = soundMode;
		if (cursorMode) {
			allTemp[1] = 1;
		}
		else {
			allTemp[1] = 0;
		}

		if (rs.getNumRecords() < 1) {
			rs.addRecord(allTemp, 0, allTemp.length);
		}
		else {
			rs.setRecord(1, allTemp, 0, allTemp.length);

		}

		rs.closeRecordStore();

	}

	/**
	 * Loads ten names and scores from records 1 to 20 of highscores_sp, alternating name and
	 * score. With fewer than 20 records, the ten defaults are copied in instead. Errors queue a
	 * dialog built from the ERR and ELD strings.
	 */
	public final void loadHighscores() {


		errorState = 0;
		advanceProgress(1);

		try {

			ByteArrayInputStream bais;
			DataInputStream dis;

			// open recordstore
			RecordStore rs;
			rs = RecordStore.openRecordStore("highscores_sp", true);

			if (rs.getNumRecords() < 20) {
				// no previous data, using defaults
				System.arraycopy(defaultScoreNames, 0, scoreNames, 0, 10);
				System.arraycopy(defaultScoreValues, 0, highScores, 0, 10);

			}
			else {

				int rsi = 1;

				for (int i = 0; i < 10; i++) {

					bais = new ByteArrayInputStream(rs.getRecord(rsi));
					dis = new DataInputStream(bais);

					String name = dis.readUTF();
					scoreNames[i] = name;

					// release resources
					bais.close();
					dis.close();

					rsi++;

					bais = new ByteArrayInputStream(rs.getRecord(rsi));
					dis = new DataInputStream(bais);

					int score = dis.readInt();
					highScores[i] = score;

					// release resources
					bais.close();
					dis.close();

					rsi++;
					advanceProgress(10);
				}
			}

			errorState = 0;
			rs.closeRecordStore();

		}
		catch (Exception e) {

			this.queueDialog(strings.translate("ERR") + "\n" + strings.translate("ELD"), dialog, 0, true, false);

			errorState = 0;

		}
	}

	/**
	 * Reads record 1 of the settings store when any record exists; a second byte other than 1
	 * turns cursorMode off. With an empty store the current values stay.
	 */
	public static final void loadSettings() {

		try {

			// open recordstore
			RecordStore rs;
			rs = RecordStore.openRecordStore("settings", true);

			if (rs.getNumRecords() > 0) {


				byte[] record;
				record = rs.getRecord(1);
				soundMode = record[0];
				if (record[1] == 1) {
					cursorMode = true;
				}
				else {
					cursorMode = false;
				}

			}

			rs.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("!!!!! EXCEPTION loadSettings!!!!");
			e.printStackTrace();
		}
	}

	/**
	 * Removes every fire on the given tile and decrements the count of the owner held in each
	 * removed fire's owner field.
	 */
	public final void removeFire(byte aTileX, byte aTileY) {

		int j = 0;

		while (j < fireSprites.size()) {

			AnimatedSprite fire = (AnimatedSprite) fireSprites.elementAt(j);

			if (fire.tileX == aTileX && fire.tileY == aTileY) {

				int owner = fire.owner;

				fireCounts[owner] -= 1;

				fireSprites.removeElementAt(j);

			}
			else {
				// The index only advances when nothing was removed, since removeElementAt shifts
				// the next element into slot j.
				j++;
			}

		}
	}

	/**
	 * Zeroes every cell, using each row's own length so rows of different lengths are all cleared.
	 */
	public static final void clearGrid(byte[][] aGrid) {

		for (int j = 0; j < aGrid.length; j++) {
			for (int k = 0; k < aGrid[j].length; k++) {
				aGrid[j][k] = 0;
			}
		}

	}

	public static final void clearBooleanGrid(boolean[][] aGrid) {

		for (int j = 0; j < aGrid.length; j++) {
			for (int k = 0; k < aGrid[j].length; k++) {
				aGrid[j][k] = false;
			}
		}

	}

	/**
	 * Places a fire for owner aOwner at the given pixel position and marks its cell 81. Once the
	 * owner has aMaxFires fires, no new sprite is made. Instead, that owner's first fire in
	 * fireSprites, the oldest since new ones are appended, is moved to the new position and
	 * re-appended, and its count stays the same.
	 */
	public final void addFire(int aPixelX, int aPixelY, byte aTileX, byte aTileY, byte aOwner, byte aMaxFires) {

		// check for fires to remove
		AnimatedSprite fire;

		if (fireCounts[aOwner] == aMaxFires) {
			// shift (or remove first) fire out of vec

			int k = 0;

			while (((AnimatedSprite) fireSprites.elementAt(k)).owner != aOwner && k < fireSprites.size()) {
				k++;
			}

			fire = (AnimatedSprite) fireSprites.elementAt(k);

			// free gridCell
			collisionGrid[fire.tileY][fire.tileX] = 0;

			// Removing and re-adding moves the recycled fire to the end of the list, so the next
			// recycle picks this owner's next-oldest fire.
			fireSprites.removeElementAt(k);

			// start animation at end

			fire.setPosition(aPixelX, aPixelY);

			new StringBuffer().append("Game.addFireToVecFires() max reached pixX: ").append(fire.x).append(" pixY: ").append(fire.y)
					.append(" tileX: ").append(fire.tileX).append(" tileY: ").append(fire.tileY).toString();

			fireSprites.addElement(fire);

			// mark gridCell
			collisionGrid[fire.tileY][fire.tileX] = 81;

		}
		else {
			fire = new AnimatedSprite(this, aPixelX, aPixelY);

			fire.owner = aOwner;
			fireSprites.addElement(fire);

			fireCounts[aOwner] += 1;

			// mark gridCell
			collisionGrid[fire.tileY][fire.tileX] = 81;
		}

	}

	/**
	 * Stores seconds as clockSeconds and sets clockShown from shown; a positive count sets
	 * countdownRunning, which this method never clears. For a count of 0 or more, clockText becomes
	 * its decimal text and secondStart is reset. The frame counter is then copied into fps
	 * and restarted; a negative count skips all of this.
	 */
	public final void startCountdown(int seconds, boolean shown) {


		clockSeconds = seconds;


		if (seconds > 0) {
			countdownRunning = true;
		}

		clockShown = shown;


		if (seconds >= 0) {
			clockText = new Integer(clockSeconds).toString();

			secondStart = System.currentTimeMillis();

			fps = framesThisSecond;
			framesThisSecond = 0;

		}
	}


    /**
     * Builds ten lines of "rank. padding score  name" from highScores and scoreNames, which must
     * each hold at least ten entries. The padding is 80 divided by the pixel width of "X" in the
     * dialog font, so a font where "X" is 8 pixels wide gives 10 spaces; ranks below 10 also get
     * one leading space.
     */
    public final String formatScoreboard() {
        StringBuffer stringBuffer = new StringBuffer();
        int spaceCount = 80 / this.dialog.measureWidth("X");
        System.out.println(new StringBuffer().append("noOfSpaces=").append(spaceCount).toString());
        for (int row = 0; row < 10; row++) {
            if (row + 1 < 10) {
                stringBuffer.append(" ");
            }
            stringBuffer.append(new StringBuffer().append(new Integer(row + 1).toString()).append(".").toString());
            for (int j = 0; j < spaceCount; j++) {
                stringBuffer.append(" ");
            }
            stringBuffer.append(new StringBuffer().append(highScores[row]).append("  ").toString());
            stringBuffer.append(scoreNames[row]);
            stringBuffer.append("\n");
        }
        return stringBuffer.toString();
    }

    /**
     * Submits scores[0] with stageIndex as its only extra value; scoreTable is set first so the
     * submission goes to the same single-player value that navigateLeaderboard uses when gameMode
     * is 9.
     */
    public final void submitSinglePlayerScore() {
        String[] extraValues = new String[1];
        extraValues[0] = Integer.toString(stageIndex);
        this.connector.scoreTable = "hts://TorriVex-single";
        this.connector.sendSubmitScore(this.scores[0], (byte) 0, extraValues, "{cl0}");
    }

    /**
     * Decides whether a two-slot match has ended, and returns true whenever activeSlots is 0 or 1
     * and false for any other count. With one slot left, the local player wins when gameState is
     * 1, or when it is not marked ready, has built at least one item, and either gameState is not
     * 3 or cityArray is empty. playerReady and alive are indexed by 1-based player numbers minus
     * one.
     */
    public final boolean checkMatchOver() {
        synchronized (sessionLock) {
            if (activeSlots == 1) {
                if (!playerReady[localPlayerNo - 1] && enclosedCastles >= 1 && gameState == 3 && cityArray.length == 0
                        || !playerReady[localPlayerNo - 1] && enclosedCastles >= 1 && gameState != 3 || gameState == 1) {
                    // The game state is sent only if the match never started, before the win is
                    // shown.
                    if (!hasStarted) {
                        sendGameState();
                    }
                    localPlayerWon();
                    return true;
                }
                // In an aborted match where the local player is ready, the opponent wins if still
                // alive; the connection is then ended and the timer reset.
                if (isAborted && playerReady[localPlayerNo - 1] && alive[opponentPlayerNo() - 1]) {
                    showOutcome(opponentPlayerNo(), false);
                    clearSelection();
                    this.connection.end();
                    resetTimer();
                }
                return true;
            }
            // No active slots means the match is over without a winner; finishGame runs before the
            // timer reset and the connection end.
            if (activeSlots == 0) {
                finishGame(false);
                resetTimer();
                this.connection.end();
                return true;
            }
            return false;
        }
    }

    public final void resetTimer() {
        delay = (byte) 16;
        beginSession(700, 1, (byte) 33);
    }

    /**
     * Dispatches the server result code of the last request; eventBusy is cleared before the
     * switch so every code, including unknown ones, releases the busy flag.
     */
    public final void handleReturnCode(int returnCode, byte returnCode2) {
        synchronized (lock) {
            eventBusy = false;
            switch (returnCode) {
                // Success: image sets are swapped as needed, then either the pending score
                // submission is sent (and the method returns without changing screen) or the menu
                // screen 2 opens and pinging starts.
                case 0:
                    isSessionActive = true;
                    if (gcPending) {
                        unloadSinglePlayerImages();
                    }
                    if (!hasSave) {
                        loadMultiplayerImages();
                    }
                    if (awaitingScores) {
                        submitSinglePlayerScore();
                        return;
                    } else {
                        pendingRequest = (byte) 0;
                        changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
                        startPing();
                        return;
                    }
                case 67:
                    changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                    return;
                case 101:
                    pendingRequest = (byte) 0;
                    queueLoginConfirm();
                    return;
                case 102:
                    pendingRequest = (byte) 0;
                    queueLoginFullDetails();
                    return;
                case 103:
                    pendingRequest = (byte) 0;
                    queueLoginError();
                    return;
                case 105:
                    changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                    return;
                case 116:
                case 117:
                    pendingRequest = (byte) 0;
                    queueSaveConfirm();
                    return;
                case 119:
                    pendingRequest = (byte) 0;
                    queueUserNameError();
                    return;
                case 120:
                    pendingRequest = (byte) 0;
                    queuePasswordError();
                    return;
                case 122:
                    queueSaveError();
                    return;
                case 202:
                    // Dialog 3 is queued before the game is reset, so the message survives the
                    // reset.
                    queueDialog(strings.translate("COP"), this.dialog, 3, true, false);
                    pendingRequest = (byte) 0;
                    isLoggedIn = false;
                    gameMode = (byte) 0;
                    isMultiplayer = false;
                    leaveSession(false);
                    return;
                case 203:
                    queueDialog(strings.translate("NAD"), this.dialog, 0, true, false);
                    pendingRequest = (byte) 0;
                    changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                    return;
                default:
                    new StringBuffer().append("UNKNOWN RETURNCODE: ").append(returnCode).toString();
                    return;
            }
        }
    }

    /**
     * Replies that arrive while abortsCount is above zero are cancelled and counted down instead
     * of handled; one abort consumes exactly one reply. Any handled reply ends by resetting
     * pendingRequest to 0.
     */
    public final void handleNewGameReturn(int returnCode, String[] records) {
        new StringBuffer().append("newActiveGameReturn: ").append(returnCode).toString();
        synchronized (lock) {
            if (abortsCount == 0) {
                hasSentGlobalWar = false;
                switch (returnCode) {
                    case 0:
                        // On success the connector's connection becomes the active connection, so
                        // connection is only valid after a code 0 reply.
                        this.connection = this.connector.connection;
                        connected = true;
                        applyPhaseRules();
                        processRecords();
                        resetLocalTimer();
                        // In an aborted-match flow the game starts only once both slots are
                        // active, and screen change and player count are skipped.
                        if (isAborted) {
                            if (activeSlots == 2) {
                                System.out.println("newActiveGameReturn() noOfActivePlayers == 2 neutronGame.start()");
                                this.connection.start();
                            }
                            break;
                        }
                        if (gameMode != 3) {
                            changeScreen((byte) 3, (byte) 0, (byte) 0, (byte) 10);
                        }
                        // The player count is taken from the connection before the records are
                        // processed a second time, so that pass sees the final count.
                        playerCount = (byte) this.connection.getPlayerCount();
                        processRecords();
                        break;
                    case 108:
                        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                        resetMatch();
                        break;
                    case 111:
                        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                        resetMatch();
                        break;
                    case 113:
                        queueDialog(strings.translate("END"), this.dialog, 5, true, false);
                        changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
                        resetMatch();
                        break;
                    case 123:
                        // Entries come in pairs: player name, then that player's return code.
                        for (int i = 0; i < records.length; i++) {
                            System.out.println(records[i]);
                            if (i % 2 == 1) {
                                String text;
                                switch (Integer.parseInt(records[i])) {
                                    case 101:
                                        text = new StringBuffer().append(strings.translate("ERR")).append("\n").append(strings.translate("PLR")).append(" ").append(records[i - 1]).append(strings.translate("BU4")).toString();
                                        break;
                                    case 111:
                                        text = new StringBuffer().append(strings.translate("ERR")).append("\n").append(strings.translate("PLR")).append(" ").append(records[i - 1]).append("\n").append(strings.translate("BU2")).toString();
                                        break;
                                    case 124:
                                        text = new StringBuffer().append(strings.translate("ERR")).append("\n").append(strings.translate("PLR")).append(" ").append(records[i - 1]).append(strings.translate("BU3")).toString();
                                        break;
                                    default:
                                        text = "UNKNWON RETURNCODE";
                                        break;
                                }
                                queueDialog(text, this.dialog, 0, true, false);
                            }
                        }
                        changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
                        resetMatch();
                        break;
                    default:
                        System.out.println("ERROR! UNKNOWN RC");
                        break;
                }
                pendingRequest = (byte) 0;
            } else {
                abortsCount--;
                this.connector.connection.disconnect();
            }
        }
    }

    /**
     * On success stores the buddy names and flags and, only in gameMode 19 or 24, refreshes the
     * notice and soft keys. buddyListRequested and pendingRequest are reset for every code.
     */
    public final void handleBuddyGetListReturn(int returnCode, byte count, byte tunnelType, String[] buddyNames, byte[] buddyFlags, String[] clientInfo, String[] groupList) {
        switch (returnCode) {
            case 0:
                this.buddyCount = count;
                this.buddyNames = buddyNames;
                this.buddyFlags = buddyFlags;
                if (gameMode == 19 || gameMode == 24) {
                    showNoBagNotice();
                    updateSoftKeys();
                }
                break;
            default:
                System.out.println(new StringBuffer().append("ERROR in Game.buddyGetListReturn(). ReturnCode: ").append(returnCode).toString());
                break;
        }
        buddyListRequested = false;
        pendingRequest = (byte) 0;
    }

    /**
     * Only acts in gameMode 19; other modes ignore the reply, and codes other than 0 and 123 leave
     * pendingRequest unchanged.
     */
    public final void handleBuddySetReturn(int returnCode, String requestBuddyName, byte requestBuddyType, String userId, String typeText, String[] args) {
        if (gameMode == 19) {
            switch (returnCode) {
                case 0:
                    // buddyListRequested stops repeated successes from sending a second list
                    // request before the first reply arrives.
                    if (!buddyListRequested) {
                        this.connector.sendGetBuddyList();
                        buddyListRequested = true;
                    }
                    pendingRequest = (byte) 4;
                    break;
                case 62:
                    System.out.println("Game.buddySetReturn(). ReturnCode: PARAMETER_OUT_OF_RANGE");
                    break;
                case 123:
                    changeScreen((byte) 25, (byte) 0, (byte) 0, (byte) 10);
                    // args[0] holds the contact name and args[1] a numeric code, parsed with
                    // Integer.valueOf; codes other than 111, 124 and 101 queue no dialog.
                    int contactCode = Integer.valueOf(args[1]).intValue();
                    if (contactCode == 111) {
                        queueContactBlocked(args[0]);
                    } else if (contactCode == 124) {
                        queueContactDenied(args[0]);
                    } else if (contactCode == 101) {
                        queueContactRetry(args[0]);
                    }
                    pendingRequest = (byte) 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps the message to 310 pixels and inserts its lines at the front in reverse, so they keep
     * their order at the top; for lines a, b, c the history starts a, b, c. When it holds 10 lines
     * the last one is dropped before each insert.
     */
    public final void addChatMessage(String playerName, String message) {
        String[] lines = wrapText(new StringBuffer().append("\n").append(playerName).append(": ").append(message).toString(), 310, this.alertScreen);
        for (int i = lines.length; i > 0; i--) {
            if (this.chatHistory.size() == 10) {
                this.chatHistory.removeElementAt(this.chatHistory.size() - 1);
            }
            this.chatHistory.insertElementAt(lines[i - 1], 0);
        }
    }

    /**
     * Ignored while the player's previous notification is still counting down; otherwise starts a
     * countdown of 5 and appends the text, so whatever the buffer already holds stays in front of
     * it. chatLines[playerIndex] must already be non-null.
     */
    public final void showNotification(int playerIndex, String msg) {
        if (this.chatTimers[playerIndex] == 0) {
            this.chatPending = true;
            this.chatTimers[playerIndex] = 5;
            this.chatLines[playerIndex].append(msg);
        }
    }

    /**
     * Each active notification gets its own row: player i is drawn at y = 240 - (i + 2) *
     * fontHeight, so with fontHeight 15 player 0 is at 210 and player 1 at 195. A black copy
     * offset by one pixel is drawn first as a shadow, then the player's colour on top; anchor 20
     * is TOP | LEFT.
     */
    public final void drawNotifications(Graphics graphics) {
        graphics.setFont(font);
        for (int i = 0; i < playerCount; i++) {
            if (this.chatTimers[i] > 0) {
                int rowY = 240 - ((i + 2) * fontHeight);
                graphics.setClip(0, 0, 320, 240);
                String text = this.chatLines[i].toString();
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append(this.playerNames[i]).append(": ").append(text).toString(), 1, rowY + 1, 20);
                graphics.setColor(activeColors[i]);
                graphics.drawString(new StringBuffer().append(this.playerNames[i]).append(": ").append(text).toString(), 0, rowY, 20);
            }
        }
    }

    /**
     * Moves rating toward a result against opponentRating: expected = 1 / (1 + 24^((opponentRating
     * - rating) / 400)) and the new value is rating + 24 * (score - expected), where type 0, 1 and 2
     * give scores 0, 0.5 and 1. For rating = opponentRating = 1000 the expected score is 0.5, so a
     * type 2 result gives 1012 and type 0 gives 988. Other types score 0.
     */
    public final int computeRating(int rating, int opponentRating, int type) {
        long score = 0L;
        switch (type) {
            case 0:
                score = 0L;
                break;
            case 1:
                score = parseFixed("0.5");
                break;
            case 2:
                score = toFixed(1L);
                break;
            default:
                break;
        }
        long fixedRating = toFixed((long) rating);
        long fixedOpponentRating = toFixed((long) opponentRating);
        long base = toFixed(24L);
        long value = fixedRating + fixedMultiply(base, fixedSubtract(score, fixedDivide(toFixed(1L), fixedAdd(toFixed(1L), fixedPow(base, fixedDivide(fixedSubtract(fixedOpponentRating, fixedRating), toFixed(400L)))))));
        // The rounded result is clamped to 1..2000.
        int newRating = (int) fixedRound(value);
        if (newRating < 1) {
            newRating = 1;
        }
        if (newRating > 2000) {
            newRating = 2000;
        }
        return newRating;
    }

    /**
     * Starts a two-player match: with abortCount 0 a new game is created, otherwise an existing
     * one is joined with abortCount as the last argument and invitePending set. Screen 28 opens in
     * both cases.
     */
    private final void startRankedDuel() {
        resetMatch();
        pendingRequest = (byte) 4;
        enabledTeams[0] = true;
        allowJoin = false;
        isAborted = true;
        if (this.abortCount == 0) {
            this.connector.scoreTable = "hts://TorriVex-multi";
            this.connector.sendScoresNearUser(this.playerName, 0, 1, "{s}", "", 0);
        } else {
            invitePending = true;
            this.connector.sendMatchmaking(2, 2, this.playerName, this.abortCount);
        }
        changeScreen((byte) 28, (byte) 0, (byte) 0, (byte) 10);
    }

    /**
     * Returns the opponent's 1-based player number in a two-player match: 2 when the local player
     * is 1, otherwise 1.
     */
    public final int opponentPlayerNo() {
        int i = 1;
        if (localPlayerNo == 1) {
            i = 2;
        }
        return i;
    }

    /**
     * Requests ten leaderboard rows starting 10 before (i == 1) or 10 after actionCount; the start
     * is kept at 1 or more, and a start above 1000 becomes 990, so 995 moving forward asks for
     * rows 990 to 999. actionCount is not changed here.
     */
    public final void navigateLeaderboard(int i) {
        int position;
        if (i == 1) {
            position = this.actionCount - 10;
            if (position < 1) {
                position = 1;
            }
        } else {
            position = this.actionCount + 10;
            if (position > 1000) {
                position = 990;
            }
        }
        if (gameMode == 9) {
            this.connector.scoreTable = "hts://TorriVex-single";
            this.connector.sendScoresFromRank(position, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
        } else {
            this.connector.scoreTable = "hts://TorriVex-multi";
            this.connector.sendScoresFromRank(position, 10, "{p}. {un} - {s}", "", 0);
        }
        busy = true;
        clearMenuPending();
        pendingRequest = (byte) 4;
    }

    // Fixed-point values use 24 fractional bits (16777216 == 1.0).
    public static final long toFixed(long value) {
        return value << 24;
    }

    /**
     * Parses optional sign, integer digits and up to 8 fractional digits (extra digits are
     * dropped, fewer are padded with zeros). Without a dot the fraction text is "-1", which makes
     * the +1 term zero. For "0.5": (50000001 << 24) / 100000000 = 8388608, exactly 0.5; for "-2.5"
     * the positive value is built and then negated.
     */
    public static final long parseFixed(String str) {
        int digitsStart = 0;
        if (str.charAt(0) == '-') {
            digitsStart = 1;
        }
        String fraction = "-1";
        int dotIndex = str.indexOf(46);
        if (dotIndex >= 0) {
            fraction = str.substring(dotIndex + 1, str.length());
            while (fraction.length() < 8) {
                fraction = new StringBuffer().append(fraction).append("0").toString();
            }
            if (fraction.length() > 8) {
                fraction = fraction.substring(0, 8);
            }
        } else {
            dotIndex = str.length();
        }
        long whole = 0L;
        if (digitsStart != dotIndex) {
            whole = Long.parseLong(str.substring(digitsStart, dotIndex));
        }
        long result = (whole << 24) + ((Long.parseLong(fraction) + 1L) << 24) / 100000000L;
        if (digitsStart == 1) {
            result = -result;
        }
        return result;
    }

    /**
     * Rounds half away from zero to a whole number: 0.5 is added to the magnitude and the fraction
     * shifted off, so 2.5 gives 3 and -2.5 gives -3.
     */
    public static final long fixedRound(long value) {
        if (value < 0L) {
            return -(roundToPrecision(-value, 0) >> 24);
        }
        return roundToPrecision(value, 0) >> 24;
    }

    /**
     * Adds 5 / 10^(decimals+1) toward the sign of value, which is 0.5 for decimals = 0 and 0.05
     * for decimals = 1; truncation is left to the caller.
     */
    public static final long roundToPrecision(long value, int decimals) {
        long scale = 10L;
        for (int i = 0; i < decimals; i++) {
            scale *= 10L;
        }
        long half = fixedDivide(toFixed(5L), toFixed(scale));
        if (value < 0L) {
            half = -half;
        }
        return value + half;
    }

    public static final long fixedMax(long a, long b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    /**
     * Splits both operands into integer and fraction parts and sums the four partial products, so
     * a full 48-bit fraction product never forms. When either fraction is zero a plain integer
     * multiply is used. Large operands are shifted right, lowering precision, until they fit, and
     * the result is shifted back to 24 bits. Trace for 1.5 * 2.5: 2 + 0.25 + 0.5 + 1 = 3.75.
     */
    public static final long fixedMultiply(long a, long b) {
        int signFlag = 0;
        int shift = 24;
        long mask = 16777215L;
        if ((a & mask) == 0L) {
            return (a >> 24) * b;
        }
        if ((b & mask) == 0L) {
            return a * (b >> 24);
        }
        if (a < 0L && b > 0L || a > 0L && b < 0L) {
            signFlag = 1;
        }
        if (a < 0L) {
            a = -a;
        }
        if (b < 0L) {
            b = -b;
        }
        for (; fixedMax(a, b) >= 1L << (63 - shift); shift--) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
        }
        long low = (a & mask) * (b & mask) >> shift;
        long finalV = (((a >> shift) * (b >> shift) << shift) + low + ((a & ~mask) * (b & mask) >> shift) + ((a & mask) * (b & ~mask) >> shift)) << (24 - shift);
        // A negative magnitude here means the product wrapped past the long range.
        if (finalV < 0L) {
            throw new ArithmeticException("Overflow");
        }
        if (signFlag != 0) {
            return -finalV;
        }
        return finalV;
    }

    /**
     * Division by exactly 1.0 returns a unchanged, and a whole-number divisor uses plain integer
     * division, so a zero divisor throws ArithmeticException. Otherwise a is shifted left by up to
     * 24 bits before dividing, losing low bits when operands are large: 1.0 / 1.5 gives 11184810,
     * about 0.6667.
     */
    public static final long fixedDivide(long a, long b) {
        int signFlag = 0;
        int shift = 24;
        if (b == 16777216L) {
            return a;
        }
        if ((b & 0xffffffL) == 0L) {
            return a / (b >> 24);
        }
        if (a < 0L && b > 0L || a > 0L && b < 0L) {
            signFlag = 1;
        }
        if (a < 0L) {
            a = -a;
        }
        if (b < 0L) {
            b = -b;
        }
        while (fixedMax(a, b) >= 1L << (63 - shift)) {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        long result = ((a << shift) / b) << (24 - shift);
        if (signFlag != 0) {
            return -result;
        }
        return result;
    }

    public static final long fixedAdd(long a, long b) {
        return a + b;
    }

    public static final long fixedSubtract(long a, long b) {
        return a - b;
    }

    public static final long fixedAbs(long value) {
        if (value < 0L) {
            return -value;
        }
        return value;
    }

    /**
     * Multiplies powerTable[4] once for every four whole units of the exponent and
     * powerTable[remainder] once more. A negative exponent is evaluated on its magnitude and then
     * inverted with fixedDivide.
     */
    public static final long fixedExp(long exponent) {
        if (exponent == 0L) {
            return 16777216L;
        }
        int signFlag = exponent < 0L ? 1 : 0;
        long fixedAbs = fixedAbs(exponent);
        int wholeUnits = (int) (fixedAbs >> 24);
        long result = 16777216L;
        for (int i = 0; i < wholeUnits / 4; i++) {
            result = fixedMultiply(result, powerTable[4] >> 0);
        }
        if (wholeUnits % 4 > 0) {
            result = fixedMultiply(result, powerTable[wholeUnits % 4] >> 0);
        }
        long fractionBits = fixedAbs & 0xffffffL;
        if (fractionBits > 0L) {
            long unit = 16777216L;
            long sum = 0L;
            long term = 0L;
            int step = 0;
            // e to the fractional part by its series: 1 + f + f^2/2 + f^3/6 ... until a term is 0
            for (term = unit; term > 0L; term = fixedMultiply(term, fractionBits) / ++step) {
                sum += term;
            }
            long fraction = sum;
            result = fixedMultiply(result, fraction);
        }
        if (signFlag != 0) {
            result = fixedDivide(16777216L, result);
        }
        return result;
    }

    /**
     * Throws for zero or negative input. Values below 1.0 use ln(x) = -ln(1/x); for ln(4), the
     * value is halved twice to 1.0, the series term is zero, and the result is 2 * ln(2), about
     * 1.386.
     */
    public static final long fixedLog(long value) {
        if (value <= 0L) {
            throw new ArithmeticException("Bad Input");
        }
        long previousTerm = 0L;
        int loopCounter = 0;
        // Halve until the value is below 2.0, counting the halvings.
        while (value >= 33554432L) {
            value >>= 1;
            loopCounter++;
        }
        // 11629080 is ln(2) in fixed point.
        long halvingsLog = loopCounter * 11629080L;
        long series = 0L;
        if (value < 16777216L) {
            return -fixedLog(fixedDivide(16777216L, value));
        }
        long x = value - 16777216L;
        // Series for ln(1 + x).
        for (int i = 1; i < 20; i++) {
            long term;
            if (previousTerm == 0L) {
                term = x;
            } else {
                term = fixedMultiply(previousTerm, x);
            }
            if (term == 0L) {
                break;
            }
            // Terms alternate in sign and are divided by their index; the loop stops early once
            // x^i underflows to 0.
            series += (i % 2 != 0 ? 1L : -1L) * term / i;
            previousTerm = term;
        }
        return halvingsLog + series;
    }

    /**
     * Raises base to a fixed-point exponent: whole units by repeated multiplication, the fraction as
     * exp(ln(base) * fraction), and a negative exponent by taking the reciprocal at the end. A zero
     * base yields 0. For exponent 0 the result is 1.0, since the fraction term is exp(0).
     */
    public static final long fixedPow(long base, long exponent) {
        int signFlag = exponent < 0L ? 1 : 0;
        long result = 16777216L;
        long fixedAbs = fixedAbs(exponent);
        int wholeUnits = (int) fixedAbs >> 24;
        while (wholeUnits-- > 0) {
            result = fixedMultiply(result, base);
        }
        if (result < 0L) {
            throw new ArithmeticException("Overflow");
        }
        long power;
        if (base != 0L) {
            power = fixedMultiply(result, fixedExp(fixedMultiply(fixedLog(base), fixedAbs & 0xffffffL)));
        } else {
            power = 0L;
        }
        if (signFlag != 0) {
            return fixedDivide(16777216L, power);
        }
        return power;
    }

    /**
     * Finds the largest power of 100 not above value, then builds the integer square root one
     * decimal digit per pair of input digits, keeping the largest digit whose square still fits.
     * For 144: the top pair 1 gives 1, then 10..12 are tried against 144, giving 12. Zero returns 0.
     */
    public static final int intSqrt(int value) {
        int place = 0;
        int nextPlace = 1;
        for (int rest = value; rest > 0; rest = value / nextPlace) {
            place = nextPlace;
            nextPlace *= 100;
        }
        int root = 0;
        // Digit-by-digit square root, two decimal digits at a time.
        for (; place > 0; place /= 100) {
            int prefix = value / place;
            int start = 10 * root;
            for (int candidate = start; candidate < start + 10 && candidate * candidate <= prefix; candidate++) {
                root = candidate;
            }
        }
        return root;
    }

    /**
     * Bounds are inclusive on both sides, so left = 10 with width 5 accepts x from 10 through 15.
     */
    public static final boolean isPointInRect(int x, int y, int left, int top, int width, int height) {
        if (x < left) {
            return false;
        }
        if (x > left + width) {
            return false;
        }
        if (y < top) {
            return false;
        }
        if (y > top + height) {
            return false;
        }
        return true;
    }

    /**
     * Returns a value from min to max inclusive, for example 3..5 from nextInt modulo 3 plus 3;
     * max must be at least min, since a range size of zero throws ArithmeticException.
     */
    public static final int randomInRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Reads the record stores the menus and the game need: the four profile slots (menus 15 and
     * 16 show them), the savegame checkpoints and the local highscores. initMenus calls it before
     * loadSettings and reports any exception as a load error.
     */
    public final void loadAssets() throws Exception {
        loadProfiles();
        loadSavegames();
        loadHighscores();
    }

    /**
     * Called by initMenus after the menu table is built. Every table the menus read is filled by
     * initMenus itself or by the record-store loaders, so nothing is left to do here.
     */
    public final void initTables() {
    }

    /**
     * Called by initMenus once the first page is shown. The constructor does the remaining start-up
     * (resetGame, loop thread, first transition), so nothing is left to do here.
     */
    public final void finishInit() {
    }

    /**
     * run() calls it once when needRepaint is set: the cursor's fit under the current state is
     * checked again on the loop thread, as RefreshThread does on its own thread.
     */
    public final void refresh() {
        cursor.update();
    }

    /**
     * Ends the transition back to the menus: code 0 at start-up (afterGame false) and code 28
     * after a game (afterGame true). No game runs any more; the page is the login page when a
     * score upload waits for a login, the online home page while logged in, otherwise the main
     * menu.
     */
    public final void returnToMenu(boolean afterGame) {
        if (afterGame) {
            // a countdown of the finished game must not fire on the menus
            countdownRunning = false;
            clockShown = false;
            clearMessages();
            // the title demo replaces the finished game's map, as after a match (kinds 23, 45)
            dirty = true;
            startDemo();
        }
        gameState = 0;
        delay = 0;
        if (awaitingScores) {
            changeScreen((byte) 16, (byte) 0, (byte) 0, (byte) 10);
            return;
        }
        if (isSessionActive) {
            changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
            return;
        }
        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
    }

    /**
     * The battle time has run out (countdownOver, gameState 4). The crosshair no longer fires and
     * the ships stop, but delay stays 4, so the shots in flight still land; update() then opens the
     * next wave once roundOver is set and nothing moves any more.
     */
    public final void endBattle() {
        gameState = 11;
        cursor.tickDivisor = 2;
    }

	/**
	 * Left in gameState 1 (choose the home castle): the previous own castle is selected and the
	 * cursor put on it, as up does in moveUp.
	 */
	public final void selectPreviousCastle() {
		selectLevel(true);
		syncPlayerToLevel();
	}

	/**
	 * Called when a match result has been acknowledged (dialog kinds 29 and 30). The match is
	 * over: no countdown of it may fire any more, and the canvas stays in the finished state
	 * (delay 16) until it goes back to the menus.
	 */
	public final void advanceUnit() {
		countdownRunning = false;
		clockShown = false;
		delay = 16;
	}

	/**
	 * gameState 1, right key: the cursor jumps to the next own castle. It is the mirror of the
	 * left key (selectPreviousCastle) and the same pair of calls that setupRound and prepareTurn make.
	 */
	public final void selectNextCastle() {
		selectLevel(false);
		syncPlayerToLevel();
	}

	/**
	 * Sends the buffered fire commands to the other players and starts a new batch. The buffer
	 * holds the message code 2 at index 0 (set up with bufferPos 1 by the round set-up), then one
	 * record per shot; only bytes 0..bufferPos-1 are sent, so a flush with nothing queued sends
	 * the lone code 2, which receivers (handleMessage case 2) take as "done firing".
	 */
	public final void flushSendBuffer() {
		byte[] message = new byte[bufferPos];
		System.arraycopy(commandQueue, 0, message, 0, bufferPos);
		connection.send(message);
		bufferPos = 1;
	}

	/**
	 * Moves nextTowerIndex on to the next own tower that can fire: one in play (active, not
	 * destroyed) whose gun is idle. The search starts at nextTowerIndex and wraps once round
	 * unitList. boardDirty tells the fire key whether such a tower was found; the cursor itself
	 * stays where it is, since it is the aim point.
	 */
	public final void selectNextTarget() {
		int size = unitList.size();
		boardDirty = false;
		if (nextTowerIndex >= size) {
			nextTowerIndex = 0;
		}
		for (int n = 0; n < size; n++) {
			Tower tower = (Tower) unitList.elementAt(nextTowerIndex);
			if (tower.active && !tower.destroyed && tower.shot.idle) {
				boardDirty = true;
				return;
			}
			if (++nextTowerIndex == size) {
				nextTowerIndex = 0;
			}
		}
	}

    /**
     * Leaves the multiplayer game session and goes back to the menus. The match is reset, the
     * Connection is dropped and the join and countdown flags are cleared. isMultiplayer stays: the callers
     * that end the online play clear it themselves, and a player removed from a match (defeated or
     * kicked) still answers the defeat dialog as a multiplayer one. stayOnline is true
     * when only the local slot was lost (processRecords found no slot for connection.localActor) and the
     * login still holds: page 2, the online home, opens. It is false after a logout or a lost or
     * failed connection: page 0, the main menu, opens.
     */
    public final void leaveSession(boolean stayOnline) {
        synchronized (sessionLock) {
            resetMatch();
            // the server takes the player out of the game; the others get event 2
            if (this.connection != null) this.connection.disconnect();
            this.connection = null;
            connected = false;
            allowJoin = false;
            isAborted = false;
            // Stops the countdown that startCountdown may have started.
            clockShown = false;
            countdownRunning = false;
            gameState = 0;
            delay = 0;
            // Full redraw of the menu page.
            clearScreenPending = true;
            if (stayOnline) {
                changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
            } else {
                changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            }
        }
    }

    /**
     * Cheat page 12, entry "SPAWN_TANKS": sends one more wave of ships from the spawn points at
     * once, as a new round would (placeUnits still stops at 15 ships).
     */
    public final void spawnTanks() {
        placeUnits();
        setMessageLines("SPAWN_TANKS", 2);
    }

    /**
     * Breaks text into lines no wider than maxWidth pixels as measured by font. Every '\n' starts
     * a new line, so "a\n\nb" gives "a", "" and "b"; a final '\n' only ends the last line. Inside
     * a line the break goes at the last space that still fits, and that space is dropped. A word
     * wider than maxWidth is cut at the last character that fits, but every line keeps at least
     * one character. The result always has at least one entry, so a null or empty text gives {""}.
     */
    public final String[] wrapText(String text, int maxWidth, TextRenderer font) {
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            String part = newline < 0 ? text.substring(start) : text.substring(start, newline);
            if (part.length() == 0) {
                // Keeps blank lines, except the one after a trailing '\n'.
                if (newline >= 0 || lines.size() == 0) {
                    lines.addElement("");
                }
            }
            int from = 0;
            while (from < part.length()) {
                int end = from;
                int breakAt = -1;
                // Grows the line one character at a time while it still fits.
                while (end < part.length() && font.measureWidth(part.substring(from, end + 1)) <= maxWidth) {
                    if (part.charAt(end) == ' ') {
                        breakAt = end;
                    }
                    end++;
                }
                if (end == part.length()) {
                    lines.addElement(part.substring(from));
                    break;
                }
                // The first character that does not fit is a space: break right there.
                if (part.charAt(end) == ' ') {
                    breakAt = end;
                }
                if (breakAt > from) {
                    lines.addElement(part.substring(from, breakAt));
                    from = breakAt + 1;
                } else if (end > from) {
                    lines.addElement(part.substring(from, end));
                    from = end;
                } else {
                    lines.addElement(part.substring(from, from + 1));
                    from++;
                }
            }
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Moves the cursor marker onto the 8-pixel tile grid: posX and posY are rounded down to a
     * multiple of 8 and then kept inside the map, mapPixelWidth by mapPixelHeight pixels. For example
     * selectedCastle.x 100 minus 16 gives 84, which becomes 80, the left edge of tile 10.
     */
    public final void snapToGrid() {
        cursor.posX = (cursor.posX >> 3) << 3;
        cursor.posY = (cursor.posY >> 3) << 3;
        if (cursor.posX > mapPixelWidth - 8) {
            cursor.posX = mapPixelWidth - 8;
        }
        if (cursor.posY > mapPixelHeight - 8) {
            cursor.posY = mapPixelHeight - 8;
        }
        if (cursor.posX < 0) {
            cursor.posX = 0;
        }
        if (cursor.posY < 0) {
            cursor.posY = 0;
        }
    }

	/**
	 * True while the local area (minCol..maxCol, minRow..maxRow) still has a 2x2 square, the size of
	 * the smallest tower, whose cells are all owned by the local player, claimed (ownTerritoryCode) and not
	 * taken by a castle or tower.
	 */
	public final boolean hasOpenSquare() {
		synchronized (tileMap) {
			for (int row = minRow; row < maxRow; row++) {
				for (int col = minCol; col < maxCol; col++) {
					boolean free = true;
					for (int r = row; r <= row + 1; r++) {
						for (int c = col; c <= col + 1; c++) {
							if (mapGrid[r][c] != localPlayerNo || tileMap[r][c] != ownTerritoryCode || occupied[r][c]) {
								free = false;
							}
						}
					}
					if (free) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Client only: drops the armies that were killed (killed is set once by takeDamage) from
	 * armies, and from activeArmies should one still be there.
	 */
	public final void removeDeadUnits()
	{
		for (int i = armies.size() - 1; i >= 0; i--)
		{
			Bomb army = (Bomb) armies.elementAt(i);
			if (army.killed)
			{
				armies.removeElementAt(i);
				activeArmies.removeElement(army);
			}
		}
	}

	/**
	 * Puts the view at once where moveScroller aims it: the player marker halfScreenWidth and halfScreenHeight
	 * (half the view) in from the left and top, clamped so the view stays inside the map
	 * (mapPixelWidth by mapPixelHeight pixels).
	 */
	public final void centerCamera()
	{
		scrollX = cursor.posX - halfScreenWidth;
		if (scrollX > mapPixelWidth - screenWidth)
			scrollX = mapPixelWidth - screenWidth;
		if (scrollX < 0)
			scrollX = 0;

		scrollY = cursor.posY - halfScreenHeight;
		if (scrollY > mapPixelHeight - screenHeight)
			scrollY = mapPixelHeight - screenHeight;
		if (scrollY < 0)
			scrollY = 0;
	}

	/**
	 * Clears the speeds and carried time of moveScroller, so that after a jump of the view the
	 * gradual scrolling starts from rest.
	 */
	public final void resetScrollSpeed()
	{
		speedX = 100;
		speedY = 100;
		remainderX = 0;
		remainderY = 0;
	}

	/**
	 * Called after the single-player images are loaded (cleanup) and after the host has read the
	 * player records (setupRound). Its callers show nothing more of what it did, so it is left
	 * empty here.
	 */
	public final void applyHighlight()
	{
	}

  /**
   * Marks a w by h tile rectangle, starting at column col and row row, as taken by a castle or a
   * tower in occupied (resetLevel clears it). Cells outside the 50x50 grid are skipped.
   */
  public final void markRegion(byte col, byte row, byte w, byte h)
  {
    for (int r = row; r < row + h; r++) {
      for (int c = col; c < col + w; c++) {
        if ((r >= 0) && (r < occupied.length) && (c >= 0) && (c < occupied[r].length)) {
          occupied[r][c] = true;
        }
      }
    }
  }

  
  /**
   * Counts, for each of the eight screen-edge slots that paintStatus draws (0 bottom, then
   * clockwise: 1 bottom-left, 2 left, 3 top-left, 4 top, 5 top-right, 6 right, 7 bottom-right),
   * the units in activeArmies whose centre lies outside the view in that direction, into
   * slotLevels. Units inside the view are not counted.
   */
  public final void countEdges()
  {
    if (slotLevels == null) {
      return;
    }
    int[] counts = new int[8];
    int right = scrollX + screenWidth;
    int bottom = scrollY + screenHeight;
    for (int i = 0; i < activeArmies.size(); i++)
    {
      Mover unit = (Mover)activeArmies.elementAt(i);
      if (!unit.enabled) {
        continue;
      }
      int cx = unit.left + (unit.width >> 1);
      int cy = unit.top + (unit.height >> 1);
      // column 0 left of the view, 1 inside, 2 right of it; the same for rows
      int col = cx < scrollX ? 0 : (cx >= right ? 2 : 1);
      int row = cy < scrollY ? 0 : (cy >= bottom ? 2 : 1);
      int slot = -1;
      if (row == 2) {
        slot = col == 0 ? 1 : (col == 1 ? 0 : 7);
      } else if (row == 1) {
        slot = col == 0 ? 2 : (col == 2 ? 6 : -1);
      } else {
        slot = col == 0 ? 3 : (col == 1 ? 4 : 5);
      }
      if (slot >= 0) {
        counts[slot]++;
      }
    }
    for (int k = 0; (k < 8) && (k < slotLevels.length); k++) {
      slotLevels[k] = (byte)(counts[k] > 127 ? 127 : counts[k]);
    }
  }


	/**
	 * Repaints one rectangle of map cells (x, y, w, h in tiles) into backBuffer the way renderMap
	 * paints the whole map: highlight, base tile, wall frame and shore frame per cell, then the
	 * castles and towers that overlap the rectangle, so a wall set to 30 by tryLaunch or
	 * runBuildStep shows at once. The rectangle is clipped to the map, so callers may pass cells
	 * beyond the edges (runBuildStep passes tileX - 6).
	 */
	public final void renderRegion(int x, int y, int w, int h) {
		int colStart = Math.max(x, 0);
		int rowStart = Math.max(y, 0);
		int colEnd = Math.min(x + w, mapCols);
		int rowEnd = Math.min(y + h, mapRows);
		synchronized (backBuffer) {
			for (int row = rowStart; row < rowEnd; row++) {
				for (int col = colStart; col < colEnd; col++) {
					byte b = tileMap[row][col];
					int px = col << 3;
					int py = row << 3;
					// the highlight image covers blocks of 4x4 tiles, as in renderMap
					if (hintShown && b >= 1 && b <= 45) {
						graphics.setClip(px, py, 8, 8);
						graphics.drawImage(highlightImage, (col >> 2) << 5, (row >> 2) << 5, Graphics.TOP | Graphics.LEFT);
					}
					drawTile(col, row);
					if (b >= 30 && b <= 45) {
						if (hintShown) {
							if (mapGrid[row][col] > 0) {
								drawSprite(tileImages[mapGrid[row][col] - 1], tileOffsetX(b), px, py, 8, 8);
							}
						} else {
							drawSprite(defaultTile, tileOffsetX(b), px, py, 8, 8);
						}
					}
					// shore codes 51..62 are frames 0..11 of iconSheet
					if (b >= 51 && b <= 62) {
						drawSprite(iconSheet, (b - 51) << 3, px, py, 8, 8);
					}
				}
			}
			// castles (2x2 tiles) and towers over the fresh cells
			for (int i = 0; i < castles.size(); i++) {
				Castle castle = (Castle) castles.elementAt(i);
				if (castle.tileX + 1 >= colStart && castle.tileX < colEnd && castle.tileY + 1 >= rowStart && castle.tileY < rowEnd) {
					castle.render(graphics, 0, 0);
				}
			}
			for (int i = 0; i < cannonList.size(); i++) {
				Tower tower = (Tower) cannonList.elementAt(i);
				int tx = tower.posX >> 3;
				int ty = tower.posY >> 3;
				if (tx + (tower.width >> 3) > colStart && tx < colEnd && ty + (tower.height >> 3) > rowStart && ty < rowEnd) {
					tower.render(graphics, 0, 0);
				}
			}
		}
	}

	/**
	 * True if a tower or castle stands on the cell (col x, row y); markRegion fills the occupied
	 * grid. Like getCellType it has no bounds check.
	 */
	public final boolean isBlocked(byte x, byte y) {
		return occupied[y][x];
	}

	/**
	 * True where a fire burns (addFire marks its cell 81 in collisionGrid).
	 */
	public final boolean isOnFire(byte x, byte y) {
		return collisionGrid[y][x] == 81;
	}

	/**
	 * Tells the other players that the given player lost a castle to grunts (message 12).
	 */
	public final void sendCastleLost(byte player) {
		connection.send(new byte[] {12, player});
	}

	/**
	 * Queues a muzzle flash at x, y for the next frame, drawn from cannonImage with frame dir.
	 */
	public final void addMuzzleFlash(int x, int y, int dir) {
		if (markerCount < markerX.length) {
			markerX[markerCount] = x;
			markerY[markerCount] = y;
			markerFrame[markerCount++] = dir;
		}
	}

	/**
	 * Sends the one-byte message 3: this player has seen every player finish the phase. Receivers
	 * set its status to 3 and its playerEliminated flag and call checkReadyToStart (handleMessage
	 * case 3); the same is marked here for the local player, so the checkReadyToStart that follows
	 * in checkAllDone counts the local slot too.
	 */
	public final void sendAllFinished() {
		byte[] message = new byte[1];
		message[0] = 3;
		connection.send(message);
		playerStatus[localPlayerNo - 1] = 3;
		playerEliminated[localPlayerNo - 1] = true;
	}

	/**
	 * Stops the countdown that startCountdown started. The per-second loop only counts down while
	 * countdownRunning is set, so countdownOver will not fire for the cancelled count.
	 */
	public final void cancelTimer()
	{
		countdownRunning = false;
	}

	/**
	 * Game over: the countdown is stopped and its text hidden before the final message is shown.
	 */
	public final void stopAndHideCountdown()
	{
		cancelTimer();
		clockShown = false;
	}

	/**
	 * Reports the restored rating (bestScore) to the room, as the handler for a declined rematch
	 * does with sendSkill.
	 */
	public final void reportRestoredRating()
	{
		connector.sendSkill(bestScore);
	}

    /**
     * Ends a multiplayer match for everyone: sends the winners message (code 1, then the number
     * of winners, then the rank of each of the four players, 0 for a slot not in the match) and
     * shows it here as the receivers do (handleMessage case 1). With true the local player is the
     * one winner and every other player is second; with false nobody wins and every player in
     * the match shares rank 1.
     */
    public final void finishGame(boolean localWon) {
        byte[] message = new byte[6];
        message[0] = 1;
        message[1] = (byte) (localWon ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            if (!enabledTeams[i]) {
                message[2 + i] = 0;
            } else if (!localWon || i == localPlayerNo - 1) {
                message[2 + i] = 1;
            } else {
                message[2 + i] = 2;
            }
        }
        if (this.connection != null) {
            this.connection.send(message);
        }
        showWinners(message);
    }

	/**
	 * The host has evaluated its own round; it shows the waiting text until the other players'
	 * state messages arrive and the session step moves on.
	 */
	public final void waitForOpponents()
	{
		setMessageLines(strings.translate("WAI"), 0);
	}

	/**
	 * Puts every remaining attacker back on its tile and into its idle state for the next round.
	 */
	public final void resetAttackers()
	{
		for (int i = 0; i < attackList.size(); i++)
		{
			Walker walker = (Walker) attackList.elementAt(i);
			walker.left = walker.tileX * 8;
			walker.top = walker.tileY * 8;
			walker.reset();
		}
	}

	/**
	 * Clears the screen-edge warning markers that paintStatus draws, so a defeated player or a new
	 * round does not keep stale warnings.
	 */
	public final void clearEdgeWarnings()
	{
		if (slotLevels != null)
		{
			for (int i = 0; i < slotLevels.length; i++)
			{
				slotLevels[i] = 0;
			}
		}
	}
}
