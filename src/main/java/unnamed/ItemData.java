package unnamed;

/**
 * 掉落表 /res/fight/drop.txt: d<怪物编号>=物品编号,物品编号...
 */
public final class ItemData {
    /** 每个怪物的每件掉落物各按 chance% 掉落; 没有掉落时为 null */
    public static final Equip[] findDrops(int[] monsterIds, int chance) {
        ConfigFile f = ConfigFile.load("/res/fight/drop.txt");
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < monsterIds.length; i++) {
            // The key is "d" plus the monster id, e.g. d12. A monster with no line adds nothing.
            int[] ids = f.getInts("d" + monsterIds[i]);
            for (int j = 0; ids != null && j < ids.length; j++) {
                // Each listed item is rolled separately, so one monster can drop several items or
                // none.
                if (GameUtil.rollChance(chance)) {
                    v.addElement(Inventory.getItem(ids[j]));
                }
            }
        }
        if (v.size() == 0) {
            return null;
        }
        Equip[] e = new Equip[v.size()];
        v.copyInto(e);
        return e;
    }
}
