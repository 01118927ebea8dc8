import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends GameCanvas implements Runnable {
   static int defaultState = -10;
   private static String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u57ce\u9547", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
   private static ScrollMenu mainMenu;
   private static ScrollMenu pauseMenu;
   private static ScrollMenu statusMenu;
   private static ScrollMenu itemMenu;
   private static ScrollMenu skillMenu;
   private static ScrollMenu questMenu;
   private static ScrollMenu systemMenu;
   private static ScrollMenu shopMenu;
   private static ScrollMenu confirmMenu;
   private static ScrollMenu helpMenu;
   private static ScrollMenu activeMenu;
   private static ListMenu itemList;
   private static ListMenu skillList;
   private static ListMenu questList;
   private static ListMenu shopList;
   private static Image colorImage;
   private static Image dashImage;
   private static Image bossImage;
   private static Image logoImage;
   static Vector sprites = new Vector();
   private static Vector effectList = new Vector();
   private static Vector bulletList = new Vector();
   private static Vector dropList = new Vector();
   private static byte bgmId;
   /**
    * This value also sizes the image cache and the data cache below, so it must stay declared
    * above them; static fields initialise in textual order.
    */
   private static byte mapTileY = 40;
   private static String[] imageNames = new String[40];
   /**
    * Holds one slot per path in imageNames; both arrays are filled at the same index.
    */
   private static Image[] imageCache = new Image[mapTileY];
   private static byte dataCount;
   /**
    * Set from mapTileY, so it is 40 and mapTileY must already be initialised.
    */
   private static byte dataCapacity = mapTileY;
   private static String[] dataNames = new String[dataCapacity];
   private static BinaryParser[] dataCache = new BinaryParser[dataCapacity];
   static byte gameState;
   private static byte returnState;
   static int frameCount;
   static Monster[] players = new Monster[3];
   private static int[] spawnCounters;
   private static String currentMap;
   private static int levelTimer;
   private static String lastMapName = "/1.ms";
   private static String bgmName;
   private static String defaultMapPath = "/1.ms";
   private static String pendingMapPath;
   private static boolean busy;
   private int money;
   private int enemyCount;
   private static SpriteAnim dialogSprite;
   static SpriteAnim activeSprite;
   private static SpriteAnim effectSprite;
   private static Image cursorImage;
   private static Image[] introFrames;
   private static Image background;
   private static Vector floatingTexts = new Vector();
   private static int focusIndex = -1;
   private static int pointerX;
   private static int pointerY;
   private static boolean keyHeld;
   private static int keyCode;
   private static boolean paused;
   private static int pauseCounter;
   static int timer;
   private static boolean inputBlocked = false;
   private Image bufferImage;
   private int pendingAction;
   static byte attackStage;
   static byte attackFrame;
   static byte attackEffect;
   static byte attackKind;
   static int pendingGold;
   static boolean shaking;
   static boolean gameWon;
   private static byte actionCount;
   static boolean bossActive;
   static int hitCount;
   static int comboCount;
   private static int comboTimer;
   static int hpMax;
   static int equippedTier;
   int coinScore;
   private static int[] itemIds;
   private static int[] itemCounts;
   private static int[] itemPrices;
   private static int[] itemFlags;
   private static int itemTotal;
   private static int itemCapacity;
   private int selectedRow;
   static boolean levelComplete;
   private static int overlayTimer;
   private int lastSelection = -1;
   private static String lastMessage = "";
   private int cursorRow;
   private int cursorCol;
   private int lastScrollX;
   private int lastScrollY;
   private int lastStatX;
   private int lastStatY;
   private int dragOffset;
   private int dragStart;
   private int lastTickY;
   private int lastTickX;
   private int animFrame;
   private boolean animDone;
   private static Image iconImage;
   static boolean dialogActive;
   static int cooldown;
   static int flashTimer;
   static int mapPixelHeight;
   private static Image panelImage;
   static boolean flashing;
   static int gameMode;
   private static Image hudImage;
   static boolean hudVisible;
   static byte hudMode;
   static boolean menuOpen;
   static byte hudState;
   private boolean canPress;
   private int hudX;
   private int hudY;
   private int hudWidth;
   private int hudHeight = 99;
   static int dialogState;
   private int hudIndex;
   private static SpriteAnim[] hudTiles = new SpriteAnim[3];
   private int textMaxWidth = 80;
   static char[] charBuffer = new char[]{'{', '}', '#'};
   private static int[] glyphMap = new int[]{16739328, 851712, 16773120, 16773120, 3077641};
   static int tileWidth;
   static int tileHeight;
   static int cameraX;
   static int cameraY;
   private static int mapCols;
   private static int mapRows;
   static int viewWidth;
   static int viewHeight;
   private boolean musicOn = false;
   static boolean soundOn;
   private int returnTimer;
   private int spawnY;
   private int moveDir;
   private int spawnX;
   private int attackCooldown;
   private int currentId;
   private int targetId;
   private boolean spawnPending;
   private Image backgroundImage;
   private static Vector eventQueue = new Vector();
   private String[] dialogLines;
   private static byte[] mapData;
   private static byte[][] mapTiles;
   private static byte[][] mapCollision;
   private static byte[][] collisionGrid;
   private static byte[][] collisionLayer;
   private static byte[] objectData;
   private static int byteCursor;
   private static Vector mapEntries = new Vector();
   private static boolean dialogOpen;
   private static boolean storyMode;
   private static boolean[] dialogDone;
   private int dialogIndex;
   private static SpriteAnim activeTileset;
   private boolean redraw;
   private int tickCount;
   private int tickLimit;
   private Vector flakes = new Vector();
   private int flakeTimer;
   private int flakeCount;
   private SpriteAnim currentDialog;
   private static int sessionId;
   private static int sessionCount;
   private static boolean introShown = false;
   private static int shakeAmount;
   private int backgroundColor = -1;
   /**
    * Reads the screen height when the object is constructed; a 320-pixel screen gives 320 / 7 =
    * 45.
    */
   private int shakeFrames = GameCanvas.screenHeight / 7;
   private Image menuIcon;
   private int selectionX;
   private int selectionY;
   private int inputLocked;
   private int inputDelay = 15;
   private ScrollMenu leftRegion;
   private ScrollMenu buyMenu;
   private static Vector displayItems = new Vector();
   private int highlightIndex = -1;
   private int[] keyMap = new int[]{
      0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78
   };
   private int soundIndex;
   private int fadeStep;
   private int fadeTarget;
   private boolean cameraMoving;
   private int panOffset;
   private int mapWidth;
   private int battleRound;
   private int animCount;
   private boolean animActive;
   private static ListMenu battleTileset;
   private int deathCount;
   private boolean boxOpen;
   private int boxValue;
   private Vector dialogQueue = new Vector();
   private String pendingName;
   private String dialogText;
   private boolean guiActive;
   private boolean gameSaved;
   private int guiIndex = 0;
   private int guiTimer = 0;
   private boolean gameOver;

   public Game() {
      // Runs first because the device lookup at the end of this block passes AppConfig.deviceName.
      AppConfig.loadConfig();
      dashImage = loadImageFile("/num-1.png");
      loadImageFile("/num-2.png");
      bossImage = loadImageFile("/num-3.png");
      readMapFile("/a.ms");
      Monster.monsterTable = new DataTable("/sprite.dat");
      ItemData.table = new DataTable("/goods.dat");
      TableHolder.table = new DataTable("/skill.dat");
      QuestEntry.loadTable("/mission.dat");
      GameConfig.load("/device.dat", AppConfig.deviceName);

      // Needs the mission table loaded just above, since its column count sets how many "M"
      // variables exist.
      for(int index = 0; index < QuestEntry.table.columns; ++index) {
         addVariable("M" + index, 0);
      }

      // The four parallel item arrays share one length, taken from the table loaded from
      // "/skill.dat", so that load must come first.
      itemIds = new int[itemCapacity = TableHolder.table.columns];
      itemCounts = new int[itemCapacity];
      itemPrices = new int[itemCapacity];
      itemFlags = new int[itemCapacity];
      dialogSprite = new SpriteAnim("/pt.png", "/pt.act", 0);
      createSprite();
      hudTiles[0] = new SpriteAnim("/sji.png", "/sji.act", 0);
      introFrames = new Image[4];

      for(int index = 0; index < introFrames.length; ++index) {
         introFrames[index] = createImage("/logo" + (index + 1) + ".png");
      }

      gameState = 0;

      try {
         String storeName = "ACT2_BBX_SET";
         // Passing true creates the store when it is absent; an empty store is closed without
         // being read.
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         if(store.getNumRecords() == 0) {
            store.closeRecordStore();
         } else {
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Reads two ints from record 1 and keeps neither; any failure here is printed and
            // construction carries on.
            dataStream.readInt();
            dataStream.readInt();
            dataStream.close();
            byteStream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Started only after every table, sprite and image above is set up.
      Thread thread = new Thread(this);
      thread.start();
      if(GameConfig.doubleBuffer != 1 && GameConfig.doubleBuffer == -1) {
         Image.createImage(GameCanvas.screenWidth + (tileWidth << 1), GameCanvas.screenHeight + (tileHeight << 1));
      }

   }

   /**
    * Every entry gets type 1 at (x, y) with frame, sequence, cached frame and tile all 0, whatever
    * the other arguments are. Layout is {type, x, y, frame, sequence, shown frame, tile}.
    */
   public static void queueFloatText(int type, int x, int y, int value, int sequence, int tile) {
      int[] entry = new int[]{1, x, y, 0, 0, 0, 0};
      floatingTexts.addElement(entry);
   }

   private static void drawFloatTexts(Graphics graphics) {
      for(int index = 0; index < floatingTexts.size(); ++index) {
         int[] entry = (int[])floatingTexts.elementAt(index);
         switch (entry[0]) {
            case 0:
               new StringBuffer().append("-").append(entry[3]).toString();
               // Type 0 advances by 4 each frame and goes once past 20, which happens on the sixth
               // frame: 4, 8, 12, 16, 20, 24.
               entry[4] += 4;
               if(entry[4] > 20) {
                  // The decrement keeps the loop from skipping the entry that slides into this
                  // slot.
                  floatingTexts.removeElementAt(index--);
               }
               break;
            case 1:
               int tile = entry[6];
               if(hudTiles != null) {
                  entry[5] = hudTiles[tile].frameAt(entry[4], entry[3]);
                  hudTiles[tile].drawSprite(graphics, cameraX + entry[1], cameraY + entry[2], entry[5], hudTiles[tile].image, 0);
               }

               // Type 1 stays until its frame counter reaches the length of its sequence on that
               // tile.
               ++entry[3];
               if(entry[3] >= hudTiles[tile].sequenceLength(entry[4])) {
                  floatingTexts.removeElementAt(index--);
               }
               break;
         }
      }

   }

   /**
    * Clears the up, down, left and right flags that keyPressed sets; GameCanvas.ready is left
    * unchanged.
    */
   private static void createSprite() {
      GameCanvas.flipped = false;
      GameCanvas.keyLocked = false;
      GameCanvas.dirty = false;
      GameCanvas.active = false;
   }

   private static void showMainMenu() {
      introFrames = null;
      new Vector();
      String[] items = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
      if(AppConfig.isDevice("D508") || AppConfig.isDevice("D608")) {
         items = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
      }

      mainMenu = new ScrollMenu(-1, 0, "\u4e3b\u83dc\u5355", items, 1);
      mainMenu.rowHeight = 25;
      // Centres the menu horizontally. Vertically it sits two menu heights above the bottom edge:
      // a 320 screen and a height of 100 give y = 120.
      mainMenu.x = (GameCanvas.screenWidth - mainMenu.width) / 2;
      mainMenu.y = GameCanvas.screenHeight - (mainMenu.height << 1);
      mainMenu.active = true;
      // The logo is loaded only on the first visit to this menu.
      if(logoImage == null) {
         logoImage = loadImageFile("/main.png");
      }

      playMusic("/b3.mid");
      gameState = 1;
   }

   /**
    * Uses a linear search on path, with bgmId as the count of cached entries. A failed load is
    * stored as null, so later calls for that path return null without retrying.
    */
   public static Image loadImage(String path) {
      int found = -1;

      for(int index = 0; index < bgmId; ++index) {
         if(path.equals(imageNames[index])) {
            found = index;
            break;
         }
      }

      if(found == -1) {
         imageNames[bgmId] = path;
         Image image = createImage(path);
         imageCache[bgmId] = image;
         ++bgmId;
         return image;
      } else {
         return imageCache[found];
      }
   }

   /**
    * Only successful reads are cached. A path that yields no bytes is not recorded, so the next
    * call tries to read it again.
    */
   public static BinaryParser loadData(String path) {
      for(int index = 0; index < dataCount; ++index) {
         if(path.equals(dataNames[index])) {
            return dataCache[index];
         }
      }

      byte[] bytes;
      if((bytes = readResource(path)) != null) {
         BinaryParser parser = new BinaryParser(bytes);
         dataNames[dataCount] = path;
         dataCache[dataCount] = parser;
         ++dataCount;
         return dataCache[dataCount - 1];
      } else {
         return null;
      }
   }

   /**
    * Prefixes "/image", so "/num-1.png" loads "/image/num-1.png".
    */
   private static Image loadImageFile(String name) {
      return createImage("/image" + name);
   }

   private static Image loadMapImage(String name) {
      return createImage("/map" + name);
   }

   /**
    * Returns null on any failure after printing the path; callers must allow for a null image.
    */
   public static Image createImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println(path + "!!");
         return null;
      }
   }

   // Marks the first pickup or NPC near the player and shows an NPC's name.
   private static void checkItemPickup() {
      // Cleared first, so it stays -1 when nothing is in range.
      focusIndex = -1;
      int left = players[0].readData() - 16;
      int top = players[0].readShort() - 16;

      // Starts at 1, so sprite 0 is never a candidate. Every element is cast to Monster, so the
      // vector must hold only Monsters.
      for(int index = 1; index < sprites.size(); ++index) {
         SpriteAnim sprite = (SpriteAnim)sprites.elementAt(index);
         Monster monster;
         // Tests a 32x32 box centred on the player against a 16x16 box centred on the sprite. Only
         // the first category 3 or 4 match counts.
         if(((monster = (Monster)sprite).category == 3 || monster.category == 4) && rectsOverlap(left, top, 32, 32, monster.readData() - 8, monster.readShort() - 8, 16, 16)) {
            focusIndex = index;
            if(monster.category == 3 && monster.displayName != null) {
               String name = monster.displayName;
               monster.displayName = name;
               int width;
               // Text width is capped at 100 pixels.
               if((width = stringWidth(name)) > 100) {
                  width = 100;
               }

               new TypewriterText(name, width);
            }
            break;
         }
      }

   }

   private static boolean inRect(int x, int y, int width, int height) {
      // Edges are inclusive, so a width of 40 covers 41 pixel columns.
      return pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height;
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      if(gameState == 2) {
         // A tap in the 20x20 box just above the player's screen position acts as key 53, the
         // numeric-keypad '5'.
         if(inRect(players[0].screenX - 10, players[0].screenY - 20, 20, 20)) {
            this.keyPressed(53);
         } else {
            // Tapping away from the player moves toward the tap along the dominant axis.
            if(Math.abs(players[0].screenX - x) > Math.abs(players[0].screenY - y)) {
               if(players[0].screenX < x) {
                  this.keyPressed(54);
               } else if(players[0].screenX >= x) {
                  this.keyPressed(52);
               }
            } else if(players[0].screenY < y) {
               this.keyPressed(56);
            } else if(players[0].screenY >= y) {
               this.keyPressed(50);
            }

            // Only checked during gameState 2, and only when the tap missed the player box.
            if(inRect(GameCanvas.screenWidth - 40, 0, 40, 40)) {
               this.keyPressed(48);
            }
         }
      }

      // The bottom corner boxes are checked in every game state, even after a movement key was
      // sent above.
      if(inRect(0, GameCanvas.screenHeight - 40, 40, 40)) {
         this.keyPressed(6);
      }

      if(inRect(GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 40, 40, 40)) {
         this.keyPressed(7);
      }

   }

   public final void pointerReleased(int x, int y) {
      releaseKeys();
   }

   public final void keyPressed(int key) {
      // While a timer, message or conversation is pending, a press goes to the first message or
      // conversation. When neither exists, it falls through to normal handling.
      if(timer > 0 || MessageDialog.messages.size() > 0 || this.dialogQueue.size() > 0) {
         if(MessageDialog.messages.size() > 0) {
            MessageDialog message;
            // The first press jumps the message to its last frame; a later press dismisses it.
            if((message = (MessageDialog)MessageDialog.messages.elementAt(0)).frame < message.duration) {
               message.frame = message.duration - 1;
               return;
            }

            message.dismiss();
            return;
         }

         if(this.dialogQueue.size() > 0) {
            Conversation conversation = (Conversation)this.dialogQueue.elementAt(0);
            boolean allDone = true;

            for(int index = 0; index < conversation.segments.length; ++index) {
               if(!conversation.segments[index].done) {
                  allDone = false;
                  break;
               }
            }

            // When the queue drains, dialogState resets and the text queue is processed. The press
            // still goes on to the paging logic below for this same conversation.
            if(allDone) {
               this.dialogQueue.removeElementAt(0);
               if(this.dialogQueue.size() <= 0) {
                  dialogState = 0;
                  this.processTextQueue();
               }
            }

            // Each press does one step: it finishes the current page, then finishes the next page,
            // and only then advances.
            if(conversation.pageIndex < conversation.segments.length - 1) {
               if(!conversation.segments[conversation.pageIndex].done) {
                  conversation.segments[conversation.pageIndex].finish();
                  return;
               }

               if(!conversation.segments[conversation.pageIndex + 1].done) {
                  conversation.segments[conversation.pageIndex + 1].finish();
                  return;
               }

               ++conversation.pageIndex;
               return;
            }

            if(conversation.segments.length == 1) {
               conversation.segments[conversation.pageIndex].finish();
            }

            return;
         }
      }

      // State 29 accepts keys even while input is blocked.
      if(!inputBlocked || gameState == 29) {
         int mapped = GameCanvas.mapKey(key);
         keyHeld = true;
         keyCode = mapped;
         if(this.inputLocked != 1 && this.selectionX >= 0) {
            if(activeMenu == null && this.dialogQueue.size() <= 0 && gameState != 4) {
               // Each direction accepts both a mapped code and the keypad digit code: 50 '2', 56
               // '8', 52 '4', 54 '6', 53 '5'.
               switch (mapped) {
                  case 1:
                  case 50:
                     GameCanvas.active = true;
                     break;
                  case 2:
                  case 56:
                     GameCanvas.dirty = true;
                     break;
                  case 3:
                  case 52:
                     GameCanvas.keyLocked = true;
                     // actionCount is a byte, so it wraps from 127 to -128.
                     ++actionCount;
                     break;
                  case 4:
                  case 54:
                     GameCanvas.flipped = true;
                     ++actionCount;
                     break;
                  case 5:
                  case 53:
                     GameCanvas.ready = true;
                     break;
               }
            }
         }
      }

   }

   private void assignWaypoints(int id, String path, int mode) {
      for(int index = 0; index < sprites.size(); ++index) {
         Monster monster = (Monster)sprites.elementAt(index);
         // Mode 0 matches on monsterType; any other mode matches on targetIndex.
         if(mode == 0) {
            if(monster.monsterType == id) {
               addWaypoints(monster, path);
            }
         } else if(monster.targetIndex == id) {
            addWaypoints(monster, path);
         }
      }

   }

   // Parses "x+y|x+y|..." into waypoint pairs.
   private static void addWaypoints(Monster monster, String path) {
      String[] points = wrapText(path, 9999, '|');

      for(int index = 0; index < points.length; ++index) {
         String[] coords;
         // Each point needs both an x and a y part. For example, "10+20|30+40" adds {10, 20} and
         // {30, 40}.
         int x = parseInt((coords = wrapText(points[index], 9999, '+'))[0]);
         int y = parseInt(coords[1]);
         int[] point = new int[]{x, y};
         monster.waypoints.addElement(point);
      }

   }

   private void startAttack(int action) {
      // Action 0 is the basic attack. Action n goes ahead only when itemIds[n - 1] <= 0, so n can
      // be at most the item capacity.
      if(players[0] != null && (action == 0 || itemIds[action - 1] <= 0)) {
         // No attack starts while the player is defeated, off the ground (heightOffset not 0) or
         // in state 2, 8 or 16.
         if(!players[0].defeated && players[0].heightOffset == 0 && players[0].state != 2 && players[0].state != 8 && players[0].state != 16) {
            this.pendingAction = action;
            if(players[0].state == 7 && this.pendingAction == 0) {
               // Already attacking: chain into the next combo stage once enough frames have passed.
               int frame = players[0].actionFrame;
               // Reset on every press during an attack, even when the combo does not advance.
               attackFrame = 0;
               switch (attackStage) {
                  case 0:
                     // Stages 0 and 1 need 3 frames and stage 2 needs 4. Once stage 3 is reached,
                     // further presses do not chain.
                     if(frame >= 3) {
                        players[0].actionFrame = 0;
                        ++attackStage;
                        attackEffect = 4;
                        players[0].damageBurst = 4;
                        return;
                     }
                     break;
                  case 1:
                     if(frame >= 3) {
                        players[0].actionFrame = 0;
                        ++attackStage;
                        attackEffect = 2;
                        players[0].damageBurst = 4;
                        return;
                     }
                     break;
                  case 2:
                     if(frame >= 4) {
                        players[0].actionFrame = 0;
                        ++attackStage;
                        attackEffect = 0;
                        players[0].damageBurst = 4;
                     }
                     break;
               }

            } else if(players[0].state == 9) {
               ;
            } else if(players[0].state == 10) {
               ;
            } else if(players[0].state == 11) {
               ;
            } else {
               // Only action 0 starts an attack here; any other action is stored in pendingAction
               // and nothing else happens.
               switch (this.pendingAction) {
                  case 0:
                     players[0].state = 7;
                     players[0].damageBurst = 6;
                     attackStage = 0;
                     attackFrame = 0;
                     attackEffect = 5;
                     players[0].actionFrame = 0;
                     break;
               }
            }
         }
      }

   }

   private static void openMoreGames() {
      String url = "http://games.example/gamecms/go/jpgd";

      try {
         ((MIDlet) GameMidlet.instance).platformRequest(url);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static int max(int first, int second) {
      return first > second?first:second;
   }

   public static int min(int first, int second) {
      return first > second?second:first;
   }

   /**
    * Returns the midpoint of the two rectangles' intersection, using truncating division. For
    * (0,0,10,10) and (4,6,10,10) the intersection spans 4..10 by 6..10, giving (7, 8). When the
    * rectangles do not overlap, the result lies between the facing edges.
    */
   public static Point centerOfOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      Rect first = new Rect(x1, y1, width1, height1);
      Rect second = new Rect(x2, y2, width2, height2);
      int left = max(first.x, second.x);
      int top = max(first.y, second.y);
      int right = min(first.x + first.width, second.x + second.width);
      int bottom = min(first.y + first.height, second.y + second.height);
      int centerX = (right - left) / 2 + left;
      int centerY = (bottom - top) / 2 + top;
      return new Point(centerX, centerY);
   }
}
