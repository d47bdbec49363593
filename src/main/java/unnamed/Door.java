package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图上的门: 角色标志 Log.roleFlags[index] 为 1 时关着(挡路), 否则逐帧打开后不再绘制
 */
public final class Door implements Drawable {
    /** 控制此门的角色标志序号 */
    public int index;
    private int x, y, width, height;
    private int frames;
    /** 打开进度: 0 关着, frames 时全开 */
    private int step;
    /**
     * A new door starts open at step 0, so refresh plays its opening frames until it is closed.
     */
    private boolean open = true;
    private Image image;

    private Door(int index, int x, int y, Image image, int width) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.image = image;
        this.width = width;
        height = image.getHeight();
        // Frames lie side by side; e.g. a 96-wide image with width 32 gives 3 frames.
        frames = image.getWidth() / width;
    }

    /** /res/data/door/地图.txt: count=N, 每行 i=标志序号,x,y,图片(/res/map/下),帧宽; 没有文件时为 null */
    public static final Door[] createAll(MapScene scene, int mapId) {
        ConfigFile cf = ConfigFile.load("/res/data/door/" + mapId + ".txt");
        if (cf == null) {
            return null;
        }
        Door[] doors = new Door[cf.getInt("count")];
        for (int i = 0; i < doors.length; i++) {
            String[] f = cf.getStrings("" + i);
            doors[i] = new Door(GameUtil.parseInt(f[0]), GameUtil.parseInt(f[1]), GameUtil.parseInt(f[2]),
                    SwitchPoint.loadCachedImage("/res/map/" + f[3]), GameUtil.parseInt(f[4]));
        }
        cf.close();
        return doors;
    }

    /** 关门立即生效; 开门由 refresh 逐帧推进 */
    public final void setOpen(boolean open) {
        this.open = open;
        if (!open) {
            // Closing resets the animation, so the next opening starts from the closed frame.
            step = 0;
        }
    }

    public final void refresh() {
        if (open && step < frames) {
            step++;
        }
    }

    /** 关着的门是否压到矩形 */
    public final boolean blocks(int l, int t, int w, int h) {
        // A door stops blocking as soon as it is opened, even while its frames still play.
        return !open && GameUtil.intersects(l, t, w, h, x, y, width, height);
    }

    public final void paint(Graphics g) {
        // At step == frames the door is fully open and nothing is drawn.
        if (step < frames) {
            g.drawRegion(image, step * width, 0, width, height, 0, x, y, 0);
        }
    }

    public final int getKind() {
        return 0;
    }

    /** 门随地图一直存在 */
    public final boolean isRemoved() {
        return false;
    }
}
