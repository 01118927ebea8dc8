import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements Runnable {
    private static String[] strings;

    // ── 菜单 ──
    private static ScrollMenu mainMenu;
    private static ScrollMenu pauseInfoMenu;
    private static ScrollMenu pauseMenu;
    private static ScrollMenu pauseSideMenu;
    private static ScrollMenu skillMenu;
    private static ScrollMenu extraMenu;
    private static ScrollMenu itemActionMenu;
    private static ScrollMenu shopMenu;
    private static ScrollMenu sellMenu;
    private static ScrollMenu questMenu;
    private static ScrollMenu choiceMenu;

    // ── 文本窗口 ──
    private static ListMenu aboutDialog;
    private static ListMenu helpDialog;
    private static ListMenu questDialog;
    private static ListMenu infoDialog;

    static Vector actors;
    private static Vector effects;
    private static Vector inventory;

    // ── 游戏状态 ──
    static byte gameState;
    private static byte upmainMenu;
    static int frameCount;
    static Actor[] party;
    private static String returnMapTitle;
    private static String returnMap;
    private int earnedMoney;
    static SpriteAnim menuSprite;
    private static SpriteAnim armSprite;
    private static Image indexImage;
    private static Image propImage;
    static int stateDelay;
    static byte stageIndex;
    static byte stageStep;
    static int sceneCounter;
    private static int money;
    static int weaponStyle;
    private static int[] skillLevels;
    private static int skillPoints;
    private int selectedSkill;
    private static Image menuImage;
    private static Image mapImage;
    private static Image hudImage;
    static int menuCounter;
    static boolean sceneFlag;
    private Image sceneImage;
    private int startMode;
    private int startStep;

    // ── 天气粒子: {x, y, 速度} ──
    private Vector particles = new Vector();
    private int weatherType;
    private int weatherStyle;

    // ── 震屏 ──
    private static int shakeTimer;
    private static int shakeAmplitude;
    private static boolean shaking;
    private static int shakeDuration;

    // ── 转场 ──
    private int transitionOffset;
    private int transitionSpeed;
    private int transitionMode;
    private int stripSize = 15;

    private ScrollMenu sellConfirmMenu;
    private ScrollMenu buyConfirmMenu;
    private static Vector shopItems;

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
                stateDelay = 5;
            }
            if (choice.equals("\u5f00\u59cb\u6e38\u620f")) {
                startStep = 0;
                gameState = 11;
                startMode = -1;
                stateDelay = 5;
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
                // upmainMenu remembers which state opened the settings page.
                upmainMenu = gameState;
                gameState = 7;
            }
            if (choice.equals("\u9000\u51fa\u6e38\u620f")) {
                gameState = 33;
            }
            if (choice.equals("\u66f4\u591a\u6e38\u620f")) {
                // shutdown runs before exit; an exception from either is ignored and the method
                // returns.
                try {
                    shutdown();
                    GameMidlet.instance.exit();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            return;
        }
        if (menu.equals(choiceMenu)) {
            // The chosen index is stored as the script variable "menuid"; the menu is then closed
            // and menuCounter reset.
            setVariable("menuid", selectedIndex);
            gameState = choiceMenu.returnState;
            choiceMenu = null;
            menuCounter = 0;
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
            if (money < item.price) {
                addSmallMsg("\u91d1\u94b1\u4e0d\u8db3!", 20);
                gameState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            money -= item.price;
            addItem(item.id);
            addSmallMsg(new StringBuffer().append("\u5df2\u6dfb\u52a0:").append(item.name).toString(), 30);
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
            // equals(null) never holds, so this branch is never taken
            if (menu.equals(null)) {
                switch (selectedIndex) {
                    case 0:
                        {
                            int skill = selectedSkill - 1;
                            if (skillPoints >= 10) {
                                skillPoints -= 10;
                                skillLevels[skill]++;
                                return;
                            }
                            addSmallMsg("\u9700\u898110\u4e2a\u6280\u80fd\u70b9", 30);
                            return;
                        }
                    case 1:
                        gameState = ((ScrollMenu) null).returnState;
                        skillMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menu.equals(null)) {
                String command = ((ScrollMenu) null).items[((ScrollMenu) null).selectedIndex];
                TextCommand.instance.run(command);
                return;
            }
            if (menu.equals(itemActionMenu)) {
                switch (selectedIndex) {
                    case 0:
                        {
                            // ── 使用 / 装备 ──
                            ItemData item = itemActionMenu.attachedItem;
                            // Types 0 and 1 restore: flat amounts first, then a percentage of the
                            // maximum, then a cap at the maximum. With maxHp 200 and hpPercent 25
                            // that adds 50, truncated by integer division.
                            if (item.type <= 1) {
                                party[0].hp += item.hpRestore;
                                party[0].mp += item.mpRestore;
                                party[0].hp += party[0].maxHp * item.hpPercent / 100;
                                party[0].mp += party[0].maxMp * item.mpPercent / 100;
                                if (party[0].hp > party[0].maxHp) {
                                    party[0].hp = party[0].maxHp;
                                }
                                if (party[0].mp > party[0].maxMp) {
                                    party[0].mp = party[0].maxMp;
                                }
                            } else {
                                // weaponId 0 means nothing is equipped. Otherwise the old weapon
                                // goes back to the inventory and its bonuses are subtracted before
                                // the new ones are added, so bonuses never stack.
                                if (party[0].weaponId == 0) {
                                    party[0].weaponId = item.id;
                                    applyEquipment(0, item.id, 0);
                                } else {
                                    addItem(party[0].weaponId);
                                    applyEquipment(0, party[0].weaponId, -1);
                                    party[0].weaponId = item.id;
                                    applyEquipment(0, item.id, 0);
                                }
                                weaponStyle = item.style;
                            }
                            if (itemActionMenu != null) {
                                if (itemActionMenu.attachedItem.type == 0) {
                                    addSmallMsg(new StringBuffer().append(party[0].name).append("\u4f7f\u7528:")
                                            .append(itemActionMenu.attachedItem.name).toString(), 30);
                                } else if (itemActionMenu.attachedItem.type >= 1
                                        && itemActionMenu.attachedItem.type <= 5) {
                                    addSmallMsg(new StringBuffer().append(party[0].name).append("\u88c5\u5907:")
                                            .append(itemActionMenu.attachedItem.name).toString(), 30);
                                }
                            }
                            // attachedItem is read here, before itemActionMenu is cleared on the
                            // next line.
                            removeItem(itemActionMenu.attachedItem);
                            itemActionMenu = null;
                            return;
                        }
                    case 1:
                        // ── 卖掉 ──
                        removeItem(itemActionMenu.attachedItem);
                        // The full item price goes to earnedMoney, not money.
                        earnedMoney += itemActionMenu.attachedItem.price;
                        itemActionMenu = null;
                        addSmallMsg("\u5df2\u5356\u51fa", 20);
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
            if (menu.equals(null)) {
                ItemData item = (ItemData) inventory.elementAt(selectedIndex);
                String[] options = {"\u4f7f\u7528", "\u5356\u6389", "\u53d6\u6d88"};
                FrameOffset frame = menuSprite.getFrame(43 + ((ScrollMenu) null).selectedIndex);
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
                int questId = Quest.catalog.indexOf(title);
                Quest quest = new Quest(questId);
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
                questDialog = new ListMenu(quest.title, text, x, y, width, height);
                return;
            }
            if (menu.equals(null)) {
                switch (selectedIndex) {
                    case 1:
                        return;
                    case 2:
                        if (indexImage == null) {
                            indexImage = loadImage("/index.png");
                        }
                        upmainMenu = gameState;
                        gameState = 12;
                        return;
                    case 3:
                        // The quest list opens only when at least one quest is active; otherwise
                        // the selection does nothing.
                        if (Quest.active.size() > 0) {
                            String[] titles = Quest.activeTitles();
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
                        pauseInfoMenu = null;
                        return;
                    case 1:
                        {
                            // Returning needs a stored return map. It is cleared after loading, so
                            // it can be used only once.
                            if (returnMap != null) {
                                gameState = 2;
                                pauseMenu = null;
                                pauseSideMenu = null;
                                pauseInfoMenu = null;
                                loadScene(returnMap);
                                sceneFlag = false;
                                sceneCounter = 0;
                                returnMap = null;
                                returnMapTitle = null;
                                return;
                            }
                            addSmallMsg("\u65e0\u6cd5\u8fd4\u56de", 30);
                            return;
                        }
                    case 2:
                        // Saving is refused while a return map is pending.
                        if (returnMap == null) {
                            saveGame();
                            addSmallMsg("\u4fdd\u5b58\u5b8c\u6bd5!", 10);
                            gameState = 2;
                            pauseMenu = null;
                            pauseSideMenu = null;
                            pauseInfoMenu = null;
                            return;
                        }
                        addSmallMsg("\u65e0\u6cd5\u4fdd\u5b58!", 10);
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
                        upmainMenu = gameState;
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
        if (menuSprite != null) {
            menuSprite = null;
        }
        pauseMenu = null;
        questDialog = null;
        infoDialog = null;
        extraMenu = null;
        pauseInfoMenu = null;
        mapImage = null;
        hudImage = null;
        menuImage = null;
        sceneImage = null;
        clearTextEffects();
        clearMapData();
        actors.removeAllElements();
        effects.removeAllElements();
        party[0] = null;
        // Freeing memory comes last, after every reference above has been dropped, so those
        // objects can be reclaimed.
        freeMemory();
    }

    // ── 半价卖出一件物品并刷新出售列表 ──
    private void sellItem(int itemId) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData item;
            // Each call sells a single unit at half price with integer division, so a price of 15
            // pays 7, credited to earnedMoney rather than money.
            if ((item = (ItemData) inventory.elementAt(i)).id == itemId && item.count > 0) {
                item.count--;
                earnedMoney += item.price / 2;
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
                                .append(" $").append(entry.price / 2).toString();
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
            addSmallMsg("\u5df2\u65e0\u4efb\u4f55\u7269\u54c1!", 20);
        }
    }

    // ── 下雪效果 ──
    private void drawWeather(Graphics graphics) {
        if (weatherType == 1) {
            switch (weatherStyle) {
                case 0:
                    {
                        int x = random(-20, GameCanvas.screenWidth - 20);
                        int speed = random(2, 10);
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

    public static void startShake(int amplitude, int duration) {
        // A shake already running is not restarted or extended; negative arguments are raised to
        // zero and the timer restarts.
        if (shaking) {
            return;
        }
        if (duration < 0) {
            duration = 0;
        }
        if (amplitude < 0) {
            amplitude = 0;
        }
        shakeDuration = duration;
        shaking = true;
        shakeTimer = 0;
        if (shakeAmplitude % 2 == 0) {
            shakeAmplitude = amplitude;
            return;
        }
        shakeAmplitude = amplitude + 1;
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
            party[actorIndex].attack += item.attackBonus;
            party[actorIndex].defense += item.defenseBonus;
            party[actorIndex].agility += item.agilityBonus;
            return;
        }
        party[actorIndex].attack -= item.attackBonus;
        party[actorIndex].defense -= item.defenseBonus;
        party[actorIndex].agility -= item.agilityBonus;
    }

    private void openSellMenu() {
        // Labels show half the price, matching what sellItem pays; with an empty inventory only a
        // message appears and the state stays.
        if (inventory.size() > 0) {
            String[] labels = new String[inventory.size()];
            for (int i = 0; i < inventory.size(); i++) {
                ItemData item = (ItemData) inventory.elementAt(i);
                labels[i] = new StringBuffer().append(item.name).append(" x").append(item.count).append(" $")
                        .append(item.price / 2).toString();
            }
            (sellMenu = new ScrollMenu(0, 0, null, labels, 4)).returnState = gameState;
            gameState = 19;
            return;
        }
        addSmallMsg("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1!", 20);
    }

    // ── 商店: 物品编号以 '+' 分隔 ──
    private static void openShop(String itemList) {
        // A null list leaves the state unchanged. Sprites and images are loaded only the first
        // time and reused.
        if (itemList == null) {
            return;
        }
        if (menuSprite == null) {
            menuSprite = new SpriteAnim("/gameMenu.png", "/gameMenu.act", 1);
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
        String[] ids = split(itemList, 9999, '+');
        String[] labels = new String[ids.length];
        // Items from an earlier shop are cleared so the indices match the new labels.
        shopItems.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            int itemId = parseNumber(ids[i]);
            ItemData item = new ItemData(itemId);
            shopItems.addElement(item);
            labels[i] = item.name;
            labels[i] = new StringBuffer().append(labels[i]).append(" $").append(item.price).toString();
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
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            // Every actor in state 0 or 1 is frozen into state 2, not only the target, with its
            // state and action saved first; actors already in state 2 keep their earlier saved
            // values.
            if (actor.state == 0 || actor.state == 1) {
                actor.savedState = actor.state;
                actor.savedAction = actor.action;
                actor.state = 2;
            }
            // Mode 0 sets the action on every actor of type target; any other mode sets it only on
            // the actor at index target.
            if (mode == 0) {
                if (actor.typeId == target) {
                    actor.action = (byte) action;
                }
            } else if (i == target) {
                actor.action = (byte) action;
            }
        }
    }
}
