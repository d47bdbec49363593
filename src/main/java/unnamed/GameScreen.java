package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.MainMIDlet;

/**
 * 全屏画布和游戏主循环：每 frameDelay 毫秒处理按键、更新一次并重绘。
 * state 0 启动画面（SplashScreen），1 主菜单（MenuScreen），2 加载（LoadingScreen），3 游戏（Log）。
 * 设备按键转成游戏键值：13 上，14 下，15 左，16 右，17 左软键，18 右软键，19 确定/5，8 为“7”键，
 * 12 为“*”键；方向键全部松开时界面的 keyPressed 收到 -2。
 */
public final class GameScreen extends Canvas implements Runnable {
    public static final int S_SPLASH = 0, S_MENU = 1, S_LOADING = 2, S_GAME = 3;
    public static int state = S_SPLASH;
    /** 加载的种类：1 从主菜单开始游戏（读 Log.loadPending 的存档），2 游戏中换场景 */
    public static int loadKind;
    public static int frameDelay = 60;
    /** 游戏 */
    public static Log game;
    /** 正在加载的场景，和加载时离开（要释放）的场景 */
    public static Updatable nextScreen;
    public static Updatable currentScreen;
    /** 主菜单，开始游戏后留到游戏中第一次加载 */
    public static MenuScreen menuScreen;
    private static GameScreen canvas;
    private static SplashScreen splash;
    private static LoadingScreen loading;
    /** 主菜单或游戏状态下运行的界面；加载时是渐变效果下面的旧画面 */
    private static Screen screen;
    private static Thread thread;
    private static boolean keyEnabled = true;
    private static boolean fadeFinished;
    private static boolean loadRequested;
    private static boolean releaseFirst;
    /** 按住的方向键，13..16 各占一位 */
    private static int held;
    /** 按键事件队列（松开的键加 1000），由主循环线程处理 */
    private static int[] keys = new int[16];
    private static int keyCount;

    public GameScreen() {
        setFullScreenMode(true);
        canvas = this;
        splash = new SplashScreen();
        resume();
    }

    /** 暂停：主循环停下；按住的方向键记为松开，继续后界面收到 -2 */
    public static final void pause() {
        // Clearing thread ends run() after its current frame.
        thread = null;
        for (int key = 13; key <= 16; key++) {
            // The bit for key k is 1 << (k - 13): up (13) is bit 0 and right (16) is bit 3.
            if ((held & 1 << key - 13) != 0) {
                // Queued releases clear held at the next dispatch, so the screen gets -2 once the
                // loop runs again.
                queue(key + 1000);
            }
        }
        if (screen != null && state != S_LOADING) {
            screen.onPause();
        }
    }

    /** 继续：主循环从暂停处接着跑 */
    public static final void resume() {
        // Prevents a second loop when resume is called again, e.g. by showNotify after the
        // constructor.
        if (thread == null && canvas != null) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    /** 离开游戏 */
    public static final void quit() {
        pause();
        MainMIDlet.midlet.destroyApp(true);
    }

    protected final void showNotify() {
        resume();
    }

    protected final void hideNotify() {
        pause();
    }

    public final void run() {
        // Runs only while this is the current loop thread; pause or a newer thread stops it.
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Sleeps the rest of the frame, at least 1 ms; e.g. a 45 ms frame with frameDelay 60
            // sleeps 15.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private static final void tick() {
        // A load requested anywhere switches state here, at the start of a tick on the loop
        // thread.
        if (loadRequested) {
            loadRequested = false;
            if (releaseFirst) {
                // 离开的场景在游戏状态下就释放，不再画在渐变效果下面
                screen = null;
                if (currentScreen != null) {
                    currentScreen.release();
                    currentScreen = null;
                }
            }
            changeState(S_LOADING);
        }
        int[] events;
        // Copies the queue under the lock, so key callbacks can keep queueing while events are
        // dispatched.
        synchronized (keys) {
            events = new int[keyCount];
            System.arraycopy(keys, 0, events, 0, keyCount);
            keyCount = 0;
        }
        // Events are handled before the update, so this frame's update already sees them.
        for (int i = 0; i < events.length; i++) {
            dispatch(events[i]);
        }
        switch (state) {
        case S_SPLASH:
            splash.update();
            if (splash.finished) {
                changeState(S_MENU);
                splash = null;
            }
            break;
        case S_LOADING:
            loading.update();
            break;
        default:
            screen.update();
        }
    }

    protected final void paint(Graphics g) {
        // The clip is reset each frame because screens may leave a narrower one.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        switch (state) {
        case S_SPLASH:
            splash.paint(g);
            break;
        case S_LOADING:
            // The old screen stays under the fade until the fade covers the whole screen.
            if (!fadeFinished && screen != null) {
                screen.paint(g);
            }
            loading.paint(g);
            break;
        default:
            if (screen != null) {
                screen.paint(g);
            }
        }
    }

    /**
     * 切换状态。进入加载状态时 loadKind 为 1 则新建游戏（有 Log.loadPending 时读入存档），
     * 加载它的第一张地图。
     */
    public static final void changeState(int newState) {
        switch (newState) {
        case S_MENU:
            if (menuScreen == null) {
                menuScreen = new MenuScreen();
            }
            menuScreen.onMenuAction(0);
            screen = menuScreen;
            break;
        case S_LOADING:
            if (loadKind == 1) {
                game = new Log();
                // loadPending is cleared first, so the save is read only once.
                if (Log.loadPending) {
                    Log.loadPending = false;
                    game.load(Log.loadSlot);
                }
                nextScreen = new MapScene(game);
                // Starting from the menu, there is no scene to release.
                currentScreen = null;
            }
            if (loading == null) {
                loading = new LoadingScreen();
            }
            fadeFinished = false;
            // Keys stay off until endLoading turns them back on.
            setKeyEnabled(false);
            break;
        case S_GAME:
            screen = game;
        }
        // state changes only after the switch, so code inside the switch still sees the old state.
        state = newState;
    }

    /**
     * 游戏中加载场景 next（loadKind 2）。left 是离开的场景：releaseFirst 时在下一帧开始、
     * 仍在游戏状态时释放，否则由加载线程释放。
     */
    public static final void load(Updatable next, Updatable left, boolean releaseFirst) {
        // Releases held direction keys so the hero stops before the scene changes.
        setFrozen(true);
        loadKind = 2;
        nextScreen = next;
        currentScreen = left;
        GameScreen.releaseFirst = releaseFirst;
        // This only sets a flag; the switch to loading happens at the next tick.
        loadRequested = true;
    }

    /** 加载线程开始：按键关闭，旧画面不再保留 */
    public static final void beginLoading() {
        setKeyEnabled(false);
        screen = null;
    }

    /** 渐变效果盖满屏幕后不再画旧画面 */
    public static final void setFadeFinished(boolean finished) {
        fadeFinished = finished;
    }

    /** 加载完成：运行加载好的场景 */
    public static final void endLoading() {
        currentScreen = nextScreen;
        nextScreen = null;
        // This cast requires every loaded scene to be a Screen.
        game.scene = (Screen) currentScreen;
        // Keys held across the load are forgotten; their later releases find no bit and send no
        // -2.
        held = 0;
        setKeyEnabled(true);
        changeState(S_GAME);
    }

    /** 关闭时按下的键不交给界面 */
    public static final void setKeyEnabled(boolean enabled) {
        keyEnabled = enabled;
    }

    /** true 时放开所有按住的方向键：界面收到 -2（人物停下） */
    public static final void setFrozen(boolean frozen) {
        if (frozen && held != 0) {
            held = 0;
            // -2 is sent as a press, which deliver lets through even with keys off.
            deliver(-2, true);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Unknown keys translate to 0, which queue drops.
        queue(translate(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        int key = translate(keyCode);
        if (key != 0) {
            queue(key + 1000);
        }
    }

    private static final void queue(int event) {
        if (event == 0) {
            return;
        }
        synchronized (keys) {
            // When the queue is full the event is dropped; at most 16 events are kept between two
            // frames.
            if (keyCount < keys.length) {
                keys[keyCount++] = event;
            }
        }
    }

    private static final void dispatch(int event) {
        // Releases carry +1000, so anything above 500 is a release; game keys stay far below.
        boolean release = event > 500;
        int key = release ? event - 1000 : event;
        // Only the direction keys 13 to 16 have a held bit.
        int bit = key >= 13 && key <= 16 ? 1 << key - 13 : 0;
        if (!release) {
            held |= bit;
            deliver(key, true);
        } else {
            deliver(key, false);
            // -2 is sent only when the last held direction key is released.
            if ((held & bit) != 0) {
                held &= ~bit;
                if (held == 0) {
                    deliver(-2, true);
                }
            }
        }
    }

    /** 按键关闭时只丢掉按下的键，松开和 -2 照常交给界面，免得人物一直走 */
    private static final void deliver(int key, boolean press) {
        // && binds before ||, so InputGuard.pass is asked only when the key-off test lets the key
        // through.
        if (!keyEnabled && press && key != -2 || !InputGuard.pass(key, !press)) {
            return;
        }
        switch (state) {
        case S_SPLASH:
            // The splash screen gets presses only.
            if (press) {
                splash.onKey(key);
            }
            break;
        case S_LOADING:
            if (press) {
                loading.keyPressed(key);
            } else {
                loading.keyReleased(key);
            }
            break;
        default:
            if (screen == null) {
                return;
            }
            if (press) {
                screen.keyPressed(key);
            } else {
                screen.keyReleased(key);
            }
        }
    }

    /** 设备键值转游戏键值，不认识的键为 0 */
    private final int translate(int keyCode) {
        switch (keyCode) {
        // Soft-key codes differ between devices, so both sets are mapped.
        case -6:
        case -21:
            return 17;
        case -7:
        case -22:
            return 18;
        case -5:
        case KEY_NUM5:
            return 19;
        case KEY_NUM2:
            return 13;
        case KEY_NUM8:
            return 14;
        case KEY_NUM4:
            return 15;
        case KEY_NUM6:
            return 16;
        case KEY_NUM7:
            return 8;
        case KEY_STAR:
            return 12;
        }
        // Codes not mapped above fall back to the device's game action.
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 13;
            case DOWN:
                return 14;
            case LEFT:
                return 15;
            case RIGHT:
                return 16;
            case FIRE:
                return 19;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }
}
