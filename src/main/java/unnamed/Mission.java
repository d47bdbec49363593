package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 任务日志（Log.missions）和它的条目。任务表 /res/data/missions.txt 每行：
 * id,类型(0 主线),前置任务id,操控角色id,名称,说明。
 * 条目的 type 是类型，state 0 未接、1 进行中、2 已完成。
 */
public final class Mission extends Item {
    private static String[][] table;
    public int state;
    public int prevId;
    public int leaderId;
    private Vector log = new Vector();

    /** 任务表中的 id 号任务；表中没有时名称为“任务id” */
    public static final Mission create(int id) {
        // Loaded once and then kept.
        if (table == null) {
            table = Inventory.readTable("/res/data/missions.txt");
        }
        Mission m = new Mission();
        m.id = id;
        m.name = "任务" + id;
        m.textColor = 0xffffff;
        // The loop doesn't stop at a match, so a duplicate id takes its last row.
        for (int i = 0; i < table.length; i++) {
            String[] r = table[i];
            if (GameUtil.parseInt(r[0]) == id) {
                m.type = GameUtil.parseInt(r[1]);
                m.prevId = GameUtil.parseInt(r[2]);
                m.leaderId = GameUtil.parseInt(r[3]);
                m.name = r[4];
                m.description = r[5];
            }
        }
        return m;
    }

    private final Mission find(int id) {
        for (int i = 0; i < log.size(); i++) {
            Mission m = (Mission) log.elementAt(i);
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** 日志中的任务，未接时为任务表中的 */
    public final Mission getMission(int id) {
        Mission m = find(id);
        // A mission not accepted yet is a fresh table copy with state 0. Changes to it are not
        // kept.
        return m != null ? m : create(id);
    }

    /** 接到的 type 类任务（含已完成），按接受先后；没有时 null */
    public final Mission[] getMissions(int type) {
        Vector v = new Vector();
        for (int i = 0; i < log.size(); i++) {
            Mission m = (Mission) log.elementAt(i);
            if (m.type == type) {
                v.addElement(m);
            }
        }
        if (v.size() == 0) {
            return null;
        }
        Mission[] r = new Mission[v.size()];
        v.copyInto(r);
        return r;
    }

    /** 接任务，type 为类型（剧情接的主线为 0） */
    public final void acceptMission(int id, int type) {
        // Accepting twice keeps the first entry and its type.
        if (find(id) == null) {
            Mission m = create(id);
            m.type = type;
            m.state = 1;
            log.addElement(m);
        }
    }

    /** 完成任务，未接的一并记入日志 */
    public final void completeMission(int id) {
        Mission m = find(id);
        if (m == null) {
            // Takes the table's type. The mission enters the log already completed.
            acceptMission(id, create(id).type);
            m = find(id);
        }
        m.state = 2;
        // Completed missions are drawn grey.
        m.textColor = 0x808080;
    }

    public final boolean isReceived(int id) {
        return find(id) != null;
    }

    /** 已接未完成 */
    public final boolean isActive(int id) {
        Mission m = find(id);
        return m != null && m.state == 1;
    }

    public final boolean isCompleted(int id) {
        Mission m = find(id);
        return m != null && m.state == 2;
    }

    /** 条件已满足可以接：前置任务为 0 或已完成 */
    public final boolean canAccept(int id) {
        // Unknown ids get prevId 0, so they can always be accepted.
        int prev = create(id).prevId;
        return prev == 0 || isCompleted(prev);
    }

    /** 最后接的进行中的主线任务指定的操控角色，没有时 0 */
    public final int getLeaderId() {
        // Searches newest first, so the last accepted main mission wins.
        for (int i = log.size() - 1; i >= 0; i--) {
            Mission m = (Mission) log.elementAt(i);
            if (m.type == 0 && m.state == 1 && m.leaderId != 0) {
                return m.leaderId;
            }
        }
        return 0;
    }

    /** 存档：日志每条一行 {id,类型,状态} */
    public final void writeTo(DataOutputStream out) throws IOException {
        int[][] rows = new int[log.size()][];
        for (int i = 0; i < rows.length; i++) {
            Mission m = (Mission) log.elementAt(i);
            // Only id, type and state are saved. Names and texts come back from the table.
            rows[i] = new int[]{m.id, m.type, m.state};
        }
        DataCodec.writeIntMatrix(out, rows);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        int[][] rows = DataCodec.readIntMatrix(in);
        for (int i = 0; rows != null && i < rows.length; i++) {
            // Rows replay in saved order, which keeps getLeaderId's order. State 2 completes the
            // mission, and any other state comes back as 1.
            acceptMission(rows[i][0], rows[i][1]);
            if (rows[i][2] == 2) {
                completeMission(rows[i][0]);
            }
        }
    }
}
