package unnamed;

/**
 * 剧情脚本读取: /res/film/scriptN.txt, UTF-8 文本, 一行一条命令 "keyword arg1,arg2,..."
 * (关键字后第一个空格之后为参数, 按逗号分开; 没有参数的命令只写关键字).
 * hasKeyword 取走当前行的命令; 没有关键字的行由 advance 跳过.
 */
public final class ScriptReader {
    public String keyword;
    public String[] args;
    private String[] lines;
    private int pos;

    public ScriptReader(int id) {
        // 脚本缺失时没有命令, 剧情立即结束
        lines = ConfigFile.readLines("/res/film/script" + id + ".txt");
        if (lines == null) {
            lines = new String[0];
        }
    }

    public final boolean isAvailable() {
        return pos < lines.length;
    }

    /** 解析当前行; 有关键字时取走该行并返回 true */
    public final boolean hasKeyword() {
        // Callers must check isAvailable first, or this reads past the end.
        String line = lines[pos];
        int sp = line.indexOf(' ');
        keyword = sp < 0 ? line : line.substring(0, sp);
        // An empty line or one starting with a space has no keyword. pos is not moved, so the
        // caller must call advance or it repeats.
        if (keyword.length() == 0) {
            return false;
        }
        // Example: "wait 10,20" gives keyword "wait" and args split from "10,20".
        args = sp < 0 ? new String[0] : GameUtil.split(line.substring(sp + 1).trim(), ",");
        pos++;
        return true;
    }

    public final void advance() {
        pos++;
    }
}
