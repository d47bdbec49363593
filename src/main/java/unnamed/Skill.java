package unnamed;

/**
 * 技能。kind 为目标：0 被动，1 敌方单体，2 我方单体，3 我方全体，4 敌方全体；
 * effect 的 2 位选全体、2|FREEZE 为自身，否则手选目标。value 是伤害或回复值，被动技能为触发几率。
 */
public final class Skill extends Item {
    public static final int FREEZE = 4;
    public int cost;
    public int effect;
    public int power;
    public int value;

    /**
     * 被动技能按 value% 的几率触发，触发返回自身，否则 null
     */
    public final Skill rollSkill() {
        // value is a percent, e.g. 30 for about a 30% chance. Non-passive skills always return
        // null.
        return kind == 0 && GameUtil.rollChance(value) ? this : null;
    }
}
