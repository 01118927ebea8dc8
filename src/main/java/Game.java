import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends GameCanvas implements Runnable {
   static int stateBeforeHide = -10;
   private static String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u57ce\u9547", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
   private static ScrollMenu mainMenu;
   private static ScrollMenu itemListMenu;
   private static ScrollMenu pauseMenu;
   private static ScrollMenu pauseSideMenu;
   private static ScrollMenu skillMenu;
   private static ScrollMenu extraMenu;
   private static ScrollMenu itemActionMenu;
   private static ScrollMenu shopMenu;
   private static ScrollMenu sellMenu;
   private static ScrollMenu questMenu;
   private static ScrollMenu scriptChoiceMenu;
   private static ListMenu aboutDialog;
   private static ListMenu helpDialog;
   private static ListMenu questDetailDialog;
   private static ListMenu infoDialog;
   private static Image colorImage;
    private static Image levelMapImage;
   private static Image comboDigitsImage;
   private static Image critDigitsImage;
   private static Image logoImage;
   static Vector sprites = new Vector();
   private static Vector scriptLines = new Vector();
   private static Vector scriptVariables = new Vector();
   private static Vector inventory = new Vector();
   private static byte imageCacheCount;
   /**
    * This value also sizes the image cache and the data cache below, so it must stay declared
    * above them; static fields initialise in textual order.
    */
   private static byte cacheSize = 40;
   private static String[] imageNames = new String[40];
   /**
    * Holds one slot per path in imageNames; both arrays are filled at the same index.
    */
   private static Image[] imageCache = new Image[cacheSize];
   private static byte dataCount;
   /**
    * Set from cacheSize, so it is 40 and cacheSize must already be initialised.
    */
   private static byte dataCapacity = cacheSize;
   private static String[] dataNames = new String[dataCapacity];
   private static BinaryParser[] dataCache = new BinaryParser[dataCapacity];
   static byte gameState;
   private static byte returnState;
   static int frameCount;
   static Monster[] players = new Monster[3];
   private static int[] flagBits;
   private static String currentMap;
   private static int mapBannerTimer;
   private static String lastMapName = "/1.ms";
   private static String waveScriptPath;
   private static String loadedMapScript = "/1.ms";
   private static String returnScriptPath;
   private static boolean musicOn;
   private static Player musicPlayer;
   private int money;
   private int enemyCount;
   static SpriteAnim dialogSprite;
   static SpriteAnim gameMenuSprite;
   private static SpriteAnim armSprite;
   private static Image cursorImage;
    private static Image indexImage;
   private static Image[] introFrames;
   private static Image propImage;
   private static Vector hitEffects = new Vector();
   private static int nearbySpriteIndex = -1;
   private static int pointerX;
   private static int pointerY;
   private static boolean keyPending;
   private static int pendingKey;
   private static boolean paused;
   private static int pauseCounter;
   static int timer;
   private static boolean inputBlocked = false;
   private Image exitScreenImage;
   private int pendingAction;
   static byte attackStage;
   static byte attackLoopCount;
   static byte attackLoopLimit;
   static byte attackKind;
    static byte fieldX;
    static boolean rageFull;
   static int rageMeter;
    private static int reviveTimer;
   private static byte sideKeyPresses;
   static int hitCount;
   static int comboCount;
   static int comboTimer;
   static int hitsTaken;
   static boolean comboShown;
   static boolean critShown;
   static int critTimer;
   static int critX;
   static int critY;
   static int chargeState;
   static int chargeTicks;
   static boolean skillActive;
   static boolean finisherDone;
   static int hpMax;
   static int equippedTier;
   int coinScore;
    static int heroClassItemCount;
   private static int[] skillLocks;
   private static int[] skillLevels;
   private static int[] itemPrices;
   private static int[] itemFlags;
   private static int itemTotal;
    private static int skillPoints;
   private static int skillCount;
   private int selectedRow;
    private int selectedSkill;
   static boolean bossActive;
   private static int overlayTimer;
   private int rageAttackQueued = -1;
   private static String musicPath = "";
   private int savedCameraX;
   private int savedCameraY;
   private int savedHeroX;
   private int savedHeroY;
   private int savedHeroDrawX;
   private int savedHeroDrawY;
   private int savedHeroDirection;
   private int dragStart;
   private int lastTickY;
   private int lastTickX;
   private int animFrame;
   private boolean savedPositionPending;
    static boolean levelComplete = false;
   private static Image iconImage;
    private static Image menuImage;
   static boolean dialogActive;
    static boolean hudActive;
   static int cooldown;
   static int flashTimer;
   private static Image panelImage;
    private static Image mapImage;
   static boolean flashing;
   static int mode;
   private static Image hudImage;
   static boolean hudVisible;
   static byte hudMode;
   static boolean menuOpen;
   static byte hudState;
   private boolean mainMenuShown;
   private int hudX;
   private int hudY;
   private int hudWidth;
    private int promptBumpIndex;
    private int introIndex;
    private int introTicks;
   private int maxLevel = 99;
   static int scriptHold;
   private int scriptCursor;
   private static SpriteAnim[] hitEffectSprites = new SpriteAnim[3];
   private int enemyKeepDistance = 80;
   static char[] markupChars = new char[]{'{', '}', '#'};
   private static int[] markupColors = new int[]{16739328, 851712, 16773120, 16773120, 3077641};
   static int tileWidth;
   static int tileHeight;
   static int cameraX;
   static int cameraY;
   private static int mapRowCount;
   private static int mapColumnCount;
   static int viewWidth;
   static int viewHeight;
    static int mapPixelWidth;
    static int mapPixelHeight;

    private static final int CATEGORY_ENEMY = 1;
    private static final int AI_IDLE         = 0;
    private static final int AI_WALK         = 1;
    private static final int AI_POST_ATTACK0 = 2;

   static boolean canReturnToTown;
   int returnTimer;
   private int spawnY;
   private int moveDir;
   private int spawnX;
   private int attackCooldown;
    private int cellWidth;
    private int cellHeight;
    private int worldMapRowCount;
    private int worldMapColumnCount;
   private int currentMapId;
   private int targetId;
    private int worldMapCursor;
   private boolean spawnPending;
    private boolean mapVisible;
   private Image backgroundImage;
    private Image worldMapAtlas;
   private static Vector worldMarkers = new Vector();
   private String[] markerStates;
   private static byte[] worldMapData;
   private static byte[][] worldMapTiles;
   private static byte[][] worldMapTransforms;
   private static byte[][] collisionGrid;
   private static byte[][] collisionLayer;
   private static byte[] objectData;
    private static byte[] levelMapData;
   private static int byteCursor;
   private static Vector mapEntries = new Vector();
   private static boolean dialogOpen;
   private static boolean storyMode;
    private static boolean triggerPending;
    private static boolean onTrigger;
   private static boolean[] triggerLatched;
   private int choiceIndex;
   private static SpriteAnim choiceSprite;
   private boolean redraw;
    private boolean battleMap;
   private int startMode;
   private int startStep;
   private Vector flakes = new Vector();
   private int flakeTimer;
   private int flakeCount;
    // ── 天气粒子: {x, y, 速度} ──
    private Vector particles = new Vector();
    private int weatherType;
    private int weatherStyle;
   private SpriteAnim portraitSprite;
   private static int shakeTick;
   private static int shakeSteps;
   private static boolean introShown = false;
    private static boolean shaking;
   private static int shakeAmount;
   private int screenFillColor = -1;
   /**
    * Reads the screen height when the object is constructed; a 320-pixel screen gives 320 / 7 =
    * 45.
    */
   private int shakeFrames = GameCanvas.screenHeight / 7;
   private Image storyImage;
   private int transitionOffset;
   private int selectionY;
    private int transitionSpeed;
   private int transitionMode;
   private int stripSize = 15;
   private ScrollMenu sellConfirmMenu;
   private ScrollMenu buyConfirmMenu;
   private static Vector shopItems = new Vector();
   private int startLevelLine = -1;
   private int[] instantCommandIds = new int[]{
      0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78
   };
   private int panTileX;
   private int panTileY;
   private int panSpeed;
   private boolean cameraMoving;
   private int panOffset;
    private int panCount;
   private int panStartCameraX;
   private int panStartCameraY;
   private int returnPanSpeed;
   private boolean cameraReturning;
   private static ListMenu battleTileset;
   private int extraLinesToRun;
   private boolean scriptWaiting;
   private int waitFrames;
   private Vector dialogQueue = new Vector();
   private String speakerName;
   private String scrollText;
   private boolean scrollActive;
   private boolean scrollClosing;
   private int scrollPanelSize = 0;
   private int scrollOffset = 0;
   private boolean scrollFinished;

   public Game() {
      // Runs first because the device lookup at the end of this block passes AppConfig.deviceName.
      AppConfig.loadConfig();
      comboDigitsImage = loadImageFile("/num-1.png");
      loadImageFile("/num-2.png");
      critDigitsImage = loadImageFile("/num-3.png");
      readMapData("/a.ms", "/a.png");
      Monster.monsterTable = new DataTable("/sprite.dat");
      ItemData.table = new DataTable("/goods.dat");
      TableHolder.table = new DataTable("/skill.dat");
      QuestEntry.loadTable("/mission.dat");
      GameConfig.load("/device.dat", AppConfig.deviceName);

      // Needs the mission table loaded just above, since its column count sets how many "M"
      // variables exist.
      for(int index = 0; index < QuestEntry.table.recordCount; ++index) {
         addVariable("M" + index, 0);
      }

      // The four parallel item arrays share one length, taken from the table loaded from
      // "/skill.dat", so that load must come first.
      skillLocks = new int[skillCount = TableHolder.table.recordCount];
      skillLevels = new int[skillCount];
      itemPrices = new int[skillCount];
      itemFlags = new int[skillCount];
      dialogSprite = new SpriteAnim("/pt.png", "/pt.act", 0);
      clearInput();
      hitEffectSprites[0] = new SpriteAnim("/sji.png", "/sji.act", 0);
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
   public static void queueEffect(int type, int x, int y, int value, int sequence, int tile) {
      int[] entry = new int[]{1, x, y, 0, 0, 0, 0};
      hitEffects.addElement(entry);
   }

   private static void drawEffects(Graphics graphics) {
      for(int index = 0; index < hitEffects.size(); ++index) {
         int[] entry = (int[])hitEffects.elementAt(index);
         switch (entry[0]) {
            case 0:
               new StringBuffer().append("-").append(entry[3]).toString();
               // Type 0 advances by 4 each frame and goes once past 20, which happens on the sixth
               // frame: 4, 8, 12, 16, 20, 24.
               entry[4] += 4;
               if(entry[4] > 20) {
                  // The decrement keeps the loop from skipping the entry that slides into this
                  // slot.
                  hitEffects.removeElementAt(index--);
               }
               break;
            case 1:
               int tile = entry[6];
               if(hitEffectSprites != null) {
                  entry[5] = hitEffectSprites[tile].frameIdAt(entry[4], entry[3]);
                  hitEffectSprites[tile].drawSprite(graphics, cameraX + entry[1], cameraY + entry[2], entry[5], hitEffectSprites[tile].image, 0);
               }

               // Type 1 stays until its frame counter reaches the length of its sequence on that
               // tile.
               ++entry[3];
               if(entry[3] >= hitEffectSprites[tile].sequenceLength(entry[4])) {
                  hitEffects.removeElementAt(index--);
               }
               break;
         }
      }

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
    * Uses a linear search on path, with imageCacheCount as the count of cached entries. A failed load is
    * stored as null, so later calls for that path return null without retrying.
    */
   public static Image loadImage(String path) {
      int found = -1;

      for(int index = 0; index < imageCacheCount; ++index) {
         if(path.equals(imageNames[index])) {
            found = index;
            break;
         }
      }

      if(found == -1) {
         imageNames[imageCacheCount] = path;
         Image image = createImage(path);
         imageCache[imageCacheCount] = image;
         ++imageCacheCount;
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
   private static void focusNearbyObject() {
      // Cleared first, so it stays -1 when nothing is in range.
      nearbySpriteIndex = -1;
      int left = players[0].screenX() - 16;
      int top = players[0].screenY() - 16;

      // Starts at 1, so sprite 0 is never a candidate. Every element is cast to Monster, so the
      // vector must hold only Monsters.
      for(int index = 1; index < sprites.size(); ++index) {
         Monster monster = (Monster)sprites.elementAt(index);
         // Tests a 32x32 box centred on the player against a 16x16 box centred on the sprite. Only
         // the first category 3 or 4 match counts.
         if((monster.category == 3 || monster.category == 4) && rectsOverlap(left, top, 32, 32, monster.screenX() - 8, monster.screenY() - 8, 16, 16)) {
            nearbySpriteIndex = index;
            if(monster.category == 3 && monster.displayName != null) {
               String name = monster.displayName;
               monster.displayName = name;
               int width;
               // Text width is capped at 100 pixels.
               if((width = stringWidth(name)) > 100) {
                  width = 100;
               }

               new TextLayout(name, width);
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
         if(inRect(players[0].drawX - 10, players[0].drawY - 20, 20, 20)) {
            this.keyPressed(53);
         } else {
            // Tapping away from the player moves toward the tap along the dominant axis.
            if(Math.abs(players[0].drawX - x) > Math.abs(players[0].drawY - y)) {
               if(players[0].drawX < x) {
                  this.keyPressed(54);
               } else if(players[0].drawX >= x) {
                  this.keyPressed(52);
               }
            } else if(players[0].drawY < y) {
               this.keyPressed(56);
            } else if(players[0].drawY >= y) {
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
      clearInput();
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
            TypewriterText conversation = (TypewriterText)this.dialogQueue.elementAt(0);
            boolean allDone = true;

            for(int index = 0; index < conversation.lineRuns.length; ++index) {
               if(!conversation.lineRuns[index].done) {
                  allDone = false;
                  break;
               }
            }

            // When the queue drains, scriptHold resets and the text queue is processed. The press
            // still goes on to the paging logic below for this same conversation.
            if(allDone) {
               this.dialogQueue.removeElementAt(0);
               if(this.dialogQueue.size() <= 0) {
                  scriptHold = 0;
                  this.runScriptQueue();
               }
            }

            // Each press does one step: it finishes the current page, then finishes the next page,
            // and only then advances.
            if(conversation.index < conversation.lineRuns.length - 1) {
               if(!conversation.lineRuns[conversation.index].done) {
                  conversation.lineRuns[conversation.index].finish();
                  return;
               }

               if(!conversation.lineRuns[conversation.index + 1].done) {
                  conversation.lineRuns[conversation.index + 1].finish();
                  return;
               }

               ++conversation.index;
               return;
            }

            if(conversation.lineRuns.length == 1) {
               conversation.lineRuns[conversation.index].finish();
            }

            return;
         }
      }

      // State 29 accepts keys even while input is blocked.
      if(!inputBlocked || gameState == 29) {
         int mapped = GameCanvas.mapKey(key);
         keyPending = true;
         pendingKey = mapped;
         if(this.transitionMode != 1 && this.transitionOffset >= 0) {
            if(scriptChoiceMenu == null && this.dialogQueue.size() <= 0 && gameState != 4) {
               // Each direction accepts both a mapped code and the keypad digit code: 50 '2', 56
               // '8', 52 '4', 54 '6', 53 '5'.
               switch (mapped) {
                  case 1:
                  case 50:
                     GameCanvas.upHeld = true;
                     break;
                  case 2:
                  case 56:
                     GameCanvas.downHeld = true;
                     break;
                  case 3:
                  case 52:
                     GameCanvas.leftHeld = true;
                     // sideKeyPresses is a byte, so it wraps from 127 to -128.
                     ++sideKeyPresses;
                     break;
                  case 4:
                  case 54:
                     GameCanvas.rightHeld = true;
                     ++sideKeyPresses;
                     break;
                  case 5:
                  case 53:
                     GameCanvas.fireHeld = true;
                     break;
               }
            }
         }
      }

   }

   private void assignWaypoints(int id, String path, int mode) {
      for(int index = 0; index < sprites.size(); ++index) {
         Monster monster = (Monster)sprites.elementAt(index);
         // Mode 0 matches on monsterType; any other mode matches on tagId.
         if(mode == 0) {
            if(monster.monsterType == id) {
               addWaypoints(monster, path);
            }
         } else if(monster.tagId == id) {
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
      // Action 0 is the basic attack. Action n goes ahead only when skillLocks[n - 1] <= 0, so n can
      // be at most skillCount.
      if(players[0] != null && (action == 0 || skillLocks[action - 1] <= 0)) {
         // No attack starts while the player is defeated, off the ground (heightOffset not 0) or
         // in state 2, 8 or 16.
         if(!players[0].defeated && players[0].heightOffset == 0 && players[0].state != 2 && players[0].state != 8 && players[0].state != 16) {
            this.pendingAction = action;
            if(players[0].state == 7 && this.pendingAction == 0) {
               // Already attacking: chain into the next combo stage once enough frames have passed.
               int frame = players[0].frameAt;
               // Reset on every press during an attack, even when the combo does not advance.
               attackLoopCount = 0;
               switch (attackStage) {
                  case 0:
                     // Stages 0 and 1 need 3 frames and stage 2 needs 4. Once stage 3 is reached,
                     // further presses do not chain.
                     if(frame >= 3) {
                        players[0].frameAt = 0;
                        ++attackStage;
                        attackLoopLimit = 4;
                        players[0].burstStep = 4;
                        return;
                     }
                     break;
                  case 1:
                     if(frame >= 3) {
                        players[0].frameAt = 0;
                        ++attackStage;
                        attackLoopLimit = 2;
                        players[0].burstStep = 4;
                        return;
                     }
                     break;
                  case 2:
                     if(frame >= 4) {
                        players[0].frameAt = 0;
                        ++attackStage;
                        attackLoopLimit = 0;
                        players[0].burstStep = 4;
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
                     players[0].burstStep = 6;
                     attackStage = 0;
                     attackLoopCount = 0;
                     attackLoopLimit = 5;
                     players[0].frameAt = 0;
                     break;
               }
            }
         }
      }

   }

   private static void openMoreGames() {
      String url = "http://games.example/gamecms/go/jpgd";

      try {
         GameMidlet.instance.platformRequest(url);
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

    public final void paint(Graphics g) {

        g.setFont(font);

        // When transitionMode is 1, the screen is not cleared, and the gameplay and title drawing is
        // skipped.
        if (transitionMode != 1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        switch (gameState) {
            case 0: {// 闪屏
                // The first two slides sit on black and the rest on white.
                if (introIndex <= 1) {
                    g.setColor(0);
                } else {
                    g.setColor(0xffffff);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (introFrames[introIndex] != null) {
                    g.drawImage(introFrames[introIndex], (screenWidth - introFrames[introIndex].getWidth()) / 2,
                            (screenHeight - introFrames[introIndex].getHeight()) / 2, 0);
                }

                if (gameState == 0) {
                    introTicks++;
                    // One slide lasts 20 frames. The menu opens after length*20 frames, e.g. 100
                    // frames for 5 slides.
                    if (introTicks % 20 == 0)// 每20帧换一张图
                    {
                        introIndex++;
                    }
                    if (introTicks >= introFrames.length * 20) {// 全部播放完后进入主菜单
                        showMainMenu();
                    }
                }
            }
            break;

            case 1: // 主菜单
                if (transitionMode != 1) {
                    if (logoImage != null) {
                        g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage
                                .getHeight()) / 2, 0);
                    }

                    // The break leaves the switch at once, so the key prompt is neither drawn nor
                    // advanced under the menu.
                    if (mainMenu != null && mainMenuShown) {
                        mainMenu.paint(g);
                        break;
                    }
                    String s = "请按任意键!";

                    // The prompt has 6 characters, so it shows while promptBumpIndex is 0 to 9. It is
                    // hidden for 10 to 12 and restarts when the counter reaches 13. The character
                    // whose index equals promptBumpIndex is raised by half a font height, so a bump runs
                    // along the text.
                    if (promptBumpIndex < (s.length() << 1) - 2) {
                        for (int i = 0; i < s.length(); i++) {
                            if (promptBumpIndex == i) {
                                drawOutlinedText(g, new StringBuffer().append(s.charAt(i)).append("").toString(),
                                        (screenWidth - stringWidth(s)) / 2 + cjkWidth * i, screenHeight - fontHeight - 5
                                                - (fontHeight / 2), 0xff00ff, 0x000000);
                            } else {
                                drawOutlinedText(g, new StringBuffer().append(s.charAt(i)).append("").toString(),
                                        (screenWidth - stringWidth(s)) / 2 + cjkWidth * i, screenHeight - fontHeight - 5,
                                        0xff00ff, 0x000000);
                            }

                        }
                    }

                    // Advances every second frame. The break above skips this while the menu is
                    // shown.
                    if (frameCount % 2 == 0)
                        promptBumpIndex++;
                    if (promptBumpIndex > s.length() << 1) {
                        promptBumpIndex = 0;
                    }
                }
                break;
            case 2:
            case 3:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 30:
            case 31:
            case 32:
                if (transitionMode != 1) {
                    final Graphics _g = g;
                    if (flashing) {
                        // The color alternates with the parity of flashTimer, which counts down
                        // one step per frame until flashing stops.
                        if (flashTimer % 2 == 0) {
                            _g.setColor(0);
                            _g.fillRect(0, 0, screenWidth, screenHeight);
                        } else {
                            _g.setColor(0xffffff);
                            _g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        flashTimer--;
                        if (flashTimer <= 0)
                            flashing = false;
                    }
                    // 更新精灵并移除已失效的
                    for (int i = 0; i < sprites.size(); i++) {
                        Monster sprite = (Monster) (sprites.elementAt(i));
                        if (sprite != null) {
                            // A nonzero pauseFrames or hitPauseFrames is a delay in frames. The
                            // sprite updates once when its counter passes the delay, then the
                            // delay is cleared. Only sprites with both at 0 update every frame.
                            if (sprite.pauseFrames != 0 || sprite.hitPauseFrames != 0) {
                                if (sprite.pauseFrames != 0) {
                                    sprite.pauseTick++;
                                }
                                if (sprite.pauseTick > sprite.pauseFrames) {
                                    sprite.pauseTick = 0;
                                    sprite.pauseFrames = 0;
                                    sprite.update();
                                }
                                if (sprite.hitPauseFrames != 0) {
                                    sprite.hitPauseTick++;
                                }
                                if (sprite.hitPauseTick > sprite.hitPauseFrames) {
                                    sprite.hitPauseTick = 0;
                                    sprite.hitPauseFrames = 0;
                                    sprite.update();
                                }
                            } else {
                                sprite.update();
                            }
                            if (sprite.dead) {
                                // The i-- keeps the element that shifts into slot i from being
                                // skipped. Removal is checked after this frame's update.
                                sprites.removeElementAt( i-- );
                            }
                        }
                    }
                    checkMapTriggers(_g);
                    // 根据Y坐标排序精灵绘制顺序
                    int[] posIds = new int[ sprites.size() ];       // Y坐标
                    int[] drawOrder = new int[ sprites.size() ];	// 屏幕范围内的精灵序号

                    int idx = 0;
                    for( int i = 0; i < sprites.size(); i++ )
                    {
                        Monster sprite = (Monster)( sprites.elementAt( i ) );
                        // 只处理在屏幕范围附近的精灵
                        if( ( sprite.extentX + sprite.frameWidth + 40 > Math.abs( cameraX ) )
                                && ( sprite.extentY + sprite.frameHeight + 80 > Math.abs( cameraY ) )
                                && ( sprite.extentX < Math.abs( cameraX ) + screenWidth + 40 )
                                && ( sprite.extentY < Math.abs( cameraY ) + screenHeight + 80 ) )
                        {
                            posIds[ idx ] = sprite.extentY;//保存y坐标
                            drawOrder[ idx ] = i;
                            idx++;
                        }
                    }

                    // This is a selection sort on Y, largest first. The draw loops below walk it
                    // backwards, so sprites lower on screen are painted last and appear in front.
                    for( int i = 0; i < idx - 1; i++ )
                    {
                        int valueMax = posIds[ i ];
                        int idxMax = drawOrder[ i ];
                        int nMax = i;
                        for( int j = i + 1; j < idx; j++ )
                        {
                            if( posIds[ j ] > valueMax )
                            {
                                valueMax = posIds[ j ];
                                idxMax = drawOrder[ j ];
                                nMax = j;
                            }
                        }
                        posIds[ nMax ] = posIds[ i ];
                        posIds[ i ] = valueMax;
                        drawOrder[ nMax ] = drawOrder[ i ];
                        drawOrder[ i ] = idxMax;
                    }

                    // 按层次 -1, 0, 1 分三遍绘制
                    for( int i = idx - 1; i >= 0; i-- )
                    {
                        // Skips any index that is no longer inside the vector when the pass runs.
                        if( drawOrder[ i ] < sprites.size() )
                        {
                            Monster sprite = (Monster) (sprites.elementAt( drawOrder[i] ) );
                            if (sprite.drawLayer == -1) {
                                sprite.paint(_g);
                            }

                        }
                    }
                    for( int i = idx - 1; i >= 0; i-- )
                    {
                        if( drawOrder[ i ] < sprites.size() )
                        {
                            Monster sprite = (Monster) (sprites.elementAt( drawOrder[i] ) );
                            if (sprite.drawLayer == 0) {
                                sprite.paint(_g);
                            }

                        }
                    }

                    for( int i = idx - 1; i >= 0; i-- )
                    {
                        if( drawOrder[ i ] < sprites.size() )
                        {
                            Monster sprite = (Monster) (sprites.elementAt( drawOrder[i] ) );
                            if (sprite.drawLayer == 1) {
                                sprite.paint(_g);
                            }

                        }
                    }

                    int font_count = 0;
                    // 主角头顶的对话标记动画
                    if (triggerPending && dialogSprite != null) {
                        dialogSprite.setSequence(0);
                        dialogSprite.drawCurrent(_g, players[0].screenX(), players[0].screenY( )- players[0].frameHeight + 10);
                        dialogSprite.advance();

                        for (int i = 0; i < triggerLatched.length; i++) {
                            // The count builds up across the loop, so the marker turns off once at
                            // least length-1 entries are false.
                            if (!triggerLatched[i]) {
                                ++font_count;
                            }
                            if (font_count == this.triggerLatched.length - 1) {
                                triggerPending = false;
                            }
                        }
                    }

                    // 浮空字符串
                    drawEffects(_g);
                    if (!hudActive) {
                    }
                    // 显示主角气血
                    {
                        final Graphics g2 = _g;
                        // maxHealth must be nonzero. Full health gives a 70-pixel bar; 50 of 200
                        // gives 17. drawRect with width 69 outlines 70 pixels.
                        final int h = players[0].health * 70 / players[0].maxHealth;
                        g2.setColor(0xff0000);//血量
                        g2.fillRect(2, 2, h, 5);
                        g2.setColor(0x000000);
                        g2.drawRect(2, 2, 69, 4);
                        g2.setColor(0xffffff);
                        g2.drawString(new StringBuffer().append("").append(players[0].health).toString( ), 72, -2, 0);
                    }

                    focusNearbyObject();

                    Graphics g2 = _g;
                    // -1 means no fill. Any other value covers everything painted so far this
                    // frame.
                    if (screenFillColor != -1) {
                        g2.setColor(screenFillColor);
                        g2.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    drawMinimap(g2);

                    drawDialog(g2);

                    drawHud(g2);

                    if (shopMenu != null) {
                        shopMenu.paint(g2);
                    }

                    if (scriptChoiceMenu != null) {
                        scriptChoiceMenu.paint(g2);
                    }

                    if (sellMenu != null) {
                        sellMenu.paint(g2);
                    }
                    if (buyConfirmMenu != null)
                        buyConfirmMenu.paint(g2);
                    if (itemListMenu != null)
                        itemListMenu.paint(g2);
                    if (skillMenu != null)
                        skillMenu.paint(g2);
                    if (itemActionMenu != null)
                        itemActionMenu.paint(g2);
                    if (sellConfirmMenu != null)
                        sellConfirmMenu.paint(g2);
                    if (questMenu != null)
                        questMenu.paint(g2);
                    if (questDetailDialog != null)
                        questDetailDialog.paint(g2);
                    // The map name banner counts down one frame per paint. It sits at the top
                    // right, as wide as the name plus two CJK widths and two font heights tall.
                    if (mapBannerTimer > 0) {
                        mapBannerTimer--;
                        final int dw = stringWidth(currentMap)
                                + (cjkWidth << 1);
                        final int dh = fontHeight << 1;
                        drawPanel(g2, screenWidth - dw, 0, dw, dh);

                        g2.setColor(0xff00ff);
                        g2.drawString(currentMap, screenWidth - dw + cjkWidth,
                                fontHeight / 2, 0);
                    }

                    if (canReturnToTown) {
                        returnTimer++;
                        String str = "可以返回城镇!";
                        // The notice is hidden on every fifth frame, so it blinks.
                        if ((frameCount % 5 != 0)) {
                            drawOutlinedText(g2, str,
                                    (screenWidth - stringWidth(str)) / 2,
                                    screenHeight / 2, 0x1a1a39, 0x4aefff);
                        }
                        if (fireHeld && returnTimer > 10) {
                            // Cleared before anything else, so the reward and revive below run
                            // only once per win.
                            canReturnToTown = false; returnTimer = 0; // 防止再次进入
                            // coinScore moves into experience, and then it is zeroed.
                            players[0].experience += coinScore;
                            gameMenuSprite = null;
                            coinScore = 0;
                            // A dead hero comes back with 1 health, 1 power and state 0.
                            if (players[0].health <= 0) { // 死亡时恢复最低状态
                                reviveTimer = 0;
                                players[0].health = 1;
                                players[0].power = 1;
                                players[0].state = 0;
                            }
                            if (returnScriptPath != null) {

                                loadScript(returnScriptPath);
                            }
                            rageMeter = 0;
                            returnScriptPath = null;
                            waveScriptPath = null;
                        }
                    }

                    if (cooldown > 0)
                        cooldown--;

                }
                break;

            case 4:
                if (pauseMenu != null) {
                    pauseMenu.paint(g);
                }
                if (pauseSideMenu != null) {
                    pauseSideMenu.paint(g);
                }
                break;
            case 5: // 加载界面
            {
                g.setColor(0x0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                if (scriptLines != null && scriptLines.size() > 0) {
                    // The last queue index is the default, and startLevelLine overrides it unless it is
                    // -1.
                    int current = scriptLines.size() - 1;
                    if (startLevelLine != -1) {
                        current = startLevelLine;
                    }
                    drawPercent(g, scriptCursor, current, "加载中:");
                }
            }
            break;
            case 6:
                aboutDialog.paint(g);
                break;
            case 7: // 音乐开关
            {
                drawPanel(g, 0, 0, screenWidth, screenHeight);
                String label = "音乐: ";
                String msg;
                if (musicOn) {
                    msg = new StringBuffer().append(label).append("开").toString();
                } else {
                    msg = new StringBuffer().append(label).append("关").toString();
                }
                g.drawString(msg, (screenWidth - stringWidth(msg)) / 2, screenHeight / 2, 0);
            }
            break;
            case 9:
                if (choiceSprite != null) {
                    choiceSprite.setSequence(choiceIndex);
                    choiceSprite.drawCurrent(g, choiceSprite.drawX, choiceSprite.drawY);
                }
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Loading starts on the second frame of this state. One black frame with a 0% bar
                // is shown before resetAndStartGame runs.
                if (startStep == 1) {
                    gameState = 5;
                    resetAndStartGame(startMode);
                }
                startStep++;
                drawPercent(g, 0, 100, "加载中:");
                break;
            case 15: { // 滚动文字界面
                Graphics g2 = g;

                g2.setColor(0x0);
                g2.fillRect(0, 0, screenWidth, screenHeight);
                if (scrollFinished) {
                    gameState = returnState;
                    scriptHold = 0;
                }
                final String strMessage = scrollText;
                final int messageWidth = screenWidth - (cjkWidth * 3);

                // The panel opens by 3 per frame until scrollPanelSize passes 2*fontHeight. While the
                // panel is open, text scrolls up 2 pixels per frame. Once the scroll passes the
                // panel height plus all lines, scrollClosing makes the panel close by 3 per frame.
                final String[] messageLines = wrapText(strMessage, messageWidth, '\n');
                if (scrollActive) {
                    scrollOffset += 2;
                    if (scrollClosing) {
                        scrollPanelSize = scrollPanelSize - 3;
                        if (scrollPanelSize < 0) {
                            // scrollFinished only takes effect on the next frame, at the top of this
                            // case, which returns to returnState.
                            scrollFinished = true;
                            scrollActive = false;
                        }
                    } else {
                        scrollPanelSize = scrollPanelSize + 3;
                    }

                    int startY = (screenHeight >> 1) - scrollPanelSize - 20;
                    g2.setColor(0xffffff);

                    g2.fillRect(-1, startY, screenWidth + 2, scrollPanelSize * 3);
                    g2.setClip(0, startY + 3, screenWidth, scrollPanelSize * 3 - 5);
                    if (scrollPanelSize > (fontHeight << 1)) {
                        scrollPanelSize = (fontHeight << 1);

                        g2.setColor(0xffff00);

                        for (int i = 0; i < messageLines.length; i++) {
                            int dw = font.stringWidth(messageLines[i]);
                            drawOutlinedText(g2, messageLines[i], (screenWidth - dw) >> 1,

                                    startY + (scrollPanelSize << 2) - fontHeight
                                            + (fontHeight + 2) * i - scrollOffset, 0xfcece3,
                                    0x510654);
                        }

                        // With fontHeight 12 and 4 lines, the threshold is 24*3 + 14*4 = 128, so
                        // scrollOffset reaches it 64 frames after the panel opens.
                        if (scrollOffset >= scrollPanelSize * 3
                                + (fontHeight + 2) * messageLines.length) {
                            scrollClosing = true;
                        }
                    }

                }

                // Restores the full clip so that overlays drawn after the switch are not cut to
                // the text panel.
                g2.setClip(0, 0, screenWidth, screenHeight);

                if (!scrollFinished) { // 跳过
                    g2.drawString("跳过", screenWidth - (cjkWidth + 2 << 1), screenHeight - fontHeight
                            - (fontHeight / 2), 0);

                }

            }
            break;
            case 17:
                if (helpDialog != null) {
                    helpDialog.paint(g);
                }
                break;
            case 22:
                if (battleTileset != null) {
                    battleTileset.paint(g);
                }
                break;
            case 29:
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                String msg = "按任意键返回";
                g.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, screenHeight / 2, 0);
            }
            break;
            case 33: // 退出游戏确认
                SoftKeyPainter.drawSoftKeys(g, "是否退出游戏", "是", "否", true);
                break;
            case 34:
                SoftKeyPainter.drawSoftKeys(g, "是否进入更多游戏", "是", "否", true);
                break;
            case 35: {

                // The image is created on the first frame and only drawn from the second frame on.
                if (exitScreenImage == null) {

                    exitScreenImage = createImage("/logo/logo8.png");
                } else {
                    g.drawImage(exitScreenImage, (screenWidth - exitScreenImage.getWidth()) / 2,
                            (screenHeight - exitScreenImage.getHeight()) / 2, 0);
                }
                SoftKeyPainter.drawSoftKeys(g, null, "确定", "退出", false);

                String a = "更多精彩游戏";
                String b = "尽在游戏频道";
                String c = "wap.games.example";
                g.drawString(a, (screenWidth - font.stringWidth(a)) / 2, screenHeight / 2 - (lineHeight << 1), 0);
                g.drawString(b, (screenWidth - font.stringWidth(b)) / 2, screenHeight / 2 - lineHeight, 0);
                g.drawString(c, (screenWidth - font.stringWidth(c)) / 2, (screenHeight / 2), 0);
                break;
            }
            case 36:
                SoftKeyPainter.clear(g, 0);
                break;
            case 37:
                SoftKeyPainter.drawSoftKeys(g, "返回主菜单?", "是", "否", true);
                break;

            default:
                break;
        }
        // 系统对话框
        if (MessageDialog.messages.size() > 0) {
            final MessageDialog md = (MessageDialog) MessageDialog.messages.elementAt(0);
            md.draw(g);
        }
        drawTransition(g);
        drawWeather(g);

        if (portraitSprite != null) {
            portraitSprite.drawCurrent(g, screenWidth / 2, screenHeight / 2);
        }

        if (bossActive) {
            overlayTimer++;
            // The overlay clears on the 101st frame after bossActive is set.
            if (overlayTimer > 100) {
                overlayTimer = 0;
                bossActive = false;
            }
        }

        runScriptQueue();

        if (scriptWaiting) {
            if (waitFrames > 0) {

                waitFrames--;
                // When the countdown ends, the box closes, scriptHold returns to 0, and the text
                // queue runs again in the same frame.
                if (waitFrames <= 0) {
                    scriptWaiting = false;
                    waitFrames = 0;
                    scriptHold = 0;
                    runScriptQueue();
                }
            }
        }
    }

    public static int computeAttack(Monster attacker, Monster target) {
        int attack1 = attacker.attack;
        int defense0 = target.defense;
        // Defense cuts damage by defense*100/(defense+300) percent, which stays below 100 for any
        // non-negative defense, so a hit is never fully blocked. Defense 0 cuts nothing; defense
        // 100 cuts 25%, so attack 200 becomes 150.
        attack1=attack1-attack1*(defense0*100/(defense0+300))/100;
        // Adds a random bonus bounded by 10% of the reduced attack: 150 gives a bound of 15. Below
        // 10 the bound is 0 because of integer division.
        int hitDmg =attack1 + randomRange(0, attack1 *10 /100);
        return hitDmg;    // 十% 随机
    }

    // 升到下一级所需经验; 达到等级上限时清空经验
    private int expForNextLevel(Monster sprite) {
        // The return value is 13*(lvl*lvl+5)-20: level 1 needs 58 and level 10 needs 1345.
        int lvl = sprite.expLevel;
        // At or above the cap, the level is clamped and experience is cleared. This also ends the loop
        // in levelUp, because experience 0 cannot reach a positive cost.
        if (sprite.expLevel >= maxLevel) {
            sprite.expLevel = maxLevel;
            sprite.experience = 0;
            return 13 * (lvl * lvl + 5) - 20;
        }

        return 13 * (lvl * lvl + 5) - 20;
    }

    private void catchUpLevels(Monster m, int targetLevel) {
        while (m != null && m.expLevel < targetLevel && m.expLevel < maxLevel) {
            m.experience += expForNextLevel(m);
            levelUp(m, false);
        }
    }

    private void levelUp(Monster sprite, boolean rein) {
        // The condition calls expForNextLevel, which can change the sprite at the cap. Each pass
        // spends the cost of the current level before the level rises, so one large experience gain can
        // grant several levels.
        while (sprite.experience >= expForNextLevel(sprite)) {
            // This check comes before the subtraction, so experience is never spent on a level beyond
            // the cap.
            if (sprite.expLevel >= maxLevel) {
                sprite.expLevel = maxLevel;
                return;
            }

            sprite.experience -= expForNextLevel(sprite);
            sprite.maxHealth += 25;
            sprite.powerMax += 10;
            sprite.attack+= 15;
            sprite.defense += 10;
            // Health and power are refilled to the new maximums on every level gained.
            sprite.health = sprite.maxHealth;
            sprite.power = sprite.powerMax;

            sprite.expLevel++;
            skillPoints += 3;

        }
    }

    /**
     * A linear scan of instantCommandIds, with no ordering assumed.
     */
    private boolean containsId(int id) {
        int len = instantCommandIds.length;
        for (int i = 0; i < len; i++) {
            if (id == instantCommandIds[i]) {
                return true;
            }
        }
        return false;
    }

    public final void run() {
        long startTime;
        while(true) {
            try {
                startTime = System.currentTimeMillis();
                if(timer > 0) --timer;

                if(keyPending) {
                    int key = pendingKey;
                    switch(gameState) {
                        case -1:
                            if(key == '\u0005' || key == '\u0006' || key == '\u0007' || key == '5') {
                                if(GameCanvas.fixedLayout) {
                                    switch(key) {
                                        case '\u0006':
                                            musicOn = false;
                                            break;
                                        case '\u0007':
                                            musicOn = true;
                                    }
                                } else {
                                    switch(key) {
                                        case '\u0006':
                                            musicOn = true;
                                            break;
                                        case '\u0007':
                                            musicOn = false;
                                    }
                                }

                                gameState = '$';
                                playMusic("/g+.mid");
                            }
                            break;
                        case 1:
                            if(mainMenu != null && this.mainMenuShown) {
                                if(key == 3 || key == 4) {
                                    break;
                                }
                                if(!mainMenu.handleKey(key)) {
                                    if(!this.mainMenuShown) {
                                        this.mainMenuShown = !this.mainMenuShown;
                                    }
                                    break;
                                }
                            }

                            this.mainMenuShown = true;
                            break;
                        case 2:
                            switch(key) {
                                case '\u0005':
                                case '5':
                                    if(!canReturnToTown) {
                                        if(nearbySpriteIndex >= 0) {
                                            Monster mon = (Monster)sprites.elementAt(nearbySpriteIndex);
                                            if(mon.category == 3 && mon.talkScript != null && !mon.talkScript.equals("") && !mon.talkScript.equals("-")) {
                                                String scriptFile = "/" + mon.talkScript + ".ms";
                                                if(scriptLines.size() == 0) {
                                                    this.loadScript(scriptFile);
                                                }
                                            }

                                            if(mon.category == 4) {
                                                this.openChest(mon);
                                            }
                                        } else if(rageFull && this.rageAttackQueued == -1 && (players[0].state == 7 || players[0].state == 0 || players[0].state == 1)) {
                                            cooldown = 5;
                                            rageMeter = 0;
                                            this.rageAttackQueued = 1;
                                        } else if(scriptLines.size() == 0) {
                                            if(players[0].state != 8) {
                                                this.startAttack(0);
                                            } else if(players[0].subState == 0 && players[0].frameAt > 3) {
                                                ++players[0].subState;
                                                players[0].frameAt = 0;
                                                players[0].burstStep = 0;
                                            }
                                        }
                                    }
                                    break;
                                case '\u0006':
                                    this.showPauseMenu();
                                    break;
                                case '0':
                                    this.mapVisible = !this.mapVisible;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if(pauseSideMenu != null || key == 3 || key == 4 || key == '4' || key == '6') {
                                this.pauseScreenKey(key);
                                break;
                            }
                            if(pauseMenu != null && !pauseMenu.handleKey(key)) {
                                gameState = pauseMenu.returnState;
                                pauseMenu = null;
                            }
                            break;
                        case 6:
                            if(aboutDialog != null && !aboutDialog.handleKey(key)) {
                                gameState = aboutDialog.returnState;
                                aboutDialog = null;
                            }
                            break;
                        case 7:
                            switch(key) {
                                case '\u0005':
                                case '5':
                                    if(musicOn = !musicOn) {
                                        if(musicPath.equals("")) {
                                            playMusic("/b1.mid");
                                        } else {
                                            playMusic(musicPath);
                                        }
                                    } else {
                                        // Off: with musicOn false this closes the playing track and starts none.
                                        playMusic(musicPath);
                                    }
                                    break;
                                case '\u0007':
                                    gameState = returnState;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            if(choiceSprite != null) {
                                switch(key) {
                                    case '\u0001':
                                    case '2':
                                        --this.choiceIndex;
                                        if(this.choiceIndex < 0) {
                                            this.choiceIndex = choiceSprite.sequences.length - 1;
                                        }

                                        setVariable("wr", this.choiceIndex + 1);
                                        break;
                                    case '\u0002':
                                    case '8':
                                        ++this.choiceIndex;
                                        if(this.choiceIndex > choiceSprite.sequences.length - 1) {
                                            this.choiceIndex = 0;
                                        }

                                        setVariable("wr", this.choiceIndex + 1);
                                        break;
                                    case '\u0005':
                                    case '\u0006':
                                    case '5':
                                        choiceSprite = null;
                                        resetLevel();
                                        scriptHold = 0;
                                        break;
                                    case '\u0007':
                                        setVariable("wr", 0);
                                        scriptHold = 0;
                                        gameState = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 12:
                            // The item screen: its list takes the keys; back (or an empty list) returns.
                            if(itemListMenu == null || itemListMenu.items.length == 0 || !itemListMenu.handleKey(key)) {
                                gameState = returnState;
                            }
                            if(gameState != 12) {
                                itemListMenu = null;
                            }
                            break;
                        case 14:
                            if(itemActionMenu != null && !itemActionMenu.handleKey(key)) {
                                gameState = itemActionMenu.returnState;
                                itemActionMenu = null;
                            }
                            break;
                        case 15:
                            if(key == '\u0007') {
                                this.scrollClosing = true;
                            }
                            break;
                        case 17:
                            if(helpDialog != null && !helpDialog.handleKey(key)) {
                                gameState = helpDialog.returnState;
                                helpDialog = null;
                            }
                            break;
                        case 18:
                            if(shopMenu != null && !shopMenu.handleKey(key)) {
                                gameMenuSprite = null;
                                propImage = null;
                                gameState = shopMenu.returnState;
                                shopMenu = null;
                            }
                            break;
                        case 19:
                            if(sellMenu != null && !sellMenu.handleKey(key)) {
                                gameState = sellMenu.returnState;
                                sellMenu = null;
                            }
                            break;
                        case 20:
                            if(this.buyConfirmMenu != null && !this.buyConfirmMenu.handleKey(key)) {
                                gameState = this.buyConfirmMenu.returnState;
                                this.buyConfirmMenu = null;
                            }
                            break;
                        case 21:
                            if(this.sellConfirmMenu != null && !this.sellConfirmMenu.handleKey(key)) {
                                gameState = this.sellConfirmMenu.returnState;
                                this.sellConfirmMenu = null;
                            }
                            break;
                        case 22:
                            if(battleTileset != null) {
                                if(!battleTileset.handleKey(key)) {
                                    gameState = battleTileset.returnState;
                                    battleTileset = null;
                                    break;
                                }

                                if(isFlagItem(key)) {
                                    if(AppConfig.sendActivation()) {
                                        setVariable("buy", 1);
                                        this.saveGame();
                                        addDialog("发送成功!", 20);
                                        addDialog("游戏已保存!", 20);
                                    } else {
                                        addDialog("发送失败!", 20);
                                    }

                                    gameState = battleTileset.returnState;
                                    battleTileset = null;
                                }
                            }
                            break;
                        case 29:
                            gameState = (byte)stateBeforeHide;
                            break;
                        case 30:
                            if(skillMenu != null && !skillMenu.handleKey(key)) {
                                gameState = skillMenu.returnState;
                                skillMenu = null;
                            }
                            break;
                        case 31:
                            if(questDetailDialog == null) {
                                if((key != '\u0001' && key != '2') || questMenu.selectedIndex != 0) {
                                    if(!questMenu.handleKey(key)) {
                                        gameState = questMenu.returnState;
                                        questMenu = null;
                                    }
                                    break;
                                }

                                gameState = questMenu.returnState;
                                questMenu = null;
                                break;
                            }

                            if(questDetailDialog.handleKey(key) && !isFlagItem(key)) {
                                break;
                            }

                            questDetailDialog = null;
                            break;
                        case 32:
                            if(!scriptChoiceMenu.handleKey(key)) {
                            }
                            break;
                        case 33:
                            if(key == '\u0006') {
                                if(AppConfig.isDevice("D508") || AppConfig.isDevice("D608")) {
                                    GameMidlet.instance.exit();
                                    break;
                                }

                                gameState = 35;
                                if(this.exitScreenImage == null) {
                                    this.exitScreenImage = createImage("/logo/logo8.png");
                                }
                            }

                            if(key == '\u0007') {
                                gameState = 1;
                                this.exitScreenImage = null;
                            }
                            break;
                        case 34:
                            if(key == '\u0006') {
                                openMoreGames();
                                GameMidlet.instance.exit();
                                break;
                            }

                            if(key == '\u0007') {
                                gameState = 1;
                            }
                            break;
                        case 35:
                            if(key == '\u0006') {
                                openMoreGames();
                                GameMidlet.instance.exit();
                                break;
                            }

                            if(key == '\u0007') {
                                mainMenu = null;
                                GameMidlet.instance.exit();
                            }
                            break;
                        case 37:
                            if(key == '\u0006') {
                                this.clearLevel(); showMainMenu();
                            }

                            if(key == '\u0007') {
                                gameState = returnState;
                            }
                            break;
                        default:
                            break;
                    }

                    keyPending = false;
                }

                ++frameCount;
                switch(gameState) {
                    case 12:
                        if(itemListMenu == null) {
                            showItemList();
                        }
                        break;
                    case 2:
                        // screen shake: alternate the vertical offset until the count runs out
                        if(shaking) {
                            if(shakeTick % 2 == 0) {
                                cameraY += shakeAmount;
                            } else {
                                cameraY -= shakeAmount;
                            }

                            if(++shakeTick > shakeSteps && shakeTick % 2 == 0) {
                                shakeAmount = 0;
                                shaking = false;
                                shakeSteps = shakeTick = 0;
                            }
                        }

                        for(int cur = 0; cur < sprites.size(); ++cur) {
                            Monster mon;
                            if((mon = (Monster)sprites.elementAt(cur)) != null && mon.driftTicks > 0) {
                                --mon.driftTicks;
                                if(mon.driftDirection != -1) {
                                    mon.direction = (byte)mon.driftDirection;
                                }

                                if(mon.monsterType == 0) {
                                    mon.direction = mon.turnAround();
                                    this.tryMove(mon, mon.direction, true);
                                } else {
                                    mon.drawX += mon.driftX;
                                    mon.drawY += mon.driftY;
                                    mon.extentX += mon.driftX;
                                    mon.extentY += mon.driftY;
                                }

                                if(mon.driftTicks <= 0 && !mon.nonBlocking) {
                                    mon.moveSpeed = mon.baseSpeed;
                                    scriptHold = 0;
                                }
                            }
                        }

                        this.scrollView();
                        // move the camera step by step toward its target
                        if(this.cameraReturning) {
                            clearInput();
                            int targetX = this.panStartCameraX;
                            int targetY = this.panStartCameraY;
                            boolean movedUp = true;
                            boolean movedDown = true;
                            boolean movedRight = true;
                            boolean movedLeft = true;
                            if(cameraX + this.returnPanSpeed < targetX) {
                                this.moveCameraBy(this.returnPanSpeed, 0);
                            } else {
                                movedRight = false;
                            }

                            if(cameraX - this.returnPanSpeed > targetX) {
                                this.moveCameraBy(-this.returnPanSpeed, 0);
                            } else {
                                movedLeft = false;
                            }

                            if(cameraY + this.returnPanSpeed < targetY) {
                                this.moveCameraBy(0, this.returnPanSpeed);
                            } else {
                                movedDown = false;
                            }

                            if(cameraY - this.returnPanSpeed > targetY) {
                                this.moveCameraBy(0, -this.returnPanSpeed);
                            } else {
                                movedUp = false;
                            }

                            if(!movedRight && !movedLeft && !movedUp && !movedDown) {
                                this.cameraReturning = false;
                                scriptHold = 0;
                            }
                        }

                        if(this.dialogQueue.size() == 0 && scriptLines.size() == 0 && gameState == 2) {
                            Monster mon = players[0];
                            if(mon.state >= 2 && mon.state != 11 && mon.state != 9) {
                                if(mon.state != 10) {
                                }
                            } else if(mon.state != 9 || !GameCanvas.leftHeld && !GameCanvas.rightHeld) {
                                if(GameCanvas.upHeld) {
                                    mon.direction = 1;
                                    this.tryMove(mon, mon.direction, true);
                                }

                                if(GameCanvas.downHeld) {
                                    mon.direction = 0;
                                    this.tryMove(mon, mon.direction, true);
                                }

                                if(GameCanvas.leftHeld) {
                                    mon.direction = 3;
                                    this.tryMove(mon, mon.direction, true);
                                }

                                if(GameCanvas.rightHeld) {
                                    mon.direction = 2;
                                    this.tryMove(mon, mon.direction, true);
                                }

                                // when blocked, slide sideways around the corner of the obstacle
                                if(GameCanvas.upHeld || GameCanvas.downHeld || GameCanvas.leftHeld || GameCanvas.rightHeld) {
                                    int dir2 = -1;
                                    if(!this.canMove(mon, mon.direction)) {
                                        int col = mon.extentX / tileWidth;
                                        int row = mon.extentY / tileHeight;
                                        if(col >= mapColumnCount) {
                                            col = mapColumnCount - 1;
                                        }

                                        if(row >= mapRowCount) {
                                            row = mapRowCount - 1;
                                        }

                                        boolean bl = false;
                                        boolean bl3 = false;
                                        switch(mon.turnAround()) {
                                            case 0:
                                                --row;
                                                if(this.getCollision(col + 1, row, 0) > 0 && this.getCollision(col + 1, row + 1, 0) > 0) {
                                                    bl = true;
                                                    dir2 = 2;
                                                }

                                                if(this.getCollision(col - 1, row, 0) > 0 && this.getCollision(col - 1, row + 1, 0) > 0) {
                                                    bl3 = true;
                                                    dir2 = 3;
                                                }

                                                if(bl && bl3) {
                                                    if(mon.extentX % tileWidth < tileWidth / 2) {
                                                        dir2 = 2;
                                                    } else {
                                                        dir2 = 3;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                ++row;
                                                if(this.getCollision(col + 1, row, 0) > 0 && this.getCollision(col + 1, row - 1, 0) > 0) {
                                                    bl = true;
                                                    dir2 = 2;
                                                }

                                                if(this.getCollision(col - 1, row, 0) > 0 && this.getCollision(col - 1, row - 1, 0) > 0) {
                                                    bl3 = true;
                                                    dir2 = 3;
                                                }

                                                if(bl && bl3) {
                                                    if(mon.extentX % tileWidth < tileWidth / 2) {
                                                        dir2 = 2;
                                                    } else {
                                                        dir2 = 3;
                                                    }
                                                }
                                                break;
                                            case 2:
                                                --col;
                                                if(this.getCollision(col, row + 1, 0) > 0 && this.getCollision(col + 1, row + 1, 0) > 0) {
                                                    bl = true;
                                                    dir2 = 0;
                                                }

                                                if(this.getCollision(col, row - 1, 0) > 0 && this.getCollision(col + 1, row - 1, 0) > 0) {
                                                    bl3 = true;
                                                    dir2 = 1;
                                                }

                                                if(bl && bl3) {
                                                    if(mon.extentY % tileHeight <= tileHeight / 2) {
                                                        dir2 = 1;
                                                    } else {
                                                        dir2 = 0;
                                                    }
                                                }
                                                break;
                                            case 3:
                                                ++col;
                                                if(this.getCollision(col, row + 1, 0) > 0 && this.getCollision(col - 1, row + 1, 0) > 0) {
                                                    bl = true;
                                                    dir2 = 0;
                                                }

                                                if(this.getCollision(col, row - 1, 0) > 0 && this.getCollision(col - 1, row - 1, 0) > 0) {
                                                    bl3 = true;
                                                    dir2 = 1;
                                                }

                                                if(bl && bl3) {
                                                    if(mon.extentY % tileHeight <= tileHeight / 2) {
                                                        dir2 = 1;
                                                    } else {
                                                        dir2 = 0;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    if(dir2 != -1) {
                                        this.tryMove(mon, dir2, true);
                                    }
                                }
                            }
                        }

                        levelUp(players[0], false);
                        updateActors();
                        if(fieldX == 1) {
                            players[0].frameAt = 0;
                            fieldX = 2;
                        }
                        break;
                    default:
                        break;
                }

                if(gameState != -2) {
                    this.repaint();
                    this.serviceRepaints();
                }

                // hold each frame for at least 80 ms
                while (System.currentTimeMillis() - startTime < 80L) {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void updateActors() {
        if(scriptHold == 1 || scriptLines.size() > 0 || inputBlocked) {
            return;
        }
        Monster monster;
        // Index 0 of sprites is never driven here. Any state that is 2 to 6, 14 or 20 also skips
        // the AI.
        for(int i=1; i < sprites.size(); i++) {
            monster = (Monster)sprites.elementAt(i);
            if(monster != null && monster.category == CATEGORY_ENEMY && monster.active && monster.state != 14 && (monster.state < AI_POST_ATTACK0 || monster.state > 6) && monster.state != 20) {
                // pick a new behaviour every behaviourPeriod ticks
                if(monster.behaviourTick % monster.behaviourPeriod == 0) {
                    // behaviourPeriod must be nonzero before the first tick, because the modulo above
                    // divides by it. After the reset and the increment below, the next roll comes
                    // behaviourPeriod ticks later.
                    monster.behaviourPeriod = randomRange(5, 40);
                    monster.behaviourRoll = randomRange(0, 19);
                    monster.behaviourTick = 0;
                }
                monster.behaviourTick++;
                if(monster.state == AI_IDLE || monster.state == AI_WALK) {
                    // behaviourId only takes the new roll while idle or walking. A monster in
                    // another state keeps its previous behaviour. Values with no case below leave
                    // it with only the facing update.
                    monster.behaviourId = monster.behaviourRoll;
                }
                if(monster.extentX < players[0].extentX) {
                    monster.direction = 2;
                } else {
                    monster.direction = 3;
                }
                switch(monster.behaviourId) {
                    default:
                        break;
                    case 0:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        chaseUnlessClose(monster);
                        break;
                    case 1:
                        if(rectsOverlap(monster.extentX-50, monster.extentY-50, 100, 50, players[0].extentX-25, players[0].extentY-50, 50, 50)) {
                            monster.state = AI_IDLE;
                        } else {
                            monster.state = AI_WALK;
                            stepTowardPlayer(monster);
                        }
                        // enemyKeepDistance, 80 unless changed, is used here as a horizontal distance
                        // threshold to the player.
                        if(monster.extentX - players[0].extentX > enemyKeepDistance) {
                            monster.moveIfFree(2, monster.moveSpeed+1);
                        }
                        break;
                    case 2:
                        monster.state = AI_WALK;
                        if(monster.extentX < players[0].extentX) {
                            monster.walkStep(2);
                        }
                        if(monster.extentX > players[0].extentX) {
                            monster.walkStep(3);
                        }
                        if(monster.extentY <= players[0].extentY) {
                            monster.walkStep(0);
                        }
                        if(monster.extentY > players[0].extentY) {
                            monster.walkStep(1);
                        }
                        if(monster.extentX - players[0].extentX > enemyKeepDistance) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        // At exactly enemyKeepDistance neither move runs.
                        if(monster.extentX - players[0].extentX < enemyKeepDistance) {
                            monster.moveIfFree(3, monster.moveSpeed + 1);
                        }
                        break;
                    case 3:
                        monster.state = AI_WALK;
                        if(monster.extentY <= players[0].extentY) {
                            monster.walkStep(0);
                        }
                        if(monster.extentY > players[0].extentY) {
                            monster.walkStep(1);
                        }
                        if(monster.extentX - players[0].extentX > enemyKeepDistance) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        if(monster.extentX - players[0].extentX < enemyKeepDistance) {
                            monster.moveIfFree(3, monster.moveSpeed + 1);
                        }
                        break;
                    case 4:
                        monster.state = AI_WALK;
                        if(monster.extentX < players[0].extentX) {
                            monster.walkStep(2);
                        }
                        if(monster.extentX > players[0].extentX) {
                            monster.walkStep(3);
                        }
                        if(monster.extentX < players[0].extentX) {
                            monster.walkStep(2);
                        }
                        if(monster.extentX > players[0].extentX) {
                            monster.walkStep(3);
                        }
                        if(monster.extentX - players[0].extentX > enemyKeepDistance/2) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        if(monster.extentX - players[0].extentX < enemyKeepDistance/2) {
                            monster.moveIfFree(3, monster.moveSpeed + 1);
                        }
                        if(monster.extentY <= players[0].extentY) {
                            monster.walkStep(0);
                        }
                        if(monster.extentY > players[0].extentY) {
                            monster.walkStep(1);
                        }
                        break;
                    case 5:
                        monster.state = AI_WALK;
                        if(rectsOverlap(monster.extentX-40, monster.extentY-40, 80, 40, players[0].extentX-20, players[0].extentY-40, 40, 40)) {
                          if(rectsOverlap(monster.extentX-80, monster.extentY-80, 160, 80, players[0].extentX-40, players[0].extentY-80, 80, 80)) {
                            if(monster.extentX < players[0].extentX) {
                             monster.walkStep(2);
                            }
                            if(monster.extentX > players[0].extentX) {
                             monster.walkStep(3);
                            }
                            if(monster.extentX < players[0].extentX) {
                             monster.walkStep(2);
                            }

                            if(monster.extentX > players[0].extentX) {
                             monster.walkStep(3);
                            }
                          }
                        } else  {
                          // too far away: back off from the player
                          if(monster.extentX < players[0].extentX) {
                            monster.walkStep(3);
                          }
                          if(monster.extentX > players[0].extentX) {
                            monster.walkStep(2);
                          }
                          if(monster.extentY <= players[0].extentY) {
                            monster.walkStep(1);
                          }
                          if(monster.extentY > players[0].extentY) {
                            monster.walkStep(0);
                          }
                        }
                        if(monster.extentX - players[0].extentX > enemyKeepDistance) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        break;
                    case 6:
                    case 7:
                        attackPlayer(monster);
                        break;
                    case 8:
                        faceX(monster, players[0].extentX);
                        monster.state = AI_IDLE;
                        // reach drops by 2 on every tick this case runs, with no lower bound here.
                        monster.reach -= 2;
                        break;
                    case 12:
                    case 13:
                        attackPlayer(monster);
                        break;
                    case 10:
                        walkTowardPlayer(monster);
                        break;
                }
            }
        }
    }

    public static boolean isInRange(int type) {
        // This returns true for any type of 3 or less, including negative values.
        if(type < 3+1) {
            return true;
        }
        return false;
    }

    private static void stepTowardPlayer(Monster monster) {
        // Only idle or walking monsters are steered. The directions match the back-off branch of
        // case 5 on both axes, while facing is turned toward the player.
        if(monster.state == AI_IDLE || monster.state == AI_WALK) {
            monster.state = AI_WALK;
            if(monster.extentX < players[0].extentX) {
                monster.walkStep(3);
                monster.direction = 2;
            }

            if(monster.extentY > players[0].extentY) {
                monster.walkStep(0);
            }

            if(monster.extentX > players[0].extentX) {
                monster.walkStep(2);
                monster.direction = 3;
            }

            if(monster.extentY <= players[0].extentY) {
                monster.walkStep(1);
            }
        }
    }

    private void chaseUnlessClose(Monster monster) {
        if(monster.state < AI_POST_ATTACK0) {
            if(!rectsOverlap(monster.extentX-20,monster.extentY-20,40,20, players[0].extentX-10,players[0].extentY-20,20,10)) {
                walkTowardPlayer(monster);
            } else if(randomRange(0,10) < 4) {
                return;
            }
        }
    }

    private void attackPlayer(Monster monster) {
    if(rectsOverlap(monster.extentX-50,monster.extentY-20,50,50, players[0].extentX-10,players[0].extentY-20,20,10)) {
        if(monster.state == AI_IDLE || monster.state == AI_WALK) {
            setState(monster, 17);
            monster.windupTicks = 10;
        }
    } else {
        stepTowardPlayer(monster);
    }
}

private void setState(Monster monster, int s) {
    // Re-entering the current state is ignored, so frameAt is not reset every tick while an
    // attack repeats.
    if(monster.state == s) {
        return;
    }
        faceX(monster, players[0].extentX);
        monster.frameAt = 0;
        monster.state = (byte)s;
}

private void walkTowardPlayer(Monster monster) {
    monster.state = AI_WALK;
    if(monster.extentX > players[0].extentX) {
        // Within 10+frameWidth pixels horizontally, control passes to the approach logic. Outside
        // that distance, wanderLeg 1 marks a committed wander leg of wanderTicks ticks (15 to 30), during
        // which facing and nudgeDirection are not re-rolled.
        if(monster.extentX > players[0].extentX + (10+monster.frameWidth)) {
            if(monster.wanderLeg == 0) {
                monster.direction = 3;
                monster.nudgeDirection = randomRange(0,4);
                monster.wanderLeg = 1;
                monster.wanderTicks = randomRange(15,30);
            }
        } else {
            closeInOnPlayer(monster);
            return;
        }
    } else if(monster.extentX < players[0].extentX) {
        if(monster.extentX < players[0].extentX - (10+monster.frameWidth)) {
            if(monster.wanderLeg == 0) {
                monster.direction = 2;
                monster.nudgeDirection = randomRange(0,4);
                monster.wanderLeg = 1;
                monster.wanderTicks = randomRange(15,30);
            }
        } else {
            closeInOnPlayer(monster);
            return;
        }
    }
    if(monster.wanderLeg == 1) {
        monster.wanderTicks--;
        if(monster.wanderTicks <= 0) {
            monster.wanderLeg = 0;
        }
    }
    monster.walkDirection = Monster.reverseDirection(monster.direction);
    if(canMove(monster, monster.walkDirection)) {
        monster.walkStep(monster.walkDirection);
    }
    byte reversed = Monster.reverseDirection(monster.nudgeDirection);
    if(canMove(monster, reversed) && monster.fitsInView(reversed, monster.moveSpeed)) {
        monster.nudge(monster.nudgeDirection, monster.moveSpeed);
    }
    if(monster.prevX == monster.extentX && monster.prevY == monster.extentY) {
        monster.state = AI_IDLE;
    }
}

private void closeInOnPlayer(Monster monster) {
    faceX(monster, players[0].extentX);
    switch(monster.approachPhase) {
    case 0:
        // choose a spot beside the player to move to
        monster.goalX = players[0].extentX + (10+monster.frameWidth);
        if(players[0].state >= 7) {
            if(players[0].mirrored == 0) {
                monster.goalX = players[0].extentX - (10+monster.frameWidth);
            }
        } else if(randomRange(0,100) > 50) {
            monster.goalX = players[0].extentX - (10+monster.frameWidth);
        }
        if(monster.extentX > monster.goalX) {
            monster.walkDirection = 2;
        } else {
            monster.walkDirection = 3;
        }
        // This is the horizontal distance at planning time. Case 1 caps the step with it so the
        // monster does not overshoot.
        monster.goalDistX = Math.abs(monster.extentX - monster.goalX);
        if(Math.abs(monster.extentY - players[0].extentY) > 2) {
            monster.goalY = players[0].extentY;
            if(monster.extentY > monster.goalY) {
                monster.nudgeDirection = 0;
            } else {
                monster.nudgeDirection = 1;
            }
            monster.goalDistY = Math.abs(monster.extentY - monster.goalY);
        } else {
            // -1 marks no vertical travel when already within 2 pixels. In that case goalY
            // keeps its previous value.
            monster.nudgeDirection = -1;
        }
        monster.approachPhase = 1;
        monster.phaseTicks = randomRange(30,38);
        monster.idleFrames = randomRange(5,25);
        break;
    case 1:
        // While the player is closer than 8 pixels horizontally or more than 5 vertically, phaseTicks
        // drops by 7 per tick. It replans only if that still holds once phaseTicks runs out; otherwise
        // it stays in this phase.
        monster.phaseTicks--;
        if(Math.abs(monster.extentX - players[0].extentX) < 8 || Math.abs(monster.extentY - players[0].extentY) > 5) {
            monster.phaseTicks-=6;
            monster.idleTick = 0;
        }
        if(monster.phaseTicks <= 0) {
            if(Math.abs(monster.extentX - players[0].extentX) < 8 || Math.abs(monster.extentY - players[0].extentY) > 5) {
                monster.approachPhase = 0;
            }
        }
        if(Math.abs(monster.extentX - monster.goalX) > 5) {
            if(monster.goalDistX < monster.moveSpeed) {
                // The speed is lowered for this one step and restored from baseSpeed right after.
                monster.moveSpeed = (byte)monster.goalDistX;
            }
            monster.walkStep(monster.walkDirection);
            monster.moveSpeed = monster.baseSpeed;
        }
        if(Math.abs(monster.extentY - monster.goalY) > 5) {
            int step = monster.moveSpeed;
            if(monster.goalDistY < monster.moveSpeed) {
                step = monster.goalDistY;
            }
            if(canMove(monster, Monster.reverseDirection(monster.nudgeDirection))) {
                monster.nudge(monster.nudgeDirection, step);
            }
        }
        break;
    case 2:
        monster.phaseTicks--;
        if(canMove(monster, Monster.reverseDirection(monster.nudgeDirection))) {
            monster.nudge(monster.nudgeDirection, monster.moveSpeed);
        } else {
            // A blocked wander direction is reversed instead of stopping the leg.
            monster.nudgeDirection = Monster.reverseDirection(monster.nudgeDirection);
        }
        if(monster.phaseTicks <= 0) {
            monster.approachPhase = 0;
        }
        break;
    }
    // On reaching its target the monster idles. While approaching, and only if the player's state
    // is below 7, it counts idleFrames (5 to 25) idle ticks before switching to a wander of 10 to
    // 25 ticks.
    if(monster.prevX == monster.extentX && monster.prevY == monster.extentY) {
        monster.state = AI_IDLE;
        if(players[0].state >= 7) {
            return;
        }
        if(monster.approachPhase == 1) {
            monster.idleTick++;
            if(monster.idleTick >= monster.idleFrames) {
                monster.idleTick = 0;
                monster.approachPhase = 2;
                monster.phaseTicks = randomRange(10,25);
                monster.nudgeDirection = randomRange(0,4);
            }
        }
    }
}

private static void faceX(Monster monster, int x) {
    // Category 0 never turns. Equal x leaves facing unchanged.
    if(monster.category == 0) {
        return;
    }
    if(monster.extentX > x) {
        monster.direction = 3;
    }
    if(monster.extentX < x) {
        monster.direction = 2;
    }
}

private void moveCameraBy(int dx, int dy) {
    cameraX += dx;
    cameraY += dy;
    // The player's screen position shifts with the camera so it stays aligned with the map.
    players[0].drawX += dx;
    players[0].drawY += dy;
}

    /**
     * Clears the up, down, left and right flags that keyPressed sets; GameCanvas.fireHeld is left
     * unchanged.
     */
    private static void clearInput() {
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
    }

    static boolean isAnyInputActive() {
        // This is true if any one of the four flags that clearInput resets is set.
        if(!upHeld && !downHeld && !rightHeld && !leftHeld) {
            return false;
        }
        return true;
    }

    // scrolls the camera while the sprite is near the screen edge, otherwise moves the sprite
    public final void tryMove(Monster monster, int direction, boolean avoidCollision) {
        byte speed;
        byte canScroll = 0;

        // With avoidCollision set, a blocked direction does nothing at all: no scroll and no step.
        if(!avoidCollision || canMove(monster, direction)) {
            switch(direction) {
            case 0:
                // Scrolling needs two conditions: the camera must still have room in that
                // direction, and the sprite must be in the outer band of the screen. Otherwise the
                // sprite itself moves. The speed assignments here set speed before the camera is
                // shifted.
                canScroll = cameraY <= screenHeight - (mapRowCount * tileHeight) + (speed = monster.moveSpeed) ? 0 : (byte)1;
                break;

            case 1:
                canScroll = cameraY + (speed = monster.moveSpeed) > 0 ? 0 : (byte)1;
                break;

            case 2:
                canScroll = cameraX <= screenWidth - (mapColumnCount * tileWidth) + (speed = monster.moveSpeed) ? 0 : (byte)1;
                break;

            case 3:
                canScroll = cameraX + (speed = monster.moveSpeed) > 0 ? 0 : (byte)1;
                break;

            default:
                canScroll = 1;
                break;
            }
            if(canScroll != 0) {
                switch(direction) {
                case 0:
                    // Bands: down below two thirds of the height, up above half, direction 2 past
                    // three fifths of the width, direction 3 before two fifths. With screenWidth
                    // 240 these edges are 144 and 96.
                    canScroll = monster.drawY > (screenHeight / 3 << 1) ? (byte)1 : 0;
                    break;

                case 1:
                    canScroll = monster.drawY < (screenHeight / 2) ? (byte)1 : 0;
                    break;

                case 2:
                    canScroll = monster.drawX > (screenWidth / 5 * 3) ? (byte)1 : 0;
                    break;

                case 3:
                    canScroll = monster.drawX < (screenWidth / 5 << 1) ? (byte)1 : 0;
                    break;

                default:
                    canScroll = 0;
                    break;
                }
                if(canScroll != 0) {
                    // The camera moves opposite to the world position and drawX/drawY are
                    // untouched, so the sprite keeps its screen spot while the map scrolls under
                    // it.
                    switch(direction) {
                    case 0:
                        speed = monster.moveSpeed;
                        cameraY -= speed;
                        monster.extentY += speed;
                        break;

                    case 1:
                        speed = monster.moveSpeed;
                        cameraY += speed;
                        monster.extentY -= speed;
                        break;

                    case 2:
                        speed = monster.moveSpeed;
                        cameraX -= speed;
                        monster.extentX += speed;
                        break;

                    case 3:
                        speed = monster.moveSpeed;
                        cameraX += speed;
                        monster.extentX -= speed;
                        break;
                    }
                } else {
                    monster.moveStep(direction);
                }
            } else {
                monster.moveStep(direction);
            }
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int color) {
        if(text == null) {
            return;
        }
        // Four copies offset by one pixel form the outline. Anchor 0 is treated as TOP|LEFT, the
        // same as the 20 used for the face text.
        g.setColor(outline);
        g.drawString(text, x-1, y, 0);
        g.drawString(text, x+1, y, 0);
        g.drawString(text, x, y-1, 0);
        g.drawString(text, x, y+1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /**
     * The delimiters are dropped and newStr is appended after each piece before a delimiter. The
     * tail is kept as is. For example, "a,b" with ',' and "!" gives "a!b"; an empty newStr simply
     * deletes every delimiter.
     */
    public static String replaceChar(String str, char delim,  String newStr) {
        int index = 0;
        int lastIndex = 0;
        Vector vector = new Vector();
        for(int i = 0; i < str.length(); i++) {
            if(str.charAt(i) == delim) {
                String tmp = str.substring(lastIndex, i);
                vector.addElement(tmp+newStr);
                lastIndex = i+1;
                index = lastIndex;
            }
        }
        vector.addElement(str.substring(index, str.length()));
        String finalString = new String();
        for(int i =0; i < vector.size(); i++) {
            finalString += (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        return finalString;
    }
    public static String normalizeMarkers(String message) {
        char[] chars = message.toCharArray();
        int dig;

        for(int i = 0; i < chars.length; i++) {
            // A markupChars[0] followed by a digit has that digit turned into markupChars[2], so
            // stripMarkers removes it with the marker. The lookahead reads chars[i + 1], so
            // markupChars[0] must not be the last character.
            if((chars[i] == markupChars[0] || chars[i] == markupChars[1])
            && chars[i] == markupChars[0] &&
               (dig = chars[i + 1] - 48) >= 0 && dig <= 9) {
                chars[i + 1] = markupChars[2];
            }
        }
        String result = new String(chars);
        return result;
    }

    public static String[] wrapText(String str, int width) {
        // Markers are removed before wrapping, so line widths count only visible characters.
        String stripped = stripMarkers(str);
        return  wrapText(stripped, width, '\n');
    }

    public static String stripMarkers(String text) {
        String msg = normalizeMarkers(text);
        // markupChars[2] is included in this loop, which removes the digits converted by
        // normalizeMarkers.
        for(int i = 0; i < markupChars.length; i++) {
            msg = replaceChar(msg, markupChars[i], "");
        }
        return msg;
    }

    // maps each character of the stripped text to the glyph map entry of its marker pair, -1 if unmarked
    public static int[]markerIndexes(String line) {
        Vector vec = new Vector();
        char [] chr;
        int[]indexes = new int[(chr = line.toCharArray()).length];
        for(int i =0; i < indexes.length; i++) {
            indexes[i] = -1;
        }
        for(int i = 0; i < chr.length; i++) {
            if(chr[i] == markupChars[0] || chr[i] == markupChars[1]) {
                int frame = -1;
                int digit;
                if(chr[i] == markupChars[0] && (digit = chr[i + 1] - 48) >= 0 && digit <= 9) {
                    frame = digit;
                    chr[i + 1] = markupChars[2];
                }
                vec.addElement(new int[] {
                    i, frame
                });
            }
        }
        // Markers pair up in order. An odd count leaves every entry at -1. The array has the raw
        // line's length, so entries past the stripped text's end stay -1.
        if(vec.size() % 2 == 0) {
            int digitCount = 0;
            for(int k = 0; k < vec.size(); k+=2) {
                int first[] = (int[])vec.elementAt(k);
                int last[] = (int[])vec.elementAt(k+1);
                int add = 0;
                if(first[1] >= 0 && first[1] <= 9) {
                    add = 1;
                    digitCount++;
                }
                // Each earlier pair removed two marker characters and possibly one digit, so
                // subtracting k and digitCount converts a raw position into a position in the
                // stripped text. For "aM3bcNd", with M as markupChars[0] and N as markupChars[1],
                // the first pair gives start 1 and end 3, so "b" and "c" of "abcd" get
                // markupColors[3].
                int start = first[0] - k - digitCount + add;
                int end = start + (last[0] - first[0] - 1) - add;
                for(int j = start; j < end; j++) {
                    if(first[1] >= 0) {
                        indexes[j] = markupColors[first[1]];
                    } else {
                        indexes[j] = markupColors[0];
                    }
                }
            }
        }
        return indexes;
    }

    private void drawPercent(Graphics g, int loaded, int total, String name) {
        if(total <= 0) {
            return;
        }
        int barWidth = loaded * (screenWidth - 20);
        barWidth /= total;
        if(barWidth > screenWidth - 20) {
             barWidth = screenWidth - 20;
        }
        // The percentage comes from the clamped bar, so it never exceeds 100. With screenWidth
        // 240, loaded 3 and total 4, the bar is 165 and the text reads 75%. A total of zero or
        // less draws nothing.
        int percent = barWidth * 100;
            percent /= (screenWidth - 20);
        String str = new StringBuffer().append(name).append(percent).append("%").toString();
        g.drawString(str, screenWidth - stringWidth(str), (screenHeight - lineHeight), 0);
    }

    private static void clearFlagBit(int index, int flag) {
    if(index < 0 || index >= flagBits.length  * 30) {
        return;
    }
    
    // There are 30 flags per int. Index 65 is bit 5 of flagBits[2].
    int normalized = index % 30;
    int k3 = index / 30;

    // only clears a bit that is set
    if(getBit(index) != 0) {
        flagBits[k3] = flagBits[k3] ^ (1 << normalized);
      }
}

    /**
     * This returns the masked bit value, not 0/1; bit 5 gives 32. Out of range it returns -1,
     * which is also nonzero, so callers testing != 0 must check the range first, as clearFlagBit
     * does.
     */
    private static int getBit(int index) { 
        if(index < 0 || index >= flagBits.length  * 30) {
            return -1;
        }
        int j = index % 30;
        int i = index / 30;
        return flagBits[i] & (1 << j);
    }
    
    private static int countByType(int type) {
        Monster sprite;
        int i = 0;

        for(int index = 0; index < sprites.size(); index++) {

            // Null slots are skipped. Unlike updateActors, index 0 is counted.
            if((sprite = (Monster)sprites.elementAt(index)) != null && sprite.category == type) {
                i++;
            }
        }
        return i;
    }
    // ================================================================
    // 菜单选择
    // ================================================================

    public final void onMenuSelect(ScrollMenu menu, int selectedIndex) {
        // Menus are matched by identity. Each menu that opens another saves the current gameState
        // as its returnState before switching, and closing restores it.
        if (menu.equals(mainMenu)) {
            String choice;
            if ((choice = mainMenu.items[selectedIndex]) == null) {
                return;
            }
            // Continue and new game differ only in startMode, 1 versus -1; both reset startStep
            // and wait 5 for the state change.
            if (choice.equals("\u7ee7\u7eed\u6e38\u620f")) {
                startStep = 0;
                gameState = 11;
                startMode = 1;
                timer = 5;
            }
            if (choice.equals("\u5f00\u59cb\u6e38\u620f")) {
                startStep = 0;
                gameState = 11;
                startMode = -1;
                timer = 5;
            }
            if (choice.equals("\u6e38\u620f\u5e2e\u52a9")) {
                String keys = "\u4e0a\u952e\u62162\u952e : \u5411\u4e0a\u79fb\u52a8|\u4e0b\u952e\u62168\u952e : \u5411\u4e0b\u79fb\u52a8|\u5de6\u952e\u62164\u952e : \u5411\u5de6\u79fb\u52a8|\u53f3\u952e\u62166\u952e : \u5411\u53f3\u79fb\u52a8|\u786e\u5b9a\u62165\u952e : \u653b\u51fb\uff0c\u8fde\u7eed\u6309\u4e3a\u8fde\u51fb|0\u952e\u5c0f\u5730\u56fe(\u6218\u6597\u5730\u56fe\u4e2d\u6709\u6548)|";
                String text;
                // 部分机型的菜单键在右软键
                if (!AppConfig.isDevice("L6") && !AppConfig.isDevice("L7") && !AppConfig.isDevice("V600")
                        && !AppConfig.isDevice("K1") && !AppConfig.isDevice("E398")) {
                    text = new StringBuffer().append(keys).append("\u5de6\u8f6f\u952e : \u6e38\u620f\u83dc\u5355")
                            .toString();
                } else {
                    text = new StringBuffer().append(keys).append("\u53f3\u8f6f\u952e : \u6e38\u620f\u83dc\u5355")
                            .toString();
                }
                (helpDialog = new ListMenu("\u5e2e\u52a9", text, 0, 0, GameCanvas.screenWidth,
                        GameCanvas.screenHeight)).returnState = gameState;
                gameState = 17;
            }
            if (choice.equals("\u6e38\u620f\u5173\u4e8e")) {
                (aboutDialog = new ListMenu("\u5173\u4e8e",
                        "\u6e38\u620f\u540d\u79f0\uff1a\u9b54\u9014-\u521d\u5165\u5f02\u754c|\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u516c\u53f8|\u63d0\u4f9b\u5546\uff1a\u6837\u4f8b\u516c\u53f8|\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000|\u5ba2\u670d\u4fe1\u7bb1\uff1ahelp@support.example",
                        0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)).returnState = gameState;
                gameState = 6;
            }
            if (choice.equals("\u6e38\u620f\u8bbe\u7f6e")) {
                // returnState remembers which state opened the settings page.
                returnState = gameState;
                gameState = 7;
            }
            if (choice.equals("\u9000\u51fa\u6e38\u620f")) {
                gameState = 33;
            }
            if (choice.equals("\u66f4\u591a\u6e38\u620f")) {
                // openMoreGames runs before exit; an exception from either is ignored and the method
                // returns.
                try {
                    openMoreGames();
                    GameMidlet.instance.exit();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            return;
        }
        if (menu.equals(scriptChoiceMenu)) {
            // The chosen index is stored as the script variable "menuid"; the menu is then closed
            // and scriptHold reset.
            setVariable("menuid", selectedIndex);
            gameState = scriptChoiceMenu.returnState;
            scriptChoiceMenu = null;
            scriptHold = 0;
            return;
        }
        if (menu.equals(sellConfirmMenu)) {
            if (selectedIndex == 0) {
                // The item comes from the sell menu's cursor, not from the confirm menu's index.
                sellItem(((ItemData) inventory.elementAt(sellMenu.selectedIndex)).id);
                return;
            }
            gameState = sellConfirmMenu.returnState;
            sellConfirmMenu = null;
            return;
        }
        if (menu.equals(sellMenu)) {
            String[] options = {"\u51fa\u552e", "\u53d6\u6d88"};
            sellConfirmMenu = new ScrollMenu(0, 0, null, options, 0);
            // The confirm menu is placed 8 pixels below the sell menu.
            sellConfirmMenu.y = sellMenu.y + sellMenu.height + 8;
            sellConfirmMenu.returnState = gameState;
            gameState = 21;
            return;
        }
        if (menu.equals(buyConfirmMenu)) {
            if (selectedIndex != 0) {
                gameState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            // shopItems and the shop labels share indices, so the shop cursor picks the item
            // directly.
            ItemData item = (ItemData) shopItems.elementAt(shopMenu.selectedIndex);
            // A price equal to the money held is affordable. After a purchase the confirm menu
            // stays open, so confirming again buys another.
            if (money < item.value) {
                addDialog("\u91d1\u94b1\u4e0d\u8db3!", 20);
                gameState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            money -= item.value;
            addItem(item.id);
            addDialog(new StringBuffer().append("\u5df2\u6dfb\u52a0:").append(item.name).toString(), 30);
        } else {
            if (menu.equals(shopMenu)) {
                String[] options = {"\u8d2d\u4e70", "\u53d6\u6d88"};
                buyConfirmMenu = new ScrollMenu(0, 0, null, options, 0);
                // Centred horizontally, with its top at mid-screen.
                buyConfirmMenu.x = GameCanvas.screenWidth / 2 - buyConfirmMenu.width / 2;
                buyConfirmMenu.y = GameCanvas.screenHeight / 2;
                buyConfirmMenu.returnState = gameState;
                gameState = 20;
                return;
            }
            if (menu.equals(skillMenu)) {
                switch (selectedIndex) {
                    case 0:
                        {
                            int skill = selectedSkill - 1;
                            if (skillPoints >= 10) {
                                skillPoints -= 10;
                                skillLevels[skill]++;
                                return;
                            }
                            addDialog("\u9700\u898110\u4e2a\u6280\u80fd\u70b9", 30);
                            return;
                        }
                    case 1:
                        gameState = skillMenu.returnState;
                        skillMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menu.equals(null)) {
                String command = menu.items[selectedIndex];
                runCommand(command, null);
                return;
            }
            if (menu.equals(itemActionMenu)) {
                switch (selectedIndex) {
                    case 0:
                        {
                            // ── 使用 / 装备 ──
                            ItemData item = itemActionMenu.attachedItem;
                            // Types 0 and 1 restore: flat amounts first, then a percentage of the
                            // maximum, then a cap at the maximum. With maxHealth 200 and healthPercent 25
                            // that adds 50, truncated by integer division.
                            if (item.kind <= 1) {
                                players[0].health += item.healthRestore;
                                players[0].power += item.powerRestore;
                                players[0].health += players[0].maxHealth * item.healthPercent / 100;
                                players[0].power += players[0].powerMax * item.powerPercent / 100;
                                if (players[0].health > players[0].maxHealth) {
                                    players[0].health = players[0].maxHealth;
                                }
                                if (players[0].power > players[0].powerMax) {
                                    players[0].power = players[0].powerMax;
                                }
                            } else {
                                // equippedId 0 means nothing is equipped. Otherwise the old weapon
                                // goes back to the inventory and its bonuses are subtracted before
                                // the new ones are added, so bonuses never stack.
                                if (players[0].equippedId == 0) {
                                    players[0].equippedId = item.id;
                                    applyEquipment(0, item.id, 0);
                                } else {
                                    addItem(players[0].equippedId);
                                    applyEquipment(0, players[0].equippedId, -1);
                                    players[0].equippedId = item.id;
                                    applyEquipment(0, item.id, 0);
                                }
                                equippedTier = item.tier;
                            }
                            // The hero's name is in typeName (sprite.dat text row 0); displayName is never set.
                            if (itemActionMenu != null) {
                                if (itemActionMenu.attachedItem.kind == 0) {
                                    addDialog(new StringBuffer().append(players[0].typeName).append("\u4f7f\u7528:")
                                            .append(itemActionMenu.attachedItem.name).toString(), 30);
                                } else if (itemActionMenu.attachedItem.kind >= 1
                                        && itemActionMenu.attachedItem.kind <= 5) {
                                    addDialog(new StringBuffer().append(players[0].typeName).append("\u88c5\u5907:")
                                            .append(itemActionMenu.attachedItem.name).toString(), 30);
                                }
                            }
                            gameState = itemActionMenu.returnState;
                            // attachedItem is read here, before itemActionMenu is cleared on the
                            // next line.
                            removeItem(itemActionMenu.attachedItem);
                            itemActionMenu = null;
                            return;
                        }
                    case 1:
                        // ── 卖掉 ──
                        removeItem(itemActionMenu.attachedItem);
                        // The full item price goes to money.
                        money += itemActionMenu.attachedItem.value;
                        gameState = itemActionMenu.returnState;
                        itemActionMenu = null;
                        addDialog("\u5df2\u5356\u51fa", 20);
                        return;
                    case 2:
                        gameState = itemActionMenu.returnState;
                        itemActionMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menu.equals(itemListMenu)) {
                ItemData item = (ItemData) inventory.elementAt(selectedIndex);
                String[] options = {"\u4f7f\u7528", "\u5356\u6389", "\u53d6\u6d88"};
                Rect frame = gameMenuSprite.getFrameBox(43 + selectedIndex);
                itemActionMenu = new ScrollMenu(GameCanvas.screenWidth / 2 + frame.x + 16,
                        GameCanvas.screenHeight / 2 + frame.y, null, options, 0);
                // Only the right and bottom edges are clamped; the menu opens right of the sprite
                // frame and is pulled back to fit on screen.
                if (itemActionMenu.x + itemActionMenu.width > GameCanvas.screenWidth) {
                    itemActionMenu.x = GameCanvas.screenWidth - itemActionMenu.width;
                }
                if (itemActionMenu.y + itemActionMenu.height > GameCanvas.screenHeight) {
                    itemActionMenu.y = GameCanvas.screenHeight - itemActionMenu.height;
                }
                itemActionMenu.attachedItem = item;
                itemActionMenu.returnState = gameState;
                gameState = 14;
                return;
            }
            if (menu.equals(questMenu)) {
                String title = questMenu.items[questMenu.selectedIndex];
                // The quest is found by its title's position in the catalog.
                int questId = QuestEntry.table.indexOf2(title);
                QuestEntry quest = new QuestEntry(questId);
                String text = quest.describe();
                // The dialog is 140 by 150, shrunk to the screen if smaller, then centred; on a
                // 176-wide screen x = 18.
                int width = 140;
                int height = 150;
                if (140 > GameCanvas.screenWidth) {
                    width = GameCanvas.screenWidth;
                }
                if (150 > GameCanvas.screenHeight) {
                    height = GameCanvas.screenHeight;
                }
                int x = (GameCanvas.screenWidth - width) / 2;
                int y = (GameCanvas.screenHeight - height) / 2;
                questDetailDialog = new ListMenu(quest.name, text, x, y, width, height);
                return;
            }
            if (menu.equals(pauseSideMenu)) {
                switch (selectedIndex) {
                    case 1:
                        return;
                    case 2:
                        if (indexImage == null) {
                            indexImage = loadImage("/index.png");
                        }
                        returnState = gameState;
                        gameState = 12;
                        return;
                    case 3:
                        // The quest list opens only when at least one quest is active; otherwise
                        // the selection does nothing.
                        if (QuestEntry.active.size() > 0) {
                            String[] titles = QuestEntry.getActiveNames();
                            (questMenu = new ScrollMenu(0, 0, null, titles, 0)).showSelected = true;
                            questMenu.returnState = gameState;
                            gameState = 31;
                        }
                        return;
                    case 4:
                        openOptionsPage();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menu.equals(pauseMenu)) {
                switch (selectedIndex) {
                    // Resuming clears all three pause menus together, so none is drawn again.
                    case 0:
                        gameState = 2;
                        pauseMenu = null;
                        pauseSideMenu = null;
                        itemListMenu = null;
                        return;
                    case 1:
                        {
                            // Returning needs a stored return map. It is cleared after loading, so
                            // it can be used only once.
                            if (returnScriptPath != null) {
                                gameState = 2;
                                pauseMenu = null;
                                pauseSideMenu = null;
                                itemListMenu = null;
                                loadScript(returnScriptPath);
                                canReturnToTown = false;
                                rageMeter = 0;
                                returnScriptPath = null;
                                waveScriptPath = null;
                                return;
                            }
                            addDialog("\u65e0\u6cd5\u8fd4\u56de", 30);
                            return;
                        }
                    case 2:
                        // Saving is refused while a return map is pending.
                        if (returnScriptPath == null) {
                            saveGame();
                            addDialog("\u4fdd\u5b58\u5b8c\u6bd5!", 10);
                            gameState = 2;
                            pauseMenu = null;
                            pauseSideMenu = null;
                            itemListMenu = null;
                            return;
                        }
                        addDialog("\u65e0\u6cd5\u4fdd\u5b58!", 10);
                        return;
                    case 3:
                        {
                            String keys = "\u4e0a\u952e\u62162\u952e : \u5411\u4e0a\u79fb\u52a8|\u4e0b\u952e\u62168\u952e : \u5411\u4e0b\u79fb\u52a8|\u5de6\u952e\u62164\u952e : \u5411\u5de6\u79fb\u52a8|\u53f3\u952e\u62166\u952e : \u5411\u53f3\u79fb\u52a8|\u786e\u5b9a\u62165\u952e : \u653b\u51fb\uff0c\u8fde\u7eed\u6309\u4e3a\u8fde\u51fb|0\u952e\u5c0f\u5730\u56fe(\u6218\u6597\u5730\u56fe\u4e2d\u6709\u6548)|";
                            String text;
                            if (!AppConfig.isDevice("L6") && !AppConfig.isDevice("L7") && !AppConfig.isDevice("V600")
                                    && !AppConfig.isDevice("K1") && !AppConfig.isDevice("E398")) {
                                text = new StringBuffer().append(keys)
                                        .append("\u5de6\u8f6f\u952e : \u6e38\u620f\u83dc\u5355").toString();
                            } else {
                                text = new StringBuffer().append(keys)
                                        .append("\u53f3\u8f6f\u952e : \u6e38\u620f\u83dc\u5355").toString();
                            }
                            (helpDialog = new ListMenu("\u5e2e\u52a9", text, 0, 0, GameCanvas.screenWidth,
                                    GameCanvas.screenHeight)).returnState = gameState;
                            gameState = 17;
                            return;
                        }
                    case 4:
                        returnState = gameState;
                        gameState = 37;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ── 释放场景资源 ──
    private void clearLevel() {
        if (gameMenuSprite != null) {
            gameMenuSprite = null;
        }
        pauseMenu = null;
        questDetailDialog = null;
        infoDialog = null;
        extraMenu = null;
        itemListMenu = null;
        mapImage = null;
        hudImage = null;
        menuImage = null;
        clearTextEffects();
        resetLevel();
        sprites.removeAllElements();
        scriptLines.removeAllElements();
        players[0] = null;
        // Freeing memory comes last, after every reference above has been dropped, so those
        // objects can be reclaimed.
        freeMemory();
    }

    // ── 半价卖出一件物品并刷新出售列表 ──
    private void sellItem(int itemId) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData item;
            // Each call sells a single unit at half price with integer division, so a price of 15
            // pays 7, credited to money.
            if ((item = (ItemData) inventory.elementAt(i)).id == itemId && item.count > 0) {
                item.count--;
                money += item.value / 2;
                if (item.count <= 0) {
                    // i-- keeps the loop index on the element that shifted into the removed slot.
                    inventory.removeElementAt(i--);
                    gameState = sellConfirmMenu.returnState;
                    sellConfirmMenu = null;
                }
                if (inventory.size() > 0) {
                    String[] labels = new String[inventory.size()];
                    for (int j = 0; j < inventory.size(); j++) {
                        ItemData entry = (ItemData) inventory.elementAt(j);
                        labels[j] = new StringBuffer().append(entry.name).append(" x").append(entry.count)
                                .append(" $").append(entry.value / 2).toString();
                    }
                    byte returnState = sellMenu.returnState;
                    // When a row disappears, a new ScrollMenu is built, which resets its
                    // selection; otherwise only the labels are swapped so the cursor stays put.
                    // The saved returnState is carried across either way.
                    if (item.count <= 0) {
                        sellMenu = new ScrollMenu(0, 0, null, labels, 4);
                    } else {
                        sellMenu.items = labels;
                    }
                    sellMenu.returnState = returnState;
                }
            }
        }
        // Once nothing is left to sell, both sell menus close and the game returns to the state
        // saved when selling began.
        if (inventory.size() <= 0) {
            gameState = sellMenu.returnState;
            sellMenu = null;
            sellConfirmMenu = null;
            addDialog("\u5df2\u65e0\u4efb\u4f55\u7269\u54c1!", 20);
        }
    }

    // ── 下雪效果 ──
    private void drawWeather(Graphics graphics) {
        if (weatherType == 1) {
            switch (weatherStyle) {
                case 0:
                    {
                        int x = randomRange(-20, GameCanvas.screenWidth - 20);
                        int speed = randomRange(2, 10);
                        int[] flake = {x, -30, speed};
                        particles.addElement(flake);
                        graphics.setColor(16777215);
                        // One flake is added each frame at y = -30. It drifts right by half its
                        // speed, so speed 5 moves 2, and it is dropped once past the bottom or
                        // right edge.
                        for (int i = 0; i < particles.size(); i++) {
                            int[] particle = (int[]) particles.elementAt(i);
                            graphics.fillArc(particle[0], particle[1], 5, 5, 0, 360);
                            particle[1] += particle[2];
                            particle[0] += particle[2] / 2;
                            if (particle[1] > GameCanvas.screenHeight || particle[0] > GameCanvas.screenWidth) {
                                particles.removeElementAt(i);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public static void startShake(int steps, int amount) {
        // A shake already running is not restarted or extended; negative arguments are raised to
        // zero and the timer restarts.
        if (shaking) {
            return;
        }
        if (amount < 0) {
            amount = 0;
        }
        if (steps < 0) {
            steps = 0;
        }
        shakeAmount = amount;
        shaking = true;
        shakeTick = 0;
        if (shakeSteps % 2 == 0) {
            shakeSteps = steps;
            return;
        }
        shakeSteps = steps + 1;
    }

    private void startTransition(int mode, int speed) {
        transitionMode = mode;
        transitionSpeed = speed;
        // Mode 2 starts one strip width below zero; other modes start at 0 when speed is positive,
        // or fully covered when speed is negative; a speed of 0 keeps the old offset.
        if (transitionMode != 2) {
            if (transitionSpeed > 0) {
                transitionOffset = 0;
            }
            if (transitionSpeed < 0) {
                // Width in strips, then the fully covered offset: for a 176-pixel screen, strips =
                // 11, strip width = 16, and the offset starts at 16 + 11 = 27.
                int strips = GameCanvas.screenWidth / stripSize;
                transitionOffset = GameCanvas.screenWidth / strips + strips;
                return;
            }
        } else {
            transitionOffset = -stripSize;
        }
    }

    // ── 百叶窗式转场 ──
    private void drawTransition(Graphics graphics) {
        if (transitionMode <= 0) {
            return;
        }
        // The screen must be at least stripSize pixels wide, or strips is 0 and the division below
        // fails.
        int strips = GameCanvas.screenWidth / stripSize;
        int stripWidth = GameCanvas.screenWidth / strips;
        int height = GameCanvas.screenHeight;
        for (int i = 0; i < strips; i++) {
            graphics.setColor(0);
            int x = i * stripWidth;
            if (transitionMode == 2) {
                // Mode 2 subtracts the strip index, so strips further right are narrower; other
                // modes add it, so strips further right are wider.
                graphics.fillRect(x, 0, stripWidth - transitionOffset - i, height);
            } else {
                graphics.fillRect(x, 0, stripWidth - transitionOffset + i, height);
            }
        }
        transitionOffset += transitionSpeed;
        // A mode 1 transition that runs below zero hands straight over to mode 2 at speed 2, so
        // the two play as one sequence.
        if (transitionMode == 1 && transitionOffset < 0) {
            transitionOffset = 0;
            transitionMode = 0;
            startTransition(2, 2);
        }
        // The transition ends once the offset passes strip width plus strip count, the same bound
        // startTransition uses as its covered start.
        if (transitionOffset > stripWidth + strips) {
            transitionOffset = stripWidth + strips;
            transitionMode = 0;
        }
    }

    private static void addItem(int itemId) {
        boolean isNew = true;
        // One entry is kept per id; a repeat id only raises the count.
        for (int i = 0; i < inventory.size(); i++) {
            ItemData item;
            if ((item = (ItemData) inventory.elementAt(i)).id == itemId) {
                item.count++;
                isNew = false;
                break;
            }
        }
        if (isNew) {
            ItemData item = new ItemData(itemId);
            inventory.addElement(item);
        }
    }

    private static void removeItem(ItemData item) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData entry;
            // Entries are matched by id, not by identity, so passing a copy also works.
            if ((entry = (ItemData) inventory.elementAt(i)).id == item.id && entry.count > 0) {
                entry.count--;
                if (entry.count <= 0) {
                    inventory.removeElementAt(i--);
                }
            }
        }
    }

    // ── sign >= 0 加上装备属性, 否则减去 ──
    private static void applyEquipment(int actorIndex, int itemId, int sign) {
        // Bonuses come from a fresh ItemData for the id, so adding and later subtracting the same
        // id restores the stats exactly.
        ItemData item = new ItemData(itemId);
        if (sign >= 0) {
            players[actorIndex].attack += item.damage;
            players[actorIndex].defense += item.defense;
            players[actorIndex].critChance += item.critBonus;
            return;
        }
        players[actorIndex].attack -= item.damage;
        players[actorIndex].defense -= item.defense;
        players[actorIndex].critChance -= item.critBonus;
    }

    private void openSellMenu() {
        // Labels show half the price, matching what sellItem pays; with an empty inventory only a
        // message appears and the state stays.
        if (inventory.size() > 0) {
            String[] labels = new String[inventory.size()];
            for (int i = 0; i < inventory.size(); i++) {
                ItemData item = (ItemData) inventory.elementAt(i);
                labels[i] = new StringBuffer().append(item.name).append(" x").append(item.count).append(" $")
                        .append(item.value / 2).toString();
            }
            (sellMenu = new ScrollMenu(0, 0, null, labels, 4)).returnState = gameState;
            gameState = 19;
            return;
        }
        addDialog("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1!", 20);
    }

    // ── 商店: 物品编号以 '+' 分隔 ──
    private static void openShop(String itemList) {
        // A null list leaves the state unchanged. Sprites and images are loaded only the first
        // time and reused.
        if (itemList == null) {
            return;
        }
        if (gameMenuSprite == null) {
            gameMenuSprite = new SpriteAnim("/gameMenu.png", "/gameMenu.act", 1);
        }
        if (armSprite == null) {
            armSprite = new SpriteAnim("/arm.png", "/arm.act", 0);
        }
        if (indexImage == null) {
            indexImage = loadImage("/index.png");
        }
        if (propImage == null) {
            propImage = loadImage("/prop.png");
        }
        String[] ids = wrapText(itemList, 9999, '+');
        String[] labels = new String[ids.length];
        // Items from an earlier shop are cleared so the indices match the new labels.
        shopItems.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            int itemId = parseInt(ids[i]);
            ItemData item = new ItemData(itemId);
            shopItems.addElement(item);
            labels[i] = item.name;
            labels[i] = new StringBuffer().append(labels[i]).append(" $").append(item.value).toString();
        }
        (shopMenu = new ScrollMenu(0, 0, null, labels, 4)).returnState = gameState;
        gameState = 18;
    }

    public static byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream in;
            int available = (in = "".getClass().getResourceAsStream(path)).available();
            // available() 可能为 0, 此时先数出长度再重新打开
            if (in != null && available == 0) {
                while (in.read() != -1) {
                    available++;
                }
                in.close();
                in = "".getClass().getResourceAsStream(path);
            }
            data = new byte[available];
            int offset = 0;
            // read() may return fewer bytes than asked, so this loops until the buffer is full; if
            // the stream ends early, the tail stays zero.
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            in.close();
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("!!:  ").append(path).toString());
        }
        return data;
    }

    // ── mode == 0 按类型匹配角色, 否则按序号 ──
    private static void setActorState(int target, int action, int mode) {
        for (int i = 0; i < sprites.size(); i++) {
            Monster actor = (Monster) sprites.elementAt(i);
            // Every actor in state 0 or 1 is frozen into state 2, not only the target, with its
            // state and action saved first; actors already in state 2 keep their earlier saved
            // values.
            if (actor.category == 0 || actor.category == 1) {
                actor.nextCategory = actor.category;
                actor.nextDirection = actor.direction;
                actor.category = 2;
            }
            // Mode 0 sets the action on every actor of type target; any other mode sets it only on
            // the actor at index target.
            if (mode == 0) {
                if (actor.monsterType == target) {
                    actor.direction = (byte) action;
                }
            } else if (i == target) {
                actor.direction = (byte) action;
            }
        }
    }

    /**
     * Player 0 is placed by walking it from the origin. Camera and position are zeroed, then the
     * player steps in direction 2 until tileX pixels are covered and in direction 0 until tileY.
     * Mode 0 takes tile coordinates, and any other mode takes pixels.
     */
    private void placePlayerAt(int tileX, int tileY, int mode)
    {
        cameraY = 0;
        cameraX = 0;
        Game.players[0].drawX = (Game.players[0].extentX = (Game.players[0].drawY = (Game.players[0].extentY = 0)));
        if (mode == 0)
        {
            // tile coordinates are turned into the pixel centre of that tile
            int px = tileX * Game.tileWidth;
            int py = tileY * Game.tileHeight;
            tileX = px + Game.tileWidth / 2;
            tileY = py + Game.tileHeight / 2;
        }
        // A speed of zero or less would never advance the loops, so 4 is forced. With 16-pixel
        // tiles, tile x 3 becomes pixel 56, which takes 14 steps at speed 4.
        if (Game.players[0].moveSpeed <= 0)
        {
            Game.players[0].moveSpeed = 4;
        }
        for (int step = 0; step < tileX; step += Game.players[0].moveSpeed)
        {
            tryMove(Game.players[0], 2, false);
        }
        for (int step = 0; step < tileY; step += Game.players[0].moveSpeed)
        {
            tryMove(Game.players[0], 0, false);
        }
    }

    /**
     * This loads /script<name> into scriptLines. It returns null when the script is skipped or the
     * resource is missing.
     */
    private Vector loadScript(String name)
    {
        // The flag number sits between "ex" and the dot after one leading character: for "/ex12.s"
        // the flag is 12.
        if (name.length() >= 6)
        {
            int dot = name.indexOf(".");
            int flagId;
            // "ex" scripts are skipped while their flag is not set
            if (name.substring(1, 3).equals("ex") && (flagId = Game.parseInt(name.substring(3, dot))) >= 0 && Game.getBit(flagId) == 0)
            {
                return null;
            }
        }
        this.startLevelLine = -1;
        Game.loadedMapScript = null;
        int dot;
        // loadedMapScript is set only when the text from the second character up to the one before
        // the dot parses to something other than 9898998.
        if ((dot = name.indexOf(".")) > 1 && Game.parseInt(name.substring(1, dot - 1)) != 9898998)
        {
            Game.loadedMapScript = name;
        }
        Vector vector = new Vector();
        try
        {
            String[] lines;
            if ((lines = Game.loadScriptLines("/script" + name)) == null)
            {
                return null;
            }
            clearInput();
            // A non-zero scriptCursor means the script is replaced and restarts at -1. At 0, the new
            // lines are appended to what is already queued.
            if (this.scriptCursor != 0)
            {
                this.scriptCursor = -1;
                Game.scriptLines.removeAllElements();
            }
            for (int i = 0; i < lines.length; i++)
            {
                // startLevelLine ends at the last "010" line, or stays -1 if there is none.
                if (lines[i].equals("010"))
                {
                    this.startLevelLine = i;
                }
                Game.scriptLines.addElement(lines[i]);
            }
        }
        catch (Exception ex)
        {
            // Read failures are printed and swallowed.
            ex.printStackTrace();
        }
        return vector;
    }

    /**
     * Every backslash becomes a line feed (char 10), so "a\b" becomes two lines.
     */
    private static String replaceBackslash(String text, char from, char to)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == '\\')
            {
                chars[i] = '\n';
            }
        }
        return new String(chars);
    }

    // Runs one script line; its first three characters are the command code.
    private void runCommand(String line, Monster mon)
    {
        // Null or empty lines do nothing, and codes with no case below are ignored.
        if (line == null || line.length() == 0)
        {
            return;
        }
        switch (Game.parseInt(line.substring(0, 3)))
        {
            case 0:
            case 60:
            {
                int value = getCsvInt(line, 1);
                int target = getCsvInt(line, 2);
                getCsvInt(line, 3);
                // Target 0 turns the player. Any other value turns every sprite whose monsterType
                // matches, so every element of sprites must be a Monster for the cast.
                if (target == 0)
                {
                    Game.players[0].direction = Monster.reverseDirection(value);
                }
                else
                {
                    for (int i = 0; i < Game.sprites.size(); i++)
                    {
                        Monster monster;
                        if ((monster = (Monster)Game.sprites.elementAt(i)).monsterType == target)
                        {
                            monster.direction = Monster.reverseDirection(value);
                        }
                    }
                }
                return;
            }
            case 2:
            {
                String s3 = getCsvField(line, 1);
                String s4 = getCsvField(line, 2);
                // currentMapId is the number between the first character of the map name and its dot,
                // so the name must contain a dot.
                this.currentMapId = Game.parseInt(s3.substring(1, s3.indexOf(".")));
                String mapPath = "/map" + s3;
                Game.levelMapImage = null;
                Game.collisionGrid = null;
                Game.byteCursor = 0;
                Game.mapEntries.removeAllElements();
                Game.collisionGrid = null;
                Game.collisionLayer = null;
                Game.levelMapImage = loadMapImage(s4);
                try
                {
                    if ((Game.levelMapData = readResource(mapPath)) != null)
                    {
                        // The map resource is read strictly in order: two header shorts and a
                        // string that are skipped, then row and column counts, tile width and
                        // height, the collision grid, the item grid, the entry table and the
                        // sprite table. Reordering any read shifts every later field.
                        getShort();
                        getShort();
                        getString();
                        Game.mapRowCount = getShort();
                        Game.mapColumnCount = getShort();
                        Game.tileWidth = getByte();
                        Game.tileHeight = getByte();
                        Game.mapPixelWidth = Game.mapColumnCount * Game.tileWidth;
                        Game.mapPixelHeight = Game.mapRowCount * Game.tileHeight;
                        Game.collisionGrid = new byte[Game.mapRowCount][Game.mapColumnCount];
                        Game.collisionLayer = new byte[Game.mapRowCount][Game.mapColumnCount];
                        // Both grids are stored row by row, with all columns of row 0 first,
                        // and are indexed [row][column].
                        for (int x = 0; x < Game.mapRowCount; x++)
                        {
                            for (int y = 0; y < Game.mapColumnCount; y++)
                            {
                                Game.collisionGrid[x][y] = getByte();
                            }
                        }
                        for (int x = 0; x < Game.mapRowCount; x++)
                        {
                            for (int y = 0; y < Game.mapColumnCount; y++)
                            {
                                Game.collisionLayer[x][y] = getByte();
                            }
                        }
                        short entryCount;
                        // There is one flag per map entry, and all of them start false on each
                        // load.
                        Game.triggerLatched = new boolean[entryCount = getShort()];
                        for (int i = 0; i < entryCount; i++)
                        {
                            short cell = getShort();
                            String key = getString();
                            String[] entry = {"" + cell, "" + key};
                            Game.mapEntries.addElement(entry);
                            // Entries whose key parses to zero or more, or starts with "w", also
                            // get a type 10 sprite at the centre of their cell. Every entry is
                            // kept in mapEntries as {cell, key}.
                            if (Game.parseInt(key) >= 0 || key.substring(0, 1).endsWith("w"))
                            {
                                // The cell number is split using mapColumnCount for both axes. With 10
                                // columns, 16x16 tiles and cell 23, the sprite lands at pixel
                                // (3*16+8, 2*16+8) = (56, 40).
                                int px = cell % Game.mapColumnCount * Game.tileWidth;
                                int py = cell / Game.mapColumnCount * Game.tileHeight;
                                addSpriteCounted(10, px + Game.tileWidth / 2, py + Game.tileHeight / 2, 0);
                            }
                        }
                        short spriteCount = getShort();
                        for (int i = 0; i < spriteCount; i++)
                        {
                            short sx = getShort();
                            short sy = getShort();
                            // Each sprite record is '+'-separated, with the type first, then flags
                            // and further text and numbers depending on the kind. Missing trailing
                            // fields fall back to 0 or "".
                            String[] parts = wrapText(getString(), 9999, '+');
                            int type = Game.parseInt(parts[0]);
                            int flags = 0;
                            if (parts.length > 1)
                            {
                                flags = Game.parseInt(parts[1]);
                            }
                            if (type != 9898998)
                            {
                                // Types whose database column 1 is 4 are built from a flag id,
                                // text and value. Direction 1 marks a flag whose count is still
                                // zero.
                                if (Monster.monsterTable.getInt(type, 1) == 4)
                                {
                                    int flagId = 0;
                                    int flagValue = 0;
                                    String flagText = "";
                                    if (parts.length > 1)
                                    {
                                        flagId = Game.parseInt(parts[1]);
                                    }
                                    if (parts.length > 2)
                                    {
                                        flagText = parts[2];
                                    }
                                    if (parts.length > 3)
                                    {
                                        flagValue = Game.parseInt(parts[3]);
                                    }
                                    Monster chest;
                                    (chest = new Monster(type)).drawX = sx;
                                    chest.drawY = sy;
                                    chest.extentX = chest.drawX;
                                    chest.extentY = chest.drawY;
                                    chest.direction = 0;
                                    chest.flagId = flagId;
                                    chest.flagText = flagText;
                                    chest.flagValue = flagValue;
                                    if (Game.getBit(flagId) == 0)
                                    {
                                        chest.direction = 1;
                                    }
                                    Game.sprites.addElement(chest);
                                }
                                else
                                {
                                    addSpriteCounted(type, sx, sy, flags);
                                }
                            }
                            else
                            {
                                String spriteName = parts[0];
                                String text1 = "";
                                String text2 = "";
                                String condition = "";
                                int extra = 0;
                                if (parts.length > 2)
                                {
                                    text1 = parts[2];
                                }
                                if (parts.length > 3)
                                {
                                    text2 = parts[3];
                                }
                                if (parts.length > 4)
                                {
                                    condition = parts[4];
                                }
                                if (parts.length > 5)
                                {
                                    extra = Game.parseInt(parts[5]);
                                }
                                String[] operators = {"<", "=", ">", "!"};
                                int opIndex = -1;
                                // The scan stops at the first operator found in the order <, =, >,
                                // !. opIndex only tells whether any operator is present.
                                for (int k = 0; k < operators.length && (opIndex = condition.indexOf(operators[k])) < 0; k++)
                                {
                                }
                                // sprites without a condition are always placed
                                if (opIndex < 0 || evaluateCondition(condition))
                                {
                                    addNpcSprite(spriteName, sx, sy, flags, text1, text2, extra);
                                }
                            }
                        }
                        // The raw map bytes are dropped once parsed. A read failure leaves the
                        // grids and entries filled only as far as parsing got.
                        Game.levelMapData = null;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return;
            }
            case 1:
            {
                String s3 = getCsvField(line, 1);
                int u2;
                // When field 1 parses to 9898998, the raw text becomes the speaker name and 0 is
                // passed on. Otherwise the name is looked up with that number.
                if ((u2 = Game.parseInt(s3)) == 9898998)
                {
                    this.speakerName = s3;
                    u2 = 0;
                }
                String s4 = getCsvField(line, 2);
                int f1 = getCsvInt(line, 3);
                int f2 = getCsvInt(line, 4);
                if (this.speakerName == null)
                {
                    this.speakerName = Monster.monsterTable.getString(0, u2);
                }
                TypewriterText typewriter = new TypewriterText(this.speakerName, s4, f2, f1);
                // Dialogue lines are queued, and each one sets scriptHold to 1.
                this.dialogQueue.addElement(typewriter);
                this.speakerName = null;
                Game.scriptHold = 1;
                return;
            }
            case 3:
                addSpriteWithFlags(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvInt(line, 5), getCsvInt(line, 6), getCsvInt(line, 7));
                return;
            case 4:
                // When the condition holds, the following lines run normally; otherwise execution
                // resumes at the next 005 line. Blocks do not nest: the first later 005 ends the
                // skip, and without one the rest of the script is skipped.
                if (evaluateCondition(getCsvField(line, 1)))
                {
                    return;
                }
                // skip forward to the matching command 005
                for (int i = this.scriptCursor; i < Game.scriptLines.size() && Game.parseInt(((String)Game.scriptLines.elementAt(i)).substring(0, 3)) != 5; i++)
                {
                    this.scriptCursor++;
                }
                return;
            case 5:
                return;
            case 6:
            {
                // Field 3 picks the operation on the variable named in field 1. Mode 1 adds the
                // variable to the literal in field 2, mode 2 subtracts it from that literal, mode
                // 3 copies the variable named in field 2, mode 4 sums both variables, and any
                // other mode stores the literal. Mode 2 with literal 10 and x = 3 stores 7 in x.
                int a3 = getCsvInt(line, 3);
                int value = getCsvInt(line, 2);
                switch (a3)
                {
                    case 1:
                        value += getVariable(getCsvField(line, 1));
                        break;
                    case 2:
                        value -= getVariable(getCsvField(line, 1));
                        break;
                    case 3:
                        value = getVariable(getCsvField(line, 2));
                        break;
                    case 4:
                        value = getVariable(getCsvField(line, 1)) + getVariable(getCsvField(line, 2));
                        break;
                }
                setVariable(getCsvField(line, 1), value);
                return;
            }
            case 7:
                addVariable(getCsvField(line, 1), getCsvInt(line, 2));
                return;
            case 8:
            {
                int value = getCsvInt(line, 1);
                this.scriptWaiting = true;
                this.waitFrames = value;
                Game.scriptHold = 1;
                return;
            }
            case 9:
                // This stores the map to load and switches to state 5. It also resets the level,
                // dialogue image and enemy count, and clears the player's defeated flag when a
                // player exists.
                Game.currentMap = getCsvField(line, 1);
                Game.gameState = 5;
                resetLevel();
                Game.logoImage = null;
                this.battleMap = false;
                this.enemyCount = 0;
                if (Game.players[0] != null)
                {
                    Game.players[0].defeated = false;
                }
                return;
            case 10:
                startLevel();
                return;
            case 11:
                loadScript(getCsvField(line, 1));
                return;
            case 12:
                startSpriteMotion(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvInt(line, 5), getCsvInt(line, 6), getCsvInt(line, 7));
                return;
            case 13:
                placePlayerAt(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3));
                return;
            case 14:
                openShop(getCsvField(line, 1));
                return;
            case 15:
                openSellMenu();
                return;
            case 16:
                addDialog(getCsvField(line, 1), getCsvInt(line, 2));
                return;
            case 17:
                addItem(getCsvInt(line, 1));
                return;
            case 18:
            {
                int a2 = getCsvInt(line, 2);
                int target = getCsvInt(line, 1);
                // A second field of 0 activates the party member at the given index, and any other
                // value deactivates it. The index must lie within players.
                if (a2 == 0)
                {
                    Game.players[target].active = true;
                }
                else
                {
                    Game.players[target].active = false;
                }
                return;
            }
            case 19:
            {
                int value = getCsvInt(line, 1);
                this.extraLinesToRun = value;
                return;
            }
            case 20:
                return;
            case 21:
                setBattleMap(getCsvField(line, 1));
                return;
            case 22:
                removeSpritesByType(getCsvInt(line, 1), getCsvInt(line, 2));
                return;
            case 23:
                // This clears the loaded script and rewinds to its start.
                this.scriptCursor = 0;
                Game.scriptLines.removeAllElements();
                return;
            case 24:
                getCsvInt(line, 1);
                Game.battleTileset = new ListMenu("正版激活", AppConfig.appTag, 0, 0, Game.screenWidth, Game.screenHeight);
                Game.battleTileset.okLabel = "发送";
                Game.battleTileset.returnState = Game.gameState;
                Game.gameState = 22;
                return;
            case 25:
                getCsvInt(line, 1);
                clearLevel();
                showMainMenu();
                return;
            case 26:
            {
                int value = getCsvInt(line, 1);
                this.money = value;
                return;
            }
            case 27:
                startCameraMove(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4));
                return;
            case 28:
                setActorState(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3));
                return;
            case 29:
            {
                int a2 = getCsvInt(line, 1);
                int value = getCsvInt(line, 2);
                clearFlagBit(a2, value);
                return;
            }
            case 30:
            {
                int value = getCsvInt(line, 1);
                int a2 = getCsvInt(line, 2);
                startTransition(value, a2);
                return;
            }
            case 31:
                saveGame();
                return;
            case 32:
            {
                this.weatherType = getCsvInt(line, 1);
                this.weatherStyle = getCsvInt(line, 2);
                return;
            }
            case 33:
            {
                String s3 = getCsvField(line, 1);
                String s4 = getCsvField(line, 2);
                int value = getCsvInt(line, 3);
                int target = getCsvInt(line, 4);
                if (s3 == null || s3.equals(""))
                {
                    this.portraitSprite = null;
                }
                else
                {
                    // Once a portrait animation exists, only its sequence changes. The names and
                    // value in later calls are ignored until an empty name clears it.
                    if (this.portraitSprite == null)
                    {
                        this.portraitSprite = new SpriteAnim(s3, s4, value);
                    }
                    this.portraitSprite.setSequence(target);
                }
                return;
            }
            case 34:
                getCsvInt(line, 1);
                getCsvInt(line, 2);
                getCsvInt(line, 3);
                if (this.storyImage == null)
                {
                    this.storyImage = loadImageFile("/story.png");
                }
                return;
            case 35:
            {
                int value = getCsvInt(line, 1);
                // 0xFFFFFF and 0xFF0000 are the RGB values for codes 1 and 2. Codes outside -1 to
                // 2 leave the colour unchanged.
                switch (value)
                {
                    case 0:
                        this.screenFillColor = 0;
                        break;
                    case 1:
                        this.screenFillColor = 16777215;
                        break;
                    case 2:
                        this.screenFillColor = 16711680;
                        break;
                    case -1:
                        this.screenFillColor = -1;
                        break;
                }
                return;
            }
            case 36:
                refillPlayerHealth();
                return;
            case 37:
                ignoreSpriteMotion(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvInt(line, 5));
                return;
            case 38:
                getCsvInt(line, 1);
                getCsvInt(line, 2);
                return;
            case 39:
                getCsvInt(line, 1);
                return;
            case 40:
                assignWaypoints(getCsvInt(line, 1), getCsvField(line, 2), getCsvInt(line, 3));
                return;
            case 41:
                replaceBackslash(getCsvField(line, 1), (char)92, (char)10);
                Game.scriptHold = 1;
                // This keeps the state that was active before the first state-25 screen, so a
                // repeated 041 still returns there rather than to state 25 itself.
                if (Game.returnState != 25)
                {
                    Game.returnState = Game.gameState;
                }
                Game.gameState = 25;
                return;
            case 42:
                if (getCsvInt(line, 1) > 0)
                {
                    Game.inputBlocked = true;
                }
                else
                {
                    Game.inputBlocked = false;
                }
                return;
            case 59:
                // "box" becomes 1 when the flag's count is non-zero, else 0.
                if (Game.getBit(getCsvInt(line, 1)) == 0)
                {
                    setVariable("box", 0);
                }
                else
                {
                    setVariable("box", 1);
                }
                return;
            case 61:
            {
                String s3 = getCsvField(line, 1);
                String s4 = getCsvField(line, 2);
                if ((Game.choiceSprite = new SpriteAnim(s4, s3, 1)) != null)
                {
                    Game.choiceSprite.drawX = Game.screenWidth / 2;
                    Game.choiceSprite.drawY = Game.screenHeight / 2;
                }
                this.choiceIndex = 0;
                setVariable("wr", 1);
                Game.gameState = 9;
                Game.scriptHold = 1;
                return;
            }
            case 62:
                readMapData(getCsvField(line, 1), getCsvField(line, 2));
                return;
            case 63:
                Game.returnScriptPath = getCsvField(line, 1);
                return;
            case 64:
                spawnSprites(getCsvInt(line, 1), getCsvField(line, 2));
                return;
            case 65:
                setVariable("gut", getCsvInt(line, 1));
                Game.scriptHold = 1;
                return;
            case 66:
                return;
            case 43:
                catchUpLevels(Game.players[0], getCsvInt(line, 1));
                return;
            case 44:
                QuestEntry.startTask(getCsvInt(line, 1));
                return;
            case 45:
                QuestEntry.finishTask(getCsvInt(line, 1));
                return;
            case 46:
                QuestEntry.saveState(getCsvInt(line, 1), getCsvInt(line, 2));
                return;
            case 47:
                return;
            case 48:
            {
                int value = getCsvInt(line, 1);
                // This sets the script variable "money" to 1 when the purse covers the amount,
                // else 0. The money itself is not changed.
                if (this.money >= value)
                {
                    setVariable("money", 1);
                }
                else
                {
                    setVariable("money", 0);
                }
                return;
            }
            case 49:
            {
                int value = getCsvInt(line, 1);
                // Negative amounts are ignored, and money never drops below zero. With 30 money,
                // paying 50 leaves 0.
                if (value >= 0)
                {
                    this.money -= value;
                    if (this.money < 0)
                    {
                        this.money = 0;
                    }
                }
                return;
            }
            case 50:
                return;
            case 51:
                return;
            case 52:
            {
                int a2 = getCsvInt(line, 2);
                int target = getCsvInt(line, 1);
                Monster monster;
                if ((monster = findSpriteById(target)) != null)
                {
                    // The sense here is the reverse of command 018: 0 deactivates the sprite. An
                    // id with no matching sprite is ignored.
                    if (a2 == 0)
                    {
                        monster.active = false;
                    }
                    else
                    {
                        monster.active = true;
                    }
                }
                return;
            }
            case 53:
            {
                int value = getCsvInt(line, 1);
                int a2 = getCsvInt(line, 2);
                setVariable("rnd", Game.randomRange(value, a2));
                return;
            }
            case 54:
                playMusic(getCsvField(line, 1));
                return;
            case 55:
            {
                int value = getCsvInt(line, 1);
                // Counts of zero or less fall back to 6.
                if (value <= 0)
                {
                    value = 6;
                }
                this.returnPanSpeed = value;
                this.cameraReturning = true;
                Game.scriptHold = 1;
                this.panCount = 0;
                return;
            }
            case 56:
                return;
            case 57:
                addNpcSprite(getCsvField(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvField(line, 5), getCsvField(line, 6), getCsvInt(line, 7));
                return;
            case 58:
                getCsvInt(line, 1);
                return;
            case 67:
            {
                int value;
                // Values up to 4 go to startAttack. Values 1 and 2 are then followed by a
                // release of key code 49 or 51, the MIDP codes for keys 1 and 3. Value 5 only sets
                // rageAttackQueued, and larger values do nothing.
                if ((value = getCsvInt(line, 1)) <= 4)
                {
                    startAttack(value);
                    if (value == 1)
                    {
                        keyReleased(49);
                    }
                    else if (value == 2)
                    {
                        keyReleased(51);
                    }
                }
                else if (value == 5)
                {
                    this.rageAttackQueued = 1;
                }
                return;
            }
            case 68:
            {
                String s7 = getCsvField(line, 1);
                this.scrollText = s7;
                this.scrollClosing = false;
                this.scrollFinished = false;
                this.scrollOffset = 0;
                this.scrollPanelSize = 0;
                this.scrollActive = true;
                Game.scriptHold = 1;
                Game.returnState = Game.gameState;
                Game.gameState = 15;
                return;
            }
            case 69:
                equippedTier = getCsvInt(line, 1);
                return;
            case 70:
            {
                if (mon == null) { return; }
                setState(mon, getCsvInt(line, 1));
                mon.windupTicks = 10;
                return;
            }
            case 71:
                if (Game.players == null)
                {
                    return;
                }
                setVariable("rolex", Game.players[0].extentX);
                setVariable("roley", Game.players[0].extentY);
                return;
            case 72:
                return;
            case 73:
                setVariable("rolehp", Game.players[0].health);
                return;
            case 74:
                if (mon != null) { setVariable("npchp", mon.health); }
                return;
            case 75:
            {
                int value = getCsvInt(line, 1);
                setVariable("npcnum", Game.countByType(value));
                return;
            }
            case 76:
                getCsvInt(line, 1);
                return;
            case 77:
            {
                if (mon == null) { return; }
                mon.savedIdleCounter = mon.idleCounter;
                int value = getCsvInt(line, 1);
                mon.repeatCount = value;
                return;
            }
            case 78:
                if (mon != null && mon.repeatCount > 0)
                {
                    mon.repeatCount--;
                    mon.idleCounter = mon.savedIdleCounter;
                    return;
                }
                return;
            case 79:
            {
                int value = getCsvInt(line, 1);
                if (mon != null) { mon.heightOffset = value; }
                return;
            }
            case 80:
            {
                String s8 = getCsvField(line, 1);
                int target = getCsvInt(line, 2);
                int a6 = getCsvInt(line, 3);
                setVariable("menuid", -1);
                Game.scriptChoiceMenu = new ScrollMenu(target, a6, null, wrapText(s8, 9999, '+'), 0);
                // The options come from field 1 split on '+'. A position of zero or less centres
                // the menu on that axis.
                if (target <= 0)
                {
                    Game.scriptChoiceMenu.x = (Game.screenWidth - Game.scriptChoiceMenu.width) / 2;
                }
                if (a6 <= 0)
                {
                    Game.scriptChoiceMenu.y = (Game.screenHeight - Game.scriptChoiceMenu.height) / 2;
                }
                Game.scriptChoiceMenu.returnState = Game.gameState;
                Game.gameState = 32;
                Game.scriptHold = 1;
                return;
            }
            case 81:
                Game.waveScriptPath = getCsvField(line, 1);
                return;
        }
    }


    /**
     * No duplicate check: a repeated name adds a second entry, which getVariable never reaches but
     * setVariable still updates.
     */
    private static void addVariable(String name, int value) {
        TextLabel tl = new TextLabel();
        tl.label = name;
        tl.storedValue = value;

        scriptVariables.addElement(tl);
    }

    /**
     * Runs the line at scriptCursor, then extraLinesToRun more, then keeps going while the id of the last
     * line run passes containsId. It only runs in scriptHold 0. A message or camera pan sets
     * scriptHold 1 and holds the queue until it ends.
     */
    private void runScriptQueue() {
        String script = "";
        if (scriptLines.size() > 0 && scriptHold == 0) {
            // No range check here. The reset below puts scriptCursor back to 0 once the list is used
            // up.
            script = (String) scriptLines.elementAt(scriptCursor);
            runCommand(script, null);
            scriptCursor++;
            while (extraLinesToRun > 0) {
                if (scriptCursor >= 0 && scriptCursor < scriptLines.size()) {
                    script = (String) scriptLines.elementAt(scriptCursor);
                    runCommand(script, null);
                }
                scriptCursor++;
                extraLinesToRun--;
            }
            // keep running the following commands while their id qualifies
            if (script != null && script.length() > 0 && gameState != 5) {
                // The id is the first three characters of the line, so every script line must be
                // at least that long. getCsvField skips the same three characters.
                boolean r = containsId(parseInt(script.substring(0, 3)));
                while (r) {
                    if (scriptCursor >= 0 && scriptCursor < scriptLines.size()) {
                        script = (String) scriptLines.elementAt(scriptCursor);
                        runCommand(script, null);
                        r = containsId(parseInt(script.substring(0, 3)));
                    } else {
                        r = false;
                    }
                    scriptCursor++;
                    extraLinesToRun--;
                }
            }
            // Once past the end, the whole list is dropped and the index restarts, so the next
            // batch begins at its first line.
            if (scriptCursor >= scriptLines.size()) {
                scriptCursor = 0;
                scriptLines.removeAllElements();
            }
        }
    }

    private static Monster findSpriteById(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            Monster m = (Monster) sprites.elementAt(i);
            if (m.monsterType == id) return m;
        }
        return null;
    }

    private static void ignoreSpriteMotion(int tileStartRow, int tileEndRow, int tileStartCol, int tileEndCol, int maxMapTileY) {
        for (int i = 0; i < sprites.size(); i++) {
            sprites.elementAt(i);
        }
    }

    private static void refillPlayerHealth() {
        for (int i = 0; i < players.length; i++) {
            players[0].health = players[0].maxHealth;
            players[0].power = players[0].powerMax;
        }
    }

    private void scrollView() {
        if (cameraMoving) {
            // Input is cleared on every frame of the pan, so the player cannot act until it ends.
            clearInput();

            // Camera offsets are negative: tile 10 with 16-pixel tiles means a target of -160.
            int destCameraX = -(panTileX * tileWidth);
            int destCameraY = -(panTileY * tileHeight);

            int var_bMoveCanvasX = 1;
            int var_bMoveCanvasY = 1;

            int bCanvasLeft = 0;
            int bCanvasRight = 0;
            int bCanvasTop = 0;
            int bCanvasBottom = 0;

            int vAbsCurrentX = Math.abs(cameraX);
            int vAbsCurrentY = Math.abs(cameraY);

            int vTotalMapHorizontalDist = (mapColumnCount * tileWidth) - GameCanvas.screenWidth;
            int vTotalMapVerticalDist = (mapRowCount * tileHeight) - GameCanvas.screenHeight;


            // Each call moves at most panSpeed pixels per axis and never past 0 or the map
            // extent. With speed 6 the pan stops once cameraX is within 6 pixels of the target,
            // because neither step condition holds then.
            if ((cameraX + panSpeed < destCameraX) && (vAbsCurrentX - panSpeed >= 0)) {
                moveCameraBy(panSpeed, 0);
                bCanvasLeft = 1;
            } else {
                var_bMoveCanvasX = 0;
            }

            if ((cameraX - panSpeed > destCameraX) && (vAbsCurrentX + panSpeed <= vTotalMapHorizontalDist)) {
                moveCameraBy(-panSpeed, 0);
                bCanvasRight = 1;
            } else {
                var_bMoveCanvasX = 0;
            }

            if ((cameraY + panSpeed < destCameraY) && (vAbsCurrentY - panSpeed >= 0)) {
                moveCameraBy(0, panSpeed);
                bCanvasTop = 1;
            } else {
                var_bMoveCanvasY = 0;
            }

            if ((cameraY - panSpeed > destCameraY) && (vAbsCurrentY + panSpeed <= vTotalMapVerticalDist)) {
                moveCameraBy(0, -panSpeed);
                bCanvasBottom = 1;
            } else {
                var_bMoveCanvasY = 0;
            }

            // When no step was taken on either axis, the pan ends and scriptHold returns to 0, which
            // lets runScriptQueue run again.
            if (var_bMoveCanvasX == 0 && var_bMoveCanvasY == 0 && bCanvasLeft == 0 && bCanvasRight == 0 && bCanvasTop == 0 && bCanvasBottom == 0) {
                cameraMoving = false;
                scriptHold = 0;
            }
        }
    }

    private void startCameraMove(int destX, int destY, int speed, int giveup) {
        panTileX = destX;
        panTileY = destY;

        // Shifts the target left and up by half a screen in tiles so the destination ends up
        // centred. A 240-pixel screen with 16-pixel tiles subtracts 7.
        panTileX -= (GameCanvas.screenWidth / tileWidth) / 2;
        panTileY -= (GameCanvas.screenHeight / tileHeight) / 2;

        // Zero or negative speed falls back to 6 pixels per frame.
        if (speed <= 0) {
            speed = 6;
        }

        panSpeed = speed;
        cameraMoving = true;
        scriptHold = 1;

        // Only the first move saves the camera position. panCount counts moves, so later moves
        // keep that first saved position.
        if (panCount == 0) {
            panStartCameraX = cameraX;
            panStartCameraY = cameraY;
        }
        panCount++;

        // With giveup 1 the pan steps run right away, var_vNum times, instead of one per frame.
        if (giveup == 1) {
            final int var_vDeltaX = panTileX * tileWidth - destX;
            final int var_vDeltaY = panTileY * tileHeight - destY;
            final int var_vNum = Math.abs(var_vDeltaX + var_vDeltaY);
            for (int var_j = 0; var_j < var_vNum; var_j++) {
                scrollView();
            }
        }
    }

    private static void removeSpritesByType(int id, int byTagId) {
        nearbySpriteIndex = -1;

        try {
            for (int var_i = 0; var_i < sprites.size(); var_i++) {
                Monster m = (Monster) sprites.elementAt(var_i);

                // byTagId 0 matches monsterType. Any other value matches tagId, which
                // addNpcSprite fills.
                if (byTagId == 0) {
                    if (m.monsterType == id) {
                        // Steps the index back so the element that shifted into this slot is
                        // checked too.
                        sprites.removeElementAt(var_i--);
                    }
                } else {
                    if (m.tagId == id) {
                        sprites.removeElementAt(var_i--);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("vSprite.size()=" + sprites.size());
            e.printStackTrace();
        }
    }

    private static void startSpriteMotion(int id, int driftX, int driftY, int ticks, int driftDirection, int speed, int byTagId) {
        Monster target = null;

        for (int var_i = 0; var_i < sprites.size(); var_i++) {
            target = (Monster) sprites.elementAt(var_i);

            // byTagId 0 looks up by monsterType, otherwise by tagId.
            if (byTagId == 0) {
                if (target.monsterType == id) break;
            } else if (target.tagId == id) break;
            target = null;
        }

        if (target != null) {
            target.driftX = driftX;
            target.driftY = driftY;
            target.driftTicks = ticks;
            target.driftDirection = driftDirection;

            // A positive speed sets moveSpeed and clears nonBlocking. Zero or less only sets
            // nonBlocking and leaves moveSpeed as it was.
            if (speed > 0) {
                target.moveSpeed = (byte) speed;
                target.nonBlocking = false;
            } else {
                target.nonBlocking = true;
            }
        }
    }

    private static boolean evaluateCondition(String cond) {
        if (cond == null || cond.equals(""))
            return false;

        int var_vPos = 0, var_vCurrentOperatorIndex = 0;
        // Operators are tried in this order, and the first kind present wins whatever its
        // position. Each is one character, so "hp<5" splits into "hp" and "5".
        String[] var_vOperator = {"<", "=", ">", "!"};

        for (int var_i = 0; var_i < var_vOperator.length; var_i++) {
            if ((var_vPos = cond.indexOf(var_vOperator[var_i])) >= 0) {
                var_vCurrentOperatorIndex = var_i;
                break;
            }
        }

        if (var_vPos < 0) return false;

        boolean var_bRet = true;


        String var_vLeftOp = cond.substring(0, var_vPos);
        int var_vLeftValue = getVariable(var_vLeftOp);


        String var_vRightOp = cond.substring(var_vPos + 1, cond.length());
        int var_vRightValue = parseInt(var_vRightOp);
        // A right side that is not a number is read as a variable name, so "hp<max" compares two
        // variables. The left side is always a variable name.
        if (var_vRightValue == 9898998) {
            var_vRightValue = getVariable(var_vRightOp);
        }

        if (var_vPos < 0) return false;

        switch (var_vCurrentOperatorIndex) {

            case 0:
                if (var_vLeftValue < var_vRightValue) var_bRet = true;
                else var_bRet = false;
                break;
            case 1:
                if (var_vLeftValue == var_vRightValue) var_bRet = true;
                else var_bRet = false;
                break;
            case 2:
                if (var_vLeftValue > var_vRightValue) var_bRet = true;
                else var_bRet = false;
                break;
            case 3:
                if (var_vLeftValue != var_vRightValue) var_bRet = true;
                else var_bRet = false;
                break;
        }
        return var_bRet;
    }

    /**
     * Updates every entry with this label. An unknown name is ignored, since only addVariable
     * creates entries.
     */
    public static void setVariable(String name, int value) {
        for (int for_0 = 0; for_0 < scriptVariables.size(); for_0++) {
            TextLabel tl = (TextLabel) scriptVariables.elementAt(for_0);
            if (tl.label.equals(name)) {
                tl.storedValue = value;
            }
        }
    }

    public static void setVariableProgress(String name, int value) {
        for (int var_iii = 0; var_iii < scriptVariables.size(); var_iii++) {
            TextLabel m = (TextLabel) scriptVariables.elementAt(var_iii);
            if (m.label.equals(name)) {
                m.storedProgress = value;
            }
        }
    }

    /**
     * Returns the first match. An unknown name reads as 0, the same as a stored 0.
     */
    public static int getVariable(String findlabel) {
        for (int for_0 = 0; for_0 < scriptVariables.size(); for_0++) {
            TextLabel m = (TextLabel) scriptVariables.elementAt(for_0);
            if (m.label.equals(findlabel)) {
                return m.storedValue;
            }
        }

        return 0;
    }

    public static int getVariableProgress(String name) {
        for (int var_iii = 0; var_iii < scriptVariables.size(); var_iii++) {
            TextLabel m = (TextLabel) scriptVariables.elementAt(var_iii);
            if (m.label.equals(name)) {
                return m.storedProgress;
            }
        }

        return 0;
    }

    /**
     * field_index counts from 1. The added comma closes the last field. Example: "012 a,b,c",
     * field 2 → "a,b,c," → start 2, end 3 → "b". A field past the last gives null.
     */
    private static String getCsvField(String line, int field_index) {
        try {
            int var_index = 0;
            int var_nextIndex = 0;

            String var_s = line.substring(3, line.length()).trim();
            var_s = var_s + ",";
            String var_vComma = ",";

            var_index = findDelimiterStart(var_s, field_index, var_vComma);
            if (var_index == -1)
                return null;
            var_nextIndex = findDelimiterEnd(var_s, field_index, var_vComma);
            return var_s.substring(var_index, var_nextIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the offset just after the (fieldIndex-1)th delimiter, or -1 when there are fewer. An
     * index below 1 never matches and also ends in -1.
     */
    private static int findDelimiterStart(String s, int fieldIndex, String delimiter) {
        if (fieldIndex == 1) {
            return 0;
        }
        int delimiter_offset = 0;
        int now_pos = 1;

        while (true) {
            delimiter_offset = s.indexOf(delimiter, delimiter_offset);
            now_pos += 1;

            if (delimiter_offset == -1)
                return -1;

            delimiter_offset = delimiter_offset + delimiter.length();

            if (now_pos == fieldIndex)
                break;
        }

        return delimiter_offset;
    }

    /**
     * Returns the offset of the fieldIndex-th delimiter, or the string length when there are
     * fewer.
     */
    private static int findDelimiterEnd(String s, int fieldIndex, String delimiter) {

        int cur_pos = 0;
        int now_pos = 0;

        while (true) {
            cur_pos = s.indexOf(delimiter, cur_pos);
            now_pos += 1;

            if (cur_pos == -1)
                return s.length();

            if (now_pos == fieldIndex)
                return cur_pos;

            cur_pos += delimiter.length();

        }
    }

    private static int getCsvInt(String line, int field_index) {
        int ret = 0;
        try {
            String temp = getCsvField(line, field_index);

            // A non-numeric field is read as a variable name. A missing field gives null, parseInt
            // throws on it, and the catch leaves ret at 0.
            ret = parseInt(temp);
            if (ret == 9898998) {
                ret = getVariable(temp);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private static void resetLevel() {
        imageCacheCount = 0;
        imageNames = null;
        imageCache = null;
        imageNames = new String[cacheSize];
        imageCache = new Image[cacheSize];

        dataCount = 0;
        dataNames = null;
        dataCache = null;
        dataNames = new String[dataCapacity];
        dataCache = new BinaryParser[dataCapacity];


        // After clearing, players[0] is the only sprite and sits at index 0.
        sprites.removeAllElements();
        Monster p = players[0];
        sprites.addElement(p);

        levelMapImage = null;

        collisionGrid = null;

        byteCursor = 0;

        mapEntries.removeAllElements();
        collisionGrid = null;
        collisionLayer = null;
    }

    private static void clearMinimapData() {
        worldMarkers.removeAllElements();

        worldMapData = null;

        worldMapTiles = null;

        worldMapTransforms = null;

    }

    private void startLevel() {
        if (getVariable("d") > 50) {
            playMusic("/b2.mid");
        } else {
            playMusic("/b1.mid");
        }

        if (loadedMapScript != null) {
            lastMapName = loadedMapScript;
        }

        mapBannerTimer = 20;
        timer = 5;

        // A saved camera and player position is restored once. The flag is then cleared so the
        // next start uses the current state.
        if (savedPositionPending) {
            savedPositionPending = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            players[0].extentX = savedHeroX;
            players[0].extentY = savedHeroY;
            players[0].drawX = savedHeroDrawX;
            players[0].drawY = savedHeroDrawY;
            players[0].direction = (byte) savedHeroDirection;
        }

        players[0].state = 0;

        players[0].frameAt = 0;
        players[0].trailing = false;
        players[0].trailTimer = 0;
        players[0].heightOffset = 0;
        gameState = 2;

        bossActive = false;

        pauseCounter = 0;
        paused = false;
        levelComplete = false;
        cooldown = 0;
        players[0].active = true;
        players[0].state = 0;

        for (int var_iiii = 0; var_iiii < sprites.size(); var_iiii++) {
            sprites.elementAt(var_iiii);
        }
    }

    private static void addDialog(String dialogTextKey, int duration) {

        MessageDialog msg = new MessageDialog();
        msg.duration = duration;

        msg.title = dialogTextKey;
        msg.speed = 2;
        msg.openHeight = 0;
        // A duration of 0 means the default of 40.
        if (duration == 0) {
            msg.duration = 40;
        }


        int maxWidth = (GameCanvas.screenWidth - GameCanvas.cjkWidth * 3);

        msg.lines = wrapText(msg.title, maxWidth, '\n');
        for (int for_i = 0; for_i < msg.lines.length; for_i++) {
            final int lineWidth = stringWidth(msg.lines[for_i]);
            // maxLineWidth ends as the width of the widest wrapped line.
            if (lineWidth > msg.maxLineWidth) {
                msg.maxLineWidth = lineWidth;
            }
        }

        // scriptHold 1 holds the script queue while the message is shown.
        scriptHold = 1;

        MessageDialog.messages.addElement(msg);

    }

    private void addSpriteWithFlags(int monsterId, int spawnX, int spawnY, int direction, int driftX, int driftY, int lifeTicks) {
        // Monsters whose table column 1 is 1 count toward enemyCount. They are not spawned at all
        // when the event entry for currentMapId is already marked "1". markerStates is indexed in step
        // with worldMarkers.
        if (Monster.monsterTable.getInt(monsterId, 1) == CATEGORY_ENEMY) {
            for (int var_i = 0; var_i < worldMarkers.size(); var_i++) {
                String[] q = (String[]) worldMarkers.elementAt(var_i);
                if (q != null && currentMapId == parseInt(q[1]) && markerStates[var_i].equals("1")) {
                    return;
                }
            }
            enemyCount++;
        }

        Monster monster = new Monster(monsterId);

        monster.spawnX = spawnX;
        monster.extentX = spawnX;
        monster.drawX = spawnX;

        monster.spawnY = spawnY;
        monster.extentY = spawnY;
        monster.drawY = spawnY;

        monster.driftX = driftX;
        monster.driftY = driftY;

        monster.lifeTimer = lifeTicks;

        monster.direction = (byte) direction;

        sprites.addElement(monster);
    }

    private void addSpriteCounted(int monsterId, int x, int y, int direction) {
        if (Monster.monsterTable.getInt(monsterId, 1) == CATEGORY_ENEMY) {
            for (int var_i = 0; var_i < worldMarkers.size(); var_i++) {
                String[] q = (String[]) worldMarkers.elementAt(var_i);
                if (q != null && currentMapId == parseInt(q[1]) && markerStates[var_i].equals("1")) {
                    return;
                }
            }
            enemyCount++;
        }


        Monster monster = new Monster(monsterId);

        monster.spawnX = x;
        monster.extentX = x;
        monster.drawX = x;

        monster.spawnY = y;
        monster.extentY = y;
        monster.drawY = y;

        monster.direction = (byte) direction;

        sprites.addElement(monster);


    }

    private static void addNpcSprite(String name, int x, int y, int facing, String spriteFile, String talkScript, int tagId) {


        Monster monster = new Monster();

        monster.spawnX = x;
        monster.extentX = x;
        monster.drawX = x;

        monster.spawnY = y;
        monster.extentY = y;
        monster.drawY = y;

        monster.direction = (byte) facing;

        if (talkScript != null && talkScript.length() > 0) {
            monster.category = 3;
        } else {
            monster.category = 2;
        }

        // 9999 marks an NPC sprite. tagId lets removeSpritesByType and startSpriteMotion find
        // it through their second lookup mode.
        monster.monsterType = 9999;
        monster.tagId = tagId;

        monster.typeName = name;
        monster.talkScript = talkScript;

        // Width 9999 makes this a plain split on '|'. Only the first part names the files, e.g.
        // "chest|x" → "/chest.png" and "/chest.act".
        String[] var_vTemp = wrapText(spriteFile, 9999, '|');
        monster.imagePath = "/" + var_vTemp[0] + ".png";
        monster.actionPath = "/" + var_vTemp[0] + ".act";

        monster.load(monster.imagePath, monster.actionPath, 0);

        sprites.addElement(monster);
    }

    private void spawnSprites(int count, String monsterIds) {

        String[] ids = wrapText(monsterIds, 100, '+');
        for (int i = 0; i < count; i++) {
            // Spawn points are drawn from the screen area around the player, in the lower part
            // vertically. They are retried until isBlocked is false, and that loop has no
            // cap.
            int var_x = players[0].extentX - players[0].drawX + randomRange(15, GameCanvas.screenWidth - 30);
            int var_y = players[0].extentY - players[0].drawY + randomRange(GameCanvas.screenHeight / 2 - 20, GameCanvas.screenHeight);
            while (isBlocked(var_x, var_y)) {
                var_x = players[0].extentX - players[0].drawX + randomRange(15, GameCanvas.screenWidth - 30);
                var_y = players[0].extentY - players[0].drawY + randomRange(GameCanvas.screenHeight / 2 - 20, GameCanvas.screenHeight);
            }

            // monsterIds is a '+'-separated list. randomRange(0, n) picks one index from 0 to n-1.
            int monsterId = parseInt(ids[randomRange(0, ids.length)]);
            Monster m = new Monster(monsterId);
            m.spawnX = var_x;
            m.extentX = var_x;
            m.drawX = var_x;


            m.spawnY = var_y;
            m.extentY = var_y;
            m.drawY = var_y;

            // Here only category 1 counts as an enemy, unlike the table check in the add methods.
            if (m.category == CATEGORY_ENEMY) {
                enemyCount++;
            }

            sprites.addElement(m);
        }
    }

    private void drawDialog(Graphics g) {

        if (dialogQueue == null || dialogQueue.size() == 0) {
            return;
        }

        TypewriterText d = (TypewriterText) dialogQueue.elementAt(0);
        if (d == null) return;

        drawPanel(g, 0, d.y, d.width, d.height);

        // The speaker's name sits on the panel's top edge.
        drawOutlinedText(g, d.title, d.padding, d.y - fontHeight / 2, 0, 0xffff00);

        // Two segments show together: the next starts only after the current finishes, and the
        // hint appears once both are done.
        if (d.index < d.lineRuns.length - 1) {
            d.lineRuns[d.index].draw(g, 0 + d.padding, d.y + d.padding);
            if (d.lineRuns[d.index].done) {
                d.lineRuns[d.index + 1].draw(g, 0 + d.padding, d.y + d.padding + GameCanvas.fontHeight);
            }
            if (d.lineRuns[d.index].done && d.lineRuns[d.index + 1].done) {
                TypewriterText.drawHint(g);
            }
        } else if (d.lineRuns.length == 1) {
            d.lineRuns[d.index].draw(g, 0 + d.padding, d.y + d.padding);
            if (d.lineRuns[d.index].done) {
                TypewriterText.drawHint(g);
            }
        }

        for (int var_i = 3; var_i < sprites.size(); var_i++) {
            sprites.elementAt(var_i);
        }

    }

    // returns 9898998 when the text is not a number
    private static int parseInt(String var_inteString) {
        int var_n;
        // An empty string returns 0, not the marker value.
        if (var_inteString.equals("") || var_inteString == null) {
            return 0;
        }
        try {

            var_n = Integer.valueOf(var_inteString);
        } catch (Exception e) {
            var_n = 9898998;
        }
        return var_n;
    }

    public static int absValue(int var) {
        return Math.abs(var);
    }


    public static String[] wrapText(String var_vText, int var_vLineWidth, char var_vDelimiter) {
        int var_vCurrentLineWidth = 0;
        int var_vStartIndex = 0;

        // -1 means practically no width limit. 0 means screen width less one CJK character.
        if (var_vLineWidth == -1) var_vLineWidth = 9999;
        if (var_vLineWidth == 0) var_vLineWidth = GameCanvas.screenWidth - GameCanvas.cjkWidth;

        // The added delimiter makes the last piece get emitted.
        String var_vNewText = var_vText + var_vDelimiter;
        Vector vListData = new Vector();

        int for_i = 0;
        while (for_i < var_vNewText.length()) {


            // Width is checked before the current character is added, so a line can exceed the
            // limit by one character's width. The delimiter is dropped. A newline that is not the
            // delimiter, or the character that hit the limit, begins the next line. "ab|cd" split
            // on '|' gives "ab" and "cd".
            if (var_vCurrentLineWidth >= var_vLineWidth || var_vNewText.charAt(for_i) == var_vDelimiter || var_vNewText.charAt(for_i) == '\n') {

                String var_vLine = new String(var_vNewText.substring(var_vStartIndex, for_i));

                vListData.addElement(var_vLine);

                var_vStartIndex = for_i;

                if (var_vNewText.charAt(for_i) == var_vDelimiter) var_vStartIndex++;
                var_vCurrentLineWidth = 0;
            }

            var_vCurrentLineWidth += GameCanvas.font.charWidth(var_vNewText.charAt(for_i));
            for_i++;
        }

        String var_vTextLines[] = new String[vListData.size()];

        for (int var_vI = 0; var_vI < vListData.size(); var_vI++) {
            var_vTextLines[var_vI] = (String) vListData.elementAt(var_vI);
        }

        vListData.removeAllElements();
        return var_vTextLines;
    }

    public static int randomRange(int var_vLower, int var_vUpper) {


        // Returns lower to upper-1. An upper of 0 or equal bounds returns 0, even when lower is
        // not 0.
        if (var_vUpper == 0 || var_vUpper - var_vLower == 0) {
            return 0;
        }

        return Math.abs(GameCanvas.random.nextInt() % (var_vUpper - var_vLower)) + var_vLower;
    }


    public static int stringWidth(String text) {
        if (text == null) {
            return 0;
        }
        return GameCanvas.font.stringWidth(text);
    }

    public final void killSprite(Monster monsterPlace) {
        int levelMax = 0, level = 0;

        if (monsterPlace == null) return;

        // Only category 1 monsters with no health left are handled. Loot goes to both the player
        // and coinScore.
        if (monsterPlace.health <= 0 && monsterPlace.category == CATEGORY_ENEMY) {
            monsterPlace.defeated = true;

            if (monsterPlace.heightOffset == 0) {
                monsterPlace.heightOffset = -10;
            }
            monsterPlace.burstStep = 7;
            monsterPlace.jumpVelocity = 25;
            monsterPlace.jumpCounter = 0;

            monsterPlace.jumpFrames = 5;
            monsterPlace.deathFrames = 5;

            monsterPlace.state = 4;
            monsterPlace.setSequence(4);
            players[0].experience += monsterPlace.experience;
            coinScore += monsterPlace.experience;
            enemyCount--;

            // When the last counted enemy falls and waveScriptPath is set, "level" advances and the
            // script reloads until "levelmax" is reached. Otherwise the event entry for currentMapId
            // moves from "2" to "3" or to "1", and type 10 sprites are activated.
            if (enemyCount <= 0) {

                if (waveScriptPath != null) {

                    level = getVariable("level");
                    levelMax = getVariable("levelmax");


                    setVariable("level", ++level);
                    if (level >= levelMax) {
                        canReturnToTown = true;
                    } else {
                        loadScript(waveScriptPath);
                    }

                } else {

                    for (int var_i1 = 0; var_i1 < worldMarkers.size(); var_i1++) {
                        String[] q = (String[]) worldMarkers.elementAt(var_i1);
                        if (q == null) continue;
                        if (currentMapId == parseInt(q[1])) {

                            if (markerStates[var_i1].equals("1")) {
                                continue;
                            } else if (markerStates[var_i1].equals("2")) {

                                markerStates[var_i1] = "3";
                                // q[2] is kept equal to markerStates so both copies of the state
                                // agree.
                                q[2] = "3";
                            } else {

                                markerStates[var_i1] = "1";
                                q[2] = "1";
                            }

                            worldMarkers.setElementAt(q, var_i1);

                            for (int var_i = 0; var_i < sprites.size(); var_i++) {
                                Monster m = (Monster) sprites.elementAt(var_i);
                                if (m.monsterType == 10) {
                                    m.active = true;
                                }
                            }
                            break;
                        }

                    }
                }
            }



            if (QuestEntry.active.size() > 0) {
                for (int var_i1 = 0; var_i1 < QuestEntry.active.size(); var_i1++) {
                    int id = ((int[]) QuestEntry.active.elementAt(var_i1))[0];
                    int var_vTaskToken = QuestEntry.table.getInt(id, 2);
                    int var_vKillLimit = QuestEntry.table.getInt(id, 3);
                    int var_vState = QuestEntry.loadState(id);

                    // Quest table column 2 is the target monster type and column 3 the kill count.
                    // Only state 1 quests gain progress, and reaching the count sets state 2.
                    if ((monsterPlace.monsterType == var_vTaskToken) && (var_vState == 1)) {
                        QuestEntry.saveProgress(id, QuestEntry.loadProgress(id) + 1);
                        if (QuestEntry.loadProgress(id) >= var_vKillLimit) {
                            QuestEntry.saveState(id, 2);
                        }
                    }
                }
            }


        }


    }

    /**
     * Saves the running state in stateBeforeHide and switches to 29. This needs a midlet instance and
     * a screen.
     */
    public final void hideNotify() {
        clearInput();
        if (GameMidlet.instance == null) {
            return;
        }
        if (GameMidlet.instance.screen == null) {
            return;
        }
        // State 29 means the earlier state was already saved. Overwriting it on a second hide
        // would lose it.
        if (gameState == 29) {
            return;
        } else {
            stateBeforeHide = gameState;
            gameState = 29;
        }
    }

    public final void showNotify() {
        clearInput();
    }

    // Minimap: tiles, then marker dots (red for state 2, blinking for the current map).
    private void drawMinimap(Graphics g) {

        // Both the atlas and the tile grid come from readMapData, so the minimap stays hidden
        // until a map has loaded.
        if (worldMapAtlas == null || worldMapTiles == null) return;

        if (mapVisible) {
            // Right-aligns the minimap with a 2 px margin; the box starts 2 px further left and is
            // 4 px larger so the frame surrounds the tiles.
            int basex = GameCanvas.screenWidth - cellWidth * worldMapColumnCount - 2;
            drawBox(g, basex - 2, 0, cellWidth * worldMapColumnCount + 4, cellHeight * worldMapRowCount + 4);
            stringWidth(currentMap);
           
            for (int i = 0; i < worldMapRowCount; i++) {
                for (int j = 0; j < worldMapColumnCount; j++) {

                    byte maptile = getTileInfo(j, i, 0);
                  

                    // Tile ids are stored 1-based and the sign is ignored, so 0 (also what
                    // getTileInfo returns out of range) gives tid -1 and the cell is skipped.
                    int tid = Math.abs(maptile);
                    tid--;

                    // Atlas cell from tid: with a 64 px wide atlas and cellWidth 16 there are 4
                    // cells per row, so tid 5 maps to xt 1, yt 1.
                    int xt = tid % (worldMapAtlas.getWidth() / cellWidth);
                    int yt = tid / (worldMapAtlas.getWidth() / cellWidth);

                    if (tid >= 0) {
                        byte mapcollision = getTileInfo(j, i, 1);

                        drawImageTransform(g, worldMapAtlas, xt * cellWidth, yt * cellHeight, cellWidth, cellHeight, j * cellWidth + basex, i * cellHeight + 2, mapcollision);

                        if (tid % 3 == 0) {
                            drawImageTransform(g, worldMapAtlas, xt * cellWidth, yt * cellHeight, cellWidth, cellHeight, j * cellWidth + basex, i * cellHeight + 2, mapcollision);
                        }

                    }

                }
            }

            for (int i = 0; i < worldMarkers.size(); i++) {
                String s[] = (String[]) worldMarkers.elementAt(i);
                if (s == null) continue;
                int index = parseInt(s[0]);
                int idx = parseInt(s[1]);
                int idx2 = parseInt(s[2]);
                // Marker position is a cell index over worldMapColumnCount columns: with worldMapColumnCount 10, index 23 is
                // column 3, row 2.
                int xt = index % worldMapColumnCount;
                int yt = index / worldMapColumnCount;
                if (idx2 == 2) {
                    g.setColor(0xff0000);
                    g.fillRect(xt * cellWidth + basex + 6, yt * cellHeight + 2 + 6, 5, 5);
                }
             

                // Drawn after the red dot and skipped on every fifth frame, so the blue dot covers
                // it on 4 of 5 frames and blinks.
                if (currentMapId == idx && frameCount % 5 != 0) {
                   
                    g.setColor(255);
                    g.fillRect(xt * cellWidth + basex + 6, yt * cellHeight + 2 + 6, 5, 5);
                }
            }
        }
    }

    private void checkMapTriggers(Graphics g) {
        
        onTrigger = false;
        if (levelMapImage == null || collisionGrid == null) return;
        g.setColor(8294418);
       
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        boolean exist2 = false;
        int count = 0;
        // Entries are {cell index, map id, state}; markerStates[i] holds the same state as s[2]
        // and is what this loop reads.
        for (int i = 0; i < worldMarkers.size(); i++) {
            String s[] = (String[]) worldMarkers.elementAt(i);
            if (s == null) continue;
            int idx = parseInt(s[1]);
            if (markerStates[i].equals("1")) count++;
            if (markerStates[i].equals("3")){
              
                canReturnToTown = true;
                return;
            }
            // This can only succeed on the last entry, so the break on the current map's marker
            // below ends the loop before it.
            if (count != 0 && count == worldMarkers.size()) {
             
                canReturnToTown = true;
                return;
            }
            if (currentMapId == idx && markerStates[i].equals("1")) {
                exist2 = true;
                break;
            }
        }
        // With the map shown and the current map's marker not yet in state "1", spawn points are
        // not checked.
        if (exist2== false && battleMap == true) {
      
            return;
        }

        for (int i = 0; i < mapEntries.size(); i++) {
            String s[] = (String[]) mapEntries.elementAt(i);
            int curid = parseInt(s[0]);

            // Spawn ids are cell indexes over mapColumnCount, offset by the map's draw origin.
            int posx = curid % mapColumnCount * tileWidth + cameraX;
            int posy = curid / mapColumnCount * tileHeight + cameraY;
            int hx = players[0].screenX();
            int hy = players[0].screenY();
           
            // The spawn zone is widened by 20 px to the right and bottom only and tested against a
            // 4x4 box at the player's position.
            if (rectsOverlap(posx, posy, tileWidth + 20, tileHeight + 20, hx, hy, 4, 4)) {
               
                // Latched here; cleared below only after the player has left a larger zone.
                triggerLatched[i] = true;
                if (scriptLines != null && scriptLines.size() == 0) {
                    onTrigger = true;
                    // A script starts only when no effect is active, the game is in state 2 and
                    // the player is in state 0, 1 or 7; the return skips the remaining spawns this
                    // frame.
                    if (GameCanvas.fireHeld && gameState == 2 && (players[0].state == 0 || players[0].state == 1 || players[0].state == 7)) {

                        triggerPending = false;

                        loadScript("/" + s[1] + ".ms");
                        return;
                    } else {
                        triggerPending = true;
                    }
                }

            }
            // Release zone: both boxes grow by half a tile on every side, so with tileWidth 16
            // each becomes 32 px larger and the latch needs the player clearly away.
            int backoff = tileWidth / 2;
            if (triggerLatched[i] == true) {
                if (rectsOverlap(posx - backoff, posy - backoff, tileWidth + backoff * 2, tileHeight + backoff * 2, hx - backoff, hy - backoff, tileWidth + backoff * 2, tileHeight + backoff * 2) == false) {
                    triggerLatched[i] = false;
                }
            }
        }
    }

    private static byte getCollision(int col, int row, int index) {
        // The index argument is ignored; cells outside the grid read as 0, i.e. passable.
        if (collisionGrid != null && row >= 0 && row < collisionGrid.length && col >= 0 && col < collisionGrid[0].length) {
            return collisionGrid[row][col];
        }
        return 0;
    }

    private static byte getTileInfo(int col, int row, int index) {
        byte value = 0;
        // Unlike getCollision this needs worldMapTiles non-null; out-of-range cells return 0, which the
        // minimap treats as empty.
        if (row < 0 || row >= worldMapTiles.length || col < 0 || col >= worldMapTiles[0].length) {
            return value;
        }
        switch (index) {
            case 0:
                return worldMapTiles[row][col];
            case 1:
                return worldMapTransforms[row][col];
        }
        return value;
    }

    private static byte getByte() {
        // Sequential cursor over levelMapData; callers must read fields in file order.
        byte re_val = levelMapData[byteCursor];
        byteCursor++;
        return re_val;
    }

    private static short getShort() {
        // Big-endian 16 bits: bytes 0x01 0x02 give 258; the cast makes 0xFFFF come out as -1.
        int result = (levelMapData[byteCursor] & 0xff) << 8 | levelMapData[byteCursor + 1] & 0xff;
        byteCursor += 2;
        return (short) result;
    }

    private static String getString() {
        // Two-byte big-endian length prefix, then that many UTF-8 bytes; the cursor moves past
        // them even when decoding fails and null is returned.
        int result = (levelMapData[byteCursor] & 0xff) << 8 | levelMapData[byteCursor + 1] & 0xff;
        byteCursor += 2;
        int begin = byteCursor;
        byteCursor += result;
        String str = null;
        try {
            str = new String(levelMapData, begin, result, "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    private byte readMinimapByte() {
        byte re_val = worldMapData[worldMapCursor];
        worldMapCursor++;
        return re_val;
    }

    private short readMinimapShort() {
        int result = (worldMapData[worldMapCursor] & 0xff) << 8 | worldMapData[worldMapCursor + 1] & 0xff;
        worldMapCursor += 2;
        return (short) result;
    }

    private String readMinimapString() {
        int result = (worldMapData[worldMapCursor] & 0xff) << 8 | worldMapData[worldMapCursor + 1] & 0xff;
        worldMapCursor += 2;
        int begin = worldMapCursor;
        worldMapCursor += result;
        String str = null;
        try {
            str = new String(worldMapData, begin, result, "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    public static boolean rectsOverlap(int bx, int by, int bw, int bh, int ax, int ay, int aw, int ah) {

        boolean check = false;

        // Strict comparison: boxes that only share an edge do not overlap (a at x 0 width 10 and b
        // at x 10 gives false).
        if ((ax + aw) > (bx) && (ax) < (bx + bw)) {
            
            if ((ay + ah) > (by) && (ay) < (by + bh)) {
               
                check = true;
            }
        }
        return check;
    }

    private void readMapData(String path, String pathImg) {
        // Each load reads its file from offset 0.
        worldMapCursor = 0;
        if (markerStates != null) {
            for (int i = 0; i < markerStates.length; i++) {
                markerStates[i] = null;
            }
            markerStates = null;
        }

        clearMinimapData();

        worldMapAtlas = null;

        String str = "/map" + path;

        worldMapAtlas = loadMapImage(pathImg);

        try {

            worldMapData = readResource(str);

            if (worldMapData == null) {
                return;
            }

            // Layout: two shorts and a string that are skipped, then row count, column count and
            // the cell size in pixels.
            readMinimapShort();
            readMinimapShort();
            readMinimapString();
            worldMapRowCount = readMinimapShort();
            worldMapColumnCount = readMinimapShort();
            // Signed bytes, so cell sizes must stay within 1..127.
            cellWidth = readMinimapByte();
            cellHeight = readMinimapByte();
           
            // First dimension is worldMapRowCount, so getTileInfo(col, row) indexes [row][col] and worldMapColumnCount is
            // the column count.
            worldMapTiles = new byte[worldMapRowCount][worldMapColumnCount];
            worldMapTransforms = new byte[worldMapRowCount][worldMapColumnCount];

            for (int i = 0; i < worldMapRowCount; i++) {
                for (int j = 0; j < worldMapColumnCount; j++) {
                    worldMapTiles[i][j] = readMinimapByte();
                }
            }
            for (int i = 0; i < worldMapRowCount; i++) {
                for (int j = 0; j < worldMapColumnCount; j++) {
                    // Second grid of the same size holds the transform passed to
                    // drawImageTransform for each tile.
                    worldMapTransforms[i][j] = readMinimapByte();
                }
            }

            int monCount = readMinimapShort();
            // markerStates was cleared at the top, so every load starts all markers at "0".
            if (markerStates == null) {
                markerStates = new String[monCount];
                for (int k = 0; k < markerStates.length; k++) {
                    markerStates[k] = "0";
                }
            }
            for (int i = 0; i < monCount; i++) {
                int val0 = readMinimapShort();
                String val1 = readMinimapString();
                String sbVal[] = new String[3];
                sbVal[0] = "" + val0;
                sbVal[1] = "" + val1;
                sbVal[2] = markerStates[i];
                worldMarkers.addElement(sbVal);
            }
           
            // Negative ids below -1 mark entries that start in state "2"; the id is stored positive.
            for (int i = 0; i < worldMarkers.size(); i++) {
                int idx = 0;
             
                // The assignment runs only for entries still in state "0"; a value of -1 is left
                // as it is.
                if (markerStates[i].equals("0") && (idx = parseInt(((String[]) (worldMarkers.elementAt(i)))[1])) < -1) {
                    
                    idx = Math.abs(idx);
               
                    markerStates[i] = "2";
                   
                    // A new array replaces the entry so s[2] matches markerStates[i].
                    String[] sbVal = new String[3];
                    sbVal[0] = ((String[]) (worldMarkers.elementAt(i)))[0];
                    sbVal[1] = "" + idx;
                    sbVal[2] = markerStates[i];
                 
                   
                    worldMarkers.setElementAt(sbVal, i);
                   
                }
            }
          
            // Drops the file bytes once parsed; the grids keep the data.
            worldMapData = null;
          
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    private static boolean isBlocked(int x, int y) {

        // Pixel to cell; a negative collision byte means blocked.
        if (getCollision(x / tileWidth, y / tileHeight, 0) < 0) {
            return true;
        }

        return false;
    }

    public static boolean canMove(Monster sprite, int dir) {
        boolean canmove = true;
      
        // 0 is +y, 1 is -y, 2 is +x, 3 is -x; only the single point moveSpeed ahead of the
        // sprite's position is tested, and any other dir is allowed.
        switch (dir) {
            case 0:
                if (isBlocked(sprite.extentX, sprite.extentY + sprite.moveSpeed)) {
                    canmove = false;
                }
                break;
            case 1:
                if (isBlocked(sprite.extentX, sprite.extentY - sprite.moveSpeed)) {
                    canmove = false;
                }
                break;
            case 2:
                if (isBlocked(sprite.extentX + sprite.moveSpeed, sprite.extentY)) {
                    canmove = false;
                }
                break;
            case 3:
                if (isBlocked(sprite.extentX - sprite.moveSpeed, sprite.extentY)) {
                    canmove = false;
                }
                break;
            default:
                break;
        }
      
        return canmove;
    }

    public static boolean rectsTouch(int bx, int by, int bw, int bh, int ax, int ay, int aw, int ah) {

        boolean check = false;
        // Inclusive version of rectsOverlap: shared edges count as touching.
        if ((ax + aw) >= (bx) && (ax) <= (bx + bw)) {
           
            if ((ay + ah) >= (by) && (ay) <= (by + bh)) {
              
                check = true;
            }
        }
        return check;
    }

    public static void drawImageClipped(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int trans, Rect clip) {
        int x = dx;
        int y = dy;
        int w = sw;
        int h = sh;
        // Transforms 4..7 turn the region by 90 degrees, so width and height are swapped before
        // clipping.
        if (trans < 4) {
            if (clip != null) {
                // Only the right and bottom edges are trimmed to clip; the left and top are not.
                if (x + w > clip.x + clip.width) {
                    w -= (x + w) - (clip.x + clip.width);
                }
                if (y + h > clip.y + clip.height) {
                    h -= (y + h) - (clip.y + clip.height);
                }
            }
            g.setClip(x, y, w, h);
        } else {
            if (clip != null) {
                int swapvalue = w;
                w = h;
                h = swapvalue;
                if (x + w > clip.x + clip.width) {
                    w -= (x + w) - (clip.x + clip.width);
                }
                if (y + h > clip.y + clip.height) {
                    h -= (y + h) - (clip.y + clip.height);
                }
            }
          
            g.setClip(x, y, w, h);
            
        }
        
        drawImageTransform(g, img, sx, sy, sw, sh, dx, dy, trans);
        // Restores a full-screen clip for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawImageRotated(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int trans, boolean flash) {
        int w = sw;
        int h = sh;
        if (trans < 4) {
            g.setClip(dx, dy, w, h);
            g.clipRect(dx, dy, w, h);
        } else {
            g.setClip(dx, dy, h, w);
            g.clipRect(dx, dy, h, w);
        }
     
        drawImageTransform(g, img, sx, sy, sw, sh, dx, dy, trans);
       
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Devices without working drawRegion fall back to Nokia DirectGraphics manipulations.
    private static void drawImageTransform(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int trans) {
        // A source region outside the image draws nothing.
        if (img == null || (sw + sx) > img.getWidth() || (sh + sy) > img.getHeight() || sx > img.getWidth() || sy > img.getHeight() || sx < 0 || sy < 0) {
          
            return;
        }
      
        boolean b = true;
        if (AppConfig.isDevice("N7610")) {
            b = false;
        } else if (AppConfig.isDevice("X800")) {
            b = false;
        }
       
        if (b == true) {
            try {
                // trans uses the MIDP Sprite transform constants; anchor 0 is top-left.
                g.drawRegion(img, sx, sy, sw, sh, trans, dx, dy, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // These calls draw the whole image shifted so the requested region lands at dx, dy;
            // only the caller's clip keeps the rest off screen.
            DirectGraphics dgc = DirectUtils.getDirectGraphics(g);
            switch (trans) {
                case 1:
                 
                    dgc.drawImage(img, dx - sx, dy - (img.getHeight() - sh - sy), 0, DirectGraphics.FLIP_VERTICAL);
                  
                    break;
                case 2:
                   
                    dgc.drawImage(img, dx - (img.getWidth() - sw - sx), dy - sy, 0, DirectGraphics.FLIP_HORIZONTAL);
                   
                    break;
                case 3:
                    dgc.drawImage(img, dx - (img.getWidth() - sw - sx), dy - (img.getHeight() - sh - sy), 0, DirectGraphics.ROTATE_180);
                
                    break;
                case 4:
                    
                    dgc.drawImage(img, dx - sy, dy - sx, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                    
                    break;
                case 5:
                    
                    dgc.drawImage(img, dx - (img.getHeight() - sh - sy), dy - sx, 0, DirectGraphics.ROTATE_270);
                   
                    break;
                case 6:
                
                    dgc.drawImage(img, dx - sy, dy - (img.getWidth() - sw - sx), 0, DirectGraphics.ROTATE_90);
                   
                    break;
                case 7:
                  
                    dgc.drawImage(img, dx - (img.getHeight() - sh - sy), dy - (img.getWidth() - sw - sx), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
                    
                    break;
                default:
                   
                    dgc.drawImage(img, dx - sx, dy - sy, 0, 0);
                    
                    break;
            }
        }
    }

    // Draws digits and a few symbols from a horizontal glyph strip, one clipped cell per character.
    private static void drawText(Graphics g, Image img, String s, int x, int y, int letterSpacing, int trans) {
        if (img == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            String tmp2 = s.substring(i, i + 1);
            switch (tmp2.hashCode()) {
                default:
                    // A one-character String's hashCode is its char code, so '0'..'9' give cells
                    // 0..9; '+' is 10, '*' and '/' share 11, '#' is 12, ':' is 13.
                    int idx = tmp2.hashCode() - 48;
                 
                    if (tmp2.hashCode() == 42) {
                        idx = 11;
                    }
                    if (tmp2.hashCode() == 43) {
                        idx = 10;
                    }
                    if (tmp2.hashCode() == 35) {
                        idx = 12;
                    }
                    if (tmp2.hashCode() == 58) {
                        idx = 13;
                    }
                    if (tmp2.hashCode() == 47) {
                        idx = 11;
                    }
                    int cx = i * letterSpacing + x;
                    g.setClip(cx, y, letterSpacing, img.getHeight());
                    // Each glyph cell is letterSpacing wide: for "2" the strip is shifted left by
                    // 2 * letterSpacing inside the one-cell clip.
                    g.drawImage(img, cx - idx * letterSpacing, y, 0);
              
                    break;
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
       
        // The outer edge then sits inside the w by h area; lines start one pixel in, leaving the
        // corners open.
        w--;
        h--;
        g.setColor(6185);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(544140);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.setColor(0x29aaff);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {

        drawPanel(g, x, y, w, h);

    }


    private void setBattleMap(String flag) {

        battleMap = false;
        if (flag.equals("true")) {
            battleMap = true;
            for (int i = 0; i < worldMarkers.size(); i++) {
                String s[] = (String[]) worldMarkers.elementAt(i);
                if (s == null) {
                    continue;
                }
                int idx2 = parseInt(s[1]);
                // Monsters of type 10 are switched off while the current map's marker is not yet
                // in state "1".
                if (currentMapId == idx2 && markerStates[i].equals("1") == false) {
                    for (int j = 0; j < sprites.size(); j++) {
                        Monster temp = (Monster) sprites.elementAt(j);
                        if (temp.monsterType == 10) {
                            temp.active = false;
                        }
                    }
                }
            }
        }
    }

    private void resetAndStartGame(int activeMenuId){
        money = 0;
        skillPoints = 0;

        inventory.removeAllElements();
        QuestEntry.active.removeAllElements();

        for (int i = 0; i < skillLocks.length; i++) {
            // mainTable rows are 1-based, so entry i reads row i + 1, column 3.
            skillLocks[i] = TableHolder.table.getInt(i + 1, 3);
            skillLevels[i] = 1;

        }
        savedPositionPending = false;
        // Slot 0 is the player and is also added to sprites.
        players[0] = new Monster(0);
        players[0].active = true;
        Monster king = players[0];

        sprites.addElement(king);

        flagBits = new int[5];
      
        for (int i = 0; i < flagBits.length; i++) {
            // Starts at the largest int so any measured distance replaces it.
            flagBits[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < scriptVariables.size(); i++) {
            
            TextLabel vih = (TextLabel) scriptVariables.elementAt(i);
            vih.storedValue = 0;
            vih.storedProgress = 0;
        }

        // A negative id drops the menu and always runs the default script.
        if (activeMenuId >= 0) {

          
            savedPositionPending = loadGame();
           
            if (savedPositionPending) {
                loadScript(lastMapName);
            } else {
                loadScript("/b.ms");
            }
        } else {
            mainMenu = null;
            
            loadScript("/b.ms");
      
        
        }

        mapVisible = true;
        getVariable("st");
        // heroClassItemCount keeps its previous value when no item matches the player's equippedId.
        for (int i = 0; i < inventory.size(); i++) {
            ItemData item = (ItemData) inventory.elementAt(i);
            if (item.id == players[0].equippedId) {
                heroClassItemCount = item.count;
                break;
            }
        }


    }

   /**
    * Writes record 1 of the store the constructor reads: the two leading ints, the map script,
    * the camera and hero position that startLevel restores, then what resetAndStartGame wipes.
    */
   private void saveGame() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(1);
         out.writeInt(1);
         out.writeUTF(lastMapName);
         Monster hero = players[0];
         int[] ints = new int[]{cameraX, cameraY, hero.extentX, hero.extentY, hero.drawX, hero.drawY, hero.direction, this.money,
            hero.expLevel, hero.experience, hero.health, hero.maxHealth, hero.power, hero.powerMax, hero.attack, hero.defense};
         for(int index = 0; index < ints.length; ++index) {
            out.writeInt(ints[index]);
         }

         out.writeShort(scriptVariables.size());
         for(int index = 0; index < scriptVariables.size(); ++index) {
            TextLabel variable = (TextLabel)scriptVariables.elementAt(index);
            out.writeUTF(variable.label);
            out.writeInt(variable.storedValue);
            out.writeInt(variable.storedProgress);
         }

         out.writeShort(inventory.size());
         for(int index = 0; index < inventory.size(); ++index) {
            ItemData item = (ItemData)inventory.elementAt(index);
            out.writeShort(item.id);
            out.writeShort(item.count);
         }

         for(int index = 0; index < 5; ++index) {
            out.writeInt(flagBits[index]);
         }

         int markerCount = this.markerStates == null ? 0 : this.markerStates.length;
         out.writeShort(markerCount);
         for(int index = 0; index < markerCount; ++index) {
            out.writeByte(parseInt(this.markerStates[index]));
         }

         out.writeInt(hero.equippedId);
         out.writeInt(equippedTier);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("ACT2_BBX_SET", true);
         if(store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads back what saveGame wrote; false when there is no record. Runs after resetAndStartGame's
    * reset, so the hero and the variables already exist.
    */
   private boolean loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("ACT2_BBX_SET", true);
         if(store.getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }

         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
         in.readInt();
         in.readInt();
         lastMapName = in.readUTF();
         Monster hero = players[0];
         this.savedCameraX = in.readInt();
         this.savedCameraY = in.readInt();
         this.savedHeroX = in.readInt();
         this.savedHeroY = in.readInt();
         this.savedHeroDrawX = in.readInt();
         this.savedHeroDrawY = in.readInt();
         this.savedHeroDirection = in.readInt();
         this.money = in.readInt();
         hero.expLevel = in.readInt();
         hero.experience = in.readInt();
         hero.health = in.readInt();
         hero.maxHealth = in.readInt();
         hero.power = in.readInt();
         hero.powerMax = in.readInt();
         hero.attack = in.readInt();
         hero.defense = in.readInt();
         for(int count = in.readShort(); count > 0; --count) {
            String label = in.readUTF();
            int value = in.readInt();
            int progress = in.readInt();
            boolean known = false;
            for(int index = 0; index < scriptVariables.size(); ++index) {
               known |= ((TextLabel)scriptVariables.elementAt(index)).label.equals(label);
            }

            if(known) {
               setVariable(label, value);
            } else {
               addVariable(label, value);
            }

            setVariableProgress(label, progress);
         }

         QuestEntry.active.removeAllElements();
         for(int index = 0; index < QuestEntry.table.recordCount && QuestEntry.active.size() < 4; ++index) {
            int state = getVariable("M" + index);
            if(state == 1 || state == 2) {
               QuestEntry.active.addElement(new int[]{index});
            }
         }

         inventory.removeAllElements();
         for(int count = in.readShort(); count > 0; --count) {
            ItemData item = new ItemData(in.readShort());
            item.count = in.readShort();
            inventory.addElement(item);
         }

         for(int index = 0; index < 5; ++index) {
            flagBits[index] = in.readInt();
         }

         int markerCount = in.readShort();
         for(int index = 0; index < markerCount; ++index) {
            String state = String.valueOf(in.readByte());
            if(this.markerStates != null && markerCount == this.markerStates.length) {
               this.markerStates[index] = state;
               ((String[])worldMarkers.elementAt(index))[2] = state;
            }
         }

         hero.equippedId = in.readInt();
         equippedTier = in.readInt();
         in.close();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   // The pause menu, centred over the map; it returns to the state it was opened from.
   private static void showPauseMenu() {
      pauseMenu = new ScrollMenu(0, 0, null, pauseMenuItems, 0);
      pauseMenu.x = (GameCanvas.screenWidth - pauseMenu.width) / 2;
      pauseMenu.y = (GameCanvas.screenHeight - pauseMenu.height) / 2;
      pauseMenu.returnState = gameState;
      gameState = 4;
   }

   // A chest gives its item once: its flag bit clears and it shows open.
   private static void openChest(Monster chest) {
      if(getBit(chest.flagId) != 0) {
         clearFlagBit(chest.flagId, 0);
         chest.direction = 1;
         addItem(chest.flagValue);
         addDialog(chest.flagText, 20);
      }
   }

   /**
    * Remembers the track and closes the one playing; a new one plays, looping, only while music
    * is on. A missing file or audio device leaves the game silent.
    */
   static void playMusic(String path) {
      musicPath = path;
      try {
         if(musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
         }

         byte[] data;
         if(musicOn && (data = readResource(path)) != null) {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
         }
      } catch (Throwable e) {
         musicPlayer = null;
      }
   }

   // The confirm soft key, which sits on the other side on fixed layouts.
   private static boolean isFlagItem(int key) {
      return key == (GameCanvas.fixedLayout ? 7 : 6);
   }

   private static void openOptionsPage() {
      returnState = gameState;
      gameState = 7;
   }

   private static void freeMemory() {
      System.gc();
   }

   /**
    * The pause screen's openers for menus nothing else builds. Right shows the side list beside the
    * pause menu (rows 2-4 open the item screen, the quest list and the options page; rows 0 and 1
    * do nothing in its handler, so they stay blank) and it takes the keys until back closes it. Left
    * opens the skill menu for skill 1, the first after the basic attack.
    */
   private void pauseScreenKey(int key) {
      if(pauseSideMenu != null) {
         if(!pauseSideMenu.handleKey(key)) {
            pauseSideMenu = null;
         }
      } else if(key == 4 || key == '6') {
         pauseSideMenu = new ScrollMenu(0, 0, null, new String[]{null, null, "\u7269\u54c1", "\u4efb\u52a1", "\u8bbe\u7f6e"}, 0);
         pauseSideMenu.x = GameCanvas.screenWidth - pauseSideMenu.width;
         pauseSideMenu.selectedIndex = 2;
      } else {
         this.selectedSkill = 1;
         skillMenu = new ScrollMenu(0, 0, TableHolder.table.getString(0, this.selectedSkill), new String[]{"\u5347\u7ea7", "\u8fd4\u56de"}, 0);
         skillMenu.returnState = gameState;
         gameState = 30;
      }
   }

   // The item screen's list, one row per inventory entry; it is built again whenever the screen
   // shows without one, so it follows what the item action menu used or sold.
   private static void showItemList() {
      String[] labels = new String[inventory.size()];
      for (int i = 0; i < labels.length; i++) {
         ItemData item = (ItemData) inventory.elementAt(i);
         labels[i] = new StringBuffer().append(item.name).append(" x").append(item.count).toString();
      }
      itemListMenu = new ScrollMenu(0, 0, null, labels, 0);
      // The item list places the item action menu by this sprite's frames.
      if (gameMenuSprite == null) {
         gameMenuSprite = new SpriteAnim("/gameMenu.png", "/gameMenu.act", 1);
      }
   }

   // Drops every pending text and releases the script hold they kept.
   private void clearTextEffects() {
      hitEffects.removeAllElements();
      this.dialogQueue.removeAllElements();
      MessageDialog.messages.removeAllElements();
      scriptHold = 0;
   }

   /**
    * The lines of a script file, without carriage returns and without lines too short to hold an
    * opcode; null when the file is missing.
    */
   private static String[] loadScriptLines(String path) {
      byte[] data = readResource(path);
      if(data == null) {
         return null;
      }

      String text;
      try {
         text = new String(data, "UTF-8");
      } catch (Exception e) {
         text = new String(data);
      }

      String[] lines = wrapText(text, 9999, '\n');
      Vector kept = new Vector();
      for(int index = 0; index < lines.length; ++index) {
         String line = lines[index];
         int end = line.indexOf('\r');
         if(end >= 0) {
            line = line.substring(0, end);
         }

         if(line.length() >= 3) {
            kept.addElement(line);
         }
      }

      String[] result = new String[kept.size()];
      kept.copyInto(result);
      return result;
   }

   /**
    * Spreads the separated text over the given rows record by record: with n rows, token k goes
    * to row k % n, column k / n. Cells past the text get "".
    */
   static void fillColumns(String text, String[] row0, String[] row1, String[] row2, String[] row3, char separator) {
      String[][] rows = new String[][]{row0, row1, row2, row3};
      int count = 0;
      while(count < 4 && rows[count] != null) {
         ++count;
      }

      String[] tokens = wrapText(text, 9999, separator);
      for(int row = 0; row < count; ++row) {
         for(int column = 0; column < rows[row].length; ++column) {
            int index = column * count + row;
            rows[row][column] = index < tokens.length ? tokens[index] : "";
         }
      }
   }

   // Any release stops walking and drops a pending fire.
   public final void keyReleased(int key) {
      clearInput();
      GameCanvas.fireHeld = false;
   }

   /**
    * Paints what the fight records: the hit count while a combo lasts, the critical marker and the
    * rage gauge. The timers count down here, one step a frame.
    */
   private static void drawHud(Graphics g) {
      if(comboShown) {
         drawText(g, comboDigitsImage, String.valueOf(hitCount), GameCanvas.screenWidth - 40, 20, 8, 0);
         if(--comboTimer <= 0) {
            comboShown = false;
            hitCount = 0;
         }
      }

      if(critShown) {
         drawText(g, critDigitsImage, "*", critX, critY, 8, 0);
         if(--critTimer <= 0) {
            critShown = false;
         }
      }

      g.setColor(rageFull ? 0xffff00 : 0xff8000);
      g.fillRect(2, 9, rageMeter * 70 / 100, 2);
   }
}
