/*
 * A map character built on AnimatedLogo that turns direction keys into facing, a walk or still
 * pose, and movement by moveStep checked against a collision box. Keys 13 to 16 reach pressButton,
 * which marks that key held in keysHeld and sets state 5, while -2 sets state 4. Subclasses supply
 * getCollisionBox, onStep and onAction, and update advances the animation and calls onStep only
 * while enabled. Scripted motion uses setMoving with stepMoving, or stepTo and moveAlong for
 * waypoints. The body and shadow are drawn by paint(g, viewX, viewY) and the face bubble by
 * paint(g).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 世界地图NPC实体
 */
public abstract class Npc extends AnimatedLogo implements Screen, Placeable {
    /** 所属场景 */
    public MapScene map;
    
    /** 状态索引 */
    public byte state = 4;
    
    /** 移动步长 */
    public int moveStep = 6;
    
    /** 当前朝向 */
    public int direction;
    
    public int spawnY;
    
    public int spawnX;
    
    public boolean paused;
    
    /** 是否按精灵帧计算屏幕座标 */
    public boolean spriteBased;
    
    public int lastX;
    public int lastY;
    
    /** 阴影图片 */
    public static Image shadowImage = null;
    
    /** NPC ID */
    public int npcId;
    
    /** 各朝向的帧映射(类型、静止帧、行走帧) */
    public int[][] frameMap;
    
    /** 按键缓存 */
    private int[] keysHeld = new int[] { -1, -1, -1, -1, -1 };
    
    /** 表情气泡 */
    private static EffectSprite[] faceSprites = null;
    
    /** 是否显示表情 */
    public boolean showFace;
    
    /** 是否显示阴影 */
    public boolean shadowVisible = true;
    
    /** 是否检测碰撞 */
    private boolean checkCollision = true;
    
    /** 当前表情类型 */
    private int faceIndex = 0;
    
    /** 构造NPC - 图片名 */
    public Npc(MapScene map, String imageName, String spritePath) {
        super(imageName, spritePath);
        this.map = map;
        // One row per direction: {type, still, walk}. For type 0 rows, setFrame passes entry 1 or
        // 2 to setAnim.
        this.frameMap = new int[][] { { 0, 0, 1 }, { 0, 2, 3 }, { 0, 4, 5 }, { 0, 6, 7 } };
        // The shadow image is static, so the first NPC built loads it for all.
        if (shadowImage == null) {
            shadowImage = GameUtil.loadImage("/res/map/element/man_shadow.png");
        }
    }
    
    /** 构造NPC - 图片 */
    public Npc(MapScene map, String name, Image image) {
        super(name, image);
        this.map = map;
        this.frameMap = new int[][] { { 0, 0, 1 }, { 0, 2, 3 }, { 0, 4, 5 }, { 0, 6, 7 } };
        if (shadowImage == null) {
            shadowImage = GameUtil.loadImage("/res/map/element/man_shadow.png");
        }
    }
    
    /** 构造特效NPC */
    public Npc(MapScene map, Image image, int width, int height) {
        super(image, width, height);
        // These rows have type 1 and a still entry of -1, so setFrame only updates the direction field
        // for NPCs built this way.
        this.frameMap = new int[][] { { 1, -1, -1 }, { 1, -1, -1 }, { 1, -1, -1 }, { 1, -1, -1 } };
        this.map = map;
        if (shadowImage == null) {
            shadowImage = GameUtil.loadImage("/res/map/element/man_shadow.png");
        }
    }
    
    /** 获取渲染索引 */
    public final int getIndex() {
        // Returns 0 for every NPC.
        return 0;
    }
    
    /** 设置当前朝向 */
    public final void setDirection(int dir) {
        // Frame index 1 selects the still entry in the direction's frameMap row.
        setFrame(dir, (byte) 1);
    }
    
    /** 设置当前帧 */
    public final void setFrame(int dir, byte frameIndex) {
        direction = dir;
        // Example: direction 2 with frame index 2 plays animation 5, and with frame index 1 plays
        // animation 4.
        if (frameMap[dir][0] == 0) {
            setAnim(frameMap[dir][frameIndex]);
        } else if (frameMap[dir][1] == 1 && frameMap[dir][1] != -1) {
            setFrame(frameMap[dir][frameIndex]);
        }
    }
    
    /** 启用输入 */
    public final void enableInput() {
        // enabled gates update and handleKey; active gates the body, shadow and bubble drawing.
        enabled = true;
        setActive(true);
    }
    
    /** 禁止输入 */
    public final void disableInput() {
        enabled = false;
        setActive(false);
    }
    
    /** 设置状态 */
    public final void setState(byte stateId) {
        state = stateId;
        // States 4 and 7 show the still pose without a bubble, and 5 shows the walking pose. State
        // 6 shows the still pose with bubble type 0, or type 9 when npcId is 76. Any other state
        // only hides the bubble.
        switch (stateId) {
            case 4:
                setDirection(direction);
                setFace(false, 0);
                break;
            case 5:
                setFrame(direction, (byte) 2);
                setFace(false, 0);
                break;
            case 6:
                setDirection(direction);
                if (npcId != 76) {
                    setFace(true, 0);
                } else {
                    setFace(true, 9);
                }
                break;
            case 7:
                setDirection(direction);
                setFace(false, 0);
                break;
            default:
                setFace(false, 0);
                break;
        }
    }
    
    /** 按下指定按键 */
    public final void pressButton(int code) {
        // A key already held is ignored, so repeated presses do not restart the state or
        // animation.
        if (keysHeld[code] == 0) {
            return;
        }
        // Only one key is held at a time; every other slot goes back to -1.
        releaseOtherButtons(code);
        keysHeld[code] = 0;
        // The key slot also serves as the direction index.
        setDirection(code);
        setState((byte) 5);
    }
    
    /** 释放其它按键 */
    private final void releaseOtherButtons(int exceptCode) {
        for (int code = 0; code < keysHeld.length; code++) {
            if (code != exceptCode) {
                keysHeld[code] = -1;
            }
        }
    }
    
    /** 绘制表情气泡 */
    public void drawFace(Graphics g) {
        if (!active) {
            return;
        }
        if (showFace && faceSprites[faceIndex] != null) {
            // The bubble is placed above the NPC's top edge by its own height and shifted by the
            // camera.
            faceSprites[faceIndex].setPosition(
                getScreenX() - MapScene.cameraX,
                getScreenY() - MapScene.cameraY - faceSprites[faceIndex].getHeight()
            );
            faceSprites[faceIndex].paint(g);
        }
    }
    
    /** 绘制阴影 */
    private final void drawShadow(Graphics g) {
        if (shadowVisible) {
            // Anchor 3 is HCENTER | VCENTER, so the shadow is centred on getPointX(0),
            // getPointY(0).
            g.drawImage(shadowImage, getPointX(0), getPointY(0), 3);
        }
    }
    
    /** 获取屏幕X座标 */
    public final int getScreenX() {
        // With spriteBased set, the position comes from frame data; otherwise plain x and y are
        // used.
        return spriteBased ? getFrameX(0, 0) : x;
    }
    
    /** 获取屏幕Y座标 */
    public final int getScreenY() {
        // Top is the frame bottom minus the frame height.
        return spriteBased ? getFrameBottom(0, 0) - getFrameHeight(0, 0) : y;
    }
    
    /** 获取屏幕宽度 */
    public final int getScreenWidth() {
        if (spriteBased) {
            return getFrameWidth(0, 0);
        }
        return getWidth();
    }
    
    /** 绘制当前NPC */
    public final void render(Graphics g) {
        // The bubble is drawn after the body, so it stays on top.
        super.draw(g);
        drawFace(g);
    }
    
    /** 碰撞检测 - 物件 */
    public abstract int[] getCollisionBox();
    
    /** 每帧处理 */
    public abstract void onStep();
    
    /** 每帧更新 */
    public final void update() {
        // A disabled NPC neither animates nor runs onStep.
        if (!enabled) {
            return;
        }
        nextFrame();
        onStep();
    }
    
    /** 按键事件 */
    public final boolean handleKey(int key) {
        if (!enabled) {
            return false;
        }
        // Key 13 presses direction 1, 14 direction 0, 15 direction 2 and 16 direction 3, and each
        // is followed by onAction with that direction. Key -2 uses slot 4 to stand still with
        // state 4, once until another key is pressed.
        switch (key) {
            case -2:
                if (keysHeld[4] != 0) {
                    releaseOtherButtons(4);
                    keysHeld[4] = 0;
                    setState((byte) 4);
                }
                break;
            case 13:
                pressButton(1);
                onAction(1);
                break;
            case 14:
                pressButton(0);
                onAction(0);
                break;
            case 15:
                pressButton(2);
                onAction(2);
                break;
            case 16:
                pressButton(3);
                onAction(3);
                break;
        }
        return false;
    }
    
    /** 尝试向下移动 */
    private final boolean tryMoveDown(int bottomY) {
        // Each tryMove method steps by moveStep. If getCollisionBox reports a hit while
        // checkCollision is set, it steps back and returns true, meaning blocked. Being at the map
        // edge also returns true, without moving.
        if (bottomY < map.getMapHeight()) {
            // Example: moveStep 6 with a box bottom of 100 moves the NPC 6 down, and a hit moves
            // it back.
            move(0, moveStep);
            if (getCollisionBox() != null && checkCollision) {
                move(0, -moveStep);
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
    
    /** 在可视区域内时绘制阴影和自身 */
    public final void paint(Graphics g, int viewX, int viewY) {
        // Draws only when the x, y, width and height rectangle overlaps the 240x320 view at viewX,
        // viewY.
        if (active && GameUtil.intersects(x, y, getWidth(), getHeight(), viewX, viewY, 240, 320)) {
            drawShadow(g);
            super.paint(g);
        }
    }
    
    /** 尝试向上移动 */
    private final boolean tryMoveUp(int topY) {
        // A top of 10 or less counts as blocked. Through tryMoveFacing, which passes the top minus
        // 10, the box top must be above 20.
        if (topY > 10) {
            move(0, -moveStep);
            if (getCollisionBox() != null && checkCollision) {
                move(0, moveStep);
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
    
    /** 尝试向左移动 */
    private final boolean tryMoveLeft(int leftX) {
        // A left edge of 0 or less counts as blocked.
        if (leftX > 0) {
            move(-moveStep, 0);
            if (getCollisionBox() != null && checkCollision) {
                move(moveStep, 0);
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
    
    /** 尝试向右移动 */
    private final boolean tryMoveRight(int rightX) {
        // Unlike the other directions, moving right clamps. offset is the box's right edge
        // measured from x, so at or past the map width x is set to put that edge exactly at the
        // width. Example: width 320 with offset 24 puts x at 296. A hit moves back to oldX.
        int offset = getX(0) + getBoxWidth(0) - x, oldX = x;
        if (rightX >= map.getMapWidth()) {
            setPosition(map.getMapWidth() - offset, y);
        } else {
            move(moveStep, 0);
        }
        if (getCollisionBox() != null && checkCollision) {
            move(oldX - x, 0);
            return true;
        }
        return false;
    }
    
    /** 朝指定方向移动(向上时预留10像素), 受阻时返回true */
    public final boolean tryMoveFacing(int dir) {
        // Direction codes are 0 down, 1 up, 2 left and 3 right, the same as stepMoving.
        switch (dir) {
            case 0:
                return tryMoveDown(getBoxTop(0) + getBoxHeight(0));
            case 1:
                return tryMoveUp(getBoxTop(0) - 10);
            case 2:
                return tryMoveLeft(getX(0));
            case 3:
                return tryMoveRight(getX(0) + getBoxWidth(0));
            default:
                return false;
        }
    }
    
    /** 朝指定方向移动, 受阻时返回true */
    public final boolean tryMove(int dir) {
        switch (dir) {
            case 0:
                return tryMoveDown(getBoxTop(0) + getBoxHeight(0));
            case 1:
                return tryMoveUp(getBoxTop(0));
            case 2:
                return tryMoveLeft(getX(0));
            case 3:
                return tryMoveRight(getX(0) + getBoxWidth(0));
            default:
                return false;
        }
    }
    
    /** 按键接口 */
    public abstract void onAction(int key);
    
    /** 设置表情 */
    public final void setFace(boolean show, int type) {
        showFace = show;
        if (show) {
            if (faceSprites == null) {
                // Ten slots, so type must be 0 to 9. Each type's sprite is loaded once and shared
                // by all NPCs.
                faceSprites = new EffectSprite[10];
            }
            faceIndex = type;
            if (faceSprites[faceIndex] == null) {
                // Type 9 is built with different EffectSprite arguments from the other types.
                if (type != 9) {
                    faceSprites[faceIndex] = new EffectSprite(
                        GameUtil.loadImage("/res/npc/face/" + type + ".png"), 3, 0, -1
                    );
                } else {
                    faceSprites[faceIndex] = new EffectSprite(
                        GameUtil.loadImage("/res/npc/face/" + type + ".png"), 1, 1, 0
                    );
                }
            }
            // Every call restarts the bubble with duration 100, even if it is already showing.
            faceSprites[faceIndex].duration = 100;
            faceSprites[faceIndex].start();
        }
    }
    
    /** 获取当前TILE座标X */
    public final int getTileX() {
        // Tiles are 16 pixels; facing right uses the right edge. Example: x 40, width 24 gives
        // (40+24)/16 = 4 when facing 3, and 40/16 = 2 otherwise.
        switch (direction) {
            case 0:
            case 1:
            case 2:
                return x / 16;
            case 3:
                return (x + getWidth()) / 16;
            default:
                return 0;
        }
    }
    
    /** 获取当前TILE座标Y */
    public final int getTileY() {
        switch (direction) {
            case 0:
                // Facing down uses the box bottom; the other directions use the box top.
                return (getBoxTop(0) + getBoxHeight(0)) / 16;
            case 1:
            case 2:
            case 3:
                return getBoxTop(0) / 16;
            default:
                return 0;
        }
    }

    /** 脚本驱动的行走 */
    public boolean moving;
    private int moveDir;
    /**
     * The current moveAlong route and the index of its next waypoint.
     */
    private int[][] path;
    private int pathIndex;

    public final int getNpcId() {
        return npcId;
    }

    /** 转向 */
    public final void setFace(int dir) {
        setDirection(dir);
    }

    /** 开始或停止朝 dir 方向的脚本行走 */
    public final void setMoving(boolean on, int dir) {
        // Starting turns the NPC and sets state 5; stopping sets state 4 and keeps moveDir.
        moving = on;
        if (on) {
            moveDir = dir;
            setDirection(dir);
            setState((byte) 5);
        } else {
            setState((byte) 4);
        }
    }

    /** 脚本行走一步, 在 onStep 中调用 */
    protected final void stepMoving() {
        if (moving) {
            // Moves moveStep per call in moveDir; any value outside 0 to 3 leaves the NPC in
            // place.
            move(moveDir == 2 ? -moveStep : moveDir == 3 ? moveStep : 0, moveDir == 0 ? moveStep : moveDir == 1 ? -moveStep : 0);
        }
    }

    /** 朝地图座标 (px, py) 走一步(先横后竖), 到达时返回 true */
    public final boolean stepTo(int px, int py) {
        int dx = px - x;
        int dy = py - y;
        if (dx == 0 && dy == 0) {
            return true;
        }
        // Horizontal first: y moves only once dx is 0. The walk frame is set only when the
        // direction changes.
        int dir = dx != 0 ? (dx > 0 ? 3 : 2) : (dy > 0 ? 0 : 1);
        if (dir != direction) {
            setFrame(dir, (byte) 2);
        }
        if (dx != 0) {
            // The step is clamped to plus or minus moveStep, so it lands exactly on the target.
            // Example: dx 10 with moveStep 6 moves 6, then 4.
            move(Math.max(-moveStep, Math.min(moveStep, dx)), 0);
        } else {
            move(0, Math.max(-moveStep, Math.min(moveStep, dy)));
        }
        // True on the call that reaches the point, and also when it was already there.
        return x == px && y == py;
    }

    /** 沿路点行走, 走完全部路点后返回 true; 换一条路线时从头开始 */
    public final boolean moveAlong(int[][] points) {
        // The route counts as new when there is none, the length differs or the last point
        // differs; otherwise the stored index carries on even for a different array.
        if (path == null || points.length != path.length
                || points[points.length - 1][0] != path[path.length - 1][0]
                || points[points.length - 1][1] != path[path.length - 1][1]) {
            path = points;
            pathIndex = 0;
        }
        // One step per call; the index moves on only once the current waypoint is reached.
        if (pathIndex < points.length && stepTo(points[pathIndex][0], points[pathIndex][1])) {
            pathIndex++;
        }
        // After the last waypoint, calls keep returning true without moving until a new route is
        // given.
        return pathIndex >= points.length;
    }

    /** 方向键(13-16)走, -2(方向键全部松开)停; 其它键不处理 */
    public boolean onKeyPressed(int key) {
        // Returns true for the keys it handles, so callers can stop passing them on.
        if ((key < 13 || key > 16) && key != -2) {
            return false;
        }
        handleKey(key);
        return true;
    }

    /** 松开当前行走方向的键(朝向 0-3 对应 14, 13, 15, 16)时停下 */
    public final boolean onKeyReleased(int key) {
        // Directions 0 to 3 match keys 14, 13, 15 and 16, the same mapping handleKey uses.
        if (key != (direction < 2 ? 14 - direction : 13 + direction)) {
            return false;
        }
        handleKey(-2);
        return true;
    }

    public boolean keyPressed(int key) {
        // handleKey returns false on every path, so this never reports a key as used.
        return handleKey(key);
    }

    public boolean keyReleased(int key) {
        return onKeyReleased(key);
    }

    public boolean onMenuAction(int index) {
        return false;
    }

    public void onPause() {
        // Pausing makes the NPC stand still.
        setState((byte) 4);
    }

    /** 屏幕层: 表情气泡(身体由 GameMap 经 paint(g, viewX, viewY) 绘制) */
    public void paint(Graphics g) {
        drawFace(g);
    }
}
