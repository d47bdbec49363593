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
    /** 装备, 按部位 (Equip.type 0..4): 部位 0 加攻击, 其余加防御 */
    public Equip[] equips = new Equip[5];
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
        for (int i = 1; base != null && i < 6; i++) {
            values[0][i] = base[i - 1] + base[i + 4] * (lv - 1);
        }
    }

    /** 加经验, 每级需 等级*等级*20+80, 升级时补满; 返回升了几级 */
    public final int addExp(int e) {
        int n = 0;
        exp += e;
        while (exp >= level * level * 20 + 80) {
            exp -= level * level * 20 + 80;
            setLevel(level + 1);
            n++;
        }
        if (n > 0) {
            finishInit();
        }
        return n;
    }

    /** 修为点 */
    public final void setPoint(int p) {
        battleInfo.points = p;
    }

    /** 穿上装备, 换下的返回 */
    public final Equip addEquip(Equip e) {
        Equip old = equips[e.type];
        equips[e.type] = e;
        values[1][3] = values[1][4] = 0;
        for (int i = 0; i < 5; i++) {
            values[1][i == 0 ? 3 : 4] += equips[i] == null ? 0 : equips[i].power;
        }
        return old;
    }

    /** 被动技能触发: 按其威力回复生命 */
    public final void addSkillBonus(int id) {
        Skill s = findSkill(id);
        if (s != null) {
            addHp(s.power);
        }
    }

    /** 存档: 等级、经验、生命、灵力、道、技能、装备 (编号与等级)、修炼 */
    public final void writeTo(DataOutputStream out) throws IOException {
        int n = skills == null ? 0 : skills.length;
        int[] v = new int[5 + n + 10];
        v[0] = level;
        v[1] = exp;
        v[2] = hp;
        v[3] = mp;
        v[4] = taoId;
        for (int i = 0; i < n; i++) {
            v[5 + i] = skills[i].id;
        }
        for (int i = 0; i < 5; i++) {
            v[5 + n + i * 2] = equips[i] == null ? 0 : equips[i].id;
            v[6 + n + i * 2] = equips[i] == null ? 0 : equips[i].level;
        }
        out.writeInt(n);
        DataCodec.writeIntArray(out, v);
        SkillSet.writeTo(out, battleInfo);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        int n = in.readInt();
        int[] v = DataCodec.readIntArray(in);
        setLevel(v[0]);
        exp = v[1];
        taoId = v[4];
        skills = null;
        for (int i = 0; i < n; i++) {
            unlock(v[5 + i]);
        }
        for (int i = 0; i < 5; i++) {
            if (v[5 + n + i * 2] != 0) {
                addEquip(Inventory.getItem(v[5 + n + i * 2]).attr(v[6 + n + i * 2]));
            }
        }
        SkillSet.readFrom(in, battleInfo);
        skillsUpdate();
        hp = v[2];
        mp = v[3];
    }
}
