package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 队伍成员(地图上的角色), 主角也是其一
 */
public abstract class Character extends Npc {
    /** 剧情进度: current 当前(最近开始的)剧情, highest 到达过的最大剧情 */
    public static final class Progress {
        public int current;
        public int highest;

        public final void reach(int filmId) {
            current = filmId;
            // highest never goes down, while current can move back to an earlier film.
            if (filmId > highest) {
                highest = filmId;
            }
        }
    }

    /**
     * Static, so all characters share one story progress.
     */
    public static final Progress filmState = new Progress();

    /** 角色属性 */
    public Attribute attribute;

    public Character(MapScene map, String spritePath, Image image) {
        super(map, spritePath, image);
    }
}
