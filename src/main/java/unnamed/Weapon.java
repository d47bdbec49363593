package unnamed;

/**
 * 装备实例，带前缀表。前缀 0 为无，1..4 由元素宝石注入（PREFIX_TYPES 为其宝石 type），
 * 合成前缀为 PREFIX_RULES[i][2] + PREFIX_RULES.length。
 */
public final class Weapon extends Equipment {
    /**
     * The index is the prefix, the value its gem type; 0 at index 0 means no prefix.
     */
    public static final int[] PREFIX_TYPES = {0, 8, 9, 10, 11};
    /** {前缀1, 前缀2, 结果} */
    public static final int[][] PREFIX_RULES = {{1, 2, 0}, {1, 3, 1}, {1, 4, 2}, {2, 3, 3}, {2, 4, 4}, {3, 4, 5}};
    public static final String[] PREFIX_NAMES = {"", "温润", "空灵", "狂风", "猛虎", "", "灵润", "风润", "虎润", "灵风", "灵虎", "风虎"};

    public Weapon() {
        kind = 1;
        category = 1;
        useType = 1;
    }

    public final Weapon copyWith(int grade, int prefixId, int level, int wrought) {
        Weapon w = new Weapon();
        w.id = id;
        w.name = name;
        w.description = description;
        w.iconFrame = iconFrame;
        w.textColor = textColor;
        w.type = type;
        w.basePrice = basePrice;
        w.power = power;
        // A copy is always a single piece.
        w.count = 1;
        w.grade = grade;
        w.prefixId = prefixId;
        w.level = level;
        w.wrought = wrought;
        return w;
    }

    /** 同一装备注入等级为 lv 的一件 */
    public final Weapon withLevel(int lv) {
        return copyWith(grade, prefixId, lv, wrought);
    }

    public final String getName() {
        return PREFIX_NAMES[prefixId] + name + (level > 0 ? "+" + level : "");
    }

    public static final int typeOfPrefix(int prefixId) {
        // Prefixes 5 and above have no gem type and give -1.
        return prefixId < PREFIX_TYPES.length ? PREFIX_TYPES[prefixId] : -1;
    }

    public static final int prefixForType(int type) {
        for (int i = 0; i < PREFIX_TYPES.length; i++) {
            if (PREFIX_TYPES[i] == type) {
                return i;
            }
        }
        // Unknown types give 0, no prefix.
        return 0;
    }
}
