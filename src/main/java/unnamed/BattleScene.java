/*
 * Runs one battle screen. Static setters for pending monsters, stage background, boss script and
 * music are filled before the scene exists. runLoadPhase then loads the data tables, the
 * FightManager, the backgrounds and the number images over three steps, and paint drives the fight
 * by calling stepFight each frame while phase is 0. Keys go first to an active dialogue sequence,
 * then to each monster, then to the FightUI dialog. A sequence ends through proceed, whose
 * exitAction decides whether the turn advances or the battle finishes, and release clears the
 * static tables and restores keys and frame delay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景
 */
public final class BattleScene implements Screen, Updatable, ScriptHost {
    /** 画布对象 */
    public Log canvas = null;
    
    /** 对话框对象 */
    public FightUI dialog = null;
    
    /** 当前阶段 */
    public int phase = 1;
    
    /**
     * One x coordinate per side, indexed 0 and 1.
     */
    public static final int[] sideX = new int[] { 56, 180 };
    
    /**
     * Three slot y coordinates, 60 apart.
     */
    public static final int[] slotY = new int[] { 125, 185, 245 };
    
    /** 渲染管理器 */
    public LayerManager objects = null;
    
    /** 状态数据 */
    private static BuffEffect[] buffEffects = null;
    
    /** 对决数据 */
    private static StageData[] stageData = null;
    
    /** 待战怪物: [0] 编号, [1] 等级 */
    public static int[][] pendingMonsters = null;
    
    /** 首领战的阶段脚本 (/res/boss<名>.txt 的各行), 非 null 时不能逃跑 */
    public static String[] scriptSource = null;
    
    /** 背景图名称 */
    private static String stageName = null;
    
    /** 背景索引 */
    private static int stageIndex;
    
    /**
     * Audio file name set by setMusic and nulled again by release.
     */
    public static String music = null;
    
    /** 闪烁标志 */
    public static boolean flashPending = false;
    
    /** 战斗管理类 */
    public FightManager fightManager = null;
    
    /** 背景动画 */
    private AnimatedLogo[] backgrounds = null;
    
    /** 剧情 */
    public boolean sequenceActive;
    
    public boolean busy;
    
    /** 游戏暂停后到下次按键前不显示单位信息 */
    public boolean paused;
    
    /** 隐藏底部栏 */
    public boolean hideBar;
    
    /** 战斗数字图片 */
    private static Image[] fightImages = null;
    
    /** 攻击效果 */
    public Vector damageNumbers;
    
    /** 数字精灵 */
    private AnimatedLogo numberSprite;
    
    /** 数字图片 */
    private static Image numberImage = null;
    
    /** 对话 */
    public SequencePlayer sequencePlayer;
    
    /** 对话退出操作 */
    public int exitAction;
    
    /** 退出 */
    private boolean exitPending;

    /**
     * 记录待战怪物
     * 
     * @param id 怪物编号
     * @param level 等级
     */
    public static final void addPendingMonster(int id, int level) {
        // Two parallel rows: ids in row 0 and levels in row 1, each grown by one per call.
        // Example: (3,5) then (7,9) gives {{3,7},{5,9}}.
        if (pendingMonsters == null) {
            pendingMonsters = new int[][] { { id }, { level } };
        } else {
            pendingMonsters[0] = GameUtil.growArray(pendingMonsters[0], 1);
            pendingMonsters[1] = GameUtil.growArray(pendingMonsters[1], 1);
            pendingMonsters[0][pendingMonsters[0].length - 1] = id;
            pendingMonsters[1][pendingMonsters[1].length - 1] = level;
        }
    }

    /**
     * 设置战斗背景
     * 
     * @param index 背景索引
     * @param name 背景名称
     */
    public static final void setStage(int index, String name) {
        // stageIndex is 1-based: runLoadPhase and drawBackground both index a two-slot array with
        // stageIndex - 1, so only 1 and 2 fit.
        stageIndex = index;
        // runLoadPhase step 1 reads this name as name + ".sprite" and name + ".png", then sets it
        // back to null.
        stageName = name;
    }

    /**
     * 载入首领战脚本
     * 
     * @param path 脚本文件
     */
    public static final void load(String path) {
        // Replaces any earlier script; release sets it back to null.
        scriptSource = ConfigFile.readLines(path);
    }

    /**
     * 音乐文件名
     * 
     * @param filename 音频文件名
     */
    public static final void setMusic(String filename) {
        music = filename;
    }

    /**
     * 获取座标对应游戏对象
     * 
     * @return Role 游戏对象
     */
    public final Role[] getObjectsAt(int x, int y) {
        // These three lookups all forward to fightManager, so they need runLoadPhase step 0 to
        // have run and release not yet to have cleared it.
        return fightManager.getAliveUnitsOf(x, y);
    }

    /**
     * 获取范围内游戏对象
     * 
     * @return Role 游戏对象
     */
    public final Role[] getObjectsInRect(int minX, int minY, int maxX, int maxY) {
        return fightManager.pickTargets(minX, minY, maxX, maxY);
    }

    /**
     * 获取座标附近游戏对象
     * 
     * @return Role 游戏对象
     */
    public final Role[] getObjectsNear(int x, int z) {
        return fightManager.getUnitsForSide(x, z);
    }

    /**
     * 初始化
     * 
     * @param canvas 画布对象
     */
    public BattleScene(Log canvas) {
        // Keys stay off through loading; clearDialog and release are what turn them back on.
        GameScreen.setKeyEnabled(false);
        this.canvas = canvas;
        // Battle frame delay is 45; release restores 60.
        GameScreen.frameDelay = 45;
    }

    /**
     * 加载战斗图片、地图
     */
    public final boolean runLoadPhase(int step) {
        // Steps must be called as 0, 1, 2 in turn, because step 1 uses the manager built in step
        // 0. The method returns false while more steps remain and true at step 2 or above, so the
        // caller can loop until it gets true.
        switch (step) {
        case 0:
            // Fills the static tables searched by findStageData and findBuff.
            stageData = StageData.loadAll();
            buffEffects = BuffEffect.loadAll();
            fightManager = new FightManager(this);
            break;
        case 1:
            // Both stage slots, 1 and 2, are loaded for every battle.
            fightManager.loadStage((byte) 1);
            fightManager.loadStage((byte) 2);
            // The background array belongs to the scene and has two slots. Example: setStage(2,
            // name) fills backgrounds[1].
            if (backgrounds == null) {
                backgrounds = new AnimatedLogo[2];
            }
            if (backgrounds[stageIndex - 1] == null) {
                backgrounds[stageIndex - 1] = new AnimatedLogo(stageName + ".sprite", GameUtil.loadImage(stageName + ".png"));
            }
            // The name is used up here, so another background needs a new setStage call first.
            stageName = null;
            // The five images are static and kept across battles: entries 0 to 3 are the number
            // sheets and entry 4 is word.png, and drawDamageNumbers picks one by image index.
            if (fightImages == null) {
                fightImages = new Image[] { GameUtil.loadImage("/res/fight/num.png"),
                    GameUtil.loadImage("/res/fight/num1.png"),
                        GameUtil.loadImage("/res/fight/num2.png"),
                        GameUtil.loadImage("/res/fight/num3.png"),
                        GameUtil.loadImage("/res/fight/word.png") };
            }
            break;
        case 2:
            // Step 2 adds every monster to a new LayerManager, which drawBackground paints, then
            // opens dialog 210 and ends loading.
            Role[] mapObjects = fightManager.monsters;
            objects = new LayerManager();
            for (int i = 0; i < mapObjects.length; i++) {
                objects.append(mapObjects[i]);
            }
            // startDialog also sets phase to 1, so the battle opens in the dialog phase.
            startDialog(210, 0);
            GameScreen.setKeyEnabled(false);
            return true;
        default:
            return true;
        }
        return false;
    }

    /**
     * 进入对话状态
     * 
     * @param id 剧情 ID
     * @param index 对话索引
     */
    public final void startDialog(int id, int index) {
        // The dialog is built on the first call and reused by later ones.
        if (dialog == null) {
            dialog = new FightUI(this, 210);
        }
        dialog.enterState(id, 0);
        // In phase 1, paint draws only the background and dialog, and keyPressed sends keys to the
        // dialog.
        phase = 1;
    }

    /**
     * 按下键盘
     * 
     * @param keyCode 键值
     */
    public final boolean keyPressed(int keyCode) {
        // Any key clears paused, so unit info shows again after the first key that follows a
        // pause.
        paused = false;
        // While a sequence is active it takes every key, and neither monsters nor the dialog see
        // them.
        if (sequenceActive) {
            return sequencePlayer.handleKey(keyCode);
        }
        // The first monster that consumes the key stops it from going further.
        for (int i = 0; i < fightManager.monsters.length; i++) {
            if (fightManager.monsters[i].consumeKey(keyCode)) {
                return false;
            }
        }
        switch (phase) {
        case 1:
            // Debug builds only: key 2 defeats every unit returned for type 2 and steps the fight
            // once.
            if (Log.debug && keyCode == 2) {
                Role[] mapObjects = fightManager.getUnitsByType(2);
                for (int i = 0; i < mapObjects.length; i++) {
                    mapObjects[i].defeat();
                }
                fightManager.stepFight();
                return false;
            }
            dialog.handleKey(keyCode);
            break;
        }
        // Returns false on every path except one handled by an active sequence.
        return false;
    }

    /**
     * 不处理此按键事件
     * 
     * @param keyCode 键值
     */
    public final boolean onMenuAction(int keyCode) {
        return false;
    }

    public final boolean keyReleased(int keyCode) {
        return false;
    }

    public final void onPause() {
        // Cleared again by the next keyPressed.
        paused = true;
    }

    /**
     * 更新战斗状态
     */
    public final void update() {
        // Phase 2 switches straight to the menu with load kind 2, and nothing else runs that
        // frame.
        if (phase == 2) {
            GameScreen.loadKind = 2;
            GameScreen.changeState(GameScreen.S_MENU);
            return;
        }
        // While a sequence runs, only it is updated.
        if (sequenceActive) {
            sequencePlayer.update();
            return;
        }
        // Equipment is refreshed before finishBattle, and the flag is cleared so the exit happens
        // once.
        if (exitPending) {
            fightManager.refreshEquips();
            canvas.finishBattle();
            exitPending = false;
        }
    }

    /**
     * 绘制战斗场景
     * 
     * @param g 画布
     */
    public final void paint(Graphics g) {
        // Phase 0 is the live fight. stepFight is called from paint, so the fight advances once
        // per drawn frame, after the background and dialog and before the damage numbers.
        switch (phase) {
        case 0:
            drawBackground(g);
            drawDialog(g);
            fightManager.stepFight();
            drawDamageNumbers(g);
            // The flag is consumed here, so one request draws one flash in one frame.
            if (flashPending) {
                drawFlash(g);
                flashPending = false;
            }
            break;

        case 1:
            drawBackground(g);
            drawDialog(g);
            break;
        }
        // The sequence draws on top, whatever the phase.
        if (sequenceActive) {
            sequencePlayer.paint(g);
        }
    }

    /**
     * 绘制屏幕闪动
     * 
     * @param g 画布
     */
    private final void drawFlash(Graphics g) {
        // Fills 1000 times within one call. Passes where counter is a multiple of ten use the
        // first colour from x 0; the others use the second colour from x 20. The last pass,
        // counter 1000, uses the first colour.
        int counter = 0;
        while (counter < 1000) {
            counter++;
            if (counter % 10 == 0) {
                g.setColor(16776960);
                g.fillRect(0, 0, 220, 320);
                continue;
            }
            g.setColor(0x00FF0000);
            g.fillRect(20, 0, 220, 320);
        }
    }

    /**
     * 绘制剧情
     * 
     * @param g 画布对象
     */
    private final void drawDialog(Graphics g) {
        // Needs dialog, which startDialog creates during load step 2.
        dialog.render(g);
    }

    /**
     * 绘制背景
     * 
     * @param g 画布对象
     */
    private final void drawBackground(Graphics g) {
        // Clears the full 240x320 screen, then draws the stageIndex background, the layer objects
        // and, unless hideBar is set, the bottom box from y 260.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Needs the array from load step 1 and a stageIndex of 1 or 2.
        if (backgrounds[stageIndex - 1] != null) {
            backgrounds[stageIndex - 1].paint(g);
        }
        if (objects != null) {
            objects.paint(g);
        }
        if (!hideBar) {
            Log.painter.drawBox(g, 0, 260, 240, 60);
        }
    }

    /**
     * 绘制攻击效果
     * 
     * @param g 画布对象
     */
    private final void drawDamageNumbers(Graphics g) {
        // Each entry is an int[6]: value, current frame, x, y, anchor style and image index, as
        // built by addDamageNumber.
        if (damageNumbers == null) {
            return;
        }
        for (int index = 0; index < damageNumbers.size(); index++) {
            int[] effect = (int[]) damageNumbers.elementAt(index);
            // Entries play one after another: an entry after the first is drawn only once the
            // entry before it has reached frame 3. Example: with entries at frames 2 and 0, only
            // the first draws, moving to frame 3, and the second starts on the next paint.
            if (damageNumbers.size() > 1 && index != 0 && ((int[]) damageNumbers.elementAt(index - 1))[1] < 3) {
                return;
            }
            // An entry past the sprite's last frame is removed. If others remain, the method calls
            // itself to walk the shortened list and then returns.
            if (effect[1] >= numberSprite.getFrameCount()) {
                if (damageNumbers.size() == 1) {
                    damageNumbers.removeAllElements();
                    damageNumbers = null;
                } else {
                    damageNumbers.removeElement(effect);
                    drawDamageNumbers(g);
                }
                return;
            }
            numberSprite.setFrame(effect[1]);
            numberSprite.setPosition(effect[2], effect[3]);
            // Image indices above 3 use tiled mode, with a tile width of one third of the image
            // width and the value as the tile argument. Indices 0 to 3 set the value as
            // numberValue on the chosen image.
            if (effect[5] > 3) {
                numberSprite.drawMode = 2;
                numberSprite.setTiledImage(fightImages[effect[5]], fightImages[effect[5]].getWidth() / 3, fightImages[effect[5]]
                                                                                                                    .getHeight(), effect[0]);
            } else {
                numberSprite.drawMode = 1;
                numberSprite.numberValue = effect[0];
                numberSprite.swapImage(fightImages[effect[5]]);
            }
            numberSprite.setAnchor(effect[4]);
            numberSprite.paint(g);
            // Each entry's frame advances once per paint in which it is drawn.
            effect[1]++;
        }
    }

    /**
     * 攻击效果值
     * 
     * @param value 显示的数值
     * @param x X轴座标
     * @param y Y 轴座标
     * @param style 样式
     * @param imageIndex 数字图片索引
     */
    public final void addDamageNumber(int value, int x, int y, int style, int imageIndex) {
        // The list and sprite are created on first use. numberImage is static and kept across
        // battles, while release drops the sprite.
        if (damageNumbers == null) {
            damageNumbers = new Vector(1, 1);
        }
        if (numberImage == null) {
            numberImage = GameUtil.loadImage("/res/fight/num1.png");
        }
        if (numberSprite == null) {
            // The sprite starts on num1.png, but drawDamageNumbers sets the image again for every
            // entry.
            numberSprite = new AnimatedLogo("/res/fight/number.sprite", numberImage, 1);
        }
        // Every entry starts at frame 0.
        damageNumbers.addElement(new int[] { value, 0, x, y, style, imageIndex });
    }

    /**
     * 清理数据
     */
    public final void release() {
        // Clears every static table so the next battle starts empty; fightImages and numberImage
        // stay cached.
        GameScreen.frameDelay = 60;
        buffEffects = null;
        stageData = null;
        pendingMonsters = null;
        stageName = null;
        scriptSource = null;
        music = null;
        if (damageNumbers != null) {
            damageNumbers.removeAllElements();
        }
        damageNumbers = null;
        numberSprite = null;
        if (fightManager != null) {
            // The manager's fight data is cleared before the reference is dropped.
            fightManager.clearFight();
        }
        fightManager = null;
        if (dialog != null) {
            dialog.release();
        }
        objects = null;
        // Collects garbage before keys come back on.
        System.gc();
        GameScreen.setKeyEnabled(true);
    }

    /**
     * 初始化剧情
     * 
     * @param request 剧情数据
     */
    public final void startDialogRequest(DialogRequest request) {
        if (sequencePlayer == null) {
            // A single player is reused until clearDialog discards it.
            sequencePlayer = new SequencePlayer();
        }
        sequencePlayer.start(request);
        // The listener is set right after start; proceed on this scene is its exit path.
        sequencePlayer.listener = this;
        // This flag makes keyPressed, update and paint route to the player.
        sequenceActive = true;
    }

    /**
     * 初始化剧情
     * 
     * @param lines 剧情数据
     */
    public final void startDialogLines(String[] lines) {
        // Style, duration and mode keep the DialogRequest defaults.
        DialogRequest context = new DialogRequest();
        context.lines = lines;
        startDialogRequest(context);
    }

    /**
     * 重置剧情状态
     */
    public final void proceed() {
        // The sequence is cleared first, so it is gone before the battle may finish below.
        clearDialog();
        // 1 advances the turn; 2 (a lost normal fight) and 3 (escape, victory, a lost boss fight)
        // refresh equipment and end the battle. exitAction is reset to 0 in every case.
        switch (exitAction) {
        case 1:
            dialog.advanceTurn();
            exitAction = 0;
            break;
        case 2:
            // phase 1: the fight drawn under the fade-out no longer steps (revived heroes would be hit again)
            phase = 1;
            fightManager.refreshEquips();
            canvas.finishBattle();
            exitAction = 0;
            break;
        case 3:
            phase = 1;
            fightManager.refreshEquips();
            canvas.finishBattle();
            break;
        }
        exitAction = 0;
    }

    /**
     * Cancel and choose both end through proceed, whatever was chosen.
     */
    public final void cancel() {
        proceed();
    }

    public final void choose(int value, int index) {
        proceed();
    }

    /**
     * 清理剧情数据
     */
    public final void clearDialog() {
        // The player is discarded, so the next startDialogRequest builds a new one.
        sequenceActive = false;
        if (sequencePlayer != null) {
            sequencePlayer.reset();
            sequencePlayer = null;
        }
        // Keys are re-enabled here in case loading or a command left them off.
        Runtime.getRuntime().gc();
        GameScreen.setKeyEnabled(true);
    }

    /**
     * 获取对决数据
     * 
     * @param id 数据ID
     * @return StageData 对决数据
     */
    public static final StageData findStageData(int id) {
        // Linear search that returns null when no id matches. Needs the tables loaded by
        // runLoadPhase step 0 and not yet cleared by release.
        for (int index = 0; index < stageData.length; index++) {
            if (stageData[index].id == id) {
                return stageData[index];
            }
        }
        return null;
    }

    /**
     * 获取状态数据
     * 
     * @param id 数据ID
     * @return BuffEffect 状态数据
     */
    public static final BuffEffect findBuff(int id) {
        // The same linear search as findStageData, over the buff table loaded in step 0; it
        // returns null when no id matches.
        for (int index = 0; index < buffEffects.length; index++) {
            if (buffEffects[index].id == id) {
                return buffEffects[index];
            }
        }
        return null;
    }

    /**
     * 初始化剧情
     * 
     * @param lines 剧情数据
     * @param type 类型
     */
    public final void startDialogLinesStyled(String[] lines, byte type) {
        // Same as startDialogLines but also sets the mode.
        DialogRequest context = new DialogRequest();
        context.lines = lines;
        context.mode = type;
        startDialogRequest(context);
    }

    /**
     * 尺寸变化, 不做处理
     * 
     * @param w 宽度
     * @param h 高度
     */
    public final void onResize(int w, int h) {
    }

}
