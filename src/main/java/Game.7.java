import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements Runnable {
    static int defaultState = -10;

    private static ListMenu fontSmall = null;
    private static ListMenu fontMedium = null;
    private static ListMenu dialog = null;
    private static Image digitImage1;
    private static Image digitImage2;
    private static Image digitImage3;
    static Vector sprites;
    private static Vector itemSlots;
    private static Vector effectList;
    private static byte bgmId = 0;

    private static byte mapTileY = 0;

    private static String[] labels = null;
    private static Image[] spriteImages = null;

    private static byte dataCount = 0;
    private static byte dataCapacity = 0;
    private static String[] animNames = null;
    private static BinaryParser[] animations = null;

    static byte gameState;
    static Monster[] players;

    private static int levelTimer = 0;

    private static String lastMapName;
    private static String bgmName;

    private static String defaultMapPath = null;

    private int enemyCount = 0;

    static SpriteAnim activeSprite;

    private static int focusIndex;

    private static boolean paused = false;
    private static int pauseCounter = 0;

    static int timer;

    static byte cursorDir = 0;
    static byte dirX = 0;
    static byte fieldX;

    int coinScore = 0;

    static boolean bossActive = false;

    private int cursorRow;
    private int cursorCol;
    private int lastScrollX;
    private int lastScrollY;
    private int lastStatAy;
    private int lastStatAz;
    private int dragOffset;

    private boolean animDone;
    static boolean levelComplete = false;
    static int cooldown = 0;
    static boolean dialogActive = false;

    static byte facing = 0;
    static int gameMode = 0;

    private int hudIndex = 0;

    static char[] charBuffer;

    static int tileWidth = 0;
    static int tileHeight = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    private static int mapCols = 0;
    private static int mapRows = 0;
    static int flashTimer = 0;

    static boolean gameWon = false;
    private int currentId = 0;

    private static Vector eventQueue;

    private String[] dialogLines;
    private static byte[] mapData;
    private static byte[][] mapTiles;
    private static byte[][] mapCollision;
    private static byte[][] collisionGrid;
    private static byte[][] collisionLayer;
    private static int byteCursor = 0;

    private static Vector mapEntries;

    private int soundIndex;
    private int fadeStep;
    private int fadeTarget;
    private boolean cameraMoving;

    private int animFrame2;

    private int mapWidth;
    private int battleRound;

    private int deathCount;
    private Vector dialogQueue = new Vector();

    /**
     * No duplicate check: a repeated name adds a second entry, which getVariable never reaches but
     * setVariable still updates.
     */
    private static void addVariable(String name, int value) {
        var tl = new TextLabel();
        tl.label = name;
        tl.width = value;

        effectList.addElement(tl);
    }

    /**
     * Runs the line at hudIndex, then deathCount more, then keeps going while the id of the last
     * line run passes containsId. It only runs in gameMode 0. A message or camera pan sets
     * gameMode 1 and holds the queue until it ends.
     */
    private void processTextQueue() {
        String script = "";
        if (itemSlots.size() > 0 && gameMode == 0) {
            // No range check here. The reset below puts hudIndex back to 0 once the list is used
            // up.
            script = (String) itemSlots.elementAt(hudIndex);
            runCommand(script, (Monster) null);
            hudIndex++;
            while (deathCount > 0) {
                if (hudIndex >= 0 && hudIndex < itemSlots.size()) {
                    script = (String) itemSlots.elementAt(hudIndex);
                    runCommand(script, (Monster) null);
                }
                hudIndex++;
                deathCount--;
            }
            // keep running the following commands while their id qualifies
            if (script != null && script.length() > 0 && gameState != 5) {
                // The id is the first three characters of the line, so every script line must be
                // at least that long. getCsvField skips the same three characters.
                boolean r = containsId(parseInt(script.substring(0, 3)));
                while (r) {
                    if (hudIndex >= 0 && hudIndex < itemSlots.size()) {
                        script = (String) itemSlots.elementAt(hudIndex);
                        runCommand(script, (Monster) null);
                        r = containsId(parseInt(script.substring(0, 3)));
                    } else {
                        r = false;
                    }
                    hudIndex++;
                    deathCount--;
                }
            }
            // Once past the end, the whole list is dropped and the index restarts, so the next
            // batch begins at its first line.
            if (hudIndex >= itemSlots.size()) {
                hudIndex = 0;
                itemSlots.removeAllElements();
            }
        }
    }

    private static Monster findSpriteById(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            var sa = (SpriteAnim) sprites.elementAt(i);
            var m = (Monster) sa;
            if (m.monsterType == id) return m;
        }
        return null;
    }

    private static void refreshSprites(int tileStartRow, int tileEndRow, int tileStartCol, int tileEndCol, int maxMapTileY) {
        for (int i = 0; i < sprites.size(); i++) {
            sprites.elementAt(i);
        }
    }

    private static void syncPlayerState() {
        for (int i = 0; i < players.length; i++) {
            players[0].health = players[0].maxHealth;
            players[0].power = players[0].homeRange;
        }
    }

    private void scrollView() {
        if (cameraMoving) {
            // Input is cleared on every frame of the pan, so the player cannot act until it ends.
            resetInput();

            // Camera offsets are negative: tile 10 with 16-pixel tiles means a target of -160.
            int destCameraX = -(soundIndex * tileWidth);
            int destCameraY = -(fadeStep * tileWidth);

            int var_bMoveCanvasX = 1;
            int var_bMoveCanvasY = 1;

            int bCanvasLeft = 0;
            int bCanvasRight = 0;
            int bCanvasTop = 0;
            int bCanvasBottom = 0;

            int vAbsCurrentX = Math.abs(cameraX);
            int vAbsCurrentY = Math.abs(cameraY);

            int vTotalMapHorizontalDist = (mapRows * tileWidth) - GameCanvas.screenWidth;
            int vTotalMapVerticalDist = (mapCols * tileHeight) - GameCanvas.screenHeight;


            // Each call moves at most fadeTarget pixels per axis and never past 0 or the map
            // extent. With speed 6 the pan stops once cameraX is within 6 pixels of the target,
            // because neither step condition holds then.
            if ((cameraX + fadeTarget < destCameraX) && (vAbsCurrentX - fadeTarget >= 0)) {
                moveCameraBy(fadeTarget, 0);
                bCanvasLeft = 1;
            } else {
                var_bMoveCanvasX = 0;
            }

            if ((cameraX - fadeTarget > destCameraX) && (vAbsCurrentX + fadeTarget <= vTotalMapHorizontalDist)) {
                moveCameraBy(-fadeTarget, 0);
                bCanvasRight = 1;
            } else {
                var_bMoveCanvasX = 0;
            }

            if ((cameraY + fadeTarget < destCameraY) && (vAbsCurrentY - fadeTarget >= 0)) {
                moveCameraBy(0, fadeTarget);
                bCanvasTop = 1;
            } else {
                var_bMoveCanvasY = 0;
            }

            if ((cameraY - fadeTarget > destCameraY) && (vAbsCurrentY + fadeTarget <= vTotalMapVerticalDist)) {
                moveCameraBy(0, -fadeTarget);
                bCanvasBottom = 1;
            } else {
                var_bMoveCanvasY = 0;
            }

            // When no step was taken on either axis, the pan ends and gameMode returns to 0, which
            // lets processTextQueue run again.
            if (var_bMoveCanvasX == 0 && var_bMoveCanvasY == 0 && bCanvasLeft == 0 && bCanvasRight == 0 && bCanvasTop == 0 && bCanvasBottom == 0) {
                cameraMoving = false;
                gameMode = 0;
            }
        }
    }

    private void startCameraMove(int destX, int destY, int speed, int giveup) {
        soundIndex = destX;
        fadeStep = destY;

        // Shifts the target left and up by half a screen in tiles so the destination ends up
        // centred. A 240-pixel screen with 16-pixel tiles subtracts 7.
        soundIndex -= (GameCanvas.screenWidth / tileWidth) / 2;
        fadeStep -= (GameCanvas.screenHeight / tileHeight) / 2;

        // Zero or negative speed falls back to 6 pixels per frame.
        if (speed <= 0) {
            speed = 6;
        }

        fadeTarget = speed;
        cameraMoving = true;
        gameMode = 1;

        // Only the first move saves the camera position. animFrame2 counts moves, so later moves
        // keep that first saved position.
        if (animFrame2 == 0) {
            mapWidth = cameraX;
            battleRound = cameraY;
        }
        animFrame2++;

        // With giveup 1 the pan steps run right away, var_vNum times, instead of one per frame.
        if (giveup == 1) {
            final int var_vDeltaX = soundIndex * tileWidth - destX;
            final int var_vDeltaY = fadeStep * tileHeight - destY;
            final int var_vNum = Math.abs(var_vDeltaX + var_vDeltaY);
            for (int var_j = 0; var_j < var_vNum; var_j++) {
                scrollView();
            }
        }
    }

    private static void removeSpritesByType(int id, int byTargetField) {
        focusIndex = -1;

        try {
            for (int var_i = 0; var_i < sprites.size(); var_i++) {
                var sa = (SpriteAnim) sprites.elementAt(var_i);
                var m = (Monster) sa;

                // byTargetField 0 matches monsterType. Any other value matches targetIndex, which
                // addBonusSprite fills.
                if (byTargetField == 0) {
                    if (m.monsterType == id) {
                        // Steps the index back so the element that shifted into this slot is
                        // checked too.
                        sprites.removeElementAt(var_i--);
                    }
                } else {
                    if (m.targetIndex == id) {
                        sprites.removeElementAt(var_i--);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("vSprite.size()=" + sprites.size());
            e.printStackTrace();
        }
    }

    private static void setSpriteState(int id, int speedX, int speedY, int psiDrainRate, int creditYield, int facingState, int triggerNear) {
        Monster var_j = null;

        for (int var_i = 0; var_i < sprites.size(); var_i++) {
            var k = (SpriteAnim) sprites.elementAt(var_i);
            var_j = (Monster) k;

            // triggerNear 0 looks up by monsterType, otherwise by targetIndex.
            if (triggerNear == 0) {
                if (var_j.monsterType == id) break;
            } else if (var_j.targetIndex == id) break;
        }

        if (var_j != null) {
            var_j.dashStepY = speedX;
            var_j.dashStepX = speedY;
            var_j.idleTimer = psiDrainRate;
            var_j.reward = creditYield;

            // A positive facingState sets moveSpeed and clears flipped. Zero or less only sets
            // flipped and leaves moveSpeed as it was.
            if (facingState > 0) {
                var_j.moveSpeed = (byte) facingState;
                var_j.flipped = false;
            } else {
                var_j.flipped = true;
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
    public static void setVariable(String var_s, int var_v) {
        for (int for_0 = 0; for_0 < effectList.size(); for_0++) {
            var tl = (TextLabel) effectList.elementAt(for_0);
            if (tl.label.equals(var_s)) {
                tl.width = var_v;
            }
        }
    }

    public static void setVariableAlt(String name, int value) {
        for (int var_iii = 0; var_iii < effectList.size(); var_iii++) {
            var m = (TextLabel) effectList.elementAt(var_iii);
            if (m.label.equals(name)) {
                m.height = value;
            }
        }
    }

    /**
     * Returns the first match. An unknown name reads as 0, the same as a stored 0.
     */
    public static int getVariable(String findlabel) {
        for (int for_0 = 0; for_0 < effectList.size(); for_0++) {
            var m = (TextLabel) effectList.elementAt(for_0);
            if (m.label.equals(findlabel)) {
                return m.width;
            }
        }

        return 0;
    }

    public static int getVariableAlt(String name) {
        for (int var_iii = 0; var_iii < effectList.size(); var_iii++) {
            var m = (TextLabel) effectList.elementAt(var_iii);
            if (m.label.equals(name)) {
                return m.height;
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
            String var_newS = new String(var_s);
            String var_vComma = ",";

            var_index = findDelimiterStart(var_newS, field_index, var_vComma);
            if (var_index == -1)
                return null;
            var_nextIndex = findDelimiterEnd(var_newS, field_index, var_vComma);
            return new String(var_newS.substring(var_index, var_nextIndex));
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
        bgmId = 0;
        labels = null;
        spriteImages = null;
        labels = new String[mapTileY];
        spriteImages = new Image[mapTileY];

        dataCount = 0;
        animNames = null;
        animations = null;
        animNames = new String[dataCapacity];
        animations = new BinaryParser[dataCapacity];


        // After clearing, players[0] is the only sprite and sits at index 0.
        sprites.removeAllElements();
        var p = players[0];
        sprites.addElement(p);

        digitImage1 = null;

        collisionGrid = null;

        byteCursor = 0;

        mapEntries.removeAllElements();
        collisionGrid = null;
        collisionLayer = null;
    }

    private static void clearCaches() {
        eventQueue.removeAllElements();

        mapData = null;

        mapTiles = null;

        mapCollision = null;

    }

    private void startLevel() {
        if (getVariable("d") > 50) {
            playMusic("/b2.mid");
        } else {
            playMusic("/b1.mid");
        }

        if (defaultMapPath != null) {
            lastMapName = defaultMapPath;
        }

        levelTimer = 20;
        timer = 5;

        // A saved camera and player position is restored once. The flag is then cleared so the
        // next start uses the current state.
        if (animDone) {
            animDone = false;
            cameraX = cursorRow;
            cameraY = cursorCol;
            players[0].posX = lastScrollX;
            players[0].posY = lastScrollY;
            players[0].drawX = lastStatAy;
            players[0].drawY = lastStatAz;
            players[0].facing = (byte) dragOffset;
        }

        players[0].state = 0;

        players[0].hopTimer = 0;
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

    private static void addDialog(String dialogTextKey, int var_yB) {

        MessageDialog msg = new MessageDialog();
        msg.duration = var_yB;

        msg.title = dialogTextKey;
        msg.speed = 2;
        msg.scroll = 0;
        // A duration of 0 means the default of 40.
        if (var_yB == 0) {
            msg.duration = 40;
        }


        String var_s = msg.title;

        int var_w = (GameCanvas.screenWidth - GameCanvas.cjkWidth * 3);

        msg.lines = wrapText(var_s, var_w, '\n');
        for (int for_i = 0; for_i < msg.lines.length; for_i++) {
            final int var_w2 = stringWidth(msg.lines[for_i]);
            // unusedC ends as the width of the widest wrapped line.
            if (var_w2 > msg.unusedC) {
                msg.unusedC = var_w2;
            }
        }

        // gameMode 1 holds the script queue while the message is shown.
        gameMode = 1;

        MessageDialog.messages.addElement(msg);

    }

    private void addSpriteWithFlags(int monsterId, int spawnX, int spawnY, int facingState, int var_yB, int triggerNear, int healthScale) {
        // Monsters whose table column 1 is 1 count toward enemyCount. They are not spawned at all
        // when the event entry for currentId is already marked "1". dialogLines is indexed in step
        // with eventQueue.
        if (Monster.monsterTable.getInt(monsterId, 1) == 1) {
            for (int var_i = 0; var_i < eventQueue.size(); var_i++) {
                String[] q = (String[]) eventQueue.elementAt(var_i);
                if (q != null && currentId == parseInt(q[1]) && dialogLines[var_i].equals("1")) {
                    return;
                }
            }
            enemyCount++;
        }

        var monster = new Monster(monsterId);

        monster.spawnX = spawnX;
        monster.posX = spawnX;
        monster.drawX = spawnX;

        monster.spawnY = spawnY;
        monster.posY = spawnY;
        monster.drawY = spawnY;

        monster.dashStepY = var_yB;
        monster.dashStepX = triggerNear;

        monster.stunTimer = healthScale;

        monster.facing = (byte) facingState;

        sprites.addElement(monster);
    }

    private void addSpriteCounted(int monsterId, int var_y8, int var_y9, int facingState) {
        if (Monster.monsterTable.getInt(monsterId, 1) == 1) {
            for (int var_i = 0; var_i < eventQueue.size(); var_i++) {
                String[] q = (String[]) eventQueue.elementAt(var_i);
                if (q != null && currentId == parseInt(q[1]) && dialogLines[var_i].equals("1")) {
                    return;
                }
            }
            enemyCount++;
        }


        var monster = new Monster(monsterId);

        monster.spawnX = var_y8;
        monster.posX = var_y8;
        monster.drawX = var_y8;

        monster.spawnY = var_y9;
        monster.posY = var_y9;
        monster.drawY = var_y9;

        monster.facing = (byte) facingState;

        sprites.addElement(monster);


    }

    private static void addBonusSprite(String statFile, int x, int y, int facingStr, String spriteFile, String secondWepSpr, int var_y6) {


        var monster = new Monster();

        monster.spawnX = x;
        monster.posX = x;
        monster.drawX = x;

        monster.spawnY = y;
        monster.posY = y;
        monster.drawY = y;

        monster.facing = (byte) facingStr;

        if (secondWepSpr != null && secondWepSpr.length() > 0) {
            monster.category = 3;
        } else {
            monster.category = 2;
        }

        // 9999 marks a bonus sprite. targetIndex lets removeSpritesByType and setSpriteState find
        // it through their second lookup mode.
        monster.monsterType = 9999;
        monster.targetIndex = var_y6;

        monster.animSet = statFile;
        monster.soundName = secondWepSpr;

        // Width 9999 makes this a plain split on '|'. Only the first part names the files, e.g.
        // "chest|x" → "/chest.png" and "/chest.act".
        String[] var_vTemp = wrapText(spriteFile, 9999, '|');
        monster.imagePath = "/" + var_vTemp[0] + ".png";
        monster.actionPath = "/" + var_vTemp[0] + ".act";

        monster.load(monster.imagePath, monster.actionPath, 0);

        sprites.addElement(monster);
    }

    private void spawnSprites(int count, String itemIds) {

        String[] var_vTemp = wrapText(itemIds, 100, '+');
        for (int differentMonsterProbability = 0; differentMonsterProbability < count; differentMonsterProbability++) {
            // Spawn points are drawn from the screen area around the player, in the lower part
            // vertically. They are retried until checkTileBlocked is false, and that loop has no
            // cap.
            int var_x = players[0].posX - players[0].drawX + randomRange(15, GameCanvas.screenWidth - 30);
            int var_y = players[0].posY - players[0].drawY + randomRange(GameCanvas.screenHeight / 2 - 20, GameCanvas.screenHeight);
            while (checkTileBlocked(var_x, var_y)) {
                var_x = players[0].posX - players[0].drawX + randomRange(15, GameCanvas.screenWidth - 30);
                var_y = players[0].posY - players[0].drawY + randomRange(GameCanvas.screenHeight / 2 - 20, GameCanvas.screenHeight);
            }

            // itemIds is a '+'-separated list. randomRange(0, n) picks one index from 0 to n-1.
            int var_x2 = parseInt(var_vTemp[randomRange(0, var_vTemp.length)]);
            var m = new Monster(var_x2);
            m.spawnX = var_x;
            m.posX = var_x;
            m.drawX = var_x;


            m.spawnY = var_y;
            m.posY = var_y;
            m.drawY = var_y;

            // Here only category 1 counts as an enemy, unlike the table check in the add methods.
            if (m.category == 1) {
                enemyCount++;
            }

            sprites.addElement(m);
        }
    }

    private void drawDialog(Graphics g) {

        if (dialogQueue == null || dialogQueue.size() == 0) {
            return;
        }

        var d = (TypewriterText) dialogQueue.elementAt(0);
        if (d == null) return;

        drawPanel(g, 0, d.y, d.width, d.height);

        stringWidth(d.title);

        // Two segments show together: the next starts only after the current finishes, and the
        // hint appears once both are done.
        if (d.index < d.segments.length - 1) {
            d.segments[d.index].draw(g, 0 + d.padding, d.y + d.padding);
            if (d.segments[d.index].done) {
                d.segments[d.index + 1].draw(g, 0 + d.padding, d.y + d.padding + GameCanvas.fontHeight);
            }
            if (d.segments[d.index].done && d.segments[d.index + 1].done) {
                TypewriterText.drawHint(g);
            }
        } else if (d.segments.length == 1) {
            d.segments[d.index].draw(g, 0 + d.padding, d.y + d.padding);
            if (d.segments[d.index].done) {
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


    public static int stringWidth(String var_v1) {
        if (var_v1 == null) {
            return 0;
        }
        return GameCanvas.font.stringWidth(var_v1);
    }

    public final void killSprite(Monster monsterPlace) {
        int levelMax = 0, level = 0;

        if (monsterPlace == null) return;

        // Only category 1 monsters with no health left are handled. Loot goes to both the player
        // and coinScore.
        if (monsterPlace.health <= 0 && monsterPlace.category == 1) {
            monsterPlace.defeated = true;

            if (monsterPlace.heightOffset == 0) {
                monsterPlace.heightOffset = -10;
            }
            monsterPlace.damageBurst = 7;
            monsterPlace.jumpVelocity = 25;
            monsterPlace.jumpCounter = 0;

            monsterPlace.jumpFrames = 5;
            monsterPlace.deathFrames = 5;

            monsterPlace.state = 4;
            monsterPlace.setAnimState(4);
            players[0].loot += monsterPlace.loot;
            coinScore += monsterPlace.loot;
            enemyCount--;

            // When the last counted enemy falls and bgmName is set, "level" advances and the
            // script reloads until "levelmax" is reached. Otherwise the event entry for currentId
            // moves from "2" to "3" or to "1", and type 10 sprites are activated.
            if (enemyCount <= 0) {

                if (bgmName != null) {

                    level = getVariable("level");
                    levelMax = getVariable("levelmax");


                    setVariable("level", ++level);
                    if (level >= levelMax) {
                        gameWon = true;
                    } else {
                        loadScript(bgmName);
                    }

                } else {

                    for (int var_i1 = 0; var_i1 < eventQueue.size(); var_i1++) {
                        String[] q = (String[]) eventQueue.elementAt(var_i1);
                        if (q == null) continue;
                        if (currentId == parseInt(q[1])) {

                            if (dialogLines[var_i1].equals("1")) {
                                continue;
                            } else if (dialogLines[var_i1].equals("2")) {

                                dialogLines[var_i1] = "3";
                                // q[2] is kept equal to dialogLines so both copies of the state
                                // agree.
                                q[2] = "3";
                            } else {

                                dialogLines[var_i1] = "1";
                                q[2] = "1";
                            }

                            eventQueue.setElementAt(q, var_i1);

                            for (int var_i = 0; var_i < sprites.size(); var_i++) {
                                var sa = (SpriteAnim) sprites.elementAt(var_i);
                                var m = (Monster) sa;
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
     * Saves the running state in defaultState and switches to 29. This needs a midlet instance and
     * a screen.
     */
    public final void hideNotify() {
        resetFlags();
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
            defaultState = gameState;
            gameState = 29;
        }
    }

    public final void showNotify() {
        resetFlags();
    }
}
