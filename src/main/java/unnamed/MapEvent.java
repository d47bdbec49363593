/*
 * A map event that draws an AnimatedLogo at its x/y position. load resolves the sprite from a
 * Hashtable shared by the caller, keyed by dirName plus fileName, and builds it on a miss using
 * images cached across all events. paint culls the sprite against a 240x320 view. load must run
 * before paint or getHeight.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapEvent implements Placeable {
    public int kind;
    public String dirName = "";
    public String fileName = "";
    public int x, y;
    private int height;
    public boolean cloned;
    private AnimatedLogo sprite;
    // Loaded images, kept at the same index as their path in pathCache
    private static Vector imageCache = new Vector();
    private static Vector pathCache = new Vector();

    public final int getY() { return this.y; }
    public final int getKind() { return this.kind; }

    /**
     * Linear lookup by path. On a miss the path is recorded before loading, so both Vectors stay
     * index-aligned. A failed load caches its result under that path all the same.
     */
    private final Image loadImage(String path) {
        for (int index = 0; index < pathCache.size(); ++index) {
            if (((String)pathCache.elementAt(index)).equals(path)) {
                return (Image)imageCache.elementAt(index);
            }
        }

        pathCache.addElement(path);
        Image image = GameUtil.loadImage(path);
        imageCache.addElement(image);
        return image;
    }

    /**
     * Kinds 0 and 1 build a single-frame sprite the size of the dirName image. Kind 2 builds one
     * from the fileName sprite data together with the dirName image. Other kinds add nothing to
     * the table.
     */
    public final void load(Hashtable sprites) {
        if (this.fileName.equals("hudiehong.sprite")) {
            System.out.println("aaaaa");
        }

        String key = this.dirName + this.fileName;
        if (sprites.get(key) == null) {
            switch(this.kind) {
                case 0:
                case 1:
                    Image image = this.loadImage("/res/map/image/" + this.dirName);
                    sprites.put(key, new AnimatedLogo(image, image.getWidth(), image.getHeight()));
                    break;
                case 2:
                    sprites.put(key, new AnimatedLogo("/res/map/image/" + this.fileName, this.loadImage("/res/map/image/" + this.dirName)));
                    break;
            }
        }

        // A cloned event gets its own copy set to mode 2. Other events share the table's instance,
        // so their position and playback state are common to all events with the same key.
        if (this.cloned) {
            this.sprite = new AnimatedLogo((AnimatedLogo)sprites.get(key));
            this.sprite.setMode(2, false);
        } else {
            this.sprite = (AnimatedLogo)sprites.get(key);
        }

        // The height is cached at load time, so getHeight reflects the sprite as it was then.
        this.height = this.sprite.getHeight();
    }

    /**
     * Position is set on every paint because the sprite may be shared by other events. viewX and
     * viewY are the top-left of the visible area in map coordinates.
     */
    public final void paint(Graphics g, int viewX, int viewY) {
        this.sprite.setPosition(this.x, this.y);
        if (this.kind == 2) {
            this.sprite.restart();
        }

        // Drawn only when the sprite's rectangle overlaps the 240x320 view at viewX, viewY.
        if (GameUtil.intersects(this.x, this.y, this.sprite.getWidth(), this.sprite.getHeight(), viewX, viewY, 240, 320)) {
            this.sprite.draw(g);
        }

    }

    public final int getHeight() {
        return this.height;
    }
}
