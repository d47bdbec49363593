/*
 * Lists save slots inside a framed panel and lets the player move a highlight and confirm. Mode 0
 * saves into the chosen slot, and any other mode loads from it. open must run before paint or
 * onKey, since they read saveNames. close releases the names.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SubMenu {
    private Log owner;
    private int mode;
    public String[] saveNames;
    private MapScene listener;
    private int selected;
    private boolean fromMain;
    private int originX;
    private int originY;
    private int itemHeight = 20;

    /**
     * Marks the menu as opened from the main menu. owner and listener stay null, and a load then
     * goes through GameScreen instead of owner.restore.
     */
    public SubMenu() {
        fromMain = true;
    }

    public SubMenu(Log owner, MapScene listener) {
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * Reloads slot names from the record store on every open, so the list reflects the latest
     * saves.
     */
    public final void open(int mode) {
        this.mode = mode;
        this.originX = 32;
        this.originY = 55;
        this.saveNames = RecordStoreUtil.loadSaveNames();
        MenuScreen.loadTitleImages();
    }

    /**
     * Rows start below the title banner and are spaced itemHeight + rowHeight apart. The selected
     * row's name is drawn in a highlight color, the others in white.
     */
    public final void paint(Graphics g) {
        Log.painter.drawFrame(g, this.originX, this.originY, 176, 210);
        g.setFont(GameUtil.font);
        int left = this.originX + 10;
        // paintTitleBanner returns the y where the banner ends, and half an item height is added
        // as a gap.
        int top = MenuScreen.paintTitleBanner(g, (byte)this.mode, this.originX, this.originY) + this.itemHeight / 2;
        int rowHeight = GameUtil.lineHeight + this.itemHeight;

        for(int row = 0; row < this.saveNames.length; ++row) {
            Log.painter.drawPanel(g, left, top + row * (this.itemHeight + rowHeight), 176 - this.itemHeight, rowHeight);
            if (row == this.selected) {
                g.setColor(15851107);
            } else {
                g.setColor(16777215);
            }

            // Centers the name within 166 pixels and then shifts it 10 left, offsetting the +10
            // applied to left.
            int indent = (166 - GameUtil.font.stringWidth(this.saveNames[row])) / 2;
            g.drawString(this.saveNames[row], left + indent - 10, top + row * (this.itemHeight + rowHeight) + 10, 0);
        }

    }

    public final void close() {
        this.saveNames = null;
        System.gc();
    }

    /**
     * Returns 1 for key 18 and -1 for every other key, including confirm.
     */
    public final int onKey(int keyCode) {
        switch(keyCode) {
            case 14:
                this.selected = (this.selected + 1) % 3;
                break;
            // Moving up wraps from 0 to 2: 0 becomes 3, then (3 - 1) % 3 = 2. The selection always
            // cycles over exactly three slots, whatever the length of saveNames.
            case 13:
                if (this.selected == 0) {
                    this.selected = 3;
                }

                this.selected = (this.selected - 1) % 3;
                break;
            case 17:
            case 19:
                // In save mode the slot is written first, then renamed with
                // GameUtil.defaultSaveName, and the name list is persisted. The message appears
                // only when a listener was given.
                if (this.mode == 0) {
                    this.owner.saveToSlot(this.selected);
                    this.saveNames[this.selected] = GameUtil.defaultSaveName();
                    RecordStoreUtil.saveSaveNames(this.saveNames);
                    if (this.listener != null) {
                        this.listener.showMessage(new String[]{"保存成功"}, (byte)1);
                    }
                } else if (!this.saveNames[this.selected].equals("没有存档")) {
                    Log.loadPending = true;
                    Log.loadSlot = this.selected;
                    // From the main menu the load is deferred through the loading state, using the
                    // slot stored in Log. In game, owner.restore acts on it directly.
                    if (this.fromMain) {
                        GameScreen.loadKind = 1;
                        GameScreen.changeState(GameScreen.S_LOADING);
                        MenuScreen.state = MenuScreen.S_MENU;
                    } else {
                        this.owner.restore();
                    }
                }
                break;
            // Returns without changing the selection or the slots.
            case 18:
                return 1;
        }

        return -1;
    }
}
