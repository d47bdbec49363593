/*
 * Runs a turn-based fight between side 1 and side 2 units that are kept together in monsters.
 * Units are added per side through loadStage and addMonsters. sortTurnQueue then builds turnQueue
 * with one row per unit, ordered by speed. stepFight is called repeatedly; while game.busy is
 * false it advances turnIndex through that queue, and once a side has no unit outside state 4 it
 * settles victory or defeat. At the end of a queue resetFight opens a new round, and
 * nextAliveIndex walks through hero selection until the enemies get their actions and the queue is
 * sorted again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FightManager {
    public BattleScene game;

    /**
     * All units of both sides in the order they were added; turnQueue rows and side lookups refer
     * back into it.
     */
    public Role[] monsters;

    /**
     * Rows of {side, speed, slot, flagged as 0 or 1}, sorted by speed with the highest first.
     */
    public int[][] turnQueue;

    private int round;

    private Hashtable extraData;

    public int stage;

    private Role[] heroes;

    private Role[] enemies;

    /**
     * Index of the next turnQueue row; stepFight advances it past the acting unit, and
     * getCurrentUnit relies on that.
     */
    public int turnIndex;

    public boolean bossFight;

    public boolean victory;

    public static Template resultUI;

    public FightManager(BattleScene game) {
        this.turnQueue = null;
        this.round = 1;
        this.victory = true;
        this.game = game;
    }

    /**
     * units[0] holds role ids and, for sides other than 1, units[1] holds the matching levels; the
     * old array is copied into a larger one so earlier units keep their indices, and size is where
     * the new ones start.
     */
    public final void addMonsters(byte side, int[][] units) {
        int size;

        if (monsters == null) {
            size = 0;

            monsters = new Role[units[0].length];
        } else {
            Role[] tmp = new Role[monsters.length + units[0].length];

            size = monsters.length;

            System.arraycopy(monsters, 0, tmp, 0, monsters.length);

            monsters = tmp;
        }

        if (side == 1) {
            for (int i = 0; i < units[0].length; i++) {
                // Side 1 units take their stats from Log.roster and stand at sideX[0]; other sides
                // are read from the monster table and stand at sideX[1].
                monsters[size + i] = new Role(game, units[0][i]);

                monsters[size + i].stats = Log.roster.getRole(units[0][i]);

                monsters[size + i].setup();

                monsters[size + i].reset();

                monsters[size + i].setPosition(BattleScene.sideX[0], 0);
            }
        } else {
            for (int i = 0; i < units[0].length; i++) {
                monsters[size + i] = loadMonster(units[0][i], units[1][i]);

                monsters[size + i].setPosition(BattleScene.sideX[1], 0);
            }
        }

        // 按单位数量设置站位
        switch (units[0].length) {
        // A lone unit goes to slotY[1] and keeps its slot; groups of two or three get slotY[i] and
        // slot i in order; larger groups are left at y 0.
        case 1:
            monsters[size + 0].setPosition(monsters[size + 0].getCenterX(), BattleScene.slotY[1]);
            break;
        case 2:
        case 3:
            for (int i = 0; i < units[0].length; i++) {
                // Every unit takes the first unit's x, so a group stands in one column.
                monsters[size + i].setPosition(monsters[size + 0].getCenterX(), BattleScene.slotY[i]);

                monsters[size + i].slot = i;
            }
            break;
        }
    }

    public final void sortTurnQueue() {
        if (turnQueue == null) {
            // The row count is fixed from monsters.length when the queue is first built; later
            // calls refill the same rows.
            turnQueue = new int[monsters.length][];

            for (int i = 0; i < monsters.length; i++) {
                turnQueue[i] = new int[] { monsters[i].side, monsters[i].stats.getSpeed(), monsters[i].slot, monsters[i].flagged ? 1 : 0 };
            }
        } else {
            for (int i = 0; i < monsters.length; i++) {
                turnQueue[i] = new int[] { monsters[i].side, monsters[i].stats.getSpeed(), monsters[i].slot, monsters[i].flagged ? 1 : 0 };
            }
        }

        // Descending exchange sort on speed: for speeds 3, 7, 5 the first pass swaps to 5, 7, 3
        // and then to 7, 5, 3, and the second pass leaves the order as it is.
        for (int i = 0; i < turnQueue.length; i++) {
            for (int j = turnQueue.length - 1; j > i; j--) {
                if (turnQueue[i][1] < turnQueue[j][1]) {
                    int[] tmp = turnQueue[i];

                    turnQueue[i] = turnQueue[j];

                    turnQueue[j] = tmp;
                }
            }
        }
    }

    // 下一阶段
    private final void showStageUI() {
        // Fills a fresh template with the stage number under jieduan, the round under count, and
        // any extraData entries under lower-cased keys, then gives it BattleScene.scriptSource and
        // a FightListener callback.
        Template template = new Template();

        Hashtable data;

        (data = new Hashtable()).put("jieduan", new Num(stage));

        data.put("count", new Num(round));

        if (extraData != null && extraData.size() != 0) {
            Enumeration keys = extraData.keys();

            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();

                Object value = extraData.get(key);

                data.put(((String) key).toLowerCase(), value);
            }
        }

        template.reset();

        template.setSource(BattleScene.scriptSource);

        template.setCallback(new FightListener(this));

        template.setVars(data);

        data.clear();
    }

    // 重新加载敌人
    public final void loadStage(byte side) {
        // Side 2 either starts the stage script with stage 0 or, when there is no script, adds the
        // pending monster list once and clears it; any other side gets the roster's default party.
        if (side == 2) {
            if (BattleScene.scriptSource != null) {
                stage = 0;

                showStageUI();
            } else {
                addMonsters(side, BattleScene.pendingMonsters);

                BattleScene.pendingMonsters = null;
            }
        } else {
            addMonsters(side, new int[][] { Log.roster.defaultParty });
        }
    }

    /**
     * The first lookup for type 1 or 2 is cached in heroes or enemies and returned from then on,
     * so units added later are not seen; other types are rebuilt on each call.
     */
    public final Role[] getUnitsByType(int type) {
        if (heroes != null && type == 1) {
            return heroes;
        } else if (enemies != null && type == 2) {
            return enemies;
        } else {
            int[] trackers = null;

            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].side == type) {
                    if (trackers == null) {
                        trackers = new int[] { i };
                    } else {
                        trackers = GameUtil.growArray(trackers, 1);

                        trackers[trackers.length - 1] = i;
                    }
                }
            }

            Role[] units = new Role[trackers.length];

            for (int i = 0; i < trackers.length; i++) {
                units[i] = monsters[trackers[i]];
            }

            if (heroes == null && type == 1) {
                heroes = units;
            }

            if (enemies == null && type == 2) {
                enemies = units;
            }

            return units;
        }
    }

    public final Role[] getUnitsForSide(int index, int side) {
        // Maps a relative index onto a unit type. From side 2, index 1 means type 1; from any
        // other side, index 1 means type 2; any other index gives the remaining type. So
        // getUnitsForSide(1, 2) returns the type 1 units and getUnitsForSide(1, 1) the type 2
        // units.
        if (side == 2) {
            if (index == 1) {
                return getUnitsByType(1);
            }

            return getUnitsByType(2);
        }

        if (index == 1) {
            return getUnitsByType(2);
        } else {
            return getUnitsByType(1);
        }
    }

    private final int[] getActiveIndices(Role[] units) {
        int[] indices = null;

        for (int i = 0; i < units.length; i++) {
            // State 4 marks a unit as down; the result is null, not empty, when every unit is
            // down, and stepFight uses that to detect the end of the fight.
            if (units[i].state != 4) {
                if (indices == null) {
                    indices = new int[] { i };
                } else {
                    indices = GameUtil.growArray(indices, 1);

                    indices[indices.length - 1] = i;
                }
            }
        }

        return indices;
    }

    public final Role[] getAliveUnits(Role[] units) {
        int[] indices;

        Role[] alive = null;

        if ((indices = getActiveIndices(units)) != null) {
            alive = new Role[indices.length];

            for (int i = 0; i < alive.length; i++) {
                alive[i] = units[indices[i]];
            }
        }

        return alive;
    }

    public final Role[] getAliveUnitsOf(int index, int side) {
        return getAliveUnits(getUnitsForSide(index, side));
    }

    /**
     * type goes through getUnitsForSide with side 2, so 1 finds a type 1 unit and any other value
     * a type 2 unit; the first unit in that slot is returned, or null if there is none.
     */
    public final Role findUnitBy(int type, int slot) {
        Role[] units = getUnitsForSide(type, 2);

        for (int i = 0; i < units.length; i++) {
            if (units[i].slot == slot) {
                return units[i];
            }
        }

        return null;
    }

    public final Role[] pickTargets(int side, int index, int target, int count) {
        // The third argument is passed on as the slot or index, and the fourth as the selection
        // mode of selectTargets.
        return selectTargets(getAliveUnitsOf(side, index), target, count);
    }

    private final Role[] selectTargets(Role[] units, int index, int target) {
        // Mode 1 returns the unit in slot index, or a random alive unit when none holds that slot.
        // Mode 2 returns two units when there are more than two, otherwise all of them. Mode 3
        // returns all units. Any other mode gives null.
        switch (target) {
        case 1:
            Role[] output = new Role[1];

            for (int i = 0; i < units.length; i++) {
                if (units[i].slot == index) {
                    output[0] = units[i];
                }
            }

            if (output[0] != null) {
                return output;
            } else {
                output[0] = units[GameUtil.randomInt(0, units.length - 1)];

                return output;
            }
        case 2:
            if (units.length > 2) {
                Role[] personas = new Role[2];

                int tgt;

                // Here index is an array position, not a slot; the partner is redrawn with
                // GameUtil.randomInt(0, 2) until it differs from index.
                personas[0] = units[index];

                while ((tgt = GameUtil.randomInt(0, 2)) == index) ;

                personas[1] = units[tgt];

                return personas;
            } else {
                return units;
            }
        case 3:
            return units;
        default:
            return null;
        }
    }

    // 推进战斗
    public final void stepFight() {
        // While game.busy is set nothing advances, so the fight only moves on once the acting
        // unit's code clears it.
        if (!game.busy) {
            // allies are the alive type 1 units and enemies the alive type 2 units; each is null
            // once all of its units are in state 4.
            Role[] allies = getAliveUnitsOf(1, 2);
            Role[] enemies = getAliveUnitsOf(1, 1);

            // 判断战斗结果
            if (allies == null || enemies == null) {
                // Results wait until no sequence is playing; the return below keeps the turn loop
                // stopped in either case.
                if (game.sequencePlayer == null) {
                    if (enemies == null) {
                        game.exitAction = 3;

                        finishFight(victory);
                    } else {
                        round += 1;

                        // 失败
                        game.exitAction = bossFight ? 3 : 2;

                        game.startDialogLines(new String[] { "战斗失败！" });
                    }
                }

                return;
            }

            // The round is over once every row has had its turn; resetFight starts the next one.
            if (turnIndex >= turnQueue.length) {
                if (game.sequencePlayer == null) {
                    resetFight();
                }

                return;
            }

            // 获取当前行动单位
            Role currentUnit;

            // A unit that went down before its turn is skipped at once by recursing; each
            // recursion advances turnIndex, so it stops at the end of the queue.
            if ((currentUnit = findUnitBy(turnQueue[turnIndex][0], turnQueue[turnIndex][2])).state == 4) {
                turnIndex += 1;

                game.busy = false;

                stepFight();

                return;
            }

            // turnIndex is not advanced, so the same unit is tried again on the next call.
            if (!currentUnit.isReady()) {
                return;
            }

            turnIndex += 1;

            // 单位不行动则跳过
            if (currentUnit.effects[1] == -1) {
                // busy stays false, so the next stepFight call moves straight on to the following
                // row.
                game.busy = false;

                return;
            }

            // 等待单位执行行动
            game.busy = true;
        }
    }

    // 结束战斗
    private final void finishFight(boolean result) {
        // Each unit's carried equipment goes to the inventory, one of each, whatever the result.
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].carriedEquip != null) {
                game.canvas.inventory.addItem(monsters[i].carriedEquip, 1);

                monsters[i].carriedEquip = null;
            }
        }

        // A false result only shows a short victory line; a true one builds the full results
        // screen with drops.
        if (!result) {
            game.startDialogLines(new String[] { "战斗胜利" });

            game.busy = true;
        } else {
            Vector lines;

            (lines = new Vector(4, 1)).addElement("战斗胜利！");

            // The results template is loaded from /res/hort.txt once, kept in the static resultUI,
            // and only reset in later fights.
            if (resultUI == null) {
                resultUI = new Template();

                resultUI.reset();

                resultUI.load("/res/hort.txt");
            } else {
                resultUI.reset();
            }

            Hashtable data;
            // members are the type 2 units, and this call also fills the enemies cache that the
            // drop roll below reads.
            Role[] members = getUnitsByType(2);

            int flag = 0;
            int power = members[0].stats.getPower();
            int maxLevel = members[0].level;

            // Running maxima: maxLevel keeps the highest level and power the power of that member;
            // once a later member has the highest level, a stronger member after it raises the power.
            for (int i = 0; i < members.length - 1; i++) {
                // Levels 3, 5, 5 with powers 10, 20, 30: the second member sets level 5 and power
                // 20, and the third raises power to 30. If the first member already has the top
                // level, flag stays 0 and its power is kept.
                if (maxLevel < members[i + 1].level) {
                    flag = i + 1;

                    maxLevel = members[i + 1].level;

                    power = members[i + 1].stats.getPower();
                }

                if (flag != 0 && power < members[i + 1].stats.getPower()) {
                    power = members[i + 1].stats.getPower();
                }
            }

            (data = new Hashtable()).put("mg", new Num(power));

            data.put("mt", new Num(maxLevel));

            data.put("mn", new Num(members.length));

            data.put("exptime", new Num(Log.expTime));

            data.put("equtime", new Num(Log.equipTime));

            data.put("moneytime", new Num(Log.moneyTime));

            data.put("fmtime", new Num(Log.fmTime));

            resultUI.setCallback(new ResultListener(this, lines));

            resultUI.setVars(data);

            data.clear();

            int i = 0;

            // Drops are rolled once for the role ids of all enemies, with 50 passed to
            // ItemData.findDrops.
            int[] idList = new int[enemies.length];

            for (int j = 0; j < idList.length; j++) {
                idList[j] = enemies[j].stats.roleId;
            }

            Equip[] drops;

            if ((drops = ItemData.findDrops(idList,
                    50)) != null) {
                // Drops with ids 7, 7, 9 become the distinct list 7, 9 with counts {7, 2} and {9,
                // 1}; the first Equip of each id is added with its count, and one line per id is
                // appended to the result dialog.
                Vector dropList = new Vector();

                // 去重
                for (int n = 0; n < drops.length; n++) {
                    boolean canDrop = true;

                    for (int n2 = 0; n2 < dropList.size(); n2++) {
                        int id;

                        if ((id = ((Equip) dropList.elementAt(n2)).id) == drops[n].id) {
                            canDrop = false;

                            break;
                        }
                    }

                    if (canDrop) {
                        dropList.addElement(drops[n]);
                    }
                }

                // 统计每种掉落的数量
                int[][] dropData = new int[dropList.size()][2];

                for (int n = 0; n < dropList.size(); n++) {
                    int id = ((Equip) dropList.elementAt(n)).id;

                    dropData[n][0] = id;

                    for (int n2 = 0; n2 < drops.length; n2++) {
                        if (id == drops[n2].id) {
                            dropData[n][1]++;
                        }
                    }
                }

                for (int n = 0; n < dropList.size(); n++) {
                    Equip equip = (Equip) dropList.elementAt(n);

                    for (int n2 = 0; n2 < dropData.length; n2++) {
                        if (equip.id == dropData[n2][0]) {
                            game.canvas.inventory.addItem(equip, dropData[n2][1]);

                            lines.addElement("获得" + equip.name + "X" + dropData[n2][1]);

                            break;
                        }
                    }
                }
            }

            String[] text = new String[lines.size()];

            for (i = 0; i < text.length; i++) {
                text[i] = (String) lines.elementAt(i);
            }

            // busy is set so that stepFight stays idle while the results dialog is open.
            game.startDialogLines(text);

            game.busy = true;
        }
    }

    // 开始新回合
    public final void resetFight() {
        // Needs heroes to be cached by an earlier getUnitsByType(1); the heroes' carried equipment
        // goes back to the inventory, and every unit's effects and flags are cleared before hero
        // selection opens.
        turnIndex = 0;

        round += 1;

        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].carriedEquip != null) {
                game.canvas.inventory.addItem(heroes[i].carriedEquip, 1);
            }

            heroes[i].carriedEquip = null;
        }

        for (int i = 0; i < monsters.length; i++) {
            monsters[i].clearEffects();

            monsters[i].clearFlags();
        }

        game.startDialog(210, 0);

        // Selection starts at the first hero that is not in state 4.
        game.dialog.activeIndex = nextAliveIndex(heroes, -1);

        System.out.println("fightManager.fightUI.selectIndex:" + game.dialog.activeIndex);

        InputGuard.setBlocked(true);
    }

    public final int nextAliveIndex(Role[] units, int currentIndex) {
        // Steps one hero past currentIndex, skipping downed heroes and wrapping around; past the
        // last hero it stays on the last one, so with three heroes and currentIndex 2 it returns 2
        // again unless that hero ends selection.
        int temp = currentIndex + 1;

        if (temp < units.length) {
            temp = skipDead(units, temp);
        } else {
            temp = units.length - 1;
        }

        // A positive effects[3] on the chosen hero ends hero selection: the dialog closes, phase
        // returns to 0 and -1 is returned, the enemies get actions from the stage script or by
        // default, and the turn queue is rebuilt.
        if ((units[temp].effects != null && units[temp].effects[3] > 0) || temp >= units.length) {
            game.dialog.reset();

            game.phase = 0;

            temp = -1;

            if (BattleScene.scriptSource != null) {
                showStageUI();
            } else {
                for (int i = 0; i < enemies.length; i++) {
                    chooseDefaultAction(enemies[i]);
                }
            }

            sortTurnQueue();
        }

        return temp;
    }

    public final int skipDead(Role[] units, int index) {
        // Wraps to the start, so with three units, index 2 down and unit 0 up, 0 is returned.
        while (index < units.length && units[index].state == 4) {
            index = (index + 1) % units.length;
        }

        return index;
    }

    public final int findNextActive(Role[] units, int startIndex, int direction) {
        int count = GameUtil.cycle(startIndex, units.length, direction);

        // Downed units are skipped recursively unless they escaped, so an escaped unit can still
        // be returned.
        if (units[count].state == 4 && !units[count].escaped) {
            count = findNextActive(
                    units,
                    count,
                    direction);
        }

        return count;
    }

    public final void chooseDefaultAction(Role unit) {
        chooseAction(unit, null, 50);
    }

    /**
     * The default target is an index into the type 1 units. A skill is only used when the unit has
     * skills and rate passes GameUtil.rollChance; otherwise a plain action 0 is set.
     */
    public final void chooseAction(Role unit, int[] masks, int rate) {
        int target = GameUtil.randomInt(0, getUnitsForSide(2, 1).length - 1);

        Skill skill;

        if (unit.stats.skills == null || !GameUtil.rollChance(rate)) {
            unit.setSkillAction(target, 0, 0);

            return;
        }

        if (masks == null) {
            skill = unit.stats.skills[GameUtil.randomInt(0, unit.stats.skills.length - 1)];
        } else {
            // masks choose the skill through GameUtil.pickIndex; without masks the skill is drawn
            // at random from the unit's skills.
            skill = unit.stats.getSkillAt(GameUtil.pickIndex(masks));
        }

        // Kind 2 skills target a random type 2 unit instead.
        if (skill.kind == 2) {
            target = GameUtil.randomInt(0, getUnitsByType(2).length - 1);
        }

        unit.setSkillAction(target, skill.kind, skill.id);
    }

    private final Role loadMonster(int id, int level) {
        // The table is reopened on each call, and its rows, keyed 0 to count minus 1, are scanned
        // for field 0 equal to id; null is returned when no row matches.
        ConfigFile file = ConfigFile.load("/res/fight/monster.txt");

        Role monster = null;

        int total = file.getInt("count");

        int i = 0;

        while (i < total) {
            String[] data;

            if (Integer.parseInt((data = file.getStrings(Integer.toString(i)))[0]) != id) {
                i += 1;

                continue;
            }

            monster = new Role(game, data[2], data[1], Integer.parseInt(data[3]) == 1);

            // The shown level comes from field 12 of the row, while the stats are scaled by the
            // level argument.
            monster.level = Integer.parseInt(data[12]);

            monster.stats = RoleData.create(id, data[4], level, GameUtil.parseInts(data[6]));

            monster.stats.setStat(5, 0, Integer.parseInt(data[5]));

            // Fields 7 to 10 are formulas in g, evaluated with g set to level, for stats 1 to 4;
            // an exception here is swallowed and skips the remaining stats and finishInit.
            try {
                Template template = new Template();

                Hashtable vars = new Hashtable();

                vars.put("g", new Num(level));

                monster.stats.setStat(1, 0, template.evaluate(data[7], vars).value);

                monster.stats.setStat(2, 0, template.evaluate(data[8], vars).value);

                monster.stats.setStat(3, 0, template.evaluate(data[9], vars).value);

                monster.stats.setStat(4, 0, template.evaluate(data[10], vars).value);

                monster.stats.finishInit();

                vars.clear();
            } catch (Exception exception) {
            }

            break;
        }

        return monster;
    }

    public final void refreshEquips() {
        // Heroes at level 0 are raised to 1. Then every type 1 unit is revived and its skills are
        // updated, and a bonus is added for each skill whose rollSkill returns one.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].stats.getLevel() == 0) {
                heroes[i].stats.setLevel(1);
            }
        }

        Role[] members = getUnitsByType(1);

        for (int i = 0; i < members.length; i++) {
            members[i].revive();

            members[i].stats.skillsUpdate();

            Skill[] skills;

            if ((skills = members[i].stats.skills) != null) {
                for (int j = 0; j < skills.length; j++) {
                    Skill skill;

                    if (skills[j] != null && (skill = skills[j].rollSkill()) != null) {
                        members[i].stats.addSkillBonus(skill.id);
                    }
                }
            }
        }
    }

    /**
     * The instance cannot run a fight after this, since game is null; the static resultUI is kept.
     */
    public final void clearFight() {
        monsters = null;

        heroes = null;

        enemies = null;

        turnQueue = null;

        game = null;

        System.gc();
    }

    public final Role getCurrentUnit() {
        Role unit = null;

        // Reads the row before turnIndex, which belongs to the unit that stepFight last advanced
        // past; null before the first step.
        if (turnIndex <= turnQueue.length && turnIndex - 1 >= 0) {
            unit = findUnitBy(turnQueue[turnIndex - 1][0], turnQueue[turnIndex - 1][2]);
        }

        return unit;
    }

}
