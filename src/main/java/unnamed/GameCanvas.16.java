/*
 * Holds a tile game's shared state, mostly in static fields, and works on it. It reads marker
 * tiles out of the tile map, tracks fires per owner on a collision grid, builds per-wave unit
 * counts and draws per-slot markers around the screen edge. It also loads and releases image sets.
 * Saved data lives in MIDP record stores named "profiles", "savegames", "highscores_sp" and
 * "settings". Each saver deletes and recreates its store, so record IDs restart at 1 and match the
 * fixed order the loaders read. During slow store work, errorState is used as a percentage that
 * advanceProgress shows in a repainted bottom banner.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {

	public int									retries;
	public static int							phase;
	public static int							subPhase;
	public static String[][]					menuLabels;
	public static byte							selectedMode;
	public static byte							selectedOption;
	private static int							cacheCounter;
	public static int							bannerHeight			= 8;
	public static long							startTime;
	public static int							debugCounter;
	public static int							fpsCounter;
	public static int							accruedCost				= 0;
	public static String						separator				= " ";
	public static long							lastTime;
	public static boolean						cursorMode				= true;
	/**
	 * Tile codes per [row][column]; collectMarkers turns codes 70, 71 and 72 into coordinates and
	 * overwrites them with 50.
	 */
	public byte[][]								tileMap;
	public static int							bonusCount				= 0;
	public static int							cycleCount				= 0;
	public static MapData						mapData;
	public static Vector[]						cannonsPerPlayer;
	public static Cannon[]						cannons2;
	public static Vector						effectList2;
	private static int							alphaRemainder;
	public static int							mapCols;
	public static int							mapRows;
	public static boolean						gcPending				= false;
	public static boolean						hasSave					= false;
	public static int							frameCount;
	public static Image[]						tileImages				= new Image[4];
	public static Image[]						images					= new Image[4];
	public static Image							hudImage;
	public static Image							tileImage;
	public static Image							doorImage;
	public static Image							iconImage2;
	public static Image							backgroundImage;
	public static Image							currentBackground;
	public static Image							bannerImage;
	public static Image[]						playerImages			= new Image[4];
	public static Image							markerImage;
	public static Image							auxImage;
	public static boolean						bonusActive				= false;
	public TextRenderer							dialog;
	public GameScreen							backdrop;
	/**
	 * One level per screen-edge slot; paintStatus draws up to three markers per slot, with indices
	 * 0 to 7 going clockwise from bottom centre.
	 */
	public byte[]								slotLevels;
	/**
	 * Status markers are hidden below 100, drawn as filled triangles at exactly 100 and as image
	 * cells above 100.
	 */
	public int									pulseLevel				= 50;
	public int									blinkTimer;
	public static int							stageIndex;
	/**
	 * Flat list of pixel coordinates in x, y pairs, filled by collectMarkers; exitPoints and
	 * itemPoints use the same layout.
	 */
	public static Vector						baseSpawns;
	public static Vector						exitPoints;
	public static Vector						itemPoints;
	/**
	 * Indexed [tileY][tileX]; isBlocked treats 80 as blocking, and addFire writes 81 for a fire
	 * cell and 0 when it frees one.
	 */
	public static byte[][]						collisionGrid;
	public static int							offsetX;
	public static int							offsetY;
	public static final int[]					defaultScoreValues;
	public static final String[]				defaultScoreNames;
	public static int[]							highScores;
	public static String[]						scoreNames;
	public static String[]						profileNames;
	public static String[]						profileDescriptions;
	public static final byte[][][]				waveTemplates;
	/**
	 * Number of live fires per owner index, kept in step with effectList2 by addFire and
	 * removeFire.
	 */
	public static byte[]						cannonCounts;
	/**
	 * Four rows of two ints, stored as eight one-int records in the savegames store in row order.
	 */
	public static int[][]						bonusTable;
	public boolean								bonusAwarded			= false;
	public static byte							difficulty3;
	/**
	 * Used as the progress percentage shown by advanceProgress, capped at 99.
	 */
	public static byte							errorState;
	public String								bannerText;
	public static LanguageLoader				strings;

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

			// work vars
			int alpha2 = 0, alpha3 = 0, alpha4 = 0;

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

					// Top-right diagonal stepping 7 left and 7 down; this case loops over
					// slotLevels[i] itself and draws image cells in both pulse states.
					case 5:
						x = 311 - offsetX - 7;
						y = 20 + offsetY;

						for (int j = 0; j < slotLevels[i]; j++) {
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
		for (int y2 = 0; y2 < mapRows; y2++) {
			for (int x2 = 0; x2 < mapCols; x2++) {

				if (tileMap[y2][x2] == 70) {
					baseSpawns.addElement(new Integer(x2 * 8));
					baseSpawns.addElement(new Integer(y2 * 8));

					tileMap[y2][x2] = 50; // erase from tilemap

				}
				else
					if (tileMap[y2][x2] == 71) {
						exitPoints.addElement(new Integer(x2 * 8));
						exitPoints.addElement(new Integer(y2 * 8));

						tileMap[y2][x2] = 50; // erase from tilemap

					}
					else
						if (tileMap[y2][x2] == 72) {
							itemPoints.addElement(new Integer(x2 * 8));
							itemPoints.addElement(new Integer(y2 * 8));

							tileMap[y2][x2] = 50; // erase from tilemap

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
			tileImage = loadImageFromPack(22);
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
		
		catch (Exception aE) {
			
			System.out.println("SINGLEPLAYER IMAGE NOT FOUND !");
			aE.printStackTrace();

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
		tileImage = null;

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
		
		catch (Exception aE) {
			
			aE.printStackTrace();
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
	 * tile and spans aW by aH pixels. The sizes become tile counts by integer division: aW = 20
	 * covers two columns, and aW below 8 covers none, giving false. Fire cells (81) do not count.
	 */
	public final boolean isBlocked(byte aTileX, byte aTileY, byte aW, byte aH) {

		// check for blocking points

		int xEnd = aTileX + aW / 8;
		int yEnd = aTileY + aH / 8;

		for (int y2 = aTileY; y2 < yEnd; y2++) {

			for (int x2 = aTileX; x2 < xEnd; x2++) {

				if (collisionGrid[y2][x2] == 80) {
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

		byte[] allTemp2;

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
		allTemp2 = new byte[waveTemplates[index][0].length];

		// Copied element by element, so the increments below change only this copy and never the
		// shared template.
		for (int j = 0; j < allTemp2.length; j++) {
			allTemp2[j] = waveTemplates[index][0][j];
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
				allTemp2[count]++;

			}

		}
		else {

			// From bonusCount 5 upward only entry 2 grows, by bonusCount - 3, e.g. by 3 for
			// bonusCount 6.
			for (int j = 0; j < bonusCount - 5 + 2; j++) {
				allTemp2[2]++;

			}

		}

		return allTemp2;
	}

	/**
	 * Reads four name and description pairs from records 1 to 8 of the profiles store, name first.
	 * Any other record count resets all eight strings to placeholders. It then rewrites the
	 * savegames store from the current bonusTable and the profiles store.
	 */
	public final void loadProfiles() throws Exception {

		//load stored profiles
		ByteArrayInputStream bais3;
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
				profileDescriptions[i] = "......";
			}

			saveSavegames();
			saveProfiles();

		}
		else {
			

			int rsi = 1;

			for (int i = 0; i < 4; i++) {
				bais3 = new ByteArrayInputStream(rs.getRecord(rsi));
				dis = new DataInputStream(bais3);

				profileNames[i] = dis.readUTF();

				// release resources
				bais3.close();
				dis.close();

				rsi++;

				bais3 = new ByteArrayInputStream(rs.getRecord(rsi));
				dis = new DataInputStream(bais3);

				profileDescriptions[i] = dis.readUTF();

				// release resources
				bais3.close();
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

			dos.writeUTF(profileDescriptions[i]);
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
		ByteArrayInputStream bais2;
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

					bais2 = new ByteArrayInputStream(rs.getRecord(rsi));
					dis = new DataInputStream(bais2);

					// release resources
					bais2.close();
					dis.close();

					bonusTable[i][j] = dis.readInt();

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
		catch (Exception aE1) {

			this.queueDialog(strings.translate("ERR") + "\n" + strings.translate("ESD"), dialog, 0, true, false);
			errorState = 0;


		}
		errorState = 0;
	}

	/**
	 * Adds aPrC to the progress value, caps it at 99 so the text never shows 100, and rebuilds
	 * bannerText from the PWT string.
	 */
	public final void advanceProgress(int aPrC) {

		errorState += aPrC;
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
	 * Stores settings as one two-byte record: difficulty3, then 1 or 0 for cursorMode.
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

		allTemp[0] = difficulty3;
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

					String area = dis.readUTF();
					scoreNames[i] = area;

					// release resources
					bais.close();
					dis.close();

					rsi++;

					bais = new ByteArrayInputStream(rs.getRecord(rsi));
					dis = new DataInputStream(bais);

					int kill = dis.readInt();
					highScores[i] = kill;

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
		catch (Exception aE1) {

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


				byte[] allTemp2;
				allTemp2 = rs.getRecord(1);
				difficulty3 = allTemp2[0];
				if (allTemp2[1] == 1) {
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
	 * removed fire's direction field.
	 */
	public final void removeFire(byte aTileX, byte aTileY) {

		int j = 0;

		while (j < effectList2.size()) {

			AnimatedSprite fire = (AnimatedSprite) effectList2.elementAt(j);

			if (fire.tileX == aTileX && fire.tileY == aTileY) {

				int aNum = fire.direction;

				cannonCounts[aNum] -= 1;

				effectList2.removeElementAt(j);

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
	 * Places a fire for owner aNum at the given pixel position and marks its cell 81. Once the
	 * owner has aCannonMax fires, no new sprite is made. Instead, that owner's first fire in
	 * effectList2, the oldest since new ones are appended, is moved to the new position and
	 * re-appended, and its count stays the same.
	 */
	public final void addFire(int aPixelX, int aPixelY, byte aTileX, byte aTileY, byte aNum, byte aCannonMax) {

		// check for fires to remove
		AnimatedSprite fire;

		if (cannonCounts[aNum] == aCannonMax) {
			// shift (or remove first) fire out of vec

			int k = 0;

			while (((AnimatedSprite) effectList2.elementAt(k)).direction != aNum && k < effectList2.size()) {
				k++;
			}

			fire = (AnimatedSprite) effectList2.elementAt(k);

			// free gridCell
			collisionGrid[fire.tileY][fire.tileX] = 0;

			// Removing and re-adding moves the recycled fire to the end of the list, so the next
			// recycle picks this owner's next-oldest fire.
			effectList2.removeElementAt(k);

			// start animation at end

			fire.setPosition(aPixelX, aPixelY);

			new StringBuffer().append("Game.addFireToVecFires() max reached pixX: ").append(fire.x).append(" pixY: ").append(fire.y)
					.append(" tileX: ").append(fire.tileX).append(" tileY: ").append(fire.tileY).toString();

			effectList2.addElement(fire);

			// mark gridCell
			collisionGrid[fire.tileY][fire.tileX] = 81;

		}
		else {
			fire = new AnimatedSprite(this, aPixelX, aPixelY);

			fire.direction = aNum;
			effectList2.addElement(fire);

			cannonCounts[aNum] += 1;

			// mark gridCell
			collisionGrid[fire.tileY][fire.tileX] = 81;
		}

	}

	/**
	 * Stores aCount as accruedCost and sets bonusActive from aIsMarket; a positive count sets
	 * bonusAwarded, which this method never clears. For a count of 0 or more, separator becomes
	 * its decimal text and startTime is reset. The frame counter is then copied into debugCounter
	 * and restarted; a negative count skips all of this.
	 */
	public final void startRound(int aCount, boolean aIsMarket) {


		accruedCost = aCount;


		if (aCount > 0) {
			bonusAwarded = true;
		}

		bonusActive = aIsMarket;


		if (aCount >= 0) {
			separator = new Integer(accruedCost).toString();

			startTime = System.currentTimeMillis();

			debugCounter = fpsCounter;
			fpsCounter = 0;

		}
	}

}
