/*
 * Holds an ordered array of Drawable layers and paints them from first to last, under a scroll
 * offset set with setOffset. Layers added through addPending are queued and only join the array at
 * the start of the next paint. Layers report isRemoved, and paint drops those in place while it
 * walks the array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LayerManager {
    private Drawable[] layers;
    private int layerCount;
    private int scrollX;
    private int scrollY;
    /**
     * Created on first use and discarded after paint has appended its contents, so it is null
     * between frames.
     */
    private Vector pendingLayers;

    public LayerManager() {
        this.layers = new Drawable[5];
    }

    /**
     * The queued layer is not painted until the next paint call. Queuing lets a layer be added
     * while another layer is painting without changing the array mid-walk.
     */
    public final void addPending(Drawable layer) {
        if (this.pendingLayers == null) {
            this.pendingLayers = new Vector(5, 1);
        }

        this.pendingLayers.addElement(layer);
    }

    /**
     * A full array grows by exactly one slot, so repeated appends past the initial 5 reallocate
     * each time.
     */
    public final void append(Drawable layer) {
        if (this.layerCount == this.layers.length) {
            Drawable[] grown = new Drawable[this.layerCount + 1];
            System.arraycopy(this.layers, 0, grown, 0, this.layerCount);
            this.layers = grown;
        }

        this.layers[this.layerCount] = layer;
        ++this.layerCount;
    }

    /**
     * index may equal layerCount, which puts the layer at the end. Any larger index throws before
     * anything changes.
     */
    public final void insert(Drawable layer, int index) {
        if (index > this.layerCount) {
            throw new IndexOutOfBoundsException("unable to insert layer at index [" + index + "] when the size is [" + this.layerCount + "].");
        } else {
            // The layer is taken out first so it never appears twice. Its removal can shrink
            // layerCount below index, hence the clamp that follows.
            this.remove(layer);
            if (index > this.layerCount) {
                index = this.layerCount;
            }

            Drawable[] target;
            // Grows by 4 slots when the array is full, so the shift below has room.
            if (this.layerCount == (target = this.layers).length || index == target.length) {
                Drawable[] grown = new Drawable[this.layerCount + 4];
                System.arraycopy(this.layers, 0, grown, 0, this.layerCount);
                target = grown;
            }

            for(int position = this.layerCount; position > index; --position) {
                target[position] = target[position - 1];
            }

            target[index] = layer;
            this.layers = target;
            ++this.layerCount;
        }
    }

    /**
     * Matches with equals, not identity as remove does. An absent layer yields 0, the same as the
     * first layer.
     */
    public final int indexOf(Drawable layer) {
        for(int index = 0; index < this.layerCount; ++index) {
            if (this.layers[index].equals(layer)) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Compacts the array in one pass: after the match, each later slot takes its successor's
     * value. The vacated last slot is nulled. Only the first identical reference is removed, and
     * an absent layer leaves everything unchanged.
     */
    public final void remove(Drawable layer) {
        Drawable[] current = this.layers;
        boolean found = false;

        for(int index = 0; index < this.layerCount; ++index) {
            Drawable candidate = current[index];
            if (found) {
                current[index] = current[index + 1];
            } else if (candidate == layer) {
                found = true;
                --this.layerCount;
                if (index != this.layerCount) {
                    current[index] = current[index + 1];
                }
            }
        }

        if (found) {
            current[this.layerCount] = null;
        }

    }

    /**
     * Pending layers are appended first, so they paint in this frame. The graphics origin is
     * shifted by the scroll offset for all layers and shifted back at the end.
     */
    public final void paint(Graphics g) {
        if (this.pendingLayers != null) {
            for(int index = 0; index < this.pendingLayers.size(); ++index) {
                this.append((Drawable)this.pendingLayers.elementAt(index));
            }

            this.pendingLayers.removeAllElements();
            this.pendingLayers = null;
        }

        g.translate(-this.scrollX, -this.scrollY);

        for(int index = 0; index < this.layerCount; ++index) {
            Drawable layer;
            if ((layer = this.layers[index]).isRemoved()) {
                this.remove(layer);
                // The next layer has shifted into this slot, so the index is stepped back to paint
                // it in the same pass.
                --index;
            } else {
                if (layer instanceof GameMap) {
                    ((GameMap)layer).setView(this.scrollX, this.scrollY);
                }

                // For a layer of kind 1 under renderMode 1, the backdrop is drawn first so it sits
                // underneath that layer.
                if (layer.getKind() == 1 && Config.renderMode == 1) {
                    Backdrop.drawBackdrop(g);
                    layer.paint(g);
                } else {
                    layer.paint(g);
                }
            }
        }

        // Undoes the earlier translate so the caller's Graphics origin is unchanged.
        g.translate(this.scrollX, this.scrollY);
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.scrollX = offsetX;
        this.scrollY = offsetY;
    }
}
