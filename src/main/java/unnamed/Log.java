package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏本身：场景栈（地图场景，战斗时其上是战斗场景），队伍、物品、任务和各种标志，存档与读档。
 * GameScreen 在游戏状态下把更新、绘制和按键交给它，它再交给正在运行的场景。
 */
public final class Log implements Screen {
    /** 调试开关：打开时 log 才打印 */
    public static boolean debug = false;
    /** 战斗奖励倍数（经验、装备、金钱、法宝），战斗结算模板里的 exptime/equtime/moneytime/fmtime */
    public static int expTime = 1;
    public static int equipTime = 1;
    public static int moneyTime = 1;
    public static int fmTime = 1;
    /** 队伍 */
    public static RoleManager roster;
    /** 界面面板的绘制 */
    public static Backdrop painter;
    /** 御剑飞行已获得（剧情命令 open_pet 打开） */
    public static boolean flyUnlocked;
    /** 战斗结束回到地图：地图场景加载时压回栈顶 */
    public static boolean returning;
    /** 离开地图时保留（或记下）主角位置 */
    public static boolean restored;
    /** 主菜单选了要读的存档 loadSlot，开始游戏时读入 */
    public static boolean loadPending;
    public static int loadSlot;
    /** 物品和金钱 */
    public Inventory inventory = new Inventory();
    /** 任务 */
    public Mission missions = new Mission();
    /** 角色标志（为 1 时对应的门关着） */
    public int[] roleFlags = new int[256];
    /** 打败过的敌人 */
    public int[] enemyFlags = new int[256];
    /** 正在运行的场景，GameScreen 加载完成时设定 */
    public Screen scene;
    private Vector scenes = new Vector();

    public Log() {
        // Each new game gets a fresh roster. The painter is shared and built only once.
        roster = new RoleManager();
        if (painter == null) {
            painter = new Backdrop();
        }
        // These statics outlive a game, so a new game resets them here.
        flyUnlocked = false;
        returning = false;
        restored = false;
        // 新游戏从第一张地图重演开场剧情（读档时 load 再覆盖）
        MapScene.currentMapId = 5;
        HeroSprite.film = null;
        Character.filmState.current = Character.filmState.highest = 0;
        MapScene.flying = false;
        Storehouse.opened.clear();
    }

    public static final void log(String text) {
        if (debug) {
            System.out.println(text);
        }
    }

    private final Object top() {
        return scenes.isEmpty() ? null : scenes.lastElement();
    }

    /** 场景进入栈顶（已在栈顶时不重复） */
    public final void enter(MapScene s) {
        // Only the top is compared, so a scene deeper in the stack can be pushed again.
        if (top() != s) {
            scenes.addElement(s);
        }
    }

    /** 场景替换栈顶 */
    public final void replace(MapScene s) {
        // On an empty stack this only pushes.
        if (!scenes.isEmpty()) {
            scenes.removeElementAt(scenes.size() - 1);
        }
        scenes.addElement(s);
    }

    /** 离开地图到 MapScene.currentMapId，主角站到 MapScene.savedX/savedY（传送点设定的位置） */
    public final void exit() {
        reload(true);
    }

    /** 重新加载 MapScene.currentMapId 的地图，主角站在地图的默认位置 */
    public final void reloadScene() {
        reload(false);
    }

    private final void reload(boolean keepSpot) {
        restored = keepSpot;
        // Needs a MapScene on top of the stack.
        MapScene map = (MapScene) top();
        // 地图在下一帧开始时（仍在游戏状态）释放，保留 savedX/savedY
        GameScreen.load(map, map, true);
    }

    /** 开始战斗：战斗场景压到地图上，加载时释放地图并记下主角位置 */
    public final void enterBattle() {
        // Set before loading so the map keeps the hero's spot for the return.
        restored = true;
        Updatable map = (Updatable) top();
        BattleScene battle = new BattleScene(this);
        scenes.addElement(battle);
        GameScreen.load(battle, map, false);
    }

    /** 战斗结束：弹出战斗场景，重新加载下面的地图，主角回到进入战斗时的位置 */
    public final void finishBattle() {
        Updatable battle = (Updatable) top();
        // The battle is removed first, so top() then returns the map beneath it.
        scenes.removeElement(battle);
        // Makes the map push itself back on top when it loads.
        returning = true;
        GameScreen.load((Updatable) top(), battle, false);
    }

    /** 游戏中读档：读入 loadSlot，再加载存档里的地图 */
    public final void restore() {
        // Clears the request even when loading fails. The map is reloaded only on success.
        loadPending = false;
        if (load(loadSlot)) {
            reload(true);
        }
    }

    /** 把整个游戏状态存入第 slot 个存档 */
    public final void saveToSlot(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Field order here must match load exactly. Changing one side needs the same change in
            // the other. Errors are only printed.
            MapScene map = (MapScene) top();
            out.writeInt(MapScene.currentMapId);
            out.writeInt(map.player.mapX);
            out.writeInt(map.player.mapY);
            out.writeInt(map.player.direction);
            out.writeBoolean(MapScene.flying);
            out.writeBoolean(flyUnlocked);
            out.writeInt(Character.filmState.current);
            out.writeInt(Character.filmState.highest);
            // 0 means no film. load treats ids <= 0 as none.
            out.writeInt(HeroSprite.film == null ? 0 : HeroSprite.film.filmId);
            Storehouse.writeTo(out);
            DataCodec.writeIntArray(out, roleFlags);
            DataCodec.writeIntArray(out, enemyFlags);
            inventory.writeTo(out);
            missions.writeTo(out);
            roster.writeTo(out);
            out.flush();
            RecordStoreUtil.saveGame(bytes.toByteArray(), slot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读入第 slot 个存档；没有存档或读错时返回 false */
    public final boolean load(int slot) {
        byte[] data = RecordStoreUtil.loadGame(slot);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            MapScene.currentMapId = in.readInt();
            // The position goes to savedX/savedY and is applied when the map loads with restored
            // set.
            MapScene.savedX = in.readInt();
            MapScene.savedY = in.readInt();
            MapScene.savedDirection = in.readInt();
            MapScene.flying = in.readBoolean();
            flyUnlocked = in.readBoolean();
            Character.filmState.current = in.readInt();
            Character.filmState.highest = in.readInt();
            int film = in.readInt();
            HeroSprite.film = film > 0 ? FilmInfo.load(film) : null;
            Storehouse.readFrom(in);
            roleFlags = DataCodec.readIntArray(in);
            enemyFlags = DataCodec.readIntArray(in);
            // Fresh objects replace the old ones. If reading fails partway, the fields already
            // read keep their new values.
            inventory = new Inventory();
            inventory.readFrom(in);
            missions = new Mission();
            missions.readFrom(in);
            roster = new RoleManager();
            roster.readFrom(in);
            // Lets the following reload keep the saved position.
            restored = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean onMenuAction(int index) {
        return false;
    }

    public final boolean keyPressed(int key) {
        // With no running scene the key is not consumed.
        return scene != null && scene.keyPressed(key);
    }

    public final boolean keyReleased(int key) {
        return scene != null && scene.keyReleased(key);
    }

    public final void update() {
        if (scene != null) {
            scene.update();
        }
    }

    public final void paint(Graphics g) {
        if (scene != null) {
            scene.paint(g);
        }
    }

    public final void onPause() {
        if (scene != null) {
            scene.onPause();
        }
    }
}
