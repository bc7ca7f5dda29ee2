/*
 * Shows a short splash screen, then hosts the static in-game menus: item shop, status, skills,
 * food use, equipment, save/load and volume screens. At startup the canvas decrypts a bundled blob
 * with standard RC4, keyed by a SHA-1 digest, and checks its SHA-1 tag. It splits the result into
 * twenty numeric strings and a logo image, and shows the logo while run() counts time. After that,
 * unlockLevel rises, so currentTime, getResource and currentDisplayable stop returning
 * placeholders, and control passes to the MIDlet. The menus share static state (inventories, the
 * item table, currentList with listRow and listCursor, and the loaded MapImages); each draw method
 * paints, handles one action code per call (999 meaning no input) and returns a code telling its
 * caller whether to stay or leave.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The instance drives the splash phase through paint and run; the static members hold the menu
 * logic and are called without an instance.
 */
public final class MoonBoxCanvas extends Canvas implements Runnable {
	/**
	 * Index of the next stringTable entry that paint() transforms; it stops at 20, so this
	 * instance transforms each entry at most once.
	 */
	private int decodeIndex = 0;
	/**
	 * Target frame time in milliseconds. It is also the amount run() adds to elapsedTime per shown
	 * frame, however long the frame really took.
	 */
	private int frameDelay;
	/**
	 * With frameDelay 64, reaching 2048 takes 32 shown frames, about two seconds of splash.
	 */
	private long maxRunTime;
	/**
	 * Splash time counted by run(). It is static because the static verifyCheck methods subtract
	 * it from the hashes they compare.
	 */
	private static long elapsedTime;
	/**
	 * Set by the MIDlet constructor and needed by currentDisplayable, by the exit path in
	 * loadImage and by startGame.
	 */
	private static MIDlet midlet;
	private Image logoImage;
	/**
	 * Required value of the blob's first byte; decrypt rejects any blob that starts with another
	 * value.
	 */
	private byte magicByte = 2;
	/**
	 * RC4 permutation, rebuilt by rc4Init and advanced by rc4Crypt together with rc4I and rc4J.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining registers A to E, set by sha1Init and added to after every 64-byte block.
	 */
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	/**
	 * Counts message bits already hashed: sha1Block adds 512 per block and sha1Finish adds eight
	 * per buffered byte.
	 */
	private long byteCount;
	/**
	 * Bytes waiting in blockBuffer for a full 64-byte block; between calls it is 0 to 63.
	 */
	private int bufferLength;
	/**
	 * Both buffers are allocated by sha1Init and set to null by sha1Finish, so sha1Init must run
	 * before each new hash.
	 */
	private byte[] blockBuffer;
	private int[] wordBuffer;
	/**
	 * Stays 0 until run() finishes the splash and calls enable(). While it is below 1, currentTime
	 * returns 0, getResource and currentDisplayable return null, and paint keeps drawing the
	 * splash.
	 */
	private static int unlockLevel = 0;
	/**
	 * Fixed comparison values. verifyCheck4, verifyCheck10 and verifyCheck15 each compare the
	 * field with their number against hashString of the stringTable entry with that number, minus
	 * elapsedTime.
	 */
	private static int checkValue0 = -1340881207;
	private static long checkValue1 = -664336614;
	private static int checkValue2 = -598366446;
	private static long checkValue3 = -126577053;
	private static int checkValue4 = -108681091;
	private static long checkValue5 = -118880052;
	private static int checkValue6 = 337966546;
	private static long checkValue7 = 19526;
	private static int checkValue8 = -598366446;
	private static long checkValue9 = 19526;
	private static int checkValue10 = 2041371898;
	private static long checkValue11 = 19526;
	private static int checkValue12 = -93731927;
	private static long checkValue13 = 1760009450;
	private static int checkValue14 = 19526;
	private static long checkValue15 = 19526;
	private static int checkValue16 = 466154551;
	private static long checkValue17 = 987902690;
	private static int checkValue18 = 1181748058;
	private static long checkValue19 = -624049017;
	/**
	 * Filled by loadImage with the decimal text of the blob's first twenty 32-bit big-endian
	 * words; paint then passes each entry once through decode().
	 */
	private static String[] stringTable = new String[20];
	/**
	 * Holds the raw blob read by the static initializer. loadImage replaces it with the decrypted
	 * payload and then sets it to null.
	 */
	private static byte[] resourceData = new byte[1083];
	public static byte[] keyCodes;
	/**
	 * 14 and 15 are the two choice menus. 16 and 18 list goods for sale from eatIds and clothIds;
	 * 17 and 19 list owned items to sell back at half price.
	 */
	public static int shopState;
	/**
	 * Equipment screen mode: 0 browses the three worn slots, 1 picks a replacement from the
	 * inventory grid.
	 */
	public static int clothMode = 0;
	/**
	 * Shared image sheets. Each screen loads the ones it needs on its first frame, and
	 * releaseImages frees them all.
	 */
	public static MapImage bgImage;
	public static MapImage extraImageA;
	public static MapImage extraImageB;
	public static MapImage skillIcons;
	public static MapImage panelImage;
	public static MapImage frameImage;
	public static MapImage digitImage;
	public static MapImage digitImageAlt;
	public static MapImage itemImage;
	public static MapImage tileImage;
	/**
	 * Selected skill index for each player, kept across visits to the skill screen until
	 * resetSkillSelection.
	 */
	public static int[] skillSelection = { 0, 0 };
	/**
	 * Item table read from item.txt, indexed by item id.
	 */
	public static ItemDescription[] items;
	public static int[] itemUsage;
	/**
	 * Rows of the list on show: column 0 holds an item id (an eatInventory row index on the food
	 * screen), column 1 a quantity. It is null when there is nothing to list.
	 */
	public static int[][] currentList;
	/**
	 * Set by enterScreen so that drawScreen loads a screen's images on its first frame and not
	 * again on later frames.
	 */
	public static boolean needsReload = false;
	/**
	 * Shop trade prompt: while it is open, left and right set confirmChoice, where 0 is yes and 1
	 * is no.
	 */
	public static boolean confirmDialog = false;
	public static int confirmChoice = 0;
	/**
	 * Player whose stats the status, food and equipment screens show.
	 */
	public static int selectedPlayer = 0;
	public static int screenMode;
	public static int skillPlayer;
	/**
	 * Absolute index of the highlighted row. listCursor is its position inside the visible part,
	 * so the first visible row is listRow - listCursor. Grid screens use listCursor as the cell
	 * index instead.
	 */
	public static int listRow;
	public static int listCursor;
	/**
	 * Food screen phase: 0 picks an item, 1 picks which player (eatTarget) receives it.
	 */
	public static int eatPhase = 0;
	public static int eatTarget = 0;
	/**
	 * Attack and defence totals shown as a preview by the equipment picker, filled by updateBonus.
	 */
	public static int[] bonusTotals = { 0, 0 };
	/**
	 * Set when a food use is settled; drawEat applies the item's effects at the end of the same
	 * call and clears it.
	 */
	public static boolean actionPending = false;
	/**
	 * Rows of [item id, count]: 30 food rows and 50 equipment rows. Id -1 marks a row that
	 * loadItems has not assigned.
	 */
	public static int[][] eatInventory;
	public static int[][] clothInventory;
	/**
	 * Bar sprite layout: source x, source y, block width, block height and full bar width in
	 * pixels. Bar n takes its source y from barLayout[1] + n * barLayout[3].
	 */
	public static int[] barLayout = { 72, 0, 10, 5, 134 };
	/**
	 * Ids sold in food shop 16. Its length, 17, is also subtracted from ids to find icons on the
	 * tool sheet and rows in clothInventory.
	 */
	public static int[] eatIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
			13, 14, 15, 16 };
	/**
	 * Ids sold in equipment shop 18.
	 */
	public static int[] clothIds = { 17, 18, 19, 20, 21, 27, 28, 29, 30, 31, 32,
			33, 34, 35, 36 };
	public static String[][] skillNames;
	public static String[][][] skillDescriptions;
	/**
	 * Per player and per skill, columns 0 to 2 are read as effect type, energy cost and amount.
	 */
	public static int[][][] skillData;
	/**
	 * Skills unlocked per player; loadSkillTable resets both to 1.
	 */
	public static int[] skillCounts = { 1, 1 };
	/**
	 * Status-screen key sequence: '*' starts recording into cheatKeys at cheatIndex, '#' checks
	 * it.
	 */
	public static boolean cheatRecording = false;
	public static int[] cheatKeys = new int[4];
	public static int cheatIndex = 0;

	// Encrypted splash data, decoded in loadImage()
	static {
		// Reads the blob in a single read() call. Any exception leaves the array as allocated, and
		// decrypt later rejects it.
		try {
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(resourceData);
			in.close();
		} catch (Exception ex) {
		}
	}

	public MoonBoxCanvas() {
	}

	/**
	 * Must run before any screen. The loops mark every row free with id -1 before loadItems
	 * assigns ids, so they have to come first; loadSkillTable then builds the skill arrays.
	 */
	public static final void initTables() {
		keyCodes = (new byte[] { 0, 1, 2, 3, 5, 6, 7, 8 });
		eatInventory = new int[30][2];
		clothInventory = new int[50][2];
		for (int i = 0; i < eatInventory.length; i++) {
			eatInventory[i][0] = -1;
			eatInventory[i][1] = 0;
		}
		for (int i = 0; i < clothInventory.length; i++) {
			clothInventory[i][0] = -1;
			clothInventory[i][1] = 0;
		}
		loadItems();
		loadSkillTable();
	}

	/**
	 * Puts both players' skill cursors back on skill 0 and the stat view back on player 0.
	 */
	public static final void resetSkillSelection() {
		for (int i = 0; i < skillSelection.length; i++) {
			skillSelection[i] = 0;
		}
		selectedPlayer = 0;
	}

	/**
	 * Unloads every shared sheet that is loaded and nulls it, so the next screen's reload starts
	 * from nothing. Sheets that are already null are skipped.
	 */
	public static final void releaseImages() {
		ScreenUtil.log("MoonBox.uninstall()");
		if (bgImage != null) {
			bgImage.unload();
			bgImage = null;
		}
		if (frameImage != null) {
			frameImage.unload();
			frameImage = null;
		}
		if (panelImage != null) {
			panelImage.unload();
			panelImage = null;
		}
		if (digitImage != null) {
			digitImage.unload();
			digitImage = null;
		}
		if (itemImage != null) {
			itemImage.unload();
			itemImage = null;
		}
		if (extraImageA != null) {
			extraImageA.unload();
			extraImageA = null;
		}
		if (extraImageB != null) {
			extraImageB.unload();
			extraImageB = null;
		}
		if (skillIcons != null) {
			skillIcons.unload();
			skillIcons = null;
		}
		if (tileImage != null) {
			tileImage.unload();
			tileImage = null;
		}
		if (digitImageAlt != null) {
			digitImageAlt.unload();
			digitImageAlt = null;
		}
	}

	/**
	 * Switches drawScreen to a new mode. Images are released now and reloaded on that mode's first
	 * frame, and the cursors, clothMode and both player selections go back to 0.
	 */
	public static final void enterScreen(int screen) {
		needsReload = true;
		releaseImages();
		screenMode = screen;
		clothMode = 0;
		listRow = 0;
		listCursor = 0;
		selectedPlayer = 0;
		skillPlayer = 0;
	}

	/**
	 * Clears every count but keeps the ids, then gives one each of the first three food rows. It
	 * needs loadItems to have created itemUsage.
	 */
	public static final void resetInventory() {
		for (int i = 0; i < eatInventory.length; i++) {
			eatInventory[i][1] = 0;
		}
		for (int i = 0; i < clothInventory.length; i++) {
			clothInventory[i][1] = 0;
		}
		eatInventory[0][1] = 1;
		eatInventory[1][1] = 1;
		eatInventory[2][1] = 1;
		itemUsage[0] = 1;
		itemUsage[1] = 1;
		itemUsage[2] = 1;
	}

	/**
	 * Frees the five sheets the shop draws with; the other shared sheets stay loaded.
	 */
	public static final void releaseShopImages() {
		ScreenUtil.log(" Games.uniShopPic()");
		if (frameImage != null) {
			frameImage.unload();
			frameImage = null;
		}
		if (bgImage != null) {
			bgImage.unload();
			bgImage = null;
		}
		if (panelImage != null) {
			panelImage.unload();
			panelImage = null;
		}
		if (digitImage != null) {
			digitImage.unload();
			digitImage = null;
		}
		if (itemImage != null) {
			itemImage.unload();
			itemImage = null;
		}
	}

	/**
	 * Resets the prompt and cursors, then prepares the given state. Menu states reload their
	 * sheets; list states swap in the item sheet and build currentList with every quantity at 0.
	 */
	public static final void initShop(int state) {
		ScreenUtil
				.log("InitShop---------------------- =" + state);
		try {
			shopState = state;
			confirmDialog = false;
			confirmChoice = 0;
			listRow = 0;
			listCursor = 0;
			switch (shopState) {
			case 14:
			case 15:
				// List states load only itemImage and draw with the frame, title, panel and digit
				// sheets loaded here.
				releaseShopImages();
				frameImage = new MapImage("/kuang2.png");
				bgImage = new MapImage("/gmenu.png");
				panelImage = new MapImage("/bj.png");
				digitImage = new MapImage("/shuzi0.png");
				break;
			case 16:
				if (itemImage != null) {
					itemImage.unload();
					itemImage = null;
				}
				itemImage = new MapImage("/eat.png");
				// Buy list: every id in eatIds, with nothing chosen yet.
				currentList = new int[eatIds.length][2];
				for (int index = 0; index < eatIds.length; index++) {
					currentList[index][0] = eatIds[index];
					currentList[index][1] = 0;
				}
				break;
			case 17:
				if (itemImage != null) {
					itemImage.unload();
					itemImage = null;
				}
				itemImage = new MapImage("/eat.png");
				// The sell list counts owned rows first so that currentList has exactly that many
				// rows. With none owned it stays null, and the second loop never reaches a row.
				int count = 0;
				for (int j = 0; j < eatInventory.length; j++) {
					if (eatInventory[j][1] > 0) {
						count++;
					}
				}
				if (count > 0) {
					currentList = new int[count][2];
				} else {
					currentList = null;
				}
				int row = 0;
				for (int k = 0; k < eatInventory.length; k++) {
					if (eatInventory[k][1] > 0) {
						currentList[row][0] = eatInventory[k][0];
						currentList[row][1] = 0;
						row++;
					}
				}
				break;
			case 18:
				if (itemImage != null) {
					itemImage.unload();
					itemImage = null;
				}
				itemImage = new MapImage("/tool.png");
				currentList = new int[clothIds.length][2];
				for (int index = 0; index < clothIds.length; index++) {
					currentList[index][0] = clothIds[index];
					currentList[index][1] = 0;
				}
				break;
			case 19:
				if (itemImage != null) {
					itemImage.unload();
					itemImage = null;
				}
				itemImage = new MapImage("/tool.png");
				int toolCount = 0;
				for (int j = 0; j < clothInventory.length; j++) {
					// Selling equipment also skips rows whose id is unassigned or lies past the
					// item table.
					if (clothInventory[j][0] >= 0
							&& clothInventory[j][0] < items.length
							&& clothInventory[j][1] > 0) {
						toolCount++;
					}
				}
				if (toolCount > 0) {
					currentList = new int[toolCount][2];
				} else {
					currentList = null;
				}
				int toolRow = 0;
				for (int k = 0; k < clothInventory.length; k++) {
					if (clothInventory[k][0] >= 0
							&& clothInventory[k][0] < items.length
							&& clothInventory[k][1] > 0) {
						currentList[toolRow][0] = clothInventory[k][0];
						currentList[toolRow][1] = 0;
						toolRow++;
					}
				}
				break;
			default:
				break;
			}
			clothMode = 0;
			selectedPlayer = 0;
			skillPlayer = 0;
		} catch (Exception ex) {
			ScreenUtil.log("Start MoonBox InitShop ERROR ");
		}
	}

	/**
	 * Paints the current shop state and applies one action. Returns 1 to leave (back key or a
	 * completed trade) and -1 to stay; states outside 14 to 19 return -1 at once.
	 */
	public static final int drawShop(Player player, int action) {
		try {
			GameCanvas.softKeys = 13;
			switch (shopState) {
			case 14:
			case 15:
				// The menu box is 82 pixels high and centred on screen; its marker sits at x
				// offset 16 or 78 for the two options.
				ScreenUtil.drawSprite(
						frameImage,
						(GameCanvas.screenWidth - frameImage.getWidth()) / 2,
						(GameCanvas.screenHeight - 82) / 2, 0, 0,
						frameImage.getWidth(), 82);
				ScreenUtil.drawSprite(
						frameImage,
						(GameCanvas.screenWidth - frameImage.getWidth()) / 2
								+ (listCursor == 0 ? 16 : 78),
						(GameCanvas.screenHeight - 82) / 2 + 33, 1, 82, 15, 15);
				ScreenUtil.drawSprite(frameImage,
						(GameCanvas.screenWidth - frameImage.getWidth()) / 2
								+ 34, (GameCanvas.screenHeight - 82) / 2 + 35,
						16, 82, 26, 13);
				ScreenUtil.drawSprite(frameImage,
						(GameCanvas.screenWidth - frameImage.getWidth()) / 2
								+ 97, (GameCanvas.screenHeight - 82) / 2 + 35,
						42, 82, 26, 13);
				// Action codes used throughout: 1/50 up, 2/56 down, 3/52 left, 4/54 right, 5/6/53
				// confirm, 7 back. 50 to 56 are the keypad digit key codes.
				if (action != 999) {
					switch (action) {
					case 3:
					case 52:
						listCursor = 0;
						return -1;
					case 4:
					case 54:
						listCursor = 1;
						return -1;
					case 5:
					case 6:
					case 53:
						// Menu 14 opens the food lists and menu 15 the equipment lists; option 0
						// buys and option 1 sells.
						if (shopState == 14) {
							if (listCursor == 0) {
								initShop(16);
							} else {
								initShop(17);
							}
						} else if (listCursor == 0) {
							initShop(18);
						} else {
							initShop(19);
						}
						return -1;
					case 7:
						return 1;
					default:
						return -1;
					}
				}
				return -1;
			case 16:
			case 17:
			case 18:
			case 19:
				ScreenUtil.log("q1");
				// Odd states sell, and selling pays half, so the prices shown and the money paid
				// are divided by 2.
				int divisor = 1;
				if (shopState == 17 || shopState == 19) {
					divisor = 2;
				}
				// Header strip: two 67-pixel caps with 10-pixel tiles between them. (width - 134)
				// / 10 + 1 tiles cover the gap, e.g. 11 tiles on a 240-pixel screen.
				ScreenUtil.drawSprite(bgImage, 0, 0, 0, 0, 67, 36);
				for (int col = 0; col < (GameCanvas.screenWidth - 134) / 10 + 1; col++) {
					ScreenUtil.drawSprite(bgImage, 67 + col * 10, 0, 134, 0, 10,
							36);
				}
				ScreenUtil.drawSprite(bgImage, GameCanvas.screenWidth - 67, 0,
						67, 0, 67, 36);
				// Title row on the sheet: even (buy) states use y 58, odd (sell) states y 80.
				ScreenUtil.drawSprite(bgImage,
						(GameCanvas.screenWidth - 57) / 2, 7, 114,
						58 + shopState % 2 * 22, 57, 22);
				FightGame.drawPanel(panelImage, 0, 36, GameCanvas.screenWidth,
						GameCanvas.screenHeight - 31, 9791550);
				FightGame.drawPanel(panelImage, 0, 67, GameCanvas.screenWidth,
						GameCanvas.screenHeight - 67, 9791550);
				ScreenUtil.drawSprite(panelImage, 20, 72, 24, 0, 24, 12);
				ScreenUtil.drawSprite(panelImage, 72, 72, 24, 12, 24, 12);
				ScreenUtil.drawSprite(panelImage, 124, 72, 24, 24, 24, 12);
				// Column heading row: y 36 for buy states, 48 for sell states.
				ScreenUtil.drawSprite(panelImage, 173, 72, 24,
						36 + shopState % 2 * 12, 24, 12);
				int totalCost = 0;
				ScreenUtil.drawSprite(panelImage, 44, 45, 24, 60, 24, 12);
				ScreenUtil.drawNumber(panelImage, player.money, 72, 47, 48, 58,
						6, 9);
				FightGame.drawBox(panelImage, 130, 40, 85, 21, 0);
				int visibleCount = 0;
				// With an empty sell list currentList is null, and only the frame, money and
				// header are drawn.
				if (currentList != null) {
					visibleCount = Math.min(currentList.length, 4);
					totalCost = 0;
					// Full price of everything chosen, e.g. 3 of an item costing 30 gives 90; sell
					// states show and pay 90 / 2 = 45.
					for (int k = 0; k < currentList.length; k++) {
						if (currentList[k][1] > 0) {
							totalCost += items[currentList[k][0]].cost
									* currentList[k][1];
						}
					}
					ScreenUtil.drawSprite(panelImage, 151, 47, 48,
							shopState % 2 == 0 ? 45 : 39, 7, 6);
					ScreenUtil.drawNumber(panelImage, totalCost / divisor, 162,
							47, 48, 58, 6, 9);
					// Slot s shows row listRow - listCursor + s, so with listRow 5 and listCursor
					// 3 the four slots hold rows 2 to 5.
					for (int slot = 0; slot < visibleCount; slot++) {
						ScreenUtil.fillRect(18, 90 + slot * 36, 28, 28,
								5654073);
						int borderColor = 16777215;
						if (listCursor == slot) {
							borderColor = 0;
						}
						ScreenUtil.fillRect(19, 91 + slot * 36, 26, 26,
								borderColor);
						ScreenUtil.fillRect(20, 90 + slot * 36 + 2, 24, 24,
								5654073);
						// The tool sheet starts at item eatIds.length. In states 18 and 19
						// (shopState / 2 == 9) the id is shifted, e.g. id 20 gives x = (20 - 17) *
						// 24 = 72.
						ScreenUtil.drawSprite(
								itemImage,
								20,
								90 + slot * 36 + 2,
								(currentList[listRow - listCursor + slot][0] - eatIds.length
										* (shopState / 2 == 9 ? 1 : 0)) * 24,
								0, 24, 24);
						if (listCursor == slot) {
							FightGame
									.drawBox(panelImage, 165, 92 + slot * 36,
											45, 21, 0);
						} else {
							ScreenUtil.fillRect(169, 97 + slot * 36 + 0, 1, 11,
									0);
							ScreenUtil.fillRect(170, 97 + slot * 36 + 0, 36, 1,
									0);
							ScreenUtil.fillRect(169, 97 + slot * 36 + 0, 1, 11,
									0);
							ScreenUtil.fillRect(169, 109 + slot * 36 + 0, 38,
									1, 16777215);
						}
						ScreenUtil.drawNumber(panelImage,
								items[currentList[listRow - listCursor + slot][0]].cost
										/ divisor, 78, 99 + slot * 36 + 0, 48,
								58, 6, 9);
						// The owned count is read from the first inventory row with the same id,
						// or stays 0 if no row matches.
						int ownedCount = 0;
						if (shopState == 16 || shopState == 17) {
							for (int k = 0; k < eatInventory.length; k++) {
								if (eatInventory[k][0] == currentList[listRow
										- listCursor + slot][0]) {
									ownedCount = eatInventory[k][1];
									break;
								}
							}
						} else {
							for (int k = 0; k < clothInventory.length; k++) {
								if (clothInventory[k][0] == currentList[listRow
										- listCursor + slot][0]) {
									ownedCount = clothInventory[k][1];
									break;
								}
							}
						}
						ScreenUtil.drawNumber(panelImage, ownedCount, 132,
								99 + slot * 36 + 0, 48, 58, 6, 9);
						if (listCursor == slot) {
							ScreenUtil.drawDirectionMark(172, 100 + slot * 36
									+ 0, 0, 3355443);
							ScreenUtil.drawDirectionMark(199, 100 + slot * 36
									+ 0, 1, 3355443);
						}
						ScreenUtil.drawNumber(panelImage, currentList[listRow
								- listCursor + slot][1], 183, 99 + slot * 36
								+ 0, 48, 58, 6, 9);
					}
					// The scroll thumb moves visibleCount * 36 / length pixels per row, e.g. 4 *
					// 36 / 8 = 18 pixels for an 8-row list.
					if (currentList.length > 4) {
						FightGame.drawBox(panelImage, 219, 91, 13, 145, 0);
						ScreenUtil.drawSprite(panelImage, 219, 91 + listRow
								* (visibleCount * 36 / currentList.length), 114,
								52, 13, 17);
					}
					ScreenUtil.fillRect((GameCanvas.screenWidth - 173) / 2 + 2
							- 10, 226, 191, 78, 10382340);
					ScreenUtil.fillRect((GameCanvas.screenWidth - 173) / 2 + 3
							- 10, 227, 189, 76, 0);
					// The text box always describes the item at listRow, the highlighted one.
					for (int k = 0; k < items[currentList[listRow][0]].lines.length; k++) {
						ScreenUtil
								.drawText(
										16777215,
										items[currentList[listRow][0]].lines[k],
										(GameCanvas.screenWidth - 173) / 2 + 5
												- 10,
										211 + k * ScreenUtil.fontHeight + 19,
										20);
					}
					// The prompt is drawn over the list; its marker sits at x offset 19 for yes or
					// 91 for no.
					if (confirmDialog) {
						ScreenUtil.drawSprite(frameImage,
								(GameCanvas.screenWidth - frameImage.getWidth())
										/ 2,
								(GameCanvas.screenHeight - 82) / 2, 0, 0,
								frameImage.getWidth(), 82);
						ScreenUtil.drawText(16777215, "是否交易",
								GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight / 2 - 10, 33);
						ScreenUtil
								.drawText(
										16777215,
										"是",
										(GameCanvas.screenWidth - frameImage
												.getWidth()) / 2 + 50,
										GameCanvas.screenHeight / 2 + 20, 33);
						ScreenUtil
								.drawText(
										16777215,
										"否",
										(GameCanvas.screenWidth - frameImage
												.getWidth()) / 2 + 113,
										GameCanvas.screenHeight / 2 + 20, 33);
						ScreenUtil
								.drawSprite(
										frameImage,
										(GameCanvas.screenWidth - frameImage
												.getWidth())
												/ 2
												+ (confirmChoice == 0 ? 19 : 91),
										GameCanvas.screenHeight / 2 + 2, 1,
										82, 15, 15);
					}
				}
				if (action != 999) {
					switch (action) {
					case 1:
					case 50:
						if (!confirmDialog) {
							// Up moves both the row and the on-screen slot, each stopping at 0.
							// While the prompt is open, list movement is ignored.
							listRow = Math.max(0, listRow - 1);
							listCursor = Math.max(0, listCursor - 1);
						}
						return -1;
					case 2:
					case 56:
						if (!confirmDialog) {
							// Down stops at the last row. The slot stops at the last visible one,
							// so further presses scroll the list under it.
							listRow = Math.min(currentList.length - 1,
									listRow + 1);
							listCursor = Math.min(visibleCount - 1,
									listCursor + 1);
						}
						return -1;
					case 3:
					case 52:
						if (confirmDialog) {
							confirmChoice = 0;
						} else {
							// Left lowers the chosen quantity, never below 0; while the prompt is
							// open it selects yes instead.
							currentList[listRow][1] = Math.max(0,
									currentList[listRow][1] - 1);
						}
						return -1;
					case 4:
					case 54:
						if (confirmDialog) {
							confirmChoice = 1;
							return -1;
						}
						switch (shopState) {
						case 16: {
							int owned = 0;
							for (int k = 0; k < eatInventory.length; k++) {
								if (eatInventory[k][0] == currentList[listRow][0]) {
									owned = eatInventory[k][1];
									break;
								}
							}
							int affordable;
							// A unit is added only if the money left after the current total still
							// covers one more, and the player never holds more than 99. E.g. money
							// 100, total 80 and cost 30 give (100 - 80) / 30 = 0, so nothing is
							// added.
							if ((affordable = (player.money - totalCost)
									/ items[currentList[listRow][0]].cost) > 0) {
								currentList[listRow][1] = Math.min(
										99 - owned,
										currentList[listRow][1] + 1);
							}
							return -1;
						}
						case 17: {
							int owned = 0;
							for (int k = 0; k < eatInventory.length; k++) {
								if (eatInventory[k][0] == currentList[listRow][0]) {
									owned = eatInventory[k][1];
									break;
								}
							}
							// When selling, the quantity cannot exceed the owned count.
							currentList[listRow][1] = Math.min(owned,
									currentList[listRow][1] + 1);
							return -1;
						}
						case 18: {
							int owned = 0;
							for (int k = 0; k < clothInventory.length; k++) {
								if (clothInventory[k][0] == currentList[listRow][0]) {
									owned = clothInventory[k][1];
									break;
								}
							}
							int affordable;
							if ((affordable = (player.money - totalCost)
									/ items[currentList[listRow][0]].cost) > 0) {
								currentList[listRow][1] = Math.min(
										99 - owned,
										currentList[listRow][1] + 1);
							}
							return -1;
						}
						case 19: {
							int owned = 0;
							for (int k = 0; k < clothInventory.length; k++) {
								if (clothInventory[k][0] == currentList[listRow][0]) {
									owned = clothInventory[k][1];
									break;
								}
							}
							currentList[listRow][1] = Math.min(owned,
									currentList[listRow][1] + 1);
							return -1;
						}
						default:
							return -1;
						}
					case 5:
					case 6:
					case 53:
						switch (shopState) {
						case 16:
							// The first confirm with something chosen opens the prompt; with
							// nothing chosen and the prompt closed, confirm does nothing.
							if (!confirmDialog && totalCost != 0) {
								confirmDialog = true;
								return -1;
							}
							if (confirmDialog) {
								// Yes adds each chosen quantity to every inventory row with that
								// id, charges the total and leaves the shop. No closes the prompt
								// and keeps the chosen quantities.
								switch (confirmChoice) {
								case 0:
									for (int row = 0; row < currentList.length; row++) {
										for (int k = 0; k < eatInventory.length; k++) {
											if (eatInventory[k][0] == currentList[row][0]) {
												eatInventory[k][1] += currentList[row][1];
											}
										}
									}
									player.money -= totalCost;
									return 1;
								case 1:
									confirmDialog = false;
									confirmChoice = 0;
									return -1;
								default:
									return -1;
								}
							}
							return -1;
						case 17:
							if (!confirmDialog && totalCost != 0) {
								confirmDialog = true;
								return -1;
							}
							if (confirmDialog) {
								switch (confirmChoice) {
								case 0:
									for (int row = 0; row < currentList.length; row++) {
										for (int k = 0; k < eatInventory.length; k++) {
											if (eatInventory[k][0] == currentList[row][0]) {
												// Selling removes the counts and pays half the
												// total, rounded down by integer division.
												eatInventory[k][1] -= currentList[row][1];
											}
										}
									}
									player.money += totalCost / divisor;
									return 1;
								case 1:
									confirmDialog = false;
									confirmChoice = 0;
									return -1;
								default:
									return -1;
								}
							}
							return -1;
						case 18:
							if (!confirmDialog && totalCost != 0) {
								confirmDialog = true;
								return -1;
							}
							if (confirmDialog) {
								switch (confirmChoice) {
								case 0:
									for (int row = 0; row < currentList.length; row++) {
										for (int k = 0; k < clothInventory.length; k++) {
											if (clothInventory[k][0] == currentList[row][0]) {
												clothInventory[k][1] += currentList[row][1];
											}
										}
									}
									player.money -= totalCost;
									return 1;
								case 1:
									confirmDialog = false;
									confirmChoice = 0;
									return -1;
								default:
									return -1;
								}
							}
							return -1;
						case 19:
							if (!confirmDialog && totalCost != 0) {
								confirmDialog = true;
								return -1;
							}
							if (confirmDialog) {
								switch (confirmChoice) {
								case 0:
									for (int row = 0; row < currentList.length; row++) {
										for (int k = 0; k < clothInventory.length; k++) {
											if (clothInventory[k][0] == currentList[row][0]) {
												clothInventory[k][1] -= currentList[row][1];
											}
										}
									}
									player.money += totalCost / divisor;
									return 1;
								case 1:
									confirmDialog = false;
									confirmChoice = 0;
									return -1;
								default:
									return -1;
								}
							}
							return -1;
						default:
							return -1;
						}
					case 7:
						return 1;
					default:
						return -1;
					}
				}
				return -1;
			default:
				return -1;
			}
		} catch (Exception ex) {
			ScreenUtil.log("DrawShop Error: shopState=" + shopState);
			ScreenUtil.logInt(ScreenUtil.counter);
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Dispatches on screenMode, loading sheets on the first frame after enterScreen, and maps each
	 * sub-screen's result to its own code. 1 leaves, -1 stays, 3 means a save slot was chosen for
	 * loading, and mode 8 returns 2 after filling the screen.
	 */
	public static final int drawScreen(Player[] players, int action) {
		try {
			switch (screenMode) {
			case 0:
				if (needsReload) {
					needsReload = false;
					bgImage = new MapImage("/bj.png");
				}
				GameCanvas.softKeys = 93;
				FightGame.drawPanel(bgImage, 0, 36, GameCanvas.screenWidth, 60,
						9791550);
				FightGame.drawPanel(bgImage, 0, 96, GameCanvas.screenWidth,
						GameCanvas.screenHeight - 96, 9791550);
				ScreenUtil.fillRect(20, 46, 33, 33, 0);
				ScreenUtil.drawSprite(bgImage, 21, 47, 142, 0, 32, 32);
				ScreenUtil.drawSprite(bgImage, 70, 47, 127, 51, 32, 19);
				ScreenUtil.drawSprite(bgImage, 68, 71, 0, 60, 24, 12);
				ScreenUtil.drawNumber(bgImage, players[0].level + 1, 100, 73,
						48, 58, 6, 9);
				ScreenUtil.drawSprite(bgImage, 130, 61, 24, 60, 24, 12);
				ScreenUtil.drawNumber(bgImage, players[0].money, 158, 62, 48,
						58, 6, 9);
				// Five bars: blood and energy out of their maxima, attack and defence out of a
				// fixed 999, and experience toward the next level.
				int[][] stats = {
						{ players[selectedPlayer].curBlood,
								players[selectedPlayer].maxBlood },
						{ players[selectedPlayer].curEnergy,
								players[selectedPlayer].maxEnergy },
						{ players[selectedPlayer].totalAttack, 999 },
						{ players[selectedPlayer].totalDefence, 999 },
						{ players[selectedPlayer].exp,
								players[selectedPlayer].expToNext } };
				// Rows are 35 pixels apart. Each bar is a left cap, five 24-pixel middle pieces
				// and a right cap, with its label above.
				for (int row = 0; row < 5; row++) {
					ScreenUtil.drawSprite(bgImage, 42, 130 + 35 * row, 57, 37,
							20, 13);
					for (int col = 0; col < 5; col++) {
						ScreenUtil.drawSprite(bgImage, 60 + col * 24,
								130 + 35 * row, 77, 37, 24, 13);
					}
					ScreenUtil.drawSprite(bgImage, 172, 130 + 35 * row, 77, 37,
							27, 13);
					ScreenUtil.drawSprite(bgImage, 50, 118 + 35 * row, 0,
							12 * row, 24, 12);
					// Bar length in pixels is value * barLayout[4] / max. For 30 of 120 that is
					// 33 pixels: three 10-pixel blocks plus a 3-pixel partial block.
					int filled = stats[row][0] * barLayout[4] / stats[row][1];
					for (int block = 0; block < filled / barLayout[2]; block++) {
						ScreenUtil.drawSprite(bgImage, 61 + block
								* barLayout[2], 134 + 35 * row,
								barLayout[0], barLayout[1] + barLayout[3]
										* row, barLayout[2], barLayout[3]);
					}
					// Partial block: filled % 10 pixels wide, placed after the whole blocks.
					ScreenUtil.drawSprite(bgImage, 61 + filled / barLayout[2]
							* barLayout[2], 134 + 35 * row, barLayout[0],
							barLayout[1] + barLayout[3] * row, filled
									% barLayout[2], barLayout[3]);
					ScreenUtil.drawNumber(bgImage, stats[row][0], 150,
							121 + 35 * row, 48, 58, 6, 9);
					ScreenUtil.drawSprite(bgImage, 168, 120 + 35 * row, 108,
							57, 6, 11);
					ScreenUtil.drawNumber(bgImage, stats[row][1], 174,
							121 + 35 * row, 48, 58, 6, 9);
				}
				if (action != 999) {
					switch (action) {
					case 3:
					case 52:
					case 4:
					case 54:
						// Left or right flips the shown player, but only when player 1 is active.
						if (players[1].active) {
							if (selectedPlayer == 0) {
								selectedPlayer = 1;
							} else {
								selectedPlayer = 0;
							}
						}
						break;
					case 7:
						return 1;
					case 35:
						// '#' ends a key sequence started with '*'
						if (cheatRecording) {
							cheatRecording = false;
							// Matches only when the four recorded keys equal expected in order. A
							// shorter sequence leaves -1 in the unused slots and cannot match.
							boolean found = true;
							int[] expected = { 54, 51, 53, 57 };
							for (int k = 0; k < cheatKeys.length; k++) {
								if (expected[k] != cheatKeys[k]) {
									found = false;
									break;
								}
							}
							if (found) {
								players[0].toggle(0);
							}
						}
						break;
					case 42:
						// '*' starts recording with all four slots cleared, discarding any earlier
						// partial sequence.
						cheatRecording = true;
						for (int k = 0; k < cheatKeys.length; k++) {
							cheatKeys[k] = -1;
						}
						cheatIndex = 0;
						break;
					default:
						break;
					}
					// Every other action while recording is stored in order and still has its
					// normal effect. A fifth key ends recording without a match, so a later '#'
					// does nothing.
					if (cheatRecording && action != 42 && action != 35) {
						if (cheatIndex < cheatKeys.length) {
							cheatKeys[cheatIndex] = action;
							cheatIndex++;
						} else {
							cheatRecording = false;
						}
					}
				}
				return -1;
			case 1:
				if (needsReload) {
					needsReload = false;
					bgImage = new MapImage("/bj.png");
					skillIcons = new MapImage("/skilicon.png");
				}
				// The skill screen runs in menu mode (player 2), where back (-2) leaves.
				switch (drawSkill(players, bgImage, skillIcons, action, 0, 0,
						true, 2)) {
				case -2:
					return 1;
				default:
					return -1;
				}
			case 2:
				if (needsReload) {
					needsReload = false;
					bgImage = new MapImage("/bj.png");
					itemImage = new MapImage("/eat.png");
					digitImageAlt = new MapImage("/shuzi1.png");
					// The food grid is built once, with player 0 as the default target.
					initEat(0);
				}
				// drawEat returns 9 on back. Its other results, which report who received an item,
				// keep the screen open.
				switch (drawEat(players, bgImage, itemImage, digitImageAlt,
						action, -1, -1)) {
				case 9:
					return 1;
				default:
					return -1;
				}
			case 3:
				if (needsReload) {
					needsReload = false;
					bgImage = new MapImage("/bj.png");
					itemImage = new MapImage("/tool.png");
				}
				switch (drawCloth(players, bgImage, itemImage, action, -1, -1)) {
				case 1:
					return 1;
				default:
					return -1;
				}
			case 5:
				if (needsReload) {
					needsReload = false;
					bgImage = new MapImage("/bj.png");
				}
				// Save mode: confirm writes the slot and stays; back returns 1.
				switch (drawSave(bgImage, action, true, -1, -1, true)) {
				case 1:
					return 1;
				default:
					return -1;
				}
			case 6:
				if (needsReload) {
					needsReload = false;
					bgImage = new MapImage("/bj.png");
				}
				// Load mode: 0 means an occupied slot was chosen, and it is passed up as 3.
				switch (drawSave(bgImage, action, false, 0, 0, true)) {
				case 0:
					return 3;
				case 1:
					return 1;
				default:
					return -1;
				}
			case 7:
				if (needsReload) {
					needsReload = false;
					initSound();
					GameCanvas.softKeys = 93;
					bgImage = new MapImage("/bj.png");
				}
				FightGame.drawPanel(bgImage, 0, 36, GameCanvas.screenWidth, 85,
						9791550);
				switch (drawSound(bgImage, action, 0, 55)) {
				case 1:
					return 1;
				default:
					return -1;
				}
			case 8:
				// Mode 8 fills the screen with one colour and returns 2.
				ScreenUtil.fillRect(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight, 3670016);
				break;
			default:
				return -1;
			}
			return 2;
		} catch (Exception ex) {
			ScreenUtil.log("MoonBox Draw Error:");
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Builds the picker for one slot kind. currentList holds owned equipment rows whose item level
	 * equals slotKind, with column 1 holding the owned count. It also reloads the small digit
	 * sheet and clears the preview totals.
	 */
	public static final void initCloth(int slotKind) {
		try {
			if (digitImageAlt != null) {
				digitImageAlt.unload();
				digitImageAlt = null;
			}
			digitImageAlt = new MapImage("/shuzi1.png");
			int count = 0;
			for (int k = 0; k < clothInventory.length; k++) {
				if (clothInventory[k][0] >= 0
						&& clothInventory[k][0] < items.length
						&& slotKind == items[clothInventory[k][0]].level
						&& clothInventory[k][1] > 0) {
					count++;
				}
			}
			if (count > 0) {
				currentList = new int[count][2];
			} else {
				currentList = null;
			}
			int row = 0;
			for (int k = 0; k < clothInventory.length; k++) {
				if (clothInventory[k][0] >= 0
						&& clothInventory[k][0] < items.length
						&& slotKind == items[clothInventory[k][0]].level
						&& clothInventory[k][1] > 0) {
					currentList[row][0] = clothInventory[k][0];
					currentList[row][1] = clothInventory[k][1];
					row++;
				}
			}
			listCursor = 0;
			bonusTotals[0] = 0;
			bonusTotals[1] = 0;
		} catch (Exception ex) {
			ScreenUtil.log("InitCloth() ERROR");
			ScreenUtil.log(" F.e:= "
					+ ScreenUtil.counter);
			ex.printStackTrace();
		}
	}

	/**
	 * Paints the equipment screen (attack and defence bars, then either the worn slots in
	 * clothMode 0 or the inventory picker in clothMode 1) and applies one action. Returns 1 when
	 * back is pressed in mode 0 and -1 otherwise.
	 */
	public static final int drawCloth(Player[] players, MapImage panel,
			MapImage icons, int action, int offsetX, int offsetY) {
		int result = -1;
		try {
			FightGame.drawPanel(panel, 0, 36, GameCanvas.screenWidth, 85,
					9791550);
			ScreenUtil.fillRect(20, 46, 33 + offsetX, 33 + offsetY, 0);
			ScreenUtil.drawSprite(panel, 21 + offsetX, 47 + offsetY, 142, 0, 32,
					32);
			ScreenUtil.drawSprite(panel, 23 + offsetX, 82 + offsetY, 127, 51,
					32, 19);
			ScreenUtil.drawSprite(panel, 19 + offsetX, 103 + offsetY, 0, 60, 24,
					12);
			ScreenUtil.drawNumber(panel, players[0].level + 1, 48 + offsetX,
					105 + offsetY, 48, 58, 6, 9);
			// Attack and defence bars, both out of a fixed 999.
			int[][] bars = { { players[selectedPlayer].totalAttack, 999 },
					{ players[selectedPlayer].totalDefence, 999 } };
			for (int row = 0; row < 2; row++) {
				ScreenUtil.drawSprite(panel, 42 + offsetX + 32, 130 + offsetY
						+ 32 * row - 56, 57, 37, 20, 13);
				for (int col = 0; col < 5; col++) {
					ScreenUtil.drawSprite(panel, 60 + offsetX + col * 24 + 32,
							130 + offsetY + 32 * row - 56, 77, 37, 24, 13);
				}
				ScreenUtil.drawSprite(panel, 172 + offsetX + 32, 130 + offsetY
						+ 32 * row - 56, 77, 37, 27, 13);
				ScreenUtil.drawSprite(panel, 50 + offsetX + 32, 118 + offsetY
						+ 32 * row - 56, 0, 24 + 12 * row, 24, 12);
				int filled = bars[row][0] * barLayout[4] / bars[row][1];
				for (int block = 0; block < filled / barLayout[2]; block++) {
					ScreenUtil.drawSprite(panel, 61 + offsetX + block
							* barLayout[2] + 32, 134 + offsetY + 32 * row
							- 56, barLayout[0], barLayout[1] + barLayout[3]
							* row, barLayout[2], barLayout[3]);
				}
				// The partial block's y of 78 equals 134 - 56, the same row as the whole blocks.
				ScreenUtil.drawSprite(panel, 61 + offsetX + filled
						/ barLayout[2] * barLayout[2] + 32, 78 + offsetY
						+ 32 * row, barLayout[0], barLayout[1] + barLayout[3]
						* row, filled % barLayout[2], barLayout[3]);
				ScreenUtil.drawNumber(panel, bars[row][0], offsetX + 150 + 32,
						offsetY + 121 - 56 + 32 * row, 48, 58, 6, 9);
				ScreenUtil.drawSprite(panel, offsetX + 168 + 32, offsetY + 120
						- 56 + 32 * row, 108, 57, 6, 11);
				ScreenUtil.drawNumber(panel, bars[row][1], offsetX + 174 + 32,
						offsetY + 121 - 56 + 32 * row, 48, 58, 6, 9);
			}
			FightGame.drawPanel(panel, 0, 120, GameCanvas.screenWidth,
					GameCanvas.screenHeight - 120, 9791550);
			FightGame.drawBox(panel, 12, offsetY + 230,
					GameCanvas.screenWidth - 24, 3 * ScreenUtil.fontHeight + 10,
					0);
			switch (clothMode) {
			case 0:
				ScreenUtil.fillRect(offsetX + 19, offsetX + 143 + listRow * 30,
						28, 28, 5654073);
				ScreenUtil.fillRect(offsetX + 20, offsetY + 144 + listRow * 30,
						26, 26, 65793);
				ScreenUtil.fillRect(offsetX + 21, offsetY + 145 + listRow * 30,
						24, 24, 5654073);
				// The text box describes the item worn in the highlighted slot.
				for (int k = 0; k < items[players[selectedPlayer].equippedItems[listRow]].lines.length; k++) {
					ScreenUtil
							.drawText(
									16777215,
									items[players[selectedPlayer].equippedItems[listRow]].lines[k],
									offsetX + 20, offsetY + 235 + k
											* ScreenUtil.fontHeight, 20);
				}
				// Three worn slots, 30 pixels apart. Their icons come from the tool sheet at
				// column id - 17.
				for (int k = 0; k < 3; k++) {
					ScreenUtil
							.drawSprite(
									icons,
									offsetX + 21,
									offsetY + 144 + k * 30,
									(players[selectedPlayer].equippedItems[k] - eatIds.length) * 24,
									0, 24, 24);
					ScreenUtil.drawText(0,
							items[players[selectedPlayer].equippedItems[k]].title,
							offsetX + 100, offsetY + 144 + 24 + k * 30, 33);
				}
				break;
			case 1:
				ScreenUtil.fillRect(offsetX + 25,
						offsetX + 170 - 11, 28, 28, 5654073);
				ScreenUtil.fillRect(offsetX + 26,
						offsetY + 171 - 11, 26, 26, 65793);
				ScreenUtil.fillRect(offsetX + 27,
						offsetY + 172 - 11, 24, 24, 5654073);
				ScreenUtil
						.drawSprite(
								icons,
								offsetX + 27,
								offsetY + 172 - 11,
								(players[selectedPlayer].equippedItems[listRow] - eatIds.length) * 24,
								0, 24, 24);
				// Picker grid of 4 columns by 3 rows, cells 40 by 32 pixels apart: cell k is at
				// column k % 4 and row k / 4, e.g. k 6 is column 2, row 1.
				for (int k = 0; k < 12; k++) {
					if (listCursor == k) {
						ScreenUtil.fillRect(offsetX + 69 + k % 4 * 40 - 1,
								offsetY + 140 - 11 + k / 4 * 32 - 1, 28, 28,
								16711680);
					}
					if (listCursor == k) {
						ScreenUtil.fillRect(offsetX + 69 + k % 4 * 40 + 1,
								offsetY + 140 - 11 + k / 4 * 32 + 1, 24, 24,
								10871557);
					}
					if (currentList != null && k < currentList.length) {
						ScreenUtil
								.drawSprite(
										icons,
										offsetX + 69 + k % 4 * 40 + 1,
										offsetY + 140 - 11 + k / 4 * 32 + 1,
										(currentList[k][0] - eatIds.length) * 24,
										0, 24, 24);
					}
					ScreenUtil.fillRect(69 + k % 4 * 40, 129 + k / 4 * 32, 24,
							1, 0);
					ScreenUtil.fillRect(69 + k % 4 * 40, 129 + k / 4 * 32, 1,
							24, 0);
					ScreenUtil.fillRect(69 + k % 4 * 40 + 23,
							129 + k / 4 * 32 + 1, 1, 23, 16777215);
					ScreenUtil.fillRect(69 + k % 4 * 40 + 1,
							129 + k / 4 * 32 + 23, 23, 1, 16777215);
					ScreenUtil.fillRect(69 + k % 4 * 40 + 4,
							129 + k / 4 * 32 + 24, 11, 1, 0);
					ScreenUtil.fillRect(69 + k % 4 * 40 + 4,
							129 + k / 4 * 32 + 24, 1, 7, 0);
					ScreenUtil.fillRect(69 + k % 4 * 40 + 4 + 10,
							129 + k / 4 * 32 + 24 + 1, 1, 6, 16777215);
					ScreenUtil.fillRect(69 + k % 4 * 40 + 4 + 1,
							129 + k / 4 * 32 + 24 + 6, 10, 1, 16777215);
					if (currentList != null && k < currentList.length) {
						ScreenUtil.drawNumber(digitImageAlt,
								currentList[k][1], offsetX + 69 + k % 4 * 40
										+ 6, offsetY + 161 - 11 + k / 4 * 32
										+ 5, 0, 0, 4, 5);
					}
				}
				// Preview: base attack and defence plus the totals updateBonus computed with the
				// highlighted item in place.
				if (currentList != null) {
					for (int k = 0; k < 2; k++) {
						ScreenUtil.drawSprite(panel, offsetX + 120,
								offsetY + 121 - 56 + 30 * k, 160, 76, 9, 5);
					}
					ScreenUtil.drawNumber(panel, players[selectedPlayer].attack
							+ bonusTotals[0], offsetX + 140, offsetY + 121 - 56
							+ 0, 48, 58, 6, 9);
					ScreenUtil.drawNumber(panel, players[selectedPlayer].defence
							+ bonusTotals[1], offsetX + 140, offsetY + 121 - 56
							+ 32, 48, 58, 6, 9);
					for (int k = 0; k < items[currentList[listCursor][0]].lines.length; k++) {
						ScreenUtil
								.drawText(
										16777215,
										items[currentList[listCursor][0]].lines[k],
										offsetX + 21, offsetY + 235 + k
												* ScreenUtil.fontHeight, 20);
					}
				}
				break;
			default:
				break;
			}
			if (action != 999) {
				switch (action) {
				case 1:
				case 50:
					// Up in mode 0 moves between the three slots. In mode 1 it moves one grid row
					// (4 cells) and refreshes the preview.
					if (clothMode == 0 && listRow > 0) {
						listRow--;
					} else if (clothMode == 1 && listCursor >= 4) {
						listCursor -= 4;
						updateBonus(players[selectedPlayer]);
					}
					break;
				case 2:
				case 56:
					if (clothMode == 0 && listRow < 2) {
						listRow++;
					} else if (clothMode == 1 && currentList != null
							&& listCursor + 4 < currentList.length) {
						listCursor += 4;
						updateBonus(players[selectedPlayer]);
					}
					break;
				case 3:
				case 52:
					// In mode 0, left and right change the player instead of moving a cursor.
					if (clothMode == 0 && selectedPlayer > 0) {
						selectedPlayer--;
					} else if (clothMode == 1 && listCursor > 0) {
						listCursor--;
						updateBonus(players[selectedPlayer]);
					}
					break;
				case 4:
				case 54:
					// Right moves to the next player only if that player exists and is active.
					if (clothMode == 0 && selectedPlayer < players.length - 1
							&& players[selectedPlayer + 1].active) {
						selectedPlayer++;
					} else if (clothMode == 1 && currentList != null
							&& listCursor < currentList.length - 1) {
						listCursor++;
						updateBonus(players[selectedPlayer]);
					}
					break;
				case 5:
				case 6:
				case 53:
					switch (clothMode) {
					case 0:
						// Player 1's first slot draws from level 38 items; every other slot uses
						// level 30 + slot, i.e. 30 to 32.
						if (selectedPlayer == 1 && listRow == 0) {
							initCloth(38);
						} else {
							initCloth(30 + listRow);
						}
						clothMode = 1;
						updateBonus(players[selectedPlayer]);
						break;
					case 1:
						if (currentList != null) {
							// Equip swaps items: in every row with those ids, the chosen item's
							// count drops by 1 and the removed item's count rises by 1, or becomes
							// 1 if it had fallen to 0 or below.
							int oldItem = players[selectedPlayer].equippedItems[listRow];
							players[selectedPlayer].equippedItems[listRow] = currentList[listCursor][0];
							for (int k = 0; k < clothInventory.length; k++) {
								if (clothInventory[k][0] == currentList[listCursor][0]) {
									clothInventory[k][1]--;
								}
								if (clothInventory[k][0] == oldItem) {
									if (clothInventory[k][1] <= 0) {
										clothInventory[k][1] = 1;
									} else {
										clothInventory[k][1]++;
									}
								}
							}
							// The list is rebuilt because counts changed. The cursor is kept but
							// pulled back to the last cell if the list shrank, e.g. cursor 5 on a
							// list now 5 long becomes 4.
							int savedCursor = listCursor;
							if (selectedPlayer == 1 && listRow == 0) {
								initCloth(38);
							} else {
								initCloth(30 + listRow);
							}
							if (savedCursor >= currentList.length) {
								savedCursor = currentList.length - 1;
							}
							players[selectedPlayer].recalcStats();
							listCursor = savedCursor;
							updateBonus(players[selectedPlayer]);
						}
						break;
					default:
						break;
					}
					break;
				case 7:
					// Back in the picker returns to slot view; back in slot view leaves the
					// screen.
					if (clothMode == 1) {
						clothMode = 0;
					} else {
						result = 1;
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			ScreenUtil.log("---------------DrawCloth Error:------------");
			ScreenUtil.log(" F.e:= "
					+ ScreenUtil.counter);
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds the food grid. Each row of currentList holds the index of an owned eatInventory row,
	 * not the item id, so drawEat reads the id as eatInventory[currentList[k][0]][0]. It also
	 * resets the phase to item choice and sets the target.
	 */
	public static final void initEat(int eatKind) {
		try {
			eatPhase = 0;
			eatTarget = eatKind;
			actionPending = false;
			clothMode = 0;
			int count = 0;
			for (int k = 0; k < eatInventory.length; k++) {
				if (eatInventory[k][1] > 0) {
					count++;
				}
			}
			if (count > 0) {
				currentList = new int[count][2];
			} else {
				currentList = null;
			}
			int row = 0;
			for (int k = 0; k < eatInventory.length; k++) {
				if (eatInventory[k][1] > 0) {
					currentList[row][0] = k;
					row++;
				}
			}
			listRow = 0;
			listCursor = 0;
		} catch (Exception ex) {
			ScreenUtil.log("InitEat（） Error:------------");
			ScreenUtil.log(" F.e:= "
					+ ScreenUtil.counter);
			ex.printStackTrace();
		}
	}

	/**
	 * Paints the food screen (blood and energy bars, a 5 by 3 grid of owned food and the
	 * highlighted item's text), applies one action and, once a use is settled, the item's effects.
	 * Returns 9 on back, a result code after a use, and -1 otherwise.
	 */
	public static final int drawEat(Player[] players, MapImage panel,
			MapImage icons, MapImage digits, int action, int offsetX, int offsetY) {
		GameCanvas.softKeys = 13;
		int result = -1;
		try {
			FightGame.drawPanel(panel, 0, 36, GameCanvas.screenWidth, 85,
					9791550);
			ScreenUtil.fillRect(20, 46, 33 + offsetX, 33 + offsetY, 0);
			ScreenUtil.drawSprite(panel, 21 + offsetX, 47 + offsetY, 142, 0, 32,
					32);
			ScreenUtil.drawSprite(panel, 23 + offsetX, 82 + offsetY, 127, 51,
					32, 19);
			ScreenUtil.drawSprite(panel, 19 + offsetX, 103 + offsetY, 0, 60, 24,
					12);
			ScreenUtil.drawNumber(panel, players[0].level + 1, 48 + offsetX,
					105 + offsetY, 48, 58, 6, 9);
			int[][] bars = {
					{ players[selectedPlayer].curBlood,
							players[selectedPlayer].maxBlood },
					{ players[selectedPlayer].curEnergy,
							players[selectedPlayer].maxEnergy } };
			for (int row = 0; row < 2; row++) {
				ScreenUtil.drawSprite(panel, 42 + offsetX + 32, 130 + offsetY
						+ 32 * row - 56, 57, 37, 20, 13);
				for (int col = 0; col < 5; col++) {
					ScreenUtil.drawSprite(panel, 60 + offsetX + col * 24 + 32,
							130 + offsetY + 32 * row - 56, 77, 37, 24, 13);
				}
				ScreenUtil.drawSprite(panel, 172 + offsetX + 32, 130 + offsetY
						+ 32 * row - 56, 77, 37, 27, 13);
				ScreenUtil.drawSprite(panel, 50 + offsetX + 32, 118 + offsetY
						+ 32 * row - 56, 0, 12 * row, 24, 12);
				int filled = bars[row][0] * barLayout[4] / bars[row][1];
				for (int block = 0; block < filled / barLayout[2]; block++) {
					ScreenUtil.drawSprite(panel, 61 + offsetX + block
							* barLayout[2] + 32, 134 + offsetY + 32 * row
							- 56, barLayout[0], barLayout[1] + barLayout[3]
							* row, barLayout[2], barLayout[3]);
				}
				ScreenUtil.drawSprite(panel, 61 + offsetX + filled
						/ barLayout[2] * barLayout[2] + 32, 78 + offsetY
						+ 32 * row, barLayout[0], barLayout[1] + barLayout[3]
						* row, filled % barLayout[2], barLayout[3]);
				ScreenUtil.drawNumber(panel, bars[row][0], offsetX + 150 + 32,
						offsetY + 121 - 56 + 32 * row, 48, 58, 6, 9);
				ScreenUtil.drawSprite(panel, offsetX + 168 + 32, offsetY + 120
						- 56 + 32 * row, 108, 57, 6, 11);
				ScreenUtil.drawNumber(panel, bars[row][1], offsetX + 174 + 32,
						offsetY + 121 - 56 + 32 * row, 48, 58, 6, 9);
			}
			FightGame.drawBox(panel, 0, 120, GameCanvas.screenWidth,
					ScreenUtil.fontHeight + 6, 0);
			ScreenUtil.drawSprite(panel, 3, 120
					+ (ScreenUtil.fontHeight + 6) / 2 - 7, 57, 37, 17,
					13);
			ScreenUtil.drawSprite(panel, 220, 120
					+ (ScreenUtil.fontHeight + 6) / 2 - 7, 57, 37, 17,
					13);
			// Top of the grid area: the row under the 120-pixel header plus a text-height bar.
			int y120 = 120 + ScreenUtil.fontHeight + 6;
			FightGame.drawPanel(panel, 0, y120, GameCanvas.screenWidth,
					GameCanvas.screenHeight - y120, 9791550);
			FightGame.drawBox(panel, 12, y120 + 100,
					GameCanvas.screenWidth - 24, 3 * ScreenUtil.fontHeight + 10,
					0);
			// Cell k sits at column k % 5 and row k / 5, cells 38 by 32 pixels apart; only the
			// first 15 owned kinds can be shown.
			for (int k = 0; k < 15; k++) {
				if (listCursor == k) {
					ScreenUtil.fillRect(offsetX + 20 + k % 5 * 38 - 1, offsetY
							+ y120 + 9 + k / 5 * 32 - 1, 28, 28, 16711680);
				}
				if (listCursor == k) {
					ScreenUtil.fillRect(offsetX + 20 + k % 5 * 38 + 1, offsetY
							+ y120 + 9 + k / 5 * 32 + 1, 24, 24, 10871557);
				}
				ScreenUtil.fillRect(20 + k % 5 * 38, y120 + 9 + k / 5 * 32, 24,
						1, 0);
				ScreenUtil.fillRect(20 + k % 5 * 38, y120 + 9 + k / 5 * 32, 1,
						24, 0);
				ScreenUtil.fillRect(20 + k % 5 * 38 + 23, y120 + 9 + k / 5 * 32
						+ 1, 1, 23, 16777215);
				ScreenUtil.fillRect(20 + k % 5 * 38 + 1, y120 + 9 + k / 5 * 32
						+ 23, 23, 1, 16777215);
				if (currentList != null && k < currentList.length) {
					ScreenUtil.drawSprite(icons, offsetX + 20 + k % 5 * 38 + 1,
							offsetY + y120 + 9 + k / 5 * 32 + 1,
							eatInventory[currentList[k][0]][0] * 24, 0, 24, 24);
				}
				// Count badge in the cell's lower right, drawn with the small digit sheet.
				ScreenUtil.fillRect(offsetX + 35 + k % 5 * 38, offsetY + y120 + 9
						+ 18 + k / 5 * 32, 11, 7, 9987584);
				ScreenUtil.fillRect(offsetX + 35 + k % 5 * 38 + 1, offsetY
						+ y120 + 9 + 18 + k / 5 * 32 + 1, 9, 5, 0);
				if (currentList != null && k < currentList.length) {
					ScreenUtil.drawNumber(digits,
							eatInventory[currentList[k][0]][1], offsetX + 40 + k
									% 5 * 38 + 2 - 4, offsetY + y120 + 9 + 18
									+ k / 5 * 32 + 2, 0, 0, 4, 5);
				}
			}
			if (currentList != null) {
				for (int line = 0; line < items[eatInventory[currentList[listCursor][0]][0]].lines.length; line++) {
					ScreenUtil.drawText(16777215,
							items[eatInventory[currentList[listCursor][0]][0]].lines[line],
							offsetX + 21, offsetY + y120 + 100 + 5 + line
									* ScreenUtil.fontHeight, 20);
				}
			}
			if (action != 999) {
				switch (action) {
				case 1:
				case 50:
					// Up and down move a whole grid row of 5 cells, and only while an item is
					// being picked.
					if (eatPhase == 0 && listCursor >= 5) {
						listCursor -= 5;
					}
					break;
				case 2:
				case 56:
					if (eatPhase == 0 && currentList != null
							&& listCursor + 5 < currentList.length) {
						listCursor += 5;
					}
					break;
				case 3:
				case 52:
					// In phase 1, left and right flip the target instead, provided the player on
					// that side is active.
					if (eatPhase == 0) {
						if (listCursor > 0) {
							listCursor--;
						}
						break;
					}
					if (players[0].active) {
						eatTarget = 1 - eatTarget;
					}
					break;
				case 4:
				case 54:
					if (eatPhase == 0) {
						if (currentList != null
								&& listCursor < currentList.length - 1) {
							listCursor++;
						}
						break;
					}
					if (players[1].active) {
						eatTarget = 1 - eatTarget;
					}
					break;
				case 5:
				case 6:
				case 53:
					if (currentList != null) {
						switch (eatPhase) {
						case 0:
							// Items for a single target ask which player to use them on
							switch (items[eatInventory[currentList[listCursor][0]][0]].effects[0][0]) {
							// Types 1 and 2 ask for a target only when the other player is active
							// and alive; otherwise they go straight to the current target.
							case 1:
							case 2:
								if (players[1 - eatTarget].active
										&& players[1 - eatTarget].curBlood > 0) {
									eatPhase = 1;
									break;
								}
								actionPending = true;
								break;
							// Types 3 and 4 act on every living player, so no target is asked for.
							case 3:
							case 4:
								actionPending = true;
								break;
							// Types 5 and 6 ask whenever player 1 is active, even if that player
							// has no blood left.
							case 5:
							case 6:
								if (players[1].active) {
									eatPhase = 1;
									break;
								}
								actionPending = true;
								break;
							default:
								break;
							}
							break;
						case 1:
							actionPending = true;
							break;
						default:
							break;
						}
					}
					break;
				case 7:
					// Back from target choice returns to item choice and moves the target off a
					// player with no blood.
					if (eatPhase == 1) {
						eatPhase = 0;
						if (players[eatTarget].curBlood <= 0) {
							eatTarget = 1 - eatTarget;
						}
						break;
					}
					if (eatPhase == 0) {
						result = 9;
					}
					break;
				default:
					break;
				}
			}
			// Applies every effect row [type, amount] of the item. Single-target types return
			// eatTarget, group types return 2 when the other player is alive, and types 5 and 6
			// return eatTarget + 10. With several effects, the last one sets the result.
			if (actionPending) {
				actionPending = false;
				for (int effect = 0; effect < items[eatInventory[currentList[listCursor][0]][0]].effects.length; effect++) {
					switch (items[eatInventory[currentList[listCursor][0]][0]].effects[effect][0]) {
					case 1:
						players[eatTarget]
								.addBlood(items[eatInventory[currentList[listCursor][0]][0]].effects[effect][1]);
						result = eatTarget;
						break;
					case 2:
						players[eatTarget]
								.addEnergy(items[eatInventory[currentList[listCursor][0]][0]].effects[effect][1]);
						result = eatTarget;
						break;
					case 3:
						for (int p = 0; p < players.length; p++) {
							if (players[p].curBlood > 0) {
								players[p]
										.addBlood(items[eatInventory[currentList[listCursor][0]][0]].effects[effect][1]);
							}
						}
						if (players[1 - eatTarget].curBlood > 0) {
							result = 2;
							break;
						}
						result = eatTarget;
						break;
					case 4:
						for (int p = 0; p < players.length; p++) {
							if (players[p].curBlood > 0) {
								players[p]
										.addEnergy(items[eatInventory[currentList[listCursor][0]][0]].effects[effect][1]);
							}
						}
						if (players[1 - eatTarget].curBlood > 0) {
							result = 2;
							break;
						}
						result = eatTarget;
						break;
					case 5:
						players[eatTarget]
								.addBlood(items[eatInventory[currentList[listCursor][0]][0]].effects[effect][1]);
						result = eatTarget + 10;
						break;
					case 6:
						players[eatTarget]
								.addEnergy(items[eatInventory[currentList[listCursor][0]][0]].effects[effect][1]);
						result = eatTarget + 10;
						break;
					default:
						break;
					}
				}
				// One unit is used, and the count never goes below 0. initEat then rebuilds the
				// grid, dropping an emptied row and resetting the phase, after which the cursor is
				// restored and clamped.
				eatInventory[currentList[listCursor][0]][1] = Math.max(0,
						eatInventory[currentList[listCursor][0]][1] - 1);
				int savedCursor = listCursor;
				initEat(eatTarget);
				if (currentList == null) {
					listCursor = 0;
				} else {
					listCursor = savedCursor;
					if (listCursor >= currentList.length) {
						listCursor = currentList.length - 1;
					}
				}
			}
		} catch (Exception ex) {
			ScreenUtil.log("---------------DrawEat Error:------------");
			ScreenUtil.log(" F.e:= "
					+ ScreenUtil.counter);
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Paints a player's skills and applies one action. Player 0 or 1 fixes skillPlayer for another
	 * caller; player 2 keeps the current skillPlayer and applies healing skills here. Returns the
	 * chosen index when affordable, -2 on back and -999 otherwise.
	 */
	public static final int drawSkill(Player[] players, MapImage panel,
			MapImage icons, int action, int offsetX, int offsetY,
			boolean showDetail, int player) {
		int result = -999;
		if (player != 2) {
			skillPlayer = player;
		}
		try {
			if (player == 2 && skillSelection[skillPlayer] != 0) {
				GameCanvas.softKeys = 93;
			} else {
				GameCanvas.softKeys = 13;
			}
			FightGame.drawPanel(panel, 0, 36, GameCanvas.screenWidth, 85,
					9791550);
			ScreenUtil.fillRect(20, 46, 33 + offsetX, 33 + offsetY, 0);
			ScreenUtil.drawSprite(panel, 21 + offsetX, 47 + offsetY, 142, 0, 32,
					32);
			ScreenUtil.drawSprite(panel, 23 + offsetX, 82 + offsetY, 127, 51,
					32, 19);
			ScreenUtil.drawSprite(panel, 19 + offsetX, 103 + offsetY, 0, 60, 24,
					12);
			ScreenUtil.drawNumber(panel, players[0].level + 1, 48 + offsetX,
					105 + offsetY, 48, 58, 6, 9);
			int[][] bars = { { players[selectedPlayer].curBlood, players[selectedPlayer].maxBlood },
					{  players[selectedPlayer].curEnergy, players[selectedPlayer].maxEnergy } };
			for (int row = 0; row < 2; row++) {
				ScreenUtil.drawSprite(panel, 42 + offsetX + 32, 130 + offsetY
						+ 32 * row - 56, 57, 37, 20, 13);
				for (int col = 0; col < 5; col++) {
					ScreenUtil.drawSprite(panel, 60 + offsetX + col * 24 + 32,
							130 + offsetY + 32 * row - 56, 77, 37, 24, 13);
				}
				ScreenUtil.drawSprite(panel, 172 + offsetX + 32, 130 + offsetY
						+ 32 * row - 56, 77, 37, 27, 13);
				ScreenUtil.drawSprite(panel, 50 + offsetX + 32, 118 + offsetY
						+ 32 * row - 56, 0, 12 * row, 24, 12);
				int filled = bars[row][0] * barLayout[4] / bars[row][1];
				for (int block = 0; block < filled / barLayout[2]; block++) {
					ScreenUtil.drawSprite(panel, 61 + offsetX + block
							* barLayout[2] + 32, 134 + offsetY + 32 * row
							- 56, barLayout[0], barLayout[1] + barLayout[3]
							* row, barLayout[2], barLayout[3]);
				}
				ScreenUtil.drawSprite(panel, 61 + offsetX + filled
						/ barLayout[2] * barLayout[2] + 32, 78 + offsetY
						+ 32 * row, barLayout[0], barLayout[1] + barLayout[3]
						* row, filled % barLayout[2], barLayout[3]);
				ScreenUtil.drawNumber(panel, bars[row][0], offsetX + 150 + 32,
						offsetY + 121 - 56 + 32 * row, 48, 58, 6, 9);
				ScreenUtil.drawSprite(panel, offsetX + 168 + 32, offsetY + 120
						- 56 + 32 * row, 108, 57, 6, 11);
				ScreenUtil.drawNumber(panel, bars[row][1], offsetX + 174 + 32,
						offsetY + 121 - 56 + 32 * row, 48, 58, 6, 9);
			}
			FightGame.drawBox(panel, 0, 120, GameCanvas.screenWidth,
					ScreenUtil.fontHeight + 6, 0);
			ScreenUtil.drawSprite(panel, 3, 120
					+ (ScreenUtil.fontHeight + 6) / 2 - 7, 57, 37, 17,
					13);
			ScreenUtil.drawSprite(panel, 220, 120
					+ (ScreenUtil.fontHeight + 6) / 2 - 7, 57, 37, 17,
					13);
			int y120 = 120 + ScreenUtil.fontHeight + 6;
			FightGame.drawPanel(panel, 0, y120, GameCanvas.screenWidth,
					GameCanvas.screenHeight - y120, 9791550);
			FightGame.drawBox(panel, 12, y120 + 76,
					GameCanvas.screenWidth - 24,
					3 * ScreenUtil.fontHeight + 10, 0);
			int selected;
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 2; col++) {
					// Slots are laid out 5 across and 2 down with index row + col * 5, but only
					// indexes below both 3 and the unlocked count are drawn.
					if (row + col * 5 < Math.min(3, skillCounts[skillPlayer])
							&& skillCounts[skillPlayer] > row + col * 5) {
						int color = 16777215;
						// Skill 0's cost is a percentage of max energy, e.g. 20 with max energy
						// 150 costs 30; other skills cost a flat amount. Skills the player cannot
						// pay for are drawn grey.
						int cost = skillData[skillPlayer][row + col * 5][1];
						if (row + col * 5 == 0) {
							cost = cost * players[skillPlayer].maxEnergy / 100;
						}
						if (players[skillPlayer].curEnergy < cost) {
							color = 6710886;
						}
						if (showDetail && skillSelection[skillPlayer] == row + col * 5) {
							ScreenUtil.fillRect(offsetX + 20 + row * 38,
									offsetY + y120 + 9 + col * 36, 24, 24,
									16750848);
							ScreenUtil.drawText(color,
									skillNames[skillPlayer][row + col * 5],
									offsetX + GameCanvas.screenWidth / 2, offsetY
											+ 123, 17);
							for (int line = 0; line < skillDescriptions[skillPlayer][skillSelection[skillPlayer]].length; line++) {
								ScreenUtil.drawText(color,
										skillDescriptions[skillPlayer][skillSelection[skillPlayer]][line],
										offsetX + 21, offsetY + y120 + 76 + 5
												+ line * ScreenUtil.fontHeight,
										20);
							}
						}
						// Player 1's icons follow all of player 0's on the sheet, so its column is
						// shifted by the number of player 0 skills.
						ScreenUtil.drawSprite(
								icons,
								offsetX + 20 + row * 38,
								offsetY + y120 + 9 + col * 36,
								((skillPlayer == 0 ? 0 : skillNames[0].length) + (row + col * 5)) * 24,
								0, 24, 24);
					}
					ScreenUtil.fillRect(20 + row * 38, y120 + 9 + col * 36, 24,
							1, 0);
					ScreenUtil.fillRect(20 + row * 38, y120 + 9 + col * 36, 1,
							24, 0);
					ScreenUtil.fillRect(20 + row * 38 + 23, y120 + 9 + col * 36
							+ 1, 1, 23, 16777215);
					ScreenUtil.fillRect(20 + row * 38 + 1, y120 + 9 + col * 36
							+ 23, 23, 1, 16777215);
				}
			}
			if (action == 999) {
				return result;
			}
			switch (action) {
			case 1:
			case 50:
				// Up and down move by 5, one layout row; left and right move by 1. All stay within
				// the unlocked count.
				if (skillSelection[skillPlayer] - 5 >= 0) {
					skillSelection[skillPlayer] -= 5;
				}
				return result;
			case 2:
			case 56:
				if (skillSelection[skillPlayer] + 5 <= skillCounts[skillPlayer] - 1) {
					skillSelection[skillPlayer] += 5;
				}
				return result;
			case 3:
			case 52:
				if (skillSelection[skillPlayer] > 0) {
					skillSelection[skillPlayer]--;
				}
				return result;
			case 4:
			case 54:
				if (skillSelection[skillPlayer] < skillCounts[skillPlayer] - 1) {
					skillSelection[skillPlayer]++;
				}
				return result;
			case 5:
			case 6:
			case 53:
				if (skillCounts[skillPlayer] > 0) {
					int cost = skillData[skillPlayer][skillSelection[skillPlayer]][1];
					if (skillSelection[skillPlayer] == 0) {
						cost = cost * players[skillPlayer].maxEnergy / 100;
					}
					if (players[skillPlayer].curEnergy >= cost) {
						// Effects are applied here only in menu use. Type 0 heals the caster by
						// column 2 percent of max blood when hurt; type 1 heals both players by
						// column 2 percent of the caster's max energy unless both are full. Both
						// take column 1 percent of the caster's max energy.
						if (player == 2) {
							switch (skillData[skillPlayer][skillSelection[skillPlayer]][0]) {
							case 0:
								if (players[skillPlayer].curBlood < players[skillPlayer].maxBlood) {
									players[skillPlayer]
											.addEnergy((-skillData[skillPlayer][skillSelection[skillPlayer]][1])
													* players[skillPlayer].maxEnergy
													/ 100);
									players[skillPlayer]
											.addBlood(skillData[skillPlayer][skillSelection[skillPlayer]][2]
													* players[skillPlayer].maxBlood
													/ 100);
								}
								break;
							case 1:
								if (players[0].curBlood >= players[0].maxBlood
										&& players[1].curBlood >= players[1].maxBlood) {
									break;
								}
								players[skillPlayer]
										.addEnergy((-skillData[skillPlayer][skillSelection[skillPlayer]][1])
												* players[skillPlayer].maxEnergy
												/ 100);
								players[0]
										.addBlood(skillData[skillPlayer][skillSelection[skillPlayer]][2]
												* players[skillPlayer].maxEnergy
												/ 100);
								players[1]
										.addBlood(skillData[skillPlayer][skillSelection[skillPlayer]][2]
												* players[skillPlayer].maxEnergy
												/ 100);
								break;
							default:
								break;
							}
						}
						// The skill is reported only when it can be paid for; otherwise confirm
						// returns -999.
						selected = skillSelection[skillPlayer];
						return selected;
					}
				}
				return result;
			case 7:
				return -2;
			default:
				return result;
			}
		} catch (Exception ex) {
			ScreenUtil.log("DrawSkill Error:");
			ex.printStackTrace();
			return result;
		}
	}

	/**
	 * Paints three visible rows over four save slots and handles one action. isSave chooses
	 * whether confirm writes the slot or requests a load. Returns 1 on back, 0 in load mode when
	 * the chosen slot is occupied, and -1 otherwise.
	 */
	public static final int drawSave(MapImage panel, int action,
			boolean isSave, int offsetX, int offsetY, boolean flag) {
		int result = -1;
		GameCanvas.softKeys = 13;
		try {
			FightGame.drawPanel(panel, 0, 36, GameCanvas.screenWidth,
					GameCanvas.screenHeight - 36, 9791550);
			FightGame.drawBox(panel, 200, 71, 13, 230, 0);
			// Scroll thumb at y 71 + listRow * 71, one step per slot.
			ScreenUtil.drawSprite(panel, 200, 71 + listRow * 71, 114, 52, 13,
					17);
			for (int row = 0; row < 3; row++) {
				ScreenUtil.drawSprite(panel, 26, 64 + row * 80, 57, 37, 17, 13);
				ScreenUtil.drawSprite(panel, 45, 64 + row * 80, 24, 72, 24, 12);
				// Slot number sprite at x 48 + slot * 12 on the panel sheet.
				ScreenUtil.drawSprite(panel, 69, 64 + row * 80, 48
						+ (listRow - listCursor + row) * 12, 72, 12, 12);
				int textColor = 0;
				if (listCursor == row) {
					textColor = 13421772;
					FightGame.drawBox(panel, 26, 81 + row * 80, 151, 57, 0);
				} else {
					ScreenUtil.fillRect(26, 81 + row * 80, 150, 1, 0);
					ScreenUtil.fillRect(26, 81 + row * 80, 1, 57, 0);
					ScreenUtil.fillRect(27,
							81 + row * 80 + 63 - 7, 149, 1, 16777215);
					ScreenUtil.fillRect(175, 82 + row * 80, 1, 56, 16777215);
				}
				// A slot whose first field is the "" literal, compared by reference, shows the
				// placeholder text; otherwise two text lines come from SaveManager.slotInfo.
				if (SaveManager.slotInfo[listRow - listCursor + row][0] != "") {
					ScreenUtil.drawTextTopLeft(
							textColor,
							new StringBuffer()
									.append(SaveManager.slotInfo[listRow
											- listCursor + row][0])
									.append(" ")
									.append(SaveManager.slotInfo[listRow
											- listCursor + row][1]).toString(),
							30, 86 + row * 80);
					ScreenUtil
							.drawTextTopLeft(
									textColor,
									SaveManager.slotInfo[listRow - listCursor
											+ row][2], 30, 86
											+ ScreenUtil.fontHeight + row * 80);
				} else {
					ScreenUtil.drawTextTopLeft(textColor, "暂无进度", 30, 86 + row
							* 80);
				}
			}
			if (action != 999) {
				switch (action) {
				case 1:
				case 50:
					// listRow ranges 0 to 3 over the four slots and listCursor 0 to 2 over the
					// three rows, so moving past an edge row scrolls.
					if (listRow > 0) {
						listRow--;
						if (listCursor > 0) {
							listCursor--;
						}
					}
					break;
				case 2:
				case 56:
					if (listRow < 3) {
						listRow++;
						if (listCursor < 2) {
							listCursor++;
						}
					}
					break;
				case 5:
				case 6:
				case 53:
					// Save mode writes the game state into slot listRow and keeps the screen open.
					if (isSave) {
						SaveManager.saveGame(listRow, FightGame.man,
								FightGame.mapData, FightGame.mapID);
						break;
					}
					// Load mode hides sprites and reports 0 only for an occupied slot.
					FightGame.showSprites = false;
					if (SaveManager.slotInfo[listRow][0] != "") {
						result = 0;
					}
					break;
				case 7:
					result = 1;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			ScreenUtil.log("DrawSave Error:");
			ex.printStackTrace();
		}
		return result;
	}

	public static final void initSound() {
		FrameTimer.soundOn();
	}

	/**
	 * Paints the volume control and applies one action: left and right change FrameTimer's volume,
	 * and confirm or back returns 1.
	 */
	public static final int drawSound(MapImage panel, int action,
			int offsetX, int offsetY) {
		int result = -1;
		try {
			GameCanvas.softKeys = 13;
			ScreenUtil.drawSprite(panel, (GameCanvas.screenWidth - 198) / 2,
					offsetY + 0, 148, 32, 12, 16);
			ScreenUtil.drawSprite(
					panel,
					(GameCanvas.screenWidth - 198) / 2 + 14,
					offsetY + 3, 160, 32, 11, 11);
			ScreenUtil.drawSprite(panel, 192, offsetY + 0, 148, 32, 12, 16);
			ScreenUtil.drawSprite(panel, 207, offsetY + 1, 160, 43, 7, 14);
			FightGame.drawBox(panel, (GameCanvas.screenWidth - 198) / 2,
					offsetY + 22, 198, 14, 0);
			// Blocks shown are volume * 36 / 15 rounded up, e.g. volume 2 gives 72 / 15 = 4 with
			// remainder 12, so 5 blocks.
			int count = FrameTimer.getVolume() * 36 / 15
					+ (FrameTimer.getVolume() * 36 % 15 == 0 ? 0 : 1);
			for (int k = 0; k < count; k++) {
				ScreenUtil.drawSprite(
						panel,
						(GameCanvas.screenWidth - 198) / 2 + 3 + k * 15,
						offsetY + 22 + 4, 160, 57, 13, 6);
			}
			// The knob moves 36 pixels per volume step from the bar's left edge.
			ScreenUtil.drawSprite(panel, (GameCanvas.screenWidth - 198) / 2
					+ FrameTimer.getVolume() * 36, offsetY + 22 + 1, 57, 37,
					17, 13);
			if (action != 999) {
				switch (action) {
				case 3:
				case 52:
					FrameTimer.decrease();
					break;
				case 4:
				case 54:
					FrameTimer.increase();
					break;
				// Confirming or going back switches the sound off and on again, at the chosen volume.
				case 5:
				case 6:
				case 7:
				case 53:
					result = 1;
					FrameTimer.soundOff();
					FrameTimer.soundOn();
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			ScreenUtil.log("DrawSound Error:");
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads item.txt: a first line with the item count, then one line per item, parsed by
	 * ItemDescription. Level 10 items claim the next free food row and levels 30, 31, 32 and 38
	 * the next free equipment row, in file order. Rows must already hold -1, so initTables calls
	 * this after clearing them.
	 */
	public static final void loadItems() {
		try {
			TextReader reader;
			(reader = new TextReader()).clear();
			reader.load("item.txt");
			int itemCount = reader.readIntLine();
			ScreenUtil.log(" num="
					+ itemCount);
			items = new ItemDescription[itemCount];
			itemUsage = new int[itemCount];
			for (int i = 0; i < itemCount; i++) {
				items[i] = new ItemDescription(reader.readLine(), i);
				itemUsage[i] = 0;
				// Items of other levels get no inventory row, and when a table has no free row
				// left the item is skipped.
				switch (items[i].level) {
				case 10:
					for (int j = 0; j < eatInventory.length; j++) {
						if (eatInventory[j][0] == -1) {
							eatInventory[j][0] = i;
							break;
						}
					}
					break;
				case 30:
				case 31:
				case 32:
				case 38:
					for (int j = 0; j < clothInventory.length; j++) {
						if (clothInventory[j][0] == -1) {
							clothInventory[j][0] = i;
							break;
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			ScreenUtil.log("F.e="
					+ ScreenUtil.counter);
			ex.printStackTrace();
		}
	}

	// Sums the attack (7) and defence (8) bonuses of the equipment with the highlighted item swapped in
	public static final void updateBonus(Player player) {
		bonusTotals[0] = 0;
		bonusTotals[1] = 0;
		if (currentList != null) {
			// Slot listRow takes the highlighted item and the other slots their worn items. Effect
			// type 7 adds to attack and 8 to defence, e.g. a worn [7, 5] with a highlighted [8, 3]
			// gives totals 5 and 3.
			for (int i = 0; i < player.equippedItems.length; i++) {
				if (listRow == i) {
					for (int k = 0; k < items[currentList[listCursor][0]].effects.length; k++) {
						if (items[currentList[listCursor][0]].effects[k][0] == 7) {
							bonusTotals[0] += items[currentList[listCursor][0]].effects[k][1];
						} else if (items[currentList[listCursor][0]].effects[k][0] == 8) {
							bonusTotals[1] += items[currentList[listCursor][0]].effects[k][1];
						}
					}
				} else {
					for (int k = 0; k < items[player.equippedItems[i]].effects.length; k++) {
						if (items[player.equippedItems[i]].effects[k][0] == 7) {
							bonusTotals[0] += items[player.equippedItems[i]].effects[k][1];
						} else if (items[player.equippedItems[i]].effects[k][0] == 8) {
							bonusTotals[1] += items[player.equippedItems[i]].effects[k][1];
						}
					}
				}
			}
		}
	}

	/**
	 * Reads skil.txt: a header "a,b" with the skill counts of the two players, then a lines for
	 * player 0 and b lines for player 1. Each line has four comma-separated ints, a name, and a
	 * description wrapped to 180 pixels.
	 */
	public static final void loadSkillTable() {
		try {
			TextReader file = new TextReader();
			TextReader header = new TextReader();
			file.clear();
			header.clear();
			file.load("skil.txt");
			header.setText(file.readLine());
			int firstCount = header.readIntUntil(",", true);
			int secondCount = header.readRestInt();
			skillCounts[0] = 1;
			skillCounts[1] = 1;
			skillNames = new String[2][];
			skillNames[0] = new String[firstCount];
			skillNames[1] = new String[secondCount];
			skillDescriptions = new String[2][][];
			skillDescriptions[0] = new String[firstCount][];
			skillDescriptions[1] = new String[secondCount][];
			skillData = new int[2][][];
			skillData[0] = new int[firstCount][4];
			skillData[1] = new int[secondCount][4];
			for (int i = 0; i < firstCount; i++) {
				TextReader line;
				(line = new TextReader()).clear();
				line.setText(file.readLine());
				skillData[0][i][0] = line.readIntUntil(",", true);
				skillData[0][i][1] = line.readIntUntil(",", true);
				skillData[0][i][2] = line.readIntUntil(",", true);
				skillData[0][i][3] = line.readIntUntil(",", true);
				skillNames[0][i] = line.readTokenUntil(",", true);
				skillDescriptions[0][i] = ScreenUtil.wrapText(line.readRest(),
						180, false);
			}
			for (int i = 0; i < secondCount; i++) {
				TextReader line;
				(line = new TextReader()).setText(file.readLine());
				skillData[1][i][0] = line.readIntUntil(",", true);
				skillData[1][i][1] = line.readIntUntil(",", true);
				skillData[1][i][2] = line.readIntUntil(",", true);
				skillData[1][i][3] = line.readIntUntil(",", true);
				skillNames[1][i] = line.readTokenUntil(",", true);
				skillDescriptions[1][i] = ScreenUtil.wrapText(line.readRest(),
						180, false);
			}
		} catch (Exception ex) {
			ScreenUtil.log("ReadSkil:");
			ex.printStackTrace();
		}
	}

	/**
	 * id is 1-based. Ids up to eatIds.length index eatInventory directly, and later ids index
	 * clothInventory after subtracting it, e.g. addItem(20, 1) adds to clothInventory[2].
	 */
	public static final void addItem(int id, int delta) {
		id--;
		if (id < eatIds.length) {
			eatInventory[id][1] += delta;
		} else {
			clothInventory[id - eatIds.length][1] += delta;
		}
	}

	/**
	 * Standard RC4 key schedule: start from the identity permutation and swap each entry with one
	 * chosen by the running sum of state and key bytes; & 255 keeps the signed byte sum between 0
	 * and 255. It resets the stream position, so each new key starts a fresh stream.
	 */
	private void rc4Init(byte[] key) {
		for (int k = 0; k < 256; k++) {
			rc4State[k] = (byte) k;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = j + rc4State[i] + key[i % key.length] & 255;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Multiply-and-XOR hash over the string's default-charset bytes, read from last to first and
	 * starting at 147, with int overflow wrapping. For "1" (byte 49): 147 * 147 = 21609, and 21609
	 * XOR 49 = 21592.
	 */
	private static final int hashString(String text) {
		byte[] bytes = text.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				hash = hash * 147 ^ bytes[length];
			}
		} catch (Exception ex) {
		}
		return hash;
	}

	/**
	 * Reports 0 until the splash has unlocked, then the system clock.
	 */
	public static long currentTime() {
		return unlockLevel < 1 ? 0L : System.currentTimeMillis();
	}

	/**
	 * Returns null until unlocked. With a class it defers to that class; otherwise it loads from
	 * the jar root, adding a leading slash so "a.png" and "/a.png" find the same entry.
	 */
	public static InputStream getResource(Class type, String name) {
		if (unlockLevel < 1) {
			return null;
		}
		if (type != null) {
			return type.getResourceAsStream(name);
		}
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return "".getClass().getResourceAsStream(name);
	}

	/**
	 * Each char is reduced by 1 and XORed with its position, e.g. "bc" becomes "ac".
	 */
	private String decode(String text) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		int shift = (char) 0;
		for (int k = 0; k < chars.length; k++) {
			chars[k] = (char) (chars[k] - 1 ^ shift++);
		}
		return new String(chars);
	}

	/**
	 * RC4 keystream XOR: for each byte, advance i and j, swap, and XOR the input with the state
	 * byte at (S[i] + S[j]) & 255. Input and output can be separate arrays, and the position
	 * carries over between calls.
	 */
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output,
			int outputOffset, int count) {
		int localI = rc4I;
		int localJ = rc4J;
		for (int n = 0; n < count; n++) {
			localI = localI + 1 & 255;
			localJ = localJ + rc4State[localI] & 255;
			byte tmp = rc4State[localI];
			rc4State[localI] = rc4State[localJ];
			rc4State[localJ] = tmp;
			output[outputOffset + n] = (byte) (input[inputOffset + n] ^ rc4State[rc4State[localI]
					+ rc4State[localJ] & 255]);
		}
		rc4I = localI;
		rc4J = localJ;
	}

	/**
	 * Loads the standard SHA-1 initial register values and fresh buffers; the later assignment to
	 * hashE is the one that takes effect.
	 */
	private final void sha1Init() {
		hashA = 1732584193;
		hashB = -271733879;
		hashC = -1732584194;
		hashD = 271733878;
		hashE = 0;
		byteCount = 0L;
		bufferLength = 0;
		hashE = -1009589776;
		blockBuffer = new byte[64];
		wordBuffer = new int[80];
	}

	/**
	 * Writes value big-endian into four bytes at offset.
	 */
	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >>> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	/**
	 * One SHA-1 compression. Reads sixteen big-endian words, expands them to 80 with a 1-bit left
	 * rotation, runs four 20-round stages with the standard functions and constants, and adds the
	 * results into the registers.
	 */
	private void sha1Block(byte[] block, int offset) {
		int[] w = wordBuffer;
		int t = 0;
		while (t < 16) {
			w[t] = block[offset] << 24 | (block[offset + 1] & 255) << 16
					| (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
			t++;
			offset += 4;
		}
		for (int idx = 16; idx < 80; idx++) {
			int x = w[idx - 3] ^ w[idx - 8] ^ w[idx - 14] ^ w[idx - 16];
			w[idx] = x << 1 | x >>> 31;
		}
		int a = hashA;
		int b = hashB;
		int c = hashC;
		int d = hashD;
		int e = hashE;
		int round;
		for (round = 0; round < 20; round++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round]
					+ 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		while (round < 40) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round]
					+ 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			round++;
		}
		while (round < 60) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e
					+ w[round] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			round++;
		}
		while (round < 80) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round]
					- 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			round++;
		}
		hashA += a;
		hashB += b;
		hashC += c;
		hashD += d;
		hashE += e;
		byteCount += 512L;
	}

	/**
	 * Appends 0x80, zero-pads to 56 bytes and writes the 64-bit bit length, then writes A to E
	 * big-endian. With 56 or more bytes buffered, the marker leaves no room, so one extra block is
	 * hashed first. Nulling the buffers means a second call only rewrites the final registers.
	 */
	private final void sha1Finish(byte[] out, int offset) {
		byte[] pad = blockBuffer;
		if (pad != null) {
			int pos = bufferLength;
			long bits = byteCount + (pos << 3);
			pad[pos++] = (byte) -128;
			if (pos > 56) {
				while (pos < 64) {
					pad[pos++] = 0;
				}
				sha1Block(pad, 0);
				pos = 0;
			}
			while (pos < 56) {
				pad[pos++] = 0;
			}
			writeInt(pad, 56, (int) (bits >> 32));
			writeInt(pad, 60, (int) bits);
			sha1Block(pad, 0);
			blockBuffer = null;
			wordBuffer = null;
		}
		writeInt(out, offset, hashA);
		writeInt(out, offset + 4, hashB);
		writeInt(out, offset + 8, hashC);
		writeInt(out, offset + 12, hashD);
		writeInt(out, offset + 16, hashE);
	}

	/**
	 * Finishes the current hash into a new 20-byte array.
	 */
	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from input, then
	 * keeps the tail. E.g. 20 buffered bytes plus 100 new: 44 complete a block and the remaining
	 * 56 stay buffered.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferLength > 0) {
			int fill = 64 - bufferLength;
			if (length >= fill) {
				System.arraycopy(input, offset, blockBuffer, bufferLength, fill);
				sha1Block(blockBuffer, 0);
				bufferLength = 0;
				offset += fill;
				length -= fill;
			}
		}
		while (length >= 64) {
			sha1Block(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, blockBuffer, bufferLength, length);
		bufferLength += length;
	}

	/**
	 * Null until unlocked; afterwards the MIDlet's current Displayable.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: (unlockLevel < 1 ? null : Display.getDisplay(midlet)
						.getCurrent());
	}

	/**
	 * Called once by run() when the splash ends, lifting unlockLevel to 1.
	 */
	private void enable() {
		unlockLevel += 1;
	}

	/**
	 * Reads four bytes at offset as a big-endian int.
	 */
	private static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16
				| (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
	}

	// Verifies the SHA-1 tag of the blob and returns its RC4-decrypted payload
	private byte[] decrypt(byte[] key, byte[] cipher) {
		int length = cipher.length;
		// Blob layout: one magic byte, seven header bytes, then the encrypted part. The RC4 key is
		// the SHA-1 of header bytes 1 to 7 followed by key.
		if (length >= 36 && cipher[0] == magicByte) {
			sha1Init();
			sha1Update(cipher, 1, 7);
			sha1Update(key, 0, key.length);
			rc4Init(sha1Digest());
			// The decrypted part is length - 8 bytes: a 4-byte size, a 4-byte marker, the data,
			// and a 20-byte SHA-1 of the clear header plus everything before that digest. E.g. a
			// 1083-byte blob gives 1075 bytes, 1047 of them data.
			byte[] plain = new byte[length - 8];
			rc4Crypt(cipher, 8, plain, 0, length - 8);
			sha1Init();
			sha1Update(cipher, 0, 8);
			sha1Update(plain, 0, length - 28);
			byte[] digest = sha1Digest();
			// Any mismatch with the stored digest throws.
			for (int k = 0; k < 20; k++) {
				if (digest[k] != plain[length - 28 + k]) {
					throw new IllegalArgumentException();
				}
			}
			int size = readInt(plain, 0);
			int marker = readInt(plain, 4);
			byte[] payload = new byte[size];
			// Only marker -1 is accepted. The length - 36 data bytes go into an array of the
			// stated size, so a size smaller than that makes System.arraycopy throw.
			if (marker == -1) {
				System.arraycopy(plain, 8, payload, 0, length - 36);
				return payload;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from two decoded 8-byte strings and decrypts the blob; any failure
	 * returns null.
	 */
	private byte[] decryptResource() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decode("87642h3f").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decode("49g8h4@d").getBytes(), 0, key, 8, 8);
			return this.decrypt(key, resourceData);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * In the decrypted payload, the first 80 bytes are twenty big-endian ints, stored as decimal
	 * strings, and the rest is an image. A null payload throws here, and that or a missing image
	 * ends the MIDlet.
	 */
	private void loadImage() {
		try {
			resourceData = decryptResource();
			int index = 0;
			for (int k = 0; k < stringTable.length; k++) {
				stringTable[k] = new StringBuffer()
						.append("")
						.append(
								(resourceData[index] & 255) << 24
										| (resourceData[index + 1] & 255) << 16
										| (resourceData[index + 2] & 255) << 8
										| resourceData[index + 3] & 255)
						.toString();
				index += 4;
			}
			// E.g. a 1047-byte payload leaves 967 bytes of image data.
			this.logoImage = Image.createImage(resourceData, 80,
					resourceData.length - 80);
			resourceData = null;
			if (this.logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			resourceData = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws outlined text: black copies one pixel above, left, right and below, then white on top;
	 * anchor 20 is TOP|LEFT.
	 */
	private static final void DrawEffect(Graphics graphics, String text, int x,
			int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Hands control to the MIDlet, which rebuilds and restores the game canvas.
	 */
	public void startGame() throws Exception {
		((GameMIDlet) midlet).recreateCanvas();
		((GameMIDlet) midlet).restoreCanvas();
	}

	private void tick() {
	}

	/**
	 * Sets 64 ms frames and a 2048 ms splash, decrypts the logo and shows this canvas full screen.
	 * startThread must follow to run the countdown.
	 */
	public MoonBoxCanvas(MIDlet app) {
		frameDelay = 64;
		maxRunTime = 2048L;
		elapsedTime = 0L;
		midlet = app;
		this.loadImage();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// Counts splash time only while the canvas is shown, adding frameDelay per frame even when
		// drawing took longer: 2048 / 64 = 32 shown frames. It then unlocks and hands over to the
		// game, and exceptions from startGame are ignored.
		while (elapsedTime < this.maxRunTime) {
			if (this.isShown()) {
				long startTime = System.currentTimeMillis();
				tick();
				this.repaint();
				// Waits for the pending paint to finish, so each frame is drawn before it is
				// timed.
				this.serviceRepaints();
				int elapsed = (int) (System.currentTimeMillis() - startTime);
				if (elapsed < this.frameDelay) {
					try {
						Thread.sleep(this.frameDelay - elapsed);
					} catch (Exception e) {
					}
					elapsedTime += (long) this.frameDelay;
					continue;
				}
				elapsedTime += (long) this.frameDelay;
			}
		}
		this.enable();
		try {
			this.startGame();
		} catch (Exception e) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Before unlocking, transforms one stringTable entry per call and draws the logo centred on
	 * black (anchor 3 is HCENTER|VCENTER). After unlocking it draws nothing.
	 */
	public void paint(Graphics graphics) {
		if (unlockLevel < 1) {
			if (decodeIndex < 20) {
				stringTable[decodeIndex] = decode(stringTable[decodeIndex]);
				decodeIndex++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(16777215);
			if (this.logoImage != null) {
				graphics.drawImage(this.logoImage, this.getWidth() / 2,
						this.getHeight() / 2, 3);
			}
			return;
		}
	}

	/**
	 * True when checkValue15 differs from hashString(stringTable[15]) minus elapsedTime. The
	 * result depends on whether paint has transformed that entry yet and on the time counted so
	 * far.
	 */
	public static boolean verifyCheck15() {
		return checkValue15 != (long) hashString(stringTable[15])
				- elapsedTime;
	}

	/**
	 * Same comparison for checkValue4 and stringTable[4].
	 */
	public static boolean verifyCheck4() {
		return checkValue4 != hashString(stringTable[4]) - elapsedTime;
	}

	/**
	 * Same comparison for checkValue10 and stringTable[10].
	 */
	public static boolean verifyCheck10() {
		return checkValue10 != (long) hashString(stringTable[10])
				- elapsedTime;
	}
}
