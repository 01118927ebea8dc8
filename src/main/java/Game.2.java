import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends BaseCanvas implements Runnable {
    static int pendingState = -10;
    private static ScrollMenu mainMenu;
    private static ScrollMenu leftMenu;
    private static ScrollMenu topMenu;
    private static ScrollMenu aboutMenu;
    private static ScrollMenu infoPanel;
    private static ScrollMenu dialogMenu2;
    private static ListMenu optionList;
    private static ListMenu rivalsList;
    private static Image dialogImage;          // 标题画面图片
    static Vector sprites;                     // 动态精灵
    private static Vector loadQueue;
    private static Vector loadedList;
    private static byte menuIndex;
    private static byte menuMode;
    private static String[] menuItems;
    private static Image[] iconImages;
    static byte gameState;
    private static byte returnState;
    static int frameCount;
    static Monster[] players;
    private static String currentMap;
    private static int mapLoadTimer;           // 地图提示信息条时间
    private static String bgmName;
    private static String pendingMapPath;
    private static boolean musicOn;
    private static SpriteAnim dialogSprite;
    static SpriteAnim activeSprite;
    private static Image[] introSlides;        // 介绍图片
    static int tickCount;
    private Image bufferImage;
    static byte direction;
    static byte stepX;
    static byte stepY;
    static int pendingGold;
    private static int reviveTimer;
    int coinScore;
    private static int assignmentPageIndex;
    static boolean bossActive;
    private static int overlayTimer;
    static boolean hudActive;
    static int cooldown;
    static boolean paused;
    static boolean flashing;
    static byte landingFlash;                  // 闪屏剩余次数
    private boolean showMenu;
    private int loadStage;
    private int introIndex;
    private int slideSpeed;
    private int previousLockedDirection = 99;  // 等级上限
    static int gameMode;
    private int loadPercent;
    static int scrollSpeed;
    static int viewportX;
    static int viewportY;
    static boolean gameWon;
    private int returnTimer;
    private static boolean dialogAction;
    private static boolean[] dialogueId;
    private int cgSequence;
    private static SpriteAnim cgSprite;
    private int counterCt;
    private int counterCu;
    private SpriteAnim currentDialog;
    private int backgroundColor = -1;
    private int inputLocked;
    private ScrollMenu toolsMenu;
    private int loadIndex = -1;
    private int[] keyMap = {0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59,
            61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78};
    private static ListMenu extraList;
    private boolean boxOpen;
    private int boxValue;
    private String dialogText;
    private boolean guiActive;
    private boolean gameSaved;
    private int guiIndex = 0;
    private int guiTimer = 0;
    private boolean gameOver;

    public final void paint(Graphics g) {

        g.setFont(font);

        // When inputLocked is 1, the screen is not cleared, and the gameplay and title drawing is
        // skipped.
        if (inputLocked != 1) {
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
                if (introSlides[introIndex] != null) {
                    g.drawImage(introSlides[introIndex], (screenWidth - introSlides[introIndex].getWidth()) / 2,
                            (screenHeight - introSlides[introIndex].getHeight()) / 2, 0);
                }

                if (gameState == 0) {
                    slideSpeed++;
                    // One slide lasts 20 frames. The menu opens after length*20 frames, e.g. 100
                    // frames for 5 slides.
                    if (slideSpeed % 20 == 0)// 每20帧换一张图
                    {
                        introIndex++;
                    }
                    if (slideSpeed >= introSlides.length * 20) {// 全部播放完后进入主菜单
                        showMainMenu();
                    }
                }
            }
            break;

            case 1: // 主菜单
                if (inputLocked != 1) {
                    if (dialogImage != null) {
                        g.drawImage(dialogImage, (screenWidth - dialogImage.getWidth()) / 2, (screenHeight - dialogImage
                                .getHeight()) / 2, 0);
                    }

                    // The break leaves the switch at once, so the key prompt is neither drawn nor
                    // advanced under the menu.
                    if (mainMenu != null && showMenu) {
                        mainMenu.paint(g);
                        break;
                    }
                    String s = "请按任意键!";

                    // The prompt has 6 characters, so it shows while loadStage is 0 to 9. It is
                    // hidden for 10 to 12 and restarts when the counter reaches 13. The character
                    // whose index equals loadStage is raised by half a font height, so a bump runs
                    // along the text.
                    if (loadStage < (s.length() << 1) - 2) {
                        for (int i = 0; i < s.length(); i++) {
                            if (loadStage == i) {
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
                        loadStage++;
                    if (loadStage > s.length() << 1) {
                        loadStage = 0;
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
                if (inputLocked != 1) {
                    final Graphics _g = g;
                    if (flashing) {
                        // The color alternates with the parity of landingFlash, which counts down
                        // one step per frame until flashing stops.
                        if (landingFlash % 2 == 0) {
                            _g.setColor(0);
                            _g.fillRect(0, 0, screenWidth, screenHeight);
                        } else {
                            _g.setColor(0xffffff);
                            _g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        landingFlash--;
                        if (landingFlash <= 0)
                            flashing = false;
                    }
                    // 更新精灵并移除已失效的
                    for (int i = 0; i < sprites.size(); i++) {
                        Monster sprite = (Monster) (sprites.elementAt(i));
                        if (sprite != null) {
                            // A nonzero movementSpeed or animationStep is a delay in frames. The
                            // sprite updates once when its counter passes the delay, then the
                            // delay is cleared. Only sprites with both at 0 update every frame.
                            if (sprite.movementSpeed != 0 || sprite.animationStep != 0) {
                                if (sprite.movementSpeed != 0) {
                                    sprite.movementStepCounter++;
                                }
                                if (sprite.movementStepCounter > sprite.movementSpeed) {
                                    sprite.movementStepCounter = 0;
                                    sprite.movementSpeed = 0;
                                    sprite.update();
                                }
                                if (sprite.animationStep != 0) {
                                    sprite.rotationFrameCounter++;
                                }
                                if (sprite.rotationFrameCounter > sprite.animationStep) {
                                    sprite.rotationFrameCounter = 0;
                                    sprite.animationStep = 0;
                                    sprite.update();
                                }
                            } else {
                                sprite.update();
                            }
                            if (sprite.isRemoved) {
                                // The i-- keeps the element that shifts into slot i from being
                                // skipped. Removal is checked after this frame's update.
                                sprites.removeElementAt( i-- );
                            }
                        }
                    }
                    drawElements(_g);
                    // 根据Y坐标排序精灵绘制顺序
                    int[] posIds = new int[ sprites.size() ];       // Y坐标
                    int[] drawOrder = new int[ sprites.size() ];	// 屏幕范围内的精灵序号

                    int idx = 0;
                    for( int i = 0; i < sprites.size(); i++ )
                    {
                        Monster sprite = (Monster)( sprites.elementAt( i ) );
                        // 只处理在屏幕范围附近的精灵
                        if( ( sprite.extentX + sprite.frameWidth + 40 > Math.abs( viewportX ) )
                                && ( sprite.extentY + sprite.frameHeight + 80 > Math.abs( viewportY ) )
                                && ( sprite.extentX < Math.abs( viewportX ) + screenWidth + 40 )
                                && ( sprite.extentY < Math.abs( viewportY ) + screenHeight + 80 ) )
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
                            if (sprite.anchorX == -1) {
                                sprite.paint(_g);
                            }

                        }
                    }
                    for( int i = idx - 1; i >= 0; i-- )
                    {
                        if( drawOrder[ i ] < sprites.size() )
                        {
                            Monster sprite = (Monster) (sprites.elementAt( drawOrder[i] ) );
                            if (sprite.anchorX == 0) {
                                sprite.paint(_g);
                            }

                        }
                    }

                    for( int i = idx - 1; i >= 0; i-- )
                    {
                        if( drawOrder[ i ] < sprites.size() )
                        {
                            Monster sprite = (Monster) (sprites.elementAt( drawOrder[i] ) );
                            if (sprite.anchorX == 1) {
                                sprite.paint(_g);
                            }

                        }
                    }

                    int font_count = 0;
                    // 主角头顶的对话标记动画
                    if (dialogAction && dialogSprite != null) {
                        dialogSprite.setSequence(0);
                        dialogSprite.drawCurrent(_g, players[0].readData(), players[0].readShort( )- players[0].frameHeight + 10);
                        dialogSprite.advance();

                        for (int i = 0; i < dialogueId.length; i++) {
                            // The count builds up across the loop, so the marker turns off once at
                            // least length-1 entries are false.
                            if (!dialogueId[i]) {
                                ++font_count;
                            }
                            if (font_count == this.dialogueId.length - 1) {
                                dialogAction = false;
                            }
                        }
                    }

                    // 浮空字符串
                    drawFloatTexts(_g);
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

                    checkItemPickup();

                    Graphics g2 = _g;
                    // -1 means no fill. Any other value covers everything painted so far this
                    // frame.
                    if (backgroundColor != -1) {
                        g2.setColor(backgroundColor);
                        g2.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    drawBackground(g2);

                    drawDialog(g2);

                    drawHud(g2);

                    if (topMenu != null) {
                        topMenu.paint(g2);
                    }

                    if (dialogMenu2 != null) {
                        dialogMenu2.paint(g2);
                    }

                    if (aboutMenu != null) {
                        aboutMenu.paint(g2);
                    }
                    if (toolsMenu != null)
                        toolsMenu.paint(g2);
                    // The map name banner counts down one frame per paint. It sits at the top
                    // right, as wide as the name plus two CJK widths and two font heights tall.
                    if (mapLoadTimer > 0) {
                        mapLoadTimer--;
                        final int dw = stringWidth(currentMap)
                                + (cjkWidth << 1);
                        final int dh = fontHeight << 1;
                        drawPanel(g2, screenWidth - dw, 0, dw, dh);

                        g2.setColor(0xff00ff);
                        g2.drawString(currentMap, screenWidth - dw + cjkWidth,
                                fontHeight / 2, 0);
                    }

                    if (gameWon) {
                        returnTimer++;
                        String str = "可以返回城镇!";
                        // The notice is hidden on every fifth frame, so it blinks.
                        if ((frameCount % 5 != 0)) {
                            drawOutlinedText(g2, str,
                                    (screenWidth - stringWidth(str)) / 2,
                                    screenHeight / 2, 0x1a1a39, 0x4aefff);
                        }
                        if (ready && returnTimer > 10) {
                            // Cleared before anything else, so the reward and revive below run
                            // only once per win.
                            gameWon = false; // 防止再次进入
                            // coinScore moves into loot, and then it is zeroed.
                            players[0].loot += coinScore;
                            activeSprite = null;
                            coinScore = 0;
                            // A dead hero comes back with 1 health, 1 power and state 0.
                            if (players[0].health <= 0) { // 死亡时恢复最低状态
                                reviveTimer = 0;
                                players[0].health = 1;
                                players[0].power = 1;
                                players[0].state = 0;
                            }
                            if (pendingMapPath != null) {

                                loadScript(pendingMapPath);
                            }
                            pendingGold = 0;
                            pendingMapPath = null;
                            bgmName = null;
                        }
                    }

                    if (cooldown > 0)
                        cooldown--;

                }
                break;

            case 4:
                if (leftMenu != null) {
                    leftMenu.paint(g);
                }
                break;
            case 5: // 加载界面
            {
                g.setColor(0x0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                int barWidth = 0;
                if (loadedList != null && loadQueue.size() > 0) {
                    // The last queue index is the default, and loadIndex overrides it unless it is
                    // -1.
                    int current = loadQueue.size() - 1;
                    if (loadIndex != -1) {
                        current = loadIndex;
                    }
                    drawPercent(g, loadPercent, current, "加载中:");
                }
            }
            break;
            case 6:
                optionList.paint(g);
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
                if (cgSprite != null) {
                    cgSprite.setSequence(cgSequence);
                    cgSprite.drawCurrent(g, cgSprite.drawX, cgSprite.drawY);
                }
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Loading starts on the second frame of this state. One black frame with a 0% bar
                // is shown before loadScreen runs.
                if (counterCu == 1) {
                    gameState = 5;
                    loadScreen(counterCt);
                }
                counterCu++;
                drawPercent(g, 0, 100, "加载中:");
                break;
            case 15: { // 滚动文字界面
                Graphics g2 = g;

                g2.setColor(0x0);
                g2.fillRect(0, 0, screenWidth, screenHeight);
                if (gameOver) {
                    gameState = returnState;
                    gameMode = 0;
                }
                final String strMessage = dialogText;
                final int messageWidth = screenWidth - (cjkWidth * 3);

                // The panel opens by 3 per frame until guiIndex passes 2*fontHeight. While the
                // panel is open, text scrolls up 2 pixels per frame. Once the scroll passes the
                // panel height plus all lines, gameSaved makes the panel close by 3 per frame.
                final String[] messageLines = wrapText(strMessage, messageWidth, '\n');
                if (guiActive) {
                    guiTimer += 2;
                    if (gameSaved) {
                        guiIndex = guiIndex - 3;
                        if (guiIndex < 0) {
                            // gameOver only takes effect on the next frame, at the top of this
                            // case, which returns to returnState.
                            gameOver = true;
                            guiActive = false;
                        }
                    } else {
                        guiIndex = guiIndex + 3;
                    }

                    int startY = (screenHeight >> 1) - guiIndex - 20;
                    g2.setColor(0xffffff);

                    g2.fillRect(-1, startY, screenWidth + 2, guiIndex * 3);
                    g2.setClip(0, startY + 3, screenWidth, guiIndex * 3 - 5);
                    if (guiIndex > (fontHeight << 1)) {
                        guiIndex = (fontHeight << 1);

                        g2.setColor(0xffff00);

                        for (int i = 0; i < messageLines.length; i++) {
                            int dw = font.stringWidth(messageLines[i]);
                            drawOutlinedText(g2, messageLines[i], (screenWidth - dw) >> 1,

                                    startY + (guiIndex << 2) - fontHeight
                                            + (fontHeight + 2) * i - guiTimer, 0xfcece3,
                                    0x510654);
                        }

                        // With fontHeight 12 and 4 lines, the threshold is 24*3 + 14*4 = 128, so
                        // guiTimer reaches it 64 frames after the panel opens.
                        if (guiTimer >= guiIndex * 3
                                + (fontHeight + 2) * messageLines.length) {
                            gameSaved = true;
                        }
                    }

                }

                // Restores the full clip so that overlays drawn after the switch are not cut to
                // the text panel.
                g2.setClip(0, 0, screenWidth, screenHeight);

                if (!gameOver) { // 跳过
                    g2.drawString("跳过", screenWidth - (cjkWidth + 2 << 1), screenHeight - fontHeight
                            - (fontHeight / 2), 0);

                }

            }
            break;
            case 17:
                if (rivalsList != null) {
                    rivalsList.paint(g);
                }
                break;
            case 22:
                if (extraList != null) {
                    extraList.paint(g);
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
                if (bufferImage == null) {

                    bufferImage = createImage("/logo/logo8.png");
                } else {
                    g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2,
                            (screenHeight - bufferImage.getHeight()) / 2, 0);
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
                SoftKeyPainter.drawPage(g, 0);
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
        drawOverlay(g);
        drawNotice(g);

        if (currentDialog != null) {
            currentDialog.drawCurrent(g, screenWidth / 2, screenHeight / 2);
        }

        if (bossActive) {
            overlayTimer++;
            // The overlay clears on the 101st frame after bossActive is set.
            if (overlayTimer > 100) {
                overlayTimer = 0;
                bossActive = false;
            }
        }

        processTextQueue();

        if (boxOpen) {
            if (boxValue > 0) {

                boxValue--;
                // When the countdown ends, the box closes, gameMode returns to 0, and the text
                // queue runs again in the same frame.
                if (boxValue <= 0) {
                    boxOpen = false;
                    boxValue = 0;
                    gameMode = 0;
                    processTextQueue();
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
    private int collideSprite(Monster sprite) {
        // The return value is 13*(lvl*lvl+5)-20: level 1 needs 58 and level 10 needs 1345.
        int lvl = sprite.cooldown;
        // At or above the cap, the level is clamped and loot is cleared. This also ends the loop
        // in levelUp, because loot 0 cannot reach a positive cost.
        if (sprite.cooldown >= previousLockedDirection) {
            sprite.cooldown = previousLockedDirection;
            sprite.loot = 0;
            return 13 * (lvl * lvl + 5) - 20;
        }

        return 13 * (lvl * lvl + 5) - 20;
    }

    private void catchUpLevels(Monster m, int targetLevel) {
        int me = 0;
        for (int level = Math.abs(me); ((Monster)null).cooldown < level;) {
            ((Monster)null).loot += collideSprite(null);
            levelUp(null, false);
        }
    }

    private void levelUp(Monster sprite, boolean rein) {
        // The condition calls collideSprite, which can change the sprite at the cap. Each pass
        // spends the cost of the current level before the level rises, so one large loot gain can
        // grant several levels.
        while (sprite.loot >= collideSprite(sprite)) {
            // This check comes before the subtraction, so loot is never spent on a level beyond
            // the cap.
            if (sprite.cooldown >= previousLockedDirection) {
                sprite.cooldown = previousLockedDirection;
                return;
            }

            sprite.loot -= collideSprite(sprite);
            sprite.maxHealth += 25;
            sprite.homeRange += 10;
            sprite.attack+= 15;
            sprite.defense += 10;
            // Health and power are refilled to the new maximums on every level gained.
            sprite.health = sprite.maxHealth;
            sprite.power = sprite.homeRange;

            sprite.cooldown++;
            assignmentPageIndex += 3;

        }
    }

    /**
     * A linear scan of keyMap, with no ordering assumed.
     */
    private boolean containsId(int id) {
        int len = keyMap.length;
        for (int i = 0; i < len; i++) {
            if (id == keyMap[i]) {
                return true;
            }
        }
        return false;
    }
}
