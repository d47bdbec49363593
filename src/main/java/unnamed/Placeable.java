package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图精灵：GameMap 持有并按底边排序绘制的对象
 */
public interface Placeable {
    public int getKind();
    /**
     * getY() + getHeight() is the bottom edge used for the sort.
     */
    public int getY();
    public int getHeight();
    public void paint(Graphics g, int viewX, int viewY);
}
