package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 图层：LayerManager 逐层绘制的对象
 */
public interface Drawable {
    public void paint(Graphics g);
    /**
     * A category tag for the object; Door always returns 0.
     */
    public int getKind();
    /**
     * True once the object is done and should not stay in its layer.
     */
    public boolean isRemoved();
}
