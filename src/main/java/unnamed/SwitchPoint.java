/*
 * A map transition point. It is a sprite that, when the player touches it or presses the action
 * key on it, checks a set of entry requirements. If all of them hold, it stores the destination in
 * MapScene statics and leaves the current scene. Points are built per map by loadSwitchPoints or
 * loadSwitchPointsWithImage, and an optional state id makes loadState read requirements from a
 * separate file, where the value "f" leaves a field null and a null field passes. canEnter runs
 * the checks in a fixed order and shows a message for the first one that fails. The mode field
 * decides behaviour: 0 enters on touch, 1 enters on action key 19 and draws a bobbing level badge,
 * and 2 is only drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 切换点
 */
public final class SwitchPoint extends AnimatedLogo implements Placeable {
    /**
     * 在地图中的位置
     */
    public int mapX, mapY;

    /**
     * 目标地图及坐标
     */
    public int destScene, destX, destY;
    /**
     * 需要的任务
     */
    public int[] requiredCompleted;
    /**
     * Mission ids that must already have been received, as checked by checkReceivedMissions.
     */
    public int[] requiredReceived;
    /**
     * Holds either one film value that must not be the current one, or a [low, high] pair tested
     * against the film state's current and highest values (see checkFilm).
     */
    public int[] requiredFilmRange;

    /**
     * 需要持有的物品
     */
    public int[][] requiredGoods;
    /**
     * Rows of seven ints: the first six are passed to Inventory.countEquipment, and the seventh is
     * the minimum count.
     */
    public int[][] requiredEquipment;
    /**
     * 需要某些道
     */
    public int[] requiredTao;
    /**
     * Pairs of [role id, value]; checkFabao writes each value into that role's first non-null
     * slot.
     */
    public int[] requiredFabao;
    /**
     * 需要等级
     */
    public int[] requiredGrades;

    /**
     * 需要的技能：[角色id,技能id,(操控角色id)]
     */
    private int[] requiredSkill;
    /**
     * Set by checkCompletedMissions or checkReceivedMissions to the text of the first missing
     * mission. canEnter reads it only right after one of those checks fails.
     */
    private String blockMessage;
    /**
     * 主线任务编号范围
     */
    public int[] mainTaskRanges;

    /**
     * Shown when the skill check fails and no mission message applies; it comes from the part of
     * the trick value after '|'.
     */
    private String skillHint;

    /**
     * 动画帧计数
     */
    private int frameCounter = 0;

    /**
     * 游戏指针
     */
    private MapScene scene;

    /**
     * 0:普通的
     * 1:显示等级图标
     * 2:仅显示图片
     */
    public int mode;
    /**
     * The badge images are static, shared by all points and loaded by loadSwitchPoints.
     * paintLevelIndicator in mode 1 needs them to be loaded first.
     */
    private static Image frameImage;
    private static Image wordsImage;
    private static Image wordsSmallImage;
    /**
     * Counts paintLevelIndicator calls to drive the badge bob, and is reset once it passes 120.
     */
    private int animTimer;
    /**
     * 等级图标序号
     */
    private int level = -1;

    /**
     * 是否悬停
     */
    public boolean hovered;

    /**
     * Parallel vectors: the image at index i of imageCache was loaded from the path at index i of
     * imageKeys.
     */
    private static Vector imageCache = new Vector();
    private static Vector imageKeys = new Vector();

    public final void loadState(int index) {
        ConfigFile m;
        // A missing state file leaves every requirement null, so every check passes.
        if (((m = ConfigFile.load("/res/data/switchPoint/state"
                + index + ".txt")) == null)) {
            return;
        }

        // Each key holds either "f" for no requirement or a value to parse, and its field stays
        // null when the value is "f".
        if (!m.getString("completeMission").equals("f")) {
            // 必须完成的任务
            requiredCompleted = m.getInts("completeMission");
        }

        if (!m.getString("getMission").equals("f")) {
            // 必须获得的任务
            requiredReceived = m.getInts("getMission");
        }

        if (!m.getString("film").equals("f")) {
            // 需要的剧情范围
            requiredFilmRange = m.getInts("film");
        }

        if (!m.getString("goods").equals("f")) {
            // 必须持有东西
            requiredGoods = GameUtil.parseIntTable(m.getString("goods"));
        }

        if (!m.getString("equipment").equals("f")) {
            // 必须拥有的装备
            requiredEquipment = GameUtil.parseIntTable(m.getString("equipment"));
        }

        if (!m.getString("tao").equals("f")) {
            // 需要的道
            requiredTao = m.getInts("tao");
        }

        if (!m.getString("usefabao").equals("f")) {
            // 需要的法宝
            requiredFabao = m.getInts("usefabao");
        }

        if (!m.getString("grade").equals("f")) {
            // 需要等级
            requiredGrades = m.getInts("grade");
        }

        if (!m.getString("maintask").equals("f")) {
            // 主线任务范围
            String mainTasks = m.getString("maintask");
            String[] ranges = GameUtil.split(mainTasks, ",");
            String[] rangeValues = null;
            // maintask is a comma list of low|high pairs, flattened into [low0, high0, low1,
            // high1, ...]. For example, "10|20,30|35" gives [10, 20, 30, 35], and checkMainTask
            // treats each high end as exclusive.
            mainTaskRanges = new int[ranges.length * 2];
            for (int i = 0; i < ranges.length; i++) {
                rangeValues = GameUtil.split(ranges[i], "|");
                for (int j = 0; j < rangeValues.length; j++) {
                    mainTaskRanges[i * 2 + j] = Integer
                            .parseInt(rangeValues[j]);
                }
            }
        }

        String trick = null;
        // The format is "roleId,skillId[,leaderId]|hint". The hint and the skills are read only
        // when the value is not "f".
        if ((trick = m.getString("trick")) != null) {
            String[] rangeValues = GameUtil.split(trick, "|");
            if (!trick.equals("f")) {
                skillHint = rangeValues[1];
                String[] skills = GameUtil.split(rangeValues[0], ",");
                requiredSkill = new int[skills.length];
                for (int j = 0; j < requiredSkill.length; j++) {
                    requiredSkill[j] = Integer.parseInt(skills[j]);
                }
            }
        }
    }

    public final int getKind() {
        return 0;
    }

    public final void paint(Graphics g, int sx, int sy) {
        if (GameUtil.intersects(x, y, getFrameWidth(), getFrameHeight(),
                sx, sy, 240, 320)) {
            super.draw(g);
        }
    }

    /**
     * In mode 0 the animation advances only on every third call: frameCounter goes 1, 2, 3, and at
     * 3 it resets and one frame advances. Other modes advance on every call.
     */
    public final void nextFrame() {
        if (mode == 0) {
            frameCounter++;
            if (frameCounter > 2) {
                frameCounter = 0;
                super.nextFrame();
            }
        } else {
            super.nextFrame();
        }
    }

    public SwitchPoint(MapScene scene, Image img, int x, int y, int targetMap,
                       int destX, int destY, int id) {
        // A standard point with 29x16 frames. It stays in mode 0 with level -1, so it enters on
        // touch and draws no badge.
        super(img, 29, 16);

        this.scene = scene;
        mapX = x;
        mapY = y;
        this.destScene = targetMap;

        this.destX = destX;
        this.destY = destY;
        setPosition(x, y);
        setVisible(true);
        // With Log.debug set, requirements are never loaded, so every check passes.
        if (Log.debug) {
            return;
        }
        // An id of 0 or less means there is no state file.
        if (id > 0) {
            loadState(id);
        }
    }

    public SwitchPoint(MapScene scene, Image img, int x, int y, int targetMap,
                       int destX, int destY, int level, int id) {
        // The whole image is a single frame. Mode 1 makes the point enter by action key, and
        // paintLevelIndicator draws the badge row chosen by level.
        super(img, img.getWidth(), img.getHeight());

        this.scene = scene;
        mapX = x;
        mapY = y;
        this.destScene = targetMap;

        this.destX = destX;
        this.destY = destY;
        setPosition(x, y);
        setVisible(true);

        this.level = level;
        mode = 1;
        if (id > 0) {
            loadState(id);
        }
    }

    /**
     * Passes when any mission from getMissions(0) has an id inside any [low, high) pair. For
     * example, the pair [10, 20] passes with a mission id of 15 and fails with 20. No requirement
     * passes, and a null mission list fails.
     */
    private final boolean checkMainTask() {
        if (mainTaskRanges == null) {
            return true;
        }
        Mission[] missions = scene.game.missions
                .getMissions(0);
        if (missions == null) {
            return false;
        }
        // 任务编号落在任一范围内即可进入
        for (int i = 0; i < mainTaskRanges.length; i += 2) {
            // Every id in each range is compared against every mission, so the cost grows with
            // range width times mission count.
            for (int r = mainTaskRanges[i]; r < mainTaskRanges[i + 1]; r++) {
                for (int j = 0; j < missions.length; j++) {
                    if (missions[j].id == r) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final void paintLevelIndicator(Graphics g) {
        if (!visible) {
            return;
        }
        if (level < 0) {
            return;
        }
        // Only mode 1 draws. The clip is reset to the full 240x320 screen at the end of every path
        // that gets this far.
        if (mode == 1) {
            animTimer++;
            // The frame image is centred horizontally over the sprite frame and placed above the
            // sprite's top. For 21 of every 40 ticks (animTimer % 40 from 0 to 20) it is raised a
            // further 5 pixels, which gives the bob.
            int x = (getFrameWidth() - frameImage.getWidth()) >> 1;
            int y = 10 - frameImage.getHeight()
                    + (animTimer % 40 <= 20 ? -5 : 0);
            // Hovering swaps in the large word strip. Both strips are cut into nine rows of equal
            // height.
            Image img = wordsSmallImage;
            if (hovered) {
                img = wordsImage;
            }

            g.drawImage(frameImage, mapX + x - MapScene.cameraX,
                    mapY + y - MapScene.cameraY, 0);

            // Horizontal centring uses wordsImage's width even when the small strip is drawn.
            // Vertical centring fits one wordsImage row into a 16-pixel band.
            x = mapX + x + ((frameImage.getWidth() - wordsImage.getWidth())) / 2
                    - MapScene.cameraX;
            y = mapY
                    + y
                    + ((16 - wordsImage.getHeight() / 9)) / 2
                    - MapScene.cameraY;
            // Clipping to one row and shifting the strip up by level rows shows only that row. For
            // example, a 180-pixel-high strip has 20-pixel rows, and level 2 draws the strip 40
            // pixels higher.
            g.setClip(x, y, img.getWidth(), img.getHeight() / 9);
            g.drawImage(img, x, y - (img.getHeight() / 9 * level),
                    0);
            g.setClip(0, 0, 240, 320);

            if (animTimer > 120) {
                animTimer = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 按键触发进入，仅用于 mode 1
     */
    public final boolean handleAction(int actionCode, Npc player) {
        // Only key code 19 in mode 1 acts, and only while the player overlaps the point. The event
        // is then consumed (true) whether or not entry is allowed, and a refused entry pushes the
        // player back.
        if ((actionCode == 19) && (mode == 1)) {
            if (player.collidesWith(this)) {
                if (canEnter(player)) {
                    // Held keys are let go before the destination is stored and the scene is left.
                    GameScreen.setFrozen(true);
                    enterSwitchPoint(player);
                    scene.goBack();
                } else {
                    pushPlayer(player);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean handleTouch(Npc player) {
        if (player.collidesWith(this)) {
            // Mode 0 returns straight after handling contact, so the animation does not advance on
            // that call. Mode 1 only marks hover, which selects the larger badge strip. Mode 2
            // does nothing on contact.
            switch (mode) {
                case 0:
                    if (canEnter(player)) {
                        GameScreen.setFrozen(true);
                        enterSwitchPoint(player);
                        scene.goBack();
                    } else {
                        pushPlayer(player);
                    }
                    return true;
                case 1:
                    hovered = true;
                    break;
            }
        } else {
            // Leaving the point clears hover.
            hovered = false;
        }

        this.nextFrame();
        return false;
    }

    private final boolean checkSkill() {
        if (requiredSkill == null) {
            return true;
        }
        Character hero = Log.roster
                .getCharacter(requiredSkill[0]);
        // With a third entry, the requirement applies only while that character is the current
        // leader, and any other leader passes at once. Otherwise the character from
        // requiredSkill[0] must exist and have skill requiredSkill[1].
        if (requiredSkill.length == 3) {
            // 指定了操控角色
            if (requiredSkill[2] != scene.game.missions.getLeaderId()) {
                // 非操控身份，即可穿过
                return true;
            }
            if (null != hero
                    && null != hero.attribute
                    .findSkill(requiredSkill[1])) {
                return true;
            }
        } else if (null != hero
                && null != hero.attribute
                .findSkill(requiredSkill[1])) {
            return true;
        }
        return false;
    }

    /**
     * 检测完成的任务。
     */
    private final boolean checkCompletedMissions() {
        if (requiredCompleted == null) {
            return true;
        }
        for (int i = 0; i < requiredCompleted.length; i++) {
            if (!scene.game.missions.isCompleted(requiredCompleted[i])) {
                blockMessage = "未完成任务："
                        + scene.game.missions.getMission(requiredCompleted[i]).name;
                return false;
            }
        }
        return true;
    }

    /**
     * 检测是否获得了任务
     */
    private final boolean checkReceivedMissions() {
        if (requiredReceived == null) {
            return true;
        }
        for (int i = 0; i < requiredReceived.length; i++) {
            if (!scene.game.missions.isReceived(requiredReceived[i])) {
                blockMessage = "未获得任务："
                        + scene.game.missions.getMission(requiredReceived[i]).name;
                return false;
            }
        }
        return true;
    }

    /**
     * 前提之一是指定角色至少有一件法宝
     */
    private final boolean checkFabao() {
        if (requiredFabao == null) {
            return true;
        }
        // [角色id,值,角色id,值,……]
        for (int i = 0; i < (requiredFabao.length >> 1); i++) {
            // 获得角色的法宝，检测法宝是否存在至少一个
            Slot[] slots = Log.roster
                    .getRole(requiredFabao[(i << 1)]).slots;
            boolean match = false;
            // 只需要一个在集合中即可
            for (int j = 0; j < slots.length; j++) {
                if (slots[j] != null) {
                    // 给第一个法宝设置值
                    slots[j].state = requiredFabao[(i << 1) + 1];
                    match = true;
                    break;
                }
            }
            // A role with no non-null slot fails. Pairs checked earlier have already written the
            // state of their first slot, even when a later pair fails.
            if (!match) {
                return false;
            }

        }
        return true;
    }

    /**
     * 前提之一是动画已然执行完毕
     */
    private final boolean checkFilm() {
        if (requiredFilmRange == null) {
            return true;
        }

        // 一个或多个特定动画
        if (requiredFilmRange.length == 1) {
            // 比较剧情
            if (Character.filmState.current == requiredFilmRange[0]) {
                // A single entry blocks exactly while the current film equals it and passes
                // otherwise.
                return false;
            } else {
                return true;
            }
        }

        // With two or more entries, only [0] and [1] are read, and the check passes when current
        // <= [1] and highest >= [0]. For example, [5, 9] passes at current 7 and highest 6, and
        // fails once current reaches 10.
        for (int i = 0; i < requiredFilmRange.length; i++) {
            if (Character.filmState.current <= requiredFilmRange[1]
                    && Character.filmState.highest >= requiredFilmRange[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 限制等级[0角色id,1等级,2角色id,3等级]
     */
    private final boolean checkGrade() {
        if (requiredGrades == null) {
            return true;
        }
        Attribute attr;
        // Pairs are [role id, minimum level]; for example, [1, 20] fails while role 1 is at level
        // 19. The pair count is length >> 1, so an odd trailing entry is ignored.
        for (int i = 0; i < (requiredGrades.length >> 1); i++) {
            attr = Log.roster
                    .getRole(requiredGrades[(i << 1)]);
            if (attr.getLevel() < requiredGrades[(i << 1) + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测角色使用的道
     */
    private final boolean checkTao() {
        if (requiredTao == null) {
            return true;
        }
        // [0角色id,1道id,2角色id,3道id,……]
        for (int i = 0; i < (requiredTao.length >> 1); i++) {
            // Each role's taoId must equal the paired id exactly, otherwise the check fails at
            // once.
            if (Log.roster
                    .getRole(requiredTao[(i << 1)]).taoId != requiredTao[(i << 1) + 1]) {

                return false;
            }
        }
        return true;
    }

    /**
     * 检测持有的物品，例如钥匙
     */
    private final boolean checkGoods() {
        if (requiredGoods == null) {
            return true;
        }
        Inventory inventory = scene.game.inventory;
        for (int i = 0; i < requiredGoods.length; i++) {
            // Each row is [a, b, minimum]: a and b are passed to countGoods, and the returned
            // count must reach the third value.
            if (inventory
                    .countGoods(requiredGoods[i][0],
                            requiredGoods[i][1]) < requiredGoods[i][2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fails on the first row whose countEquipment result is below the row's seventh entry.
     */
    private final boolean checkEquipment() {
        if (requiredEquipment == null) {
            return true;
        }
        Inventory inventory = scene.game.inventory;
        for (int a = 0; a < requiredEquipment.length; a++) {
            if (inventory
                    .countEquipment(
                            requiredEquipment[a][0],
                            requiredEquipment[a][1],
                            requiredEquipment[a][2],
                            requiredEquipment[a][3],
                            requiredEquipment[a][4],
                            requiredEquipment[a][5]) < requiredEquipment[a][6]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 接触后传送
     */
    private final void enterSwitchPoint(Npc player) {
        // The destination and a direction of 0 are stored in MapScene statics rather than on this
        // point. Both callers freeze the screen before this call and call scene.goBack() after it.
        MapScene.savedX = destX;
        MapScene.savedY = destY;
        MapScene.savedDirection = 0;
        // Fly mode is switched on when entering map 34 and off when leaving it. currentMapId is
        // updated last, so this test still reads the map being left.
        if (MapScene.currentMapId == 34) {
            MapScene.flying = false;
        } else {
            if (destScene == 34) {
                MapScene.flying = true;
            }
        }
        MapScene.currentMapId = destScene;
    }

    /**
     * 检测进入的所有条件
     */
    private final boolean canEnter(Npc player) {
        // The checks run in this order and stop at the first failure, which shows one message and
        // returns false. The caller enters only when all of them pass.
        if (!checkMainTask()) {
            // When the destination is map 45, a fixed refusal text is shown. Otherwise the last
            // entry of getMissions(0) is named as the task to finish.
            if (45 == destScene) {
                System.out.println("狴犴长老有令，寒潭禁地，严禁靠近!");
                scene.showMessage(new String[]{"狴犴长老有令，寒潭禁地，严禁靠近!"});
            } else {
                Mission[] m = scene.game.missions
                        .getMissions(0);
                if (m != null && m[m.length - 1] != null) {
                    scene.showMessage(new String[]{"暂时不能进入！请先完成任务：#"
                            + m[m.length - 1].name + "$,查看任务详情，请按#7$键"});
                    System.out.println(m[m.length - 1].name);
                } else {
                    System.out.println("暂时不能进入！");
                    scene.showMessage(new String[]{"暂时不能进入！"});
                }
            }
            System.out.println("主线任务没完成！");
            return false;
        }
        if (!checkSkill()) {
            Mission[] m = scene.game.missions
                    .getMissions(0);
            // A skill failure names the last main mission unless its id is 1. Failing that, it
            // shows skillHint, and then a plain refusal.
            if (m != null && m[m.length - 1] != null
                    && m[m.length - 1].id != 1) {
                scene.showMessage(new String[]{"暂时不能进入！请先完成任务：#"
                        + m[m.length - 1].name + "$,查看任务详情，请按#7$键"});
            } else if (skillHint != null) {
                scene.showMessage(new String[]{skillHint});
            } else {
                scene.showMessage(new String[]{"暂时不能进入！"});
            }
            System.out.println("技能未满足条件！");
            return false;
        }
        if (!checkGrade()) {
            System.out.println("人物等级未达到条件！");
            scene.showMessage(new String[]{"等级不够，不能进入"});
            return false;
        }
        // blockMessage is read only right after the check that sets it has failed, so the text
        // always matches the mission that blocked entry.
        if (!checkReceivedMissions()) {
            System.out.println("获得某些任务时无法跳转！");
            scene.showMessage(new String[]{blockMessage + "，不能进入"});
            return false;
        }
        if (!checkCompletedMissions()) {
            System.out.println("未完成某些任务！~~~");
            scene.showMessage(new String[]{blockMessage + "，不能进入"});
            return false;
        }
        if (!checkFilm()) {
            System.out.println("可以有其它动画没有被执行！");
            scene.showMessage(new String[]{"暂时不能进入!可能有剧情未完成!"});
            return false;
        }
        if (!checkEquipment()) {
            System.out.println("未得到某些装备@！");
            scene.showMessage(new String[]{"不能进入!"});
            return false;
        }
        if (!checkFabao()) {
            System.out.println("未获得指定的法定！~");
            scene.showMessage(new String[]{"不能进入!"});
            return false;
        }
        if (!checkGoods()) {
            System.out.println("未获得指定的物品");
            scene.showMessage(new String[]{"不能进入!"});
            return false;
        }
        if (!checkTao()) {
            System.out.println("未获得指定的套装！~");
            scene.showMessage(new String[]{"不能进入!"});
            return false;
        }
        return true;
    }

    /**
     * 加载所有的切换点
     */
    public static final SwitchPoint[] loadSwitchPointsWithImage(MapScene scene,
                                                                Image img, int mapId) {
        try {
            // Entries are keyed "0", "1" and so on, and hold x, y, target map, destination x,
            // destination y and an optional state id, which becomes -1 when absent. All points
            // share img with 29x16 frames, and any exception returns null instead of a partial
            // array.
            ConfigFile o = ConfigFile
                    .load("/res/data/switchPoint/" + mapId + ".txt");

            SwitchPoint[] points = null;
            int count = o.getInt("count");
            points = new SwitchPoint[count];
            for (int j = 0; j < count; j++) {
                int[] options = o.getInts(j + "");
                points[j] = new SwitchPoint(scene, img, options[0], options[1],
                        options[2], options[3], options[4],
                        (options.length > 5) ? options[5] : -1);
            }
            o.close();
            return points;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 只载入，不删除
     */
    public static final Image loadCachedImage(String key) {
        if (key == null) {
            return null;
        }
        // The lookup is a linear scan of the keys. A failed load is not recorded, so the same key
        // is tried again on the next call.
        for (int i = 0; i < imageKeys.size(); i++) {
            if (((String) imageKeys.elementAt(i))
                    .equals(key)) {
                return (Image) imageCache.elementAt(i);
            }
        }
        Image value;
        if ((value = GameUtil.loadImage(key)) == null) {
            return null;
        }
        imageKeys.addElement(key);
        imageCache.addElement(value);
        return value;
    }

    /**
     * 加载地点
     */
    public static final SwitchPoint[] loadSwitchPoints(MapScene scene, int mapId) {

        ConfigFile o = ConfigFile
                .load("/res/data/switchPoint/" + mapId + ".txt");

        SwitchPoint[] points = null;
        int count = o.getInt("count");
        points = new SwitchPoint[count];
        // The three shared badge images are reloaded on every call, replacing those loaded for the
        // previous map.
        frameImage = GameUtil.loadImage("/res/map/frame.png");
        wordsImage = GameUtil.loadImage("/res/map/words.png");
        wordsSmallImage = GameUtil.loadImage("/res/map/words1.png");
        for (int j = 0; j < count; j++) {
            String[] options = o.getStrings(j + "");
            // 图片名称,x,y,目标地图,目标x,目标y[,状态配置id][,是否显示]
            if (options.length > 2) {
                // Full entries use the mode-1 constructor, with the entry index j as the badge
                // level and an optional state id.
                points[j] = new SwitchPoint(scene, loadCachedImage("/res/map/" + options[0]),
                        Integer.parseInt(options[1]),
                        Integer.parseInt(options[2]), Integer
                        .parseInt(options[3]),
                        Integer.parseInt(options[4]),
                        Integer.parseInt(options[5]), j,
                        (options.length > 6) ? Integer
                                .parseInt(options[6]) : -1);
                // An eighth field sets visibility from the exact text "true"; mode is already 1
                // from the constructor.
                if (options.length > 7) {
                    points[j].setVisible(options[7].equals("true"));
                    points[j].mode = 1;
                }
            } else {
                // A two-field entry is only a picture. With "true" it sits at the map's right edge
                // with transform 2, and otherwise at the origin. Both kinds get destination -1,
                // level -1 and mode 2, so they are never entered and draw no badge.
                if (options[1].equals("true")) {
                    Image img = SwitchPoint
                            .loadCachedImage("/res/map/" + options[0]);

                    points[j] = new SwitchPoint(scene, img, scene.getMapWidth()
                            - img.getWidth(), 0, -1, -1, -1, -1, -1);
                    points[j].setTransform(2);
                    points[j].setPosition(scene.getMapWidth() - img.getWidth(), 0);
                } else {
                    points[j] = new SwitchPoint(scene, loadCachedImage("/res/map/" + options[0]), 0, 0, -1, -1, -1, -1, -1);
                }
                points[j].mode = 2;
            }

        }
        o.close();
        return points;

    }

    private final void pushPlayer(Npc player) {
        // A refused entry moves the player 8 pixels according to direction: 0 gives y - 8, 1 gives
        // y + 8, 2 gives x + 8 and 3 gives x - 8. Direction 1 goes through onAction(4), while the
        // others call setState(4) directly. Any other direction leaves the player in place.
        switch (player.direction) {
            case 0:
                player.move(0, -8);
                player.setState((byte) 4);
                break;
            case 1:
                player.move(0, 8);
                player.onAction(4);
                break;
            case 2:
                player.move(8, 0);
                player.setState((byte) 4);
                break;
            case 3:
                player.move(-8, 0);
                player.setState((byte) 4);
                break;
        }
    }
}
