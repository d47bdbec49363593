package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 宝箱: 主角贴近时按确定键打开, 得到 goodsId 号药品(0 为无)一件和 money 金钱, 之后一直开着。
 * /res/data/storehouse/地图.txt 每行 x,y,goodsId[,money]
 */
public final class Storehouse extends AnimatedLogo implements Placeable {
    /** 已打开的宝箱 "地图,x,y" */
    static Hashtable opened = new Hashtable();
    private MapScene scene;
    private int goodsId, money;
    private String key;
    private boolean near;

    private Storehouse(MapScene scene, int goodsId, int x, int y, int money) {
        super(SwitchPoint.loadCachedImage("/res/map/misc/box.png"), 22, 27);
        this.scene = scene;
        this.goodsId = goodsId;
        this.money = money;
        // The map id is part of the key, so equal coordinates on different maps are separate
        // chests.
        key = MapScene.currentMapId + "," + x + "," + y;
        setPosition(x, y);
        // A chest that is already opened starts on the open frame.
        setFrame(opened.containsKey(key) ? 1 : 0);
    }

    public static final Storehouse create(MapScene scene, int goodsId, int x, int y, int money) {
        return new Storehouse(scene, goodsId, x, y, money);
    }

    /** 存档: 已打开的宝箱 */
    public static final void writeTo(DataOutputStream out) throws IOException {
        // Format: a count, then one UTF key each. readFrom clears the set before reading.
        out.writeInt(opened.size());
        for (Enumeration e = opened.keys(); e.hasMoreElements();) {
            out.writeUTF((String) e.nextElement());
        }
    }

    public static final void readFrom(DataInputStream in) throws IOException {
        opened.clear();
        for (int n = in.readInt(); n > 0; n--) {
            String k = in.readUTF();
            // Only the presence of the key matters.
            opened.put(k, k);
        }
    }

    public final void update(HeroSprite player) {
        // An opened chest never counts as near, so it cannot be reopened.
        near = !opened.containsKey(key) && player.collidesWith(this, 0, 6, 6);
    }

    public final boolean onKeyPressed(int code) {
        if (code != 19 || !near) {
            return false;
        }
        // Marked opened before the rewards are given, so one press gives them once.
        near = false;
        opened.put(key, key);
        setFrame(1);
        Inventory bag = scene.game.inventory;
        String got = "";
        if (goodsId > 0) {
            Equip item = Inventory.createItem(0, goodsId);
            bag.addItem(item, 1);
            got = item.name;
        }
        if (money > 0) {
            bag.addMoney(money);
            // Example: an item and 50 money gives "name和50金钱".
            got = got + (goodsId > 0 ? "和" : "") + money + "金钱";
        }
        scene.showMessage(new String[] { "打开宝箱，获得#" + got + "$！" });
        return true;
    }

    public final void paint(Graphics g, int viewX, int viewY) {
        // Drawn only when it overlaps the 240×320 view.
        if (GameUtil.intersects(x, y, getWidth(), getHeight(), viewX, viewY, 240, 320)) {
            draw(g);
        }
    }
}
