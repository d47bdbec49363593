package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 御剑飞行("*"键): 主角站在飞剑上, 方向键驾剑飞行, 不受地形阻挡(只受地图边缘和NPC阻挡)。
 * 飞剑图 /res/map/element/fly.png 为 4 帧横排: 下, 上, 左, 右。
 */
public final class FlyMode extends Npc {
    /** 飞剑在地图上的座标(与 x, y 同步) */
    public int mapX, mapY;
    private HeroSprite hero;

    public FlyMode(MapScene scene, HeroSprite hero) {
        this(scene, hero, GameUtil.loadImage("/res/map/element/fly.png"));
    }

    private FlyMode(MapScene scene, HeroSprite hero, Image image) {
        // Four frames side by side, so one frame is a quarter of the image width.
        super(scene, image, image.getWidth() >> 2, image.getHeight());
        this.hero = hero;
        moveStep = 10;
    }

    /** 主角上剑: 飞剑放在主角脚下 */
    public final void enter(MapScene scene, HeroSprite hero) {
        map = scene;
        this.hero = hero;
        enableInput();
        hero.setState((byte) 4);
        // The sword is centred under the hero, with its vertical middle at the hero's feet.
        setPosition(hero.x + ((hero.getWidth() - getWidth()) >> 1), hero.y + hero.getHeight() - (getHeight() >> 1));
        direction = hero.direction;
        setState((byte) 4);
        follow();
    }

    /** 主角下剑 */
    public final void release() {
        setState((byte) 4);
        disableInput();
        hero.setState((byte) 4);
    }

    /** 剧情里的飞行动作: 朝 key 方向飞一帧 */
    public final void showAction(int key) {
        handleKey(key);
    }

    /** 主角脚下(碰撞框0的四角)有格是 a 或 b (地图外算 1) 时返回 true, 这里不能落地 */
    public final boolean cannotLand(GameMap m, int a, int b) {
        for (int i = 0; i < 4; i++) {
            // Even i takes the left edge and odd i the right; i below 2 takes the top, else the
            // bottom. The -1 keeps the far edges inside the box, and >> 4 turns pixels into
            // 16-pixel tiles.
            int tile = m.getTile((i & 1) == 0 ? hero.getX(0) >> 4 : hero.getX(0) + hero.getBoxWidth(0) - 1 >> 4,
                    i < 2 ? hero.getBoxTop(0) >> 4 : hero.getBoxTop(0) + hero.getBoxHeight(0) - 1 >> 4);
            if (tile == a || tile == b) {
                return true;
            }
        }
        return false;
    }

    public final void onAction(int key) {
    }

    public final void onStep() {
        // Moves only in state 5 and while no tip or talk is shown; the frame and the hero still
        // follow.
        if (state == 5 && !map.tipShowing && !map.talkShowing) {
            tryMove(direction);
        }
        // Frames are ordered down, up, left, right, so direction must use that numbering.
        setFrame(direction);
        follow();
    }

    /** 主角随剑移动, 相机跟随 */
    private final void follow() {
        mapX = x;
        mapY = y;
        // The reverse of the placement in enter: the hero is centred on the sword with its feet at
        // the sword's middle.
        hero.setPosition(x + ((getWidth() - hero.getWidth()) >> 1), y + (getHeight() >> 1) - hero.getHeight());
        if (hero.direction != direction) {
            hero.setDirection(direction);
        }
        // The camera follows the hero, not the sword.
        CameraTarget.target = hero;
    }

    /** 地形不挡, 只有NPC和关着的门挡路 */
    public final int[] getCollisionBox() {
        return map.findObstacle(getX(0), getBoxTop(0), getBoxWidth(0), getBoxHeight(0));
    }

    /** 地图层: 画在主角脚下 */
    public final void paint(Graphics g) {
        if (active) {
            draw(g);
        }
    }

    public final boolean isRemoved() {
        return !active;
    }
}
