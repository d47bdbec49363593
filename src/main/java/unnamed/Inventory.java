package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 队伍的物品和金钱。物品表、技能表读自 /res/data/items.txt 和 skills.txt，每行逗号分隔：
 * 物品 kind,id,名称,价格,type,level,power,skillId,图标帧,说明；
 * 技能 id,名称,kind,cost,effect,value,power,图标帧,说明。
 * 装备每件单独一条，其余同种物品叠放在一条里，每种最多 LIMIT 个。
 */
public final class Inventory {
    public static final int LIMIT = 99;
    private static String[][] itemTable;
    private static String[][] skillTable;
    public int gold;
    /** 剧情中取得的仙器 */
    public int[] xianqiFlags = new int[10];
    private Vector goods = new Vector();

    /**
     * A missing file gives an empty table, so every lookup returns null.
     */
    static final String[][] readTable(String path) {
        String[] lines = ConfigFile.readLines(path);
        String[][] t = new String[lines == null ? 0 : lines.length][];
        for (int i = 0; i < t.length; i++) {
            t[i] = GameUtil.split(lines[i], ",");
        }
        return t;
    }

    private static final String[] findRow(String[][] t, int col, int key, int id) {
        for (int i = 0; i < t.length; i++) {
            // With col < 0 only the id in column 0 is matched. Otherwise column col must equal key
            // and col + 1 the id.
            if ((col < 0 || GameUtil.parseInt(t[i][col]) == key) && GameUtil.parseInt(t[i][col + 1]) == id) {
                return t[i];
            }
        }
        return null;
    }

    /**
     * 按物品表新建一件 kind 类的 id 号物品，数量 1；表中没有时返回 null
     */
    public static final Equip createItem(int kind, int id) {
        // Loaded on first use and then kept.
        if (itemTable == null) {
            itemTable = readTable("/res/data/items.txt");
        }
        String[] r = findRow(itemTable, 0, kind, id);
        if (r == null) {
            return null;
        }
        Equip e;
        // Kind picks the class: 1 Weapon, 2 Charm, 3 Gem, any other Consumable.
        switch (kind) {
        case 1:
            e = new Weapon();
            break;
        case 2:
            e = new Charm();
            break;
        case 3:
            e = new Gem();
            break;
        default:
            e = new Consumable();
        }
        e.kind = kind;
        e.category = kind;
        e.id = id;
        e.name = r[2];
        e.basePrice = GameUtil.parseInt(r[3]);
        e.type = GameUtil.parseInt(r[4]);
        e.level = GameUtil.parseInt(r[5]);
        e.power = GameUtil.parseInt(r[6]);
        e.iconFrame = GameUtil.parseInt(r[8]);
        e.description = r[9];
        e.count = 1;
        // Only consumables read column 7. usable is 1 exactly when skillId > 0, and skillLevel
        // copies the item level.
        if (e instanceof Consumable) {
            Consumable c = (Consumable) e;
            c.skillId = GameUtil.parseInt(r[7]);
            c.skillLevel = c.level;
            c.usable = c.skillId > 0 ? 1 : 0;
        }
        return e;
    }

    /** 装备表中的 id 号装备 */
    public static final Weapon getItem(int id) {
        // Kind 1 always builds a Weapon, so the cast holds. An unknown id gives null.
        return (Weapon) createItem(1, id);
    }

    /**
     * 按技能表新建 id 号技能（调用者可改它的等级和威力），没有时返回 null
     */
    public static final Skill findSkill(int id) {
        if (skillTable == null) {
            skillTable = readTable("/res/data/skills.txt");
        }
        String[] r = findRow(skillTable, -1, 0, id);
        if (r == null) {
            return null;
        }
        Skill s = new Skill();
        s.id = id;
        s.name = r[1];
        s.kind = GameUtil.parseInt(r[2]);
        s.cost = GameUtil.parseInt(r[3]);
        s.effect = GameUtil.parseInt(r[4]);
        s.value = GameUtil.parseInt(r[5]);
        s.power = GameUtil.parseInt(r[6]);
        s.iconFrame = GameUtil.parseInt(r[7]);
        s.description = r[8];
        s.level = 1;
        return s;
    }

    /** 存档里一种物品的键：类别和编号（编号只存低 8 位） */
    public static final int makeKey(int kind, int id) {
        // Example: kind 2, id 5 gives 517. Ids above 255 lose their high bits, e.g. 260 reads back
        // as 4.
        return kind << 8 | id & 0xff;
    }

    /** 读档：按 makeKey 的键加入 count 个 */
    public final void add(int key, int count) {
        // Splits the key again: 517 gives kind 2, id 5.
        addItem(createItem(key >> 8, key & 0xff), count);
    }

    private final Equip find(int kind, int id) {
        for (int i = 0; i < goods.size(); i++) {
            Equip e = (Equip) goods.elementAt(i);
            if (e.kind == kind && e.id == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * 加入 count 个（0 按 1 个）。装备每件复制一份单独成条，其余叠到同种的一条上。
     */
    public final void addItem(Item item, int count) {
        if (item == null) {
            return;
        }
        if (count <= 0) {
            count = 1;
        }
        // Each weapon gets its own entry, a copy with the same grade, prefix, level and wrought.
        // LIMIT does not apply here.
        if (item instanceof Weapon) {
            Weapon w = (Weapon) item;
            for (int i = 0; i < count; i++) {
                goods.addElement(w.copyWith(w.grade, w.prefixId, w.level, w.wrought));
            }
            return;
        }
        // A stack is found by kind and id. A new one from the table starts at 0 so that count is
        // added once.
        Equip e = find(item.kind, item.id);
        if (e == null && (e = createItem(item.kind, item.id)) != null) {
            e.count = 0;
            goods.addElement(e);
        }
        if (e != null) {
            // Anything past LIMIT is dropped, e.g. 95 + 10 leaves 99.
            e.count = Math.min(LIMIT, e.count + count);
        }
    }

    /**
     * 取走 count 个：装备取走这一件，其余从同种一条上减，减到 0 删除该条
     */
    public final void consume(Item item, int count) {
        // For a weapon, count is ignored and this one entry is removed.
        if (item instanceof Weapon) {
            goods.removeElement(item);
            return;
        }
        Equip e = find(item.kind, item.id);
        // Taking more than is held just removes the stack.
        if (e != null && (e.count -= count) <= 0) {
            goods.removeElement(e);
        }
    }

    public final void removeGoods(int kind, int id, int count) {
        // For a weapon id this removes only the first matching entry.
        Equip e = find(kind, id);
        if (e != null) {
            consume(e, count);
        }
    }

    public final void addThings(int kind, int id, int count) {
        addItem(createItem(kind, id), count);
    }

    /**
     * 加入 count 件 id 号装备，带锻造次数、前缀、注入等级和加成
     */
    public final void addEquip(int id, int grade, int prefixId, int level, int wrought, int count) {
        Weapon w = (Weapon) createItem(1, id);
        if (w != null) {
            addItem(w.copyWith(grade, prefixId, level, wrought), count);
        }
    }

    /** 再加 count 个是否超过上限 */
    public final boolean checkLimit(Item item, int count) {
        // True means over the cap, e.g. 95 held + 5 is true.
        return countGoods(item.kind, item.id) + count > LIMIT;
    }

    /** kind 类 id 号物品的数量（装备按件数） */
    public final int countGoods(int kind, int id) {
        int n = 0;
        for (int i = 0; i < goods.size(); i++) {
            Equip e = (Equip) goods.elementAt(i);
            if (e.kind == kind && e.id == id) {
                n += e.count;
            }
        }
        return n;
    }

    /**
     * 符合条件的装备件数，参数小于 0 表示不限
     */
    public final int countEquipment(int id, int grade, int prefixId, int level, int wrought, int type) {
        // Any negative value works as a wildcard.
        int n = 0;
        for (int i = 0; i < goods.size(); i++) {
            Object o = goods.elementAt(i);
            if (o instanceof Weapon) {
                Weapon w = (Weapon) o;
                if ((id < 0 || w.id == id) && (grade < 0 || w.grade == grade) && (prefixId < 0 || w.prefixId == prefixId)
                        && (level < 0 || w.level == level) && (wrought < 0 || w.wrought == wrought) && (type < 0 || w.type == type)) {
                    n++;
                }
            }
        }
        return n;
    }

    public final void addMoney(int amount) {
        gold += amount;
        // Spending more than is held leaves 0.
        if (gold < 0) {
            gold = 0;
        }
    }

    /** kind 类的物品，没有时 null */
    public final Item[] getItems(int kind) {
        Vector v = new Vector();
        for (int i = 0; i < goods.size(); i++) {
            Equip e = (Equip) goods.elementAt(i);
            // A negative kind selects every Consumable, whatever its kind.
            if (kind < 0 ? e instanceof Consumable : e.kind == kind) {
                v.addElement(e);
            }
        }
        // Returns null, not an empty array, when nothing matches.
        if (v.size() == 0) {
            return null;
        }
        Item[] r = new Item[v.size()];
        v.copyInto(r);
        return r;
    }

    /** 能使用的全部物品（药品和符咒），没有时 null */
    public final Item[] getAllItems() {
        return getItems(-1);
    }

    /**
     * 存档：金钱、仙器，物品每条一行 {kind,id,数量,锻造次数,前缀,注入等级,加成}
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(gold);
        DataCodec.writeIntArray(out, xianqiFlags);
        int[][] rows = new int[goods.size()][];
        for (int i = 0; i < rows.length; i++) {
            Equip e = (Equip) goods.elementAt(i);
            Weapon w = e instanceof Weapon ? (Weapon) e : null;
            // Non-weapons write 0 for the four weapon fields. Load and makeKey depend on this
            // column order.
            rows[i] = new int[]{e.kind, e.id, e.count, w == null ? 0 : w.grade, w == null ? 0 : w.prefixId, w == null ? 0 : w.level, w == null ? 0 : w.wrought};
        }
        DataCodec.writeIntMatrix(out, rows);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        gold = in.readInt();
        int[] flags = DataCodec.readIntArray(in);
        // A missing flag array keeps the current one.
        if (flags != null) {
            xianqiFlags = flags;
        }
        int[][] rows = DataCodec.readIntMatrix(in);
        for (int i = 0; rows != null && i < rows.length; i++) {
            int[] r = rows[i];
            // Weapons come back one per row with their saved fields. The stored count is not used
            // for them.
            if (r[0] == 1) {
                addEquip(r[1], r[3], r[4], r[5], r[6], 1);
            } else {
                // Goes through makeKey, so only the low 8 bits of the id survive. Stacks are
                // capped at LIMIT again.
                add(makeKey(r[0], r[1]), r[2]);
            }
        }
    }
}
