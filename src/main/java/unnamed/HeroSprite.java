package unnamed;

/**
 * 主角(及剧情中的队友): 方向键行走, 撞到地图障碍或NPC时停下
 */
public final class HeroSprite extends Character {
    /** 当前绑定的剧情 */
    public static FilmInfo film;

    /** 地图座标(与 x, y 同步) */
    public int mapX, mapY;

    /** 屏幕X座标 */
    public int posX;

    /** 角色数据 */
    public RoleData roleData;

    /**
     * Paths come from roleId, e.g. roleId 2 loads /res/npc/role2.sprite and role2.png. Stats load
     * here only once a roster exists.
     */
    public HeroSprite(MapScene scene, int roleId) {
        super(scene, "/res/npc/role" + roleId + ".sprite", GameUtil.loadImage("/res/npc/role" + roleId + ".png"));
        npcId = roleId;
        if (Log.roster != null) {
            load();
        }
    }

    public final int getRoleId() {
        return npcId;
    }

    /** 以角色数据(没有时取队伍中该角色的)作为本角色的属性 */
    public final void load() {
        // A roleData set before load is kept. Only a missing one is taken from the roster.
        if (roleData == null) {
            roleData = Log.roster.getRole(npcId);
        }
        attribute = roleData;
    }

    public final void release() {
        disableInput();
        SpriteLoader.clear(this);
    }

    /**
     * Keeps mapX/mapY equal to the position set here.
     */
    public final void setPosition(int px, int py) {
        super.setPosition(px, py);
        mapX = px;
        mapY = py;
    }

    public final void onAction(int key) {
    }

    public final void onStep() {
        stepMoving();
        // Key walking only on the free map (state 1) with no dialog open; blocked steps return true.
        if (!moving && state == 5 && map != null && map.state == 1 && !map.tipShowing && !map.talkShowing
                && !tryMove(direction)) {
            // When tryMove returns false, this hero becomes the camera target.
            CameraTarget.target = this;
        }
        // Map coordinates follow x, y every frame, moving or not.
        mapX = x;
        mapY = y;
        // Screen x, e.g. x 300 with cameraX 240 gives 60.
        posX = x - MapScene.cameraX;
    }

    /** 碰撞框0压到阻挡格(返回格座标)或NPC、关着的门时返回非 null */
    public final int[] getCollisionBox() {
        if (map == null || map.map == null) {
            return null;
        }
        int l = getX(0);
        int t = getBoxTop(0);
        int w = getBoxWidth(0);
        int h = getBoxHeight(0);
        // Tests the four corners of box 0. Bit 0 of i picks the right edge and i >= 2 picks the
        // bottom edge. The -1 keeps the far corners inside the box.
        for (int i = 0; i < 4; i++) {
            int cx = (i & 1) == 0 ? l : l + w - 1;
            int cy = i < 2 ? t : t + h - 1;
            // Tiles are 16 px, so >> 4 turns pixels into a tile, e.g. 37 is tile 2.
            if (map.map.getTile(cx >> 4, cy >> 4) == 1) {
                return new int[] { cx >> 4, cy >> 4 };
            }
        }
        // NPCs and doors are checked only when no corner is on a blocking tile.
        return map.findObstacle(l, t, w, h);
    }

    /** 从格 (tx, ty) 先横后竖到格 (toX, toY) 的路上没有阻挡格 */
    public final boolean canMoveTo(int tx, int ty, int toX, int toY) {
        // Both ranges are inclusive and run low to high, so either direction works. The row is ty
        // and the column is toX.
        for (int i = Math.min(tx, toX); i <= Math.max(tx, toX); i++) {
            if (map.map.getTile(i, ty) == 1) {
                return false;
            }
        }
        for (int j = Math.min(ty, toY); j <= Math.max(ty, toY); j++) {
            if (map.map.getTile(toX, j) == 1) {
                return false;
            }
        }
        return true;
    }

    /** 走向格 (toX, toY), mode 1 时目标不可达, 停在它前面一格; 到达时返回 true */
    public final boolean walkTo(int tx, int ty, int toX, int toY, int mode) {
        // Mode 1 pulls the target one tile back toward the start, vertical first. From (2,2), a
        // target of (2,6) becomes (2,5).
        if (mode == 1) {
            if (toY != ty) {
                toY += toY > ty ? -1 : 1;
            } else {
                toX += toX > tx ? -1 : 1;
            }
        }
        // stepTo takes pixels, so each tile is multiplied by 16.
        return stepTo(toX << 4, toY << 4);
    }
}
