package unnamed;

/**
 * 背包里的物品（药品、装备、符咒、宝石）。power 是药效、攻防值或锻造加成。
 */
public class Equip extends Item {
    /**
     * Its meaning depends on the item kind; Consumable uses it as the strength of its skill.
     */
    public int power;
}
