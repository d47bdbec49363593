package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 等分帧条特效: 图片按 cols 列 rows 行切开(0 当作1), 播放时每 frameDelay 毫秒换一帧,
 * duration 大于0时为剩余显示次数, 用完即结束.
 */
public final class EffectSprite implements Drawable {
    public int x, y, frame, frameDelay, duration, kind;
    public boolean visible = true, active = true;
    private Image image;
    private int cols, w, h, count, repeat, repeatLeft;
    private boolean playing, finished;
    private long last;

    /** repeat: -1 不停循环, 0 播到末帧停住, n 再循环 n 次 */
    public EffectSprite(Image img, int cols, int rows, int repeat) {
        image = img;
        this.cols = cols > 0 ? cols : 1;
        rows = rows > 0 ? rows : 1;
        // Cell size; e.g. a 120x40 image with cols 4 and rows 2 gives 30x20 cells and 8 frames.
        w = img.getWidth() / this.cols;
        h = img.getHeight() / rows;
        count = this.cols * rows;
        this.repeat = repeat;
    }

    /** 从第0帧开始播放 */
    public void start() {
        frame = 0;
        repeatLeft = repeat;
        finished = false;
        playing = true;
        last = System.currentTimeMillis();
    }

    public void setActive(boolean a) {
        active = a;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public int getFrameHeight() {
        return h;
    }

    public int getKind() {
        return kind;
    }

    public boolean isRemoved() {
        return finished;
    }

    public void paint(Graphics g) {
        if (!visible || finished) {
            return;
        }
        if (playing && active) {
            long now = System.currentTimeMillis();
            // At most one frame advances per paint, so a frameDelay shorter than the paint
            // interval plays slower than set.
            if (now - last >= frameDelay) {
                last = now;
                if (frame < count - 1) {
                    frame++;
                } else if (repeatLeft != 0) {
                    frame = 0;
                    if (repeatLeft > 0) {
                        repeatLeft--;
                    }
                } else {
                    // With no repeats left, the sprite stays on its last frame and is still drawn.
                    playing = false;
                }
            }
            // duration counts paint calls made while playing and active, not milliseconds.
            if (duration > 0 && --duration == 0) {
                finished = true;
            }
        }
        // Cells are numbered left to right, then down; anchor 20 is top-left.
        g.drawRegion(image, frame % cols * w, frame / cols * h, w, h, 0, x, y, 20);
    }
}
