package unnamed;

/**
 * 状态表 (/res/fight/buff.txt: count=项数, b<i>=编号,类型,图标帧,数值) 的一项, 以及加在单位身上的一份。
 * type: 1 不能行动, 2 减伤 value%, 3 封印(不能下令), 其他 攻击增减 value; frame 为 buff.png 的图标帧, -1 不显示。
 */
public final class BuffEffect {
    public int id, type, frame, value;
    /** 剩余回合 */
    public int rounds;

    public static final BuffEffect[] loadAll() {
        ConfigFile f = ConfigFile.load("/res/fight/buff.txt");
        // Rows are keyed b0, b1, ... up to count-1, and each needs at least four numbers.
        BuffEffect[] t = new BuffEffect[f.getInt("count")];
        for (int i = 0; i < t.length; i++) {
            int[] v = f.getInts("b" + i);
            t[i] = new BuffEffect();
            t[i].id = v[0];
            t[i].type = v[1];
            t[i].frame = v[2];
            t[i].value = v[3];
        }
        return t;
    }

    /** 按表项新建一份, 持续 n 回合 */
    public final BuffEffect createFor(int n) {
        // A fresh copy keeps each unit's remaining rounds apart from the table entry.
        BuffEffect b = new BuffEffect();
        b.id = id;
        b.type = type;
        b.frame = frame;
        b.value = value;
        b.rounds = n;
        return b;
    }
}
