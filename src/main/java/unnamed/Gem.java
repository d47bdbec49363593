package unnamed;

/**
 * 宝石与材料（kind 3）。type 3 符石，4 可多合一，5 矿石，6 仙石，7 鳞片，8 起为嵌入用的元素宝石；
 * level 1..maxLevel 为破碎的、大块的、完整的，下一级的编号在三个之后。
 */
public final class Gem extends Equip {
    /**
     * Levels run from 1 up to this value.
     */
    public static final int maxLevel = 3;
}
