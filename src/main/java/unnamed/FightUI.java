/*
 * Runs the player's side of a battle menu: a five-entry command wheel (mode 210), an item list, a
 * skill list and a buy panel (modes 201 to 203), and target picking (mode 211). handleKey sends
 * each key to the handler for the current mode, and render draws that mode. Choices are pushed
 * onto actionStack as {state, command, slot} triples, so key 18 can step back and return a used
 * item. A pick flows through castSkill, chooseTarget and useItem, which commits the target, moves
 * to the next living team unit and returns to the wheel. Images are static and loaded once, so
 * every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightUI {

    private BattleScene owner = null;
    private FightManager fightManager = null;
    private Inventory inventory = null;
    private Item list[] = null;
    /**
     * Current UI state code, read by both handleKey and render. Any value other than 201, 202,
     * 203, 210 or 211 (such as the 0 set by reset) makes render show only the current unit's info,
     * and handleKey then reacts only to the undo key.
     */
    private int mode = 0x0;
    /**
     * Static and created by the first enterState(210), so later instances reuse the same wheel
     * sprite; its frame always mirrors selection.
     */
    private static AnimatedLogo menuSprite = null;
    private int selection = 0;
    private int panelWidth, panelHeight;
    private int panelX, panelY;
    /**
     * Units of type 2 from fightManager; they become the target pool for wheel entry 0 and for
     * skill kinds 1 and 4.
     */
    public Role reserveRoles[] = null;
    private FightMenu actionMenu = null;

    private static EffectSprite handCursor = null;
    private EffectSprite moneyButton = null;

    /**
     * Read once by chooseTarget on its automatic-target path: when set, it writes -2 into the
     * role's args[1] and clears itself.
     */
    public boolean pendingReset = false;
    /**
     * Undo history of int[]{state, command, slot}; null until the first push, and reset sets it
     * back to null.
     */
    private Vector actionStack = null;
    /**
     * Holds unit price, count and total for the three rows of drawItemPanel.
     */
    private int values[] = null;
    private int itemCount = 0;
    private static Image actionIcons[] = null;
    /**
     * True while the buy-quantity panel is open; handleKey then routes keys to handleItemKey and
     * key 18 closes the panel instead of undoing.
     */
    private boolean itemMode = false;

    /**
     * Index into activeRoles of the unit under the hand cursor.
     */
    public int activeIndex = 0;

    /**
     * Array the cursor walks; it is either teamRoles or reserveRoles, and enterState resets it to
     * teamRoles.
     */
    private Role activeRoles[];
    private Role teamRoles[];

    /**
     * Takes the team (type 1) and reserve (type 2) units from the owner's fightManager;
     * teamRoles[0] becomes currentRole, so type 1 needs at least one unit.
     */
    public FightUI(BattleScene owner, int startMode) {
        this.owner = owner;
        this.fightManager = owner.fightManager;
        this.inventory = owner.canvas.inventory;
        this.teamRoles = fightManager.getUnitsByType(1);
        this.reserveRoles = fightManager.getUnitsByType(2);
        currentRole = teamRoles[0];
        activeRoles = teamRoles;
        if (numberImage == null)
            numberImage = GameUtil.loadImage("/res/ui/num4.png");
    }

    /**
     * Loads images, switches mode, clamps a negative activeIndex to 0 and points the cursor back
     * at the team. index matters only for 210, as the first wheel frame.
     */
    public final void enterState(int newMode, int index) {
        loadFightImages();
        mode = newMode;
        if (activeIndex < 0)
            activeIndex = 0;
        activeRoles = teamRoles;
        switch (mode) {
        case 201:
            list = null;
            list = inventory.getAllItems();
            setupMenu(0);
            break;
        case 202:
            list = null;
            list = currentRole.stats.getItems();
            setupMenu(102);
            // Set after setupMenu because setupMenu builds a new FightMenu, which would drop an
            // earlier value.
            actionMenu.hero = currentRole.stats;
            break;
        case 203:
            initPanel();
            break;
        case 210:
            if (menuSprite == null)
                menuSprite = new AnimatedLogo("/res/fight/menuSelect.sprite",
                        "/res/fight/menuSelect.png");
            // Centres the sprite on a 240x320 screen; >> binds looser than -, so this is (240 -
            // width) >> 1, e.g. width 100 gives x 70.
            menuSprite.setPosition(
                    240 - menuSprite.getWidth() >> 1,
                    320 - menuSprite.getHeight() >> 1);
            menuSprite.setFrame(index);
            // Overrides the frame from index with the unit's stored action when that action is 0
            // or more.
            refreshSelection();
            break;
        }
    }

    private Role currentRole = null;

    /**
     * Each image is loaded only while its static field is still null, so repeat calls cost little.
     */
    private final void loadFightImages() {
        if (iconFront == null)
            iconFront = GameUtil
                    .loadImage("/res/ui/grade.png");

        if (numFrames == null) {
            numFrames = GameUtil
                    .loadImage("/res/ui/gradeNumUI.png");

        }
        if (nameAndTeam == null) {
            nameAndTeam = GameUtil
                    .loadImage("/res/ui/roleProperty/roleName.png");
        }
        if (hpGbarFrame == null) {
            // Entries 0 and 1 feed the HP bar and entries 2 and 3 the MP bar in drawRoleInfo.
            hpGbarFrame = new Image[] {
                    GameUtil
                            .loadImage("/res/ui/blood_green_d.png"),
                    GameUtil
                            .loadImage("/res/ui/blood_green.png"),
                    GameUtil.loadImage("/res/ui/blood.png"),
                    GameUtil
                            .loadImage("/res/ui/blood_blue.png") };
        }

        if (backHpGbar == null) {
            backHpGbar = GameUtil
                    .loadImage("/res/ui/blood_greenF.png");
        }

        if (hpGbarFram == null) {
            hpGbarFram = GameUtil
                    .loadImage("/res/ui/blood_frame.png");
        }

        if (numberImage == null)
            numberImage = GameUtil.loadImage("/res/ui/num4.png");

        if (iconsBg == null) {
            iconsBg = GameUtil.loadImage("/res/ui/cao.png");
        }

        // Number of icon slots drawRoleInfo lays out; it stays 0 until this method has run once.
        backIconCount = 6;

        if (buffsBg == null)
            buffsBg = GameUtil.loadImage("/res/ui/buff.png");
        if (dircFram == null)
            dircFram = GameUtil.loadImage("/res/ui/dirctionBuff.png");
        if (dircBbg == null)
            dircBbg = GameUtil.loadImage("/res/ui/dirctionBuff.png");

        System.out.println("----initRes for fightUI-----------");
    }

    /**
     * Fills the buy list from inventory.getItems(0) and centres a 120x105 panel above a 40 px
     * bottom margin: x = (240-120)>>1 = 60, y = (320-105-40)>>1 = 87.
     */
    private final void initPanel() {
        list = inventory.getItems(0);
        setupMenu(0);
        panelWidth = 120;
        panelHeight = 105;
        if (values == null)
            values = new int[3];
        if (actionIcons == null) {
            // Cells are cut at draw time: [0] into three label cells (one per row), [1] and [3]
            // into halves, and [2] is a digit strip that drawNumber reads with 11 cells.
            actionIcons = new Image[] {
                    GameUtil.loadImage("/res/ui/danwei.png"),
                    GameUtil.loadImage("/res/ui/item.png"),
                    GameUtil.loadImage("/res/ui/num4.png"),
                    GameUtil.loadImage("/res/ui/or.png") };
        }
        panelX = 240 - panelWidth >> 1;
        panelY = 320 - panelHeight - 40 >> 1;
    }

    /**
     * Builds a fresh FightMenu on every call, with fixed bounds 42,55,150,78; xOffset is 0 for
     * item lists and 102 for skills. For 201 and 202 it restores the list position saved on the
     * unit, so a list reopens where it was left. The 203 list gets no restore.
     */
    private final void setupMenu(int xOffset) {
        actionMenu = FightMenu.create(mode);
        actionMenu.setBounds(42, 55, 150, 78);
        actionMenu.setItems(list, xOffset);
        if (currentRole != null) {
            switch (mode) {
            case 201:
                actionMenu.setValues(currentRole.itemMenuIndex, currentRole.itemMenuTop, currentRole.itemMenuCount);
                break;
            case 202:
                actionMenu.setValues(currentRole.skillMenuIndex, currentRole.skillMenuTop, currentRole.skillMenuCount);
                break;
            }
        } else
            System.out.println("无法提取当前的英雄!");
    }

    /**
     * Pops the newest triple, makes its slot active, clears that unit's args, resets its target
     * from targetOf(33) and gives back one of any item it had spent. It then re-enters the saved
     * state with command-200 as wheel frame. For example, {210, 202, 1} makes slot 1 active and
     * calls enterState(210, 2). Entries pushed by confirmSelection give a negative index, which
     * 201 and 202 ignore.
     */
    private final void undoAction() {
        if (actionStack != null && actionStack.size() > 0) {
            int action[] = (int[])actionStack.elementAt(actionStack.size() - 1);
            activeIndex = action[2];
            teamRoles[activeIndex].args = null;
            teamRoles[activeIndex].setTarget(teamRoles[activeIndex].targetOf(33));
            if (teamRoles[activeIndex].usedItem != null) {
                inventory.addItem(teamRoles[activeIndex].usedItem, 1);
                teamRoles[activeIndex].usedItem = null;
            }
            enterState(action[0], action[1] - 200);
            activeIndex = action[2];
            actionStack.removeElementAt(actionStack.size() - 1);
        }
    }

    /**
     * Creates the Vector on first use; both branches append the same triple.
     */
    private final void pushAction(int state, int command, int playerId) {
        if (actionStack == null) {
            actionStack = new Vector(1, 1);
            actionStack.addElement(new int[]{state, command, playerId});
            return;
        }
        actionStack.addElement(new int[]{state, command, playerId});
    }

    /**
     * Key 18 outside itemMode undoes in every mode, before the mode switch runs. The return value
     * is false on every path.
     */
    public final boolean handleKey(int keyState) {
        if (!itemMode && keyState == 18) { 
            undoAction();
            return false;
        }

        switch (mode) {
        case 201:
        case 202:
        case 203:
            if (!itemMode)
                confirmSelection(keyState);
            else
                handleItemKey(keyState);
            break;
        case 210:
            handleMenuKey(keyState);
            break;
        case 211:
            handleRoleKey(keyState);
            break;
        }
        return false;
    }

    // Moves the cursor across the five entries of the command wheel.
    private final void handleMenuKey(int keyIndex) {
        // Key 13 cycles 1, 3, 0 and key 14 runs that ring backwards; key 15 cycles 2, 4, 0 and key
        // 16 runs it backwards. Entries off the ring jump onto it: pressing 13 on entry 2 or 4
        // lands on 1. Keys 17 and 19 apply the highlighted entry.
        int cursor = 0;
        switch (keyIndex) {
        case 13:
            cursor = selection;
            switch (selection) {
            case 0:
            case 2:
            case 4:
                cursor = 1;
                break;
            case 1:
                cursor = 3;
                break;
            case 3:
                cursor = 0;
                break;
            }
            selection = cursor;
            menuSprite.setFrame(selection);
            break;
        case 14:
            cursor = selection;
            switch (selection) {
            case 0:
            case 2:
            case 4:
                cursor = 3;
                break;
            case 1:
                cursor = 0;
                break;
            case 3:
                cursor = 1;
                break;
            }
            selection = cursor;
            menuSprite.setFrame(selection);
            break;
        case 15:
            cursor = selection;
            switch (selection) {
            case 0:
            case 1:
            case 3:
                cursor = 2;
                break;
            case 2:
                cursor = 4;
                break;
            case 4:
                cursor = 0;
                break;
            }
            selection = cursor;
            menuSprite.setFrame(selection);
            break;
        case 16:
            cursor = selection;
            switch (selection) {
            case 0:
            case 1:
            case 3:
                cursor = 4;
                break;
            case 2:
                cursor = 0;
                break;
            case 4:
                cursor = 2;
                break;
            }
            selection = cursor;
            menuSprite.setFrame(selection);
            break;
        case 17:
        case 19:
            applyCommand(selection);
            break;
        }
    }

    /**
     * Key 15 lowers the count but not below 0, and key 16 raises it only while gold covers one
     * more unit; both return early when nothing changes. Keys 17 and 19 buy a positive count, and
     * result codes 0, 1 and 2 each open their own dialog line, while other codes show none. Key 18
     * closes the panel and rebuilds state 203 with a new menu.
     */
    private final void handleItemKey(int keyIndex) {
        switch (keyIndex) {
        case 15:
            if (itemCount > 0)
                itemCount--;
            else
                return;
            break;
        case 16:
            if (canBuy(false, itemCount, (Equip) list[actionMenu.selectedIndex]))
                itemCount++;
            else
                return;
            break;
        case 17:
        case 19:
            if (itemCount > 0) {
                byte result = CombatRules.buy((Equip) list[actionMenu.selectedIndex],
                        itemCount, inventory, 0, 100);
                if (result == 0)
                    owner.startDialogLines(new String[]{"成功购买 "});
                else if (result == 2) {
                    owner.startDialogLines(new String[]{"操作失败！金额不足！"});
                } else if (result == 1) {
                    owner.startDialogLines(new String[]{"操作失败！背包已满！"});
                }
            }
            itemMode = false;
            itemCount = 0;
            break;
        case 18:
            itemMode = false;
            itemCount = 0;
            mode = 203;
            enterState(mode, selection);
            return;
        }
    }

    /**
     * Keys 13 and 14 move the cursor through findNextActive with direction 0 or 1; key 19 commits
     * the unit under the cursor as target through useItem.
     */
    private final void handleRoleKey(int keyIndex) {
        switch (keyIndex) {
        case 13:
            activeIndex = fightManager.findNextActive(activeRoles, activeIndex, 0);
            break;
        case 14:
            activeIndex = fightManager.findNextActive(activeRoles, activeIndex, 1);
            break;
        case 19:
            useItem(activeIndex);
            break;
        }
    }

    /**
     * Prices the selected Equip through CombatRules.calcPrice and fills values with price, count
     * and total, drawing one label and number row for each. The left arrow shows only for a count
     * above 0, and the right arrow only while canBuy allows one more. render calls this with
     * selling false only.
     */
    private final void drawItemPanel(Graphics g, boolean selling) {
        int px = panelX, py = panelY;
        Equip equip = (Equip) list[actionMenu.selectedIndex];
        int basePrice = equip.basePrice;
        int price = CombatRules.calcPrice(basePrice, selling, 0, 100);
        values[0] = price;
        values[1] = itemCount;
        values[2] = CombatRules.multiply(price, itemCount);
        Log.painter.drawPanel(g, px, py, panelWidth, panelHeight);
        GameUtil.drawRegion(g, actionIcons[3],
                px + panelWidth - 5 - actionIcons[3].getWidth() / 2,
                py + panelHeight - 5 - actionIcons[3].getHeight(),
                actionIcons[3].getWidth() / 2, actionIcons[3].getHeight(), 1, 1);
        GameUtil.drawRegion(g, actionIcons[3],
                px + 5, py + panelHeight - 5 - actionIcons[3].getHeight(),
                actionIcons[3].getWidth() / 2, actionIcons[3].getHeight(), 0, 1);
        // Rows start 15 px down, and each row then moves down by its label height plus 5.
        py += 15;
        for (int i = 0; i < 3; i++) {
            GameUtil.drawRegion(g, actionIcons[0], px + 20, py, actionIcons[0].getWidth() / 3, actionIcons[0].getHeight(), i, 1);
            GameUtil.drawNumber(g, actionIcons[2], values[i], px + 30 + actionIcons[0].getWidth() / 3, py + 2, 11);
            py += actionIcons[0].getHeight() + 5;
        }
        if (itemCount > 0)
            GameUtil.drawRegion(g, actionIcons[1], px + panelWidth / 2 - 10 -
                    actionIcons[1].getWidth() / 2, py,
                    actionIcons[1].getWidth() / 2, actionIcons[1].getHeight(), 0, 1);

        // With no count chosen and not even one unit affordable, a red message replaces the count;
        // otherwise drawNumber's returned x places the right arrow after the digits.
        if (!selling && !canBuy(selling, itemCount, equip) && itemCount == 0) {
            g.setColor(0xff0000);
            g.drawString("余额不足！", px + (panelWidth -
                    g.getFont().stringWidth("余额不足！")) / 2, py + 2, 0);
        } else
            px = GameUtil.drawNumber(g, actionIcons[2], itemCount, px + panelWidth / 2, py + 2, 11);
        if (canBuy(selling, itemCount, equip))
            GameUtil.drawRegion(g, actionIcons[1], px + 10, py, actionIcons[1].getWidth() / 2, actionIcons[1].getHeight(), 1, 1);
        drawMoney(g);
    }

    /**
     * Centres the coin sprite plus the gold digits in the panel's bottom row. Digit width is the
     * strip width / 11, so with a 110 px strip, gold 1234 takes 40 px; with a 16 px coin, x = 60 +
     * ((120-40-16-5)>>1) = 89.
     */
    private final void drawMoney(Graphics g) {
        if (moneyButton == null) {
            moneyButton = new EffectSprite(GameUtil.loadImage("/res/ui/money.png"), 2, 0, -1);
            moneyButton.frameDelay = 120;
            moneyButton.start();
        }

        int y = panelY + panelHeight - moneyButton.getHeight() - 5;
        int digitCount = Integer.toString(inventory.gold).length();
        int x = panelX + (panelWidth - digitCount * actionIcons[2].getWidth() / 11 - moneyButton.getWidth() - 5 >> 1);
        moneyButton.setPosition(x, y);
        moneyButton.paint(g);
        GameUtil.drawNumber(g, actionIcons[2], inventory.gold, x + moneyButton.getWidth() + 5,
                y + (moneyButton.getHeight() - actionIcons[2].getHeight()) / 2, 11);
    }

    /**
     * With selling true, this allows counts below the item level. With selling false, it checks
     * whether the gold covers count + 1 units at the current price.
     */
    private final boolean canBuy(boolean selling, int count, Equip equip) {
        if (selling) {
            if (count < equip.level)
                return true;
            else if (count == 0)
                return true;
        } else {
            // Uses the same calcPrice arguments as drawItemPanel, so the arrows and purchases
            // agree with the shown price.
            int price = CombatRules.calcPrice(equip.basePrice, false, 0, 100);
            if (inventory.gold >= CombatRules.multiply(price, count + 1))
                return true;
        }
        return false;
    }

    /**
     * Acts only when the menu's handleKey returns 0 or more. It first saves the menu position onto
     * the unit so setupMenu can restore it.
     */
    private final void confirmSelection(int keyIndex) {
        Item item = null;
        boolean consumable = false;
        Skill skill = null;

        if (actionMenu != null && actionMenu.handleKey(keyIndex) >= 0) {
            int index = actionMenu.selectedIndex;
            switch (mode) {
            case 201:
                currentRole.itemMenuIndex = actionMenu.lastIndex;
                currentRole.itemMenuTop = actionMenu.topRow;
                currentRole.itemMenuCount = actionMenu.savedCount;
                // An item with usable 0 opens a dialog line and nothing is spent; otherwise one is
                // consumed and noted in usedItem, so undo can return it.
                consumable = (item = (Consumable) list[index]).usable != 0;
                if (consumable) {
                    currentRole.usedItem = (Consumable) item;
                    inventory.consume((Consumable) item, 1);
                    pushAction(201, index, currentRole.slot);
                    skill = Inventory.findSkill(((Consumable) item).skillId);
                    // The skill from findSkill gets the item's level and power written into it
                    // before casting.
                    skill.level = ((Consumable) item).skillLevel;
                    skill.power = ((Consumable) item).power;
                    castSkill(skill, skill.level);
                } else
                    owner.startDialogLines(new String[]{"无法在战斗场景使用此物品!"});
                break;
            case 202: {
                currentRole.skillMenuIndex = actionMenu.lastIndex;
                currentRole.skillMenuTop = actionMenu.topRow;
                currentRole.skillMenuCount = actionMenu.savedCount;
                skill = (Skill) list[index];
                // Casting needs MP of at least the skill cost; a short unit gets a dialog line,
                // and nothing is pushed.
                if (skill.cost > currentRole.stats.getMp()) {
                    owner.startDialogLines(new String[]{"灵力值不足！"});
                    return;
                }
                pushAction(202, index, currentRole.slot);
                castSkill((Skill) list[index], 1);
                break;
            }
            case 203:
                itemMode = true;
                break;
            }
        }
    }

    /**
     * Records the skill on the unit as action (0, kind, value) and picks the target pool. Kinds 1
     * and 4 aim at reserveRoles and kinds 2 and 3 at teamRoles; any other kind keeps the current
     * pool.
     */
    private final void castSkill(Skill skill, int level) {
        if (skill != null) {
            currentRole.setAction(0, skill.kind, skill.value);
            switch (skill.kind) {
            case 1:
            case 4:
                activeRoles = reserveRoles;
                break;
            case 2:
            case 3:
                activeRoles = teamRoles;
                break;
            }
            chooseTarget(skill.effect, 2 | Skill.FREEZE, level);
        }
    }

    /**
     * Commits target and hands the history to the unit through recordActions. It reads the top of
     * actionStack, so a push must come first, as in applyCommand and confirmSelection. A top entry
     * from a list state is dropped; a wheel (210) entry stays. A -1 from nextAliveIndex is
     * replaced by 0 without the pending-action jump.
     */
    private final void useItem(int target) {
        if (currentRole != null) {
            currentRole.setTarget(target);
            activeIndex = currentRole.slot;
            currentRole.recordActions(actionStack);
            int action[] = (int[])actionStack.elementAt(actionStack.size() - 1);
            if (action[0] != 210)
                actionStack.removeElement(action);
            activeRoles = teamRoles;
            mode = 210;
            activeIndex = fightManager.nextAliveIndex(teamRoles, activeIndex);
            if (activeIndex != -1)
                advanceIfMatches(210, 0);
            else
                activeIndex = 0;

            refreshSelection();
        } else
            System.out.println("FightUI-itemContor    currenPlayer is null");
    }

    // Either applies the action at once or switches to manual target picking.
    private final void chooseTarget(int targetMode, int gemflag, int skillLevel) {
        // gem keeps the bits of targetMode that are also in gemflag. A value of 0 or 1 (for
        // example targetMode 1) opens manual picking in mode 211. Above 1, the target is set at
        // once: the unit's own slot when every gemflag bit is set, slot 0 otherwise.
        int gem = targetMode & gemflag;

        if (gem > 1) {
            if (gem == gemflag) {
                useItem(currentRole.slot);
            } else {
                useItem(0);
            }

            if (pendingReset) {
                currentRole.args[1] = -2;
                pendingReset = false;
            }
            // args[3] is written after useItem returns, so recordActions inside useItem runs
            // before the level is stored.
            currentRole.args[3] = skillLevel;
        } else {
            activeIndex = 0;
            activeIndex = fightManager.skipDead(activeRoles, activeIndex);
            currentRole.args[3] = skillLevel;
            mode = 211;
        }
    }

    /**
     * In mode 210 each render call also advances the wheel animation by one frame. The default
     * branch shows the current unit only when its state is not 4 and the scene is not paused.
     */
    public final void render(Graphics g) {
        Role role = null;
        switch (mode) {
        case 201:
        case 202:
        case 203:
            drawCursor(g);
            drawActionFrame(g, mode);
            if (itemMode)
                drawItemPanel(g, false);
            break;
        case 210:
            if (menuSprite != null) {
                menuSprite.nextFrame();
                menuSprite.draw(g);
            }
            drawCursor(g);
            break;
        case 211:
            drawCursor(g);
            break;
        default:
            role = fightManager.getCurrentUnit();
            if (role != null && role.state != 4 && !owner.paused)
                drawRoleInfo(g, role);
            break;
        }
    }

    /**
     * The outer frame is 3 px larger on each side than the list (78 px) plus the text area (52
     * px): 150+6 = 156 wide and 130+6 = 136 high.
     */
    private final void drawActionFrame(Graphics g, int actionMode) {
        if (actionMenu != null) {
            Log.painter.drawFrame(g, actionMenu.x - 3, actionMenu.y - 3, 156, 136);
            Log.painter.drawPanel(g, actionMenu.x, actionMenu.y, 150, 78,
                    false, false, true, true);
            actionMenu.render(g);
            actionMenu.drawItems(g, actionMenu.x + 10, actionMenu.y + 78 + 5,
                    150, 52);
            Log.painter.drawPanel(g, actionMenu.x, actionMenu.y + 78, 150, 52,
                    true, true, true, true);
        }
    }

    /**
     * Creates the four-frame hand sprite once for all instances and centres it 5 px above the
     * pointed unit. A unit at x 100, 40 wide, with a 16 px hand puts the hand at x 112. The info
     * strip then shows that unit.
     */
    private final void drawCursor(Graphics g) {
        if (handCursor == null) {
            handCursor = new EffectSprite(GameUtil.loadImage("/res/fight/hand1.png"), 4, 0, -1);
            handCursor.frameDelay = 100;
            handCursor.start();
        }
        int x = activeRoles[activeIndex].getX() +
                (activeRoles[activeIndex].getWidth() - handCursor.getWidth()) / 2;
        handCursor.setPosition(x, activeRoles[activeIndex].getY() - handCursor.getHeight() - 5);
        handCursor.paint(g);
        drawRoleInfo(g, activeRoles[activeIndex]);
    }

    /**
     * Height of the bottom info strip: 60 for side-2 units, 75 otherwise.
     */
    private int backHeight = 75;
    /**
     * Four slots indexed by faceId - 1, so faces 1 to 4 fit.
     */
    private static Image headFace[] = null;
    private static Image nameAndTeam = null;
    private static Image buffsBg = null;
    private static Image dircFram = null;
    private static Image numFrames = null;
    private static Image iconFront = null;
    private static Image backHpGbar = null;
    private static Image dircBbg = null;
    private static Image hpGbarFram = null;
    private static Image hpGbarFrame[] = null;
    private static Image iconsBg = null;
    private int backIconCount = 0;
    /**
     * Frame counter bumped on each drawRoleInfo pass; drawBuffEffect uses it for the marker blink.
     */
    private int count = 0;
    private static Image numberImage = null;

    /**
     * Fills the bottom strip, shows side-2 units by name text and level, and shows other units
     * with portrait, name cell and level. Below those it draws six icon slots, HP and MP bars the
     * width of the slots, and up to six buff icons with direction markers.
     */
    private final void drawRoleInfo(Graphics g, Role role) {
        if (role.side == 2)
            backHeight = 60;
        else
            backHeight = 75;
        Log.painter.fillBackdrop(g, 0, 320 - backHeight, 240, backHeight);
        int iy = 0;
        int s = 0;
        // The icon row sits with its bottom edge 5 px above the screen edge.
        iy = 315 - iconsBg.getHeight();

        switch (role.side) {
        case 2:
            g.setColor(0xc0c0c0);
            g.setFont(GameUtil.font);
            g.drawString(role.stats.name, 90 - (role.stats.name.length() * GameUtil.charWidth) >> 1, 320 - backHeight + (backHeight - 12 - iconFront.getHeight() - GameUtil.lineGap >> 1), 20);
            // Anchor 36 is Graphics.BOTTOM|LEFT and 20 is TOP|LEFT.
            g.drawImage(iconFront, 23, 308, 36);
            GameUtil.drawNumber(g, numFrames, role.stats.getLevel(), 31 + iconFront.getWidth(), 308 - numFrames.getHeight(), 10);
            break;
        default:
            if (headFace == null) {
                headFace = new Image[4];
            }
            if (headFace[role.stats.faceId - 1] == null) {
                Image im = GameUtil.loadImage("/res/npc/head/"
                        + role.stats.faceId + ".png");
                // The portrait is loaded once per face and stored as a mirrored copy (transform 2
                // is Sprite.TRANS_MIRROR).
                headFace[role.stats.faceId - 1] = Image.createImage(im, 0, 0, im.getWidth(), im.getHeight(), 2);
            }
            g.drawImage(headFace[role.stats.faceId - 1], 4, 317, 36);
            // nameAndTeam holds four rows; Tools.toFrame(faceId) picks the row.
            GameUtil.drawRegion(g, nameAndTeam, 84, 264 - nameAndTeam.getHeight() / 4, nameAndTeam.getWidth(), nameAndTeam.getHeight() / 4, Tools.toFrame(role.stats.faceId), 0);
            g.drawImage(iconFront, 89 + nameAndTeam.getWidth(), 264, 36);
            GameUtil.drawNumber(g, numFrames, role.stats.getLevel(), 96 + nameAndTeam.getWidth() + iconFront.getWidth(), 264 - numFrames.getHeight(), 10);
            break;
        }

        // Slots start at x 90, each spaced by its width plus 2 px.
        for (int i = 0; i < backIconCount; i++) {
            g.drawImage(iconsBg, 90 + i * (iconsBg.getWidth() + 2), iy, 20);
        }

        // The bar spans all slots: n widths plus n-1 gaps of 2, e.g. six 20 px slots give 130 px.
        // The HP bar sits above the MP bar.
        GameUtil.drawBar(g, null, hpGbarFrame[0], hpGbarFrame[1], backHpGbar, numberImage, 88, iy - 2 - hpGbarFrame[0].getHeight() - hpGbarFrame[2].getHeight(), backIconCount * iconsBg.getWidth() + (backIconCount - 1) * 2, role.stats.getHp(), role.stats.getMaxHp());
        GameUtil.drawBar(g, null, hpGbarFrame[2], hpGbarFrame[3], hpGbarFram, numberImage, 88, iy - 1 - hpGbarFrame[2].getHeight(), backIconCount * iconsBg.getWidth() + (backIconCount - 1) * 2, role.stats.getMp(), role.stats.getMaxMp());

        // buff icons, newest first
        Vector frames = filterVisible(role.buffs);

        // A unit with no buff list returns here, so count is not advanced on that pass.
        if (frames == null)
            return;

        // The loop runs from the newest buff to the oldest; s is the slot, so the newest takes slot
        // 0 and at most backIconCount are drawn.
        for (int j = frames.size()-1; j>=0; j--) {
            BuffEffect frame = (BuffEffect) frames.elementAt(j);
            if (frame == null)
                continue;
            if (s < backIconCount) {
                // buffsBg is a 16-cell strip; the buff's frame picks the cell, centred inside slot
                // s.
                GameUtil.drawFrame(g, buffsBg, 90 + s * (iconsBg.getWidth() + 2)
                        + (iconsBg.getWidth() - buffsBg.getWidth() / 16) / 2,
                        iy + (iconsBg.getHeight() - buffsBg.getHeight()) / 2,
                        buffsBg.getWidth() / 16, buffsBg.getHeight(), 0,
                        frame.frame,
                        20);
                // Passes slot 0's x; drawBuffEffect adds the slot spacing from index itself.
                drawBuffEffect(g,
                        90 + iconsBg.getWidth() / 2 - 2,
                        iy + iconsBg.getHeight() / 2 - dircFram.getHeight() / 2,
                        frame.type, s, count);
                s++;
            }
        }
        count++;
    }

    /**
     * dircFram holds four cells; the listed types use cells 2 and 3, all others 0 and 1. When
     * count is a multiple of 6 the next cell is shown, e.g. type 5 at count 12 gives cell 3.
     */
    public final void drawBuffEffect(Graphics g, int x, int y, int type, int index, int count) {
        int row = 0;
        switch (type) {
        case 1:
        case 5:
        case 23:
        case 24:
        case 25:
        case 29:
        case 36:
        case 38:
        case 40:
            row = 2;
            break;
        default:
            row = 0;
            break;
        }
        // blink every sixth frame
        if(count % 6 == 0) row += 1;

        // Horizontal offset uses the same slot spacing and centring term as the buff icon, so the
        // marker lines up with its icon.
        GameUtil.drawRegion(g, dircFram, x + index * (iconsBg.getWidth() + 2) + (iconsBg.getWidth() - buffsBg.getWidth() / 16) / 2, y + (iconsBg.getHeight() - buffsBg.getHeight()) / 2, dircFram.getWidth() / 4, dircFram.getHeight(), row, 1);
    }

    /**
     * Copies, in order, the buffs whose frame is not -1. A null list gives null and an empty list
     * an empty Vector. Each element must be a non-null BuffEffect.
     */
    private final Vector filterVisible(Vector frames) {
        if (frames == null)
            return null;
        Vector results = new Vector(1, 1);
        for (int i = 0; i < frames.size(); i++) {
            BuffEffect f = (BuffEffect) frames.elementAt(i);
            if (f.frame != -1)
                results.addElement(f);
        }
        return results;
    }

    /**
     * Disables keys for the call and enables them again on both exits. It stores the wheel entry
     * on the team unit at activeIndex, where refreshSelection later reads it. Entries 0, 1, 2, 3
     * and 5 push a triple; entry 4 does not, so it cannot be undone.
     */
    public final void applyCommand(int command) {
        GameScreen.setKeyEnabled(false);
        currentRole = fightManager.findUnitBy(1, activeIndex);
        currentRole.action = command;

        // menu entries map onto the 200-based state codes
        switch (command += 200) {
        // Targets the reserve units, starting from the first living one, and waits for a pick in
        // mode 211.
        case 200:
            pushAction(mode, command, activeIndex);
            currentRole.setAction(0, 0, 0);
            activeRoles = reserveRoles;
            activeIndex = fightManager.nextAliveIndex(activeRoles, -1);
            mode = 211;
            break;
        case 201:
            pushAction(mode, command, activeIndex);
            enterState(201, 0);
            // Index 1 of the unit's pending actions is checked so a repeated state jumps straight
            // to its recorded slot.
            advanceIfMatches(201, 1);
            break;
        case 202:
            pushAction(mode, command, activeIndex);
            enterState(202, 0);
            advanceIfMatches(202, 1);
            break;
        case 203:
            pushAction(mode, command, activeIndex);
            enterState(203, 0);
            advanceIfMatches(203, 1);
            break;
        case 204:
            // When BattleScene.scriptSource is set, this entry is refused and the turn is kept.
            if (BattleScene.scriptSource != null) {
                owner.startDialogLines(new String[]{"不能逃跑！"});
                GameScreen.setKeyEnabled(true);
                return;
            }
            // GameUtil.rollChance(40) decides; success sets exitAction 3 and failure sets 1.
            if (GameUtil.rollChance(40)) {
                owner.startDialogLines(new String[]{"逃跑成功！"});
                owner.exitAction = 3;
            } else {
                owner.startDialogLines(new String[]{"逃跑失败！"});
                owner.exitAction = 1;
            }
            break;
        case 205:
            pushAction(mode, command, activeIndex);
            // Adds buff 33 (the same id undoAction passes to targetOf) and commits at once with
            // target 0.
            currentRole.addBuff(BattleScene.findBuff(33).createFor(1));
            currentRole.setAction(0, -1, 0);
            useItem(0);
            break;
        }
        GameScreen.setKeyEnabled(true);
    }

    /**
     * Shows the team unit's stored action on the wheel; a negative value shows entry 0.
     */
    private final void refreshSelection() {
        int act = fightManager.findUnitBy(1, activeIndex).action;
        if (act >= 0)
            selection = act;
        else
            selection = 0;
        menuSprite.setFrame(selection);
    }

    /**
     * Clears the current unit's action and target and moves to the next living team unit. Unlike
     * useItem, a -1 result is left as is.
     */
    public final void advanceTurn() {
        currentRole.setAction(0, -1, 0);
        currentRole.setTarget(0);
        activeIndex = fightManager.nextAliveIndex(teamRoles, activeIndex);
    }

    /**
     * Looks at entry index of the active unit's pendingActions; if its state equals mode, the
     * cursor jumps to the slot stored there. The parameter mode hides the field of the same name.
     */
    private final void advanceIfMatches(int mode, int index) {
        if (owner == null)
            return;
        if (teamRoles[activeIndex].pendingActions == null ||
                teamRoles[activeIndex].pendingActions.size() <= index)
            return;

        int action[] = (int[])teamRoles[activeIndex].pendingActions.elementAt(index);
        if (action[0] == mode)
            activeIndex = action[2];
    }

    /**
     * Empties the history and sets mode 0, so render falls to its default branch.
     */
    public final void reset() {
        if (actionStack != null)
            actionStack.removeAllElements();
        actionStack = null;
        activeIndex = 0;
        mode = 0x0;
    }

    /**
     * Drops per-instance arrays; the static images stay loaded for later instances.
     */
    public final void release() {
        actionStack = null;
        activeRoles = null;
        teamRoles = null;
        values = null;
    }
}
