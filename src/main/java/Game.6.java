import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Map, script and sprite state lives in static fields shared by every Game; the script position,
 * money and dialogue state belong to the instance.
 */
public final class Game extends GameCanvas implements Runnable
{
    private static ScrollMenu menuA;
    private static ScrollMenu menuC;
    private static ScrollMenu menuD;
    private static ScrollMenu menuE;
    private static Image digitImage1;
    private static Image digitImage2;
    private static Image dialogImage;
    static Vector sprites;
    /**
     * These are the lines of the running script; hudIndex is the position in it.
     */
    private static Vector itemSlots;
    private static byte bgmId;
    private static byte mapTileY;
    private static String[] labels;
    private static Image[] spriteImages;
    static byte gameState;
    private static byte returnState;
    static int frameCount;
    static Monster[] players;
    private static String currentMap;
    private static String bgmName;
    private static String defaultMapPath;
    private static String pendingMapPath;
    private int money;
    private int enemyCount;
    static SpriteAnim activeSprite;
    static int timer;
    private static boolean busy2;
    static byte dirX;
    static byte fieldX;
    static int equippedTier;
    private int pendingAction2 = -1;
    static byte menuState;
    static int gameMode;
    private int hudIndex;
    static int tileWidth;
    static int tileHeight;
    static int cameraX;
    static int cameraY;
    private static int mapCols;
    private static int mapRows;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private int currentId;
    /**
     * This grid is indexed [column][row].
     */
    private static byte[][] collisionGrid;
    private static byte[][] itemMap;
    private static byte[] mapData2;
    private static int byteCursor;
    /**
     * Each element is a String[2] of {cell, key}.
     */
    private static Vector mapEntries;
    private static boolean[] dialogDone;
    private int dialogIndex;
    private static SpriteAnim activeTileset;
    private boolean dirty2;
    private int counterCw;
    private int counterCx;
    private SpriteAnim currentDialog;
    private int backgroundColor = -1;
    private Image menuIcon;
    private int focusIndex2 = -1;
    private int animFrame2;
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

    /**
     * Player 0 is placed by walking it from the origin. Camera and position are zeroed, then the
     * player steps in direction 2 until tileX pixels are covered and in direction 0 until tileY.
     * Mode 0 takes tile coordinates, and any other mode takes pixels.
     */
    private void fillArea(int tileX, int tileY, int mode)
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
     * This loads /script<name> into itemSlots. It returns null when the script is skipped or the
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
            if (name.substring(1, 3).equals("ex") && (flagId = Game.parseInt(name.substring(3, dot))) >= 0 && Game.countTileType(flagId) == 0)
            {
                return null;
            }
        }
        this.focusIndex2 = -1;
        Game.defaultMapPath = null;
        int dot;
        // defaultMapPath is set only when the text from the second character up to the one before
        // the dot parses to something other than 9898998.
        if ((dot = name.indexOf(".")) > 1 && Game.parseInt(name.substring(1, dot - 1)) != 9898998)
        {
            Game.defaultMapPath = name;
        }
        Vector vector = new Vector();
        try
        {
            String[] lines;
            if ((lines = Game.loadPipeFields("/script" + name)) == null)
            {
                return null;
            }
            resetFlags();
            // A non-zero hudIndex means the script is replaced and restarts at -1. At 0, the new
            // lines are appended to what is already queued.
            if (this.hudIndex != 0)
            {
                this.hudIndex = -1;
                Game.itemSlots.removeAllElements();
            }
            for (int i = 0; i < lines.length; i++)
            {
                // focusIndex2 ends at the last "010" line, or stays -1 if there is none.
                if (lines[i].equals("010"))
                {
                    this.focusIndex2 = i;
                }
                Game.itemSlots.addElement(lines[i]);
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
                chars[i] = (char)10;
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
                int a2 = getCsvInt(line, 2);
                getCsvInt(line, 3);
                int target = a2;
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
                        if ((monster = (Monster)(SpriteAnim)Game.sprites.elementAt(i)).monsterType == target)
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
                // currentId is the number between the first character of the map name and its dot,
                // so the name must contain a dot.
                this.currentId = Game.parseInt(s3.substring(1, s3.indexOf(".")));
                String mapPath = "/map" + s3;
                Game.digitImage1 = null;
                Game.collisionGrid = null;
                Game.byteCursor = 0;
                Game.mapEntries.removeAllElements();
                Game.collisionGrid = null;
                Game.itemMap = null;
                Game.digitImage1 = loadMapImage(s4);
                try
                {
                    if ((Game.mapData2 = readResource(mapPath)) != null)
                    {
                        // The map resource is read strictly in order: two header shorts and a
                        // string that are skipped, then column and row counts, tile width and
                        // height, the collision grid, the item grid, the entry table and the
                        // sprite table. Reordering any read shifts every later field.
                        readShort();
                        readShort();
                        readString();
                        Game.mapCols = readShort();
                        Game.mapRows = readShort();
                        Game.tileWidth = readByte();
                        Game.tileHeight = readByte();
                        Game.mapPixelWidth = Game.mapCols * Game.tileWidth;
                        Game.mapPixelHeight = Game.mapRows * Game.tileHeight;
                        Game.collisionGrid = new byte[Game.mapCols][Game.mapRows];
                        Game.itemMap = new byte[Game.mapCols][Game.mapRows];
                        // Both grids are stored column by column, with all rows of column 0 first,
                        // and are indexed [column][row].
                        for (int x = 0; x < Game.mapCols; x++)
                        {
                            for (int y = 0; y < Game.mapRows; y++)
                            {
                                Game.collisionGrid[x][y] = readByte();
                            }
                        }
                        for (int x = 0; x < Game.mapCols; x++)
                        {
                            for (int y = 0; y < Game.mapRows; y++)
                            {
                                Game.itemMap[x][y] = readByte();
                            }
                        }
                        short entryCount;
                        // There is one flag per map entry, and all of them start false on each
                        // load.
                        Game.dialogDone = new boolean[entryCount = readShort()];
                        for (int i = 0; i < entryCount; i++)
                        {
                            short cell = readShort();
                            String key = readString();
                            String[] entry = {"" + cell, "" + key};
                            Game.mapEntries.addElement(entry);
                            // Entries whose key parses to zero or more, or starts with "w", also
                            // get a type 10 sprite at the centre of their cell. Every entry is
                            // kept in mapEntries as {cell, key}.
                            if (Game.parseInt(key) >= 0 || key.substring(0, 1).endsWith("w"))
                            {
                                // The cell number is split using mapRows for both axes. With 10
                                // rows, 16x16 tiles and cell 23, the sprite lands at pixel
                                // (3*16+8, 2*16+8) = (56, 40).
                                int px = cell % Game.mapRows * Game.tileWidth;
                                int py = cell / Game.mapRows * Game.tileHeight;
                                spawnSprite(10, px + Game.tileWidth / 2, py + Game.tileHeight / 2, 0);
                            }
                        }
                        short spriteCount = readShort();
                        for (int i = 0; i < spriteCount; i++)
                        {
                            short sx = readShort();
                            short sy = readShort();
                            // Each sprite record is '+'-separated, with the type first, then flags
                            // and further text and numbers depending on the kind. Missing trailing
                            // fields fall back to 0 or "".
                            String[] parts = wrapText(readString(), 9999, '+');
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
                                if (Monster.database.getInt(type, 1) == 4)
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
                                    if (Game.countTileType(flagId) == 0)
                                    {
                                        chest.direction = 1;
                                    }
                                }
                                else
                                {
                                    spawnSprite(type, sx, sy, flags);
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
                                    addBonusSprite(spriteName, sx, sy, flags, text1, text2, extra);
                                }
                            }
                        }
                        // The raw map bytes are dropped once parsed. A read failure leaves the
                        // grids and entries filled only as far as parsing got.
                        Game.mapData2 = null;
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
                    this.pendingName = s3;
                    u2 = 0;
                }
                String s4 = getCsvField(line, 2);
                int f1 = getCsvInt(line, 3);
                int f2 = getCsvInt(line, 4);
                if (this.pendingName == null)
                {
                    this.pendingName = Monster.database.getString(0, u2);
                }
                TypewriterText typewriter = new TypewriterText(this.pendingName, s4, f2, f1);
                // Dialogue lines are queued, and each one sets gameMode to 1.
                this.dialogQueue.addElement(typewriter);
                this.pendingName = null;
                Game.gameMode = 1;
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
                for (int i = this.hudIndex; i < Game.itemSlots.size() && Game.parseInt(((String)Game.itemSlots.elementAt(i)).substring(0, 3)) != 5; i++)
                {
                    this.hudIndex++;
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
                this.boxOpen = true;
                this.boxValue = value;
                Game.gameMode = 1;
                return;
            }
            case 9:
                // This stores the map to load and switches to state 5. It also resets the level,
                // dialogue image and enemy count, and clears the player's defeated flag when a
                // player exists.
                Game.currentMap = getCsvField(line, 1);
                Game.gameState = 5;
                resetLevel();
                Game.dialogImage = null;
                this.dirty2 = false;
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
                setSpriteState(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvInt(line, 5), getCsvInt(line, 6), getCsvInt(line, 7));
                return;
            case 13:
                fillArea(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3));
                return;
            case 14:
                showItemList(getCsvField(line, 1));
                return;
            case 15:
                showSellMenu();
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
                int value = getCsvInt(line, 1);
                int target = value;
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
                this.deathCount = value;
                return;
            }
            case 20:
                return;
            case 21:
                applyFlag(getCsvField(line, 1));
                return;
            case 22:
                removeSpritesByType(getCsvInt(line, 1), getCsvInt(line, 2));
                return;
            case 23:
                // This clears the loaded script and rewinds to its start.
                this.hudIndex = 0;
                Game.itemSlots.removeAllElements();
                return;
            case 24:
                getCsvInt(line, 1);
                Game.battleTileset = new ListMenu("正版激活", AppConfig.appTag, 0, 0, Game.screenWidth, Game.screenHeight);
                Game.battleTileset.okLabel = "发送";
                Game.battleTileset.previousState = Game.gameState;
                Game.gameState = 22;
                return;
            case 25:
                getCsvInt(line, 1);
                reset();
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
                drawTileLayer(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3));
                return;
            case 29:
            {
                int a2 = getCsvInt(line, 1);
                int value = getCsvInt(line, 2);
                fillTileRect(a2, value);
                return;
            }
            case 30:
            {
                int value = getCsvInt(line, 1);
                int a2 = getCsvInt(line, 2);
                startFade(value, a2);
                return;
            }
            case 31:
                saveGame();
                return;
            case 32:
            {
                int a2 = getCsvInt(line, 2);
                int value = getCsvInt(line, 1);
                int target = value;
                this.counterCw = target;
                this.counterCx = a2;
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
                    this.currentDialog = null;
                }
                else
                {
                    // Once a portrait animation exists, only its sequence changes. The names and
                    // value in later calls are ignored until an empty name clears it.
                    if (this.currentDialog == null)
                    {
                        this.currentDialog = new SpriteAnim(s3, s4, value);
                    }
                    this.currentDialog.setSequence(target);
                }
                return;
            }
            case 34:
                getCsvInt(line, 1);
                getCsvInt(line, 2);
                getCsvInt(line, 3);
                if (this.menuIcon == null)
                {
                    this.menuIcon = loadGameImage("/story.png");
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
                        this.backgroundColor = 0;
                        break;
                    case 1:
                        this.backgroundColor = 16777215;
                        break;
                    case 2:
                        this.backgroundColor = 16711680;
                        break;
                    case -1:
                        this.backgroundColor = -1;
                        break;
                }
                return;
            }
            case 36:
                stopAllEffects();
                return;
            case 37:
                setSpriteMotion(getCsvInt(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvInt(line, 5));
                return;
            case 38:
                getCsvInt(line, 1);
                getCsvInt(line, 2);
                return;
            case 39:
                getCsvInt(line, 1);
                return;
            case 40:
                applyToPlayers(getCsvInt(line, 1), getCsvField(line, 2), getCsvInt(line, 1));
                return;
            case 41:
                replaceBackslash(getCsvField(line, 1), (char)92, (char)10);
                Game.gameMode = 1;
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
                    Game.busy2 = true;
                }
                else
                {
                    Game.busy2 = false;
                }
                return;
            case 59:
                // "box" becomes 1 when the flag's count is non-zero, else 0.
                if (Game.countTileType(getCsvInt(line, 1)) == 0)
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
                if ((Game.activeTileset = new SpriteAnim(s4, s3, 1)) != null)
                {
                    Game.activeTileset.drawX = Game.screenWidth / 2;
                    Game.activeTileset.drawY = Game.screenHeight / 2;
                }
                this.dialogIndex = 0;
                setVariable("wr", 1);
                Game.gameState = 9;
                Game.gameMode = 1;
                return;
            }
            case 62:
                applyTextCommand(getCsvField(line, 1), getCsvField(line, 2));
                return;
            case 63:
                Game.pendingMapPath = getCsvField(line, 1);
                return;
            case 64:
                applyIdCommand(getCsvInt(line, 1), getCsvField(line, 2));
                return;
            case 65:
                setVariable("gut", getCsvInt(line, 1));
                Game.gameMode = 1;
                return;
            case 66:
                return;
            case 43:
                catchUpLevels((Monster)null, 0);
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
                int value = getCsvInt(line, 1);
                int target = value;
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
                this.animCount = value;
                this.animActive = true;
                Game.gameMode = 1;
                this.animFrame2 = 0;
                return;
            }
            case 56:
                return;
            case 57:
                addBonusSprite(getCsvField(line, 1), getCsvInt(line, 2), getCsvInt(line, 3), getCsvInt(line, 4), getCsvField(line, 5), getCsvField(line, 6), getCsvInt(line, 7));
                return;
            case 58:
                getCsvInt(line, 1);
                return;
            case 67:
            {
                int value;
                // Values up to 4 go to handleMenuAction. Values 1 and 2 are then followed by a
                // release of key code 49 or 51, the MIDP codes for keys 1 and 3. Value 5 only sets
                // pendingAction2, and larger values do nothing.
                if ((value = getCsvInt(line, 1)) <= 4)
                {
                    handleMenuAction(value);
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
                    this.pendingAction2 = 1;
                }
                return;
            }
            case 68:
            {
                String s7 = getCsvField(line, 1);
                this.dialogText = s7;
                this.gameSaved = false;
                this.guiTimer = 0;
                this.guiIndex = 0;
                this.guiActive = true;
                Game.gameMode = 1;
                Game.returnState = Game.gameState;
                Game.gameState = 15;
                return;
            }
            case 69:
                equippedTier = getCsvInt(line, 1);
                return;
            case 70:
            {
                Monster mon2 = null;
                setState(null, getCsvInt(line, 1));
                mon2.stunCount = 10;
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
                setVariable("npchp", ((Monster)null).health);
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
                ((Monster)null).attackCounter = ((Monster)null).idleCounter;
                int value = getCsvInt(line, 1);
                ((Monster)null).hitCounter = value;
                return;
            }
            case 78:
                if (((Monster)null).hitCounter > 0)
                {
                    ((Monster)null).hitCounter--;
                    ((Monster)null).idleCounter = ((Monster)null).attackCounter;
                    return;
                }
                return;
            case 79:
            {
                int value = getCsvInt(line, 1);
                ((Monster)null).heightOffset = value;
                return;
            }
            case 80:
            {
                String s8 = getCsvField(line, 1);
                int a5 = getCsvInt(line, 2);
                int a6 = getCsvInt(line, 3);
                int target = a5;
                String s4 = s8;
                setVariable("menuid", -1);
                String[] sa = wrapText(s4, 9999, (char)43);
                Game.menuE = new ScrollMenu(target, a6, (TypewriterText)null, sa, 0);
                // The options come from field 1 split on '+'. A position of zero or less centres
                // the menu on that axis.
                if (target <= 0)
                {
                    Game.menuE.x = (Game.screenWidth - Game.menuE.width) / 2;
                }
                if (a6 <= 0)
                {
                    Game.menuE.y = (Game.screenHeight - Game.menuE.height) / 2;
                }
                Game.menuE.previousState = Game.gameState;
                Game.gameState = 32;
                Game.gameMode = 1;
                return;
            }
            case 81:
                Game.bgmName = getCsvField(line, 1);
                return;
        }
    }

}
