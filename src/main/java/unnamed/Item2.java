/*
 * Item2 is an Item with extra numeric fields and a detail text. It names itself with an "X" level
 * suffix and makes a copy at a new level through copyWithLevel.
 */
package unnamed;

public final class Item2 extends Item {
    public int quantity = 0;
    public int tier = 0;
    public int rarity = 0;
    public int code;
    public int slot;
    public String detail;

    public Item2() {
        // useType 3 takes the default branch of CombatRules.buy, so a purchase adds the whole
        // count in one call.
        this.useType = 3;
    }

    /**
     * Example: name "Sword" with level 2 gives "SwordX2", and level 0 or below gives just "Sword".
     */
    public final String getDisplayName() {
        return this.name + (this.level > 0 ? "X" + this.level : "");
    }

    /**
     * Only the fields assigned below are carried over. The copy's useType comes from the
     * constructor, not from this item.
     */
    public final Item copyWithLevel(int level) {
        Item2 copy = new Item2();
        copy.code = this.code;
        copy.type = this.type;
        copy.level = level;
        copy.name = this.name;
        copy.description = this.description;
        copy.basePrice = this.basePrice;
        copy.category = this.category;
        copy.slot = this.slot;
        // textColor is reset to 0xFFFFFF (white) rather than copied.
        copy.textColor = 16777215;
        copy.detail = this.detail;
        copy.quantity = this.quantity;
        copy.tier = this.tier;
        copy.rarity = this.rarity;
        return copy;
    }
}
