package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵: 由 .sprite 文件(切图/帧/序列, 见 SpriteLoader)或按等分切开的图片构成.
 * 帧: [0]长度 [1]碰撞框数 [2]切图数 [3]点数 [4..7]帧矩形(x,y,w,h), 之后碰撞框(x,y,w,h),
 * 切图(切图号,dx,dy,变换), 点(x,y). 序列: [0]长度 [1]帧数 [2]是否带时长, 之后帧号[,时长].
 */
public class AnimatedLogo implements Drawable {
    public int clipCount, frameCount, sequenceCount;
    public int[][] clips, frames, sequences;
    /** 每个序列的每帧tick数(序列不带时长时使用), 0 为不自动推进(由调用者设帧) */
    public int[] sequenceParams;
    /** 0: update 推进并循环; 1: 只由调用者设帧; 2: 绘制时推进, 到末帧停住等 restart */
    public int playMode;
    public boolean released, active, visible = true;
    /** 整体变换(Sprite.TRANS_*) */
    public int transform;
    public int sequenceIndex, frameIndex, currentFrame;
    /** 源图 */
    public Image image;
    public int x, y, width, height;
    /** 锚点(Graphics 锚点常量)及其换算的像素偏移 */
    public int anchor = 20, anchorX, anchorY;
    /** 0: 画切图; 1: 在点0处画数字 numberValue; 2: 在点0处画 tileImage 的第 numberValue 格 */
    public int drawMode, numberValue;
    /** GameMap 的绘制类别 */
    public int kind;
    public boolean enabled = true;
    /** 等分图: 格宽高(0 表示由 .sprite 定义) */
    private int cellW, cellH;
    private Image tileImage;
    private int tileW, tileH;
    private int tick;

    public AnimatedLogo(String spritePath, String imagePath) {
        this(spritePath, GameUtil.loadImage(imagePath));
    }

    public AnimatedLogo(String spritePath, Image img) {
        SpriteLoader.load(this, spritePath, img);
    }

    public AnimatedLogo(String spritePath, Image img, int mode) {
        this(spritePath, img);
        playMode = mode;
    }

    /** 按 w*h 等分图片, 每格一帧 */
    public AnimatedLogo(Image img, int w, int h) {
        cellW = w;
        cellH = h;
        width = w;
        height = h;
        active = true;
        setImage(img);
    }

    /** 复制: 共用表格, 各自的播放状态 */
    public AnimatedLogo(AnimatedLogo src) {
        SpriteLoader.copy(src, this);
        cellW = src.cellW;
        cellH = src.cellH;
        visible = src.visible;
        kind = src.kind;
        currentFrame = src.currentFrame;
    }

    public void setImage(Image img) {
        image = img;
        if (cellW > 0 && img != null) {
            // Partial cells are dropped: a 96x64 image with 32x32 cells gives 3*2 = 6 frames.
            frameCount = (img.getWidth() / cellW) * (img.getHeight() / cellH);
        } else if (sequenceCount > 0) {
            rewind();
            // Size comes from the first frame's rectangle in the current sequence.
            int[] f = frames[currentFrame];
            width = f[6];
            height = f[7];
        }
        // The anchor offsets depend on width and height, so they are recomputed after the size
        // changes.
        setAnchor(anchor);
    }

    /** 数字/格子所用的图 */
    public void swapImage(Image img) {
        tileImage = img;
    }

    public void setTiledImage(Image img, int w, int h, int cell) {
        tileImage = img;
        tileW = w;
        tileH = h;
        numberValue = cell;
    }

    public void setSequenceParam(int seq, byte value, boolean unsigned) {
        // Unsigned keeps byte values above 127 as long durations: (byte)-56 becomes 200 ticks.
        sequenceParams[seq] = unsigned ? value & 0xFF : value;
    }

    public void setMode(int mode, boolean rewind) {
        playMode = mode;
        if (rewind) {
            rewind();
        }
    }

    /** 定锚点(Graphics 常量): 绘制原点 = 位置 - 偏移 */
    public void setAnchor(int a) {
        anchor = a;
        // The default anchor 20 is TOP|LEFT, giving offsets 0,0. With width 40, height 30 and
        // HCENTER|BOTTOM, the offsets are 20 and 30.
        anchorX = (a & Graphics.HCENTER) != 0 ? width >> 1 : (a & Graphics.RIGHT) != 0 ? width : 0;
        anchorY = (a & Graphics.VCENTER) != 0 ? height >> 1 : (a & Graphics.BOTTOM) != 0 ? height : 0;
    }

    public void setTransform(int t) {
        transform = t;
    }

    private boolean sprite() {
        return cellW == 0;
    }

    private int stride() {
        // Timed sequences store (frame, ticks) pairs, so each entry takes two slots.
        return sequences[sequenceIndex][2] == 1 ? 2 : 1;
    }

    /** 当前序列的帧数(等分图为格数) */
    public int getFrameCount() {
        return sprite() ? sequences[sequenceIndex][1] : frameCount;
    }

    public int frameCount() {
        return getFrameCount();
    }

    private void rewind() {
        frameIndex = 0;
        tick = 0;
        refresh();
    }

    private void refresh() {
        // Entries start at index 3. With stride 2, frameIndex 2 reads slot 7.
        currentFrame = sprite() ? sequences[sequenceIndex][3 + frameIndex * stride()] : frameIndex;
    }

    /** 绘制推进(模式2)的动画到末帧后重新开始 */
    public void restart() {
        if (playMode == 2 && frameIndex >= getFrameCount() - 1) {
            rewind();
        }
    }

    public void setAnim(int seq) {
        // Asking for the running sequence does not restart it; an out-of-range index is ignored.
        if (seq != sequenceIndex && seq >= 0 && seq < sequenceCount) {
            sequenceIndex = seq;
            rewind();
        }
    }

    public void setFrame(int i) {
        frameIndex = i;
        tick = 0;
        refresh();
    }

    /** 推进一个tick: 满帧时长(0 为不推进)后换帧, playMode 0 循环, 模式2停在末帧 */
    public void nextFrame() {
        if (!active || released || playMode == 1) {
            return;
        }
        // Equal-cell images advance on every tick (d = 1).
        int d = sprite() ? (stride() == 2 ? sequences[sequenceIndex][4 + frameIndex * 2] : sequenceParams[sequenceIndex]) : 1;
        // A duration of 0 or less freezes the frame. With d = 3 the frame changes on every third
        // call.
        if (d <= 0 || ++tick < d) {
            return;
        }
        tick = 0;
        if (frameIndex < getFrameCount() - 1) {
            frameIndex++;
        } else if (playMode == 0) {
            frameIndex = 0;
        }
        refresh();
    }

    public void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public void setActive(boolean a) {
        active = a;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getKind() {
        return kind;
    }

    public boolean isRemoved() {
        return released;
    }

    private int[] frameOf(int seq, int pos) {
        int[][] s = sequences;
        return frames[s[seq][3 + pos * (s[seq][2] == 1 ? 2 : 1)]];
    }

    // 帧矩形第 k 项(0 x, 1 y, 2 w, 3 h), 等分图为 (0,0,格宽,格高)
    private int rect(int[] f, int k) {
        return f != null ? f[4 + k] : k == 2 ? cellW : k == 3 ? cellH : 0;
    }

    private int[] cur() {
        return frames != null ? frames[currentFrame] : null;
    }

    public int getFrameWidth() {
        return rect(cur(), 2);
    }

    public int getFrameHeight() {
        return rect(cur(), 3);
    }

    /** 某序列某帧的矩形, 用于不随动画抖动的参考位置 */
    public int getFrameX(int seq, int pos) {
        return x - anchorX + rect(sprite() ? frameOf(seq, pos) : null, 0);
    }

    public int getFrameBottom(int seq, int pos) {
        int[] f = sprite() ? frameOf(seq, pos) : null;
        return y - anchorY + rect(f, 1) + rect(f, 3);
    }

    public int getFrameWidth(int seq, int pos) {
        return rect(sprite() ? frameOf(seq, pos) : null, 2);
    }

    public int getFrameHeight(int seq, int pos) {
        return rect(sprite() ? frameOf(seq, pos) : null, 3);
    }

    // 当前帧第 i 个碰撞框的第 k 项; 无此框时用帧矩形
    private int box(int i, int k) {
        int[] f = cur();
        // Boxes follow the 4 header values and the 4-value frame rectangle, so they start at slot
        // 8.
        return f != null && i < f[1] ? f[8 + i * 4 + k] : rect(f, k);
    }

    public int getX(int i) {
        return x - anchorX + box(i, 0);
    }

    public int getBoxTop(int i) {
        return y - anchorY + box(i, 1);
    }

    public int getBoxWidth(int i) {
        return box(i, 2);
    }

    public int getBoxHeight(int i) {
        return box(i, 3);
    }

    // 当前帧第 i 个点; 无此点时用帧矩形底边中点
    private int point(int i, int k) {
        int[] f = cur();
        if (f != null && i < f[3]) {
            // Points come after the boxes and clips, which take 4 values each. With 1 box and 2
            // clips, point 0 is at slot 8+4+8 = 20.
            return f[8 + f[1] * 4 + f[2] * 4 + i * 2 + k];
        }
        // Without the point, the bottom centre of the frame rectangle is used.
        return k == 0 ? rect(f, 0) + (rect(f, 2) >> 1) : rect(f, 1) + rect(f, 3);
    }

    public int getPointX(int i) {
        return x - anchorX + point(i, 0);
    }

    public int getPointY(int i) {
        return y - anchorY + point(i, 1);
    }

    public boolean collidesWith(AnimatedLogo o) {
        return collidesWith(o, 0, 0, 0);
    }

    /** 本精灵第 i 个碰撞框四周放宽 padX/padY 后与对方碰撞框0相交 */
    public boolean collidesWith(AnimatedLogo o, int i, int padX, int padY) {
        int ax = getX(i) - padX, ay = getBoxTop(i) - padY;
        int bx = o.getX(0), by = o.getBoxTop(0);
        // Strict comparisons mean boxes that only share an edge do not collide. Padding widens
        // both sides, so the width grows by 2*padX.
        return ax < bx + o.getBoxWidth(0) && bx < ax + getBoxWidth(i) + 2 * padX
                && ay < by + o.getBoxHeight(0) && by < ay + getBoxHeight(i) + 2 * padY;
    }

    public void draw(Graphics g) {
        if (!visible || released || image == null && drawMode == 0) {
            return;
        }
        int ox = x - anchorX, oy = y - anchorY;
        // In mode 2 every draw call advances the animation, so drawing twice per tick plays it
        // twice as fast.
        if (playMode == 2) {
            nextFrame();
        }
        if (drawMode == 1) {
            GameUtil.drawNumber(g, tileImage, numberValue, getPointX(0), getPointY(0), 10);
        } else if (drawMode == 2) {
            // Math.max keeps the column count at least 1 when the image is narrower than one cell.
            int cols = Math.max(1, tileImage.getWidth() / tileW);
            g.drawRegion(tileImage, numberValue % cols * tileW, numberValue / cols * tileH, tileW, tileH, 0,
                    getPointX(0), getPointY(0), Graphics.HCENTER | Graphics.BOTTOM);
        } else if (sprite()) {
            int[] f = frames[currentFrame];
            boolean mirror = transform == 2;
            for (int j = 0, o = 8 + f[1] * 4; j < f[2]; j++, o += 4) {
                int[] c = clips[f[o]];
                // When mirrored, each clip's x is reflected within width: width 40, dx 5, clip
                // width 10 gives dx 25. Transforms with bit 4 set turn the clip 90 or 270 degrees,
                // so the clip's height is its drawn width.
                int dx = mirror ? width - f[o + 1] - ((f[o + 3] & 4) != 0 ? c[3] : c[2]) : f[o + 1];
                g.drawRegion(image, c[0], c[1], c[2], c[3], mirror ? f[o + 3] ^ 2 : f[o + 3], ox + dx, oy + f[o + 2], 20);
            }
        } else if (currentFrame < frameCount) {
            int cols = Math.max(1, image.getWidth() / cellW);
            g.drawRegion(image, currentFrame % cols * cellW, currentFrame / cols * cellH, cellW, cellH, transform, ox, oy, 20);
        }
    }

    public void paint(Graphics g) {
        draw(g);
    }
}
