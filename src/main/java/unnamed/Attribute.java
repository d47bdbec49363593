package unnamed;

/**
 * 角色属性: 等级、经验、技能、法宝槽、道, 以及战斗数值。
 * 数值按 [来源][项] 存放: 来源 0 基础, 1 装备, 2 修炼(SkillSet); 项 1 生命上限, 2 灵力上限, 3 攻击, 4 防御, 5 速度。
 */
public class Attribute {
    public int level = 1;
    public int exp;
    /** 已学技能 */
    public Skill[] skills;
    /** 法宝槽 */
    public Slot[] slots = new Slot[3];
    /** 所修的道 */
    public int taoId;
    public int hp, mp;
    /** 未用的属性点 (每升一级得 4 点), 和已加到力量、敏捷、智力、内功上的点数 */
    public int points;
    public int[] trained = new int[4];
    public int[][] values = new int[3][6];
    /** 修炼数据 */
    public SkillSet battleInfo = SkillSet.create(1);

    public final int getLevel() {
        return level;
    }

    public void setLevel(int lv) {
        level = lv;
    }

    public final int get(int item) {
        // The three sources add up: base 100 + gear 20 + training 5 gives 125.
        return values[0][item] + values[1][item] + values[2][item];
    }

    public final void setStat(int item, int source, int value) {
        values[source][item] = value;
    }

    public final int getHp() {
        return hp;
    }

    public final int getMp() {
        return mp;
    }

    public final int getMaxHp() {
        return get(1);
    }

    public final int getMaxMp() {
        return get(2);
    }

    public final int getPower() {
        return get(3);
    }

    public final int getDefense() {
        return get(4);
    }

    public final int getSpeed() {
        return get(5);
    }

    /** 生命、灵力补满 */
    public final void finishInit() {
        hp = getMaxHp();
        mp = getMaxMp();
    }

    /** 生命或灵力增减, 限制在 0 与上限之间 */
    public final void addHp(int v) {
        // With hp 90 and a maximum of 100, +30 gives 100 and -200 gives 0.
        hp = Math.max(0, Math.min(getMaxHp(), hp + v));
    }

    public final void addMp(int v) {
        mp = Math.max(0, Math.min(getMaxMp(), mp + v));
    }

    /** 解锁后改修炼数据, 重新锁上时按修炼加成重算 */
    public final void setLocked(boolean lock) {
        if (lock) {
            skillsUpdate();
        }
    }

    /** 按修炼(battleInfo)重算加成, 生命与灵力不超过上限 */
    public final void skillsUpdate() {
        // Only items 1-3 come from training. Defense and speed in source 2 stay as they were.
        int[] v = values[2];
        v[1] = battleInfo.getHpGain();
        v[2] = battleInfo.getMpGain();
        v[3] = battleInfo.getAttackGain();
        // A lower maximum can cut hp and mp, but a higher one never raises them.
        hp = Math.min(hp, getMaxHp());
        mp = Math.min(mp, getMaxMp());
    }

    public final Skill findSkill(int id) {
        for (int i = 0; skills != null && i < skills.length; i++) {
            if (skills[i] != null && skills[i].id == id) {
                return skills[i];
            }
        }
        return null;
    }

    public final Skill getSkillAt(int i) {
        return skills != null && i >= 0 && i < skills.length ? skills[i] : null;
    }

    /** 学会技能 (已会的不重复) */
    public final void unlock(int id) {
        Skill s;
        // Does nothing when the skill is already known or Inventory has no skill with this id.
        if (findSkill(id) != null || (s = Inventory.findSkill(id)) == null) {
            return;
        }
        Skill[] n = new Skill[skills == null ? 1 : skills.length + 1];
        if (skills != null) {
            System.arraycopy(skills, 0, n, 0, skills.length);
        }
        n[n.length - 1] = s;
        skills = n;
    }
}
