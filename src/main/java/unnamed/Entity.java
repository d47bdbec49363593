package unnamed;

/**
 * 实体基类
 */
public abstract class Entity implements Drawable {
    /** X座标 */
    public int x = 0;
    /** Y座标 */
    public int y = 0;
    /** 宽度 */
    public int width = 0;
    /** 高度 */
    public int height = 0;
    /** 渲染序号 */
    public int index = -1;
    /** 是否显示 */
    public boolean active = true;
    /** 是否绘制 */
    public boolean visible = true;
    /** 是否可控 */
    public boolean enabled = true;
    
    /**
     * Final, so subclasses cannot hook position changes; both coordinates are set with no bounds
     * check.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public final int getY() {
        return y;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getKind() {
        return index;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Final and always false, so no subclass can report a removed entity.
     */
    public final boolean isRemoved() {
        return false;
    }
}
