import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private static Menu menu;
    private static Image bgImage;
    static Vector enemyList;
    private static Vector effectList;
    private static Vector hpEffectList;
    private static Vector itemList;
    static byte curGameState;
    static int frame;
    static Monster[] enSpriteList;
    private static int[] listMonsterDistance;
    private static String mapName;
    private static String ctFile;
    private int lifePlayer;
    static Actor actor;
    static int counter;
    static byte subState;
    static byte stage;
    static int curT;
    private static int[] listSellItemNum;
    private static int[] listSellItem;
    private static int curEXP;
    private boolean enemyNearby;
    static boolean enabled;
    static int tileWidth;
    static int tileHeight;
    static int drawx;
    static int drawy;
    private static int gridColumns;
    static boolean isFinished;
    private int cellWidth;
    private int cellHeight;
    private int mapCol;
    private int mapRow;
    private int curMapId;
    private int ByteIndex2;
    private boolean mapVisible;
    private Image map_idle;
    private static Vector markers;
    private String[] markerStates;
    private static byte[] data2;
    private static byte[][] map_tile;
    private static byte[][] tileTrans;
    private static byte[][] collision;
    private static byte[] data;
    private static int ByteIndex;
    private static Vector monsSpawn;
    private static boolean isAction;
    private static boolean touchingSpawn;
    private static boolean[] valueMonsSpawn;
    private boolean showMap;

    // Minimap: tiles, then marker dots (red for state 2, blinking for the current map).
    private void drawBackground(Graphics g) {

        // Both the atlas and the tile grid come from readMapData, so the minimap stays hidden
        // until a map has loaded.
        if (map_idle == null || map_tile == null) return;

        if (mapVisible) {
            // Right-aligns the minimap with a 2 px margin; the box starts 2 px further left and is
            // 4 px larger so the frame surrounds the tiles.
            int basex = BaseCanvas.screenWidth - cellWidth * mapRow - 2;
            drawBox(g, basex - 2, 0, cellWidth * mapRow + 4, cellHeight * mapCol + 4);
            textWidth(mapName);
           
            for (int i = 0; i < mapCol; i++) {
                for (int j = 0; j < mapRow; j++) {

                    byte maptile = getTileInfo(j, i, 0);
                  

                    // Tile ids are stored 1-based and the sign is ignored, so 0 (also what
                    // getTileInfo returns out of range) gives tid -1 and the cell is skipped.
                    int tid = Math.abs(maptile);
                    tid--;

                    // Atlas cell from tid: with a 64 px wide atlas and cellWidth 16 there are 4
                    // cells per row, so tid 5 maps to xt 1, yt 1.
                    int xt = (int) ((tid) % (map_idle.getWidth() / cellWidth));
                    int yt = (int) ((tid) / (map_idle.getWidth() / cellWidth));

                    if (tid >= 0) {
                        byte mapcollision = getTileInfo(j, i, 1);

                        drawImageTransform(g, map_idle, xt * cellWidth, yt * cellHeight, cellWidth, cellHeight, j * cellWidth + basex, i * cellHeight + 2, mapcollision);

                        if (tid % 3 == 0) {
                            drawImageTransform(g, map_idle, xt * cellWidth, yt * cellHeight, cellWidth, cellHeight, j * cellWidth + basex, i * cellHeight + 2, mapcollision);
                        }

                    }

                }
            }

            for (int i = 0; i < markers.size(); i++) {
                String s[] = (String[]) markers.elementAt(i);
                if (s == null) continue;
                int index = parseInt(s[0]);
                int idx = parseInt(s[1]);
                int idx2 = parseInt(s[2]);
                // Marker position is a cell index over mapRow columns: with mapRow 10, index 23 is
                // column 3, row 2.
                int xt = index % mapRow;
                int yt = index / mapRow;
                if (idx2 == 2) {
                    g.setColor(0xff0000);
                    g.fillRect(xt * cellWidth + basex + 6, yt * cellHeight + 2 + 6, 5, 5);
                }
             

                // Drawn after the red dot and skipped on every fifth frame, so the blue dot covers
                // it on 4 of 5 frames and blinks.
                if (curMapId == idx && frame % 5 != 0) {
                   
                    g.setColor(255);
                    g.fillRect(xt * cellWidth + basex + 6, yt * cellHeight + 2 + 6, 5, 5);
                }
            }
        }
    }

    private void drawSprites(Graphics g) {
        
        touchingSpawn = false;
        if (bgImage == null || collision == null) return;
        g.setColor(8294418);
       
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        boolean exist2 = false;
        int count = 0;
        // Entries are {cell index, map id, state}; markerStates[i] holds the same state as s[2]
        // and is what this loop reads.
        for (int i = 0; i < markers.size(); i++) {
            String s[] = (String[]) markers.elementAt(i);
            if (s == null) continue;
            int idx = parseInt(s[1]);
            if (markerStates[i].equals("1")) count++;
            if (markerStates[i].equals("3")){
              
                isFinished = true;
                return;
            }
            // This can only succeed on the last entry, so the break on the current map's marker
            // below ends the loop before it.
            if (count != 0 && count == markers.size()) {
             
                isFinished = true;
                return;
            }
            if (curMapId == idx && markerStates[i].equals("1")) {
                exist2 = true;
                break;
            }
        }
        // With the map shown and the current map's marker not yet in state "1", spawn points are
        // not checked.
        if (exist2== false && showMap == true) {
      
            return;
        }

        for (int i = 0; i < monsSpawn.size(); i++) {
            String s[] = (String[]) monsSpawn.elementAt(i);
            int curid = parseInt(s[0]);

            // Spawn ids are cell indexes over gridColumns, offset by the map's draw origin.
            int posx = curid % gridColumns * tileHeight + drawx;
            int posy = curid / gridColumns * tileWidth + drawy;
            int hx = enSpriteList[0].readData();
            int hy = enSpriteList[0].readShort();
           
            // The spawn zone is widened by 20 px to the right and bottom only and tested against a
            // 4x4 box at the player's position.
            if (rectsOverlap(posx, posy, tileWidth + 20, tileHeight + 20, hx, hy, 4, 4)) {
               
                // Latched here; cleared below only after the player has left a larger zone.
                valueMonsSpawn[i] = true;
                if (effectList != null && effectList.size() == 0) {
                    touchingSpawn = true;
                    // A script starts only when no effect is active, the game is in state 2 and
                    // the player is in state 0, 1 or 7; the return skips the remaining spawns this
                    // frame.
                    if (BaseCanvas.isRunning && curGameState == 2 && (enSpriteList[0].state == 0 || enSpriteList[0].state == 1 || enSpriteList[0].state == 7)) {

                        isAction = false;

                        readInstructions("/" + s[1] + ".ms");
                        return;
                    } else {
                        isAction = true;
                    }
                }

            }
            // Release zone: both boxes grow by half a tile on every side, so with tileWidth 16
            // each becomes 32 px larger and the latch needs the player clearly away.
            int backoff = tileWidth / 2;
            if (valueMonsSpawn[i] == true) {
                if (rectsOverlap(posx - backoff, posy - backoff, tileWidth + backoff * 2, tileHeight + backoff * 2, hx - backoff, hy - backoff, tileWidth + backoff * 2, tileHeight + backoff * 2) == false) {
                    valueMonsSpawn[i] = false;
                }
            }
        }
    }

    private static byte getCollision(int col, int row, int index) {
        // The index argument is ignored; cells outside the grid read as 0, i.e. passable.
        if (collision != null && row >= 0 && row < collision.length && col >= 0 && col < collision[0].length) {
            return collision[row][col];
        }
        return 0;
    }

    private static byte getTileInfo(int col, int row, int index) {
        byte value = 0;
        // Unlike getCollision this needs map_tile non-null; out-of-range cells return 0, which the
        // minimap treats as empty.
        if (row < 0 || row >= map_tile.length || col < 0 || col >= map_tile[0].length) {
            return value;
        }
        switch (index) {
            case 0:
                return map_tile[row][col];
            case 1:
                return tileTrans[row][col];
        }
        return value;
    }

    private static byte getByte() {
        // Sequential cursor over data; callers must read fields in file order.
        byte re_val = data[ByteIndex];
        ByteIndex++;
        return re_val;
    }

    private static short getShort() {
        // Big-endian 16 bits: bytes 0x01 0x02 give 258; the cast makes 0xFFFF come out as -1.
        int result = (data[ByteIndex] & 0xff) << 8 | data[ByteIndex + 1] & 0xff;
        ByteIndex += 2;
        return (short) result;
    }

    private static String getString() {
        // Two-byte big-endian length prefix, then that many UTF-8 bytes; the cursor moves past
        // them even when decoding fails and null is returned.
        int result = (data[ByteIndex] & 0xff) << 8 | data[ByteIndex + 1] & 0xff;
        ByteIndex += 2;
        int begin = ByteIndex;
        ByteIndex += result;
        String str = null;
        try {
            str = new String(data, begin, result, "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    private byte getByte2() {
        byte re_val = data2[ByteIndex2];
        ByteIndex2++;
        return re_val;
    }

    private short getShort2() {
        int result = (data2[ByteIndex2] & 0xff) << 8 | data2[ByteIndex2 + 1] & 0xff;
        ByteIndex2 += 2;
        return (short) result;
    }

    private String getString2() {
        int result = (data2[ByteIndex2] & 0xff) << 8 | data2[ByteIndex2 + 1] & 0xff;
        ByteIndex2 += 2;
        int begin = ByteIndex2;
        ByteIndex2 += result;
        String str = null;
        try {
            str = new String(data2, begin, result, "UTF-8");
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
        ByteIndex2 = 0;
        if (markerStates != null) {
            for (int i = 0; i < markerStates.length; i++) {
                markerStates[i] = null;
            }
            markerStates = null;
        }

        clearMap();

        map_idle = null;

        String str = "/map" + path;

        map_idle = loadImage4OList(pathImg);

        try {

            data2 = getBytes(str);

            if (data2 == null) {
                return;
            }

            // Layout: two shorts and a string that are skipped, then row count, column count and
            // the cell size in pixels.
            getShort2();
            getShort2();
            getString2();
            mapCol = getShort2();
            mapRow = getShort2();
            // Signed bytes, so cell sizes must stay within 1..127.
            cellWidth = getByte2();
            cellHeight = getByte2();
           
            // First dimension is mapCol, so getTileInfo(col, row) indexes [row][col] and mapRow is
            // the column count.
            map_tile = new byte[mapCol][mapRow];
            tileTrans = new byte[mapCol][mapRow];

            for (int i = 0; i < mapCol; i++) {
                for (int j = 0; j < mapRow; j++) {
                    map_tile[i][j] = getByte2();
                }
            }
            for (int i = 0; i < mapCol; i++) {
                for (int j = 0; j < mapRow; j++) {
                    // Second grid of the same size holds the transform passed to
                    // drawImageTransform for each tile.
                    tileTrans[i][j] = getByte2();
                }
            }

            int monCount = getShort2();
            // markerStates was cleared at the top, so every load starts all markers at "0".
            if (markerStates == null) {
                markerStates = new String[monCount];
                for (int k = 0; k < markerStates.length; k++) {
                    markerStates[k] = "0";
                }
            }
            for (int i = 0; i < monCount; i++) {
                int val0 = getShort2();
                String val1 = getString2();
                String sbVal[] = new String[3];
                sbVal[0] = "" + val0;
                sbVal[1] = "" + val1;
                sbVal[2] = markerStates[i];
                markers.addElement(sbVal);
            }
           
            // Negative ids below -1 mark entries that start in state "2"; the id is stored positive.
            for (int i = 0; i < markers.size(); i++) {
                int idx = 0;
             
                // The assignment runs only for entries still in state "0"; a value of -1 is left
                // as it is.
                if (markerStates[i].equals("0") && (idx = parseInt(((String[]) (markers.elementAt(i)))[1])) < -1) {
                    int originalValue = idx;
                    
                    idx = Math.abs(idx);
               
                    markerStates[i] = "2";
                   
                    // A new array replaces the entry so s[2] matches markerStates[i].
                    String[] sbVal = new String[3];
                    sbVal[0] = ((String[]) (markers.elementAt(i)))[0];
                    sbVal[1] = "" + idx;
                    sbVal[2] = markerStates[i];
                 
                   
                    markers.setElementAt(sbVal, i);
                   
                }
            }
          
            // Drops the file bytes once parsed; the grids keep the data.
            data2 = null;
          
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
        int x = 0;
        int y = 0;
      
        // 0 is +y, 1 is -y, 2 is +x, 3 is -x; only the single point moveSpeed ahead of the
        // sprite's position is tested, and any other dir is allowed.
        switch (dir) {
            case 0:
                if (isBlocked(sprite.posX, sprite.posY + sprite.moveSpeed)) {
                    canmove = false;
                }
                break;
            case 1:
                if (isBlocked(sprite.posX, sprite.posY - sprite.moveSpeed)) {
                    canmove = false;
                }
                break;
            case 2:
                if (isBlocked(sprite.posX + sprite.moveSpeed, sprite.posY)) {
                    canmove = false;
                }
                break;
            case 3:
                if (isBlocked(sprite.posX - sprite.moveSpeed, sprite.posY)) {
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
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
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
       
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    // Devices without working drawRegion fall back to Nokia DirectGraphics manipulations.
    private static void drawImageTransform(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int trans) {
        // A source region outside the image draws nothing.
        if (img == null || (sw + sx) > img.getWidth() || (sh + sy) > img.getHeight() || sx > img.getWidth() || sy > img.getHeight() || sx < 0 || sy < 0) {
          
            return;
        }
      
        boolean b = true;
        if (Device.isModel("N7610")) {
            b = false;
        } else if (Device.isModel("X800")) {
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
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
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


    private void setShowMap(String idx) {

        showMap = false;
        if (idx.equals("true")) {
            showMap = true;
            for (int i = 0; i < markers.size(); i++) {
                String s[] = (String[]) markers.elementAt(i);
                if (s == null) {
                    continue;
                }
                int idx2 = parseInt(s[1]);
                // Monsters of type 10 are switched off while the current map's marker is not yet
                // in state "1".
                if (curMapId == idx2 && markerStates[i].equals("1") == false) {
                    for (int j = 0; j < enemyList.size(); j++) {
                        Monster temp = (Monster) enemyList.elementAt(j);
                        if (temp.monsterType == 10) {
                            temp.active = false;
                        }
                    }
                }
            }
        }
    }

    private void resetOrList(int activeMenuId){
        lifePlayer = 0;
        curEXP = 0;

        itemList.removeAllElements();
        QuestEntry.active.removeAllElements();

        for (int i = 0; i < listSellItemNum.length; i++) {
            // mainTable rows are 1-based, so entry i reads row i + 1, column 3.
            listSellItemNum[i] = GameData.mainTable.getValue(i + 1, 3);
            listSellItem[i] = 1;

        }
        enemyNearby = false;
        // Slot 0 is the player and is also added to enemyList.
        enSpriteList[0] = new Monster(0);
        enSpriteList[0].active = true;
        Monster king = enSpriteList[0];

        enemyList.addElement(king);

        listMonsterDistance = new int[5];
      
        for (int i = 0; i < listMonsterDistance.length; i++) {
            // Starts at the largest int so any measured distance replaces it.
            listMonsterDistance[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < hpEffectList.size(); i++) {
            
            TextLabel vih = (TextLabel) hpEffectList.elementAt(i);
            vih.width = 0;
            vih.height = 0;
        }

        // A negative id drops the menu and always runs the default script.
        if (activeMenuId >= 0) {

          
            enemyNearby = existEnemyNearby();
           
            if (enemyNearby) {
                readInstructions(ctFile);
            } else {
                readInstructions("/b.ms");
            }
        } else {
            menu = null;
            
            readInstructions("/b.ms");
      
        
        }

        mapVisible = true;
        getVariable("st");
        // curT keeps its previous value when no item matches the player's classId.
        for (int i = 0; i < itemList.size(); i++) {
            ItemData item = (ItemData) itemList.elementAt(i);
            if (item.id == enSpriteList[0].classId) {
                curT = item.count;
                break;
            }
        }


    }
}
