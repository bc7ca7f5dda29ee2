/**
 * Runs a tile-map game with fights through static state, and the game loop calls update() once per
 * frame. update() switches on gameState: state 0 builds or loads the players, state 2 loads a map
 * over many frames, and state 4 walks the map. Other states handle the shop, a film, a panel, the
 * menu bar and screens, and a fight. setPlayerState raises needsSetup, so the next state does its
 * one-time image loading on its first frame. readMap fills mapLay and mapOverlays from a text
 * file, and loadMapPics fills temp and imgResource. drawMap then draws all of these around the
 * scrX/scrY scroll offset. getPassData and setPassData turn the players and inventories into a
 * fixed-width digit string and read it back.
 */
public final class FightGame {
   /**
    * Recorded by initFilm. Nothing in this class reads it.
    */
   public static int filmState;
   /**
    * isFilmOver returns this flag, and initFilm clears it. State 9 waits until it is true.
    */
   public static boolean over;
   /**
    * Chosen by mapID at the last loading step. Maps without a case keep the previous value.
    */
   public static String bgm = "";
   /**
    * Selected menu entry. It is both the row into menuLabelPos and the index into
    * MoonBoxCanvas.keyCodes.
    */
   public static int menu_u;
   /**
    * Source x,y of each 57x22 label in the gmenu image. The labels form two columns of four, 57
    * pixels apart.
    */
   public static int[][] menuLabelPos = new int[][]{{0, 36}, {0, 58}, {0, 80}, {0, 102}, {57, 36}, {57, 58}, {57, 80}, {57, 102}};
   /**
    * Pixel scroll offset of the view. drawMap subtracts it from every tile position.
    */
   public static int scrX;
   public static int scrY;
   /**
    * Map size in tiles, read from the head of map.txt. Tile positions elsewhere are packed as row
    * * mapw + col.
    */
   public static int mapw;
   public static int maph;
   /**
    * Extra tiles drawn in front of the map. Each entry is {position, tile, layer}. Slot 0 is drawn
    * after the hero's lower part, and slot 1 after the upper body, so they can cover the hero.
    */
   public static int[][][] mapOverlays = new int[2][][];
   /**
    * Indexed [layer][col][row]. Layers 0 to 2 are drawn tiles, layer 3 is read from the file, and
    * layer 4 holds event id + 1, where 0 means no event.
    */
   public static int[][][] mapLay;
   /**
    * Tiles per row in the tileset image. Tile n is cut from column (n-1) % tileW and row (n-1) /
    * tileW.
    */
   public static int tileW;
   /**
    * Walking direction taken from the held key in state 4. It is 0 when no key is held.
    */
   public static int dir;
   /**
    * gameState picks the branch of update(). subState is a step counter whose meaning depends on
    * that branch.
    */
   public static int gameState;
   public static int subState;
   /**
    * Set by enterMap when the target is another map. Loading step 9 applies arrivalX/arrivalY to
    * the hero and clears the flag.
    */
   public static boolean arrivalPending = false;
   public static int arrivalX;
   public static int arrivalY;
   /**
    * Shared counter. State 20 uses it as the arrow animation clock, state 21 as the sliding bar's
    * y offset, and fight substep 9 as the cursor (0 or 1).
    */
   private static int menu_t;
   /**
    * Per-map picture slots, filled by loadMapPics and emptied by releaseMapPics and several state
    * setups.
    */
   public static MapImage[] imgResource = new MapImage[25];
   /**
    * Tileset image of the current map, except in state 29, where it holds the fight dialog frame.
    */
   public static MapImage temp;
   public static MapImage gmenu;
   public static MapImage pic;
   public static MapImage filmPic;
   public static EventController mapData;
   public static FightScreen fightScreen;
   /**
    * Two party members. Only man[0] walks and draws on the map.
    */
   public static Player[] man = new Player[2];
   public static LevelMap emm;
   /**
    * Index into GameData.locationIds. It picks the map file, the pictures and the music.
    */
   public static int mapID;
   /**
    * Event index that started the current fight, or -1 when no map event did.
    */
   public static int fightEvent;
   /**
    * Set by setPlayerState and cleared by a state's first frame. That first frame does the state's
    * one-time setup.
    */
   private static boolean needsSetup = true;
   /**
    * Value that update() returns. It is reset to -1 on every frame.
    */
   public static int result;
   /**
    * Set by startGame and read once by state 0.
    */
   public static int startMode;
   public static boolean showSprites = true;

   // Layout: per player two digits of level and two per item, five digits of money, then id/count pairs of two digits each
   public static final String getPassData() {
      // Starts empty and grows piece by piece. If anything throws, the part built so far is
      // returned.
      String data = "";
      try {
         for (int p = 0; p < 2; ++p) {
            ScreenUtil.log("player[" + p + "]   :  ");
            // Clamped to 99 and left-padded to two digits. For example, level 7 is written as "07"
            // and level 120 as "99".
            String level = "" + Math.min(man[p].level, 99);
            while (level.length() < 2) {
               level = "0" + level;
            }
            ScreenUtil.log("level \uff1a" + level);
            data = data + level;
            // The length of equippedItems sets the size of each player block, and setPassData
            // assumes 8 characters per block.
            for (int i = 0; i < man[p].equippedItems.length; ++i) {
               String good = "" + Math.min(man[p].equippedItems[i], 99);
               while (good.length() < 2) {
                  good = "0" + good;
               }
               ScreenUtil.log(MoonBoxCanvas.items[man[p].equippedItems[i]].title + "\u7269\u54c1 " + i + "\uff1a" + good);
               data = data + good;
            }
         }

         // Only man[0]'s money is written. It is clamped to 99999 and padded to five digits, so
         // 1234 becomes "01234".
         String money = "" + Math.min(man[0].money, 99999);
         while (money.length() < 5) {
            money = "0" + money;
         }
         ScreenUtil.log("\u94b1 5\u4f4d=" + money);
         data = data + money;

         ScreenUtil.log("\u836f\u54c1 =");
         // Only entries with a count above zero are written, each as a four-digit id/count pair.
         // The id is the table index i.
         for (int i = 0; i < MoonBoxCanvas.eatInventory.length; ++i) {
            if (MoonBoxCanvas.eatInventory[i][1] > 0) {
               String id = "" + Math.min(i, 99);
               while (id.length() < 2) {
                  id = "0" + id;
               }
               ScreenUtil.log(MoonBoxCanvas.items[i].title + ":" + id);
               data = data + id;
               // Counts above 99 are written as 99, so larger stacks come back as 99.
               String count = "" + Math.min(MoonBoxCanvas.eatInventory[i][1], 99);
               while (count.length() < 2) {
                  count = "0" + count;
               }
               ScreenUtil.log("\u4ef6\u6570:" + count);
               data = data + count;
            }
         }

         ScreenUtil.log("\u88c5\u5907 =");
         for (int i = 0; i < MoonBoxCanvas.clothInventory.length; ++i) {
            if (MoonBoxCanvas.clothInventory[i][1] > 0) {
               // Clothing ids come after the first eatIds.length ids, so clothing entry i is
               // written as eatIds.length + i. setPassData matches it against
               // clothInventory[j][0] to read it back.
               String id = "" + Math.min(MoonBoxCanvas.eatIds.length + i, 99);
               while (id.length() < 2) {
                  id = "0" + id;
               }
               ScreenUtil.log(MoonBoxCanvas.items[MoonBoxCanvas.eatIds.length + i].title + ":" + id);
               data = data + id;
               String count = "" + Math.min(MoonBoxCanvas.clothInventory[i][1], 99);
               while (count.length() < 2) {
                  count = "0" + count;
               }
               ScreenUtil.log("\u4ef6\u6570=" + count);
               data = data + count;
            }
         }
         ScreenUtil.log("passdata=" + data);
      } catch (Exception e) {
         ScreenUtil.log("getPassdate");
      }
      return data;
   }

   /**
    * Parses the layout that getPassData writes. Any bad or short string throws, and the catch logs
    * it. Fields already assigned before the failure keep their new values.
    */
   public static final void setPassData(String data) {
      try {
         for (int p = 0; p < 2; ++p) {
            ScreenUtil.log("player[" + p + "]   :  ");
            // Each player block is 8 characters: two for the level and two for each equipped item.
            // So this layout only lines up when equippedItems has exactly three entries. Example:
            // player 1 starts at offset 8, and its level is characters 8 to 9.
            int level = Integer.parseInt(data.substring(p * 8 + 0, p * 8 + 2));
            man[p].level = level;
            ScreenUtil.log("\u7b49\u7ea7\uff1a" + level);
            for (int i = 0; i < man[p].equippedItems.length; ++i) {
               int good = Integer.parseInt(data.substring(p * 8 + 2 + i * 2, p * 8 + 4 + i * 2));
               man[p].equippedItems[i] = good;
               ScreenUtil.log(MoonBoxCanvas.items[good].title + "\u7269\u54c1 " + i + "\uff1a" + good);
            }
         }

         // Offset 16 follows the two 8-character player blocks, and money takes characters 16 to
         // 20.
         int money = Integer.parseInt(data.substring(16, 21));
         man[0].money = money;
         ScreenUtil.log("\u94b1" + money);
         // The rest of the string is read in 4-character pairs. For example, a length of 29 gives
         // (29 - 21) / 4 = 2 pairs, and a trailing partial pair is dropped. Inventory entries
         // absent from the string are not reset here.
         for (int i = 0; i < (data.length() - 16 - 5) / 4; ++i) {
            int id = Integer.parseInt(data.substring(21 + i * 4, 21 + i * 4 + 2));
            int count = Integer.parseInt(data.substring(21 + i * 4 + 2, 21 + i * 4 + 4));
            ScreenUtil.log("" + count + "\u4ef6" + MoonBoxCanvas.items[id].title);
            // An id is matched against both tables, and both loops run. If the same id appears in
            // eatInventory and in clothInventory, both counts are set.
            for (int j = 0; j < MoonBoxCanvas.eatInventory.length; ++j) {
               if (MoonBoxCanvas.eatInventory[j][0] == id) {
                  MoonBoxCanvas.eatInventory[j][1] = count;
                  break;
               }
            }
            for (int j = 0; j < MoonBoxCanvas.clothInventory.length; ++j) {
               if (MoonBoxCanvas.clothInventory[j][0] == id) {
                  MoonBoxCanvas.clothInventory[j][1] = count;
                  break;
               }
            }
         }
      } catch (Exception e) {
         ScreenUtil.log("setPassdate ERROR  ");
      }
   }

   public static final void createMapData() {
      // State 0 passes mapData to SaveManager.loadGame, and state 2 calls loadMap on it. Those
      // paths need this controller to exist first.
      mapData = new EventController();
   }

   /**
    * Unloads images and drops the players, map arrays, event controller, fight screen and level
    * map. A new map must then go through loading state 2 before drawMap can run again.
    */
   public static final void uninstall() {
      for (int i = 0; i < imgResource.length; ++i) {
         if (imgResource[i] != null) {
            imgResource[i].unload();
            imgResource[i] = null;
         }
      }

      for (int i = 0; i < man.length; ++i) {
         if (man[i] != null) {
            man[i].removeClothes();
            man[i] = null;
         }
      }

      // drawMap reads these arrays. readMap reassigns mapLay and mapOverlays on the next load.
      mapOverlays = null;
      mapLay = null;
      mapData.releaseData();
      mapData = null;
      if (fightScreen != null) {
         fightScreen.release();
         fightScreen = null;
      }
      emm.clear();
      emm = null;

      for (int i = 0; i < man.length; ++i) {
         if (man[i] != null) {
            man[i].removeClothes();
            man[i] = null;
         }
      }

      if (pic != null) {
         pic.unload();
         pic = null;
      }

      if (temp != null) {
         temp.unload();
         temp = null;
      }

      ScreenUtil.log("Fight.uninstall() over");
   }

   public static final int update() {
      // Stays -1 on every path except choices 2 and 3 of the state 21 screen. The caller reads
      // those from the return value.
      result = -1;

      try {
         switch (gameState) {
         case 0:
            GameCanvas.softKeys = 99;
            // startMode -1 starts new players on map 0, and 99 only switches to map 1. Any other
            // value is passed to SaveManager.loadGame as a slot.
            if (startMode == -1) {
               // A fresh pair of players and a reset inventory. The hero starts at tile 16,9 of
               // map 0.
               man = new Player[2];
               man[0] = new Player();
               man[1] = new Player();
               MoonBoxCanvas.resetInventory();
               mapID = 0;
               man[0].setPlayerType(0);
               man[0].setTilePosition(16, 9);
            } else if (startMode == 99) {
               // Keeps the current players and inventory and only reloads as map 1.
               mapID = 1;
            } else {
               man = new Player[2];
               man[0] = new Player();
               man[1] = new Player();
               MoonBoxCanvas.resetInventory();
               SaveManager.loadGame(startMode, man, mapData);
            }

            // Every start path ends in the loading state. needsSetup makes its first frame set up
            // the loading screen.
            setPlayerState(2);
            break;
         case 2:
            // The loading image is loaded once. subState -1 makes the first increment below land
            // on step 0.
            if (needsSetup) {
               needsSetup = false;
               GameCanvas.softKeys = 99;
               subState = -1;
               if (GameCanvas.bj != null) {
                  GameCanvas.bj.unload();
                  GameCanvas.bj = null;
               }

               GameCanvas.bj = new MapImage("/load.png");
            }

            // subState starts at -1 and is advanced before the switch, so the first frame runs step
            // 0. Numbers without a case only move the progress bar. Loading is spread over 27
            // frames.
            ++subState;
            ScreenUtil.log("subState=" + subState);
            GameCanvas.drawLoadingScreen(subState);
            switch (subState) {
            case 0:
               MoonBoxCanvas.resetSkillSelection();
               break;
            case 1:
               for (int i = 0; i < imgResource.length; i++) {
                  if (imgResource[i] != null) {
                     imgResource[i].unload();
                     imgResource[i] = null;
                  }
               }
               break;
            case 2:
               // Step 4's readMap writes into mapData.eventPositions, so it must run after this
               // load.
               mapData.loadMap(mapID, true);
               break;
            case 4:
               readMap(mapID);
               break;
            case 6:
               mapData.processAllEvents();
               break;
            case 7:
               // Pictures come after readMap and event processing. Step 8's LevelMap is built
               // after this.
               loadMapPics(mapID);
               break;
            case 8:
               emm = null;
               emm = new LevelMap(mapID, mapData, showSprites);
               break;
            case 9:
               // enterMap only stores the target position. The hero moves here, after the new
               // map's data is in place.
               if (arrivalPending) {
                  arrivalPending = false;
                  man[0].setTilePosition(arrivalX, arrivalY);
               }

               man[0].clampCamera();
               break;
            case 26:
               if (GameCanvas.bj != null) {
                  GameCanvas.bj.unload();
                  GameCanvas.bj = null;
               }
               // Resets the counter so it no longer drives loading. The next map state starts
               // clean.
               subState = 0;
               // gameState is set directly instead of through setPlayerState. needsSetup is already false
               // here, and state 4 never reads it.
               gameState = 4;
               switch (mapID) {
               case 0:
                  bgm = GameCanvas.T_MENU;
                  break;
               case 1:
               case 3:
                  bgm = GameCanvas.T_MAP;
                  break;
               case 2:
                  bgm = GameCanvas.T_DRAMA;
                  break;
               default:
                  break;
               }

               // Starts the screen fade, then runs the first queued event. That event can change
               // gameState before state 4 draws.
               ScreenUtil.startShadow(0, 255, -15);
               if (mapData.pendingEvents.size() > 0) {
                  mapData.processNextEvent();
               }
               break;
            default:
               break;
            }

            try {
               // Gives other threads a moment between the loading steps.
               Thread.sleep(1L);
            } catch (Exception e) {
            }
            break;
         case 4:
            GameCanvas.softKeys = 29;
            // lastKey 999 means no key is held, and that resets dir to 0. Codes 49 to 57 are the
            // characters '1' to '9', so each direction accepts two keypad digits as well as its
            // own code.
            if (GameCanvas.lastKey != 999) {
               switch (GameCanvas.lastKey) {
               case 1:
               case 50:
               case 51:
                  dir = 4;
                  break;
               case 2:
               case 55:
               case 56:
                  dir = 5;
                  break;
               case 3:
               case 49:
               case 52:
                  dir = 6;
                  break;
               case 4:
               case 54:
               case 57:
                  dir = 7;
                  break;
               default:
                  break;
               }
            } else {
               dir = 0;
            }

            // The hero is updated before drawing, so this frame already shows the new step.
            man[0].updateAnimation();
            drawMap(true);

            // Key 5 or 53 ('5') triggers the event in front of the hero. Key 6 opens the menu bar
            // in state 20.
            switch (GameCanvas.pendingKey) {
            case 5:
            case 53:
               man[0].triggerEvent(0);
               break;
            case 6:
               setPlayerState(20);
               break;
            default:
               break;
            }

            // Consumed here, so each press acts on one frame only.
            GameCanvas.pendingKey = 999;
            break;
         case 8: {
            if (needsSetup) {
               needsSetup = false;
            }

            // drawShop returns -1 while the shop stays open. Only choice 1 is handled, and other
            // results are ignored.
            int choice = MoonBoxCanvas.drawShop(man[0], GameCanvas.pendingKey);
            GameCanvas.pendingKey = 999;
            if (choice != -1) {
               switch (choice) {
               case 1:
                  // Leaving the shop frees its images, returns to the map, runs the next queued
                  // event and reloads the map pictures.
                  MoonBoxCanvas.releaseShopImages();
                  setPlayerState(4);
                  if (mapData.pendingEvents.size() > 0) {
                     mapData.processNextEvent();
                  }

                  loadMapPics(mapID);
                  break;
               default:
                  break;
               }
            }
            break;
         }
         case 9:
            // After the film ends, each queued event runs on its own frame. The break keeps the
            // state so the event can switch it. Only with nothing queued does control return to
            // the map.
            if (isFilmOver()) {
               if (filmPic != null) {
                  filmPic.unload();
                  filmPic = null;
               }

               if (mapData.pendingEvents.size() > 0) {
                  mapData.processNextEvent();
                  break;
               }

               setPlayerState(4);
            }
            break;
         case 19:
            if (needsSetup) {
               needsSetup = false;
               if (pic != null) {
                  pic.unload();
                  pic = null;
               }

               // The head and frame pictures are loaded once on entry. releaseHeadAndFrame frees
               // them.
               pic = new MapImage("/head.png");
               if (gmenu != null) {
                  gmenu.unload();
                  gmenu = null;
               }

               gmenu = new MapImage("/kuang1.png");
            }
            GameCanvas.softKeys = 99;
            // The map is drawn under the panel. mapData.drawPanel reads the key itself, and the
            // key is cleared afterwards.
            drawMap(true);
            mapData.drawPanel(gmenu, GameCanvas.pendingKey);
            if (GameCanvas.pendingKey != 999) {
               GameCanvas.pendingKey = 999;
            }
            break;
         case 20:
            if (needsSetup) {
               needsSetup = false;
               if (gmenu != null) {
                  gmenu.unload();
                  gmenu = null;
               }

               // gmenu is reloaded each time the bar opens, because every exit from states 20 and
               // 21 unloads it.
               gmenu = new MapImage("/gmenu.png");
               GameCanvas.softKeys = 13;
               ScreenUtil.setScreenAlpha(6710886, 150);
               menu_t = 0;
            }

            // active false is passed on to each moving sprite's updateAnimation while the menu
            // covers the map.
            drawMap(false);
            ScreenUtil.drawScreenBuffer();
            // The bar is a 67-pixel left cap, 10-pixel middle strips and a 67-pixel right cap. For
            // width 176, (176-134)/10+1 = 5 strips cover x 67 to 117, and the right cap starts at
            // 109.
            ScreenUtil.drawSprite(gmenu, 0, 0, 0, 0, 67, 36);
            for (int i = 0; i < (GameCanvas.screenWidth - 134) / 10 + 1; ++i) {
               ScreenUtil.drawSprite(gmenu, 67 + i * 10, 0, 134, 0, 10, 36);
            }

            ScreenUtil.drawSprite(gmenu, GameCanvas.screenWidth - 67, 0, 67, 0, 67, 36);
            ScreenUtil.drawSprite(gmenu, (GameCanvas.screenWidth - 57) / 2, 7,
                  menuLabelPos[menu_u][0],
                  menuLabelPos[menu_u][1], 57, 22);

            // Wraps the counter long before int overflow. The animation only uses menu_t / 2 % 3.
            if (menu_t > 1000) {
               menu_t = 0;
            }

            menu_t++;
            // (menu_t / 2) % 3 * 2 steps through 0, 2 and 4 pixels every two frames. The right
            // arrow moves right and the left arrow moves left.
            ScreenUtil.drawSprite(gmenu, 158 + (menu_t / 2) % 3 * 2, 13, 153, 13, 9, 10);
            ScreenUtil.drawSprite(gmenu, 74 - (menu_t / 2) % 3 * 2, 13, 144, 13, 9, 10);

            if (GameCanvas.pendingKey != 999) {
               switch (GameCanvas.pendingKey) {
               case 3:
               case 52:
                  // Keys 3/52 and 4/54 move the selection left and right and stop at the ends
                  // instead of wrapping.
                  if (menu_u > 0) {
                     menu_u--;
                  }
                  break;
               case 4:
               case 54:
                  // menu_u stays within 0 to menuLabelPos.length - 1, and it also indexes
                  // MoonBoxCanvas.keyCodes in state 21.
                  if (menu_u < menuLabelPos.length - 1) {
                     menu_u++;
                  }
                  break;
               case 5:
               case 6:
               case 53:
                  // Keys 5, 6 or 53 open the selected screen, and key 7 returns to the map. Both
                  // free gmenu first.
                  setPlayerState(21);
                  if (gmenu != null) {
                     gmenu.unload();
                     gmenu = null;
                  }
                  break;
               case 7:
                  setPlayerState(4);
                  if (gmenu != null) {
                     gmenu.unload();
                     gmenu = null;
                  }
                  break;
               default:
                  break;
               }

               GameCanvas.pendingKey = 999;
            }
            break;
         case 21: {
            if (needsSetup) {
               needsSetup = false;
               // Map images are released while the screen is shown. Returning with choice 1
               // reloads them through loadMapPics.
               releaseMapPics();
               MoonBoxCanvas.enterScreen(MoonBoxCanvas.keyCodes[menu_u]);
               // The bar starts above the screen. For height 208 the offsets are -172, -112 and
               // -52, and the next +60 clamps to 0 on the third frame.
               menu_t = 36 - GameCanvas.screenHeight;
               if (gmenu != null) {
                  gmenu.unload();
                  gmenu = null;
               }

               gmenu = new MapImage("/gmenu.png");
            }

            // the menu bar slides in from above
            if (menu_t < 0) {
               menu_t += 60;
               if (menu_t > 0) {
                  menu_t = 0;
               }
            }

            if (menu_t != 0) {
               // The translate is undone right after the bar, so the screen below is drawn without
               // the offset.
               GameCanvas.graphics.translate(0, menu_t);
            }

            ScreenUtil.drawSprite(gmenu, 0, 0, 0, 0, 67, 36);

            for (int i = 0; i < (GameCanvas.screenWidth - 134) / 10 + 1; ++i) {
               ScreenUtil.drawSprite(gmenu, 67 + i * 10, 0, 134, 0, 10, 36);
            }

            ScreenUtil.drawSprite(gmenu, GameCanvas.screenWidth - 67, 0, 67, 0, 67, 36);
            ScreenUtil.drawSprite(gmenu, (GameCanvas.screenWidth - 57) / 2, 7, menuLabelPos[menu_u][0], menuLabelPos[menu_u][1], 57, 22);

            if (menu_t != 0) {
               GameCanvas.graphics.translate(0, -menu_t);
            }

            // drawScreen returns -1 while its screen is open. Any other value closes it, freeing
            // gmenu and the screen images.
            int choice = MoonBoxCanvas.drawScreen(man, GameCanvas.pendingKey);
            GameCanvas.pendingKey = 999;
            if (choice != -1) {
               if (gmenu != null) {
                  gmenu.unload();
                  gmenu = null;
               }

               MoonBoxCanvas.releaseImages();
               switch (choice) {
               case 1:
                  // Choice 1 goes back to the menu bar and reloads the map pictures that the setup
                  // released.
                  setPlayerState(20);
                  loadMapPics(mapID);
                  break;
               case 2:
                  result = choice;
                  break;
               case 3:
                  result = choice;
                  break;
               default:
                  break;
               }
            }
            break;
         }
         case 29:
            if (needsSetup) {
               needsSetup = false;
               if (temp != null) {
                  temp.unload();
                  temp = null;
               }

               // The dialog frame goes into temp, and the map pictures are freed while the fight
               // runs. Substep 1 reloads them.
               temp = new MapImage("/kuang2.png");
               menu_t = 0;

               for (int i = 0; i < imgResource.length; i++) {
                  if (imgResource[i] != null) {
                     imgResource[i].unload();
                     imgResource[i] = null;
                  }
               }

               fightScreen = new FightScreen();
               subState = 0;
            }

            switch (subState) {
            case 0:
               // updateFight returns true when the fight is over. The next frame then moves to
               // substep 1.
               if (fightScreen.updateFight(man, GameCanvas.pendingKey, 0)) {
                  // fightEvent -1 means the fight came from no map event. Otherwise that event's
                  // sprite is stopped and its state is marked -1.
                  if (fightEvent > -1) {
                     emm.sprites[emm.tileIndices[fightEvent] - 1000].stop();
                     mapData.eventStates[mapID][fightEvent] = -1;
                  }

                  subState = 1;
               }

               GameCanvas.pendingKey = 999;
               break;
            case 1:
               // Cleanup order matters. The fight screen is freed before loadMapPics reloads the
               // tileset into temp and the map state resumes.
               if (fightScreen != null) {
                  fightScreen.release();
                  fightScreen = null;
               }
               loadMapPics(mapID);
               setPlayerState(4);
               if (mapData.pendingEvents.size() > 0) {
                  mapData.processNextEvent();
               }
               break;
            case 9:
               // A two-choice dialog over a black screen. menu_t picks the cursor position, 16 or
               // 78 pixels from the frame's left edge.
               ScreenUtil.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
               GameCanvas.softKeys = 99;
               ScreenUtil.drawSprite(temp, (GameCanvas.screenWidth - temp.getWidth()) / 2, (GameCanvas.screenHeight - 82) / 2, 0, 0, temp.getWidth(), 82);
               ScreenUtil.drawSprite(temp, (GameCanvas.screenWidth - temp.getWidth()) / 2 + (menu_t == 0 ? 16 : 78), (GameCanvas.screenHeight - 82) / 2 + 33, 1, 82, 15, 15);
               ScreenUtil.drawSprite(temp, (GameCanvas.screenWidth - temp.getWidth()) / 2 + 34, (GameCanvas.screenHeight - 82) / 2 + 35, 67, 82, 26, 13);
               ScreenUtil.drawSprite(temp, (GameCanvas.screenWidth - temp.getWidth()) / 2 + 97, (GameCanvas.screenHeight - 82) / 2 + 35, 93, 82, 26, 13);
               if (GameCanvas.pendingKey != 999) {
                  switch (GameCanvas.pendingKey) {
                  case 3:
                  case 52:
                     menu_t = 0;
                     break;
                  case 4:
                  case 54:
                     menu_t = 1;
                     break;
                  case 5:
                  case 53:
                     // With cursor 0 the fight resumes at substep 0. Otherwise the fight images
                     // are freed and GameCanvas moves to its state 5.
                     if (menu_t == 0) {
                        subState = 0;
                        break;
                     }

                     if (fightScreen != null) {
                        fightScreen.release();
                        fightScreen = null;
                     }

                     if (temp != null) {
                        temp.unload();
                        temp = null;
                     }

                     GameCanvas.setState(5);
                     break;
                  default:
                     break;
                  }

                  GameCanvas.pendingKey = 999;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
         ScreenUtil.log("Games" + e);
         // A failing frame only logs. gameState and subState keep the values they had when the
         // exception was thrown.
         System.out.println("Error: Games pain gameState =" + gameState + "  subState=" + subState);
      }

      return result;
   }

   public static final void initFilm(int state) {
      // Resets the end flag and step counter. State 9 then waits until isFilmOver reports true.
      over = false;
      subState = 0;
      filmState = state;
      ScreenUtil.log("initFilm ()   filmState=" + filmState + "      subState=" + subState);
   }

   public static final boolean isFilmOver() {
      return over;
   }

   public static final void joinPlayer(int num, int extra) {
      // Nothing happens when the second player is already active, so an existing party member
      // keeps its type and experience.
      if (!man[1].active) {
         man[1].setPlayerType(num);
         man[1].exp = 0;
      }
   }

   public static final void startGame(int state) {
      // Sets gameState directly, without needsSetup. State 0 doesn't read needsSetup, and it
      // passes control on to state 2 itself.
      startMode = state;
      gameState = 0;
   }

   public static final void setPlayerState(int state) {
      // needsSetup makes the next state run its one-time setup on its first frame. The pending key is
      // cleared so it doesn't carry into the new state.
      needsSetup = true;
      gameState = state;
      GameCanvas.pendingKey = 999;
   }

   public static final void enterFight(int event, int winType, int enemyType) {
      // Fight settings go into FightScreen's static fields before state 29 builds the screen.
      // drawMap calls this with winType 1 when a moving sprite touches the hero.
      FightScreen.winType = winType;
      ScreenUtil.log("Fight.winType=====================================" + FightScreen.winType);
      ScreenUtil.startShadow(0, 0, 15);
      fightEvent = event;
      FightScreen.stageIndex = enemyType;
      ScreenUtil.log("\u654c\u4eba\u7c7b\u578b" + enemyType);
      setPlayerState(29);
   }

   public static final void enterMap(String name, int x, int y) {
      // Same map: the hero is placed at once and the camera clamped, with no reload.
      if (name.equals(GameData.locationIds[mapID])) {
         man[0].setTilePosition(x, y);
         man[0].clampCamera();
         return;
      }

      arrivalPending = true;
      arrivalX = x;
      arrivalY = y;
      // The name is looked up in GameData.locationIds. If no name matches, mapID stays the same
      // and the current map is reloaded at the new position.
      for (int i = 0; i < GameData.locationIds.length; ++i) {
         if (name.equals(GameData.locationIds[i])) {
            mapID = i;
            break;
         }
      }
      setPlayerState(2);
   }

   public static final void loadMapPics(int which) {
      try {
         ScreenUtil.log("player[0].clothType=" + man[0].clothes);
         // The hero sprite is loaded only when absent. releaseMapPics drops it, so it is reloaded
         // after a menu screen.
         if (man[0].sprite == null) {
            man[0].sprite = new MapImage("/act_" + man[0].clothes + ".png");
         }

         if (temp != null) {
            temp.unload();
            temp = null;
         }

         for (int i = 0; i < imgResource.length; ++i) {
            if (imgResource[i] != null) {
               imgResource[i].unload();
               imgResource[i] = null;
            }
         }

         // Every slot is freed and collection is requested before loading the new map's pictures.
         // npc22 is loaded for every map.
         System.gc();
         imgResource[22] = new MapImage("/npc22.png");
         // Maps 2 to 4 share bg2 and maps 1 and 5 share bg1, and each map fills its own NPC slots.
         // An unknown id leaves temp null and loads only npc22.
         switch (which) {
         case 0:
            temp = new MapImage("/bg0.png");
            imgResource[10] = new MapImage("/npc10.png");
            imgResource[11] = new MapImage("/npc11.png");
            imgResource[12] = new MapImage("/npc12.png");
            imgResource[13] = new MapImage("/npc13.png");
            imgResource[14] = new MapImage("/npc14.png");
            imgResource[15] = new MapImage("/npc15.png");
            imgResource[16] = new MapImage("/npc16.png");
            imgResource[18] = new MapImage("/npc18.png");
            imgResource[19] = new MapImage("/npc19.png");
            FightScreen.stageNumber = 1;
            // A tileset row holds 9 tiles. For example, tile 10 is cut from source 0,16.
            tileW = 9;
            break;
         case 1:
            temp = new MapImage("/bg1.png");
            imgResource[0] = new MapImage("/npc0.png");
            imgResource[1] = new MapImage("/npc1.png");
            imgResource[10] = new MapImage("/npc10.png");
            imgResource[11] = new MapImage("/npc11.png");
            imgResource[14] = new MapImage("/npc14.png");
            imgResource[15] = new MapImage("/npc15.png");
            imgResource[21] = new MapImage("/npc21.png");
            FightScreen.stageNumber = 1;
            tileW = 9;
            break;
         case 2:
            temp = new MapImage("/bg2.png");
            imgResource[10] = new MapImage("/npc10.png");
            imgResource[11] = new MapImage("/npc11.png");
            imgResource[20] = new MapImage("/npc20.png");
            FightScreen.stageNumber = 1;
            tileW = 9;
            break;
         case 3:
            temp = new MapImage("/bg2.png");
            imgResource[10] = new MapImage("/npc10.png");
            imgResource[11] = new MapImage("/npc11.png");
            imgResource[13] = new MapImage("/npc13.png");
            imgResource[14] = new MapImage("/npc14.png");
            imgResource[16] = new MapImage("/npc16.png");
            FightScreen.stageNumber = 1;
            tileW = 9;
            break;
         case 4:
            temp = new MapImage("/bg2.png");
            imgResource[10] = new MapImage("/npc10.png");
            imgResource[11] = new MapImage("/npc11.png");
            imgResource[13] = new MapImage("/npc13.png");
            imgResource[14] = new MapImage("/npc14.png");
            FightScreen.stageNumber = 1;
            tileW = 9;
            break;
         case 5:
            temp = new MapImage("/bg1.png");
            imgResource[2] = new MapImage("/npc2.png");
            imgResource[3] = new MapImage("/npc3.png");
            imgResource[4] = new MapImage("/npc4.png");
            imgResource[10] = new MapImage("/npc10.png");
            imgResource[11] = new MapImage("/npc11.png");
            imgResource[23] = new MapImage("/npc23.png");
            FightScreen.stageNumber = 1;
            tileW = 9;
            break;
         default:
            break;
         }
      } catch (Exception e) {
         ScreenUtil.log("ERROR:*************Game.initMapPic(mapID=" + which + ")");
         ScreenUtil.log("Games" + e);
      }
   }

   public static void releaseMapPics() {
      // Unlike loadMapPics' own clearing, this also frees the hero sprite, so loadMapPics rebuilds
      // it next time.
      if (man[0].sprite != null) {
         man[0].sprite.unload();
         man[0].sprite = null;
      }

      if (temp != null) {
         temp.unload();
         temp = null;
      }

      for (int i = 0; i < imgResource.length; ++i) {
         if (imgResource[i] != null) {
            imgResource[i].unload();
            imgResource[i] = null;
         }
      }
   }

   public static final void releaseHeadAndFrame() {
      if (pic != null) {
         pic.unload();
         pic = null;
      }

      if (gmenu != null) {
         gmenu.unload();
         gmenu = null;
      }
   }

   public static final void readMap(int num) {
      try {
         TextReader file;
         (file = new TextReader()).clear();
         file.load(GameData.locationIds[num] + "/map.txt");
         mapw = file.readIntUntil(",", true);   //获取Map的宽度
         maph = file.readIntUntil(";", true);  //获取MAP的高度
         mapLay = null;

         // The old layers are dropped and collection is requested before the five layers are
         // allocated.
         System.gc();
         Thread.sleep(1L);
         System.gc();
         mapLay = new int[5][mapw][maph];
         file.countOccurrences("|");
         for (int layer = 0; layer < 3; ++layer) {
            String data;
            // Sections of one character or less are skipped, so that layer stays all zeros and
            // draws nothing.
            if ((data = file.readTokenUntil("|", true)).length() > 1) {
               TextReader mapline;
               (mapline = new TextReader()).setText(data);

               // Values are stored column by column. Within a column, values are split by ',' and
               // the last ends with ';'.
               for (int i = 0; i < mapw; ++i) {
                  for (int k = 0; k < maph - 1; ++k) {
                     mapLay[layer][i][k] = mapline.readIntUntil(",", true);
                  }
                  mapLay[layer][i][maph - 1] = mapline.readIntUntil(";", true);
               }
            }
         }

         String eventData;
         if ((eventData = file.readTokenUntil("|", true)).length() > 1) {
            TextReader eventReader;
            (eventReader = new TextReader()).setText(eventData);
            // Each event is "pos,id;". pos packs row * mapw + col, so with mapw 30, pos 65 is
            // column 5, row 2. The id is stored + 1 so that 0 stays free for "no event".
            do {
               int pos = eventReader.readIntUntil(",", true);
               mapLay[4][pos % mapw][pos / mapw] = eventReader.readIntUntil(";", true) + 1;
               // Links the event id back to its packed tile position for drawMap.
               mapData.eventPositions[mapLay[4][pos % mapw][pos / mapw] - 1] = pos;
            } while (!eventReader.atEnd);
         }

         for (int i = 0; i < mapw; ++i) {
            for (int k = 0; k < maph; ++k) {
               mapLay[3][i][k] = file.readIntUntil("", true);
            }
         }

         // The array sizes come from the counts of "1;" and "2;". Layer 1 entries go to slot 0 and
         // all others to slot 1.
         mapOverlays = new int[2][][];
         int lowerCount = file.countOccurrences("1;");
         mapOverlays[0] = new int[lowerCount][3];
         int upperCount = file.countOccurrences("2;");
         mapOverlays[1] = new int[upperCount][3];
         int total = file.countOccurrences(";");
         ++file.pos;
         file.readTokenUntil("|", true);
         int lowerIndex = 0;
         int upperIndex = 0;

         for (int i = 0; i < total; ++i) {
            int pos;
            // Entries whose position reads as -9999 are skipped and fill no row.
            if ((pos = file.readIntUntil(",", true)) != -9999) {
               int tile = file.readIntUntil(",", true);
               int layer;
               if ((layer = file.readIntUntil(";", true)) == 1) {
                  mapOverlays[0][lowerIndex][0] = pos;
                  mapOverlays[0][lowerIndex][1] = tile;
                  mapOverlays[0][lowerIndex][2] = layer;
                  ++lowerIndex;
               } else {
                  mapOverlays[1][upperIndex][0] = pos;
                  mapOverlays[1][upperIndex][1] = tile;
                  mapOverlays[1][upperIndex][2] = layer;
                  ++upperIndex;
               }
            }
         }
      } catch (Exception e) {
         ScreenUtil.log("*************Games.ReadMap( mapID=" + num + ")");
         ScreenUtil.log("Error  read map:");
         e.printStackTrace();
      }
   }

   public static final void drawMap(boolean active) {
      // Clears to black first, so areas outside the map stay black.
      ScreenUtil.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
      int startX;
      // One extra tile before the view and two past it are drawn, so partial tiles at the edges
      // are filled. Example: scrX 40 and width 176 give columns 1 to 13.
      if ((startX = scrX / 16 - 1) < 0) {
         startX = 0;
      }

      int endX;
      if ((endX = startX + GameCanvas.screenWidth / 16 + 2) > mapw) {
         endX = mapw;
      }

      int startY;
      if ((startY = scrY / 16 - 1) < 0) {
         startY = 0;
      }

      int endY;
      if ((endY = startY + GameCanvas.screenHeight / 16 + 2) > maph) {
         endY = maph;
      }

      for (int layer = 0; layer < 3; ++layer) {
         for (int row = startY; row < endY; ++row) {
            for (int col = startX; col < endX; ++col) {
               int tile;
               if ((tile = mapLay[layer][col][row]) != 0) {
                  // Odd columns are drawn 8 pixels lower, a staggered layout. For example, column
                  // 3, row 2 at zero scroll lands at 48,40.
                  ScreenUtil.drawSprite(temp, col * 16 - scrX, row * 16 + (col & 1) * 8 - scrY, (tile - 1) % tileW * 16, (tile - 1) / tileW * 16, 16, 16);
               }
            }
         }
      }

      // Events use a looser range, five tiles past each edge, clamped to the map. This keeps large
      // event pictures from popping in.
      int left = scrX / 16 - 5;
      int right = (scrX + GameCanvas.screenWidth) / 16 + 5;
      int top = scrY / 16 - 5;
      int bottom = (scrY + GameCanvas.screenHeight) / 16 + 5;
      if (left < 0) {
         left = 0;
      }

      if (right >= mapw) {
         right = mapw - 1;
      }

      if (top < 0) {
         top = 0;
      }

      if (bottom >= maph) {
         bottom = maph - 1;
      }

      if (mapData.eventPositions != null) {
         // First pass: moving sprites are stepped and tested against the hero, and fixed event
         // pictures draw their layer 0.
         for (int i = 0; i < mapData.eventPositions.length; ++i) {
            // A tileIndices value above 999 names a moving sprite at index value - 1000. Values 1
            // to 999 name emm.layers[value - 1], and 0 means nothing.
            if (emm.tileIndices[i] > 999) {
               emm.sprites[emm.tileIndices[i] - 1000].updateAnimation(man[0], active);
               if (emm.sprites[emm.tileIndices[i] - 1000].collidesWithHero(man[0])) {
                  // The fight starts mid-draw. Only the state changes, so the rest of this frame
                  // still draws the map.
                  enterFight(i, 1, emm.sprites[emm.tileIndices[i] - 1000].animId);
               }
            } else if (mapData.eventPositions[i] % mapw >= left && mapData.eventPositions[i] % mapw <= right && mapData.eventPositions[i] / mapw >= top && mapData.eventPositions[i] / mapw <= bottom && emm.tileIndices[i] > 0) {
               emm.layers[emm.tileIndices[i] - 1].draw(mapData.eventPositions[i], 0);
            }
         }
      }

      // The draw order lets scenery cover the hero: his lower part, overlay slot 0, the event
      // pictures' layer 1, his upper body, then overlay slot 1.
      man[0].draw();
      if (mapOverlays[0] != null) {
         for (int i = 0; i < mapOverlays[0].length; ++i) {
            int col = mapOverlays[0][i][0] % mapw;
            int row = mapOverlays[0][i][0] / mapw;
            // This bound is startX to endX inclusive, one column wider than the tile loop.
            if (col < endX + 1 && col > startX - 1 && row < endY + 1 && row > startY - 1) {
               ScreenUtil.drawSprite(temp, col * 16 - scrX, row * 16 - scrY + (col & 1) * 8, (mapOverlays[0][i][1] - 1) % tileW * 16, (mapOverlays[0][i][1] - 1) / tileW * 16, 16, 16);
            }
         }
      }

      if (mapData.eventPositions != null) {
         for (int i = 0; i < mapData.eventPositions.length; ++i) {
            if (emm.tileIndices[i] > 999) {
               // Moving sprites draw their current frame here without moving again, because they
               // were stepped in the first pass.
               emm.sprites[emm.tileIndices[i] - 1000].drawCurrent();
            } else if (mapData.eventPositions[i] % mapw >= left && mapData.eventPositions[i] % mapw <= right && mapData.eventPositions[i] / mapw >= top && mapData.eventPositions[i] / mapw <= bottom && emm.tileIndices[i] > 0) {
               emm.layers[emm.tileIndices[i] - 1].draw(mapData.eventPositions[i], 1);
            }
         }
      }

      man[0].drawUpperBody();
      if (mapOverlays[1] != null) {
         for (int i = 0; i < mapOverlays[1].length; ++i) {
            int col = mapOverlays[1][i][0] % mapw;
            int row = mapOverlays[1][i][0] / mapw;
            if (col < endX + 1 && col > startX - 1 && row < endY + 1 && row > startY - 1) {
               ScreenUtil.drawSprite(temp, col * 16 - scrX, row * 16 - scrY + (col & 1) * 8, (mapOverlays[1][i][1] - 1) % tileW * 16, (mapOverlays[1][i][1] - 1) / tileW * 16, 16, 16);
            }
         }
      }

      // The last pass draws layer 2 of the fixed event pictures on top of everything else.
      if (mapData.eventPositions != null) {
         for (int i = 0; i < mapData.eventPositions.length; ++i) {
            if (emm.tileIndices[i] <= 999 && mapData.eventPositions[i] % mapw >= left && mapData.eventPositions[i] % mapw <= right && mapData.eventPositions[i] / mapw >= top && mapData.eventPositions[i] / mapw <= bottom && emm.tileIndices[i] > 0) {
               emm.layers[emm.tileIndices[i] - 1].draw(mapData.eventPositions[i], 2);
            }
         }
      }
   }

   /**
    * Draws a framed panel: an inset fill, 10-pixel edge pieces, then four 18x18 corners on top.
    * For width 100, (100-36)/10+1 = 7 top pieces run from x+18 to x+88, and the right corner
    * starts at x+82 to cover the overlap.
    */
   public static final void drawPanel(MapImage image, int x, int y, int width, int height, int color) {
      ScreenUtil.fillRect(x + 7, y + 5, width - 14, height - 10, color);

      int i;
      for (i = 0; i < (width - 36) / 10 + 1; ++i) {
         ScreenUtil.drawSprite(image, x + 18 + i * 10, y, 125, 0, 10, 5);
         ScreenUtil.drawSprite(image, x + 18 + i * 10, y + height - 5, 125, 5, 10, 5);
      }

      for (i = 0; i < (height - 36) / 10 + 1; ++i) {
         ScreenUtil.drawSprite(image, x, y + 18 + i * 10, 118, 0, 7, 10);
         ScreenUtil.drawSprite(image, x + width - 7, y + 18 + i * 10, 135, 0, 7, 10);
      }

      ScreenUtil.drawSprite(image, x, y, 82, 0, 18, 18);
      ScreenUtil.drawSprite(image, x + width - 18, y, 100, 0, 18, 18);
      ScreenUtil.drawSprite(image, x, y + height - 18, 82, 18, 18, 18);
      ScreenUtil.drawSprite(image, x + width - 18, y + height - 18, 100, 18, 18, 18);
   }

   /**
    * Draws a thin box: a full fill, 24-pixel top and bottom pieces, 7-pixel side pieces, then the
    * corner pieces.
    */
   public static final void drawBox(MapImage image, int x, int y, int width, int height, int color) {
      ScreenUtil.fillRect(x, y, width, height, color);

      int i;
      for (i = 0; i < (width - 6) / 24; ++i) {
         ScreenUtil.drawSprite(image, x + 3 + i * 24, y, 77, 37, 24, 3);
         ScreenUtil.drawSprite(image, x + 3 + i * 24, y + height - 3, 77, 47, 24, 3);
      }

      for (i = 0; i < (height - 6) / 7; ++i) {
         ScreenUtil.drawSprite(image, x, y + 3 + i * 7, 74, 40, 3, 7);
         ScreenUtil.drawSprite(image, x + width - 3, y + 3 + i * 7, 101, 40, 3, 10);
      }

      ScreenUtil.drawSprite(image, x, y, 73, 37, 3, 3);
      // The right end piece is (width - 3) % 24 wide. For width 60, the two 24-pixel pieces end at
      // x+51, and a 9-pixel piece fills x+51 to x+60.
      ScreenUtil.drawSprite(image, x + width - (width - 3) % 24, y, 76, 37, (width - 3) % 24, 3);
      ScreenUtil.drawSprite(image, x, y + height - 10, 73, 40, 3, 10);
      ScreenUtil.drawSprite(image, x + width - (width - 3) % 24, y + height - 10, 104 - (width - 3) % 24, 40, (width - 3) % 24, 10);
   }
}
