package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 角色数据: 主角从 /res/fight/role.txt 读取 (r编号=名字,头像,门派,生命,灵力,攻击,防御,速度,
 * 每级生命,灵力,攻击,防御,速度,技能1|技能2...), 怪物由 monster.txt 一行生成。
 */
public final class RoleData extends Attribute {
    public int roleId;
    public String name;
    public int faceId = 1;
    /** 装备, 按部位: 0 武器 (Equip.type 0-1) 加攻击, 1 防具 (type 2-3), 2 饰品 (type 4) 加防御 */
    public Equip[] equips = new Equip[3];
    /** 属性点加一点的成长: 行为数值项 1..5, 列为力量、敏捷、智力、内功 */
    private static final int[][] GAIN = {{0, 0, 0, 10}, {0, 0, 10, 0}, {2, 0, 0, 0}, {0, 0, 0, 1}, {0, 1, 0, 0}};
    /** 注入前缀 1..4 所加的数值项: 温润 力量 (攻击), 空灵 灵力, 狂风 速度, 猛虎 攻击 */
    private static final int[] INLAY = {3, 2, 5, 3};
    /** 基础数值与每级成长 */
    private int[] base;

    /** 怪物数据 */
    public static final RoleData create(int id, String name, int level, int[] skillIds) {
        RoleData r = new RoleData();
        r.roleId = id;
        r.name = name;
        r.level = level;
        for (int i = 0; skillIds != null && i < skillIds.length; i++) {
            r.unlock(skillIds[i]);
        }
        return r;
    }

    /** 主角数据, 1 级满血 */
    public static final RoleData load(int id) {
        RoleData r = new RoleData();
        r.roleId = id;
        String[] s = ConfigFile.load("/res/fight/role.txt").getStrings("r" + id);
        r.name = s[0];
        r.faceId = Integer.parseInt(s[1]);
        r.battleInfo = SkillSet.create(Integer.parseInt(s[2]));
        r.base = new int[10];
        for (int i = 0; i < 10; i++) {
            r.base[i] = Integer.parseInt(s[i + 3]);
        }
        if (s.length > 13) {
            int[] k = GameUtil.splitInts(s[13], "|");
            for (int i = 0; i < k.length; i++) {
                r.unlock(k[i]);
            }
        }
        r.setLevel(1);
        r.finishInit();
        return r;
    }

    /** 战斗菜单列出的技能 */
    public final Item[] getItems() {
        return skills;
    }

    /** 升到 lv 级: 基础数值按成长重算 */
    public final void setLevel(int lv) {
        level = lv;
        // Items 1..5: base + growth * (lv - 1) + trained points * GAIN. Example: base 100, growth
        // 20, lv 3, 2 points in the last column: 100 + 40 + 20 = 160.
        for (int i = 1; base != null && i < 6; i++) {
            values[0][i] = base[i - 1] + base[i + 4] * (lv - 1);
            for (int k = 0; k < 4; k++) {
                values[0][i] += GAIN[i - 1][k] * trained[k];
            }
        }
    }

    /** 加经验, 每级需 等级*等级*20+80, 升级时补满; 返回升了几级 */
    public final int addExp(int e) {
        int n = 0;
        exp += e;
        // Level 1 needs 100 exp and level 2 needs 160. The loop allows several levels from one
        // gain, and leftover exp carries over.
        while (exp >= level * level * 20 + 80) {
            exp -= level * level * 20 + 80;
            setLevel(level + 1);
            n++;
        }
        // Each level gained gives 4 attribute points.
        points += n * 4;
        if (n > 0) {
            finishInit();
        }
        return n;
    }

    /** 修为点 */
    public final void setPoint(int p) {
        battleInfo.points = p;
    }

    /** 用一个属性点加 k 项 (0 力量 1 敏捷 2 智力 3 内功), 没有点数时 false */
    public final boolean train(int k) {
        if (points <= 0) {
            return false;
        }
        points--;
        trained[k]++;
        // Recomputes so the new point takes effect at once.
        setLevel(level);
        return true;
    }

    /** type 类装备穿在哪个部位 */
    public static final int slotOf(int type) {
        // Types 0–1 go to slot 0, 2–3 to slot 1, and anything else to slot 2.
        return type < 2 ? 0 : type < 4 ? 1 : 2;
    }

    /** 穿上装备, 换下的返回 */
    public final Equip addEquip(Equip e) {
        int s = slotOf(e.type);
        Equip old = equips[s];
        equips[s] = e;
        updateEquips();
        return old;
    }

    /** 卸下 slot 部位的装备并返回, 没有时 null */
    public final Equip removeEquip(int slot) {
        Equip old = equips[slot];
        equips[slot] = null;
        updateEquips();
        return old;
    }

    /** 攻防值每锻造一次 (grade) 加 wrought%; 前缀 1..4 每注入一级给 INLAY 项加 wrought, 力量按加点 (GAIN) 折成攻击 */
    private final void updateEquips() {
        // Only items 2..5 of the equipment row are reset before summing.
        values[1][2] = values[1][3] = values[1][4] = values[1][5] = 0;
        for (int i = 0; i < equips.length; i++) {
            Equipment e = (Equipment) equips[i];
            if (e != null) {
                // Example: power 20, grade 2, wrought 10 gives 20 * 120 / 100 = 24. The weapon
                // adds to item 3, the others to item 4.
                values[1][i == 0 ? 3 : 4] += e.power * (100 + e.grade * e.wrought) / 100;
                if (e.prefixId > 0 && e.prefixId < 5) {
                    // For prefix 1 the gain is doubled through GAIN[2][0] = 2.
                    values[1][INLAY[e.prefixId - 1]] += e.level * e.wrought * (e.prefixId == 1 ? GAIN[2][0] : 1);
                }
            }
        }
    }

    /** 被动技能触发: 按其威力回复生命 */
    public final void addSkillBonus(int id) {
        Skill s = findSkill(id);
        if (s != null) {
            addHp(s.power);
        }
    }

    /** 存档: 等级、经验、生命、灵力、道、技能、装备 (编号、锻造次数、前缀、注入等级、加成)、属性点与已加的点、修炼 */
    public final void writeTo(DataOutputStream out) throws IOException {
        int n = skills == null ? 0 : skills.length;
        // Layout: 5 fixed values, n skill ids, 5 per equipment slot, then points and 4 trained
        // values. With n = 2: e = 22, points at 22, trained at 23..26.
        int e = 5 + n + equips.length * 5;
        int[] v = new int[e + 5];
        v[0] = level;
        v[1] = exp;
        v[2] = hp;
        v[3] = mp;
        v[4] = taoId;
        for (int i = 0; i < n; i++) {
            v[5 + i] = skills[i].id;
        }
        v[e] = points;
        System.arraycopy(trained, 0, v, e + 1, 4);
        for (int i = 0; i < equips.length; i++) {
            Weapon w = (Weapon) equips[i];
            if (w != null) {
                v[5 + n + i * 5] = w.id;
                v[6 + n + i * 5] = w.grade;
                v[7 + n + i * 5] = w.prefixId;
                v[8 + n + i * 5] = w.level;
                v[9 + n + i * 5] = w.wrought;
            }
        }
        out.writeInt(n);
        DataCodec.writeIntArray(out, v);
        SkillSet.writeTo(out, battleInfo);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        int n = in.readInt();
        int[] v = DataCodec.readIntArray(in);
        // points and trained are read before setLevel so the recomputed items include them.
        points = v[5 + n + equips.length * 5];
        System.arraycopy(v, 6 + n + equips.length * 5, trained, 0, 4);
        setLevel(v[0]);
        // exp is set after setLevel, so it is restored as is and not processed for level-ups.
        exp = v[1];
        taoId = v[4];
        // Saved skills replace, not extend, the ones unlocked by load().
        skills = null;
        for (int i = 0; i < n; i++) {
            unlock(v[5 + i]);
        }
        for (int i = 0; i < equips.length; i++) {
            int[] e = new int[5];
            System.arraycopy(v, 5 + n + i * 5, e, 0, 5);
            // Id 0 marks an empty slot.
            if (e[0] != 0) {
                addEquip(Inventory.getItem(e[0]).copyWith(e[1], e[2], e[3], e[4]));
            }
        }
        SkillSet.readFrom(in, battleInfo);
        skillsUpdate();
        // Saved hp and mp are applied after all of the recalculation above.
        hp = v[2];
        mp = v[3];
    }
}
