import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements Runnable {
    static int defaultState = -10;
    private static ScrollMenu mainMenu;
    private static ScrollMenu infoPanel;
    private static ScrollMenu dialogMenu;
    private static ScrollMenu hudPanel;
    private static ScrollMenu helpMenu;
    private static ScrollMenu aboutMenu;
    private static ScrollMenu bannerPanel;
    private static ScrollMenu dialogMenu2;
    private static ListMenu aboutDialog;
    private static ListMenu fontSmall;
    private static ListMenu fontMedium;
    static Vector sprites;
    private static Vector itemSlots;
    private static byte bgmId;
    private static byte mapTileY;
    private static String[] labels;
    private static Image[] spriteImages;
    private static BinaryParser[] animations;
    static byte gameState;
    private static byte returnState;
    static int frameCount;
    static Monster[] players;
    private static String lastMapName;
    private static boolean busy;
    static SpriteAnim activeSprite;
    private static Image background;
    private static int focusIndex;
    private static boolean keyHeld;
    private static int keyCode;
    static int timer;
    private Image bufferImage;
    static byte dirX;
    static byte fieldX;
    static boolean actionEnabled;
    static int pendingGold;
    private int pendingAction2 = -1;
    private static String lastMessage;
    static int cooldown;
    static boolean dialogActive;
    static byte hudMode;
    static boolean optionFlag;
    static byte spriteMode;
    private boolean canPress;
    static int gameMode;
    static char[] charBuffer;
    static int tileWidth;
    static int tileHeight;
    static int cameraX;
    static int cameraY;
    private static int mapCols;
    private static int mapRows;
    private boolean zeroKeyToggled;
    private static boolean inputLocked;
    private int dialogIndex;
    private static SpriteAnim activeTileset;
    private static int sessionId;
    private static int sessionCount;
    private static boolean shaking;
    private static int shakeAmount;
    private ScrollMenu leftRegion;
    private ScrollMenu buyMenu;
    private int mapWidth;
    private int mapHeight;
    private int animCount;
    private boolean animActive;
    private static ListMenu battleTileset;
    private Vector dialogQueue = new Vector();
    private boolean gameSaved = false;

    public final void run() {
        long startTime;
        while(true) {
            try {
                startTime = System.currentTimeMillis();
                if(timer > 0) --timer;

                if(keyHeld) {
                    int key = keyCode;
                    switch(gameState) {
                        case -1:
                            if(key == '\u0005' || key == '\u0006' || key == '\u0007' || key == '5') {
                                if(GameCanvas.fixedLayout) {
                                    switch(key) {
                                        case '\u0006':
                                            busy = false;
                                            break;
                                        case '\u0007':
                                            busy = true;
                                    }
                                } else {
                                    switch(key) {
                                        case '\u0006':
                                            busy = true;
                                            break;
                                        case '\u0007':
                                            busy = false;
                                    }
                                }

                                gameState = '$';
                                playMusic("/g+.mid");
                            }
                            break;
                        case 1:
                            if(mainMenu != null && this.canPress) {
                                if(key == 3 || key == 4) {
                                    break;
                                }
                                if(!mainMenu.handleKey(key)) {
                                    if(!this.canPress) {
                                        this.canPress = !this.canPress;
                                    }
                                    break;
                                }
                            }

                            this.canPress = true;
                            break;
                        case 2:
                            switch(key) {
                                case '\u0005':
                                case '5':
                                    if(!inputLocked) {
                                        if(focusIndex >= 0) {
                                            Monster mon = (Monster)sprites.elementAt(focusIndex);
                                            if(mon.category == 3 && mon.soundName != null && !mon.soundName.equals("") && !mon.soundName.equals("-")) {
                                                String scriptFile = "/" + mon.soundName + ".ms";
                                                if(itemSlots.size() == 0) {
                                                    this.loadScript(scriptFile);
                                                }
                                            }

                                            if(mon.category == 4) {
                                                this.openChest(mon);
                                            }
                                        } else if(actionEnabled && this.pendingAction2 == -1 && (players[0].state == 7 || players[0].state == 0 || players[0].state == 1)) {
                                            cooldown = 5;
                                            pendingGold = 0;
                                            this.pendingAction2 = 1;
                                        } else if(itemSlots.size() == 0) {
                                            if(players[0].state != 8) {
                                                this.handleMenuAction(0);
                                            } else if(players[0].subState == 0 && players[0].stateTimer > 3) {
                                                ++players[0].subState;
                                                players[0].stateTimer = 0;
                                                players[0].damageBurst = 0;
                                            }
                                        }
                                    }
                                    break;
                                case '\u0006':
                                    this.showMainMenu2();
                                    break;
                                case '0':
                                    this.zeroKeyToggled = !this.zeroKeyToggled;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if(infoPanel != null && !infoPanel.handleKey(key)) {
                                gameState = infoPanel.scrollStep;
                                infoPanel = null;
                            }
                            break;
                        case 6:
                            if(aboutDialog != null && !aboutDialog.handleKey(key)) {
                                gameState = aboutDialog.nextState;
                                aboutDialog = null;
                            }
                            break;
                        case 7:
                            switch(key) {
                                case '\u0005':
                                case '5':
                                    if(busy = !busy) {
                                        if(lastMessage.equals("")) {
                                            setMessage("/b1.mid");
                                        } else {
                                            setMessage(lastMessage);
                                        }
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
                            if(activeTileset != null) {
                                switch(key) {
                                    case '\u0001':
                                    case '2':
                                        --this.dialogIndex;
                                        if(this.dialogIndex < 0) {
                                            this.dialogIndex = activeTileset.sequences.length - 1;
                                        }

                                        setVariable("wr", this.dialogIndex + 1);
                                        break;
                                    case '\u0002':
                                    case '8':
                                        ++this.dialogIndex;
                                        if(this.dialogIndex > activeTileset.sequences.length - 1) {
                                            this.dialogIndex = 0;
                                        }

                                        setVariable("wr", this.dialogIndex + 1);
                                        break;
                                    case '\u0005':
                                    case '\u0006':
                                    case '5':
                                        activeTileset = null;
                                        resetLevel();
                                        gameMode = 0;
                                        break;
                                    case '\u0007':
                                        setVariable("wr", 0);
                                        gameMode = 0;
                                        gameState = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 14:
                            if(hudPanel != null && !hudPanel.handleKey(key)) {
                                gameState = hudPanel.scrollStep;
                                hudPanel = null;
                            }
                            break;
                        case 15:
                            if(key == '\u0007') {
                                this.gameSaved = true;
                            }
                            break;
                        case 17:
                            if(fontSmall != null && !fontSmall.handleKey(key)) {
                                gameState = fontSmall.nextState;
                                fontSmall = null;
                            }
                            break;
                        case 18:
                            if(helpMenu != null && !helpMenu.handleKey(key)) {
                                activeSprite = null;
                                background = null;
                                gameState = helpMenu.scrollStep;
                                helpMenu = null;
                            }
                            break;
                        case 19:
                            if(aboutMenu != null && !aboutMenu.handleKey(key)) {
                                gameState = aboutMenu.scrollStep;
                                aboutMenu = null;
                            }
                            break;
                        case 20:
                            if(this.buyMenu != null && !this.buyMenu.handleKey(key)) {
                                gameState = this.buyMenu.scrollStep;
                                this.buyMenu = null;
                            }
                            break;
                        case 21:
                            if(this.leftRegion != null && !this.leftRegion.handleKey(key)) {
                                gameState = this.leftRegion.scrollStep;
                                this.leftRegion = null;
                            }
                            break;
                        case 22:
                            if(battleTileset != null) {
                                if(!battleTileset.handleKey(key)) {
                                    gameState = battleTileset.nextState;
                                    battleTileset = null;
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

                                    gameState = battleTileset.nextState;
                                    battleTileset = null;
                                }
                            }
                            break;
                        case 29:
                            gameState = (byte)defaultState;
                            break;
                        case 30:
                            if(!((ScrollMenu)null).handleKey(key)) {
                                gameState = ((ScrollMenu)null).scrollStep;
                                dialogMenu = null;
                            }
                            break;
                        case 31:
                            if(fontMedium == null) {
                                if((key != '\u0001' && key != '2') || bannerPanel.selectedIndex != 0) {
                                    if(!bannerPanel.handleKey(key)) {
                                        gameState = bannerPanel.scrollStep;
                                        bannerPanel = null;
                                    }
                                    break;
                                }

                                gameState = bannerPanel.scrollStep;
                                bannerPanel = null;
                                break;
                            }

                            if(fontMedium.handleKey(key) && !isFlagItem(key)) {
                                break;
                            }

                            fontMedium = null;
                            break;
                        case 32:
                            if(!dialogMenu2.handleKey(key)) {
                            }
                            break;
                        case 33:
                            if(key == '\u0006') {
                                if(AppConfig.isDevice("D508") || AppConfig.isDevice("D608")) {
                                    GameMidlet.instance.exit();
                                    break;
                                }

                                gameState = 35;
                                if(this.bufferImage == null) {
                                    this.bufferImage = createImage("/logo/logo8.png");
                                }
                            }

                            if(key == '\u0007') {
                                gameState = 1;
                                this.bufferImage = null;
                            }
                            break;
                        case 34:
                            if(key == '\u0006') {
                                openUrl();
                                GameMidlet.instance.exit();
                                break;
                            }

                            if(key == '\u0007') {
                                gameState = 1;
                            }
                            break;
                        case 35:
                            if(key == '\u0006') {
                                openUrl();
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
                                this.reset();
                            }

                            if(key == '\u0007') {
                                gameState = returnState;
                            }
                            break;
                        default:
                            break;
                    }

                    keyHeld = false;
                }

                ++frameCount;
                switch(gameState) {
                    case 2:
                        // screen shake: alternate the vertical offset until the count runs out
                        if(shaking) {
                            if(sessionId % 2 == 0) {
                                cameraY += shakeAmount;
                            } else {
                                cameraY -= shakeAmount;
                            }

                            if(++sessionId > sessionCount && sessionId % 2 == 0) {
                                shakeAmount = 0;
                                shaking = false;
                                sessionCount = sessionId = 0;
                            }
                        }

                        for(int cur = 0; cur < sprites.size(); ++cur) {
                            SpriteAnim spr;
                            Monster mon;
                            if((spr = (SpriteAnim)sprites.elementAt(cur)) != null && (mon = (Monster)spr).idleTimer > 0) {
                                --mon.idleTimer;
                                if(mon.reward != -1) {
                                    mon.moveDir = (byte)mon.reward;
                                }

                                if(mon.monsterType == 0) {
                                    mon.moveDir = mon.turnAround();
                                    this.tryMove(mon, mon.moveDir, true);
                                } else {
                                    mon.moveX += mon.dashStepY;
                                    mon.moveY += mon.dashStepX;
                                    mon.moveEndX += mon.dashStepY;
                                    mon.moveEndY += mon.dashStepX;
                                }

                                if(mon.idleTimer <= 0 && !mon.flipped) {
                                    mon.moveSpeed = mon.baseSpeed;
                                    gameMode = 0;
                                }
                            }
                        }

                        this.scrollView();
                        // move the camera step by step toward its target
                        if(this.animActive) {
                            resetInput();
                            int targetX = this.mapWidth;
                            int targetY = this.mapHeight;
                            boolean movedUp = true;
                            boolean movedDown = true;
                            boolean movedRight = true;
                            boolean movedLeft = true;
                            if(cameraX + this.animCount < targetX) {
                                this.moveCameraBy(this.animCount, 0);
                            } else {
                                movedRight = false;
                            }

                            if(cameraX - this.animCount > targetX) {
                                this.moveCameraBy(-this.animCount, 0);
                            } else {
                                movedLeft = false;
                            }

                            if(cameraY + this.animCount < targetY) {
                                this.moveCameraBy(0, this.animCount);
                            } else {
                                movedDown = false;
                            }

                            if(cameraY - this.animCount > targetY) {
                                this.moveCameraBy(0, -this.animCount);
                            } else {
                                movedUp = false;
                            }

                            if(!movedRight && !movedLeft && !movedUp && !movedDown) {
                                this.animActive = false;
                                gameMode = 0;
                            }
                        }

                        if(this.dialogQueue.size() == 0 && itemSlots.size() == 0 && gameState == 2) {
                            Monster mon = players[0];
                            if(mon.state >= 2 && mon.state != 11 && mon.state != 9) {
                                if(mon.state != 10) {
                                }
                            } else if(mon.state != 9 || !GameCanvas.keyLocked && !GameCanvas.flipped) {
                                if(GameCanvas.active) {
                                    mon.moveDir = 1;
                                    this.tryMove(mon, mon.moveDir, true);
                                }

                                if(GameCanvas.dirty) {
                                    mon.moveDir = 0;
                                    this.tryMove(mon, mon.moveDir, true);
                                }

                                if(GameCanvas.keyLocked) {
                                    mon.moveDir = 3;
                                    this.tryMove(mon, mon.moveDir, true);
                                }

                                if(GameCanvas.flipped) {
                                    mon.moveDir = 2;
                                    this.tryMove(mon, mon.moveDir, true);
                                }

                                // when blocked, slide sideways around the corner of the obstacle
                                if(GameCanvas.active || GameCanvas.dirty || GameCanvas.keyLocked || GameCanvas.flipped) {
                                    int dir2 = -1;
                                    if(!this.canMove(mon, mon.moveDir)) {
                                        int col = mon.moveEndX / tileWidth;
                                        int row = mon.moveEndY / tileHeight;
                                        if(col >= mapRows) {
                                            col = mapRows - 1;
                                        }

                                        if(row >= mapCols) {
                                            row = mapCols - 1;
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
                                                    if(mon.moveEndX % tileWidth < tileWidth / 2) {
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
                                                    if(mon.moveEndX % tileWidth < tileWidth / 2) {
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
                                                    if(mon.moveEndY % tileHeight <= tileHeight / 2) {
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
                                                    if(mon.moveEndY % tileHeight <= tileHeight / 2) {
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
                            players[0].stateTimer = 0;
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

}
