import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements Runnable {
    private static SpriteAnim MISSILE_SPRITE;
    static Vector sprites;
    private static Vector itemSlots;
    private static byte bgmId;
    private static byte mapTileY;
    private static String[] labels;
    private static Image[] spriteImages;
    static Monster[] players;
    private static int[] bestDistances;
    static int timer;
    private static boolean busy2;
    static byte hudMode;
    static boolean dialogActive;
    static int hudSlotsMin;
    static int hudSlotsMax;
    static int chtIdx;
    static boolean pinkMode;
    static byte pendingDir;
    static byte dirX;
    static int gameMode;
    private int textMaxWidth = 80;
    static char[] charBuffer;
    private static int[] glyphMap;
    static int tileWidth;
    static int tileHeight;
    static int cameraX;
    static int cameraY;
    private static int mapCols;
    private static int mapRows;
    private boolean busy;

    private static final int TILE_MONSTER = 1;
    private static final int AI_IDLE         = 0;
    private static final int AI_WALK         = 1;
    private static final int AI_POST_ATTACK0 = 2;

    private void updateActors() {
        if(gameMode == 1 || itemSlots.size() > 0 || busy2) {
            return;
        }
        Monster monster;
        // Index 0 of sprites is never driven here. Any state that is 2 to 6, 14 or 20 also skips
        // the AI.
        for(int i=1; i < sprites.size(); i++) {
            monster = (Monster)sprites.elementAt(i);
            if(monster != null && monster.category == TILE_MONSTER && monster.active && monster.state != 14 && (monster.state < 2 || monster.state > 6) && monster.state != 20) {
                // pick a new behaviour every chaseRange ticks
                if(monster.bounceCount % monster.chaseRange == 0) {
                    // chaseRange must be nonzero before the first tick, because the modulo above
                    // divides by it. After the reset and the increment below, the next roll comes
                    // chaseRange ticks later.
                    monster.chaseRange = randomRange(5, 40);
                    monster.summonCount = randomRange(0, 19);
                    monster.bounceCount = 0;
                }
                monster.bounceCount++;
                if(monster.state == AI_IDLE || monster.state == AI_WALK) {
                    // pursuitTimer only takes the new roll while idle or walking. A monster in
                    // another state keeps its previous behaviour. Values with no case below leave
                    // it with only the facing update.
                    monster.pursuitTimer = monster.summonCount;
                }
                if(monster.x < players[0].x) {
                    monster.facing = (byte)2;
                } else {
                    monster.facing = (byte)3;
                }
                switch(monster.pursuitTimer) {
                    default:
                        break;
                    case 0:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        attackOrChase(monster);
                        break;
                    case 1:
                        if(rectsOverlap(monster.x-50, monster.y-50, 100, 50, players[0].x-25, players[0].y-50, 50, 50)) {
                            monster.state = AI_IDLE;
                        } else {
                            monster.state = AI_WALK;
                            checkSpriteBounds(monster);
                        }
                        // textMaxWidth, 80 unless changed, is used here as a horizontal distance
                        // threshold to the player.
                        if(monster.x - players[0].x > textMaxWidth) {
                            monster.moveIfFree(2, monster.moveSpeed+1);
                        }
                        break;
                    case 2:
                        monster.state = AI_WALK;
                        if(monster.x < players[0].x) {
                            monster.computeBounds(2);
                        }
                        if(monster.x > players[0].x) {
                            monster.computeBounds(3);
                        }
                        if(monster.y <= players[0].y) {
                            monster.computeBounds(0);
                        }
                        if(monster.y > players[0].y) {
                            monster.computeBounds(1);
                        }
                        if(monster.x - players[0].x > textMaxWidth) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        // At exactly textMaxWidth neither move runs.
                        if(monster.x - players[0].x < textMaxWidth) {
                            monster.moveIfFree(3, monster.moveSpeed + 1);
                        }
                        break;
                    case 3:
                        monster.state = AI_WALK;
                        if(monster.y <= players[0].y) {
                            monster.computeBounds(0);
                        }
                        if(monster.y > players[0].y) {
                            monster.computeBounds(1);
                        }
                        if(monster.x - players[0].x > textMaxWidth) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        if(monster.x - players[0].x < textMaxWidth) {
                            monster.moveIfFree(3, monster.moveSpeed + 1);
                        }
                        break;
                    case 4:
                        monster.state = AI_WALK;
                        if(monster.x < players[0].x) {
                            monster.computeBounds(2);
                        }
                        if(monster.x > players[0].x) {
                            monster.computeBounds(3);
                        }
                        if(monster.x < players[0].x) {
                            monster.computeBounds(2);
                        }
                        if(monster.x > players[0].x) {
                            monster.computeBounds(3);
                        }
                        if(monster.x - players[0].x > textMaxWidth/2) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        if(monster.x - players[0].x < textMaxWidth/2) {
                            monster.moveIfFree(3, monster.moveSpeed + 1);
                        }
                        if(monster.y <= players[0].y) {
                            monster.computeBounds(0);
                        }
                        if(monster.y > players[0].y) {
                            monster.computeBounds(1);
                        }
                        break;
                    case 5:
                        monster.state = AI_WALK;
                        if(rectsOverlap(monster.x-40, monster.y-40, 80, 40, players[0].x-20, players[0].y-40, 40, 40)) {
                          if(rectsOverlap(monster.x-80, monster.y-80, 160, 80, players[0].x-40, players[0].y-80, 80, 80)) {
                            if(monster.x < players[0].x) {
                             monster.computeBounds(2);
                            }
                            if(monster.x > players[0].x) {
                             monster.computeBounds(3);
                            }
                            if(monster.x < players[0].x) {
                             monster.computeBounds(2);
                            }

                            if(monster.x > players[0].x) {
                             monster.computeBounds(3);
                            }
                          }
                        } else  {
                          // too far away: back off from the player
                          if(monster.x < players[0].x) {
                            monster.computeBounds(3);
                          }
                          if(monster.x > players[0].x) {
                            monster.computeBounds(2);
                          }
                          if(monster.y <= players[0].y) {
                            monster.computeBounds(1);
                          }
                          if(monster.y > players[0].y) {
                            monster.computeBounds(0);
                          }
                        }
                        if(monster.x - players[0].x > textMaxWidth) {
                            monster.moveIfFree(2, monster.moveSpeed + 1);
                        }
                        break;
                    case 6:
                    case 7:
                        attackPlayer(monster);
                        break;
                    case 8:
                        faceX(monster, players[0].x);
                        monster.state = AI_IDLE;
                        // reach drops by 2 on every tick this case runs, with no lower bound here.
                        monster.reach -= 2;
                        break;
                    case 12:
                    case 13:
                        attackPlayer(monster);
                        break;
                    case 10:
                        animateSprite(monster);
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

    private static void checkSpriteBounds(Monster monster) {
        // Only idle or walking monsters are steered. The directions match the back-off branch of
        // case 5 on both axes, while facing is turned toward the player.
        if(monster.state == AI_IDLE || monster.state == AI_WALK) {
            monster.state = AI_WALK;
            if(monster.x < players[0].x) {
                monster.computeBounds(3);
                monster.facing = (byte)2;
            }

            if(monster.y > players[0].y) {
                monster.computeBounds(0);
            }

            if(monster.x > players[0].x) {
                monster.computeBounds(2);
                monster.facing = (byte)3;
            }

            if(monster.y <= players[0].y) {
                monster.computeBounds(1);
            }
        }
    }

    private void attackOrChase(Monster monster) {
        if(monster.state < AI_POST_ATTACK0) {
            if(!rectsOverlap(monster.x-20,monster.y-20,40,20, players[0].x-10,players[0].y-20,20,10)) {
                animateSprite(monster);
            } else if(randomRange(0,10) < 4) {
                return;
            }
        }
    }

    private void attackPlayer(Monster monster) {
    if(rectsOverlap(monster.x-50,monster.y-20,50,50, players[0].x-10,players[0].y-20,20,10)) {
        if(monster.state == AI_IDLE || monster.state == AI_WALK) {
            setState(monster, 17);
            monster.stunCount = 10;
        }
    } else {
        checkSpriteBounds(monster);
    }
}

private void setState(Monster monster, int s) {
    // Re-entering the current state is ignored, so frameIndex is not reset every tick while an
    // attack repeats.
    if(monster.state == s) {
        return;
    }
        faceX(monster, players[0].x);
        monster.frameIndex = 0;
        monster.state = (byte)s;
}

private void animateSprite(Monster monster) {
    monster.state = AI_WALK;
    if(monster.x > players[0].x) {
        // Within 10+frameWidth pixels horizontally, control passes to the approach logic. Outside
        // that distance, animTick 1 marks a committed wander leg of lastX ticks (15 to 30), during
        // which facing and spawnDelay are not re-rolled.
        if(monster.x > players[0].x + (10+monster.frameWidth)) {
            if(monster.animTick == 0) {
                monster.facing = (byte)3;
                monster.spawnDelay = randomRange(0,4);
                monster.animTick = 1;
                monster.lastX = randomRange(15,30);
            }
        } else {
            handleSpriteInput(monster);
            return;
        }
    } else if(monster.x < players[0].x) {
        if(monster.x < players[0].x - (10+monster.frameWidth)) {
            if(monster.animTick == 0) {
                monster.facing = (byte)2;
                monster.spawnDelay = randomRange(0,4);
                monster.animTick = 1;
                monster.lastX = randomRange(15,30);
            }
        } else {
            handleSpriteInput(monster);
            return;
        }
    }
    if(monster.animTick == 1) {
        monster.lastX--;
        if(monster.lastX <= 0) {
            monster.animTick = 0;
        }
    }
    monster.guardTimer = Monster.reverseDirection(monster.facing);
    if(canMove(monster, monster.guardTimer)) {
        monster.computeBounds(monster.guardTimer);
    }
    byte reversed = Monster.reverseDirection(monster.spawnDelay);
    if(canMove(monster, reversed) && monster.canMove(reversed, monster.moveSpeed)) {
        monster.nudge(monster.spawnDelay, monster.moveSpeed);
    }
    if(monster.targetX == monster.x && monster.targetY == monster.y) {
        monster.state = AI_IDLE;
    }
}

private void handleSpriteInput(Monster monster) {
    faceX(monster, players[0].x);
    switch(monster.animFrame) {
    case 0:
        // choose a spot beside the player to move to
        monster.moveCounterX = players[0].x + (10+monster.frameWidth);
        if(players[0].state >= 7) {
            if(players[0].mirrored == 0) {
                monster.moveCounterX = players[0].x - (10+monster.frameWidth);
            }
        } else if(randomRange(0,100) > 50) {
            monster.moveCounterX = players[0].x - (10+monster.frameWidth);
        }
        if(monster.x > monster.moveCounterX) {
            monster.guardTimer = 2;
        } else {
            monster.guardTimer = 3;
        }
        // This is the horizontal distance at planning time. Case 1 caps the step with it so the
        // monster does not overshoot.
        monster.hitFlashTimer = Math.abs(monster.x - monster.moveCounterX);
        if(Math.abs(monster.y - players[0].y) > 2) {
            monster.moveCounterY = players[0].y;
            if(monster.y > monster.moveCounterY) {
                monster.spawnDelay = 0;
            } else {
                monster.spawnDelay = 1;
            }
            monster.rageLevel = Math.abs(monster.y - monster.moveCounterY);
        } else {
            // -1 marks no vertical travel when already within 2 pixels. In that case moveCounterY
            // keeps its previous value.
            monster.spawnDelay = -1;
        }
        monster.animFrame = 1;
        monster.lastY = randomRange(30,38);
        monster.idleFrames = randomRange(5,25);
        break;
    case 1:
        // While the player is closer than 8 pixels horizontally or more than 5 vertically, lastY
        // drops by 7 per tick. It replans only if that still holds once lastY runs out; otherwise
        // it stays in this phase.
        monster.lastY--;
        if(Math.abs(monster.x - players[0].x) < 8 || Math.abs(monster.y - players[0].y) > 5) {
            monster.lastY-=6;
            monster.spawnTick = 0;
        }
        if(monster.lastY <= 0) {
            if(Math.abs(monster.x - players[0].x) < 8 || Math.abs(monster.y - players[0].y) > 5) {
                monster.animFrame = 0;
            }
        }
        if(Math.abs(monster.x - monster.moveCounterX) > 5) {
            if(monster.hitFlashTimer < monster.moveSpeed) {
                // The speed is lowered for this one step and restored from baseSpeed right after.
                monster.moveSpeed = (byte)monster.hitFlashTimer;
            }
            monster.computeBounds(monster.guardTimer);
            monster.moveSpeed = monster.baseSpeed;
        }
        if(Math.abs(monster.y - monster.moveCounterY) > 5) {
            int step = monster.moveSpeed;
            if(monster.rageLevel < monster.moveSpeed) {
                step = monster.rageLevel;
            }
            if(canMove(monster, Monster.reverseDirection(monster.spawnDelay))) {
                monster.nudge(monster.spawnDelay, step);
            }
        }
        break;
    case 2:
        monster.lastY--;
        if(canMove(monster, Monster.reverseDirection(monster.spawnDelay))) {
            monster.nudge(monster.spawnDelay, monster.moveSpeed);
        } else {
            // A blocked wander direction is reversed instead of stopping the leg.
            monster.spawnDelay = Monster.reverseDirection(monster.spawnDelay);
        }
        if(monster.lastY <= 0) {
            monster.animFrame = 0;
        }
        break;
    }
    // On reaching its target the monster idles. While approaching, and only if the player's state
    // is below 7, it counts idleFrames (5 to 25) idle ticks before switching to a wander of 10 to
    // 25 ticks.
    if(monster.targetX == monster.x && monster.targetY == monster.y) {
        monster.state = AI_IDLE;
        if(players[0].state >= 7) {
            return;
        }
        if(monster.animFrame == 1) {
            monster.spawnTick++;
            if(monster.spawnTick >= monster.idleFrames) {
                monster.spawnTick = 0;
                monster.animFrame = 2;
                monster.lastY = randomRange(10,25);
                monster.spawnDelay = randomRange(0,4);
            }
        }
    }
}

private static void faceX(Monster monster, int x) {
    // Category 0 never turns. Equal x leaves facing unchanged.
    if(monster.category == 0) {
        return;
    }
    if(monster.x > x) {
        monster.facing = (byte)3;
    }
    if(monster.x < x) {
        monster.facing = (byte)2;
    }
}

private void moveCameraBy(int dx, int dy) {
    cameraX += dx;
    cameraY += dy;
    // The player's screen position shifts with the camera so it stays aligned with the map.
    players[0].drawX += dx;
    players[0].drawY += dy;
}

    private static void clearInput() {
        waitForRelease = false;
        keyLocked = false;
        dirty = false;
        active = false;
    }

    static boolean isAnyInputActive() {
        // This is true if any one of the four flags that clearInput resets is set.
        if(!active && !dirty && !waitForRelease && !keyLocked) {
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
                canScroll = cameraY <= screenHeight - (mapCols * tileHeight) + (speed = monster.moveSpeed) ? 0 : (byte)1;
                break;

            case 1:
                canScroll = cameraY + (speed = monster.moveSpeed) > 0 ? 0 : (byte)1;
                break;

            case 2:
                canScroll = cameraX <= screenWidth - (mapRows * tileWidth) + (speed = monster.moveSpeed) ? 0 : (byte)1;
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
                    Monster sprite = monster;

                    // The camera moves opposite to the world position and drawX/drawY are
                    // untouched, so the sprite keeps its screen spot while the map scrolls under
                    // it.
                    switch(direction) {
                    case 0:
                        speed = sprite.moveSpeed;
                        cameraY = cameraY -= speed;
                        sprite.y += speed;
                        break;

                    case 1:
                        speed = sprite.moveSpeed;
                        cameraY = cameraY += speed;
                        sprite.y -= speed;
                        break;

                    case 2:
                        speed = sprite.moveSpeed;
                        cameraX = cameraX -= speed;
                        sprite.x += speed;
                        break;

                    case 3:
                        speed = sprite.moveSpeed;
                        cameraX = cameraX += speed;
                        sprite.x -= speed;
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
    public static String splitAndAppend(String str, char delim,  String newStr) {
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
            // A charBuffer[0] followed by a digit has that digit turned into charBuffer[2], so
            // stripMarkers removes it with the marker. The lookahead reads chars[i + 1], so
            // charBuffer[0] must not be the last character.
            if((chars[i] == charBuffer[0] || chars[i] == charBuffer[1])
            && chars[i] == charBuffer[0] &&
               (dig = ((int)chars[i + 1] - 48)) >= 0 && dig <= 9) {
                chars[i + 1] = charBuffer[2];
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
        // charBuffer[2] is included in this loop, which removes the digits converted by
        // normalizeMarkers.
        for(int i = 0; i < charBuffer.length; i++) {
            msg = splitAndAppend(msg, charBuffer[i], "");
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
            if(chr[i] == charBuffer[0] || chr[i] == charBuffer[1]) {
                int frame = -1;
                int digit;
                if(chr[i] == charBuffer[0] && (digit = ((int)chr[i + 1] - 48)) >= 0 && digit <= 9) {
                    frame = digit;
                    chr[i + 1] = charBuffer[2];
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
                int first[] = (int[])(int[])vec.elementAt(k);
                int last[] = (int[])(int[])vec.elementAt(k+1);
                int add = 0;
                if(first[1] >= 0 && first[1] <= 9) {
                    add = 1;
                    digitCount++;
                }
                // Each earlier pair removed two marker characters and possibly one digit, so
                // subtracting k and digitCount converts a raw position into a position in the
                // stripped text. For "aM3bcNd", with M as charBuffer[0] and N as charBuffer[1],
                // the first pair gives start 1 and end 3, so "b" and "c" of "abcd" get
                // glyphMap[3].
                int start = first[0] - k - digitCount + add;
                int end = start + (last[0] - first[0] - 1) - add;
                for(int j = start; j < end; j++) {
                    if(first[1] >= 0) {
                        indexes[j] = glyphMap[first[1]];
                    } else {
                        indexes[j] = glyphMap[0];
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

    private static void toggleFlag(int index, int flag) {
    if(index < 0 || index >= bestDistances.length  * 30) {
        return;
    }
    
    // There are 30 flags per int. Index 65 is bit 5 of bestDistances[2].
    int normalized = index % 30;
    int k3 = index / 30;

    // only clears a bit that is set
    if(getBit(index) != 0) {
        bestDistances[k3] = bestDistances[k3] ^ (1 << normalized);
      }
}

    /**
     * This returns the masked bit value, not 0/1; bit 5 gives 32. Out of range it returns -1,
     * which is also nonzero, so callers testing != 0 must check the range first, as toggleFlag
     * does.
     */
    private static int getBit(int index) { 
        if(index < 0 || index >= bestDistances.length  * 30) {
            return -1;
        }
        int j = index % 30;
        int i = index / 30;
        return bestDistances[i] & (1 << j);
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
}
