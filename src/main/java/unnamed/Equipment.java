package unnamed;

/**
 * 装备（kind 1）。type 0-1 武器、2-3 防具、4 饰品（RoleData.slotOf），grade 锻造次数（1..5），prefixId 前缀，
 * level 前缀注入等级，wrought 最后一次锻造（百分比）或注入（点数）的加成。
 */
public abstract class Equipment extends Equip {
    public int grade;
    public int prefixId;
    /**
     * Holds a percentage after forging and a point value after infusion.
     */
    public int wrought;
}
