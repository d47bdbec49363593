package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 战斗单位。图片为等宽帧横排 (主角三帧): 站立、出手、受击; 座标 (x, y) 为脚下中点。
 * 行动 args = {目标位置, 类型, 数值, 等级}: 类型 -1 防御/不行动, 0 普通攻击, 1-4 同 Skill.kind。
 */
public final class Role implements Drawable {
    public BattleScene game;
    public RoleData stats;
    /** 阵营: 1 我方, 2 敌方 */
    public int side;
    /** 站位 */
    public int slot;
    /** 怪物等级 */
    public int level;
    /** 0 站立, 1 出手, 2 受击, 4 倒下 */
    public int state;
    public boolean escaped, flagged;
    /** 本回合效果: [0] 减伤%, [1] -1 不行动, [2] 攻击增减, [3] 已下令或被封印(选指令时跳过) */
    public int[] effects = new int[4];
    public Vector buffs;
    /** 已下令时带着的物品, 未用掉的回合末还回背包 */
    public Equip carriedEquip;
    public Consumable usedItem;
    /** 指令盘上次的选择 */
    public int action = -1;
    public int[] args;
    /** 本单位已确认的菜单记录 {状态, 指令, 单位} */
    public Vector pendingActions;
    /** 物品菜单与技能菜单上次的位置 */
    public int itemMenuIndex, itemMenuTop, itemMenuCount, skillMenuIndex, skillMenuTop, skillMenuCount;
    private Image image;
    /**
     * Heroes use 3 frames. The monster constructor replaces this with the count from its data.
     */
    private int x, y, w, h, timer, frames = 3;
    /** 本回合出手时的 turnIndex, 一回合只出手一次 */
    private int actedAt = -1;
    private Role[] targets;

    public Role(BattleScene game, int roleId) {
        this.game = game;
        this.side = 1;
        image = GameUtil.loadImage("/res/fight/hero/" + roleId + ".png");
    }

    /** 怪物: frames 为图片的帧数 */
    public Role(BattleScene game, String frames, String img, boolean boss) {
        this.game = game;
        this.side = 2;
        // trim allows spaces around the number in the data line.
        this.frames = Integer.parseInt(frames.trim());
        image = GameUtil.loadImage("/res/fight/hero/" + img + ".png");
        if (boss) {
            game.fightManager.bossFight = true;
        }
    }

    /** 按数据定等级, 倒下的主角仍倒着出场 */
    public final void setup() {
        level = stats.level;
        if (stats.hp <= 0) {
            state = 4;
        }
    }

    /** 清掉指令和效果 */
    public final void reset() {
        args = null;
        action = -1;
        buffs = null;
        pendingActions = null;
        effects = new int[4];
        timer = 0;
        // A fallen unit stays down when orders are cleared.
        if (state != 4) {
            state = 0;
        }
    }

    /** 站到 (px, py): px 为阵营列, py 为站位行 */
    public final void setPosition(int px, int py) {
        x = px;
        y = py;
        // Must run before getX, getY or paint, since w and h are 0 until then.
        w = image.getWidth() / frames;
        h = image.getHeight();
    }

    public final int getCenterX() {
        return x;
    }

    public final int getX() {
        return x - w / 2;
    }

    public final int getY() {
        return y - h;
    }

    public final int getWidth() {
        return w;
    }

    public final int getKind() {
        return side;
    }

    public final boolean isRemoved() {
        return false;
    }

    /** 不在动作中且伤害数字已放完 */
    public final boolean isReady() {
        // Both the action timer and the shown damage numbers must be finished.
        return timer == 0 && game.damageNumbers == null;
    }

    /** 出手时吞掉按键 */
    public final boolean consumeKey(int key) {
        return timer > 0;
    }

    public final void defeat() {
        stats.hp = 0;
        state = 4;
    }

    /** 战后: 倒下的主角以 1 点生命站起 */
    public final void revive() {
        if (stats.hp <= 0) {
            stats.hp = 1;
        }
        state = 0;
    }

    public final void clearFlags() {
        flagged = false;
    }

    /** 新回合: 效果按剩余的状态重算, 状态回合数减一 */
    public final void clearEffects() {
        effects = new int[4];
        usedItem = null;
        actedAt = -1;
        // Goes backwards so removing an element does not skip the next one. rounds is decremented
        // before the test, so a buff with rounds 2 also applies for the next two rounds and is
        // removed at the third.
        for (int i = buffs == null ? -1 : buffs.size() - 1; i >= 0; i--) {
            BuffEffect b = (BuffEffect) buffs.elementAt(i);
            if (--b.rounds < 0) {
                buffs.removeElementAt(i);
            } else {
                apply(b);
            }
        }
    }

    /** 加上状态, 当回合生效 */
    public final void addBuff(BuffEffect b) {
        if (buffs == null) {
            buffs = new Vector(1, 1);
        }
        buffs.addElement(b);
        apply(b);
    }

    /**
     * Effects add up: reductions and attack changes from several buffs are summed. Types 1 and 3
     * only set a flag.
     */
    private final void apply(BuffEffect b) {
        switch (b.type) {
        case 1:
            effects[1] = -1;
            break;
        case 2:
            effects[0] += b.value;
            break;
        case 3:
            effects[3] = 1;
            break;
        default:
            effects[2] += b.value;
        }
    }

    public final void setAction(int target, int kind, int value) {
        // The level slot is always 1 here, so value * level equals value.
        args = new int[] { target, kind, value, 1 };
    }

    /** 怪物的指令: 技能以编号给出 */
    public final void setSkillAction(int target, int kind, int skillId) {
        Skill s = stats.findSkill(skillId);
        setAction(target, kind, s == null ? 0 : s.value);
    }

    /** 指令的目标: 攻击与技能(编号 32 以下)为所选目标, 其余无目标 */
    public final int targetOf(int code) {
        return code < 32 && args != null ? args[0] : -1;
    }

    /** 定目标即下令完毕; 无目标时撤销指令, 带着的物品也放下 */
    public final void setTarget(int target) {
        if (args != null) {
            args[0] = target;
        }
        // Marks the unit as ordered so command selection skips it.
        effects[3] = target < 0 ? 0 : 1;
        if (target < 0) {
            carriedEquip = null;
        }
    }

    /** 确认指令: 记下本单位的菜单记录, 取出的物品带着 (撤销时仍由 usedItem 还回) */
    public final void recordActions(Vector stack) {
        pendingActions = new Vector(2, 1);
        for (int i = 0; stack != null && i < stack.size(); i++) {
            int[] a = (int[]) stack.elementAt(i);
            if (a[2] == slot) {
                pendingActions.addElement(a);
            }
        }
        carriedEquip = usedItem;
    }

    /** 行动: 出手 8 帧后结算, 再过 8 帧交还回合 */
    private final void act() {
        if (timer == 0) {
            actedAt = game.fightManager.turnIndex;
            // With no order or a negative kind, the unit defends: +50% damage reduction, and the
            // turn is handed back at once.
            if (args == null || args[1] < 0) {
                effects[0] += 50;
                game.busy = false;
                return;
            }
            int k = args[1];
            boolean ally = k == 2 || k == 3;
            // Kinds 2 and 3 target allies. Kinds 3 and 4 ask pickTargets for 3 units, the others
            // for 1.
            targets = game.fightManager.pickTargets(side, ally ? 2 : 1, args[0], k == 3 || k == 4 ? 3 : 1);
            // MP is spent only for skills with a positive value and when no item is carried.
            if (k > 0 && carriedEquip == null && args[2] > 0) {
                stats.addMp(-findCost());
            }
            carriedEquip = null;
            usedItem = null;
            state = 1;
        }
        timer++;
        // Frame 8 applies the hit and ends the lunge pose. Frame 16 releases the turn.
        if (timer == 8) {
            state = 0;
            for (int i = 0; targets != null && i < targets.length; i++) {
                hit(targets[i]);
            }
        } else if (timer >= 16) {
            timer = 0;
            targets = null;
            game.busy = false;
        }
    }

    private final int findCost() {
        for (int i = 0; pendingActions != null && i < pendingActions.size(); i++) {
            int[] a = (int[]) pendingActions.elementAt(i);
            Skill s;
            // The first recorded entry with code 202 whose index names a skill sets the cost.
            // Otherwise the cost is 0.
            if (a[0] == 202 && (s = stats.getSkillAt(a[1])) != null) {
                return s.cost;
            }
        }
        return 0;
    }

    private final void hit(Role t) {
        int k = args[1];
        int v;
        if (k == 2 || k == 3) {
            // Healing, e.g. value 30, level 1, power 80: 30 + 20 = 50.
            v = args[2] * args[3] + stats.getPower() / 4;
            t.stats.addHp(v);
            game.addDamageNumber(v, t.x, t.getY(), 0, 2);
            return;
        }
        // Example: power 50, effects 0, value 10, target defense 20 gives 50 + 10 - 10 = 50.
        v = stats.getPower() + effects[2] + args[2] * args[3] - t.stats.getDefense() / 2;
        // Reduction is capped at 90%, the random factor is 90–110%, and the result is at least 1.
        // Example: 50 at 50% reduction and factor 100 gives 25.
        v = Math.max(1, v * (100 - Math.min(90, t.effects[0])) / 100 * GameUtil.randomInt(90, 110) / 100);
        t.stats.addHp(-v);
        t.state = t.stats.hp <= 0 ? 4 : 2;
        game.addDamageNumber(v, t.x, t.getY(), 0, 1);
    }

    public final void paint(Graphics g) {
        // paint drives the turn: only the current unit, while busy in phase 0, either mid-action
        // or not yet acted at this turnIndex.
        if (game.busy && game.phase == 0 && game.fightManager.getCurrentUnit() == this
                && (timer > 0 || actedAt != game.fightManager.turnIndex)) {
            // A fallen unit passes its turn without acting.
            if (state == 4) {
                actedAt = game.fightManager.turnIndex;
                game.busy = false;
            } else {
                act();
            }
        }
        if (state == 4 || image == null) {
            return;
        }
        // The attack pose lunges 20 px toward the other side.
        int dx = state == 1 ? (side == 1 ? 20 : -20) : 0;
        // Clamped so monster images with fewer frames reuse their last frame.
        int f = Math.min(frames - 1, state == 1 ? 1 : state == 2 ? 2 : 0);
        // Monsters are mirrored. Anchor 20 is TOP | LEFT.
        g.drawRegion(image, f * w, 0, w, h, side == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, getX() + dx, getY(), 20);
        // The hit pose lasts until the damage numbers are gone.
        if (state == 2 && game.damageNumbers == null) {
            state = 0;
        }
    }
}
