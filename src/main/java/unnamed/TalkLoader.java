package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 对话文件(.bin): short 句数, 每句 short 说话者NPC号(1000 为主角, -1 为旁白) 和 UTF 文字
 */
public final class TalkLoader {
    public int[] speakers;
    public String[] lines;

    /** 文件不存在或读错时为 null */
    public static final TalkLoader load(String path) {
        try {
            // path.getClass() is String.class. An absolute path is resolved from the resource
            // root.
            InputStream is = path.getClass().getResourceAsStream(path);
            if (is == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(is);
            TalkLoader t = new TalkLoader();
            // Counts and speakers are signed shorts, so -1 reads back as -1.
            int n = in.readShort();
            t.speakers = new int[n];
            t.lines = new String[n];
            for (int i = 0; i < n; i++) {
                t.speakers[i] = in.readShort();
                t.lines[i] = in.readUTF();
            }
            in.close();
            return t;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
