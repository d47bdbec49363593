package unnamed;

/**
 * 物品、技能、任务的公共字段。物品的 kind：0 药品 1 装备 2 符咒 3 宝石。
 * useType 1 的物品每件单独成条，其余按数量叠放。
 */
public class Item extends ItemBase {
    /**
     * Inventory.createItem also copies this into category.
     */
    public int kind;
    public int type;
    public int level;
    public int count;
    public int basePrice;
    /** 出售类别，见 CombatRules.sell */
    public int category;
    public int useType;
    /** 非 0 时可在战斗中使用 */
    public int usable;
}
