package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图NPC及剧情角色: 按确定键对话, 空闲时沿路线巡逻
 */
public final class ActorSprite extends Npc {
    /** 是否阻挡主角 */
    public boolean collidable = true;
    /** 战斗造型(朝向即动画序号) */
    public boolean fightStyle;
    /** 特效类别 */
    public int kindId;
    /** 重复播放中 */
    public boolean started;
    private int repeat;
    /** 空闲时巡逻 */
    private boolean idle = true;
    private int[] talks;
    private int talkIndex;
    private int talkType;
    private int[][] route;
    private String message;

    /** 切成等大帧的图片 */
    public ActorSprite(MapScene scene, int id, int x, int y, int face, int mode, Image img, int frameW, int frameH,
                       int[] talks, int[][] route, int talkType, int speed, String message) {
        super(scene, img, frameW, frameH);
        init(id, x, y, face, mode, talks, route, talkType, speed, message);
    }

    /** 图片加精灵文件 */
    public ActorSprite(MapScene scene, int id, int x, int y, int face, int mode, Image img, String spritePath,
                       int[] talks, int[][] route, int talkType, int speed, String message) {
        super(scene, spritePath, img);
        init(id, x, y, face, mode, talks, route, talkType, speed, message);
    }

    public ActorSprite(MapScene scene, int id, int x, int y, int face, Image img, String spritePath) {
        this(scene, id, x, y, face, 0, img, spritePath, null, null, 0, 0, null);
    }

    public ActorSprite(MapScene scene, int id, int x, int y, Image img, String spritePath) {
        this(scene, id, x, y, 0, img, spritePath);
    }

    public ActorSprite(MapScene scene, String spritePath, Image img, int id) {
        this(scene, id, 0, 0, img, spritePath);
    }

    private final void init(int id, int px, int py, int face, int mode, int[] talks, int[][] route, int talkType,
                            int speed, String message) {
        npcId = id;
        kindId = id;
        setPosition(px, py);
        // A face outside 0..3 keeps the facing and state set up by Npc; only a valid face sets
        // direction and state 4.
        if (face >= 0 && face < 4) {
            direction = face;
            setState((byte) 4);
        }
        this.talks = talks;
        // The route is kept only in mode 1 (patrol). In any other mode it is dropped, so tick
        // never walks this actor.
        this.route = mode == 1 ? route : null;
        this.talkType = talkType;
        this.message = message;
        // A speed of 0 or less keeps the moveStep set up by Npc.
        if (speed > 0) {
            moveStep = speed;
        }
    }

    public final int getId() {
        return npcId;
    }

    /** 共用缓存的图片加载 */
    public static final Image loadImage(String path) {
        return SwitchPoint.loadCachedImage(path);
    }

    /** 某地图的NPC(/res/data/npc/地图.txt), 没有文件时为 null */
    public static final ActorSprite[] create(MapScene scene, int mapId) {
        return read(scene, "/res/data/npc/" + mapId + ".txt");
    }

    /** 剧情载入的一组NPC(/res/data/npcGroup/组.txt) */
    public static final ActorSprite[] loadGroup(MapScene scene, int groupId) {
        ActorSprite[] group = read(scene, "/res/data/npcGroup/" + groupId + ".txt");
        // Unlike create, a missing group file gives an empty array, so callers can loop over it
        // without a null check.
        return group == null ? new ActorSprite[0] : group;
    }

    /**
     * count=N, 每行 i=id,x,y,朝向,模式(0站立 1巡逻),图片,帧宽或精灵文件,帧高,对话号(a|b 或 f),对话类型,速度,路线(x|y#x|y 或 f)[,一句话]
     */
    private static final ActorSprite[] read(MapScene scene, String path) {
        ConfigFile cf = ConfigFile.load(path);
        if (cf == null) {
            return null;
        }
        // Rows are keyed "0", "1", ... up to count-1, and a missing count gives no rows. Each row
        // needs at least 12 fields; a 13th is the optional line of speech.
        ActorSprite[] npcs = new ActorSprite[cf.getInt("count")];
        for (int i = 0; i < npcs.length; i++) {
            String[] f = cf.getStrings("" + i);
            int[][] route = null;
            if (!f[11].equals("f")) {
                // "10|20#30|20" becomes {{10,20},{30,20}}.
                String[] points = GameUtil.split(f[11], "#");
                route = new int[points.length][];
                for (int j = 0; j < points.length; j++) {
                    route[j] = ints(points[j]);
                }
            }
            Image img = loadImage("/res/npc/" + f[5]);
            String message = f.length > 12 ? f[12] : null;
            int id = GameUtil.parseInt(f[0]);
            int x = GameUtil.parseInt(f[1]);
            int y = GameUtil.parseInt(f[2]);
            int face = GameUtil.parseInt(f[3]);
            int mode = GameUtil.parseInt(f[4]);
            int talkType = GameUtil.parseInt(f[9]);
            int speed = GameUtil.parseInt(f[10]);
            // When f[6] names a .sprite file, f[7] is not read. Otherwise f[6] and f[7] are the
            // frame width and height.
            npcs[i] = f[6].endsWith(".sprite")
                    ? new ActorSprite(scene, id, x, y, face, mode, img, "/res/npc/" + f[6], ints(f[8]), route, talkType, speed, message)
                    : new ActorSprite(scene, id, x, y, face, mode, img, GameUtil.parseInt(f[6]), GameUtil.parseInt(f[7]),
                            ints(f[8]), route, talkType, speed, message);
        }
        cf.close();
        return npcs;
    }

    private static final int[] ints(String s) {
        // "f" stands for none and gives null; "3|5" gives {3,5}.
        if (s.equals("f")) {
            return null;
        }
        String[] parts = GameUtil.split(s, "|");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = GameUtil.parseInt(parts[i]);
        }
        return values;
    }

    /** 主角贴近并按确定键时转向主角并开始对话 */
    public final boolean onKeyPressed(int key) {
        HeroSprite p = map.player;
        // The player's box 0, widened by 8 px on every side, must touch this actor. The actor also
        // needs talk numbers or a line of speech.
        if (key != 19 || !visible || p == null || (talks == null && message == null) || !p.collidesWith(this, 0, 8, 8)) {
            return false;
        }
        // Facings pair up as down/up (0/1) and left/right (2/3), so ^1 faces the player.
        setDirection(p.direction ^ 1);
        if (talks != null) {
            map.startTalk(talks[talkIndex], talkType);
            // The index stops at the last entry, so the final talk repeats on every later press.
            if (talkIndex < talks.length - 1) {
                talkIndex++;
            }
        } else {
            map.showMessage(new String[] { message });
        }
        return true;
    }

    public final void onAction(int key) {
        setDirection(key);
    }

    public final void onStep() {
        stepMoving();
    }

    /** 与主角的碰撞 */
    public final int[] getCollisionBox() {
        HeroSprite p = map.player;
        if (collidable && p != null && p.active && GameUtil.intersects(getX(0), getBoxTop(0), getBoxWidth(0), getBoxHeight(0),
                p.getX(0), p.getBoxTop(0), p.getBoxWidth(0), p.getBoxHeight(0))) {
            // Only the player's position is returned, and only while blocking is on and the player
            // is active.
            return new int[] { p.x, p.y };
        }
        return null;
    }

    /** 每3帧: 空闲时沿路线往返, 碰到主角则退回 */
    public final void tick() {
        // Patrol pauses while a scene has taken over (paused), during a step, and without a route.
        if (!idle || paused || moving || route == null || !active) {
            return;
        }
        int ox = x;
        int oy = y;
        if (moveAlong(route)) {
            // A reversed copy is a new route to moveAlong, so the walk turns back.
            int[][] back = new int[route.length][];
            for (int i = 0; i < back.length; i++) {
                back[i] = route[back.length - 1 - i];
            }
            route = back;
        }
        // A step into the player is undone, so the actor waits in place this tick instead of
        // overlapping.
        if (getCollisionBox() != null) {
            setPosition(ox, oy);
        }
    }

    public final void setIdle(boolean on) {
        idle = on;
        if (on) {
            // Only turning idle on clears the pause set by prepareMove; turning it off leaves
            // paused as it was.
            paused = false;
            setState((byte) 4);
        }
    }

    /** 剧情接管行走前暂停巡逻 */
    public final void prepareMove() {
        paused = true;
    }

    /** 播放 n 遍, 由 drawFrame 计数 */
    public final void setRepeat(int n) {
        repeat = n;
        started = n > 0;
    }

    /** 以屏幕座标绘制当前帧 */
    public final void drawFrame(Graphics g) {
        if (!visible) {
            return;
        }
        draw(g);
        // Counting happens after the last frame is drawn. With n=2, the first pass rewinds to
        // frame 0 and the second clears started. A repeat of 0 never counts.
        if (repeat > 0 && frameIndex >= getFrameCount() - 1) {
            if (--repeat > 0) {
                setFrame(0);
            } else {
                started = false;
            }
        }
    }
}
