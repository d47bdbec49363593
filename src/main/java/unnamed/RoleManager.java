package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 队伍: 四个主角(编号 1-4)的数据与地图精灵, 同行队伍 team (首位为操控者) 与出战队伍 defaultParty (至多 3 人)。
 */
public final class RoleManager {
    public RoleData[] roles = new RoleData[4];
    public HeroSprite[] sprites = new HeroSprite[4];
    public int[] team = new int[0];
    public int[] defaultParty = new int[0];

    public final RoleData getRole(int id) {
        // Ids 1–4 map to index id - 1. Data is loaded on first use.
        if (roles[id - 1] == null) {
            roles[id - 1] = RoleData.load(id);
        }
        return roles[id - 1];
    }

    public final Character getCharacter(int id) {
        return sprites[id - 1];
    }

    /** 操控的主角精灵, 没有时为首位队员新建 */
    public final HeroSprite acquire() {
        // With an empty team, hero 1 is used.
        int id = team.length > 0 ? team[0] : 1;
        if (sprites[id - 1] == null) {
            addHero(new HeroSprite(null, id));
        }
        return sprites[id - 1];
    }

    /** 加入已建好的主角精灵, 其数据成为该角色的数据 */
    public final void addHero(HeroSprite h) {
        int id = h.getRoleId();
        // The sprite's data replaces any data already held for this id.
        roles[id - 1] = h.roleData;
        h.load();
        sprites[id - 1] = h;
        // Team is capped at 4 and fight party at 3. Adding to a full list is silently ignored.
        team = add(team, id, 4);
        addToFight(id);
    }

    /** 角色入队, 在 scene 中建其精灵 */
    public final void addToTeam(int id, MapScene scene) {
        if (sprites[id - 1] == null) {
            addHero(new HeroSprite(scene, id));
        } else {
            team = add(team, id, 4);
            addToFight(id);
        }
    }

    public final void removeFromTeam(int id) {
        team = remove(team, id);
        removeFromFight(id);
    }

    public final void addToFight(int id) {
        defaultParty = add(defaultParty, id, 3);
    }

    public final void removeFromFight(int id) {
        defaultParty = remove(defaultParty, id);
    }

    /** 存档: 队伍、出战队伍与已有的角色数据 */
    public final void writeTo(DataOutputStream out) throws IOException {
        DataCodec.writeIntArray(out, team);
        DataCodec.writeIntArray(out, defaultParty);
        for (int i = 0; i < 4; i++) {
            // One flag per id in order 1–4. readFrom must read them in the same order.
            out.writeBoolean(roles[i] != null);
            if (roles[i] != null) {
                roles[i].writeTo(out);
            }
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        team = DataCodec.readIntArray(in);
        defaultParty = DataCodec.readIntArray(in);
        // A null array from the save becomes empty so later loops can rely on length.
        team = team == null ? new int[0] : team;
        defaultParty = defaultParty == null ? new int[0] : defaultParty;
        for (int i = 0; i < 4; i++) {
            if (in.readBoolean()) {
                // Loaded from role.txt first for the base values, then overlaid with the saved
                // data.
                roles[i] = RoleData.load(i + 1);
                roles[i].readFrom(in);
            }
        }
        // 同行队员的精灵(SwitchPoint 按它查技能); 读档时 Log.roster 已是本队伍, 精灵取到读入的数据
        for (int i = 0; i < team.length; i++) {
            sprites[team[i] - 1] = new HeroSprite(null, team[i]);
        }
    }

    private static int[] add(int[] a, int id, int max) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == id) {
                // A duplicate returns the same array unchanged.
                return a;
            }
        }
        if (a.length >= max) {
            return a;
        }
        int[] n = new int[a.length + 1];
        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = id;
        return n;
    }

    private static int[] remove(int[] a, int id) {
        int[] n = new int[a.length];
        int k = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != id) {
                n[k++] = a[i];
            }
        }
        // If id was absent, the original array is returned.
        if (k == a.length) {
            return a;
        }
        int[] r = new int[k];
        System.arraycopy(n, 0, r, 0, k);
        return r;
    }
}
