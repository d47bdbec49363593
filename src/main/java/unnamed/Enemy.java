/*
 * A map monster that wanders around its spawn point, chases the player when near, and starts a
 * battle on contact. The constructor rolls three drop levels from the player's level. update() is
 * called each frame and runs a four-state machine: patrol, chase, battle and return home. The
 * chase and return states point one Mover at a target and step toward it. A contact during a chase
 * sets the enemy's entry in game.game.enemyFlags, queues monsters through
 * BattleScene.addPendingMonster and calls enterBattle. loadEnemies builds every enemy of a map
 * from one config file, and all of them share one sprite sheet and one drop-id list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 怪物
 */
public final class Enemy extends AnimatedLogo implements Placeable {

    /**
     * 怪物状态 0-无意识 1-追逐 2-死亡 3-返回出生点
     */
    private int state;

    /**
     * 所在的地图场景
     */
    private MapScene game;

    /**
     * 移动控制器
     */
    private Mover mover;

    /**
     * 出生点
     */
    private int homeX, homeY;

    /**
     * 移动速度
     */
    private int speed;

    /**
     * 向前移动，否则向后移动
     */
    private boolean movingForward = true;

    /**
     * 巡逻方向：0、1-左右来回走，2、3-上下来回走
     */
    private int moveState;

    /**
     * 怪物编号
     */
    public int index;

    /**
     * 怪物掉落的物品
     */
    private int[] monsterIds;

    /**
     * 三个掉落物品的等级
     */
    private int[] monsterLevels = new int[3];

    /**
     * 掉落等级限制在 minLevel 与 maxLevel 之间
     */
    public Enemy(MapScene game, int x, int y, int index, int[] monsterIds, int minLevel, int maxLevel,
                 Image img, int width, int height) {
        super(img, width, height);
        // The scene is kept for its player, which is read for position and level, and for
        // game.game, through which flags are set and battles are entered.
        this.game = game;
        mover = new Mover();
        this.setPosition(x, y);
        speed = 3;
        // The spawn point is the centre of patrol, which compares against it on every step, and
        // the target of state 3.
        homeX = x;
        homeY = y;
        this.index = index;

        // The drop-id array is stored without copying; loadEnemies hands the same array to every
        // enemy of a map.
        this.monsterIds = monsterIds;
        // 随机生成掉落等级
        for (int i = 0; i < monsterLevels.length; i++) {
            // Each monster level is the player's level plus an offset from randomInt(-7, +1),
            // clamped to [minLevel, maxLevel]. For example, at player level 10 an offset of -7
            // gives 3, which becomes 5 when minLevel is 5.
            int offset = GameUtil.randomInt(-7, +1);
            int level;
            if (minLevel > (level = game.player.attribute.getLevel() + offset)) {
                monsterLevels[i] = minLevel;
            } else if (level > maxLevel) {
                monsterLevels[i] = maxLevel;
            } else {
                monsterLevels[i] = level;
            }
        }
    }

    /**
     * 每帧更新
     */
    public final void update() {
        // The animation advances every frame, whatever the state.
        nextFrame();
        switch (state) {
            case 0:
                // 在出生点前后左右晃动,若发现玩家则进入追玩家模式
                patrol(10);
                // This test runs after patrol has already moved this frame. The player is spotted
                // within a Mover.distance of 50, computed from the absolute x and y gaps, and only
                // while the player is active and this enemy is visible.
                if (game.player.active
                        && Mover.distance(Math.abs(game.player.x - x), Math.abs(game.player.y - y)) <= 50
                        && visible) {
                    state = 1;
                }
                break;
            // The chase target's y adds the player's frame height and subtracts this frame height,
            // so the two bottom edges line up rather than the tops. For example, a player 32 high
            // and an enemy 24 high aim 8 pixels below the player's y.
            case 1:
                // 追逐主角
                mover.setTarget(game.player.x, game.player.y + game.player.getFrameHeight() - getFrameHeight());
                mover.setOrigin(x, y);
                // The chase runs at speed + 5, which is 8 with the constructor's speed of 3. That
                // is faster than patrol (3) and return (5).
                mover.setSpeed(speed + 5, speed + 5);
                mover.setAngle(mover.getAngle());
                move(mover.getDx(), mover.getDy());
                // The flag is set and the state moved to 2 before enterBattle is called, and drops
                // are queued immediately.
                if (game.player.collidesWith(this)) {
                    // 进入战斗
                    game.game.enemyFlags[index] = 1;
                    state = 2;
                    recordMonsters();
                    game.game.enterBattle();
                }

                // 处于该模式时返回出生点
                if (MapScene.flying) {
                    state = 3;
                }
                break;
            // State 2 repeats recordMonsters and enterBattle on every update it stays in, and
            // nothing in this class moves the enemy out of it.
            case 2:
                // 掉落并消失
                recordMonsters();
                game.game.enterBattle();
                break;
            case 3:
                // 返回出生点，途中碰上主角则进入死亡状态
                if (Mover.distance(homeX - x, homeY - y) <= 10) {
                    // Within a distance of 10, the enemy snaps exactly onto the spawn point.
                    // Patrol's tests against the home coordinate then start from an exact match.
                    setPosition(homeX, homeY);
                    state = 0;
                    break;
                }
                mover.setTarget(homeX, homeY);
                mover.setOrigin(x, y);
                // The return trip uses speed + 2, which is 5 at the default speed and slower than
                // the chase.
                mover.setSpeed(speed + 2, speed + 2);
                mover.setAngle(mover.getAngle());
                move(mover.getDx(), mover.getDy());

                // A collision while returning sends the enemy to state 2, which records monsters and
                // enters battle on its next update.
                if (game.player.collidesWith(this, 0, 1, 1)) {
                    state = 2;
                }
                break;
        }
    }

    /**
     * 执行巡逻任务
     */
    private final void patrol(int maxMove) {
        // Each case moves speed pixels along one axis and turns back once the offset from home
        // passes maxMove. On reaching home again, it picks a new case at random. With speed 3 and
        // maxMove 10, case 0 steps x to home+3, +6, +9 and +12, turns at 12 > 10, and comes back
        // through +9, +6 and +3 to 0, where x <= homeX restarts it.
        switch (moveState) {
            case 0:
                if (movingForward) {
                    move(speed, 0);
                } else {
                    move(-speed, 0);
                }
                if (Math.abs(x - homeX) > maxMove) {
                    movingForward = false;
                }

                if (x <= homeX) {
                    movingForward = true;
                    moveState = GameUtil.randomInt(4);
                }
                break;
            // Cases 1 to 3 mirror case 0. Case 1 first goes to smaller x, case 2 to smaller y and
            // case 3 to larger y, and each resets when it crosses back to the home coordinate from
            // its own side.
            case 1:
                if (movingForward) {
                    move(-speed, 0);
                } else {
                    move(speed, 0);
                }
                if (Math.abs(x - homeX) > maxMove) {
                    movingForward = false;
                }

                if (x >= homeX) {
                    movingForward = true;
                    moveState = GameUtil.randomInt(4);
                }
                break;
            case 2:
                if (movingForward) {
                    move(0, -speed);
                } else {
                    move(0, speed);
                }
                if (Math.abs(y - homeY) > maxMove) {
                    movingForward = false;
                }
                if (y >= homeY) {
                    movingForward = true;
                    moveState = GameUtil.randomInt(4);
                }
                break;
            case 3:
                if (movingForward) {
                    move(0, speed);
                } else {
                    move(0, -speed);
                }
                if (Math.abs(y - homeY) > maxMove) {
                    movingForward = false;
                }
                if (y <= homeY) {
                    movingForward = true;
                    moveState = GameUtil.randomInt(4);
                }
                break;
        }
    }

    /**
     * 怪物死亡后，额外掉落一些宝物
     */
    public final void recordMonsters() {
        // random monsters
        int count = GameUtil.randomInt(1, 3);
        // The i-th queued monster takes the i-th pre-rolled level, so count must stay within the
        // three entries of monsterLevels. Each id is drawn independently from the whole monsterIds
        // list, so repeats are possible.
        for (int i = 0; i < count; i++) {
            BattleScene.addPendingMonster(
                    monsterIds[GameUtil.randomInt(0, monsterIds.length - 1)], monsterLevels[i]);

        }
    }

    public static final Enemy[] loadEnemies(MapScene game, int nMapID) {
        ConfigFile cfg = null;
        try {
            int count;
            // The config holds count, a shared id list, a shared [min, max] level pair, and
            // entries e0 to e(count-1), each giving x, y and index. A count of 0 returns null
            // instead of an empty array.
            if ((count = (cfg = ConfigFile.load("/res/emeny/" + nMapID + ".txt")).getInt("count")) == 0) {
                return null;
            }
            Enemy[] enemies = new Enemy[count];
            // 共用
            int[] monsterIds = cfg.getInts("id");
            int[] levelRange = cfg.getInts("level");
            // 敌人动画图片
            Image img = GameUtil.loadImage("/res/map/eff/effect2.png");
            for (int i = 0; i < enemies.length; i++) {
                int[] config = cfg.getInts("e" + i);

                // The frame width is a quarter of the image width (width >> 2), so the sheet holds
                // four frames side by side. For example, a 128-pixel-wide sheet gives 32-pixel
                // frames.
                enemies[i] = new Enemy(game,
                        config[0],
                        config[1],
                        config[2],
                        monsterIds,
                        levelRange[0],
                        levelRange[1],
                        img,
                        (img.getWidth() >> 2),
                        img.getHeight());
            }
            return enemies;
        } catch (NullPointerException e) {
        }
        // A NullPointerException during loading also ends here, so callers get null both for an
        // empty map and for a failed read.
        return null;
    }

    public final int getKind() {
        return 0;
    }

    public final void paint(Graphics g, int sx, int sy) {
        System.out.println("4444444444444444444444");
        // Drawing is skipped unless the frame rectangle overlaps the 240x320 view whose corner is
        // at (sx, sy).
        if (GameUtil.intersects(x, y, getFrameWidth(), getFrameHeight(),
                sx, sy, 240, 320)) {
            super.draw(g);
        }
    }
}
