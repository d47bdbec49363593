package unnamed;

/**
 * 对决表 /res/fight/stage.txt: count=项数, s<i>=编号,背景序号,背景名,音乐
 */
public final class StageData {
    public int id;

    public static final StageData[] loadAll() {
        ConfigFile f = ConfigFile.load("/res/fight/stage.txt");
        // count=3 reads entries s0, s1 and s2.
        StageData[] t = new StageData[f.getInt("count")];
        for (int i = 0; i < t.length; i++) {
            // Only the first field, the id, is read. Background and music are not kept.
            String[] v = f.getStrings("s" + i);
            t[i] = new StageData();
            t[i].id = Integer.parseInt(v[0]);
        }
        return t;
    }
}
