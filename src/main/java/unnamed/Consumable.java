package unnamed;

/**
 * 可使用的物品：使用时以 skillLevel 级、power 威力施放技能 skillId
 */
public class Consumable extends Equip {
    /**
     * Cast as skillId at skillLevel when used; the strength comes from the inherited power.
     */
    public int skillId;
    public int skillLevel;
}
