/*
 * A vertical scroll bar drawn to the left of its x coordinate. It has arrow frames at both ends, a
 * tiled track between them and a thumb image. setBounds fixes the geometry, setItemCount the
 * fixed-point step per item, and updateOffset moves the thumb for a selected index, in that order.
 * Its images are static and loaded once for all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Entity {
    private int trackLength;
    private int offset;
    // Fixed-point distance the bar moves per item
    private int step;
    private int tileCount;
    private EffectSprite scrollPoint;
    private static Image optionBarImage;
    private static Image barImage;
    private static Image scrollPointImage;
    private int barX;
    private int barY;

    /**
     * Images load only if no earlier instance loaded them. The bar's width is the arrow sprite's
     * width.
     */
    public ScrollBar() {
        if (scrollPointImage == null) {
            scrollPointImage = GameUtil.loadImage("/res/ui/scrollPoint.png");
        }

        this.scrollPoint = new EffectSprite(scrollPointImage, 0, 2, 0);
        if (optionBarImage == null) {
            optionBarImage = GameUtil.loadImage("/res/ui/optionBar.png");
        }

        if (barImage == null) {
            barImage = GameUtil.loadImage("/res/ui/bar.png");
        }

        this.width = this.scrollPoint.getWidth();
    }

    public final void setBounds(int newX, int newY, int length) {
        this.x = newX;
        this.y = newY;
        // Leaves room for one arrow frame at the top and one at the bottom. Example: length 120
        // with 10-pixel arrows gives a 100-pixel track.
        this.trackLength = length - (this.scrollPoint.getHeight() << 1);
        // Centers the thumb on the track. Example: a 10-wide track image and a 6-wide thumb put
        // the thumb at x - 2 - 6, inside the track drawn from x - 10.
        this.barX = newX - (barImage.getWidth() - optionBarImage.getWidth() >> 1) - optionBarImage.getWidth();
        this.barY = newY + this.scrollPoint.getHeight();
        // One more tile than GameUtil.countTiles reports. drawBar's clip trims whatever overflows
        // the track.
        this.tileCount = GameUtil.countTiles(this.trackLength, barImage.getHeight()) + 1;
    }

    /**
     * The thumb's travel (track minus thumb height) is split into itemCount - 1 steps, so the
     * first index sits at the top and the last at the bottom. A count of 1 divides by 1 instead of
     * 0. Example: track 100, thumb 20, 5 items gives a step of 20.
     */
    public final void setItemCount(int itemCount) {
        this.step = GameUtil.divide(GameUtil.toFixed(this.trackLength - optionBarImage.getHeight()), GameUtil.toFixed(itemCount == 1 ? 1 : itemCount - 1));
    }

    public final void updateOffset(int index) {
        // Example: with a step of 20, index 4 gives an offset of 80.
        this.offset = GameUtil.toInt(GameUtil.multiply(GameUtil.toFixed(index), this.step));
    }

    private final void drawBar(Graphics g, int mode) {
        // The clip confines the repeated tiles to the track. Anchor 20 is TOP|LEFT.
        g.setClip(this.x - barImage.getWidth(), this.barY, barImage.getWidth(), this.trackLength);
        for (int row = 0; row < this.tileCount; ++row) {
            g.drawImage(barImage, this.x - barImage.getWidth(), this.barY + barImage.getHeight() * row, 20);
        }

        // Widens the clip to the full bar so the top arrow (frame 0) and the bottom arrow (frame
        // 1) can be drawn outside the track.
        g.setClip(this.x - this.width, this.y, this.width, this.trackLength + (this.scrollPoint.getHeight() << 1));
        this.scrollPoint.setPosition(this.x - this.scrollPoint.getWidth(), this.y);
        this.scrollPoint.setFrame(0);
        this.scrollPoint.paint(g);
        this.scrollPoint.setPosition(this.x - this.scrollPoint.getWidth(), this.y + this.trackLength + this.scrollPoint.getHeight());
        this.scrollPoint.setFrame(1);
        this.scrollPoint.paint(g);
        // The thumb sits at the track top plus the offset computed by updateOffset.
        g.drawImage(optionBarImage, this.barX, this.barY + this.offset, 20);
        GameUtil.resetClip(g);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            this.drawBar(g, 0);
        }

    }
}
